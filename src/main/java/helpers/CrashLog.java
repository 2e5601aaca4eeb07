package helpers;

import app.animation.AppLog;

/** Notes of unexpected screen states, to the app log. */
public class CrashLog {
    public static void warn(String tag, String msg) {
        AppLog.warn("CRASH/" + tag, msg);
    }
}
