/*
 * Lists NoteListItem entries as collapsed archive rows with a date, a labeled name, a labeled text
 * and a drop-down arrow. getView inflates note_archive_item_layout once per row and keeps its
 * views in a NoteArchiveViewHolder as the tag. On every bind it resets the background, text
 * styles, texts and arrow icon and hides the content area. The arrow gets the listener passed to
 * the constructor, and this adapter sets no tag on it.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.animation.BackgroundHelper;
import app.animation.DrawableUtils;
import app.animation.ViewUtils;

import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;

@SuppressWarnings("rawtypes")
public class NoteArchiveAdapter extends ArrayAdapter {

    // holder

    public static final class NoteArchiveViewHolder {
        TextView dateView;
        TextView captionView;
        TextView textView;
        ImageView dropButton;
        LinearLayout contentLayout;
        LinearLayout mainLayout;
    }

    // var

    private List<NoteListItem> notes;
    private final Activity activity;
    /**
     * Installed on the arrow only when non-null; recycled rows receive it again on each bind.
     */
    private View.OnClickListener dropClickListener;

    // constructor

    public NoteArchiveAdapter(Activity activity, List<NoteListItem> notes, View.OnClickListener listener) {
        super(activity, R.layout.note_archive_item_layout);
        this.activity = activity;
        this.dropClickListener = listener;
        this.notes = notes;
    }

    // others
    
    private void setLabeledText(TextView view, String title, String value, String alt) {
        if(view != null) {
            // A null or empty value shows the placeholder instead, so "Имя" with a null name
            // becomes "Имя: <не задано>".
            if(value == null || value.length() == 0) {
                view.setText(title + ": " + alt);
            }else {
                view.setText(title + ": " + value);
            }
        }
    }

    // accessors

    @Override
    public boolean areAllItemsEnabled()
    {
        // Tells the list that not every row is enabled.
        return false;
    }

    @Override
    public int getCount()
    {
        return this.notes.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.notes.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        NoteListItem item = (NoteListItem)getItem(position);
        // A null entry returns the recycled view unchanged, which may be null.
        if(item == null) {
            return view;
        }

        NoteArchiveViewHolder holder;
        // Views are looked up only when a row is inflated; recycled rows read them back from the
        // tag.
        if (view == null) {
            view = BaseActivity.getInflater(activity).inflate(R.layout.note_archive_item_layout, parent, false);
            TextView dateView = (TextView)view.findViewById(R.id.noteArchiveItemDate);
            TextView captionView = (TextView)view.findViewById(R.id.noteArchiveItemCaption);
            TextView textView = (TextView)view.findViewById(R.id.noteArchiveItemText);
            ImageView dropButton = (ImageView)view.findViewById(R.id.noteArchiveItemDropBtn);
            LinearLayout contentLayout = (LinearLayout)view.findViewById(R.id.noteArchiveItemContentLayout);
            LinearLayout mainLayout = (LinearLayout)view.findViewById(R.id.noteArchiveItemMainLayout);

            holder = new NoteArchiveViewHolder();
            holder.dateView = dateView;
            holder.captionView = captionView;
            holder.textView = textView;
            holder.dropButton = dropButton;
            holder.contentLayout = contentLayout;
            holder.mainLayout = mainLayout;
            view.setTag(holder);
        }else {
            holder = (NoteArchiveViewHolder)view.getTag();
        }

        // фон

        NinePatchDrawable inBackground = (NinePatchDrawable)DrawableUtils.getDrawable(activity, R.drawable.msg_bg_in);
        BackgroundHelper.setBackground(holder.mainLayout, inBackground);

        // стили для текста

        ViewUtils.setSmallTextStyle(holder.dateView, activity);
        ViewUtils.setSmallTextStyle(holder.captionView, activity);
        ViewUtils.setSmallTextStyle(holder.textView, activity);

        // данные

        holder.dateView.setText(item.getDate());

        // с иконкой всегда

        holder.dropButton.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));

        // The name and text lines fall back to their placeholders when empty.
        setLabeledText(holder.captionView, "Имя", item.name, "<не задано>");
        setLabeledText(holder.textView, "Текст", item.text, "<не задан>");

        // убираем контент

        holder.contentLayout.setVisibility(View.GONE);

        // делаем кликабельной стрелку

        if(this.dropClickListener != null) {
            holder.dropButton.setOnClickListener(this.dropClickListener);
        }

        return view;
    }

}
