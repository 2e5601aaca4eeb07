package stub;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Conversations between users: the session's user's messages with another user, and their files.
 * A message is the pair (ser = sender, num = its id).
 * <ul>
 * <li>GET /api/messages/dialogs - the user's conversations, newest first: {dialogs: [{user_id, name,
 * unread, last: message}]}.</li>
 * <li>GET /api/messages?user=&amp;count= - the last count (default 50) messages with a user, oldest first:
 * {messages: [{ser, num, sender, text, time, status, read, forwarded_from, forwarded_name,
 * forwarded_time}]}.</li>
 * <li>POST /api/messages/send (user, text, file_name, file_data = base64) - keeps the message; a file is
 * kept too and appended to the text as a [files_json]{files: [{file_name, file_size, file_ext, file_url}]}[/files_json]
 * block (no file_info_url: this server has no info pages, so every file opens by its file_url). Empty text
 * without a file: 400. Answers the message.</li>
 * <li>POST /api/messages/delete (ser, num) - deletes a message of the user's conversations.</li>
 * <li>POST /api/messages/read (user) - the messages from that user to the session's user are read.</li>
 * <li>GET /api/files/{id} - a kept file (session in X-Session-Id or the "session" parameter).</li>
 * </ul>
 * Messages from another user come in by inserting rows into the "messages" table.
 */
public class MessagesApi {

    public static final String MESSAGES = "messages";
    public static final String FILES = "message_files";

    public void register(StubServer server) {
        Store store = server.store();
        server.route("GET", "/api/messages/dialogs", req -> dialogs(store, req));
        server.route("GET", "/api/messages", req -> messages(store, req));
        server.route("POST", "/api/messages/send", req -> send(store, req));
        server.route("POST", "/api/messages/delete", req -> delete(store, req));
        server.route("POST", "/api/messages/read", req -> read(store, req));
        server.route("GET", "/api/files/", req -> file(store, req));
    }

    private static StubServer.Response noSession() {
        return StubServer.Response.error(401, "no session");
    }

    private static long peerOf(Map<String, Object> m, long me) {
        long sender = Store.asLong(m.get("sender"), 0);
        return sender == me ? Store.asLong(m.get("recipient"), 0) : sender;
    }

    private static boolean between(Map<String, Object> m, long me, long peer) {
        long s = Store.asLong(m.get("sender"), 0), r = Store.asLong(m.get("recipient"), 0);
        return (s == me && r == peer) || (s == peer && r == me);
    }

    private static Map<String, Object> json(Map<String, Object> m) {
        return Json.obj("ser", m.get("sender"), "num", m.get("id"), "sender", m.get("sender"),
                "text", m.get("text"), "time", m.get("time"), "status", m.getOrDefault("status", "sent"),
                "read", Boolean.TRUE.equals(m.get("read")), "forwarded_from", m.getOrDefault("forwarded_from", 0),
                "forwarded_name", m.get("forwarded_name"), "forwarded_time", m.getOrDefault("forwarded_time", 0));
    }

    private static String userName(Store store, long id) {
        Map<String, Object> u = store.get(CoreApi.USERS, id);
        if (u == null) {
            return "";
        }
        return (u.getOrDefault("name", "") + " " + u.getOrDefault("surname", "")).trim();
    }

    private static Object dialogs(Store store, StubServer.Request req) {
        long me = CoreApi.sessionUserId(store, req);
        if (me == 0) {
            return noSession();
        }
        Map<Long, Map<String, Object>> byPeer = new LinkedHashMap<>();
        List<Map<String, Object>> rows = store.find(MESSAGES, m -> Store.asLong(m.get("sender"), 0) == me
                || Store.asLong(m.get("recipient"), 0) == me);
        rows.sort(Comparator.comparingLong((Map<String, Object> m) -> Store.asLong(m.get("id"), 0)).reversed());
        for (Map<String, Object> m : rows) {
            long peer = peerOf(m, me);
            Map<String, Object> d = byPeer.get(peer);
            if (d == null) {
                d = Json.obj("user_id", peer, "name", userName(store, peer), "unread", 0L, "last", json(m));
                byPeer.put(peer, d);
            }
            if (Store.asLong(m.get("recipient"), 0) == me && !Boolean.TRUE.equals(m.get("read"))) {
                d.put("unread", Store.asLong(d.get("unread"), 0) + 1);
            }
        }
        return Json.obj("dialogs", new ArrayList<>(byPeer.values()));
    }

    private static Object messages(Store store, StubServer.Request req) {
        long me = CoreApi.sessionUserId(store, req);
        if (me == 0) {
            return noSession();
        }
        long peer = req.longParam("user", 0);
        int count = (int) req.longParam("count", 50);
        List<Map<String, Object>> rows = store.find(MESSAGES, m -> between(m, me, peer));
        rows.sort(Comparator.comparingLong(m -> Store.asLong(m.get("id"), 0)));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : rows.subList(Math.max(0, rows.size() - count), rows.size())) {
            out.add(json(m));
        }
        return Json.obj("messages", out);
    }

    private static Object send(Store store, StubServer.Request req) {
        long me = CoreApi.sessionUserId(store, req);
        if (me == 0) {
            return noSession();
        }
        long peer = req.longParam("user", 0);
        if (store.get(CoreApi.USERS, peer) == null) {
            return StubServer.Response.error(404, "no such user");
        }
        String text = req.param("text", "").trim();
        String fileName = req.param("file_name", "");
        String data = req.param("file_data", "");
        if (text.isEmpty() && data.isEmpty()) {
            return StubServer.Response.error(400, "empty message");
        }
        if (!data.isEmpty()) {
            byte[] bytes = Base64.getDecoder().decode(data);
            long fileId = store.insert(FILES, Json.obj("name", fileName, "data", bytes, "owner", me, "peer", peer));
            String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
            String url = "/api/files/" + fileId;
            String files = Json.write(Json.obj("files", List.of(Json.obj("file_name", fileName,
                    "file_size", bytes.length, "file_ext", ext, "file_url", url))));
            text = text + "[files_json]" + files + "[/files_json]";
        }
        long id = store.insert(MESSAGES, Json.obj("sender", me, "recipient", peer, "text", text,
                "time", System.currentTimeMillis() / 1000, "status", "sent", "read", false));
        return json(store.get(MESSAGES, id));
    }

    private static Object delete(Store store, StubServer.Request req) {
        long me = CoreApi.sessionUserId(store, req);
        if (me == 0) {
            return noSession();
        }
        long num = req.longParam("num", 0);
        int n = store.delete(MESSAGES, m -> Store.asLong(m.get("id"), 0) == num
                && (Store.asLong(m.get("sender"), 0) == me || Store.asLong(m.get("recipient"), 0) == me));
        return n > 0 ? Json.obj() : StubServer.Response.error(404, "no such message");
    }

    private static Object read(Store store, StubServer.Request req) {
        long me = CoreApi.sessionUserId(store, req);
        if (me == 0) {
            return noSession();
        }
        long peer = req.longParam("user", 0);
        int n = 0;
        for (Map<String, Object> m : store.find(MESSAGES, m -> Store.asLong(m.get("sender"), 0) == peer
                && Store.asLong(m.get("recipient"), 0) == me && !Boolean.TRUE.equals(m.get("read")))) {
            store.update(MESSAGES, Store.asLong(m.get("id"), 0), Json.obj("read", true));
            n++;
        }
        return Json.obj("read", n);
    }

    private static Object file(Store store, StubServer.Request req) {
        String session = req.param("session");
        boolean signedIn = CoreApi.sessionUserId(store, req) != 0 || (session != null
                && !store.find(CoreApi.SESSIONS, r -> session.equals(r.get("session_id"))).isEmpty());
        if (!signedIn) {
            return noSession();
        }
        Map<String, Object> f = store.get(FILES, Store.asLong(req.path.substring("/api/files/".length()), 0));
        if (f == null) {
            return StubServer.Response.error(404, "no such file");
        }
        return new StubServer.Response(200, "application/octet-stream", (byte[]) f.get("data"));
    }
}
