/*
 * Checks the marks tab end to end. Test data goes in either through FavoriteStore on the app's
 * side or as rows in server.store(). The tab is opened with openMarksTab, and its rows are read
 * back with the MarksScreen helpers. Sync with the server runs in the background, so anything that
 * depends on it is polled with waitFor rather than checked once after idle. localRow and serverRow
 * build the same mark on both sides with chosen modify times, which is how the conflict cases are
 * staged.
 */
package app.talvovan.homepage;

import static app.talvovan.homepage.MarksScreen.background;
import static app.talvovan.homepage.MarksScreen.clickInPopup;
import static app.talvovan.homepage.MarksScreen.idle;
import static app.talvovan.homepage.MarksScreen.marksList;
import static app.talvovan.homepage.MarksScreen.now;
import static app.talvovan.homepage.MarksScreen.openMarksTab;
import static app.talvovan.homepage.MarksScreen.row;
import static app.talvovan.homepage.MarksScreen.sortedTitles;
import static app.talvovan.homepage.MarksScreen.title;
import static app.talvovan.homepage.MarksScreen.titles;
import static app.talvovan.homepage.MarksScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.data.Database;
import app.element.ui.AppSettings;
import app.marks.FavoriteStore;
import db.Tables.Marks;
import model.Element;
import model.ElementFactory;
import ru.talvovan.app_288000054413.ContactsMainMenuActivity;
import ru.talvovan.app_288000054413.R;
import stub.Json;
import stub.MarksApi;

/**
 * The marks tab of the launcher ("main:all_marks"): the user's marks from the app's store and from the server
 * stand-in, with their flag colours and reminder state; the sync rules they rest on; the reminder start, the
 * filters and search, and removing a mark from its row menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AllMarksFragmentTest extends MarksTestBase {

    @Test
    public void tabShowsStoredAndServerMarksWithFlagsAndReminders() throws Exception {
        int user = AppSettings.getCurrentUserId();
        int now = now();
        Element contact = ElementFactory.getElement(Element.TYPE_USER, 77);
        // Flag 1 with a reminder one day (86400 seconds) ahead, so the row should show a pending
        // reminder.
        FavoriteStore.insertMark(contact, "Позвонить насчет договора", 1, now + 86400, null, null, false, null, null, null);
        // This mark exists only on the server, with flag 3, no reminder and state 0, unlike the -1
        // that the later rows use for deleted marks.
        server.store().insert(MarksApi.MARKS, Json.obj("ser_id", user, "num_id", 500, "user_id", user,
                "element_ser", Element.TYPE_USER, "element_num", 78, "date", now - 100, "date_modify", now - 100,
                "is_folder", 0, "state", 0, "color", 3, "reminder", 0, "text", "Заметка с другого устройства",
                "folder_id", -1, "linked", 0));

        ListView list = marksList(openMarksTab(null).get());
        // At first the list holds only the local mark; the count reaching 2 shows that the
        // server's mark was pulled in.
        waitFor("the server's mark came into the list", () -> list.getAdapter().getCount() == 2);

        // The local mark is row 0 and the server's mark is row 1, so these assertions also pin the
        // order.
        View local = row(list, 0);
        assertEquals("Позвонить насчет договора", title(local));
        // Each flag value gets its own row background: flag 1 here, flag 3 on the next row.
        assertEquals(Color.parseColor("#FDE7E7"), background(local));
        assertEquals(View.VISIBLE, local.findViewById(R.id.oneMarkReminderLayout).getVisibility());
        assertFalse(((TextView) local.findViewById(R.id.oneMarkReminderText)).getText().toString().isEmpty());

        View remote = row(list, 1);
        assertEquals("Заметка с другого устройства", title(remote));
        assertEquals(Color.parseColor("#E6F6E6"), background(remote));
        // Reminder 0 means no reminder, so the reminder area is gone rather than shown empty.
        assertEquals(View.GONE, remote.findViewById(R.id.oneMarkReminderLayout).getVisibility());

        // This checks the upload direction: the mark created through FavoriteStore must appear
        // among the server's rows.
        waitFor("the local mark reached the server",
                () -> !MarksScreen.serverMarks(server, "Позвонить насчет договора").isEmpty());
    }

    /** Sync: the newer version of a mark wins on either side, and a mark deleted elsewhere leaves the list. */
    @Test
    public void syncKeepsTheNewerVersionOnEitherSide() throws Exception {
        int user = AppSettings.getCurrentUserId();
        // Each pair differs by 50 seconds, so each side wins exactly one case. 901 is newer here,
        // 902 is newer on the server, and 903 was deleted (state -1) on the server after the last
        // local change.
        int t = now() - 1000;
        localRow(user, 901, "Правка здесь", t);
        serverRow(user, 901, "Старая версия", t - 50, 0);
        localRow(user, 902, "Старая здесь", t - 50);
        serverRow(user, 902, "Правка на сервере", t, 0);
        localRow(user, 903, "Удалена на сервере", t - 50);
        serverRow(user, 903, "Удалена на сервере", t, -1);

        ListView list = marksList(openMarksTab(null).get());
        waitFor("the server's version came in", () -> titles(list).contains("Правка на сервере"));
        // Trace: 901 keeps the local text, 902 takes the server's text and 903 leaves the list, so
        // two titles remain.
        assertEquals(List.of("Правка здесь", "Правка на сервере"), sortedTitles(list));
        waitFor("the newer local version went to the server", () -> !MarksScreen.serverMarks(server, "Правка здесь").isEmpty());
        // Once the local version is uploaded, the server's older text for 901 no longer exists.
        assertTrue(MarksScreen.serverMarks(server, "Старая версия").isEmpty());
    }

    /** A mark made here while another device of the user has one under the same local row number: both stay. */
    @Test
    public void marksOfTwoDevicesKeepTheirOwnNumbers() throws Exception {
        int user = AppSettings.getCurrentUserId();
        // sqlite_sequence holds the last AUTOINCREMENT value handed out for the marks table, so
        // the next local insert gets that value plus one. With no sequence row yet, the first
        // insert gets 1.
        Cursor seq = Database.query("SELECT seq FROM sqlite_sequence WHERE name = ?", Marks.TABLE);
        int nextRow = seq.moveToFirst() ? seq.getInt(0) + 1 : 1;
        seq.close();
        // The other device's mark goes on the server under the very number the local insert is
        // about to take, which forces a clash.
        serverRow(user, nextRow, "С другого устройства", now() - 100, 0);
        int incId = FavoriteStore.insertMark(ElementFactory.getElement(Element.TYPE_USER, 77), "С этого устройства",
                0, 0, null, null, false, null, null, null);
        // Confirms that the clash was really set up: the local mark took nextRow.
        assertEquals(nextRow, incId);

        ListView list = marksList(openMarksTab(null).get());
        waitFor("both marks are listed", () -> list.getAdapter().getCount() == 2);
        waitFor("the new mark got its number from the server", () -> !MarksScreen.serverMarks(server, "С этого устройства").isEmpty());
        assertEquals(1, MarksScreen.serverMarks(server, "С другого устройства").size());
        int num = ((Number) MarksScreen.serverMarks(server, "С этого устройства").get(0).get("num_id")).intValue();
        // The clash is settled by the server giving the new mark another number, while the other
        // device's mark keeps nextRow and stays single.
        assertTrue(num != nextRow);
        waitFor("the app keeps the server's number", () -> FavoriteStore.getMarkItem(user, num) != null);
        // The app files the mark under the server's number but keeps its own local increment, so
        // both keys lead to the same mark.
        assertEquals(incId, FavoriteStore.getMarkItem(user, num).increment);
    }

    /** The contacts tab's reminder banner opens the marks tab on the fired reminders; "show all" lifts that. */
    @Test
    public void reminderBannerOpensTheFiredRemindersOnly() throws Exception {
        int now = now();
        Element contact = ElementFactory.getElement(Element.TYPE_USER, 77);
        // One reminder an hour in the past (already fired), one a day ahead and one mark with no
        // reminder at all. Only the first should pass the banner's filter.
        FavoriteStore.insertMark(contact, "Сработало", 0, now - 3600, null, null, false, null, null, null);
        FavoriteStore.insertMark(contact, "Еще не пора", 0, now + 86400, null, null, false, null, null, null);
        FavoriteStore.insertMark(contact, "Без напоминания", 2, 0, null, null, false, null, null, null);

        ContactsMainMenuActivity launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        idle();
        View banner = launcher.findViewById(R.id.contactlistAlarmsLayout);
        assertNotNull(banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        // The banner starts the marks tab through an intent rather than switching tabs in place,
        // and that intent carries the filter.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(intent);

        ContactsMainMenuActivity marksTab = openMarksTab(intent).get();
        ListView list = marksList(marksTab);
        idle();
        // Only the fired reminder is listed, and both the alarms strip and the hint above the list
        // are shown.
        assertEquals(List.of("Сработало"), titles(list));
        assertEquals(View.VISIBLE, marksTab.findViewById(R.id.allMarksAlarmsLayout).getVisibility());
        assertEquals(View.VISIBLE, marksTab.findViewById(R.id.allMarksFragmentNoMarksReminderLayout).getVisibility());

        // The hide button drops the reminder filter, which brings back all three marks, including
        // the one without a reminder.
        marksTab.findViewById(R.id.allMarksFragmentNoMarksReminderButtonHide).performClick();
        idle();
        assertEquals(3, list.getAdapter().getCount());
    }

    /** Flag filter and text search narrow the list together; dropping the filters and closing search bring all back. */
    @Test
    public void flagFilterAndSearchNarrowTheList() throws Exception {
        Element contact = ElementFactory.getElement(Element.TYPE_USER, 77);
        FavoriteStore.insertMark(contact, "Купить хлеб", 1, 0, null, null, false, null, null, null);
        FavoriteStore.insertMark(contact, "Купить молоко", 3, 0, null, null, false, null, null, null);
        FavoriteStore.insertMark(contact, "Позвонить", 3, 0, null, null, false, null, null, null);

        ContactsMainMenuActivity activity = openMarksTab(null).get();
        ListView list = marksList(activity);
        Spinner flags = activity.findViewById(R.id.allMarksFragmentColorFilter);
        flags.setSelection(4); // green
        idle();
        // Two marks carry flag 3, and spinner position 4 selects exactly them.
        assertEquals(List.of("Купить молоко", "Позвонить"), sortedTitles(list));

        activity.findViewById(R.id.allMarksFragmentSearchBtn).performClick();
        ((EditText) activity.findViewById(R.id.allMarksFragmentSearchText)).setText("Купить");
        // The search works inside the flag filter: of the two flag-3 marks only one contains the
        // word, and the counter reports that one.
        activity.findViewById(R.id.allMarksFragmentSearchBtnDefault).performClick();
        idle();
        assertEquals(List.of("Купить молоко"), titles(list));
        assertEquals("Найдено: 1", ((TextView) activity.findViewById(R.id.allMarksFragmentSearchNavigationText)).getText().toString());

        // Dropping the filters keeps the search, so both marks containing the word come back
        // whatever their flag. Closing the search then restores all three.
        activity.findViewById(R.id.allMarksFragmentDropFiltersImgLayout).performClick();
        idle();
        assertEquals(List.of("Купить молоко", "Купить хлеб"), sortedTitles(list));
        activity.findViewById(R.id.allMarksFragmentSearchClose).performClick();
        idle();
        assertEquals(3, list.getAdapter().getCount());
    }

    /** "По элементам" shows the marks grouped by their element; "Списком" brings the one list back. */
    @Test
    public void byElementModeGroupsTheMarksOfEachElement() throws Exception {
        FavoriteStore.insertMark(ElementFactory.getElement(Element.TYPE_USER, 77), "Первая про 77", 0, 0, null, null, false, null, null, null);
        FavoriteStore.insertMark(ElementFactory.getElement(Element.TYPE_USER, 78), "Про 78", 0, 0, null, null, false, null, null, null);
        FavoriteStore.insertMark(ElementFactory.getElement(Element.TYPE_USER, 77), "Вторая про 77", 0, 0, null, null, false, null, null, null);
        ContactsMainMenuActivity activity = openMarksTab(null).get();
        TextView mode = activity.findViewById(R.id.allMarksFragmentViewModeText);
        assertEquals("По элементам", mode.getText().toString());

        mode.performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.allMarksFragmentLastMarksListViewLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.allMarksFragmentTotalMarksListViewLayout).getVisibility());
        ExpandableListView groups = activity.findViewById(R.id.allMarksFragmentLastMarksExpandableListView);
        ExpandableListAdapter adapter = groups.getExpandableListAdapter();
        // Elements 77 and 78 give two groups. The test does not fix the order of the groups or of
        // the marks inside a group, so titles are collected per group and compared either way
        // round.
        assertEquals(2, adapter.getGroupCount());
        List<String> group = new ArrayList<>();

        for (int g = 0; g < 2; g++) {
            StringBuilder titles = new StringBuilder();
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                titles.append(title(adapter.getChildView(g, c, false, null, groups))).append(';');
            }
            group.add(titles.toString());
        }
        assertTrue(group.toString(), group.contains("Про 78;"));
        assertTrue(group.toString(), group.contains("Вторая про 77;Первая про 77;") || group.contains("Первая про 77;Вторая про 77;"));

        mode.performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.allMarksFragmentTotalMarksListViewLayout).getVisibility());
        assertEquals(3, marksList(activity).getAdapter().getCount());
    }

    /** A mark about a group that is not a contact shows the group's name in its row and as its group's heading */
    @Test
    public void aMarkAboutAGroupShowsTheGroupsName() throws Exception {
        int user = AppSettings.getCurrentUserId();
        // The id returned by this insert becomes the mark's element_num, with element_ser 7
        // matching the entity's type. The name shown in the row must therefore come from that
        // entity row.
        long choir = server.store().insert("entities", Json.obj("name", "Хор ветеранов", "type", 7));
        server.store().insert(MarksApi.MARKS, Json.obj("ser_id", user, "num_id", 600, "user_id", user,
                "element_ser", 7, "element_num", choir, "date", now(), "date_modify", now(), "is_folder", 0, "state", 0,
                "color", 0, "reminder", 0, "text", "Спевка в среду", "folder_id", -1, "linked", 0));
        ContactsMainMenuActivity activity = openMarksTab(null).get();
        ListView list = marksList(activity);
        waitFor("the server's mark came into the list", () -> list.getAdapter().getCount() == 1);
        assertEquals("Хор ветеранов", ((TextView) row(list, 0).findViewById(R.id.oneMarkElementTextView)).getText().toString());

        activity.findViewById(R.id.allMarksFragmentViewModeText).performClick();
        idle();
        ExpandableListView groups = activity.findViewById(R.id.allMarksFragmentLastMarksExpandableListView);
        // The group heading is the element's name followed by its mark count in brackets.
        assertEquals("Хор ветеранов (1)",
                ((TextView) groups.getExpandableListAdapter().getGroupView(0, true, null, groups)).getText().toString());
    }

    /** The row menu's "delete" takes the mark out of the list and marks it deleted on the server. */
    @Test
    public void rowMenuDeletesTheMarkHereAndOnServer() throws Exception {
        Element contact = ElementFactory.getElement(Element.TYPE_USER, 77);
        FavoriteStore.insertMark(contact, "Лишняя пометка", 4, 0, null, null, false, null, null, null);
        FavoriteStore.insertMark(contact, "Нужная пометка", 0, now() + 3600, null, null, false, null, null, null);

        ListView list = marksList(openMarksTab(null).get());
        row(list, "Лишняя пометка").findViewById(R.id.oneMarkMenuBtnLayout).performClick();
        clickInPopup("Удалить пометку");

        // This is checked without waiting: the row leaves the list at once, before the server has
        // been told.
        assertEquals(List.of("Нужная пометка"), titles(list));
        waitFor("the deletion reached the server", () -> {
            List<Map<String, Object>> rows = MarksScreen.serverMarks(server, "Лишняя пометка");
            // The server keeps the row and marks it deleted with a negative state instead of
            // removing it.
            return !rows.isEmpty() && ((Number) rows.get(0).get("state")).intValue() < 0;
        });
    }

    /** A row's icon opens the marks about that row's user (OtherUserActivity, OtherUserMarksFragment2): only theirs. */
    @Test
    public void rowIconOpensTheMarksAboutThatUser() throws Exception {
        FavoriteStore.insertMark(ElementFactory.getElement(Element.TYPE_USER, 77), "Про Иванова", 0, 0, null, null, false, null, null, null);
        FavoriteStore.insertMark(ElementFactory.getElement(Element.TYPE_USER, 78), "Про Петрова", 0, 0, null, null, false, null, null, null);
        // openUserMarks goes from the row of the given mark to the marks list of that mark's user;
        // the mark about the other user must not appear there.
        ListView list = MarksScreen.openUserMarks("Про Иванова").findViewById(R.id.otherUserMarksListView);
        assertEquals(List.of("Про Иванова"), titles(list));
    }

    /** A mark row as an earlier session left it in the app's database */
    private static void localRow(int user, int num, String text, int modify) {
        // Written straight into the table, bypassing FavoriteStore, so the row carries exactly the
        // given numbers and dates.
        ContentValues cv = new ContentValues();
        cv.put(Marks.SER_ID, user);
        cv.put(Marks.NUM_ID, num);
        // INC_ID is set equal to the server number, as in a row that already has one.
        cv.put(Marks.INC_ID, num);
        cv.put(Marks.USER_ID, user);
        cv.put(Marks.ELEMENT_SER, Element.TYPE_USER);
        cv.put(Marks.ELEMENT_NUM, 77);
        cv.put(Marks.DATE, modify);
        cv.put(Marks.DATE_MODIFY, modify);
        cv.put(Marks.TEXT, text);
        Database.getDatabase().insert(Marks.TABLE, null, cv);
    }

    /**
     * state -1 marks the row as deleted on the server, and 0 as live.
     */
    private static void serverRow(int user, int num, String text, int modify, int state) {
        server.store().insert(MarksApi.MARKS, Json.obj("ser_id", user, "num_id", num, "user_id", user,
                "element_ser", Element.TYPE_USER, "element_num", 77, "date", modify, "date_modify", modify,
                "is_folder", 0, "state", state, "color", 0, "reminder", 0, "text", text, "folder_id", -1, "linked", 0));
    }
}
