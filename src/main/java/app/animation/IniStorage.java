package app.animation;

import android.content.Context;
import android.content.SharedPreferences;

import appbase.ContextInstaller;

/**
 * Настройки приложения в стиле ini-файла: секция, ключ, значение.
 * <br>Каждая секция - отдельный файл SharedPreferences. Последний параметр (perUser) = true
 * кладет секцию в файл текущего пользователя, false - общий для устройства.
 */
public class IniStorage {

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

    public static int getInt(String section, String key, int defValue, boolean perUser) {
        return prefs(section, perUser).getInt(key, defValue);
    }
}
