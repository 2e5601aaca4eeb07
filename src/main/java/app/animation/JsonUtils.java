/*
 * Reads typed values out of org.json objects without throwing. Every getter turns a null object, a
 * missing key or a value of the wrong kind into the caller's default, mostly through the library's
 * opt methods. getString and getValue also treat a JSON null as missing. The opt and getJsonObject
 * names call the same code as their get counterparts.
 */
package app.animation;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads values from JSON answers, with a default.
 */
public class JsonUtils {

    /** The JSON object in the string, or null if it is not one. */
    public static JSONObject parse(String json) {
        // Any failure gives null, for instance the text of an array such as "[1]" rather than an
        // object.
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    /** String at key; def if the key is missing or null. */
    public static String getString(JSONObject json, String key, String def) {
        if (json == null || key == null || !json.has(key) || json.isNull(key)) return def;
        // Values that are not strings come back as their text: 5 gives "5", and a nested object
        // gives its JSON.
        Object v = json.opt(key);
        return v != null ? v.toString() : def;
    }

    /** Array at key; def if the key is missing or not an array. */
    public static JSONArray getArray(JSONObject json, String key, JSONArray def) {
        JSONArray a = json != null ? json.optJSONArray(key) : null;
        return a != null ? a : def;
    }

    /** Boolean at key (true/false or "true"/"false"), else def. */
    public static boolean getBoolean(JSONObject json, String key, boolean def) {
        return json != null ? json.optBoolean(key, def) : def;
    }

    /** Number at key (a number or a string with one), else def. */
    public static long getLong(JSONObject json, String key, long def) {
        // A number with a fraction is cut by longValue, so 2.9 gives 2.
        return (json != null) ? json.optLong(key, def) : def;
    }

    public static int getInt(JSONObject json, String key, int def) {
        return json != null ? json.optInt(key, def) : def;
    }

    public static String optString(JSONObject json, String key, String def) {
        return getString(json, key, def);
    }

    /** Value at key (object, array, string, number); def if the key is missing or null. */
    public static Object getValue(JSONObject json, String key, Object def) {
        // isNull is also true for a missing key, so a missing key returns def as well.
        if (json == null || key == null || json.isNull(key)) return def;
        Object v = json.opt(key);
        return v != null ? v : def;
    }

    public static Object optValue(JSONObject json, String key, Object def) {
        return getValue(json, key, def);
    }

    /** Object at key; def if the key is missing or not an object. */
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
