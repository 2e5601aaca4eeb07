package app.animation;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * Способ перемещения для текстов со ссылками: нажатие по ссылке открывает ее.
 */
public class LinkMovementFactory {

    public static MovementMethod create(Context context) {
        return LinkMovementMethod.getInstance();
    }
}
