package app.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

import app.animation.DrawableUtils;
import app.animation.ViewUtils;
import app.element.ui.AppSettings;
import apps.AppModel.AppInfo;
import elements.ChatItem;
import model.Element;
import model.ElementFactory;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;

/**
 * The "Сервисы" tab list: the user's services (AppInfo) or a brand's (ChatItem). A tap opens the
 * service, a tap on the icon its settings, a long press on a user service its menu.
 * The list is the fragment's own object; the fragment changes it and calls notifyDataSetChanged.
 */
public class ServiceListAdapter extends ArrayAdapterBase {

    /** direction: 0 up, 1 down */
    public interface OnItemMoveListener {
        void onMove(AppInfo appInfo, int direction);
    }

    /** action: the menu item index (0 "Удалить") */
    public interface OnItemRemoveListener {
        void onRemove(AppInfo appInfo, int action);
    }

    private static final class Holder {
        ImageView icon;
        TextView nameView;
        TextView parentNameView;
        LinearLayout clickLayout;
        LinearLayout mainLayout;
    }

    private final Activity activity;
    private final View.OnClickListener itemClickListener;
    private final OnItemMoveListener moveListener;
    private final OnItemRemoveListener removeListener;
    private final View.OnClickListener settingsClickListener;
    private final View.OnClickListener hostClickListener;

    public ServiceListAdapter(Activity activity, List<Object> items, View.OnClickListener itemClickListener,
                              OnItemMoveListener moveListener, OnItemRemoveListener removeListener,
                              View.OnClickListener settingsClickListener, View.OnClickListener hostClickListener) {
        super(activity, R.layout.one_application_item_layout, items);
        this.activity = activity;
        this.itemClickListener = itemClickListener;
        this.moveListener = moveListener;
        this.removeListener = removeListener;
        this.settingsClickListener = settingsClickListener;
        this.hostClickListener = hostClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Holder holder;
        if (view == null) {
            view = BaseActivity.getInflater(activity).inflate(R.layout.one_application_item_layout, parent, false);
            holder = new Holder();
            holder.icon = view.findViewById(R.id.applicationItemImage);
            holder.nameView = view.findViewById(R.id.applicationItemName);
            holder.parentNameView = view.findViewById(R.id.applicationItemParentName);
            holder.clickLayout = view.findViewById(R.id.applicationItemClickLayout);
            holder.mainLayout = view.findViewById(R.id.applicationItemMainLayout);
            view.findViewById(R.id.applicationItemMoreLayout).setVisibility(View.GONE);
            holder.clickLayout.setOnClickListener(itemClickListener);
            holder.icon.setOnClickListener(settingsClickListener);
            holder.mainLayout.setOnClickListener(hostClickListener);
            holder.clickLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return showMenu(v);
                }
            });
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        bind(holder, getItem(position));
        return view;
    }

    private void bind(Holder holder, Object item) {
        String name;
        String parentName = null;
        Drawable icon;
        if (item instanceof AppInfo) {
            AppInfo info = (AppInfo) item;
            name = info.getName();
            parentName = info.parentName;
            Element element = ElementFactory.get(info.appId, info.groupId);
            icon = element.loadAvatar("service:" + info.groupId + ":" + info.appId).drawable;
        } else if (item instanceof ChatItem) {
            ChatItem chat = (ChatItem) item;
            name = chat.getTitle();
            icon = Element.createAvatar("brand:" + chat.getGroupId() + ":" + chat.getAppId(), true, false,
                    name, null, chat.getIconUrl(), null).drawable;
        } else {
            name = String.valueOf(item);
            icon = null;
        }
        int size = DrawableUtils.getIconSize().width;
        ViewUtils.setIconSize(holder.icon, size, DrawableUtils.getIconSize().height);
        holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.icon.setImageDrawable(icon);
        holder.icon.setTag(item);
        holder.clickLayout.setTag(item);
        holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));

        ViewUtils.setDefaultTextStyle(holder.nameView, activity);
        ViewUtils.setFont(holder.nameView, AppSettings.getPrimaryFont());
        holder.nameView.setTextColor(Color.BLACK);
        holder.nameView.setText(name);

        ViewUtils.setSmallTextStyle(holder.parentNameView, activity);
        ViewUtils.setFont(holder.parentNameView, AppSettings.getSecondaryFont());
        holder.parentNameView.setText(parentName != null ? parentName : "");
        holder.parentNameView.setVisibility(parentName != null && parentName.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /** User service menu: 0 remove, 1 up, 2 down */
    private boolean showMenu(View anchor) {
        if (!(anchor.getTag() instanceof AppInfo)) {
            return false;
        }
        final AppInfo info = (AppInfo) anchor.getTag();
        PopupMenu menu = new PopupMenu(activity, anchor);
        menu.getMenu().add(0, 0, 0, "Удалить");
        menu.getMenu().add(0, 1, 1, "Выше");
        menu.getMenu().add(0, 2, 2, "Ниже");
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int id = menuItem.getItemId();
                if (id == 0) {
                    if (removeListener != null) removeListener.onRemove(info, 0);
                } else if (moveListener != null) {
                    moveListener.onMove(info, id == 1 ? 0 : 1);
                }
                return true;
            }
        });
        menu.show();
        return true;
    }
}
