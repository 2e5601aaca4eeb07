package app.adapter;

/**
 * Один пункт выпадающего списка (цвет флажка, состояние напоминания): подпись и ключи иконок
 * для свернутого вида и для выпадающего списка; animated - качать иконку будильника.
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
