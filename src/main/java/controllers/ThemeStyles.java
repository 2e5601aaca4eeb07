package controllers;

import app.element.ui.AppSettings;

/**
 * Стили текста панели действий экранов: имя элемента (как заголовок) и его статус (как подзаголовок).
 * Значения - ресурсы TextAppearance.
 */
public class ThemeStyles {

    public static int getNameStyle() {
        return AppSettings.getActionBarTitleStyle();
    }

    public static int getStatusStyle() {
        return AppSettings.getActionBarSubtitleStyle();
    }
}
