package appbase;

import android.content.Context;

/**
 * Ставит контекст приложения для хранилищ (Database, IniStorage, AuthSession ...).
 * <br>Вызывается из attachBaseContext, то есть раньше onCreate приложения.
 */
public class ContextInstaller {

    private static Context context;

    /**
     * Запомнить контекст приложения
     *
     * @param app приложение (или любой контекст, берется его application context, если он уже есть)
     */
    public static void install(Context app) {
        // In attachBaseContext getApplicationContext() can still be null, the application itself is used then.
        Context appContext = app.getApplicationContext();
        context = appContext != null ? appContext : app;
    }

    /**
     * Контекст, установленный install
     *
     * @return контекст или null, если install еще не вызывался
     */
    public static Context getContext() {
        return context;
    }
}
