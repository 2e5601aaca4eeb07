/*
 * Feeds an ExpandableListView from contact groups the screen owns and edits. rebuildChildren
 * computes, per group position, the members that pass the offline and name filters; it runs in the
 * constructor and on every notifyDataSetChanged, so children lines up with groups by index. Group
 * rows show the shown count against the group's total, and user rows bind name, organisation,
 * avatar, status and click targets, tagging each view with the ids the shared listeners need.
 * Avatars are cached in a map that may come from the caller, and every access to it is
 * synchronised on the map.
 */
package app.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.animation.ElementNameFormatter;
import app.animation.ViewUtils;
import app.element.ui.AppSettings;
import core.AppState;
import model.Element;

import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;

/**
 * Contacts by group for an ExpandableListView: a group is a contactlist_group_layout row (name,
 * user count, menu button), a user a contactlist_user_layout row.
 * <br>The groups are the very list given to the constructor (the screen updates it in place);
 * each notifyDataSetChanged takes the users from the groups again, less those offline when that
 * is on and those not matching the filter.
 */
public class ContactsAdapter extends BaseExpandableListAdapter {

    private final BaseActivity activity;
    private final List<Element> groups;
    /**
     * Indexed like groups; an entry that is not a ContactGroup gets an empty list so the indexes
     * stay aligned.
     */
    private final ArrayList<List<Element>> children = new ArrayList<>();

    private final View.OnClickListener userMenuClickListener;
    private final View.OnClickListener groupMenuClickListener;
    private final View.OnLongClickListener itemLongClickListener;
    private final View.OnClickListener messagesClickListener;
    private final View.OnClickListener userInfoClickListener;
    private final View.OnClickListener statusClickListener;

    /** True: a user row shows the name only, without the organisation. */
    private final boolean compact;
    /** Only users whose name contains this text are shown (null - all). */
    private final String filter;
    /**
     * Keyed "type:id"; locked on itself because the caller may pass in a map it also uses
     * elsewhere.
     */
    private final HashMap<String, Drawable> photoCache;

    /**
     * Off by default; changing it rebuilds the children through notifyDataSetChanged.
     */
    private boolean hideOffline = false;

    /**
     * @param groups                 groups (Element.ContactGroup); the list is not copied
     * @param userMenuClickListener  user menu button, tag "userId;groupId"
     * @param groupMenuClickListener group menu button, tag - the group
     * @param itemLongClickListener  long press on a user, tag - the user id
     * @param messagesClickListener  tap on a user, tag - the user id
     * @param userInfoClickListener  tap on an avatar, tag - the user id
     * @param compact                names only, without organisations
     * @param filter                 text the user names must contain, null - all
     * @param photoCache             shared avatar cache, null - an own one
     * @param statusClickListener    tap on the status icon, tag - the user id
     */
    public ContactsAdapter(BaseActivity activity, List<Element> groups,
                           View.OnClickListener userMenuClickListener,
                           View.OnClickListener groupMenuClickListener,
                           View.OnLongClickListener itemLongClickListener,
                           View.OnClickListener messagesClickListener,
                           View.OnClickListener userInfoClickListener,
                           boolean compact, String filter, HashMap<String, Drawable> photoCache,
                           View.OnClickListener statusClickListener) {
        this.activity = activity;
        this.groups = groups;
        this.userMenuClickListener = userMenuClickListener;
        this.groupMenuClickListener = groupMenuClickListener;
        this.itemLongClickListener = itemLongClickListener;
        this.messagesClickListener = messagesClickListener;
        this.userInfoClickListener = userInfoClickListener;
        this.compact = compact;
        this.filter = filter;
        // A null cache gives a private map, so avatars are still reused across this adapter's
        // rows.
        this.photoCache = photoCache != null ? photoCache : new HashMap<String, Drawable>();
        this.statusClickListener = statusClickListener;
        // Built here so the counts are valid before the list first asks for them.
        rebuildChildren();
    }

    public void setHideOffline(boolean hideOffline) {
        this.hideOffline = hideOffline;
        notifyDataSetChanged();
    }

    /**
     * User obj changed status: when offline users are hidden, the groups' members change.
     */
    public void onStatusChanged(Object obj) {
        // This rebuilds children without notifying the list, so the views reflect it only after a
        // notify.
        if (hideOffline) {
            rebuildChildren();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilding before the base notify means the list reads counts that match the current
        // groups when it redraws.
        rebuildChildren();
        super.notifyDataSetChanged();
    }

    private void rebuildChildren() {
        children.clear();
        // Matching is case-insensitive: both sides are lowercased in the default locale, and an
        // empty filter matches everyone.
        String f = filter != null ? filter.toLowerCase() : null;
        for (Element group : groups) {
            List<Element> visible = new ArrayList<>();
            if (group instanceof Element.ContactGroup) {
                for (Element user : ((Element.ContactGroup) group).getMembers()) {
                    // While offline users are hidden, a user without a status counts as offline.
                    if (hideOffline && !user.hasStatus()) continue;
                    if (f != null && !ElementNameFormatter.format(user).toLowerCase().contains(f)) continue;
                    visible.add(user);
                }
            }
            children.add(visible);
        }
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group added after the last rebuild reports no children until the next notify.
        return groupPosition < children.size() ? children.get(groupPosition).size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // ids are not stable (hasStableIds), and the list asks for the id of a group it is about to expand
        // even while the adapter holds no groups yet
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is the user id, so the same user in two groups gets the same id.
        return ((Element) getChild(groupPosition, childPosition)).getId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = BaseActivity.getInflater(activity).inflate(R.layout.contactlist_group_layout, parent, false);
        }
        Element group = groups.get(groupPosition);
        TextView name = view.findViewById(R.id.contactListGroupName);
        TextView count = view.findViewById(R.id.contactListGroupCount);
        RelativeLayout menuLayout = view.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout);

        ViewUtils.setDefaultTextStyle(name, activity);
        ViewUtils.setFont(name, AppSettings.getPrimaryFont());
        ViewUtils.setTextSize(name, AppSettings.getContactGroupFontSize());
        name.setText(ElementNameFormatter.format(group));
        int total = group.getContactsCount();
        int shown = getChildrenCount(groupPosition);
        // E.g. 3 of 10 members shown gives "3/10"; with none hidden it is just "10".
        count.setText(shown == total ? String.valueOf(total) : shown + "/" + total);

        // The group object itself is the tag, so the menu listener gets the group without a
        // lookup.
        menuLayout.setTag(group);
        menuLayout.setOnClickListener(groupMenuClickListener);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = BaseActivity.getInflater(activity).inflate(R.layout.contactlist_user_layout, parent, false);
        }
        Element group = groups.get(groupPosition);
        Element user = (Element) getChild(groupPosition, childPosition);
        Integer userId = user.getId();

        TextView nameView = view.findViewById(R.id.ContactsUserName);
        TextView companyView = view.findViewById(R.id.ContactsUserCompany);
        ImageView photoView = view.findViewById(R.id.ContactsUserPhoto);
        ImageView statusView = view.findViewById(R.id.ContactsUserStatus);
        LinearLayout infoLayout = view.findViewById(R.id.contactListUserInfoLayout);
        LinearLayout orgLayout = view.findViewById(R.id.ContactsUserOrgLayout);
        LinearLayout divider = view.findViewById(R.id.contactListUserInfoDivider);
        RelativeLayout menuLayout = view.findViewById(R.id.ContactsUserMenuImgBtnLayout);
        ImageView menuButton = view.findViewById(R.id.ContactsUserMenuImgBtn);

        // the animation rows and the "in contacts" mark are not used here
        view.findViewById(R.id.ContactsUserAlarmAnimationImg).setVisibility(View.GONE);
        view.findViewById(R.id.ContactsUserTypingAnimationImg).setVisibility(View.GONE);
        view.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout).setVisibility(View.GONE);
        view.findViewById(R.id.ContactsUserInContactsStatusLayout).setVisibility(View.GONE);

        // One colour string drives both the name and the organisation; Color.parseColor throws if
        // it is not a valid colour.
        String color = Element.getTextColor(user);
        ViewUtils.setDefaultTextStyle(nameView, activity);
        ViewUtils.setFont(nameView, AppSettings.getPrimaryFont());
        ViewUtils.setTextSize(nameView, AppSettings.getContactUserFontSize());
        nameView.setText(ElementNameFormatter.format(user));
        nameView.setTextColor(Color.parseColor(color));
        // Padding is cleared; the space between the two lines comes only from setMargins.
        nameView.setPadding(0, 0, 0, 0);

        String company = user.getCompany();
        // The organisation shows only when not compact and non-empty; otherwise its view is GONE
        // and takes no space.
        boolean showCompany = !compact && company != null && company.length() > 0;
        ViewUtils.setDefaultTextStyle(companyView, activity);
        ViewUtils.setFont(companyView, AppSettings.getSecondaryFont());
        ViewUtils.setTextSize(companyView, AppSettings.getContactOrgFontSize());
        companyView.setText(showCompany ? company : "");
        companyView.setTextColor(Color.parseColor(color));
        companyView.setVisibility(showCompany ? View.VISIBLE : View.GONE);
        // Called after the visibility is set, since setMargins picks the gap by the organisation's
        // visibility.
        setMargins(infoLayout, nameView, companyView);

        // E.g. type 1, id 42 gives "1:42", the cache key for this avatar.
        String avatarKey = user.getType() + ":" + user.getId();
        Drawable d;
        // Only the map access is locked; the avatar itself is created outside the lock.
        synchronized (photoCache) {
            d = photoCache.get(avatarKey);
        }
        if (d == null) {
            Element.AvatarResult result = Element.createAvatar(avatarKey, true, true, null, user.getPhotoId(),
                    user.getPhotoUrl(), new AppState.ElementRef(user.getId(), user.getType()));
            d = result.drawable;
            // A result that is not cacheable is shown but made again on every bind of the row.
            if (result.cacheable) {
                synchronized (photoCache) {
                    photoCache.put(avatarKey, d);
                }
            }
        }
        photoView.setImageDrawable(d);
        // The Integer id tag tells the shared listener which user was tapped.
        photoView.setTag(userId);
        photoView.setOnClickListener(userInfoClickListener);

        statusView.setVisibility(user.hasStatus() ? View.VISIBLE : View.GONE);
        statusView.setTag(userId);
        statusView.setOnClickListener(statusClickListener);

        // The name, organisation and both layouts share one target: a tap anywhere on the text
        // goes to messagesClickListener and a long press to itemLongClickListener.
        for (View v : new View[]{nameView, companyView, infoLayout, orgLayout}) {
            v.setTag(userId);
            v.setOnClickListener(messagesClickListener);
            v.setOnLongClickListener(itemLongClickListener);
        }

        // E.g. user 42 in group 7 gives "42;7"; both menu views get it, so tapping either works.
        String menuTag = user.getId() + ";" + group.getId();
        menuLayout.setTag(menuTag);
        menuLayout.setOnClickListener(userMenuClickListener);
        menuButton.setTag(menuTag);
        menuButton.setOnClickListener(userMenuClickListener);

        // The divider is hidden under the last user of a group.
        divider.setVisibility(isLastChild ? View.GONE : View.VISIBLE);
        return view;
    }

    /**
     * Name and organisation margins in a user row: a 2dp gap between them when the organisation
     * shows, else none. Both fields sit in a LinearLayout.
     */
    public static void setMargins(LinearLayout infoLayout, TextView name, TextView company) {
        if (infoLayout == null || name == null || company == null) {
            return;
        }
        // 1dp in pixels on each side, so the name's bottom margin and the organisation's top
        // margin add up to the 2dp gap; a hidden organisation gives 0 on both.
        int gap = company.getVisibility() == View.VISIBLE ? ViewUtils.dpToPx(1.0f, infoLayout.getContext()) : 0;
        // The casts require both views to sit directly in a LinearLayout; any other parent makes
        // them throw ClassCastException.
        LinearLayout.LayoutParams nameLp = (LinearLayout.LayoutParams) name.getLayoutParams();
        nameLp.setMargins(0, 0, 0, gap);
        name.setLayoutParams(nameLp);
        LinearLayout.LayoutParams companyLp = (LinearLayout.LayoutParams) company.getLayoutParams();
        companyLp.setMargins(0, gap, 0, 0);
        company.setLayoutParams(companyLp);
    }
}
