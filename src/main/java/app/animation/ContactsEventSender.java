package app.animation;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Рассылка событий приложения (изменение контактов, статусов, ответы запросов ...).
 * <br>Событие - сообщение: what - код события, arg1 - код ошибки, arg2 - тип элемента, obj - данные.
 * Оно уходит всем добавленным Handler'ам (экраны), а подписанные на код задачи запускаются
 * в главном потоке.
 */
public class ContactsEventSender {

    private static final List<Handler> handlers = new ArrayList<>();
    private static final Map<Integer, List<Runnable>> subscribers = new HashMap<>();
    private static Handler mainHandler;

    /** Получать все события в handler */
    public static synchronized void addHandler(Handler handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public static synchronized void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    /** Запускать task при каждом событии eventFlag */
    public static synchronized void subscribe(int eventFlag, Runnable task) {
        List<Runnable> list = subscribers.get(eventFlag);
        if (list == null) {
            list = new ArrayList<>();
            subscribers.put(eventFlag, list);
        }
        if (!list.contains(task)) {
            list.add(task);
        }
    }

    public static synchronized void unsubscribe(int eventFlag, Runnable task) {
        List<Runnable> list = subscribers.get(eventFlag);
        if (list != null) {
            list.remove(task);
            if (list.isEmpty()) {
                subscribers.remove(eventFlag);
            }
        }
    }

    /** Заполнить сообщение: код (what), два числа (arg1, arg2) и данные (obj) */
    public static void setPayload(Message msg, int what, int arg1, int arg2, Object payload) {
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = payload;
    }

    /**
     * Разослать событие
     *
     * @param eventId     код события (what)
     * @param errorCode   код ошибки (arg1), 0 - нет ошибки
     * @param elementType тип элемента (arg2)
     * @param payload     данные события (obj)
     */
    public static void send(int eventId, int errorCode, int elementType, Object payload) {
        List<Handler> targets;
        List<Runnable> tasks;
        synchronized (ContactsEventSender.class) {
            targets = new ArrayList<>(handlers);
            List<Runnable> list = subscribers.get(eventId);
            tasks = list != null ? new ArrayList<>(list) : new ArrayList<Runnable>();
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        for (Handler handler : targets) {
            Message.obtain(handler, eventId, errorCode, elementType, payload).sendToTarget();
        }
        for (Runnable task : tasks) {
            mainHandler.post(task);
        }
    }

    /** Событие без ошибки, элемента и данных */
    public static void send(int eventId) {
        send(eventId, 0, 0, null);
    }
}
