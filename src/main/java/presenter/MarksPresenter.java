/*
 * Presents the marks tab. The constructor fixes the starting view mode and filter values.
 * bindViews wires every control and both lists, and every user action then changes the filter or
 * view mode and calls reload. reload rereads the marks through the filter, regroups them by
 * element into one row adapter per element, and shows either the flat list or the grouped list.
 * resume also shows a preloader while FavoriteStore syncs with the server, and onMessage rereads
 * on mark-change messages only while not paused. After release the activity reference is null and
 * reload does nothing.
 */
package presenter;

import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.adapter.MarkItem;
import app.adapter.MarkListAdapter;
import app.animation.DrawableUtils;
import app.element.ui.ElementMarksController;
import app.marks.FavoriteStore;
import app.talvovan.homepage.BaseFragment;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;

/**
 * The main screen's "Все пометки" tab: the user's marks on all elements, newest changes first, in
 * one list or by element, with filters, search and a favorites-only filter
 * (ElementMarksController.MarksFilter). Data comes from the local database (FavoriteStore), checked
 * against the server when shown.
 */
public class MarksPresenter {
    /** 1: all marks in one list; 2: by element (search results still as one list). */
    private int viewMode;
    /**
     * True while the tab shows due reminders on request; it drives the reminder banner. It is
     * cleared when the reminder filter leaves value 2, when filters are dropped, or when the
     * banner's hide button is pressed.
     */
    private boolean showActiveReminders;
    /**
     * One filter object is shared by all controls. It holds colour, reminder, search text and the
     * favorites flag, loads the rows and shows the result, and reload reads all of its state.
     */
    private final ElementMarksController.MarksFilter filter;
    /**
     * Starts true, so mark messages that arrive before the first resume do not trigger a reload.
     */
    private boolean paused = true;

    private BaseActivity activity;
    /**
     * Backing list of the flat adapter. reload clears and refills this same object, so the adapter
     * created once in bindViews always sees the current rows.
     */
    private final ArrayList<MarkItem> marks = new ArrayList<>();
    private MarkListAdapter adapter;
    /** Marks by element: a group is one element's marks, with its own row adapter. */
    private final ArrayList<MarkListAdapter> groups = new ArrayList<>();
    /**
     * Reads the groups list live, so after reload rebuilds the groups it only needs to be
     * notified.
     */
    private BaseExpandableListAdapter groupAdapter;
    private LinearLayout lastListLayout;
    private TextView viewModeText;
    /**
     * The three row callbacks are created in bindViews before any row adapter exists, because
     * rowAdapter hands them to every MarkListAdapter it builds.
     */
    private View.OnClickListener rowMenuListener;
    private MarkListAdapter.MarkClickListener openListener;
    private MarkListAdapter.MarkClickListener elementListener;

    private LinearLayout alarmsLayout;
    private ImageView alarmImage;
    private TextView alarmCaption;
    private RelativeLayout alarmAnimationLayout;
    private TextView alarmAnimationCountText;
    private LinearLayout searchLayout;
    private EditText searchText;
    private LinearLayout searchNavigationLayout;
    private TextView searchNavigationText;
    private LinearLayout filterLayout;
    private Spinner colorFilter;
    private Spinner reminderFilter;
    private LinearLayout totalListLayout;
    private ListView totalList;
    private LinearLayout noMarksLayout;
    private LinearLayout noMarksReminderLayout;
    private TextView noMarksReminderMessage;
    private TextView noMarksCaption;
    private LinearLayout preloaderLayout;
    private ImageView favoriteImg;

    public MarksPresenter(BaseActivity activity, BaseFragment fragment, int viewMode, boolean showActiveReminders,
                          int colorFilterValue, int reminderFilterValue) {
        this.activity = activity;
        this.viewMode = viewMode;
        this.showActiveReminders = showActiveReminders;
        // Opened from a due reminder: filter the due ones at once
        this.filter = new ElementMarksController.MarksFilter(colorFilterValue, showActiveReminders ? 2 : reminderFilterValue);
    }

    public int getViewMode() {
        return viewMode;
    }

    public int getColorFilterValue() {
        return filter.color;
    }

    public int getReminderFilterValue() {
        return filter.reminder;
    }

    /**
     * Call once, after the views exist. It stores the views that reload updates later, wires every
     * control to change the filter or mode and reload, creates both adapters, and ends with a
     * first reload. Each control is null-checked before being wired. Views that are not stored,
     * such as searchProgress, are only set up here.
     */
    public void bindViews(LinearLayout alarmsLayout, ImageView alarmImage, TextView alarmCaption,
                          RelativeLayout alarmAnimationLayout, TextView alarmAnimationCountText,
                          LinearLayout searchLayout, ImageView searchBtn, LinearLayout searchEditLayout,
                          EditText searchText, LinearLayout searchBtnDefaultLayout, ImageView searchBtnDefault,
                          ImageView searchProgress, LinearLayout searchNavigationLayout, TextView searchNavigationText,
                          ImageView searchNavigationNextBtn, ImageView searchNavigationPrevBtn,
                          LinearLayout searchCloseLay, ImageView searchClose, LinearLayout dropFiltersImgLayout,
                          ImageView dropFiltersImg, LinearLayout filterLayout, LinearLayout colorFilterLayout,
                          Spinner colorFilter, ImageView colorFilterImage, LinearLayout reminderFilterLayout,
                          Spinner reminderFilter, ImageView reminderFilterImage, LinearLayout searchBtnLay,
                          ImageView searchBtnFromFilters, LinearLayout totalListLayout, ListView totalList,
                          LinearLayout lastListLayout, ExpandableListView lastList, LinearLayout noMarksLayout,
                          LinearLayout noMarksReminderLayout, TextView noMarksReminderMessage,
                          TextView noMarksReminderButtonHide, TextView noMarksCaption, LinearLayout preloaderLayout,
                          ImageView preloaderImage, LinearLayout favoriteLayout, ImageView favoriteImg) {
        this.alarmsLayout = alarmsLayout;
        this.alarmImage = alarmImage;
        this.alarmCaption = alarmCaption;
        this.alarmAnimationLayout = alarmAnimationLayout;
        this.alarmAnimationCountText = alarmAnimationCountText;
        this.searchLayout = searchLayout;
        this.searchText = searchText;
        this.searchNavigationLayout = searchNavigationLayout;
        this.searchNavigationText = searchNavigationText;
        this.filterLayout = filterLayout;
        this.colorFilter = colorFilter;
        this.reminderFilter = reminderFilter;
        this.totalListLayout = totalListLayout;
        this.totalList = totalList;
        this.noMarksLayout = noMarksLayout;
        this.noMarksReminderLayout = noMarksReminderLayout;
        this.noMarksReminderMessage = noMarksReminderMessage;
        this.noMarksCaption = noMarksCaption;
        this.preloaderLayout = preloaderLayout;
        this.favoriteImg = favoriteImg;
        this.lastListLayout = lastListLayout;

        // searchProgress is not kept in a field, so nothing in this class shows it again after
        // hiding it here.
        if (searchProgress != null) {
            searchProgress.setVisibility(View.GONE);
        }
        if (preloaderImage != null) {
            preloaderImage.setImageDrawable(DrawableUtils.fromKey("@drawable;vmg_empty;vmg_ic_img_loading"));
        }
        if (preloaderLayout != null) {
            preloaderLayout.setVisibility(View.GONE);
        }
        // Runs when a spinner changes. Leaving reminder value 2 ends due-reminder mode before the
        // reload, so the reminder banner hides on the same pass.
        filter.bind(activity, colorFilter, colorFilterImage, reminderFilter, reminderFilterImage, new Runnable() {
            @Override
            public void run() {
                if (filter.reminder != 2) {
                    showActiveReminders = false;
                }
                reload();
            }
        });
        filter.bindNavigation(totalList, searchNavigationText, searchNavigationNextBtn, searchNavigationPrevBtn);
        // The view-mode caption sits inside the filter bar and doubles as the toggle button.
        // Without a filter bar there is no toggle.
        viewModeText = filterLayout != null ? (TextView) filterLayout.findViewById(R.id.allMarksFragmentViewModeText) : null;
        click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between 1 and 2. Any other starting mode becomes 2 on the first click.
                viewMode = viewMode == 2 ? 1 : 2;
                reload();
            }
        }, viewModeText);
        click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drop filters resets favorites, due-reminder mode and both spinners to 0 in one
                // step, then reloads once.
                filter.onlyFavorites = false;
                showActiveReminders = false;
                filter.select(0, 0);
                reload();
            }
        }, dropFiltersImgLayout, dropFiltersImg);
        click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only swaps the filter bar for the search bar. The query takes effect when the
                // search button below is pressed.
                showSearch(true);
            }
        }, searchBtnLay, searchBtnFromFilters, searchBtn);
        click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The query is trimmed. Any non-empty query makes reload show the flat list, even
                // in mode 2.
                filter.search = MarksPresenter.this.searchText.getText().toString().trim();
                BaseActivity.hideKeyboard(activity, MarksPresenter.this.searchText);
                reload();
            }
        }, searchBtnDefaultLayout, searchBtnDefault);
        click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing search clears both the stored query and the field. reload then returns
                // to the chosen view mode.
                filter.search = "";
                MarksPresenter.this.searchText.setText("");
                showSearch(false);
                reload();
            }
        }, searchCloseLay, searchClose);
        click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter.onlyFavorites = !filter.onlyFavorites;
                reload();
            }
        }, favoriteLayout, favoriteImg);
        click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alarm banner keeps the colour filter and sets the reminder filter to 2. It
                // leaves showActiveReminders as it is, so the reminder banner's visibility does
                // not change.
                filter.select(filter.color, 2);
                reload();
            }
        }, alarmsLayout);
        click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the due-reminder banner and shows every reminder state again, keeping the
                // colour filter.
                showActiveReminders = false;
                filter.select(filter.color, 0);
                reload();
            }
        }, noMarksReminderButtonHide);
        if (noMarksReminderButtonHide != null) {
            // The hide button's label is set in code, replacing whatever the layout gave it.
            noMarksReminderButtonHide.setText("Показать все");
        }

        rowMenuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row carries its MarkItem as the view tag; any other tag is ignored. When
                // the mark menu finishes an action, the list is reread.
                Object tag = v.getTag();
                if (tag instanceof MarkItem) {
                    ElementMarksController.showMarkMenu(activity, v, (MarkItem) tag, new Runnable() {
                        @Override
                        public void run() {
                            reload();
                        }
                    });
                }
            }
        };
        openListener = new MarkListAdapter.MarkClickListener() {
            @Override
            public void onMarkSelected(MarkItem item) {
                // Passes the current search query with the item, along with the tab's key.
                ElementMarksController.openMark(activity, item, "all_marks", filter.search);
            }
        };
        elementListener = new MarkListAdapter.MarkClickListener() {
            @Override
            public void onMarkSelected(MarkItem item) {
                // The row's icon opens its element's marks
                if (item.element != null) {
                    BaseActivity.openElementMarks(activity, item.element, false);
                }
            }
        };
        // Created after the listeners above, which rowAdapter reads from fields.
        adapter = rowAdapter(marks);
        if (totalList != null) {
            totalList.setAdapter(adapter);
        }
        // Both lists get adapters up front. reload decides which layout is visible each time.
        groupAdapter = new ByElementAdapter();
        if (lastList != null) {
            lastList.setAdapter(groupAdapter);
        }
        showSearch(false);
        reload();
    }

    /**
     * Null views are skipped, so a layout may omit any of these controls.
     */
    private static void click(View.OnClickListener l, View... views) {
        for (View v : views) {
            if (v != null) {
                v.setOnClickListener(l);
            }
        }
    }

    private MarkListAdapter rowAdapter(ArrayList<MarkItem> rows) {
        // Every row adapter, flat or per group, shares the same three listeners and fixed
        // remaining arguments, so rows behave the same in both views.
        return new MarkListAdapter(activity, rows, rowMenuListener, openListener, elementListener, null, null, null, this, false);
    }

    /**
     * The search bar and the filter bar are never shown together.
     */
    private void showSearch(boolean show) {
        if (searchLayout != null) {
            searchLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (filterLayout != null) {
            filterLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /** Rereads the marks from the database with the current filters. */
    private void reload() {
        // After release the activity is null, so late messages or callbacks reaching reload do
        // nothing.
        if (activity == null) {
            return;
        }
        marks.clear();
        // The filter produces the rows, and their order is kept through the grouping below.
        marks.addAll(filter.load(-1, -1, null));
        // LinkedHashMap keeps groups in the order each element first appears. For example, marks
        // for 3:7, 2:5, 3:7 give group 3:7 with two rows, then group 2:5 with one.
        LinkedHashMap<String, ArrayList<MarkItem>> byElement = new LinkedHashMap<>();
        for (MarkItem m : marks) {
            // Type and id together form the key, so the same id under two types stays as two
            // groups.
            String key = m.elementType + ":" + m.elementId;
            if (!byElement.containsKey(key)) {
                byElement.put(key, new ArrayList<MarkItem>());
            }
            byElement.get(key).add(m);
        }
        // The group adapters are rebuilt on every reload and the old ones are dropped. The
        // expandable adapter reads this list directly.
        groups.clear();
        for (ArrayList<MarkItem> group : byElement.values()) {
            groups.add(rowAdapter(group));
        }
        // adapter is null after release. groupAdapter is notified under the same check.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            groupAdapter.notifyDataSetChanged();
        }
        // Grouping applies only in mode 2 with an empty query. For example, mode 2 with query "a"
        // still shows the flat list.
        boolean byElements = viewMode == 2 && filter.search.length() == 0;
        // filter.show handles the list that is in use. The other list layout is hidden explicitly
        // just below, so only one list is ever visible.
        filter.show(marks, byElements ? lastListLayout : totalListLayout, noMarksLayout, noMarksCaption,
                searchNavigationLayout, favoriteImg);
        View otherList = byElements ? totalListLayout : lastListLayout;
        if (otherList != null) {
            otherList.setVisibility(View.GONE);
        }
        if (viewModeText != null) {
            // The caption offers the mode a click would switch to.
            viewModeText.setText(viewMode == 2 ? "Списком" : "По элементам");
        }
        if (noMarksReminderLayout != null) {
            // The banner shows only in due-reminder mode. Its message differs depending on whether
            // any marks matched.
            noMarksReminderLayout.setVisibility(showActiveReminders ? View.VISIBLE : View.GONE);
        }
        if (noMarksReminderMessage != null) {
            noMarksReminderMessage.setText(marks.isEmpty() ? "Сработавших напоминаний нет" : "Показаны сработавшие напоминания");
        }
        // The alarm banner is refreshed on every reload, so its count follows mark changes.
        ElementMarksController.showAlarms(activity, alarmsLayout, alarmImage, alarmCaption, alarmAnimationLayout,
                alarmAnimationCountText, -1, -1);
    }

    /** List by element: a group's header is the element and its mark count, rows as in the full list. */
    private class ByElementAdapter extends BaseExpandableListAdapter {
        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int group) {
            return groups.get(group).getCount();
        }

        @Override
        public Object getGroup(int group) {
            return groups.get(group);
        }

        @Override
        public Object getChild(int group, int child) {
            return groups.get(group).getItem(child);
        }

        @Override
        public long getGroupId(int group) {
            // Positions serve as ids and hasStableIds is false, because the groups are rebuilt on
            // each reload.
            return group;
        }

        @Override
        public long getChildId(int group, int child) {
            return child;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int group, boolean expanded, View convertView, ViewGroup parent) {
            // Group headers are plain TextViews from a platform layout. A recycled view is reused
            // only when it is a TextView.
            TextView title = convertView instanceof TextView ? (TextView) convertView : (TextView) BaseActivity
                    .getInflater(activity).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
            // A group is never empty, because reload creates a group only while adding its first
            // mark. Item 0 therefore always exists.
            MarkItem first = (MarkItem) groups.get(group).getItem(0);
            title.setText(String.format("%s (%d)", first.element != null ? first.element.getTitle() : "Без элемента",
                    groups.get(group).getCount()));
            return title;
        }

        @Override
        public View getChildView(int group, int child, boolean last, View convertView, ViewGroup parent) {
            // A recycled TextView is a group header, not a row, so it is not passed to the row
            // adapter for reuse.
            return groups.get(group).getView(child, convertView instanceof TextView ? null : convertView, parent);
        }

        @Override
        public boolean isChildSelectable(int group, int child) {
            return true;
        }
    }

    /**
     * Only stops message-driven reloads. resume rereads the marks anyway.
     */
    public void pause() {
        paused = true;
    }

    /** The tab is shown: reread the database and check the marks against the server. */
    public void resume() {
        // Local data appears at once through reload. The preloader then stays visible until the
        // sync callback runs.
        paused = false;
        reload();
        if (preloaderLayout != null) {
            preloaderLayout.setVisibility(View.VISIBLE);
        }
        FavoriteStore.syncWithServer(new Runnable() {
            @Override
            public void run() {
                // The callback only hides the preloader. Rereading the marks is left to reload
                // calls, such as those from onMessage.
                if (MarksPresenter.this.preloaderLayout != null) {
                    MarksPresenter.this.preloaderLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /** 64/65: the marks changed; reread (when paused, on return). */
    public boolean onMessage(Message msg) {
        // Both codes are reported as handled even while paused. A paused presenter just skips the
        // reload.
        if (msg.what == FavoriteStore.MSG_MARK_CHANGED || msg.what == FavoriteStore.MSG_MARKS_SYNCED) {
            if (!paused) {
                reload();
            }
            return true;
        }
        return false;
    }

    /**
     * Drops the flat list's adapter, the rows and the activity. After this, reload returns at
     * once.
     */
    public void release() {
        if (totalList != null) {
            totalList.setAdapter(null);
        }
        marks.clear();
        adapter = null;
        activity = null;
    }
}
