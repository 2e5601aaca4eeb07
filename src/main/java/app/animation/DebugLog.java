package app.animation;

/**
 * Отладочный журнал экранов (списки, адаптеры): записи идут в общий журнал AppLog.
 */
public class DebugLog {

    public static void warn(String tag, String msg) {
        AppLog.warn(tag, msg);
    }
}
