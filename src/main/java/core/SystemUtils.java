package core;

import android.os.Build;

import app.animation.AuthSession;
import app.animation.ServerConfig;

/**
 * Версия системы и адреса запросов к серверу.
 */
public class SystemUtils {

    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    /**
     * Адрес запроса из шаблона: __USER_ID__ и __SESSION_ID__ - вошедший пользователь и его сессия;
     * путь без хоста ("/api/...") - на сервере приложения (ServerConfig)
     */
    public static String buildUrl(String template) {
        String url = template.trim()
                .replace("__USER_ID__", String.valueOf(AuthSession.getUserId()))
                .replace("__SESSION_ID__", String.valueOf(AuthSession.getSessionId()));
        return url.startsWith("/") ? ServerConfig.getBaseUrl() + url : url;
    }

    public static String buildApiUrl(String template) {
        return buildUrl(template);
    }
}
