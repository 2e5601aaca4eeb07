/*
 * Builds the pages and tab headers of a user's or element's profile pager from the tab key list
 * held by TabPagesAdapter. createFragment turns a position's key and its saved
 * MarksSearchParamsEntry into a fragment, choosing user or element variants by isUser.
 * createTabView builds the matching header with icon and caption, and dims tabs that cannot be
 * used. The feature flags are shared between the two, but they only affect headers: fragments are
 * created the same way whatever the flags are. tabHeight is computed once, with the same padding
 * and icon height that createTabView uses, so the strip can be sized before any tab view exists.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import adapters.TabPagesAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import app.animation.DrawableUtils;
import app.animation.ViewUtils;
import app.talvovan.homepage.ElementInfoFragment;
import app.talvovan.homepage.ForumFragment;
import app.talvovan.homepage.InfoFragment;
import app.talvovan.homepage.MessagesFragment;
import app.talvovan.homepage.OneElementMessagesFragment;
import app.talvovan.homepage.OtherUserMarksFragment;
import app.talvovan.homepage.OtherUserMarksFragment2;
import app.talvovan.homepage.OtherUserPublicFilesFragment;
import app.talvovan.homepage.RemindersFragment;
import element.FontSettings;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;
import text.StringUtils;

/**
 * ViewPager2 adapter of a user's or element's pages; the page's open parameters (MarksSearchParamsEntry) come
 * from TabPagesAdapter. A page is named by its tab key ("messages_tab", "feed_tab", "public_files_tab",
 * "marks_tab", "reminders_tab", "info_tab"); its position is the key's index in tabIds.
 */
public class ElementNavigationParams extends TabPagesAdapter {

    /**
     * Used for inflation, resources, sizes and the support FragmentManager that holds the pager's
     * fragments.
     */
    private final BaseActivity activity;
    /**
     * True for a user's profile, false for another element; it selects both the fragment class and
     * the caption string of most tabs.
     */
    private final boolean isUser;
    private final boolean publicFilesEnabled;
    /**
     * Not final because setFeedEnabled can change it; it is read only in createTabView, so already
     * built tab views keep their old look.
     */
    private boolean feedEnabled;
    /**
     * When false, the caption TextView is hidden and tabHeight leaves out the text line.
     */
    private final boolean tabsWithText;
    /** tab strip height: icon of half a screen unit, padding and, with captions, a line of text */
    public int tabHeight;

    public ElementNavigationParams(FragmentManager fm, Lifecycle lifecycle, BaseActivity activity, boolean isUser,
                                   boolean publicFilesEnabled, boolean feedEnabled, boolean tabsWithText,
                                   HashMap<Integer, MarksSearchParamsEntry> pageStates, ArrayList<String> tabIds) {
        super(fm, lifecycle, pageStates, tabIds);
        this.activity = activity;
        this.isUser = isUser;
        this.publicFilesEnabled = publicFilesEnabled;
        this.feedEnabled = feedEnabled;
        this.tabsWithText = tabsWithText;
        // This must be the same 3.75 dp padding that createTabView puts above and below each tab,
        // or the computed height would not match the real tab.
        int pad = ViewUtils.dpToPx(3.75f, activity);
        // Example with a screen unit of 100 px, pad 8 px and base text size 14: without captions
        // 50 + 16 = 66 px; with captions 14 × 1.5 = 21 more, giving 87 px.
        tabHeight = (int) (DrawableUtils.screenUnitHeight(activity) * 0.5f) + 2 * pad
                + (tabsWithText ? (int) (FontSettings.getBaseTextSize() * 1.5f) : 0);
    }

    public void setFeedEnabled(boolean enabled) {
        feedEnabled = enabled;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // A position with no key becomes "", which falls to the default branch, so the info page
        // is always the fallback.
        String key = StringUtils.nvl(keyAt(position), "");
        MarksSearchParamsEntry p = findParams(key);
        // A tab with no saved state still opens, using default parameters.
        if (p == null) p = new MarksSearchParamsEntry();
        Fragment fr;
        switch (key) {
            case "messages_tab":
                // Users get the conversation screen and other elements get the element's message
                // list; both read their state from the same bundle.
                fr = isUser ? new MessagesFragment() : new OneElementMessagesFragment();
                fr.setArguments(p.toBundle());
                break;
            case "feed_tab":
                fr = new ForumFragment();
                fr.setArguments(p.toBundle());
                break;
            case "public_files_tab":
                // Public files and marks pass their parameters to factory methods instead of a
                // bundle; only the foldersMode field and the sync() result reach them.
                fr = OtherUserPublicFilesFragment.newInstance(p.sync(), p.foldersMode);
                break;
            case "marks_tab":
                fr = isUser ? OtherUserMarksFragment2.newInstance(p.sync()) : OtherUserMarksFragment.newInstance(p.sync());
                break;
            case "reminders_tab":
                fr = new RemindersFragment();
                fr.setArguments(p.toBundle());
                break;
            default:
                fr = isUser ? new InfoFragment() : new ElementInfoFragment();
                fr.setArguments(p.toBundle());
                break;
        }
        return fr;
    }

    /** The page's fragment if already made (FragmentStateAdapter tags them "f" + id). */
    public Fragment findFragment(int position) {
        // Positions without a key are rejected before the lookup, so no tag is built for them.
        if (keyAt(position) == null) return null;
        return activity.getSupportFragmentManager().findFragmentByTag("f" + getItemId(position));
    }

    /**
     * Tab view: the page's icon and a hidden counter (invalidate*Tab shows it). An inactive tab (no page,
     * feed off, messages with oneself) is translucent.
     */
    public View createTabView(String key, boolean otherUser, boolean active) {
        View view = BaseActivity.getInflater(activity).inflate(R.layout.tab_indicator_with_number, null, false);
        String icon;
        int caption;
        // A null key is treated like an unknown one and gets the info icon and caption.
        switch (StringUtils.nvl(key, "")) {
            case "messages_tab": icon = "vmg_new_messages"; caption = isUser ? R.string.action_messages_with_user : R.string.action_element_messages; break;
            case "feed_tab": icon = "vmg_forums_white"; caption = isUser ? R.string.action_forum_with_user : R.string.action_element_forums; break;
            case "public_files_tab": icon = "vmg_public_files_icon_yellow_for_tab"; caption = isUser ? R.string.action_public_files_with_user : R.string.action_element_public_files; break;
            case "marks_tab": icon = "vmg_flag_important"; caption = isUser ? R.string.action_marks_with_user : R.string.action_element_marks; break;
            // Reminders use one caption for both users and elements.
            case "reminders_tab": icon = "vmg_alarm"; caption = R.string.action_reminders_with_user; break;
            default: icon = "vmg_tabs_info"; caption = isUser ? R.string.action_other_user_info : R.string.action_element_info; break;
        }
        // The last term disables messages only on the viewer's own user profile: isUser true and
        // otherUser false. Example: feed_tab with feedEnabled false gives enabled false, so the
        // icon is drawn at alpha 0.3 and the view is disabled.
        boolean enabled = active
                && (feedEnabled || !"feed_tab".equals(key))
                && (publicFilesEnabled || !"public_files_tab".equals(key))
                && (otherUser || !isUser || !"messages_tab".equals(key));
        int pad = ViewUtils.dpToPx(3.75f, activity);
        view.findViewById(R.id.tabWithNumberLayout).setPadding(0, pad, 0, pad);
        ImageView im = view.findViewById(R.id.tabWithNumberIndicatorImg);
        // Icon height is the same half screen unit that tabHeight uses; the width comes from the
        // screen unit width.
        ViewUtils.setSize(im, (int) (DrawableUtils.screenUnitWidth(activity) * 0.5f), (int) (DrawableUtils.screenUnitHeight(activity) * 0.5f));
        im.setScaleType(ImageView.ScaleType.FIT_XY);
        im.setImageDrawable(DrawableUtils.fromSpec("@drawable;vmg_empty;" + icon));
        im.setAlpha(enabled ? 1.f : 0.3f);
        ((RelativeLayout) view.findViewById(R.id.tabWithNumberRelativeLayout)).setVisibility(View.GONE);
        TextView title = view.findViewById(R.id.tabIndicatorText);
        title.setText(StringUtils.getString(activity, caption));
        title.setVisibility(tabsWithText ? View.VISIBLE : View.GONE);
        // The view is disabled as well as dimmed, so its enabled state reflects whether the tab
        // can be used, not only how it looks.
        view.setEnabled(enabled);
        return view;
    }
}
