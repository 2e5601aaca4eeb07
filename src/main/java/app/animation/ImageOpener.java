/*
 * Shows pictures full screen in a black dialog that closes on tap, and handles links touched in
 * text. An image address that AnalyticsNames.isExcluded accepts opens in the same viewer; any
 * other link goes to an outside app through ACTION_VIEW, and a long press offers to open or copy
 * it. open picks loadBitmap or loadCached by its download flag, so a picture not yet on the device
 * shows a "not available" Toast while the download may start in the background.
 */
package app.animation;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.talvovan.app_288000054413.BaseActivity;

/**
 * Shows an attached picture full screen (a dialog; a tap closes it).
 */
public class ImageOpener {

    /** A link from a text: a server picture opens here, anything else in an outside app. */
    private static void openLink(String url, Activity activity) {
        if (url == null) return;
        // The extension check ignores case and must end the address: a path ending in .JPG
        // matches, one ending in .jpg?x=1 does not.
        if (AnalyticsNames.isExcluded(url) && url.matches("(?i).*\\.(png|jpe?g|gif|bmp|webp)$")) {
            // Opens fitted to the screen, with no title, downloading the picture if needed.
            open(url, activity, (String) null, -1, -1, true);
            return;
        }
        // Any other link goes to whatever app handles ACTION_VIEW for the address.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        BaseActivity.startActivitySafe(activity, intent, "link:" + url);
    }

    /** Link menu (long press): open or copy the address. */
    public static void openWithMenu(final String url, final Activity activity, final View anchor, final int x, final int y) {
        if (url == null || activity == null) return;
        ArrayList<ContextMenu.ContextMenuItem> items = new ArrayList<>();
        items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", "Открыть ссылку", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(url, activity);
            }
        }));
        items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", "Копировать ссылку", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager)
                        activity.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("url", url));
            }
        }));
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The menu may be as wide as the screen and as tall as half of it.
        ContextMenu.show(items, activity, anchor, x, y, dm.widthPixels, dm.heightPixels / 2, false);
    }

    /**
     * @param key       the picture's key or address (see ImageAttachmentUtils)
     * @param title     window title, null for none; a View means a link touched in a text (openLink)
     * @param maxWidth  px, -1 to fit the screen
     * @param maxHeight px, -1 to fit the screen
     * @param download  true to download the picture if the device lacks it
     */
    public static void open(String key, Activity activity, Object title, int maxWidth, int maxHeight, boolean download) {
        if (activity == null || activity.isFinishing()) return;
        // A View passed as title marks a touched link, so key is treated as an address, not a
        // picture key.
        if (title instanceof View) {
            openLink(key, activity);
            return;
        }
        // With download true, an http(s) picture not yet on the device starts downloading and this
        // still returns null, so the user sees the Toast and can open it again once it has loaded.
        Bitmap bmp = download ? ImageAttachmentUtils.loadBitmap(activity, key) : ImageAttachmentUtils.loadCached(activity, key);
        if (bmp == null) {
            Toast.makeText(activity, "Изображение недоступно", Toast.LENGTH_SHORT).show();
            return;
        }
        final Dialog dialog = new Dialog(activity);
        if (title == null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            // title must be null, a String or a View here; any other type throws
            // ClassCastException.
            dialog.setTitle((String) title);
        }
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        // Values of 0 or -1 leave the ImageView unbounded, so it fills the screen.
        if (maxWidth > 0) image.setMaxWidth(maxWidth);
        if (maxHeight > 0) image.setMaxHeight(maxHeight);
        image.setImageBitmap(bmp);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // MATCH_PARENT together with FIT_CENTER scales the picture to fit inside the screen and
        // keeps its proportions.
        dialog.setContentView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // getWindow can return null, so the black background is set only when a window exists.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        dialog.show();
    }
}
