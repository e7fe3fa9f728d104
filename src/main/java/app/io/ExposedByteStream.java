/*
 * Byte output stream whose backing array callers can read directly, avoiding the copy that
 * toByteArray makes.
 */
package app.io;

import kotlin.jvm.internal.Intrinsics;

import java.io.ByteArrayOutputStream;

public final class ExposedByteStream extends ByteArrayOutputStream {

    // Returns the internal buffer without copying it.
    public final byte[] getBuffer() {
        byte[] buf = this.buf;
        Intrinsics.checkNotNullExpressionValue(buf, "buf");
        // Only the first size() bytes of the returned array hold written data.
        return buf;
    }

    public ExposedByteStream(int size) {
        super(size);
    }
}
