/*
 * Returns the action bar's title and subtitle TextAppearance resource ids from AppSettings, used
 * for an element's name and its status.
 */
package controllers;

import app.element.ui.AppSettings;

/**
 * Action bar text styles: the element's name (as the title) and its status (as the subtitle), as
 * TextAppearance resources.
 */
public class ThemeStyles {

    public static int getNameStyle() {
        return AppSettings.getActionBarTitleStyle();
    }

    public static int getStatusStyle() {
        return AppSettings.getActionBarSubtitleStyle();
    }
}
