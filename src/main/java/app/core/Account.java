/*
 * Reads the current user id from AuthSession on each call, with no caching.
 */
package app.core;

import app.animation.AuthSession;

/**
 * The device account: the user the session is open for.
 */
public class Account {

    /** The session's user; 0 when there is no session. */
    public static int currentUserId() {
        return AuthSession.getUserId();
    }
}
