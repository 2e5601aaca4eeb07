/*
 * Wraps ViewUtils text helpers for dialogs, null-checking views in most of them. It adds caption,
 * title and typeface variants that combine the user's font size with AppSettings fonts.
 */
package common;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import app.animation.ViewUtils;
import app.element.ui.AppSettings;

/**
 * Text styles of dialogs: the user's font size and the app font on captions and texts.
 */
public class StyleUtils
{
    public static int dpToPx(float dp, Context context)
    {
        return ViewUtils.dpToPx(dp, context);
    }

    /**
     * Normal text: the user's font size.
     */
    public static void applyTextStyle(TextView view, Context context)
    {
        if (view != null)
            ViewUtils.applyTextStyle(view, context);
    }

    /**
     * Caption: the user's font size, bold.
     */
    public static void applyCaptionStyle(TextView view, Context context)
    {
        if (view == null)
            return;
        ViewUtils.applyTextStyle(view, context);
        // Bold is added on top of the current typeface after the size is set.
        view.setTypeface(view.getTypeface(), Typeface.BOLD);
    }

    public static void applyFont(TextView view, Context context)
    {
        ViewUtils.applyFont(view, context);
    }

    public static void applyTextStyle(TextView view)
    {
        // Uses the view's own context.
        if (view != null)
            ViewUtils.applyTextStyle(view, view.getContext());
    }

    /** Title: one and a quarter of the user's font size */
    public static void applyTitleStyle(TextView view)
    {
        if (view != null)
            ViewUtils.setTextSize(view, AppSettings.getFontSize() * 1.25f);
    }

    /**
     * The app's primary font, keeping the view's style (bold/italic).
     */
    public static void applyTypeface(TextView view)
    {
        if (view == null)
            return;
        Typeface current = view.getTypeface();
        // A view with no typeface gets NORMAL; otherwise its bold or italic style carries over to
        // the primary font.
        view.setTypeface(AppSettings.getPrimaryFont(), current != null ? current.getStyle() : Typeface.NORMAL);
    }
}
