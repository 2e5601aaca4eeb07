/*
 * Runs a four-tab global search screen for the search types 0 to 3: elements, messages, forums and
 * marks. The constructor only stores its inputs. attachViews hands over the views, and initTabs
 * then builds one of three tab setups. While usePager is true, as it is initialized, a ViewPager2
 * with a SearchPagerAdapter shows one page per type, with page position equal to type. A stack of
 * earlier positions lets goBack return through visited pages. Otherwise a custom TabBar or a
 * TabHost picks a tab title, and launchFragment shows fragments in the container through fragment
 * transactions. The title for the host is reported through ChangeListener. saveState reads type,
 * query, checkbox and history back from the live fragment.
 */
package app.element.ui;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import app.adapter.SearchPagerAdapter;
import config.FeatureFlags;
import app.talvovan.homepage.BaseFragment;
import app.talvovan.homepage.GlobalSearchFragment;
import model.Element;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;
import tabs.TabIndicatorFactory;
import text.StringUtils;
import app.animation.AppLog;
import app.animation.BundleUtils;
import app.animation.DrawableUtils;
import app.animation.ViewUtils;

/**
 * Controls the global search tabs and the search fragments shown for them.
 */
public class GlobalSearchController implements View.OnClickListener {
    /**
     * The constant is evaluated once, when the class is initialized, from
     * FeatureFlags.isCorporate(). It is used as the title of type 0 in onPageSelected and
     * updateTitleForTab.
     */
    public static final String defaultElementsTitle = FeatureFlags.isCorporate() ? "Сотрудника, отдела, группы, филиала" : "Пользователя, организации, сообщества";

    /**
     * Host callbacks and the activity, all taken from the constructor; changeListener and the two
     * providers may be null and are null-checked before use.
     */
    private BaseActivity activity;
    private WidthProvider widthProvider;
    private ChangeListener changeListener;
    private FragmentManagerProvider fragmentManagerProvider;

    // Special fragment container. Any fragment (created or restored) will be placed into.
    private int containerId;

    /**
     * The views below are given by attachViews and may be null; initTabs checks the ones each mode
     * needs before touching them.
     */
    private TabHost tabHost;
    private TabBar tabsController;
    /**
     * Picks the TabBar over the TabHost when the pager is off; invalidateTabsWidth and
     * updateTitleForTab branch on the same flag.
     */
    private boolean useCustomTabs = true;
    private LinearLayout tabsContainer = null;
    private HorizontalScrollView tabsScroll = null;
    private TabLayout tabLayout = null;

    /**
     * The start type, 0 to 3. It decides which page gets initialSearch, which page is selected
     * first and what goes on the history stack. restoreState calls length() on initialSearch and
     * initialCheckbox, so both must be non-null.
     */
    private int initialType;
    private String initialSearch;
    private String initialCheckbox;

    private ViewPager2 viewPager = null;
    /**
     * Set just before a programmatic TabHost switch. The listener's next call then only clears it
     * instead of launching the fragment a second time.
     */
    private boolean ignoreTabChange = false;
    public Element defaultElement;
    /**
     * Text form of the page history from a previous saveState; StringUtils.parseIntStack turns it
     * back into a stack in initTabs.
     */
    public String savedHistory;

    /**
     * Returned by getTitle; onPageSelected and updateTitleForTab replace it as the shown type
     * changes.
     */
    private String searchTitle = defaultElementsTitle;
    /**
     * Titles of the tabs added in TabBar or TabHost mode, in type order; findTabTag matches
     * against it.
     */
    private ArrayList<String> tabTags = new ArrayList<>();

    /**
     * Filled lazily by ensureFragmentManager; stays null while no provider is available or the
     * provider returns null.
     */
    FragmentManager fragmentManager = null;

    private boolean usePager = true;
    private SearchPagerAdapter pagerAdapter;
    /**
     * Positions visited before the current page, most recent on top; restored in initTabs and
     * written back by saveState.
     */
    private Stack<Integer> pageHistory;
    /**
     * -1 until restoreState or the first page selection sets it; the page callback pushes this
     * value as the previous page.
     */
    private int currentPage = -1;
    /**
     * While true, every page selection pushes the page being left. goBack sets it false so its own
     * navigation is not recorded; the next selection callback sets it true again instead of
     * pushing. Example: on page 0 the user moves to 2, and 0 is pushed. goBack pops 0 and selects
     * it, and nothing is pushed.
     */
    private boolean skipHistoryPush;

    /**
     * Told through notifyChanged whenever the title may have changed.
     */
    public interface ChangeListener {
        void onChanged();
    }

    /**
     * Asked for the manager by ensureFragmentManager until it returns non-null; the result is
     * cached from then on.
     */
    public interface FragmentManagerProvider {
        FragmentManager get();
    }

    /**
     * Gives the width that invalidateTabsWidth spreads over the tabs; without it the activity's
     * screen width is used.
     */
    public interface WidthProvider {
        int getWidth();
    }

    /**
     * Builds no views; attachViews must be called afterwards to create tabs and select the start
     * type.
     */
    public GlobalSearchController(BaseActivity activity, WidthProvider widthProvider,
                                  ChangeListener changeListener,
                                  FragmentManagerProvider fragmentManagerProvider,
                                  int containerId,
                                  int aType, String aSearch,
                                  String aCheckbox, Element defaultElement, String savedHistory) {
        this.activity = activity;
        this.widthProvider = widthProvider;
        this.changeListener = changeListener;
        this.fragmentManagerProvider = fragmentManagerProvider;
        this.containerId = containerId;
        this.initialType = aType;
        this.initialSearch = aSearch;
        this.initialCheckbox = aCheckbox;
        this.defaultElement = defaultElement;
        this.savedHistory = savedHistory;
    }

    /**
     * Only one mode is built, chosen by usePager first and useCustomTabs second; the modes do not
     * mix.
     */
    private void initTabs() {
        if (usePager) {
            if (viewPager != null && tabLayout != null) {
                // Formats the default element as type, colon, id. For example type 2 and id 15
                // give "2:15"; the string is empty when there is no default element.
                String defElementString =
                        defaultElement != null
                                ? String.format("%d%s%d", defaultElement.getType(), ':', defaultElement.getId())
                                : "";

                // queryForTab gives initialSearch only to the wrapper whose index equals
                // initialType; initialCheckbox goes only to the elements wrapper.
                SearchPagerAdapter.SearchWrapper elementsSearch = new SearchPagerAdapter.SearchWrapper(queryForTab(0, initialSearch), initialCheckbox, defElementString, "elements_search");
                SearchPagerAdapter.SearchWrapper messagesSearch = new SearchPagerAdapter.SearchWrapper(queryForTab(1, initialSearch), "", defElementString, "messages_search");
                SearchPagerAdapter.SearchWrapper forumsSearch = new SearchPagerAdapter.SearchWrapper(queryForTab(2, initialSearch), "", defElementString, "forums_search");
                SearchPagerAdapter.SearchWrapper marksSearch = new SearchPagerAdapter.SearchWrapper(queryForTab(3, initialSearch), "", defElementString, "marks_search");

                ArrayList<SearchPagerAdapter.SearchWrapper> searchWrappers = new ArrayList<>();
                searchWrappers.add(elementsSearch);
                searchWrappers.add(messagesSearch);
                searchWrappers.add(forumsSearch);
                searchWrappers.add(marksSearch);

                // The order of titles and wrappers must stay 0 to 3. launchFragment,
                // onPageSelected and getCurrentType all treat page position as the search type.
                ArrayList<String> tabTitles = new ArrayList<>(Arrays.asList("elements_search", "messages_search", "forums_search", "marks_search"));
                pagerAdapter = new SearchPagerAdapter(activity.getSupportFragmentManager(), activity.getLifecycle(), activity,
                        tabTitles, searchWrappers);
                viewPager.setAdapter(pagerAdapter);
                // A limit of size minus one keeps every page alive, so findFragment can reach all
                // four for launchFragment and saveState. The guard avoids passing 0, which
                // ViewPager2 does not accept.
                if (searchWrappers.size() > 1) {
                    viewPager.setOffscreenPageLimit(searchWrappers.size() - 1);
                }

                TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                        // tab titles are assigned after the pager is set up
                    }
                });
                // attach creates one tab per adapter item; their texts are filled by the loop at
                // the end of this branch.
                mediator.attach();

                // initialType is pushed unless it is already on top. Example: a restored stack [0,
                // 2] with initialType 2 has lastIndexOf 1, which equals size minus one, so nothing
                // is pushed. With initialType 1 it becomes [0, 2, 1]. An empty or unparsable
                // history starts as a fresh stack holding only initialType.
                pageHistory = StringUtils.parseIntStack(savedHistory);
                boolean pushInitialType = true;
                if (pageHistory == null || pageHistory.size() == 0) {
                    pageHistory = new Stack<>();
                } else if (pageHistory.lastIndexOf(initialType) != pageHistory.size() - 1) {
                    // The initial type is not on top of the history yet
                } else {
                    pushInitialType = false;
                }
                if (pushInitialType) {
                    pageHistory.push(initialType);
                }

                viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        // Records the page being left before currentPage moves on, so goBack can
                        // return to it; see skipHistoryPush.
                        if (skipHistoryPush) {
                            pageHistory.push(currentPage);
                        } else {
                            skipHistoryPush = true;
                        }
                        currentPage = position;
                        // Qualified with the outer class because this anonymous callback has its
                        // own onPageSelected; the outer one updates the title and notifies the
                        // listener.
                        GlobalSearchController.this.onPageSelected(position);
                    }
                });
                // Turned on after registration, so later page changes are recorded in the history.
                skipHistoryPush = true;

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();


                tabLayout.setLayoutParams(layoutParams);
                // Runs after mediator.attach, because the mediator creates the tabs that are
                // labelled here with the adapter's page titles.
                for (int i = 0; i<tabLayout.getTabCount(); i++) {
                    tabLayout.getTabAt(i).setText(pagerAdapter.getPageTitle(i));
                }
            }
        } else if (useCustomTabs) {
            // Custom TabBar mode: the tab strip and its scroll view are shown, and tabs are built
            // through TabIndicatorFactory.
            if (tabsContainer != null) {
                tabsContainer.setVisibility(View.VISIBLE);
            }
            if (tabsScroll != null) {
                tabsScroll.setVisibility(View.VISIBLE);
            }

            tabsController = new TabBar();
            int colorBack = DrawableUtils.getColor(activity, R.color.colorSearchPanel);
            int colorIndicator = DrawableUtils.getColor(activity, R.color.colorPrimary);
            tabsController.init("search_tabs", activity, tabsContainer, tabsScroll, 1, colorBack, colorIndicator);

            // A tab view's tag is its title. A click launches the fragment for that title; a
            // missing view or tag is ignored.
            View.OnClickListener tclk = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) {
                        return;
                    }
                    String tag = (String)v.getTag();
                    if (tag == null) {
                        return;
                    }
                    launchFragment(tag, 0, null, false);
                }
            };

            // Builds an icon-only indicator. The title is compared with the four search strings to
            // choose the icon name, and any other title gets an empty name suffix. It returns null
            // when the title is null or the activity is no longer active.
            TabIndicatorFactory ti = new TabIndicatorFactory() {
                @Override
                public LinearLayout createIndicator(String aTitle, boolean aActive) {
                    if (aTitle == null) {
                        return null;
                    }
                    BaseActivity la = activity;
                    if (!BaseActivity.isActive(la)) {
                        return null;
                    }
                    final String connstr = "@drawable;vmg_empty;" + StringUtils.orDefault(aTitle.equals(StringUtils.getString(la, R.string.action_global_search_elements)) ? "vmg_search_contacts" :
                            (aTitle.equals(StringUtils.getString(la, R.string.action_global_search_messages)) ? "vmg_search_messages" : (aTitle.equals(StringUtils.getString(la, R.string.action_global_search_forums)) ? "vmg_search_forums" :
                            (aTitle.equals(StringUtils.getString(la, R.string.action_global_search_marks)) ? "vmg_search_marks" : null))), "");
                    Drawable drawable = DrawableUtils.loadDrawable(connstr);
                    // newDrawable().mutate() gives this tab its own drawable state, so state
                    // changes on one tab icon do not reach other users of the same loaded
                    // drawable.
                    drawable = drawable.getConstantState().newDrawable().mutate();

                    LayoutInflater li = BaseActivity.inflaterOf(la);
                    View root = li.inflate(R.layout.custom_tab_indicator, null, false);

                    TextView tabtv = (TextView) root.findViewById(R.id.tabIndicatorText);
                    tabtv.setVisibility(View.GONE);

                    ImageView tabiv = (ImageView) root.findViewById(R.id.tabIndicatorImg);
                    ViewUtils.setSize(tabiv, DrawableUtils.getIconSize().width, DrawableUtils.getIconSize().height);
                    tabiv.setScaleType(ImageView.ScaleType.FIT_XY);

                    tabiv.setImageDrawable(drawable);

                    LinearLayout ret = new LinearLayout(la);
                    ret.addView(root);
                    return ret;
                }
            };
            // If the activity is inactive here, the TabBar has been set up but holds no tabs, and
            // tabTags stays empty.
            BaseActivity la = activity;
            if (!BaseActivity.isActive(la)) {
                return;
            }
            // Each title is both the tab tag and a tabTags entry; added in type order 0 to 3 so
            // list index matches type.
            String e = StringUtils.getString(la, R.string.action_global_search_elements);
            tabsController.addTab(e, tclk, ti);
            tabTags.add(e);
            String m = StringUtils.getString(la, R.string.action_global_search_messages);
            tabsController.addTab(m, tclk, ti);
            tabTags.add(m);
            String f = StringUtils.getString(la, R.string.action_global_search_forums);
            tabsController.addTab(f, tclk, ti);
            tabTags.add(f);
            String p = StringUtils.getString(la, R.string.action_global_search_marks);
            tabsController.addTab(p, tclk, ti);
            tabTags.add(p);

            // Lays out only after all four tabs exist, then marks the first tab as selected.
            tabsController.layoutTabs();
            tabsController.selectTab(0);
        } else {
            // TabHost mode: the custom tab strip is hidden so only the TabHost widget shows.
            if (tabsContainer != null) {
                tabsContainer.setVisibility(View.GONE);
            }
            if (tabsScroll != null) {
                tabsScroll.setVisibility(View.GONE);
            }

            if (tabHost != null) {
                // TabHost requires setup() before tabs are added when it is not hosted by a
                // TabActivity.
                tabHost.setup();
                tabHost.getTabWidget().setDividerDrawable(R.drawable.search_tab_background);

                addTab(R.string.action_global_search_elements, "@drawable;vmg_empty;" + "vmg_search_contacts");
                addTab(R.string.action_global_search_messages, "@drawable;vmg_empty;" + "vmg_search_messages");
                addTab(R.string.action_global_search_forums, "@drawable;vmg_empty;" + "vmg_search_forums");
                addTab(R.string.action_global_search_marks, "@drawable;vmg_empty;" + "vmg_search_marks");

                // Widths are recomputed once all four tabs exist, since the split depends on the
                // tab count.
                invalidateTabsWidth();

                tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String aTag) {
                        // A user switch launches the fragment for the tag. A switch made by
                        // updateTitleForTab only clears the ignore flag.
                        if (!ignoreTabChange) {
                            launchFragment(aTag, 0, null, false);
                        } else {
                            ignoreTabChange = false;
                        }
                    }});
            } else {
                AppLog.w("GSA", "GlobalSearchActivity.initTabs !!! no tab host !!!");
            }
        }
    }

    /**
     * In TabHost mode the tabs are sized as layout weights that fill the available width. Example,
     * screen 1000 and natural widths 100, 150, 200, 150 (total 600): the equal share 250 is not
     * below the widest tab 200, so each tab gets 250. The leftover is 0 plus 3, so the first three
     * tabs get 1 extra, giving 251, 251, 251, 250. When the total already equals the screen width,
     * or is 0, the natural widths are used unchanged.
     */
    private void invalidateTabsWidth() {
        AppLog.debug("GSRC", ">tabs:gsearch");
        if (useCustomTabs) {
            if (tabsController != null) {
                tabsController.layoutTabs();
            } else {
                AppLog.w("GSRC", "globalsearch invalidateTabsWidth !!! no tabsController !!!");
            }
        } else {
            if (tabHost != null) {
                int tc = tabHost.getTabWidget().getTabCount();
                ArrayList<Integer> ws = new ArrayList<>();
                int totalw = 0;
                int maxw = 0;
                int maxh = 0;
                // Collects each child's natural width and tracks the widest and tallest; a missing
                // child counts as width 0.
                for (int i = 0; i < tc; i++) {
                    View v = tabHost.getTabWidget().getChildAt(i);
                    int vw = 0;
                    if (v != null) {
                        LinearLayout.LayoutParams op = (LinearLayout.LayoutParams) v.getLayoutParams();
                        v.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        vw = v.getMeasuredWidth();
                        int vh = v.getMeasuredHeight();
                        if (vw > maxw) {
                            maxw = vw;
                        }
                        if (vh > maxh) {
                            maxh = vh;
                        }

                        totalw += vw;
                    }
                    AppLog.debug("GSRC", String.format(">tabs:gsearch %d need %d", i, vw));
                    ws.add(vw);
                }

                // Every tab gets the height of the tallest one plus 10 dp.
                int tabh = maxh + ViewUtils.dpToPx(10, activity);

                int sw = getScreenWidth();
                AppLog.debug("GSRC", String.format(">tabs:gsearch max -> %d", maxw));
                AppLog.debug("GSRC", String.format(">tabs:gsearch screen - %d", sw));
                AppLog.debug("GSRC", String.format(">tabs:gsearch total - %d", totalw));
                if (sw != totalw && totalw > 0) {
                    float avwidth = (float)sw / (float)tc;
                    AppLog.debug("GSRC", String.format(">tabs:gsearch avwidth -> %d", (int) avwidth));
                    // When the equal share is narrower than the widest tab, widths are scaled to
                    // the natural ones instead. Example, screen 600 and natural widths 100, 200,
                    // 250, 150 (total 700): they scale to 85, 171, 214, 128, which sum to 598.
                    boolean growup = avwidth < maxw;
                    int totalresw = 0;
                    for (int i = 0; i < tc; i++) {
                        int need = ws.get(i);
                        int cmp = growup ? (int) (((float) (need) * (float) sw) / (float) totalw) : (int) avwidth;
                        totalresw += cmp;
                        ws.set(i, cmp);
                    }
                    // The int truncation above loses pixels, and tc minus one is added on top of
                    // what is left. In the second example left is 600 minus 598 plus 3, which is
                    // 5.
                    int left = sw - totalresw + (tc - 1);
                    if (left > 0) {
                        // The leftover is split evenly and the remainder goes one pixel at a time
                        // to the first tabs. With left 5 and 4 tabs, each gets 1 and the first
                        // gets 1 more, giving 87, 172, 215, 129.
                        int sperone = (int)((float)left / (float)tc);
                        int l = left - sperone * tc;
                        AppLog.debug("GSRC", String.format(">tabs:gsearch left sp=%d one=%d l=%d", left, sperone, l));
                        for (int i = 0; i < tc; i++) {
                            int cmp = ws.get(i) + sperone;
                            if (l > 0) {
                                cmp++;
                                l--;
                            }
                            AppLog.debug("GSRC", String.format(">tabs:gsearch %d w -> %d", i, cmp));
                            ws.set(i, cmp);
                        }
                    }
                }
                int ws_sum = 0;
                for (int i = 0; i < tc; i++) {
                    View v = tabHost.getTabWidget().getChildAt(i);
                    if (v != null) {
                        LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) v.getLayoutParams();

                        int tw = ws.get(i);
                        // The computed widths become weights, and weightSum is set to their total,
                        // so each tab takes its width divided by the sum of the whole row.
                        lparams.weight = tw;
                        ws_sum += tw;
                        AppLog.debug("GSRC", String.format(">tabs:gsearch %d w f -> %d", i, tw));
                        lparams.height = tabh;
                        v.setLayoutParams(lparams);
                    }
                }
                tabHost.getTabWidget().setWeightSum(ws_sum);
            } else {
                AppLog.w("GSRC", "GlobalSearchActivity.invalidateTabsWidth !!! no tab host !!!");
            }
        }
    }

    /**
     * Adds one TabHost tab tagged with the resource string and showing only an icon. The tag is
     * also appended to tabTags. Does nothing when the activity is inactive or there is no TabHost.
     */
    private void addTab(int res, String imgconnstr) {
        BaseActivity la = activity;
        if (!BaseActivity.isActive(la)) {
            return;
        }
        if (tabHost != null) {
            String tag = la.getString(res);
            TabHost.TabSpec tspec = tabHost.newTabSpec(tag);

            Drawable drawable = DrawableUtils.loadDrawable(imgconnstr);
            // clone State
            drawable = drawable.getConstantState().newDrawable().mutate();

            LayoutInflater li = BaseActivity.inflaterOf(la);
            View root = li.inflate(R.layout.custom_tab_indicator, tabHost.getTabWidget(), false);

            TextView tabtv = (TextView) root.findViewById(R.id.tabIndicatorText);
            tabtv.setVisibility(View.GONE);

            ImageView tabiv = (ImageView) root.findViewById(R.id.tabIndicatorImg);
            ViewUtils.setSize(tabiv, DrawableUtils.getIconSize().width, DrawableUtils.getIconSize().height);
            tabiv.setScaleType(ImageView.ScaleType.FIT_XY);

            tabiv.setImageDrawable(drawable);

            tspec.setIndicator(root);
            tspec.setContent(android.R.id.tabcontent);
            tabHost.addTab(tspec);
            tabTags.add(tag);

            // The tab just added is the last child of the widget, so its index is the new count
            // minus one.
            int ti = tabHost.getTabWidget().getTabCount() - 1;
            tabHost.getTabWidget().getChildAt(ti).setBackgroundResource(R.drawable.search_tab_background);
        } else {
            AppLog.w("GSA", "GlobalSearchActivity.addTab !!! no tab host !!!");
        }
    }

    /**
     * In pager mode the adapter's fragment for the current page is returned. Any exception,
     * including a failed cast to GlobalSearchFragment, gives null. Without a pager or adapter, the
     * lookup falls to the fragment in containerId.
     */
    private Fragment currentFragment() {
        Fragment ret = null;
        if (usePager) {
            if (viewPager != null && pagerAdapter != null) {
                try {
                    return (GlobalSearchFragment) pagerAdapter.findFragment(viewPager.getCurrentItem());
                } catch (Exception e) {
                    return ret;
                }
            }
        }
        // Without a ready pager the fragment is looked up in the container
        ensureFragmentManager();
        if (fragmentManager != null) {
            ret = fragmentManager.findFragmentById(containerId);
        }
        return ret;
    }

    /**
     * Types outside 0 to 3 fall back to the elements tag.
     */
    public static String typeToTag(int aType) {
        String tag = "";
        switch (aType) {
            case 0:
                tag = "elements_search";
                break;
            case 1:
                tag = "messages_search";
                break;
            case 2:
                tag = "forums_search";
                break;
            case 3:
                tag = "marks_search";
                break;
            default:
                tag = "elements_search";
                break;
        }
        return tag;
    }

    /**
     * Inverse of typeToTag for types 0 to 3; "services_search" gives -10, and null or any other
     * tag gives -1.
     */
    public static int tagToType(String aTag) {
        int type = -1;
        if (aTag != null) {
            switch (aTag) {
                case "services_search":{
                    type = -10;
                    break;
                }
                case "elements_search":{
                    type = 0;
                    break;
                }
                case "messages_search":{
                    type = 1;
                    break;
                }
                case "forums_search":{
                    type = 2;
                    break;
                }
                case "marks_search":{
                    type = 3;
                    break;
                }
            }
        }
        return type;
    }

    /**
     * Example: with initialType 1 and search "abc", tab 1 gets "abc" and tabs 0, 2 and 3 get "".
     */
    private String queryForTab(int forType, String initialSearch) {
        String ret = "";
        // Только для заданного при старте таба, остальные пусть будут пустыми
        if (forType == initialType) {
            ret = initialSearch;
        }
        return ret;
    }

    /**
     * Returns the matching entry, equal to aTitle, or "" when aTitle is null, empty or not a known
     * tab title.
     */
    private String findTabTag(String aTitle) {
        if (aTitle != null && aTitle.length() > 0) {
            for (int i = 0; i < tabTags.size(); i++) {
                String tag = tabTags.get(i);
                if (aTitle.equals(tag)) {
                    return tag;
                }
            }
        }
        return "";
    }

    /**
     * initTabs must run first so the pager and adapter exist before a page is selected. st_args
     * reaches a fragment only through the launchFragment call on the non-pager path.
     */
    private void restoreState() {
        initTabs();

        HashMap<String, String> st_args = new HashMap<>();
        if (initialSearch.length() > 0) {
            st_args.put("search_fragment_search_string", initialSearch);
        }
        if (initialCheckbox.length() > 0) {
            st_args.put("search_fragment_checkbox_string", initialCheckbox);
        }
        if (usePager) {
            // currentPage is set before switching, so the page callback has the start type to
            // record as the previous page.
            currentPage = initialType;
            viewPager.setCurrentItem(initialType, true);
        } else {
            launchFragment(getTabTitle(initialType), 0, st_args, true);
        }
    }

    /**
     * Stores the views exactly as given, nulls included, and builds the tabs and first selection
     * right away.
     */
    public void attachViews(TabHost aTabHost, LinearLayout aTabsContainer, HorizontalScrollView aTabsScroll, TabLayout aTabLayout, ViewPager2 aViewPager) {
        tabHost = aTabHost;
        tabsContainer = aTabsContainer;
        tabsScroll = aTabsScroll;
        tabLayout = aTabLayout;
        viewPager = aViewPager;
        restoreState();
    }

    /**
     * Positions outside 0 to 3 keep the previous title; the listener is notified in every case.
     */
    public void onPageSelected(int i) {
        switch (i) {
            case 0: searchTitle = defaultElementsTitle; break;
            case 1: searchTitle = "В переписках"; break;
            case 2: searchTitle = "В каналах"; break;
            case 3: searchTitle = "В пометках"; break;
        }
        notifyChanged();
    }

    /**
     * Sets the title from a tab title. In pager mode it only does that and returns, without
     * changing page or notifying, and aTitle must be non-null there. In the other modes it first
     * moves the selected tab to the one named, if it differs. That part needs tabHost even in
     * TabBar mode.
     */
    public void updateTitleForTab(String aTitle) {
        if (usePager) {
            if (aTitle.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
                searchTitle = defaultElementsTitle;
            } else if (aTitle.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) {
                searchTitle = "В переписках";
            } else if (aTitle.equals(StringUtils.getString(activity, R.string.action_global_search_forums))) {
                searchTitle = "В каналах";
            } else if (aTitle.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) {
                searchTitle = "В пометках";
            }
            return;
        }
        if (tabHost != null) {
            String currentTabTag = useCustomTabs ? tabsController.getSelectedTag() : tabHost.getCurrentTabTag();
            currentTabTag = StringUtils.orDefault(currentTabTag, "");

            // An empty current tag makes every non-null title start with it, so in that case no
            // tab is reselected.
            if (aTitle != null && aTitle.startsWith(currentTabTag)) {
                // Выбранная вкладка уже изменена
            } else {
                String tag = findTabTag(aTitle);
                if (tag.length() > 0) {
                    if (useCustomTabs) {
                        if (tabsController != null) {
                            tabsController.selectTabByTag(tag);
                        }
                    } else {
                        // Set before the programmatic switch so the TabHost listener does not
                        // launch the fragment again.
                        ignoreTabChange = true;
                        tabHost.setCurrentTabByTag(tag);
                    }
                }
            }

            // Same title mapping as the pager branch; a title matching none of the four strings
            // leaves searchTitle unchanged.
            if (aTitle.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
                searchTitle = defaultElementsTitle;
            } else if (aTitle.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) {
                searchTitle = "В переписках";
            } else if (aTitle.equals(StringUtils.getString(activity, R.string.action_global_search_forums))) {
                searchTitle = "В каналах";
            } else if (aTitle.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) {
                searchTitle = "В пометках";
            }
        } else {
            AppLog.w("GSA", String.format("GlobalSearchActivity.invalidateTabByFragment name=%s !!! no tab host !!!", StringUtils.orDefault(aTitle, "(null)")));
        }
    }

    // aTabsFragmentName means it is tab from control.
    synchronized public void launchFragment(String aTabsFragmentName, int aFlags, HashMap<String, String> aArgs, boolean aReplace) {
        // Maps the tab title to a type, 0 to 3; any other name leaves -1. In pager mode -1 makes
        // the call do nothing, and in the other modes it only affects whether a new fragment is
        // created.
        int type = -1;
        if (aTabsFragmentName.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
            type = 0;
        } else if (aTabsFragmentName.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) {
            type = 1;
        } else if (aTabsFragmentName.equals(StringUtils.getString(activity, R.string.action_global_search_forums))) {
            type = 2;
        } else if (aTabsFragmentName.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) {
            type = 3;
        }

        // Builds the bundle from type, default element and extra string args. It hands the bundle
        // to the page fragment, found or created, as its saved state, then jumps to the page
        // without animation. If the page actually changes, the page callback also records history
        // and notifies the listener.
        if (usePager) {
            if (viewPager != null && pagerAdapter != null && type >= 0) {
                Bundle args = new Bundle();
                BundleUtils.putInt(args, "search_fragment_type", type);
                if (defaultElement != null) {
                    BundleUtils.putString(args, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", String.format("%d%s%d", defaultElement.getType(), ':', defaultElement.getId()));
                }
                if (aArgs != null) {
                    for (Map.Entry<String, String> entry : aArgs.entrySet()) {
                        BundleUtils.putString(args, entry.getKey(), entry.getValue());
                    }
                }
                BaseFragment frag = (BaseFragment) pagerAdapter.findFragment(type);
                if (frag == null) {
                    frag = (BaseFragment) pagerAdapter.createFragment(type);
                }
                if (frag != null) {
                    frag.setSavedState(args);
                }

                viewPager.setCurrentItem(type, false);
                updateTitleForTab(aTabsFragmentName);
            }
        } else {
            // Non-pager mode: the container's current fragment is hidden and the target one is
            // added or shown, as one back-stack transaction. executePendingTransactions runs it at
            // once, so a container lookup right after the call sees the new fragment. Any
            // exception is logged and not rethrown.
            try {
                ensureFragmentManager();
                Fragment oldf = fragmentManager.findFragmentById(containerId);
                boolean hasold = oldf != null;

                Fragment newfragment = fragmentManager.findFragmentByTag(aTabsFragmentName);
                boolean hasnew = newfragment != null;
                // A fragment is created only for a known type; an unknown name with no existing
                // fragment of that tag does nothing.
                if (!hasnew && (type == 0 || type == 1 || type == 2 || type == 3)) {
                    newfragment = new GlobalSearchFragment();
                }

                // Routes the fragment's text callback to updateTitleForTab and its action callback
                // to notifyChanged, and both run only while the activity is active.
                if (newfragment != null && newfragment instanceof BaseFragment) {
                    ((BaseFragment) newfragment).setTextCallback(new BaseFragment.StringCallback() {
                        @Override
                        public void accept(String name) {
                            BaseActivity a = activity;
                            if (BaseActivity.isActive(a)) {
                                updateTitleForTab(name);
                            }
                        }
                    });
                    ((BaseFragment) newfragment).setActionCallback(new BaseFragment.Action() {
                        @Override
                        public void run() {
                            BaseActivity a = activity;
                            if (BaseActivity.isActive(a)) {
                                notifyChanged();
                            }
                        }
                    });
                }

                if (newfragment != null) {
                    // Prepare arguments
                    Bundle args = new Bundle();
                    BundleUtils.putInt(args, "search_fragment_type", type);
                    if (defaultElement != null) {
                        BundleUtils.putString(args, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", String.format("%d%s%d", defaultElement.getType(), ':', defaultElement.getId()));
                    }
                    if (aArgs != null) {
                        for (Map.Entry<String, String> entry : aArgs.entrySet()) {
                            BundleUtils.putString(args, entry.getKey(), entry.getValue());
                        }
                    }
                    newfragment.setArguments(args);
                }
                if (newfragment != null) {
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    if (hasold) {
                        ft.hide(oldf);
                    }
                    // A fresh fragment is added to the container under the tab name as its tag, so
                    // the next launch with that name finds it by tag and only shows it.
                    if (!hasnew) {
                        ft.add(containerId, newfragment, aTabsFragmentName);
                        ft.setTransition(4097);
                    } else {
                        ft.show(newfragment);
                    }
                    ft.addToBackStack(BaseActivity.backStackName(aTabsFragmentName, aReplace));
                    ft.commit();
                    fragmentManager.executePendingTransactions();
                }
            } catch (Exception e) {
                AppLog.exception(e);
                AppLog.w( "GSA", "launchFragment exception " + e.getMessage());
            }
        }
    }

    /**
     * Does nothing when no listener was given.
     */
    public void notifyChanged() {
        if (changeListener != null) {
            changeListener.onChanged();
        }
    }

    /**
     * java.util.Stack.pop throws EmptyStackException on an empty stack, so callers must know the
     * history holds at least one entry.
     */
    public void popHistory() {
        if (pageHistory != null) {
            pageHistory.pop();
        }
    }

    /**
     * Returns true only when it moved the pager to an earlier page. Entries equal to the current
     * page are popped and skipped. Example: history [0, 2, 2] on page 2 pops 2, then 2, then 0,
     * selects page 0 and returns true. If every entry equals the current page, the stack ends
     * empty, recording is turned back on and false is returned. Outside pager mode it always
     * returns false.
     */
    public boolean goBack() {
        if (!usePager) {
            return false;
        }
        if (pageHistory == null || pageHistory.size() == 0) {
            return false;
        }
        if (viewPager != null) {
            skipHistoryPush = false;
            try {
                Integer pos = pageHistory.pop();
                while (pos != null && pos == viewPager.getCurrentItem() && pageHistory.size() > 0) {
                    pos = pageHistory.pop();
                }
                if (pos != null && pos != viewPager.getCurrentItem()) {
                    viewPager.setCurrentItem(pos, true);
                    return true;
                } else {
                    skipHistoryPush = true;
                    return false;
                }
            } catch (Exception e) {
                // ignored, the page stays as it is
            }
        }
        return false;
    }

    /**
     * Width can change with orientation or size, so the tab widths are recomputed.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        invalidateTabsWidth();
    }

    /**
     * Writes type, query, checkbox state, default element and page history under fixed keys. The
     * first three are read from the current fragment through the getters below; a null bundle is
     * ignored.
     */
    public void saveState(Bundle aState) {
        if (aState == null) {
            return;
        }
        BundleUtils.putInt(aState, "global_search_type", getCurrentType());
        BundleUtils.putString(aState, "global_search_string", getSearchString());
        BundleUtils.putString(aState, "global_checkbox_string", getCheckboxString(initialCheckbox));
        if (defaultElement != null) {
            BundleUtils.putString(aState, "GLOBAL_SEARCH_DEFAULT_ELEMENT", Element.serialize(defaultElement));
        }
        BundleUtils.putString(aState, "GLOBAL_SEARCH_PAGE_HISTORY", StringUtils.stackToString(pageHistory));
    }

    public String getTitle() {
        return searchTitle;
    }

    /**
     * Prefers the host's width, so the tabs can fill a panel narrower than the screen.
     */
    public int getScreenWidth() {
        if (widthProvider != null) {
            return widthProvider.getWidth();
        } else {
            return activity.getScreenSize().x;
        }
    }

    /**
     * Lets the current GlobalSearchFragment apply its checkbox state to the given default; with no
     * such fragment the default comes back as is.
     */
    public String getCheckboxString(String aDefault) {
        Fragment frag = currentFragment();
        if (frag != null && frag instanceof GlobalSearchFragment) {
            return ((GlobalSearchFragment)frag).applyCheckboxState(aDefault);
        }
        return aDefault;
    }

    /**
     * Describes whichever fragment currentFragment finds, which may be null.
     */
    public String getCurrentTag() {
        Fragment frag = currentFragment();
        return BaseFragment.describeFragment(frag);
    }

    /**
     * Gives "" when the current fragment is missing or not a GlobalSearchFragment.
     */
    public String getSearchString() {
        String ret = "";
        Fragment frag = currentFragment();
        if (frag != null && frag instanceof GlobalSearchFragment) {
            ret = ((GlobalSearchFragment)frag).getSearchText();
        }
        return ret;
    }

    /**
     * Pager mode gives the current page, or 0 without a pager. The other modes give the container
     * fragment's searchType, or -1 when the container holds no GlobalSearchFragment.
     */
    public int getCurrentType() {
        int ret = 0;
        if (usePager) {
            if (viewPager != null) {
                ret = viewPager.getCurrentItem();
            }
        } else {
            ret = -1;
            ensureFragmentManager();
            if (fragmentManager != null) {
                Fragment frag = fragmentManager.findFragmentById(containerId);
                if (frag != null && frag instanceof GlobalSearchFragment) {
                    ret = ((GlobalSearchFragment) frag).searchType;
                }
            }
        }
        return ret;
    }

    /**
     * Types outside 0 to 3 get the elements title; for 0 to 3 this is the inverse of the
     * title-to-type mapping at the start of launchFragment.
     */
    public String getTabTitle(int type) {
        int resId = R.string.action_global_search_elements;
        switch (type) {
            case 0: resId = R.string.action_global_search_elements; break;
            case 1: resId = R.string.action_global_search_messages; break;
            case 2: resId = R.string.action_global_search_forums; break;
            case 3: resId = R.string.action_global_search_marks; break;
            default: break;
        }
        return activity.getString(resId);
    }

    /**
     * Clicks on the controller itself have no effect; tab clicks go through the listeners set up
     * in initTabs.
     */
    @Override
    public void onClick(View view) {
    }

    /**
     * The provider is asked again on each call while the cached manager is null; after the first
     * non-null result it is never asked again.
     */
    public FragmentManager ensureFragmentManager() {
        if (fragmentManager == null) {
            if (fragmentManagerProvider != null) {
                fragmentManager = fragmentManagerProvider.get();
            }
        }
        return fragmentManager;
    }
}
