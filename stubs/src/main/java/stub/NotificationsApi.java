package stub;

import java.util.List;
import java.util.Map;

/**
 * Notifications to users, fetched by the app's TalvovanNotificationsController. A row: id, user_id,
 * text, important (1 - important), is_read, date, element_type and element_id (what it is about).
 * <ul>
 * <li>GET /api/notifications?user=U - {notifications: [row, ...]}: the notifications of user U.</li>
 * <li>POST /api/notifications/read (form: id) - marks one read: {ok}.</li>
 * </ul>
 */
public class NotificationsApi {

    public static final String NOTIFICATIONS = "notifications";

    public void register(StubServer server) {
        Store store = server.store();
        server.route("GET", "/api/notifications", req -> {
            long user = req.longParam("user", -1);
            List<Map<String, Object>> rows = store.find(NOTIFICATIONS, r -> Store.asLong(r.get("user_id"), -1) == user);
            return Json.obj("notifications", rows);
        });
        server.route("POST", "/api/notifications/read", req -> Json.obj("ok",
                store.update(NOTIFICATIONS, req.longParam("id", -1), Json.obj("is_read", 1))));
    }
}
