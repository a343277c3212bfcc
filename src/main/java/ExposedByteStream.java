/*
 * Hands out a ByteArrayOutputStream's backing array and count without copying; only the first
 * count bytes are written data.
 */
import java.io.ByteArrayOutputStream;

public final class ExposedByteStream extends ByteArrayOutputStream {
    public ExposedByteStream(int size) {
        super(size);
    }
    public final byte[] getBuffer() {
        return buf;
    }
    public final int getCount() {
        return count;
    }
}
