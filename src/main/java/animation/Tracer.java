package animation;

import app.animation.AppLog;

/**
 * Трассировка событий (подробный уровень журнала AppLog).
 */
public class Tracer {

    public static void trace(String tag, String msg) {
        AppLog.trace(tag, msg);
    }
}
