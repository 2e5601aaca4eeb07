/*
 * Keeps a per-element subscription flag in IniStorage under a key made from the element's type and
 * id. canSubscribe is true only for a non-null element whose flag is unset or false.
 */
package app.talvovan.homepage;

import app.animation.IniStorage;
import model.Element;

/**
 * An element's channel (feed) tab. Only its subscription rule is used so far: the user can
 * subscribe while not subscribed to the channel.
 */
public class ChannelFragment extends BaseFragment {
    private static final String SECTION = "channel_subscriptions";

    public static boolean isSubscribed(Element element) {
        if (element == null) return false;
        // An element with no stored flag counts as not subscribed.
        return IniStorage.getBoolean(SECTION, Element.makeRef(element.getType(), element.getId()), false, true);
    }

    public static void setSubscribed(Element element, boolean on) {
        if (element == null) return;
        IniStorage.putBoolean(SECTION, Element.makeRef(element.getType(), element.getId()), on, true);
    }

    public static boolean canSubscribe(Element element) {
        return (element != null) && !isSubscribed(element);
    }
}
