package app.animation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Общая настройка HTTP-соединений с сервером: таймауты, формат ответа и сессия пользователя.
 */
public class HttpConfigurer {

    public static final int CONNECT_TIMEOUT_MS = 10000;
    public static final int READ_TIMEOUT_MS = 20000;
    /** Заголовок, в котором сервер получает сессию пользователя */
    public static final String SESSION_HEADER = "X-Session-Id";

    /**
     * Настроить соединение перед запросом
     *
     * @param connection соединение, еще не открытое
     */
    public static void configure(HttpURLConnection connection) {
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        String session = AuthSession.getSessionId();
        if (session != null && session.length() > 0) {
            connection.setRequestProperty(SESSION_HEADER, session);
        }
    }

    /**
     * GET-запрос к серверу с общей настройкой
     *
     * @param url полный адрес
     * @return тело ответа (UTF-8)
     * @throws IOException при ошибке сети или коде ответа не 2xx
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
     * POST-запрос к серверу с параметрами формы (имя, значение, ...) и общей настройкой
     *
     * @param url полный адрес
     * @return тело ответа (UTF-8)
     * @throws IOException при ошибке сети или коде ответа не 2xx
     */
    public static String post(String url, String... params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(java.net.URLEncoder.encode(params[i], "UTF-8")).append('=')
                    .append(java.net.URLEncoder.encode(params[i + 1] != null ? params[i + 1] : "", "UTF-8"));
        }
        return postForm(url, body.toString());
    }

    /**
     * POST-запрос с готовым телом формы (application/x-www-form-urlencoded)
     */
    public static String postForm(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            configure(connection);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (java.io.OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            return readBody(connection, url);
        } finally {
            connection.disconnect();
        }
    }

    /** Тело ответа (UTF-8); код не 2xx - IOException */
    private static String readBody(HttpURLConnection connection, String url) throws IOException {
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            throw new IOException("HTTP " + code + " " + url);
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
