/*
 * Keeps the process-wide active flag and start time in volatile statics, and forwards a few
 * app-wide questions (corporate mode, current user id, error details, missing-controller logging)
 * to FeatureFlags, AppSettings and AppLog.
 */
package core;

import config.FeatureFlags;

import app.animation.AppLog;
import app.animation.AuthSession;
import app.element.ui.AppSettings;

/**
 * Whether the app has started and its session is active.
 */
public class AppState {

    private static volatile boolean active = false;
    private static volatile long startTime = 0L;

    /**
     * Compared by value, so refs with the same id and type are equal and hash alike: id 5 and type
     * 2 give hash 157 and print as "2:5".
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

    public static void onAppStart() {
        // The time is written before active, so a reader that sees active also sees the start
        // time.
        startTime = System.currentTimeMillis();
        active = true;
        AppLog.info("APPSTATE", "app start at " + startTime);
    }

    /**
     * Back in the foreground: rereads the user's session.
     */
    public static void resumeSession() {
        // The session is restored before active is set, so a reader that sees active already has
        // the restored session.
        AuthSession.restore();
        active = true;
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Corporate mode: every user is already in the contacts, so the in-contacts mark is not shown.
     */
    public static boolean isEnabled() {
        return FeatureFlags.isCorporate();
    }

    /** A screen without its controller got a call: logged. */
    public static void reportMissingController(String controllerName, String method) {
        AppLog.logMissing(controllerName, method);
    }

    public static String debugDetails(String details) {
        return AppSettings.describeError(details);
    }

    /** 0 when nobody is signed in */
    public static int getUserId() {
        return AppSettings.getCurrentUserId();
    }
}
