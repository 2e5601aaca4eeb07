/*
 * Wraps a picture from ImageAttachmentUtils.loadBitmap in a drawable built with the application's
 * resources; while an http(s) picture is still downloading in the background it returns null.
 */
package app.animation;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import appbase.ContextInstaller;

/**
 * An icon (avatar) from a picture address: from the cache, else downloaded in the background
 * (see ImageAttachmentUtils).
 */
public class IconUtils {

    /** @return the icon, or null while the picture is not on the device */
    public static Drawable loadIcon(String url) {
        Bitmap bmp = ImageAttachmentUtils.loadBitmap(null, url);
        return bmp != null ? new BitmapDrawable(ContextInstaller.getContext().getResources(), bmp) : null;
    }
}
