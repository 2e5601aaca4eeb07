/*
 * Holds the shared HTTP settings and small blocking GET and form POST helpers for server calls.
 * configure sets up each request (timeouts, JSON Accept, no caches, session header), readBody
 * reads its answer, and the connection is always disconnected in finally. An answer outside 2xx
 * becomes an IOException, so callers only ever get successful bodies. Every method blocks until
 * the answer arrives or a timeout hits.
 */
package app.animation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Common setup of HTTP connections to the server: timeouts, answer format and the user's session.
 */
public class HttpConfigurer {

    /**
     * Up to 10 s to connect and 20 s between reads; a timeout throws out of get or post as an
     * IOException.
     */
    public static final int CONNECT_TIMEOUT_MS = 10000;
    public static final int READ_TIMEOUT_MS = 20000;
    /** Header that carries the user's session to the server. */
    public static final String SESSION_HEADER = "X-Session-Id";

    /**
     * Sets up the connection before the request.
     *
     * @param connection a connection not yet opened
     */
    public static void configure(HttpURLConnection connection) {
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        // The session header is added only when AuthSession has a non-empty id; otherwise the
        // request goes out without it.
        String session = AuthSession.getSessionId();
        if (session != null && session.length() > 0) {
            connection.setRequestProperty(SESSION_HEADER, session);
        }
    }

    /**
     * @param url full address
     * @return the answer's body (UTF-8)
     * @throws IOException on a network error or a response code other than 2xx
     */
    public static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            configure(connection);
            return readBody(connection, url);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * POST with form parameters (name, value, ...).
     *
     * @param url full address
     * @return the answer's body (UTF-8)
     * @throws IOException on a network error or a response code other than 2xx
     */
    public static String post(String url, String... params) throws IOException {
        StringBuilder body = new StringBuilder();
        // Pairs are read two at a time, and a trailing name with no value is ignored; ("a", "x y",
        // "b", null) gives a=x+y&b=.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(params[i + 1] != null ? params[i + 1] : "", "UTF-8"));
        }
        return postForm(url, body.toString());
    }

    /**
     * POST with a ready form body (application/x-www-form-urlencoded).
     */
    public static String postForm(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            configure(connection);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                // The body has to be written before readBody, because getResponseCode sends the
                // request and no output can be written after that.
                out.write(body.getBytes("UTF-8"));
            }
            return readBody(connection, url);
        } finally {
            connection.disconnect();
        }
    }

    /** The answer's body (UTF-8); IOException for a code other than 2xx. */
    private static String readBody(HttpURLConnection connection, String url) throws IOException {
        int code = connection.getResponseCode();
        // A 404 becomes IOException "HTTP 404 " plus the URL, before any body is read.
        if (code < 200 || code >= 300) {
            throw new IOException("HTTP " + code + " " + url);
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads in 4 KB chunks until the stream ends with -1.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // Decodes the whole collected body as UTF-8 at once, so a multibyte character split
            // across chunks stays whole.
            return out.toString("UTF-8");
        }
    }
}
