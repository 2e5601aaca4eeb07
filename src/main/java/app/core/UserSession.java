package app.core;

import app.animation.AuthSession;

/**
 * Пользователь текущей сессии.
 */
public class UserSession {

    /** Идентификатор вошедшего пользователя, 0 - никто не вошел */
    public static int getUserId() {
        return AuthSession.getUserId();
    }
}
