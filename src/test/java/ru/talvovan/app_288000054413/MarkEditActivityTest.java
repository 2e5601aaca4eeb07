/*
 * Drives MarkEditActivity from the marks tab: a mark is inserted straight into FavoriteStore, the
 * launcher's marks tab is opened, a click on the row records the editor's intent, and that intent
 * is used to build the editor by hand, since Robolectric only records activities that are started.
 * Changes are then made through Back or the delete menu item, each dialog answered by its button
 * text, and the outcome is checked in the store, the activity result, the launcher's list and the
 * server's marks. The static helpers from MarksScreen carry the UI steps, and storedText reads a
 * mark back by its increment id.
 */
package ru.talvovan.app_288000054413;

import static app.talvovan.homepage.MarksScreen.background;
import static app.talvovan.homepage.MarksScreen.clickInDialog;
import static app.talvovan.homepage.MarksScreen.clickInPopup;
import static app.talvovan.homepage.MarksScreen.idle;
import static app.talvovan.homepage.MarksScreen.marksList;
import static app.talvovan.homepage.MarksScreen.openMarksTab;
import static app.talvovan.homepage.MarksScreen.row;
import static app.talvovan.homepage.MarksScreen.serverMarks;
import static app.talvovan.homepage.MarksScreen.titles;
import static app.talvovan.homepage.MarksScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import app.adapter.MarkItem;
import app.element.ui.MarkEditor;
import app.talvovan.homepage.MarksTestBase;
import app.marks.FavoriteStore;
import model.Element;
import model.ElementFactory;

/**
 * A mark opened from the marks tab in MarkEditActivity (MarkEditor): text and flag edited and saved on Back show in
 * the list and reach the server; an emptied mark is offered for deletion; delete from the menu and leaving with
 * unsaved text ask first.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkEditActivityTest extends MarksTestBase {

    @Test
    public void editedTextAndFlagAreSavedAndShownInTheList() throws Exception {
        // insertMark returns the mark's increment id, which the editor is expected to send back in
        // its result; the mark belongs to the user element with id 77 built by contact().
        int incId = FavoriteStore.insertMark(contact(), "Позвонить", 0, 0, null, null, false, null, null, null);
        ActivityController<ContactsMainMenuActivity> launcher = openMarksTab(null);
        ListView list = marksList(launcher.get());

        row(list, 0).findViewById(R.id.oneMarkContentLayout).performClick();
        // getNextStartedActivity removes the intent it returns, so each recorded start can be read
        // only once.
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        assertNotNull("the row opens the mark", intent);
        assertEquals(MarkEditActivity.class.getName(), intent.getComponent().getClassName());
        // The launcher is paused and stopped while the editor is in front; the start and resume
        // below bring it back, and at that point the list must show the saved text.
        launcher.pause().stop();
        MarkEditActivity edit = Robolectric.buildActivity(MarkEditActivity.class, intent).setup().get();
        EditText text = edit.findViewById(R.id.activityMarkEditMarkText);
        assertEquals("Позвонить", text.getText().toString());

        text.setText("Позвонить в пятницу");
        edit.findViewById(R.id.activityMarkEditMarkFlagLayout).performClick();
        // The flag layout opens a popup, and the colour is chosen by its visible text.
        clickInPopup("Зеленый");
        // Back with changed content asks whether to save; idle lets the dialog appear before its
        // "Да" button is clicked.
        edit.onBackPressed();
        idle();
        clickInDialog("Да");

        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The result carries the mark's increment id under mark_edit_increment_id_param; -1 is
        // only the default for a missing extra.
        assertEquals(incId, shadowOf(edit).getResultIntent().getIntExtra("mark_edit_increment_id_param", -1));
        launcher.start().resume();
        idle();
        assertEquals(List.of("Позвонить в пятницу"), titles(list));
        assertEquals(Color.parseColor("#E6F6E6"), background(row(list, 0)));
        // The server update is not immediate, so waitFor polls until a server mark with the new
        // text exists and its color field equals 3, the value expected for the flag chosen above.
        waitFor("the change reached the server", () -> !serverMarks(server, "Позвонить в пятницу").isEmpty()
                && ((Number) serverMarks(server, "Позвонить в пятницу").get(0).get("color")).intValue() == 3);
    }

    /** The menu's delete asks first and only "Да" deletes; Back on an emptied mark offers to delete it. */
    @Test
    public void menuDeleteAndEmptiedMarkAskFirst() throws Exception {
        int incId = FavoriteStore.insertMark(contact(), "Черновик", 0, 0, null, null, false, null, null, null);
        MarkEditActivity edit = openEditor();

        // The first try is cancelled to show that the menu item only asks: the editor stays open
        // and the stored text is unchanged, and only the second try, answered "Да", deletes.
        shadowOf(edit).clickMenuItem(MarkEditor.MENU_DELETE_MARK);
        clickInDialog("Отмена");
        assertFalse(edit.isFinishing());
        assertEquals("Черновик", storedText(incId));
        shadowOf(edit).clickMenuItem(MarkEditor.MENU_DELETE_MARK);
        clickInDialog("Да");
        assertTrue(edit.isFinishing());
        // The same loadMarks query that storedText scans comes back empty, so the only mark is
        // gone.
        assertTrue(FavoriteStore.loadMarks(-1, -1, null, 0, 0, null).isEmpty());

        // A new mark is needed because the first was deleted; openEditor always clicks row 0, so
        // exactly one mark must be stored when it runs.
        int other = FavoriteStore.insertMark(contact(), "Набросок", 0, 0, null, null, false, null, null, null);
        edit = openEditor();
        ((EditText) edit.findViewById(R.id.activityMarkEditMarkText)).setText("");
        edit.onBackPressed();
        idle();
        // Until the dialog is answered nothing is removed, so the store still holds the original
        // text.
        assertEquals("Набросок", storedText(other));
        clickInDialog("Да");
        assertTrue(edit.isFinishing());
        assertTrue(FavoriteStore.loadMarks(-1, -1, null, 0, 0, null).isEmpty());
    }

    /** Back with changed text asks whether to save; "Нет" leaves the stored mark as it was. */
    @Test
    public void backWithUnsavedTextAsksAndNoKeepsTheMark() throws Exception {
        int incId = FavoriteStore.insertMark(contact(), "Купить билеты", 0, 0, null, null, false, null, null, null);
        MarkEditActivity edit = openEditor();

        ((EditText) edit.findViewById(R.id.activityMarkEditMarkText)).setText("Купить билеты на поезд");
        edit.onBackPressed();
        idle();
        // With changed text Back must not finish at once but wait for the answer.
        assertFalse("asks before leaving", edit.isFinishing());
        clickInDialog("Нет");
        assertTrue(edit.isFinishing());
        // Answering "Нет" discards the edit, so the store keeps the text inserted at the start.
        assertEquals("Купить билеты", storedText(incId));
    }

    private static Element contact() {
        return ElementFactory.getElement(Element.TYPE_USER, 77);
    }

    /** The editor of the one stored mark, opened by a click on its row in the marks tab */
    private static MarkEditActivity openEditor() {
        ActivityController<ContactsMainMenuActivity> launcher = openMarksTab(null);
        row(marksList(launcher.get()), 0).findViewById(R.id.oneMarkContentLayout).performClick();
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        MarkEditActivity edit = Robolectric.buildActivity(MarkEditActivity.class, intent).setup().get();
        idle();
        return edit;
    }

    private static String storedText(int incId) {
        // Scans every stored mark and returns null when no mark has this increment id, as after a
        // delete.
        for (MarkItem m : FavoriteStore.loadMarks(-1, -1, null, 0, 0, null)) {
            if (m.increment == incId) {
                return m.text;
            }
        }
        return null;
    }
}
