/*
 * Holds the server-driven feature flags as static volatile fields that any thread can read through
 * the getters. init resets three of them to defaults. load overlays the JSON body kept in
 * SharedPreferences by the last fetch. fetch asks the server on a new thread, overlays the answer,
 * then stores the body for the next load. All three paths change flags through apply, which
 * touches only the keys present, so calling init before load lets stored values win over defaults.
 */
package config;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.net.URLEncoder;

import app.animation.AppLog;
import app.animation.HttpConfigurer;
import app.animation.ServerConfig;
import model.Element;
import model.ElementFactory;

/**
 * The app's feature flags.
 * <br>init sets the defaults, load reads the last ones received from the device, fetch asks the
 * server for them (GET /api/flags) in the background and keeps them.
 * <br>The catalogue is locked when the server says so.
 */
public class FeatureFlags {

    /**
     * The last fetched answer is kept verbatim under KEY_JSON in this private preferences file,
     * and load parses it again on the next start.
     */
    private static final String PREFS = "feature_flags";
    private static final String KEY_JSON = "flags_json";

    /**
     * Volatile because fetch writes these on its own thread while screens read them; each flag is
     * written separately, with no lock over the whole set.
     */
    private static volatile boolean catalogueAvailable;
    private static volatile boolean catalogueLocked;
    private static volatile boolean corporate;
    /**
     * Until an answer says otherwise, public files are on and areaId is the empty string; the
     * other flags start false and the strings null.
     */
    private static volatile boolean publicFilesEnabled = true;
    private static volatile boolean innerOrg;
    private static volatile String rootGroup;
    private static volatile String appInfoToken;
    private static volatile String areaId = "";
    /** Server settings by type: {type: {name: value}} */
    private static volatile JSONObject settings = new JSONObject();

    /**
     * Touches only the catalogue and corporate flags; the rest keep whatever they already hold.
     */
    public static void init(Context context) {
        catalogueAvailable = true;
        catalogueLocked = false;
        corporate = false;
    }

    /**
     * Reads the flags kept by the last fetch.
     */
    public static void load(Context context) {
        String json = prefs(context).getString(KEY_JSON, null);
        if (json == null) {
            return;
        }
        // A stored body that does not parse is logged and skipped, and the flags stay as they
        // were.
        try {
            apply(new JSONObject(json));
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Asks the server for the flags (in the background) and keeps them.
     *
     * @param reason why they are asked; sent to the server as a parameter
     */
    public static void fetch(final Context context, final String reason) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The reason is URL-encoded, so "app start" goes out as reason=app+start.
                    String body = HttpConfigurer.get(ServerConfig.getBaseUrl() + "/api/flags?reason="
                            + URLEncoder.encode(reason, "UTF-8"));
                    apply(new JSONObject(body));
                    // Stored only after a parsed body has been applied, so a body that fails to
                    // parse is never kept and the previous stored one stays.
                    prefs(context).edit().putString(KEY_JSON, body).apply();
                    AppLog.info("FFLAGS", "flags fetched (" + reason + ")");
                } catch (Exception ex) {
                    AppLog.error("FFLAGS", "flags fetch failed (" + reason + "): " + ex.getMessage());
                }
            }
        }, "feature-flags").start();
    }

    /**
     * Each key falls back to the current value, so an answer that omits a key keeps it:
     * {"corporate": true} changes only corporate.
     */
    private static void apply(JSONObject json) {
        catalogueAvailable = json.optBoolean("catalogue_available", catalogueAvailable);
        catalogueLocked = json.optBoolean("catalogue_locked", catalogueLocked);
        corporate = json.optBoolean("corporate", corporate);
        publicFilesEnabled = json.optBoolean("public_files_enabled", publicFilesEnabled);
        innerOrg = json.optBoolean("inner_org", innerOrg);
        // A null current value falls back to "", so once any answer is applied these two strings
        // are never null.
        rootGroup = json.optString("root_group", rootGroup != null ? rootGroup : "");
        appInfoToken = json.optString("app_info_token", appInfoToken != null ? appInfoToken : "");
        areaId = json.optString("area_id", areaId);
        // settings is replaced as a whole, not merged; an answer without it keeps the old map.
        JSONObject s = json.optJSONObject("settings");
        if (s != null) settings = s;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Whether the app has the user catalogue. */
    public static boolean isCatalogueAvailable() {
        return catalogueAvailable;
    }

    /** Whether the catalogue is locked (forbidden by the server). */
    public static boolean isCatalogueLocked() {
        return catalogueLocked;
    }

    /** The corporate version (all users are staff, i.e. already in contacts). */
    public static boolean isCorporate() {
        return corporate;
    }

    /** Whether users' files (public and own) are available. */
    public static boolean isPublicFilesEnabled() {
        return publicFilesEnabled;
    }

    /** Inner organisations (message search is limited to the current group). */
    public static boolean hasInnerOrg() {
        return innerOrg;
    }

    /** The organisation's root group ("root_group": "type:id"), null - none. */
    public static Element getRootGroup() {
        // Parsed from the stored string on every call; an element is returned only when the parsed
        // ref is valid.
        AppLog.ElementRef ref = Element.parseRef(rootGroup);
        return Element.isValidRef(ref) ? ElementFactory.getElement(ref.type, ref.id) : null;
    }

    /** The key of the app version info request ("app_info_token"), "" or null - none. */
    public static String getAppInfoToken() {
        return appInfoToken;
    }

    public static boolean isInnerOrgMode() {
        return hasInnerOrg();
    }

    public static boolean isOrgMode() {
        return isCorporate();
    }

    /** The registration area (the server's "area_id"). */
    public static String getAreaId() {
        return areaId;
    }

    /** The server setting name of type; def when there is none. */
    public static String getSetting(String type, String name, String def) {
        // For settings {"chat": {"limit": "20"}}, getSetting("chat", "limit", "10") gives "20",
        // while an unknown type or name gives "10".
        JSONObject group = settings.optJSONObject(type);
        return group != null && group.has(name) ? group.optString(name, def) : def;
    }
}
