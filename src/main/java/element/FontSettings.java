package element;

import app.element.ui.AppSettings;

/**
 * Размеры текста (sp), рассчитанные от выбранного пользователем размера шрифта.
 */
public class FontSettings {

    /** Размер счетчика относительно шрифта: 18sp при 16sp */
    public static final float COUNT_RATIO = 18.0f / 16.0f;

    /** Выбранный размер шрифта */
    public static float getFontSize() {
        return AppSettings.getFontSize();
    }

    /** Размер подписей баннеров */
    public static float captionTextSize() {
        return getFontSize();
    }

    /** Размер цифр счетчиков */
    public static float countTextSize() {
        return getFontSize() * COUNT_RATIO;
    }

    // ---- members used by OtherUserActivity / OneElementActivity / ElementTabsController (CLUSTER-A) ----
    /** Базовый размер текста (то же, что getFontSize) */
    public static float getBaseTextSize() {
        return getFontSize();
    }
}
