package core;

import config.FeatureFlags;

import app.animation.AppLog;
import app.animation.AuthSession;

/**
 * Состояние приложения: запущено ли и активна ли его сессия.
 */
public class AppState {

    private static volatile boolean active = false;
    private static volatile long startTime = 0L;

    /**
     * Ссылка на элемент: идентификатор и тип
     */
    public static class ElementRef {
        public final int id;
        public final int type;

        public ElementRef(int id, int type) {
            this.id = id;
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ElementRef)) {
                return false;
            }
            ElementRef other = (ElementRef) o;
            return id == other.id && type == other.type;
        }

        @Override
        public int hashCode() {
            return 31 * id + type;
        }

        @Override
        public String toString() {
            return type + ":" + id;
        }
    }

    /**
     * Старт приложения: сессия становится активной
     */
    public static void onAppStart() {
        startTime = System.currentTimeMillis();
        active = true;
        AppLog.info("APPSTATE", "app start at " + startTime);
    }

    /**
     * Возобновить сессию после возврата в foreground: заново прочитать сессию пользователя
     */
    public static void resumeSession() {
        AuthSession.restore();
        active = true;
    }

    /** Активна ли сессия приложения */
    public static boolean isActive() {
        return active;
    }

    /**
     * Включен ли корпоративный режим: в нем все пользователи уже в контактах, так что
     * отметка "в контактах" не показывается
     */
    public static boolean isEnabled() {
        return FeatureFlags.isCorporate();
    }

    /** Экран без своего контроллера получил вызов: в журнал */
    public static void reportMissingController(String controllerName, String method) {
        AppLog.logMissing(controllerName, method);
    }

    /** Подробность ошибки для сообщения пользователю */
    public static String debugDetails(String details) {
        return app.element.ui.AppSettings.describeError(details);
    }

    /** Вошедший пользователь, 0 - никто */
    public static int getUserId() {
        return app.element.ui.AppSettings.getCurrentUserId();
    }
}
