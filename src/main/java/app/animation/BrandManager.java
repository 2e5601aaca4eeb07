package app.animation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import elements.ChatItem;

/**
 * Бренд, которым запущено приложение: сведения о нем дает сервер (GET /api/brand) - вид домашней
 * страницы (0 - ссылки, 1 - страница приложения), ее заголовок, адреса приложения и логотипа,
 * токен для веб-приложений и сервисы бренда (их показывает вкладка "Сервисы" без входа).
 * <br>Сведения запрашиваются в фоне при первом обращении и снова, когда они помечены устаревшими;
 * пришедшие сведения рассылаются событием 185.
 */
public class BrandManager {

    /** Событие "сведения о бренде обновлены" */
    public static final int EVENT_BRAND_CHANGED = 185;

    /** Состояние бренда */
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

        /** 0 - домашняя страница со ссылками, 1 - страница приложения */
        public int getPageType() {
            return pageType;
        }

        /** адрес логотипа, null - нет */
        public String getImageUrl() {
            return imageUrl;
        }

        public String getTitle() {
            return title;
        }

        /** адрес страницы приложения, "" - нет */
        public String getAppUrl() {
            return appUrl;
        }
    }

    private static volatile BrandState state = null;
    private static volatile String token = null;
    private static volatile ArrayList<ChatItem> services = null;
    private static boolean loaded = false;
    private static boolean loading = false;
    private static boolean refreshNeeded = false;

    /** Состояние бренда, null - приложение запущено не брендом (или сведений еще нет) */
    public static BrandState getState() {
        load();
        return state;
    }

    /** Сервисы бренда, null - их нет */
    public static ArrayList<ChatItem> getServices() {
        load();
        ArrayList<ChatItem> list = services;
        return list != null ? new ArrayList<>(list) : null;
    }

    /** Токен бренда для веб-приложений (когда пользователь не вошел), null - нет */
    public static String getToken() {
        return token;
    }

    /** Пометить сведения устаревшими: они запросятся при следующем обращении */
    public static synchronized void setRefreshNeeded(boolean needed) {
        refreshNeeded = needed;
    }

    /** Домашняя страница бренда на экране: устаревшие сведения запрашиваются сразу */
    public static void setForeground(boolean value) {
        if (value) {
            load();
        }
    }

    private static void load() {
        synchronized (BrandManager.class) {
            if (loading || (loaded && !refreshNeeded)) {
                return;
            }
            loading = true;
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
                        loaded = true;
                    }
                }
                if (ok && state != null) {
                    ContactsEventSender.send(EVENT_BRAND_CHANGED, 0, 0, null);
                }
                // сведения помечены устаревшими, пока шел этот запрос: запросить снова
                if (refreshNeeded) {
                    load();
                }
            }
        }, "brand").start();
    }

    private static void apply(JSONObject json) {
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
            if (o == null) continue;
            list.add(new ChatItem(o.optInt("group_id"), o.optInt("app_id"), o.optString("title", ""),
                    o.isNull("start_url") ? null : o.optString("start_url"),
                    o.isNull("icon_url") ? null : o.optString("icon_url")));
        }
        token = json.isNull("token") ? null : json.optString("token", null);
        services = list;
        state = new BrandState(json.optInt("page_type", 0), json.isNull("image_url") ? null : json.optString("image_url", null),
                json.optString("title", ""), json.optString("app_url", ""));
        AppLog.info("BRAND", "brand state: type=" + state.getPageType() + " services=" + list.size());
    }
}
