/*
 * Binds HistoryItem rows into the history list, reusing convertView when there is one. Each row
 * shows the formatted date and text, an alarm icon for reminders or a flag icon tinted with the
 * flag's colour, and is dimmed when the entry records a removal.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.animation.AttachmentEditor;
import app.animation.DrawableUtils;
import app.animation.ViewUtils;
import ru.talvovan.app_288000054413.R;

/**
 * Rows of the reminder and flag history: icon (alarm or flag in its colour), date and text.
 */
public class HistoryAdapter extends ArrayAdapterBase
{
    public HistoryAdapter(Context context, List<HistoryItem> items)
    {
        super(context, R.layout.history_item_layout, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is filled in again without inflating; all the fields below are set on
        // every call, so nothing is left over from its previous item.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.history_item_layout, parent, false);
        HistoryItem item = (HistoryItem) getItem(position);
        ImageView icon = (ImageView) row.findViewById(R.id.historyItemIcon);
        TextView date = (TextView) row.findViewById(R.id.historyItemDate);
        TextView name = (TextView) row.findViewById(R.id.historyItemText);
        date.setText(item.date);
        name.setText(item.name);
        ViewUtils.applyFont(date);
        ViewUtils.applyFont(name);
        // Every type other than 0 is drawn as a flag.
        if (item.type == 0)
        {
            icon.setImageDrawable(DrawableUtils.fromRef("@drawable;vmg_alarm"));
            // The colour filter is cleared because a recycled row may still carry the tint of a
            // flag it showed before.
            icon.clearColorFilter();
        }
        else
        {
            icon.setImageDrawable(DrawableUtils.fromRef("@drawable;vmg_flag"));
            icon.setColorFilter(AttachmentEditor.flagColor(item.flag));
        }
        // Alpha is set in both cases so a recycled dimmed row becomes opaque again.
        icon.setAlpha(item.removed ? 0.4f : 1.0f);
        return row;
    }
}
