/*
 * All four public methods do the same thing: they set the list's cache colour hint and selector to
 * transparent and set overscroll from the flag. A null list is left alone.
 */
package app.animation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AbsListView;

/**
 * Common look of the app's lists: transparent under the rows and no press highlight (rows highlight
 * themselves).
 */
public class ListStyler {

    public static void applyStyle(AbsListView list, Context context, boolean noOverscroll) {
        if (list == null) return;
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // true turns overscroll effects off; false shows them only when the content is longer than
        // the list.
        list.setOverScrollMode(noOverscroll ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    }

    public static void applyListStyle(AbsListView list, Context context, boolean noOverscroll) {
        applyStyle(list, context, noOverscroll);
    }

    public static void style(AbsListView list, Context context, boolean noOverscroll) {
        applyStyle(list, context, noOverscroll);
    }

    public static void apply(AbsListView list, Context context, boolean noOverscroll) {
        applyStyle(list, context, noOverscroll);
    }
}
