package app.animation;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Фон view: одна точка, через которую экраны ставят фон (null - убрать фон).
 */
public class ViewUtils2 {

    public static void setBackground(View view, Drawable drawable) {
        if (view == null) return;
        view.setBackground(drawable);
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        setBackground(view, drawable);
    }

    /** Поле ввода: шрифт по настройкам, без подсказок клавиатуры; keyListener - обработчик клавиш (null - нет) */
    public static void configureEditText(android.widget.EditText edit, View.OnKeyListener keyListener) {
        if (edit == null) return;
        ViewUtils.adjustText(edit);
        edit.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (keyListener != null) edit.setOnKeyListener(keyListener);
    }

    public static void setNinePatchBackground(View view, android.graphics.drawable.NinePatchDrawable drawable) {
        setBackground(view, drawable);
    }
}
