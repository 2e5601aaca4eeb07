/*
 * Writes a multipart/form-data body as UTF-8 text straight to a stream, in order: beginBody once,
 * then fields and files, then endBody. The first part after beginBody passes false, since the
 * opening boundary is already written; each later part passes true.
 */
package common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A multipart/form-data body: start, fields, a file and the end. hasPrevious means another part was written
 * before this one (so a separator comes first).
 */
public class MultipartUtils {

    private static final String CRLF = "\r\n";

    private static void write(OutputStream os, String text) throws IOException {
        os.write(text.getBytes(StandardCharsets.UTF_8));
    }

    public static void beginBody(OutputStream os, String boundary) throws IOException {
        write(os, "--" + boundary + CRLF);
    }

    private static void separate(OutputStream os, String boundary, boolean hasPrevious) throws IOException {
        // With boundary xyz this writes "\r\n--xyz\r\n", which also ends the previous part's
        // content.
        if (hasPrevious) write(os, CRLF + "--" + boundary + CRLF);
    }

    public static void writeField(OutputStream os, String boundary, String name, String value, boolean hasPrevious)
            throws IOException {
        separate(os, boundary, hasPrevious);
        // The value has no trailing CRLF; the next separator or endBody supplies it.
        write(os, "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF + value);
    }

    /** A file: a ready Content-Disposition line, the type from the file name path, bytes from in. */
    public static void writeFile(OutputStream os, String boundary, String contentDisposition, String path,
                                 InputStream in, boolean hasPrevious) throws IOException {
        separate(os, boundary, hasPrevious);
        // Any path containing png, in any case, is sent as image/png; everything else, including a
        // null path, as image/jpeg.
        String type = path != null && path.toLowerCase().contains("png") ? "image/png" : "image/jpeg";
        write(os, contentDisposition + CRLF + "Content-Type: " + type + CRLF + CRLF);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        // Closes the input after copying; the output stays open.
        in.close();
    }

    public static void endBody(OutputStream os, String boundary) throws IOException {
        write(os, CRLF + "--" + boundary + "--" + CRLF);
        // Flushes but does not close os.
        os.flush();
    }
}
