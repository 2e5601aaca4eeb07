package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import app.talvovan.homepage.ForumFragment;
import model.ContactsCache;
import model.Element;
import model.ElementFactory;
import stub.Json;
import stub.Store;

/**
 * Area 6: the feed of a user, opened from the launcher the way the contact menu's "Форум пользователя" opens it,
 * with the messages the server stand-in holds; writing, editing and the change history of a message; the launcher's
 * channels tab, the channel list and the feed messages' menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumsTest extends ContactsTestBase {
    private String feed;

    @Before
    public void lebedevHasAFeed() throws Exception {
        Store store = server.store();
        store.update("users", lebedev, Json.obj("forum", true));
        store.delete("forum_messages", r -> true);
        feed = Element.formatRef(Element.TYPE_USER, lebedev);
        store.delete("forum_changes", r -> true);
        store.delete("forum_reads", r -> true);
        store.update("entities", club, Json.obj("forum", true));
        message(store, lebedev, 1000, "Встреча", "Встреча в пятницу");
        message(store, orlova, 2000, "", "Приду, https://example.org/plan");
        ContactsCache.load();
        waitUntil("the feed flag came with the contacts", () -> ElementFactory.get(lebedev, Element.TYPE_USER).hasForum());
    }

    /** A new topic of the feed */
    private long message(Store store, int author, long created, String subject, String text) {
        long id = store.insert("forum_messages", Json.obj("forum", feed, "author_id", author, "created", created,
                "subject", subject, "text", text, "important", false));
        store.update("forum_messages", id, Json.obj("ser_id", id));
        return id;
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

    /** The screen the last tap started, started as the system would */
    private <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " is opened", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    private static void type(android.app.Activity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
    }

    @Test
    public void aNewMessageGoesToTheServerAndIntoTheFeed() throws Exception {
        ForumFragment fragment = openFeed();
        ListView list = rows(fragment);
        waitUntil("the messages came", () -> list.getAdapter().getCount() == 2);
        ((ViewGroup) fragment.getView()).getChildAt(0).performClick();
        OneForumMessageActivity editor = next(fragment.getActivity(), OneForumMessageActivity.class);
        assertEquals("Новое сообщение", ((TextView) editor.findViewById(R.id.oneForumMessageCaption)).getText().toString());
        type(editor, R.id.oneForumMessageSubjectValue, "Повестка");
        type(editor, R.id.oneForumMessageText, "Обсудим бюджет");
        ((CheckBox) editor.findViewById(R.id.oneForumMessageImportantCheckBox)).setChecked(true);
        editor.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        waitUntil("the editor closes after the server took the message", editor::isFinishing);
        List<Map<String, Object>> stored = server.store().find("forum_messages", r -> "Обсудим бюджет".equals(r.get("text")));
        assertEquals(1, stored.size());
        assertEquals(Boolean.TRUE, stored.get(0).get("important"));
        assertEquals((long) me, Store.asLong(stored.get(0).get("author_id"), 0));
        waitUntil("the feed shows it", () -> list.getAdapter().getCount() == 3);
        assertEquals("Пользователь Демо: Повестка\nОбсудим бюджет", text(list, 0));
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        ForumFragment fragment = openFeed();
        ((ViewGroup) fragment.getView()).getChildAt(0).performClick();
        OneForumMessageActivity editor = next(fragment.getActivity(), OneForumMessageActivity.class);
        type(editor, R.id.oneForumMessageSubjectValue, "Тема без текста");
        type(editor, R.id.oneForumMessageText, "   ");
        editor.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals("Введите текст сообщения", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertEquals(2, server.store().all("forum_messages").size());
    }

    @Test
    public void anEditedMessageKeepsItsFormerTextInTheHistory() throws Exception {
        message(server.store(), me, 3000, "План", "Черновик плана");
        ForumFragment fragment = openFeed();
        ListView list = rows(fragment);
        waitUntil("the messages came", () -> list.getAdapter().getCount() == 3);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.oneForumMsgContentAnswerView).performLongClick();
        clickMenuItem("Изменить");
        OneForumMessageActivity editor = next(fragment.getActivity(), OneForumMessageActivity.class);
        EditText text = editor.findViewById(R.id.oneForumMessageText);
        waitUntil("the message is loaded for editing", () -> "Черновик плана".equals(text.getText().toString()));
        text.setText("Утвержденный план");
        editor.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        waitUntil("the editor closes", editor::isFinishing);
        waitUntil("the feed shows the new text", () -> text(list, 0).endsWith("Утвержденный план"));

        list.getAdapter().getView(0, null, list).findViewById(R.id.oneForumMsgContentAnswerView).performLongClick();
        clickMenuItem("История изменений");
        ForumOneMsgChangesActivity history = next(fragment.getActivity(), ForumOneMsgChangesActivity.class);
        ListView changes = history.findViewById(R.id.forumMsgChangesListView);
        waitUntil("the history came", () -> changes.getAdapter().getCount() == 1
                && String.valueOf(changes.getAdapter().getItem(0)).endsWith("План\nЧерновик плана"));
        assertTrue(history.getScreenName().startsWith("ForumOneMsgChangesActivity:"));
    }
}
