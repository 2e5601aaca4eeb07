/*
 * Helpers that drive the marks screens under Robolectric. openMarksTab and openUserMarks build
 * activities, record their controllers in opened and idle the main looper. row, title and titles
 * read the list through its adapter, building each row as it would be drawn. clickInPopup,
 * clickInDialog and clickText find a view by its exact caption in the latest popup or dialog,
 * click it or its nearest parent with a listener, then idle. idle runs 50 ms of the paused-clock
 * main looper, and waitFor repeats it with sleeps until work on other threads is done.
 * MarksTestBase calls framesByClock before each test and destroys the recorded controllers after
 * it.
 */
package app.talvovan.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.animation.ContextMenu;
import ru.talvovan.app_288000054413.ContactsMainMenuActivity;
import ru.talvovan.app_288000054413.OtherUserActivity;
import ru.talvovan.app_288000054413.R;
import stub.MarksApi;
import stub.StubServer;

/**
 * What the marks tests do on the screens: open the launcher on the marks tab, read its rows as the list draws them,
 * press menu items and dialog buttons by their captions, and wait for the server stand-in.
 */
public final class MarksScreen {
    private MarksScreen() {
    }

    /** Activities opened here; MarksTestBase destroys them after each test */
    static final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Frames come only as the clock moves (16 ms each): the reminder banner blinks and fired alarms swing without
     * end, so frames drawn on every idle would never let the main looper go idle.
     */
    public static void framesByClock() {
        // Pausing the choreographer stops it from posting a frame on every looper idle. With the
        // 16 ms delay, one idle() of 50 ms advances through three frames (50 / 16 = 3.125).
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    /**
     * Whole seconds since the epoch as an int. Callers add 86400 for a time one day later.
     */
    public static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /** The launcher opened on the marks tab (intent: one the program built; null - a plain start on that tab) */
    public static ActivityController<ContactsMainMenuActivity> openMarksTab(Intent intent) {
        // With no intent given, the start_tab_activity extra, set to AllMarksFragment's tab key,
        // picks the marks tab.
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
                    .putExtra("start_tab_activity", AllMarksFragment.getTabKey());
        }
        // setup() takes the activity through create, start, resume and visible. The controller is
        // recorded before idling, so teardown still reaches it if idling fails.
        ActivityController<ContactsMainMenuActivity> controller =
                Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup();
        opened.add(controller);
        idle();
        return controller;
    }

    /** The user's marks page (OtherUserActivity), opened by the icon of the marks tab's row with that title */
    public static OtherUserActivity openUserMarks(String rowTitle) {
        // Each call builds a fresh launcher, and openMarksTab records its controller.
        ContactsMainMenuActivity launcher = openMarksTab(null).get();
        // The click only asks to start an activity. Robolectric records the request without
        // launching it, so the intent is read back and built by hand below.
        row(marksList(launcher), rowTitle).findViewById(R.id.oneMarkImageView).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("the icon opens the user's page", intent);
        assertEquals(OtherUserActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<OtherUserActivity> controller = Robolectric.buildActivity(OtherUserActivity.class, intent).setup();
        opened.add(controller);
        OtherUserActivity page = controller.get();
        idle();
        // Checked after idling, so the page's fragments have had their turn to attach the marks
        // list.
        assertNotNull("the page opens on the marks tab", page.findViewById(R.id.otherUserMarksListView));
        return page;
    }

    public static ListView marksList(ContactsMainMenuActivity activity) {
        ListView list = activity.findViewById(R.id.allMarksFragmentTotalMarksListView);
        assertNotNull("the marks tab is shown", list);
        return list;
    }

    /** Row i as the list draws it */
    public static View row(ListView list, int i) {
        // A null convertView makes the adapter inflate a new row on every call. The returned view
        // is detached from the list and reflects the adapter's data at this moment.
        return list.getAdapter().getView(i, null, list);
    }

    public static View row(ListView list, String title) {
        // indexOf takes the first row with that title when titles repeat. On a miss, titles is
        // built again so the failure message lists every title.
        int i = titles(list).indexOf(title);
        assertTrue("row " + title + " in " + titles(list), i >= 0);
        return row(list, i);
    }

    public static String title(View row) {
        // The cast assumes every row holds a oneMarkTextView; a row without one throws
        // NullPointerException.
        return ((TextView) row.findViewById(R.id.oneMarkTextView)).getText().toString();
    }

    public static int background(View row) {
        // Holds only while the content layout's background is a ColorDrawable; any other drawable
        // fails the test with ClassCastException.
        return ((ColorDrawable) row.findViewById(R.id.oneMarkContentLayout).getBackground()).getColor();
    }

    public static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        // getCount is read on each pass, so rows follow the adapter's current size. An empty
        // adapter gives an empty list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(title(row(list, i)));
        }
        return out;
    }

    public static List<String> sortedTitles(ListView list) {
        List<String> out = titles(list);
        // String's natural order lets tests compare the sets of titles regardless of the adapter's
        // row order.
        Collections.sort(out);
        return out;
    }

    /** Clicks the item with that caption in the popup (context menu, flag list) shown last */
    public static void clickInPopup(String caption) {
        // Only the most recent popup is searched, so once a second popup opens, the first one's
        // items can't be reached.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("a popup is shown", popup);
        clickText(popup.getContentView(), caption);
        idle();
    }

    /** Presses the button with that caption in the dialog shown last */
    public static void clickInDialog(String caption) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", dialog);
        // Searching from the decor view reaches buttons that the dialog class adds as well as
        // those from its own layout.
        clickText(dialog.getWindow().getDecorView(), caption);
        idle();
    }

    /** Clicks the view that shows that caption (or its nearest clickable parent) under root */
    public static void clickText(View root, String caption) {
        View item = findWithText(root, caption);
        assertNotNull("\"" + caption + "\" is shown", item);
        // Climbs while the found view has no listener. For example, a caption TextView inside a
        // clickable row passes the click to that row; if no ancestor has a listener, the topmost
        // View is clicked.
        while (!item.hasOnClickListeners() && item.getParent() instanceof View) {
            item = (View) item.getParent();
        }
        item.performClick();
    }

    private static View findWithText(View v, String text) {
        // Depth-first, with children in index order. The first whole-text match wins, and a
        // caption that only contains the text does not match.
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

    /**
     * Closes the dialogs and menus shown in this test, once the answers it waits for are in. Each test's main looper
     * starts without the last test's sync barriers: a window left open with a layout pending, closed by the app in a
     * later test (a new dialog or menu of its kind closes the last one), would take away that test's barrier of the
     * same number, and its next frame would fail ("barrier token has not been posted or has already been removed").
     */
    public static void closeWindows() {
        // Idling first lets pending answers land before their windows close.
        idle();
        // The shown list also keeps dialogs that were closed earlier, so only those still showing
        // are dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        ContextMenu.dismissAll();
    }

    public static void idle() {
        // Moves the main looper's clock 50 ms ahead and runs every task due by then, including
        // about three paused-choreographer frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until cond holds (requests to the server stand-in run on threads of their own) */
    public static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        // At most 200 rounds of a 50 ms sleep plus an idle, about 10 seconds of real time, before
        // the final assertion fails with the given text.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(what, cond.getAsBoolean());
    }

    /** The server's rows of marks with that text */
    public static List<Map<String, Object>> serverMarks(StubServer server, String text) {
        // Filters the server store's MARKS rows by exact text. Rows without a text give null and
        // never match.
        return server.store().find(MarksApi.MARKS, r -> text.equals(r.get("text")));
    }
}
