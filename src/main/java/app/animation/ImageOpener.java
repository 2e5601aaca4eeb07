package app.animation;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Просмотр картинки-вложения во весь экран (диалог; нажатие закрывает).
 */
public class ImageOpener {

    /**
     * @param key       ключ или адрес картинки (см. ImageAttachmentUtils)
     * @param activity  экран
     * @param title     заголовок окна, null - без заголовка
     * @param maxWidth  наибольшая ширина, px (-1 - по экрану)
     * @param maxHeight наибольшая высота, px (-1 - по экрану)
     * @param download  true - скачать картинку, если ее еще нет на устройстве
     */
    public static void open(String key, Activity activity, String title, int maxWidth, int maxHeight, boolean download) {
        if (activity == null || activity.isFinishing()) return;
        Bitmap bmp = download ? ImageAttachmentUtils.loadBitmap(activity, key) : ImageAttachmentUtils.loadCached(activity, key);
        if (bmp == null) {
            Toast.makeText(activity, "Изображение недоступно", Toast.LENGTH_SHORT).show();
            return;
        }
        final Dialog dialog = new Dialog(activity);
        if (title == null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            dialog.setTitle(title);
        }
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        if (maxWidth > 0) image.setMaxWidth(maxWidth);
        if (maxHeight > 0) image.setMaxHeight(maxHeight);
        image.setImageBitmap(bmp);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        dialog.show();
    }
}
