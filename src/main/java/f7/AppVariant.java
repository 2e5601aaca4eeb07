package f7;

import app.animation.IniStorage;

/**
 * The app's variant: organisation (default), community or social network; kept in the settings
 * ("app", "variant").
 */
public class AppVariant {
    public static final String ORGANIZATION = "organization";
    public static final String COMMUNITY = "community";
    public static final String SOCIAL = "social";

    public static String get() {
        return IniStorage.getString("app", "variant", ORGANIZATION, false);
    }

    public static boolean isCommunity() {
        return COMMUNITY.equals(get());
    }

    public static boolean isSocial() {
        return SOCIAL.equals(get());
    }
}
