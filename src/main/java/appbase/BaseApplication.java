package appbase;

import android.app.Application;

/**
 * Базовый класс приложения: хранит запущенный экземпляр Application процесса.
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;

    /**
     * Запущенное приложение
     *
     * @return экземпляр или null, если onCreate еще не вызывался
     */
    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
