package stub;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Requests the app makes at start: the session (sign-in stand-in) and the feature flags.
 * <ul>
 * <li>GET /api/session - opens a session for the device's account (setting "device_user_id") and
 * answers {user_id, session_id, can_edit_groups, homepage_type, image_url, name, company} from the users table.</li>
 * <li>POST /api/session with login and password (form) - the same for that registered user.</li>
 * <li>GET /api/flags?reason=... - the feature flags kept in the settings, and the server's settings by type.</li>
 * </ul>
 * Other handlers find the caller's user with {@link #sessionUserId}.
 */
public class CoreApi {

    public static final String USERS = "users";
    public static final String SESSIONS = "sessions";

    public void register(StubServer server) {
        Store store = server.store();
        seed(store);
        server.route("GET", "/api/session", req -> openSession(store, req));
        server.route("POST", "/api/session", req -> openSession(store, req));
        server.route("GET", "/api/flags", req -> flags(store));
    }

    /** The account of this device and the flags; the rest of the data comes in through requests. */
    static void seed(Store store) {
        long userId = store.insert(USERS, Json.obj(
                "name", "Демо", "surname", "Пользователь", "type", 2,
                "can_edit_groups", true, "homepage_type", 0, "image_url", null));
        store.setSetting("device_user_id", userId);
        store.setSetting("catalogue_available", true);
        store.setSetting("catalogue_locked", false);
        store.setSetting("corporate", false);
        store.setSetting("public_files_enabled", true);
    }

    private static Object openSession(Store store, StubServer.Request req) {
        long userId = Store.asLong(store.setting("device_user_id"), 0);
        if ("POST".equals(req.method) && req.param("login") != null) {
            List<Map<String, Object>> users = store.find(USERS, r -> req.param("login").equalsIgnoreCase(String.valueOf(r.get("email")))
                    && req.param("password", "").equals(r.get("password")));
            if (users.isEmpty()) {
                return StubServer.Response.error(403, "wrong login or password");
            }
            userId = Store.asLong(users.get(0).get("id"), 0);
        }
        Map<String, Object> user = store.get(USERS, userId);
        if (user == null) {
            return StubServer.Response.error(404, "no account for this device");
        }
        String sessionId = UUID.randomUUID().toString();
        store.insert(SESSIONS, Json.obj("session_id", sessionId, "user_id", userId,
                "created", System.currentTimeMillis()));
        return Json.obj(
                "user_id", userId,
                "session_id", sessionId,
                "can_edit_groups", user.get("can_edit_groups"),
                "homepage_type", user.get("homepage_type"),
                "image_url", user.get("image_url"),
                "name", ContactsApi.userName(user),
                "company", user.get("company"));
    }

    private static Object flags(Store store) {
        return Json.obj(
                "catalogue_available", store.setting("catalogue_available"),
                "catalogue_locked", store.setting("catalogue_locked"),
                "corporate", store.setting("corporate"),
                "public_files_enabled", store.setting("public_files_enabled"),
                "settings", store.setting("settings"),
                "app_info_token", store.setting(VersionApi.TOKEN));
    }

    /** User id of the request's session (header X-Session-Id), 0 when there is none. */
    public static long sessionUserId(Store store, StubServer.Request req) {
        String sessionId = req.header("X-Session-Id");
        if (sessionId == null) {
            return 0;
        }
        List<Map<String, Object>> rows = store.find(SESSIONS, r -> sessionId.equals(r.get("session_id")));
        return rows.isEmpty() ? 0 : Store.asLong(rows.get(0).get("user_id"), 0);
    }
}
