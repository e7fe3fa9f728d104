package vpn.runtime;

import com.evvanex.vpn.MihomoLibrary;
import com.sun.jna.Native;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Loads the Mihomo native bridge through JNA. */
public final class MihomoLoader extends Lambda<MihomoLibrary> implements
    Function0<MihomoLibrary> {
    /**
     * Both instances load the same library; kind only selects a switch branch, and both branches
     * are identical. Every invoke() call invokes Native.load again.
     */
    public static final MihomoLoader DEFAULT_LOADER = new MihomoLoader(0, 0);
    public static final MihomoLoader ALT_LOADER = new MihomoLoader(0, 1);
    public final int kind;

    public MihomoLoader(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    @Override
    public final MihomoLibrary invoke() {
        switch (kind) {
            case 0:
                return Native.load("evvanex_mihomo", MihomoLibrary.class);
            default:
                return Native.load("evvanex_mihomo", MihomoLibrary.class);
        }
    }
}
