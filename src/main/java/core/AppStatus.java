package core;

import app.animation.AppLog;
import app.animation.AuthSession;

/**
 * Состояние приложения для экранов: демонстрационный режим и замеры времени этапов.
 */
public class AppStatus {

    /**
     * Демонстрационный режим: пользователь не вошел (нет сессии), экраны показывают
     * то, что дает бренд (например, его сервисы)
     */
    public static boolean isDemoMode() {
        return !AuthSession.isActive();
    }

    /**
     * Замер времени этапа: записать метку в лог
     *
     * @param label метка
     * @param start 0 - начало этапа, иначе значение, которое вернул вызов в начале
     * @return текущее время (мс) - его передают в вызов в конце этапа
     */
    public static long trace(String label, long start) {
        long now = System.currentTimeMillis();
        if (start > 0) {
            AppLog.trace("TIMING", label + " " + (now - start) + " ms");
        } else {
            AppLog.trace("TIMING", label);
        }
        return now;
    }
}
