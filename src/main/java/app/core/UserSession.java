/*
 * Reads the user id straight from AuthSession on each call; nothing is kept here.
 */
package app.core;

import app.animation.AuthSession;

/**
 * The current session's user.
 */
public class UserSession {

    /** The signed-in user's id; 0 if nobody is signed in. */
    public static int getUserId() {
        return AuthSession.getUserId();
    }
}
