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
 * Черный список пользователя и жалобы на пользователей (через сервер), а также ссылка на
 * сообщение ElementRef и мелкие системные проверки.
 * <br>Черный список загружается с сервера при первом обращении к классу и при каждом открытии
 * экрана черного списка (loadBlacklist); после каждого
 * изменения рассылается событие 153 (ContactsEventSender), по которому экраны перечитывают список.
 */
public class AppUtils {

    /** Событие "черный список изменился" */
    public static final int EVENT_BLACKLIST_CHANGED = 153;

    /**
     * Ссылка на сообщение: серия (владелец) и номер. Строкой - "серия:номер".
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

    /** Пользователи в черном списке; null - список еще не загружен */
    public static volatile ArrayList<Integer> blacklist = null;
    /** запросы к черному списку - по одному и по порядку (до static-блока, который шлет первый) */
    private static final ExecutorService BLACKLIST_REQUESTS = Executors.newSingleThreadExecutor();

    static {
        loadBlacklist();
    }

    /** Запросить черный список с сервера (в фоне); пришедший рассылается событием 153 */
    public static void loadBlacklist() {
        request("GET", "/api/blacklist", null);
    }

    /** 1 - пользователь в черном списке, 0 - нет, -1 - список еще не загружен */
    public static int getBlacklistState(int userId) {
        ArrayList<Integer> list = blacklist;
        if (list == null) return -1;
        return list.contains(userId) ? 1 : 0;
    }

    /** Добавить пользователя в черный список или убрать из него */
    public static void setBlacklisted(int userId, boolean on) {
        request("POST", "/api/blacklist/set", "user=" + userId + "&on=" + (on ? 1 : 0));
    }

    /** Очистить черный список */
    public static void clearBlacklist() {
        request("POST", "/api/blacklist/clear", "");
    }

    /**
     * Пожаловаться на пользователя
     *
     * @param confirm true - сначала спросить подтверждение
     * @param comment текст жалобы (может быть null)
     * @param source  откуда жалоба (экран)
     */
    public static void reportUser(final BaseActivity activity, final Element user, boolean confirm,
                                  final String comment, final String source) {
        if (user == null) return;
        if (confirm) {
            DialogActivity.showDialog(activity, new DialogConfig("Жалоба", "Пожаловаться на пользователя?", 2, -3),
                    new DialogConfig.ConfirmListener() {
                        @Override
                        public void onConfirm(DialogConfig config, int result) {
                            if (result == 2) reportUser(activity, user, false, comment, source);
                        }
                    }, false);
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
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

    // ---------- сервер ----------

    /**
     * Запрос к списку в фоне; ответ {users: [{id, name}, ...]} становится новым черным списком,
     * имена - именами этих пользователей
     */
    private static void request(final String method, final String path, final String body) {
        BLACKLIST_REQUESTS.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String answer = "GET".equals(method)
                            ? HttpConfigurer.get(ServerConfig.getBaseUrl() + path)
                            : post(path, body);
                    JSONArray users = new JSONObject(answer).optJSONArray("users");
                    ArrayList<Integer> list = new ArrayList<>();
                    if (users != null) {
                        for (int i = 0; i < users.length(); i++) {
                            JSONObject user = users.getJSONObject(i);
                            list.add(user.getInt("id"));
                            if (!user.isNull("name")) {
                                ElementFactory.get(user.getInt("id"), Element.TYPE_USER).setName(user.getString("name"));
                            }
                        }
                    }
                    blacklist = list;
                    ContactsEventSender.send(EVENT_BLACKLIST_CHANGED, 0, 2, null);
                } catch (Exception e) {
                    AppLog.warn("BLACKLIST", path + " failed: " + e.getMessage());
                }
            }
        });
    }

    private static String post(String path, String body) throws IOException {
        return HttpConfigurer.postForm(ServerConfig.getBaseUrl() + path, body != null ? body : "");
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s != null ? s : "", "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Тип и идентификатор найденной строки поиска */
    public static class TypedId {
        public final int type;
        public final int id;

        public TypedId(int type, int id) {
            this.type = type;
            this.id = id;
        }
    }

    /** Адрес поиска, к которому дописываются параметры "&word=...": с "?" на конце */
    public static String searchUrl(String server) {
        if (server == null) server = "";
        return server.indexOf('?') >= 0 ? server : server + "?";
    }

    /** Замер времени (см. AppLog.logTime) */
    public static long logTime(String label, long start) {
        return app.animation.AppLog.logTime(label, start);
    }
}
