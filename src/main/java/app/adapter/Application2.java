/*
 * Immutable value for one row of the applications list: either a catalogue entry with type, id,
 * names and icon, or a marker row built by more(). The marker has zero type and id and null parent
 * and icon, so callers check isMore before using those.
 */
package app.adapter;

import model.Element;
import model.ElementFactory;

/**
 * Row of the applications list (ApplicationsAdapter): a catalogue app (group is the element type,
 * app number the id) or the "Ещё" row, which loads the next part of the list.
 */
public class Application2 {

    /** True for the "Ещё" row. */
    public final boolean isMore;
    private final int type;
    private final int id;
    private final String name;
    private final String parentName;
    private final String iconUrl;

    public Application2(int type, int id, String name, String parentName, String iconUrl) {
        this.isMore = false;
        this.type = type;
        this.id = id;
        this.name = name;
        this.parentName = parentName;
        this.iconUrl = iconUrl;
    }

    /**
     * Private so the marker can only be built through more().
     */
    private Application2() {
        this.isMore = true;
        this.type = 0;
        this.id = 0;
        this.name = "Ещё";
        this.parentName = null;
        this.iconUrl = null;
    }

    public static Application2 more() {
        return new Application2();
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The app's section (provider), or null. */
    public String getParentName() {
        return parentName;
    }

    /** Icon cache key: the icon's URL, else the (group, app) pair. */
    public String getKey() {
        // An empty URL counts as none: type 2, id 15 with no icon gives "app:2:15".
        return iconUrl != null && iconUrl.length() > 0 ? iconUrl : "app:" + type + ":" + id;
    }

    /** The app's element if already known (it has its own icon), else null. */
    public Element getElement() {
        // The marker row returns null without a lookup.
        return isMore ? null : ElementFactory.find(id, type);
    }
}
