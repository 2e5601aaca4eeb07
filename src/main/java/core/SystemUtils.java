package core;

import android.os.Build;

/**
 * Версия системы и адреса запросов к серверу.
 */
public class SystemUtils {

    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    /** Адрес запроса из шаблона (см. UrlHelper.toFullUrl) */
    public static String buildUrl(String template) {
        return UrlHelper.toFullUrl(template);
    }

    public static String buildApiUrl(String template) {
        return buildUrl(template);
    }
}
