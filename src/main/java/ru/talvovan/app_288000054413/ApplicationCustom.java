package ru.talvovan.app_288000054413;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import appbase.BaseApplication;
import appbase.ContextInstaller;

import model.ElementFactory;

import app.data.Database;
import config.FeatureFlags;

import core.AppState;

import app.animation.AppLog;
import app.animation.CrashHandler;
import app.animation.SessionTracker;
import app.animation.AuthSession;
import app.animation.PushRegistrar;
import app.element.ui.AppSettings;

import ru.talvovan.app_288000054413.utils.Alarmer;
import ru.talvovan.app_288000054413.utils.CameraUtils;

/**
 * Перегруженный Application.
 * <br>Отслеживает переходы приложения между foreground и background.
 */
public class ApplicationCustom extends BaseApplication implements Application.ActivityLifecycleCallbacks {

    /**
     * Set in onCreate and null until then, which getAppContext and getAppTheme pass on.
     */
    public static Context appContext;

    /**
     * Количество запущенных activity
     */
    private static int startedActivities;
    /**
     * changingConfig фиксирует повороты экрана.
     */
    private boolean changingConfig = false;

    /**
     * Если true, при возврате в foreground делается resume и выставляется в false
     */
    private boolean resumePending = false;

    /**
     * Контекст приложения.
     * <br>Вернет контекст вообще приложения. NULL вернет в том случае, если приложение еще не стартовало.
     *
     * @return контекст
     */
    public static Context getAppContext(){
        return appContext;
    }

    /**
     * Темы стиля приложения
     *
     * @return Тема стиля приложения
     */
    public static Resources.Theme getAppTheme(){
        if(appContext == null){
            return null;
        }
        return appContext.getTheme();
    }

    /**
     * Проверка, находится ли приложение сейчас в foreground
     * @return true = да, находится в переднем плане
     */
    public static boolean isInForeground() {
        // The count covers every activity of the process. During a rotation it can briefly be 0
        // while the app is still on screen.
        return startedActivities>0;
    }

    /**
     * Вернет переданный context если он не null, либо appContext
     *
     * @param baseContext context
     * @return контекст
     */
    public static Context getContextOrAppContext(Context baseContext){
        // Can still return null if baseContext is null and onCreate has not run yet.
        return baseContext != null ? baseContext : ApplicationCustom.getAppContext();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Runs after super.attachBaseContext, so the base context is already attached when install
        // receives this.
        ContextInstaller.install(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        // Only the 0→1 transition counts as entering the foreground. changingConfig keeps the
        // value from the last stop. On rotation the old activity stops with it true (1→0, no
        // background event), then the new one starts (0→1), so the foreground branch is skipped
        // too.
        if (startedActivities == 1 && !changingConfig) {
            // приложение перешло в foreground
            AppLog.debug("APPCUST", String.format("app -> to foreground isActive=%s", AppState.isActive()));
            if(resumePending){
                resumePending = false;

                try{
                    AppState.resumeSession();
                } catch (Exception ex){
                }
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A null activity leaves the counter and changingConfig untouched.
        if(activity != null) {
            changingConfig = activity.isChangingConfigurations();
            startedActivities--;
            if (startedActivities == 0 && !changingConfig) {
                // приложение перешло в background
                AppLog.debug("APPCUST", String.format("app -> to background isActive=%s", AppState.isActive()));

                SessionTracker.pause("app->bg");
                resumePending = true;
            }
        }
    }

    @Override
    public void onCreate(){
        super.onCreate();

        //Установка контекста приложения
        appContext = getApplicationContext();

        //Обработчик краша
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));

        AppLog.mark("app start");
        AppLog.info("ACOnCr", "app started");



        AppLog.info("ACOnCr", Database.describe());
        AppLog.info("ACOnCr", ElementFactory.describe());

        registerActivityLifecycleCallbacks(this);

        CameraUtils.init();

        AppState.onAppStart();
        AppSettings.countStart();

        //Получение фичефлагов
        FeatureFlags.init(appContext);
        FeatureFlags.load(appContext);
        FeatureFlags.fetch(appContext, "app_start");

        //Восстановить сессию
        AuthSession.restore();
        //Регистрация Push
        PushRegistrar.register(appContext);

        Alarmer.schedule();
    }
}
