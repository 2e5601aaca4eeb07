package stub;

import java.util.List;
import java.util.Map;

/**
 * Marks (notes) of users, synced by the app's FavoriteStore. A mark is identified by its pair
 * (ser_id, num_id); the row carries the app's columns (text, color, reminder, date_modify, state ...).
 * <ul>
 * <li>GET /api/marks?user=U - {marks: [row, ...]}: the marks of user U, deleted ones (state &lt; 0) too; a row
 * whose element (element_ser:element_num) is a user or an entity here carries its name as element_name.</li>
 * <li>POST /api/marks/save (JSON row) - stores the row unless a newer version (greater date_modify)
 * is already stored: {ok, num_id, date_modify} with the version kept. A row without num_id is a new mark: it gets
 * the next number of its ser_id here.</li>
 * </ul>
 */
public class MarksApi {

    public static final String MARKS = "marks";

    public void register(StubServer server) {
        Store store = server.store();
        server.route("GET", "/api/marks", req -> list(store, req.longParam("user", -1)));
        server.route("POST", "/api/marks/save", req -> save(store, req));
    }

    private static Object list(Store store, long user) {
        List<Map<String, Object>> rows = store.find(MARKS, r -> Store.asLong(r.get("user_id"), -1) == user);
        for (Map<String, Object> r : rows) {
            r.remove("id");
            Map<String, Object> element = ForumsApi.feedOwner(store, r.get("element_ser") + ":" + r.get("element_num"));
            if (element != null) {
                r.put("element_name", Store.asLong(r.get("element_ser"), 0) == 2 ? ContactsApi.userName(element) : element.get("name"));
            }
        }
        return Json.obj("marks", rows);
    }

    @SuppressWarnings("unchecked")
    private static Object save(Store store, StubServer.Request req) {
        Object parsed = req.json();
        if (!(parsed instanceof Map)) {
            return StubServer.Response.error(400, "no mark");
        }
        Map<String, Object> row = (Map<String, Object>) parsed;
        long ser = Store.asLong(row.get("ser_id"), -1);
        long modify = Store.asLong(row.get("date_modify"), 0);
        synchronized (store) {
            long num = Store.asLong(row.get("num_id"), -1);
            if (num <= 0) {
                num = 1;
                for (Map<String, Object> r : store.find(MARKS, r -> Store.asLong(r.get("ser_id"), -1) == ser)) {
                    num = Math.max(num, Store.asLong(r.get("num_id"), 0) + 1);
                }
                row.put("num_id", num);
            }
            final long id = num;
            List<Map<String, Object>> old = store.find(MARKS, r -> Store.asLong(r.get("ser_id"), -1) == ser
                    && Store.asLong(r.get("num_id"), -1) == id);
            if (!old.isEmpty() && Store.asLong(old.get(0).get("date_modify"), 0) > modify) {
                return Json.obj("ok", false, "num_id", id, "date_modify", old.get(0).get("date_modify"));
            }
            store.delete(MARKS, r -> Store.asLong(r.get("ser_id"), -1) == ser && Store.asLong(r.get("num_id"), -1) == id);
            row.remove("id");
            store.insert(MARKS, row);
            return Json.obj("ok", true, "num_id", id, "date_modify", modify);
        }
    }
}
