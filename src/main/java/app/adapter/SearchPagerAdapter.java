package app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

import app.element.ui.GlobalSearchController;
import app.talvovan.homepage.GlobalSearchFragment;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;

/**
 * Pages of the global search: one GlobalSearchFragment per search type (position = type:
 * 0 elements, 1 messages, 2 forums, 3 marks), each started with its wrapper's query.
 */
public class SearchPagerAdapter extends FragmentStateAdapter
{
    /**
     * Start parameters of one page: query, checkbox state, default element ("type:id") and tab tag.
     */
    public static class SearchWrapper
    {
        public final String query;
        public final String checkbox;
        public final String defaultElement;
        public final String tag;

        public SearchWrapper(String query, String checkbox, String defaultElement, String tag)
        {
            this.query = query;
            this.checkbox = checkbox;
            this.defaultElement = defaultElement;
            this.tag = tag;
        }
    }

    private final FragmentManager fragmentManager;
    private final BaseActivity activity;
    private final ArrayList<String> tabTags;
    private final ArrayList<SearchWrapper> wrappers;
    private final ArrayList<Fragment> fragments = new ArrayList<>();

    public SearchPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, BaseActivity activity,
                              ArrayList<String> tabTags, ArrayList<SearchWrapper> wrappers)
    {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
        this.activity = activity;
        this.tabTags = tabTags;
        this.wrappers = wrappers;
        for (int i = 0; i < wrappers.size(); i++)
            fragments.add(null);
    }

    /**
     * The page's fragment, made once and kept, so the controller and the pager share it.
     */
    @Override
    public Fragment createFragment(int position)
    {
        Fragment f = fragments.get(position);
        if (f == null)
        {
            SearchWrapper w = wrappers.get(position);
            f = GlobalSearchFragment.newInstance(GlobalSearchController.tagToType(tabTags.get(position)), w.query, w.checkbox, w.defaultElement);
            fragments.set(position, f);
        }
        return f;
    }

    /**
     * The page's fragment if it was made already (or restored with the activity, under the
     * pager's tag "f" + item id), else null
     */
    public Fragment findFragment(int position)
    {
        Fragment f = (position >= 0 && position < fragments.size()) ? fragments.get(position) : null;
        return (f != null) ? f : fragmentManager.findFragmentByTag("f" + getItemId(position));
    }

    @Override
    public int getItemCount()
    {
        return wrappers.size();
    }

    /**
     * Localized tab title of the page
     */
    public String getPageTitle(int position)
    {
        switch (GlobalSearchController.tagToType(tabTags.get(position)))
        {
            case 1: return activity.getString(R.string.action_global_search_messages);
            case 2: return activity.getString(R.string.action_global_search_forums);
            case 3: return activity.getString(R.string.action_global_search_marks);
            default: return activity.getString(R.string.action_global_search_elements);
        }
    }
}
