package data;

import app.animation.ForumRequests;
import app.animation.IniStorage;
import model.Element;

/**
 * The user's flags of an element by "type:number": feed read tracking and permissions. Kept in the user's
 * settings; the server keeps read tracking too (the feed page reports it).
 */
public class ElementPermissions {
    private static final String SECTION = "element_permissions";

    public static boolean isReadTracking(Element element) {
        if (element == null) return false;
        return IniStorage.getBoolean(SECTION, "read_tracking_" + Element.makeRef(element.getType(), element.getId()), false, true);
    }

    public static void setReadTracking(Element element, boolean on) {
        if (element == null) return;
        keepReadTracking(element.getKey(), on);
        ForumRequests.sendReadTracking(element.getKey(), on);
    }

    /** read tracking of feed ref ("type:number") as the server reported it */
    public static void keepReadTracking(String ref, boolean on) {
        IniStorage.putBoolean(SECTION, "read_tracking_" + ref, on, true);
    }

    public static boolean isFlagSet(int type, int id) {
        return IniStorage.getBoolean(SECTION, "read_tracking_" + Element.makeRef(type, id), false, true);
    }

    public static boolean isGranted(int type, int id) {
        return isFlagSet(type, id);
    }
}
