package core;

import app.animation.AppLog;
import app.animation.AuthSession;
import app.animation.ServerConfig;

/**
 * Server page addresses: a relative address ("/channels/new") gets the server's address.
 */
public class UrlHelper {

    /**
     * An absolute address stays as it is, a relative one starts at the server's address;
     * __USER_ID__ and __SESSION_ID__ become the signed-in user and their session.
     */
    public static String toFullUrl(String url) {
        if (url == null) return null;
        url = url.trim().replace("__USER_ID__", String.valueOf(AuthSession.getUserId()))
                .replace("__SESSION_ID__", String.valueOf(AuthSession.getSessionId()));
        if (url.contains("://")) return url;
        return ServerConfig.getBaseUrl() + (url.startsWith("/") ? "" : "/") + url;
    }

    /** A call went to a controller the screen does not have. */
    public static void logMissing(String controllerName, String method) {
        AppLog.logMissing(controllerName, method);
    }
}
