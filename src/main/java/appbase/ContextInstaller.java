/*
 * Holds one process-wide Context for stores that need one but are not handed one.
 */
package appbase;

import android.content.Context;

/**
 * Holds the application context for the stores (Database, IniStorage, AuthSession ...).
 * Called from attachBaseContext, that is before the application's onCreate.
 */
public class ContextInstaller {

    private static Context context;

    /**
     * @param app the application (or any context: its application context is taken if there is one yet)
     */
    public static void install(Context app) {
        // In attachBaseContext getApplicationContext() can still be null, the application itself is used then.
        Context appContext = app.getApplicationContext();
        // A later install replaces the earlier context; getContext stays null until install has
        // run at least once.
        context = appContext != null ? appContext : app;
    }

    /**
     * @return the context, or null before install
     */
    public static Context getContext() {
        return context;
    }
}
