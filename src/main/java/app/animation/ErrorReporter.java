package app.animation;

/**
 * Ошибка, после которой экран продолжает работу: в журнал приложения.
 */
public class ErrorReporter {

    public static void report(Throwable e) {
        AppLog.logException(e);
    }
}
