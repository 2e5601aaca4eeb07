/*
 * Builds a movement method that, on release, finds the link under the finger and hands it to
 * openElementLink. A link that method accepts is consumed; any other touch or link goes to the
 * base LinkMovementMethod as usual. openElementLink starts ElementLookupTask with the whole link
 * as a query value.
 */
package app.animation;

import android.content.Context;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import ru.talvovan.app_288000054413.BaseActivity;
import util.Utils;

/**
 * Movement method for texts with links: a tap opens the link; a link to an element (server address + "/id/"
 * + number or name) opens the element's page through ElementLookupTask.
 */
public class LinkMovementFactory {

    public static final String ELEMENT_LINK_PATH = "/id/";

    public static MovementMethod create(final Context context) {
        return new LinkMovementMethod() {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                Layout layout = widget.getLayout();
                if ((event.getAction() == MotionEvent.ACTION_UP) && (layout != null)) {
                    // Turns the touch into layout coordinates: x 120 with left padding 20 and no
                    // scroll gives 100.
                    int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
                    int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
                    int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
                    // This finds the spans touching that offset; only the first one is tried.
                    URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
                    if ((links.length > 0) && openElementLink(context, links[0].getURL())) return true;
                }
                return super.onTouchEvent(widget, buffer, event);
            }
        };
    }

    /** Looks up a link to an element and opens its page; false for any other link. */
    public static boolean openElementLink(Context context, String url) {
        // Only a BaseActivity can run the task. Only links that start with the normalized server
        // address followed by "/id/", such as one ending "/id/42", count.
        if (!(context instanceof BaseActivity) || (url == null)
                || !url.startsWith(Utils.normalizeUrl(ServerConfig.getBaseUrl()) + ELEMENT_LINK_PATH)) return false;
        // Uri.encode escapes ":" and "/" too, so the link travels as one parameter.
        new ElementLookupTask((BaseActivity) context, "/api/lookup?link=" + Uri.encode(url)).execute();
        return true;
    }
}
