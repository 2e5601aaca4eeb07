package helpers;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

import common.ImagePickerUtils;

/**
 * An image from the camera or gallery (see ImagePickerUtils.extractImages).
 */
public class ImagePicker {

    /** @return the number of images, below 0 when there is none */
    public static int resolveResult(Activity activity, Map<Object, String> out, Intent data, boolean camera,
                                    int cameraRequestCode) {
        return ImagePickerUtils.extractImages(activity, out, data, camera, cameraRequestCode);
    }
}
