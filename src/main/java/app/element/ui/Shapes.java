/*
 * Builds a solid-colour rectangle drawable whose corner radius is far larger than typical view
 * sizes, so the short ends come out fully round.
 */
package app.element.ui;

import android.graphics.drawable.GradientDrawable;

/** Simple background shapes for counters and buttons. */
public class Shapes {

    public static class RoundedRect extends GradientDrawable {
        public RoundedRect(int color) {
            setShape(GradientDrawable.RECTANGLE);
            setCornerRadius(1000f);
            setColor(color);
        }
    }
}
