package helpers;

import app.animation.AppLog;

/** Записи о непредвиденных состояниях экранов (в журнал приложения). */
public class CrashLog {
    public static void warn(String tag, String msg) {
        AppLog.warn("CRASH/" + tag, msg);
    }
}
