package app.animation;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import app.element.ui.OtherUserPublicFilesPresenter;

/**
 * Передача результата запущенного экрана (onActivityResult) тому, кто его ждет: выбор файла для
 * загрузки в общие файлы (запрос 118) - презентеру открытой папки.
 */
public class ActivityResultUtils {
    /** запрос выбора файла для загрузки в папку общих файлов */
    public static final int REQUEST_PICK_FILE = 118;

    /**
     * Выбор файла для загрузки (результат - запрос 118); до Android 13 сначала спрашивается
     * разрешение на чтение файлов, и выбор открывается в handlePermissionResult.
     */
    public static void pickFile(Activity activity) {
        if ((Build.VERSION.SDK_INT < 33) && (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PICK_FILE);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, REQUEST_PICK_FILE);
        } catch (Exception e) {
            AppLog.warn("ARU", "no file picker: " + e.getMessage());
        }
    }

    /** true - ответ на запрос разрешения для выбора файла (получено - выбор открывается) */
    public static boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults, Activity activity) {
        if (requestCode != REQUEST_PICK_FILE) return false;
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) pickFile(activity);
        return true;
    }

    /** true - результат принят презентером */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data, OtherUserPublicFilesPresenter presenter) {
        if (presenter == null) return false;
        return presenter.onActivityResult(requestCode, resultCode, data);
    }
}
