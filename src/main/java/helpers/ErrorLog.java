package helpers;

import app.animation.AppLog;

/**
 * Error log, written through AppLog.
 */
public class ErrorLog {

    public static void logException(Throwable e) {
        AppLog.logException(e);
    }

    public static void warn(String tag, String msg) {
        AppLog.warn(tag, msg);
    }
}
