package element;

import app.element.ui.AppSettings;

/**
 * Text sizes (sp) counted from the font size the user chose.
 */
public class FontSettings {

    /** counters: 18sp at 16sp */
    public static final float COUNT_RATIO = 18.0f / 16.0f;

    public static float getFontSize() {
        return AppSettings.getFontSize();
    }

    /** banner captions */
    public static float captionTextSize() {
        return getFontSize();
    }

    public static float countTextSize() {
        return getFontSize() * COUNT_RATIO;
    }

    // ── Element screens ─────────────────────────────────────────────────
    public static float getBaseTextSize() {
        return getFontSize();
    }
}
