/*
 * Immutable description of one menu item: every field is public and final and set once by the
 * constructor, so changing an item means building a new one.
 */
package app.animation;

/**
 * A submenu item of a screen's menu (BaseActivity.MenuEntry): command id, place (bar or menu),
 * neighbours in its group, icon, caption (null - the screen's getOptionCaption) and state.
 */
public class MenuItemParams {
    public final int id;
    public final boolean inBar;
    /** the group has an item before / after this one */
    public final boolean hasPrevious, hasNext;
    public final String iconName;
    public final String caption;
    public final boolean withText;
    public final boolean enabled;

    /**
     * Values are stored as given, with no checks; a null iconName or caption stays null.
     */
    public MenuItemParams(int id, boolean inBar, boolean hasPrevious, boolean hasNext, String iconName,
                          String caption, boolean withText, boolean enabled) {
        this.id = id;
        this.inBar = inBar;
        this.hasPrevious = hasPrevious;
        this.hasNext = hasNext;
        this.iconName = iconName;
        this.caption = caption;
        this.withText = withText;
        this.enabled = enabled;
    }
}
