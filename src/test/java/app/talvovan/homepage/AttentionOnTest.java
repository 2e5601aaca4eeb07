/*
 * Covers the screen that lists marks about every element. One test enters it from the launcher's
 * menu and exercises the colour filter, search navigation and opening a row's element. The other
 * enters it from a reminder notification. Each screen is built with Robolectric from the intent
 * the previous step started, so the tests follow the real chain of activities.
 */
package app.talvovan.homepage;

import static app.talvovan.homepage.MarksScreen.idle;
import static app.talvovan.homepage.MarksScreen.row;
import static app.talvovan.homepage.MarksScreen.sortedTitles;
import static app.talvovan.homepage.MarksScreen.titles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.marks.FavoriteStore;
import model.Element;
import model.ElementFactory;
import ru.talvovan.app_288000054413.AttentionOnActivity;
import ru.talvovan.app_288000054413.ContactsMainMenuActivity;
import ru.talvovan.app_288000054413.MarkEditActivity;
import ru.talvovan.app_288000054413.NotificationResponseActivity;
import ru.talvovan.app_288000054413.OtherUserActivity;
import ru.talvovan.app_288000054413.R;
import ru.talvovan.app_288000054413.ReminderReceiver;
import ru.talvovan.app_288000054413.utils.Alarmer;

/**
 * "Обратить внимание" from the launcher's menu: the marks about every element, the colour filter,
 * search with previous/next, and a row's element opened.
 */
@RunWith(RobolectricTestRunner.class)
public class AttentionOnTest extends MarksTestBase {

    @Test
    public void everyElementsMarksFilteredSearchedAndTheirElementOpened() {
        // Flag 2 on one mark, plus a mark with no element at all, which still belongs in this
        // list.
        FavoriteStore.insertMark(ElementFactory.getElement(Element.TYPE_USER, 77), "Про Иванова", 2, 0, null, null, false, null, null, null);
        FavoriteStore.insertMark(ElementFactory.getElement(Element.TYPE_USER, 78), "Про Петрова", 0, 0, null, null, false, null, null, null);
        FavoriteStore.insertMark(null, "Общая пометка", 0, 0, null, null, false, null, null, null);
        ContactsMainMenuActivity launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        shadowOf(launcher).clickMenuItem(R.id.mainMenuAttentionOn);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        AttentionOnActivity screen = Robolectric.buildActivity(AttentionOnActivity.class, intent).setup().get();
        idle();
        ListView list = screen.findViewById(R.id.otherUserMarksListView);
        // The titles are sorted because the list order is not what is under test here.
        assertEquals(List.of("Общая пометка", "Про Иванова", "Про Петрова"), sortedTitles(list));

        Spinner colour = screen.findViewById(R.id.otherUserMarksColorFilter);
        // Position 3 keeps only the flag-2 mark; position 0 then clears the filter before the
        // search.
        colour.setSelection(3);
        idle();
        assertEquals(List.of("Про Иванова"), titles(list));
        colour.setSelection(0);
        idle();

        screen.findViewById(R.id.otherUserMarksSearchBtnFromFilters).performClick();
        ((EditText) screen.findViewById(R.id.otherUserMarksSearchText)).setText("Про");
        screen.findViewById(R.id.otherUserMarksSearchBtnDefault).performClick();
        idle();
        assertEquals(List.of("Про Иванова", "Про Петрова"), sortedTitles(list));
        TextView found = screen.findViewById(R.id.otherUserMarksSearchNavigationText);
        screen.findViewById(R.id.otherUserMarksSearchNavigationNextBtn).performClick();
        // The search matches two marks, so the counter's total is 2. A Next followed by a Prev
        // comes back to the same reading.
        assertEquals("2 из 2", found.getText().toString());
        screen.findViewById(R.id.otherUserMarksSearchNavigationNextBtn).performClick();
        screen.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn).performClick();
        assertEquals("2 из 2", found.getText().toString());

        row(list, "Про Петрова").findViewById(R.id.oneMarkImageView).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), open.getComponent().getClassName());
        // The element is passed as the single string from Element.formatRef, not as separate type
        // and number extras.
        assertEquals(Element.formatRef(Element.TYPE_USER, 78), open.getStringExtra("bundle_param_element"));
    }

    /** A mark's reminder about no element opens this list on the mark, and the mark itself opens to edit */
    @Test
    public void reminderOfAMarkWithoutElementOpensTheListOnItsMark() throws Exception {
        // A mark with no element and a reminder ten minutes ahead. The returned local id is what
        // ties the reminder, the notification and the mark together.
        int inc = FavoriteStore.insertMark(null, "Купить подарок", 0, MarksScreen.now() + 600, null, null, false, null, null, null);
        Intent rings = new Intent(Alarmer.ACTION_REMINDER)
                .putExtra(Alarmer.EXTRA_MARK_ID, inc);
        // The receiver is called directly with the alarm's intent instead of waiting for the alarm
        // to ring.
        new ReminderReceiver().onReceive(RuntimeEnvironment.getApplication(), rings);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the mark's local id. Sending its content intent starts
        // NotificationResponseActivity, which in turn starts the activity that carries the mark.
        shadowOf(nm).getNotification(inc).contentIntent.send();
        Intent respond = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent open = shadowOf(Robolectric.buildActivity(NotificationResponseActivity.class, respond).setup().get())
                .getNextStartedActivity();
        AttentionOnActivity screen = Robolectric.buildActivity(AttentionOnActivity.class, open).setup().get();
        idle();
        assertEquals(List.of("Купить подарок"), titles(screen.findViewById(R.id.otherUserMarksListView)));
        // The screen opens the mark for editing by itself on start, with no click.
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(MarkEditActivity.class.getName(), edit.getComponent().getClassName());
    }
}
