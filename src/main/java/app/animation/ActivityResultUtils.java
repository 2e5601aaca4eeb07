package app.animation;

import android.content.Intent;

import app.element.ui.OtherUserPublicFilesPresenter;

/**
 * Передача результата запущенного экрана (onActivityResult) тому, кто его ждет: выбор файла для
 * загрузки в общие файлы (запрос 118) - презентеру открытой папки.
 */
public class ActivityResultUtils {
    /** запрос выбора файла для загрузки в папку общих файлов */
    public static final int REQUEST_PICK_FILE = 118;

    /** true - результат принят презентером */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data, OtherUserPublicFilesPresenter presenter) {
        if (presenter == null) return false;
        return presenter.onActivityResult(requestCode, resultCode, data);
    }
}
