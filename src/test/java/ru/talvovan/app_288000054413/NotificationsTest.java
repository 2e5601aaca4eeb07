/*
 * Puts two notifications on the server, one important and one not, then follows the important one
 * from the contacts tab's banner into TalvovanNotificationsActivity and on to the user element it
 * refers to. Each page of the notifications screen is a fragment found by its type argument, and
 * its rows are read through each adapter item's toString. Opening the notification must mark it
 * read on the server, empty the important page and hide the banner, while the page of all still
 * lists both.
 */
package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.element.ui.TalvovanNotificationsController;
import model.Element;
import stub.Json;
import stub.NotificationsApi;
import stub.Store;

/**
 * Notifications that the server stand-in holds: the contacts tab's banner for an important unread
 * one, the notifications screen opened on its page and row, a tap that opens its element and marks
 * it read.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends ContactsTestBase {

    /**
     * Returns an empty list while the page's fragment does not exist yet, so waitUntil can keep
     * polling until it appears.
     */
    private static List<String> shown(TalvovanNotificationsActivity screen, int page) {
        List<String> rows = new ArrayList<>();
        ListView list = list(screen, page);
        if (list != null)
            for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i).toString());
        return rows;
    }

    private static ListView list(TalvovanNotificationsActivity screen, int page) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // A page is matched by comparing its "type" argument with TYPES[page], and the cast
            // assumes that the fragment's root view is its ListView.
            if (f instanceof TalvovanNotificationsController.NotificationsPage
                    && TalvovanNotificationsController.TYPES[page].equals(f.getArguments().getString("type")))
                return (ListView) f.getView();
        }
        return null;
    }

    @Test
    public void importantNotificationShowsTheBannerAndItsTapOpensTheElementAndReadsIt() throws Exception {
        Store store = server.store();
        // All notifications are cleared so that only the two inserted here exist.
        store.delete(NotificationsApi.NOTIFICATIONS, r -> true);
        // insert returns the row id, and the banner's intent must carry that id under
        // talvovan_notification_id.
        long id = store.insert(NotificationsApi.NOTIFICATIONS, Json.obj("user_id", me, "text", "Лебедев ждёт ответа",
                "important", 1, "is_read", 0, "date", 200, "element_type", Element.TYPE_USER, "element_id", lebedev));
        // The second notification is not important and has the earlier date, 100 against 200; the
        // page of all lists it after the important one.
        store.insert(NotificationsApi.NOTIFICATIONS, Json.obj("user_id", me, "text", "Сервис обновлён",
                "important", 0, "is_read", 0, "date", 100, "element_type", -1, "element_id", -1));

        ContactsMainMenuActivity launcher = launch(ContactsMainMenuActivity.class, null);
        View banner = launcher.findViewById(R.id.contactlistTalvovanNotificationsLayout);
        // The banner appears only after the notifications load, so its visibility is polled.
        waitUntil("the banner shows", () -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals("Важные", intent.getStringExtra("talvovan_notification_type"));
        assertEquals(id, intent.getIntExtra("talvovan_notification_id", -1));

        TalvovanNotificationsActivity screen = launch(TalvovanNotificationsActivity.class, intent);
        // The important type opens page 0, and its row 0, the notification named in the intent, is
        // checked.
        assertEquals(0, ((ViewPager2) screen.findViewById(R.id.talvovanNotificationsViewPager)).getCurrentItem());
        waitUntil("the important page", () -> shown(screen, 0).equals(List.of("Лебедев ждёт ответа")));
        ListView important = list(screen, 0);
        assertEquals(0, important.getCheckedItemPosition());

        important.performItemClick(null, 0, 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), open.getComponent().getClassName());
        // The element is passed as the string that Element.formatRef builds from its type and id.
        assertEquals(Element.formatRef(Element.TYPE_USER, lebedev), open.getStringExtra("bundle_param_element"));
        // is_read is read with Store.asLong, where 0 is the value used if the field cannot be read
        // as a number.
        waitUntil("the server has it read", () -> Store.asLong(store.get(NotificationsApi.NOTIFICATIONS, id).get("is_read"), 0) == 1);
        waitUntil("the important page is empty", () -> shown(screen, 0).isEmpty());
        waitUntil("the banner is gone", () -> banner.getVisibility() == View.GONE);

        ((ViewPager2) screen.findViewById(R.id.talvovanNotificationsViewPager)).setCurrentItem(1, false);
        waitUntil("the page of all", () -> shown(screen, 1).equals(List.of("Лебедев ждёт ответа", "Сервис обновлён")));
        // The controller's tag follows the current page and is "all" on page 1.
        assertTrue(screen.controller.getTag().equals("all"));
    }
}
