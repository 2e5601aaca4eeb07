/*
 * Binds ChoiceItem rows for a spinner, using the closed-state icon in getView and the list icon in
 * getDropDownView through one static bind. Because bind needs no adapter state, measure reuses it
 * to build and size every row up front, which lets a caller size the spinner before it is shown.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.animation.DrawableUtils;
import app.animation.ViewUtils;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;

/**
 * Spinner adapter of ChoiceItem rows (icon and title, mark_filter_item_layout).
 * The list is held by reference, so a caller may change it and call notifyDataSetChanged.
 */
public class ChoiceAdapter extends ArrayAdapterBase {
    private final BaseActivity activity;

    public ChoiceAdapter(Context context, List<ChoiceItem> items, BaseActivity activity) {
        super(context, R.layout.mark_filter_item_layout, items);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(getContext(), (ChoiceItem) getItem(position), convertView, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(getContext(), (ChoiceItem) getItem(position), convertView, true);
    }

    private static View bind(Context ctx, ChoiceItem item, View view, boolean dropDown) {
        if (view == null) {
            // Inflated with no parent, so the layout root's own params are dropped; a recycled
            // view is bound again in full below.
            view = BaseActivity.getInflater(ctx).inflate(R.layout.mark_filter_item_layout, null, false);
        }
        ImageView img = (ImageView) view.findViewById(R.id.markFilterImg);
        ImageView animImg = (ImageView) view.findViewById(R.id.markFilterAnimatedImg);
        TextView text = (TextView) view.findViewById(R.id.markFilterText);
        String key = dropDown ? item.dropIconKey : item.iconKey;
        boolean animated = dropDown ? item.dropAnimated : item.animated;
        // The animated variant shows the same icon in the second image and swings it.
        img.setImageDrawable(DrawableUtils.fromKey(key));
        // Exactly one of the two image views stays visible, so a recycled row that was animated
        // before is reset.
        img.setVisibility(animated ? View.GONE : View.VISIBLE);
        if (animated) {
            animImg.setImageDrawable(DrawableUtils.fromKey(key));
            animImg.setVisibility(View.VISIBLE);
            BaseActivity.startAlarmAnimation(animImg);
        } else {
            animImg.setVisibility(View.GONE);
        }
        // Text size is 1.5 times the small size, scaled for the context.
        ViewUtils.setScaledTextSize(text, ctx, ViewUtils.smallTextSize * 1.5f);
        text.setText(item.title);
        return view;
    }

    /** Largest row width and height of the list, measured unconstrained. */
    public static Point measure(List<ChoiceItem> items, Context ctx, boolean dropDown, BaseActivity activity) {
        Point size = new Point(0, 0);
        // Null input gives a 0x0 size, not an error.
        if (items == null || ctx == null) {
            return size;
        }
        for (ChoiceItem item : items) {
            // Each row is a new view, so measuring inflates one layout per item.
            View v = bind(ctx, item, null, dropDown);
            // UNSPECIFIED lets each row take its natural size; the result takes the widest width
            // and the tallest height, which may come from different rows.
            v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            size.x = Math.max(size.x, v.getMeasuredWidth());
            size.y = Math.max(size.y, v.getMeasuredHeight());
        }
        return size;
    }
}
