/*
 * Mutable holder of the views, host and element for one blinking counter; its fields are public
 * and swapped in place so the registered animation keeps the same target.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import model.Element;
import ru.talvovan.app_288000054413.BaseActivity;

/**
 * A blinking counter (reminder and notification banners). Animation 333 in AnimatorRegistry targets this
 * object, so a rebuilt layout only needs to swap the view.
 */
public class BlinkState {
    public View view;
    public TextView countView;
    /** for the log */
    public String tag;
    public BaseActivity host;
    /** the element whose counter blinks (messages and feed tabs) */
    public Element element;
}
