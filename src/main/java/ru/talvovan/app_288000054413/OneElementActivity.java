/*
 * Shows one element, identified by a category id and an element id parsed from a reference string,
 * as tabbed pages run by an ElementTabsController. onCreate sets the layout and then calls
 * setupFromBundle, which reads the start arguments, builds one navigation entry per tab plus the
 * lists of tabs to create and to select, and builds the controller with callbacks into this
 * activity. It then launches the start tab. Later hooks (back, menus, option clicks, messages,
 * results, touches, configuration changes) ask the controller or its current fragment first and
 * mostly fall back to BaseActivity. The ids and element are set only in setupFromBundle;
 * onNewIntent just relaunches a tab on the existing controller.
 */
package ru.talvovan.app_288000054413;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.talvovan.homepage.ElementInfoFragment;
import app.talvovan.homepage.OneElementMessagesFragment;
import app.talvovan.homepage.OtherUserMarksFragment;
import app.talvovan.homepage.OtherUserPublicFilesFragment;
import app.talvovan.homepage.ForumFragment;
import app.talvovan.homepage.BaseFragment;

import com.google.android.material.tabs.TabLayout;

import app.element.ui.AppSettings;
import app.element.ui.ElementTabsController;

import app.adapter.ElementNavigationParams;

import app.animation.AppLog;
import core.AttachmentTypes;

import data.ElementCounters;
import data.ElementPermissions;

import text.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import config.FeatureFlags;
import app.animation.BundleUtils;
import helpers.LogUtils;
import app.animation.ViewUtils;
import app.animation.ActivityResultUtils;
import app.animation.MenuItemParams;

import model.Element;
import model.ElementFactory;

import ru.talvovan.app_288000054413.utils.VerticalViewPager;

public class OneElementActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both ids start at -1 as a sentinel, so hasValidElement fails until a parsed reference gives
     * non-negative values.
     */
    private int elementId = -1;
    private int categoryId = -1;

    /**
     * Filled lazily by the controller's FragmentManagerSource callback on first request, then
     * reused.
     */
    FragmentManager fragmentManager = null;

    private ViewPager2 viewPager = null;
    private String elementKey = "";
    /**
     * Resolved from the ids by resolveElement; stays null when the ids are invalid, and
     * setupFromBundle then finishes the activity.
     */
    private Element element = null;
    /**
     * Set only at the end of a successful setupFromBundle, so any later call returns at once
     * instead of building a second controller.
     */
    private boolean initialized = false;

    /**
     * Created in setupFromBundle and null before that. Almost every method below checks it for
     * null and then either skips its work or reports the null through AppLog.
     */
    public ElementTabsController elementController;

    @Override
    public void onClick(View v) {
    }

    /**
     * Looks up the element through the category-specific factory. If either id is negative it
     * clears the field instead, so a stale element never stays paired with bad ids.
     */
    private void resolveElement() {
        if (hasValidElement())
            element = ElementFactory.forCategory(categoryId).getElement(elementId);
        else
            element = null;
    }

    /**
     * Null-safe wrappers over BundleUtils. A missing bundle gives the same default as a missing
     * key: false, -1 or "".
     */
    private boolean readBooleanArg(Bundle args, String key) {
        return (args != null) && BundleUtils.getBoolean(args, key, false);
    }

    private int readIntArg(Bundle args, String key) {
        return (args != null) ? BundleUtils.getInt(args, key, -1) : -1;
    }

    private String readStringArg(Bundle args, String key) {
        return (args != null) ? BundleUtils.getString(args, key, "") : "";
    }

    /**
     * Builds the whole screen from the start arguments. Layout views must already exist, because
     * the views are looked up here. For categories other than 2, the tab map and lists are filled.
     * For category 2 they stay null and are handed to the controller that way. The method ends by
     * launching the start tab and refreshing the action bar.
     */
    private void setupFromBundle(Bundle args) {
        if (initialized)
            return;

        // Reset before parsing so a bundle without an element reference leaves the ids invalid,
        // rather than keeping earlier values.
        elementId = -1;
        categoryId = -1;

        boolean showPublicFilesTab = false;
        boolean showFeedTab = false;
        String sStartFragmentStr = null;
        HashMap<String, String> startBundleMap = new HashMap<>();
        HashMap<Integer, ElementNavigationParams.MarksSearchParamsEntry> marksParamsMap = null;
        ArrayList<String> tabsToCreateList = null;
        ArrayList<String> tabsToSelectList = null;
        String pagerHistoryTabNames = "";
        // Defaults to true for a fresh start. saveState writes false under this key, so a restored
        // instance passes false to launchTab.
        boolean isFirstLaunch = true;

        if (args != null) {
            isFirstLaunch = BundleUtils.getBoolean(args, "one_element_first_launch", true);

            String elementStr = BundleUtils.getString(args, "bundle_param_element", "");
            AppLog.ElementRef elementRef = Element.parseRef(elementStr);
            categoryId = elementRef.categoryId;
            elementId = elementRef.elementId;
            // get start fragment
            sStartFragmentStr = BundleUtils.getString(args, "one_element_start_fragment", "");
            // The element is resolved only for valid ids, so for a bad reference it stays null and
            // the feed tab stays hidden.
            if (hasValidElement())
                resolveElement();

            boolean isUser = (categoryId == 2);

            showFeedTab = ((element != null) && element.hasFeed());
            // The public files tab needs both the global feature flag and the per-element check.
            // In lite mode it is also left out of the tab lists further down.
            showPublicFilesTab = FeatureFlags.isPublicFilesEnabled() && BaseActivity.canShowPublicFiles(elementId, categoryId);

            BundleUtils.copyFromBundle(args, startBundleMap, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE");
            // The element reference is always rewritten from the parsed ids, so the start tab gets
            // a normalised reference and not the raw argument string.
            startBundleMap.put("bundle_param_element", Element.makeRef(categoryId, elementId));

            // A second element reference is copied only when both of its ids are positive. A
            // missing or partial value, such as category 3 with element 0, is dropped.
            AppLog.ElementRef elementRef2 = Element.parseRef(BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
            if ((elementRef2 != null) && (elementRef2.categoryId > 0) && (elementRef2.elementId > 0))
                startBundleMap.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.makeRef(elementRef2.categoryId, elementRef2.elementId));

            // The same reference string is shared by every navigation entry built below.
            String cont = Element.makeRef(categoryId, elementId);

            // Tab entries are keyed 0 feed, 1 public files, 2 marks, 3 info, 4 messages, and each also carries
            // its tabTag.
            if (!isUser) {
                marksParamsMap = new HashMap<>();
                tabsToCreateList = new ArrayList<>();
                tabsToSelectList = new ArrayList<>();

                String forum_msg_ser_id = "forum_msg_ser_id";
                String forum_msg_num_id = "forum_msg_num_id";
                String forum_msg_root_ser_id = "forum_msg_root_ser_id";
                String forum_msg_root_num_id = "forum_msg_root_num_id";
                String forums_start_search_string = "forums_start_search_string";

                // Missing forum arguments read as -1 and the search as "". The -1 values decide
                // below whether the message ids are forwarded.
                int iForumMsgSerId = readIntArg(args, forum_msg_ser_id);
                int iForumMsgNumId = readIntArg(args, forum_msg_num_id);
                int iForumMsgRootSerId = readIntArg(args, forum_msg_root_ser_id);
                int iForumMsgRootNumId = readIntArg(args, forum_msg_root_num_id);
                String sForumSearch = readStringArg(args, forums_start_search_string);

                ElementNavigationParams.MarksSearchParamsEntry elementNavigation =
                        new ElementNavigationParams.MarksSearchParamsEntry(false, cont, sStartFragmentStr,
                                "", "", -1,
                                iForumMsgSerId, iForumMsgNumId, iForumMsgRootSerId, iForumMsgRootNumId, sForumSearch);

                elementNavigation.tabTag = "feed_tab";
                // The flag is stored on the feed entry and also passed on to the start tab as a
                // string.
                elementNavigation.scrollToMark = readBooleanArg(args, "scroll_to_msg_from_corresponding_mark");

                // Message ids are forwarded only in pairs. For example, serial 12 with number -1
                // forwards nothing, while 12 and 7 forward both as "12" and "7".
                if ((elementNavigation.msgSerId >= 0) && (elementNavigation.msgNumId >= 0)) {
                    startBundleMap.put(forum_msg_ser_id, String.valueOf(elementNavigation.msgSerId));
                    startBundleMap.put(forum_msg_num_id, String.valueOf(elementNavigation.msgNumId));
                }

                if ((elementNavigation.rootMsgSerId >= 0) && (elementNavigation.rootMsgNumId >= 0)) {
                    startBundleMap.put(forum_msg_root_ser_id, String.valueOf(elementNavigation.rootMsgSerId));
                    startBundleMap.put(forum_msg_root_num_id, String.valueOf(elementNavigation.rootMsgNumId));
                }

                if (elementNavigation.forumSearchString != null)
                    startBundleMap.put(forums_start_search_string, String.valueOf(elementNavigation.forumSearchString));

                // Every value in startBundleMap is a string, so booleans and ints are turned into
                // text such as "true" or "-1".
                startBundleMap.put("from_default",
                        String.valueOf(BundleUtils.getBoolean(args, "from_default", false)));
                startBundleMap.put("scroll_to_msg_from_corresponding_mark", String.valueOf(elementNavigation.scrollToMark));

                marksParamsMap.put(0, elementNavigation);

                // Creation order is messages, feed, public files, marks, info. The messages tab is
                // always created; its page is selectable last, so the other pages keep their
                // indices. The feed tab exists only when the element has a feed.
                tabsToCreateList.add("messages_tab");
                if (showFeedTab) {
                    tabsToCreateList.add("feed_tab");
                    tabsToSelectList.add("feed_tab");
                }

                String sMarksTryOpenReminder = readStringArg(args, "marks_try_open_reminder");
                String searchMarksForSender = readStringArg(args, "marks_search_string");
                int marksFolderId = readIntArg(args, "marks_folder_id");
                // Builds the marks entry from the reminder, search text and folder id arguments.
                // The three start-mark ids are read afterwards and default to -1.
                ElementNavigationParams.MarksSearchParamsEntry entry2 =
                        new ElementNavigationParams.MarksSearchParamsEntry(false, cont, sStartFragmentStr,
                                sMarksTryOpenReminder, searchMarksForSender, marksFolderId, -1, -1,
                                -1, -1, "");
                entry2.startMarkIncrementId = readIntArg(args, "start_mark_increment_id");
                entry2.startMarkSerId = readIntArg(args, "start_mark_ser_id");
                entry2.startMarkNumId = readIntArg(args, "start_mark_num_id");
                // All marks values are forwarded even when unset, so the start tab sees "-1" or an
                // empty string instead of a missing key.
                startBundleMap.put("marks_try_open_reminder", entry2.tryOpenReminder);
                startBundleMap.put("marks_search_string", entry2.marksSearchString);
                startBundleMap.put("marks_folder_id", String.valueOf(entry2.marksFolderId));
                startBundleMap.put("start_mark_increment_id", String.valueOf(entry2.startMarkIncrementId));
                startBundleMap.put("start_mark_ser_id", String.valueOf(entry2.startMarkSerId));
                startBundleMap.put("start_mark_num_id", String.valueOf(entry2.startMarkNumId));

                // Builds the public files entry in files mode 1. Its three URLs come straight from
                // the arguments and may be null, and they are put into the map as null values.
                ElementNavigationParams.MarksSearchParamsEntry entry3 = new ElementNavigationParams.MarksSearchParamsEntry(false, cont, "", "", "", -1,
                        -1, -1,
                        -1, -1, "");
                entry3.filesMode = 1;
                entry3.startUrl = BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
                entry3.currentUrl = BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
                entry3.topParentUrl = BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
                startBundleMap.put("WEBDAV_USER_PUBLIC_FILES_START_URL", entry3.startUrl);
                startBundleMap.put("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", entry3.currentUrl);
                startBundleMap.put("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", entry3.topParentUrl);

                // Builds the info entry, which carries the start fragment name like the feed entry
                // does.
                ElementNavigationParams.MarksSearchParamsEntry entry4 = new ElementNavigationParams.MarksSearchParamsEntry(false, cont, sStartFragmentStr, "", "", -1,
                        -1, -1,
                        -1, -1, "");

                // The saved pager history tab names are read here and handed to the controller
                // unchanged.
                pagerHistoryTabNames = BundleUtils.getString(args, "ONE_ELEMENT_PAGER_HISTORY_TAG", "");
                entry3.tabTag = "public_files_tab";
                marksParamsMap.put(1, entry3);

                // Example: with a feed, public files allowed and not in lite mode, tabs are
                // created as messages, feed, public_files, marks, info, and the selectable order
                // is feed, public_files, marks, info, messages.
                if (!AppLog.isLiteMode() && showPublicFilesTab) {
                    tabsToCreateList.add("public_files_tab");
                    tabsToSelectList.add("public_files_tab");
                }

                entry2.tabTag = "marks_tab";
                marksParamsMap.put(2, entry2);

                tabsToCreateList.add("marks_tab");
                // In lite mode the marks tab is still created but never made selectable. For
                // example, with no feed in lite mode the create list is messages, marks, info and
                // the select list is info, messages.
                if (!AppLog.isLiteMode())
                    tabsToSelectList.add("marks_tab");

                entry4.tabTag = "info_tab";
                marksParamsMap.put(3, entry4);

                tabsToCreateList.add("info_tab");
                tabsToSelectList.add("info_tab");
                tabsToSelectList.add("messages_tab");
                // The messages page gets its element like the others.
                ElementNavigationParams.MarksSearchParamsEntry entry5 = new ElementNavigationParams.MarksSearchParamsEntry(false, cont, "", "", "", -1,
                        -1, -1,
                        -1, -1, "");
                entry5.tabTag = "messages_tab";
                marksParamsMap.put(4, entry5);
            }
        }

        //valid element info ?
        if (!hasValidElement()) {
            LogUtils.w("OEA", String.format("not valid start el/cat_id el_id=%s cat_id=%d => close activity", elementId, categoryId));
            finish();
        }

        //element - may not be null
        if (element != null) {
            AppLog.d(element);
        } else {
            LogUtils.w("OEA", "!!!element==null!!!" + " bundle=" + BundleUtils.dump(args));
            finish();
            return;
        }

        // Builds the key from the ids, for example category 5 and element 42 give
        // "one_element=5:42".
        elementKey = String.format("one_element=%d:%d", categoryId, elementId);

        viewPager = null;
        viewPager = (ViewPager2) findViewById(R.id.activityOneElementPagerViewPager);
        // The pager is prepared by VerticalViewPager before the controller receives it.
        VerticalViewPager.setup(viewPager);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.activityOneElementPagerTabLayout);

        LinearLayout openAppLayout = (LinearLayout) findViewById(R.id.activityOneElementPagerOpenAppLayout);
        TextView openAppCaption = (TextView) findViewById(R.id.activityOneElementPagerOpenAppCaption);
        LinearLayout oneElementPopupEditTextLayout = (LinearLayout) findViewById(R.id.oneElementPopupEditTextLayout);
        EditText oneElementPopupEditText = (EditText) findViewById(R.id.oneElementPopupEditText);
        LinearLayout oneElementPopupEditTextBottomLayout = (LinearLayout) findViewById(R.id.oneElementPopupEditTextBottomLayout);

        // Each callback below reads this activity's live state when the controller calls it, so
        // the answers follow the fragment that is current at that moment.
        elementController = new ElementTabsController(OneElementActivity.this, null, element, elementKey, R.id.oneElementFragmentContent, null, null,
                openAppLayout, openAppCaption, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null)
                    return;

                switch (view.getId()) {
                    case R.id.AppBarBackBtn:
                        onBackIconClick();
                        break;
                    case R.id.AppBarUserClickableLayout:
                    case R.id.AppBarUserLeftLayout:
                    case R.id.AppBarUserRightLayout:
                    case R.id.AppBarUserName:
                        // Tapping the header opens the info tab, unless the info fragment is
                        // already showing, so a repeat tap does nothing.
                        if (!isInfoFragment())
                            elementController.launchTab(StringUtils.getString(OneElementActivity.this, R.string.action_element_info), null, false);
                        break;
                    default:
                        break;
                }
            }
        }, new ElementTabsController.FragmentManagerSource() {
            @Override
            public FragmentManager getFragmentManager() {
                if (fragmentManager == null)
                    fragmentManager = getSupportFragmentManager();
                return fragmentManager;
            }
        }, new ElementTabsController.WidthSource() {
            @Override
            public int getWidth() {
                // Width is read on every call, so after rotation the controller sees the new
                // screen width.
                return getScreenSize().x;
            }
        }, new ElementTabsController.TabCondition() {
            @Override
            public boolean check() {
                return isMessageFragment();
            }
        }, new ElementTabsController.TabEnabledCheck() {
            @Override
            public boolean isEnabled(int index) {
                // Only index 0, the feed slot in the tab map, can be disabled, and only when a
                // loaded element has no feed. With no element, every index counts as enabled.
                return (element == null) || (index != 0) || element.hasFeed();
            }
        }, new ElementTabsController.TabCondition() {
            @Override
            public boolean check() {
                return hasFragmentItems();
            }
        }, new ElementTabsController.TabCondition() {
            @Override
            public boolean check() {
                return isForumFragment();
            }
        }, new ElementTabsController.TabCondition() {
            @Override
            public boolean check() {
                return isMarksFragment();
            }
        }, new ElementTabsController.TabCondition() {
            @Override
            public boolean check() {
                return isInfoFragment();
            }
        }, this, viewPager, tabLayout, getStartTabIndex(sStartFragmentStr), marksParamsMap,
                tabsToCreateList, tabsToSelectList, pagerHistoryTabNames, showPublicFilesTab, showFeedTab, oneElementPopupEditTextLayout, oneElementPopupEditText, oneElementPopupEditTextBottomLayout);

        // Tabs are initialised before launchTab, so the start tab already exists in the controller
        // when it is launched.
        elementController.initTabs(null, -1);
        elementController.updateMoreButton();

        // A non-empty start fragment name picks the tab. Otherwise the info tab is opened by its
        // localised action title.
        if ((sStartFragmentStr != null) && (sStartFragmentStr.length() > 0))
            elementController.launchTab(sStartFragmentStr, startBundleMap, isFirstLaunch);
        else
            elementController.launchTab(StringUtils.getString(OneElementActivity.this, R.string.action_element_info), startBundleMap, isFirstLaunch);

        refreshActionBar();

        initialized = true;
    }

    @Override
    public boolean handleFragmentBack() {
        if (elementController != null) {
            Fragment f = elementController.getCurrentFragment();
            if ((f != null) && (f instanceof ForumFragment)) {
                ForumFragment mf = (ForumFragment) f;
                mf.handleBack();
                return true;
            }
        }
        return false;
    }

    @Override
    public void refreshActionBar() {
        super.refreshActionBar();

        if (!isActionBarDisabled()) {
            if ((actionBarDefaultView != null) && (actionBarContainer != null) && (actionBarLayout != null)) {
                actionBarDefaultView.setVisibility(View.GONE);
                actionBarContainer.removeAllViews();

                LayoutInflater inflater = BaseActivity.getInflater(this);
                View root = inflater.inflate(R.layout.msg_form_action_bar_layout, null);
                LinearLayout clickContainer = root.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout leftContainer = root.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout rightContainer = root.findViewById(R.id.AppBarUserRightLayout);
                ImageButton back_btn = root.findViewById(R.id.AppBarBackBtn);
                // The back button, draft and typing indicators start hidden. The controller
                // receives them in bindHeaderViews and can change them later.
                back_btn.setVisibility(View.GONE);
                ImageView user_photo = root.findViewById(R.id.AppBarUserPhoto);
                ImageView user_status = root.findViewById(R.id.AppBarUserStatus);
                ImageView user_draft = root.findViewById(R.id.AppBarUserDraftImg);
                ImageView user_alarm = root.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView user_typing = root.findViewById(R.id.AppBarUserTypingAnimation);
                user_draft.setVisibility(View.GONE);
                user_typing.setVisibility(View.GONE);

                TextView text_user = root.findViewById(R.id.AppBarUserName);
                ViewUtils.applyFont(text_user, this);
                ViewUtils.applyStyle(text_user, AppSettings.getTitleStyle());
                text_user.setTypeface(text_user.getTypeface(), Typeface.BOLD);
                // The controller is the click listener for the name and all three header
                // containers. Its own onClick decides what each tap does.
                text_user.setOnClickListener(elementController);

                TextView text_status = root.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyFont(text_status, this);
                ViewUtils.applyStyle(text_status, AppSettings.getSubtitleStyle());

                int paddingStart5dp = ViewUtils.dpToPx(5f, this);
                int paddingEnd5dp = ViewUtils.dpToPx(5f, this);
                actionBarLayout.setPadding(paddingStart5dp, 0, paddingEnd5dp, 0);

                if (clickContainer != null)
                    clickContainer.setOnClickListener(elementController);
                if (leftContainer != null) {
                    leftContainer.setOnClickListener(elementController);
                    leftContainer.setVisibility(View.GONE);
                }
                if (rightContainer != null) {
                    rightContainer.setOnClickListener(elementController);
                    rightContainer.setVisibility(View.GONE);
                }
                actionBarContainer.addView(root);
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                actionBarContainer.setPadding(paddingStart5dp, 0, 0, 0);

                // setReady(true) comes before refreshAll so the first refresh can draw into the
                // just-bound header views.
                if (elementController != null) {
                    elementController.bindHeaderViews(null, user_photo, user_status, user_draft, user_alarm, user_typing, clickContainer, leftContainer, rightContainer, text_user, text_status);
                    elementController.setReady(true);
                    elementController.refreshAll();
                } else
                    AppLog.reportNull("elementRepresentationController", "element.invalidateActionBarForActivity - init");
            }

            setActionBarCustomized(true);
        }

        // Runs whether or not the header was rebuilt above, so a plain refresh request still
        // updates the controller's views.
        if (elementController != null) {
            elementController.refreshAll();
        } else
            AppLog.reportNull("elementRepresentationController", "element.invalidateActionBarForActivity - invalidate");

        //update layout
        if (actionBarContainer != null) {
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    @Override
    public String getCurrentObjectLink() {
        if (elementController != null)
            return elementController.getScreenName();
        else
            AppLog.reportNull("elementRepresentationController", "element.getCurrentObjectLink");

        return "";
    }

    @Override
    public int getGlobalSearchType() {
        if (elementController != null) {
            if (isMarksFragment())
                return 3;
        } else
            AppLog.reportNull("elementRepresentationController", "element.getGlobalSearchType");

        return super.getGlobalSearchType();
    }

    /**
     * True only when the current fragment is a ForumFragment whose dialog element has an unread
     * count above zero. The controller uses this as one of its tab conditions.
     */
    public boolean hasFragmentItems() {
        boolean res = false;

        if (elementController != null) {
            Fragment f = elementController.getCurrentFragment();
            if ((f != null) && (f instanceof ForumFragment)) {
                ForumFragment mf = (ForumFragment) f;

                Element element = mf.getDialogElement();
                res = ((element != null) && (ElementCounters.countUnread(element, true) > 0));
            }
        }

        return res;
    }

    /**
     * Tests for ForumFragment. The controller uses this as its message condition, and
     * canNavigateMessages and getUnreadCount depend on it.
     */
    public boolean isMessageFragment() {
        if (elementController != null) {
            Fragment f = elementController.getCurrentFragment();
            return (f != null) && (f instanceof ForumFragment);
        } else
            return false;
    }

    @Override
    public String getTitleForElement(AppLog.ElementRef elementRef) {
        String res = null;

        if (elementController != null) {
            Fragment f = elementController.getCurrentFragment();
            if ((f != null) && (f instanceof ForumFragment))
                res = ((ForumFragment) f).getTitleForElement(elementRef);
        }

        return res;
    }

    public boolean isInfoFragment() {
        if (elementController != null) {
            Fragment f = elementController.getCurrentFragment();
            return (f != null) && (f instanceof ElementInfoFragment);
        } else
            return false;
    }

    public boolean isMarksFragment() {
        if (elementController != null) {
            Fragment f = elementController.getCurrentFragment();
            return (f != null) && (f instanceof OtherUserMarksFragment);
        } else
            return false;
    }

    /**
     * Tests for OneElementMessagesFragment and not ForumFragment. This feeds the forum tab
     * condition, canSelectItem and option 10027.
     */
    public boolean isForumFragment() {
        if (elementController != null) {
            Fragment f = elementController.getCurrentFragment();
            return (f != null) && (f instanceof OneElementMessagesFragment);
        } else
            return false;
    }

    public boolean isFilesFragment() {
        if (elementController != null) {
            Fragment f = elementController.getCurrentFragment();
            return (f != null) && (f instanceof OtherUserPublicFilesFragment);
        } else
            return false;
    }

    /**
     * Both ids must be non-negative. Zero counts as valid here, unlike the check on the second
     * reference in setupFromBundle, which needs positive ids.
     */
    public boolean hasValidElement() {
        return (categoryId >= 0) && (elementId >= 0);
    }

    @Override
    public int getUnreadCount() {
        int res = super.getUnreadCount();
        if (isMessageFragment()) {
            if (element != null) {
                HashMap<Element, Integer> cached = ElementCounters.counters;
                if (cached != null) {
                    int currentCounter = AttachmentTypes.valueOrDefault(cached.get(element), 0);
                    if (currentCounter > 0)
                        res--;
                    if (res < 0)
                        res = 0;
                }
            }
        }

        return res;
    }

    public OtherUserMarksFragment getMarksFragment() {
        if (elementController != null) {
            Fragment f = elementController.getCurrentFragment();
            if ((f != null) && (f instanceof OtherUserMarksFragment)) {
                OtherUserMarksFragment mMarksFragment = (OtherUserMarksFragment) f;
                return mMarksFragment;
            }
        }

        return null;
    }

    @Override
    public boolean canNavigateMessages(int elementId, int categoryId) {
        if (!isMessageFragment())
            return true;

        return !((elementId == this.elementId) && (categoryId == this.categoryId));
    }

    /**
     * Maps a localised start action title to a pager index, and gives 0 for null, empty or unknown
     * names. For non-user categories, marks gives 2 and info gives 3, matching the marks and info
     * keys in the tab map.
     */
    public int getStartTabIndex(String sStartFragmentStr) {
        int res = 0;

        if ((sStartFragmentStr == null) || (sStartFragmentStr.length() == 0))
            return res;

        // Category 2 has its own set of titles. Forum gives 1, marks 3 and info 4, while messages
        // and reminders both give 0.
        if (categoryId == 2) {
            if (sStartFragmentStr.equals(StringUtils.getString(this, R.string.action_messages_with_user)))
                res = 0;
            else if (sStartFragmentStr.equals(StringUtils.getString(this, R.string.action_forum_with_user)))
                res = 1;
            else if (sStartFragmentStr.equals(StringUtils.getString(this, R.string.action_marks_with_user)))
                res = 3;
            else if (sStartFragmentStr.equals(StringUtils.getString(this, R.string.action_other_user_info)))
                res = 4;
            else if (sStartFragmentStr.equals(StringUtils.getString(this, R.string.action_reminders_with_user)))
                res = 0;
        } else {
            if (sStartFragmentStr.equals(StringUtils.getString(this, R.string.action_element_forums)))
                res = 0;
            else if (sStartFragmentStr.equals(StringUtils.getString(this, R.string.action_element_marks)))
                res = 2;
            else if (sStartFragmentStr.equals(StringUtils.getString(this, R.string.action_element_info)))
                res = 3;
            else if (sStartFragmentStr.equals(StringUtils.getString(this, R.string.action_element_messages)))
                res = 0;
        }

        return res;
    }

    @Override
    public boolean canNavigateForums(int elementId, int categoryId) {
        if (!isInfoFragment())
            return true;

        return !((elementId == this.elementId) && (categoryId == this.categoryId));
    }

    @Override
    public String getOptionCaption(int featureId) {
        if (elementController != null) {
            String actionTitle = elementController.getActionTitle(featureId);
            if (actionTitle != null)
                return actionTitle;
        } else
            AppLog.reportNull("elementRepresentationController", "element.getOptionCaptionById");

        return super.getOptionCaption(featureId);
    }

    @Override
    public boolean canSelectOption(int elementId, int categoryId, int folderId) {
        if ((elementId != this.elementId) || (categoryId != this.categoryId))
            return true;

        OtherUserMarksFragment mf = getMarksFragment();
        if (mf == null)
            return true;

        return mf.getFolderId() != folderId;
    }

    @Override
    public void goToPreviousPage() {
        if (viewPager != null) {
            int cur = viewPager.getCurrentItem();
            int next = cur - 1;
            if (next < 0)
                next = 0;

            viewPager.setCurrentItem(next, false);
            viewPager.setCurrentItem(cur, false);
            if ((elementController != null) && (next != cur)) {
                elementController.popHistory();
                elementController.popHistory();
            }
        }
    }

    @Override
    public boolean canSelectItem(int elementId) {
        if (!isForumFragment())
            return true;

        return !((elementId == this.elementId) && (this.categoryId == 2));
    }

    /**
     * Same test as isSameElement below: true only when both ids match the ones this activity was
     * opened with.
     */
    public boolean isCurrentElement(int categoryId, int elementId) {
        return (this.categoryId == categoryId) && (this.elementId == elementId);
    }

    @Override
    public void setSwipeEnabled(boolean enabled) {
        if (elementController != null)
            elementController.updateFragmentFlag(enabled);
    }

    public boolean isSameElement(int categoryId, int elementId) {
        return (this.categoryId == categoryId) && (this.elementId == elementId);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if ((event.getAction() == MotionEvent.ACTION_DOWN) ||
                (event.getAction() == MotionEvent.ACTION_UP)) {
            // are we in search mode ?

            if ((elementController != null) && (elementController.isSearchVisible())) {
                Rect easR = elementController.getSearchBarRect();

                // a touch outside the search bar closes it
                if ((easR != null) && !easR.contains((int) event.getRawX(), (int) event.getRawY())) {
                    closeOptions();
                    return true;
                }
            }
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Hidden options are never enabled. Within each chain, a later option is enabled only when
     * every earlier option in that chain is hidden. Example: with 10027 hidden and 10028 visible,
     * 10028 is enabled but 10029 is not.
     */
    public boolean isOptionEnabled(int optionId) {
        if (!isOptionVisible(optionId))
            return false;

        switch (optionId) {
            case 10023:
            case 10027:
            case 10033:
                return true;
            case 10025:
                return !isOptionVisible(10023);
            case 10026:
                return !isOptionVisible(10023) && !isOptionVisible(10025);
            case 10028:
                return !isOptionVisible(10027);
            case 10029:
                return !isOptionVisible(10027) && !isOptionVisible(10028);
            case 10030:
                return !isOptionVisible(10027) && !isOptionVisible(10028) && !isOptionVisible(10029);
            case 10031:
                return !isOptionVisible(10027) && !isOptionVisible(10028) && !isOptionVisible(10029) && !isOptionVisible(10030);
            case 10032:
                return true;
        }

        return false;
    }

    /**
     * Marks an option as having children when any later option in its chain is visible. Example:
     * 10027 counts if any of 10028 to 10031 is visible.
     */
    public boolean isOptionChecked(int optionId) {
        switch (optionId) {
            case 10023:
                return isOptionVisible(10025) || isOptionVisible(10026);
            case 10025:
                return isOptionVisible(10026);
            case 10027:
                return isOptionVisible(10028) || isOptionVisible(10029) || isOptionVisible(10030) || isOptionVisible(10031);
            case 10028:
                return isOptionVisible(10029) || isOptionVisible(10030) || isOptionVisible(10031);
            case 10029:
                return isOptionVisible(10030) || isOptionVisible(10031);
            case 10030:
                return isOptionVisible(10031);
        }

        return false;
    }

    /**
     * Sets the tick for each item. 10024 follows the stored permission flag for this element,
     * 10027 to 10031 each follow one current fragment type, and 10033 is always ticked.
     */
    public boolean isOptionTicked(int optionId) {
        switch (optionId) {
            case 10024:
                return ElementPermissions.isFlagSet(categoryId, elementId);
            case 10027:
                return isForumFragment();
            case 10028:
                return isMessageFragment();
            case 10029:
                return isFilesFragment();
            case 10030:
                return isMarksFragment();
            case 10031:
                return isInfoFragment();
            case 10033:
                return true;
        }

        return false;
    }

    /**
     * Group flag for createOptionMenu. An option counts as grouped when any earlier option of its
     * chain is visible. The chain heads 10023 and 10027, and any id not listed, return false.
     */
    public boolean isOptionVisibleFor(int optionId) {
        switch (optionId) {
            case 10025:
                return isOptionVisible(10023);
            case 10026:
                return isOptionVisible(10025) || isOptionVisible(10023);
            case 10028:
                return isOptionVisible(10027);
            case 10029:
                return isOptionVisible(10028) || isOptionVisible(10027);
            case 10030:
                return isOptionVisible(10029) || isOptionVisible(10028) || isOptionVisible(10027);
            case 10031:
                return isOptionVisible(10030) || isOptionVisible(10029) || isOptionVisible(10028) || isOptionVisible(10027);
        }

        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg))
            return true;

        if (elementController != null)
            return elementController.handleMessage(msg);
        else
            AppLog.reportNull("elementRepresentationController", "element.handleMessage");

        return false;
    }

    @Override
    public boolean isOptionVisible(int featureId) {
        if (elementController != null) {
            boolean res = elementController.isActionEnabled(featureId);
            if (res == false)
                res = super.isOptionVisible(featureId);
            return res;
        } else
            AppLog.reportNull("elementRepresentationController", "element.isOptionVisible");

        return super.isOptionVisible(featureId);
    }

    @Override
    public void createMarksFolder() {
        if (elementController != null) {
            Fragment f = elementController.getCurrentFragment();
            if (f instanceof OtherUserMarksFragment)
                ((OtherUserMarksFragment) f).showCreateFolderDialog();
        }
    }

    public boolean processBackFragment() {
        return processFragmentAction(1);
    }

    /**
     * Action 1 is back and is the only action handled: a current ForumFragment handles it and true
     * is returned. Exceptions are caught and give false.
     */
    public boolean processFragmentAction(int action) {
        try {
            if (elementController != null) {
                Fragment f = elementController.getCurrentFragment();
                if (f == null)
                    return false;

                if (action == 1) {
                    if (f instanceof ForumFragment) {
                        ForumFragment cmpf = (ForumFragment) f;
                        cmpf.handleBack();
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Opens the forums tab by its localised action title, with no arguments and with the
     * first-launch flag false.
     */
    public void switchToForumsTab() {
        if (elementController != null)
            elementController.launchTab(StringUtils.getString(this, R.string.action_element_forums), null, false);
        else
            AppLog.reportNull("elementRepresentationController", "element.switchToForumsTab");
    }

    //results
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 3113 is handled only on RESULT_OK with a positive increment id read from
        // the result. The current marks fragment then changes its filters so that mark can be
        // seen. A result that arrives while another tab is current is dropped.
        if (requestCode == 3113) {
            if (resultCode == RESULT_OK) {
                int increment_id = BundleUtils.getIntExtra(intent, "mark_edit_increment_id_param", -1);
                AppLog.log("MARKINCRID", "onActivityResult id=" + String.valueOf(increment_id));
                if (increment_id > 0) {
                    if (elementController != null) {
                        Fragment f = elementController.getCurrentFragment();
                        if ((f != null) && (f instanceof OtherUserMarksFragment))
                            ((OtherUserMarksFragment) f).changeFiltersForMarkToBeVisible(increment_id);
                    }
                }
            }
        } else if (requestCode == ActivityResultUtils.REQUEST_PICK_FILE) {
            if (elementController != null) {
                Fragment f = elementController.getCurrentFragment();
                if ((f != null) && (f instanceof OtherUserPublicFilesFragment)) {
                    OtherUserPublicFilesFragment fpf = (OtherUserPublicFilesFragment) f;
                    ActivityResultUtils.handleActivityResult(requestCode, resultCode, intent, fpf.presenter);
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        if ((optionsView != null) && (optionsView.getVisibility() == View.VISIBLE)) {
            closeOptions();
            return;
        }

        boolean isRefreshed = (elementController != null) ? elementController.handleBack() : false;
        if (!isRefreshed)
            super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Tab widths are recomputed because the width callback now reports the new screen size.
        if (elementController != null)
            elementController.updateTabsWidth();
        else
            AppLog.reportNull("elementRepresentationController", "element.onConfigurationChanged");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        long ms = AppLog.trace("OEA.create>", 0);

        super.onCreate(savedInstanceState);

        // The layout has to be set before setupFromBundle, because setupFromBundle looks up the
        // pager, tab layout and popup views by id.
        setContentView(R.layout.activity_one_element_pager);

        setupFromBundle(getStartBundle(savedInstanceState));

        ms = AppLog.trace("OEA.create<", ms);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            HashMap<String, String> bundle = new HashMap<>();

            String sElement = BundleUtils.getStringExtra(intent, "bundle_param_element", "");

            AppLog.ElementRef elementRef = Element.parseRef(sElement);
            int categoryID = elementRef.categoryId;
            String sStartFragment = BundleUtils.getStringExtra(intent, "one_element_start_fragment", "");
            // The reminder is always put, even when empty, while the marks search string is added
            // only when non-empty.
            String popupReminder = BundleUtils.getStringExtra(intent, "marks_try_open_reminder", "");
            bundle.put("marks_try_open_reminder", popupReminder);
            String searchMarksString = BundleUtils.getStringExtra(intent, "marks_search_string", "");
            if (searchMarksString.length() > 0)
                bundle.put("marks_search_string", searchMarksString);

            BundleUtils.copyFromIntent(intent, bundle, "bundle_param_element");
            BundleUtils.copyFromIntent(intent, bundle, "marks_folder_id");
            BundleUtils.copyFromIntent(intent, bundle, "forum_msg_ser_id");
            BundleUtils.copyFromIntent(intent, bundle, "forum_msg_num_id");
            BundleUtils.copyFromIntent(intent, bundle, "forum_msg_root_ser_id");
            BundleUtils.copyFromIntent(intent, bundle, "forum_msg_root_num_id");
            BundleUtils.copyFromIntent(intent, bundle, "forums_start_search_string");

            // An intent that arrives before the controller exists is only reported, so its tab
            // request is lost.
            if (elementController != null) {
                if ((sStartFragment != null) && (sStartFragment.length() > 0))
                    elementController.launchTab(sStartFragment, bundle, true);
                else
                    elementController.launchTab(StringUtils.getString(this, R.string.action_element_info), bundle, true);
            } else
                AppLog.reportNull("elementRepresentationController", "element.onNewIntent");
        }
    }

    @Override
    public void onResume() {
        long ms = AppLog.trace("OEA.resume>", 0);

        super.onResume();

        ms = AppLog.trace("OEA.resume<", ms);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        if (elementController != null) {
            Fragment f = elementController.getCurrentFragment();
            if ((f != null) && (f instanceof ForumFragment)) {
                ForumFragment mf = (ForumFragment) f;
                mf.notifyUserInteraction("onUserInteraction");
            }
        }
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return;

        try {
            BundleUtils.putBoolean(savedInstanceState, "one_element_first_launch", false);
            BundleUtils.putString(savedInstanceState, "bundle_param_element", Element.makeRef(categoryId, elementId));

            if (elementController != null)
                elementController.saveState(savedInstanceState, false);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void closeOptions() {
        if (elementController != null) {
            elementController.updateSearch(null, false, null, null);
        }

        super.closeOptions();
    }

    /**
     * Handles only this activity's option ids and passes all others to the base class. The
     * enabled, tick, group and child flags come from the four option methods above, and a tick
     * draws the tick image.
     */
    @Override
    public BaseActivity.MenuEntry createOptionMenu(int featureId) {
        switch (featureId) {
            case 10023:
            case 10024:
            case 10025:
            case 10026:
            case 10027:
            case 10028:
            case 10029:
            case 10030:
            case 10031:
            case 10033:
                boolean eventEnabled = isOptionEnabled(featureId);
                boolean isChecked = isOptionTicked(featureId);
                boolean isGroup = isOptionVisibleFor(featureId);
                boolean childrenEnabled = isOptionChecked(featureId);
                String imgResId = (isChecked) ? "vmg_menu_tick" : null;

                ArrayList<MenuItemParams> menu = null;
                boolean hide_down_arrow = false;
                boolean openActionBarMenu = false;
                // Only 10033 gets a submenu and opens the action bar menu. Its items are 10027,
                // 10028, 10030 and 10031, in that order, with 10029 placed before 10030 when the
                // element may show public files.
                if (featureId == 10033) {
                    boolean isChecked27 = isOptionTicked(10027);
                    boolean isChecked28 = isOptionTicked(10028);
                    boolean isChecked30 = isOptionTicked(10030);
                    boolean isChecked31 = isOptionTicked(10031);

                    String imgResId27 = (isChecked27) ? "vmg_menu_tick" : null;
                    String imgResId28 = (isChecked28) ? "vmg_menu_tick" : null;
                    String imgResId30 = (isChecked30) ? "vmg_menu_tick" : null;
                    String imgResId31 = (isChecked31) ? "vmg_menu_tick" : null;

                    MenuItemParams mRootTab27 = new MenuItemParams(10027, false, false, true, imgResId27, null, false, false);
                    MenuItemParams mRootTab28 = new MenuItemParams(10028, false, true, true, imgResId28, null, false, true);
                    MenuItemParams mRootTab30 = new MenuItemParams(10030, false, true, true, imgResId30, null, false, true);
                    MenuItemParams mRootTab31 = new MenuItemParams(10031, false, true, false, imgResId31, null, false, true);

                    menu = new ArrayList<>();
                    menu.add(mRootTab27);
                    menu.add(mRootTab28);
                    if (BaseActivity.canShowPublicFiles(elementId, categoryId)) {
                        boolean isChecked29 = isOptionTicked(10029);
                        String imgResId29 = (isChecked29) ? "vmg_menu_tick" : null;
                        MenuItemParams mRootTab29 = new MenuItemParams(10029, false, true, true, imgResId29, null, false, true);
                        menu.add(mRootTab29);
                    }
                    menu.add(mRootTab30);
                    menu.add(mRootTab31);
                    openActionBarMenu = true;
                }

                return buildMenuEntry(featureId, eventEnabled, isGroup, childrenEnabled, imgResId, menu, hide_down_arrow, false, openActionBarMenu);
        }

        return super.createOptionMenu(featureId);
    }

    @Override
    public void addOptionIds(ArrayList<Integer> optionIds) {
        if (optionIds == null)
            return;

        optionIds.add(10033);

        optionIds.add(10023);
        optionIds.add(10024);
        optionIds.add(10025);
        optionIds.add(10026);
    }

    @Override
    public Element getSelectedObject() {
        return null;
    }

    @Override
    public Element getDefaultSearchElement() {
        return element;
    }

    @Override
    public String getLogTag() {
        return String.format("OneElementActivity>%s",
                (elementController != null) ? BaseFragment.describeFragment(elementController.getCurrentFragment()) : "???");
    }

    @Override
    public boolean processOptionClick(int featureId) {
        boolean hasActivityProcessing = false;

        if (elementController != null)
            hasActivityProcessing = elementController.onActionClick(featureId);
        else
            AppLog.reportNull("elementRepresentationController", "element.processOptionClick");

        if (!hasActivityProcessing)
            hasActivityProcessing = super.processOptionClick(featureId);


        return hasActivityProcessing;
    }


}
