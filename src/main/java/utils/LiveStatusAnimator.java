/*
 * Lays out the status panel from the status text and the caller's expanded flag, and returns the
 * state the caller should keep and pass back on the next call. apply first measures the text at
 * the width left after padding to decide whether it fits one line. Only a longer text shows the
 * toggle button and gets the click listener, and only an unfolded multi-line text can cap the
 * scroll view's height. An empty status hides the panel and reports a reset.
 */
package utils;

import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.animation.DrawableUtils;

/**
 * The "live status" panel above the messages: the status text folded to one line or unfolded
 * (up to a given height, then scrolling); the button folds and unfolds when the text does not
 * fit one line. Without text the panel hides.
 */
public class LiveStatusAnimator {

    /** Whether the panel is unfolded; reset - the panel was cleared (no text). */
    public static class Result {
        public final boolean expanded;
        public final boolean reset;

        public Result(boolean expanded, boolean reset) {
            this.expanded = expanded;
            this.reset = reset;
        }
    }

    public static Result apply(ScrollView scroll, LinearLayout layout, TextView text, RelativeLayout btnLayout, ImageView btnImage,
                               CharSequence status, boolean splitToLines, int maxWidth, int maxHeight, int padding,
                               boolean expanded, View.OnClickListener toggle) {
        // Without the layout or the text view nothing is changed, not even hidden, yet the caller
        // still gets the reset result.
        if ((layout == null) || (text == null)) return new Result(false, true);
        if ((status == null) || (status.length() == 0)) {
            layout.setVisibility(View.GONE);
            return new Result(false, true);
        }
        layout.setPadding(padding, padding, padding, padding);
        text.setText(status);
        // Wrapping is turned on before the measure below, so the line count reflects the full text
        // rather than the single line that the folded state shows.
        text.setSingleLine(false);
        text.setHorizontallyScrolling(false);
        if (splitToLines) text.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        // does the text fit one line in the width available (without the button)
        int textWidth = Math.max(maxWidth - 2 * padding, 1);
        // The panel width minus padding on both sides, at least 1: maxWidth 300 with padding 16
        // gives 268. AT_MOST lets a short text take less, and an unspecified height lets every
        // line be laid out before getLineCount is read.
        text.measure(View.MeasureSpec.makeMeasureSpec(textWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
        boolean oneLine = (text.getLineCount() <= 1);
        // A text that fits one line is never reported as expanded, even when the caller passed
        // expanded true, so the returned state falls back to folded.
        boolean open = expanded && !oneLine;
        text.setMaxLines(open ? Integer.MAX_VALUE : 1);
        text.setEllipsize(open ? null : TextUtils.TruncateAt.END);
        if (btnLayout != null) {
            // For one-line text the button is hidden and its listener removed, so nothing is left
            // to toggle.
            btnLayout.setVisibility(oneLine ? View.GONE : View.VISIBLE);
            btnLayout.setOnClickListener(oneLine ? null : toggle);
        }
        if ((btnImage != null) && !oneLine)
            btnImage.setImageDrawable(DrawableUtils.fromSpec(open ? "@drawable;vmg_empty;vmg_search_round_up" : "@drawable;vmg_empty;vmg_search_round_down"));
        if (scroll != null) {
            ViewGroup.LayoutParams lp = scroll.getLayoutParams();
            if (lp != null) {
                // unfolded text taller than maxHeight scrolls inside the panel
                layout.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                // With maxHeight 300, an unfolded panel measuring 450 gets a fixed height of 300
                // and scrolls inside it. One measuring 250, or any folded panel, wraps its content
                // instead.
                lp.height = (open && (layout.getMeasuredHeight() > maxHeight)) ? maxHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
                scroll.setLayoutParams(lp);
            }
        }
        layout.setVisibility(View.VISIBLE);
        return new Result(open, false);
    }
}
