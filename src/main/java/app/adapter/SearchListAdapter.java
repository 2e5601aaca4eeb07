package app.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.animation.ViewUtils;
import app.model.AvatarLoader;
import model.Element;
import model.ElementFactory;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;

/**
 * Rows of the global search lists: history caption and queries, found elements (avatar, name,
 * subtitle, count) and the "more" row. Every row is tagged with its SearchItem; a tap goes to
 * rowListener, a tap on the avatar of a found element to itemListener (when given).
 * Avatars are kept in imageCache by the item's avatar key; elementLabels maps each shown
 * element to that key, so a loaded avatar (event 86 with the element) finds its row.
 */
public class SearchListAdapter extends ArrayAdapterBase
{
    private final View.OnClickListener rowListener;
    private final View.OnClickListener itemListener;
    private final HashMap<String, Drawable> imageCache;
    private final HashMap<Element, String> elementLabels;

    public SearchListAdapter(BaseActivity activity, ArrayList<SearchItem> items, View.OnClickListener rowListener,
                             View.OnClickListener itemListener, HashMap<String, Drawable> imageCache,
                             HashMap<Element, String> elementLabels)
    {
        super(activity, R.layout.search_list_item_layout, items);
        this.rowListener = rowListener;
        this.itemListener = itemListener;
        this.imageCache = imageCache;
        this.elementLabels = elementLabels;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.search_list_item_layout, parent, false);
        SearchItem item = (SearchItem) getItem(position);
        ImageView avatar = (ImageView) row.findViewById(R.id.searchListItemAvatar);
        TextView name = (TextView) row.findViewById(R.id.searchListItemName);
        TextView sub = (TextView) row.findViewById(R.id.searchListItemSubname);
        ViewUtils.applyFont(name);
        ViewUtils.applyFont(sub);

        row.setTag(item);
        row.setOnClickListener(rowListener);
        avatar.setTag(item);
        avatar.setOnClickListener(itemListener != null ? itemListener : rowListener);

        if (item.isMore)
        {
            avatar.setVisibility(View.GONE);
            sub.setVisibility(View.GONE);
            name.setText("Показать ещё");
        }
        else if (item.isHistory)
        {
            avatar.setVisibility(View.GONE);
            sub.setVisibility(View.GONE);
            name.setText(item.name);
            name.setAlpha(item.isHeader ? 0.6f : 1.0f);
        }
        else
        {
            name.setAlpha(1.0f);
            name.setText(item.name);
            String subname = item.company != null ? item.company : "";
            if (item.numFound > 0)
                subname = subname.length() > 0 ? String.format("%s (%d)", subname, item.numFound) : String.format("Найдено: %d", item.numFound);
            sub.setText(subname);
            sub.setVisibility(subname.length() > 0 ? View.VISIBLE : View.GONE);
            avatar.setVisibility(View.VISIBLE);
            avatar.setImageDrawable(avatarOf(item));
        }
        return row;
    }

    private Drawable avatarOf(SearchItem item)
    {
        synchronized (imageCache)
        {
            Drawable d = imageCache.get(item.avatarKey);
            if (d != null)
                return d;
        }
        Element element = ElementFactory.getElement(item.type, item.id);
        if (element != null)
        {
            synchronized (elementLabels)
            {
                elementLabels.put(element, item.avatarKey);
            }
        }
        Drawable d = AvatarLoader.loadUrl(item.defaultAvatar);
        if (d == null)
            return AvatarLoader.placeholder(item.name, true, false);
        synchronized (imageCache)
        {
            imageCache.put(item.avatarKey, d);
        }
        return d;
    }
}
