/*
 * Turns error details into user-facing text by delegating to AppSettings.describeError.
 */
package platform;

import app.element.ui.AppSettings;

/**
 * Texts for the user: an error's details for a message.
 */
public class Localizer {

    public static String localize(String details) {
        return AppSettings.describeError(details);
    }
}
