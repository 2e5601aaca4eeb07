/*
 * Replaces link tap handling on a TextView with a listener call. A press records its start time,
 * and the release reports the touch point, the text and whether the hold reached the long-press
 * timeout. Because both events are consumed, the base class never opens a link itself. Other
 * actions such as moves still go to the base class, and so does the release when the listener is
 * null.
 */
package app.animation;

import android.app.Activity;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Touches on text with links: the finger's release goes to the listener with the touch point;
 * success is true for a touch longer than a long press. The listener opens the link.
 */
public class LinkMovement extends LinkMovementMethod {

    /** Touch point on screen (raw) and in the view, and the text under it. */
    public static class LinkTouch {
        public TextView view;
        public Spannable text;
        public float x, y, rawX, rawY;
    }

    public interface LinkClickListener {
        void onLinkTouch(LinkTouch linkTouch, boolean success);
    }

    private final LinkClickListener listener;
    private long downTime;

    private LinkMovement(LinkClickListener listener) {
        this.listener = listener;
    }

    public static MovementMethod create(Activity activity, LinkClickListener listener) {
        // Each call makes a new instance, so downTime belongs to one method object only.
        return new LinkMovement(listener);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downTime = event.getEventTime();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            LinkTouch touch = new LinkTouch();
            touch.view = widget;
            touch.text = buffer;
            touch.x = event.getX();
            touch.y = event.getY();
            touch.rawX = event.getRawX();
            touch.rawY = event.getRawY();
            // With a 500 ms timeout, a 620 ms hold reports true and a 200 ms tap reports false.
            listener.onLinkTouch(touch, event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout());
            return true;
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
