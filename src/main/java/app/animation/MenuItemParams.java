package app.animation;

/**
 * Пункт подменю в меню экрана (BaseActivity.MenuEntry): код команды, место (на панели или в меню),
 * связь с соседними пунктами группы, значок, подпись (null - getOptionCaption экрана) и доступность.
 */
public class MenuItemParams {
    public final int id;
    public final boolean inBar;
    /** есть пункт группы перед этим / после этого */
    public final boolean hasPrevious, hasNext;
    public final String iconName;
    public final String caption;
    public final boolean withText;
    public final boolean enabled;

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
