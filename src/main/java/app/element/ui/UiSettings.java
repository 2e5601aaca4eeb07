package app.element.ui;

/**
 * Настройки интерфейса, которые экран читает при построении: выбранный размер шрифта.
 */
public class UiSettings {

    /** Выбранный размер шрифта, sp */
    public static float getFontSize() {
        return AppSettings.getFontSize();
    }
}
