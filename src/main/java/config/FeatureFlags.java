package config;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.net.URLEncoder;

import app.animation.AppLog;
import app.animation.HttpConfigurer;
import app.animation.ServerConfig;

/**
 * Фичефлаги приложения.
 * <br>init ставит значения по умолчанию, load читает последние полученные с устройства, fetch
 * запрашивает их у сервера (GET /api/flags) в фоне и сохраняет.
 * <br>Справочник закрыт, если так сказал сервер.
 */
public class FeatureFlags {

    private static final String PREFS = "feature_flags";
    private static final String KEY_JSON = "flags_json";

    private static volatile boolean catalogueAvailable;
    private static volatile boolean catalogueLocked;
    private static volatile boolean corporate;
    private static volatile boolean publicFilesEnabled = true;
    private static volatile boolean innerOrg;
    private static volatile String rootGroup;
    private static volatile String appInfoToken;
    private static volatile String areaId = "";
    /** Настройки сервера по типам: {тип: {имя: значение}} */
    private static volatile JSONObject settings = new JSONObject();

    /**
     * Значения по умолчанию
     */
    public static void init(Context context) {
        catalogueAvailable = true;
        catalogueLocked = false;
        corporate = false;
    }

    /**
     * Прочитать флаги, сохраненные после прошлого fetch
     */
    public static void load(Context context) {
        String json = prefs(context).getString(KEY_JSON, null);
        if (json == null) {
            return;
        }
        try {
            apply(new JSONObject(json));
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Запросить флаги у сервера (в фоне) и сохранить их
     *
     * @param context контекст
     * @param reason  причина запроса, уходит серверу параметром
     */
    public static void fetch(final Context context, final String reason) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String body = HttpConfigurer.get(ServerConfig.getBaseUrl() + "/api/flags?reason="
                            + URLEncoder.encode(reason, "UTF-8"));
                    apply(new JSONObject(body));
                    prefs(context).edit().putString(KEY_JSON, body).apply();
                    AppLog.info("FFLAGS", "flags fetched (" + reason + ")");
                } catch (Exception ex) {
                    AppLog.error("FFLAGS", "flags fetch failed (" + reason + "): " + ex.getMessage());
                }
            }
        }, "feature-flags").start();
    }

    private static void apply(JSONObject json) {
        catalogueAvailable = json.optBoolean("catalogue_available", catalogueAvailable);
        catalogueLocked = json.optBoolean("catalogue_locked", catalogueLocked);
        corporate = json.optBoolean("corporate", corporate);
        publicFilesEnabled = json.optBoolean("public_files_enabled", publicFilesEnabled);
        innerOrg = json.optBoolean("inner_org", innerOrg);
        rootGroup = json.optString("root_group", rootGroup != null ? rootGroup : "");
        appInfoToken = json.optString("app_info_token", appInfoToken != null ? appInfoToken : "");
        areaId = json.optString("area_id", areaId);
        JSONObject s = json.optJSONObject("settings");
        if (s != null) settings = s;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Есть ли в приложении справочник пользователей */
    public static boolean isCatalogueAvailable() {
        return catalogueAvailable;
    }

    /** Закрыт ли справочник (запрещен сервером) */
    public static boolean isCatalogueLocked() {
        return catalogueLocked;
    }

    /** Корпоративная версия (все пользователи - сотрудники, т.е. уже в контактах) */
    public static boolean isCorporate() {
        return corporate;
    }

    /** Доступны ли файлы пользователей (публичные и свои) */
    public static boolean isPublicFilesEnabled() {
        return publicFilesEnabled;
    }

    /** Внутренние организации (поиск сообщений ограничивается текущей группой) */
    public static boolean hasInnerOrg() {
        return innerOrg;
    }

    /** Корневая группа организации ("root_group": "тип:идентификатор"), null - нет */
    public static model.Element getRootGroup() {
        app.animation.AppLog.ElementRef ref = model.Element.parseRef(rootGroup);
        return model.Element.isValidRef(ref) ? model.ElementFactory.getElement(ref.type, ref.id) : null;
    }

    /** Ключ запроса сведений о версии приложения ("app_info_token"), "" или null - нет */
    public static String getAppInfoToken() {
        return appInfoToken;
    }

    /** Внутренняя организация приложения */
    public static boolean isInnerOrgMode() {
        return hasInnerOrg();
    }

    /** Приложение организации (корпоративное) */
    public static boolean isOrgMode() {
        return isCorporate();
    }

    /** Площадка регистрации ("area_id" сервера) */
    public static String getAreaId() {
        return areaId;
    }

    /** Настройка сервера name типа type; нет такой - def */
    public static String getSetting(String type, String name, String def) {
        JSONObject group = settings.optJSONObject(type);
        return group != null && group.has(name) ? group.optString(name, def) : def;
    }
}
