package helpers;

import android.content.Context;
import android.text.method.MovementMethod;

import app.animation.LinkMovementFactory;

/**
 * Links in a text open on a tap (see LinkMovementFactory).
 */
public class LinkMovementHelper {

    public static MovementMethod create(Context context) {
        return LinkMovementFactory.create(context);
    }
}
