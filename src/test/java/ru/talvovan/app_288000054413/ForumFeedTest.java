package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.talvovan.homepage.ForumFragment;
import model.ContactsCache;
import model.Element;
import model.ElementFactory;
import stub.Json;
import stub.Store;

/**
 * Area 6: the feed of a user, opened from the launcher the way the contact menu's "Форум пользователя" opens it,
 * shows the messages the server stand-in holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumFeedTest extends ContactsTestBase {
    private String feed;

    @Before
    public void lebedevHasAFeed() throws Exception {
        Store store = server.store();
        store.update("users", lebedev, Json.obj("forum", true));
        store.delete("forum_messages", r -> true);
        feed = Element.formatRef(Element.TYPE_USER, lebedev);
        long first = message(store, lebedev, 1000, "Встреча", "Встреча в пятницу");
        message(store, orlova, 2000, "", "Приду, https://example.org/plan");
        store.update("forum_messages", first, Json.obj("ser_id", first));
        ContactsCache.load();
        waitUntil("the feed flag came with the contacts", () -> ElementFactory.get(lebedev, Element.TYPE_USER).hasForum());
    }

    private long message(Store store, int author, long created, String subject, String text) {
        return store.insert("forum_messages", Json.obj("forum", feed, "author_id", author, "created", created,
                "subject", subject, "text", text, "important", false));
    }

    /** The feed tab of the user's page, opened as the contact menu opens it */
    ForumFragment openFeed() throws Exception {
        ContactsMainMenuActivity launcher = launch(ContactsMainMenuActivity.class, null);
        launcher.openUserForum(lebedev, 0, true);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("the user's page is opened", intent);
        OtherUserActivity page = launch(OtherUserActivity.class, intent);
        ForumFragment[] found = new ForumFragment[1];
        waitUntil("the feed tab is shown", () -> (found[0] = find(page)) != null && found[0].getView() != null);
        return found[0];
    }

    private static ForumFragment find(OtherUserActivity page) {
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f instanceof ForumFragment && f.isResumed()) return (ForumFragment) f;
        }
        return null;
    }

    static ListView rows(ForumFragment feed) {
        return (ListView) ((android.view.ViewGroup) feed.getView()).getChildAt(2);
    }

    static String text(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.oneForumMsgContentSenderName)).getText() + ": "
                + ((TextView) row.findViewById(R.id.oneForumMsgStandardContentTextView)).getText();
    }

    @Test
    public void feedShowsTheMessagesOfTheServerNewestFirst() throws Exception {
        ForumFragment fragment = openFeed();
        ListView list = rows(fragment);
        waitUntil("the messages came", () -> list.getAdapter().getCount() == 2);
        assertEquals("Орлова Вера: Приду, https://example.org/plan", text(list, 0));
        assertEquals("Лебедев Игорь: Встреча\nВстреча в пятницу", text(list, 1));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.oneForumMsgContentImgTalvovanLink).getVisibility());
    }
}
