package common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Тело multipart/form-data: начало, поля, файл и конец. Флаг hasPrevious - перед частью уже
 * была записана другая часть (тогда сначала идет разделитель).
 */
public class MultipartUtils {

    private static final String CRLF = "\r\n";

    private static void write(OutputStream os, String text) throws IOException {
        os.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Первый разделитель тела */
    public static void beginBody(OutputStream os, String boundary) throws IOException {
        write(os, "--" + boundary + CRLF);
    }

    private static void separate(OutputStream os, String boundary, boolean hasPrevious) throws IOException {
        if (hasPrevious) write(os, CRLF + "--" + boundary + CRLF);
    }

    /** Текстовое поле name = value */
    public static void writeField(OutputStream os, String boundary, String name, String value, boolean hasPrevious)
            throws IOException {
        separate(os, boundary, hasPrevious);
        write(os, "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF + value);
    }

    /** Файл: готовая строка Content-Disposition, тип по имени файла path, байты из in */
    public static void writeFile(OutputStream os, String boundary, String contentDisposition, String path,
                                 InputStream in, boolean hasPrevious) throws IOException {
        separate(os, boundary, hasPrevious);
        String type = path != null && path.toLowerCase().contains("png") ? "image/png" : "image/jpeg";
        write(os, contentDisposition + CRLF + "Content-Type: " + type + CRLF + CRLF);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        in.close();
    }

    /** Последний разделитель тела */
    public static void endBody(OutputStream os, String boundary) throws IOException {
        write(os, CRLF + "--" + boundary + "--" + CRLF);
        os.flush();
    }
}
