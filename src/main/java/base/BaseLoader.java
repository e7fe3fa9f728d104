package base;

/** Base of the loaders; arity is the number of arguments that get() takes. */
public abstract class BaseLoader {
    public final int arity;

    public BaseLoader(int arity) {
        this.arity = arity;
    }
}
