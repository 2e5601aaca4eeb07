/*
 * Two static helpers: demo mode is the absence of an active AuthSession, and trace logs stage
 * timings.
 */
package core;

import app.animation.AppLog;
import app.animation.AuthSession;

/**
 * App state for screens: demo mode and stage timing.
 */
public class AppStatus {

    /**
     * Demo mode: nobody is signed in (no session); screens show what the brand offers (its services, say).
     */
    public static boolean isDemoMode() {
        return !AuthSession.isActive();
    }

    /**
     * Logs a stage's timing.
     *
     * @param start 0 at the stage's start, else what the call at the start returned
     * @return the current time (ms), to pass to the call at the stage's end
     */
    public static long trace(String label, long start) {
        long now = System.currentTimeMillis();
        // With start 1000 and now 1250 the log reads "label 250 ms"; start 0 logs just the label
        // and begins timing.
        if (start > 0) {
            AppLog.trace("TIMING", label + " " + (now - start) + " ms");
        } else {
            AppLog.trace("TIMING", label);
        }
        return now;
    }
}
