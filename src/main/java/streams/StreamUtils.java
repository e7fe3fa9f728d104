package streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
    private StreamUtils() {
    }

    /** Copies the rest of input to output and returns the number of bytes copied. */
    public static long copy(InputStream input, OutputStream output) throws IOException {
        return input.transferTo(output);
    }
}
