package display;

import app.element.ui.AppSettings;

/**
 * Размеры текста экранов по настройкам.
 */
public class DisplaySettings {

    /** Базовый размер текста, sp (выбранный размер шрифта) */
    public static float getBaseTextSize() {
        return AppSettings.getFontSize();
    }
}
