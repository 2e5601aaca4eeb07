package stub;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registration of users and the geographic lists of the registration forms.
 * <ul>
 * <li>GET /api/register/check_email?email=&amp;token=&amp;time= - token = md5("app" + key + email + key + time):
 * {user: {id}, site_online} for a registered e-mail, {result: "free"} for a new one, {error} for a bad token.</li>
 * <li>POST /api/register?time=&amp;key=&amp;area= (form reg[...]) - key = md5(key + key + time); required e-mail,
 * password (8-20 of letters, digits, _ and -), matching password2, name and familia, e-mail not taken:
 * {result: "true"} (the user is kept with its e-mail and password) or {errors: {field: msg}}.</li>
 * <li>GET /local/region?country=, /local/region_part?region=, /local/sity?region=[&amp;region_part=] - HTML
 * {@code <select>} of the regions, region parts and cities kept in the store.</li>
 * <li>GET /register/web - the web registration form; POST /register/web (email, pwd) registers the user and answers a
 * page that sends "talvovan:" + {error_code, error_text, data: {email, pwd}} to the app.</li>
 * </ul>
 * The shared key is the app's given placeholder; the settings of this server also hold the organisation form's
 * REALTY_URLS block (served with the flags).
 */
public class RegistrationApi {

    public static final String KEY = "APP_SECRET_PLACEHOLDER";
    public static final String REGIONS = "geo_regions";
    public static final String REGION_PARTS = "geo_region_parts";
    public static final String CITIES = "geo_cities";

    public void register(StubServer server) {
        Store store = server.store();
        seed(store);
        server.route("GET", "/api/register/check_email", req -> checkEmail(store, req));
        server.route("POST", "/api/register", req -> register(store, req));
        server.route("GET", "/local/region", req -> select(store.find(REGIONS,
                r -> Store.asLong(r.get("country"), 0) == req.longParam("country", -1))));
        server.route("GET", "/local/region_part", req -> select(store.find(REGION_PARTS,
                r -> Store.asLong(r.get("region"), 0) == req.longParam("region", -1))));
        server.route("GET", "/local/sity", req -> select(store.find(CITIES,
                r -> Store.asLong(r.get("region"), 0) == req.longParam("region", -1)
                        && (req.param("region_part") == null || Store.asLong(r.get("region_part"), 0) == req.longParam("region_part", -1)))));
        server.route("GET", "/register/web", req -> page("<form method=\"post\"><input name=\"email\"><input name=\"pwd\" type=\"password\">"
                + "<button>Зарегистрироваться</button></form>"));
        server.route("POST", "/register/web", req -> webRegister(store, req));
    }

    /** Russia (2) with a region, its two parts and their cities; Belarus (23) with a region and its cities. */
    static void seed(Store store) {
        long moscowRegion = store.insert(REGIONS, Json.obj("country", 2, "name", "Московская область"));
        store.insert(REGIONS, Json.obj("country", 2, "name", "Тверская область"));
        long odintsovo = store.insert(REGION_PARTS, Json.obj("region", moscowRegion, "name", "Одинцовский район"));
        long mytishchi = store.insert(REGION_PARTS, Json.obj("region", moscowRegion, "name", "Мытищинский район"));
        store.insert(CITIES, Json.obj("region", moscowRegion, "region_part", odintsovo, "name", "Одинцово"));
        store.insert(CITIES, Json.obj("region", moscowRegion, "region_part", odintsovo, "name", "Кубинка"));
        store.insert(CITIES, Json.obj("region", moscowRegion, "region_part", mytishchi, "name", "Мытищи"));
        long minskRegion = store.insert(REGIONS, Json.obj("country", 23, "name", "Минская область"));
        store.insert(CITIES, Json.obj("region", minskRegion, "region_part", 0, "name", "Борисов"));
        store.setSetting("settings", Json.obj("RVS_SETTINGS_TYPE", Json.obj("REALTY_URLS",
                "<talvovan_create_community>/api/companies/create?user_id=__USER_ID__&session_id=__SESSION_ID__</talvovan_create_community>")));
    }

    private static Object checkEmail(Store store, StubServer.Request req) throws Exception {
        String email = req.param("email", "");
        if (!md5("app" + KEY + email + KEY + req.param("time", "")).equals(req.param("token"))) {
            return Json.obj("error", "bad token");
        }
        List<Map<String, Object>> users = userByEmail(store, email);
        return users.isEmpty() ? Json.obj("result", "free")
                : Json.obj("user", Json.obj("id", users.get(0).get("id")), "site_online", users.get(0).get("site_online"));
    }

    private static Object register(Store store, StubServer.Request req) throws Exception {
        String time = req.query.getOrDefault("time", "");
        if (!md5(KEY + KEY + time).equals(req.query.get("key"))) {
            return Json.obj("errors", Json.obj("email", "Неверный ключ приложения"));
        }
        String email = req.param("reg[email]", "").trim();
        String password = req.param("reg[password]", "");
        Map<String, Object> errors = new LinkedHashMap<>();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.put("email", "Неправильный E-mail");
        } else if (!userByEmail(store, email).isEmpty()) {
            errors.put("email", "E-mail уже зарегистрирован");
        }
        if (!password.matches("[A-Za-z0-9_-]{8,20}")) {
            errors.put("password", "Пароль: от 8 до 20 латинских букв, цифр, _ и -");
        } else if (!password.equals(req.param("reg[password2]", ""))) {
            errors.put("password2", "Пароли не совпадают");
        }
        for (String field : new String[]{"name", "familia"}) {
            if (req.param("reg[" + field + "]", "").trim().isEmpty()) {
                errors.put(field, "Обязательное поле");
            }
        }
        if (!errors.isEmpty()) {
            return Json.obj("errors", errors);
        }
        store.insert(CoreApi.USERS, Json.obj("email", email, "password", password, "type", 2,
                "name", req.param("reg[name]").trim(), "surname", req.param("reg[familia]").trim(),
                "patronymic", req.param("reg[otchestvo]", ""), "sex", req.param("reg[sex]", ""),
                "country", req.param("reg[country]", ""), "region", req.param("reg[region]", ""),
                "region_part", req.param("reg[region_part]", ""), "city", req.param("reg[sity]", ""),
                "area", req.query.getOrDefault("area", ""), "can_edit_groups", true, "homepage_type", 0, "image_url", null));
        return Json.obj("result", "true");
    }

    private static Object webRegister(Store store, StubServer.Request req) {
        String email = req.param("email", "").trim();
        String pwd = req.param("pwd", "");
        String error = !email.contains("@") ? "Неправильный E-mail"
                : !userByEmail(store, email).isEmpty() ? "E-mail уже зарегистрирован" : "";
        if (error.isEmpty()) {
            store.insert(CoreApi.USERS, Json.obj("email", email, "password", pwd, "type", 2, "name", email,
                    "can_edit_groups", true, "homepage_type", 0, "image_url", null));
        }
        String answer = Json.write(Json.obj("error_code", error.isEmpty() ? 0 : 1, "error_text", error,
                "data", Json.obj("email", email, "pwd", pwd)));
        return page("<p>" + (error.isEmpty() ? "Готово" : error) + "</p><a id=\"answer\" href='talvovan:"
                + answer.replace("'", "&#39;") + "'></a><script>location.href = document.getElementById(\"answer\").href;</script>");
    }

    public static List<Map<String, Object>> userByEmail(Store store, String email) {
        return store.find(CoreApi.USERS, r -> email.equalsIgnoreCase(String.valueOf(r.get("email"))));
    }

    private static StubServer.Response select(List<Map<String, Object>> rows) {
        StringBuilder html = new StringBuilder("<select><option value=\"\">Не выбрано</option>");
        for (Map<String, Object> row : rows) {
            html.append("<option value=\"").append(row.get("id")).append("\">").append(row.get("name")).append("</option>");
        }
        return page(html.append("</select>").toString());
    }

    private static StubServer.Response page(String body) {
        return new StubServer.Response(200, "text/html; charset=utf-8",
                ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static String md5(String text) throws Exception {
        byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, hash));
    }
}
