/*
 * Shows the contact list as an expandable list of groups, with a blinking alarms banner, an
 * important-notifications banner and a loading spinner above it. initViews runs once per inflated
 * view: it fills the shared groups list from ContactsCache, builds the adapter with the row click
 * handlers, and binds the banner views. Taps on users and groups open context menus whose items
 * start ContactActions operations and keep each pending operation in a static soft reference, so
 * that handleMessage can match the later result message and show a toast on failure. Group
 * expansion is written to IniStorage on pause and stop, and read back on start, on resume and
 * after a deferred refresh. handleMessage sends handler messages on to refreshContacts,
 * refreshVisibleItems, updateAlarms and updateNotifications.
 */
package app.talvovan.homepage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.BlinkState;
import app.adapter.ContactsAdapter;
import app.animation.AnimatorRegistry;
import app.animation.BlinkAnimator;
import app.animation.BundleUtils;
import app.animation.ContactsEventSender;
import app.animation.ContextMenu;
import core.DialogFactory;
import app.animation.DrawableUtils;
import animation.FileFeatures;
import app.animation.GroupRenameDialog;
import app.animation.IndexUtils;
import app.animation.IniStorage;
import app.animation.MoveContactsDialog;
import animation.Tracer;
import app.animation.ViewUtils;
import app.animation.AppLog;
import core.OperationResult;
import core.PendingContactOperation;
import core.Session;
import app.element.ui.ElementTabsController;
import element.FontSettings;
import model.ContactActions;
import model.ContactsCache;
import model.Element;
import model.ElementFactory;
import model.UserElement;
import app.element.ui.AppSettings;
import app.data.Database;
import config.FeatureFlags;
import text.StringUtils;
import util.TextFormatter;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.TalvovanNotificationsActivity;
import app.element.ui.TalvovanNotificationsController;
import ru.talvovan.app_288000054413.ContactsMainMenuActivity;
import ru.talvovan.app_288000054413.DialogActivity;
import ru.talvovan.app_288000054413.R;
import ru.talvovan.app_288000054413.UsersCatalogActivity;
import ru.talvovan.app_288000054413.utils.DialogConfig;

/**
 * Implements View.OnClickListener only for the optional test button bound in initViews; every
 * other listener here is an anonymous or inner class.
 */
public class ContactListFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * These four static soft references each hold the last operation started from a menu: contact
     * move, contact removal, group move and group deletion. handleMessage compares an incoming
     * result against them. Because they are static they are shared by every instance of this
     * fragment. If the garbage collector clears one, or it wraps a null operation, get() returns
     * null and that result no longer matches, so no failure toast is shown for it.
     */
    static SoftReference<PendingContactOperation> moveContactRef;
    static SoftReference<PendingContactOperation> deleteContactRef;
    private static SoftReference<PendingContactOperation> moveGroupRef;
    static SoftReference<PendingContactOperation> deleteGroupRef;

    /**
     * Static, so at most one public-note dialog is tracked at a time; showPublicNoteToast closes
     * the previous dialog before it opens a new one.
     */
    private static Dialog liveMessageDialog;
    private ContactsAdapter adapter;
    private ExpandableListView contactsList;
    /**
     * The adapter receives this exact list instance. invalidateContactsCache clears it and refills
     * it in place, so the list must never be reassigned, or the adapter would keep showing the old
     * contents.
     */
    private ArrayList<Element> groups = new ArrayList<>();
    /**
     * Guards initViews against running twice for the same view. onCreateView resets it to false
     * only when it inflates a fresh view.
     */
    private boolean viewCreated = false;

    private LinearLayout alarmsLayout;
    private ImageView alarmImage;
    private TextView alarmCaption;
    private RelativeLayout alarmAnimationLayout;
    private TextView alarmCountText;
    /**
     * Returned by BlinkAnimator.startBlink and passed back on the next call, so repeated
     * updateAlarms calls keep working on the same blink state.
     */
    private BlinkState alarmBlinker;

    private LinearLayout notificationsLayout;
    private ImageView notificationsImage;
    private TextView notificationsCaption;
    private RelativeLayout notificationsAnimationLayout;
    private TextView notificationsCountText;
    /**
     * Created on the first updateNotifications call that gets past the view null checks, then
     * reused, so the BLINK registry always sees the same target object.
     */
    private BlinkState notificationsBlinker;

    private LinearLayout preloaderLayout;
    private ImageView preloaderImage;
    /**
     * Created lazily by invalidateContactsCache and kept for the life of the fragment.
     */
    private ContactsCache contactsCache;

    /**
     * Taken from the "tab_name" argument or from saved state, and passed to each logTabEvent call
     * in the lifecycle methods.
     */
    private String tabName;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The inner timing call runs first, with 0, and whatever it returns becomes the second
        // argument of the outer call.
        AppLog.timing("CLA.onActivityCreated<", AppLog.timing("CLA.onActivityCreated>", 0L));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Required so that the host delivers menu selections, including the hide-offline toggle,
        // to onOptionsItemSelected.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // The view is cached in the base fragment. Only a fresh inflation runs initViews; when a
        // cached view exists, detachView is called and the same view is returned, so the listeners
        // and adapter bound earlier stay in place.
        if(getCachedView() == null)
        {
            View view = inflater.inflate(R.layout.activity_contactlist, container, false);
            // Cleared before initViews so that its guard does not skip binding of this new view.
            viewCreated = false;
            setCachedView(view);
            initViews(view, savedInstanceState);
        }
        else detachView();
        return getCachedView();
    }

    /**
     * Binds every view and listener of the fragment. It returns at once when the view is already
     * built or is null, so calling it again is harmless.
     */
    public void initViews(View view, Bundle savedInstanceState)
    {
        if(viewCreated) return;
        if(view == null) return;

        // When a bundle is available, the tab name is read from it with an empty-string default;
        // otherwise the tab name keeps its current value.
        Bundle bundle = resolveArgs(savedInstanceState);
        if(bundle != null)
        {
            tabName = BundleUtils.getString(bundle, "tab_name", "");
        }

        refreshContacts(false, "CLA.onCreateView");
        // Fills groups from the cache before the adapter is created, so the adapter starts with
        // the current groups.
        invalidateContactsCache("CLA.onCreateView");

        // The adapter receives the shared groups list and five listeners: the user context menu,
        // the group menu button, a long press that shows a user's public note, and two buttons
        // that open messages and user info for the id in the view's tag.
        adapter = new ContactsAdapter((BaseActivity) getActivity(), groups,
                new UserMenuClickListener(this), new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Clicks whose tag is missing or is not an Element are ignored, so only views
                // tagged with their group object open the group menu.
                if (view == null) return;
                Object tag = view.getTag();
                if (tag == null) return;
                if (!(tag instanceof Element)) return;

                Element group = (Element) tag;
                showGroupMenu(group, view);
            }
        },
        // обработчик долгого нажатия
        new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                // getIntTag yields -1 when no integer tag is present; showPublicNoteToast returns
                // false for ids of 0 or less, so such a long press is not consumed.
                int id = StringUtils.getIntTag(view, -1);
                return showPublicNoteToast(id);
            }
        },
        // обработчики нажатий на кнопки
        new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(view == null) return;
                int id = StringUtils.getIntTag(view, -1);
                // Only positive ids open the messages screen; the -1 default from a missing tag
                // does nothing.
                if(id > 0)
                {
                    ((ContactsMainMenuActivity)getActivity())
                            .openMessages(id, true);
                }
            }
        },
        new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                int id = StringUtils.getIntTag(view, -1);
                if (id > 0)
                {
                    ((ContactsMainMenuActivity) getActivity())
                            .openUserInfo(id, true);
                }
            }
        },
        false, null, null, this);

        // Reads the saved hide-offline choice, false by default. onOptionsItemSelected writes the
        // same section and key, so the choice survives restarts.
        boolean hideOffline = IniStorage.getBoolean("contact_list_settings",
                "hide_offline_contacts", false, true);
        adapter.setHideOffline(hideOffline);

        contactsList = (ExpandableListView) view.findViewById(R.id.contactsListView);
        // A null indicator removes the list's default expand arrow.
        contactsList.setGroupIndicator(null);
        contactsList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        contactsList.setAdapter(adapter);

        contactsList.setDividerHeight(0);
        // Handles long presses on group rows only. The flat position is converted to a packed
        // position; for a child row, or for a group index outside the list, the handler returns
        // false and the press is left to the default handling.
        contactsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Packed positions combine type and group index. For example, a long press on a
                // flat row that belongs to group 2 as a child gives TYPE_CHILD and returns false,
                // while the header row of group 2 gives TYPE_GROUP with group 2.
                long packed = contactsList.getExpandableListPosition(position);
                int type = ExpandableListView.getPackedPositionType(packed);
                int groupPos = ExpandableListView.getPackedPositionGroup(packed);

                if (type != ExpandableListView.PACKED_POSITION_TYPE_GROUP || groupPos < 0
                            || groupPos > groups.size())
                {
                    return false;
                }

                Element group = groups.get(groupPos);
                if (group == null) return false;

                // The menu is anchored at the row's menu-button area, so it opens where the
                // group's menu button would open it.
                View anchor = view.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout);
                return showGroupMenu(group, anchor);
            }
        });

        // отображение на странице процесса загрузки каталогов
        preloaderLayout = (LinearLayout) view.findViewById(R.id.contactListActivityPreloaderLayout);
        preloaderImage = (ImageView) view.findViewById(R.id.contactListActivityPreloaderImageView);
        // The preloader starts hidden while its spinner is started; onMessageResult later shows or
        // hides the layout and switches the spinner's registration on or off.
        preloaderLayout.setVisibility(View.GONE);
        BaseActivity.startSpinner(preloaderImage);

        // тревоги
        alarmsLayout = (LinearLayout) view.findViewById(R.id.contactlistAlarmsLayout);
        alarmImage = (ImageView) view.findViewById(R.id.contactlistAlarmImage);
        alarmCaption = (TextView) view.findViewById(R.id.contactlistAlarmCaption);
        alarmAnimationLayout = (RelativeLayout) view.findViewById(R.id.contactlistAlarmAnimationLayout);
        alarmCountText = (TextView) view.findViewById(R.id.contactlistAlarmAnimationCountText);

        // Применение настроек шрифтов
        ViewUtils.applyFont(alarmCaption, getHostActivity());
        alarmCaption.setIncludeFontPadding(false);

        float captionSize = FontSettings.captionTextSize();
        // The alarm caption uses the full caption size, while the notifications caption below is
        // scaled by 0.75, so the alarm banner reads larger.
        ViewUtils.setScaledTextSize(alarmCaption, captionSize * 1.0f);

        ViewUtils.applyFont(alarmCountText, getHostActivity());
        alarmCountText.setIncludeFontPadding(false);

        float countSize = FontSettings.countTextSize();
        // Counters are drawn at five sixths of the configured count size; for example, a count
        // size of 18 gives 15.
        ViewUtils.setScaledTextSize(alarmCountText, countSize * 5.0f/6.0f);

        ViewUtils.applyHighlight(alarmCountText, getHostActivity());
        // The counter starts at "0" and the whole banner stays hidden until updateAlarms decides
        // what to show.
        alarmCountText.setText("0");

        // если тревог нет, то не показываем
        alarmsLayout.setVisibility(View.GONE);

        // уведомления
        notificationsLayout = (LinearLayout) view.findViewById(R.id.contactlistTalvovanNotificationsLayout);
        notificationsImage = (ImageView) view.findViewById(R.id.contactlistTalvovanNotificationsImage);
        notificationsCaption = (TextView) view.findViewById(R.id.contactlistTalvovanNotificationsCaption);
        notificationsAnimationLayout = (RelativeLayout) view.findViewById(R.id.contactlistTalvovanNotificationsAnimationLayout);
        notificationsCountText = (TextView) view.findViewById(R.id.contactlistTalvovanNotificationsCountText);

        // Применение настроек шрифтов
        ViewUtils.applyFont(notificationsCaption, getHostActivity());
        notificationsCaption.setIncludeFontPadding(false);

        float captionSize2 = FontSettings.captionTextSize();
        // Three quarters of the caption size; for example, a caption size of 20 gives 15 for the
        // notification caption.
        ViewUtils.setScaledTextSize(notificationsCaption, captionSize2 * 0.75f);

        ViewUtils.applyFont(notificationsCountText, getHostActivity());
        notificationsCountText.setIncludeFontPadding(false);

        float countSize2 = FontSettings.countTextSize();
        ViewUtils.setScaledTextSize(notificationsCountText, countSize2 * 5.0f / 6.0f);

        ViewUtils.applyHighlight(notificationsCountText, getHostActivity());
        notificationsCountText.setText("0");

        // если уведомлений нет, то не показываем
        notificationsLayout.setVisibility(View.GONE);

        // The test button may be absent from the layout, so it is bound only when found; its
        // clicks go to this fragment's onClick.
        Button btnTest = (Button) view.findViewById(R.id.contactlistButtonTest);
        if (btnTest != null)
        {
            btnTest.setOnClickListener(this);
        }

        ((ContactsMainMenuActivity)getActivity()).logTabEvent(tabName, "contactListActivity_create");

        // Set last, after every view has been found and bound, so that only a complete run makes
        // later calls return early.
        viewCreated = true;
    }

    /**
     * Builds and shows the context menu for a user row. The view tag is a string "id;groupId". For
     * example, "42;3" yields user 42 looked up with type 2 and group 3 looked up with type -1;
     * each missing part becomes -1.
     */
    private class UserMenuClickListener implements View.OnClickListener
    {
        final ContactListFragment fragment;

        UserMenuClickListener(ContactListFragment f)
        {
            fragment = f;
        }

        @Override
        public void onClick(View view)
        {
            if(view == null) return;
            if(view.getTag() == null) return;

            // Each nextInt call reads up to the next ";" and falls back to -1 when no number can
            // be read.
            StringUtils.Tokenizer t = new StringUtils.Tokenizer(view.getTag().toString());
            int id = t.nextInt(";", -1);
            int groupId = t.nextInt(";", -1);

            // A row with no valid user id opens no menu. A missing group id still goes to the
            // lookup as -1.
            if(id < 0) return;
            final Element user = ElementFactory.get(id, 2);
            // Both lookups may return null. The menu is still built in that case, which is why
            // each item's handler checks again before acting.
            final Element group = ElementFactory.get(groupId, -1);

            // Selects the "my" wording for the labels when the row is the signed-in user, and
            // below removes the move and remove items for that user.
            final boolean isMySelf = (id == Session.currentUserId());

            ArrayList<ContextMenu.ContextMenuItem> menuItems = new ArrayList<>();

            menuItems.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_info",
                            StringUtils.getString(isMySelf ? R.string.action_show_my_user_info : R.string.action_show_user_info),
                            new View.OnClickListener(){
                                @Override
                                public void onClick(View view)
                                {
                                    // The info item opens by the parsed id, while the messages and
                                    // forum items use user.getId().
                                    if(user == null) return;
                                    ((ContactsMainMenuActivity)getActivity()).openUserInfo(id, true);
                                }
                            }));

            menuItems.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_new_messages",
                            StringUtils.getString(isMySelf?R.string.action_my_messages_name:R.string.action_messages_name),
                            new View.OnClickListener(){
                                @Override
                                public void onClick(View view)
                                {
                                    if(user == null) return;
                                    ((ContactsMainMenuActivity)getActivity()).openMessages(user.getId(), true);
                                }
                            }));

            // The forum item appears only when the user was found and has a forum; its handler
            // also passes the unread count on.
            if(user != null)
            {
                if(user.hasForum())
                {
                    menuItems.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_forums_white",
                            StringUtils.getString(isMySelf ? R.string.action_show_my_user_forum : R.string.action_show_user_forum), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if(user == null) return;
                            ((ContactsMainMenuActivity)getActivity())
                                    .openUserForum(user.getId(), user.getUnreadCount(), true);
                        }
                    }));
                }
            }

            menuItems.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                            StringUtils.getString(isMySelf ? R.string.action_show_my_user_marks : R.string.action_show_user_marks),
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    if(user == null) return;
                                    ((ContactsMainMenuActivity)getActivity())
                                            .openUserMarks(id, true);
                                }
                            }));

            // With files enabled, another user's menu gets the shared-files item (mode 2) and that
            // user's files item (mode 3), and the signed-in user gets their own files item (mode
            // 7). With files disabled, none of these items is added.
            final boolean filesEnabledUserMenu = FileFeatures.isFilesEnabled();
            final boolean otherUserUserMenu = (filesEnabledUserMenu && id != Session.currentUserId());
            final boolean selfUserUserMenu = (filesEnabledUserMenu && id == Session.currentUserId());

            if(otherUserUserMenu)
            {
                ContextMenu.ContextMenuItem commonFilesItem = new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_common_files_lowered", "Общие файлы с пользователем",
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if(user == null) return;
                                BaseActivity.openFiles(((ContactsMainMenuActivity)getActivity()), user, 2, null, null);
                            }
                        });
                commonFilesItem.dividerAbove = false;
                commonFilesItem.dividerBelow = true;
                menuItems.add(commonFilesItem);
            }
            if(otherUserUserMenu)
            {
                menuItems.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_files_of_user", "Файлы пользователя",
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if(user == null) return;
                                BaseActivity.openFiles(((ContactsMainMenuActivity)getActivity()), user, 3, null, null);
                            }
                        }));
            }
            if(selfUserUserMenu)
            {
                ContextMenu.ContextMenuItem myFilesItem = new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_files_of_user", "Мои файлы",
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if(user == null) return;
                                BaseActivity.openFiles(((ContactsMainMenuActivity)getActivity()), user, 7, null, null);
                            }
                        });
                myFilesItem.dividerAbove = false;
                myFilesItem.dividerBelow = true;
                menuItems.add(myFilesItem);
            }

            // Becomes true when the move item is added. Both blocks test the same condition, so
            // whenever the remove item exists it gets a divider above and none below.
            boolean hasNonCatalogueItems = false;

            // Moving and removing are offered only for other users, never for the signed-in user.
            if(id != Session.currentUserId())
            {
                ContextMenu.ContextMenuItem moveUserToGroupMenuItem = new ContextMenu.ContextMenuItem(
                        "@drawable;vmg_empty;vmg_context_menu_move_from",
                        StringUtils.getString(R.string.action_move_user_to_group_name),
                        new MoveUserClickListener(user, group));

                moveUserToGroupMenuItem.dividerAbove = false;
                moveUserToGroupMenuItem.dividerBelow = true;

                menuItems.add(moveUserToGroupMenuItem);

                hasNonCatalogueItems = true;
            }

            if(id != Session.currentUserId())
            {
                ContextMenu.ContextMenuItem removeContactMenuItem = new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete",
                        StringUtils.getString(R.string.action_remove_user_from_contacts),
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                if(user == null) return;

                                // Without group-editing rights the item does nothing and no
                                // confirmation appears.
                                if (!Session.canEditGroups()) return;

                                String msg = "Удалить пользователя из группы контактов?";

                                DialogConfig dlgCfg = new DialogConfig("Контакты",
                                        msg, 2,
                                        -1);
                                DialogConfig.ConfirmListener listener = new DialogConfig.ConfirmListener()
                                {
                                    @Override
                                    public void onDialogResult(DialogConfig dlgConfig, int result)
                                    {
                                        // Only result 2 starts the removal; any other dialog
                                        // result leaves the contact as it is.
                                        if(result == 2)
                                        {
                                            // удаляем из группы
                                            PendingContactOperation op = ContactActions.removeUserFromGroup(
                                                    user, group, getHandler(), null);
                                            if(op != null)
                                            {
                                                deleteContactRef = new SoftReference<>(op);
                                            }
                                        }
                                    }
                                };
                                DialogActivity.showDialog((BaseActivity) getActivity(), dlgCfg,
                                        listener, false);
                            }
                        });
                removeContactMenuItem.dividerAbove = hasNonCatalogueItems;
                removeContactMenuItem.dividerBelow = !hasNonCatalogueItems;

                menuItems.add(removeContactMenuItem);
            }


            // The catalogue item is added only when the catalogue is available, and a tap does
            // nothing while it is locked.
            if(FeatureFlags.isCatalogueAvailable())
            {
                ContextMenu.ContextMenuItem openFullUsersListMenuItem = new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_com_app_icon_inverted",
                        "Справочник и добавление контактов",
                        new View.OnClickListener(){
                            @Override
                            public void onClick(View view)
                            {
                                if(FeatureFlags.isCatalogueLocked())
                                {
                                    return;
                                }
                                Intent catalogIntent = new Intent(((ContactsMainMenuActivity)getActivity()), UsersCatalogActivity.class);
                                BaseActivity.startTrackedActivity((ContactsMainMenuActivity)getActivity(),
                                        catalogIntent, "cmma:userCatalogueMenuItemClick>app_catalogue");
                            }
                        });
                openFullUsersListMenuItem.dividerAbove = false;
                openFullUsersListMenuItem.dividerBelow = true;

                menuItems.add(openFullUsersListMenuItem);
            }

            // Menus open at the last touch point reported by the host activity, limited by its
            // maximum menu size. The final false separates a top-level menu from the move submenu,
            // which passes true.
            BaseActivity activity = fragment.getHostActivity();
            Point lastTouch = activity.getLastTouchPoint();
            ContextMenu.show(menuItems, activity, view, lastTouch.x, lastTouch.y,
                    activity.getMenuMaxWidth(), activity.getMenuMaxHeight(), false);
        }

        /**
         * Opens the move dialog for one user taken from its group, and turns the chosen result
         * into a contact operation.
         */
        class MoveUserClickListener implements View.OnClickListener
        {
            final Element user;
            final Element group;

            MoveUserClickListener(Element user, Element group)
            {
                this.user = user;
                this.group = group;
            }

            @Override
            public void onClick(View view)
            {
                if(user == null) return;
                MoveContactsDialog.showMoveFromContactsDialog(getHostActivity(), user.getId(), null, group,
                        new MoveContactsDialog.GroupChoiceListener()
                {
                    @Override
                    public void onGroupChosen(int result, Element.ContactGroup to, String name)
                    {
                        // Result 0 removes the user from contacts and dismisses the dialog when
                        // done. Result 1 moves the user to the chosen existing group, or to a new
                        // group with the given name when no group was chosen. Any other result
                        // does nothing.
                        if(result == 0)
                        {
                            // Removal is tracked in deleteContactRef rather than moveContactRef,
                            // so its failure toast says the contact was not deleted. A null
                            // operation is still wrapped, and its get() simply never matches.
                            deleteContactRef = new SoftReference<>(ContactActions.removeFromContacts(
                                    user, group, getHandler(), MoveContactsDialog::dismiss));
                        }
                        else if(result == 1)
                        {
                            moveContactRef = new SoftReference<>(to != null
                                    ? ContactActions.moveToGroup(user, group, to, getHandler(), null)
                                    : ContactActions.moveToNewGroup(user, group, name, getHandler(), null));
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds and shows the context menu for a group header. It returns false without showing
     * anything when there is no anchor view, when the group id is -1000, or when the group is not
     * in groups; otherwise it returns true, which consumes the long press.
     */
    private boolean showGroupMenu(final Element group, View view)
    {
        if(view == null) return false;

        // Groups with id -1000 get no menu; the expansion save and restore skip the same id.
        if(group.getId() == -1000) return false;

        int index = groups.indexOf(group);
        if(index < 0) return false;

        // The group at index 0 cannot move at all, and moving to the start or one step up needs
        // index 2 or more. For example, index 1 of 5 allows neither start nor higher; lower and
        // end are decided by IndexUtils.
        boolean canMoveInList = (index != 0);
        boolean canMoveToListStart = (index > 1);
        boolean canMoveToListLower = IndexUtils.canMoveLower(index, groups.size());
        boolean canMoveToListHigher = (index > 1);
        boolean canMoveToListEnd = IndexUtils.canMoveToEnd(index, groups.size());

        // The move item is offered only when the group is not first and at least one direction is
        // possible.
        boolean possibleToMove2 = (canMoveInList ?
                        (canMoveToListStart || canMoveToListEnd
                                    || canMoveToListHigher || canMoveToListLower)
                        : false);

        ArrayList<ContextMenu.ContextMenuItem> menuItems = new ArrayList<>();

        // Only contact groups have a parent. The parent section is dropped when the parent has no
        // unread items and a non-positive id, so a parent shows when its id is positive or its
        // unread count is above zero.
        Element parentGroup = null;
        if(group instanceof Element.ContactGroup)
        {
            parentGroup = ((Element.ContactGroup)group).parent;
            // For example, a parent with id 0 and 0 unread is dropped, while a parent with id 0
            // and 2 unread keeps its section.
            if(parentGroup != null
                    && parentGroup.getUnreadCount() <= 0
                    && parentGroup.getId() <= 0)
            {
                parentGroup = null;
            }
        }

        // Records whether the parent section was added. Divider placement of the following items
        // depends on it through othersSectionExists.
        boolean itemExists = false;
        if(parentGroup != null)
        {
            String groupName = ElementTabsController.getElementTitle(parentGroup);
            final Element group2 = parentGroup;

            menuItems.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_info",
                    String.format("Информация о %s", groupName),
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if(group2 == null) return;
                            BaseActivity.showElementInfo(
                                    ((ContactsMainMenuActivity)getActivity()), group2);
                        }
                    }));

            menuItems.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_forums_white",
                    String.format("Канал %s", groupName),
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if(group2 == null) return;
                            BaseActivity.openChannel(
                                    ((ContactsMainMenuActivity)getActivity()), group2);
                        }
                    }));

            menuItems.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                    String.format("Пометки к %s", groupName),
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if(group2 == null) return;
                            BaseActivity.openGroupMarks(
                                    ((ContactsMainMenuActivity)getActivity()),
                                    group2, false);
                        }
                    }));

            // The parent's files item is added only when files are enabled; it opens the files
            // screen with mode 1 for the parent element.
            if(FileFeatures.isFilesEnabled())
            {
                ContextMenu.ContextMenuItem groupFilesItem = new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_common_files_lowered", String.format("Файлы %s", groupName),
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (group2 == null) return;
                            BaseActivity.openFiles(((ContactsMainMenuActivity)getActivity()), group2, 1, null, null);
                        }
                    });
                groupFilesItem.dividerBelow = true;
                groupFilesItem.dividerAbove = false;
                menuItems.add(groupFilesItem);
            }

            itemExists = true;
        }

        // Starts as the opposite of itemExists. When the move item is added it takes a divider
        // above only if there was no parent section, and after it othersSectionExists becomes
        // true, so the rename item then gets a divider above.
        boolean othersSectionExists = !itemExists;
        if(possibleToMove2)
        {
            ArrayList<ContextMenu.ContextMenuItem> moveSubmenuItems = new ArrayList<>();
            // Each direction item goes into a submenu that opens from the single move item below.
            if(canMoveToListStart)
            {
                moveSubmenuItems.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty",
                        StringUtils.getString(R.string.action_move_item_to_list_start),
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                if(group == null) return;
                                // The flags are final copies captured when the menu was built, so
                                // a tap acts on the position the group had at that moment.
                                if(!canMoveToListStart) return;
                                // The two booleans pick the direction: (true, true) to start,
                                // (true, false) one higher, (false, false) one lower and (false,
                                // true) to end, matching the four submenu items.
                                PendingContactOperation op = ContactActions.move(group, true, true, getHandler(), null);
                                if(op != null)
                                {
                                    moveGroupRef = new SoftReference<>(op);
                                }
                            }
                        }));
            }
            if(canMoveToListHigher)
            {
                moveSubmenuItems.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty",
                        StringUtils.getString(R.string.action_move_item_in_list_higher),
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                if(group == null) return;
                                if(!canMoveToListHigher) return;
                                PendingContactOperation op = ContactActions.move(group, true, false, getHandler(), null);
                                if(op != null)
                                {
                                    moveGroupRef = new SoftReference<>(op);
                                }
                            }
                        }));
            }
            if(canMoveToListLower)
            {
                moveSubmenuItems.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty",
                        StringUtils.getString(R.string.action_move_item_in_list_lower),
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                if(group == null) return;
                                if(!canMoveToListLower) return;
                                PendingContactOperation op = ContactActions.move(group, false, false, getHandler(), null);
                                if(op != null)
                                {
                                    moveGroupRef = new SoftReference<>(op);
                                }
                            }
                        }));
            }
            if(canMoveToListEnd)
            {
                moveSubmenuItems.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty",
                        StringUtils.getString(R.string.action_move_item_to_list_end),
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                if(group == null) return;
                                if(!canMoveToListEnd) return;
                                PendingContactOperation op = ContactActions.move(group, false, true, getHandler(), null);
                                if(op != null)
                                {
                                    moveGroupRef = new SoftReference<>(op);
                                }
                            }
                        }));
            }

            ContextMenu.ContextMenuItem moveToListMenuItem = new ContextMenu.ContextMenuItem("@drawable;vmg_empty",
                    StringUtils.getString(R.string.action_move_contacts_group_in_list),
                    false, false, true, false, false, false,
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if(group == null) return;
                            if(view == null) return;

                            // The submenu anchors at the item's whole row: the tapped view itself
                            // when it is that row, otherwise its parent.
                            LinearLayout layout = (view.getId() == R.id.contextMenuItemLayoutTotalLayout) ?
                                    ((LinearLayout)view) : ((LinearLayout)view.getParent());

                            BaseActivity activity = getHostActivity();
                            Point lastTouch = activity.getLastTouchPoint();
                            // Opens the collected direction items as a submenu, marked by the
                            // final true, at the last touch point.
                            ContextMenu.show(moveSubmenuItems, activity, layout,
                                    lastTouch.x, lastTouch.y, activity.getMenuMaxWidth(), activity.getMenuMaxHeight(), true);
                        }
                    });
            // When othersSectionExists is false, the move item sits directly under the parent
            // section and gets a divider below instead of above.
            moveToListMenuItem.dividerBelow = !othersSectionExists;
            moveToListMenuItem.dividerAbove = othersSectionExists;

            menuItems.add(moveToListMenuItem);

            othersSectionExists = true;
        }

        {
            // Rename is always offered for a group that reaches this point; the same dialog with a
            // null group serves the new-group item further down.
            ContextMenu.ContextMenuItem renameContactsGroupMenuItem = new ContextMenu.ContextMenuItem("@drawable;vmg_empty",
                    StringUtils.getString(R.string.action_rename_contact_group_name),
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (group == null) return;
                            GroupRenameDialog.show(getHostActivity(), group, null);
                        }
                    });
            renameContactsGroupMenuItem.dividerAbove = othersSectionExists;
            renameContactsGroupMenuItem.dividerBelow = !othersSectionExists;

            menuItems.add(renameContactsGroupMenuItem);
        }

        {
            ContextMenu.ContextMenuItem addUserToContactsMenuItem = new ContextMenu.ContextMenuItem("@drawable;vmg_empty",
                    StringUtils.getString(
                            R.string.action_add_user_contact_to_group_name), new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(group == null) return;
                    BaseActivity activity = getHostActivity();
                    // Adding a user is forwarded only when the main menu is active and the host is
                    // the contacts main menu activity; otherwise the tap does nothing.
                    if(BaseActivity.isMainMenuActive(activity) && activity instanceof ContactsMainMenuActivity)
                    {
                        ((ContactsMainMenuActivity)activity).addToGroup(false, group);
                    }
                }
            });
            addUserToContactsMenuItem.dividerAbove = true;
            addUserToContactsMenuItem.dividerBelow = false;

            menuItems.add(addUserToContactsMenuItem);
        }

        {
            ContextMenu.ContextMenuItem deleteContactsGroupMenuItem = new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete",
                    StringUtils.getString(
                            R.string.action_delete_contacts_group_name), new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(group == null) return;

                    // The confirmation text depends on the group's contact count: an empty group
                    // asks to delete the group, any other count asks to delete the group together
                    // with its users.
                    int count = group.getContactsCount();
                    String msg = (count == 0)
                            ? "Удалить группу из контактов?"
                            : "Удалить группу вместе с пользователями из контактов?";

                    DialogConfig dlgCfg = new DialogConfig("Контакты",
                            msg, 2,
                            -1);
                    DialogConfig.ConfirmListener listener
                            = new DialogConfig.ConfirmListener()
                    {
                        @Override
                        public void onDialogResult(DialogConfig dlgConfig, int result)
                        {
                            if(result == 2)
                            {
                                PendingContactOperation op = ContactActions.deleteGroup(
                                            group, getHandler(), null);
                                if(op != null)
                                {
                                    deleteGroupRef = new SoftReference<>(op);
                                }
                            }
                        }
                    };
                    DialogActivity.showDialog((BaseActivity)getActivity(),
                            dlgCfg, listener, false);
                }
            });
            deleteContactsGroupMenuItem.dividerAbove = true;
            deleteContactsGroupMenuItem.dividerBelow = false;

            menuItems.add(deleteContactsGroupMenuItem);
        }

        {
            ContextMenu.ContextMenuItem addContactsGroupMenuItem = new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_plus_white",
                    "Новая группа контактов", new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Passing a null group opens the rename dialog with no existing group, for the
                    // "new contacts group" item.
                    GroupRenameDialog.show(getHostActivity(), null, null);
                }
            });
            addContactsGroupMenuItem.dividerAbove = true;
            addContactsGroupMenuItem.dividerBelow = false;

            menuItems.add(addContactsGroupMenuItem);
        }

        if(FeatureFlags.isCatalogueAvailable())
        {
            ContextMenu.ContextMenuItem openFullUsersListMenuItem = new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_com_app_icon_inverted",
                    "Справочник и добавление контактов",
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if(FeatureFlags.isCatalogueLocked())
                            {
                                return;
                            }
                            Intent catalogIntent = new Intent(((ContactsMainMenuActivity)getActivity()), UsersCatalogActivity.class);
                            BaseActivity.startTrackedActivity(((ContactsMainMenuActivity)getActivity()), catalogIntent, "cmma:userCatalogueMenuItemClick>app_catalogue");
                        }
                    });
            openFullUsersListMenuItem.dividerAbove = false;
            openFullUsersListMenuItem.dividerBelow = true;

            menuItems.add(openFullUsersListMenuItem);
        }

        BaseActivity activity = getHostActivity();
        Point lastTouch = activity.getLastTouchPoint();
        ContextMenu.show(menuItems, activity, view, lastTouch.x, lastTouch.y,
                activity.getMenuMaxWidth(), activity.getMenuMaxHeight(), false);

        return true;
    }

    /**
     * Also returned by getScreenName, so the screen name and the default tab id stay the same.
     */
    public static String defaultTabId()
    {
        return "main:contacts";
    }

    /**
     * Reloads the groups and keeps the scroll position. The position is measured before the
     * reload; when invalidateCatalogues is true, a deferred task notifies the adapter again,
     * restores expansion and scrolls back. Without that flag the scroll position is measured but
     * not restored.
     */
    private void refreshContacts(boolean invalidateCatalogues, String reason)
    {
        // -1 means "nothing to restore" and stays so when the list has no child views, for example
        // before the first layout pass.
        int scrollTo = -1;
        int y = 0;
        if(contactsList != null)
        {
            View v = contactsList.getChildAt(0);
            if(v != null)
            {
                scrollTo = contactsList.getFirstVisiblePosition();
                // The top child's offset inside the padding. For example, first visible position
                // 12, child top 40 and padding 8 give setSelectionFromTop(12, 32) later.
                y = (v.getTop() - contactsList.getPaddingTop());
            }
        }

        // The cache is reloaded only when an adapter exists; initViews fills groups itself before
        // creating the adapter.
        if(adapter != null)
        {
            invalidateContactsCache("CLA.initCatalogs>" + StringUtils.valueOrDefault(reason, "(null)"));
            adapter.notifyDataSetChanged();
        }

        if(invalidateCatalogues)
        {
            final int scrollTo2 = scrollTo;
            final int y2 = y;
            // Deferred through runWhenReady, so the expansion restore and the scroll restore
            // happen after the reload and run only when the host is ready.
            BaseActivity.runWhenReady(this, new Runnable()
            {
                @Override
                public void run()
                {
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        // Expansion is restored after notifyDataSetChanged because the number and
                        // order of groups may have changed.
                        restoreGroupExpansion();
                    }
                    if(scrollTo2 >= 0)
                    {
                        if(contactsList != null)
                        {
                            contactsList.setSelectionFromTop(scrollTo2, y2);
                        }
                    }
                }
            });
        }
    }

    /**
     * Refills the shared groups list from ContactsCache, creating the cache on first use; each
     * call is logged together with its reason.
     */
    private void invalidateContactsCache(String reason)
    {
        AppLog.log("CONTACTS_CHECK", String.format("invalidateContactsCache>%s",
                StringUtils.valueOrDefault(reason, "(null)")));

        if(contactsCache == null)
        {
            contactsCache = new ContactsCache();
        }

        contactsCache.trace("CLA.invalidateContactsCache>" + StringUtils.valueOrDefault(reason, "(null)"));

        // The list is cleared and filled in place rather than replaced, which keeps the adapter's
        // reference valid.
        groups.clear();
        groups.addAll(contactsCache.getAll());
    }

    /**
     * Puts the tab id into the fragment arguments under "tab_name", where initViews and
     * applySavedState read it back.
     */
    public static ContactListFragment newInstance(String tabId) {
        Bundle b = new Bundle();
        b.putString("tab_name", tabId);
        ContactListFragment f = new ContactListFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        ((ContactsMainMenuActivity)getActivity()).logTabEvent(tabName, "contactListActivity_start");

        // Reapplies the saved expansion state each time the fragment becomes visible.
        restoreGroupExpansion();
    }

    /**
     * Shows a user's public note in a custom dialog and returns whether the long press was
     * handled. Any open note dialog is closed first, even when nothing new is shown.
     */
    private boolean showPublicNoteToast(int id)
    {
        // Closing and clearing the static dialog first keeps at most one note dialog tracked, even
        // across fragment instances.
        BaseActivity.dismissDialog(liveMessageDialog);
        liveMessageDialog = null;

        boolean handledDipatch = false;

        // Returns false for ids of 0 or less, for an unknown user, for a user without a note, for
        // empty note text and for an empty formatted date.
        if(id <= 0)
        {
            return handledDipatch;
        }

        // A type-2 lookup here is cast straight to UserElement to reach the note fields.
        UserElement user = (UserElement) ElementFactory.get(id, 2);

        if(user == null)
        {
            return handledDipatch;
        }

        if(!user.hasNote())
        {
            return handledDipatch;
        }

        String message = user.note.text;
        String date = StringUtils.formatDate(user.note.date);

        if(message == null || message.length() <= 0)
        {
            return handledDipatch;
        }
        // A date that formats to an empty string suppresses the dialog just as empty text does.
        if(date.length() <= 0)
        {
            return handledDipatch;
        }

        handledDipatch = true;

        final BaseActivity activity = getHostActivity();
        final LinearLayout toastLayout = (LinearLayout) BaseActivity.inflaterOf(activity).inflate(R.layout.livemsg_toast_layout, null);

        // The dialog has no title and a transparent window background, so the nine-patch panels
        // set below define its visible shape.
        liveMessageDialog = DialogFactory.create(activity, toastLayout);
        liveMessageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // From here on the dialog's panels, caption, date, icon and text are filled one block at a
        // time inside the inflated layout.
        liveMessageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // верхний скругленный край
        {
            LinearLayout topPartLayout = (LinearLayout) toastLayout.findViewById(R.id.liveMsgToastTopLayout);
            NinePatchDrawable bkDrawable = (NinePatchDrawable) DrawableUtils.loadDrawable(activity, R.mipmap.login_top);
            ViewUtils.setBackground(topPartLayout, bkDrawable);
        }
        // верхняя надпись
        {
            int padding = ViewUtils.dpToPx(15.0f, activity);

            LinearLayout topCaptionLayout = (LinearLayout) toastLayout.findViewById(R.id.liveMsgToastTopCaptionLayout);
            NinePatchDrawable bkDrawable = (NinePatchDrawable) DrawableUtils.loadDrawable(activity, R.mipmap.login_top_content);
            ViewUtils.setBackground(topCaptionLayout, bkDrawable);
            topCaptionLayout.setPadding(0, 0, 0, padding);
        }
        // средний блок - содержимое
        {
            int padding = ViewUtils.dpToPx(10.0f, activity);

            LinearLayout middleLayout = (LinearLayout) toastLayout.findViewById(R.id.liveMsgToastMiddlePartLayout);
            NinePatchDrawable bkDrawable = (NinePatchDrawable) DrawableUtils.loadDrawable(activity, R.mipmap.login_bottom_content);
            ViewUtils.setBackground(middleLayout, bkDrawable);
            middleLayout.setPadding(padding, 0, padding, padding);
        }
        // нижний скругленный край
        {
            LinearLayout bottomLayout = (LinearLayout) toastLayout.findViewById(R.id.liveMsgToastBottomLayout);
            NinePatchDrawable bkDrawable = (NinePatchDrawable) DrawableUtils.loadDrawable(activity, R.mipmap.login_bottom);
            ViewUtils.setBackground(bottomLayout, bkDrawable);
        }
        // заголовок
        {
            TextView captionControl = (TextView) toastLayout.findViewById(R.id.liveMsgToastCaptionText);
            ViewUtils.applyCaption(captionControl, activity);
            captionControl.setText("Публичная заметка");
        }
        // дата и время
        {
            TextView dateControl = (TextView) toastLayout.findViewById(R.id.liveMsgToastDateText);
            ViewUtils.applyCaption(dateControl, activity);
            dateControl.setText(date);
        }
        // изображение
        {
            ImageView img = (ImageView) toastLayout.findViewById(R.id.liveMsgToastImg);
            Drawable drawable = DrawableUtils.loadNamed("@drawable;vmg_live");
            // A new drawable is made from the constant state and mutated, so changes to this copy
            // do not reach other drawables from the same resource.
            drawable = drawable.getConstantState().newDrawable().mutate();
            img.setImageDrawable(drawable);
        }
        // основной текст сообщения
        {
            TextView msgText = (TextView) toastLayout.findViewById(R.id.liveMsgToastText);
            ViewUtils.applyCaption(msgText, activity);
            msgText.setText(message);
            msgText.setMovementMethod(new ScrollingMovementMethod());   // for scrolling long texts
        }
        // нижняя группа управляющих кнопок
        {
            // The OK and close buttons share one listener, which closes the dialog and clears the
            // static field.
            View.OnClickListener onClickListener
                    = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    BaseActivity.dismissDialog(liveMessageDialog);
                    liveMessageDialog = null;
                }
            };
            // кнопка Ok
            {
                ImageButton imgButton = (ImageButton) toastLayout.findViewById(R.id.liveMsgToastBtnOk);
                imgButton.setOnClickListener(onClickListener);
            }
            // кнопка Close
            {
                ImageButton imgButton = (ImageButton) toastLayout.findViewById(R.id.liveMsgToastCaptionBtnClose);
                imgButton.setOnClickListener(onClickListener);
            }

            LinearLayout layout = (LinearLayout) toastLayout.findViewById(R.id.liveMsgToastBtnsLayout);
            // The buttons row is hidden after its listeners are set.
            layout.setVisibility(View.GONE);
        }

        // Clears the static field however the dialog is closed, for example by back or by touching
        // outside, not only through the buttons.
        liveMessageDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dlgInterface)
            {
                BaseActivity.dismissDialog(liveMessageDialog);
                liveMessageDialog = null;
            }
        });

        liveMessageDialog.show();

        return handledDipatch;
    }



    /**
     * Resume runs a full refresh with deferred scroll and expansion restore, restores expansion
     * right away as well, redraws the visible rows, updates both banners and asks the
     * notifications controller to sync with the server.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // true here asks for the deferred pass, which restores the scroll position taken just
        // before the reload.
        refreshContacts(true, "CLA.onResume");

        ((ContactsMainMenuActivity)getActivity()).logTabEvent(tabName, "contactListActivity_resume");

        restoreGroupExpansion();

        // With checkMatch false, the deferred pass notifies the adapter whenever the list exists.
        refreshVisibleItems(false, null);

        updateAlarms();
        updateNotifications();
        TalvovanNotificationsController.syncWithServer();
    }

    /**
     * Hands the alarm views and the previous blink state to BlinkAnimator, which decides what to
     * show; the returned state is kept for the next call, and a banner tap goes to
     * BlinkAnimator.onAlarmClick.
     */
    public void updateAlarms()
    {
        alarmBlinker = BlinkAnimator.startBlink(this,
                null, alarmsLayout, alarmImage, alarmCaption,
                alarmBlinker, alarmAnimationLayout, alarmCountText,
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        BlinkAnimator.onAlarmClick(ContactListFragment.this);
                    }
                });

    }

    /**
     * Updates the important-notifications banner from the count. The banner shows only when the
     * count is above zero, and its counter blinks only when the formatted count is non-empty. The
     * caption comes from getNotificationText, and all five views open the notifications screen.
     */
    public void updateNotifications()
    {
        getHostActivity();
        int count = BaseActivity.getImportantNotificationsCount();

        // Returns before any change when initViews has not bound the banner views yet.
        if(notificationsLayout == null) return;
        if(notificationsImage == null) return;
        if(notificationsCaption == null) return;

        // состояние анимации счетчика
        if(notificationsAnimationLayout == null) return;
        if(notificationsCountText == null) return;

        // The blink state is created once and then its view, counter, tag and host are refreshed
        // on every call.
        if(notificationsBlinker == null)
        {
            notificationsBlinker = new BlinkState();
        }

        notificationsBlinker.view = notificationsAnimationLayout;
        notificationsBlinker.countView = notificationsCountText;

        BlinkState state = notificationsBlinker;
        boolean use = (count > 0);

        String tag = "CLA.TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG";

        // A fixed tag is set on the state, so repeated calls update the same entry in the animator
        // registry.
        state.tag = tag;
        state.host = getHostActivity();

        // For example, a count of 3 formats to a non-empty string, so blinking is switched on. A
        // count of 0 switches blinking off, hides the counter and then hides the whole banner.
        if (use)
        {
            String str = StringUtils.formatCount(count);
            notificationsCountText.setText(str);

            // When formatting yields an empty string for a positive count, blinking stops and the
            // counter area is hidden while the banner itself stays visible.
            boolean blink = (str.length() != 0);
            if(blink)
            {
                AnimatorRegistry.updateTarget(AnimatorRegistry.BLINK, notificationsBlinker, true,
                        "talvovanNotifCountBlinnk", ContactListFragment.this);
            }
            else
            {
                AnimatorRegistry.updateTarget(AnimatorRegistry.BLINK, notificationsBlinker, false,
                        "talvovanNotifCountBlinnk", ContactListFragment.this);

                notificationsAnimationLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            AnimatorRegistry.updateTarget(AnimatorRegistry.BLINK, notificationsBlinker, false,
                    "talvovanNotifCountBlinnk", ContactListFragment.this);

            notificationsAnimationLayout.setVisibility(View.GONE);
        }

        {
            // Reads the notifications database again for the caption, separately from the count
            // used above.
            String caption = getNotificationText();
            notificationsCaption.setText(caption);
        }

        // отображение этого contactlist-баннера
        {
            Drawable drawable = DrawableUtils.loadNamed("@drawable;vmg_menu_warning_yellow");
            notificationsImage.setImageDrawable(drawable);
        }

    // сворачиваем/разворачиваем лейаут, в зависимости от наличия уведомлений
        notificationsLayout.setVisibility(use ? View.VISIBLE : View.GONE);

        // обработчики
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openNotifications();
            }
        };
        // Listeners are set again on every call; each new listener replaces the old one on the
        // same views.
        notificationsLayout.setOnClickListener(listener);
        notificationsImage.setOnClickListener(listener);
        notificationsCaption.setOnClickListener(listener);
        notificationsAnimationLayout.setOnClickListener(listener);
        notificationsCountText.setOnClickListener(listener);
    }

    /**
     * Expansion is saved on both pause and stop; the second save writes the same text again if
     * nothing changed in between.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        saveGroupExpansion();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveGroupExpansion();
    }

    /**
     * Writes each group's expansion as "|id=true|" or "|id=false|" to IniStorage. For example,
     * index 1 with id 5 expanded and index 2 with id 8 collapsed give "|5=true||8=false|". Without
     * a list or an adapter an empty string is stored, which restoreGroupExpansion treats as
     * "expand all".
     */
    private void saveGroupExpansion()
    {
        StringBuilder groupBuilder = new StringBuilder();
        if(contactsList != null && adapter != null)
        {
            int count = adapter.getGroupCount();

            // Starts at index 1, so the first group's state is not stored; restoreGroupExpansion
            // expands group 0 unconditionally.
            for (int i = 1; i < count; i++)
            {
                Element group = (Element) adapter.getGroup(i);
                if (group != null)
                {
                    int id = group.getId();
                    if (id == -1000) continue;

                    boolean expanded = contactsList.isGroupExpanded(i);
                    // The leading and trailing bars let restore search for an exact id, so id 5
                    // never matches the entry of id 15.
                    String entry = String.format("|%d=%s|", id, String.valueOf(expanded));

                    groupBuilder.append(entry);
                }
            }
        }

        // The built text is logged and then stored under the same section and key that
        // restoreGroupExpansion reads.
        String v = groupBuilder.toString();
        AppLog.log("CLA", "store:expand>" + v);

        IniStorage.putString("ini_section_contacts",
                "ini_expanded_groups_value", v, true);
    }

    /**
     * Expands every group by default and collapses only groups whose exact "|id=false|" entry
     * appears in the saved text. Groups that are new since the last save therefore open expanded.
     */
    private void restoreGroupExpansion()
    {
        String text = IniStorage.getString("ini_section_contacts", "ini_expanded_groups_value", "", true);

        AppLog.log("CLA", "restore:expand>" + text);

        // Group 0 is expanded first, matching the save loop that never stores its state.
        contactsList.expandGroup(0);

        if(contactsList != null && adapter != null)
        {
            int count = adapter.getGroupCount();
            AppLog.log("CLA", "restore:expand>count=" + count);

            for (int i = 0; i < count; i++)
            {
                Element group = (Element) adapter.getGroup(i);
                if (group != null)
                {
                    int id = group.getId();
                    if (id == -1000) continue;

                    boolean expand = true;
                    // With empty saved text, every group except id -1000 is expanded.
                    if (text.length() > 0)
                    {
                        // Only "false" entries are looked for. For example, saved "|15=false|"
                        // collapses id 15 but not id 5, because "|5=false|" is not part of it.
                        String entry = String.format("|%d=%s|", id, String.valueOf(false));
                        if (text.contains(entry))
                        {
                            expand = false;
                        }
                    }

                    if (expand)
                    {
                        AppLog.log("CLA", "restore:expand>group_" + i);
                        contactsList.expandGroup(i);
                    }
                    else
                    {
                        AppLog.log("CLA", "restore:collapse>group_" + i);
                        contactsList.collapseGroup(i);
                    }
                }
            }
        }
        else
        {
            AppLog.log("CLA", "restore:!!!no lv or adapter");
        }
    }

    /**
     * Opens the notifications screen for the important type when at least one notification row
     * exists for the current user. With exactly one row its id, from column 0, is added to the
     * intent; with several rows no id is added; with none nothing opens. The cursor is closed in
     * finally, even if reading fails.
     */
    public void openNotifications()
    {
        Intent notificationsIntent = null;
        Cursor cursor = null;
        int notificationId = -1;
        boolean first = false;
        boolean hasId = false;
        try
        {
            cursor = Database.queryNotifications(AppSettings.CurrentUser.getId());
            // Rows are read only when the cursor is non-null, has at least one row and can move to
            // the first row.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
            {
                do
                {
                    // The first row sets the id. Any later row resets it to -1 and clears hasId,
                    // so the result is only "exactly one" or "several".
                    if (!first)
                    {
                        first = true;
                        notificationId = cursor.getInt(0);
                        hasId = true;
                    }
                    else
                    {
                        // several notifications: no single one to open
                        notificationId = -1;
                        hasId = false;
                    }
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        // first becomes true on any row, so the screen opens for one or many rows, and only the
        // single-row case carries an id.
        if(first)
        {
            // открываем страницу уведомлений
            notificationsIntent = new Intent(getHostActivity(),
                    TalvovanNotificationsActivity.class);
            BundleUtils.putIntentString(notificationsIntent, "talvovan_notification_type", "Важные");

            // For example, two rows leave notificationId at -1 and hasId false, so only the type
            // extra is added.
            if(hasId && notificationId >= 0)
            {
                BundleUtils.putIntentInt(notificationsIntent, "talvovan_notification_id", notificationId);
            }
        }
        if(notificationsIntent != null)
        {
            BaseActivity.startTrackedFragmentActivity(this,
                    notificationsIntent, "cla:talvovan_notifications id=" + notificationId);
        }
    }

    /**
     * Builds the banner caption from at most two rows of the current user's notifications: no rows
     * give an empty string, one row gives its shortened text from column 1 (or "<без текста>" when
     * it is null), and two or more give a fixed phrase.
     */
    public String getNotificationText()
    {
        String s = "";
        String text = null;
        Cursor cursor = null;
        int count = 0;
        try
        {
            cursor = Database.queryNotifications(AppSettings.CurrentUser.getId());
            // For example, with three rows the first stores its text and sets count to 1, the
            // second raises count to 2 and stops the loop, and the fixed phrase is chosen.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
            {
                do
                {
                    // a second row is enough to know there are several
                    if (count != 0)
                    {
                        count++;
                        break;
                    }
                    text = cursor.getString(1);
                    count++;
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        // count ends at 0, 1 or 2, since the loop stops on the second row.
        if (count > 0)
        {
            if (count == 1)
            {
                text = TextFormatter.shorten(text);
                s = StringUtils.valueOrDefault(text, "<без текста>");
            }
            else
            {
                s = "Есть важные уведомления";
            }
        }
        return s;
    }

    /**
     * Restores the tab name from saved state. A null bundle, or a bundle without "tab_name",
     * leaves the current value unchanged.
     */
    @Override
    protected void applySavedState(Bundle savedInstanceState)
    {
        super.applySavedState(savedInstanceState);
        if(savedInstanceState == null)
        {
            return;
        }

        // present tells whether the key was in the bundle, so a stored empty string still replaces
        // the current name.
        BundleUtils.BundleValue v = BundleUtils.getValue(savedInstanceState, "tab_name", tabName);
        if(v != null && v.present)
        {
            tabName = v.value;
        }
    }

    /**
     * Saves the tab name, writing an empty string when it is null; any exception while writing is
     * caught and ignored.
     */
    @Override
    public void saveViewState(Bundle outState)
    {

        if(outState == null) return;
        try
        {
            BundleUtils.putBundleString(outState, "tab_name", StringUtils.valueOrDefault(tabName, ""));
        }
        catch(Exception ex)
        {
        }
    }

    @Override
    public String getScreenName()
    {
        return defaultTabId();
    }

    /**
     * Flips the hide-offline option. The new value is the opposite of the item's current checked
     * state; it is applied to the adapter and stored only when an adapter exists, while the
     * checkbox itself flips in either case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_hide_offline:
            {
                // isChecked still shows the state before this tap, so !value is the newly chosen
                // setting.
                boolean value = item.isChecked();

                if(adapter != null)
                {
                    adapter.setHideOffline(!value);
                    IniStorage.putBoolean("contact_list_settings",
                            "hide_offline_contacts", !value, true);
                }
                item.setChecked(!value);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public String describe()
    {
        return "ContactListActivity";
    }

    @Override
    public String getMessageTarget()
    {
        return "Актуализация данных";
    }

    /**
     * Handles only the test button. It marks group 0 and user 7 as changed and sends them through
     * ContactsEventSender with event 9, error code 0 and element type 2; other ids are ignored.
     */
    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.contactlistButtonTest:
            {
                List<Element> list = new ArrayList<>();

                // The group is looked up with type -1 and the user with type 2, the same type
                // codes used by the context menus above.
                Element g = ElementFactory.get(0, -1);
                g.setChanged("gr 0 changed", "", 0);
                Element u = ElementFactory.get(7, 2);
                u.setChanged("user 7 changed", "", 0);
                list.add(g);
                list.add(u);

                int eventId = 9;
                int errorCode = 0;
                int elementType = 2;
                ContactsEventSender.send(eventId, errorCode, elementType, list);
            }
            break;
            default:
            break;
        }
    }

    /**
     * Shows or hides the preloader and switches the spinner's registration with the animator
     * registry to match. Before the views are bound it does nothing.
     */
    @Override
    public void onMessageResult(boolean started)
    {
        if(preloaderLayout == null) return;
        if(preloaderImage == null) return;
        if (started)
        {
            AnimatorRegistry.updateTarget(AnimatorRegistry.SPINNER, preloaderImage, true, "cla.load->show", this);
        }
        else
        {
            AnimatorRegistry.updateTarget(AnimatorRegistry.SPINNER, preloaderImage, false, "cla.load->hide", this);
        }

        preloaderLayout.setVisibility(started ? View.VISIBLE : View.GONE);
    }

    /**
     * Offers each message to the base fragment first, then dispatches by message code. It returns
     * true only when the base handled the message or a result matched a stored pending operation;
     * every other handled case still ends with false.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        if(super.handleMessage(msg))
        {
            return true;
        }
        switch(msg.what)
        {
            // Redraws the visible rows and updates the alarm banner.
            case 65:
            {
                refreshVisibleItems(false, null);
                updateAlarms();
            }
            break;

            // Both codes redraw the visible rows, passing msg.obj through; with checkMatch false
            // that object does not affect the outcome.
            case 3:
            case 86:
            {
                refreshVisibleItems(false, msg.obj);
            }
            break;

            // A changed contact list triggers a full refresh with deferred restore of scroll
            // position and expansion.
            case ContactActions.RM_CONTACTLIST_CHANGED:
            {
                System.out.println("contactlist changed");
                refreshContacts(true, "CLA.RM_CONTACTLIST_CHANGED");
            }
            break;

            // RM_CATALOGS_LOADED
            case 1:
            {
                // Returns false at once unless obj is an int array. A full refresh runs only when
                // the array contains -1; for example, {3, -1} refreshes and {3, 4} does nothing.
                Object obj = msg.obj;
                if(obj == null || !(obj instanceof int[]))
                {
                    return false;
                }
                int[] ids = (int[]) obj;
                boolean refreshContacts = false;
                for(int i = 0; i < ids.length; i++)
                {
                    if(ids[i] == -1)
                    {
                        refreshContacts = true;
                        break;
                    }
                }
                if(refreshContacts)
                {
                    refreshContacts(true, "CLA.RM_CATALOGS_LOADED");
                }
            }
            break;

            // RM_USER_STATUS_CHANGED
            case 9:
            {
                // Redraws only when a visible row matches msg.obj, then passes the object to the
                // adapter and notifies it.
                System.out.println("RM_USER_STATUS_CHANGED");
                Tracer.trace("STATUSES", "RM_USER_STATUS_CHANGED");

                // The adapter is notified right after onStatusChanged, whatever the visible-row
                // check decides.
                refreshVisibleItems(true, msg.obj);
                if(adapter != null)
                {
                    adapter.onStatusChanged(msg.obj);
                    adapter.notifyDataSetChanged();
                }
            }
            break;

            // result of a contact or group operation started here
            case 15:
            {
                // Handles results of operations started from this fragment's menus, recognised by
                // this fragment's handler as the result's owner.
                if(msg.obj instanceof OperationResult)
                {
                    // Results owned by another handler fall through and the method returns false.
                    if(((OperationResult)msg.obj).getOwner() == getHandler())
                    {
                        OperationResult r = (OperationResult) msg.obj;
                        // A status of 0 counts as success.
                        boolean succeeded = (r.status == 0);
                        // The stored references are checked in a fixed order: contact move,
                        // contact removal, group move, group deletion. The first match returns
                        // true; a failure shows a short toast, a success shows nothing.
                        if (ContactListFragment.moveContactRef != null)
                        {
                            if (ContactListFragment.moveContactRef.get() != null
                                        && ContactListFragment.moveContactRef.get().equals(r))
                            {
                                if(!succeeded)
                                {
                                    String verb = (succeeded ? "перемещен" : "не перемещен");
                                    String s = String.format("Контакт %s", verb);

                                    Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                                }
                                return true;
                            }
                        }
                        if (ContactListFragment.deleteContactRef != null)
                        {
                            if (ContactListFragment.deleteContactRef.get() != null
                                        && ContactListFragment.deleteContactRef.get().equals(r))
                            {
                                if(!succeeded)
                                {
                                    String verb = (succeeded ? "удален" : "не удален");
                                    String s = String.format("Контакт %s", verb);

                                    Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                                }
                                return true;
                            }
                        }
                        if (ContactListFragment.moveGroupRef != null)
                        {
                            if (ContactListFragment.moveGroupRef.get() != null
                                        && ContactListFragment.moveGroupRef.get().equals(r))
                            {
                                if(!succeeded)
                                {
                                    String verb = (succeeded ? "перемещена" : "не перемещена");
                                    String s = String.format("Группа %s", verb);

                                    Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                                }
                                return true;
                            }
                        }
                        if (ContactListFragment.deleteGroupRef != null)
                        {
                            if (ContactListFragment.deleteGroupRef.get() != null
                                        && ContactListFragment.deleteGroupRef.get().equals(r))
                            {
                                if(!succeeded)
                                {
                                    String verb = (succeeded ? "удалена" : "не удалена");
                                    String s = String.format("Группа %s", verb);

                                    Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                                }
                                return true;
                            }
                        }
                    }
                }
            }
            break;

            // All three codes redraw the visible rows; only 64 also updates the alarm banner.
            case 56:
            case 64:
            case 67:
            {
                refreshVisibleItems(false, null);
                if(msg.what == 64)
                {
                    updateAlarms();
                }
            }
            break;

            case 66:
            {
                int flags = msg.arg1;
                // Only flag values 36 and 37 cause a redraw; any other value leaves the list as it
                // is.
                if(flags == 36
                        || flags == 37)
                {
                    refreshVisibleItems(false, null);
                }
            }
            break;

            // Updates only the alarm banner.
            case 60:
            {
                updateAlarms();
            }
            break;

            // Updates only the notifications banner.
            case 78:
            {
                updateNotifications();
            }
            break;

            default:
            break;
        }

        // Reached for every case that did not return earlier, including handled ones.
        return false;
    }

    /**
     * Redraws the list on the next ready pass. With checkMatch false it always notifies the
     * adapter when the list exists; with checkMatch true it notifies only when some visible row
     * matches obj.
     */
    private void refreshVisibleItems(boolean checkMatch, Object obj)
    {
        // Deferred through runWhenReady, so it runs only when the host is ready and may run after
        // the calling handler case has returned.
        BaseActivity.runWhenReady(this, new Runnable()
        {
            @Override
            public void run()
            {
                if(contactsList != null)
                {
                    int first = contactsList.getFirstVisiblePosition();
                    int last = contactsList.getLastVisiblePosition();
                    // For example, checkMatch true with a null obj never finds a match, so nothing
                    // is redrawn.
                    boolean shouldRefresh = !checkMatch;
                    if(checkMatch)
                    {
                        // Scans the visible flat positions first through last, casting each item
                        // to Element, and stops at the first match.
                        for (int i = first; i <= last; i++)
                        {
                            Element element = (Element) contactsList.getItemAtPosition(i);
                            if (obj != null && (Element.matches(obj, element)))
                            {
                                shouldRefresh = true;
                            }

                            if (shouldRefresh)
                            {
                                break;
                            }
                        }
                    }
                    if (shouldRefresh)
                    {
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    /**
     * Only calls the superclass; this method adds no menu items of its own.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }
}
