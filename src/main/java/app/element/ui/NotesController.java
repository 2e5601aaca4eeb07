/*
 * Groups the current user's notes from the local database into tab, then desktop, then sector, and
 * shows them. refresh rebuilds that map and the TabHost tabs, and showTab draws the current tab's
 * desktop buttons. showDesktop fills the shared sectors list, which both the single ListView and
 * the ViewPager2 adapter read, and the dots follow the pager's page. syncWithServer stores new
 * server versions on a thread and then sends event 3, which handleMessage answers with refresh.
 * bindViews must come before refresh or onResume, because both use the views it stores.
 */
package app.element.ui;

import android.content.ContentValues;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.adapter.NoteEntry;
import app.animation.AppLog;
import app.animation.ContactsEventSender;
import app.animation.HttpConfigurer;
import app.animation.ServerConfig;
import app.data.Database;
import callbacks.ElementCallback;
import db.Tables;
import model.Element;
import model.ElementFactory;
import ru.talvovan.app_288000054413.BaseActivity;
import settings.MarkSettings;

/**
 * The user's notes by tab (TabHost), the tab's desktops (a row of buttons) and each desktop's
 * sectors (vertical pages with dots; a one-sector desktop is a plain list). The notes live in
 * the local database (table notes, one version a row); when the screen shows, new versions come
 * from the server (GET /api/notes), then event 3 goes out with the notes type (-10).
 */
public class NotesController {

    public interface OnNoteSelectedListener {
        void onNoteSelected(NoteEntry note);
    }

    public interface OnNoteOpenListener {
        void onNoteOpen(int noteID);
    }

    private final BaseActivity activity;
    private final MarkSettings settings;
    private final OnNoteSelectedListener selectedListener;
    private final OnNoteOpenListener openListener;
    private final ElementCallback elementCallback;
    /**
     * Used to bring the end of a server sync back to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TabHost tabHost;
    private LinearLayout desktopTabsLayout;
    private ListView desktopListView;
    private ViewPager2 sectorsPager;
    private LinearLayout desktopLayout;
    private LinearLayout dotsLayout;

    /** tab -> desktop -> sector -> notes */
    private final Map<String, Map<String, Map<Integer, List<NoteEntry>>>> notes = new LinkedHashMap<>();
    /**
     * currentTab and currentDesktop keep the user's choice across refreshes and are reset only
     * when that tab or desktop no longer exists.
     */
    private String currentTab;
    private String currentDesktop;
    /**
     * The current desktop's sector lists in ascending sector number; SectorsAdapter pages and
     * showDots both index into it.
     */
    private final List<List<NoteEntry>> sectors = new ArrayList<>();

    public NotesController(BaseActivity activity, MarkSettings settings, OnNoteSelectedListener selectedListener,
                           OnNoteOpenListener openListener, ElementCallback elementCallback) {
        this.activity = activity;
        this.settings = settings;
        this.selectedListener = selectedListener;
        this.openListener = openListener;
        this.elementCallback = elementCallback;
    }

    public void bindViews(TabHost tabHost, LinearLayout desktopTabsLayout, HorizontalScrollView desktopTabsScrollView,
                          ListView desktopListView, HorizontalScrollView tabsScrollView, ViewPager2 sectorsPager,
                          LinearLayout desktopLayout, LinearLayout dotsLayout) {
        this.tabHost = tabHost;
        this.desktopTabsLayout = desktopTabsLayout;
        this.desktopListView = desktopListView;
        this.sectorsPager = sectorsPager;
        this.desktopLayout = desktopLayout;
        this.dotsLayout = dotsLayout;
        // setup must run before tabs are added to a TabHost that is not hosted by a TabActivity.
        tabHost.setup();
        bindList(desktopListView);
        // The adapter is set once; later, showDesktop changes its content through sectors and a
        // data-changed notice.
        sectorsPager.setAdapter(new SectorsAdapter());
        sectorsPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                showDots(position);
            }
        });
        refresh();
    }

    /** A tap picks a note, a long press opens it whole. */
    private void bindList(ListView list) {
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both the desktop list and every sector page hold NoteEntry items, so the cast
                // always matches.
                selectedListener.onNoteSelected((NoteEntry) parent.getItemAtPosition(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press.
                openListener.onNoteOpen(((NoteEntry) parent.getItemAtPosition(position)).id);
                return true;
            }
        });
    }

    /** Reloads the notes from the local database and shows them. */
    public void refresh() {
        notes.clear();
        // DISTINCT is needed because the table keeps one row per version, so each note id appears
        // once. Ascending ids make the tab and desktop order in the LinkedHashMaps follow the
        // lowest note id found in each.
        Cursor c = Database.query("SELECT DISTINCT " + Tables.Notes.NOTE_ID + " FROM " + Tables.Notes.TABLE + " WHERE "
                + Tables.Notes.USER_ID + " = ? ORDER BY " + Tables.Notes.NOTE_ID, String.valueOf(AppSettings.getCurrentUserId()));
        try {
            while (c.moveToNext()) {
                Element.NoteRecord r = (Element.NoteRecord) ElementFactory.get(c.getInt(0), Element.TYPE_NOTE);
                ElementFactory.fillNote(r);
                // A null tab or desktop is grouped under the empty string, so such notes still
                // appear.
                put(nonNull(r.tab), nonNull(r.desktop), r.sector, new NoteEntry(r.getId(), r.caption, r.format, r.kind));
            }
        } finally {
            c.close();
        }
        if (currentTab == null || !notes.containsKey(currentTab)) {
            // If the remembered tab is gone, the first tab in map order is chosen and the desktop
            // choice is reset; with no notes both become null.
            currentTab = notes.isEmpty() ? null : notes.keySet().iterator().next();
            currentDesktop = null;
        }
        // The tab to show is saved before rebuilding, and the listener is detached, so the tab
        // switches made while rebuilding do not overwrite currentTab and currentDesktop.
        String shown = currentTab;
        tabHost.setOnTabChangedListener(null);
        tabHost.setCurrentTab(0);
        tabHost.clearAllTabs();
        for (String tab : notes.keySet()) {
            // A tab's content is an empty view; the notes themselves show in the desktop views
            // outside the TabHost content.
            tabHost.addTab(tabHost.newTabSpec(tab).setIndicator(tab).setContent(new TabHost.TabContentFactory() {
                @Override
                public View createTabContent(String tag) {
                    return new View(activity);
                }
            }));
        }
        // With no notes there are no tabs and nothing is selected.
        if (shown != null) {
            tabHost.setCurrentTabByTag(shown);
        }
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                currentTab = tabId;
                currentDesktop = null;
                showTab();
            }
        });
        // Called directly, since the listener was detached while the saved tab was selected again.
        showTab();
    }

    private static String nonNull(String s) {
        return s != null ? s : "";
    }

    /**
     * Creates each level on first use. Desktops keep first-seen order in a LinkedHashMap, while
     * sectors sit in a TreeMap sorted by number: notes in sectors 3 then 1 yield pages in the
     * order 1, 3.
     */
    private void put(String tab, String desktop, int sector, NoteEntry note) {
        if (!notes.containsKey(tab)) notes.put(tab, new LinkedHashMap<String, Map<Integer, List<NoteEntry>>>());
        Map<String, Map<Integer, List<NoteEntry>>> desktops = notes.get(tab);
        if (!desktops.containsKey(desktop)) desktops.put(desktop, new TreeMap<Integer, List<NoteEntry>>());
        Map<Integer, List<NoteEntry>> bySector = desktops.get(desktop);
        if (!bySector.containsKey(sector)) bySector.put(sector, new ArrayList<NoteEntry>());
        bySector.get(sector).add(note);
    }

    /** The current tab's desktops as buttons; the chosen desktop shows. */
    private void showTab() {
        desktopTabsLayout.removeAllViews();
        Map<String, Map<Integer, List<NoteEntry>>> desktops = currentTab != null ? notes.get(currentTab) : null;
        // Without a current tab, showDesktop(null) empties sectors and hides the desktop layout.
        if (desktops == null) {
            showDesktop(null);
            return;
        }
        if (currentDesktop == null || !desktops.containsKey(currentDesktop)) {
            // Falls back to the tab's first desktop; a tab in the map always has at least one,
            // since put creates levels only when adding a note.
            currentDesktop = desktops.keySet().iterator().next();
        }
        for (final String desktop : desktops.keySet()) {
            TextView button = new TextView(activity);
            // A desktop with the empty name, from a null desktop, gets a default caption.
            button.setText(desktop.length() > 0 ? desktop : "Рабочий стол");
            button.setPadding(16, 8, 16, 8);
            // The chosen desktop is black and the others gray; a tap stores the new choice and
            // redraws the whole row of buttons.
            button.setTextColor(desktop.equals(currentDesktop) ? Color.BLACK : Color.GRAY);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentDesktop = desktop;
                    showTab();
                }
            });
            desktopTabsLayout.addView(button);
        }
        showDesktop(desktops.get(currentDesktop));
    }

    /**
     * No sectors hides the desktop; exactly one shows its notes in the plain list; two or more
     * show the pager with dots.
     */
    private void showDesktop(Map<Integer, List<NoteEntry>> bySector) {
        sectors.clear();
        if (bySector != null) sectors.addAll(bySector.values());
        desktopLayout.setVisibility(sectors.isEmpty() ? View.GONE : View.VISIBLE);
        boolean single = sectors.size() == 1;
        desktopListView.setVisibility(single ? View.VISIBLE : View.GONE);
        desktopListView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                single ? sectors.get(0) : new ArrayList<NoteEntry>()));
        sectorsPager.setVisibility(single ? View.GONE : View.VISIBLE);
        // sectors was changed in place, so the pager's adapter must be told explicitly.
        sectorsPager.getAdapter().notifyDataSetChanged();
        // Jumps to the first sector without animation, and the dots are drawn for it directly.
        sectorsPager.setCurrentItem(0, false);
        showDots(0);
    }

    /** A dot per desktop sector, the current one dark. */
    private void showDots(int current) {
        dotsLayout.removeAllViews();
        // One sector or none gets no dots.
        if (sectors.size() < 2) return;
        Point size = settings.getSize();
        // The dot side is the smaller screen side over 40, but at least 8 px: 1080×1920 gives 27,
        // while 240×320 gives 6, which is raised to 8.
        int d = Math.max(8, Math.min(size.x, size.y) / 40);
        for (int i = 0; i < sectors.size(); i++) {
            View dot = new View(activity);
            dot.setBackgroundColor(i == current ? Color.DKGRAY : Color.LTGRAY);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(d, d);
            // Each dot has half its side as margin on every edge, so neighbouring dots sit one dot
            // apart.
            lp.setMargins(d / 2, d / 2, d / 2, d / 2);
            dotsLayout.addView(dot, lp);
        }
    }

    /** A sector's page is the list of its notes. */
    private class SectorsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each page is a new full-size ListView with the same tap and long-press handlers as
            // the plain desktop list.
            ListView list = new ListView(activity);
            list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            bindList(list);
            // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(list) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((ListView) holder.itemView).setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                    sectors.get(position)));
        }

        @Override
        public int getItemCount() {
            return sectors.size();
        }
    }

    /** New note versions from the server into the local database; the notes screens then reload. */
    public void syncWithServer() {
        // The user id is read before the thread starts, so the request and the stored rows both
        // belong to the user who was current at the call.
        final int userId = AppSettings.getCurrentUserId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray rows = new JSONObject(HttpConfigurer.get(ServerConfig.getBaseUrl() + "/api/notes?user=" + userId))
                            .getJSONArray("notes");
                    for (int i = 0; i < rows.length(); i++) {
                        // Rows are stored one at a time, so if a later row fails, the rows already
                        // inserted stay.
                        store(rows.getJSONObject(i), userId);
                    }
                } catch (Exception e) {
                    AppLog.warn("NOTES", "notes list failed: " + e.getMessage());
                    // On any failure the event is not sent.
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // notesKnown walks the notes map on the main thread, the same thread
                        // refresh rebuilds it on.
                        for (Element.NoteRecord r : notesKnown()) {
                            ElementFactory.fillNote(r);
                        }
                        // Event 3 with the notes type; handleMessage answers that pair with
                        // refresh.
                        ContactsEventSender.send(3, Element.TYPE_NOTE, -1, notesKnown());
                    }
                });
            }
        }, "notes-sync").start();
    }

    private List<Element.NoteRecord> notesKnown() {
        List<Element.NoteRecord> list = new ArrayList<>();
        for (Map<String, Map<Integer, List<NoteEntry>>> desktops : notes.values())
            for (Map<Integer, List<NoteEntry>> bySector : desktops.values())
                for (List<NoteEntry> entries : bySector.values())
                    for (NoteEntry e : entries)
                        if (e.record != null) list.add(e.record);
        return list;
    }

    /** Stores a note version the database does not hold yet. */
    private static synchronized void store(JSONObject row, int userId) {
        // A missing id becomes -1 and a missing date 0, passed as strings for the query arguments.
        String noteId = String.valueOf(row.optInt(Tables.Notes.NOTE_ID, -1));
        String modify = String.valueOf(row.optInt(Tables.Notes.DATE_MODIFY, 0));
        Cursor c = Database.query("SELECT 1 FROM " + Tables.Notes.TABLE + " WHERE " + Tables.Notes.NOTE_ID + " = ? AND "
                + Tables.Notes.DATE_MODIFY + " = ?", noteId, modify);
        try {
            // A version already stored, with the same note id and modify date, is skipped, so
            // repeated syncs do not duplicate rows.
            if (c.moveToFirst()) return;
        } finally {
            c.close();
        }
        ContentValues cv = new ContentValues();
        // Only SYNC_COLUMNS are copied: numbers as long, strings and other values as text, and
        // missing or JSON-null values are left out.
        for (String col : Tables.Notes.SYNC_COLUMNS) {
            Object v = row.opt(col);
            if (v instanceof Number) cv.put(col, ((Number) v).longValue());
            else if (v != null && v != JSONObject.NULL) cv.put(col, v.toString());
        }
        // The row belongs to the user the sync ran for, overriding any user value in the server
        // row.
        cv.put(Tables.Notes.USER_ID, userId);
        Database.getDatabase().insert(Tables.Notes.TABLE, null, cv);
    }

    /** Event 3 about notes (type -10) reloads them. */
    public boolean handleMessage(Message msg) {
        // arg1 carries the element type; other messages are left for other handlers.
        if (msg.what == 3 && msg.arg1 == Element.TYPE_NOTE) {
            refresh();
            return true;
        }
        return false;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // The dots are redrawn because their size comes from the screen size, which may differ
        // after the change.
        showDots(sectorsPager.getCurrentItem());
    }

    public void onResume() {
        // Shows the local notes at once; the sync that follows refreshes them again when its event
        // 3 is handled.
        refresh();
        syncWithServer();
    }
}
