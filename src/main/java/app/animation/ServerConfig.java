package app.animation;

/**
 * Адреса сервера приложения.
 * <br>Базовый адрес берется из системного свойства "talvovan.server" (например http://127.0.0.1:8080),
 * так что тесты и команда запуска направляют приложение на сервер без правки кода.
 */
public class ServerConfig {

    public static final String SERVER_PROPERTY = "talvovan.server";
    public static final String DEFAULT_SERVER = "http://127.0.0.1:8080";

    /**
     * Базовый адрес сервера, без завершающего "/"
     */
    public static String getBaseUrl() {
        String url = System.getProperty(SERVER_PROPERTY);
        if (url == null || url.trim().length() == 0) {
            url = DEFAULT_SERVER;
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Адрес поиска (solr-подобный: GET /api/search?...&word=...&mode=...&limit=...&offset=...)
     */
    public static String getSearchServer() {
        return getBaseUrl() + "/api/search";
    }

    /**
     * Страница создания нового канала (относительный адрес, см. UrlHelper.toFullUrl)
     */
    public static String getNewChannelUrl() {
        return "/channels/new";
    }
}
