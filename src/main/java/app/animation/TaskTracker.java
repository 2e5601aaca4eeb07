package app.animation;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Доставка результатов фоновых задач их адресатам.
 * <br>Адресат (строка, например BaseFragment.getMessageTarget()) регистрируется с Handler'ом;
 * результат приходит ему сообщением 20: obj - адресат, arg2 - код ошибки (0 - успех).
 * После unregister результаты адресату больше не доставляются.
 */
public class TaskTracker {

    public static final int MSG_TASK_RESULT = 20;

    private static final Map<String, Handler> targets = new HashMap<>();

    /** Ждать результаты для адресата */
    public static synchronized void register(String target, Handler handler) {
        if (target != null && handler != null) {
            targets.put(target, handler);
        }
    }

    /** Больше не доставлять результаты адресату */
    public static synchronized void unregister(String target) {
        if (target != null) {
            targets.remove(target);
        }
    }

    /**
     * Доставить результат задачи адресату
     *
     * @return false - адресат не зарегистрирован
     */
    public static synchronized boolean deliver(String target, int errorCode) {
        Handler handler = target != null ? targets.get(target) : null;
        if (handler == null) {
            return false;
        }
        Message.obtain(handler, MSG_TASK_RESULT, 0, errorCode, target).sendToTarget();
        return true;
    }

    /** Идущие задачи поиска: ключ адресата - число запущенных */
    private static final Map<String, Integer> running = new HashMap<>();

    private static synchronized void started(String key) {
        Integer n = running.get(key);
        running.put(key, n != null ? n + 1 : 1);
    }

    /** Задача закончилась: результат (0 - без ошибки) уходит адресату, если он ждет */
    private static synchronized void finished(String key) {
        Integer n = running.get(key);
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

    /** Заголовки идущих отправок (begin - end), последний сверху */
    private static final java.util.ArrayDeque<String> titles = new java.util.ArrayDeque<>();

    /** Началась отправка с заголовком title (например "Создание сообщества") */
    public static synchronized void begin(String title) {
        titles.push(title);
        started(title);
    }

    /** Закончилась последняя начатая отправка */
    public static synchronized void end() {
        if (!titles.isEmpty()) finished(titles.pop());
    }

    public static void release() {
        end();
    }
}
