/*
 * Passes a caught Throwable to AppLog.logException so the caller can carry on.
 */
package app.animation;

/**
 * An error the screen carries on after: it goes to the app log.
 */
public class ErrorReporter {

    public static void report(Throwable e) {
        AppLog.logException(e);
    }
}
