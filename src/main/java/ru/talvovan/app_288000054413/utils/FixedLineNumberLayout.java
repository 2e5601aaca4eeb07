/*
 * FlowLayout subclass that adds only a listener type and a setter for the row gap. Measuring,
 * wrapping, the row limit and the callback all come from FlowLayout.
 */
package ru.talvovan.app_288000054413.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A message's files panel: FlowLayout rows, at most FlowLayout.MAX_VISIBLE_ROWS, PAD_V px
 * apart. Tells OnMeasuredListener after each measure.
 */
public class FixedLineNumberLayout extends FlowLayout {

    /**
     * It extends MeasuredListener and adds nothing, so an implementation can be passed to
     * setMeasuredListener.
     */
    public interface OnMeasuredListener extends MeasuredListener {
    }

    public FixedLineNumberLayout(Context context) {
        super(context);
    }

    public FixedLineNumberLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Space between rows, px. */
    public void setPAD_V(int px) {
        // The value is stored in FlowLayout, which then requests a new layout.
        setVerticalOffset(px);
    }
}
