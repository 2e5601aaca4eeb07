/*
 * Collects a whole stream into a growing byte array, then hands out a copy of the bytes from a
 * seekable position to the end.
 */
package core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A picture buffer in memory: a stream is read in whole, then bytes are taken from the current
 * position.
 */
public class ImageBuffer {

    private byte[] data = new byte[0];
    private int length = 0;
    private int position = 0;

    /** Appends the whole stream and closes it; the position is then at the end. */
    public void readFrom(InputStream in) throws IOException {
        byte[] chunk = new byte[16384];
        int n;
        while ((n = in.read(chunk)) > 0) {
            if (length + n > data.length) {
                // Grows to at least double: from empty, a 16384-byte chunk gives 16384, a second
                // one 32768.
                data = Arrays.copyOf(data, Math.max(data.length * 2, length + n));
            }
            System.arraycopy(chunk, 0, data, length, n);
            length += n;
        }
        in.close();
        // getBytes gives nothing until seek moves the position back, e.g. seek(0) for the whole
        // picture.
        position = length;
    }

    /** Clamped to 0..length. */
    public void seek(int pos) {
        position = Math.max(0, Math.min(pos, length));
    }

    /** Bytes from the current position to the end. */
    public byte[] getBytes() {
        return Arrays.copyOfRange(data, position, length);
    }

    public int length() {
        return length;
    }
}
