/*
 * Forwards tag and message to AppLog.trace, adding nothing of its own.
 */
package animation;

import app.animation.AppLog;

/**
 * Event tracing at AppLog's most detailed level.
 */
public class Tracer {

    public static void trace(String tag, String msg) {
        AppLog.trace(tag, msg);
    }
}
