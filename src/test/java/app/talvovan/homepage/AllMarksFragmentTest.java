package app.talvovan.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.animation.AuthSession;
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
import stub.StubServer;

/**
 * The marks tab of the launcher ("main:all_marks"): the user's marks from the app's store and from the server
 * stand-in, with their flag colours and reminder state; the sync rules they rest on; the reminder start, the
 * filters and search, and removing a mark from its row menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AllMarksFragmentTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("talvovan.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void emptyStores() throws Exception {
        waitFor("the session came from the server", AuthSession::isActive);
        Database.getDatabase().delete(Marks.TABLE, null, null);
        server.store().delete(MarksApi.MARKS, r -> true);
    }

    @Test
    public void tabShowsStoredAndServerMarksWithFlagsAndReminders() throws Exception {
        int user = AppSettings.getCurrentUserId();
        int now = now();
        Element contact = ElementFactory.getElement(Element.TYPE_USER, 77);
        FavoriteStore.insertMark(contact, "Позвонить насчет договора", 1, now + 86400, null, null, false, null, null, null);
        server.store().insert(MarksApi.MARKS, Json.obj("ser_id", user, "num_id", 500, "user_id", user,
                "element_ser", Element.TYPE_USER, "element_num", 78, "date", now - 100, "date_modify", now - 100,
                "is_folder", 0, "state", 0, "color", 3, "reminder", 0, "text", "Заметка с другого устройства",
                "folder_id", -1, "linked", 0));

        ListView list = marksList(openMarksTab(null).get());
        waitFor("the server's mark came into the list", () -> list.getAdapter().getCount() == 2);

        View local = row(list, 0);
        assertEquals("Позвонить насчет договора", title(local));
        assertEquals(Color.parseColor("#FDE7E7"), background(local));
        assertEquals(View.VISIBLE, local.findViewById(R.id.oneMarkReminderLayout).getVisibility());
        assertFalse(((TextView) local.findViewById(R.id.oneMarkReminderText)).getText().toString().isEmpty());

        View remote = row(list, 1);
        assertEquals("Заметка с другого устройства", title(remote));
        assertEquals(Color.parseColor("#E6F6E6"), background(remote));
        assertEquals(View.GONE, remote.findViewById(R.id.oneMarkReminderLayout).getVisibility());

        waitFor("the local mark reached the server",
                () -> !serverMarks("Позвонить насчет договора").isEmpty());
    }

    /** Sync: the newer version of a mark wins on either side, and a mark deleted elsewhere leaves the list. */
    @Test
    public void syncKeepsTheNewerVersionOnEitherSide() throws Exception {
        int user = AppSettings.getCurrentUserId();
        int t = now() - 1000;
        localRow(user, 901, "Правка здесь", t);
        serverRow(user, 901, "Старая версия", t - 50, 0);
        localRow(user, 902, "Старая здесь", t - 50);
        serverRow(user, 902, "Правка на сервере", t, 0);
        localRow(user, 903, "Удалена на сервере", t - 50);
        serverRow(user, 903, "Удалена на сервере", t, -1);

        ListView list = marksList(openMarksTab(null).get());
        waitFor("the server's version came in", () -> titles(list).contains("Правка на сервере"));
        assertEquals(List.of("Правка здесь", "Правка на сервере"), sortedTitles(list));
        waitFor("the newer local version went to the server", () -> !serverMarks("Правка здесь").isEmpty());
        assertTrue(serverMarks("Старая версия").isEmpty());
    }

    /** The contacts tab's reminder banner opens the marks tab on the fired reminders; "show all" lifts that. */
    @Test
    public void reminderBannerOpensTheFiredRemindersOnly() throws Exception {
        int now = now();
        Element contact = ElementFactory.getElement(Element.TYPE_USER, 77);
        FavoriteStore.insertMark(contact, "Сработало", 0, now - 3600, null, null, false, null, null, null);
        FavoriteStore.insertMark(contact, "Еще не пора", 0, now + 86400, null, null, false, null, null, null);
        FavoriteStore.insertMark(contact, "Без напоминания", 2, 0, null, null, false, null, null, null);

        ContactsMainMenuActivity launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        idle();
        View banner = launcher.findViewById(R.id.contactlistAlarmsLayout);
        assertNotNull(banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(intent);

        ContactsMainMenuActivity marksTab = openMarksTab(intent).get();
        ListView list = marksList(marksTab);
        idle();
        assertEquals(List.of("Сработало"), titles(list));
        assertEquals(View.VISIBLE, marksTab.findViewById(R.id.allMarksAlarmsLayout).getVisibility());
        assertEquals(View.VISIBLE, marksTab.findViewById(R.id.allMarksFragmentNoMarksReminderLayout).getVisibility());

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
        flags.setSelection(4); // зеленый
        idle();
        assertEquals(List.of("Купить молоко", "Позвонить"), sortedTitles(list));

        activity.findViewById(R.id.allMarksFragmentSearchBtn).performClick();
        ((EditText) activity.findViewById(R.id.allMarksFragmentSearchText)).setText("Купить");
        activity.findViewById(R.id.allMarksFragmentSearchBtnDefault).performClick();
        idle();
        assertEquals(List.of("Купить молоко"), titles(list));
        assertEquals("Найдено: 1", ((TextView) activity.findViewById(R.id.allMarksFragmentSearchNavigationText)).getText().toString());

        activity.findViewById(R.id.allMarksFragmentDropFiltersImgLayout).performClick();
        idle();
        assertEquals(List.of("Купить молоко", "Купить хлеб"), sortedTitles(list));
        activity.findViewById(R.id.allMarksFragmentSearchClose).performClick();
        idle();
        assertEquals(3, list.getAdapter().getCount());
    }

    /** The row menu's "delete" takes the mark out of the list and marks it deleted on the server. */
    @Test
    public void rowMenuDeletesTheMarkHereAndOnServer() throws Exception {
        Element contact = ElementFactory.getElement(Element.TYPE_USER, 77);
        FavoriteStore.insertMark(contact, "Лишняя пометка", 4, 0, null, null, false, null, null, null);
        FavoriteStore.insertMark(contact, "Нужная пометка", 0, now() + 3600, null, null, false, null, null, null);

        ListView list = marksList(openMarksTab(null).get());
        View row = row(list, titles(list).indexOf("Лишняя пометка"));
        row.findViewById(R.id.oneMarkMenuBtnLayout).performClick();
        clickMenuItem("Удалить пометку");
        idle();

        assertEquals(List.of("Нужная пометка"), titles(list));
        waitFor("the deletion reached the server", () -> {
            List<Map<String, Object>> rows = serverMarks("Лишняя пометка");
            return !rows.isEmpty() && ((Number) rows.get(0).get("state")).intValue() < 0;
        });
    }

    // ── helpers ───────────────────────────────────────────────────────

    static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /** The launcher opened on the marks tab (intent: one the program built, null - a plain start there). */
    static ActivityController<ContactsMainMenuActivity> openMarksTab(Intent intent) {
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
                    .putExtra("start_tab_activity", AllMarksFragment.getTabKey());
        }
        ActivityController<ContactsMainMenuActivity> controller =
                Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup();
        idle();
        return controller;
    }

    static ListView marksList(ContactsMainMenuActivity activity) {
        ListView list = activity.findViewById(R.id.allMarksFragmentTotalMarksListView);
        assertNotNull("the marks tab is shown", list);
        return list;
    }

    /** Row i as the list draws it */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    static String title(View row) {
        return ((TextView) row.findViewById(R.id.oneMarkTextView)).getText().toString();
    }

    static int background(View row) {
        return ((ColorDrawable) row.findViewById(R.id.oneMarkContentLayout).getBackground()).getColor();
    }

    static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(title(row(list, i)));
        }
        return out;
    }

    static List<String> sortedTitles(ListView list) {
        List<String> out = titles(list);
        java.util.Collections.sort(out);
        return out;
    }

    /** Clicks the item with that caption in the context menu shown last */
    static void clickMenuItem(String caption) {
        PopupWindow popup = ShadowApplication.getInstance().getLatestPopupWindow();
        assertNotNull("a menu is shown", popup);
        View item = findWithText(popup.getContentView(), caption);
        assertNotNull("menu item " + caption, item);
        while (!item.hasOnClickListeners() && item.getParent() instanceof View) {
            item = (View) item.getParent();
        }
        item.performClick();
    }

    static View findWithText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findWithText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until cond holds (background requests to the server stand-in take real time) */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(what, cond.getAsBoolean());
    }

    static List<Map<String, Object>> serverMarks(String text) {
        return server.store().find(MarksApi.MARKS, r -> text.equals(r.get("text")));
    }

    /** A mark row as an earlier session left it in the app's database */
    private static void localRow(int user, int num, String text, int modify) {
        ContentValues cv = new ContentValues();
        cv.put(Marks.SER_ID, user);
        cv.put(Marks.NUM_ID, num);
        cv.put(Marks.INC_ID, num);
        cv.put(Marks.USER_ID, user);
        cv.put(Marks.ELEMENT_SER, Element.TYPE_USER);
        cv.put(Marks.ELEMENT_NUM, 77);
        cv.put(Marks.DATE, modify);
        cv.put(Marks.DATE_MODIFY, modify);
        cv.put(Marks.TEXT, text);
        Database.getDatabase().insert(Marks.TABLE, null, cv);
    }

    private static void serverRow(int user, int num, String text, int modify, int state) {
        server.store().insert(MarksApi.MARKS, Json.obj("ser_id", user, "num_id", num, "user_id", user,
                "element_ser", Element.TYPE_USER, "element_num", 77, "date", modify, "date_modify", modify,
                "is_folder", 0, "state", state, "color", 0, "reminder", 0, "text", text, "folder_id", -1, "linked", 0));
    }
}
