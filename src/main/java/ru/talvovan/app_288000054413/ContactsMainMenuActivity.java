/*
 * Builds the main screen as a ViewPager2 of tabs. Each tab is a string id with a title resource,
 * kept in two parallel lists that addTab fills in onCreate before the adapter is attached. The
 * adapter turns a position's id into a fragment through createTabFragment, and the tab strip reads
 * titles by the same position. The first page comes from an intent extra or the stored start page.
 * Each page change rebuilds the options menu so only the shown tab's item group is visible.
 * Selections open a screen from the item-to-activity map or act on the shown fragment.
 */
package ru.talvovan.app_288000054413;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import app.animation.AppLog;
import app.animation.BundleUtils;
import app.animation.ServerConfig;
import app.animation.IniStorage;
import app.element.ui.AppSettings;
import app.talvovan.homepage.AllMarksFragment;
import app.talvovan.homepage.BaseFragment;
import app.talvovan.homepage.ContactListFragment;
import app.talvovan.homepage.ForumFragment;
import app.talvovan.homepage.MessagesFragment;
import fragments.BrandHomepageFragment;
import model.Element;
import model.ElementFactory;

/**
 * The launcher: tabs of contacts, bookmarks, services and the brand homepage. The extra
 * "start_tab_activity" picks the first tab (see resolveStartTab).
 */
public class ContactsMainMenuActivity extends BaseActivity {
    public static final String TAB_MESSAGES = "main:messages";
    public static final String TAB_FORUMS = "main:forums";

    /**
     * These are tab ids by pager position, and tabTitles holds the matching title at the same
     * index. Both lists change only together, through addTab.
     */
    private final List<String> tabIds = new ArrayList<>();
    private final List<Integer> tabTitles = new ArrayList<>();
    /** Launcher menu (R.menu.contacts_main_menu) item -> activity */
    private final SparseArray<Class<? extends Activity>> menuScreens = new SparseArray<>();
    private ViewPager2 pager;

    /**
     * The tab to open on return to messages or forums.
     *
     * @param lastFragmentKey "messages_last_fragment" or "forums_last_fragment"
     * @return the tab id; the contacts tab for other keys
     */
    public static String resolveStartTab(String lastFragmentKey) {
        if ("messages_last_fragment".equals(lastFragmentKey)) {
            return TAB_MESSAGES;
        }
        if ("forums_last_fragment".equals(lastFragmentKey)) {
            return TAB_FORUMS;
        }
        return ContactListFragment.defaultTabId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_main_menu);
        // onOptionsItemSelected looks up the selected item id in this map. A hit starts that
        // activity.
        menuScreens.put(R.id.mainMenuRegisterUser, RegisterUserActivity.class);
        menuScreens.put(R.id.mainMenuRegisterCompany, RegisterCompanyActivity.class);
        menuScreens.put(R.id.mainMenuCreateCommunity, CreateTalvovanCommunityActivity.class);
        menuScreens.put(R.id.mainMenuNotes, NotesActivity.class);
        menuScreens.put(R.id.mainMenuAttentionOn, AttentionOnActivity.class);
        menuScreens.put(R.id.mainMenuEditStartpage, ActivityEditAdminStartpage.class);
        menuScreens.put(R.id.mainMenuSettings, ApplicationSettingsActivity.class);

        // The order of the addTab calls is the tab order. The contacts tab is always position 0,
        // which the start-page check below relies on.
        addTab(ContactListFragment.defaultTabId(), R.string.tab_contacts);
        addTab(TAB_MESSAGES, R.string.action_messages_name);
        addTab(TAB_FORUMS, R.string.tab_forums);
        addTab(AllMarksFragment.getTabKey(), R.string.tab_all_marks);
        addTab(ServicesFragment.getScreenTag(), R.string.tab_services);
        // The homepage tab exists only when the setting is on, so the tab count varies. Tabs are
        // therefore found by id, never by a fixed last index.
        if (AppSettings.isHomePageShown()) {
            addTab(BrandHomepageFragment.getTabId(), R.string.tab_brandhomepage);
        }
        // This is added after the tabs are set up. The map only needs to be complete before the
        // first menu selection.
        menuScreens.put(R.id.action_webdav_public_files, WebDavPublicFilesActivity.class);

        pager = findViewById(R.id.mainMenuPager);
        pager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Fragments are built on demand from the id at this position.
                return createTabFragment(tabIds.get(position));
            }

            @Override
            public int getItemCount() {
                return tabIds.size();
            }
        });
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Forces onPrepareOptionsMenu to run again for the newly shown tab.
                invalidateOptionsMenu();
            }
        });
        TabLayout tabs = findViewById(R.id.mainMenuTabs);
        new TabLayoutMediator(tabs, pager, (tab, position) -> tab.setText(tabTitles.get(position))).attach();

        // An explicit extra wins. Without one, the stored start page is used.
        String startTab = getIntent().getStringExtra("start_tab_activity");
        if (startTab == null) {
            startTab = AppSettings.getStartPage();
        }
        // indexOf returns -1 for an id with no tab, for example the homepage id while that tab is
        // hidden, and 0 for contacts. Both leave the pager on its first page. Example:
        // "main:forums" gives 2, so the pager jumps to forums without animation.
        int start = tabIds.indexOf(startTab);
        if (start > 0) {
            pager.setCurrentItem(start, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contacts_main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /** The shown tab's own items (a group each) show with it; the contacts tab's filter shows its stored state. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each tab-specific group is visible only while its own tab is shown.
        String shown = tabIds.get(pager.getCurrentItem());
        menu.setGroupVisible(R.id.contacts_main_menu_contacts_tab, shown.equals(ContactListFragment.defaultTabId()));
        menu.setGroupVisible(R.id.contacts_main_menu_services_tab, shown.equals(ServicesFragment.getScreenTag()));
        menu.setGroupVisible(R.id.contacts_main_menu_brandhomepage_tab, shown.equals(BrandHomepageFragment.getTabId()));
        // The checkmark is read from storage every time the menu is prepared, so it always matches
        // the stored value.
        menu.findItem(R.id.action_hide_offline).setChecked(
                IniStorage.getBoolean("contact_list_settings", "hide_offline_contacts", false, true));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Web registration is handled before the map lookup because it needs extras that a bare
        // class entry cannot supply.
        if (item.getItemId() == R.id.mainMenuWebRegister) {
            Intent web = new Intent(this, WebRegisterUserActivity.class);
            BundleUtils.putString(web, "web_app_start_url_param", ServerConfig.getWebRegisterUrl());
            BundleUtils.putString(web, "web_app_title_param", "Регистрация");
            BundleUtils.putBoolean(web, "web_app_need_token_param", false);
            startTrackedActivity(this, web, "cmma:menu WebRegisterUserActivity");
            return true;
        }
        Class<? extends Activity> screen = menuScreens.get(item.getItemId());
        if (screen != null) {
            Intent intent = new Intent(this, screen);
            // Only the WebDAV screen gets start extras added.
            if (screen == WebDavPublicFilesActivity.class) intent.putExtras(WebDavSettings.getStartExtras());
            startTrackedActivity(this, intent, "cmma:menu " + screen.getSimpleName());
            return true;
        }
        if (item.getItemId() == R.id.action_add_service) {
            addService();
            return true;
        }
        // This acts only while the homepage tab is shown. On other tabs the item falls through to
        // the default handling.
        if (item.getItemId() == R.id.action_send_own_log && shownTab() instanceof BrandHomepageFragment) {
            return ((BrandHomepageFragment) shownTab()).sendOwnLog();
        }
        return super.onOptionsItemSelected(item);
    }

    /** Back goes to the shown tab first (the homepage's app page steps back in its history). */
    @Override
    public void onBackPressed() {
        // A true result from canNavigateBack ends handling here. Otherwise, including when no
        // fragment is found or it is not a BaseFragment, the default back handling runs.
        if (shownTab() instanceof BaseFragment && ((BaseFragment) shownTab()).canNavigateBack()) {
            return;
        }
        super.onBackPressed();
    }

    /** The fragment of the shown tab (FragmentStateAdapter tags it "f" + its item id, the position) */
    private Fragment shownTab() {
        // Returns null when the fragment for this position has not been created yet. Callers test
        // with instanceof, which is false for null.
        return getSupportFragmentManager().findFragmentByTag("f" + pager.getCurrentItem());
    }

    private void addTab(String id, int title) {
        tabIds.add(id);
        tabTitles.add(title);
    }

    /**
     * Any id not matched below, including the contacts id, gets a contact list for that id.
     */
    private Fragment createTabFragment(String id) {
        if (id.equals(AllMarksFragment.getTabKey())) {
            // The reminders flag is true only when the launching intent carries the exact string
            // "true".
            return AllMarksFragment.newInstance(id,
                    "true".equals(getIntent().getStringExtra("NEED_TO_SHOW_ACTIVE_REMINDERS")));
        }
        if (id.equals(TAB_MESSAGES)) {
            return new MessagesFragment();
        }
        if (id.equals(ServicesFragment.getScreenTag())) {
            return ServicesFragment.newInstance(id);
        }
        if (id.equals(TAB_FORUMS)) {
            // With no element in the arguments the feed shows the user's channels
            return new ForumFragment();
        }
        if (id.equals(BrandHomepageFragment.getTabId())) {
            return BrandHomepageFragment.newInstance(id);
        }
        return ContactListFragment.newInstance(id);
    }

    public void logTabEvent(String tabName, String event) {
        AppLog.event("MainMenu", tabName + ">" + event);
    }

    /**
     * Identical to logTabEvent, so both write under the MainMenu tag. trackScreen uses a separate
     * tag.
     */
    public void logEvent(String tabName, String event) {
        logTabEvent(tabName, event);
    }

    public void trackScreen(String tabName, String event) {
        AppLog.event("MainMenuScreen", tabName + ">" + event);
    }

    public void openUserInfo(int userId, boolean tracked) {
        // When tracked is false, the event is still logged but with an empty tab name. The same
        // holds for the open methods below.
        logTabEvent(tracked ? "main" : "", "openUserInfo " + userId);
        openElement(this, userId, Element.TYPE_USER);
    }

    public void openMessages(int userId, boolean tracked) {
        logTabEvent(tracked ? "main" : "", "openMessages " + userId);
        openMessages(this, userId);
    }

    public void openUserForum(int userId, int unreadCount, boolean tracked) {
        logTabEvent(tracked ? "main" : "", "openUserForum " + userId + " unread=" + unreadCount);
        showUserForum(this, ElementFactory.get(userId, Element.TYPE_USER));
    }

    public void openUserMarks(int userId, boolean tracked) {
        logTabEvent(tracked ? "main" : "", "openUserMarks " + userId);
        openElementMarks(this, userId, Element.TYPE_USER);
    }

    public void addService() {
        startTrackedActivity(this, new Intent(this, AddApplicationActivity.class), "cmma:addService");
    }

    public void addToGroup(boolean tracked, Element group) {
        Intent intent = new Intent(this, UsersCatalogActivity.class);
        intent.putExtra("group_id", group.getId());
        // The group's id goes to the catalog as group_id. When tracked is false, the tracking
        // label is null.
        startTrackedActivity(this, intent, tracked ? "cmma:addToGroup" : null);
    }
}
