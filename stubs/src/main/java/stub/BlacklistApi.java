package stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The session user's blacklist and complaints about users.
 * <ul>
 * <li>GET /api/blacklist - {users: [{id, name}, ...]} in the order they were added.</li>
 * <li>POST /api/blacklist/set (user, on=1|0) - adds or removes a user; answers the new list.</li>
 * <li>POST /api/blacklist/clear - empties the list; answers the new (empty) list.</li>
 * <li>POST /api/complaints (user, source, comment) - stores a complaint: {id}.</li>
 * </ul>
 */
public class BlacklistApi {

    public static final String BLACKLIST = "blacklist";
    public static final String COMPLAINTS = "complaints";

    public void register(StubServer server) {
        Store store = server.store();
        server.route("GET", "/api/blacklist", req -> list(store, CoreApi.sessionUserId(store, req)));
        server.route("POST", "/api/blacklist/set", req -> set(store, req));
        server.route("POST", "/api/blacklist/clear", req -> clear(store, req));
        server.route("POST", "/api/complaints", req -> complain(store, req));
    }

    private static Object list(Store store, long owner) {
        if (owner <= 0) {
            return StubServer.Response.error(401, "no session");
        }
        List<Object> users = new ArrayList<>();
        for (Map<String, Object> r : store.find(BLACKLIST, r -> Store.asLong(r.get("owner"), 0) == owner)) {
            Map<String, Object> u = store.get(CoreApi.USERS, Store.asLong(r.get("user"), 0));
            users.add(Json.obj("id", r.get("user"), "name", u != null ? ContactsApi.userName(u) : null));
        }
        return Json.obj("users", users);
    }

    private static Object set(Store store, StubServer.Request req) {
        long owner = CoreApi.sessionUserId(store, req);
        long user = req.longParam("user", 0);
        if (owner <= 0) {
            return StubServer.Response.error(401, "no session");
        }
        if (user <= 0) {
            return StubServer.Response.error(400, "no user");
        }
        store.delete(BLACKLIST, r -> Store.asLong(r.get("owner"), 0) == owner && Store.asLong(r.get("user"), 0) == user);
        if ("1".equals(req.param("on", "0"))) {
            store.insert(BLACKLIST, Json.obj("owner", owner, "user", user));
        }
        return list(store, owner);
    }

    private static Object clear(Store store, StubServer.Request req) {
        long owner = CoreApi.sessionUserId(store, req);
        if (owner <= 0) {
            return StubServer.Response.error(401, "no session");
        }
        store.delete(BLACKLIST, r -> Store.asLong(r.get("owner"), 0) == owner);
        return list(store, owner);
    }

    private static Object complain(Store store, StubServer.Request req) {
        long owner = CoreApi.sessionUserId(store, req);
        long user = req.longParam("user", 0);
        if (owner <= 0) {
            return StubServer.Response.error(401, "no session");
        }
        if (user <= 0) {
            return StubServer.Response.error(400, "no user");
        }
        long id = store.insert(COMPLAINTS, Json.obj("owner", owner, "user", user,
                "source", req.param("source", ""), "comment", req.param("comment", ""),
                "time", System.currentTimeMillis()));
        return Json.obj("id", id);
    }
}
