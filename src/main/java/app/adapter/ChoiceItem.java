/*
 * Immutable description of one spinner choice; separate icon keys and animation flags let the
 * closed spinner and its open list show different icons for the same choice.
 */
package app.adapter;

/**
 * One drop-down choice (flag colour, reminder state): its caption and the icon keys for the
 * closed spinner and for the list; animated swings the alarm icon.
 */
public class ChoiceItem {
    public final String title;
    public final String iconKey;
    public final boolean animated;
    public final String dropIconKey;
    public final boolean dropAnimated;

    public ChoiceItem(String title, String iconKey, boolean animated, String dropIconKey, boolean dropAnimated) {
        this.title = title;
        this.iconKey = iconKey;
        this.animated = animated;
        this.dropIconKey = dropIconKey;
        this.dropAnimated = dropAnimated;
    }
}
