package display;

import app.element.ui.AppSettings;

/**
 * Screen text sizes from the settings.
 */
public class DisplaySettings {

    /** sp, the chosen font size */
    public static float getBaseTextSize() {
        return AppSettings.getFontSize();
    }
}
