package common;

import android.graphics.drawable.Drawable;
import android.view.View;

import app.animation.ViewUtils2;

/**
 * Фон view для частей диалогов и полей форм (null - убрать фон).
 */
public class BackgroundUtils {

    public static void setBackground(View view, Drawable drawable) {
        ViewUtils2.setBackground(view, drawable);
    }
}
