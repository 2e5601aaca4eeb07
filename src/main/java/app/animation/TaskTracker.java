/*
 * Routes background task results to Handlers registered under a target name, as message 20 with
 * the error code in arg2. running counts unfinished tasks per key, and the begin/end pair keeps a
 * stack of titles so that end always closes the most recent begin. Every finish, of whatever kind,
 * ends in deliver(key, 0), so targets only hear success codes from here. All access to the maps
 * and the stack goes through the class lock.
 */
package app.animation;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Delivers background task results to registered targets (e.g. BaseFragment.getMessageTarget())
 * as message 20: obj the target, arg2 the error code (0 success).
 */
public class TaskTracker {

    public static final int MSG_TASK_RESULT = 20;

    private static final Map<String, Handler> targets = new HashMap<>();

    public static synchronized void register(String target, Handler handler) {
        if (target != null && handler != null) {
            // Registering an existing target replaces its handler; a null name or handler is
            // ignored.
            targets.put(target, handler);
        }
    }

    public static synchronized void unregister(String target) {
        if (target != null) {
            targets.remove(target);
        }
    }

    /**
     * @return false when the target is not registered
     */
    public static synchronized boolean deliver(String target, int errorCode) {
        // A null or unregistered target queues nothing; finished ignores this false result.
        Handler handler = target != null ? targets.get(target) : null;
        if (handler == null) {
            return false;
        }
        // arg1 is 0 and obj is the target string; the message runs on the handler's own thread.
        Message.obtain(handler, MSG_TASK_RESULT, 0, errorCode, target).sendToTarget();
        return true;
    }

    /** Running tasks per target key */
    private static final Map<String, Integer> running = new HashMap<>();

    private static synchronized void started(String key) {
        Integer n = running.get(key);
        running.put(key, n != null ? n + 1 : 1);
    }

    private static synchronized void finished(String key) {
        Integer n = running.get(key);
        // The counter is dropped at 1 so idle keys vanish. The delivery runs on every finish, not
        // only the last, so a key with two running tasks is notified twice.
        if (n == null || n <= 1) running.remove(key); else running.put(key, n - 1);
        deliver(key, 0);
    }

    public static void startParamsTask(String key) {
        started(key);
    }

    public static void finishParamsTask(String key) {
        finished(key);
    }

    public static void startUrlTask(String key) {
        started(key);
    }

    public static void finishUrlTask(String key) {
        finished(key);
    }

    /** Titles of running sends (begin - end), the latest on top */
    private static final ArrayDeque<String> titles = new ArrayDeque<>();

    public static synchronized void begin(String title) {
        // push and pop both use the head of the deque, giving last-in first-out order; the title
        // also serves as the key for running and deliver.
        titles.push(title);
        started(title);
    }

    /** Ends the latest begun send */
    public static synchronized void end() {
        // end with nothing begun does nothing. A target registered under the title receives the
        // result.
        if (!titles.isEmpty()) finished(titles.pop());
    }

    public static void release() {
        end();
    }
}
