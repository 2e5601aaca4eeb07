/*
 * Stores settings as section, key and value in Android SharedPreferences. Every accessor first
 * resolves the file through prefs, which picks the device-wide or per-user file, then reads or
 * writes one key; writes go through apply. The read and write helpers are other names for the
 * string pair, except writeFloat, which stores text. getContents walks the app's shared_prefs
 * folder to collect every section file at once. ContextInstaller must hold a context before any
 * call, since each one asks it for the context.
 */
package app.animation;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import appbase.ContextInstaller;

/**
 * App settings in the style of an ini file: section, key, value.
 * <br>Each section is its own SharedPreferences file. The last parameter, perUser, puts the
 * section in the current user's file when true, in the device-wide one when false.
 */
public class IniStorage {

    /**
     * The file name is "ini_" + section, plus "_u" and the user id when perUser is true: section
     * "view" for user 7 gives "ini_view_u7". The id is read on each call, so after another login
     * the same section reads another file.
     */
    private static SharedPreferences prefs(String section, boolean perUser) {
        Context context = ContextInstaller.getContext();
        String name = "ini_" + section;
        if (perUser) {
            name += "_u" + AuthSession.getUserId();
        }
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String section, String key, boolean defValue, boolean perUser) {
        return prefs(section, perUser).getBoolean(key, defValue);
    }

    public static void putBoolean(String section, String key, boolean value, boolean perUser) {
        // apply updates the in-memory values at once and writes the file later, so a read right
        // after sees the new value.
        prefs(section, perUser).edit().putBoolean(key, value).apply();
    }

    public static String getString(String section, String key, String defValue, boolean perUser) {
        return prefs(section, perUser).getString(key, defValue);
    }

    public static void putString(String section, String key, String value, boolean perUser) {
        prefs(section, perUser).edit().putString(key, value).apply();
    }

    public static float getFloat(String section, String key, float defValue, boolean perUser) {
        return prefs(section, perUser).getFloat(key, defValue);
    }

    public static void putFloat(String section, String key, float value, boolean perUser) {
        prefs(section, perUser).edit().putFloat(key, value).apply();
    }

    public static void putInt(String section, String key, int value, boolean perUser) {
        prefs(section, perUser).edit().putInt(key, value).apply();
    }

    public static int getInt(String section, String key, int defValue, boolean perUser) {
        return prefs(section, perUser).getInt(key, defValue);
    }

    public static String readString(String section, String key, String defValue, boolean perUser) {
        return getString(section, key, defValue, perUser);
    }

    public static void writeString(String section, String key, String value, boolean perUser) {
        putString(section, key, value, perUser);
    }

    /** Stored as a string, so readString reads it back. */
    public static void writeFloat(String section, String key, float value, boolean perUser) {
        // For example, 1.5f is stored as "1.5". getFloat on that key fails with
        // ClassCastException, so read it back as a string.
        putString(section, key, String.valueOf(value), perUser);
    }

    private static final IniStorage INSTANCE = new IniStorage();

    public static IniStorage getInstance() {
        return INSTANCE;
    }

    /** Every section with its values, as stored in the settings files. */
    public static Map<String, Map<String, ?>> getContents() {
        Context context = ContextInstaller.getContext();
        Map<String, Map<String, ?>> out = new TreeMap<>();
        String[] files = new File(context.getApplicationInfo().dataDir, "shared_prefs").list();
        // list returns null when the folder is missing, which gives an empty map.
        for (String file : files != null ? files : new String[0]) {
            if (file.startsWith("ini_") && file.endsWith(".xml")) {
                // The file "ini_view_u7.xml" becomes the key "view_u7", so the per-user sections
                // of every user show up with their suffix, sorted by name.
                String name = file.substring(0, file.length() - 4);
                out.put(name.substring(4), context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll());
            }
        }
        return out;
    }
}
