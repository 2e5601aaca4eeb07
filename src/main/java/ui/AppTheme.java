/*
 * Passes the action bar title and subtitle style values straight through from AppSettings, so
 * screens read them in one place.
 */
package ui;

import app.element.ui.AppSettings;

/** Screen header text styles from the app settings. */
public class AppTheme {
    public static int getTitleTextStyle() {
        return AppSettings.getActionBarTitleStyle();
    }

    public static int getSubtitleTextStyle() {
        return AppSettings.getActionBarSubtitleStyle();
    }
}
