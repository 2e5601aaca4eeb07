package ru.talvovan.app_288000054413;

import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import adapters.TabPagesAdapter.MarksSearchParamsEntry;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;

import app.animation.AppLog;
import app.element.ui.AppSettings;
import core.AttachmentTypes;

import com.google.android.gms.common.api.ResolvableApiException;

import data.ElementCounters;
import data.ElementPermissions;

import app.talvovan.homepage.BaseFragment;
import app.talvovan.homepage.ForumFragment;
import app.talvovan.homepage.InfoFragment;
import app.talvovan.homepage.MessagesFragment;
import app.talvovan.homepage.OtherUserMarksFragment2;
import app.talvovan.homepage.OtherUserPublicFilesFragment;

import app.animation.ActivityResultUtils;
import app.animation.BundleUtils;
import helpers.CrashLog;
import app.animation.DrawableUtils;
import config.FeatureFlags;
import app.animation.MenuItemParams;
import app.animation.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import model.Element;
import model.ElementFactory;
import model.User;

import text.StringUtils;

import ui.AppTheme;
import app.element.ui.ElementTabsController;

import ru.talvovan.app_288000054413.utils.VerticalViewPager;

/**
 * Активность с другим пользователем
 */
public class OtherUserActivity extends BaseActivity implements View.OnClickListener {

    // идентификатор другого пользователя
    public int userElementId;

    // другой пользователь
    private User currentUser = null;

    FragmentManager fragmentManager = null;
    // возвращаться в ContactsMainMenuActivity на вкладку сообщений
    private boolean goBackToMessages = false;
    // возвращаться в ContactsMainMenuActivity на вкладку форумов
    private boolean goBackToForums = false;
    /**
     * Read from from_default and written back in saveState. When set, the opening caption does not
     * choose a back target.
     */
    private boolean fromDefault = false;
    // при значении true возврат всегда через finish()
    private boolean goBackByDefaultOnly = false;
    // история навигации по другим объектам для корректного возврата
    private String oneElementPagerHistory = "";

    private ViewPager2 viewPager = null;
    /**
     * Created in onCreate only when the user resolves. It is null until then, and stays null when
     * the activity finishes early, so every use is guarded.
     */
    public ElementTabsController representationController;

    private FusedLocationProviderClient locationClient;
    private SettingsClient settingsClient;
    private LocationSettingsRequest settingsRequest;
    private LocationRequest locationRequest;
    private Location lastLocation = null;
    private boolean locationAccessDenied = false;

    /**
     * Ids of 0 or below leave currentUser null; that covers the -1 set when no bundle arrives and
     * the 0 set for a reference of another type.
     */
    private void updateCurrentUser() {
        currentUser = (userElementId > 0) ? (User) ElementFactory.forType(2).get(userElementId) : null;
    }

    /**
     * A null bundle yields false; the getters below likewise yield -1 and an empty string.
     */
    private boolean getBundleBoolean(Bundle bnd, final String strParamName) {
        return (bnd != null) ? BundleUtils.getBoolean(bnd, strParamName, false) : false;
    }

    private int getBundleInt(Bundle bnd, final String strParamName) {
        return (bnd != null) ? BundleUtils.getInt(bnd, strParamName, -1) : -1;
    }

    private String getBundleString(Bundle bnd, final String strParamName) {
        return (bnd != null) ? BundleUtils.getString(bnd, strParamName, "") : "";
    }

    /**
     * Only messages and forum fragments take the shortcut; false leaves it to the caller.
     */
    @Override
    public boolean handleFragmentShortcut() {
        Fragment frg = getCurrentFragment();
        if (frg != null) {
            if (frg instanceof MessagesFragment) {
                ((MessagesFragment) frg).handleShortcutAction();
                return true;
            }
            if (frg instanceof ForumFragment) {
                ((ForumFragment) frg).handleShortcutAction();
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        // The custom bar is rebuilt from the layout on every call while the bar is shown. With no
        // controller yet, the views get null click listeners and are left unbound; a later call
        // after the controller exists wires and binds them.
        if (!isActionBarHidden()) {
            View defaultBar = this.defaultActionBarView;
            if ((defaultBar != null) && (this.customActionBarLayout != null) && (actionBarContainer != null)) {
                defaultBar.setVisibility(View.GONE);
                // Old views are removed first so that repeated calls do not stack bars.
                this.customActionBarLayout.removeAllViews();
                View barView = BaseActivity.inflaterFor(this).inflate(R.layout.msg_form_action_bar_layout, null);
                LinearLayout clickableLayout = (LinearLayout) barView.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout leftLayout = (LinearLayout) barView.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout rightLayout = (LinearLayout) barView.findViewById(R.id.AppBarUserRightLayout);
                ImageButton backButton = (ImageButton) barView.findViewById(R.id.AppBarBackBtn);
                backButton.setVisibility(View.GONE);
                backButton.setImageDrawable(DrawableUtils.loadDrawable("@drawable;vmg_menu_dots_icon"));
                ImageView photoView = (ImageView) barView.findViewById(R.id.AppBarUserPhoto);
                ImageView statusView = (ImageView) barView.findViewById(R.id.AppBarUserStatus);
                ImageView draftView = (ImageView) barView.findViewById(R.id.AppBarUserDraftImg);
                ImageView alarmView = (ImageView) barView.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView typingView = (ImageView) barView.findViewById(R.id.AppBarUserTypingAnimation);
                TextView nameView = (TextView) barView.findViewById(R.id.AppBarUserName);
                ViewUtils.applyFont(nameView, this);
                ViewUtils.applyTextStyle(nameView, AppTheme.getTitleTextStyle());
                nameView.setTypeface(nameView.getTypeface(), Typeface.BOLD);
                nameView.setOnClickListener(representationController);
                TextView exStatusView = (TextView) barView.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyFont(exStatusView, this);
                ViewUtils.applyTextStyle(exStatusView, AppTheme.getSubtitleTextStyle());
                int paddingLeft = ViewUtils.dpToPx(5.0F, this);
                int paddingRight = ViewUtils.dpToPx(5.0F, this);
                actionBarContainer.setPadding(paddingLeft, 0, paddingRight, 0);
                if (clickableLayout != null) {
                    clickableLayout.setOnClickListener(representationController);
                }
                if (leftLayout != null) {
                    leftLayout.setOnClickListener(representationController);
                }
                if (rightLayout != null) {
                    rightLayout.setOnClickListener(representationController);
                }
                this.customActionBarLayout.addView(barView);
                this.customActionBarLayout.setVisibility(View.VISIBLE);
                this.customActionBarLayout.setGravity(Gravity.CENTER_VERTICAL);
                this.customActionBarLayout.setPadding(paddingLeft, 0, 0, 0);
                if (representationController != null) {
                    representationController.bindHeaderViews(null, photoView, statusView, draftView, alarmView, typingView,
                            clickableLayout, leftLayout, rightLayout, nameView, exStatusView);
                    representationController.setReady(true);
                    representationController.refreshAll();
                } else AppLog.logNull("userRepresentationController", "user.invalidateActionBarForActivity - init");
            }
            setCustomActionBar(true);
        }
        // Runs whether or not the action bar is hidden.
        if (representationController != null) {
            representationController.refreshAll();
        } else AppLog.logNull("userRepresentationController", "user.invalidateActionBarForActivity - invalidate");
        View barLayout = this.customActionBarLayout;
        if (barLayout != null) {
            barLayout.requestLayout();
            this.customActionBarLayout.invalidate();
        }
    }

    /**
     * While this user's messages are on screen, picking the same user again is refused. Other ids,
     * or any id while another tab is shown, are allowed.
     */
    @Override
    public boolean canSelectItem(final int id) {
        return isUserMessagesShown() ? userElementId != id : true;
    }

    @Override
    public String getCurrentObjectLink() {
        // Returns an empty string, not null, when there is no controller.
        if (representationController != null) return representationController.getScreenName();
        AppLog.logNull("userRepresentationController", "user.getCurrentObjectLink");
        return "";
    }

    @Override
    public Element getParentObject() {
        return null;
    }

    @Override
    public Element getSelectedObject() {
        return null;
    }

    @Override
    public Element getDefaultSearchElement() {
        return (userElementId > 0) ? Element.create(2, userElementId) : null;
    }

    /**
     * для поиска на нижней панели
     */
    @Override
    public int getGlobalSearchType() {
        // Type 3 applies only while a controller exists and the marks fragment is current;
        // otherwise the base type is used.
        if (representationController != null) {
            if (isUserInfoShown()) return 3;
        } else AppLog.logNull("userRepresentationController", "user.getGlobalSearchType");
        return super.getGlobalSearchType();
    }

    @Override
    public String getTitleForElement(final AppLog.ElementRef eref) {
        Fragment frg = getCurrentFragment();
        if (frg != null) {
            if (frg instanceof MessagesFragment) {
                return ((MessagesFragment) frg).getTitleForElement(eref);
            } else if (frg instanceof ForumFragment) {
                return ((ForumFragment) frg).getTitleForElement(eref);
            }
        }
        // Returns null when the current fragment is neither messages nor forum.
        return null;
    }

    /**
     * спросить фрагмент (ForumFragment) - есть ли новые темы
     */
    public boolean hasUnreadMessages() {
        Fragment frg = getCurrentFragment();
        boolean res = false;
        // Only a ForumFragment with a dialog element can report unread items; every other fragment
        // gives false.
        if ((frg != null) && (frg instanceof ForumFragment)) {
            Element dlg = ((ForumFragment) frg).getDialogElement();
            if (dlg != null) {
                res |= ElementCounters.countUnread(dlg, true) > 0;
            }
        }
        return res;
    }

    /**
     * True when the current fragment is a ForumFragment; the MessagesFragment case is covered by
     * isUserMessagesShown.
     */
    public boolean isMessagesFragmentShown() {
        Fragment frg = getCurrentFragment();
        return (frg != null) ? (frg instanceof ForumFragment) : false;
    }

    /**
     * While this user's messages are on screen, the user's own unread count is taken out of the
     * base total, floored at zero. A base of 7 with 3 from this user gives 4; with 9 from this
     * user it gives 0. Without a user or a count map, the base total is returned unchanged.
     */
    @Override
    public int getUnreadTotal() {
        int result = super.getUnreadTotal();

        if (!isUserMessagesShown()) return result;
        if ((currentUser != null) && (User.unreadMessageCounts != null)) {
            int unreadInCurrentUserForums = AttachmentTypes.valueOrDefault(User.unreadMessageCounts.get(currentUser), 0);
            if (unreadInCurrentUserForums > 0) {
                result = result - unreadInCurrentUserForums;
            }
            if (result < 0) result = 0;
        }
        return result;
    }

    /**
     * True when the current fragment is an InfoFragment; option 10019 is checked from this.
     */
    public boolean isInfoFragmentShown() {
        Fragment frg = getCurrentFragment();
        return (frg != null) ? (frg instanceof InfoFragment) : false;
    }

    /**
     * This counts users rather than summing messages. A user with any unread messages lowers the
     * base count by exactly one while that user's messages are on screen, floored at zero. A base
     * of 5 gives 4 whether the user has 1 unread or 20.
     */
    @Override
    public int getUnreadCount() {
        int result = super.getUnreadCount();

        if (!isUserMessagesShown()) return result;
        if ((currentUser != null) && (User.unreadMessageCounts != null)) {
            int unreadInCurrentUserForums = AttachmentTypes.valueOrDefault(User.unreadMessageCounts.get(currentUser), 0);
            if (unreadInCurrentUserForums > 0) result--;
            if (result < 0) result = 0;
        }
        return result;
    }

    /**
     * True when the current fragment is an OtherUserMarksFragment2; option 10018 and the marks
     * submenu item are checked from this.
     */
    public boolean isUserInfoShown() {
        Fragment frg = getCurrentFragment();
        return (frg != null) ? (frg instanceof OtherUserMarksFragment2) : false;
    }

    /**
     * Same rule as getUnreadCount, but read from ElementCounters.unreadForumCounts and applied
     * while a ForumFragment is current.
     */
    @Override
    public int getUnreadForums() {
        int result = super.getUnreadForums();

        if (!isMessagesFragmentShown()) return result;
        if ((currentUser != null) && (ElementCounters.unreadForumCounts != null)) {
            int unreadInCurrentUserForums = AttachmentTypes.valueOrDefault(ElementCounters.unreadForumCounts.get(currentUser), 0);
            if (unreadInCurrentUserForums > 0) result--;
            if (result < 0) result = 0;
        }
        return result;
    }

    /**
     * True when the current fragment is a MessagesFragment.
     */
    public boolean isUserMessagesShown() {
        Fragment frg = getCurrentFragment();
        return (frg != null) ? (frg instanceof MessagesFragment) : false;
    }

    /**
     * Asks the controller with bUpdate set to true, unlike the other checks, which go through
     * getCurrentFragment.
     */
    public boolean isFileManagerShown() {
        Fragment frg = getFragment(true);
        return (frg != null) ? (frg instanceof OtherUserPublicFilesFragment) : false;
    }

    /**
     * Outside a ForumFragment navigation is always allowed. While one is current, only the pair of
     * this user's id and folder 2 is refused.
     */
    @Override
    public boolean canNavigateMessages(final int userId, final int folderId) {
        if (!isMessagesFragmentShown()) return true;
        return (userId != userElementId) || (folderId != 2);
    }

    /**
     * Same rule, applied while an InfoFragment is current.
     */
    @Override
    public boolean canNavigateForums(final int userId, final int folderId) {
        if (!isInfoFragmentShown()) return true;
        return (userId != userElementId) || (folderId != 2);
    }

    @Override
    public String getOptionCaption(final int optionId) {
        if (representationController != null) {
            String sCaption = representationController.getActionTitle(optionId);
            if (sCaption != null) return sCaption;
        } else AppLog.logNull("userRepresentationController", "user.getOptionCaptionById");
        return super.getOptionCaption(optionId);
    }

    public Fragment getCurrentFragment() {
        return (representationController != null) ? representationController.getCurrentFragment() : null;
    }

    /**
     * When optionId equals this user's id and id is 2, a value equal to the profile fragment's
     * current mode is refused. Without that fragment, and for every other pair, selection is
     * allowed.
     */
    @Override
    public boolean canSelectOption(final int optionId, final int id, final int optionValue) {
        if ((optionId == userElementId) && (id == 2)) {
            OtherUserMarksFragment2 prFrg = getCurrentProfileFragment();
            return (prFrg != null) ? prFrg.getCurrentFolderId() != optionValue : true;
        }
        return true;
    }

    @Override
    public void goToPreviousPage() {
        if (viewPager != null) {
            int pivotCount = viewPager.getCurrentItem();
            int actualCount = pivotCount - 1;
            if (actualCount < 0) actualCount = 0;
            viewPager.setCurrentItem(actualCount, false);
            viewPager.setCurrentItem(pivotCount, false);
            if ((representationController != null) && (actualCount != pivotCount)) {
                representationController.popHistory();
                representationController.popHistory();
            }
        }
    }

    public Fragment getFragment(boolean bUpdate) {
        return (representationController != null) ? representationController.findCurrentFragment(bUpdate) : null;
    }

    public OtherUserMarksFragment2 getCurrentProfileFragment() {
        Fragment preferFragment = getCurrentFragment();
        if ((preferFragment != null) && (preferFragment instanceof OtherUserMarksFragment2)) {
            return (OtherUserMarksFragment2) preferFragment;
        }
        return null;
    }

    @Override
    public void setSwipeEnabled(final boolean val) {
        if (representationController != null) {
            representationController.updateFragmentFlag(val);
        }
    }

    /**
     * While the controller is editing, a down or up touch outside its edit rect closes the popups
     * and is consumed. Raw screen coordinates are compared, so getEditRect has to be in screen
     * coordinates. Move and other actions, a null rect, or no editing go through normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent evt) {
        if ((evt.getAction() == MotionEvent.ACTION_DOWN) || (evt.getAction() == MotionEvent.ACTION_UP)) {
            if ((representationController != null) && (representationController.isSearchVisible())) {
                Rect clickableRect = representationController.getSearchBarRect();
                if (clickableRect != null) {
                    if (!clickableRect.contains((int) evt.getRawX(), (int) evt.getRawY())) {
                        // нажатие вне области редактирования закрывает его и дальше не передается
                        closeOptions();
                        return true;
                    }
                }
            }
        }
        return super.dispatchTouchEvent(evt);
    }

    public boolean isOptionSelected(final int optionId, final int id) {
        return (optionId == 2) && (userElementId == id);
    }

    public boolean isLocationAccessDenied() {
        return locationAccessDenied;
    }

    /**
     * Within a chain, only the first visible option is available. One chain is 10007, 10020,
     * 10021, 10010, 10011, 10012, 10013 in that order; the other is 10014 through 10019. 10007,
     * 10014 and 10022 are available whenever they are visible. For example, with 10014 hidden and
     * both 10015 and 10016 visible, 10015 is available and 10016 is not. An invisible option, or
     * an id outside these chains, is never available.
     */
    public boolean isOptionAvailable(int opId) {
        if (!isOptionVisible(opId)) return false;
        switch (opId) {
            case 10007:
                return true;
            case 10010:
                return !isOptionVisible(10007) && !isOptionVisible(10020) && !isOptionVisible(10021);
            case 10011:
                return !isOptionVisible(10007) && !isOptionVisible(10020) && !isOptionVisible(10021) &&
                        !isOptionVisible(10010);
            case 10012:
                return !isOptionVisible(10007) && !isOptionVisible(10020) && !isOptionVisible(10021) &&
                        !isOptionVisible(10010) && !isOptionVisible(10011);
            case 10013:
                return !isOptionVisible(10007) && !isOptionVisible(10020) && !isOptionVisible(10021) &&
                        !isOptionVisible(10010) && !isOptionVisible(10011) && !isOptionVisible(10012);
            case 10014:
                return true;
            case 10015:
                return !isOptionVisible(10014);
            case 10016:
                return !isOptionVisible(10014) && !isOptionVisible(10015);
            case 10017:
                return !isOptionVisible(10014) && !isOptionVisible(10015) && !isOptionVisible(10016);
            case 10018:
                return !isOptionVisible(10014) && !isOptionVisible(10015) && !isOptionVisible(10016) &&
                        !isOptionVisible(10017);
            case 10019:
                return !isOptionVisible(10014) && !isOptionVisible(10015) && !isOptionVisible(10016) &&
                        !isOptionVisible(10017) && !isOptionVisible(10018);
            case 10020:
                return !isOptionVisible(10007);
            case 10021:
                return !isOptionVisible(10007) && !isOptionVisible(10020);
            case 10022:
                return true;
            default:
                return false;
        }
    }

    /**
     * Messages the base class handles never reach the controller.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (super.handleMessage(message)) return true;
        if (representationController != null) {
            return representationController.handleMessage(message);
        } else {
            AppLog.logNull("userRepresentationController", "user.handleMessage");
            return false;
        }
    }

    /**
     * An option is visible if either the controller or the base class shows it.
     */
    @Override
    public boolean isOptionVisible(final int optionId) {
        if (representationController != null) {
            boolean isVisible = representationController.isActionEnabled(optionId);
            return isVisible ? true : super.isOptionVisible(optionId);
        } else {
            AppLog.logNull("userRepresentationController", "user.isOptionVisible");
            return super.isOptionVisible(optionId);
        }
    }

    @Override
    public void createMarksFolder() {
        Fragment preferFragment = getCurrentFragment();
        if ((preferFragment != null) && (preferFragment instanceof OtherUserMarksFragment2)) {
            ((OtherUserMarksFragment2) preferFragment).showCreateFolderDialog();
        }
    }

    /**
     * True when some option later in the same chain is visible, so there is something to switch
     * to. For example, 10018 switches only when 10019 is visible. Ids with no case, including
     * 10013, 10019 and 10022, return false.
     */
    public boolean isOptionSwitchable(final int optionId) {
        switch (optionId) {
            case 10007:
                return isOptionVisible(10010) || isOptionVisible(10012) || isOptionVisible(10013);
            case 10008:
                return isOptionVisible(10009);
            case 10010:
                return isOptionVisible(10011) || isOptionVisible(10012) || isOptionVisible(10013);
            case 10011:
                return isOptionVisible(10012) || isOptionVisible(10013);
            case 10012:
                return isOptionVisible(10013);
            case 10014:
                return isOptionVisible(10015) || isOptionVisible(10016) || isOptionVisible(10017)
                        || isOptionVisible(10018) || isOptionVisible(10019);
            case 10015:
                return isOptionVisible(10016) || isOptionVisible(10017) || isOptionVisible(10018)
                        || isOptionVisible(10019);
            case 10016:
                return isOptionVisible(10017) || isOptionVisible(10018) || isOptionVisible(10019);
            case 10017:
                return isOptionVisible(10018) || isOptionVisible(10019);
            case 10018:
                return isOptionVisible(10019);
            default:
                return false;
        }
    }

    public boolean isOptionChecked(final int optionId) {
        switch (optionId) {
            case 10011:
                return ElementPermissions.isGranted(2, userElementId);
            case 10022:
                return true;
            case 10014:
                return isUserMessagesShown();
            case 10015:
                return isMessagesFragmentShown();
            case 10016:
                // 10016 covers another user and 10017 the signed-in user. Each needs a positive id
                // that differs from, or equals, the signed-in user's id before the file manager
                // state is checked.
                if ((userElementId <= 0) || (userElementId == AppSettings.getCurrentUserId())) return false;
                return isFileManagerShown();
            case 10017:
                if ((userElementId <= 0) || (userElementId != AppSettings.getCurrentUserId())) return false;
                return isFileManagerShown();
            case 10018:
                return isUserInfoShown();
            case 10019:
                return isInfoFragmentShown();
            default:
                return false;
        }
    }

    /**
     * Roughly the converse of isOptionAvailable: an option is enabled when one of the options
     * ahead of it is visible, with the exact ids listed per case. 10007, 10014, 10022 and unlisted
     * ids return false.
     */
    public boolean isOptionEnabled(final int optionId) {
        switch (optionId) {
            case 10008:
                return isOptionVisible(10007) || isOptionVisible(10020) || isOptionVisible(10021);
            case 10009:
                return isOptionVisible(10007) || isOptionVisible(10020) || isOptionVisible(10021) ||
                        isOptionVisible(10008);
            case 10010:
                return isOptionVisible(10007);
            case 10011:
                return isOptionVisible(10010) || isOptionVisible(10007);
            case 10012:
                return isOptionVisible(10011) || isOptionVisible(10010) || isOptionVisible(10007);
            case 10013:
                return isOptionVisible(10012) || isOptionVisible(10011) || isOptionVisible(10010) ||
                        isOptionVisible(10007);
            case 10015:
                return isOptionVisible(10014);
            case 10016:
                return isOptionVisible(10015) || isOptionVisible(10014);
            case 10017:
                return isOptionVisible(10016) || isOptionVisible(10015) || isOptionVisible(10014);
            case 10018:
                return isOptionVisible(10017) || isOptionVisible(10016) || isOptionVisible(10015) ||
                        isOptionVisible(10014);
            case 10019:
                return isOptionVisible(10018) || isOptionVisible(10017) || isOptionVisible(10016) ||
                        isOptionVisible(10015) || isOptionVisible(10014);
            case 10020:
                return isOptionVisible(10007);
            case 10021:
                return isOptionVisible(10007) || isOptionVisible(10020);
            default:
                return false;
        }
    }

    /**
     * Uses action 1, which reaches only a ForumFragment.
     */
    public boolean handleMessagesAction() {
        return dispatchFragmentAction(1);
    }

    /**
     * Action 1 goes to a ForumFragment and action 0 to a MessagesFragment. When the current
     * fragment does not match, false is returned. Any exception from the fragment is swallowed and
     * also reported as false.
     */
    public boolean dispatchFragmentAction(final int id) {
        try {
            Fragment frg = getCurrentFragment();
            if (frg != null) {
                if ((id == 1) && (frg instanceof ForumFragment)) {
                    ((ForumFragment) frg).handleAction();
                    return true;
                }
                if ((id == 0) && (frg instanceof MessagesFragment)) {
                    ((MessagesFragment) frg).handleAction();
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Uses action 0, which reaches only a MessagesFragment.
     */
    public boolean handleUsersAction() {
        return dispatchFragmentAction(0);
    }

    /**
     * метод запроса текущего местоположения
     */
    public void requestLocationUpdates() {
        // Looper.myLooper() is null on a thread without a Looper, so call this from a thread that
        // has one, such as the main thread. Updates are requested only after the settings check
        // succeeds.
        settingsClient.checkLocationSettings(settingsRequest).addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                locationClient.requestLocationUpdates(locationRequest, (LocationCallback) null, Looper.myLooper());
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    // требуется разрешение пользователя
                    case 6:
                        try {
                            ResolvableApiException resolvableApiException =
                                    (ResolvableApiException) e;
                            // The resolution is started with request code 1. If it cannot be sent,
                            // nothing further happens.
                            resolvableApiException.startResolutionForResult(OtherUserActivity.this, 1);
                        } catch (IntentSender.SendIntentException sendEx) {
                        }
                        break;
                    // изменить настройки невозможно
                    case 8502:
                        Toast.makeText(OtherUserActivity.this, "Не удается получить доступ к геолокации, измените разрешения в Настройках", Toast.LENGTH_LONG).show();
                        locationAccessDenied = false;
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A saved mark is passed on only with RESULT_OK, a positive id and the marks fragment on
        // screen. Request 118 goes to the public files presenter whatever the result code.
        if ((requestCode == 3113) && (resultCode == RESULT_OK)) {
            int id = BundleUtils.getIntExtra(data, "mark_edit_increment_id_param", -1);
            AppLog.debug("MARKINCRID", "onActivityResult id=" + String.valueOf(id));
            if (id > 0) {
                Fragment frg = getCurrentFragment();
                if ((frg != null) && (frg instanceof OtherUserMarksFragment2)) {
                    ((OtherUserMarksFragment2) frg).changeFiltersForMarkToBeVisible(id);
                    return;
                }
            }
        } else if (requestCode == ActivityResultUtils.REQUEST_PICK_FILE) {
            Fragment frg = getCurrentFragment();
            if ((frg != null) && (frg instanceof OtherUserPublicFilesFragment)) {
                ActivityResultUtils.handleActivityResult(requestCode, resultCode, data, ((OtherUserPublicFilesFragment) frg).presenter);
            }
        }
    }

    /**
     * A visible popup is closed and absorbs the press. Otherwise the controller gets the press
     * first, and the default back runs only if the controller did not consume it or does not
     * exist.
     */
    @Override
    public void onBackPressed() {
        if ((popupLayout != null) && (popupLayout.getVisibility() == View.VISIBLE)) {
            closeOptions();
            return;
        }
        boolean shouldCallBase = (representationController != null) ? !representationController.handleBack() : true;
        if (shouldCallBase) super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        if (representationController != null) {
            representationController.updateTabsWidth();
        } else AppLog.logNull("userRepresentationController", "user.onConfigurationChanged");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        long start = AppLog.trace("OUA.create>", 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_user_pager);

        // метки вкладок и данные для их инициализации, передаются в ElementTabsController
        final HashMap<String, String> initDataForTabs = new HashMap<>();

        userElementId = -1;
        goBackToMessages = false;
        goBackToForums = false;
        fromDefault = false;
        goBackByDefaultOnly = false;
        boolean isPublicFilesUserFolders = FeatureFlags.isPublicFilesEnabled();

        Bundle bnd = getStartBundle(savedInstanceState);
        String userActivity;
        boolean need_to_open_first_tab;
        boolean isFeedTabVisible;
        ArrayList<String> tabTitles, tabKeys;
        HashMap<Integer, MarksSearchParamsEntry> initParams;
        if (bnd != null) {
            need_to_open_first_tab = BundleUtils.getBoolean(bnd, "first_launch_tag", true);
            fromDefault = BundleUtils.getBoolean(bnd, "from_default", false);
            goBackToMessages = BundleUtils.getBoolean(bnd, "go_back_to_messages_tag", false);
            goBackToForums = BundleUtils.getBoolean(bnd, "go_back_to_forums_tag", false);
            goBackByDefaultOnly = BundleUtils.getBoolean(bnd, "GO_BACK_BY_DEFAULT_ONLY_TAG", false);
            oneElementPagerHistory = BundleUtils.getString(bnd, "ONE_ELEMENT_PAGER_HISTORY_TAG", "");

            // Defaults to 0 when absent and is passed to the tabs as a string.
            final int isPublicFilesUserFoldersInt = BundleUtils.getInt(bnd, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 0);
            final AppLog.ElementRef elemRef = Element.parseRef(BundleUtils.getString(bnd, "bundle_param_element", ""));
            // Only a type 2 reference yields an id. Any other type gives 0, so currentUser stays
            // null and onCreate finishes the activity.
            userElementId = (elemRef.type == 2) ? elemRef.id : 0;
            if (userElementId > 0) {
                initDataForTabs.put("bundle_param_element", Element.makeRef(2, userElementId));
            }

            // Normalises the flag to "true" or "false": "TRUE" becomes "true", and a missing value
            // becomes "false".
            String fromPush = String.valueOf(BundleUtils.getString(bnd, "bundle_param_from_push", "").toLowerCase().equals("true"));
            initDataForTabs.put("bundle_param_from_push", fromPush);
            updateCurrentUser();
            isFeedTabVisible = (currentUser != null) ? currentUser.isFeedEnabled() : false;
            initDataForTabs.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(isPublicFilesUserFoldersInt));
            final AppLog.ElementRef elemRef1 = Element.parseRef(BundleUtils.getString(bnd, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
            final Element publicFilesUserFoldersInfo;
            // The element is looked up only for a reference with positive type and id. Otherwise
            // the entry gets null and no element info key is put.
            if ((elemRef1 != null) && (elemRef1.type > 0) && (elemRef1.id > 0)) {
                publicFilesUserFoldersInfo = ElementFactory.getElement(elemRef1.type, elemRef1.id);
                initDataForTabs.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.refOf(publicFilesUserFoldersInfo));
            } else {
                publicFilesUserFoldersInfo = null;
            }
            userActivity = BundleUtils.getString(bnd, "user_activity", "");
            // When no back target was passed explicitly, the opening caption picks one: the
            // messages caption sets goBackToMessages and the forum caption sets goBackToForums.
            // The match is against localized resource strings, so the caption has to be the exact
            // resource text.
            if (!fromDefault && !goBackToMessages && !goBackToForums) {
                if (userActivity.length() > 0) {
                    if (userActivity.equals(StringUtils.getString(this,
                            R.string.action_messages_with_user))) {
                        goBackToMessages = true;
                    } else if (userActivity.equals(StringUtils.getString(this,
                            R.string.action_forum_with_user))) {
                        goBackToForums = true;
                    }
                }
            }

            final String reference = Element.makeRef(2, userElementId);
            // initParams keys 0 to 4 are fixed slots in the order messages, feed, public files,
            // marks, info. All five are always filled, while tabTitles and tabKeys list only the
            // tabs that are shown, so a key here is not a pager position.
            initParams = new HashMap<>();
            tabTitles = new ArrayList<>();
            tabKeys = new ArrayList<>();

            // данные для сообщений сразу по нужному пользователю
            MarksSearchParamsEntry entry = new MarksSearchParamsEntry(false,
                    reference, userActivity, "", "",
                    -1, -1, -1, -1, -1, "");
            entry.messagesSearchString = BundleUtils.getString(bnd, "messages_start_search_string", "");
            entry.needToScrollTypeMsg = BundleUtils.getBoolean(bnd, "need_to_scroll_type_msg", false);
            entry.scrollToMsgFromMark = BundleUtils.getBoolean(bnd, "scroll_to_msg_from_mark", false);

            // возможность прокрутки к сообщению
            final String msgToScrollTo = BundleUtils.getString(bnd, "msg_to_scroll_to_on_start", "");
            if (msgToScrollTo.length() > 0) {
                initDataForTabs.put("msg_to_scroll_to_on_start", msgToScrollTo);
                Element.MessageRef msgToScrollToRef = Element.parseMessageRef(msgToScrollTo);
                // The scroll ids are copied only when at least one of them is positive; the raw
                // string is passed to the tabs either way.
                if ((msgToScrollToRef.numId > 0) || (msgToScrollToRef.serId > 0)) {
                    entry.scrollToMsgNumId = msgToScrollToRef.numId;
                    entry.scrollToMsgSerId = msgToScrollToRef.serId;
                }
            }

            initDataForTabs.put("scroll_to_msg_from_mark", String.valueOf(entry.scrollToMsgFromMark));

            entry.tabKey = "messages_tab";
            initParams.put(0, entry);
            tabTitles.add("messages_tab");
            tabKeys.add("messages_tab");

            // начальные настройки для поиска в сообщениях
            initDataForTabs.put("messages_start_search_string", entry.messagesSearchString);
            initDataForTabs.put("need_to_scroll_type_msg", String.valueOf(entry.needToScrollTypeMsg));

            // Missing values come back as -1 and reach the tabs as the string "-1".
            final int serMsgId = getBundleInt(bnd, "forum_msg_ser_id");
            final int numMsgId = getBundleInt(bnd, "forum_msg_num_id");
            final int rootSerMsgId = getBundleInt(bnd, "forum_msg_root_ser_id");
            final int rootNumMsgId = getBundleInt(bnd, "forum_msg_root_num_id");
            final String forumsSearchString = getBundleString(bnd, "forums_start_search_string");
            // данные для ленты сразу по нужному пользователю
            MarksSearchParamsEntry forumEntry = new MarksSearchParamsEntry(false,
                    reference, userActivity, "", "",
                    -1, serMsgId, numMsgId, rootSerMsgId, rootNumMsgId, forumsSearchString);
            forumEntry.tabKey = "feed_tab";
            forumEntry.scrollToMsgFromMark = getBundleBoolean(bnd, "scroll_to_msg_from_corresponding_mark");
            initParams.put(1, forumEntry);

            initDataForTabs.put("forum_msg_ser_id", String.valueOf(forumEntry.forumMsgSerId));
            initDataForTabs.put("forum_msg_num_id", String.valueOf(forumEntry.forumMsgNumId));
            initDataForTabs.put("forum_msg_root_ser_id", String.valueOf(forumEntry.forumMsgRootSerId));
            initDataForTabs.put("forum_msg_root_num_id", String.valueOf(forumEntry.forumMsgRootNumId));
            initDataForTabs.put("forums_start_search_string", forumEntry.forumsSearchString);
            if (!AppLog.isRestrictedMode() && isFeedTabVisible) {
                tabTitles.add("feed_tab");
                tabKeys.add("feed_tab");
            }

            // параметры для просмотра публичных документов пользователя
            MarksSearchParamsEntry publicFilesEntry = new MarksSearchParamsEntry(false,
                    reference, "", "", "",
                    -1, -1, -1, -1, -1, "");
            publicFilesEntry.publicFilesUserFoldersMode = isPublicFilesUserFoldersInt;
            publicFilesEntry.publicFilesElement = publicFilesUserFoldersInfo;
            publicFilesEntry.publicFilesStartUrl = BundleUtils.getString(bnd, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            publicFilesEntry.publicFilesCurrentUrl = BundleUtils.getString(bnd, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            publicFilesEntry.publicFilesTopParentUrl = BundleUtils.getString(bnd, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
            initDataForTabs.put("WEBDAV_USER_PUBLIC_FILES_START_URL", publicFilesEntry.publicFilesStartUrl);
            initDataForTabs.put("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", publicFilesEntry.publicFilesCurrentUrl);
            initDataForTabs.put("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", publicFilesEntry.publicFilesTopParentUrl);

            final String markToReminder = getBundleString(bnd, "marks_try_open_reminder");
            final String marksSearchString = getBundleString(bnd, "marks_search_string");
            final int markFolderId = getBundleInt(bnd, "marks_folder_id");
            MarksSearchParamsEntry marksEntry = new MarksSearchParamsEntry(false,
                    reference, userActivity, markToReminder, marksSearchString,
                    markFolderId, -1, -1, -1, -1, "");
            marksEntry.startMarkIncrementId = getBundleInt(bnd, "start_mark_increment_id");
            marksEntry.startMarkSerId = getBundleInt(bnd, "start_mark_ser_id");
            marksEntry.startMarkNumId = getBundleInt(bnd, "start_mark_num_id");

            initDataForTabs.put("marks_try_open_reminder", marksEntry.reminderToOpen);
            initDataForTabs.put("marks_search_string", marksEntry.marksSearchString);
            initDataForTabs.put("marks_folder_id", String.valueOf(marksEntry.marksFolderId));
            initDataForTabs.put("start_mark_increment_id", String.valueOf(marksEntry.startMarkIncrementId));
            initDataForTabs.put("start_mark_ser_id", String.valueOf(marksEntry.startMarkSerId));
            initDataForTabs.put("start_mark_num_id", String.valueOf(marksEntry.startMarkNumId));

            // профильные параметры по умолчанию
            MarksSearchParamsEntry infoEntry = new MarksSearchParamsEntry(false,
                    reference, userActivity, "", "",
                    -1, -1, -1, -1, -1, "");
            publicFilesEntry.tabKey = "public_files_tab";
            initParams.put(2, publicFilesEntry);
            if (!AppLog.isRestrictedMode() && isPublicFilesUserFolders) {
                tabTitles.add("public_files_tab");
                tabKeys.add("public_files_tab");
            }
            marksEntry.tabKey = "marks_tab";
            initParams.put(3, marksEntry);
            // In restricted mode the marks title is still added but its key is not, so there
            // tabTitles holds one entry more than tabKeys.
            tabTitles.add("marks_tab");
            if (!AppLog.isRestrictedMode()) {
                tabKeys.add("marks_tab");
            }
            infoEntry.tabKey = "info_tab";
            initParams.put(4, infoEntry);
            tabTitles.add("info_tab");
            tabKeys.add("info_tab");
            MarksSearchParamsEntry remindersEntry = new MarksSearchParamsEntry(false,
                    reference, userActivity, "", "",
                    -1, -1, -1, -1, -1, "");
            remindersEntry.tabKey = "reminders_tab";
            initParams.put(5, remindersEntry);
            if (!AppLog.isRestrictedMode()) {
                tabTitles.add("reminders_tab");
                tabKeys.add("reminders_tab");
            }
        } else {
            // Without a bundle userElementId remains -1 and currentUser stays null, so the
            // activity finishes below.
            userActivity = "";
            need_to_open_first_tab = true;
            initParams = null;
            tabTitles = null;
            tabKeys = null;
            isFeedTabVisible = false;
        }

        if (currentUser != null) {
            AppLog.dump(currentUser);
            final String otherUserDesc = String.format(" e->%d:%d", Integer.valueOf(currentUser.getSerId()), Integer.valueOf(currentUser.getNumId()));

            viewPager = null;
            VerticalViewPager.applyTo(viewPager = (ViewPager2) findViewById(R.id.activityOtherUserPagerViewPager));
            TabLayout tabLayout = (TabLayout) findViewById(R.id.activityOtherUserPagerTabLayout);
            // Position of the requested tab in the pager. Tabs run messages, feed, public files,
            // marks, info. Feed is left out when isFeedTabVisible is false and public files when
            // isPublicFilesUserFolders is false, so later positions shift down. For marks with
            // files on and feed hidden, row is 3, minus 1, giving 2 (messages, files, marks). For
            // info with both left out, row is 3, minus 1, giving 2 (messages, marks, info). A
            // forum request without a feed tab, or any other caption, gives -1.
            int needToSelectTabNo;
            if (userActivity.equals(StringUtils.getString(this,
                    R.string.action_messages_with_user))) {
                needToSelectTabNo = 0;
            } else if (userActivity.equals(StringUtils.getString(this,
                    R.string.action_forum_with_user))) {
                needToSelectTabNo = isFeedTabVisible ? 1 : -1;
            } else if (userActivity.equals(StringUtils.getString(this, R.string.action_public_files_with_user))) {
                needToSelectTabNo = !isFeedTabVisible ? 1 : 2;
            } else if (userActivity.equals(StringUtils.getString(this, R.string.action_marks_with_user))) {
                int row = !isPublicFilesUserFolders ? 2 : 3;
                needToSelectTabNo = !isFeedTabVisible ? row - 1 : row;
            } else if (userActivity.equals(StringUtils.getString(this, R.string.action_reminders_with_user))) {
                needToSelectTabNo = tabKeys.indexOf("reminders_tab");
            } else if (userActivity.equals(StringUtils.getString(this, R.string.action_other_user_info))) {
                int row = !isPublicFilesUserFolders ? 3 : 4;
                needToSelectTabNo = !isFeedTabVisible ? row - 1 : row;
            } else {
                needToSelectTabNo = -1;
            }
            LinearLayout editTextLayout = (LinearLayout) findViewById(R.id.oneUserMessagePopupEditTextLayout);
            EditText popupEditText = (EditText) findViewById(R.id.oneUserMessagePopupEditText);
            LinearLayout bottomButtonLayout = (LinearLayout) findViewById(R.id.oneUserMessagePopupEditTextBottomLayout);

            View.OnClickListener actionBarClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view != null) {
                        switch (view.getId()) {
                            case R.id.AppBarBackBtn:
                                onBackIconClick();
                                break;
                            case R.id.AppBarUserClickableLayout:
                            case R.id.AppBarUserLeftLayout:
                            case R.id.AppBarUserName:
                            case R.id.AppBarUserRightLayout:
                                // нажатие на пользователя открывает вкладку информации
                                if (!isInfoFragmentShown()) {
                                    representationController.launchTab(StringUtils.getString(OtherUserActivity.this,
                                            R.string.action_other_user_info), null, false);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            };

            // The condition objects are callbacks, so they read the current fragment each time the
            // controller calls them, not once at construction.
            representationController = new ElementTabsController(this, null, currentUser, otherUserDesc,
                    R.id.otherUserFragmentContent,
                    null, null, null, null, actionBarClickListener, new ElementTabsController.FragmentManagerSource() {
                @Override
                public FragmentManager getFragmentManager() {
                    // The support FragmentManager is fetched on first request and reused after
                    // that.
                    if (fragmentManager == null) fragmentManager = getSupportFragmentManager();
                    return fragmentManager;
                }
            }, new ElementTabsController.WidthSource() {
                @Override
                public int getWidth() {
                    return getScreenSize().x;
                }
            }, new ElementTabsController.TabCondition() {
                @Override
                public boolean check() {
                    return isMessagesFragmentShown();
                }
            }, new ElementTabsController.TabEnabledCheck() {
                @Override
                public boolean isEnabled(final int pos) {
                    // Position 1 is enabled only while the user has the feed enabled; every other
                    // position is always enabled.
                    if ((currentUser != null) && (pos == 1)) {
                        return currentUser.isFeedEnabled();
                    }
                    return true;
                }
            }, new ElementTabsController.TabCondition() {
                @Override
                public boolean check() {
                    return hasUnreadMessages();
                }
            }, new ElementTabsController.TabCondition() {
                @Override
                public boolean check() {
                    return isUserMessagesShown();
                }
            }, new ElementTabsController.TabCondition() {
                @Override
                public boolean check() {
                    return isUserInfoShown();
                }
            }, new ElementTabsController.TabCondition() {
                @Override
                public boolean check() {
                    return isInfoFragmentShown();
                }
            }, this, viewPager, tabLayout, needToSelectTabNo, initParams, tabTitles, tabKeys, oneElementPagerHistory, isPublicFilesUserFolders, isFeedTabVisible,
                    editTextLayout, popupEditText, bottomButtonLayout
            );
            representationController.initTabs(null, -1);

            // An empty caption opens the messages tab.
            if (userActivity.length() > 0) representationController.launchTab(userActivity, initDataForTabs, need_to_open_first_tab);
            else representationController.launchTab(StringUtils.getString(this,
                    R.string.action_messages_with_user), initDataForTabs, need_to_open_first_tab);
            AppLog.trace("OUA.create<", start);
        } else {
            // Without a resolvable user none of the pager or controller setup runs and the
            // activity finishes. The bundle is described in the warning to show what it was
            // started with.
            String intentContent = BundleUtils.describe(bnd);
            CrashLog.warn("OUA", "!!!user==null!!! intent=" + intentContent);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        if (intent == null) return;
        final HashMap<String, String> initDataForTabs = new HashMap<String, String>();

        BundleUtils.getBooleanExtra(intent, "from_default", false);
        // страница, на которую необходимо перейти
        final String userActivity = BundleUtils.getStringExtra(intent, "user_activity", "");
        final String tryOpenReminder = BundleUtils.getStringExtra(intent, "marks_try_open_reminder", "");
        final boolean showFirstUnread = BundleUtils.getBooleanExtra(intent, "need_to_scroll_to_first_unread", false);
        final boolean scrollToSearchResult = BundleUtils.getBooleanExtra(intent, "need_to_scroll_type_msg", false);
        // marks_try_open_reminder is always put, possibly as an empty string. The search strings,
        // the scroll flag and the scroll target are put only when set or non-empty.
        initDataForTabs.put("marks_try_open_reminder", tryOpenReminder);
        final String messagesSearchString = BundleUtils.getStringExtra(intent, "messages_start_search_string", "");
        if (messagesSearchString.length() > 0) initDataForTabs.put("messages_start_search_string", messagesSearchString);
        if (scrollToSearchResult) initDataForTabs.put("need_to_scroll_type_msg", String.valueOf(true));
        String searchString = BundleUtils.getStringExtra(intent, "marks_search_string", "");
        if (searchString.length() > 0) initDataForTabs.put("marks_search_string", searchString);
        final String scrollToMessageString = BundleUtils.getStringExtra(intent, "msg_to_scroll_to_on_start", "");
        if (scrollToMessageString.length() > 0) initDataForTabs.put("msg_to_scroll_to_on_start", scrollToMessageString);

        BundleUtils.copyExtra(intent, initDataForTabs, "bundle_param_element");
        BundleUtils.copyExtra(intent, initDataForTabs, "marks_folder_id");
        // данные для сообщений сразу по нужному пользователю
        BundleUtils.copyExtra(intent, initDataForTabs, "forum_msg_ser_id");
        BundleUtils.copyExtra(intent, initDataForTabs, "forum_msg_num_id");
        BundleUtils.copyExtra(intent, initDataForTabs, "forum_msg_root_ser_id");
        BundleUtils.copyExtra(intent, initDataForTabs, "forum_msg_root_num_id");
        BundleUtils.copyExtra(intent, initDataForTabs, "forums_start_search_string");

        // If messages are requested with a scroll to the first unread message and a
        // MessagesFragment is already current, it scrolls in place and no tab is relaunched.
        // Otherwise the requested tab, or messages when none is given, is launched with true as
        // the last argument.
        boolean needToOpenPage = true;
        // если нажали на уведомление и надо прокрутить к первому непрочитанному сообщению
        if (showFirstUnread) {
            if (userActivity != null && userActivity.length() > 0 && userActivity.equals(StringUtils.getString(this,
                    R.string.action_messages_with_user))) {
                Fragment frg = getCurrentFragment();
                if ((frg != null) && (frg instanceof MessagesFragment)) {
                    ((MessagesFragment) frg).scrollToFirstUnread();
                    needToOpenPage = false;
                }
            }
        }
        if (needToOpenPage) {
            if (representationController != null) {
                if (userActivity != null && userActivity.length() > 0) {
                    representationController.launchTab(userActivity, initDataForTabs, true);
                } else {
                    representationController.launchTab(StringUtils.getString(this, R.string.action_messages_with_user), initDataForTabs, true);
                }
            } else AppLog.logNull("userRepresentationController", "user.onNewIntent");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (representationController != null) {
            representationController.onStop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        long start = AppLog.trace("OUA.resume>", 0);
        // The user is looked up again by id before the base class resumes, so anything run during
        // resume sees the factory's current object.
        updateCurrentUser();
        super.onResume();
        if (representationController != null) {
            representationController.onResume();
        }
        AppLog.trace("OUA.end<", start);
    }

    @Override
    public void onStart() {
        long start = AppLog.trace("OUA.start>", 0);
        // Same refresh as in onResume, done before the base class starts.
        updateCurrentUser();
        super.onStart();
        if (representationController != null) {
            representationController.onStart();
        }
        AppLog.trace("OUA.start<", start);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (representationController != null) {
            representationController.onStop();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        Fragment frg = getCurrentFragment();
        if ((frg != null)) {
            if (frg instanceof MessagesFragment) {
                ((MessagesFragment) frg).notifyUserInteraction("onUserInteraction");
            } else if (frg instanceof ForumFragment) {
                ((ForumFragment) frg).notifyUserInteraction("onUserInteraction");
            }
        }
    }

    public void switchToForumsTab() {
        if (representationController != null) {
            representationController.launchTab(StringUtils.getString(this,
                    R.string.action_forum_with_user), null, false);
        } else AppLog.logNull("userRepresentationController", "user.switchToForumsTab");
    }

    public void switchToMessagesTab() {
        if (representationController != null) {
            representationController.launchTab(StringUtils.getString(this,
                    R.string.action_messages_with_user), null, false);
        } else AppLog.logNull("userRepresentationController", "user.switchToMessagesTab");
    }

    @Override
    public void saveState(Bundle bnd) {
        if (bnd == null) return;
        try {
            // Written as false so that after a restore need_to_open_first_tab is false when the
            // tab is launched again.
            BundleUtils.putBoolean(bnd, "first_launch_tag", false);
            BundleUtils.putBoolean(bnd, "from_default", fromDefault);
            BundleUtils.putString(bnd, "bundle_param_element", Element.makeRef(2, userElementId));
            BundleUtils.putBoolean(bnd, "go_back_to_messages_tag", goBackToMessages);
            BundleUtils.putBoolean(bnd, "go_back_to_forums_tag", goBackToForums);
            if (representationController != null) {
                representationController.saveState(bnd, true);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackIconClick() {
        // goBackByDefaultOnly overrides both flags and always finishes. Otherwise
        // ContactsMainMenuActivity is started on its forums tab, or on its messages tab when only
        // that flag is set; forums win when both flags are set. On that path this activity is not
        // finished.
        boolean needsBalloon = !goBackByDefaultOnly && (goBackToMessages || goBackToForums);
        if (needsBalloon) {
            Intent intent = new Intent(this, ContactsMainMenuActivity.class);
            String activityTab;
            if (goBackToForums) {
                activityTab = "forums_last_fragment";
                // передаем в ContactsMainMenuActivity стартовую вкладку
                BundleUtils.putExtra(intent, "start_tab_activity", ContactsMainMenuActivity.resolveStartTab(activityTab));
            } else if (goBackToMessages) {
                activityTab = "messages_last_fragment";
                BundleUtils.putExtra(intent, "start_tab_activity", ContactsMainMenuActivity.resolveStartTab(activityTab));
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BaseActivity.startActivitySafely(this, intent, "oua:onBackIconClick");
            overridePendingTransition(R.anim.back_icon_show, R.anim.back_icon_hide);
        } else {
            finish();
        }
    }

    /**
     * The controller's popup is hidden before the base class dismisses its own.
     */
    @Override
    public void closeOptions() {
        if (representationController != null) {
            representationController.updateSearch(null, false, null, null);
        }
        super.closeOptions();
    }

    /**
     * Only the ids listed below are built here; every other id goes to the base class. An
     * invisible option gets no item at all.
     */
    @Override
    public BaseActivity.MenuEntry createOptionMenu(final int optionId) {
        if (!isOptionVisible(optionId)) return null;
        switch (optionId) {
            case 10007:
            case 10010:
            case 10011:
            case 10012:
            case 10013:
            case 10014:
            case 10015:
            case 10016:
            case 10017:
            case 10018:
            case 10019:
            case 10020:
            case 10021:
            case 10022:
                break;
            default:
                return super.createOptionMenu(optionId);
        }
        boolean available = isOptionAvailable(optionId);
        boolean checked = isOptionChecked(optionId);
        boolean enabled = isOptionEnabled(optionId);
        boolean switchable = isOptionSwitchable(optionId);
        // The tick shows the checked option. 10007 shows delete for an existing contact and add
        // otherwise, and has no icon when no user is loaded. 10020 and 10021 use fixed icons.
        String icon = checked ? "vmg_menu_tick" : null;
        if (optionId == 10007) {
            if (currentUser != null) {
                icon = currentUser.isContact() ? "vmg_context_menu_delete" : "vmg_plus_white";
            }
        } else if (optionId == 10020) {
            icon = "vmg_context_menu_complaint";
        } else if (optionId == 10021) {
            icon = "vmg_context_menu_black_list";
        }
        ArrayList<MenuItemParams> sectionParams;
        boolean hasSection;
        // подменю переключения вкладок
        if (optionId == 10022) {
            final String messagesIcon = isOptionChecked(10014) ? "vmg_menu_tick" : null;
            final String forumIcon = isOptionChecked(10015) ? "vmg_menu_tick" : null;
            final String marksIcon = isOptionChecked(10018) ? "vmg_menu_tick" : null;
            final String infoIcon = isOptionChecked(10019) ? "vmg_menu_tick" : null;
            final MenuItemParams messagesItem = new MenuItemParams(10014, false, false, true, messagesIcon, null, false, true);
            final MenuItemParams forumItem = new MenuItemParams(10015, false, true, true, forumIcon, null, false, true);
            final MenuItemParams marksItem = new MenuItemParams(10018, false, true, true, marksIcon, null, false, true);
            final MenuItemParams infoItem = new MenuItemParams(10019, false, true, false, infoIcon, null, false, true);
            sectionParams = new ArrayList<MenuItemParams>();
            sectionParams.add(messagesItem);
            sectionParams.add(forumItem);
            if (isOptionVisible(10016)) {
                final String filesIcon = isOptionChecked(10016) ? "vmg_menu_tick" : null;
                sectionParams.add(new MenuItemParams(10016, false, true, true, filesIcon, null, false, true));
            }
            if (isOptionVisible(10017)) {
                final String ownFilesIcon = isOptionChecked(10017) ? "vmg_menu_tick" : null;
                sectionParams.add(new MenuItemParams(10017, false, true, true, ownFilesIcon, null, false, true));
            }
            sectionParams.add(marksItem);
            sectionParams.add(infoItem);
            sectionParams.add(new MenuItemParams(10034, false, true, false, null, null, false, true));
            hasSection = true;
        } else {
            sectionParams = null;
            hasSection = false;
        }
        return buildMenuEntry(optionId, available, enabled, switchable, icon, sectionParams, false, false, hasSection);
    }

    @Override
    public void addOptionIds(final ArrayList<Integer> optionIds) {
        // 10014 through 10019 are not listed here; they are reached through the 10022 submenu.
        if (optionIds == null) return;
        optionIds.add(10022);
        optionIds.add(10007);
        optionIds.add(10020);
        optionIds.add(10021);
        optionIds.add(10010);
        optionIds.add(10011);
        optionIds.add(10012);
        optionIds.add(10013);
    }

    @Override
    public String getLogTag() {
        Fragment baseFragment = this.getCurrentFragment();
        return String.format("OtherUserActivity>%s", BaseFragment.describeFragment(baseFragment));
    }

    /**
     * The controller gets the first chance. The base class handles the click only when the
     * controller did not handle it or does not exist.
     */
    @Override
    public boolean processOptionClick(final int optionId) {
        final boolean isHandled;
        if (representationController != null) {
            isHandled = representationController.onActionClick(optionId);
        } else {
            AppLog.logNull("userRepresentationController", "user.processOptionClick");
            isHandled = false;
        }
        if (!isHandled) return super.processOptionClick(optionId);
        return isHandled;
    }
}
