/*
 * Keeps a static reference to the running Application, so code without a Context can reach it.
 */
package appbase;

import android.app.Application;

/**
 * Base application class: keeps the process's running Application.
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;

    /**
     * @return the instance, or null before onCreate
     */
    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only after super.onCreate, so getInstance returns null until this has run.
        instance = this;
    }
}
