/*
 * Shows a list of Application2 items as rows: an ordinary entry with icon, name and optional
 * parent name, or a centered "Ещё" button when the item's isMore flag is set. getView inflates a
 * row once, keeps its child views in an ApplicationViewHolder stored as the view tag, and attaches
 * the shared click listeners. It then calls bindItem for every position, new or recycled. bindItem
 * sets or hides each child by isMore on every bind, so a recycled row never keeps the other mode's
 * look. Icons come from the item's element, or from the caller-supplied iconCache, which is filled
 * together with iconKeys when a loaded avatar is cacheable.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.animation.BackgroundHelper;
import app.animation.DrawableUtils;
import app.animation.ViewUtils;
import model.Element;
import model.ElementFactory;
import app.element.ui.AppSettings;
import text.StringUtils;

import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;

@SuppressWarnings("rawtypes")
public class ApplicationsAdapter extends ArrayAdapterBase {

    // holder

    public static final class ApplicationViewHolder {
        /**
         * Each field is found by id when the row is inflated and is null if the layout lacks that
         * id, which is why bindItem checks every one before use.
         */
        ImageView icon;
        LinearLayout moreLayout;
        TextView moreText;
        LinearLayout textLayout;
        TextView nameView;
        TextView parentNameView;
        LinearLayout mainLayout;
        LinearLayout clickLayout;
        LinearLayout bottomLine;
    }

    // var

    View.OnClickListener itemClickListener;
    /**
     * Attached once per inflated row to the icon; which item was tapped is carried by the tag that
     * bindItem puts on the icon.
     */
    View.OnClickListener iconClickListener;
    private List<Application2> applications;
    /**
     * Shared with the caller and keyed by avatar key; every read and write here locks on the map
     * itself so other holders of the same map can coordinate.
     */
    private HashMap<String, Drawable> iconCache;
	/**
	 * Maps each element built for a cache miss to the key its avatar was stored under; filled only
	 * when the avatar result is cacheable.
	 */
	private HashMap<Element, String> iconKeys;
    private final Activity activity;

    // constructor

	public ApplicationsAdapter(Activity activity, List<Application2> applications, View.OnClickListener itemClickListener,
							View.OnClickListener iconClickListener, HashMap<String, Drawable> iconCache,
							HashMap<Element, String> iconKeys)
	{
        super(activity, R.layout.one_application_item_layout);
        this.activity = activity;
        this.applications = applications;
        this.itemClickListener = itemClickListener;
        this.iconClickListener = iconClickListener;
        this.iconCache = iconCache;
		this.iconKeys = iconKeys;
    }

    // others

    private void bindItem(ApplicationViewHolder holder, Application2 item) {

        // Decides the row mode: the more row hides the icon, text layout, name, parent name and
        // bottom line and shows only moreLayout.
        boolean  isMore = item.isMore;
        // Stays 0 for the more row and when the icon view is missing; the bottom line margin below
        // adds it in.
        int iconWidth = 0;

        if(holder.icon != null) {
            if(!isMore) {
                iconWidth = DrawableUtils.getIconSize().width;
                ViewUtils.setIconSize(holder.icon, iconWidth, DrawableUtils.getIconSize().height);
                holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
                Drawable d = null;

                // Items that already carry an element load their avatar directly with a null key
                // and bypass both caches.
                if(item.getElement() != null) {
                    d = item.getElement().loadAvatar(null).drawable;
                }else {
                    String avatarKey = item.getKey();
                    if(iconCache != null && avatarKey != null && avatarKey.length() > 0) {
                        synchronized (iconCache) {
                            d = iconCache.get(avatarKey);
                        }
                    }

                    // Если аватарки ещё нет в кеше, пытаемся её загрузить

                    if(d == null) {
                        // On a cache miss a temporary element is built from the item's type, id
                        // and name just to load the avatar under avatarKey.
                        Element el = ElementFactory.create(item.getType(), item.getId(), item.getName());
                        Element.AvatarResult result = el.loadAvatar(avatarKey);
                        d = result.drawable;
                        // Если аватарка была загружена - засовываем её на хранение до лучших времён и запоминаем ключ к хранилищу выборки
                        if(result.cacheable) {
                            // Both maps are updated only for cacheable results, so a later bind of
                            // the same key reuses the drawable without loading it again.
                            if(iconCache != null) {
                                synchronized (iconCache) {
                                    iconCache.put(avatarKey, d);
                                }
                            }
                            if(iconKeys != null) {
                                synchronized (iconKeys) {
                                    iconKeys.put(el, avatarKey);
                                }
                            }
                        }
                    }
                }
                holder.icon.setImageDrawable(d);
                // Tagging the icon with its item lets the shared iconClickListener tell which row
                // was tapped.
                holder.icon.setTag(item);
                holder.icon.setVisibility(View.VISIBLE);
            }
			else {
                holder.icon.setVisibility(View.GONE);
            }
        }

        // во всех случаях фон одинаков

        if(holder.mainLayout != null) {
            int color = Color.parseColor("#F3F4F7");
            holder.mainLayout.setBackgroundColor(color);
        }

        if(holder.clickLayout != null) {
            // The more row centers its button both ways; ordinary rows only center vertically so
            // the icon and text stay left-aligned.
            holder.clickLayout.setGravity(isMore ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            holder.clickLayout.setTag(item);
        }

        if(holder.moreLayout != null) {
            holder.moreLayout.setGravity(Gravity.CENTER);
            holder.moreLayout.setVisibility(isMore ? View.VISIBLE : View.GONE);
        }

        if(holder.moreText != null && isMore) {
            // стили для "Ещё"

            ViewUtils.setDefaultTextStyle(holder.moreText, activity);
            ViewUtils.setFont(holder.moreText, AppSettings.getPrimaryFont());

            holder.moreText.setTypeface(holder.moreText.getTypeface(), Typeface.BOLD);
            holder.moreText.setText("Ещё");

            // всю длину заполняет градиентной заливкой

            Drawable d = DrawableUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
            if(d != null) {
                BackgroundHelper.setBackground(holder.moreText, d);
            }
            // dpToPx(5) is the base unit: the sides get four times it, so 20dp left and right and
            // 5dp top and bottom.
            int padding8 = ViewUtils.dpToPx(5, activity);
            holder.moreText.setPadding(padding8 * 4, padding8, padding8 * 4, padding8);
            holder.moreText.setTextColor(Color.WHITE);
        }

        if(holder.textLayout != null) {
            holder.textLayout.setVisibility(isMore ? View.GONE : View.VISIBLE);
        }

        if(holder.nameView != null) {
            if(!isMore) {
                // стили для имени

                BackgroundHelper.setBackground(holder.nameView, null);
                ViewUtils.setDefaultTextStyle(holder.nameView, activity);
                ViewUtils.setFont(holder.nameView, AppSettings.getPrimaryFont());

                // Inside this branch isMore is false, so the text color resolves to black.
                String color = isMore ? "#FFFFFF" : "#000000";

                // если не "ещё" то ставим просто имя

                holder.nameView.setText(item.getName());

                // абсолютно никаких паддингов

                holder.nameView.setPadding(0, 0, 0, 0);
                holder.nameView.setTextColor(Color.parseColor(color));
            }

            holder.nameView.setVisibility(isMore ? View.GONE : View.VISIBLE);
        }

        if(holder.parentNameView != null) {
            if(isMore) {
                holder.parentNameView.setVisibility(View.GONE);
            } else {
                ViewUtils.setSmallTextStyle(holder.parentNameView, activity);
                ViewUtils.setFont(holder.parentNameView, AppSettings.getSecondaryFont());
                String name = item.getParentName();
                // nullToEmpty keeps setText from receiving null; a null or empty parent name then
                // hides the view so no blank line is left.
                holder.parentNameView.setText(StringUtils.nullToEmpty(name, ""));
                holder.parentNameView.setVisibility(name != null && name.length() > 0 ? View.VISIBLE : View.GONE);
            }
        }

        if(holder.bottomLine != null) {
            int leftMargin;
            // The divider starts past the icon: with 2 pixels per dp and an 80px icon, shift is 2
            // + 80 = 82 and leftMargin is 82 + 20 = 102px.
            int shift = ViewUtils.dpToPx(1, activity) + iconWidth;
            leftMargin = shift + ViewUtils.dpToPx(10, activity);
            setLeftMargin(holder.bottomLine, leftMargin);
            holder.bottomLine.setVisibility(isMore ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Changes the existing LinearLayout params in place, setting the left margin and zeroing the
     * other three; a view without params is left as it is.
     */
    private void setLeftMargin(LinearLayout linearLayout, int margin) {
        if(linearLayout != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)linearLayout.getLayoutParams();
            if(layoutParams != null) {
                layoutParams.setMargins(margin, 0, 0, 0);
            }
        }
    }

    // accessors

    @Override
    public boolean areAllItemsEnabled()
    {
        // Every row, including the more row, is reported as enabled, so the list treats all of
        // them as selectable.
        return true;
    }

    @Override
    public int getCount()
    {
        return this.applications.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.applications.get(position);
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        // A null entry in the list yields the recycled view unchanged, which may itself be null.
        Application2 item = (Application2)this.getItem(position);
        if(item == null) {
            return convertView;
        }
        ApplicationViewHolder holder;
        View view;

        if (convertView == null) {
            // Passing parent with attachToRoot false lets the row use the parent's layout params
            // without adding it to the parent here.
            view = BaseActivity.getInflater(activity).inflate(R.layout.one_application_item_layout, parent, false);
            holder = new ApplicationViewHolder();
            holder.icon = (ImageView)view.findViewById(R.id.applicationItemImage);
            holder.moreLayout = (LinearLayout)view.findViewById(R.id.applicationItemMoreLayout);
            holder.moreText = (TextView)view.findViewById(R.id.applicationItemMoreText);
            holder.textLayout = (LinearLayout)view.findViewById(R.id.applicationItemTextLayout);
            holder.nameView = (TextView)view.findViewById(R.id.applicationItemName);
            holder.parentNameView = (TextView)view.findViewById(R.id.applicationItemParentName);
            holder.mainLayout = (LinearLayout)view.findViewById(R.id.applicationItemMainLayout);
            holder.clickLayout = (LinearLayout)view.findViewById(R.id.applicationItemClickLayout);
            holder.bottomLine = (LinearLayout)view.findViewById(R.id.applicationItemBottomLine);

            // новый listener на нажатие

            if(this.itemClickListener != null) {
                if(holder.clickLayout != null) {
                    holder.clickLayout.setOnClickListener(this.itemClickListener);
                }
            }

            // и его иконки

            if(this.iconClickListener != null) {
                if(holder.icon != null) {
                    holder.icon.setOnClickListener(this.iconClickListener);
                }
            }

            view.setTag(holder);
        }else {
            view = convertView;
            // A recycled row already holds its holder as the tag set at inflation.
            holder = (ApplicationViewHolder)view.getTag();
        }
        // Binding runs on every call so the recycled row shows the data at this position.
        bindItem(holder, item);
        return view;
    }

}
