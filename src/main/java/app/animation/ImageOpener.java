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

    /** Ссылка из текста: картинка сервера - просмотр, прочее - во внешнем приложении */
    private static void openLink(String url, Activity activity) {
        if (url == null) return;
        if (AnalyticsNames.isExcluded(url) && url.matches("(?i).*\\.(png|jpe?g|gif|bmp|webp)$")) {
            open(url, activity, (String) null, -1, -1, true);
            return;
        }
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url));
        ru.talvovan.app_288000054413.BaseActivity.startActivitySafe(activity, intent, "link:" + url);
    }

    /** Меню ссылки (долгое касание): открыть или скопировать адрес */
    public static void openWithMenu(final String url, final Activity activity, final View anchor, final int x, final int y) {
        if (url == null || activity == null) return;
        java.util.ArrayList<ContextMenu.ContextMenuItem> items = new java.util.ArrayList<>();
        items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", "Открыть ссылку", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(url, activity);
            }
        }));
        items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", "Копировать ссылку", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.content.ClipboardManager cm = (android.content.ClipboardManager)
                        activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(android.content.ClipData.newPlainText("url", url));
            }
        }));
        android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        ContextMenu.show(items, activity, anchor, x, y, dm.widthPixels, dm.heightPixels / 2, false);
    }

    /**
     * @param key       ключ или адрес картинки (см. ImageAttachmentUtils)
     * @param activity  экран
     * @param title     заголовок окна, null - без заголовка; view - ссылка, которой коснулись в тексте (openLink)
     * @param maxWidth  наибольшая ширина, px (-1 - по экрану)
     * @param maxHeight наибольшая высота, px (-1 - по экрану)
     * @param download  true - скачать картинку, если ее еще нет на устройстве
     */
    public static void open(String key, Activity activity, Object title, int maxWidth, int maxHeight, boolean download) {
        if (activity == null || activity.isFinishing()) return;
        if (title instanceof View) {
            openLink(key, activity);
            return;
        }
        Bitmap bmp = download ? ImageAttachmentUtils.loadBitmap(activity, key) : ImageAttachmentUtils.loadCached(activity, key);
        if (bmp == null) {
            Toast.makeText(activity, "Изображение недоступно", Toast.LENGTH_SHORT).show();
            return;
        }
        final Dialog dialog = new Dialog(activity);
        if (title == null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            dialog.setTitle((String) title);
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
