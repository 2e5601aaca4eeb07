package apps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.animation.AppLog;
import app.animation.ContactsEventSender;
import app.animation.HttpConfigurer;
import app.animation.ServerConfig;
import appbase.ContextInstaller;
import model.Element;
import model.ElementFactory;
import ru.talvovan.app_288000054413.BaseActivity;

/**
 * Сервисы (веб-приложения) пользователя для вкладки "Сервисы": список приходит с сервера
 * (GET /api/services), его последняя копия и скрытые системные сервисы хранятся в настройках
 * приложения, так что список показывается сразу, еще до ответа сервера.
 * <br>Когда список меняется, рассылается событие 3 (ServicesFragment перечитывает список).
 */
public class AppModel {

    /** Группа системных сервисов: они есть у всех, пользователь может только скрыть их у себя */
    public static final int SYSTEM_GROUP = -3;
    /** Событие "список сервисов изменился" */
    public static final int EVENT_SERVICES_CHANGED = 3;

    private static final String PREFS = "services";
    private static final String TAG = "AppModel";

    /** Сервис пользователя */
    public static class AppInfo {
        public int groupId;
        public int appId;
        public String name;
        public String parentName;
        public String startUrl;
        /** адреса (префиксы через запятую), которые тоже открываются внутри веб-приложения */
        public String ownUrls;
        public String iconUrl;
        /** чем больше, тем выше в списке */
        public int priority;
        /** порядок, заданный пользователем */
        public int order;
        /** свое действие открытия (экран приложения) вместо веб-страницы */
        public BaseActivity.OpenAction openAction;
        /** экран приложения, который открывает openAction */
        private String screen;

        public String getName() {
            return name != null ? name : "";
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof AppInfo && ((AppInfo) o).groupId == groupId && ((AppInfo) o).appId == appId;
        }

        @Override
        public int hashCode() {
            return groupId * 31 + appId;
        }

        @Override
        public String toString() {
            return "AppInfo{" + groupId + ":" + appId + " " + name + " p=" + priority + " o=" + order + " " + startUrl + "}";
        }
    }

    private static HashSet<AppInfo> apps = null;
    private static boolean loading = false;
    /** Число изменений порядка у себя: ответ запроса, отправленного до изменения, списка не меняет */
    private static int orderChanges = 0;

    private static SharedPreferences prefs() {
        return ContextInstaller.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Сервисы пользователя (копия множества): то, что известно сейчас (при первом обращении - из
     * хранилища приложения), а в фоне запрашивается свежий список с сервера - вкладка перечитывает
     * список при каждом показе, и сервис, добавленный или убранный в другом месте, тоже появится.
     */
    public static HashSet<Object> getApps() {
        boolean refresh;
        HashSet<Object> out;
        synchronized (AppModel.class) {
            if (apps == null) {
                apps = new HashSet<>();
                try {
                    apps.addAll(parse(new JSONArray(prefs().getString("list", "[]"))));
                } catch (Exception ex) {
                    AppLog.warn(TAG, "stored list unreadable: " + ex.getMessage());
                }
            }
            out = new HashSet<Object>(apps);
            refresh = !loading;
            if (refresh) {
                loading = true;
            }
        }
        if (refresh) {
            request("/api/services");
        }
        return out;
    }

    /**
     * Дополнить сведения о сервисах: сервис без имени получает имя известного элемента, а элемент
     * сервиса (группа, приложение) - название, иконку и стартовую ссылку сервиса.
     */
    public static void fillApps(List<Object> items) {
        if (items == null) return;
        for (Object o : items) {
            if (!(o instanceof AppInfo)) continue;
            AppInfo info = (AppInfo) o;
            Element element = ElementFactory.get(info.appId, info.groupId);
            if (info.name == null || info.name.length() == 0) {
                info.name = element.getName();
            } else {
                element.setName(info.name);
            }
            if (info.iconUrl != null) {
                element.setAvatarUrl(info.iconUrl);
            }
        }
    }

    /**
     * Запомнить порядок сервисов (порядок в списке) у себя и на сервере
     */
    public static void saveOrder(List<Object> items) {
        StringBuilder ids = new StringBuilder();
        int index = 0;
        for (Object o : items) {
            if (!(o instanceof AppInfo)) continue;
            AppInfo info = (AppInfo) o;
            info.order = index++;
            if (info.groupId == SYSTEM_GROUP) continue;
            if (ids.length() > 0) ids.append(',');
            ids.append(info.groupId).append(':').append(info.appId);
        }
        synchronized (AppModel.class) {
            if (apps != null) {
                for (AppInfo known : apps) {
                    int i = items.indexOf(known);
                    if (i >= 0) known.order = ((AppInfo) items.get(i)).order;
                }
            }
            orderChanges++;
            store();
        }
        request("/api/services/order", "items", ids.toString());
    }

    /**
     * Убрать системный сервис у пользователя: он скрывается в хранилище приложения; список
     * изменился - событие 3
     */
    public static void removeApp(AppInfo info) {
        if (info == null) return;
        synchronized (AppModel.class) {
            HashSet<String> hidden = new HashSet<>(prefs().getStringSet("hidden", new HashSet<String>()));
            hidden.add(info.groupId + ":" + info.appId);
            prefs().edit().putStringSet("hidden", hidden).apply();
            if (apps != null) apps.remove(info);
            store();
        }
        ContactsEventSender.send(EVENT_SERVICES_CHANGED, 0, 0, null);
    }

    /**
     * Добавить сервис из каталога (в фоне); когда сервер ответит - рассылается событие 3
     *
     * @param onDone выполняется в главном потоке с результатом (true - добавлен)
     */
    public static void addService(int groupId, int appId, final ResultListener onDone) {
        request(onDone, "/api/services/add", "group", String.valueOf(groupId), "app", String.valueOf(appId));
    }

    /** Удалить сервис у пользователя на сервере (в фоне) */
    public static void removeService(int groupId, int appId, final ResultListener onDone) {
        request(onDone, "/api/services/remove", "group", String.valueOf(groupId), "app", String.valueOf(appId));
    }

    /** Результат запроса к серверу */
    public interface ResultListener {
        void onResult(boolean ok);
    }

    private static void request(String path, String... params) {
        request(null, path, params);
    }

    /**
     * Запрос к серверу в фоне; ответ - новый список сервисов пользователя
     */
    private static void request(final ResultListener onDone, final String path, final String... params) {
        final int changes;
        synchronized (AppModel.class) {
            changes = orderChanges;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    String url = ServerConfig.getBaseUrl() + path;
                    String body = params.length == 0 ? HttpConfigurer.get(url) : HttpConfigurer.post(url, params);
                    apply(parse(new JSONObject(body).getJSONArray("services")), changes);
                    ok = true;
                } catch (Exception ex) {
                    AppLog.warn(TAG, path + " failed: " + ex.getMessage());
                } finally {
                    synchronized (AppModel.class) {
                        loading = false;
                    }
                }
                final boolean result = ok;
                if (onDone != null) {
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onDone.onResult(result);
                        }
                    });
                }
            }
        }, "services" + path).start();
    }

    /**
     * Принять список с сервера (без скрытых системных сервисов); если он отличается от прежнего -
     * событие 3
     */
    private static void apply(List<AppInfo> list, int changes) {
        boolean changed;
        synchronized (AppModel.class) {
            if (changes != orderChanges) return;
            HashSet<String> hidden = new HashSet<>(prefs().getStringSet("hidden", new HashSet<String>()));
            HashSet<AppInfo> fresh = new HashSet<>();
            for (AppInfo info : list) {
                if (!hidden.contains(info.groupId + ":" + info.appId)) fresh.add(info);
            }
            changed = apps == null || !describe(fresh).equals(describe(apps));
            apps = fresh;
            store();
        }
        if (changed) {
            ContactsEventSender.send(EVENT_SERVICES_CHANGED, 0, 0, null);
        }
    }

    private static String describe(HashSet<AppInfo> set) {
        ArrayList<String> lines = new ArrayList<>();
        for (AppInfo info : set) lines.add(info.toString());
        java.util.Collections.sort(lines);
        return lines.toString();
    }

    /** Записать список в хранилище приложения (вызывается под блокировкой) */
    private static void store() {
        JSONArray arr = new JSONArray();
        try {
            if (apps != null) {
                for (AppInfo info : apps) {
                    arr.put(new JSONObject().put("group_id", info.groupId).put("app_id", info.appId)
                            .put("name", info.name).put("parent_name", info.parentName)
                            .put("start_url", info.startUrl).put("own_urls", info.ownUrls)
                            .put("icon_url", info.iconUrl).put("priority", info.priority)
                            .put("order", info.order).put("screen", info.screen));
                }
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        prefs().edit().putString("list", arr.toString()).apply();
    }

    private static List<AppInfo> parse(JSONArray arr) {
        ArrayList<AppInfo> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            AppInfo info = new AppInfo();
            info.groupId = o.optInt("group_id");
            info.appId = o.optInt("app_id");
            info.name = o.isNull("name") ? null : o.optString("name");
            info.parentName = o.isNull("parent_name") ? null : o.optString("parent_name");
            info.startUrl = o.isNull("start_url") ? null : o.optString("start_url");
            info.ownUrls = o.isNull("own_urls") ? "" : o.optString("own_urls");
            info.iconUrl = o.isNull("icon_url") ? null : o.optString("icon_url");
            info.priority = o.optInt("priority");
            info.order = o.optInt("order");
            final String screen = o.isNull("screen") ? null : o.optString("screen");
            if (screen != null && screen.length() > 0) {
                info.screen = screen;
                info.openAction = new BaseActivity.OpenAction() {
                    @Override
                    public void execute(BaseActivity activity) {
                        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
                        BaseActivity.startActivitySafely(activity, intent, "service screen " + screen);
                    }
                };
            }
            list.add(info);
        }
        return list;
    }
}
