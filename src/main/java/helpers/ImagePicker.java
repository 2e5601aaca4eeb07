package helpers;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

import common.ImagePickerUtils;

/**
 * Изображение, полученное от камеры или галереи (см. ImagePickerUtils.extractImages).
 */
public class ImagePicker {

    /** @return число изображений, меньше 0 - изображения нет */
    public static int resolveResult(Activity activity, Map<Object, String> out, Intent data, boolean camera,
                                    int cameraRequestCode) {
        return ImagePickerUtils.extractImages(activity, out, data, camera, cameraRequestCode);
    }
}
