package streams;

import java.io.Closeable;
import java.io.IOException;

public final class Closer {
    private Closer() {
    }

    /** Closes the resource; a close failure is added to cause when there is one, else thrown. */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
