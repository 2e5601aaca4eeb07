/*
 * Drives the tab strip, tab pages and header of a screen that shows one element, which is either a
 * user or another element type. It maps numeric action codes to titles, enablement and handlers,
 * switches tabs by title or key, keeps counters and icons current, and tracks a history of visited
 * pages for back navigation. Pager mode ties a ViewPager2 to a TabLayout through the key lists
 * tabIds and tabKeys; the other mode uses a TabBar or TabHost with fragment transactions keyed by
 * localized titles. refreshAll does nothing until setReady(true), and updateHeader draws only
 * after bindHeaderViews has supplied its views.
 */
package app.element.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import tabs.TabIndicatorFactory;

import app.adapter.BlinkState;
import app.adapter.ElementNavigationParams;
import app.adapter.MenuEntries;
import app.element.TalvovanUser;
import app.model.GroupRules;

import channels.ChannelHelper;
import data.ElementCounters;
import data.ElementPermissions;
import h7.ElementStore;
import model.ContactActions;
import model.Element;
import model.ElementFactory;
import store.ComplexScheme;
import text.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import app.animation.AddToContactsDialog;
import app.animation.AnalyticsNames;
import app.animation.AnimatorRegistry;
import app.animation.AppLog;
import app.animation.BundleUtils;
import app.animation.ContactsEventSender;
import app.animation.DrawableUtils;
import app.animation.ElementActionsHelper;
import app.animation.ElementNameFormatter;
import config.FeatureFlags;
import element.FontSettings;
import app.animation.IniStorage;
import app.animation.MoveContactsDialog;
import app.animation.SearchHelper;
import app.animation.UiHandler;
import app.animation.ViewUtils;

import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.DialogActivity;
import ru.talvovan.app_288000054413.OneElementActivity;
import ru.talvovan.app_288000054413.OtherUserActivity;
import ru.talvovan.app_288000054413.R;
import ru.talvovan.app_288000054413.utils.AppUtils;
import ru.talvovan.app_288000054413.utils.DialogConfig;

/**
 * The class is its own click listener only so that it can forward clicks to the listener handed to
 * the constructor; all real tab behaviour is wired up in initTabs and attachTabClick.
 */
public class ElementTabsController implements View.OnClickListener {

    /**
     * TabBar used in non-pager mode when useTabHost is true; it is created in initTabs, so
     * showTab, getTabView and updateTabsWidth test it for null.
     */
    private TabBar tabsController;
    /**
     * Created on the first pager-mode call to initTabs and reused afterwards; findCurrentFragment
     * and launchTab fall back or return while it is still null.
     */
    private ElementNavigationParams pagerAdapter;
    /**
     * Pager positions to return to on back; parsed from savedHistory in initTabs, pushed by the
     * page-change callback and popped by handleBack and popHistory.
     */
    private Stack<Integer> historyStack;
    /**
     * When true, the next page change pushes the previous page onto historyStack; handleBack and
     * launchTab set it false so that their own jump is not recorded, and the callback sets it true
     * again.
     */
    private boolean historyPending;
    private LinearLayout headerRow;
    private ImageView headerBadge;
    private ImageView headerAvatar;
    private ImageView headerFlag;
    private ImageView headerAlarm;
    private ImageView headerTyping;
    private LinearLayout headerTextBlock;
    private LinearLayout headerNameBlock;
    private LinearLayout headerInfoBlock;
    private TextView headerTitle;
    private TextView headerSubtitle;
    /**
     * Chooses between the TabBar and the raw TabHost on the non-pager path; pager mode ignores it.
     */
    private boolean useTabHost = true;
    /**
     * Cached on first use by getFragmentManager; it stays null while the source is missing.
     */
    FragmentManager fragmentManager = null;
    private LinearLayout tabsContainer = null;
    private HorizontalScrollView tabsScroll = null;
    private LinearLayout moreButtonLayout = null;
    private TextView moreButton = null;
    /**
     * Last pager position seen by the page-change callback; -1 before the first selection, and
     * handleBack ignores negative history entries.
     */
    private int currentPage = -1;
    /**
     * Titles of the tabs added on the non-pager path, in the order they were added, so an index
     * here is also the index of the tab view.
     */
    private ArrayList<String> tabTags = new ArrayList<>();
    /**
     * Set by showTab just before it changes the TabHost tab, so that the change listener in
     * initTabs consumes this one change instead of launching the tab again.
     */
    private boolean ignoreTabChange = false;
    /**
     * Guards the one-time styling and click wiring in updateMoreButton.
     */
    private boolean moreButtonReady = false;
    /**
     * Holder handed to AnimatorRegistry for the blinking unread counter on the messages tab; it is
     * created once and its views are refreshed on each invalidate.
     */
    private BlinkState messagesTabHolder = null;
    private RelativeLayout messagesTabLayout = null;
    private TextView messagesCountText = null;
    /**
     * Same role as messagesTabHolder, for the forum or feed tab counter.
     */
    private BlinkState forumTabHolder = null;
    private RelativeLayout forumTabLayout = null;
    private TextView forumCountText = null;
    /**
     * Picks the ViewPager2 path in every method that branches on it; the TabBar and TabHost code
     * runs only when it is false.
     */
    private boolean viewPagerMode = true;
    /**
     * Folder popup currently shown from the public files tab; its dismiss listener resets it to
     * null.
     */
    private PopupWindow popupMenu = null;
    /**
     * Folder mode last chosen for the public files tab; -1 until one is chosen, in which case the
     * click handler defaults to 7 for the signed-in user's own profile and 2 otherwise.
     */
    private int selectedFolderMode = -1;
    /**
     * Element whose files were last opened on the public files tab; when null the screen's own
     * element is used.
     */
    private Element selectedFolderElement = null;
    /**
     * Runnable scheduled by setRefreshTimer; the next three fields record whether it is enabled,
     * whether it is scheduled and for which time.
     */
    Runnable infoRefreshTask = null;
    boolean refreshEnabled = true;
    boolean refreshScheduled = false;
    int refreshScheduledTime = 0;
    private BaseActivity activity;
    private TabHost tabHost;
    private Element element;
    private String tagSuffix;
    private int containerId;
    private View.OnClickListener clickListener;
    private FragmentManagerSource fragmentManagerSource;
    private WidthSource widthSource;
    private TabCondition feedCheck;
    private TabEnabledCheck tabEnabledCheck;
    private TabCondition publicFilesCheck;
    private TabCondition messagesCheck;
    private TabCondition marksCheck;
    private TabCondition infoCheck;
    /**
     * refreshAll returns at once until setReady(true) is called.
     */
    private boolean ready;
    private Object animationHost;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private int initialPage;
    /**
     * Per-page state map passed to the pager adapter when it is created.
     */
    private HashMap<Integer, ElementNavigationParams.MarksSearchParamsEntry> pageStates;
    /**
     * Keys of every tab shown in the strip, in strip order; a key that is absent from tabIds still
     * gets a tab, but an inactive one.
     */
    private ArrayList<String> tabKeys;
    /**
     * Keys of the pager pages in page order; a position from the ViewPager2 indexes this list, and
     * refreshAll inserts or removes "feed_tab" here.
     */
    private ArrayList<String> tabIds;
    /**
     * Serialized history stack, parsed into historyStack on the first pager-mode initTabs.
     */
    private String savedHistory;
    private boolean publicFilesEnabled;
    private boolean feedEnabled;
    private LinearLayout searchBar;
    private EditText searchInput;
    private LinearLayout searchClear;

    /**
     * Only stores the collaborators it is given and leaves ready false; no view is touched until
     * initTabs, bindHeaderViews or refreshAll run.
     */
    public ElementTabsController(BaseActivity activity,
                                TabHost tabHost,
                                Element element,
                                String tagSuffix,
                                int containerId,
                                LinearLayout tabsContainer,
                                HorizontalScrollView tabsScroll,
                                LinearLayout moreButtonLayout,
                                TextView moreButton,
                                View.OnClickListener clickListener,
                                FragmentManagerSource fragmentManagerSource,
                                WidthSource widthSource,
                                TabCondition feedCheck,
                                TabEnabledCheck tabEnabledCheck,
                                TabCondition publicFilesCheck,
                                TabCondition messagesCheck,
                                TabCondition marksCheck,
                                TabCondition infoCheck,
                                Object animationHost, ViewPager2 viewPager, TabLayout tabLayout,
                                int initialPage, HashMap<Integer, ElementNavigationParams.MarksSearchParamsEntry> pageStates,
                                ArrayList<String> tabKeys, ArrayList<String> tabIds, String savedHistory, boolean publicFilesEnabled, boolean feedEnabled,
                                LinearLayout searchBar, EditText searchInput, LinearLayout searchClear) {
        this.activity = activity;
        this.tabHost = tabHost;
        this.element = element;
        this.tagSuffix = tagSuffix;
        this.containerId = containerId;
        this.tabsContainer = tabsContainer;
        this.tabsScroll = tabsScroll;
        this.moreButtonLayout = moreButtonLayout;
        this.moreButton = moreButton;
        this.clickListener = clickListener;
        this.fragmentManagerSource = fragmentManagerSource;
        this.widthSource = widthSource;
        this.feedCheck = feedCheck;
        this.tabEnabledCheck = tabEnabledCheck;
        this.publicFilesCheck = publicFilesCheck;
        this.messagesCheck = messagesCheck;
        this.marksCheck = marksCheck;
        this.infoCheck = infoCheck;
        this.ready = false;
        this.animationHost = animationHost;
        this.viewPager = viewPager;
        this.tabLayout = tabLayout;
        this.initialPage = initialPage;
        this.pageStates = pageStates;
        this.tabKeys = tabKeys;
        this.tabIds = tabIds;
        this.savedHistory = savedHistory;
        this.publicFilesEnabled = publicFilesEnabled;
        this.feedEnabled = feedEnabled;
        this.searchBar = searchBar;
        this.searchInput = searchInput;
        this.searchClear = searchClear;
    }

    /**
     * Fills the header icons for an element and returns the icon size it used. The avatar is
     * measured, and the badge, avatar and flag are all sized to the larger of that measurement and
     * the size passed in. For example, with 40x40 passed in and an avatar measuring 48x36, all
     * three become 48 wide and 40 high, and Point(48, 40) is returned. The alarm icon (animation
     * code 111) and the typing icon (code 222) are started or stopped through AnimatorRegistry
     * with the given owner.
     */
    public static Point updateHeaderIcons(Element element, ImageView headerTyping, ImageView headerAvatar, ImageView headerFlag, ImageView headerBadge, ImageView headerAlarm, int currentImageWidth, int currentImageHeight, Object owner) {
        boolean isUser = isUserElement(element);
        // Non-users can never show the typing pencil, so it is hidden before any other work is
        // done.
        if (!isUser) headerTyping.setVisibility(View.GONE);
        boolean isDrafts = isUser && ((TalvovanUser) element).isDrafts();
        // Users take their image spec from getUserImageSpec, every other element from
        // getImageSpec.
        Drawable d = DrawableUtils.fromSpec((isUser ? ((TalvovanUser) element).getUserImageSpec() : element.getImageSpec()).toString());
        headerAvatar.setImageDrawable(d);
        headerAvatar.measure(-2, -2);
        // Only a user's drafts element gets the draft overlay on the flag view; for every other
        // element the flag is hidden.
        if (isDrafts) {
            headerFlag.setImageDrawable(DrawableUtils.fromSpec("$user_image;@drawable;vmg_empty;vmg_draft_subimage"));
            headerFlag.setVisibility(View.VISIBLE);
        } else {
            headerFlag.setVisibility(View.GONE);
        }
        int h = headerAvatar.getMeasuredHeight();
        int w = headerAvatar.getMeasuredWidth();
        if (h > currentImageHeight) currentImageHeight = h;
        if (w > currentImageWidth) currentImageWidth = w;
        // The product is zero when either dimension is zero, and in that case the views keep their
        // current size instead of being collapsed.
        if (currentImageHeight * currentImageWidth != 0) {
            DrawableUtils.setViewSize(headerBadge, currentImageWidth, currentImageHeight);
            DrawableUtils.setViewSize(headerAvatar, currentImageWidth, currentImageHeight);
            DrawableUtils.setViewSize(headerFlag, currentImageWidth, currentImageHeight);
        }
        headerAvatar.setVisibility(View.VISIBLE);

        // getAlarmTime(3) greater than zero means an active alarm; zero or a negative value hides
        // the icon.
        boolean alarm = element.getAlarmTime(3) > 0;
        if (alarm) {
            int r = AnimatorRegistry.updateTarget(111, headerAlarm, true, "oneElementAppBarAlarm", owner);
            // A negative result leaves the alarm icon untouched; a positive result first loads the
            // clock drawable and sizes it; zero skips that step but still animates and shows the
            // icon.
            if (r >= 0) {
                if (r > 0) {
                    Drawable da = DrawableUtils.fromSpec("@drawable;vmg_alarm");
                    headerAlarm.setImageDrawable(da);
                    // Both sides are one third of the scaled unit, and the resize is skipped when
                    // either comes out as zero.
                    int hs = (int) DrawableUtils.scaledSize(1.f / 3, false);
                    int ws = (int) DrawableUtils.scaledSize(1.f / 3, true);
                    if (hs * ws != 0) DrawableUtils.setViewSize(headerAlarm, ws, hs);
                }
                BaseActivity.animateAlarm(headerAlarm);
                headerAlarm.setVisibility(View.VISIBLE);
            }
        } else {
            // When the registry reports 0 on stopping, the pivot and rotation are cleared before
            // the icon is hidden.
            if (AnimatorRegistry.updateTarget(111, headerAlarm, false, "oneElementAppBarAlarm", owner) == 0) {
                headerAlarm.setPivotX(0);
                headerAlarm.setPivotY(0);
                headerAlarm.setRotation(0);
            }
            headerAlarm.setVisibility(View.GONE);
        }

        boolean typing = isUser && ((TalvovanUser) element).isTyping();
        if (typing) {
            // The pencil is loaded, sized and shown only for a positive result; for zero or a
            // negative result its visibility is left as it was.
            int r = AnimatorRegistry.updateTarget(222, headerTyping, true, "oneElementAppBarTyping", owner);
            if (r > 0) {
                Drawable da = DrawableUtils.fromSpec("@drawable;vmg_pencil");
                headerTyping.setImageDrawable(da);
                int hs = (int) DrawableUtils.scaledSize(1.f / 3, false);
                int ws = (int) DrawableUtils.scaledSize(1.f / 3, true);
                if (hs * ws != 0) DrawableUtils.setViewSize(headerTyping, ws, hs);
                headerTyping.setVisibility(View.VISIBLE);
            }
        } else {
            // On a 0 result the horizontal translation is reset so that the next start begins from
            // the resting position.
            if (AnimatorRegistry.updateTarget(222, headerTyping, false, "oneElementAppBarTyping", owner) == 0) {
                headerTyping.setTranslationX(0);
            }
            headerTyping.setVisibility(View.GONE);
        }
        return new Point(currentImageWidth, currentImageHeight);
    }

    /**
     * Tests the Java class, while isUserElement tests the type code; the public-files and
     * blacklist actions rely on this class test.
     */
    private boolean hasUserElement() {
        return (element != null) && (element instanceof TalvovanUser);
    }

    /**
     * Without a supplied check every id counts as disabled.
     */
    private boolean isTabEnabled(int id) {
        return (tabEnabledCheck != null) && tabEnabledCheck.isEnabled(id);
    }

    /**
     * Tests the type code, while hasUserElement tests the class. Callers cast to TalvovanUser after a
     * true result here.
     */
    public static boolean isUserElement(Element element) {
        // A null element is never a user, so static callers can pass whatever element they hold.
        if (element == null) return false;
        // тип 2 — пользователь
        return (element.getType() == 2);
    }

    /**
     * Builds the subtitle text and the refresh time used by updateHeader. A null element yields
     * empty text with time 0. For a user whose limits are missing or allow the status to be shown,
     * being offline also yields empty text; otherwise the user's own header info is returned.
     * Other elements get their status text with time 0, which keeps the refresh timer from being
     * scheduled.
     */
    public static TalvovanUser.HeaderInfo getHeaderInfo(Element el) {
        if (el == null) return new TalvovanUser.HeaderInfo("", 0);
        if (ElementTabsController.isUserElement(el)) {
            TalvovanUser.ElementLimits lims = ((TalvovanUser) el).limits;
            boolean needConnection = (lims == null) || lims.isStatusVisible();
            if (needConnection && !AppSettings.isConnected()) return new TalvovanUser.HeaderInfo("", 0);
            return ((TalvovanUser) el).getHeaderInfo();
        }
        return new TalvovanUser.HeaderInfo(ElementNameFormatter.getStatusText(el), 0);
    }

    /**
     * Users show their plain name, and other elements go through ElementNameFormatter; null gives
     * an empty title.
     */
    public static String getElementTitle(Element el) {
        if (el == null) return "";
        return ElementTabsController.isUserElement(el) ? el.getName() : ElementNameFormatter.format(el);
    }

    /**
     * Callbacks supplied by the host screen, so that this class does not depend on a concrete
     * activity or fragment type.
     */
    public interface FragmentManagerSource { FragmentManager getFragmentManager(); }
    public interface WidthSource { int getWidth(); }
    public interface TabCondition { boolean check(); }
    public interface TabEnabledCheck { boolean isEnabled(int id); }

    /**
     * The host-supplied width wins; otherwise the activity's screen size is used.
     */
    private int getScreenWidth() {
        if (widthSource != null) return widthSource.getWidth();
        return activity.getScreenSize().x;
    }

    /**
     * Builds a layered drawable spec for the marks tab: a base layer, a checkmark, the favourite
     * star (the "_enabled" variant when isFavourite), an optional clock, and a flag. The clock is
     * added only when endTime is zero or negative: 0 gives "vmg_clock_color", because ea and sa
     * are both true, while -1 gives "vmg_clock_empty", and any positive endTime adds no clock. %s
     * with a float goes through Float.toString, so the decimal point does not depend on the
     * locale, and %% writes a literal percent sign.
     */
    public static String buildIconsSpec(boolean isFavourite, int endTime, int markColor) {
        String s;
        StringBuilder favs = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|%sf", 0.64f, 1f));
        favs.append(";").append(String.format("@drawable;vmg_marks_checkmark*scaleXY=%sf|%sf*ALIGN=BR", 1.55f, 0.9919999f));
        s = String.format("vmg_marks_favorite_star%s", isFavourite ? "_enabled" : "");
        favs.append(";").append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=TL|offsetx=110%%|offsety=-12%%", s, 3.2f, 2.048f)); // избранное
        boolean ea = endTime >= 0;
        boolean sa = endTime <= 0;
        if (sa) {
            s = ea ? "vmg_clock_color" : "vmg_clock_empty";
            favs.append(";").append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=BL|offsetx=10%%|offsety=-5%%", s, 3.0f, 1.92f)); // будильник
        }
        // A positive markColor picks its own flag drawable from ElementMarksController; zero or a
        // negative value uses the plain tab flag.
        String scol = (markColor > 0) ? ElementMarksController.getFlagDrawableName(markColor, false) : "vmg_tabs_flag";
        String mark = "@drawable;" + scol + String.format("*scaleXY=%sf|%sf*ALIGN=TL|offsetx=30%%", 4.0f, 2.56f); // отметка
        return favs.append(";").append(mark).toString();
    }

    /**
     * Builds one entry of the folder popup for the public files tab, or returns null when the
     * entry does not apply. Indexes 0 to 2 describe the user passed in (shared files, the user's
     * files, the user's department), 3 the signed-in user's department, 4 the current group and 5
     * the signed-in user's own files. The click handler in attachTabClick turns entry ids 0 to 5
     * into folder modes 2 to 7.
     */
    public static MenuEntries.MenuEntry buildMenuEntry(int index, TalvovanUser user) {
        String userName = "";
        Element fs = user;
        boolean isPublicFiles = false;
        switch (index) {
            case 0: {
                // Indexes 0 to 2 need a user other than the signed-in one; for one's own profile
                // they return null.
                if ((user != null) && (user.getId() != AppSettings.getMyId())) {
                    userName = String.format("Общие файлы с \"%s\"", getElementTitle(user));
                    isPublicFiles = true;
                } else {
                    fs = null;
                }
                break;
            }
            case 1: {
                if ((user != null) && (user.getId() != AppSettings.getMyId())) {
                    userName = String.format("Файлы \"%s\"", getElementTitle(user));
                } else {
                    fs = null;
                }
                break;
            }
            case 2: {
                // The assignment inside the condition makes fs the user's department, which is
                // then checked with isDepartment; if any test fails, fs is reset to null and no
                // entry is returned.
                if ((user != null) && (user.getId() != AppSettings.getMyId()) && ((fs = user.department) != null) && BaseActivity.isDepartment(fs.getId(), fs.getType())) {
                    userName = String.format("Файлы отдела \"%s\"", fs.getName());
                } else {
                    fs = null;
                }
                break;
            }
            case 3: {
                TalvovanUser cu = AppSettings.getMyUser();
                if ((cu != null) && ((fs = cu.department) != null) && BaseActivity.isDepartment(fs.getId(), fs.getType())) {
                    userName = String.format("Файлы отдела \"%s\"", fs.getName());
                } else {
                    fs = null;
                }
                break;
            }
            case 4: {
                // The current group may be null, in which case the title stays empty and the
                // method returns null.
                fs = GroupRules.getCurrentGroup();
                if (fs != null) {
                    // The word in the title depends on the app variant: community and social
                    // variants use "сообщества", every other variant "организации".
                    String tn = f7.AppVariant.isCommunity() || f7.AppVariant.isSocial() ? "сообщества" : "организации";
                    userName = String.format("Файлы %s \"%s\"", tn, fs.getName());
                }
                break;
            }
            case 5: {
                fs = AppSettings.getMyUser();
                if (fs != null) {
                    userName = "Мои файлы";
                }
                break;
            }
            default: {
                fs = null;
                break;
            }
        }
        // An empty title is the single signal that the index does not apply; the default case also
        // ends here.
        if (userName.length() == 0) return null;
        // Only index 0 uses the "common" icon variant, and every other entry uses the personal
        // one.
        String userImage = String.format("%s%s", "$user_image;@drawable;vmg_empty_scale=2f;", isPublicFiles ? "vmg_public_files_common_icon_yellow" : "vmg_public_files_icon_yellow");
        MenuEntries.MenuEntry res = new MenuEntries.MenuEntry(userName, index, false, userImage);
        // The element is stored on the entry so that the click handler can pass it to launchTab
        // without looking it up again.
        res.element = fs;
        return res;
    }

    /**
     * Tabs added through this helper are drawn at full opacity.
     */
    private void addIconTab(String tab, String iconsSpec) {
        addTab(tab, iconsSpec, true);
    }

    /**
     * Adds one image-only indicator to the TabHost and records its title in tabTags. The drawable
     * is a mutated copy of its constant state, so later changes to this tab's drawable do not
     * reach other drawables built from the same spec. The new widget child is the last one, which
     * is why tabTags and the TabWidget children stay index-aligned.
     */
    private void addTab(String tab, String iconsSpec, boolean current) {
        if (tabHost != null) {
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(tab);
            Drawable d = DrawableUtils.fromSpec(iconsSpec).getConstantState().newDrawable().mutate();
            View view = BaseActivity.getInflater(activity).inflate(R.layout.custom_tab_indicator, null, false);
            View v1 = view.findViewById(R.id.tabIndicatorText);
            if (v1 != null) {
                // The text label is hidden and the tab shows only its image.
                v1.setVisibility(View.GONE);
            }
            ImageView im = (ImageView) view.findViewById(R.id.tabIndicatorImg);
            ViewUtils.setSize(im, (int) (DrawableUtils.getIconSize().width * 0.5f), (int) (DrawableUtils.getIconSize().height * 0.5f));
            im.setScaleType(ImageView.ScaleType.FIT_XY);
            // The current flag only affects opacity: inactive tabs are drawn at 0.3 alpha.
            im.setAlpha(current ? 1.f : 0.3f);
            im.setImageDrawable(d);

            tabSpec.setIndicator(view);
            tabSpec.setContent(android.R.id.tabcontent);
            tabHost.addTab(tabSpec);
            tabTags.add(tab);
            // The tab just added is the last child, whose index is count - 1; for the third tab
            // that is child 2.
            int tc = tabHost.getTabWidget().getTabCount() - 1; // -1 для нулевого основания
            tabHost.getTabWidget().getChildAt(tc).setBackgroundResource(R.drawable.tab_background);
            tabHost.getTabWidget().getChildAt(tc).setEnabled(true);
        } else {
            AppLog.warn("OERC", String.format("%saddTab !!! no tab host !!!", tagSuffix));
        }
    }

    /**
     * Selects the tab named by name, which may carry tagSuffix. If name starts with the current
     * tag nothing happens, and since every string starts with "", the same holds while no tab is
     * selected. On the raw TabHost, ignoreTabChange is set first so that the change listener does
     * not launch the tab a second time. A null tabHost only logs a warning, even when the TabBar
     * is used.
     */
    public void showTab(String name) {
        if (tabHost != null) {
            String current = StringUtils.nvl(useTabHost ? tabsController.getSelectedTag() : tabHost.getCurrentTabTag(), "");
            if ((name != null) && !name.startsWith(current)) {
                String selected = findTabTag(name);
                if (selected.length() > 0) {
                    if (useTabHost) {
                        if (tabsController != null) tabsController.selectTabByTag(selected);
                    } else {
                        ignoreTabChange = true;
                        tabHost.setCurrentTabByTag(selected);
                    }
                }
            }
        } else {
            AppLog.warn("OERC", String.format("invalidateTab name=%s !!! no tab host !!!", StringUtils.nvl(name, "(null)")));
        }
    }

    /**
     * Matches a hint against the recorded tab titles, either exactly or as the title followed by
     * exactly tagSuffix. With the title "Info" and suffix "#2", both "Info" and "Info#2" match,
     * while "Info#3" does not. The first match in insertion order wins, and "" means no match,
     * which showTab checks through its length.
     */
    private String findTabTag(String hint) {
        if ((hint != null) && (hint.length() > 0)) {
            for (int i = 0; i < tabTags.size(); i++) {
                boolean c = false;
                String tabTag = tabTags.get(i);
                if (hint.equals(tabTag) || ((hint.startsWith(tabTag)) && (hint.substring(tabTag.length()).equals(tagSuffix)))) c = true;
                if (c) return tabTag;
            }
        }
        return "";
    }

    /**
     * Returns the indicator view at an index from the TabBar or the TabWidget. Callers pass
     * tabTags.indexOf results, which may be -1; on the TabWidget path any exception becomes null,
     * so the invalidate methods simply skip drawing.
     */
    private View getTabView(int index) {
        if (useTabHost) {
            if (tabsController == null) return null;
            return tabsController.getTabAt(index);
        }
        if (tabHost == null) return null;
        try {
            return tabHost.getTabWidget().getChildAt(index);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Delegates to the condition supplied as publicFilesCheck; without one the action is reported
     * as hidden.
     */
    public boolean isMarkAllReadVisible() {
        return (publicFilesCheck != null) && publicFilesCheck.check();
    }

    public boolean isChannel() {
        return (element != null) && Element.isChannel(element);
    }

    /**
     * In pager mode the current page key decides, and without a pager or key list the answer is
     * false; otherwise the host's condition decides. The four predicates after this one follow the
     * same pattern with their own keys.
     */
    public boolean isInfoTab() {
        if (viewPagerMode) {
            if (viewPager == null || tabIds == null) return false;
            return "info_tab".equals(getCurrentTabKey());
        }
        return (infoCheck != null) && infoCheck.check();
    }

    public boolean isMarksTab() {
        if (viewPagerMode) {
            if (viewPager == null || tabIds == null) return false;
            return "marks_tab".equals(getCurrentTabKey());
        }
        return (marksCheck != null) && marksCheck.check();
    }

    public boolean isMessagesTab() {
        if (viewPagerMode) {
            // The messages page counts only for user elements, even if the key matches.
            if (viewPager == null || tabIds == null || !hasUserElement()) return false;
            return "messages_tab".equals(getCurrentTabKey());
        }
        return (messagesCheck != null) && messagesCheck.check();
    }

    public boolean isPublicFilesTab() {
        if (viewPagerMode) {
            // The files page counts only when public files were enabled at construction.
            if (viewPager == null || tabIds == null || !publicFilesEnabled) return false;
            return "public_files_tab".equals(getCurrentTabKey());
        }
        return (infoCheck != null) && infoCheck.check();
    }

    public boolean isFeedTab() {
        // With the feed disabled this is false in both modes, before the pager is consulted.
        if (!feedEnabled) return false;
        if (viewPagerMode) {
            if (viewPager == null || tabIds == null) return false;
            return "feed_tab".equals(getCurrentTabKey());
        }
        return (feedCheck != null) && feedCheck.check();
    }

    /**
     * Reports whether an action code applies to the current element and tab. Codes come in pairs
     * such as 10010 and 10023 that behave the same way. For example, 10007 is true only for
     * another user while the messages or info tab is current, 10016 needs another user and 10017
     * the signed-in user, both also needing public files, and 10022 and 10033 are true for any
     * element. Unknown codes are false.
     */
    public boolean isActionEnabled(int type) {
        switch (type) {
            case 10007: {
                if (!hasUserElement()) return false;
                // hasUserElement has already ruled out null here; the check on the id excludes the
                // signed-in user's own profile.
                if ((element != null) && (element.getId() != AppSettings.getMyId())) return isMessagesTab() || isInfoTab();
                return false;
            }
            case 10010:
            case 10023: return isFeedTab();
            case 10011:
            case 10024: return isFeedTab();
            case 10012:
            case 10025: return isMarkAllReadVisible();
            case 10013:
            case 10026: return isMarksTab();
            case 10014:
            // These tab-switch actions defer to the host's check with the same code, so the host
            // decides which tabs can be launched from a menu.
            case 10027: return isTabEnabled(type);
            case 10015:
            case 10028: return isTabEnabled(type);
            case 10016: {
                if (hasUserElement() && (element.getId() != AppSettings.getMyId())) return publicFilesEnabled;
                return false;
            }
            case 10017: {
                if (hasUserElement() && (element.getId() == AppSettings.getMyId())) return publicFilesEnabled;
                return false;
            }
            case 10018:
            case 10030: return isTabEnabled(type);
            case 10019:
            case 10031: return isTabEnabled(type);
            case 10034: return hasUserElement();
            case 10020:
            case 10021: return hasUserElement() && (element != null) && (element.getId() != AppSettings.getMyId());
            case 10022:
            case 10033: return true;
            case 10029: return (element != null) && BaseActivity.isDepartment(element.getId(), element.getType());
            default: return false;
        }
    }

    /**
     * Returns the menu title for an action code, or null when the element is null or the action
     * does not apply, for example 10008 for a user who is not a contact. Some titles depend on
     * live state: 10007 toggles between add and remove contact, and 10021 shows the
     * remove-from-blacklist title only when getBlacklistState returns 1 and the add title for any
     * other state.
     */
    public String getActionTitle(int type) {
        if (element == null) return null;
        String res = null;
        switch (type) {
            case 10007: {
                if (hasUserElement()) {
                    return !((TalvovanUser) element).isContact() ? "Добавить в контакты" : "Удалить из контактов";
                }
                break;
            }
            case 10008: {
                if (hasUserElement()) {
                    if (((TalvovanUser) element).isContact()) res = "Удалить из контактов";
                }
                break;
            }
            case 10009: {
                if (hasUserElement()) {
                    if (((TalvovanUser) element).isContact()) res = "Добавить в другую группу";
                }
                break;
            }
            case 10010:
            case 10023: {
                // Channels toggle a service, every other element toggles a subscription;
                // canSubscribe true selects the subscribe title.
                if (isChannel()) {
                    res = ChannelHelper.isServiceAdded(element) ? "Удалить сервис" : "Добавить сервис";
                } else {
                    res = app.talvovan.homepage.ChannelFragment.canSubscribe(element) ? "Подписаться на канал" : "Отписаться от канала";
                }
                break;
            }
            case 10011:
            case 10024: res = "Отслеживать прочтение"; break;
            case 10012:
            case 10025: res = "Пометить все прочитанным"; break;
            case 10013:
            case 10026: res = "Создать папку пометок"; break;
            case 10014:
            case 10027: res = "Сообщения"; break;
            case 10015:
            case 10028: res = "Канал"; break;
            case 10016: {
                if (hasUserElement() && (element.getId() != AppSettings.getMyId())) res = "Общие файлы с пользователем";
                break;
            }
            case 10017: {
                if (hasUserElement() && (element.getId() == AppSettings.getMyId())) res = "Мои файлы";
                break;
            }
            case 10018:
            case 10030: res = "Пометки"; break;
            case 10019:
            case 10031: res = "Информация"; break;
            case 10034: res = StringUtils.getString(activity, R.string.action_reminders_with_user); break;
            case 10020: {
                if (hasUserElement() && (element.getId() != AppSettings.getMyId())) res = "Пожаловаться";
                break;
            }
            case 10021: {
                if (hasUserElement() && (element.getId() != AppSettings.getMyId())) {
                    res = (AppUtils.getBlacklistState(element.getId()) == 1) ? "Убрать из черного списка" : "Добавить в черный список";
                }
                break;
            }
            case 10022:
            // Describes the current tab, checked in the order messages, feed, marks, public files,
            // info; with none of them current the result stays null.
            case 10033: {
                if (isMessagesTab()) res = "Сообщения";
                else if (isFeedTab()) res = "Канал";
                else if (isMarksTab()) res = "Пометки";
                else if (isPublicFilesTab()) {
                    // Files titles differ for one's own profile, another user, and department
                    // elements; the department branch returns directly with the organisation,
                    // community or department title.
                    if (hasUserElement()) {
                        if (element.getId() == AppSettings.getMyId()) res = "Мои файлы";
                        else res = "Общие файлы с пользователем";
                    } else if ((element != null) && BaseActivity.isDepartment(element.getId(), element.getType())) {
                        // The root group is labelled by app variant: organisation files unless the
                        // variant is community or social.
                        if (GroupRules.isRoot(element)) {
                            if (!f7.AppVariant.isCommunity() && !f7.AppVariant.isSocial()) return "Файлы организации";
                            return "Файлы сообщества";
                        }
                        return "Файлы отдела";
                    }
                } else if (isInfoTab()) res = "Информация";
                break;
            }
            case 10029: {
                if ((element != null) && BaseActivity.isDepartment(element.getId(), element.getType())) {
                    if (GroupRules.isRoot(element)) {
                        if (!f7.AppVariant.isSocial() && !f7.AppVariant.isCommunity()) return "Файлы организации";
                        return "Файлы сообщества";
                    }
                    return "Файлы отдела";
                }
                break;
            }
            default: break;
        }
        return res;
    }

    /**
     * Filters app messages and calls refreshAll for those that concern this element. The method
     * returns false on every path, so the message is never consumed and other handlers still see
     * it. Some codes pass unconditionally, code 3 needs a matching type or the same element in
     * obj, and code 86 needs obj equal to the element; any unlisted code is ignored.
     */
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 3: {
                if (element == null) return false;
                // A message for another element type still counts when its obj is the same
                // element, checked through Element.sameElement.
                if (message.arg1 != element.getType()) {
                    Object obj = message.obj;
                    if ((obj == null) || !Element.sameElement(obj, element)) return false;
                }
                break;
            }
            case 9: {
                if (!isUserElement(element)) return false;
                break;
            }
            case 56:
            case 99:
            case 192:
            case 64:
            case 65:
            case 67:
                break;
            case 86: {
                Object obj = message.obj;
                if ((obj == null) || !obj.equals(element)) return false;
                break;
            }
            case ContactActions.RM_CONTACTLIST_CHANGED: {
                if (!isUserElement(element)) return false;
                break;
            }
            case 66: {
                // arg1 113 and 123 refresh any element; otherwise users accept 36 and 37, and
                // other elements accept SERVICE_STATE and 333.
                boolean handled = (message.arg1 == 113) || (message.arg1 == 123);
                if (!handled) {
                    if (isUserElement(element)) {
                        handled = (message.arg1 == 36) || (message.arg1 == 37);
                    } else {
                        handled = (message.arg1 == h7.RequestTypes.SERVICE_STATE) || (message.arg1 == 333);
                        // Service-state changes can change whether a channel shows its more
                        // button, so it is updated before the general refresh.
                        if (handled) updateMoreButton();
                    }
                }
                if (!handled) return false;
                break;
            }
            default:
                return false;
        }
        refreshAll();
        return false;
    }

    /**
     * Runs an action code and returns true when the code is known, even if a precondition quietly
     * stopped it; false means an unknown code, a null element, or 10020 or 10021 for a non-user.
     * Tab actions call launchTab with the localized title, which launchTab maps back to a page key
     * or fragment.
     */
    public boolean onActionClick(int type) {
        if (element == null) return false;
        switch (type) {
            // Code 5 is consumed without doing anything.
            case 5:
                return true;
            case 10007: {
                // Offline, non-user or a dead activity: the click is consumed with no dialog.
                if (!AppSettings.isConnected()) return true;
                if (!hasUserElement()) return true;
                if (!BaseActivity.isAlive(activity)) return true;
                boolean remove = ((TalvovanUser) element).isContact();
                // For a current contact the move dialog is shown: result 0 removes the user from
                // their group, and result 1 moves them to the chosen group or to a new group named
                // by the typed text.
                if (remove) {
                    MoveContactsDialog.showMoveFromContactsDialog(activity, element.getId(), ((TalvovanUser) element).department, ((TalvovanUser) element).getContactGroup(), new MoveContactsDialog.GroupChoiceListener() {
                        @Override
                        public void onGroupChosen(int result, Element.ContactGroup group, String textResult) {
                            if (result == 0) {
                                ContactActions.removeFromContacts(element, ((TalvovanUser) element).getContactGroup(), activity.getHandler(), MoveContactsDialog::dismiss);
                            } else if (result == 1) {
                                if (group != null) {
                                    ContactActions.moveToGroup(element, ((TalvovanUser) element).getContactGroup(), group, activity.getHandler(), null);
                                } else if ((textResult != null) && (textResult.length() > 0)) {
                                    ContactActions.moveToNewGroup(element, null, textResult, activity.getHandler(), null);
                                }
                            }
                        }
                    });
                } else {
                    // For a non-contact the add dialog is shown; the connection is checked again
                    // when the result arrives because time passes while the dialog is open.
                    AddToContactsDialog.showAddToContactsDialog(activity, element.getId(), ((TalvovanUser) element).department, null, new AddToContactsDialog.ResultListener() {
                        @Override
                        public void onResult(int result, Element.ContactGroup group, String textResult) {
                            if (result == 0) {
                                if (!AppSettings.isConnected()) return;
                                if (group != null) {
                                    ContactActions.addToGroup(element, group, activity.getHandler(), null);
                                } else if ((textResult != null) && (textResult.length() > 0)) {
                                    ContactActions.addToNewGroup(element, textResult, activity.getHandler(), null);
                                }
                            }
                        }
                    }, 0);
                }
                return true;
            }
            case 10010:
            case 10023: {
                if (isChannel()) {
                    boolean state = !ChannelHelper.isServiceAdded(element);
                    ElementActionsHelper.toggleService(element, activity, state, null, false);
                } else {
                    boolean state = app.talvovan.homepage.ChannelFragment.canSubscribe(element);
                    ElementActionsHelper.toggleSubscription(element, activity, null, state, "Оформление подписки", null, false);
                }
                return true;
            }
            case 10011:
            case 10024: {
                // Read tracking is offered only on the feed tab; on any other tab the click is
                // still consumed.
                if (!isFeedTab()) return true;
                if (element == null) return true;
                // The setting is flipped; turning it on first asks for confirmation unless the
                // "don't ask" preference stored under show_complex_scheme_dialog is false, and the
                // setting changes only when button 2 is pressed.
                final boolean on = !ElementPermissions.isReadTracking(element);
                if (on && IniStorage.getBoolean("element_settings", "show_complex_scheme_dialog", true, true)) {
                    final String m = "При включении отслеживания прочтения сообщений будет помечаться как прочтенное каждое отдельное сообщение, но при этом возможно замедление работы устройства.";
                    DialogConfig dc = new DialogConfig("Канал", m, 2, -1);
                    dc.setButtonText(2, "Включить");
                    dc.setButtonText(-1, "Отменить");
                    dc.setDontAskOption(true);
                    dc.setSettingsSection("element_settings");
                    dc.setSettingsKey("show_complex_scheme_dialog");
                    DialogActivity.showDialog(activity, dc, new DialogConfig.ConfirmListener() {
                        @Override
                        public void onButton(DialogConfig dialog, int btn) {
                            if (btn == 2) {
                                ElementPermissions.setReadTracking(element, on);
                            }
                        }
                    }, false);
                    return true;
                }
                // Turning tracking off, or turning it on with the dialog suppressed, applies at
                // once.
                ElementPermissions.setReadTracking(element, on);
                return true;
            }
            case 10012:
            case 10025: {
                // Mark-all-read acts only while the feed tab is current.
                if (!isFeedTab()) return true;
                if (element == null) return true;
                ComplexScheme.markAllRead(element);
                return true;
            }
            case 10013:
            case 10026: {
                if (!isMarksTab()) return true;
                if (element == null) return true;
                // Creating a marks folder is delegated to the activity and is skipped when the
                // activity is no longer alive.
                if (BaseActivity.isAlive(activity)) {
                    activity.createMarksFolder();
                }
                return true;
            }
            case 10014:
            case 10027: {
                // Already on the target tab means nothing to do; otherwise the title chosen by
                // element kind goes to launchTab.
                if (isMessagesTab()) return true;
                if (!BaseActivity.isAlive(activity)) return true;
                launchTab((isUserElement(element) ? StringUtils.getString(activity, R.string.action_messages_with_user) : StringUtils.getString(activity, R.string.action_element_messages)), null, false);
                return true;
            }
            case 10015:
            case 10028: {
                if (isFeedTab()) return true;
                if (!BaseActivity.isAlive(activity)) return true;
                launchTab((isUserElement(element) ? StringUtils.getString(activity, R.string.action_forum_with_user) : StringUtils.getString(activity, R.string.action_element_forums)), null, false);
                return true;
            }
            case 10016:
            case 10017: {
                if ((type == 10017) && (element != null)) {
                    element.getId();
                    AppSettings.getMyId();
                }
                if (!hasUserElement()) return true;
                if (!BaseActivity.isAlive(activity)) return true;
                // When OtherUserActivity already shows its file manager, the tab is not launched
                // again.
                if ((activity instanceof OtherUserActivity) && ((OtherUserActivity) activity).isFileManagerShown()) return true;
                if (!publicFilesEnabled) return true;
                // An empty map is passed instead of null; launchTab copies no extra arguments
                // either way.
                launchTab(StringUtils.getString(activity, R.string.action_public_files_with_user), new HashMap<String, String>(), false);
                return true;
            }
            case 10018:
            case 10030: {
                if (isMarksTab()) return true;
                if (!BaseActivity.isAlive(activity)) return true;
                launchTab((isUserElement(element) ? StringUtils.getString(activity, R.string.action_marks_with_user) : StringUtils.getString(activity, R.string.action_element_marks)), null, false);
                return true;
            }
            case 10019:
            case 10031: {
                if (isInfoTab()) return true;
                if (!BaseActivity.isAlive(activity)) return true;
                launchTab((isUserElement(element) ? StringUtils.getString(activity, R.string.action_other_user_info) : StringUtils.getString(activity, R.string.action_element_info)), null, false);
                return true;
            }
            case 10034: {
                launchTab(StringUtils.getString(activity, R.string.action_reminders_with_user), null, false);
                return true;
            }
            case 10020: {
                if (hasUserElement()) {
                    AppUtils.reportUser(activity, element, true, null, "ms_user");
                    return true;
                }
                return false;
            }
            // Blacklist state 0 asks to add and state 1 asks to remove; any other state shows no
            // dialog. The change is applied only when button 2 is pressed.
            case 10021: {
                if (!hasUserElement()) return false;
                final int userId = element.getId();
                int state = AppUtils.getBlacklistState(userId);
                String question = null;
                boolean add;
                if (state == 0) {
                    question = "Добавить пользователя в черный список?";
                    add = true;
                } else if (state == 1) {
                    question = "Убрать пользователя из черного списка?";
                    add = false;
                } else {
                    add = true;
                }
                if (question != null) {
                    final boolean addToList = add;
                    DialogActivity.showDialog(activity, new DialogConfig("Пользователь", question, 2, -3), new DialogConfig.ConfirmListener() {
                        @Override
                        public void onButton(DialogConfig dialog, int btn) {
                            if (btn == 2) {
                                AppUtils.setBlacklisted(userId, addToList);
                            }
                        }
                    }, false);
                }
                return true;
            }
            // Files of a department element: non-users only, and skipped when the element is not a
            // department or OneElementActivity already shows its files fragment.
            case 10029: {
                if (!hasUserElement()) {
                    if (element != null) {
                        if (!BaseActivity.isDepartment(element.getId(), element.getType())) return true;
                        if (!BaseActivity.isAlive(activity)) return true;
                        if ((activity instanceof OneElementActivity) && ((OneElementActivity) activity).isFilesFragment()) return true;
                        launchTab(StringUtils.getString(activity, R.string.action_element_public_files), new HashMap<String, String>(), false);
                    }
                }
                return true;
            }
            default: return false;
        }
    }

    /**
     * Same as findCurrentFragment(true), so the adapter's live fragment is preferred.
     */
    public Fragment getCurrentFragment() {
        return findCurrentFragment(true);
    }

    /**
     * In pager mode, returns the adapter's fragment for the current item; when none is found, or
     * useAdapter is false, it returns what createFragment gives for that item. Any exception, such
     * as a failed cast, gives null. Outside pager mode the fragment in the
     * oneElementFragmentContent container is returned.
     */
    public Fragment findCurrentFragment(boolean useAdapter) {
        if (viewPagerMode && (viewPager != null) && (pagerAdapter != null)) {
            try {
                app.talvovan.homepage.BaseFragment f = null;
                if (useAdapter) {
                    f = (app.talvovan.homepage.BaseFragment) pagerAdapter.findFragment(viewPager.getCurrentItem());
                }
                return (f == null) ? (app.talvovan.homepage.BaseFragment) pagerAdapter.createFragment(viewPager.getCurrentItem()) : f;
            } catch (Exception e) {
                return null;
            }
        }
        if (fragmentManager == null) fragmentManager = getFragmentManager();
        return fragmentManager.findFragmentById(R.id.oneElementFragmentContent);
    }

    /**
     * True when the current fragment still has its own level to go back to (files or marks
     * browsers); handleBack then consumes the back press and leaves the tab history alone.
     */
    public boolean isCurrentFragmentBusy() {
        app.talvovan.homepage.BaseFragment f = (app.talvovan.homepage.BaseFragment) findCurrentFragment(true);
        if (f == null) return false;
        else if (f instanceof app.talvovan.homepage.OtherUserPublicFilesFragment) return ((app.talvovan.homepage.OtherUserPublicFilesFragment) f).canNavigateBack();
        else if (f instanceof app.talvovan.homepage.OtherUserMarksFragment) return ((app.talvovan.homepage.OtherUserMarksFragment) f).canNavigateBack();
        else if (f instanceof app.talvovan.homepage.OtherUserMarksFragment2) return ((app.talvovan.homepage.OtherUserMarksFragment2) f).canNavigateBack();
        return false;
    }

    /**
     * Resolved once from the host source and cached; a missing source leaves it null.
     */
    public FragmentManager getFragmentManager() {
        if (fragmentManager == null) {
            if (fragmentManagerSource != null) fragmentManager = fragmentManagerSource.getFragmentManager();
        }
        return fragmentManager;
    }

    /**
     * Opens a tab by its localized title. In pager mode the title becomes a page key, a state
     * object is built from the arguments, and the pager jumps to that page; unknown titles, a feed
     * request while the feed is off, or a key missing from tabIds end the call. Otherwise a
     * fragment tagged title + tagSuffix is found or created, and the current one is hidden. The
     * method is synchronized, so two launches cannot interleave their changes to the shared
     * fields.
     */
    public synchronized void launchTab(String name, HashMap<String, String> args, boolean addToBackStack) {
        if (element == null) {
            AppLog.warn("OERC", String.format("%slaunchFragment !!!element==null!!!", tagSuffix));
            return;
        }
        boolean isUser = isUserElement(element);
        int type = element.getId();
        int ser = element.getType();
        if (viewPagerMode) {
            String pageKey = null;
            if (isUser) {
                // User elements and other elements use different title resources for the same page
                // key, so the lookup is split by isUser.
                if (name.equals(StringUtils.getString(activity, R.string.action_messages_with_user))) pageKey = "messages_tab";
                else if (name.equals(StringUtils.getString(activity, R.string.action_forum_with_user))) { if (feedEnabled) pageKey = "feed_tab"; }
                else if (name.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) pageKey = "public_files_tab";
                else if (name.equals(StringUtils.getString(activity, R.string.action_marks_with_user))) pageKey = "marks_tab";
                else if (name.equals(StringUtils.getString(activity, R.string.action_other_user_info))) pageKey = "info_tab";
                else if (name.equals(StringUtils.getString(activity, R.string.action_reminders_with_user))) pageKey = "reminders_tab";
            } else {
                if (name.equals(StringUtils.getString(activity, R.string.action_element_forums))) { if (feedEnabled) pageKey = "feed_tab"; }
                else if (name.equals(StringUtils.getString(activity, R.string.action_element_public_files))) pageKey = "public_files_tab";
                else if (name.equals(StringUtils.getString(activity, R.string.action_element_marks))) pageKey = "marks_tab";
                else if (name.equals(StringUtils.getString(activity, R.string.action_element_info))) pageKey = "info_tab";
            }
            // A title that maps to no page key ends the call without touching the pager.
            if (pageKey == null) return;
            if ((viewPager == null) || (pagerAdapter == null)) return;
            // Строим параметры вкладки и переключаемся на страницу через ViewPager2
            Bundle tabArgs = new Bundle();
            // Every page receives the element key built from its type and id, and the caller's
            // string arguments are copied on top, so they can overwrite the element key.
            BundleUtils.putString(tabArgs, "bundle_param_element", Element.makeKey(ser, type));
            if (args != null) {
                for (Map.Entry<String, String> entry : args.entrySet()) {
                    BundleUtils.putString(tabArgs, entry.getKey(), entry.getValue());
                }
            }
            ElementNavigationParams.MarksSearchParamsEntry re = createTabState(pageKey, tabArgs);
            int userFilesModePager = 1;
            Element userElementPager = null;
            // Resolves the folder mode for the files page. An explicit mode argument wins, then
            // selectedFolderMode, then the default: 7 for the signed-in user's own profile and 2
            // for another user, while non-users keep 1. For example, another user with no argument
            // and nothing chosen gets 2, and the argument "3" gives 3.
            if (publicFilesEnabled && pageKey.equals("public_files_tab")) {
                int defaultFilesMode = 2;
                if ((element != null) && (element.getType() == 2) && (element.getId() == AppSettings.getMyId())) {
                    defaultFilesMode = 7;
                }
                if (isUser) userFilesModePager = defaultFilesMode;
                int mode = BundleUtils.getInt(tabArgs, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", -1);
                // The assignment inside the condition lets the remembered mode take over only when
                // the argument is missing or negative and the remembered mode is zero or more.
                if ((mode >= 0) || ((mode = selectedFolderMode) >= 0)) userFilesModePager = mode;
                String se = BundleUtils.getString(tabArgs, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null);
                AppLog.ElementRef re2 = Element.parseRef(se);
                // The files element comes from the reference argument when it has a positive type
                // and id and the factory knows it; otherwise from the last chosen element or,
                // failing that, the screen's element.
                if (re2.type > 0 && re2.id > 0) {
                    userElementPager = ElementFactory.find(re2.id, re2.type);
                }
                if (userElementPager == null) userElementPager = selectedFolderElement == null ? element : selectedFolderElement;
                if (re != null) {
                    re.foldersMode = userFilesModePager;
                    re.filesElement = userElementPager;
                }
                // The tab icon and the remembered mode and element are updated together, so the
                // next plain tab click reopens the same folder.
                updateFolderBadge(userFilesModePager);
                selectedFolderElement = userElementPager;
            } else {
                userFilesModePager = -1;
            }
            // A key with no page, for example an inactive tab, stops here without switching.
            int tabIndex = tabIds.indexOf(pageKey);
            if (tabIndex < 0) return;
            // Уже созданному фрагменту передаём актуальные параметры явно
            app.talvovan.homepage.BaseFragment existing = (app.talvovan.homepage.BaseFragment) pagerAdapter.findFragment(tabIndex);
            app.talvovan.homepage.BaseFragment fr;
            // A fragment that does not exist yet receives the state through the adapter before it
            // is created; an existing files fragment is told directly to open the resolved folder.
            if (existing == null) {
                if (pagerAdapter != null) {
                    pagerAdapter.setParams(re);
                }
                fr = (app.talvovan.homepage.BaseFragment) pagerAdapter.createFragment(tabIndex);
            } else {
                fr = existing;
                if (fr instanceof app.talvovan.homepage.OtherUserPublicFilesFragment) {
                    ((app.talvovan.homepage.OtherUserPublicFilesFragment) fr).openItem(userFilesModePager, re.startUrl, re.currentUrl, re.topParentUrl, userElementPager);
                }
            }
            if (fr != null) {
                // Both new and existing fragments receive the argument bundle as saved state.
                fr.setSavedState(tabArgs);
            }
            // With addToBackStack set, historyPending is cleared so that the page-change callback
            // does not push the page being left, and currentPage is set to the target.
            if (addToBackStack) {
                historyPending = false;
                currentPage = tabIndex;
            }
            // The jump is immediate, without smooth scrolling.
            viewPager.setCurrentItem(tabIndex, false);
            return;
        }
        try {
            fragmentManager = getFragmentManager();
            if (fragmentManager == null) {
                AppLog.warn("OERC", String.format("%slaunchFragment !!!fragmentManager==null!!!", tagSuffix));
                return;
            }
            // The tag combines title and suffix, which is also the form findTabTag accepts in
            // showTab.
            String fragTag = name + tagSuffix;
            Fragment fr0 = fragmentManager.findFragmentById(containerId);
            // True when the container already holds a fragment; that fragment is hidden, not
            // removed, so its state survives for when its tab is shown again.
            boolean createNew = fr0 != null;
            Fragment fr = fragmentManager.findFragmentByTag(fragTag);
            boolean exists = fr != null;
            // Only a fragment that is not found gets created; a title that matches no branch
            // leaves fr null and nothing is committed.
            if (!exists) {
                if (isUser) {
                    if (name.equals(StringUtils.getString(activity, R.string.action_messages_with_user))) fr = new app.talvovan.homepage.MessagesFragment();
                    else if (name.equals(StringUtils.getString(activity, R.string.action_forum_with_user))) fr = new app.talvovan.homepage.ForumFragment();
                    else if (name.equals(StringUtils.getString(activity, R.string.action_other_user_info))) fr = new app.talvovan.homepage.InfoFragment();
                    else if (name.equals(StringUtils.getString(activity, R.string.action_reminders_with_user))) fr = new app.talvovan.homepage.RemindersFragment();
                    else if (name.equals(StringUtils.getString(activity, R.string.action_marks_with_user))) fr = new app.talvovan.homepage.OtherUserMarksFragment2();
                    else if (name.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) fr = new app.talvovan.homepage.OtherUserPublicFilesFragment();
                } else {
                    if (name.equals(StringUtils.getString(activity, R.string.action_element_forums))) fr = new app.talvovan.homepage.ForumFragment();
                    else if (name.equals(StringUtils.getString(activity, R.string.action_element_public_files))) fr = new app.talvovan.homepage.OtherUserPublicFilesFragment();
                    else if (name.equals(StringUtils.getString(activity, R.string.action_element_marks))) fr = new app.talvovan.homepage.OtherUserMarksFragment();
                    else if (name.equals(StringUtils.getString(activity, R.string.action_element_info))) fr = new app.talvovan.homepage.ElementInfoFragment();
                    else if (name.equals(StringUtils.getString(activity, R.string.action_element_messages))) fr = new app.talvovan.homepage.OneElementMessagesFragment();
                }
            }
            if (fr != null) {
                Bundle b = new Bundle();
                BundleUtils.putString(b, "bundle_param_element", Element.makeKey(ser, type));
                if (args != null) {
                    for (Map.Entry<String, String> e : args.entrySet()) {
                        BundleUtils.putString(b, e.getKey(), e.getValue());
                    }
                }
                fr.setArguments(b);
            }
            if ((fr != null) && (fr instanceof app.talvovan.homepage.BaseFragment)) {
                ((app.talvovan.homepage.BaseFragment) fr).setTextCallback(new app.talvovan.homepage.BaseFragment.StringCallback() {
                    @Override
                    public void accept(String s) {
                        showTab(s);
                    }
                });
                ((app.talvovan.homepage.BaseFragment) fr).setActionCallback(new app.talvovan.homepage.BaseFragment.Action() {
                    @Override
                    public void run() {
                        refreshAll();
                    }
                });
            }
            if (fr != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // The fragment currently in the container is hidden before the target is added or
                // shown.
                if (createNew) transaction.hide(fr0);
                if (!exists) {
                    transaction.add(containerId, fr, fragTag);
                    transaction.setTransition(4097);
                } else {
                    transaction.show(fr);
                }
                // Every launch goes on the back stack; BaseActivity.backStackName receives the tag
                // and the addToBackStack flag.
                transaction.addToBackStack(BaseActivity.backStackName(fragTag, addToBackStack));
                transaction.commit();
                // Pending transactions run at once, so code right after this call, such as
                // getCurrentFragment, already sees the new fragment.
                fragmentManager.executePendingTransactions();
            }
        } catch (Exception e) {
            AppLog.error(e);
            AppLog.warn("OERC", String.format("launchFragment exception %s", e.getMessage()));
        }
    }

    /**
     * Builds the state object a pager page starts with, reading its bundle keys and using -1, ""
     * or false for any key that is missing. Info and reminders share a branch that keeps only the
     * element reference and the key. The feed and files keys are recognised only while their
     * features are enabled; any other key, or a null element or key, gives null.
     */
    public ElementNavigationParams.MarksSearchParamsEntry createTabState(String tabKey, Bundle args) {
        if ((element == null) || (tabKey == null)) return null;
        String elementRef = Element.toRefString(element);
        boolean isUser = element instanceof TalvovanUser;
        boolean messages = tabKey.equals("messages_tab");
        boolean feed = feedEnabled ? tabKey.equals("feed_tab") : false;
        boolean files = publicFilesEnabled ? tabKey.equals("public_files_tab") : false;
        boolean marks = tabKey.equals("marks_tab");
        boolean info = tabKey.equals("info_tab") || tabKey.equals("reminders_tab");
        ElementNavigationParams.MarksSearchParamsEntry state;
        if (messages) {
            state = new ElementNavigationParams.MarksSearchParamsEntry();
            state.elementRef = elementRef;
            state.messagesSearch = BundleUtils.getString(args, "messages_start_search_string", "");
            state.scrollToTypedMessage = BundleUtils.getBoolean(args, "need_to_scroll_type_msg", false);
            String scrollTo = BundleUtils.getString(args, "msg_to_scroll_to_on_start", "");
            boolean fromPush = BundleUtils.getBoolean(args, "bundle_param_from_push", false);
            Element.MessageRef ref = Element.parseMessageRef(scrollTo);
            // A scroll target is recorded only when at least one of its two ids is positive;
            // otherwise the fields keep their defaults.
            if ((ref.serId > 0) || (ref.numId > 0)) {
                state.scrollMsgSerId = ref.serId;
                state.scrollMsgNumId = ref.numId;
            }
            state.scrollFromMark = BundleUtils.getBoolean(args, "scroll_to_msg_from_mark", false);
            state.tabKey = "messages_tab";
            state.fromPush = fromPush;
        } else if (feed) {
            state = new ElementNavigationParams.MarksSearchParamsEntry();
            state.elementRef = elementRef;
            state.forumMsgSerId = BundleUtils.getInt(args, "forum_msg_ser_id", -1);
            state.forumMsgNumId = BundleUtils.getInt(args, "forum_msg_num_id", -1);
            state.forumRootSerId = BundleUtils.getInt(args, "forum_msg_root_ser_id", -1);
            state.forumRootNumId = BundleUtils.getInt(args, "forum_msg_root_num_id", -1);
            state.forumsSearch = BundleUtils.getString(args, "forums_start_search_string", "");
            state.scrollFromMark = BundleUtils.getBoolean(args, "scroll_to_msg_from_corresponding_mark", false);
            state.tabKey = "feed_tab";
            state.fromPush = BundleUtils.getBoolean(args, "bundle_param_from_push", false);
        } else if (marks) {
            state = new ElementNavigationParams.MarksSearchParamsEntry();
            state.elementRef = elementRef;
            state.reminderToOpen = BundleUtils.getString(args, "marks_try_open_reminder", "");
            state.marksSearch = BundleUtils.getString(args, "marks_search_string", "");
            state.marksFolderId = BundleUtils.getInt(args, "marks_folder_id", -1);
            state.markIncrementId = BundleUtils.getInt(args, "start_mark_increment_id", -1);
            state.markSerId = BundleUtils.getInt(args, "start_mark_ser_id", -1);
            state.markNumId = BundleUtils.getInt(args, "start_mark_num_id", -1);
            state.tabKey = "marks_tab";
            state.fromPush = BundleUtils.getBoolean(args, "bundle_param_from_push", false);
        } else if (info) {
            state = new ElementNavigationParams.MarksSearchParamsEntry();
            state.elementRef = elementRef;
            state.tabKey = tabKey;
        } else if (files) {
            state = new ElementNavigationParams.MarksSearchParamsEntry();
            state.elementRef = elementRef;
            // The files page defaults to folder mode 1 when no mode argument is given.
            state.foldersMode = BundleUtils.getInt(args, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 1);
            // Only user elements resolve a files element from the reference argument, and one
            // without a positive type and id gives null.
            if (isUser) {
                AppLog.ElementRef ref = Element.parseRef(BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
                Element filesElement;
                if ((ref != null) && (ref.type > 0) && (ref.id > 0)) {
                    filesElement = ElementFactory.get(ref.id, ref.type);
                } else {
                    filesElement = null;
                }
                state.filesElement = filesElement;
            }
            state.startUrl = BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            state.currentUrl = BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            state.topParentUrl = BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
            state.tabKey = "public_files_tab";
        } else {
            return null;
        }
        return state;
    }

    /**
     * Redraws the files tab icon for a folder mode and remembers that mode. The tab index assumes
     * the strip order messages, feed, files for users and feed, files for other elements: a user
     * with the feed on uses index 2, with the feed off index 1, and a non-user with the feed on
     * index 1. Modes 0 and 2 show the common icon. Any exception, such as a missing tab, is
     * ignored.
     */
    public void updateFolderBadge(int mode) {
        if (!publicFilesEnabled) return;
        try {
            boolean isUser = element instanceof TalvovanUser;
            int index = isUser ? 2 : 1;
            if (!feedEnabled) index--;
            View view = tabLayout.getTabAt(index).getCustomView();
            if (view != null) {
                ImageView tabImg = (ImageView) view.findViewById(R.id.tabWithNumberIndicatorImg);
                if (tabImg != null) {
                    boolean common = (mode == 0) || (mode == 2);
                    // The mode is remembered only when the tab image was found.
                    selectedFolderMode = mode;
                    tabImg.setImageDrawable(DrawableUtils.fromSpec("@drawable;vmg_empty;" + StringUtils.nvl(common ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab", "")).getConstantState().newDrawable().mutate());
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Adds a popup entry view to the layout and returns its measured width, so the caller can size
     * the popup to the widest entry. A null layout or entry, or no view, gives 0 and adds nothing.
     */
    public static int measureMenuEntry(Context context, LinearLayout linLayout, MenuEntries.MenuEntry me, View.OnClickListener l) {
        if ((linLayout == null) || (me == null)) return 0;
        int w0 = 0;
        View w = MenuEntries.createView(context, me, l);
        if (w != null) {
            linLayout.addView(w);
            w.measure(-2, -2);
            w0 = w.getMeasuredWidth();
        }
        return w0;
    }

    /**
     * Sets tab widths. The TabBar lays itself out. On the TabHost each tab is measured; if any tab
     * is wider than an equal share, widths are scaled by screen / total, otherwise every tab gets
     * the equal share. The leftover, plus tabCount - 1, is spread evenly, with one extra pixel
     * each for the first tabs. The widths then become layout weights with a matching weight sum.
     */
    public void updateTabsWidth() {
        AppLog.debug("OERC", ">tabs:elem");
        if (useTabHost) {
            if (tabsController != null) tabsController.layoutTabs();
            else AppLog.warn("OERC", String.format("%sinvalidateTabsWidth !!! no tabsController !!!", tagSuffix));
        } else if (tabHost != null) {
            int t2w = 0;

            ArrayList<Integer> tabsWidth = new ArrayList<>();
            int maxWidth = 0;
            int tc = tabHost.getTabWidget().getTabCount();

            for (int i = 0; i < tc; i++) {
                View view = tabHost.getTabWidget().getChildAt(i);
                int w0 = 0;
                if (view != null) {
                    view.measure(-2, -2);
                    w0 = view.getMeasuredWidth();
                    if (w0 > maxWidth) maxWidth = w0;
                    t2w += w0;
                }
                AppLog.debug("OERC", String.format(">tabs:elem %d need %d", i, w0));
                tabsWidth.add(w0);
            }
            int w = getScreenWidth();
            AppLog.debug("OERC", String.format(">tabs:elem max -> %d", maxWidth));
            AppLog.debug("OERC", String.format(">tabs:elem screen - %d", w));
            AppLog.debug("OERC", String.format(">tabs:elem total - %d", t2w));
            // No redistribution when the natural widths already add up to the screen width or
            // nothing was measured.
            if ((w != t2w) && (t2w > 0)) {
                float screen = w;
                float count = tc;
                float total = t2w;
                float myWidth = screen / count;
                AppLog.debug("OERC", String.format(">tabs:elem avwidth -> %d", (int) myWidth));
                // Example: screen 1000 with tabs of 200, 300 and 250 gives an equal share of 333,
                // which is not below the maximum of 300, so each gets 333 (sum 999); left = 1000 -
                // 999 + 2 = 3, sp = 1, l = 0, final widths 334 each.
                boolean proportional = myWidth < maxWidth;
                int sum = 0;
                for (int i = 0; i < tc; i++) {
                    float dw = tabsWidth.get(i);
                    // Proportional example: screen 600 with tabs of 100, 300 and 250 (total 650)
                    // scales them to 92, 276 and 230; left = 600 - 598 + 2 = 4, sp = 1, l = 1,
                    // giving 94, 277 and 231.
                    int tw0 = (int) (proportional ? dw * screen / total : myWidth);
                    sum += tw0;
                    tabsWidth.set(i, tw0);
                }
                int left = w - sum + (tc - 1);
                if (left > 0) {
                    int sp = (int) (left / count);
                    int l = left - sp * tc;
                    AppLog.debug("OERC", String.format(">tabs:elem left sp=%d one=%d l=%d", left, sp, l));
                    for (int i = 0; i < tc; i++) {
                        int w1 = tabsWidth.get(i) + sp;
                        if (l > 0) {
                            w1++;
                            l--;
                        }
                        AppLog.debug("OERC", String.format(">tabs:elem %d w -> %d", i, w1));
                        tabsWidth.set(i, w1);
                    }
                }
            }

            // Widths are used as weights, not pixels, so the weight sum is reset to their total
            // and the tabs share the strip in exactly those proportions.
            t2w = 0;
            for (int i = 0; i < tc; i++) {
                View view = tabHost.getTabWidget().getChildAt(i);
                if (view != null) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                    int myWidth = tabsWidth.get(i);
                    params.weight = myWidth;
                    t2w += myWidth;
                    AppLog.debug("OERC", String.format(">tabs:elem %d w f -> %d", i, myWidth));
                    view.setLayoutParams(params);
                }
            }
            tabHost.getTabWidget().setWeightSum(t2w);
        } else AppLog.warn("OERC", String.format("%sinvalidateTabsWidth !!! no tab host !!!", tagSuffix));
    }

    /**
     * Updates the unread counter on the messages tab of a user element. The tab view is found by
     * key in pager mode or by title otherwise; TabLayout.getTabAt gives null for an index of -1,
     * so a missing tab is skipped. A count of zero or less, or a counter formatted as empty text,
     * hides the badge and stops the blink; a positive count starts it.
     */
    public void invalidateMessagesTab() {
        if (!isUserElement(element)) return;
        View view = null;
        if (viewPagerMode) {
            if (tabLayout != null) {
                int i = tabKeys.indexOf("messages_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) view = tab.getCustomView();
            }
        } else {
            if (tabHost != null) {
                view = getTabView(tabTags.indexOf(activity.getResources().getString(R.string.action_messages_with_user)));
            } else {
                AppLog.warn("OERC", "invalidateMessagesTab !!! no tab host !!!");
            }
        }

        if (view != null) {
            messagesTabLayout = (RelativeLayout) view.findViewById(R.id.tabWithNumberRelativeLayout);
            messagesCountText = (TextView) view.findViewById(R.id.tabWithNumberCountText);
            // The blink holder is created once and then repointed at the current views, because
            // tab views are recreated whenever the tabs are rebuilt.
            if (messagesTabHolder == null) messagesTabHolder = new BlinkState();
            messagesTabHolder.view = messagesTabLayout;
            messagesTabHolder.countView = messagesCountText;
            messagesTabHolder.tag = "OERC.ELEMENT_TAB_MESSAGES_TAG";
            messagesTabHolder.element = element;
            int nm = element.getUnreadCount(1);
            if (nm <= 0) {
                if (messagesTabLayout != null) messagesTabLayout.setVisibility(View.GONE);
                AnimatorRegistry.updateTarget(AnimatorRegistry.BLINK, messagesTabHolder, false, "oneElementMessagesTab", animationHost);
                if (messagesCountText != null) {
                    messagesCountText.setText("");
                }
            } else {
                String s = StringUtils.formatCounter(nm);
                if (messagesCountText != null) messagesCountText.setText(s);
                if (s.length() != 0) {
                    AnimatorRegistry.updateTarget(AnimatorRegistry.BLINK, messagesTabHolder, true, "oneElementMessagesTab", animationHost);
                } else {
                    AnimatorRegistry.updateTarget(AnimatorRegistry.BLINK, messagesTabHolder, false, "oneElementMessagesTab", animationHost);
                    if (messagesTabLayout != null) messagesTabLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Redraws the marks tab icon and its separate alarm icon. The icon spec comes from
     * buildIconsSpec, while the animated alarm view is shown only for a positive alarm time. So a
     * positive time shows the separate alarm and no clock layer, 0 shows the coloured clock layer,
     * and a negative time shows the empty clock layer.
     */
    public void invalidateMarksTab() {
        View view = null;
        if (viewPagerMode) {
            if (tabLayout != null) {
                int i = tabKeys.indexOf("marks_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) view = tab.getCustomView();
            }
        } else {
            if (tabHost != null) {
                view = getTabView(tabTags.indexOf(activity.getResources().getString(((isUserElement(element) ? R.string.action_marks_with_user : R.string.action_element_marks)))));
            } else {
                AppLog.warn("OERC", "invalidateMarksTab !!! no tab host !!!");
            }
        }
        if (view != null) {
            ImageView tabImg = (ImageView) view.findViewById(R.id.tabWithNumberIndicatorImg);
            if (tabImg != null) {
                boolean isFavourite = element != null ? Element.favourites.contains(element.getKey()) : false;
                int endTime = element != null ? element.getAlarmTime(3) : -1;
                int markColor = element != null ? element.getMarkColor() : 0;
                String iconsSpec = buildIconsSpec(isFavourite, endTime, markColor);
                boolean ea = endTime > 0;

                ImageView tabAlarm = (ImageView) view.findViewById(R.id.tabWithNumberAlarmImg);
                if (tabAlarm != null) {
                    if (ea) {
                        float deltaWidth = DrawableUtils.screenUnitWidth(activity);
                        float deltaHeight = DrawableUtils.screenUnitHeight(activity);
                        RelativeLayout.LayoutParams ali = (RelativeLayout.LayoutParams) tabAlarm.getLayoutParams();
                        // Margins are fractions of the screen unit: 10/400 of its width on the
                        // left and 5/400 of its height at the bottom.
                        ali.setMargins((int) (deltaWidth * 10.0f / 400.0f), 0, 0, (int) (deltaHeight * 5.0f / 400.0f));
                        tabAlarm.setLayoutParams(ali);
                        Drawable da = DrawableUtils.fromSpec("@drawable;vmg_clock_color_scale=4.0f");
                        tabAlarm.setImageDrawable(da);
                        int r = AnimatorRegistry.updateTarget(111, tabAlarm, true, "allMarksAlarmsIcon", activity);
                        // The alarm view is shown only when the registry does not return a
                        // negative value; stopping it also resets pivot and rotation when the
                        // registry returns 0.
                        if (r >= 0) tabAlarm.setVisibility(View.VISIBLE);
                    } else {
                        if (AnimatorRegistry.updateTarget(111, tabAlarm, false, "allMarksAlarmsIcon", activity) == 0) {
                            tabAlarm.setPivotX(0);
                            tabAlarm.setPivotY(0);
                            tabAlarm.setRotation(0);
                        }
                        tabAlarm.setVisibility(View.GONE);
                    }
                }
                // The width is half the icon unit divided by 0.64, the x factor of the base layer
                // in buildIconsSpec; for a unit of 100 that is 50 / 0.64 = 78.
                int w = (int) ((int) (DrawableUtils.getIconSize().width * 0.5f) / 0.64f);
                int h = (int) ((int) (DrawableUtils.getIconSize().height * 0.5f) / 1.0f);
                ViewUtils.setSize(tabImg, w, h);
                tabImg.setScaleType(ImageView.ScaleType.FIT_XY);
                tabImg.setImageDrawable(DrawableUtils.fromSpec(iconsSpec));
            }
        }
    }

    /**
     * Updates the unread counter on the feed tab, and does nothing while the feed is disabled. A
     * zero or empty count hides the badge. With new forums present the badge blinks through
     * AnimatorRegistry; with only unread ones the counter is drawn statically in the counter
     * colours on a rounded background and shown.
     */
    public void invalidateForumTab() {
        if (!feedEnabled) return; // форумы отключены
        View view = null;
        if (viewPagerMode) {
            if (tabLayout != null) {
                int i = tabKeys.indexOf("feed_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) view = tab.getCustomView();
            }
        } else {
            if (tabHost != null) {
                view = getTabView(tabTags.indexOf(activity.getResources().getString((isUserElement(element) ? R.string.action_forum_with_user : R.string.action_element_forums))));
            }
        }
        if (view != null) {
            forumTabLayout = (RelativeLayout) view.findViewById(R.id.tabWithNumberRelativeLayout);
            forumCountText = (TextView) view.findViewById(R.id.tabWithNumberCountText);
            if (forumTabHolder == null) forumTabHolder = new BlinkState();
            forumTabHolder.view = forumTabLayout;
            forumTabHolder.countView = forumCountText;
            forumTabHolder.tag = "OERC.ELEMENT_TAB_FORUM_TAG";
            forumTabHolder.element = element;
            int nf = ElementCounters.getUnreadForums(element, true);
            boolean nn = ElementCounters.getNewForums(element, true) > 0;
            if (nf <= 0) {
                if (forumTabLayout != null) forumTabLayout.setVisibility(View.GONE);
                AnimatorRegistry.updateTarget(AnimatorRegistry.BLINK, forumTabHolder, false, "oneElementForumsTab", animationHost);
                if (forumCountText != null) {
                    forumCountText.setText("");
                }
            } else {
                String nfs = StringUtils.formatCounter(nf);
                if (nfs.length() == 0) {
                    AnimatorRegistry.updateTarget(AnimatorRegistry.BLINK, forumTabHolder, false, "oneElementForumsTab", animationHost);
                    if (forumTabLayout != null) forumTabLayout.setVisibility(View.GONE);
                } else {
                    if (forumCountText != null) {
                        forumCountText.setText(nfs);
                    }
                    if (nn) {
                        AnimatorRegistry.updateTarget(AnimatorRegistry.BLINK, forumTabHolder, true, "oneElementForumsTab", animationHost);
                    } else {
                        AnimatorRegistry.updateTarget(AnimatorRegistry.BLINK, forumTabHolder, false, "oneElementForumsTab", animationHost);
                        forumCountText.setTextColor(BaseActivity.counterTextColor);
                        ViewUtils.setBackground(forumTabLayout, new Shapes.RoundedRect(BaseActivity.counterBackgroundColor));
                        BaseActivity.applyCounterStyle(forumTabLayout, forumCountText);
                        if (forumTabLayout != null) forumTabLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // The warning is logged whenever no tab view was found, in pager mode as well.
            AppLog.warn("OERC", "invalidateForumTab !!! no tab host !!!");
        }
    }

    /**
     * Rebuilds the info tab icon for tab views that contain tabWithNumberLayout. Users get a live
     * badge when isLive and a green plus when they are not a contact; channels whose service is
     * not added also get the plus. The image is 1.2 times wider than the other tab icons.
     */
    private void invalidateInfoTab() {
        View view = null;
        if (viewPagerMode) {
            if (tabLayout != null) {
                int i = tabKeys.indexOf("info_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) view = tab.getCustomView();
            }
        } else {
            if (tabHost != null) {
                view = getTabView(tabTags.indexOf(activity.getResources().getString(((isUserElement(element) ? R.string.action_other_user_info : R.string.action_element_info)))));
            } else {
                AppLog.warn("OERC", "invalidateInfoTab !!! no tab host !!!");
            }
        }

        if ((view != null) && (view.findViewById(R.id.tabWithNumberLayout) != null)) {
            ImageView tabImg = (ImageView) view.findViewById(R.id.tabWithNumberIndicatorImg);
            final int PADDING = ViewUtils.dpToPx(5.0f, activity);
            int screenHeight = DrawableUtils.getIconSize().height;

            if (tabImg != null) {
                final float yellowScale = 1.32f;
                final float blackScale = 1.1f;
                String yellowZone = String.format("scaleXY=%sf|%sf", String.valueOf(yellowScale), String.valueOf(blackScale));
                StringBuilder iconsSpec = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|1f;vmg_new_info*%s", String.valueOf(0.8333333f), yellowZone));
                if (isUserElement(element)) {
                    if (element != null) {
                        if (((TalvovanUser) element).isLive()) {
                            iconsSpec.append(";");
                            iconsSpec.append(String.format("vmg_live*scaleXY=%sf|2f*ALIGN=TR", String.valueOf(2.4f)));
                        }
                        if (!((TalvovanUser) element).isContact()) {
                            iconsSpec.append(";");
                            iconsSpec.append(String.format("vmg_greeen_plus*scaleXY=%sf|2f*ALIGN=BR", String.valueOf(2.4f)));
                        }
                    }
                } else if (Element.isChannel(element) && !ChannelHelper.isServiceAdded(element)) {
                    iconsSpec.append(";");
                    iconsSpec.append(String.format("vmg_greeen_plus*scaleXY=%sf|2f*ALIGN=BR", String.valueOf(2.4f)));
                }
                ViewUtils.setSize(tabImg, (int) (DrawableUtils.getIconSize().width * 0.5f * 1.2f), (int) (DrawableUtils.getIconSize().height * 0.5f * 1.f));
                tabImg.setScaleType(ImageView.ScaleType.FIT_XY);
                tabImg.setImageDrawable(DrawableUtils.fromSpec(iconsSpec.toString()));
            }
        }
    }

    private void invalidateExtraTab() {}

    /**
     * Returns the localized title of the current tab, in the same form launchTab accepts, or null
     * for the files page, any other page, or a null activity; saveState stores this title.
     */
    public String getCurrentTabTitle() {
        boolean isUser = isUserElement(element);
        if (activity == null) return null;
        if (isMessagesTab()) return StringUtils.getString(activity, isUser ? R.string.action_messages_with_user : R.string.action_element_messages);
        if (isFeedTab()) return StringUtils.getString(activity, isUser ? R.string.action_forum_with_user : R.string.action_element_forums);
        if (isMarksTab()) return StringUtils.getString(activity, isUser ? R.string.action_marks_with_user : R.string.action_element_marks);
        else if (isInfoTab()) return StringUtils.getString(activity, isUser ? R.string.action_other_user_info : R.string.action_element_info);
        return null;
    }

    /**
     * Analytics screen names exist only for the dialog (messages with a user), feed and info tabs;
     * every other case gives null.
     */
    public String getScreenName() {
        if (element == null) return null;
        if (isMessagesTab() && hasUserElement()) return AnalyticsNames.screenName(element, "dialog");
        if (isFeedTab()) return AnalyticsNames.screenName(element, "feed");
        if (isInfoTab()) return AnalyticsNames.screenName(element, "info");
        return null;
    }

    /**
     * Maps the pager position to its key; a missing pager or list, or a position outside tabIds,
     * gives null.
     */
    public String getCurrentTabKey() {
        if (viewPager == null || tabIds == null) return null;
        int pos = viewPager.getCurrentItem();
        if (pos < 0 || pos >= tabIds.size()) return null;
        return tabIds.get(pos);
    }

    /**
     * Screen rectangle of the search bar while it is visible, null otherwise.
     */
    public Rect getSearchBarRect() {
        if (isSearchVisible()) {
            Rect r = new Rect();
            searchBar.getGlobalVisibleRect(r);
            return r;
        }
        return null;
    }

    /**
     * Called after each page change so the newly shown page's fragment gets onReady.
     */
    private void refreshFragment() {
        Fragment f = getCurrentFragment();
        if ((f != null) && (f instanceof app.talvovan.homepage.BaseFragment)) {
            ((app.talvovan.homepage.BaseFragment) f).onReady();
        }
    }

    /**
     * Wires the click on one pager tab. Tabs whose key has no page lose their listener. Ordinary
     * tabs switch to their page, looking up the index at click time so that later changes to
     * tabIds are respected. The files tab of a user element reopens the remembered folder when
     * another tab is current and, when it is already current, shows a popup of folder choices.
     */
    private void attachTabClick(final String tab, final TabLayout.Tab tabItem) {
        View v = tabItem.getCustomView();
        if (v == null) return;
        if ((tab == null) || (tabIds == null) || !tabIds.contains(tab)) {
            v.setOnClickListener(null);
            return;
        }
        boolean publicTab = publicFilesEnabled && hasUserElement() && tab.equals("public_files_tab");
        if (!publicTab) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int i = tabIds.indexOf(tab);
                    if (i < 0) return;
                    try { viewPager.setCurrentItem(i); } catch (Exception ignored) {}
                }
            });
            return;
        }
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!FeatureFlags.isPublicFilesEnabled()) return;
                final String tab = StringUtils.getString(activity, R.string.action_public_files_with_user);
                boolean external = hasUserElement();
                TalvovanUser eu = external ? (TalvovanUser) element : null;
                int ut = (eu != null) ? eu.getId() : -1;
                // From here external means the element is the signed-in user, not that it is a
                // user at all.
                external = (eu != null) && (ut == AppSettings.getMyId());
                boolean user = (eu != null);
                String currentTab = getCurrentTabKey();
                // Coming from another tab, the files tab opens with the remembered mode, or 7 for
                // one's own profile and 2 otherwise, and the remembered element, or the screen's
                // element.
                if (viewPager != null && (currentTab != null) && !currentTab.equals("public_files_tab")) {
                    int m = selectedFolderMode;
                    if (m < 0) { m = external ? 7 : 2; }
                    Element el = selectedFolderElement != null ? selectedFolderElement : element;
                    HashMap<String, String> args0 = new HashMap<>();
                    String se = Element.toRefString(el);
                    args0.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(m));
                    args0.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", se);
                    updateFolderBadge(m);
                    selectedFolderElement = el;
                    launchTab(tab, args0, false);
                    return;
                }
                // The popup is built only for user elements, and any popup already shown is
                // dismissed first.
                if (!user) return;
                BaseActivity.dismissPopup(popupMenu);
                popupMenu = null;
                ScrollView scrollView = new ScrollView(activity);
                scrollView.setScrollbarFadingEnabled(false);
                scrollView.setFillViewport(true);
                LinearLayout linLayout = new LinearLayout(activity);
                linLayout.setOrientation(LinearLayout.VERTICAL);
                View.OnClickListener l = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Entry ids 0 to 5 become folder modes 2 to 7; for example, entry 3 (one's
                        // own department) opens mode 5. Any other id leaves m at -1 and only
                        // dismisses the popup.
                        int m = -1;
                        if (v != null) {
                            Object o = v.getTag();
                            if ((o != null) && (o instanceof MenuEntries.MenuEntry)) {
                                MenuEntries.MenuEntry me = (MenuEntries.MenuEntry) o;
                                Element el = me.element;
                                int method = me.id;
                                switch (method) {
                                    case 0: m = 2; break;
                                    case 1: m = 3; break;
                                    case 2: m = 4; break;
                                    case 3: m = 5; break;
                                    case 4: m = 6; break;
                                    case 5: m = 7; break;
                                }
                                if (m >= 0) {
                                    HashMap<String, String> args0 = new HashMap<>();
                                    args0.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(m));
                                    if (el != null) {
                                        args0.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.toRefString(el));
                                    }
                                    updateFolderBadge(m);
                                    selectedFolderElement = el;
                                    launchTab(tab, args0, false);
                                }
                            }
                        }
                        // Dismissing fires the listener that sets popupMenu back to null.
                        popupMenu.dismiss();
                    }
                };
                int lw = 0;
                int w0 = 0;
                boolean myFilesAdded = false;
                MenuEntries.MenuEntry me;
                // On one's own profile "My files" is listed first; for another user it is appended
                // last if it applies.
                if (external) {
                    me = buildMenuEntry(5, eu);
                    if (me != null) {
                        w0 = measureMenuEntry(activity, linLayout, me, l);
                        if (w0 > lw) lw = w0;
                        myFilesAdded = true;
                    }
                }
                me = buildMenuEntry(0, eu);
                if (me != null) {
                    w0 = measureMenuEntry(activity, linLayout, me, l);
                    if (w0 > lw) lw = w0;
                }
                me = buildMenuEntry(1, eu);
                if (me != null) {
                    w0 = measureMenuEntry(activity, linLayout, me, l);
                    if (w0 > lw) lw = w0;
                }
                // This local shadows the element field and holds the other user's department, so
                // the own-department entry can be compared with it.
                Element element = null;
                me = buildMenuEntry(2, eu);
                if (me != null) {
                    element = me.element;
                    w0 = measureMenuEntry(activity, linLayout, me, l);
                    if (w0 > lw) lw = w0;
                }
                me = buildMenuEntry(3, eu);
                // свой отдел не дублируем, если он совпадает с отделом пользователя
                if (me != null && (element == null || !element.equals(me.element))) {
                    w0 = measureMenuEntry(activity, linLayout, me, l);
                    if (w0 > lw) lw = w0;
                }
                me = buildMenuEntry(4, eu);
                if (me != null) {
                    w0 = measureMenuEntry(activity, linLayout, me, l);
                    if (w0 > lw) lw = w0;
                }
                if (!myFilesAdded) {
                    me = buildMenuEntry(5, eu);
                    if (me != null) {
                        w0 = measureMenuEntry(activity, linLayout, me, l);
                        if (w0 > lw) lw = w0;
                    }
                }
                // The popup and its content take the width of the widest entry, lw.
                ViewGroup.LayoutParams sl = new LinearLayout.LayoutParams(lw, ViewGroup.LayoutParams.WRAP_CONTENT);
                scrollView.setLayoutParams(sl);
                LinearLayoutCompat.LayoutParams vl = new LinearLayoutCompat.LayoutParams(lw, ViewGroup.LayoutParams.MATCH_PARENT);
                linLayout.setLayoutParams(vl);
                scrollView.addView(linLayout);
                popupMenu = new PopupWindow(activity);
                popupMenu.setContentView(scrollView);
                Drawable background = DrawableUtils.getDrawable(activity, R.color.colorPrimary);
                int width = (lw > 0) ? lw : ViewGroup.LayoutParams.WRAP_CONTENT;
                int height = ViewGroup.LayoutParams.WRAP_CONTENT;
                popupMenu.setBackgroundDrawable(background);
                popupMenu.setWidth(width);
                popupMenu.setHeight(height);
                popupMenu.setFocusable(true);
                popupMenu.setClippingEnabled(false);
                popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        popupMenu = null;
                    }
                });
                scrollView.forceLayout();
                Rect r = new Rect();
                v.getGlobalVisibleRect(r);
                int inset = 0;
                // The popup is right-aligned with the tab when it fits and otherwise starts at x =
                // 0, just below the tab: a tab ending at 700 with lw 300 gives x = 400, and one
                // ending at 200 gives 0.
                int x = (r.right - lw >= 0) ? r.right - lw : inset;
                popupMenu.showAtLocation(v, Gravity.TOP | Gravity.LEFT, x, r.bottom);
            }
        });
    }

    /**
     * Must be called before updateHeader can draw, because updateHeader returns while any of the
     * badge, icon or text views it needs is null.
     */
    public void bindHeaderViews(LinearLayout layout, ImageView badge, ImageView avatar, ImageView flag, ImageView alarm, ImageView typing, LinearLayout textBlock, LinearLayout nameBlock, LinearLayout infoBlock, TextView title, TextView subtitle) {
        headerRow = layout;
        headerBadge = badge;
        headerAvatar = avatar;
        headerFlag = flag;
        headerAlarm = alarm;
        headerTyping = typing;
        headerTextBlock = textBlock;
        headerNameBlock = nameBlock;
        headerInfoBlock = infoBlock;
        headerTitle = title;
        headerSubtitle = subtitle;
    }

    /**
     * Stores the current tab title under a key that depends on isUser. When the current fragment
     * is a ForumFragment, its element key and message position are stored, and in pager mode the
     * serialized tab history as well.
     */
    public void saveState(Bundle state, boolean isUser) {
        if (state == null) return;
        BundleUtils.putString(state, isUser ? "user_activity" : "one_element_start_fragment", StringUtils.nvl(getCurrentTabTitle(), ""));
        Fragment f = getCurrentFragment();
        if ((f != null) && (f instanceof app.talvovan.homepage.ForumFragment)) {
            app.talvovan.homepage.ForumFragment ff = (app.talvovan.homepage.ForumFragment) f;
            BundleUtils.putString(state, "bundle_param_element", Element.makeKey(ff.getElementType(), ff.getElementId()));
            BundleUtils.putInt(state, "forum_msg_ser_id", ff.getMsgSerId());
            BundleUtils.putInt(state, "forum_msg_num_id", ff.getMsgNumId());
            BundleUtils.putInt(state, "forum_msg_root_ser_id", ff.getRootSerId());
            BundleUtils.putInt(state, "forum_msg_root_num_id", ff.getRootNumId());
            if (viewPagerMode) {
                BundleUtils.putString(state, isUser ? "USER_PAGER_HISTORY_TAG" : "ONE_ELEMENT_PAGER_HISTORY_TAG", StringUtils.stackToString(historyStack));
            }
        }
    }

    /**
     * Builds the tabs. In pager mode the first call creates the adapter, listeners, history and
     * tabs, and later calls rebuild the pages and tabs on the UI thread and select page. Outside
     * pager mode a TabBar or a TabHost is filled with one tab per title, in the order messages,
     * feed, files when enabled, marks, info.
     */
    public void initTabs(final ArrayList<String> pageIds, final int page) {
        if (viewPagerMode) {
            if ((viewPager == null) || (tabLayout == null)) return;

            if (pagerAdapter == null) {
                // The adapter receives the element kind, the feature flags, a flag derived from
                // the store's compact mode, the saved page states and the page key list.
                pagerAdapter = new ElementNavigationParams(activity.getSupportFragmentManager(), activity.getLifecycle(), activity, hasUserElement(), publicFilesEnabled, feedEnabled, !ElementStore.isCompact(), pageStates, tabIds);
                viewPager.setAdapter(pagerAdapter);

                // The strip is tied to the pager by key, not by position (a key with no page keeps
                // its tab): updateTabColors selects the tab of the page shown, and the tabs are
                // built by hand here and after notifyDataSetChanged below.

                // Подсвечиваем активную вкладку при смене выбора
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override public void onTabSelected(TabLayout.Tab tab) { updateTabColors(); }
                    @Override public void onTabUnselected(TabLayout.Tab tab) { updateTabColors(); }
                    @Override public void onTabReselected(TabLayout.Tab tab) { updateTabColors(); }
                });
                // Once laid out, the strip scrolls to the selected tab (a selection made before the
                // layout scrolls by tab widths that are not known yet)
                tabLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                        if (tabLayout.getSelectedTabPosition() >= 0) tabLayout.setScrollPosition(tabLayout.getSelectedTabPosition(), 0f, true);
                    }
                });

                // Стек истории переходов между вкладками
                historyStack = StringUtils.parseStack(savedHistory);
                if ((historyStack == null) || (historyStack.size() == 0)) { historyStack = new Stack<>(); }

                // После листания добавляем предыдущую вкладку в историю (для back navigation)
                viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        // Records the page being left. Example: from page 0 to page 2, 0 is pushed
                        // and currentPage becomes 2; back then pops 0 with historyPending false,
                        // so returning to 0 pushes nothing and re-arms the flag. The first
                        // selection pushes the initial -1, which handleBack skips.
                        if (historyPending) { historyStack.push(currentPage); }
                        else { historyPending = true; }
                        currentPage = position;
                        refreshFragment();
                        updateTabColors();
                    }
                });

                // The offscreen limit keeps every other page alive: 4 pages give 3. It is skipped
                // for a single page, because ViewPager2 does not accept a limit of 0.
                int vw = (tabIds.size() - 1);
                if (pageIds != null) { vw = (pageIds.size() - 1); }
                if (vw > 0) { viewPager.setOffscreenPageLimit(vw); }
                historyPending = true;

                // Tabs of non-user elements share the strip width equally; user tabs keep their
                // own widths.
                boolean linked = !hasUserElement();
                tabLayout.removeAllTabs();
                if ((tabKeys != null) && (tabKeys.size() > 0)) {
                    // True for a user element that is not the signed-in user; each tab view
                    // receives it.
                    boolean otherUser = false;
                    for (int atabPos = 0; atabPos < tabKeys.size(); atabPos++) {
                        TabLayout.Tab tabItem = tabLayout.newTab();
                        if ((element != null) && (element instanceof TalvovanUser)) {
                            if (element.getId() != AppSettings.getMyId()) otherUser = true;
                        }
                        String tabKey = tabKeys.get(atabPos);
                        // A tab is active only when its key also has a page; inactive tabs still
                        // appear.
                        boolean active = tabKey != null && tabIds.contains(tabKey);
                        tabItem.setCustomView(pagerAdapter.createTabView(tabKey, otherUser, active));
                        attachTabClick(tabKey, tabItem);
                        tabLayout.addTab(tabItem);
                    }
                }

                LinearLayout.LayoutParams lp_lh = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                lp_lh.height = pagerAdapter.tabHeight;
                tabLayout.setLayoutParams(lp_lh);
                // Распределяем ширину равномерно между вкладками
                if (linked) {
                    for (int tcl = 0; tcl < tabLayout.getTabCount(); tcl++) {
                        // The cast relies on the first child of the TabLayout being the
                        // LinearLayout that holds the tab views.
                        View tv0 = ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(tcl);
                        LinearLayout.LayoutParams tvlp0 = (LinearLayout.LayoutParams) tv0.getLayoutParams();
                        tvlp0.weight = 1f;
                        tv0.setLayoutParams(tvlp0);
                    }
                }
            } else {
                // An existing adapter is updated on the UI thread: new page ids first, then a data
                // change, then the tabs are rebuilt with their custom views and click actions.
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        // Order matters: the flags and ids reach the adapter before the data
                        // change, and the tabs are rebuilt afterwards, so each custom view is
                        // built from the new page list.
                        pagerAdapter.setFeedEnabled(feedEnabled);
                        pagerAdapter.setTabIds(pageIds);
                        pagerAdapter.notifyDataSetChanged();
                        int vw = (tabIds.size() - 1);
                        if (pageIds != null) { vw = (pageIds.size() - 1); }
                        if (vw > 0) { viewPager.setOffscreenPageLimit(vw); }
                        historyPending = true;

                        boolean linked = !hasUserElement();
                        tabLayout.removeAllTabs();
                        if ((tabKeys != null) && (tabKeys.size() > 0)) {
                            boolean otherUser = false;
                            for (int atabPos = 0; atabPos < tabKeys.size(); atabPos++) {
                                TabLayout.Tab tabItem = tabLayout.newTab();
                                if (element != null) {
                                    if (element instanceof TalvovanUser) {
                                        if (element.getId() != AppSettings.getMyId()) otherUser = true;
                                    }
                                }
                                String tabKey = tabKeys.get(atabPos);
                                // When new page ids are given, activity is judged against them,
                                // not against the previous tabIds.
                                boolean active = tabKey != null && (pageIds != null ? pageIds.contains(tabKey) : tabIds.contains(tabKey));
                                tabItem.setCustomView(pagerAdapter.createTabView(tabKey, otherUser, active));
                                attachTabClick(tabKey, tabItem);
                                tabLayout.addTab(tabItem);
                            }
                        }

                        LinearLayout.LayoutParams lp_lh = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                        lp_lh.height = pagerAdapter.tabHeight;
                        tabLayout.setLayoutParams(lp_lh);
                        // Распределяем ширину равномерно между вкладками
                        if (linked) {
                            for (int tcl = 0; tcl < tabLayout.getTabCount(); tcl++) {
                                View tv0 = ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(tcl);
                                LinearLayout.LayoutParams tvlp0 = (LinearLayout.LayoutParams) tv0.getLayoutParams();
                                tvlp0.weight = 1f;
                                tv0.setLayoutParams(tvlp0);
                            }
                        }

                        pagerAdapter.refreshTabs();
                        // The requested page is selected after the adapter refresh, and the
                        // colours are redrawn to match.
                        viewPager.setCurrentItem(page);
                        updateTabColors();
                    }
                });
            }
            return;
        }
        if (useTabHost) {
            if (tabsContainer != null) tabsContainer.setVisibility(View.VISIBLE);
            if (tabsScroll != null) tabsScroll.setVisibility(View.VISIBLE);
            tabsController = new TabBar();
            int colorSelected = DrawableUtils.getColor(activity, R.color.colorTabSelected);
            int colorUnselected = DrawableUtils.getColor(activity, R.color.colorPrimary);
            // The TabBar name is the suffix plus "_tabs", using "?" when there is no suffix.
            tabsController.init(StringUtils.nvl(tagSuffix, "?") + "_tabs", activity, tabsContainer, tabsScroll, 1, colorSelected, colorUnselected);
            View.OnClickListener cl = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) return;
                    final String tab = (String) v.getTag();
                    if (tab == null) return;
                    // With the flag on, the public files title opens a folder menu instead of a
                    // tab; every other title goes straight to launchTab.
                    if (FeatureFlags.isPublicFilesEnabled() && tab.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) {
                        boolean external = hasUserElement();
                        TalvovanUser eu = external ? (TalvovanUser) element : null;
                        int ut = (eu != null) ? eu.getId() : -1;
                        // As in attachTabClick, external is now true only for the signed-in user's
                        // own profile.
                        external = (eu != null) && (ut == AppSettings.getMyId());
                        boolean user = (eu != null);
                        if (!user) return;
                        ContextThemeWrapper cw = new ContextThemeWrapper(activity, R.style.MainMenuPopupStyle);
                        PopupMenu pm = new PopupMenu(cw, v, Gravity.END);
                        pm.getMenuInflater().inflate(R.menu.webdav_public_files_top_menu, pm.getMenu());
                        Menu menu = pm.getMenu();
                        MenuItem gt = menu.findItem(R.id.action_webdav_upload_file);
                        if (gt != null) gt.setVisible(false);
                        gt = menu.findItem(R.id.action_webdav_create_folder);
                        if (gt != null) gt.setVisible(false);
                        gt = menu.findItem(R.id.action_webdav_show_all_downloads);
                        if (gt != null) gt.setVisible(false);
                        gt = menu.findItem(R.id.action_webdav_files_with_user);
                        if (gt != null) {
                            // The shared-files item keeps its menu title on one's own profile and
                            // is renamed for another user, looked up by id with type 2.
                            if (!external) {
                                gt.setTitle(String.format("Общие файлы с \"%s\"", getElementTitle(ElementFactory.find(ut, 2))));
                            }
                        }
                        gt = menu.findItem(R.id.action_webdav_user_files);
                        if (gt != null) {
                            boolean visible = !external;
                            if (visible) {
                                gt.setTitle(String.format("Файлы \"%s\"", getElementTitle(ElementFactory.find(ut, 2))));
                            }
                            gt.setVisible(visible);
                        }
                        gt = menu.findItem(R.id.action_webdav_files_of_user_main_section);
                        if (gt != null) {
                            boolean visible = false;
                            TalvovanUser bu = (TalvovanUser) ElementFactory.find(ut, 2);
                            if (bu != null) {
                                Element el = bu.department;
                                if ((el != null) && BaseActivity.isDepartment(el.getId(), el.getType())) {
                                    gt.setTitle(String.format("Файлы отдела \"%s\"", el.getName()));
                                    visible = true;
                                }
                            }
                            gt.setVisible(visible);
                        }
                        gt = menu.findItem(R.id.action_webdav_files_of_my_user_main_section);
                        if (gt != null) {
                            boolean visible = false;
                            TalvovanUser bu = AppSettings.getMyUser();
                            if (bu != null) {
                                Element el = bu.department;
                                if ((el != null) && BaseActivity.isDepartment(el.getId(), el.getType())) {
                                    gt.setTitle(String.format("Файлы отдела \"%s\"", el.getName()));
                                    visible = true;
                                }
                            }
                            gt.setVisible(visible);
                        }
                        gt = menu.findItem(R.id.action_webdav_files_of_root_element);
                        if (gt != null) {
                            Element el = GroupRules.getCurrentGroup();
                            boolean visible = false;
                            if (el != null) {
                                String tn = f7.AppVariant.isCommunity() || f7.AppVariant.isSocial() ? "сообщества" : "организации";
                                gt.setTitle(String.format("Файлы %s \"%s\"", tn, el.getName()));
                                visible = true;
                            }
                            gt.setVisible(visible);
                        }
                        gt = menu.findItem(R.id.action_webdav_files_of_my_user);
                        if (gt != null) {
                            boolean visible = AppSettings.getMyUser() != null;
                            if (visible) {
                                gt.setTitle("Мои файлы");
                            }
                            gt.setVisible(visible);
                        }
                        ViewUtils.styleMenu(menu, activity);
                        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item != null) {
                                    int itemId = item.getItemId();
                                    int m;
                                    // Only the shared and user-files items lead anywhere, as modes
                                    // 2 and 3; any other item is consumed with no effect. On the
                                    // files tab the current fragment opens the folder directly;
                                    // otherwise the tab is launched with that mode.
                                    if (itemId == R.id.action_webdav_files_with_user) m = 2;
                                    else if (itemId == R.id.action_webdav_user_files) m = 3;
                                    else m = -1;
                                    if (m < 0) return true;
                                    if (isPublicFilesTab()) {
                                        app.talvovan.homepage.BaseFragment f = (app.talvovan.homepage.BaseFragment) getCurrentFragment();
                                        if ((f != null) && (f instanceof app.talvovan.homepage.OtherUserPublicFilesFragment)) {
                                            ((app.talvovan.homepage.OtherUserPublicFilesFragment) f).openItem(m, null, null, null, null);
                                            return true;
                                        }
                                    }
                                    HashMap<String, String> args0 = new HashMap<>();
                                    args0.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(m));
                                    launchTab(tab, args0, false);
                                }
                                return true;
                            }
                        });
                        pm.show();
                    } else {
                        launchTab(tab, null, false);
                    }
                }
            };
            // Builds a tab indicator whose icon is chosen by title; an unknown title gets only the
            // base layer, and a null title or a dead activity gives no view.
            TabIndicatorFactory op = new TabIndicatorFactory() {
                @Override
                public LinearLayout createIndicator(String tab, boolean active) {
                    if (tab == null) return null;
                    final BaseActivity c = activity;
                    if (!BaseActivity.isAlive(c)) return null;
                    String im = "vmg_tabs_info";
                    if (tab.equals(StringUtils.getString(c, R.string.action_messages_with_user))) im = "vmg_new_messages";
                    else if (tab.equals(StringUtils.getString(c, R.string.action_forum_with_user))) im = "vmg_forums_white";
                    else if (tab.equals(StringUtils.getString(c, R.string.action_public_files_with_user))) {
                        im = (element instanceof TalvovanUser)
                                ? "vmg_public_files_common_icon_yellow_for_tab"
                                : "vmg_public_files_icon_yellow_for_tab";
                    }
                    else if (tab.equals(StringUtils.getString(c, R.string.action_marks_with_user))) im = "vmg_flag_important";
                    else if (tab.equals(StringUtils.getString(c, R.string.action_other_user_info))) im = "vmg_tabs_info";
                    else if (tab.equals(StringUtils.getString(c, R.string.action_element_messages))) im = "vmg_new_messages";
                    else if (tab.equals(StringUtils.getString(c, R.string.action_element_forums))) im = "vmg_forums_white";
                    else if (tab.equals(StringUtils.getString(c, R.string.action_element_public_files))) {
                        im = "vmg_public_files_icon_yellow_for_tab";
                    }
                    else if (tab.equals(StringUtils.getString(c, R.string.action_element_marks))) im = "vmg_flag_important";
                    else if (tab.equals(StringUtils.getString(c, R.string.action_element_info))) im = "vmg_tabs_info";
                    else im = null;
                    Drawable d = DrawableUtils.fromSpec("@drawable;vmg_empty;" + StringUtils.nvl(im, "")).getConstantState().newDrawable().mutate();
                    int vadd = ViewUtils.dpToPx(3.75f, c);
                    final View view = BaseActivity.getInflater(c).inflate(R.layout.tab_indicator_with_number, null, false);
                    ((RelativeLayout) view.findViewById(R.id.tabWithNumberLayout)).setPadding(0, vadd, 0, vadd);
                    ImageView im0 = (ImageView) view.findViewById(R.id.tabWithNumberIndicatorImg);
                    ViewUtils.setSize(im0, (int) (DrawableUtils.screenUnitWidth(c) * 0.5f), (int) (DrawableUtils.screenUnitHeight(c) * 0.5f));
                    im0.setScaleType(ImageView.ScaleType.FIT_XY);
                    im0.setAlpha(active ? 1.f : 0.3f);
                    im0.setImageDrawable(d);
                    RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.tabWithNumberRelativeLayout);
                    TextView tv = (TextView) view.findViewById(R.id.tabWithNumberCountText);
                    ViewUtils.applyFont(tv, c);
                    tv.setIncludeFontPadding(false);
                    // The counter text is 17/24 of the base text size, placed right of the icon
                    // and aligned with its top.
                    ViewUtils.setTextSize(tv, FontSettings.getBaseTextSize() * 17.f / 24.f);
                    ViewUtils.applyTextStyle(tv, c);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
                    params.setMargins(0, 0, 0, 0);
                    params.addRule(RelativeLayout.RIGHT_OF, R.id.tabWithNumberIndicatorImg);
                    params.addRule(RelativeLayout.ALIGN_TOP, R.id.tabWithNumberIndicatorImg);
                    rl.setLayoutParams(params);
                    // The counter starts hidden; the invalidate methods show it once there is
                    // something to count.
                    rl.setVisibility(View.GONE);
                    LinearLayout res = new LinearLayout(c);
                    res.addView(view);
                    return res;
                }
            };
            String tabN;
            if (isUserElement(element)) {
                tabN = StringUtils.getString(activity, R.string.action_messages_with_user);
                tabsController.addTab(tabN, cl, op);
                tabTags.add(tabN);
                tabN = StringUtils.getString(activity, R.string.action_forum_with_user);
                tabsController.addTab(tabN, cl, op);
                tabTags.add(tabN);
                if (publicFilesEnabled) {
                    tabN = StringUtils.getString(activity, R.string.action_public_files_with_user);
                    tabsController.addTab(tabN, cl, op);
                    tabTags.add(tabN);
                }
                tabN = StringUtils.getString(activity, R.string.action_marks_with_user);
                tabsController.addTab(tabN, cl, op);
                tabTags.add(tabN);
                tabN = StringUtils.getString(activity, R.string.action_other_user_info);
            } else {
                // The messages tab of a non-user element is added through addTabInternal with two
                // extra flags, while every other tab uses addTab.
                tabN = StringUtils.getString(activity, R.string.action_element_messages);
                tabsController.addTabInternal(tabN, cl, op, true, false);
                tabTags.add(tabN);
                tabN = StringUtils.getString(activity, R.string.action_element_forums);
                tabsController.addTab(tabN, cl, op);
                tabTags.add(tabN);
                if (publicFilesEnabled) {
                    tabN = StringUtils.getString(activity, R.string.action_element_public_files);
                    tabsController.addTab(tabN, cl, op);
                    tabTags.add(tabN);
                }
                tabN = StringUtils.getString(activity, R.string.action_element_marks);
                tabsController.addTab(tabN, cl, op);
                tabTags.add(tabN);
                tabN = StringUtils.getString(activity, R.string.action_element_info);
            }
            tabsController.addTab(tabN, cl, op);
            tabTags.add(tabN);
            // After all tabs are added they are laid out once and the first one is selected.
            tabsController.layoutTabs();
            tabsController.selectTab(0);
        } else {
            if (tabsContainer != null) tabsContainer.setVisibility(View.GONE);
            if (tabsScroll != null) tabsScroll.setVisibility(View.GONE);
            if (tabHost != null) {
                tabHost.setup();
                tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_background);
                if (isUserElement(element)) {
                    // The TabHost path has no files tab; non-user elements get their messages tab
                    // drawn inactive through addTab with current false.
                    addIconTab(StringUtils.getString(activity, R.string.action_messages_with_user), "@drawable;vmg_empty;vmg_new_messages");
                    addIconTab(StringUtils.getString(activity, R.string.action_forum_with_user), "@drawable;vmg_empty;vmg_forums_white");
                    addIconTab(StringUtils.getString(activity, R.string.action_marks_with_user), "@drawable;vmg_empty;vmg_flag_important");
                    addIconTab(StringUtils.getString(activity, R.string.action_other_user_info), "@drawable;vmg_empty;vmg_tabs_info");
                } else {
                    addTab(StringUtils.getString(activity, R.string.action_element_messages), "@drawable;vmg_empty;vmg_new_messages", false);
                    addIconTab(StringUtils.getString(activity, R.string.action_element_forums), "@drawable;vmg_empty;vmg_forums_white");
                    addIconTab(StringUtils.getString(activity, R.string.action_element_marks), "@drawable;vmg_empty;vmg_flag_important");
                    addIconTab(StringUtils.getString(activity, R.string.action_element_info), "@drawable;vmg_empty;vmg_tabs_info");
                }

                updateTabsWidth();

                tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String s) {
                        // A change made by showTab is consumed once; every other change, such as a
                        // user tap, launches the tab by its tag.
                        if (!ignoreTabChange) {
                            launchTab(s, null, false);
                        } else {
                            ignoreTabChange = false;
                        }
                    }
                });
            } else AppLog.warn("OERC", String.format("%sinitTabs !!! no tab host !!!", tagSuffix));
        }
    }

    /**
     * The header refresh timer runs only for users reported online; every other element returns
     * false.
     */
    public boolean isElementFlagged() {
        if ((element != null) && isUserElement(element)) {
            return ((TalvovanUser) element).isOnline();
        }
        return false;
    }

    /**
     * Turning the timer on creates the runnable once and schedules it when atTime is non-zero and
     * no run is already scheduled for that same time. The runnable sends event 9 for the element,
     * unless the timer has been turned off in the meantime. Turning it off cancels the runnable
     * and clears every scheduling field.
     */
    private void setRefreshTimer(boolean value, int atTime) {
        refreshEnabled = value;
        if (value) {
            if (infoRefreshTask == null) {
                refreshScheduled = false;
                infoRefreshTask = new Runnable() {
                    @Override
                    public void run() {
                        if (!refreshEnabled) return;
                        if (element != null) {
                            refreshScheduled = false;
                            ContactsEventSender.send(9, 0, 1, element);
                        }
                    }
                };
            }
            // A time of 0 schedules nothing; for a user, getHeaderInfo returns 0 in the offline or
            // hidden-status case.
            if (atTime != 0) {
                if (!refreshScheduled || (atTime != refreshScheduledTime)) {
                    Point r = getRefreshWindow(atTime);
                    int now = r.x;
                    int time = r.y;
                    refreshScheduled = true;
                    refreshScheduledTime = atTime;
                    UiHandler.schedule(infoRefreshTask, time, now);
                }
            }
        } else {
            if (infoRefreshTask != null) UiHandler.cancel(infoRefreshTask);
            infoRefreshTask = null;
            refreshScheduled = false;
            refreshScheduledTime = 0;
        }
    }

    // x — текущее время в секундах, y — момент следующего обновления
    private Point getRefreshWindow(int atTime) {
        // delay counts the seconds until the next moment whose second within the minute equals
        // that of atTime, never zero: at second 50 with atTime at second 10 the delay is 20 and y
        // = now + 21; equal seconds give 60 and y = now + 61. A non-positive atTime gives y = now
        // + 1.
        int time = (int) (System.currentTimeMillis() / 1000L);
        if (atTime <= 0) {
            return new Point(time, time + 1);
        }
        int stm = time % 60;
        int atsm = atTime % 60;
        int delay = (atsm > stm) ? atsm - stm : atsm - stm + 60;
        return new Point(time, time + 1 + delay);
    }

    /**
     * Redraws everything in a fixed order: the store entry, the header, then each tab badge and
     * icon. If the element's feed flag changed, "feed_tab" is removed from or inserted into
     * tabIds, at index 1 for users and 0 otherwise, and the current position is shifted so the
     * same page stays selected. Example: a user at page 2 (marks) of [messages, public_files,
     * marks, info] moves to 3 once the feed is inserted. The tabs are then rebuilt through
     * initTabs.
     */
    public void refreshAll() {
        if (!ready) return;
        h7.ElementStore.refresh(element);
        updateHeader(animationHost);
        invalidateMessagesTab();
        invalidateForumTab();
        invalidateExtraTab();
        invalidateMarksTab();
        invalidateInfoTab();
        boolean state = element.isFeedEnabled();
        if (state != feedEnabled) {
            feedEnabled = state;
            int currentItem = viewPager.getCurrentItem();
            int pagerIndex = hasUserElement() ? 1 : 0;
            String key = tabIds.get(currentItem);
            boolean current = (key != null) && key.equals("feed_tab");
            tabIds.remove("feed_tab");
            if (!feedEnabled) {
                // Disabling the feed while it is shown falls back to page 0; otherwise the
                // position moves down by one.
                currentItem = current ? 0 : currentItem - 1;
            } else {
                tabIds.add(pagerIndex, "feed_tab");
                currentItem = (currentItem >= pagerIndex) ? currentItem + 1 : currentItem;
            }
            initTabs(tabIds, currentItem);
        }
    }

    public void updateHeader(Object animationHost) {
        if ((headerBadge == null) || (headerAvatar == null) || (headerFlag == null) || (headerAlarm == null) || (headerTyping == null) || (headerTitle == null) || (headerSubtitle == null)) return;
        if (element == null) return;
        // The badge is measured first, and its size seeds updateHeaderIcons, which grows it to fit
        // the avatar.
        Drawable holder = Element.getBadgeDrawable(element);
        headerBadge.setImageDrawable(holder);
        headerBadge.measure(-2, -2);
        int h = headerBadge.getMeasuredHeight();
        int w = headerBadge.getMeasuredWidth();

        int width = updateHeaderIcons(element, headerTyping, headerAvatar, headerFlag, headerBadge, headerAlarm, w, h, animationHost).x;

        String name = getElementTitle(element);
        headerTitle.setText(name);
        TalvovanUser.HeaderInfo info = getHeaderInfo(element);
        String pt = info.text;
        // The refresh timer runs only for online users and uses the time from the header info; any
        // other element stops it.
        setRefreshTimer(isElementFlagged(), info.time);
        headerSubtitle.setText(pt);
        if (headerTextBlock != null) {
            RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(-2, -1);
            // The text block takes the width returned by updateHeaderIcons.
            ll.width = width;
            headerTextBlock.setLayoutParams(ll);
        }
    }

    /**
     * The first call styles the more button: a mutated rounded drawable recoloured green, bold
     * white text and padding of 4x5 dp by 5 dp. It also starts hidden and opens the element info
     * on tap. Every call then shows it only for channels whose service has been added.
     */
    public void updateMoreButton() {
        if (!moreButtonReady) {
            if ((moreButtonLayout != null) && (moreButton != null)) {
                Drawable b = DrawableUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
                if (b != null) {
                    b = b.getConstantState().newDrawable().mutate();
                    ViewUtils.setBackground(moreButton, b);
                    // The background just set is copied and mutated again, so the colour change
                    // touches only this button, and the copy is cast to GradientDrawable to be
                    // recoloured.
                    b = moreButton.getBackground().getConstantState().newDrawable().mutate();
                    ((GradientDrawable) b).setColor(Color.parseColor("#00B300"));
                    ViewUtils.setBackground(moreButton, b);
                }
                final int PADDING = ViewUtils.dpToPx(5.0f, activity);

                ViewUtils.applyFont(moreButton, activity);
                moreButton.setTextColor(Color.parseColor("#FFFFFF"));
                ViewUtils.setTextSize(moreButton, FontSettings.getBaseTextSize());
                moreButton.setTypeface(moreButton.getTypeface(), Typeface.BOLD);
                moreButton.setPadding(4 * PADDING, PADDING, 4 * PADDING, PADDING);
                moreButtonLayout.setVisibility(View.GONE);
                View.OnClickListener l = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (BaseActivity.isAlive(activity)) {
                            BaseActivity.showInfo(activity, element);
                        }
                    }
                };
                moreButton.setOnClickListener(l);
                moreButtonLayout.setOnClickListener(l);
            }
            moreButtonReady = true;
        }
        if (moreButtonLayout != null) {
            boolean show = isChannel();
            show = show ? ChannelHelper.isServiceAdded(element) : show;
            moreButtonLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Forwards to the listener given at construction; nothing happens without one.
     */
    @Override
    public void onClick(View v) {
        if (clickListener != null) clickListener.onClick(v);
    }

    /**
     * Returns true when the back press was consumed. A fragment with its own inner back level goes
     * first; then the last history page is popped and shown with a smooth scroll. historyPending
     * is cleared so that this jump is not pushed again, and set back when a negative entry is
     * skipped.
     */
    public boolean handleBack() {
        if (isCurrentFragmentBusy()) return true;
        if (viewPagerMode) {
            if ((historyStack != null) && (historyStack.size() != 0)) {
                if (viewPager == null) return false;
                historyPending = false;
                try {
                    Integer page = historyStack.pop();
                    if ((page != null) && (page >= 0)) {
                        viewPager.setCurrentItem(page, true);
                        return true;
                    }
                    historyPending = true;
                } catch (Exception ignored) {}
            }
        }
        return false;
    }

    /**
     * Drops the newest history entry; Stack.pop throws EmptyStackException on an empty stack, so
     * callers need a non-empty history.
     */
    public void popHistory() {
        if (historyStack != null) historyStack.pop();
    }

    // Подсвечиваем активную вкладку фоном, остальные — базовым цветом
    private void updateTabColors() {
        // Selects the tab whose key matches the current page key, since a tab's position can
        // differ from its page's position when inactive tabs sit in the strip. Active tabs are
        // coloured selected or primary, and inactive tabs are always primary.
        if (viewPager == null || tabLayout == null) return;
        int tabCount = tabLayout.getTabCount();
        int currentPage = viewPager.getCurrentItem();
        String currentKey = tabIds.get(currentPage);
        for (int i = 0; i < tabCount; i++) {
            String tabKey = tabKeys.get(i);
            boolean selected = tabKey.equals(currentKey);
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null) continue;
            // Selecting the tab fires the selection listener, which calls this method again; the
            // second pass finds the tab already selected and stops.
            if (selected && !tab.isSelected()) tab.select();
            View tabView = tab.getCustomView();
            if (tabView != null) {
                boolean active = tabIds.contains(tabKey);
                int colorResId = R.color.colorPrimary;
                int selectedColorResId = selected ? R.color.colorTabSelected : R.color.colorPrimary;
                if (active) colorResId = selectedColorResId;
                tabView.setBackgroundColor(DrawableUtils.getColor(activity, colorResId));
            }
        }
    }

    /**
     * Passes the flag to the messages fragment when a user's messages tab is current, otherwise to
     * the forum fragment when the feed tab is current.
     */
    public void updateFragmentFlag(boolean on) {
        if (hasUserElement() && isMessagesTab()) {
            Fragment rf = getCurrentFragment();
            if ((rf != null) && (rf instanceof app.talvovan.homepage.MessagesFragment)) ((app.talvovan.homepage.MessagesFragment) rf).onMessageResult(on);
            return;
        }
        if (isFeedTab()) {
            Fragment rf = getCurrentFragment();
            if ((rf != null) && (rf instanceof app.talvovan.homepage.ForumFragment)) ((app.talvovan.homepage.ForumFragment) rf).onMessageResult(on);
        }
    }

    /**
     * Teardown: the refresh timer is stopped, the current page is notified with false and search
     * is hidden; onStop does the same.
     */
    public void onDestroy() {
        setRefreshTimer(false, 0);
        updateFragmentFlag(false);
        updateSearch(null, false, null, null);
    }

    /**
     * onStart and onResume both redraw everything, which has no effect until setReady(true).
     */
    public void onStart() {
        refreshAll();
    }

    public void onResume() {
        refreshAll();
    }

    public void onStop() {
        setRefreshTimer(false, 0);
        updateFragmentFlag(false);
        updateSearch(null, false, null, null);
    }

    /**
     * Gate for refreshAll; the host sets it once the views exist.
     */
    public void setReady(boolean v) {
        ready = v;
    }

    public boolean isSearchVisible() {
        return (searchBar != null) && (searchBar.getVisibility() == View.VISIBLE);
    }

    /**
     * Shows the search bar only when text is non-empty and inside is true; any other call hides it
     * together with the activity's search shade. Clicks on the bar, on the input's parent or on
     * the clear button call back here with null text, which hides the bar. The clear button takes
     * the toolbar height.
     */
    public void updateSearch(final String text, boolean inside, ArrayList<SearchHelper.SearchResult> results, SearchHelper.SearchOptions options) {
        if (!BaseActivity.isAlive(activity)) return;
        if ((searchInput == null) || (searchBar == null)) return;
        boolean vis = (text != null) && (text.length() > 0);
        inside = vis && inside;
        View.OnClickListener cl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSearch(null, false, null, null);
            }
        };
        searchBar.setOnClickListener(cl);
        ((View) searchInput.getParent()).setOnClickListener(cl);
        if (inside) {
            if (activity.searchShade != null) activity.searchShade.setVisibility(View.VISIBLE);
            SearchHelper.showSearch(searchInput, text, results, options);
            if (searchClear != null) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, activity.getToolbarHeight());
                searchClear.setLayoutParams(lp);
                searchClear.setOnClickListener(cl);
            }
            searchBar.setVisibility(View.VISIBLE);
        } else {
            if (activity.searchShade != null) activity.searchShade.setVisibility(View.GONE);
            searchBar.setVisibility(View.GONE);
        }
    }
}
