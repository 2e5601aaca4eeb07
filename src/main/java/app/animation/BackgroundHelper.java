/*
 * Lets list rows set a view's background through ViewUtils, or clear it with null.
 */
package app.animation;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Background of a view in list rows (null removes it).
 */
public class BackgroundHelper {

    public static void setBackground(View view, Drawable drawable) {
        ViewUtils.setBackground(view, drawable);
    }
}
