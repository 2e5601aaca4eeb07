/*
 * Drives a two-page notification pager backed by the local notifications table. The constructor
 * starts a background sync that copies the current user's notifications from the server into the
 * table and then sends events 78 and 3. handleMessage turns event 3 into a reload of every
 * NotificationsPage attached to the activity. bind must come before init, since init does nothing
 * without a pager. init then sets up the pages and tabs, restores the page history written by
 * saveState and selects the starting page. Each page change pushes the page being left onto a
 * stack that handleBackPressed pops, and tapping a row marks it read both locally and on the
 * server.
 */
package app.element.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

import app.animation.AppLog;
import app.animation.BundleUtils;
import app.animation.ContactsEventSender;
import app.animation.HttpConfigurer;
import app.animation.ServerConfig;
import app.data.Database;
import callbacks.ElementCallback;
import db.Tables;
import model.ElementFactory;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.TalvovanNotificationsActivity;

/**
 * Pages of the notifications screen: "important" (unread important notifications) and "all"
 * (every notification of the current user), read from the local notifications table, which takes
 * the server's notifications (GET /api/notifications). Keeps the history of visited pages for the
 * back button.
 */
public class TalvovanNotificationsController
{
    public interface FragmentManagerProvider
    {
        FragmentManager getFragmentManager();
    }

    public interface WidthProvider
    {
        int getWidth();
    }

    /** Page types, in pager order */
    public static final String[] TYPES = {"important", "all"};
    /**
     * Index-aligned with TYPES; pageOf also accepts these titles in place of a type key.
     */
    private static final String[] TITLES = {"Важные", "Все"};

    private final BaseActivity activity;
    private String notificationType;
    private final String savedHistory;
    private final ElementCallback elementCallback;
    /** the notification the screen was opened at ("talvovan_notification_id"), -1 - none */
    private final int notificationId;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    /**
     * Page indexes visited before the current one; the top is where back goes next.
     */
    private final Stack<Integer> history = new Stack<>();
    /**
     * Stays -1 until the first onPageSelected, so the initial selection pushes nothing onto the
     * history.
     */
    private int currentPage = -1;
    /**
     * Set by handleBackPressed so the following onPageSelected does not push the page being left;
     * without it, back would bounce between the same two pages forever.
     */
    private boolean goingBack = false;

    public TalvovanNotificationsController(BaseActivity activity, String notificationType, String pagerHistory, int containerId,
                                           ElementCallback elementCallback, FragmentManagerProvider fragmentManagerProvider,
                                           WidthProvider widthProvider)
    {
        this.activity = activity;
        this.notificationType = notificationType;
        this.savedHistory = pagerHistory;
        this.elementCallback = elementCallback;
        // Reload compares every row id against this value to check and scroll to the notification
        // the screen was opened for.
        this.notificationId = BundleUtils.getIntExtra(activity.getIntent(), "talvovan_notification_id", -1);
        // The sync runs on its own thread, so the constructor returns before the server answers.
        syncWithServer();
    }

    /**
     * The user tapped a notification: it is marked read (here and on the server) and its element
     * goes to the screen's ElementCallback.
     */
    public void onNotificationTapped(int id, int elementType, int elementId)
    {
        ContentValues cv = new ContentValues();
        cv.put(Tables.Notifications.IS_READ, 1);
        // Takes the same class lock as syncWithServer's read-then-replace step, so a sync cannot
        // read the old IS_READ value and write it back over this update.
        synchronized (TalvovanNotificationsController.class)
        {
            Database.getDatabase().update(Tables.Notifications.TABLE, cv, Tables.Notifications.ID + " = ?", new String[]{String.valueOf(id)});
        }
        final String sid = String.valueOf(id);
        // The server call runs on its own thread; a failure is only logged, and the local row
        // stays read because the sync merges the two read states with max.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    HttpConfigurer.post(ServerConfig.getBaseUrl() + "/api/notifications/read", "id", sid);
                }
                catch (Exception e)
                {
                    AppLog.warn("NOTIF", "read state not sent: " + e.getMessage());
                }
            }
        }, "notification-read").start();
        // Sent straight after the local update, so listeners see the changed read state without
        // waiting for the server.
        ContactsEventSender.send(78, 0, 0, null);
        // On the important page the tapped row now drops out, because that query keeps only unread
        // rows.
        onPagerRefreshed();
        // The sync stores -1 for a missing element_type or element_id, so rows without an element
        // are only marked read and nothing is opened.
        if (elementType != -1 && elementId >= 0)
            elementCallback.onElement(ElementFactory.getElement(elementType, elementId), 0);
    }

    /**
     * The current user's notifications from the server into the local table (new ones added, the
     * read state taken over unless one is read here already); then event 78 (the contacts tab's banner) and 3 (these pages) go out.
     */
    public static void syncWithServer()
    {
        // The user id is read before the thread starts, so every row from this request is stored
        // under that id even if the current user changes meanwhile.
        final int userId = AppSettings.getCurrentUserId();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // A failed request or a missing "notifications" key throws before any row is
                    // written. A row without "id" stops the loop but keeps the rows already
                    // written, and in both cases no events are sent.
                    JSONArray rows = new JSONObject(HttpConfigurer.get(ServerConfig.getBaseUrl() + "/api/notifications?user=" + userId))
                            .getJSONArray("notifications");
                    for (int i = 0; i < rows.length(); i++)
                    {
                        JSONObject o = rows.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        cv.put(Tables.Notifications.ID, o.getInt("id"));
                        cv.put(Tables.Notifications.TEXT, o.optString("text", ""));
                        cv.put(Tables.Notifications.USER_ID, userId);
                        cv.put(Tables.Notifications.IMPORTANT, o.optInt("important", 0));
                        // read here stays read, even if the server has not taken it yet
                        synchronized (TalvovanNotificationsController.class)
                        {
                            Cursor local = Database.query("SELECT " + Tables.Notifications.IS_READ + " FROM "
                                    + Tables.Notifications.TABLE + " WHERE " + Tables.Notifications.ID + " = ?", String.valueOf(o.getInt("id")));
                            // With no local row yet, readHere is 0 and the server's value decides.
                            int readHere = local.moveToFirst() ? local.getInt(0) : 0;
                            local.close();
                            // The read flag only moves towards read: local 1 and server 0 gives 1,
                            // local 0 and server 1 gives 1.
                            cv.put(Tables.Notifications.IS_READ, Math.max(readHere, o.optInt("is_read", 0)));
                            cv.put(Tables.Notifications.DATE, o.optLong("date", 0));
                            cv.put(Tables.Notifications.ELEMENT_TYPE, o.optInt("element_type", -1));
                            cv.put(Tables.Notifications.ELEMENT_ID, o.optInt("element_id", -1));
                            // On a conflict the existing row is replaced by exactly the columns
                            // set above, which is why IS_READ is merged first.
                            Database.getDatabase().insertWithOnConflict(Tables.Notifications.TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    }
                }
                catch (Exception e)
                {
                    AppLog.warn("NOTIF", "notifications list failed: " + e.getMessage());
                    // Skipping the events keeps the pages from reloading after a failed sync.
                    return;
                }
                ContactsEventSender.send(78, 0, 0, null);
                ContactsEventSender.send(3, 0, 0, null);
            }
        }, "notifications-sync").start();
    }

    /**
     * Only the pager and its tabs are used; the other views (old tab host mode) may be null.
     */
    public void bind(View tabHost, View tabsContainer, View tabsScroll, View content, View shade, ViewPager2 viewPager, TabLayout tabLayout)
    {
        // Only the pager and the tab layout are kept; the other arguments are ignored.
        this.viewPager = viewPager;
        this.tabLayout = tabLayout;
    }

    public void init()
    {
        // Without a bound pager nothing is set up, and handleBackPressed keeps returning false.
        if (viewPager == null)
            return;
        viewPager.setAdapter(new FragmentStateAdapter(activity)
        {
            @Override
            public Fragment createFragment(int position)
            {
                // The page keeps only its type key in its arguments, so a fragment the adapter
                // recreates still knows its filter.
                return NotificationsPage.newInstance(TYPES[position]);
            }

            @Override
            public int getItemCount()
            {
                return TYPES.length;
            }
        });
        if (tabLayout != null)
        {
            // Tab titles come from TITLES by position, matching the page order in TYPES.
            new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy()
            {
                @Override
                public void onConfigureTab(TabLayout.Tab tab, int position)
                {
                    tab.setText(TITLES[position]);
                }
            }).attach();
        }
        // saved history: page numbers separated by ';'
        if (savedHistory != null)
        {
            // For example, "1;0;" splits into "1" and "0" and pushes 1 then 0, so the first back
            // goes to page 0; text that is not a number is skipped.
            for (String s : savedHistory.split(";"))
            {
                try
                {
                    // Guards against empty pieces, such as from ";;", a leading ';' or an empty
                    // saved string.
                    if (s.length() > 0)
                        history.push(Integer.parseInt(s));
                }
                catch (NumberFormatException e)
                {
                    // skipped
                }
            }
        }
        // Registered before setCurrentItem so the initial selection already sets currentPage and
        // notificationType.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
        {
            @Override
            public void onPageSelected(int position)
            {
                // Example: the user is on page 0 and swipes to 1, so 0 is pushed. Back pops 0 with
                // goingBack set, so 1 is not pushed. The stack is now empty, and the next back
                // returns false.
                if (!goingBack && currentPage >= 0 && currentPage != position)
                    history.push(currentPage);
                goingBack = false;
                currentPage = position;
                notificationType = TYPES[position];
            }
        });
        // A null or unknown type opens page 0; the jump is not animated.
        viewPager.setCurrentItem(pageOf(notificationType), false);
    }

    private static int pageOf(String type)
    {
        // Either the key or the title matches, so "all" and "Все" both give 1.
        for (int i = 0; i < TYPES.length; i++)
            if (TYPES[i].equals(type) || TITLES[i].equals(type))
                return i;
        return 0;
    }

    /**
     * The pager was moved back and forth: the page shown reads its rows again.
     */
    public void onPagerRefreshed()
    {
        // Every attached page reloads, not only the visible one; a page whose view is not created
        // yet returns early because its adapter is null.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
        {
            if (f instanceof NotificationsPage)
                ((NotificationsPage) f).reload();
        }
    }

    /**
     * New notifications (event 3 - data changed) reload the pages.
     */
    public boolean handleMessage(Message msg)
    {
        // 3 is the event syncWithServer sends after a successful sync; any other message returns
        // false so the caller can handle it.
        if (msg.what == 3)
        {
            onPagerRefreshed();
            return true;
        }
        return false;
    }

    /**
     * Back goes to the previously visited page; false when there is none.
     */
    public boolean handleBackPressed()
    {
        if (viewPager == null || history.isEmpty())
            return false;
        goingBack = true;
        viewPager.setCurrentItem(history.pop(), true);
        return true;
    }

    public void onConfigurationChanged()
    {
        if (viewPager != null)
            viewPager.requestLayout();
    }

    public String getTag()
    {
        // Always the type of the selected page, since onPageSelected updates it after init.
        return notificationType;
    }

    /**
     * A new intent may ask for another page.
     */
    public void onNewIntent(Intent intent)
    {
        // Uses the same extra key that saveState writes.
        String type = intent != null ? intent.getStringExtra("talvovan_notification_type") : null;
        // Ignored until a pager is bound; the highlighted row set by notificationId does not
        // change.
        if (type != null && viewPager != null)
            viewPager.setCurrentItem(pageOf(type), true);
    }

    public void saveState(Bundle state)
    {
        // A null type is saved as an empty string, which pageOf maps to page 0.
        BundleUtils.putString(state, "talvovan_notification_type", notificationType != null ? notificationType : "");
        StringBuilder sb = new StringBuilder();
        // A Stack iterates from bottom to top, so [1, 0] becomes "1;0;", and init pushes the
        // values back in that order, restoring the same top.
        for (Integer i : history)
            sb.append(i).append(';');
        BundleUtils.putString(state, "TALVOVAN_NOTIFICATION_PAGER_HISTORY", sb.toString());
    }

    /**
     * One page: the notification texts, newest first.
     */
    public static class NotificationsPage extends Fragment
    {
        private ArrayAdapter<String> adapter;
        private ListView list;
        /** per row: notification id, element type, element id */
        private final ArrayList<int[]> rows = new ArrayList<>();

        public static NotificationsPage newInstance(String type)
        {
            NotificationsPage page = new NotificationsPage();
            Bundle args = new Bundle();
            // The type is kept in the arguments so it survives fragment recreation.
            args.putString("type", type);
            page.setArguments(args);
            return page;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            list = new ListView(inflater.getContext());
            adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The position is also the rows index, because reload adds to the adapter and
                    // to rows in the same order.
                    int[] row = rows.get(position);
                    ((TalvovanNotificationsActivity) getActivity()).controller.onNotificationTapped(row[0], row[1], row[2]);
                }
            });
            // Runs after the adapter exists; before that, reload returns without doing anything.
            reload();
            return list;
        }

        void reload()
        {
            if (adapter == null)
                return;
            // Any type other than "important", including a missing argument, gives the unfiltered
            // query.
            boolean important = "important".equals(getArguments() != null ? getArguments().getString("type") : null);
            int userId = AppSettings.getCurrentUserId();
            String columns = Tables.Notifications.ID + ", " + Tables.Notifications.TEXT + ", " + Tables.Notifications.ELEMENT_TYPE
                    + ", " + Tables.Notifications.ELEMENT_ID + " FROM " + Tables.Notifications.TABLE + " WHERE "
                    + Tables.Notifications.USER_ID + " = ?";
            // The important page adds "AND important = 1 AND is_read = 0" after the user filter;
            // both pages sort newest first by date.
            Cursor c = Database.query("SELECT " + columns + (important ? " AND " + Tables.Notifications.IMPORTANT
                    + " = 1 AND " + Tables.Notifications.IS_READ + " = 0" : "") + " ORDER BY " + Tables.Notifications.DATE
                    + " DESC", String.valueOf(userId));
            adapter.clear();
            rows.clear();
            // The notification the screen was opened for is checked and scrolled to on every
            // reload in which it appears.
            int opened = ((TalvovanNotificationsActivity) getActivity()).controller.notificationId;
            try
            {
                while (c.moveToNext())
                {
                    adapter.add(c.getString(1));
                    rows.add(new int[]{c.getInt(0), c.getInt(2), c.getInt(3)});
                    // A row that has become read no longer appears on the important page, so it
                    // cannot be highlighted there.
                    if (c.getInt(0) == opened)
                    {
                        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                        list.setItemChecked(rows.size() - 1, true);
                        list.setSelection(rows.size() - 1);
                    }
                }
            }
            finally
            {
                // The cursor is closed even if filling the list throws.
                c.close();
            }
            adapter.notifyDataSetChanged();
        }
    }
}
