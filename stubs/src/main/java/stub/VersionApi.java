package stub;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The app's versions and their installation files.
 * <ul>
 * <li>GET /api/version?platform=&amp;token= - the newest row of the table app_versions for the platform (rows: platform,
 * type normal|forced, version, version_time (unix s), file_name, content): {status: true, type, version, file_url,
 * file_name, file_size, version_time}; a token other than the setting "app_info_token" or no version for the
 * platform: {status: false, error}.</li>
 * <li>GET /files/versions/{id} - that version's file (its content's bytes).</li>
 * </ul>
 * The token also goes to the app with the feature flags (CoreApi).
 */
public class VersionApi {

    public static final String VERSIONS = "app_versions";
    public static final String TOKEN = "app_info_token";

    public void register(StubServer server) {
        Store store = server.store();
        store.setSetting(TOKEN, java.util.UUID.randomUUID().toString());
        server.route("GET", "/api/version", req -> info(store, req));
        server.route("GET", "/files/versions/", req -> {
            Map<String, Object> row = store.get(VERSIONS, Store.asLong(req.path.substring(req.path.lastIndexOf('/') + 1), 0));
            return row == null ? StubServer.Response.error(404, "no file")
                    : new StubServer.Response(200, "application/vnd.android.package-archive",
                    String.valueOf(row.get("content")).getBytes(StandardCharsets.UTF_8));
        });
    }

    private static Object info(Store store, StubServer.Request req) {
        Object token = store.setting(TOKEN);
        if (token == null || !token.equals(req.param("token"))) {
            return Json.obj("status", false, "error", "Неверный ключ");
        }
        String platform = req.param("platform", "");
        List<Map<String, Object>> rows = store.find(VERSIONS, r -> platform.equals(r.get("platform")));
        if (rows.isEmpty()) {
            return Json.obj("status", false, "error", "Нет версий для " + platform);
        }
        Map<String, Object> v = rows.stream().max(Comparator.comparingLong(r -> Store.asLong(r.get("version_time"), 0))).get();
        String base = "http://" + req.header("Host");
        return Json.obj("status", true, "type", v.get("type"), "version", v.get("version"),
                "file_url", base + "/files/versions/" + v.get("id"), "file_name", v.get("file_name"),
                "file_size", String.valueOf(v.get("content")).getBytes(StandardCharsets.UTF_8).length,
                "version_time", v.get("version_time"));
    }
}
