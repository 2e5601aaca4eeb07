package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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

import app.talvovan.homepage.MessagesFragment;
import stub.Json;

/**
 * The conversation with a user (area 5), opened from the launcher as the contacts list opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest extends ContactsTestBase {

    @Before
    public void seedMessages() {
        server.store().delete("messages", r -> true);
    }

    private long message(int from, int to, String text, long time) {
        return server.store().insert("messages", Json.obj("sender", from, "recipient", to, "text", text,
                "time", time, "status", "sent", "read", false));
    }

    private MessagesFragment openConversation(int user) throws Exception {
        ContactsMainMenuActivity menu = launch(ContactsMainMenuActivity.class, null);
        menu.openMessages(user, true);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertNotNull(intent);
        OtherUserActivity page = launch(OtherUserActivity.class, intent);
        MessagesFragment[] found = new MessagesFragment[1];
        waitUntil("the conversation page shows", () -> {
            for (Fragment f : page.getSupportFragmentManager().getFragments()) {
                if (f instanceof MessagesFragment) found[0] = (MessagesFragment) f;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void conversationShowsTheMessagesWithTheUser() throws Exception {
        long day = 1_700_000_000L;
        message(lebedev, me, "Привет", day);
        message(me, lebedev, "Здравствуй", day + 60);
        message(orlova, me, "Не отсюда", day + 90);
        MessagesFragment chat = openConversation(lebedev);
        ListView list = (ListView) ((android.view.ViewGroup) chat.getView().findViewById(R.id.messagesFragmentListContainer)).getChildAt(0);
        waitUntil("two messages", () -> list.getAdapter().getCount() == 2);
        View first = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) first.findViewById(R.id.msgText)).getText().toString().startsWith("Привет"));
    }
}
