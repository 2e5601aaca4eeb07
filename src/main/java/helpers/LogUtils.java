package helpers;

import app.animation.AppLog;

/** Short calls of the app log. */
public class LogUtils {
    public static void w(String tag, String msg) {
        AppLog.warn(tag, msg);
    }
}
