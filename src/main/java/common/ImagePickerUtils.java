/*
 * Turns an activity result from the camera or the gallery into one picture entry: a Uri key mapped
 * to a file path or display name. Camera results come from the file CameraUtils made for the
 * request code; gallery results come from the intent's data Uri.
 */
package common;

import android.app.Activity;
import android.database.Cursor;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.Map;

import ru.talvovan.app_288000054413.utils.CameraUtils;

/**
 * A picture from the camera or the gallery (onActivityResult): its address and file name.
 */
public class ImagePickerUtils {

    /**
     * Puts the picture's address and its file's path (name) into out.
     *
     * @param camera            a camera result: the file CameraUtils.createImageFile(cameraRequestCode) made
     * @return the number of pictures (1), -1 for none
     */
    public static int extractImages(Activity activity, Map<Object, String> out, Intent data, boolean camera,
                                    int cameraRequestCode) {
        if (camera) {
            File file = CameraUtils.getImageFile(cameraRequestCode);
            // A missing or zero-length file means the camera saved nothing, so out stays
            // unchanged.
            if (file == null || file.length() == 0) return -1;
            out.put(Uri.fromFile(file), file.getAbsolutePath());
            return 1;
        }
        Uri uri = data != null ? data.getData() : null;
        if (uri == null) return -1;
        // file: Uris give a real path; other Uris only the provider's display name.
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : displayName(activity, uri);
        // Falls back to the Uri text when no name is known.
        out.put(uri, path != null ? path : uri.toString());
        return 1;
    }

    /** The picked file's shown name (with its extension), null when the provider gives none. */
    public static String displayName(Activity activity, Uri uri) {
        // try-with-resources closes the cursor; any provider error returns null instead of
        // throwing.
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
