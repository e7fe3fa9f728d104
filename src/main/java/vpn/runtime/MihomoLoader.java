package vpn.runtime;

import base.BaseLoader;

import com.evvanex.vpn.MihomoLibrary;
import com.sun.jna.Native;

/** Loads the Mihomo native bridge through JNA. */
public final class MihomoLoader extends BaseLoader implements
    functions.Supplier {
    /**
     * Both instances load the same library; kind only selects a switch branch, and both branches
     * are identical. Every get() call invokes Native.load again.
     */
    public static final MihomoLoader DEFAULT_LOADER = new MihomoLoader(0, 0);
    public static final MihomoLoader ALT_LOADER = new MihomoLoader(0, 1);
    public final int kind;

    public MihomoLoader(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    @Override
    public final Object get() {
        switch (kind) {
            case 0:
                return (MihomoLibrary) Native.load("evvanex_mihomo", MihomoLibrary.class);
            default:
                return (MihomoLibrary) Native.load("evvanex_mihomo", MihomoLibrary.class);
        }
    }
}
