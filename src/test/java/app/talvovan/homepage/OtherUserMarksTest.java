/*
 * Tests the per-user marks page reached through openUserMarks from a row of the marks tab. Each
 * test seeds FavoriteStore with marks and folders for contact(), opens the page, and drives its
 * list rows, send panel, reminder dialog and search bar by view ids and captions. Results are
 * checked against local rows, the titles the list draws and, for cut, the server's store. Most
 * steps idle the main looper so list refreshes land before titles are read.
 */
package app.talvovan.homepage;

import static app.talvovan.homepage.MarksScreen.clickInPopup;
import static app.talvovan.homepage.MarksScreen.clickText;
import static app.talvovan.homepage.MarksScreen.idle;
import static app.talvovan.homepage.MarksScreen.openUserMarks;
import static app.talvovan.homepage.MarksScreen.row;
import static app.talvovan.homepage.MarksScreen.serverMarks;
import static app.talvovan.homepage.MarksScreen.sortedTitles;
import static app.talvovan.homepage.MarksScreen.titles;
import static app.talvovan.homepage.MarksScreen.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.adapter.MarkItem;
import app.animation.ReminderDialog;
import app.marks.FavoriteStore;
import model.Element;
import model.ElementFactory;
import ru.talvovan.app_288000054413.OtherUserActivity;
import ru.talvovan.app_288000054413.R;

/**
 * A user's marks page (OtherUserMarksFragment2, ElementMarksController), opened from a row of the marks tab: marks
 * cut or copied into a folder, a new mark put into the folder picked on the send panel with a gallery picture, and
 * the search arrows stepping through the found marks.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherUserMarksTest extends MarksTestBase {

    /**
     * Returns the same user element on every call; the page opened by its row shows this user's
     * marks.
     */
    private static Element contact() {
        return ElementFactory.getElement(Element.TYPE_USER, 77);
    }

    private static int mark(String text) {
        // A top-level mark with flag 0, no time and no source; the returned id goes unused by
        // callers.
        return FavoriteStore.insertMark(contact(), text, 0, 0, null, null, false, null, null, null);
    }

    /** Cut moves a mark into the opened folder (here and on the server); copy leaves the original where it was. */
    @Test
    public void cutAndCopyPutMarksIntoTheOpenedFolder() throws Exception {
        FavoriteStore.insertFolder(contact(), "Работа", -1);
        mark("Отчет");
        mark("Звонок");
        OtherUserActivity page = openUserMarks("Отчет");
        View root = page.getWindow().getDecorView();
        ListView list = page.findViewById(R.id.otherUserMarksListView);

        // Cutting only marks the item. Opening the folder next shows it empty until the paste
        // caption is pressed.
        row(list, "Отчет").findViewById(R.id.oneMarkMenuBtnLayout).performClick();
        clickInPopup("Вырезать");
        row(list, "Работа").findViewById(R.id.oneMarkContentLayout).performClick();
        idle();
        // The folder stays empty until "Перенести сюда" pastes the cut mark into it.
        assertEquals(List.of(), titles(list));
        clickText(root, "Перенести сюда: Отчет");
        assertEquals(List.of("Отчет"), titles(list));
        // The ↑ caption leads back to the parent level, where the cut mark is no longer listed.
        clickText(root, "\u2191 Работа");
        assertEquals(List.of("Звонок", "Работа"), sortedTitles(list));

        row(list, "Звонок").findViewById(R.id.oneMarkMenuBtnLayout).performClick();
        clickInPopup("Копировать");
        row(list, "Работа").findViewById(R.id.oneMarkContentLayout).performClick();
        clickText(root, "Копировать сюда: Звонок");
        // Copying leaves Звонок at the top level and adds a copy inside Работа, next to the moved
        // Отчет.
        assertEquals(List.of("Звонок", "Отчет"), sortedTitles(list));
        // Back leaves the folder and returns to the top level, which still holds Звонок and the
        // folder.
        page.onBackPressed();
        idle();
        assertEquals(List.of("Звонок", "Работа"), sortedTitles(list));

        // Server sync runs on other threads. The wait passes once the server's Отчет row has a
        // folder_id equal to the num_id of the server's Работа row.
        waitFor("the server has the mark in the server's folder", () -> !serverMarks(server, "Отчет").isEmpty()
                && serverMarks(server, "Отчет").get(0).get("folder_id").equals(serverMarks(server, "Работа").get(0).get("num_id")));
    }

    /** The send panel's folder and a gallery picture (after the read permission the manifest declares) go with the new mark. */
    @Test
    public void newMarkGoesToThePickedFolderWithAPicture() throws Exception {
        // insertFolder returns the folder's id, which is later compared with the new mark's
        // folderId.
        int folder = FavoriteStore.insertFolder(contact(), "Работа", -1);
        mark("Первая");
        OtherUserActivity page = openUserMarks("Первая");
        ((Spinner) page.findViewById(R.id.otherUserMarksDummySpinner)).setSelection(1);

        // With the folder chosen at spinner position 1 (position 0 is the no-folder choice used in
        // the next test), the menu starts the picture flow.
        page.findViewById(R.id.otherUserMarksMenuImg).performClick();
        clickInPopup("Прикрепить изображение");
        // Robolectric records the permission request instead of prompting. The test grants it and
        // calls onRequestPermissionsResult itself with the same request code.
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        // A runtime request for a permission the manifest does not declare would be refused, so
        // the declaration is checked through GET_PERMISSIONS.
        String[] declared = page.getPackageManager().getPackageInfo(page.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(declared).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        shadowOf(page.getApplication()).grantPermissions(request.requestedPermissions);
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A real 4x4 PNG in the cache dir gives the picker result a readable file Uri.
        File png = new File(page.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Feeds the file back as the result of the recorded ACTION_GET_CONTENT request.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();

        ((EditText) page.findViewById(R.id.otherUserMarksMarkText)).setText("Со снимком");
        page.findViewById(R.id.otherUserMarksBtnSend).performClick();
        idle();
        // loadMarks, filtered by text, finds the new mark; get(0) fails the test if none was
        // saved.
        MarkItem made = FavoriteStore.loadMarks(-1, -1, null, 0, 0, "Со снимком").get(0);
        assertEquals(folder, made.folderId);
        // The prefix shows the picture was stored as a local MARKS_ attachment at the start of the
        // mark's text.
        assertTrue(made.text, made.text.startsWith("[attachments][img]local:MARKS_"));
        // Only the new mark is listed, so after sending, the page shows the picked folder's
        // content rather than the top level.
        assertEquals(List.of("Со снимком"), titles(page.findViewById(R.id.otherUserMarksListView)));
    }

    /** Inside a folder, "Без папки" on the send panel puts the new mark at the top level. */
    @Test
    public void newMarkPickedWithoutAFolderLeavesTheOpenedOne() throws Exception {
        FavoriteStore.insertFolder(contact(), "Работа", -1);
        mark("Первая");
        OtherUserActivity page = openUserMarks("Первая");
        ListView list = page.findViewById(R.id.otherUserMarksListView);
        // Opening Работа first lets the test show that the spinner, not the opened folder, decides
        // where the mark goes.
        row(list, "Работа").findViewById(R.id.oneMarkContentLayout).performClick();
        idle();
        ((Spinner) page.findViewById(R.id.otherUserMarksDummySpinner)).setSelection(0);
        ((EditText) page.findViewById(R.id.otherUserMarksMarkText)).setText("Без папки");
        page.findViewById(R.id.otherUserMarksBtnSend).performClick();
        idle();
        // -1 is the folderId of a mark outside any folder.
        assertEquals(-1, FavoriteStore.loadMarks(-1, -1, null, 0, 0, "Без папки").get(0).folderId);
        // The list shows the top level with both marks and the folder, so sending left the opened
        // folder.
        assertEquals(List.of("Без папки", "Первая", "Работа"), sortedTitles(list));
    }

    /**
     * The send panel's reminder asks for exact alarms on the system's page for them; then a yearly one starts on
     * today's weekday and takes the 31st of January.
     */
    @Test
    public void yearlyReminderStartsOnTodaysWeekdayAndTakesTheThirtyFirst() throws Exception {
        mark("Первая");
        OtherUserActivity page = openUserMarks("Первая");
        // With exact alarms disallowed, the reminder button opens the system's exact-alarm request
        // page, read back as the next started intent.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        page.findViewById(R.id.otherUserMarksBtnReminder).performClick();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(page).getNextStartedActivity().getAction());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        page.findViewById(R.id.otherUserMarksBtnReminder).performClick();
        idle();
        // Several dialogs may have been shown, so the reminder dialog is found by its periodic tab
        // view rather than taken as the latest one.
        Dialog dialog = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.markSetReminderDialogTabPeriodicLayout) != null).findFirst().get();
        dialog.findViewById(R.id.markSetReminderDialogTabPeriodicLayout).performClick();
        ((Spinner) dialog.findViewById(R.id.markSetReminderDialogPeriodicSpinner)).setSelection(3);
        // Position 3 of the periodic spinner is the yearly period this test fills in.
        idle();
        int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Calendar counts Sunday as 1 through Saturday as 7. (weekday + 5) % 7 + 3 maps Monday (2)
        // to index 3 and Sunday (1) to index 9, so weekdayNames is read from index 3 in
        // Monday-first order.
        assertEquals(ReminderDialog.weekdayNames[(weekday + 5) % 7 + 3],
                ((Spinner) dialog.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNameSpinner)).getSelectedItem());
        ((EditText) dialog.findViewById(R.id.markSetReminderDialogPeriodicTimeEdit)).setText("23:59");
        ((EditText) dialog.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberEdit)).setText("31");
        ((Spinner) dialog.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinner)).setSelection(0);
        // 23:59 on the 31st of month position 0, January, is a valid yearly date, so OK closes the
        // dialog; a rejected date would leave it showing.
        dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
        idle();
        assertFalse("the 31st of January is taken", dialog.isShowing());
    }

    /** The search arrows step through the found marks, round and back. */
    @Test
    public void searchArrowsStepThroughTheFoundMarks() throws Exception {
        // Two of the three marks contain Купить, so the search finds 2 and skips Позвонить.
        mark("Купить хлеб");
        mark("Позвонить");
        mark("Купить молоко");
        OtherUserActivity page = openUserMarks("Позвонить");
        page.findViewById(R.id.otherUserMarksSearchBtnFromFilters).performClick();
        ((EditText) page.findViewById(R.id.otherUserMarksSearchText)).setText("Купить");
        page.findViewById(R.id.otherUserMarksSearchBtnDefault).performClick();
        idle();
        TextView found = page.findViewById(R.id.otherUserMarksSearchNavigationText);
        assertEquals("Найдено: 2", found.getText().toString());

        View next = page.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        // Each Next press steps forward: 1 of 2, then 2 of 2, then wraps back to 1. The Prev press
        // from 1 wraps to 2.
        next.performClick();
        assertEquals("1 из 2", found.getText().toString());
        next.performClick();
        assertEquals("2 из 2", found.getText().toString());
        next.performClick();
        assertEquals("1 из 2", found.getText().toString());
        page.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn).performClick();
        assertEquals("2 из 2", found.getText().toString());
    }
}
