/*
 * Keeps the user's service list as a shared static set, loaded first from preferences and then
 * replaced by server answers. getApps returns a copy and starts one background GET when no request
 * is running; saveOrder, addService and removeService send POSTs, and every answer carries the
 * full new list. apply installs that list unless the order was changed locally after the request
 * began, drops services hidden in preferences, stores the result and sends event 3 only when the
 * list's description differs. apps, loading and orderChanges are only read and written under the
 * AppModel.class lock.
 */
package apps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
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
 * The user's services (web apps) for the "Сервисы" tab, from GET /api/services. The last copy and
 * the hidden system services are kept in preferences, so the list shows before the server answers.
 * A change sends event 3 (ServicesFragment reads the list again).
 */
public class AppModel {

    /** System services: everyone has them; a user can only hide them */
    public static final int SYSTEM_GROUP = -3;
    /**
     * Event code sent through ContactsEventSender when the list changes visibly or a service is
     * hidden.
     */
    public static final int EVENT_SERVICES_CHANGED = 3;

    private static final String PREFS = "services";
    private static final String TAG = "AppModel";

    /**
     * One service; identity is groupId plus appId only, so sets and indexOf match entries across
     * fresh parses whatever their name or order.
     */
    public static class AppInfo {
        public int groupId;
        public int appId;
        public String name;
        public String parentName;
        public String startUrl;
        /** Comma-separated URL prefixes also opened inside the web app */
        public String ownUrls;
        public String iconUrl;
        /** Higher comes first */
        public int priority;
        /** Order set by the user */
        public int order;
        /** Opens an app screen instead of the web page */
        public BaseActivity.OpenAction openAction;
        /**
         * Screen class suffix, kept so that store can write it back; parse also turns it into
         * openAction.
         */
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
            // Consistent with equals; for example group 2, app 5 gives 2 * 31 + 5 = 67.
            return groupId * 31 + appId;
        }

        @Override
        public String toString() {
            // describe compares lists through this text, so a change in name, priority, order or
            // start URL counts as a change, while icon, ownUrls or parentName alone do not.
            return "AppInfo{" + groupId + ":" + appId + " " + name + " p=" + priority + " o=" + order + " " + startUrl + "}";
        }
    }

    /**
     * Null until the first getApps; after that it holds the list the tab is given.
     */
    private static HashSet<AppInfo> apps = null;
    /**
     * True while a request is in flight; any finishing request clears it, not only the GET that
     * getApps starts.
     */
    private static boolean loading = false;
    /** Local order changes; an answer to a request sent before a change is dropped */
    private static int orderChanges = 0;

    /**
     * Needs ContextInstaller to have run; before that getContext is null and this call throws.
     */
    private static SharedPreferences prefs() {
        return ContextInstaller.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A copy of what is known now (first from preferences), while a fresh list is requested in
     * the background; the tab reads it on every show, so changes made elsewhere appear too.
     */
    public static HashSet<Object> getApps() {
        boolean refresh;
        HashSet<Object> out;
        synchronized (AppModel.class) {
            // The first call seeds the set from the stored JSON; an unreadable copy leaves it
            // empty instead of failing.
            if (apps == null) {
                apps = new HashSet<>();
                try {
                    apps.addAll(parse(new JSONArray(prefs().getString("list", "[]"))));
                } catch (Exception ex) {
                    AppLog.warn(TAG, "stored list unreadable: " + ex.getMessage());
                }
            }
            // A new set over the same AppInfo objects, taken under the lock so callers can iterate
            // it while a request replaces apps.
            out = new HashSet<Object>(apps);
            // Claiming loading inside the lock means only one of several concurrent callers starts
            // the GET.
            refresh = !loading;
            if (refresh) {
                loading = true;
            }
        }
        if (refresh) {
            // Sent outside the lock; the caller gets the older copy now, and the answer arrives
            // later through apply.
            request("/api/services");
        }
        return out;
    }

    /**
     * A nameless service takes its element's name; otherwise the element takes the service's
     * name, and its icon.
     */
    public static void fillApps(List<Object> items) {
        if (items == null) return;
        for (Object o : items) {
            if (!(o instanceof AppInfo)) continue;
            AppInfo info = (AppInfo) o;
            Element element = ElementFactory.get(info.appId, info.groupId);
            // An empty or missing name is filled from the element; otherwise the service's name
            // overwrites the element's.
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
     * Stores the list order locally and on the server.
     */
    public static void saveOrder(List<Object> items) {
        StringBuilder ids = new StringBuilder();
        int index = 0;
        for (Object o : items) {
            if (!(o instanceof AppInfo)) continue;
            AppInfo info = (AppInfo) o;
            // Every service gets its position as order, system ones included, but only non-system
            // ids go to the server: items [system S, 4:7, 4:9] get orders 0, 1, 2 and send
            // "4:7,4:9".
            info.order = index++;
            if (info.groupId == SYSTEM_GROUP) continue;
            if (ids.length() > 0) ids.append(',');
            ids.append(info.groupId).append(':').append(info.appId);
        }
        synchronized (AppModel.class) {
            if (apps != null) {
                // Positions are copied onto the kept objects matched by group and app, because the
                // items passed in need not be the same objects as those in apps.
                for (AppInfo known : apps) {
                    int i = items.indexOf(known);
                    if (i >= 0) known.order = ((AppInfo) items.get(i)).order;
                }
            }
            // Bumping the counter makes apply drop answers to requests started earlier, so a stale
            // list cannot undo this order; the order request below reads the new value, so its own
            // answer is applied.
            orderChanges++;
            store();
        }
        request("/api/services/order", "items", ids.toString());
    }

    /**
     * Hides a system service in preferences and sends event 3.
     */
    public static void removeApp(AppInfo info) {
        if (info == null) return;
        synchronized (AppModel.class) {
            HashSet<String> hidden = new HashSet<>(prefs().getStringSet("hidden", new HashSet<String>()));
            // The key has the same group:app form that apply checks, so later server answers keep
            // this service out.
            hidden.add(info.groupId + ":" + info.appId);
            prefs().edit().putStringSet("hidden", hidden).apply();
            // Removal goes through equals, so any AppInfo with the same ids removes the entry.
            if (apps != null) apps.remove(info);
            store();
        }
        // Sent every time, unlike apply, which sends only when the list visibly changes.
        ContactsEventSender.send(EVENT_SERVICES_CHANGED, 0, 0, null);
    }

    /**
     * Adds a catalog service in the background.
     *
     * @param onDone runs on the main thread, true when added
     */
    public static void addService(int groupId, int appId, final ResultListener onDone) {
        // The answer replaces the list as with any request; onDone gets true only if both the call
        // and the parse succeeded.
        request(onDone, "/api/services/add", "group", String.valueOf(groupId), "app", String.valueOf(appId));
    }

    public static void removeService(int groupId, int appId, final ResultListener onDone) {
        request(onDone, "/api/services/remove", "group", String.valueOf(groupId), "app", String.valueOf(appId));
    }

    public interface ResultListener {
        void onResult(boolean ok);
    }

    /**
     * Form without a callback; the result is only logged on failure.
     */
    private static void request(String path, String... params) {
        request(null, path, params);
    }

    /**
     * The answer is the user's new service list.
     */
    private static void request(final ResultListener onDone, final String path, final String... params) {
        // The counter is read when the request is made, before the thread runs, so a saveOrder
        // during the call makes this answer stale.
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
                    // No params means a GET; otherwise the params, which callers pass as name,
                    // value in turn, go to post.
                    String body = params.length == 0 ? HttpConfigurer.get(url) : HttpConfigurer.post(url, params);
                    // The answer must hold a services array; without one this throws and the
                    // request counts as failed.
                    apply(parse(new JSONObject(body).getJSONArray("services")), changes);
                    ok = true;
                } catch (Exception ex) {
                    AppLog.warn(TAG, path + " failed: " + ex.getMessage());
                } finally {
                    // Cleared in finally, so a failed request still lets the next getApps refresh.
                    synchronized (AppModel.class) {
                        loading = false;
                    }
                }
                final boolean result = ok;
                if (onDone != null) {
                    // The result is delivered on the main thread, after apply has already sent any
                    // event.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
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
     * Drops hidden system services; a list that differs from the old one sends event 3.
     */
    private static void apply(List<AppInfo> list, int changes) {
        boolean changed;
        synchronized (AppModel.class) {
            // A local order change since the request started discards the answer entirely, with
            // nothing stored or sent.
            if (changes != orderChanges) return;
            HashSet<String> hidden = new HashSet<>(prefs().getStringSet("hidden", new HashSet<String>()));
            HashSet<AppInfo> fresh = new HashSet<>();
            for (AppInfo info : list) {
                if (!hidden.contains(info.groupId + ":" + info.appId)) fresh.add(info);
            }
            // Changed when there was no list yet or the sorted descriptions differ.
            changed = apps == null || !describe(fresh).equals(describe(apps));
            apps = fresh;
            store();
        }
        if (changed) {
            ContactsEventSender.send(EVENT_SERVICES_CHANGED, 0, 0, null);
        }
    }

    /**
     * Sorting the toString lines makes the comparison independent of set iteration order.
     */
    private static String describe(HashSet<AppInfo> set) {
        ArrayList<String> lines = new ArrayList<>();
        for (AppInfo info : set) lines.add(info.toString());
        Collections.sort(lines);
        return lines.toString();
    }

    /** Called under the lock */
    private static void store() {
        // Writes every field that parse reads, under the same keys, so a stored list reads back
        // the same way.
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
        // After a JSON error the partly filled array is still saved.
        prefs().edit().putString("list", arr.toString()).apply();
    }

    private static List<AppInfo> parse(JSONArray arr) {
        ArrayList<AppInfo> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            // Entries that are not objects are skipped.
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            AppInfo info = new AppInfo();
            info.groupId = o.optInt("group_id");
            info.appId = o.optInt("app_id");
            // isNull keeps a missing or JSON-null field as Java null instead of an optString
            // default.
            info.name = o.isNull("name") ? null : o.optString("name");
            info.parentName = o.isNull("parent_name") ? null : o.optString("parent_name");
            info.startUrl = o.isNull("start_url") ? null : o.optString("start_url");
            // ownUrls alone becomes an empty string rather than null.
            info.ownUrls = o.isNull("own_urls") ? "" : o.optString("own_urls");
            info.iconUrl = o.isNull("icon_url") ? null : o.optString("icon_url");
            info.priority = o.optInt("priority");
            info.order = o.optInt("order");
            final String screen = o.isNull("screen") ? null : o.optString("screen");
            // A non-empty screen yields an action that starts the activity named package + "." +
            // screen; for example, screen Settings opens <package>.Settings.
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
