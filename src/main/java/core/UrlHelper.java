package core;

import app.animation.AppLog;
import app.animation.AuthSession;
import app.animation.ServerConfig;

/**
 * Адреса страниц сервера: относительный адрес ("/channels/new") дополняется адресом сервера.
 */
public class UrlHelper {

    /**
     * Полный адрес: абсолютный остается как есть, относительный - от адреса сервера; __USER_ID__ и
     * __SESSION_ID__ - вошедший пользователь и его сессия
     */
    public static String toFullUrl(String url) {
        if (url == null) return null;
        url = url.trim().replace("__USER_ID__", String.valueOf(AuthSession.getUserId()))
                .replace("__SESSION_ID__", String.valueOf(AuthSession.getSessionId()));
        if (url.contains("://")) return url;
        return ServerConfig.getBaseUrl() + (url.startsWith("/") ? "" : "/") + url;
    }

    /** Вызов ушел к контроллеру, которого у экрана нет */
    public static void logMissing(String controllerName, String method) {
        AppLog.logMissing(controllerName, method);
    }
}
