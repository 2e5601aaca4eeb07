package ui;

import app.element.ui.AppSettings;

/** Стили текста шапки экранов по настройкам приложения. */
public class AppTheme {
    public static int getTitleTextStyle() {
        return AppSettings.getActionBarTitleStyle();
    }

    public static int getSubtitleTextStyle() {
        return AppSettings.getActionBarSubtitleStyle();
    }
}
