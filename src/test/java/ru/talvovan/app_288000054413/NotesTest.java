/*
 * Fills the server's notes table before every test, then opens NotesActivity from the launcher
 * menu and works through its tabs, desktop buttons and note list. A tab and a desktop together
 * decide which notes the list shows, a tap acts on the note's format, and an ordinary note opens
 * OneNoteActivity, whose history button leads to NoteArchiveActivity. The second test opens the
 * screen twice and counts rows in the local Notes table to show that repeated reads store nothing
 * twice. store, await, idle and settle come from ServerSessionTest.
 */
package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.data.Database;
import app.element.ui.AppSettings;
import db.Tables;
import stub.Json;
import stub.NotesApi;

/**
 * Notes from the launcher's menu, on the notes the server stand-in holds: tabs, desktops, opening
 * a note, a link or an unsupported one, and a note's change history.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest extends ServerSessionTest {

    @Before
    public void notesOnTheServer() {
        // Every note is removed first so that notes left by other tests cannot change the titles
        // and counts asserted below.
        store.delete(NotesApi.NOTES, r -> true);
        int me = AppSettings.getCurrentUserId();
        // Note 1 is inserted twice, with date_modify 100 and 200: the list shows only the newer
        // caption, while the history lists both versions.
        note(me, 1, 100, "Работа", "Проекты", 0, "План", 0, "Первый вариант", 0);
        note(me, 1, 200, "Работа", "Проекты", 0, "План на год", 0, "Второй вариант", 0);
        note(me, 2, 150, "Работа", "Проекты", 0, "Сайт", 1, "example.org/docs", 1);
        // A note with format 3 must be refused with a toast naming the drawing format instead of
        // being opened.
        note(me, 3, 150, "Работа", "Архив", 0, "Рисунок", 3, "", 0);
        // The Дом note has an empty desktop, yet it must show as soon as its tab is selected.
        note(me, 4, 150, "Дом", "", 0, "Покупки", 0, "Хлеб", 0);
    }

    private static void note(int user, int id, int modify, String tab, String desktop, int sector, String caption,
                             int format, String text, int kind) {
        // Json.obj takes alternating keys and values, so every argument becomes one field of the
        // stored note.
        store.insert(NotesApi.NOTES, Json.obj("user_id", user, "note_id", id, "date_modify", modify, "tab", tab,
                "desktop", desktop, "sector", sector, "caption", caption, "format", format, "text", text, "kind", kind));
    }

    private static List<String> titles(ListView list) {
        List<String> t = new ArrayList<>();
        // Rows are compared by the toString of each adapter item, which the assertions treat as
        // the note's caption.
        for (int i = 0; i < list.getAdapter().getCount(); i++) t.add(list.getAdapter().getItem(i).toString());
        return t;
    }

    private static void tap(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                // The click passes a null view and uses the index as both position and id, so the
                // list's item handling must work without the row view.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // A missing title fails loudly instead of the tap silently doing nothing.
        throw new AssertionError("no note " + title);
    }

    @Test
    public void notesOpenByTabAndDesktopAndANoteShowsItsHistory() {
        NotesActivity notes = RegistrationTest.openFromMenu(R.id.mainMenuNotes, NotesActivity.class);
        assertEquals("Заметки", notes.getTitle().toString());
        ListView list = notes.findViewById(R.id.notesDesktopListView);
        // The notes arrive from the server in the background, so the test waits for a non-empty
        // adapter before it reads the list.
        await("the notes came from the server", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        TabHost tabs = notes.findViewById(R.id.notesTabHost);
        // At first only the Работа tab's Проекты desktop is shown: the Архив and Дом notes are
        // left out, and note 1 appears once, under its newer caption.
        assertEquals(List.of("План на год", "Сайт"), titles(list));

        clickText(notes.findViewById(R.id.noteDesktopsTabsLayout), "Архив");
        tap(list, "Рисунок");
        assertEquals("Формат drawing не поддерживается", ShadowToast.getTextOfLatestToast());

        clickText(notes.findViewById(R.id.noteDesktopsTabsLayout), "Проекты");
        tap(list, "Сайт");
        Intent link = shadowOf(notes).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://example.org/docs", link.getDataString());

        // Tabs are selected by tag, and the tag is the tab name given in the notes.
        tabs.setCurrentTabByTag("Дом");
        assertEquals(List.of("Покупки"), titles(list));
        tabs.setCurrentTabByTag("Работа");
        tap(list, "План на год");
        Intent open = shadowOf(notes).getNextStartedActivity();
        assertEquals(OneNoteActivity.class.getName(), open.getComponent().getClassName());
        OneNoteActivity one = Robolectric.buildActivity(OneNoteActivity.class, open).setup().get();
        // The opened note shows the text of its newer version.
        assertEquals("Второй вариант", ((TextView) one.findViewById(R.id.oneNoteText)).getText().toString());

        one.findViewById(R.id.oneNoteBtnHistory).performClick();
        Intent history = shadowOf(one).getNextStartedActivity();
        NoteArchiveActivity archive = Robolectric.buildActivity(NoteArchiveActivity.class, history).setup().get();
        idle();
        // Only the start of the title is checked.
        assertTrue(archive.getTitle().toString().startsWith("История изменений"));
        ListView versions = archive.findViewById(R.id.noteArchiveListView);
        // The two rows are the two versions of note 1, with date_modify 100 and 200.
        assertEquals(2, versions.getAdapter().getCount());
        View row = versions.getAdapter().getView(0, null, versions);
        assertEquals("Имя: План на год", ((TextView) row.findViewById(R.id.noteArchiveItemCaption)).getText().toString());
        View content = row.findViewById(R.id.noteArchiveItemContentLayout);
        // A history row starts collapsed, and each tap on its drop button toggles the content
        // between visible and gone.
        assertEquals(View.GONE, content.getVisibility());
        row.findViewById(R.id.noteArchiveItemDropBtn).performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        row.findViewById(R.id.noteArchiveItemDropBtn).performClick();
        assertEquals(View.GONE, content.getVisibility());
    }

    /** Each visit reads the server's notes again: a version already in the local base is not stored twice */
    @Test
    public void aSecondVisitStoresNoVersionTwice() {
        // Both visits wait for a filled list and then settle, so that any local storing is
        // finished before the next visit and before the count.
        for (int visit = 0; visit < 2; visit++) {
            NotesActivity notes = RegistrationTest.openFromMenu(R.id.mainMenuNotes, NotesActivity.class);
            ListView list = notes.findViewById(R.id.notesDesktopListView);
            await("the notes came from the server", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            settle();
        }
        Cursor c = Database.query("SELECT COUNT(*) FROM " + Tables.Notes.TABLE);
        c.moveToFirst();
        // Five rows match the five inserted records, both versions of note 1 included; storing a
        // version twice would raise the count.
        assertEquals(5, c.getInt(0));
        c.close();
    }

    /** Taps the child of a row of buttons that shows this text */
    private static void clickText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            // Only a TextView child whose text matches exactly is clicked, and idle then lets the
            // list refill for the chosen desktop.
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                v.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }
}
