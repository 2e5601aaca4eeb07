package stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's global search over the store.
 * <ul>
 * <li>GET /api/search?word=&amp;mode=subjects|messages|walls&amp;limit=&amp;offset= [&amp;types=user,company|fired,group]
 * [&amp;inner_orgid=N] [&amp;root_group=type:id] - {error, numfound, data: [{name, subname, avatar, id: "type_id",
 * numFound, forum}]}, one page from offset.
 * <ul>
 * <li>subjects: users (type 2; "fired" ones only under the type fired) and entities (type 1 a company, other types
 * groups) whose name, surname, company or description holds the word; root_group keeps the users in that entity and
 * the entities under it.</li>
 * <li>messages: the session user's conversations (MessagesApi's table: sender, recipient, text) with a message holding the
 * word, one row per other user with the count in numFound; inner_orgid keeps the users in that entity.</li>
 * <li>walls: channel (type 9) feed messages (ForumsApi's rows: forum "type:id", ser_id the topic, subject, text) holding the word:
 * id "type_topic", forum the feed's id, subname the feed's name.</li>
 * </ul></li>
 * </ul>
 * No word or an unknown mode answers an error.
 */
public class SearchApi {

    public static final String MESSAGES = "messages";

    public void register(StubServer server) {
        Store store = server.store();
        server.route("GET", "/api/search", req -> search(store, req));
    }

    private static Object search(Store store, StubServer.Request req) {
        String word = req.param("word", "").trim().toLowerCase();
        String mode = req.param("mode", "");
        if (word.isEmpty()) {
            return Json.obj("error", "Не задано слово поиска");
        }
        List<Map<String, Object>> found;
        switch (mode) {
            case "subjects": found = subjects(store, word, req.param("types", ""), req.param("root_group")); break;
            case "messages": found = messages(store, word, CoreApi.sessionUserId(store, req), req.longParam("inner_orgid", 0)); break;
            case "walls": found = walls(store, word); break;
            default: return Json.obj("error", "Неизвестный вид поиска: " + mode);
        }
        int offset = (int) Math.max(0, req.longParam("offset", 0));
        int limit = (int) Math.max(1, req.longParam("limit", 30));
        List<Map<String, Object>> page = found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()));
        return Json.obj("error", "", "numfound", found.size(), "data", new ArrayList<>(page));
    }

    private static boolean holds(String word, Object... fields) {
        for (Object field : fields) {
            if (field != null && field.toString().toLowerCase().contains(word)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> row(Object name, Object subname, Object avatar, long type, long id) {
        return Json.obj("name", name, "subname", subname != null ? subname : "", "avatar", avatar != null ? avatar : "",
                "id", type + "_" + id);
    }

    private static boolean inEntity(Store store, long entityId, long userId) {
        return !store.find(ContactsApi.ENTITY_MEMBERS, r -> Store.asLong(r.get("entity_id"), 0) == entityId
                && Store.asLong(r.get("user_id"), 0) == userId).isEmpty();
    }

    private static List<Map<String, Object>> subjects(Store store, String word, String types, String rootGroup) {
        boolean all = types.isEmpty();
        List<String> wanted = List.of(types.split(","));
        long root = rootGroup != null ? Store.asLong(rootGroup.substring(rootGroup.indexOf(':') + 1), 0) : 0;
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> u : store.all(CoreApi.USERS)) {
            long id = Store.asLong(u.get("id"), 0);
            boolean fired = Boolean.TRUE.equals(u.get("fired"));
            if ((all || wanted.contains(fired ? "fired" : "user")) && (root <= 0 || inEntity(store, root, id))
                    && holds(word, u.get("name"), u.get("surname"), u.get("company"))) {
                out.add(row(ContactsApi.userName(u), u.get("company"), u.get("image_url"), 2, id));
            }
        }
        for (Map<String, Object> e : store.all(ContactsApi.ENTITIES)) {
            long type = Store.asLong(e.get("type"), 0);
            if ((all || wanted.contains(type == 1 ? "company" : "group"))
                    && (root <= 0 || Store.asLong(e.get("parent_id"), 0) == root)
                    && holds(word, e.get("name"), e.get("description"))) {
                out.add(row(e.get("name"), e.get("description"), e.get("image_url"), type, Store.asLong(e.get("id"), 0)));
            }
        }
        return out;
    }

    private static List<Map<String, Object>> messages(Store store, String word, long me, long innerOrg) {
        Map<Long, Map<String, Object>> byUser = new LinkedHashMap<>();
        for (Map<String, Object> m : store.all(MESSAGES)) {
            long from = Store.asLong(m.get("sender"), 0);
            long to = Store.asLong(m.get("recipient"), 0);
            long other = from == me ? to : from;
            if ((from != me && to != me) || !holds(word, m.get("text"))
                    || (innerOrg > 0 && !inEntity(store, innerOrg, other))) {
                continue;
            }
            Map<String, Object> r = byUser.get(other);
            if (r == null) {
                Map<String, Object> u = store.get(CoreApi.USERS, other);
                r = row(u != null ? ContactsApi.userName(u) : "", m.get("text"), u != null ? u.get("image_url") : null, 2, other);
                r.put("numFound", "0");
                byUser.put(other, r);
            }
            r.put("numFound", String.valueOf(Store.asLong(r.get("numFound"), 0) + 1));
        }
        return new ArrayList<>(byUser.values());
    }

    private static List<Map<String, Object>> walls(Store store, String word) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : store.all(ForumsApi.MESSAGES)) {
            String forum = String.valueOf(m.get("forum"));
            Map<String, Object> owner = ForumsApi.feedOwner(store, forum);
            if (owner == null || !holds(word, m.get("subject"), m.get("text"))) {
                continue;
            }
            String[] feed = forum.split(":");
            // the app opens a row with a forum as that channel (type 9): other feeds are not its rows
            if (!"9".equals(feed[0])) {
                continue;
            }
            String subject = String.valueOf(m.getOrDefault("subject", ""));
            Map<String, Object> r = row(subject.isEmpty() ? m.get("text") : subject,
                    owner.containsKey("surname") ? ContactsApi.userName(owner) : owner.get("name"), null,
                    Store.asLong(feed[0], 0), Store.asLong(m.get("ser_id"), 0));
            r.put("forum", feed[1]);
            out.add(r);
        }
        return out;
    }
}
