/*
 * Keeps the blacklist in memory as a volatile list that is replaced whole. The list is filled by
 * requests that run one at a time on a single background thread. Every successful answer replaces
 * the list and announces event 153. Complaints go to the server on their own thread, and the
 * result is shown as a toast on the main thread. The remaining members are small value classes and
 * helpers for SDK checks, logging and the search URL.
 */
package ru.talvovan.app_288000054413.utils;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.animation.AppLog;
import app.animation.ContactsEventSender;
import app.animation.HttpConfigurer;
import app.animation.ServerConfig;
import model.Element;
import model.ElementFactory;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.DialogActivity;

/**
 * The user's blacklist and complaints about users (through the server), a message reference ElementRef and
 * small system checks.
 * <br>The blacklist loads from the server on the class's first use and whenever the blacklist screen opens
 * (loadBlacklist); each change sends event 153 (ContactsEventSender), on which screens reread the list.
 */
public class AppUtils {

    public static final int EVENT_BLACKLIST_CHANGED = 153;

    /**
     * A message as series (owner) and number; as a string "series:number".
     */
    public static class ElementRef {
        public final int serId;
        public final int numId;

        public ElementRef(int serId, int numId) {
            this.serId = serId;
            this.numId = numId;
        }

        @Override
        public String toString() {
            return serId + ":" + numId;
        }
    }

    /** null until loaded */
    public static volatile ArrayList<Integer> blacklist = null;
    /** blacklist requests one at a time, in order (declared before the static block that sends the first) */
    private static final ExecutorService BLACKLIST_REQUESTS = Executors.newSingleThreadExecutor();

    static {
        // The first use of the class starts the first load. Until that answer arrives,
        // getBlacklistState returns -1.
        loadBlacklist();
    }

    /** In the background; the list that comes is announced with event 153. */
    public static void loadBlacklist() {
        request("GET", "/api/blacklist", null);
    }

    /** 1 blacklisted, 0 not, -1 the list is not loaded yet */
    public static int getBlacklistState(int userId) {
        // Reads the volatile field once, so the null check and the lookup use the same list.
        ArrayList<Integer> list = blacklist;
        if (list == null) return -1;
        return list.contains(userId) ? 1 : 0;
    }

    public static void setBlacklisted(int userId, boolean on) {
        request("POST", "/api/blacklist/set", "user=" + userId + "&on=" + (on ? 1 : 0));
    }

    public static void clearBlacklist() {
        // Posts an empty form. As with every request, the server's answer becomes the new list.
        request("POST", "/api/blacklist/clear", "");
    }

    /**
     * @param confirm true to ask for confirmation first
     * @param comment may be null
     * @param source  the screen the complaint comes from
     */
    public static void reportUser(final BaseActivity activity, final Element user, boolean confirm,
                                  final String comment, final String source) {
        // A null user does nothing and shows no message.
        if (user == null) return;
        if (confirm) {
            DialogActivity.showDialog(activity, new DialogConfig("Жалоба", "Пожаловаться на пользователя?", 2, -3),
                    new DialogConfig.ConfirmListener() {
                        @Override
                        public void onConfirm(DialogConfig config, int result) {
                            // Result 2 confirms the dialog. The method then runs again without
                            // confirmation and sends the complaint.
                            if (result == 2) reportUser(activity, user, false, comment, source);
                        }
                    }, false);
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        // Null source or comment values are encoded as empty strings.
        final String body = "user=" + user.getId() + "&source=" + encode(source) + "&comment=" + encode(comment);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    post("/api/complaints", body);
                    ok = true;
                } catch (Exception e) {
                    AppLog.warn("COMPLAINT", "complaint failed: " + e.getMessage());
                    ok = false;
                }
                final boolean sent = ok;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // The toast is skipped if the screen is finishing by the time the answer
                        // comes.
                        if (activity != null && !activity.isFinishing()) {
                            Toast.makeText(activity, sent ? "Жалоба отправлена" : "Не удалось отправить жалобу",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }, "complaint").start();
    }

    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    public static void trace(String tag, String msg) {
        AppLog.trace(tag, msg);
    }

    // ── Server ──────────────────────────────────────────────────────────

    /**
     * A blacklist request in the background; the answer {users: [{id, name}, ...]} becomes the new blacklist,
     * and the names those users' names.
     */
    private static void request(final String method, final String path, final String body) {
        // The single thread runs requests in the order they are made, so the list always reflects
        // the last answer received.
        BLACKLIST_REQUESTS.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String answer = "GET".equals(method)
                            ? HttpConfigurer.get(ServerConfig.getBaseUrl() + path)
                            : post(path, body);
                    // An answer without "users" gives an empty list rather than null, so every
                    // user then reads as not blacklisted.
                    JSONArray users = new JSONObject(answer).optJSONArray("users");
                    ArrayList<Integer> list = new ArrayList<>();
                    if (users != null) {
                        for (int i = 0; i < users.length(); i++) {
                            JSONObject user = users.getJSONObject(i);
                            list.add(user.getInt("id"));
                            if (!user.isNull("name")) {
                                // Updates the shared user elements, so other screens show the
                                // names sent by the server.
                                ElementFactory.get(user.getInt("id"), Element.TYPE_USER).setName(user.getString("name"));
                            }
                        }
                    }
                    // The new list is built in full before it is published, so readers never see a
                    // partial list.
                    blacklist = list;
                    ContactsEventSender.send(EVENT_BLACKLIST_CHANGED, 0, 2, null);
                } catch (Exception e) {
                    // A failure leaves the previous list in place and sends no event.
                    AppLog.warn("BLACKLIST", path + " failed: " + e.getMessage());
                }
            }
        });
    }

    private static String post(String path, String body) throws IOException {
        // A null body is sent as an empty form.
        return HttpConfigurer.postForm(ServerConfig.getBaseUrl() + path, body != null ? body : "");
    }

    private static String encode(String s) {
        try {
            // Encodes as UTF-8 form data, so "a b" becomes "a+b".
            return URLEncoder.encode(s != null ? s : "", "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** a search hit's type and id */
    public static class TypedId {
        public final int type;
        public final int id;

        public TypedId(int type, int id) {
            this.type = type;
            this.id = id;
        }
    }

    /** The search address that "&word=..." parameters are appended to, ending in "?". */
    public static String searchUrl(String server) {
        if (server == null) server = "";
        // Adds "?" only when the address has none. "/find" becomes "/find?", while "/find?lang=ru"
        // stays unchanged.
        return server.indexOf('?') >= 0 ? server : server + "?";
    }

    public static long logTime(String label, long start) {
        return AppLog.logTime(label, start);
    }
}
