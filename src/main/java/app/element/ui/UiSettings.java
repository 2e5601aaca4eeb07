/*
 * Hands screens the font size kept in AppSettings, in sp, unchanged.
 */
package app.element.ui;

/**
 * Interface settings a screen reads while building itself: the chosen font size.
 */
public class UiSettings {

    /** in sp */
    public static float getFontSize() {
        return AppSettings.getFontSize();
    }
}
