/*
 * Gives users and elements a list-sized drawable. loadUrl asks IconUtils for the picture at the
 * photo address and returns null without one. The user methods (loadAvatar, load, loadUserAvatar)
 * and placeholderFor then fall back to placeholder. placeholder draws a bitmap with the name's
 * white initial on a colour chosen from the name's hash. It keeps each result in a static map, so
 * rows with the same letter, shape, border and colour share one drawable. placeholder is
 * synchronized because the map is not thread-safe.
 */
package app.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

import app.animation.DrawableUtils;
import app.animation.IconUtils;
import appbase.ContextInstaller;
import model.BizonUser;
import model.Element;
import model.UserElement;

/**
 * Users' avatars: the picture at the avatar's address (if already on the device), else a
 * placeholder, a coloured circle with the name's first letter. Placeholders are cached.
 */
public class AvatarLoader {

    /** Placeholder colours; picked by name, so a name always gets the same one. */
    private static final int[] COLORS = {
            0xFF5C6BC0, 0xFF26A69A, 0xFFEF5350, 0xFFAB47BC, 0xFF42A5F5, 0xFFFFA726, 0xFF8D6E63, 0xFF66BB6A
    };

    /**
     * The map is only read and written inside the synchronized placeholder. The key holds the
     * colour as well as the letter, because "Anna" and "Alex" share "A" but can hash to different
     * colours.
     */
    private static final HashMap<String, Drawable> placeholders = new HashMap<>();

    /** The picture at url; null without an address or before the picture is loaded. */
    public static Drawable loadUrl(String url) {
        // An empty or missing address returns null at once, so callers go straight to the
        // placeholder without asking IconUtils.
        if (url == null || url.length() == 0) return null;
        return IconUtils.loadIcon(url);
    }

    /**
     * @param overlapped avatar with a white border (over the row's background)
     */
    public static Drawable loadAvatar(BizonUser user, boolean overlapped) {
        return loadUserAvatar(user, overlapped);
    }

    /** Avatar of a forwarded message's author. */
    public static Drawable load(ChatUser user, boolean overlapped) {
        return loadUserAvatar(user, overlapped);
    }

    public static Drawable loadUserAvatar(UserElement user, boolean overlapped) {
        // A null user still gets a round placeholder; the blank name makes its letter "?".
        if (user == null) return placeholder("", true, overlapped);
        Drawable d = loadUrl(user.getPhotoUrl());
        // Users always get the round shape (rounded = true), whether the user has a photo address
        // or not.
        return d != null ? d : placeholder(user.getName(), true, overlapped);
    }

    /**
     * Icon-sized placeholder: a circle (or rounded square) with the name's first letter.
     */
    public static synchronized Drawable placeholder(String name, boolean rounded, boolean overlapped) {
        // The name is trimmed before taking the letter, so "  bob" gives "B". A null or
        // whitespace-only name gives "?".
        String letter = (name != null && name.trim().length() > 0)
                ? name.trim().substring(0, 1).toUpperCase() : "?";
        String key = letter + "|" + rounded + "|" + overlapped + "|" + colorOf(name);
        Drawable cached = placeholders.get(key);
        if (cached != null) return cached;

        // The square's side comes from the icon width, so the placeholder matches loaded icons in
        // size.
        int size = DrawableUtils.getIconSize().width;
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, size, size);
        // With a border, a full-size white shape is drawn first. The rect is then inset by size/24
        // on every side, and the coloured shape drawn over it leaves a white ring. For size 96 the
        // border is 4, so the coloured shape is 88 across.
        if (overlapped) {
            paint.setColor(Color.WHITE);
            drawShape(canvas, rect, rounded, paint);
            float border = size / 24f;
            rect.inset(border, border);
        }
        paint.setColor(colorOf(name));
        drawShape(canvas, rect, rounded, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.45f);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative and descent positive, so subtracting half their sum lowers the
        // baseline until the glyph's box is centred on the rect's centre.
        float y = rect.centerY() - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(letter, rect.centerX(), y, paint);

        // The bitmap is wrapped with the app's Resources, so the drawable takes the display
        // density from them.
        Drawable d = new BitmapDrawable(ContextInstaller.getContext().getResources(), bmp);
        placeholders.put(key, d);
        return d;
    }

    private static void drawShape(Canvas canvas, RectF rect, boolean rounded, Paint paint) {
        if (rounded) {
            canvas.drawOval(rect, paint);
        } else {
            // The corner radius is a sixth of the width: a 96 px square gets 16 px corners.
            float r = rect.width() / 6f;
            canvas.drawRoundRect(rect, r, r, paint);
        }
    }

    private static int colorOf(String name) {
        // The name is trimmed as for the letter, so " Bob" and "Bob" get the same colour.
        int h = (name != null) ? name.trim().hashCode() : 0;
        // Masking the sign bit keeps the index non-negative, because a negative hash % 8 would be
        // negative in Java.
        return COLORS[(h & 0x7FFFFFFF) % COLORS.length];
    }

    /** Placeholder by the element's name: round for a user, square for others. */
    public static Drawable placeholderFor(Element el, boolean overlapped) {
        // Only TYPE_USER elements get a circle. A null element gets a square "?" placeholder.
        boolean user = el != null && el.getType() == Element.TYPE_USER;
        return placeholder(el != null ? el.getName() : "", user, overlapped);
    }
}
