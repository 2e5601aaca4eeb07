package helpers;

import android.content.Context;
import android.text.method.MovementMethod;

import app.animation.LinkMovementFactory;

/**
 * Ссылки в тексте открываются нажатием (см. LinkMovementFactory).
 */
public class LinkMovementHelper {

    public static MovementMethod create(Context context) {
        return LinkMovementFactory.create(context);
    }
}
