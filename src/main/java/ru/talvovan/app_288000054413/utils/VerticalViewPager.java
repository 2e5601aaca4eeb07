/*
 * Static helpers that switch a ViewPager2 to vertical orientation. The four public methods are
 * aliases that all end in makeVertical, which does nothing for a null pager.
 */
package ru.talvovan.app_288000054413.utils;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Turns a ViewPager2 into a vertically scrolling pager (the screens with tab pages swipe up and down).
 */
public class VerticalViewPager
{
    public static void makeVertical(ViewPager2 pager)
    {
        if (pager != null)
            pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
    }

    public static void enableVertical(ViewPager2 pager)
    {
        makeVertical(pager);
    }

    public static void applyTo(ViewPager2 pager)
    {
        makeVertical(pager);
    }

    public static void setup(ViewPager2 pager)
    {
        makeVertical(pager);
    }
}
