package collections;

import java.util.Arrays;

public final class ByteArrays {
    private ByteArrays() {
    }

    /** Copies the bytes from from (inclusive) to to (exclusive). */
    public static byte[] copyRange(byte[] array, int from, int to) {
        return Arrays.copyOfRange(array, from, to);
    }
}
