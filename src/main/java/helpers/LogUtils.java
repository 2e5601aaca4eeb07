package helpers;

import app.animation.AppLog;

/** Короткие вызовы журнала приложения. */
public class LogUtils {
    public static void w(String tag, String msg) {
        AppLog.warn(tag, msg);
    }
}
