/*
 * Resolves pictures from resource ids or from text keys that name layered resources, and gives
 * pixel sizes for icons, previews and the screen from the current display metrics. fromKey does
 * the main work: it parses the key into layers with sizes, looks each name up as a drawable and
 * then as a mipmap, and stacks the layers centred in a LayerDrawable. sized sets the size that
 * LayerDrawable reports. Most named getters are plain aliases of fromKey or getDrawable. The
 * context comes from ContextInstaller, so it must be set before use, except in getScreenSize,
 * which falls back to system resources.
 */
package app.animation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

import appbase.ContextInstaller;

/**
 * Loads pictures by resource id and by a key like "@drawable;layer1;layer2".
 * <br>Key parts are split by ";": parts with "$" are notes (skipped), "@drawable" is the resource
 * type, the rest are picture names drawn centred on each other. A "_scale=2.5f" suffix scales the
 * layer by that much; "vmg_empty" is a transparent icon-sized layer; size and place hints after
 * "*" and "_scaleXY=" are not read.
 * <br>Icon and preview sizes are here too.
 */
public class DrawableUtils {

    private static final String EMPTY = "vmg_empty";
    /**
     * The marker inside a key part; the text after it is the scale factor.
     */
    private static final String SCALE = "_scale=";

    /** in pixels */
    public static class IconSize {
        public final int width;
        public final int height;

        public IconSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Holds the Bitmaps made by toBitmap, keyed only by the caller's name.
     */
    private static final HashMap<String, Bitmap> bitmapCache = new HashMap<>();

    private static Context context() {
        return ContextInstaller.getContext();
    }

    public static int getDensityDpi() {
        return context().getResources().getDisplayMetrics().densityDpi;
    }

    /** px in one sp */
    public static float getScaledDensity() {
        return context().getResources().getDisplayMetrics().scaledDensity;
    }

    // ── By resource id ──────────────────────────────────────────────────

    /** Null when there is no such resource (or the id is 0). */
    public static Drawable getDrawable(int resId) {
        return getDrawable(null, resId);
    }

    public static Drawable getDrawable(Context ctx, int resId) {
        // Id 0 is never a valid resource, so it gives null with no lookup and no log.
        if (resId == 0) return null;
        if (ctx == null) ctx = context();
        // Any failure, including an unknown id, is logged with the id and turned into null, so
        // callers check for null instead of catching.
        try {
            return ContextCompat.getDrawable(ctx, resId);
        } catch (Exception e) {
            AppLog.warn("DRAWABLE", "no drawable id=" + resId);
            return null;
        }
    }

    public static Drawable loadDrawable(Context ctx, int resId) {
        return getDrawable(ctx, resId);
    }

    /** Same as getDrawable (a NinePatchDrawable for a .9.png). */
    public static Drawable getCompat(Context ctx, int resId) {
        return getDrawable(ctx, resId);
    }

    public static int getColor(Context ctx, int resId) {
        if (ctx == null) ctx = context();
        // Unlike getDrawable, a bad id is not caught here and the exception reaches the caller.
        return ContextCompat.getColor(ctx, resId);
    }

    // ── By key ──────────────────────────────────────────────────────────

    /**
     * See the class comment for the key. When no layer is found, gives a transparent icon-sized
     * picture.
     */
    public static Drawable fromKey(String key) {
        Context ctx = context();
        IconSize icon = getIconSize();
        ArrayList<Drawable> layers = new ArrayList<>();
        ArrayList<int[]> sizes = new ArrayList<>();
        // A null key skips parsing and ends in the transparent icon-sized result.
        if (key != null) {
            for (String part : key.split(";")) {
                part = part.trim();
                // "@..." parts mark the resource type and "$..." parts are notes, so neither
                // becomes a layer.
                if (part.length() == 0 || part.startsWith("$") || part.startsWith("@")) continue;
                // with "*scaleXY=..|..*ALIGN=.." or "_scaleXY=..|.." hints only the name is taken, centred
                if (part.indexOf('*') >= 0) part = part.substring(0, part.indexOf('*'));
                // This runs after the '*' cut, so in "ic_a*x_scale=2" everything from '*' is
                // already gone, the scale included.
                if (part.indexOf("_scaleXY=") >= 0) part = part.substring(0, part.indexOf("_scaleXY="));
                float scale = 1f;
                // For "ic_star_scale=2.5f" the name becomes "ic_star" and the scale 2.5. The
                // trailing f is optional, and an unreadable factor falls back to 1.
                int s = part.indexOf(SCALE);
                if (s >= 0) {
                    String v = part.substring(s + SCALE.length());
                    if (v.endsWith("f")) v = v.substring(0, v.length() - 1);
                    try {
                        scale = Float.parseFloat(v);
                    } catch (NumberFormatException e) {
                        scale = 1f;
                    }
                    part = part.substring(0, s);
                }
                Drawable d;
                int w, h;
                // A transparent layer of icon size, so a key can set a minimum size for the stack.
                if (EMPTY.equals(part)) {
                    d = new ColorDrawable(Color.TRANSPARENT);
                    w = icon.width;
                    h = icon.height;
                } else {
                    d = findNamed(ctx, part);
                    if (d == null) {
                        AppLog.warn("DRAWABLE", "no drawable " + part + " in " + key);
                        // A missing name is logged and skipped; the other layers still draw.
                        continue;
                    }
                    // A drawable with no intrinsic size, such as a plain colour, takes the icon
                    // size.
                    w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : icon.width;
                    h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : icon.height;
                }
                layers.add(d);
                // Rounded after scaling: a 96 px layer at scale 2.5 becomes 240 px.
                sizes.add(new int[]{Math.round(w * scale), Math.round(h * scale)});
            }
        }
        if (layers.isEmpty()) {
            return sized(new ColorDrawable(Color.TRANSPARENT), icon.width, icon.height);
        }
        // One layer needs no centring; it only gets its scaled size.
        if (layers.size() == 1) {
            return sized(layers.get(0), sizes.get(0)[0], sizes.get(0)[1]);
        }
        int maxW = 0, maxH = 0;
        for (int[] sz : sizes) {
            maxW = Math.max(maxW, sz[0]);
            maxH = Math.max(maxH, sz[1]);
        }
        Drawable[] arr = new Drawable[layers.size()];
        for (int i = 0; i < arr.length; i++) {
            // Each smaller layer is inset by half the gap on each side to centre it: with layers
            // of 96 and 240 px, the 96 px one gets 72 px on every side. An odd gap rounds down, so
            // that layer is drawn one pixel larger.
            int dx = (maxW - sizes.get(i)[0]) / 2;
            int dy = (maxH - sizes.get(i)[1]) / 2;
            // Wrapping with sized gives every child of the LayerDrawable the same reported size.
            arr[i] = sized(new InsetDrawable(layers.get(i), dx, dy, dx, dy), maxW, maxH);
        }
        return sized(new LayerDrawable(arr), maxW, maxH);
    }

    public static Drawable getDrawable(String key) {
        return fromKey(key);
    }

    public static Drawable fromId(String key) {
        return fromKey(key);
    }

    public static Drawable findDrawable(String key) {
        return fromKey(key);
    }

    public static Drawable loadDrawable(String key) {
        return fromKey(key);
    }

    public static Drawable loadNamed(String key) {
        return fromKey(key);
    }

    /** drawable first, then mipmap */
    private static Drawable findNamed(Context ctx, String name) {
        int id = ResourceLookup.findDrawableId(ctx, name);
        if (id <= 0) id = ResourceLookup.findResourceId(ctx, name, "mipmap");
        // A lookup result at or below 0 means not found.
        return id > 0 ? getDrawable(ctx, id) : null;
    }

    /** d with the given intrinsic size */
    private static Drawable sized(final Drawable d, final int w, final int h) {
        // The anonymous subclass reports w and h as the intrinsic size whatever d's own size is,
        // so ImageViews and toBitmap size the picture as the key asked.
        LayerDrawable wrap = new LayerDrawable(new Drawable[]{d}) {
            @Override
            public int getIntrinsicWidth() {
                return w;
            }

            @Override
            public int getIntrinsicHeight() {
                return h;
            }
        };
        // Bounds are set as well, so drawing it before any layout uses the same size.
        wrap.setBounds(0, 0, w, h);
        return wrap;
    }

    /**
     * @param name     cache name
     * @param useCache true - take (and keep) the ready Bitmap of this name
     */
    public static Bitmap toBitmap(Drawable d, String name, boolean useCache) {
        // The cache is keyed by name only: a second call with the same name returns the first
        // Bitmap even for a different Drawable.
        if (useCache && name != null) {
            Bitmap cached = bitmapCache.get(name);
            if (cached != null) return cached;
        }
        IconSize icon = getIconSize();
        // A null or sizeless Drawable gives an icon-sized bitmap; with null the bitmap stays fully
        // transparent.
        int w = d != null && d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : icon.width;
        int h = d != null && d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : icon.height;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (d != null) {
            Canvas canvas = new Canvas(bmp);
            // This also changes the bounds of the caller's Drawable.
            d.setBounds(0, 0, w, h);
            d.draw(canvas);
        }
        if (useCache && name != null) bitmapCache.put(name, bmp);
        return bmp;
    }

    // ── Sizes ───────────────────────────────────────────────────────────

    /** An element icon in lists: 48dp. */
    public static IconSize getIconSize() {
        // Computed on every call from the current display metrics.
        int px = ViewUtils.dpToPx(48f, context());
        return new IconSize(px, px);
    }

    /** An avatar in feed rows: the icon size. */
    public static IconSize getAvatarSize() {
        return getIconSize();
    }

    /** By resource name or key (see fromKey). */
    public static Drawable getDrawableByName(String name) {
        return fromKey(name);
    }

    /** An attached picture's preview: 100dp. */
    public static IconSize getPreviewSize() {
        int px = ViewUtils.dpToPx(100f, context());
        return new IconSize(px, px);
    }

    /** in pixels */
    public static void setIconSize(ImageView view, int width, int height) {
        setViewSize(view, width, height);
    }

    public static void setImageSize(ImageView view, int width, int height) {
        setViewSize(view, width, height);
    }

    /** in pixels */
    public static void setViewSize(View view, int width, int height) {
        if (view == null) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A view not yet in a layout has no params, so plain ViewGroup.LayoutParams with the size
        // are made.
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(width, height);
        } else {
            lp.width = width;
            lp.height = height;
        }
        // Called in both cases, so the changed size is applied and the view is laid out again.
        view.setLayoutParams(lp);
    }

    // ── Screen units ────────────────────────────────────────────────────
    /** A layer spec is a fromKey key. */
    public static Drawable fromSpec(String spec) {
        return fromKey(spec);
    }

    /** The screen unit is the icon size (width or height). */
    public static float screenUnitWidth(Context ctx) {
        // ctx is not read; the unit is the icon width from the shared context.
        return getIconSize().width;
    }

    public static float screenUnitHeight(Context ctx) {
        return getIconSize().height;
    }

    /** factor of the screen unit's width (horizontal) or height */
    public static float scaledSize(float factor, boolean horizontal) {
        IconSize s = getIconSize();
        // For example, factor 0.5 with horizontal true gives half the icon width in pixels.
        return factor * (horizontal ? s.width : s.height);
    }

    /** Same as scaledSize. */
    public static float iconSize(float factor, boolean horizontal) {
        return scaledSize(factor, horizontal);
    }

    /** A "@drawable;name;..." reference, as fromKey. */
    public static Drawable fromRef(String ref) {
        return fromKey(ref);
    }

    public static Drawable loadDrawableByName(String key) {
        return fromKey(key);
    }

    public static Drawable load(String key) {
        return fromKey(key);
    }

    /** A nine-patch resource (null - none). */
    public static Drawable getNinePatch(Context ctx, int resId) {
        return getDrawable(ctx, resId);
    }

    /** in pixels */
    public static IconSize getScreenSize() {
        // Falls back to system resources when no context is set, so the screen size is available
        // even then.
        DisplayMetrics dm = (context() != null ? context().getResources()
                : Resources.getSystem()).getDisplayMetrics();
        return new IconSize(dm.widthPixels, dm.heightPixels);
    }

    public static IconSize getScreenMetrics() {
        return getScreenSize();
    }
}
