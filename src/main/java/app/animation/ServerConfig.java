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

    /** Полный адрес: путь ("/api/...") - на сервере приложения, полный адрес - как есть */
    public static String fullUrl(String path) {
        if (path == null || path.contains("://")) return path;
        return getBaseUrl() + (path.startsWith("/") ? "" : "/") + path;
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

    /**
     * Сведения о версии приложения: __PLATFORM__ и __APP_INFO_TOKEN__ подставляет вызывающий
     */
    public static String getVersionInfoUrl() {
        return getBaseUrl() + "/api/version?platform=__PLATFORM__&token=__APP_INFO_TOKEN__";
    }

    /** Setting that points the registration host the code names (https://reg.portal.example) at a server */
    public static final String REG_SERVER_PROPERTY = "talvovan.reg.server";
    public static final String REG_HOST = "https://reg.portal.example";

    /**
     * A fixed address on the registration host: with the setting "talvovan.reg.server" the host is
     * that server's, the path stays
     */
    public static String onRegServer(String fixedUrl) {
        String server = System.getProperty(REG_SERVER_PROPERTY);
        if (server == null || server.trim().length() == 0 || !fixedUrl.startsWith(REG_HOST)) return fixedUrl;
        return server.trim().replaceAll("/+$", "") + fixedUrl.substring(REG_HOST.length());
    }

    /** Страница регистрации на сайте (отвечает "talvovan:" + JSON) */
    public static String getWebRegisterUrl() {
        return getBaseUrl() + "/register/web";
    }

    /** Проверка e-mail: к адресу дописывается e-mail (и token, time) */
    public static String getEmailCheckBaseUrl() {
        return getBaseUrl() + "/api/register/check_email?email=";
    }

    /** Регистрация пользователя (__TIME__, __KEY__, __AREA__ подставляет экран) */
    public static String getRegisterUrlTemplate() {
        return getBaseUrl() + "/api/register?time=__TIME__&key=__KEY__&area=__AREA__";
    }

    /** Регионы страны __COUNTRY_ID__ (HTML со списком select) */
    public static String getRegionsUrlTemplate() {
        return getBaseUrl() + "/local/region?country=__COUNTRY_ID__";
    }

    /** Районы региона __REGION_ID__ (provinces true) или сразу его города */
    public static String getRegionPartsUrlTemplate(boolean provinces) {
        return getBaseUrl() + (provinces ? "/local/region_part?region=__REGION_ID__" : "/local/sity?region=__REGION_ID__&old=0");
    }

    /** Города района __REGION_PART_ID__ региона __REGION_ID__ */
    public static String getCitiesUrlTemplate() {
        return getBaseUrl() + "/local/sity?region=__REGION_ID__&region_part=__REGION_PART_ID__";
    }

    /** Создание сообщества (multipart; __USER_ID__ и __SESSION_ID__ подставляет SystemUtils.buildUrl) */
    public static String getPrimaryUrl() {
        return "/api/companies/create?user_id=__USER_ID__&session_id=__SESSION_ID__";
    }

    /** Смена имени сообщества */
    public static String getSecondaryUrl() {
        return "/api/communities/rename?user_id=__USER_ID__&session_id=__SESSION_ID__";
    }

    /** Приглашения в сообщество */
    public static String getTertiaryUrl() {
        return "/api/communities/invite?user_id=__USER_ID__&session_id=__SESSION_ID__";
    }
}
