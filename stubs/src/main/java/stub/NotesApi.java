package stub;

import java.util.List;
import java.util.Map;

/**
 * Notes of users, read by the app's NotesController. Each row is one version of a note (note_id,
 * date_modify, tab, desktop, sector, caption, format, kind, text); the newest version is the note.
 * <ul>
 * <li>GET /api/notes?user=U - {notes: [row, ...]}: every version of the notes of user U.</li>
 * </ul>
 */
public class NotesApi {

    public static final String NOTES = "notes";

    public void register(StubServer server) {
        Store store = server.store();
        server.route("GET", "/api/notes", req -> list(store, req.longParam("user", -1)));
    }

    private static Object list(Store store, long user) {
        List<Map<String, Object>> rows = store.find(NOTES, r -> Store.asLong(r.get("user_id"), -1) == user);
        for (Map<String, Object> r : rows) {
            r.remove("id");
        }
        return Json.obj("notes", rows);
    }
}
