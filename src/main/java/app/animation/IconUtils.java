package app.animation;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import appbase.ContextInstaller;

/**
 * Иконка (аватар) по адресу картинки: из кэша, иначе скачивается в фоне (см. ImageAttachmentUtils).
 */
public class IconUtils {

    /** @return иконка или null, пока картинки нет на устройстве */
    public static Drawable loadIcon(String url) {
        Bitmap bmp = ImageAttachmentUtils.loadBitmap(null, url);
        return bmp != null ? new BitmapDrawable(ContextInstaller.getContext().getResources(), bmp) : null;
    }
}
