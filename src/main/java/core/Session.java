package core;

import app.animation.AuthSession;

/**
 * Текущая сессия пользователя для экранов: кто вошел и что ему можно.
 */
public class Session {

    /** Идентификатор вошедшего пользователя, 0 - никто не вошел */
    public static int currentUserId() {
        return AuthSession.getUserId();
    }

    /** Может ли пользователь править группы контактов */
    public static boolean canEditGroups() {
        return AuthSession.canEditGroups();
    }
}
