package app.animation;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Фон view в строках списков (null - убрать фон).
 */
public class BackgroundHelper {

    public static void setBackground(View view, Drawable drawable) {
        ViewUtils2.setBackground(view, drawable);
    }
}
