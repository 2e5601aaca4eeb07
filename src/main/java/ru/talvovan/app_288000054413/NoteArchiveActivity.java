/*
 * Shows the change history of one note. onCreate takes the note id from the restored bundle,
 * builds a NoteEntry for it, and attaches an adapter over the shared items list. loadNotes then
 * queries the database and swaps the rows into that list on the UI thread. Each row has an icon
 * that expands or collapses its content section. A message of kind 3 about the same note record
 * makes the screen reload both its title and its rows.
 */
package ru.talvovan.app_288000054413;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.adapter.NoteArchiveAdapter;
import app.adapter.NoteEntry;
import app.adapter.NoteListItem;

import app.animation.BundleUtils;
import app.animation.ImageStore;
import app.animation.ViewUtils;

import app.element.ui.AppSettings;
import app.data.Database;
import app.database.Queries;

import model.Element;
import model.ElementFactory;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter holds a reference to items, so loadNotes changes that one list in place and never
 * replaces it.
 */
public class NoteArchiveActivity extends BaseActivity implements View.OnClickListener {
    private NoteEntry note = null;
    private NoteArchiveAdapter adapter = null;
    private List<NoteListItem> items = new ArrayList<NoteListItem>();

    /**
     * Held per instance, so each screen keeps its own value. onCreate resets it to -1 before
     * reading the bundle, so an id from another instance never leaks in when no state is saved.
     */
    private int noteId;

    @Override
    public void onClick(View v) {

    }

    /**
     * Reads every row for noteId into a local list, then copies it into items on the UI thread.
     * The adapter's backing list is therefore only changed where the adapter is drawn. A null or
     * empty cursor still reaches the UI step and leaves items empty.
     */
    private void loadNotes() {
        final ArrayList<NoteListItem> loaded = new ArrayList<NoteListItem>();

        Queries.Query sql_query = AppSettings.NoteSelect.sqlFor(noteId);
        Cursor cursor = null;

        try {
            // The finally block closes the cursor even if building a row throws; the exception
            // still propagates and the UI update is skipped.
            cursor = Database.query(sql_query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            // Takes column 1 as an int and columns 6 and 8 as strings, so the item
                            // depends on the column order of the NoteSelect query.
                            NoteListItem rec = new NoteListItem(cursor.getInt(1), cursor.getString(6), cursor.getString(8));

                            loaded.add(rec);
                        } while (cursor.moveToNext());
                    }
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

		BaseActivity.runOnUi(this, new Runnable() {
            @Override
            public void run() {
                // Clearing first makes a reload replace the old rows rather than append
                // duplicates.
                items.clear();

                items.addAll(loaded);
                // adapter is null only before onCreate has created it; the list is still filled,
                // and the adapter shows it once attached.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.getInflater(this);
        View view = inflater.inflate(R.layout.activity_one_note_view, null);
        setContentView(view);

        // The reset must come before restoreState, so that loadNote sees -1 and returns null when
        // no bundle is available.
        noteId = -1;

        Bundle data = restoreState(savedInstanceState);
        if (data != null) {
            noteId = BundleUtils.getInt(data, "note_id", -1);
        }

        // Loaded before the adapter and loadNotes run, because handleMessage and refreshTitle read
        // note and treat null as no note.
        note = loadNote(noteId);

        adapter = new NoteArchiveAdapter(this, items, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only icon clicks toggle a row. The icon sits two levels below the row view that
                // holds noteArchiveItemContentLayout, so the code walks up two parents before
                // searching.
                if (v instanceof ImageView) {
                    View parentView = (View) v.getParent();
                    if (parentView != null) {
                        parentView = (View)parentView.getParent();
                    }
                    if (parentView != null) {
                        LinearLayout ll = (LinearLayout) parentView.findViewById(R.id.noteArchiveItemContentLayout);

                        if (ll != null) {
                            // The icon shows the next action: a visible section gets the "_right"
                            // drawable as it collapses, a hidden one gets "_down" as it expands.
                            boolean lastState = ll.getVisibility() == View.VISIBLE;
                            StringBuilder img = new StringBuilder("@drawable;vmg_contact_group");

                            if (lastState) {
                                img.append("_right");
                            } else {
                                img.append("_down");
                            }

                            // The icon is set to half the store's icon size, so a 48x48 icon size
                            // gives a 24x24 icon; the casts drop fractions, so 45 gives 22.
                            int w = (int) (ImageStore.getIconSize()
                                    .width * 0.5f);
                            int h = (int) (ImageStore.getIconSize()
                                    .height * 0.5f);
                            ImageView icon = (ImageView) v;
                            ViewUtils.setSize(icon, w, h);

                            icon.setImageDrawable(ImageStore.getDrawable(img.toString()));

                            ll.setVisibility(lastState ? View.GONE : View.VISIBLE);
                        }

                    }

                }

            }
        });

        ((ListView) view.findViewById(R.id.noteArchiveListView)).setAdapter(adapter);
        // Runs after setAdapter so the first notifyDataSetChanged reaches a list view that is
        // already wired.
        loadNotes();
    }

    @Override
    public void saveState(Bundle data) {
        if (data == null) {
            return;
        }

        try {
            // Only the id is saved; onCreate rebuilds the note and reloads its rows from it.
            BundleUtils.putInt(data, "note_id", noteId);

        } catch (Exception e) {
            // saving the state is best effort
        }
    }

    @Override
    public String describe() {
        // Falls back to "no_info" when no note was loaded, e.g. when noteId is -1.
        return String.format("NoteArchiveActivity>%s", note != null ? note.getInfo() : "no_info");
    }

    public NoteEntry loadNote(int noteID) {
        NoteEntry result = null;

        // A negative id yields null, and callers keep that as the no-note state.
        if (noteID >= 0) {
            Element.NoteRecord elm = (Element.NoteRecord) ElementFactory.find(noteID, -10);

            // The entry takes its id from the instance's noteId field, and its caption, format and
            // kind from the found record.
            result = new NoteEntry(this.noteId, elm.caption,
                    elm.format, elm.kind);
        }

        return result;
    }

    @Override
    public boolean handleMessage(Message msg) {

        // The base class gets the first chance; a message it consumes is not examined here.
        if (super.handleMessage(msg)) {
            return true;
        }

        switch (msg.what) {
            case 3: {
                int elemNum = msg.arg1;
                Object changed = msg.obj;

                // -10 is the element type of notes
                if (elemNum == -10) {
                    // Changes to other elements of the same type are ignored; only a match with
                    // this note's record triggers a reload.
                    if (note != null && note.record != null && changed != null) {
                        if (Element.isSame(changed, note.record)) {
                            refreshTitle();
                            loadNotes();
                        }
                    }
                }

            }

            // The message is never reported as consumed here, so handleMessage returns false even
            // after a reload.
            break;
        }

        return false;
    }

    @Override
    public void refreshTitle() {
        super.refreshTitle();

        if (note != null) {
            // The title is a fixed prefix plus the note title, passed through StringUtils.truncate
            // with the marker "<~>" and the limit 20. With no note loaded, the base title stays.
            setTitleText(StringUtils.truncate(
                    "История изменений " + note.title, "<~>", 20));
        }

        updateActionBar();
    }

}
