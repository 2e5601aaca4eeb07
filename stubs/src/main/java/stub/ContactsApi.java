package stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Contacts and groups of the session's user, the users catalogue and joining entities.
 * <ul>
 * <li>GET /api/contacts - the contact list: {groups: [{id, name, type, position, parent_id,
 * parent_type, parent_name, parent_forum, members: [{id, name, company, online, note, note_date, forum}]}]}, groups by
 * position; a member is online while he holds a session here, his public note is his row's; forum - he has a feed
 * (parent_forum - the parent entity has one).</li>
 * <li>POST /api/contacts/add (user, group | name) - adds a user to a group, or to a new group by
 * name; a user already in another group is then in both (a copy).</li>
 * <li>POST /api/contacts/remove (user, group) - removes a user from a group.</li>
 * <li>POST /api/contacts/move (user, from, group | name) - moves a user into a group or a new one;
 * without "from" the user leaves every group.</li>
 * <li>POST /api/contacts/group/move (group, up, edge) - up=1 towards the start, edge=1 to the very
 * start or end; the first group stays first.</li>
 * <li>POST /api/contacts/group/create (name), POST /api/contacts/group/rename (group, name),
 * POST /api/contacts/group/delete (group).</li>
 * <li>GET /api/catalogue?offset=&amp;count= - users, then entities: {numfound, items: [{id, type,
 * name, company, joined, forum}]}; forum - the element has a feed.</li>
 * <li>POST /api/entities/join (entity, join=1|0, subscribe=1|0) - joining adds a group linked to the
 * entity with its members; leaving removes it.</li>
 * </ul>
 * Every change answers with the new contact list, as GET /api/contacts does.
 */
public class ContactsApi {

    public static final String GROUPS = "contact_groups";
    public static final String MEMBERS = "contact_members";
    public static final String ENTITIES = "entities";
    public static final String ENTITY_MEMBERS = "entity_members";
    public static final String SUBSCRIPTIONS = "entity_subscriptions";

    public void register(StubServer server) {
        Store store = server.store();
        server.route("GET", "/api/contacts", req -> contacts(store, user(store, req)));
        server.route("POST", "/api/contacts/add", req -> add(store, req));
        server.route("POST", "/api/contacts/remove", req -> remove(store, req));
        server.route("POST", "/api/contacts/move", req -> move(store, req));
        server.route("POST", "/api/contacts/group/move", req -> moveGroup(store, req));
        server.route("POST", "/api/contacts/group/create", req -> createGroup(store, req));
        server.route("POST", "/api/contacts/group/rename", req -> renameGroup(store, req));
        server.route("POST", "/api/contacts/group/delete", req -> deleteGroup(store, req));
        server.route("GET", "/api/catalogue", req -> catalogue(store, req));
        server.route("POST", "/api/entities/join", req -> join(store, req));
    }

    private static long user(Store store, StubServer.Request req) {
        return CoreApi.sessionUserId(store, req);
    }

    private static StubServer.Response noSession() {
        return StubServer.Response.error(401, "no session");
    }

    /** The owner's groups, by position. */
    private static List<Map<String, Object>> groups(Store store, long owner) {
        List<Map<String, Object>> rows = store.find(GROUPS, r -> Store.asLong(r.get("owner"), 0) == owner);
        rows.sort(Comparator.comparingLong(r -> Store.asLong(r.get("position"), 0)));
        return rows;
    }

    private static Map<String, Object> ownGroup(Store store, long owner, long groupId) {
        Map<String, Object> g = store.get(GROUPS, groupId);
        return (g != null && Store.asLong(g.get("owner"), 0) == owner) ? g : null;
    }

    /** "Фамилия Имя" from the user's row; missing parts are left out */
    static String userName(Map<String, Object> u) {
        Object surname = u.get("surname");
        Object name = u.get("name");
        return ((surname != null ? surname + " " : "") + (name != null ? name : "")).trim();
    }

    private static Object contacts(Store store, long owner) {
        if (owner <= 0) {
            return noSession();
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> g : groups(store, owner)) {
            long groupId = Store.asLong(g.get("id"), 0);
            List<Object> members = new ArrayList<>();
            for (Map<String, Object> m : store.find(MEMBERS, r -> Store.asLong(r.get("group_id"), 0) == groupId)) {
                Map<String, Object> u = store.get(CoreApi.USERS, Store.asLong(m.get("user_id"), 0));
                if (u != null) {
                    long userId = Store.asLong(u.get("id"), 0);
                    members.add(Json.obj("id", userId, "name", userName(u), "company", u.get("company"),
                            "online", !store.find(CoreApi.SESSIONS, r -> Store.asLong(r.get("user_id"), 0) == userId).isEmpty(),
                            "note", u.get("note"), "note_date", u.get("note_date"),
                            "forum", Boolean.TRUE.equals(u.get("forum"))));
                }
            }
            long parentId = Store.asLong(g.get("parent_id"), 0);
            Map<String, Object> parent = parentId > 0 ? store.get(ENTITIES, parentId) : null;
            out.add(Json.obj("id", groupId, "name", g.get("name"), "type", g.get("type"),
                    "position", g.get("position"), "parent_id", parentId,
                    "parent_type", parent != null ? parent.get("type") : 0,
                    "parent_name", parent != null ? parent.get("name") : null,
                    "parent_forum", parent != null && Boolean.TRUE.equals(parent.get("forum")),
                    "members", members));
        }
        return Json.obj("groups", out);
    }

    /** A new group at the end of the owner's list. */
    private static long newGroup(Store store, long owner, String name, long parentId) {
        long position = 0;
        for (Map<String, Object> g : groups(store, owner)) {
            position = Math.max(position, Store.asLong(g.get("position"), 0) + 1);
        }
        return store.insert(GROUPS, Json.obj("owner", owner, "name", name, "type", 0,
                "position", position, "parent_id", parentId));
    }

    /** The group named by "group", or a new one named by "name"; 0 when neither is usable. */
    private static long targetGroup(Store store, long owner, StubServer.Request req) {
        long groupId = req.longParam("group", 0);
        if (groupId > 0) {
            return ownGroup(store, owner, groupId) != null ? groupId : 0;
        }
        String name = req.param("name", "").trim();
        return name.isEmpty() ? 0 : newGroup(store, owner, name, 0);
    }

    private static void addMember(Store store, long groupId, long userId) {
        boolean present = !store.find(MEMBERS, r -> Store.asLong(r.get("group_id"), 0) == groupId
                && Store.asLong(r.get("user_id"), 0) == userId).isEmpty();
        if (!present) {
            store.insert(MEMBERS, Json.obj("group_id", groupId, "user_id", userId));
        }
    }

    private static Object add(Store store, StubServer.Request req) {
        long owner = user(store, req);
        if (owner <= 0) {
            return noSession();
        }
        long userId = req.longParam("user", 0);
        if (store.get(CoreApi.USERS, userId) == null) {
            return StubServer.Response.error(404, "no user " + userId);
        }
        long groupId = targetGroup(store, owner, req);
        if (groupId <= 0) {
            return StubServer.Response.error(400, "no group");
        }
        addMember(store, groupId, userId);
        return contacts(store, owner);
    }

    private static Object remove(Store store, StubServer.Request req) {
        long owner = user(store, req);
        if (owner <= 0) {
            return noSession();
        }
        long userId = req.longParam("user", 0);
        long groupId = req.longParam("group", 0);
        if (ownGroup(store, owner, groupId) == null) {
            return StubServer.Response.error(404, "no group " + groupId);
        }
        store.delete(MEMBERS, r -> Store.asLong(r.get("group_id"), 0) == groupId
                && Store.asLong(r.get("user_id"), 0) == userId);
        return contacts(store, owner);
    }

    private static Object move(Store store, StubServer.Request req) {
        long owner = user(store, req);
        if (owner <= 0) {
            return noSession();
        }
        long userId = req.longParam("user", 0);
        long from = req.longParam("from", 0);
        long to = targetGroup(store, owner, req);
        if (to <= 0 || store.get(CoreApi.USERS, userId) == null) {
            return StubServer.Response.error(400, "no group or user");
        }
        for (Map<String, Object> g : groups(store, owner)) {
            long id = Store.asLong(g.get("id"), 0);
            if (id != to && (from <= 0 || id == from)) {
                store.delete(MEMBERS, r -> Store.asLong(r.get("group_id"), 0) == id
                        && Store.asLong(r.get("user_id"), 0) == userId);
            }
        }
        addMember(store, to, userId);
        return contacts(store, owner);
    }

    private static Object moveGroup(Store store, StubServer.Request req) {
        long owner = user(store, req);
        if (owner <= 0) {
            return noSession();
        }
        long groupId = req.longParam("group", 0);
        boolean up = "1".equals(req.param("up"));
        boolean edge = "1".equals(req.param("edge"));
        List<Map<String, Object>> list = groups(store, owner);
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            if (Store.asLong(list.get(i).get("id"), 0) == groupId) {
                index = i;
            }
        }
        // the first group is never moved and nothing goes above it
        if (index <= 0) {
            return StubServer.Response.error(400, "group can't be moved");
        }
        int target = up ? (edge ? 1 : index - 1) : (edge ? list.size() - 1 : index + 1);
        target = Math.max(1, Math.min(list.size() - 1, target));
        list.add(target, list.remove(index));
        for (int i = 0; i < list.size(); i++) {
            store.update(GROUPS, Store.asLong(list.get(i).get("id"), 0), Json.obj("position", (long) i));
        }
        return contacts(store, owner);
    }

    private static Object createGroup(Store store, StubServer.Request req) {
        long owner = user(store, req);
        if (owner <= 0) {
            return noSession();
        }
        String name = req.param("name", "").trim();
        if (name.isEmpty()) {
            return StubServer.Response.error(400, "no name");
        }
        newGroup(store, owner, name, 0);
        return contacts(store, owner);
    }

    private static Object renameGroup(Store store, StubServer.Request req) {
        long owner = user(store, req);
        if (owner <= 0) {
            return noSession();
        }
        long groupId = req.longParam("group", 0);
        String name = req.param("name", "").trim();
        if (ownGroup(store, owner, groupId) == null || name.isEmpty()) {
            return StubServer.Response.error(400, "no group or name");
        }
        store.update(GROUPS, groupId, Json.obj("name", name));
        return contacts(store, owner);
    }

    private static Object deleteGroup(Store store, StubServer.Request req) {
        long owner = user(store, req);
        if (owner <= 0) {
            return noSession();
        }
        long groupId = req.longParam("group", 0);
        if (ownGroup(store, owner, groupId) == null) {
            return StubServer.Response.error(404, "no group " + groupId);
        }
        store.delete(MEMBERS, r -> Store.asLong(r.get("group_id"), 0) == groupId);
        store.delete(GROUPS, r -> Store.asLong(r.get("id"), 0) == groupId);
        return contacts(store, owner);
    }

    private static boolean joined(Store store, long entityId, long userId) {
        return !store.find(ENTITY_MEMBERS, r -> Store.asLong(r.get("entity_id"), 0) == entityId
                && Store.asLong(r.get("user_id"), 0) == userId).isEmpty();
    }

    private static Object catalogue(Store store, StubServer.Request req) {
        long owner = user(store, req);
        if (owner <= 0) {
            return noSession();
        }
        List<Object> all = new ArrayList<>();
        for (Map<String, Object> u : store.all(CoreApi.USERS)) {
            long id = Store.asLong(u.get("id"), 0);
            all.add(Json.obj("id", id, "type", u.getOrDefault("type", 2L), "name", userName(u),
                    "company", u.get("company"),
                    "forum", Boolean.TRUE.equals(u.get("forum"))));
        }
        for (Map<String, Object> e : store.all(ENTITIES)) {
            long id = Store.asLong(e.get("id"), 0);
            all.add(Json.obj("id", id, "type", e.get("type"), "name", e.get("name"),
                    "company", e.get("description"), "joined", joined(store, id, owner),
                    "forum", Boolean.TRUE.equals(e.get("forum")),
                    "subscribed", ForumsApi.subscribed(store, e.get("type"), id, owner)));
        }
        int offset = (int) Math.max(0, req.longParam("offset", 0));
        int count = (int) Math.max(1, req.longParam("count", 30));
        List<Object> page = all.subList(Math.min(offset, all.size()), Math.min(offset + count, all.size()));
        return Json.obj("numfound", all.size(), "items", new ArrayList<>(page));
    }

    private static Object join(Store store, StubServer.Request req) {
        long owner = user(store, req);
        if (owner <= 0) {
            return noSession();
        }
        long entityId = req.longParam("entity", 0);
        Map<String, Object> entity = store.get(ENTITIES, entityId);
        if (entity == null) {
            return StubServer.Response.error(404, "no entity " + entityId);
        }
        boolean join = "1".equals(req.param("join"));
        long type = Store.asLong(entity.get("type"), 0);
        store.delete(SUBSCRIPTIONS, r -> Store.asLong(r.get("type"), 0) == type
                && Store.asLong(r.get("entity_id"), 0) == entityId && Store.asLong(r.get("user_id"), 0) == owner);
        if ("1".equals(req.param("subscribe"))) {
            store.insert(SUBSCRIPTIONS, Json.obj("type", type, "entity_id", entityId, "user_id", owner));
        }
        if (join && !joined(store, entityId, owner)) {
            store.insert(ENTITY_MEMBERS, Json.obj("entity_id", entityId, "user_id", owner));
            long groupId = newGroup(store, owner, String.valueOf(entity.get("name")), entityId);
            for (Map<String, Object> m : store.find(ENTITY_MEMBERS, r -> Store.asLong(r.get("entity_id"), 0) == entityId)) {
                long memberId = Store.asLong(m.get("user_id"), 0);
                if (memberId != owner) {
                    addMember(store, groupId, memberId);
                }
            }
        } else if (!join) {
            store.delete(ENTITY_MEMBERS, r -> Store.asLong(r.get("entity_id"), 0) == entityId
                    && Store.asLong(r.get("user_id"), 0) == owner);
            for (Map<String, Object> g : store.find(GROUPS, r -> Store.asLong(r.get("owner"), 0) == owner
                    && Store.asLong(r.get("parent_id"), 0) == entityId)) {
                long id = Store.asLong(g.get("id"), 0);
                store.delete(MEMBERS, r -> Store.asLong(r.get("group_id"), 0) == id);
                store.delete(GROUPS, r -> Store.asLong(r.get("id"), 0) == id);
            }
        }
        return contacts(store, owner);
    }
}
