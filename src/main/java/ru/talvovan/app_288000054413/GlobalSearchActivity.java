/*
 * Hosts a search screen whose results sit in a vertically paged ViewPager2 with tabs, and hands
 * almost all search logic to a GlobalSearchController. onCreate reads the search type, query,
 * checkbox string, default element and page history from a bundle. It builds the controller with
 * callbacks for screen width, change notification and a lazily cached FragmentManager, then
 * attaches the tab layout and pager. Every controller change rebuilds the action bar, whose
 * subtitle shows the controller's title. Back handling and saved state go to the controller first;
 * before onCreate assigns it, every user checks it for null.
 */
package ru.talvovan.app_288000054413;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.animation.AppLog;
import model.Element;
import model.ElementFactory;
import app.element.ui.AppSettings;
import app.element.ui.GlobalSearchController;
import app.animation.AnalyticsNames;
import app.animation.BundleUtils;
import app.animation.DrawableUtils;
import app.animation.ViewUtils;

import java.util.HashMap;
import java.util.Map;

import ru.talvovan.app_288000054413.utils.VerticalViewPager;

public class GlobalSearchActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Screen key that getScreenName also returns.
     */
    @Override
    public String getScreenKey()
    {
        return "main:globalsearch";
    }

    /**
     * Filled on the controller's first request for a FragmentManager and reused after that.
     */
    FragmentManager fragmentManager = null;
    /**
     * Set only when refreshActionBar inflates the toolbar, so the subtitle update below is skipped
     * until the bar has been built once.
     */
    private TextView areaNameView = null;

    public String getScreenName()
    {
        return getScreenKey();
    }
    /**
     * Each call while the bar is shown and the three base views exist inflates a fresh toolbar
     * into the details layout. The subtitle text is then refreshed even if the bar is hidden now,
     * provided a toolbar was built earlier.
     */
    public void refreshActionBar()
    {
        super.refreshActionBar();

        // регулируем actionbar
        if (!isActionBarHidden())
        {

            if ((actionBarTitleView != null) && (actionBarDetailsLayout != null) && (actionBarContainer != null))
            {
                actionBarTitleView.setVisibility(View.GONE);

                // Clearing first keeps a single toolbar copy, since this runs again on every
                // controller change.
                actionBarDetailsLayout.removeAllViews();

                LayoutInflater inflater = getInflater(this);

                View toolbar = inflater.inflate(R.layout.global_search_action_bar_layout, null);
                ImageButton backBtn = (ImageButton) toolbar.findViewById(R.id.globalSearchAppBarBackBtn);

                // The button gets its drawable but stays hidden.
                backBtn.setImageDrawable(DrawableUtils.loadDrawable("@drawable;vmg_menu_dots_icon"));
                backBtn.setVisibility(View.GONE);

                TextView titleView = (TextView) toolbar.findViewById(R.id.AppBarGlobalSearchName);
                ViewUtils.prepareTextView(titleView, GlobalSearchActivity.this);
                ViewUtils.applyTextStyle(titleView, AppSettings.getTitleTextStyle());
                titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
                titleView.setText("Поиск");

                areaNameView = (TextView) toolbar.findViewById(R.id.AppBarGlobalSearchAreaName);
                ViewUtils.prepareTextView(areaNameView, GlobalSearchActivity.this);
                ViewUtils.applyTextStyle(areaNameView, AppSettings.getSubtitleTextStyle());

                // 5dp converted to pixels for the current density; for example, at density 2.0
                // this gives 10 px on each side.
                int sidePadding = ViewUtils.dpToPx(5.0F, this);

                int leftPadding = sidePadding;
                int rightPadding = sidePadding;

                actionBarContainer.setPadding(leftPadding, 0, rightPadding, 0);

                actionBarDetailsLayout.addView(toolbar);

                actionBarDetailsLayout.setVisibility(View.VISIBLE);
                actionBarDetailsLayout.setGravity(Gravity.CENTER_VERTICAL);
                // Only left padding here, which adds to the container's left padding.
                actionBarDetailsLayout.setPadding(leftPadding, 0, 0, 0);

                setCustomActionBar(true);
            }
        }

        if (areaNameView != null)
        {
            // Falls back to an empty subtitle when there is no controller.
            String areaName = "";
            if (representationController != null)
            {
                areaName = representationController.getTitle();
            } else
            {
                AppLog.logNull("globalSearchRepresentationController", "invalidateActionBarForActivity");
            }

            areaNameView.setText(areaName);
        }

        applyActionBarTheme();
    }

    @Override
    public String getToolbarTitle()
    {
        return AnalyticsNames.globalSearchName();
    }

    @Override
    public void goToPreviousPage()
    {
        // Clamped at zero: from page 3 the target is 2, from page 0 it stays 0.
        int newPositionIndex = 0;
        if (pager != null)
        {
            int currentIndex = pager.getCurrentItem();
            newPositionIndex = currentIndex - 1;
            if (newPositionIndex < 0)
            {
                newPositionIndex = 0;
            }

            // Jumps without animation to the target and then straight back, so the visible page
            // ends on currentIndex.
            pager.setCurrentItem(newPositionIndex, false);
            // странный хак
            pager.setCurrentItem(currentIndex, false);

            if (representationController != null)
            {
                // History is popped twice only when the index really changed; for example, from
                // page 3 (target 2) two entries are removed, and from page 0 none are.
                if (newPositionIndex != currentIndex)
                {
                    representationController.popHistory();
                    representationController.popHistory();
                }
            }
        }
    }

    /**
     * Created in onCreate; stays null before that.
     */
    private GlobalSearchController representationController;

    /**
     * Reset to empty in onCreate and then overwritten from the bundle when one exists.
     */
    private String checkboxString = "";
    private String pageHistory = "";

    private ViewPager2 pager = null;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_global_search_pager);

        // after recreation the state saved by saveState, else the start intent's extras
        Bundle intent = resolveParams(savedInstanceState);

        // These defaults reach the controller when no bundle exists or a key is missing.
        int representationType = -1;
        String globalSearchString = "";

        checkboxString = "";
        pageHistory = "";

        Map<String, Object> params = new HashMap<String, Object>();

        Element defaultElement = null;

        if (intent != null)
        {
            representationType = BundleUtils.getInt(intent, "global_search_type", -1);
            globalSearchString = BundleUtils.getString(intent, "global_search_string", "");

            checkboxString = BundleUtils.getString(intent, "global_checkbox_string", "");

            String elementString = BundleUtils.getString(intent, "GLOBAL_SEARCH_DEFAULT_ELEMENT", "");
            AppLog.ElementRef defaultElementRef = null;
            // An empty or unparsable string gives a ref that fails the check below, so
            // defaultElement stays null.
            defaultElementRef = Element.parseRef(elementString);

            // подсасываем элемент только если не нулловый
            if (Element.isValidRef(defaultElementRef))
            {
                defaultElement = ElementFactory.create(defaultElementRef.type, defaultElementRef.id);
            }

            pageHistory = BundleUtils.getString(intent, "GLOBAL_SEARCH_PAGE_HISTORY", "");

        }

        pager = null;
        TabLayout tabLayout = (TabLayout) findViewById(R.id.globalSearchTabLayout);

        pager = (ViewPager2) findViewById(R.id.globalSearchViewPager);
        // Made vertical before the controller attaches it.
        VerticalViewPager.makeVertical(pager);

        representationController =
            new GlobalSearchController(
                this,
                new GlobalSearchController.WidthProvider()
                {
                    @Override
                    public int getWidth()
                    {
                        // Read on every call, so the width follows the current screen size after a
                        // rotation.
                        return GlobalSearchActivity.this.getScreenSize().x;
                    }
                },
                new GlobalSearchController.ChangeListener()
                {
                    @Override
                    public void onChanged()
                    {
                        GlobalSearchActivity.this.refreshActionBar();
                    }
                },
                new GlobalSearchController.FragmentManagerProvider()
                {
                    @Override
                    public FragmentManager get()
                    {
                        // Looked up once from the support fragment manager, then cached in the
                        // field.
                        if (fragmentManager == null)
                        {
                            fragmentManager = GlobalSearchActivity.this.getSupportFragmentManager();
                        }
                        return fragmentManager;
                    }
                },
                R.id.globalSearchContent,
                representationType,
                globalSearchString,
                checkboxString,
                defaultElement,
                pageHistory);

        // Only the tab layout and pager are supplied; the other three views are passed as null.
        representationController.attachViews(null, null, null, tabLayout, pager);
    }

    @Override
    public void onBackPressed()
    {
        // The controller gets the first chance to consume back; the default activity behaviour
        // runs only when it returns false.
        boolean handled = false;
        if (representationController != null)
            handled = representationController.goBack();

        if (!handled)
            super.onBackPressed();
    }

    /**
     * Forwarded to the controller; a missing controller is only logged.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (representationController != null)
        {
            representationController.onConfigurationChanged(newConfig);
        } else
        {
            AppLog.logNull("globalSearchRepresentationController", "onConfigurationChanged");
        }
    }

    @Override
    public void saveState(Bundle outState)
    {
        // Writes the controller's state into outState through the helper below.
        restoreRepresentationState(outState);
    }

    /**
     * Writes the controller's state into the given bundle. It does nothing for a null bundle or
     * missing controller, and any exception from the controller is caught and ends the call
     * quietly.
     */
    public void restoreRepresentationState(Bundle savedInstanceState)
    {
        if (savedInstanceState == null)
        {
            return;
        }
        try
        {
            if (representationController == null)
                return;

            representationController.saveState(savedInstanceState);
        } catch (Exception ex)
        {
        }
    }

    public void onClick(View v)
    {

    }

    /**
     * Yields "GlobalSearchActivity>" plus the controller's current tag, or
     * "GlobalSearchActivity>no_info" when there is no controller.
     */
    @Override public String getDebugInfo()
    {
        String tag = representationController != null ? representationController.getCurrentTag() : "no_info";
        return String.format("GlobalSearchActivity>%s", tag);
    }
}
