package stub;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The WebDAV file store of the stand-in and the element lookup.
 * <ul>
 * <li>Every request under /webdav/ needs HTTP Basic credentials equal to the settings
 * "webdav_login"/"webdav_password" (seeded "webdav"/"webdav"), else 401.</li>
 * <li>GET of a folder (path ending with "/"): {items: [{name, folder, size}]} of its children,
 * folders first; a folder that holds nothing yet lists empty. GET of a file: its bytes (404 if
 * there is none).</li>
 * <li>PUT of a path: the body becomes the file. MKCOL: a folder. COPY and MOVE: to the path of the
 * Destination header, a folder with what it holds; Overwrite: F and a taken destination give 412.
 * HttpURLConnection knows no MKCOL/COPY/MOVE, so POST with X-HTTP-Method-Override is taken for
 * them.</li>
 * <li>GET /api/lookup?link=... - the element a link or name stands for: the last path segment of
 * the link is a user's id or name; {status, talvovan_id: "type:id", name} or {status: "false",
 * error}.</li>
 * </ul>
 * Files are kept in the table "webdav_files" ({path, folder, data}).
 */
public class WebdavApi {

    public static final String FILES = "webdav_files";

    public void register(StubServer server) {
        Store store = server.store();
        store.setSetting("webdav_login", "webdav");
        store.setSetting("webdav_password", "webdav");
        server.route("*", "/webdav/", req -> handle(store, req));
        server.route("GET", "/api/lookup", req -> lookup(store, req.param("link", "")));
    }

    private static Object handle(Store store, StubServer.Request req) {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (store.setting("webdav_login") + ":" + store.setting("webdav_password")).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(req.header("Authorization"))) {
            return StubServer.Response.error(401, "credentials required");
        }
        String path = req.path.substring("/webdav".length());
        String method = req.header("X-HTTP-Method-Override") != null ? req.header("X-HTTP-Method-Override") : req.method;
        switch (method.toUpperCase()) {
            case "GET":
                // WebDAV lists a collection with PROPFIND and a 207 multistatus XML answer, but
                // this stub lists by GET as JSON and answers PROPFIND with 405.
                return path.endsWith("/") ? list(store, path) : download(store, path);
            case "PUT":
                put(store, path, false, req.bytes);
                // This stub always answers 201, where WebDAV gives 201 only for a new resource and
                // 200 or 204 for a replaced one.
                return StubServer.Response.json(201, Json.obj("path", path));
            case "MKCOL":
                // WebDAV answers 405 for an existing path and 409 when a parent collection is
                // missing, but this MKCOL replaces whatever is there and needs no parent.
                put(store, trimSlash(path), true, new byte[0]);
                return StubServer.Response.json(201, Json.obj("path", path));
            case "COPY":
            case "MOVE":
                return copy(store, trimSlash(path), req, method.equalsIgnoreCase("MOVE"));
            default:
                return StubServer.Response.error(405, "method " + method);
        }
    }

    private static Object list(Store store, String folder) {
        Map<String, Map<String, Object>> children = new TreeMap<>();
        for (Map<String, Object> row : store.all(FILES)) {
            String p = (String) row.get("path");
            if (!p.startsWith(folder) || p.length() == folder.length()) {
                continue;
            }
            String rest = p.substring(folder.length());
            int slash = rest.indexOf('/');
            boolean isFolder = slash >= 0 || Boolean.TRUE.equals(row.get("folder"));
            String name = slash >= 0 ? rest.substring(0, slash) : rest;
            long size = isFolder ? 0 : ((byte[]) row.get("data")).length;
            children.put((isFolder ? "0" : "1") + name, Json.obj("name", name, "folder", isFolder, "size", size));
        }
        return Json.obj("items", new ArrayList<>(children.values()));
    }

    private static Object download(Store store, String path) {
        List<Map<String, Object>> rows = store.find(FILES, r -> path.equals(r.get("path")) && !Boolean.TRUE.equals(r.get("folder")));
        if (rows.isEmpty()) {
            return StubServer.Response.error(404, "no file " + path);
        }
        return new StubServer.Response(200, "application/octet-stream", (byte[]) rows.get(0).get("data"));
    }

    private static void put(Store store, String path, boolean folder, byte[] data) {
        store.delete(FILES, r -> path.equals(r.get("path")));
        store.insert(FILES, Json.obj("path", path, "folder", folder, "data", data));
    }

    private static Object copy(Store store, String from, StubServer.Request req, boolean move) {
        String destination = req.header("Destination");
        if (destination == null) {
            return StubServer.Response.error(400, "no Destination");
        }
        String to = trimSlash(URI.create(destination).getPath().substring("/webdav".length()));
        boolean taken = !store.find(FILES, r -> to.equals(r.get("path")) || ((String) r.get("path")).startsWith(to + "/")).isEmpty();
        if (taken && "F".equalsIgnoreCase(req.header("Overwrite"))) {
            return StubServer.Response.error(412, "destination exists");
        }
        List<Map<String, Object>> rows = store.find(FILES, r -> from.equals(r.get("path")) || ((String) r.get("path")).startsWith(from + "/"));
        if (rows.isEmpty()) {
            return StubServer.Response.error(404, "no file " + from);
        }
        for (Map<String, Object> row : rows) {
            String p = (String) row.get("path");
            if (move) {
                store.delete(FILES, r -> p.equals(r.get("path")));
            }
            // This stub ignores Depth, does not clear the destination first (so old children there
            // stay) and always answers 201. WebDAV deletes an existing destination before the copy
            // and then answers 204.
            put(store, to + p.substring(from.length()), Boolean.TRUE.equals(row.get("folder")), (byte[]) row.get("data"));
        }
        return StubServer.Response.json(201, Json.obj("path", to));
    }

    private static String trimSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private static Object lookup(Store store, String link) {
        String key = trimSlash(link.trim());
        key = key.substring(key.lastIndexOf('/') + 1);
        long id = Store.asLong(key, -1);
        for (Map<String, Object> user : store.all(CoreApi.USERS)) {
            if (Store.asLong(user.get("id"), 0) == id || key.equalsIgnoreCase(String.valueOf(user.get("name")))) {
                return Json.obj("status", "true", "talvovan_id", user.getOrDefault("type", 2) + ":" + user.get("id"), "name", user.get("name"));
            }
        }
        return Json.obj("status", "false", "error", "not found: " + link);
    }
}
