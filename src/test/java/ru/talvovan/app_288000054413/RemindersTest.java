/*
 * Tests reminders and attention flags on a user's page through Robolectric. Each test opens
 * OtherUserActivity on its reminders tab, launches the editor screens it starts, and reads back
 * the tab's texts and history list. Alarms are found among ShadowAlarmManager's scheduled
 * PendingIntents by the extras they carry. They are fired, and the resulting notification is
 * tapped through NotificationResponseActivity to see which screen opens. The last test inserts
 * marks straight through FavoriteStore and compares alarm times with StringValidator's rule
 * arithmetic. Every test relies on exactAlarmsAllowed having run and on the local idle.
 */
package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.adapter.HistoryItem;
import app.animation.StringValidator;
import app.marks.FavoriteStore;
import model.Element;
import model.ElementFactory;
import ru.talvovan.app_288000054413.utils.Alarmer;
import app.talvovan.homepage.MarksScreen;

/**
 * Reminders and attention flags on a user's page (its reminders tab), their history rows, and the
 * alert that a reminder's alarm brings.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest extends ContactsTestBase {
    private final Context app = RuntimeEnvironment.getApplication();
    private AlarmManager alarms;

    @Before
    public void exactAlarmsAllowed() {
        MarksScreen.framesByClock();
        // The shadow reports exact alarms as allowed, and the AlarmManager is fetched again for
        // each test so its scheduled list belongs to that test.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** Runs the main looper with the clock moving on, so that frames are drawn */
    private static void idle() {
        // Each call moves the clock 50 ms and runs the looper tasks that are due by then.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    private OtherUserActivity remindersTab(int user) {
        // The action_reminders_with_user string in the intent makes the page open on its reminders
        // tab, which the assert below checks.
        OtherUserActivity page = launch(OtherUserActivity.class, BaseActivity.elementIntent(app, 2, user,
                R.string.action_reminders_with_user, R.string.action_element_info, false));
        idle();
        assertNotNull("the page opens on its reminders tab", page.findViewById(R.id.otherUserReminderLayoutCaption));
        return page;
    }

    /** Taps the notification: the screen that its response (NotificationResponseActivity) opens */
    private Intent tap(Notification shown) throws Exception {
        // Under Robolectric, sending the content intent records the activity start instead of
        // launching it. NotificationResponseActivity is then launched with that intent to get the
        // screen it forwards to.
        shown.contentIntent.send();
        Intent respond = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return shadowOf(launch(NotificationResponseActivity.class, respond)).getNextStartedActivity();
    }

    private static List<String> history(OtherUserActivity page) {
        idle();
        ListView list = page.findViewById(R.id.otherUserRemindersHistoryListView);
        List<String> rows = new ArrayList<>();
        // Only HistoryItem.name of each row is collected; the tests read index 0 as the latest
        // entry.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(((HistoryItem) list.getAdapter().getItem(i)).name);
        return rows;
    }

    private static String text(OtherUserActivity page, int id) {
        idle();
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void reminderSetFromTheTabAlertsAndOpensTheUserAndDeleteTakesItBack() throws Exception {
        OtherUserActivity page = remindersTab(lebedev);
        // With no reminder set, the tab shows its default caption text.
        assertEquals(View.VISIBLE, page.findViewById(R.id.otherUserReminderLayoutCaptionDefText).getVisibility());

        page.findViewById(R.id.otherUserReminderLayoutCaption).performClick();
        Intent edit = shadowOf(page).getNextStartedActivity();
        assertEquals(OneReminderActivity.class.getName(), edit.getComponent().getClassName());
        OneReminderActivity editor = launch(OneReminderActivity.class, edit);
        ((EditText) editor.findViewById(R.id.oneReminderText)).setText("Позвонить Лебедеву");
        editor.findViewById(R.id.oneReminderBtnPickTime).performClick();
        ((Spinner) latestDialog().findViewById(R.id.markSetReminderDialogRemindSpinner)).setSelection(4);
        idle();
        // Save finishes the editor; the page shows the new reminder only after the following idle.
        editor.findViewById(R.id.oneReminderBtnSave).performClick();
        assertTrue(editor.isFinishing());
        idle();

        assertEquals(View.GONE, page.findViewById(R.id.otherUserReminderLayoutCaptionDefText).getVisibility());
        assertEquals("Позвонить Лебедеву", text(page, R.id.otherUserReminderLayoutRealReminderText));
        assertTrue(history(page).get(0).startsWith("Установлено напоминание на "));

        // the alarm rings in an hour: a notification with the text, opening the user's reminders
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // The alarm is matched by the objectID extra of its PendingIntent, and the last match
        // wins. If none matches, alarm stays null and the next assert fails with an exception.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("objectID", -1) == lebedev) alarm = a;
        }
        long inAnHour = System.currentTimeMillis() + 3600_000L;
        // The trigger must be within 61 seconds of one hour from now.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - inAnHour) < 61_000L);
        // Firing the operation delivers the alarm's broadcast; idle lets its receiver post the
        // notification.
        alarm.operation.send();
        idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Позвонить Лебедеву", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = tap(shown);
        assertEquals(OtherUserActivity.class.getName(), open.getComponent().getClassName());
        // The user_activity extra names the reminders action, so the opened page starts on the
        // reminders tab.
        assertEquals(app.getString(R.string.action_reminders_with_user), open.getStringExtra("user_activity"));
        OtherUserActivity opened = launch(OtherUserActivity.class, open);
        idle();
        assertNotNull("the page opens on its reminders tab", opened.findViewById(R.id.otherUserReminderLayoutCaption));
        // Opening the page from the alarm removes the notification, so the shade is empty
        // afterwards.
        assertTrue("the screen took the notification out of the shade", shadowOf(nm).getAllNotifications().isEmpty());

        // The delete button belongs to the page's reminder block, not to the editor screen.
        page.findViewById(R.id.oneReminderBtnDelete).performClick();
        idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.otherUserReminderLayoutCaptionDefText).getVisibility());
        assertEquals("Снято напоминание", history(page).get(0));
        // After deletion, no scheduled alarm may still carry this user's objectID.
        for (ShadowAlarmManager.ScheduledAlarm left : shadowOf(alarms).getScheduledAlarms()) {
            assertNotEquals(lebedev, shadowOf(left.operation).getSavedIntent().getIntExtra("objectID", -1));
        }
    }

    /** Contacts tab → Лебедев's "Информация" → reminders: Save with no time where none is stored logs nothing */
    @Test
    public void savingNoTimeWhereNoReminderWasLogsNothing() {
        ContactsMainMenuActivity launcher = launch(ContactsMainMenuActivity.class, null);
        idle();
        ExpandableListView contacts = launcher.findViewById(R.id.contactsListView);
        // The adapter builds the row view for the first child of the first group, and the click
        // goes to that row's menu button.
        contacts.getExpandableListAdapter().getChildView(0, 0, true, null, contacts)
                .findViewById(R.id.ContactsUserMenuImgBtnLayout).performClick();
        idle();
        // The menu item is picked by its title string.
        clickMenuItem(app.getString(R.string.action_show_user_info));
        OtherUserActivity page = launch(OtherUserActivity.class, shadowOf(launcher).getNextStartedActivity());
        // This is the same option id whose caption the next test checks.
        shadowOf(page).clickMenuItem(10034);
        idle();
        // The history is read before Save so it can be compared as a whole afterwards.
        List<String> before = history(page);
        page.findViewById(R.id.otherUserReminderLayoutCaption).performClick();
        OneReminderActivity editor = launch(OneReminderActivity.class, shadowOf(page).getNextStartedActivity());
        // Save is pressed without a time being picked.
        editor.findViewById(R.id.oneReminderBtnSave).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(before, history(page));
    }

    /** The page's tab menu names the reminders page and opens it */
    @Test
    public void tabMenuItemOpensTheRemindersPage() {
        OtherUserActivity page = launch(OtherUserActivity.class, BaseActivity.elementIntent(app, 2, lebedev,
                R.string.action_other_user_info, R.string.action_element_info, false));
        idle();
        assertEquals("Напоминания", page.getOptionCaption(10034));
        shadowOf(page).clickMenuItem(10034);
        idle();
        ViewPager2 pager = page.findViewById(R.id.activityOtherUserPagerViewPager);
        // The reminders page is the pager's last page.
        assertEquals(pager.getAdapter().getItemCount() - 1, pager.getCurrentItem());
        assertNotNull(page.findViewById(R.id.otherUserReminderLayoutCaption));
    }

    @Test
    public void attentionFlagSetOnItsScreenShowsOnTheTabAndIsRemovedThere() {
        OtherUserActivity page = remindersTab(orlova);
        // With no flag set, the tab offers to create one.
        assertEquals("Создать пометку", text(page, R.id.otherUserRemindersAttentionOnText));

        page.findViewById(R.id.otherUserAttentionOnLayoutCaption).performClick();
        Intent edit = shadowOf(page).getNextStartedActivity();
        OneAttOnActivity flag = launch(OneAttOnActivity.class, edit);
        assertEquals("Пометка", flag.getTitle().toString());
        ((EditText) flag.findViewById(R.id.oneAttOnActText)).setText("Не забыть про отчёт");
        flag.findViewById(R.id.oneAttOnActRadioBtnDoNotForget).performClick();
        flag.findViewById(R.id.oneAttOnActBtnSet).performClick();
        assertTrue(flag.isFinishing());

        assertEquals("Не забыть про отчёт", text(page, R.id.otherUserRemindersAttentionOnText));
        assertEquals(View.VISIBLE, page.findViewById(R.id.otherUserRemindersAttentionOnImg).getVisibility());
        assertEquals("Установлен флаг", history(page).get(0));

        // the flag shows again on its screen, then goes from the tab
        OneAttOnActivity again = launch(OneAttOnActivity.class, edit);
        assertTrue(((RadioButton) again.findViewById(R.id.oneAttOnActRadioBtnDoNotForget)).isChecked());
        page.findViewById(R.id.attentionOnBtnRemove).performClick();
        // Removing the flag on the tab brings back the default text and logs a history row.
        assertEquals("Создать пометку", text(page, R.id.otherUserRemindersAttentionOnText));
        assertEquals("Снят флаг", history(page).get(0));
    }

    /** The scheduled alarm of the mark, null - none */
    private ShadowAlarmManager.ScheduledAlarm markAlarm(int incId) {
        // The first scheduled alarm whose EXTRA_MARK_ID equals the id wins.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getIntExtra(Alarmer.EXTRA_MARK_ID, -1) == incId) return a;
        }
        return null;
    }

    @Test
    public void markRemindersRingWithTheirTextAndAPeriodicOneByItsRule() throws Exception {
        // Mark times are in whole seconds, so the alarm must be exactly this value times 1000,
        // with no tolerance.
        int inAnHour = (int) (System.currentTimeMillis() / 1000L) + 3600;
        int once = FavoriteStore.insertMark(ElementFactory.getElement(Element.TYPE_USER, lebedev), "Отчёт Лебедеву", 0,
                inAnHour, null, null, false, null, null, null);
        assertEquals(inAnHour * 1000L, markAlarm(once).getTriggerAtMs());
        markAlarm(once).operation.send();
        idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the mark's increment id, which serves as the
        // notification id.
        Notification shown = shadowOf(nm).getNotification(once);
        assertEquals("Отчёт Лебедеву", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = tap(shown);
        assertEquals(OtherUserActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(app.getString(R.string.action_marks_with_user), open.getStringExtra("user_activity"));
        // The mark id travels as a string extra, so that the page can open at this mark.
        assertEquals(String.valueOf(once), open.getStringExtra("start_mark_increment_id"));

        // every day at 09:00 from today: the alarm is the rule's next time, and after it rings, again the next one
        Calendar today = Calendar.getInstance();
        // The rule begins at midnight today.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        HashMap<String, String> rule = new HashMap<>();
        rule.put("date_begin", String.valueOf(today.getTimeInMillis()));
        rule.put("hours_start", "9");
        rule.put("minutes_start", "0");
        String daily = StringValidator.buildRule(0, rule);
        // The first mark is deleted so that only the periodic mark's alarm is checked next.
        FavoriteStore.deleteMark(null, once);
        int periodic = FavoriteStore.insertMark(null, "Зарядка", 0, 0, null, daily, false, null, null, null);
        // The expected time is computed the same way from just after now.
        long next = StringValidator.nextOccurrence(daily, System.currentTimeMillis() + 1000L);
        assertEquals(next, markAlarm(periodic).getTriggerAtMs());
        markAlarm(periodic).operation.send();
        idle();
        assertEquals("Зарядка", shadowOf(nm).getNotification(periodic).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The clock has not reached the trigger time, so the alarm scheduled again after the ring
        // still holds the same next time.
        assertEquals(next, markAlarm(periodic).getTriggerAtMs());

        // a rule begun six years ago rings at the same next time
        FavoriteStore.deleteMark(null, periodic);
        // Moving the rule's start six years back must not shift its next occurrence.
        today.add(Calendar.YEAR, -6);
        rule.put("date_begin", String.valueOf(today.getTimeInMillis()));
        int older = FavoriteStore.insertMark(null, "Давняя зарядка", 0, 0, null, StringValidator.buildRule(0, rule), false, null, null, null);
        assertEquals(next, markAlarm(older).getTriggerAtMs());
    }
}
