/*
 * Drives the blacklist screen against the stub server. The list is first built through
 * AppUtils.setBlacklisted, as the user page would build it. The screen is then launched, and its
 * list, clear-all footer and empty view are checked before and after clearing. A second test shows
 * that each launch reads the server's list again and names users who are not contacts.
 */
package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.talvovan.app_288000054413.utils.AppUtils;
import stub.Json;

/**
 * The blacklist screen: the users on the server's blacklist, the "clear all" footer and the empty view.
 */
@RunWith(RobolectricTestRunner.class)
public class BlacklistActivityTest extends ContactsTestBase {

    @Test
    public void blacklistIsShownAndClearedDownToTheEmptyView() throws Exception {
        // The server and its store live for the whole class, so each test empties the blacklist
        // first rather than relying on what an earlier test left.
        server.store().delete("blacklist", r -> true);
        // the first use of the list loads it from the server; its answer lands before the changes below
        waitUntil("the blacklist is known", () -> AppUtils.getBlacklistState(lebedev) != -1);
        // as the user page does, one after another; each answer is the whole list
        AppUtils.setBlacklisted(lebedev, true);
        // Waiting for the first user's state orders the two requests, so the answer to the second
        // one is the one that must hold both users.
        waitUntil("blacklisted", () -> AppUtils.getBlacklistState(lebedev) == 1);
        AppUtils.setBlacklisted(orlova, true);
        waitUntil("the blacklist came", () -> AppUtils.getBlacklistState(lebedev) == 1 && AppUtils.getBlacklistState(orlova) == 1);

        BlacklistActivity screen = launch(BlacklistActivity.class, null);
        ListView users = screen.findViewById(R.id.activityBlacklistUsersListView);
        View clearAll = screen.findViewById(R.id.activityBlacklistMainClearListLayout);
        View empty = screen.findViewById(R.id.activityBlacklistNoUsersTotalLayout);
        // The adapter fills only after the screen's own request returns, so the count is polled
        // instead of read at once.
        waitUntil("both users are listed", () -> users.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, clearAll.getVisibility());
        assertEquals(View.GONE, empty.getVisibility());

        // Clearing goes through a confirmation dialog. The final assertion checks the server store
        // itself, not only what the screen shows.
        clearAll.performClick();
        latestDialog().findViewById(2).performClick();
        waitUntil("the list is empty", () -> users.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, clearAll.getVisibility());
        assertTrue(server.store().all("blacklist").isEmpty());
    }

    @Test
    public void reopenedScreenReadsTheListAgainWithTheNamesOfNonContacts() throws Exception {
        server.store().delete("blacklist", r -> true);
        launch(BlacklistActivity.class, null);
        // The first launch leaves AppUtils.blacklist as an empty list read from the server. The
        // insert below then changes the server without the app knowing.
        waitUntil("the empty list is read", () -> AppUtils.blacklist != null && AppUtils.blacklist.isEmpty());
        // another device of the user puts Зайцев, who is not a contact, on the list
        server.store().insert("blacklist", Json.obj("owner", me, "user", zaitsev));

        BlacklistActivity screen = launch(BlacklistActivity.class, null);
        ListView users = screen.findViewById(R.id.activityBlacklistUsersListView);
        // A count of one proves that the second launch asked the server again instead of reusing
        // the cached empty list.
        waitUntil("the server's list is shown", () -> users.getAdapter().getCount() == 1);
        assertEquals("Зайцев Тимур", ((TextView) users.getAdapter().getView(0, null, users)
                .findViewById(R.id.blacklistUserNameText)).getText().toString());
    }
}
