package app.animation;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

/**
 * The one place screens set a view's background through (null removes it).
 */
public class ViewUtils2 {

    public static void setBackground(View view, Drawable drawable) {
        if (view == null) return;
        view.setBackground(drawable);
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        setBackground(view, drawable);
    }

    /** Input field: font from the settings, no keyboard suggestions; keyListener may be null. */
    public static void configureEditText(EditText edit, View.OnKeyListener keyListener) {
        if (edit == null) return;
        ViewUtils.adjustText(edit);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (keyListener != null) edit.setOnKeyListener(keyListener);
    }

    public static void setNinePatchBackground(View view, NinePatchDrawable drawable) {
        setBackground(view, drawable);
    }
}
