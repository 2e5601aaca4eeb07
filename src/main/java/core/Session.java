package core;

import app.animation.AuthSession;

/**
 * The user's session for screens: who is signed in and what they may do.
 */
public class Session {

    /** 0 when nobody is signed in */
    public static int currentUserId() {
        return AuthSession.getUserId();
    }

    public static boolean canEditGroups() {
        return AuthSession.canEditGroups();
    }
}
