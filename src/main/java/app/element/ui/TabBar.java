/*
 * Lays out a horizontal row of tab views inside a LinearLayout, which sits inside a
 * HorizontalScrollView, and tracks which tab is selected. init must run first, because
 * addTabInternal returns without adding anything while the container is null. Each tab view comes
 * from a TabIndicatorFactory, is tagged with its key and is stored in tabViews in the order it was
 * added. selectedIndex points into that list, and refreshTabColors paints the selected tab and
 * every other tab from it. layoutTabs fixes the width and height of each visible tab, and
 * setTabVisible calls it again whenever a tab's visibility changes.
 */
package app.element.ui;

import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.animation.AppLog;
import settings.MarkSettings;
import tabs.TabIndicatorFactory;
import text.StringUtils;

import ru.talvovan.app_288000054413.BaseActivity;

public class TabBar
{
    private BaseActivity activity;

    private MarkSettings sizeProvider;

    private String info = null;

    private LinearLayout container;

    private HorizontalScrollView scrollView;

    private ArrayList<LinearLayout> tabViews;

    /**
     * Index into tabViews, or -1 when no tab is selected; clearTabs sets it back to -1 because old
     * indexes would otherwise point at new tabs.
     */
    private int selectedIndex = -1;

    // Режим раскладки: 0 - по ширине содержимого, 1 - равные доли ширины
    private int gravity = 0;

    private int selectedColor;

    private int normalColor;

    /**
     * Supplies the available width for layoutTabs, which reads only x: the sizeProvider size when
     * that is set, otherwise the activity's screen size.
     */
    private Point getContainerSize()
    {
        if(sizeProvider != null)
        {
            return sizeProvider.getSize();
        }

        return activity.getScreenSize();
    }

    /**
     * Builds the prefix of the TABS log lines from the info string passed to init.
     */
    private String describe()
    {
        return String.format("info=%s", StringUtils.getStringOrDefault(info, "(null)"));
    }

    /**
     * Returns -1 for a null view or one that is not in the list; the click handler compares this
     * value with selectedIndex.
     */
    private int indexOfTab(View v)
    {
        if(v == null || tabViews == null) return -1;

        return tabViews.indexOf(v);
    }

    private void refreshTabColors()
    {
        if(tabViews == null) return;

        int total = tabViews.size();
        for(int i = 0; i < total; i++)
        {
            LinearLayout tabView = tabViews.get(i);

            if(tabView != null)
            {
                tabView.setBackgroundColor(i == selectedIndex ? selectedColor : normalColor);
            }
        }
    }

    /**
     * A view that is not in the list gives -1, which selectTab ignores.
     */
    private void selectTabView(View tabView)
    {
        if(tabViews == null) return;

        selectTab(tabViews.indexOf(tabView));
    }

    public TabBar(){}

    public void addTab(String key, final View.OnClickListener listener, TabIndicatorFactory factory)
    {
        addTabInternal(key, listener, factory, true, true);
    }

    /**
     * The key becomes the view's tag, and getSelectedTag, selectTabByTag and setTabVisible look
     * tabs up by it. Hidden tabs use GONE, so layoutTabs skips them and they take no space.
     */
    public void addTabInternal(String key, final View.OnClickListener listener, TabIndicatorFactory factory, boolean visible, boolean enabled)
    {
        if(container == null || factory == null) return;

        View tabView = factory.createTabView(key, enabled);

        if(tabView != null)
        {
            tabView.setTag(key);

            tabView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Computed before selectTabView changes selectedIndex, so the caller's
                    // listener runs only when the user switches to a different tab, not when the
                    // current tab is tapped again.
                    boolean sameTab = indexOfTab(v) == selectedIndex;

                    if(v != null) selectTabView(v);

                    if(sameTab == false) listener.onClick(v);
                }
            });

            // The view is added to the container before the list, so tabViews order matches the
            // on-screen order.
            container.addView(tabView);

            if(tabViews == null) tabViews = new ArrayList<>();

            tabView.setEnabled(enabled);
            tabView.setVisibility(visible ? View.VISIBLE : View.GONE);

            ((ArrayList)tabViews).add(tabView);
        }
    }

    /**
     * Returns the key given to addTab for the selected tab, or null when nothing is selected or
     * the index is out of range.
     */
    public String getSelectedTag()
    {
        if(selectedIndex < 0 || tabViews == null || selectedIndex > tabViews.size() - 1) return null;

        LinearLayout tabView = tabViews.get(selectedIndex);

        if(tabView == null) return null;

        return (String)tabView.getTag();
    }

    public int getTabCount()
    {
        return tabViews == null ? 0 : tabViews.size();
    }

    public int measureHeight()
    {
        if(container == null) return 0;

        container.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return container.getMeasuredHeight();
    }

    public View getTabAt(int index)
    {
        if(tabViews == null || index < 0 || index > tabViews.size() - 1) return null;

        return tabViews.get(index);
    }

    public void init(String info, BaseActivity activity, LinearLayout container, HorizontalScrollView scrollView, int gravity, int selectedColor, int normalColor)
    {
        this.info = info;

        this.activity = activity;

        this.container = container;

        this.scrollView = scrollView;

        this.gravity = gravity;

        this.selectedColor = selectedColor;

        this.normalColor = normalColor;

        container.setGravity(Gravity.BOTTOM);
        container.setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * Measures each visible tab with unspecified specs to get its natural size, then picks widths.
     * When gravity is 1, the container width is split evenly and any remainder goes one pixel at a
     * time to the first tabs. For example, 1000 px over 3 tabs gives 334, 333, 333. When gravity
     * is 0 and the tabs fit, the spare width is spread over them. If they don't fit, widths stay
     * natural and the scroll view handles the overflow. Every tab gets the tallest tab's height.
     */
    public void layoutTabs()
    {
        int maxH = 0;
        int maxW = 0;
        int totalWidth = 0;

        boolean showScrollbar = false;

        boolean forceMaxHeight = false;

        if(tabViews != null && tabViews.size() > 0)
        {
            int count0 = tabViews.size();
            int count = 0;

            // Holds widths for visible tabs only, so its positions differ from tabViews indexes
            // whenever a tab is hidden.
            ArrayList<Integer> tabWidths = new ArrayList<>();
            for(int i = 0; i < count0; i++)
            {
                LinearLayout tabView = tabViews.get(i);

                if(tabView != null && tabView.getVisibility() == View.VISIBLE)
                {
                    tabView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                    int width = tabView.getMeasuredWidth();

                    tabWidths.add(width);

                    if(width > maxW) maxW = width;

                    int height = tabView.getMeasuredHeight();

                    if(height > maxH) maxH = height;

                    totalWidth += width;

                    count = count + 1;
                }
            }

            if(count > 0)
            {
                int total_lw = getContainerSize().x;

                // Any nonzero gravity always takes this branch, so the overflow branch below is
                // reached only with gravity 0 and tabs wider than the container.
                if(gravity != 0 || total_lw >= totalWidth)
                {
                    if(gravity == 1)
                    {
                        int tab_w = total_lw / count;

                        int rest_w = total_lw - tab_w * count;

                        for(int i = 0; i < count; i++)
                        {
                            int width = tab_w;

                            if(rest_w > 0)
                            {
                                width += 1;
                                rest_w -= 1;
                            }

                            tabWidths.set(i, width);
                        }
                    }
                    else if(gravity == 1)
                    {
                        int summaryWidth = 0;

                        for(int i = 0; i < count; i++)
                        {
                            int width = tabWidths.get(i).intValue();

                            width = (total_lw * width) / totalWidth;

                            summaryWidth += width;

                            tabWidths.set(i, width);
                        }

                        int dx = total_lw - summaryWidth;

                        if(dx > 0)
                        {
                            for(int i = 0; i < count0; i++)
                            {
                                int width = tabWidths.get(i).intValue();

                                if(dx > 0)
                                {
                                    width = width + 1;

                                    dx = dx - 1;

                                    tabWidths.set(i, width);
                                }
                                else
                                {
                                    break;
                                }
                            }
                        }
                    }
                    else if(gravity == 0)
                    {
                        // Example with natural widths 100, 150 and 200 in 1000 px: dx = 550, dw =
                        // 183 and the leftover 1 goes to the first tab, giving 284, 333 and 383,
                        // which sum to 1000.
                        int dx = total_lw - totalWidth;

                        int dw = 0;

                        if(dx > 0)
                        {
                            dw = dx / count;

                            dx = dx - dw * count;
                        }

                        if(dx > 0 || dw > 0)
                        {
                            for(int i = 0; i < count; i++)
                            {
                                int width = tabWidths.get(i).intValue();

                                width = width + dw;

                                if(dx > 0)
                                {
                                    dx = dx - 1;

                                    width = width + 1;
                                }

                                tabWidths.set(i, width);
                            }
                        }
                    }
                }
                else
                {
                    // Вкладки шире контейнера: включаем прокрутку и растягиваем контейнер
                    showScrollbar = true;

                    forceMaxHeight = true;
                }

                // A separate counter of visible tabs maps each visible tab to its entry in
                // tabWidths.
                int index = 0;

                for(int i = 0; i < count0; i++)
                {
                    LinearLayout tabView = tabViews.get(i);

                    if(tabView != null && tabView.getVisibility() == View.VISIBLE)
                    {
                        LinearLayout.LayoutParams tabLayoutParams = null;

                        // The cast holds because addView into the LinearLayout container gives
                        // each tab LinearLayout.LayoutParams.
                        LinearLayout.LayoutParams vgp = (LinearLayout.LayoutParams)tabView.getLayoutParams();

                        if(vgp != null)
                        {
                            tabLayoutParams = vgp;
                        }
                        else
                        {
                            tabLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        }

                        tabLayoutParams.height = maxH;

                        // A weight of zero keeps the LinearLayout from redistributing space, so
                        // the computed pixel widths are used exactly.
                        tabLayoutParams.weight = 0.0f;

                        tabLayoutParams.width = tabWidths.get(index).intValue();

                        tabView.setLayoutParams(tabLayoutParams);

                        AppLog.log("TABS", String.format("%s > tab_%d : %d x %d", describe(), index, maxH, tabLayoutParams.width));

                        ((LinearLayout)tabView).setGravity(Gravity.CENTER);

                        index = index + 1;
                    }
                }
            }

            if(scrollView != null)
            {
                // When the tabs overflow, fading is turned off so the scrollbar stays visible as a
                // hint that more tabs exist.
                scrollView.setScrollbarFadingEnabled(!showScrollbar);
            }
        }
        else
        {
            AppLog.w("TABS", String.format("%s -> no tabs", describe()));
        }

        if(container != null)
        {
            ViewGroup.LayoutParams params = container.getLayoutParams();

            if(params == null)
            {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }

            // maxH stays 0 when no tab is visible, which collapses the container's height.
            params.height = maxH;

            // In the overflow case the container is widened to the sum of the natural tab widths,
            // so the scroll view can reach every tab.
            if(gravity == 0 && forceMaxHeight)
            {
                params.width = totalWidth;
            }

            container.setLayoutParams(params);

            AppLog.log("TABS", String.format("%s : totalHeight -> %d", describe(), maxH));
        }
    }

    /**
     * Colors are not repainted here; the next selectTab call after new tabs are added recolors
     * them.
     */
    public void clearTabs()
    {
        if(container != null) container.removeAllViews();

        if(tabViews != null && tabViews.size() > 0) tabViews.clear();

        selectedIndex = -1;
    }

    /**
     * Selects the first tab whose tag equals the given key. A null key matches nothing, because it
     * is compared with equals on a non-null tag.
     */
    public void selectTabByTag(String tag)
    {
        if(tabViews == null) return;

        int total = tabViews.size();

        for(int i = 0; i < total; i++)
        {
            LinearLayout tabView = tabViews.get(i);

            if(tabView == null) continue;

            String tabTag = (String)tabView.getTag();

            if(tabTag != null && tabTag.equals(tag))
            {
                selectTab(i);

                break;
            }
        }
    }

    /**
     * Out-of-range indexes, and the index that is already selected, are ignored, so colors are
     * repainted only on a real change. Hidden tabs can still be selected.
     */
    public void selectTab(int index)
    {
        if(tabViews == null) return;

        if(index >= 0 && index <= tabViews.size() - 1 && selectedIndex != index)
        {
            selectedIndex = index;

            refreshTabColors();
        }
    }

    /**
     * Acts only on the first tab with a matching tag, and calls layoutTabs only when that tab's
     * visibility actually changes, which avoids an extra measure pass.
     */
    public void setTabVisible(String tag, boolean visible)
    {
        if(tabViews == null) return;

        int total = tabViews.size();

        for(int i = 0; i < total; i++)
        {
            LinearLayout tabView = tabViews.get(i);

            if(tabView == null || tabView.getTag() == null) continue;

            String t = null;

            t = (String)tabView.getTag();

            if(t != null && t.equals(tag))
            {
                View v = getTabAt(i);

                boolean needLayout = false;

                if(v != null && (v.getVisibility() == View.VISIBLE) != visible)
                {
                    needLayout = true;
                }

                if(needLayout)
                {
                    v.setVisibility(visible ? View.VISIBLE : View.GONE);

                    layoutTabs();
                }

                break;
            }
        }
    }
}
