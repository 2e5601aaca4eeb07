/*
 * Chooses an element's list icon: a null element gets the fixed empty drawable, otherwise its
 * loaded photo, else AvatarLoader's placeholder.
 */
package app.model;

import android.graphics.drawable.Drawable;

import app.animation.DrawableUtils;
import model.Element;

/**
 * Element icons in lists: the element's picture at its address, until then a placeholder with the
 * name's first letter (round for users, square for other elements).
 */
public class IconFactory {

    /**
     * @param el         null gives an empty icon
     * @param overlapped icon with a border (over the row's background)
     */
    public static Drawable getIcon(Element el, boolean overlapped) {
        if (el == null) {
            // The empty drawable is looked up by its resource reference string, so no letter
            // placeholder is drawn for a missing element.
            return DrawableUtils.getDrawable("@drawable;vmg_empty");
        }
        Drawable d = AvatarLoader.loadUrl(el.getPhotoUrl());
        return d != null ? d : AvatarLoader.placeholderFor(el, overlapped);
    }
}
