package h7;

import app.animation.IniStorage;
import model.Element;

/**
 * Element store for the element screens: a (type, number) reference, the compact tabs setting and
 * refreshing the shared element instance from the local database.
 */
public class ElementStore {

    /** Reference to an element: type and number. */
    public static class ElementRef {
        public final int type;
        public final int id;

        public ElementRef(int type, int id) {
            this.type = type;
            this.id = id;
        }
    }

    /** Compact tabs (no labels), a UI setting. */
    public static boolean isCompact() {
        return IniStorage.getBoolean("ui", "compact_tabs", false, false);
    }

    /** Rereads what is known of the element into the given instance. */
    public static void refresh(Element element) {
        if (element == null) return;
        element.refresh();
    }
}
