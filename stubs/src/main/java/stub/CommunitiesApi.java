package stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Organisations and communities of the session's user (multipart forms whose values are URL-encoded).
 * <ul>
 * <li>POST /api/companies/create - a community (is_company=0) or an organisation (is_company=1): title
 * required, parent_id (if given) must be a known company, website must be http(s); answers
 * {company: {id, minitel, photo_id}} or {company: "false", error} / {company: "false", errors: {field: msg}}.</li>
 * <li>POST /api/communities/rename (id, name) - a new short name (minitel, its address) of the user's community: {result: "true"} or {error}.</li>
 * <li>POST /api/communities/invite (to, from, users=a,b) - invites each user (e-mail or id of a known user) to
 * community "to": {users: {user: {result: "true"|"false"}}}; each invitation is kept.</li>
 * <li>POST /api/materials?type=&amp;id= - a material (kind, title, text, options, photo and attachment files) of
 * an element the server knows (a user or a company): {material: {id}} or {error}; a title is required.</li>
 * <li>POST /api/homepage/links (links=[{title, url}] as JSON) - the start page's links, in their order.</li>
 * </ul>
 */
public class CommunitiesApi {

    public static final String COMPANIES = "companies";
    public static final String INVITATIONS = "community_invitations";
    public static final String MATERIALS = "materials";

    public void register(StubServer server) {
        Store store = server.store();
        server.route("POST", "/api/companies/create", req -> create(store, req));
        server.route("POST", "/api/communities/rename", req -> rename(store, req));
        server.route("POST", "/api/communities/invite", req -> invite(store, req));
        server.route("POST", "/api/materials", req -> material(store, req));
        server.route("POST", "/api/homepage/links", req -> links(store, req));
    }

    private static Object create(Store store, StubServer.Request req) {
        long user = CoreApi.sessionUserId(store, req);
        Map<String, String> form = multipart(req);
        if (user == 0) {
            return Json.obj("company", "false", "error", "invalid user");
        }
        String title = form.getOrDefault("title", "").trim();
        if (title.isEmpty()) {
            return Json.obj("company", "false", "error", "empty title");
        }
        Map<String, Object> errors = new LinkedHashMap<>();
        String parent = form.getOrDefault("parent_id", "");
        if (!parent.isEmpty() && store.get(COMPANIES, Store.asLong(parent, -1)) == null) {
            errors.put("parent_id", "invalid parent");
        }
        String site = form.getOrDefault("website", "");
        if (!site.isEmpty() && !site.matches("(?i)https?://\\S+")) {
            errors.put("website", "invalid website format");
        }
        if ("1".equals(form.get("is_company")) && form.getOrDefault("company_type", "").isEmpty()) {
            errors.put("company_type", "company type is empty");
        }
        if (!errors.isEmpty()) {
            return Json.obj("company", "false", "errors", errors);
        }
        Map<String, Object> row = new LinkedHashMap<>(form);
        row.put("owner", user);
        row.put("name", title);
        row.put("photo", form.containsKey("photo") ? form.get("photo").length() : 0);
        long id = store.insert(COMPANIES, row);
        store.update(COMPANIES, id, Json.obj("minitel", "c" + id, "photo_id", form.containsKey("photo") ? id : 0));
        return Json.obj("company", Json.obj("id", id, "minitel", "c" + id, "photo_id", form.containsKey("photo") ? id : 0));
    }

    private static Object rename(Store store, StubServer.Request req) {
        Map<String, Object> company = store.get(COMPANIES, req.longParam("id", -1));
        String name = req.param("name", "").trim();
        if (company == null || Store.asLong(company.get("owner"), 0) != CoreApi.sessionUserId(store, req)) {
            return Json.obj("error", "invalid community");
        }
        if (!name.matches("[A-Za-z0-9_.-]{3,}")) {
            return Json.obj("error", "Имя - от 3 латинских букв, цифр, _ . -");
        }
        if (!store.find(COMPANIES, r -> name.equalsIgnoreCase(String.valueOf(r.get("minitel")))).isEmpty()) {
            return Json.obj("error", "Имя уже занято");
        }
        store.update(COMPANIES, Store.asLong(company.get("id"), 0), Json.obj("minitel", name));
        return Json.obj("result", "true");
    }

    private static Object invite(Store store, StubServer.Request req) {
        Map<String, String> form = multipart(req);
        long community = Store.asLong(form.get("to"), -1);
        if (store.get(COMPANIES, community) == null) {
            return Json.obj("error", "invalid community");
        }
        Map<String, Object> users = new LinkedHashMap<>();
        for (String invited : form.getOrDefault("users", "").split(",")) {
            if (invited.isEmpty()) {
                continue;
            }
            List<Map<String, Object>> found = store.find(CoreApi.USERS, r -> invited.equalsIgnoreCase(String.valueOf(r.get("email")))
                    || String.valueOf(r.get("id")).equals(invited));
            boolean ok = !found.isEmpty();
            store.insert(INVITATIONS, Json.obj("community", community, "from", Store.asLong(form.get("from"), 0),
                    "user", invited, "user_id", ok ? found.get(0).get("id") : null, "result", ok));
            users.put(invited, Json.obj("result", String.valueOf(ok)));
        }
        return Json.obj("users", users);
    }

    private static Object material(Store store, StubServer.Request req) {
        long type = req.longParam("type", 0);
        long id = req.longParam("id", 0);
        Map<String, String> form = multipart(req);
        if (CoreApi.sessionUserId(store, req) == 0) {
            return Json.obj("error", "Нет сессии");
        }
        if (store.get(type == 2 ? CoreApi.USERS : COMPANIES, id) == null) {
            return Json.obj("error", "Нет такого канала");
        }
        if (form.getOrDefault("title", "").trim().isEmpty()) {
            return Json.obj("error", "Не задан заголовок");
        }
        Map<String, Object> row = new LinkedHashMap<>(form);
        row.put("element_type", type);
        row.put("element_id", id);
        row.put("author_id", CoreApi.sessionUserId(store, req));
        for (String part : form.keySet()) {
            if (part.equals("photo") || part.startsWith("attachment")) {
                row.put(part, form.get(part).length());
            }
        }
        return Json.obj("material", Json.obj("id", store.insert(MATERIALS, row)));
    }

    @SuppressWarnings("unchecked")
    private static Object links(Store store, StubServer.Request req) {
        Object links = Json.parse(req.param("links", "[]"));
        store.delete(ServicesApi.LINKS, r -> true);
        int position = 1;
        for (Object link : (List<Object>) links) {
            Map<String, Object> l = (Map<String, Object>) link;
            store.insert(ServicesApi.LINKS, Json.obj("title", l.get("title"), "url", l.get("url"), "position", position++));
        }
        return Json.obj("result", "true");
    }

    /** The parts of a multipart/form-data body: field values URL-decoded, a file part as its raw text. */
    static Map<String, String> multipart(StubServer.Request req) {
        Map<String, String> parts = new LinkedHashMap<>();
        String type = req.header("Content-Type");
        int b = type != null ? type.indexOf("boundary=") : -1;
        if (b < 0) {
            return parts;
        }
        String boundary = "--" + type.substring(b + "boundary=".length()).trim();
        for (String part : req.body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) {
                continue;
            }
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            boolean file = part.substring(0, head).contains("filename=");
            parts.put(key, file ? value : URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return parts;
    }
}
