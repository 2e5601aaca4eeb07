package app.animation;

import android.os.Handler;
import android.os.Looper;

/** Отложенный запуск задач в главном потоке по времени в секундах (unix). */
public class UiHandler {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** Запускает task в момент time (секунды), считая что сейчас now. */
    public static void schedule(Runnable task, int time, int now) {
        handler.removeCallbacks(task);
        long delay = Math.max(0, (long) (time - now)) * 1000L;
        handler.postDelayed(task, delay);
    }

    public static void cancel(Runnable task) {
        handler.removeCallbacks(task);
    }
}
