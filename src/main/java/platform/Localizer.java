package platform;

import app.element.ui.AppSettings;

/**
 * Тексты для пользователя: подробность ошибки к сообщению.
 */
public class Localizer {

    public static String localize(String details) {
        return AppSettings.describeError(details);
    }
}
