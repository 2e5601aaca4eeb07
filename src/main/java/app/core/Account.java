package app.core;

import app.animation.AuthSession;

/**
 * Учетная запись устройства: пользователь, от имени которого открыта сессия.
 */
public class Account {

    /** Пользователь сессии, 0 - сессии нет */
    public static int currentUserId() {
        return AuthSession.getUserId();
    }
}
