/*
 * Records per channel whether its service was added, keeping the flag in settings under the
 * element's ref, and remembers every channel queried or set in an in-memory map.
 */
package channels;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.animation.IniStorage;
import model.Element;

/**
 * Channel services: whether the user added a channel's service. Kept in the user's settings under
 * the element's key.
 */
public class ChannelHelper {
    private static final String SECTION = "channel_services";

    /** Community channels the app has shown, each with whether its service is added. */
    public static final Map<Element, Boolean> communities = new ConcurrentHashMap<>();

    public static boolean isServiceAdded(Element element) {
        if (element == null) return false;
        // Only records the element as seen: an existing entry keeps its value, and the answer
        // comes from settings, not from the map.
        communities.putIfAbsent(element, false);
        return IniStorage.getBoolean(SECTION, Element.makeRef(element.getType(), element.getId()), false, true);
    }

    public static void setServiceAdded(Element element, boolean added) {
        if (element == null) return;
        // Both the map and the storage are updated, the map first.
        communities.put(element, added);
        IniStorage.putBoolean(SECTION, Element.makeRef(element.getType(), element.getId()), added, true);
    }
}
