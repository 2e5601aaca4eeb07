/*
 * Drives the conversation screen end to end under Robolectric: each test seeds the server's
 * MESSAGES table, opens the conversation the way the launcher does, then reads rows straight from
 * the list adapter and checks the server store afterwards. openConversation captures the intent
 * that openMessages starts, adds any extras, launches OtherUserActivity with it, and hands the
 * page to conversationOn, which waits for its MessagesFragment. list, row and text then dig into
 * that fragment's view. Loads are asynchronous, so every assertion on counts or server state comes
 * after a waitUntil on the same condition.
 */
package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.adapter.ChatMessage;
import app.adapter.MessageListAdapter;
import app.marks.FavoriteStore;
import app.talvovan.homepage.MarksScreen;
import app.talvovan.homepage.MessagesFragment;
import app.talvovan.homepage.OneElementMessagesFragment;
import model.Element;
import model.ElementFactory;
import ru.talvovan.app_288000054413.utils.AppUtils;
import stub.Json;
import stub.MessagesApi;

/**
 * The conversation with a user (area 5) as the launcher opens it (openMessages → OtherUserActivity's messages page),
 * against the server stand-in: the bubbles, sending text and a file, deleting, reading, the search and scroll extras,
 * the favourites menu of a row; and the messages tab of the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest extends ContactsTestBase {
    /**
     * Base time for the seeded messages. Small offsets keep messages in order within one date row,
     * and DAY + 86400 moves a message onto a new date row, as the first test asserts.
     */
    private static final long DAY = 1_700_000_000L;

    /**
     * Runs before every test so each one sees only the messages it inserts itself. The predicate
     * accepts every row.
     */
    @Before
    public void noMessages() {
        server.store().delete(MessagesApi.MESSAGES, r -> true);
    }

    /**
     * Inserts an unread message in the "sent" status and returns the id the store assigned. Tests
     * reuse that id in quote markup, in the scroll extra and in favourite checks.
     */
    private static long message(int from, int to, String text, long time) {
        return server.store().insert(MessagesApi.MESSAGES, Json.obj("sender", from, "recipient", to, "text", text,
                "time", time, "status", "sent", "read", false));
    }

    /**
     * Tests rely on insertion order here: stored().get(1) is taken to be the second message
     * inserted.
     */
    private static List<Map<String, Object>> stored() {
        return server.store().all(MessagesApi.MESSAGES);
    }

    /** The conversation page with user, opened from the launcher; extras (name, value ...) go with the intent */
    private MessagesFragment openConversation(int user, String... extras) throws Exception {
        ContactsMainMenuActivity menu = launch(ContactsMainMenuActivity.class, null);
        // The second argument is passed as true. The activity this starts is not launched; it is
        // only recorded, so it is read back from the shadow below.
        menu.openMessages(user, true);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertNotNull(intent);
        // Extras are read as name/value pairs. The bound i + 1 < length drops a trailing unpaired
        // name; for example ("a", "1", "b") adds only a = "1".
        for (int i = 0; i + 1 < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return conversationOn(launch(OtherUserActivity.class, intent));
    }

    /** The conversation page of this user page, once it shows */
    private static MessagesFragment conversationOn(OtherUserActivity page) throws Exception {
        // A one-element array lets the lambda hand the fragment out, since a captured local must
        // be effectively final.
        MessagesFragment[] found = new MessagesFragment[1];
        waitUntil("the conversation page shows", () -> {
            // Scans all fragments on each poll because the conversation page is attached
            // asynchronously after launch; the last MessagesFragment found wins.
            for (Fragment f : page.getSupportFragmentManager().getFragments()) {
                if (f instanceof MessagesFragment) found[0] = (MessagesFragment) f;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Package-private and static so other tests can reach the list. It assumes the ListView is the
     * first child of the container.
     */
    static ListView list(Fragment fragment) {
        return (ListView) ((ViewGroup) fragment.getView().findViewById(R.id.messagesFragmentListContainer)).getChildAt(0);
    }

    /**
     * Builds a fresh row with a null convertView. The result reflects the adapter's current data
     * and does not depend on which rows are laid out on screen.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Fills the input field and taps send. A text of only spaces is used by one test to prove
     * nothing is sent.
     */
    private static void send(MessagesFragment chat, String text) {
        ((TextView) chat.getView().findViewById(R.id.oneUserMessagePopupEditText)).setText(text);
        chat.getView().findViewById(R.id.messagesFragmentSendBtn).performClick();
    }

    @Test
    public void conversationShowsTheMessagesWithTheUserAsBubbles() throws Exception {
        // Incoming, with bold markup and a link. The row later shows the text with the tags
        // removed.
        long first = message(lebedev, me, "Привет, [b]как[/b] дела? http://example.org", DAY);
        // Outgoing, with a files_json attachment of 2048 bytes; the row shows this as "(2.0 КБ)",
        // because 2048 / 1024 = 2.0.
        message(me, lebedev, "Отчёт[files_json]{\"files\":[{\"file_name\":\"отчет.pdf\",\"file_size\":2048,"
                + "\"file_url\":\"/api/files/1\"}]}[/files_json]", DAY + 60);
        // Quotes the first message by sender and id and comes a day later, so its row opens a new
        // date row.
        message(lebedev, me, "[quote msgid=" + lebedev + ":" + first + ";sender=2:" + lebedev + ";date=" + DAY
                + "]Привет[/quote]Ответ на цитату", DAY + 86400);
        // Inserted directly, already read and forwarded from Орлова. Being read, its background
        // colour is 0 rather than the unread tint.
        server.store().insert(MessagesApi.MESSAGES, Json.obj("sender", lebedev, "recipient", me, "text", "Пересылаю",
                "time", DAY + 86500, "read", true, "forwarded_from", orlova, "forwarded_name", "Вера Орлова",
                "forwarded_time", DAY - 86400));
        // Belongs to another conversation. The count of four proves it is filtered out of this
        // one.
        message(orlova, me, "Из другой переписки", DAY + 90);

        ListView list = list(openConversation(lebedev));
        waitUntil("the four messages with Лебедев", () -> list.getAdapter().getCount() == 4);

        View in = row(list, 0);
        assertEquals(View.VISIBLE, in.findViewById(R.id.messageDateLayout).getVisibility());
        // The mask keeps only the horizontal part of the gravity, so incoming rows can be checked
        // as LEFT and outgoing rows as RIGHT.
        assertEquals(Gravity.LEFT, ((LinearLayout) in.findViewById(R.id.messageMainLayout)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        // Checked with startsWith because more text follows the message body in the same view.
        assertTrue(text(in, R.id.msgText).startsWith("Привет, как дела? http://example.org  "));
        assertEquals("a new message is tinted", 0xFFE9FCEB,
                ((ColorDrawable) in.findViewById(R.id.messageMainLayout).getBackground()).getColor());

        View out = row(list, 1);
        // Sent 60 seconds after the first message, on the same date, so no date row is shown.
        assertEquals("the same day: no date row", View.GONE, out.findViewById(R.id.messageDateLayout).getVisibility());
        assertEquals(Gravity.RIGHT, ((LinearLayout) out.findViewById(R.id.messageMainLayout)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        ViewGroup files = out.findViewById(R.id.messageFileAttachmentsPanel);
        assertEquals(1, files.getChildCount());
        assertEquals("отчет.pdf", text(files.getChildAt(0), R.id.fileAttachmentInListFileNameText));
        // The file name and the size come from the files_json part; the text before it stays the
        // message body.
        assertEquals("(2.0 КБ)", text(files.getChildAt(0), R.id.fileAttachmentInListFileSizeText));
        assertEquals("time and status go beside the file", View.VISIBLE,
                out.findViewById(R.id.messageFileAttachmentsMsgTimeStatus).getVisibility());

        View quoting = row(list, 2);
        assertEquals(View.VISIBLE, quoting.findViewById(R.id.messageDateLayout).getVisibility());
        assertEquals(View.VISIBLE, quoting.findViewById(R.id.messageContentQuoteView).getVisibility());
        assertEquals("Привет", text(quoting, R.id.messageContentQuoteTextValue));
        assertTrue(text(quoting, R.id.msgText).startsWith("Ответ на цитату"));

        View forwarded = row(list, 3);
        assertEquals(View.VISIBLE, forwarded.findViewById(R.id.messageOriginalAuthorLayout).getVisibility());
        assertEquals("Вера Орлова", text(forwarded, R.id.messageOriginalAuthorName));
        assertEquals(0, ((ColorDrawable) forwarded.findViewById(R.id.messageMainLayout).getBackground()).getColor());

        // Only opening the conversation should mark Лебедев's messages read; the assertion after
        // it shows the mark does not spread to Орлова's conversation.
        waitUntil("opening the conversation marked it read on the server", () -> stored().stream()
                .filter(m -> ((Number) m.get("sender")).intValue() == lebedev).allMatch(m -> Boolean.TRUE.equals(m.get("read"))));
        assertFalse("other conversations stay unread", stored().stream()
                .filter(m -> ((Number) m.get("sender")).intValue() == orlova).allMatch(m -> Boolean.TRUE.equals(m.get("read"))));
    }

    @Test
    public void quotesShowWithoutAMessageIdAndStayCutFromATextWithALink() throws Exception {
        // A quote carrying only a date, with no msgid or sender, must still be shown.
        message(lebedev, me, "[quote date=" + DAY + "]Привет[/quote]Ответ", DAY);
        // A quote followed by a text with a link; the quoted part must stay cut out of the body.
        message(lebedev, me, "[quote msgid=" + lebedev + ":1;sender=2:" + lebedev + ";date=" + DAY
                + "]Привет[/quote]См. http://example.org", DAY + 60);
        ListView list = list(openConversation(lebedev));
        waitUntil("the two messages", () -> list.getAdapter().getCount() == 2);
        View noId = row(list, 0);
        assertEquals("Привет", text(noId, R.id.messageContentQuoteTextValue));
        assertTrue(text(noId, R.id.msgText).startsWith("Ответ"));
        // The first binding is thrown away. The next call binds the same message again and checks
        // that re-binding does not bring the quote back into the body.
        row(list, 1);
        assertTrue("bound again", text(row(list, 1), R.id.msgText).startsWith("См."));
    }

    /** The conversation opened from the contacts tab (Лебедев's menu "Сообщения") */
    @Test
    public void sentTextIsKeptByTheServerAndShownSentAndAnEmptyTextIsNotSent() throws Exception {
        message(lebedev, me, "Первое", DAY);
        ContactsMainMenuActivity launcher = launch(ContactsMainMenuActivity.class, null);
        ExpandableListView contacts = launcher.findViewById(R.id.contactsListView);
        // Builds the first child of the first group (Лебедев) and taps its menu button.
        contacts.getExpandableListAdapter().getChildView(0, 0, true, null, contacts)
                .findViewById(R.id.ContactsUserMenuImgBtnLayout).performClick();
        // Lets the popup menu post itself before an item is picked from it.
        ShadowLooper.idleMainLooper();
        clickMenuItem("Сообщения");
        MessagesFragment chat = conversationOn(launch(OtherUserActivity.class, shadowOf(launcher).getNextStartedActivity()));
        ListView list = list(chat);
        waitUntil("the first message", () -> list.getAdapter().getCount() == 1);

        // A text of only spaces must be dropped: both the list and the store still hold one
        // message.
        send(chat, "   ");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, stored().size());

        send(chat, "Добрый день");
        // The message shows at once, marked as queued, before the server has answered.
        assertTrue("shown at once, queued", ((ChatMessage) list.getAdapter().getItem(1)).isQueued());
        // Counts as sent only when both rows are laid out with the right texts and the message has
        // a serverIndex above 0, which it gets from the server's answer.
        BooleanSupplier sent = () -> rowsShow(list, "Первое", "Добрый день")
                && ((ChatMessage) list.getAdapter().getItem(1)).serverIndex > 0;
        // One task of the main looper at a time, each followed by a frame: on a device a frame may come between the
        // send's answer and the refreshed list
        for (int i = 0; i < 300 && !sent.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
            list.requestLayout();
        }
        assertTrue("shown as sent", sent.getAsBoolean());
        // The stored copy must hold the text and Лебедев as recipient.
        Map<String, Object> kept = stored().get(1);
        assertEquals("Добрый день", kept.get("text"));
        assertEquals(lebedev, ((Number) kept.get("recipient")).intValue());
        assertFalse(((ChatMessage) list.getAdapter().getItem(1)).isQueued());
        assertTrue(((ChatMessage) list.getAdapter().getItem(1)).outgoing);
    }

    /** The list's laid-out rows show these texts, in order */
    private static boolean rowsShow(ListView list, String... texts) {
        // Both the adapter count and the number of laid-out children must match. This assumes
        // every row fits on screen with position 0 first.
        if (list.getAdapter().getCount() != texts.length || list.getChildCount() != texts.length) return false;
        for (int i = 0; i < texts.length; i++) {
            if (!text(list.getChildAt(i), R.id.msgText).startsWith(texts[i])) return false;
        }
        return true;
    }

    @Test
    public void pickedFileIsSentAndItsRowOpensTheFileFromTheServer() throws Exception {
        MessagesFragment chat = openConversation(lebedev);
        ListView list = list(chat);
        // A real temporary file, so the upload and the later download carry actual bytes.
        File file = File.createTempFile("plan", ".txt");
        Files.write(file.toPath(), "план работ".getBytes("UTF-8"));

        // The attach button must start a content picker. Its answer is fed in by hand below.
        chat.getView().findViewById(R.id.messagesFragmentAttachBtn).performClick();
        Intent pick = shadowOf(chat.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Delivers the picked file's Uri the way the picker's result would arrive. The fragment
        // then shows the file's name before sending.
        chat.onActivityResult(7301, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(file.getName(), text(chat.getView(), R.id.messagesFragmentFileName));
        // An empty text is sent, so the file alone must be enough to make a message.
        send(chat, "");

        // Waits for the message's server index as well, so the attachment row links to the file
        // the server stored.
        waitUntil("the file came as a message", () -> list.getAdapter().getCount() == 1
                && ((ChatMessage) list.getAdapter().getItem(0)).serverIndex > 0);
        ViewGroup files = row(list, 0).findViewById(R.id.messageFileAttachmentsPanel);
        assertEquals(file.getName(), text(files.getChildAt(0), R.id.fileAttachmentInListFileNameText));
        files.getChildAt(0).performClick();
        Intent open = shadowOf(chat.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Downloads from the Uri the viewing intent carries. Matching the content proves the file
        // went to the server and back.
        try (InputStream in = new URL(open.getData().toString()).openStream()) {
            assertEquals("план работ", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void deletedMessageLeavesTheServerAndTheList() throws Exception {
        message(lebedev, me, "Первое", DAY);
        long second = message(me, lebedev, "Второе", DAY + 10);
        MessagesFragment chat = openConversation(lebedev);
        ListView list = list(chat);
        waitUntil("two messages", () -> list.getAdapter().getCount() == 2);

        // Converts adapter position 1 into a child index. If position 0 is the first visible row,
        // this is child 1.
        View menu = list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.msgContextMenuImg);
        menu.performClick();
        clickMenuItem("Удалить");
        waitUntil("one message left", () -> list.getAdapter().getCount() == 1);
        assertEquals("Первое", ((ChatMessage) list.getAdapter().getItem(0)).text);
        // The server must have dropped the message by the id it was stored under, not just the
        // list.
        assertTrue(stored().stream().noneMatch(m -> ((Number) m.get("id")).longValue() == second));
    }

    @Test
    public void aNewMessageFromTheUserAppearsOnRefresh() throws Exception {
        message(lebedev, me, "Первое", DAY);
        MessagesFragment chat = openConversation(lebedev);
        ListView list = list(chat);
        waitUntil("one message", () -> list.getAdapter().getCount() == 1);

        // Inserted after the conversation opened, so only the explicit refresh below can bring it
        // in.
        message(lebedev, me, "Ещё одно", DAY + 100);
        chat.refresh();
        waitUntil("the new message shows", () -> list.getAdapter().getCount() == 2);
        assertEquals("Ещё одно", ((ChatMessage) list.getAdapter().getItem(1)).text);
    }

    @Test
    public void searchExtraHighlightsTheFoundMessagesAndScrollExtraHighlightsItsMessage() throws Exception {
        long a = message(lebedev, me, "Про отпуск", DAY);
        message(me, lebedev, "Ничего", DAY + 10);
        message(lebedev, me, "Снова про ОТПУСК", DAY + 20);
        // The search string is lower case, yet "Снова про ОТПУСК" must match, so matching ignores
        // case. The scroll extra names a message as sender:id.
        MessagesFragment chat = openConversation(lebedev, "messages_start_search_string", "отпуск",
                "msg_to_scroll_to_on_start", lebedev + ":" + a);
        ListView list = list(chat);
        waitUntil("three messages", () -> list.getAdapter().getCount() == 3);
        MessageListAdapter adapter = (MessageListAdapter) list.getAdapter();

        // Both messages containing the word are in the filter, and the one in between is not.
        assertTrue(adapter.isInFilter((ChatMessage) adapter.getItem(0)));
        assertFalse(adapter.isInFilter((ChatMessage) adapter.getItem(1)));
        assertTrue(adapter.isInFilter((ChatMessage) adapter.getItem(2)));
        // Highlighting is separate from the filter: only the message named by the scroll extra is
        // highlighted.
        assertTrue(((ChatMessage) adapter.getItem(0)).isHighlighted());
        assertFalse(((ChatMessage) adapter.getItem(2)).isHighlighted());
    }

    @Test
    public void pinnedMessageShowsItsStarWhichOpensTheFavouritesMenu() throws Exception {
        long id = message(lebedev, me, "Важное", DAY);
        MessagesFragment chat = openConversation(lebedev);
        ListView list = list(chat);
        waitUntil("one message", () -> list.getAdapter().getCount() == 1);

        // Uses the laid-out child rather than a fresh row, because the popup must anchor to a view
        // that is on screen.
        list.getChildAt(0).findViewById(R.id.msgContextMenuImg).performClick();
        clickMenuItem("В избранное");
        assertTrue(FavoriteStore.isFavoriteMessage(FavoriteStore.KIND_USER_MSGS, 123, lebedev, (int) id));
        // A fresh binding after pinning must show the star.
        View star = row(list, 0).findViewById(R.id.msgFavoriteImgRightLayout);
        assertEquals("an incoming message has its star on the right", View.VISIBLE, star.getVisibility());

        // The star itself opens the favourites menu; removal then asks for a confirmation.
        list.getChildAt(0).findViewById(R.id.msgFavoriteImgRightLayout).performClick();
        clickMenuItem("Удалить из избранного");
        MarksScreen.clickInDialog("Да");
        assertFalse(FavoriteStore.isFavoriteMessage(FavoriteStore.KIND_USER_MSGS, -1, lebedev, (int) id));
    }

    @Test
    public void messagesTabListsTheConversationsAndOpensOne() throws Exception {
        // Two messages from Лебедев and one sent to Орлова make two conversations.
        message(lebedev, me, "Первое", DAY);
        message(lebedev, me, "Второе", DAY + 10);
        message(me, orlova, "Вам", DAY + 20);
        // The launcher is started straight on its messages tab through the start-tab extra.
        ContactsMainMenuActivity menu = launch(ContactsMainMenuActivity.class,
                new Intent().putExtra("start_tab_activity", ContactsMainMenuActivity.resolveStartTab("messages_last_fragment")));
        MessagesFragment[] tab = new MessagesFragment[1];
        waitUntil("the messages tab shows", () -> {
            for (Fragment f : menu.getSupportFragmentManager().getFragments()) {
                if (f instanceof MessagesFragment) tab[0] = (MessagesFragment) f;
            }
            // Also waits for the tab's view, because list() reads views inside it.
            return tab[0] != null && tab[0].getView() != null;
        });
        ListView list = list(tab[0]);
        waitUntil("two conversations", () -> list.getAdapter().getCount() == 2);

        // Орлова's conversation has the latest message (DAY + 20), so it comes first. Her preview
        // starts with "Вы: " because the message was sent by me.
        assertEquals("Вера Орлова", text(row(list, 0), android.R.id.text1));
        assertEquals("Вы: Вам", text(row(list, 0), android.R.id.text2));
        // The "(2)" follows the name for Лебедев's two unread messages.
        assertEquals("Игорь Лебедев (2)", text(row(list, 1), android.R.id.text1));
        list.performItemClick(row(list, 1), 1, 0);
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), open.getComponent().getClassName());
        // A loose check: the extras only need to contain Лебедев's id somewhere.
        assertTrue(open.getExtras().toString().contains(String.valueOf(lebedev)));

        OtherUserActivity page = launch(OtherUserActivity.class, open);
        // The back arrow must start the launcher again on the messages tab rather than just
        // finishing the page.
        page.onBackIconClick();
        Intent back = shadowOf(page).getNextStartedActivity();
        assertEquals("the back arrow returns to the messages tab", ContactsMainMenuActivity.TAB_MESSAGES,
                back.getStringExtra("start_tab_activity"));
    }

    @Test
    public void longMessageIsCollapsedUntilMoreIsTapped() throws Exception {
        // Twenty "строка" lines plus "конец" make 21 lines, more than the 10 a collapsed row
        // shows.
        message(lebedev, me, "строка\n".repeat(20) + "конец", DAY);
        message(lebedev, me, "Коротко", DAY + 10);
        ListView list = list(openConversation(lebedev));
        waitUntil("two messages", () -> list.getAdapter().getCount() == 2);

        View row = row(list, 0);
        TextView body = row.findViewById(R.id.msgText);
        assertEquals(View.VISIBLE, row.findViewById(R.id.messageMoreImgLayout).getVisibility());
        assertEquals(10, body.getMaxLines());
        row.findViewById(R.id.messageMoreImgLayout).performClick();
        // Tapping "more" lifts the line limit entirely. The expanded flag on ChatMessage keeps
        // later bindings expanded.
        assertEquals(Integer.MAX_VALUE, body.getMaxLines());
        assertTrue(((ChatMessage) list.getAdapter().getItem(0)).expanded);
        assertEquals("a short one has no \"more\"", View.GONE, row(list, 1).findViewById(R.id.messageMoreImgLayout).getVisibility());
    }

    @Test
    public void aMarkTakenFromAMessageShowsItsFlagAndReminderOnTheRow() throws Exception {
        long marked = message(lebedev, me, "С пометкой", DAY);
        message(lebedev, me, "Без пометки", DAY + 10);
        // Pins the first message as a favourite before the page opens.
        FavoriteStore.addFavorite(FavoriteStore.KIND_USER_MSGS, 123, -1, -1, lebedev, (int) marked);
        // Adds a mark with a reminder one hour ahead, since the time is in seconds and 3600 is
        // added, tied to the same message through ElementRef.
        FavoriteStore.insertMark(ElementFactory.getElement(Element.TYPE_USER, lebedev), "Позвонить", 4,
                (int) (System.currentTimeMillis() / 1000) + 3600, null, null, true,
                new AppUtils.ElementRef(lebedev, (int) marked), null,
                FavoriteStore.KIND_USER_MSGS);
        ListView list = list(openConversation(lebedev));
        waitUntil("two messages", () -> list.getAdapter().getCount() == 2);

        View row = row(list, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.msgFavoriteImgRightLayout).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.msgMarkFlagImgRightLayout).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.msgMarkReminderImgRightLayout).getVisibility());
        // The message without a mark shows none of the extra icons, so its right-hand dummy layout
        // stays hidden.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.messageMsgDummyRightLayout).getVisibility());

        // Tapping the flag opens a menu whose "К пометке" item opens the mark editor.
        list.getChildAt(0).findViewById(R.id.msgMarkFlagImgRightLayout).performClick();
        clickMenuItem("К пометке");
        Intent mark = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(MarkEditActivity.class.getName(), mark.getComponent().getClassName());
    }

    @Test
    public void aMessageTheServerRefusesIsShownRejected() throws Exception {
        // A user who exists while the page opens and is deleted afterwards, so the server refuses
        // the later send.
        int gone = (int) server.store().insert("users", Json.obj("name", "Пётр", "surname", "Ушедший", "type", 2));
        MessagesFragment chat = openConversation(gone);
        ListView list = list(chat);
        server.store().delete("users", r -> ((Number) r.get("id")).intValue() == gone);

        send(chat, "Вы здесь?");
        waitUntil("the message is rejected", () -> list.getAdapter().getCount() == 1
                && ((ChatMessage) list.getAdapter().getItem(0)).isRejected());
        // Nothing reaches the store; the message stays in the list only, flagged as rejected, and
        // still needs a status icon.
        assertTrue(stored().isEmpty());
        assertTrue(MessageListAdapter.needsStatusIcon((ChatMessage) list.getAdapter().getItem(0)));
    }

    /** Real text metrics (NATIVE graphics), so the touch lands on the link */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLinkInAMessageOpensOnTap() throws Exception {
        message(lebedev, me, "Смотри [url=http://example.org/plan]план[/url]", DAY);
        MessagesFragment chat = openConversation(lebedev);
        ListView list = list(chat);
        waitUntil("one message", () -> list.getAdapter().getCount() == 1);

        View row = row(list, 0);
        // Measures 720 px wide with an unbounded height so the TextView gets a text layout to
        // hit-test against.
        row.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, 720, row.getMeasuredHeight());
        TextView body = row.findViewById(R.id.msgText);
        // Two characters into "план" puts the touch inside the link's span.
        int offset = body.getText().toString().indexOf("план") + 2;
        float x = body.getLayout().getPrimaryHorizontal(offset) + body.getTotalPaddingLeft();
        // Two pixels above the baseline keeps the touch inside the line's glyphs rather than on
        // its lower edge.
        float y = body.getLayout().getLineBaseline(body.getLayout().getLineForOffset(offset)) + body.getTotalPaddingTop() - 2;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap, which the link's span turns
        // into an ACTION_VIEW intent.
        body.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        body.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));

        Intent open = shadowOf(chat.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://example.org/plan", open.getDataString());
    }

    @Test
    public void olderMessagesAreReadWhenTheListIsScrolledToItsStart() throws Exception {
        // Sixty messages "№0" to "№59", alternating senders, with times DAY + i keeping them in
        // that order.
        for (int i = 0; i < 60; i++) message(i % 2 == 0 ? lebedev : me, i % 2 == 0 ? me : lebedev, "№" + i, DAY + i);
        MessagesFragment chat = openConversation(lebedev);
        ListView list = list(chat);
        // The first load holds the newest 50, so the earliest shown is №10, because 60 − 50 = 10.
        waitUntil("the last page", () -> list.getAdapter().getCount() == 50);
        assertEquals("№10", ((ChatMessage) list.getAdapter().getItem(0)).text);

        // Scrolling to the start must load the remaining ten older messages in front.
        list.setSelection(0);
        waitUntil("the older messages too", () -> list.getAdapter().getCount() == 60);
        assertEquals("№0", ((ChatMessage) list.getAdapter().getItem(0)).text);
    }

    @Test
    public void elementMessagesPageOpensFromItsStripWithTheCaption() throws Exception {
        View page = openElementMessages(club);
        // The club's messages page shows the caption rather than the live status.
        assertEquals(View.GONE, page.findViewById(R.id.oneElementMessagesLiveStatusLayout).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.oneElementMessagesNoMessagesCaptionViewLayout).getVisibility());
        assertEquals("Сообщения недоступны", text(page, R.id.oneElementNoMessagesCaptionView));
    }

    /** The view of an entity's messages page, opened from the launcher and the first tab of its strip */
    private View openElementMessages(int entity) throws Exception {
        ContactsMainMenuActivity menu = launch(ContactsMainMenuActivity.class, null);
        // Opens the entity from the launcher; the started intent is then launched by hand.
        BaseActivity.openElement(menu, entity, 5);
        OneElementActivity page = launch(OneElementActivity.class, shadowOf(menu).getNextStartedActivity());
        // The TabLayout is found by type, since the test has no id for it.
        TabLayout strip = find(page.getWindow().getDecorView(), TabLayout.class);
        waitUntil("the strip shows", () -> strip.getTabCount() > 0);
        // The first tab is tapped through its custom view, the way a user touches it.
        strip.getTabAt(0).getCustomView().performClick();
        View[] shown = new View[1];
        waitUntil("the messages page shows its status or caption", () -> {
            for (Fragment f : page.getSupportFragmentManager().getFragments()) {
                // Only a resumed page whose view already shows either the status or the caption
                // counts, so the wait ends after the page has decided which one to show.
                if (f instanceof OneElementMessagesFragment && f.isResumed() && f.getView() != null
                        && (f.getView().findViewById(R.id.oneElementMessagesLiveStatusLayout).getVisibility() == View.VISIBLE
                        || f.getView().findViewById(R.id.oneElementMessagesNoMessagesCaptionViewLayout).getVisibility() == View.VISIBLE)) {
                    shown[0] = f.getView();
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    /**
     * Depth-first search in child order. It returns the first view of the type, the root itself
     * included, or null if there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
