package app.animation;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import appbase.ContextInstaller;
import model.Element;
import model.ElementFactory;

/**
 * Stand-in: sign-in. Экрана входа нет: сессия берется у сервера-заглушки (GET /api/session)
 * и хранится на устройстве; при старте восстанавливается из сохраненной.
 * <br>Сессия - пользователь, ее идентификатор, право правки групп контактов и вид домашней
 * страницы (0 - ссылки, 1 - страница приложения) с адресом логотипа.
 */
public class AuthSession {

    private static final String PREFS = "auth_session";

    public static final int HOMEPAGE_LINKS = 0;
    public static final int HOMEPAGE_APP = 1;

    private static volatile int userId = 0;
    private static volatile String sessionId = null;
    private static volatile boolean canEditGroups = false;
    private static volatile int homepageType = -1;
    private static volatile String imageUrl = null;

    /**
     * Восстановить сохраненную сессию. Если сохраненной нет - запросить ее у сервера в фоне.
     */
    public static void restore() {
        SharedPreferences prefs = prefs();
        if (prefs.contains("session_id")) {
            userId = prefs.getInt("user_id", 0);
            sessionId = prefs.getString("session_id", null);
            canEditGroups = prefs.getBoolean("can_edit_groups", false);
            homepageType = prefs.getInt("homepage_type", -1);
            imageUrl = prefs.getString("image_url", null);
            showOwnData(prefs);
            AppLog.info("AUTH", "session restored user=" + userId);
            return;
        }
        request(prefs.getString("login", ""), prefs.getString("password", ""));
    }

    /**
     * Запомнить вход (e-mail и пароль, например после регистрации) и взять сессию этого
     * пользователя у сервера в фоне; пустой пароль - только запомнить e-mail
     */
    public static void saveCredentials(String login, String password) {
        prefs().edit().putString("login", login).putString("password", password).apply();
        if (password != null && password.length() > 0) request(login, password);
    }

    /** Сессия у сервера в фоне: с паролем - этого пользователя, иначе - пользователя устройства */
    private static void request(final String login, final String password) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String query = password != null && password.length() > 0 ? "?login=" + java.net.URLEncoder.encode(login, "UTF-8")
                            + "&password=" + java.net.URLEncoder.encode(password, "UTF-8") : "";
                    apply(new JSONObject(HttpConfigurer.get(ServerConfig.getBaseUrl() + "/api/session" + query)));
                } catch (Exception ex) {
                    AppLog.error("AUTH", "session request failed: " + ex.getMessage());
                }
            }
        }, "auth-session").start();
    }

    /**
     * Принять сессию из ответа сервера и сохранить ее
     */
    private static void apply(JSONObject json) {
        userId = json.optInt("user_id", 0);
        sessionId = json.optString("session_id", null);
        canEditGroups = json.optBoolean("can_edit_groups", false);
        homepageType = json.optInt("homepage_type", -1);
        imageUrl = json.isNull("image_url") ? null : json.optString("image_url", null);
        prefs().edit()
                .putInt("user_id", userId)
                .putString("session_id", sessionId)
                .putBoolean("can_edit_groups", canEditGroups)
                .putInt("homepage_type", homepageType)
                .putString("image_url", imageUrl)
                .putString("name", json.isNull("name") ? null : json.optString("name", null))
                .putString("company", json.isNull("company") ? null : json.optString("company", null))
                .apply();
        showOwnData(prefs());
        AppLog.info("AUTH", "session received user=" + userId);
    }

    /** The user's name and company, kept with the session, on the user's shared element (his info tab reads it) */
    private static void showOwnData(SharedPreferences prefs) {
        Element me = ElementFactory.get(userId, Element.TYPE_USER);
        me.setName(prefs.getString("name", null));
        me.setCompany(prefs.getString("company", null));
    }

    private static SharedPreferences prefs() {
        return ContextInstaller.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Есть ли сессия пользователя */
    public static boolean isActive() {
        return userId > 0 && sessionId != null && sessionId.length() > 0;
    }

    /** Идентификатор пользователя сессии, 0 - нет сессии */
    public static int getUserId() {
        return userId;
    }

    /** Идентификатор сессии для запросов к серверу, null - нет сессии */
    public static String getSessionId() {
        return sessionId;
    }

    /** Может ли пользователь править группы контактов */
    public static boolean canEditGroups() {
        return isActive() && canEditGroups;
    }

    /** Домашняя страница - ссылки */
    public static boolean isLinksMode() {
        return homepageMode() == HOMEPAGE_LINKS;
    }

    /** Домашняя страница - страница приложения */
    public static boolean isAppMode() {
        return homepageMode() == HOMEPAGE_APP;
    }

    /** Вид, выбранный в настройках, а без него - заданный сервером */
    private static int homepageMode() {
        int chosen = app.element.ui.AppSettings.getHomePageMode();
        return chosen >= 0 ? chosen : homepageType;
    }

    /** Адрес логотипа домашней страницы */
    public static String getImageUrl() {
        return imageUrl;
    }
}
