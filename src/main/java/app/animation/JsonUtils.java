package app.animation;

import org.json.JSONObject;

/**
 * Чтение значений из JSON-ответов с значением по умолчанию.
 */
public class JsonUtils {

    /** Объект JSON из строки, null - не JSON-объект */
    public static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    /** Строка по ключу; нет ключа, null или не строка - def */
    public static String getString(JSONObject json, String key, String def) {
        if (json == null || key == null || !json.has(key) || json.isNull(key)) return def;
        Object v = json.opt(key);
        return v != null ? v.toString() : def;
    }

    /** Массив по ключу; нет ключа или не массив - def */
    public static org.json.JSONArray getArray(JSONObject json, String key, org.json.JSONArray def) {
        org.json.JSONArray a = json != null ? json.optJSONArray(key) : null;
        return a != null ? a : def;
    }

    /** Логическое значение по ключу (true/false или "true"/"false"); иначе def */
    public static boolean getBoolean(JSONObject json, String key, boolean def) {
        return json != null ? json.optBoolean(key, def) : def;
    }

    /** Число по ключу (число или строка с числом); иначе def */
    public static long getLong(JSONObject json, String key, long def) {
        return (json != null) ? json.optLong(key, def) : def;
    }

    public static int getInt(JSONObject json, String key, int def) {
        return json != null ? json.optInt(key, def) : def;
    }

    public static String optString(JSONObject json, String key, String def) {
        return getString(json, key, def);
    }

    /** Значение по ключу (объект, массив, строка, число); нет ключа или null - def */
    public static Object getValue(JSONObject json, String key, Object def) {
        if (json == null || key == null || json.isNull(key)) return def;
        Object v = json.opt(key);
        return v != null ? v : def;
    }

    public static Object optValue(JSONObject json, String key, Object def) {
        return getValue(json, key, def);
    }

    /** Объект по ключу; нет ключа или не объект - def */
    public static JSONObject getObject(JSONObject json, String key, JSONObject def) {
        JSONObject o = json != null && key != null ? json.optJSONObject(key) : null;
        return o != null ? o : def;
    }

    public static JSONObject optJsonObject(JSONObject json, String key, JSONObject def) {
        return getObject(json, key, def);
    }

    public static JSONObject getJsonObject(JSONObject json, String key, JSONObject def) {
        return getObject(json, key, def);
    }
}
