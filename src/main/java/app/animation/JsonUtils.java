package app.animation;

import org.json.JSONObject;

/**
 * Чтение значений из JSON-ответов с значением по умолчанию.
 */
public class JsonUtils {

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
    public static int getInt(JSONObject json, String key, int def) {
        return json != null ? json.optInt(key, def) : def;
    }
}
