/*
 * Fans out app events two ways: each registered Handler gets its own Message, and Runnables
 * subscribed to the event code are posted to the main thread. handlers and subscribers are static
 * and guarded by the class lock. send snapshots both under that lock and dispatches outside it, so
 * a receiver can add or remove itself during dispatch without disturbing the loop.
 */
package app.animation;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App event broadcast (contacts and status changes, request answers ...). An event is a Message: what is the
 * event code, arg1 the error code, arg2 the element type, obj the data. It goes to every added Handler
 * (screens); tasks subscribed to its code run on the main thread.
 */
public class ContactsEventSender {

    private static final List<Handler> handlers = new ArrayList<>();
    private static final Map<Integer, List<Runnable>> subscribers = new HashMap<>();
    private static Handler mainHandler;

    public static synchronized void addHandler(Handler handler) {
        // contains keeps each Handler once, so one send gives a Handler one Message however often
        // it was added.
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public static synchronized void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    public static synchronized void subscribe(int eventFlag, Runnable task) {
        List<Runnable> list = subscribers.get(eventFlag);
        if (list == null) {
            list = new ArrayList<>();
            subscribers.put(eventFlag, list);
        }
        // The same rule holds per event code: a task subscribed twice runs once per send.
        if (!list.contains(task)) {
            list.add(task);
        }
    }

    public static synchronized void unsubscribe(int eventFlag, Runnable task) {
        List<Runnable> list = subscribers.get(eventFlag);
        if (list != null) {
            list.remove(task);
            // Empty lists are dropped, so send then finds null and uses an empty task list.
            if (list.isEmpty()) {
                subscribers.remove(eventFlag);
            }
        }
    }

    public static void setPayload(Message msg, int what, int arg1, int arg2, Object payload) {
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = payload;
    }

    /**
     * @param errorCode 0 for no error
     */
    public static void send(int eventId, int errorCode, int elementType, Object payload) {
        List<Handler> targets;
        List<Runnable> tasks;
        synchronized (ContactsEventSender.class) {
            targets = new ArrayList<>(handlers);
            List<Runnable> list = subscribers.get(eventId);
            tasks = list != null ? new ArrayList<>(list) : new ArrayList<Runnable>();
            if (mainHandler == null) {
                // Created lazily inside the lock, so only one main-looper Handler is ever made.
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        for (Handler handler : targets) {
            // Message.obtain sets target, what, arg1, arg2 and obj, so each Handler gets a
            // separate Message; one Message cannot go to two targets.
            Message.obtain(handler, eventId, errorCode, elementType, payload).sendToTarget();
        }
        for (Runnable task : tasks) {
            // Tasks take no arguments, so they learn only that the event happened, not its error
            // code or payload.
            mainHandler.post(task);
        }
    }

    public static void send(int eventId) {
        send(eventId, 0, 0, null);
    }
}
