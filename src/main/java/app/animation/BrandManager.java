/*
 * Caches the server's brand answer in static fields. Any getState or getServices call, or
 * setForeground(true), triggers load, which starts at most one background request at a time.
 * Requests are made only on first use or after setRefreshNeeded(true). The thread's apply fills or
 * clears the state, token and services. A successful answer with a brand sends event 185, and a
 * stale mark set during the request triggers one more fetch.
 */
package app.animation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import elements.ChatItem;

/**
 * The brand the app was started with. The server tells about it (GET /api/brand): home page kind
 * (0 - links, 1 - app page), its title, app and logo addresses, a token for web apps and the
 * brand's services (the "Сервисы" tab shows them without login).
 * <br>Fetched in the background on first use and again once marked stale; an answer is announced
 * with event 185.
 */
public class BrandManager {

    public static final int EVENT_BRAND_CHANGED = 185;

    public static class BrandState {
        private final int pageType;
        private final String imageUrl;
        private final String title;
        private final String appUrl;

        BrandState(int pageType, String imageUrl, String title, String appUrl) {
            this.pageType = pageType;
            this.imageUrl = imageUrl;
            this.title = title != null ? title : "";
            this.appUrl = appUrl != null ? appUrl : "";
        }

        /** 0 - home page with links, 1 - app page */
        public int getPageType() {
            return pageType;
        }

        /** logo address, null - none */
        public String getImageUrl() {
            return imageUrl;
        }

        public String getTitle() {
            return title;
        }

        /** app page address, "" - none */
        public String getAppUrl() {
            return appUrl;
        }
    }

    private static volatile BrandState state = null;
    private static volatile String token = null;
    /**
     * Replaced as a whole list, never changed in place, so readers can copy the reference without
     * locking.
     */
    private static volatile ArrayList<ChatItem> services = null;
    /**
     * loaded, loading and refreshNeeded are read and written inside the BrandManager.class lock,
     * except the final stale check on the request thread.
     */
    private static boolean loaded = false;
    private static boolean loading = false;
    private static boolean refreshNeeded = false;

    /** Null when the app was not started by a brand (or nothing has come yet). */
    public static BrandState getState() {
        // Returns at once; on first use the answer is not there yet, so the result is null until
        // the request thread completes.
        load();
        return state;
    }

    /** Null when there are none. */
    public static ArrayList<ChatItem> getServices() {
        load();
        ArrayList<ChatItem> list = services;
        // Callers get a copy, so changes to it never reach the cached list.
        return list != null ? new ArrayList<>(list) : null;
    }

    /** The brand's token for web apps (when the user is not logged in), null - none. */
    public static String getToken() {
        return token;
    }

    /** Marks the data stale: it is fetched again on next use. */
    public static synchronized void setRefreshNeeded(boolean needed) {
        // Only marks the data; the fetch happens on the next getState, getServices or
        // setForeground(true).
        refreshNeeded = needed;
    }

    /** The brand home page is showing: stale data is fetched at once. */
    public static void setForeground(boolean value) {
        if (value) {
            load();
        }
    }

    private static void load() {
        synchronized (BrandManager.class) {
            // Skips when a request is already running, or when data has arrived and is not stale,
            // so concurrent callers start one thread at most.
            if (loading || (loaded && !refreshNeeded)) {
                return;
            }
            loading = true;
            // Cleared before the request, so a stale mark set while it runs is left for the check
            // after it.
            refreshNeeded = false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    apply(new JSONObject(HttpConfigurer.get(ServerConfig.getBaseUrl() + "/api/brand")));
                    ok = true;
                } catch (Exception ex) {
                    AppLog.warn("BRAND", "brand request failed: " + ex.getMessage());
                } finally {
                    synchronized (BrandManager.class) {
                        loading = false;
                        // Set even after a failure, so a failed fetch is not retried until
                        // something marks the data stale.
                        loaded = true;
                    }
                }
                // The event goes out only for a successful answer that names a brand; a cleared
                // state is not announced.
                if (ok && state != null) {
                    ContactsEventSender.send(EVENT_BRAND_CHANGED, 0, 0, null);
                }
                // marked stale while this request ran: fetch again
                if (refreshNeeded) {
                    load();
                }
            }
        }, "brand").start();
    }

    private static void apply(JSONObject json) {
        // An answer without page_type means no brand: everything is cleared and isBrandMode
        // reports false.
        if (!json.has("page_type")) {
            state = null;
            token = null;
            services = null;
            return;
        }
        ArrayList<ChatItem> list = new ArrayList<>();
        JSONArray arr = json.optJSONArray("services");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Non-object entries in the services array are skipped.
            if (o == null) continue;
            list.add(new ChatItem(o.optInt("group_id"), o.optInt("app_id"), o.optString("title", ""),
                    o.isNull("start_url") ? null : o.optString("start_url"),
                    o.isNull("icon_url") ? null : o.optString("icon_url")));
        }
        // token and services are assigned before state, so once a reader sees the new state the
        // other two have already been set.
        token = json.isNull("token") ? null : json.optString("token", null);
        services = list;
        // A missing page_type value is not possible here, so 0 is only optInt's fallback; null
        // logo, title "" and app URL "" cover the missing fields.
        state = new BrandState(json.optInt("page_type", 0), json.isNull("image_url") ? null : json.optString("image_url", null),
                json.optString("title", ""), json.optString("app_url", ""));
        AppLog.info("BRAND", "brand state: type=" + state.getPageType() + " services=" + list.size());
    }
}
