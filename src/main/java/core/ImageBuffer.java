package core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Буфер картинки в памяти: читается из потока целиком, затем байты берутся с текущей позиции.
 */
public class ImageBuffer {

    private byte[] data = new byte[0];
    private int length = 0;
    private int position = 0;

    /** Прочитать поток до конца (дописывается к буферу); позиция - в конце */
    public void readFrom(InputStream in) throws IOException {
        byte[] chunk = new byte[16384];
        int n;
        while ((n = in.read(chunk)) > 0) {
            if (length + n > data.length) {
                data = Arrays.copyOf(data, Math.max(data.length * 2, length + n));
            }
            System.arraycopy(chunk, 0, data, length, n);
            length += n;
        }
        in.close();
        position = length;
    }

    /** Перейти к позиции (в пределах 0..длина) */
    public void seek(int pos) {
        position = Math.max(0, Math.min(pos, length));
    }

    /** Байты от текущей позиции до конца */
    public byte[] getBytes() {
        return Arrays.copyOfRange(data, position, length);
    }

    public int length() {
        return length;
    }
}
