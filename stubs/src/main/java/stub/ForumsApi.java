package stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Feeds (forums) of users and channels, and the channel list.
 * <p>A feed is named by its element, "type:id" (type 2 - a user of the users table, other types - a
 * row of the entities table). A message is a pair (ser_id, num_id): num_id is the row id, ser_id the
 * num_id of the first message of its topic.
 * <ul>
 * <li>GET /api/forum/messages?forum=&amp;count=&amp;skip=&amp;before= - a page, newest first, of the messages not
 * newer than before (unix s), skipping the first "skip" of those created exactly at before:
 * {status, error_text, is_end, read_tracking, items: [message]}; unread and read_tracking are the session user's.</li>
 * <li>GET /api/forum/message?forum=&amp;ser=&amp;num= - one message {status, ...message}.</li>
 * <li>POST /api/forum/post (forum, action 0 new | 1 reply to ser:num | 2 edit ser:num, subject, text,
 * important, image_count, image_N = "mime;base64") - an empty text is refused; an edit keeps the former version in
 * the change history; the images are kept and the message lists their addresses.</li>
 * <li>GET /api/forum/image?id= - a kept image.</li>
 * <li>GET /api/forum/changes?forum=&amp;ser=&amp;num= - former versions, newest first: {status, items:[{edited, subject, text}]}.</li>
 * <li>POST /api/forum/read (forum, num) - the session's user has read the feed up to message num (without num -
 * all of it); without forum - every feed he follows.</li>
 * <li>POST /api/forum/tracking (forum, on=1|0) - the session's user tracks the reading of each message of the feed.</li>
 * <li>GET /api/channels?query= - channels (entities with a feed) whose name holds query:
 * {status, items:[{type, id, name, subscribed, unread}]}; subscribed=1 - only the followed ones.</li>
 * <li>POST /api/channels/subscribe (type, id, subscribe=1|0) - follows or leaves the feed of element type:id (a user
 * or an entity); subscriptions are kept by type and id.</li>
 * <li>GET /channels/new - the new-channel page; POST /channels/new (name) creates a channel.</li>
 * </ul>
 */
public class ForumsApi {

    public static final String MESSAGES = "forum_messages";
    public static final String CHANGES = "forum_changes";
    public static final String READS = "forum_reads";
    public static final String IMAGES = "forum_images";
    public static final String TRACKING = "forum_tracking";

    public void register(StubServer server) {
        Store store = server.store();
        server.route("GET", "/api/forum/messages", req -> page(store, req));
        server.route("GET", "/api/forum/message", req -> one(store, req));
        server.route("POST", "/api/forum/post", req -> post(store, req));
        server.route("GET", "/api/forum/changes", req -> changes(store, req));
        server.route("GET", "/api/forum/image", req -> {
            Map<String, Object> image = store.get(IMAGES, req.longParam("id", 0));
            return image == null ? StubServer.Response.error(404, "no image")
                    : new StubServer.Response(200, String.valueOf(image.get("type")), (byte[]) image.get("data"));
        });
        server.route("POST", "/api/forum/read", req -> read(store, req));
        server.route("POST", "/api/forum/tracking", req -> tracking(store, req));
        server.route("GET", "/api/channels", req -> channels(store, req));
        server.route("POST", "/api/channels/subscribe", req -> subscribe(store, req));
        server.route("GET", "/channels/new", req -> new StubServer.Response(200, "text/html; charset=utf-8",
                ("<html><body><form method=\"post\" action=\"/channels/new\">Название канала: <input name=\"name\"/>"
                        + "<input type=\"submit\" value=\"Создать\"/></form></body></html>").getBytes(StandardCharsets.UTF_8)));
        server.route("POST", "/channels/new", req -> createChannel(store, req.param("name", "").trim()));
    }

    /** The feed's element row, or null */
    static Map<String, Object> feedOwner(Store store, String forum) {
        String[] p = String.valueOf(forum).split(":");
        if (p.length != 2) {
            return null;
        }
        long type = Store.asLong(p[0], 0);
        Map<String, Object> row = store.get(type == 2 ? CoreApi.USERS : ContactsApi.ENTITIES, Store.asLong(p[1], 0));
        return (row != null && (type == 2 || Store.asLong(row.get("type"), 0) == type)) ? row : null;
    }

    private static StubServer.Response failure(String text) {
        return StubServer.Response.json(200, Json.obj("status", false, "error_text", text));
    }

    private static long lastRead(Store store, long user, String forum) {
        List<Map<String, Object>> rows = store.find(READS, r -> Store.asLong(r.get("user_id"), 0) == user
                && forum.equals(r.get("forum")));
        return rows.isEmpty() ? 0 : Store.asLong(rows.get(0).get("num_id"), 0);
    }

    private static List<Map<String, Object>> messages(Store store, String forum) {
        List<Map<String, Object>> rows = store.find(MESSAGES, r -> forum.equals(r.get("forum")));
        rows.sort(Comparator.comparingLong((Map<String, Object> r) -> Store.asLong(r.get("created"), 0))
                .thenComparingLong(r -> Store.asLong(r.get("id"), 0)).reversed());
        return rows;
    }

    /** A message as the app reads it */
    private static Map<String, Object> item(Store store, Map<String, Object> m, long user) {
        long id = Store.asLong(m.get("id"), 0);
        Map<String, Object> author = store.get(CoreApi.USERS, Store.asLong(m.get("author_id"), 0));
        Map<String, Object> o = Json.obj("ser_id", m.get("ser_id"), "num_id", id, "created", m.get("created"),
                "author_id", m.get("author_id"), "author_type", 2,
                "author_name", author != null ? ContactsApi.userName(author) : "",
                "avatar_url", author != null ? author.get("image_url") : null,
                "subject", m.get("subject"), "text", m.get("text"), "important", m.get("important"),
                "unread", user > 0 && id > lastRead(store, user, String.valueOf(m.get("forum"))),
                "edits", store.find(CHANGES, r -> Store.asLong(r.get("num_id"), 0) == id).size(),
                "replies", store.find(MESSAGES, r -> Store.asLong(r.get("ser_id"), 0) == id
                        && Store.asLong(r.get("id"), 0) != id).size(),
                "images", m.getOrDefault("images", new ArrayList<>()));
        Map<String, Object> q = store.get(MESSAGES, Store.asLong(m.get("quote_num"), 0));
        if (q != null) {
            Map<String, Object> qa = store.get(CoreApi.USERS, Store.asLong(q.get("author_id"), 0));
            o.put("quote", Json.obj("ser_id", q.get("ser_id"), "num_id", q.get("id"), "created", q.get("created"),
                    "author_name", qa != null ? ContactsApi.userName(qa) : "", "text", q.get("text")));
        }
        Map<String, Object> r = store.get(CoreApi.USERS, Store.asLong(m.get("reposter_id"), 0));
        if (r != null) {
            o.put("reposter", Json.obj("id", r.get("id"), "type", 2, "name", ContactsApi.userName(r),
                    "avatar_url", r.get("image_url")));
        }
        return o;
    }

    private static Object page(Store store, StubServer.Request req) {
        String forum = req.param("forum", "");
        if (feedOwner(store, forum) == null) {
            return failure("Лента не найдена");
        }
        long user = CoreApi.sessionUserId(store, req);
        long before = req.longParam("before", Long.MAX_VALUE);
        long skip = req.longParam("skip", 0);
        int count = (int) Math.max(1, req.longParam("count", 10));
        List<Object> items = new ArrayList<>();
        boolean end = true;
        for (Map<String, Object> m : messages(store, forum)) {
            long created = Store.asLong(m.get("created"), 0);
            if (created > before || (created == before && skip-- > 0)) {
                continue;
            }
            if (items.size() == count) {
                end = false;
                break;
            }
            items.add(item(store, m, user));
        }
        return Json.obj("status", true, "is_end", end, "read_tracking", !store.find(TRACKING,
                r -> Store.asLong(r.get("user_id"), 0) == user && forum.equals(r.get("forum"))).isEmpty(), "items", items);
    }

    private static Map<String, Object> message(Store store, StubServer.Request req) {
        String forum = req.param("forum", "");
        Map<String, Object> m = store.get(MESSAGES, req.longParam("num", 0));
        return (m != null && forum.equals(m.get("forum")) && Store.asLong(m.get("ser_id"), 0) == req.longParam("ser", 0)) ? m : null;
    }

    private static Object one(Store store, StubServer.Request req) {
        Map<String, Object> m = message(store, req);
        if (m == null) {
            return failure("Сообщение не найдено");
        }
        Map<String, Object> o = item(store, m, CoreApi.sessionUserId(store, req));
        o.put("status", true);
        return o;
    }

    private static Object post(Store store, StubServer.Request req) {
        long user = CoreApi.sessionUserId(store, req);
        String forum = req.param("forum", "");
        String text = req.param("text", "").trim();
        if (user <= 0) {
            return failure("Нет сессии");
        }
        if (feedOwner(store, forum) == null) {
            return failure("Лента не найдена");
        }
        if (text.isEmpty()) {
            return failure("Пустое сообщение");
        }
        long action = req.longParam("action", 0);
        Map<String, Object> target = action == 0 ? null : message(store, req);
        if (action != 0 && target == null) {
            return failure("Сообщение не найдено");
        }
        Map<String, Object> fields = Json.obj("subject", req.param("subject", "").trim(), "text", text,
                "important", "1".equals(req.param("important")));
        long id;
        if (action == 2) {
            if (Store.asLong(target.get("author_id"), 0) != user) {
                return failure("Можно изменить только свое сообщение");
            }
            id = Store.asLong(target.get("id"), 0);
            store.insert(CHANGES, Json.obj("num_id", id, "edited", System.currentTimeMillis() / 1000,
                    "subject", target.get("subject"), "text", target.get("text")));
            store.update(MESSAGES, id, fields);
        } else {
            fields.put("forum", forum);
            fields.put("author_id", user);
            fields.put("created", System.currentTimeMillis() / 1000);
            if (target != null) {
                fields.put("ser_id", target.get("ser_id"));
                fields.put("quote_num", target.get("id"));
            }
            List<String> images = new ArrayList<>();
            for (long i = 0; i < req.longParam("image_count", 0); i++) {
                String[] image = req.param("image_" + i, "").split(";", 2);
                if (image.length < 2 || !image[0].startsWith("image/")) {
                    return failure("Можно прикрепить только изображения");
                }
                long imageId = store.insert(IMAGES, Json.obj("type", image[0], "data", Base64.getDecoder().decode(image[1])));
                images.add("http://" + req.header("Host") + "/api/forum/image?id=" + imageId);
            }
            fields.put("images", images);
            id = store.insert(MESSAGES, fields);
            if (target == null) {
                store.update(MESSAGES, id, Json.obj("ser_id", id));
            }
        }
        Map<String, Object> m = store.get(MESSAGES, id);
        return Json.obj("status", true, "ser_id", m.get("ser_id"), "num_id", id);
    }

    private static Object changes(Store store, StubServer.Request req) {
        Map<String, Object> m = message(store, req);
        if (m == null) {
            return failure("Сообщение не найдено");
        }
        long id = Store.asLong(m.get("id"), 0);
        List<Map<String, Object>> rows = store.find(CHANGES, r -> Store.asLong(r.get("num_id"), 0) == id);
        List<Object> items = new ArrayList<>();
        for (int i = rows.size() - 1; i >= 0; i--) {
            items.add(rows.get(i));
        }
        return Json.obj("status", true, "items", items);
    }

    /** Whether the user follows the feed of element type:entity */
    static boolean subscribed(Store store, Object type, long entity, long user) {
        return !store.find(ContactsApi.SUBSCRIPTIONS, r -> Store.asLong(r.get("type"), 0) == Store.asLong(type, 0)
                && Store.asLong(r.get("entity_id"), 0) == entity && Store.asLong(r.get("user_id"), 0) == user).isEmpty();
    }

    /** Marks the feed read up to message upTo, 0 - up to its newest message */
    private static void markRead(Store store, long user, String forum, long upTo) {
        List<Map<String, Object>> all = messages(store, forum);
        long newest = upTo > 0 ? upTo : all.isEmpty() ? 0 : Store.asLong(all.get(0).get("id"), 0);
        store.delete(READS, r -> Store.asLong(r.get("user_id"), 0) == user && forum.equals(r.get("forum")));
        store.insert(READS, Json.obj("user_id", user, "forum", forum, "num_id", newest));
    }

    private static Object read(Store store, StubServer.Request req) {
        long user = CoreApi.sessionUserId(store, req);
        if (user <= 0) {
            return failure("Нет сессии");
        }
        String forum = req.param("forum", "");
        if (!forum.isEmpty()) {
            markRead(store, user, forum, req.longParam("num", 0));
        } else {
            for (Map<String, Object> e : store.all(ContactsApi.ENTITIES)) {
                if (subscribed(store, e.get("type"), Store.asLong(e.get("id"), 0), user)) {
                    markRead(store, user, e.get("type") + ":" + e.get("id"), 0);
                }
            }
        }
        return Json.obj("status", true);
    }

    private static Object tracking(Store store, StubServer.Request req) {
        long user = CoreApi.sessionUserId(store, req);
        String forum = req.param("forum", "");
        if (user <= 0 || feedOwner(store, forum) == null) {
            return failure("Лента не найдена");
        }
        store.delete(TRACKING, r -> Store.asLong(r.get("user_id"), 0) == user && forum.equals(r.get("forum")));
        if ("1".equals(req.param("on"))) {
            store.insert(TRACKING, Json.obj("user_id", user, "forum", forum));
        }
        return Json.obj("status", true);
    }

    private static Object channels(Store store, StubServer.Request req) {
        long user = CoreApi.sessionUserId(store, req);
        String query = req.param("query", "").trim().toLowerCase();
        boolean onlyFollowed = "1".equals(req.param("subscribed"));
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> e : store.all(ContactsApi.ENTITIES)) {
            long id = Store.asLong(e.get("id"), 0);
            boolean followed = subscribed(store, e.get("type"), id, user);
            if (!Boolean.TRUE.equals(e.get("forum")) || !String.valueOf(e.get("name")).toLowerCase().contains(query)
                    || (onlyFollowed && !followed)) {
                continue;
            }
            String forum = e.get("type") + ":" + id;
            long last = lastRead(store, user, forum);
            items.add(Json.obj("type", e.get("type"), "id", id, "name", e.get("name"), "subscribed", followed,
                    "unread", store.find(MESSAGES, r -> forum.equals(r.get("forum"))
                            && Store.asLong(r.get("id"), 0) > last).size()));
        }
        return Json.obj("status", true, "items", items);
    }

    private static Object subscribe(Store store, StubServer.Request req) {
        long user = CoreApi.sessionUserId(store, req);
        long type = req.longParam("type", 0);
        long id = req.longParam("id", 0);
        Map<String, Object> e = feedOwner(store, type + ":" + id);
        if (user <= 0 || e == null || !Boolean.TRUE.equals(e.get("forum"))) {
            return failure("Канал не найден");
        }
        store.delete(ContactsApi.SUBSCRIPTIONS, r -> Store.asLong(r.get("type"), 0) == type
                && Store.asLong(r.get("entity_id"), 0) == id && Store.asLong(r.get("user_id"), 0) == user);
        if ("1".equals(req.param("subscribe"))) {
            store.insert(ContactsApi.SUBSCRIPTIONS, Json.obj("type", type, "entity_id", id, "user_id", user));
        }
        return Json.obj("status", true);
    }

    private static Object createChannel(Store store, String name) {
        if (name.isEmpty()) {
            return StubServer.Response.text(400, "Нет названия канала");
        }
        long id = store.insert(ContactsApi.ENTITIES, Json.obj("name", name, "type", 9, "forum", true));
        return StubServer.Response.text(200, "Канал создан: " + id);
    }
}
