package app.animation;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import app.element.ui.AppSettings;
import appbase.ContextInstaller;
import model.Element;
import model.ElementFactory;

/**
 * The user's session. There is no sign-in screen: the session comes from the server (GET /api/session, or POST with
 * the login and password) and is kept on the device with the right to edit contact groups and the home page kind
 * (0 links, 1 app page) and logo.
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
     * Restores the saved session, or asks the server for one in the background.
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
     * Keeps the login (e.g. after registration) and fetches that user's session in the background; an empty
     * password keeps only the e-mail.
     */
    public static void saveCredentials(String login, String password) {
        prefs().edit().putString("login", login).putString("password", password).apply();
        if (password != null && password.length() > 0) request(login, password);
    }

    /** With a password the session is that user's, without one the device user's. */
    private static void request(final String login, final String password) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // the password goes in the body of a POST, not in the address
                    String url = ServerConfig.getBaseUrl() + "/api/session";
                    apply(new JSONObject(password != null && password.length() > 0
                            ? HttpConfigurer.post(url, "login", login, "password", password) : HttpConfigurer.get(url)));
                } catch (Exception ex) {
                    AppLog.error("AUTH", "session request failed: " + ex.getMessage());
                }
            }
        }, "auth-session").start();
    }

    private static void apply(JSONObject json) {
        userId = json.optInt("user_id", 0);
        sessionId = json.isNull("session_id") ? null : json.optString("session_id", null);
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

    public static boolean isActive() {
        return userId > 0 && sessionId != null && sessionId.length() > 0;
    }

    /** 0 without a session. */
    public static int getUserId() {
        return userId;
    }

    /** Sent with requests to the server; null without a session. */
    public static String getSessionId() {
        return sessionId;
    }

    /** Whether the user may edit contact groups. */
    public static boolean canEditGroups() {
        return isActive() && canEditGroups;
    }

    /** The home page shows links. */
    public static boolean isLinksMode() {
        return homepageMode() == HOMEPAGE_LINKS;
    }

    /** The home page is the app's page. */
    public static boolean isAppMode() {
        return homepageMode() == HOMEPAGE_APP;
    }

    /** The kind chosen in settings, else the one the server set. */
    private static int homepageMode() {
        int chosen = AppSettings.getHomePageMode();
        return chosen >= 0 ? chosen : homepageType;
    }

    /** The home page logo's address. */

    public static String getImageUrl() {
        return imageUrl;
    }
}
