package app.animation;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import app.element.ui.OtherUserPublicFilesPresenter;

/**
 * Hands a started screen's result to whoever waits for it: a file picked for upload to public
 * files (request 118) goes to the open folder's presenter.
 */
public class ActivityResultUtils {
    /** Request code of a file picked for upload to a public files folder. */
    public static final int REQUEST_PICK_FILE = 118;

    /**
     * Below Android 13 the read permission is asked first, and the picker then opens from
     * handlePermissionResult.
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

    /** True for the permission answer of a file pick; when granted, the picker opens. */
    public static boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults, Activity activity) {
        if (requestCode != REQUEST_PICK_FILE) return false;
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) pickFile(activity);
        return true;
    }

    /** True when the presenter took the result. */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data, OtherUserPublicFilesPresenter presenter) {
        if (presenter == null) return false;
        return presenter.onActivityResult(requestCode, resultCode, data);
    }
}
