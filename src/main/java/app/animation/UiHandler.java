/*
 * Posts runnables to a Handler on the main looper, after a delay worked out from two unix-second
 * times.
 */
package app.animation;

import android.os.Handler;
import android.os.Looper;

/** Runs tasks on the main thread later, at a time in unix seconds. */
public class UiHandler {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** Runs task at time (seconds), taking now as the current time. */
    public static void schedule(Runnable task, int time, int now) {
        // Removing first means that rescheduling the same Runnable instance replaces the pending
        // run instead of adding a second one.
        handler.removeCallbacks(task);
        // A time already passed clamps to 0 and runs as soon as possible. Example: time = now + 5
        // gives 5000 ms.
        long delay = Math.max(0, (long) (time - now)) * 1000L;
        handler.postDelayed(task, delay);
    }

    public static void cancel(Runnable task) {
        handler.removeCallbacks(task);
    }
}
