/*
 * Serves these routes from the shared in-memory Store, and register seeds the fixed catalogue and
 * homepage links before any route can answer. Each catalogue row is inserted first and then given
 * a start path built from its own new id. add, remove and order change only the user_services rows
 * matched by user, group and app, then all answer through services(). That list puts the
 * system-group apps first with order 0, then the user's rows sorted by order, each looked up
 * through findApp, which falls back to a channel entity whose type equals the group. add gives a
 * new row the last order plus one, and order sets each listed pair's order to its position in
 * items.
 */
package stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Services (web applications) of the session's user, the applications catalogue, the brand and
 * the homepage links.
 * <ul>
 * <li>GET /api/services - the user's services: {services: [{group_id, app_id, name, parent_name,
 * start_url, own_urls, icon_url, priority, order, screen}]}; system apps (group -3) belong to
 * every user.</li>
 * <li>POST /api/services/add (group, app), /api/services/remove (group, app),
 * /api/services/order (items=g:a,g:a,...) - change the list; each answers it as GET does. A channel (an entity with
 * a feed) is a service too: group its type, app its id.</li>
 * <li>GET /api/apps/catalog?query=&amp;offset=&amp;count= - applications the user can still add,
 * by name: {numfound, items: [...]}.</li>
 * <li>GET /api/brand - the brand of this build ({} when there is none); POST /api/brand
 * (page_type, title, app_url, image_url, token; the start page's info, android, ios, use_home_page, start_tab,
 * font_color) sets it.</li>
 * <li>GET /api/homepage/links - the homepage links: {links: [{title, url, icon_url}]}.</li>
 * <li>GET /webapps/{id} - the page of a catalogue application (HTML).</li>
 * </ul>
 * Start URLs are kept as paths and answered as absolute URLs on this server (from the request's
 * Host), so the app reaches them through the same setting as the API.
 */
public class ServicesApi {

    public static final String APPS = "apps";
    public static final String SERVICES = "user_services";
    public static final String LINKS = "homepage_links";
    public static final long SYSTEM_GROUP = -3;

    public void register(StubServer server) {
        Store store = server.store();
        seed(store);
        server.route("GET", "/api/services", req -> services(store, req));
        server.route("POST", "/api/services/add", req -> add(store, req));
        server.route("POST", "/api/services/remove", req -> remove(store, req));
        server.route("POST", "/api/services/order", req -> order(store, req));
        server.route("GET", "/api/apps/catalog", req -> catalog(store, req));
        server.route("GET", "/api/brand", req -> brand(store, req));
        server.route("POST", "/api/brand", req -> setBrand(store, req));
        server.route("GET", "/api/homepage/links", req -> links(store, req));
        server.route("GET", "/webapps/", req -> page(store, req));
    }

    /** The catalogue and the homepage links; users' lists start empty. */
    static void seed(Store store) {
        app(store, 5, 1, "Календарь", "Органайзер", 0);
        app(store, 5, 2, "Задачи", "Органайзер", 0);
        app(store, 7, 1, "Новости", "Медиа", 0);
        app(store, 7, 2, "Погода", "Медиа", 0);
        app(store, 9, 1, "Справочник", "Компания", 0);
        store.insert(LINKS, Json.obj("title", "Новости", "path", "/webapps/3", "position", 1));
        store.insert(LINKS, Json.obj("title", "Справочник", "path", "/webapps/5", "position", 2));
    }

    private static void app(Store store, long group, long appId, String name, String parent, long priority) {
        long id = store.insert(APPS, Json.obj("group_id", group, "app_id", appId, "name", name,
                "parent_name", parent, "own_urls", "", "icon_url", null, "priority", priority, "screen", null));
        store.update(APPS, id, Json.obj("start_url", "/webapps/" + id));
    }

    private static String base(StubServer.Request req) {
        String host = req.header("Host");
        return "http://" + (host != null ? host : "127.0.0.1");
    }

    private static Map<String, Object> findApp(Store store, long group, long appId) {
        List<Map<String, Object>> rows = store.find(APPS, r -> Store.asLong(r.get("group_id"), 0) == group
                && Store.asLong(r.get("app_id"), 0) == appId);
        // else a channel's service: the group is the type and the app the id of an entity with a feed
        Map<String, Object> e = rows.isEmpty() ? store.get(ContactsApi.ENTITIES, appId) : null;
        if (e != null && Boolean.TRUE.equals(e.get("forum")) && Store.asLong(e.get("type"), 0) == group) {
            return Json.obj("group_id", group, "app_id", appId, "name", e.get("name"), "parent_name", "Каналы");
        }
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Map<String, Object> describe(Map<String, Object> app, long order, StubServer.Request req) {
        Object path = app.get("start_url");
        return Json.obj("group_id", app.get("group_id"), "app_id", app.get("app_id"), "name", app.get("name"),
                "parent_name", app.get("parent_name"),
                "start_url", path != null ? base(req) + path : null,
                "own_urls", app.get("own_urls"), "icon_url", app.get("icon_url"),
                "priority", app.get("priority"), "order", order, "screen", app.get("screen"));
    }

    private static List<Map<String, Object>> userRows(Store store, long user) {
        List<Map<String, Object>> rows = store.find(SERVICES, r -> Store.asLong(r.get("user_id"), 0) == user);
        rows.sort(Comparator.comparingLong(r -> Store.asLong(r.get("order"), 0)));
        return rows;
    }

    private static Object services(Store store, StubServer.Request req) {
        long user = CoreApi.sessionUserId(store, req);
        if (user <= 0) {
            return StubServer.Response.error(401, "no session");
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> app : store.find(APPS, r -> Store.asLong(r.get("group_id"), 0) == SYSTEM_GROUP)) {
            out.add(describe(app, 0, req));
        }
        for (Map<String, Object> row : userRows(store, user)) {
            Map<String, Object> app = findApp(store, Store.asLong(row.get("group_id"), 0), Store.asLong(row.get("app_id"), 0));
            if (app != null) {
                out.add(describe(app, Store.asLong(row.get("order"), 0), req));
            }
        }
        return Json.obj("services", out);
    }

    private static Object add(Store store, StubServer.Request req) {
        long user = CoreApi.sessionUserId(store, req);
        long group = req.longParam("group", 0);
        long appId = req.longParam("app", 0);
        if (user <= 0) {
            return StubServer.Response.error(401, "no session");
        }
        if (findApp(store, group, appId) == null) {
            return StubServer.Response.error(404, "no such application");
        }
        List<Map<String, Object>> rows = userRows(store, user);
        boolean present = rows.stream().anyMatch(r -> Store.asLong(r.get("group_id"), 0) == group
                && Store.asLong(r.get("app_id"), 0) == appId);
        if (!present) {
            long order = rows.isEmpty() ? 0 : Store.asLong(rows.get(rows.size() - 1).get("order"), 0) + 1;
            store.insert(SERVICES, Json.obj("user_id", user, "group_id", group, "app_id", appId, "order", order));
        }
        return services(store, req);
    }

    private static Object remove(Store store, StubServer.Request req) {
        long user = CoreApi.sessionUserId(store, req);
        long group = req.longParam("group", 0);
        long appId = req.longParam("app", 0);
        store.delete(SERVICES, r -> Store.asLong(r.get("user_id"), 0) == user
                && Store.asLong(r.get("group_id"), 0) == group && Store.asLong(r.get("app_id"), 0) == appId);
        return services(store, req);
    }

    private static Object order(Store store, StubServer.Request req) {
        long user = CoreApi.sessionUserId(store, req);
        String[] items = req.param("items", "").split(",");
        for (int i = 0; i < items.length; i++) {
            String[] ids = items[i].split(":");
            if (ids.length != 2) {
                continue;
            }
            long group = Store.asLong(ids[0], 0);
            long appId = Store.asLong(ids[1], 0);
            for (Map<String, Object> row : store.find(SERVICES, r -> Store.asLong(r.get("user_id"), 0) == user
                    && Store.asLong(r.get("group_id"), 0) == group && Store.asLong(r.get("app_id"), 0) == appId)) {
                store.update(SERVICES, Store.asLong(row.get("id"), 0), Json.obj("order", (long) i));
            }
        }
        return services(store, req);
    }

    private static Object catalog(Store store, StubServer.Request req) {
        long user = CoreApi.sessionUserId(store, req);
        String query = req.param("query", "").trim().toLowerCase(Locale.ROOT);
        long offset = req.longParam("offset", 0);
        long count = req.longParam("count", 20);
        List<Map<String, Object>> mine = userRows(store, user);
        List<Map<String, Object>> found = store.find(APPS, a -> Store.asLong(a.get("group_id"), 0) != SYSTEM_GROUP
                && String.valueOf(a.get("name")).toLowerCase(Locale.ROOT).contains(query)
                && mine.stream().noneMatch(r -> Store.asLong(r.get("group_id"), 0) == Store.asLong(a.get("group_id"), 0)
                && Store.asLong(r.get("app_id"), 0) == Store.asLong(a.get("app_id"), 0)));
        List<Object> items = new ArrayList<>();
        for (int i = (int) offset; i < found.size() && i < offset + count; i++) {
            items.add(describe(found.get(i), 0, req));
        }
        return Json.obj("numfound", found.size(), "items", items);
    }

    private static Object brand(Store store, StubServer.Request req) {
        Object brand = store.setting("brand");
        if (!(brand instanceof Map)) {
            return Json.obj();
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> b = (Map<String, Object>) brand;
        List<Object> services = new ArrayList<>();
        for (Map<String, Object> app : store.all(APPS)) {
            if (Store.asLong(app.get("group_id"), 0) != SYSTEM_GROUP) {
                services.add(Json.obj("group_id", app.get("group_id"), "app_id", app.get("app_id"),
                        "title", app.get("name"), "start_url", app.get("start_url") != null ? base(req) + app.get("start_url") : null,
                        "icon_url", app.get("icon_url")));
            }
        }
        Map<String, Object> out = Json.obj();
        out.putAll(b);
        out.put("services", services);
        return out;
    }

    private static Object setBrand(Store store, StubServer.Request req) {
        Map<String, Object> brand = Json.obj("page_type", req.longParam("page_type", 0),
                "title", req.param("title", ""), "app_url", req.param("app_url", ""),
                "image_url", req.param("image_url"), "token", req.param("token"));
        for (String startPage : new String[]{"info", "android", "ios", "use_home_page", "start_tab", "font_color"}) {
            if (req.param(startPage) != null) {
                brand.put(startPage, req.param(startPage));
            }
        }
        store.setSetting("brand", brand);
        return brand(store, req);
    }

    private static Object links(Store store, StubServer.Request req) {
        List<Map<String, Object>> rows = store.all(LINKS);
        rows.sort(Comparator.comparingLong(r -> Store.asLong(r.get("position"), 0)));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            out.add(Json.obj("title", row.get("title"), "url", row.get("url") != null ? row.get("url") : base(req) + row.get("path"),
                    "icon_url", row.get("icon_url")));
        }
        return Json.obj("links", out);
    }

    /** A simple page of the application; it is signed in when the auth_token passed is a session held here. */
    private static Object page(Store store, StubServer.Request req) {
        Map<String, Object> app = store.get(APPS, Store.asLong(req.path.substring("/webapps/".length()), 0));
        if (app == null) {
            return StubServer.Response.text(404, "no such page");
        }
        String token = req.param("auth_token");
        boolean signedIn = token != null && !store.find(CoreApi.SESSIONS, r -> token.equals(r.get("session_id"))).isEmpty();
        String html = "<html><head><meta charset=\"utf-8\"><title>" + app.get("name") + "</title></head><body>"
                + "<h1>" + app.get("name") + "</h1><p>" + app.get("parent_name") + "</p>"
                + "<p>" + (signedIn ? "Вход выполнен" : "Без входа") + "</p></body></html>";
        return new StubServer.Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
