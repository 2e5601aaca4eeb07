/*
 * Builds the app's server addresses from one base address read from a system property. Most
 * methods prefix getBaseUrl and keep __NAME__ placeholders for callers to fill in; a few return
 * relative paths for other helpers to complete. onRegServer moves fixed registration-host
 * addresses onto a configured server and keeps their path.
 */
package app.animation;

/**
 * The app server's addresses. The base address comes from the system property "talvovan.server"
 * (e.g. http://127.0.0.1:8080), so tests and the run command point the app at a server.
 */
public class ServerConfig {

    public static final String SERVER_PROPERTY = "talvovan.server";
    public static final String DEFAULT_SERVER = "http://127.0.0.1:8080";

    /**
     * Base address of the server, without a trailing "/".
     */
    public static String getBaseUrl() {
        // Read on every call and never cached, so a changed property applies to the next address
        // built.
        String url = System.getProperty(SERVER_PROPERTY);
        // Unset or blank means the default; surrounding spaces are cut afterwards.
        if (url == null || url.trim().length() == 0) {
            url = DEFAULT_SERVER;
        }
        url = url.trim();
        // All trailing slashes are removed, so a value ending in "//" loses both and paths can be
        // appended with one "/".
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /** A path ("/api/...") on the app server; a full address stays as it is. */
    public static String fullUrl(String path) {
        // null and anything containing "://" are returned as they are. "api/x" gets a slash and
        // becomes the base plus "/api/x".
        if (path == null || path.contains("://")) return path;
        return getBaseUrl() + (path.startsWith("/") ? "" : "/") + path;
    }

    /**
     * Search address (solr-like: GET /api/search?...&word=...&mode=...&limit=...&offset=...).
     */
    public static String getSearchServer() {
        return getBaseUrl() + "/api/search";
    }

    /**
     * Page creating a new channel (relative address, see UrlHelper.toFullUrl).
     */
    public static String getNewChannelUrl() {
        return "/channels/new";
    }

    /**
     * App version info; the caller fills in __PLATFORM__ and __APP_INFO_TOKEN__.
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
        // The address is returned unchanged when the property is blank or when it starts with
        // another host.
        if (server == null || server.trim().length() == 0 || !fixedUrl.startsWith(REG_HOST)) return fixedUrl;
        // Trailing slashes of the server are cut, then everything after the host is appended. A
        // fixed address with path "/a?b=1" moves to the server with the same "/a?b=1".
        return server.trim().replaceAll("/+$", "") + fixedUrl.substring(REG_HOST.length());
    }

    /** Web registration page (answers "talvovan:" + JSON). */
    public static String getWebRegisterUrl() {
        return getBaseUrl() + "/register/web";
    }

    /** E-mail check: the e-mail (and token, time) is appended. */
    public static String getEmailCheckBaseUrl() {
        return getBaseUrl() + "/api/register/check_email?email=";
    }

    /** User registration (the screen fills in __TIME__, __KEY__, __AREA__). */
    public static String getRegisterUrlTemplate() {
        return getBaseUrl() + "/api/register?time=__TIME__&key=__KEY__&area=__AREA__";
    }

    /** Regions of country __COUNTRY_ID__ (HTML with a select list). */
    public static String getRegionsUrlTemplate() {
        return getBaseUrl() + "/local/region?country=__COUNTRY_ID__";
    }

    /** Districts of region __REGION_ID__ (provinces true), or its cities directly. */
    public static String getRegionPartsUrlTemplate(boolean provinces) {
        // false skips districts and asks for the region's cities, with old=0.
        return getBaseUrl() + (provinces ? "/local/region_part?region=__REGION_ID__" : "/local/sity?region=__REGION_ID__&old=0");
    }

    /** Cities of district __REGION_PART_ID__ of region __REGION_ID__. */
    public static String getCitiesUrlTemplate() {
        return getBaseUrl() + "/local/sity?region=__REGION_ID__&region_part=__REGION_PART_ID__";
    }

    /** Creates a community (multipart; SystemUtils.buildUrl fills in __USER_ID__ and __SESSION_ID__). */
    public static String getPrimaryUrl() {
        return "/api/companies/create?user_id=__USER_ID__&session_id=__SESSION_ID__";
    }

    /** Renames a community. */
    public static String getSecondaryUrl() {
        // Like getPrimaryUrl, this is a relative path whose __USER_ID__ and __SESSION_ID__ are
        // left for the caller.
        return "/api/communities/rename?user_id=__USER_ID__&session_id=__SESSION_ID__";
    }

    /** Invitations to a community. */
    public static String getTertiaryUrl() {
        return "/api/communities/invite?user_id=__USER_ID__&session_id=__SESSION_ID__";
    }
}
