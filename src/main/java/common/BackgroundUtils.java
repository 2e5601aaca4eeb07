/*
 * Delegates to ViewUtils.setBackground unchanged, as one entry point for dialog code.
 */
package common;

import android.graphics.drawable.Drawable;
import android.view.View;

import app.animation.ViewUtils;

/**
 * Background of dialog parts and form fields (null removes it).
 */
public class BackgroundUtils {

    public static void setBackground(View view, Drawable drawable) {
        ViewUtils.setBackground(view, drawable);
    }
}
