package lazy;

import functions.Supplier;

/** Calls the supplier once, on first use, and keeps its value. */
public final class LazyValue {
    private final Supplier supplier;
    private boolean loaded;
    private Object value;

    public LazyValue(Supplier supplier) {
        this.supplier = supplier;
    }

    public synchronized Object getValue() {
        if (!loaded) {
            value = supplier.get();
            loaded = true;
        }
        return value;
    }

    public Object get() {
        return getValue();
    }
}
