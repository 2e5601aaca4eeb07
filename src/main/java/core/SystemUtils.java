package core;

import android.os.Build;

/**
 * System version and server request addresses.
 */
public class SystemUtils {

    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    /** Request address from a template (see UrlHelper.toFullUrl). */
    public static String buildUrl(String template) {
        return UrlHelper.toFullUrl(template);
    }

    public static String buildApiUrl(String template) {
        return buildUrl(template);
    }
}
