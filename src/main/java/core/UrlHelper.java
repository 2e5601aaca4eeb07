package core;

import app.animation.AppLog;
import app.animation.ServerConfig;

/**
 * Адреса страниц сервера: относительный адрес ("/channels/new") дополняется адресом сервера.
 */
public class UrlHelper {

    /** Полный адрес: абсолютный остается как есть, относительный - от адреса сервера */
    public static String toFullUrl(String url) {
        if (url == null || url.contains("://")) return url;
        return ServerConfig.getBaseUrl() + (url.startsWith("/") ? "" : "/") + url;
    }

    /** Вызов ушел к контроллеру, которого у экрана нет */
    public static void logMissing(String controllerName, String method) {
        AppLog.logMissing(controllerName, method);
    }
}
