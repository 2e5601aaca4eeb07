package helpers;

import app.animation.AppLog;

/**
 * Журнал ошибок: пишет через AppLog.
 */
public class ErrorLog {

    public static void logException(Throwable e) {
        AppLog.logException(e);
    }

    public static void warn(String tag, String msg) {
        AppLog.warn(tag, msg);
    }
}
