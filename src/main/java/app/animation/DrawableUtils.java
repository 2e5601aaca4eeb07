package app.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

import appbase.ContextInstaller;

/**
 * Загрузка картинок: по id ресурса и по ключу вида "@drawable;слой1;слой2".
 * <br>Ключ: части через ";"; части с "$" - пометки (пропускаются), "@drawable" - тип ресурсов,
 * остальные - имена картинок, нарисованных друг на друге по центру. Суффикс "_scale=2.5f"
 * увеличивает слой во столько раз; "vmg_empty" - прозрачный слой размером с иконку; указания
 * размера и места после "*" и "_scaleXY=" не читаются.
 * <br>Здесь же размеры иконок и превью.
 */
public class DrawableUtils {

    private static final String EMPTY = "vmg_empty";
    private static final String SCALE = "_scale=";

    /** Размер в пикселях */
    public static class IconSize {
        public final int width;
        public final int height;

        public IconSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private static final HashMap<String, Bitmap> bitmapCache = new HashMap<>();

    private static Context context() {
        return ContextInstaller.getContext();
    }

    /** Плотность экрана, dpi */
    public static int getDensityDpi() {
        return context().getResources().getDisplayMetrics().densityDpi;
    }

    /** Масштаб шрифтов экрана (px в одном sp) */
    public static float getScaledDensity() {
        return context().getResources().getDisplayMetrics().scaledDensity;
    }

    // ---------- по id ресурса ----------

    /** Картинка ресурса; нет такого ресурса (или id 0) - null */
    public static Drawable getDrawable(int resId) {
        return getDrawable(null, resId);
    }

    public static Drawable getDrawable(Context ctx, int resId) {
        if (resId == 0) return null;
        if (ctx == null) ctx = context();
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

    /** Картинка ресурса (то же, что getDrawable; у .9.png - NinePatchDrawable) */
    public static Drawable getCompat(Context ctx, int resId) {
        return getDrawable(ctx, resId);
    }

    public static int getColor(Context ctx, int resId) {
        if (ctx == null) ctx = context();
        return ContextCompat.getColor(ctx, resId);
    }

    // ---------- по ключу ----------

    /**
     * Картинка по ключу (см. описание класса). Если ни одного слоя не нашлось - прозрачная
     * картинка размером с иконку.
     */
    public static Drawable fromKey(String key) {
        Context ctx = context();
        IconSize icon = getIconSize();
        ArrayList<Drawable> layers = new ArrayList<>();
        ArrayList<int[]> sizes = new ArrayList<>();
        if (key != null) {
            for (String part : key.split(";")) {
                part = part.trim();
                if (part.length() == 0 || part.startsWith("$") || part.startsWith("@")) continue;
                // Слой с указаниями "*scaleXY=..|..*ALIGN=.." и "_scaleXY=..|..": берется имя, слой - по центру
                if (part.indexOf('*') >= 0) part = part.substring(0, part.indexOf('*'));
                if (part.indexOf("_scaleXY=") >= 0) part = part.substring(0, part.indexOf("_scaleXY="));
                float scale = 1f;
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
                if (EMPTY.equals(part)) {
                    d = new ColorDrawable(Color.TRANSPARENT);
                    w = icon.width;
                    h = icon.height;
                } else {
                    d = findNamed(ctx, part);
                    if (d == null) {
                        AppLog.warn("DRAWABLE", "no drawable " + part + " in " + key);
                        continue;
                    }
                    w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : icon.width;
                    h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : icon.height;
                }
                layers.add(d);
                sizes.add(new int[]{Math.round(w * scale), Math.round(h * scale)});
            }
        }
        if (layers.isEmpty()) {
            return sized(new ColorDrawable(Color.TRANSPARENT), icon.width, icon.height);
        }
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
            int dx = (maxW - sizes.get(i)[0]) / 2;
            int dy = (maxH - sizes.get(i)[1]) / 2;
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

    /** Картинка ресурса по имени (drawable, затем mipmap) */
    private static Drawable findNamed(Context ctx, String name) {
        int id = ResourceLookup.findDrawableId(ctx, name);
        if (id <= 0) id = ResourceLookup.findResourceId(ctx, name, "mipmap");
        return id > 0 ? getDrawable(ctx, id) : null;
    }

    /** Картинка с заданным собственным размером */
    private static Drawable sized(final Drawable d, final int w, final int h) {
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
        wrap.setBounds(0, 0, w, h);
        return wrap;
    }

    /**
     * Картинка в Bitmap
     *
     * @param name     имя для кэша
     * @param useCache true - взять (и запомнить) готовый Bitmap с этим именем
     */
    public static Bitmap toBitmap(Drawable d, String name, boolean useCache) {
        if (useCache && name != null) {
            Bitmap cached = bitmapCache.get(name);
            if (cached != null) return cached;
        }
        IconSize icon = getIconSize();
        int w = d != null && d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : icon.width;
        int h = d != null && d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : icon.height;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (d != null) {
            Canvas canvas = new Canvas(bmp);
            d.setBounds(0, 0, w, h);
            d.draw(canvas);
        }
        if (useCache && name != null) bitmapCache.put(name, bmp);
        return bmp;
    }

    // ---------- размеры ----------

    /** Размер иконки элемента в списках: 48dp */
    public static IconSize getIconSize() {
        int px = ViewUtils.dpToPx(48f, context());
        return new IconSize(px, px);
    }

    /** Размер аватара в строках ленты - размер иконки */
    public static IconSize getAvatarSize() {
        return getIconSize();
    }

    /** Картинка по имени ресурса (или ключу, см. fromKey) */
    public static Drawable getDrawableByName(String name) {
        return fromKey(name);
    }

    /** Размер превью вложенной картинки: 100dp */
    public static IconSize getPreviewSize() {
        int px = ViewUtils.dpToPx(100f, context());
        return new IconSize(px, px);
    }

    /** Задать размер ImageView (в пикселях) */
    public static void setIconSize(ImageView view, int width, int height) {
        setViewSize(view, width, height);
    }

    public static void setImageSize(ImageView view, int width, int height) {
        setViewSize(view, width, height);
    }

    /** Задать размер view (в пикселях) */
    public static void setViewSize(View view, int width, int height) {
        if (view == null) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(width, height);
        } else {
            lp.width = width;
            lp.height = height;
        }
        view.setLayoutParams(lp);
    }

    // ---- members used by OtherUserActivity / OneElementActivity / ElementTabsController (CLUSTER-A) ----
    /** Картинка по спецификации слоёв (то же, что ключ fromKey) */
    public static Drawable fromSpec(String spec) {
        return fromKey(spec);
    }

    /** Единица экрана: размер иконки (ширина или высота) */
    public static float screenUnitWidth(Context ctx) {
        return getIconSize().width;
    }

    public static float screenUnitHeight(Context ctx) {
        return getIconSize().height;
    }

    /** Доля factor единицы экрана по ширине (horizontal) или высоте */
    public static float scaledSize(float factor, boolean horizontal) {
        IconSize s = getIconSize();
        return factor * (horizontal ? s.width : s.height);
    }

    /** Размер значка: доля factor иконки по ширине (horizontal) или высоте (то же, что scaledSize) */
    public static float iconSize(float factor, boolean horizontal) {
        return scaledSize(factor, horizontal);
    }

    /** Картинка по ссылке "@drawable;имя;..." (то же, что fromKey) */
    public static Drawable fromRef(String ref) {
        return fromKey(ref);
    }

    public static Drawable loadDrawableByName(String key) {
        return fromKey(key);
    }

    public static Drawable load(String key) {
        return fromKey(key);
    }

    /** Девятиэлементная картинка ресурса (null - нет такой) */
    public static Drawable getNinePatch(Context ctx, int resId) {
        return getDrawable(ctx, resId);
    }

    /** Размер экрана в пикселях */
    public static IconSize getScreenSize() {
        android.util.DisplayMetrics dm = (context() != null ? context().getResources()
                : android.content.res.Resources.getSystem()).getDisplayMetrics();
        return new IconSize(dm.widthPixels, dm.heightPixels);
    }

    public static IconSize getScreenMetrics() {
        return getScreenSize();
    }
}
