/*
 * Covers feeds end to end against the server's store: opening a user's feed, paging, search,
 * replies, editing with change history, read tracking, and the launcher's channels tab with its
 * channel list. The @Before setup gives Лебедев and the club a forum, clears the forum tables,
 * seeds two messages and reloads ContactsCache until Лебедев's cached element reports hasForum;
 * openFeed depends on that flag. Tests open pages through the launcher's own intents, read rows
 * from adapters through rows and text, and confirm every change in the store. Channel tests keep
 * an ActivityController so the launcher can be paused, resumed and destroyed, and tapOption fills
 * and picks from an options menu directly.
 */
package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import app.adapter.ForumMessage;
import app.adapter.ForumMessageAdapter;
import app.animation.IniStorage;
import app.talvovan.homepage.ForumFragment;
import app.talvovan.homepage.MarksScreen;
import model.ContactsCache;
import model.Element;
import model.ElementFactory;
import stub.Json;
import stub.Store;

/**
 * The feed of a user, opened from the launcher the way the contact menu's "Форум пользователя" opens it,
 * with the messages the server stand-in holds; writing, editing and the change history of a message; the launcher's
 * channels tab, the channel list and the feed messages' menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumsTest extends ContactsTestBase {
    /**
     * The forum reference of Лебедев's feed. message() stores it on every seeded row, so it must
     * be set before the first insert.
     */
    private String feed;
    /**
     * The id of the first seeded message. Tests use it as the topic root and as the thread a reply
     * must join.
     */
    private long topic;

    @Before
    public void lebedevHasAFeed() throws Exception {
        Store store = server.store();
        // The flag must be on the user row before ContactsCache.load, or the cache would not
        // report a feed for Лебедев.
        store.update("users", lebedev, Json.obj("forum", true));
        store.delete("forum_messages", r -> true);
        feed = Element.formatRef(Element.TYPE_USER, lebedev);
        store.delete("forum_changes", r -> true);
        store.delete("forum_reads", r -> true);
        store.update("entities", club, Json.obj("forum", true));
        // Created at 1000, before Орлова's message at 2000, so Лебедев's topic is the second row
        // in the newest-first list.
        topic = message(store, lebedev, 1000, "Встреча", "Встреча в пятницу");
        message(store, orlova, 2000, "", "Приду, https://example.org/plan");
        ContactsCache.load();
        // openUserForum relies on the cached element, so the tests must not start until the reload
        // has the flag.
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
        return openFeed(null, -1);
    }

    /** The feed opened with a search string at a topic (root -1: none), as a search result opens it */
    ForumFragment openFeed(String search, long root) throws Exception {
        // The third argument is passed as true. The page intent is only recorded, then launched by
        // hand.
        ContactsMainMenuActivity launcher = launch(ContactsMainMenuActivity.class, null);
        launcher.openUserForum(lebedev, 0, true);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("the user's page is opened", intent);
        if (search != null) intent.putExtra("forums_start_search_string", search);
        // The root is always put, cast to int; -1 means no topic.
        intent.putExtra("forum_msg_root_ser_id", (int) root);
        OtherUserActivity page = launch(OtherUserActivity.class, intent);
        ForumFragment[] found = new ForumFragment[1];
        // The lambda both stores the fragment and tests it. The view is needed because rows()
        // reads inside it.
        waitUntil("the feed tab is shown", () -> (found[0] = find(page)) != null && found[0].getView() != null);
        return found[0];
    }

    /**
     * Only a resumed ForumFragment counts; any other one the manager holds is passed over.
     */
    private static ForumFragment find(OtherUserActivity page) {
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f instanceof ForumFragment && f.isResumed()) return (ForumFragment) f;
        }
        return null;
    }

    /**
     * The feed's list is the third child of the fragment's root. In the channels tab the same
     * index holds a status TextView, as status() shows.
     */
    static ListView rows(ForumFragment feed) {
        return (ListView) ((ViewGroup) feed.getView()).getChildAt(2);
    }

    /**
     * Joins the sender line and the content line with ": ". A topic's content is its subject, a
     * newline and its text, as in "Лебедев Игорь: Встреча\nВстреча в пятницу".
     */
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
        // Newest first: Орлова's message (created 2000) comes before Лебедев's topic (created
        // 1000).
        assertEquals("Орлова Вера: Приду, https://example.org/plan", text(list, 0));
        assertEquals("Лебедев Игорь: Встреча\nВстреча в пятницу", text(list, 1));
        View row = list.getAdapter().getView(0, null, list);
        // This row's text holds a link, and its link icon is shown.
        assertEquals(View.VISIBLE, row.findViewById(R.id.oneForumMsgContentImgTalvovanLink).getVisibility());
    }

    /** The screen the last tap started, started as the system would */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " is opened", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    private static void type(Activity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
    }

    @Test
    public void aRepostShowsItsAuthorAndWhoRepostedIt() throws Exception {
        // Created at 3000, so the repost comes first.
        long repost = message(server.store(), zaitsev, 3000, "", "Сбор урожая");
        server.store().update("forum_messages", repost, Json.obj("reposter_id", lebedev));
        ListView list = rows(openFeed());
        waitUntil("the messages came", () -> list.getAdapter().getCount() == 3);
        // A repost shows its author, then "←" and the reposter.
        assertEquals("Зайцев Тимур ← Лебедев Игорь: Сбор урожая", text(list, 0));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.oneForumMsgReposterLayout).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.oneForumMsgReposterLayout).getVisibility());
    }

    @Test
    public void olderPagesComeWhenTheListReachesItsEnd() throws Exception {
        // Ten older messages (created 500 to 509) bring the feed to 12, more than the first page
        // shows.
        for (int i = 0; i < 10; i++) message(server.store(), orlova, 500 + i, "", "Старое " + i);
        ListView list = rows(openFeed());
        waitUntil("the first page came", () -> list.getAdapter().getCount() >= 10);
        // Selecting the last row reaches the end of the list, which must load the older page.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitUntil("the older page came", () -> list.getAdapter().getCount() == 12);
        // The oldest message, created 500, ends up last, at position 11.
        assertEquals("Орлова Вера: Старое 0", text(list, 11));
    }

    @Test
    public void aFeedOpenedWithASearchHighlightsTheMessagesThatMatch() throws Exception {
        // Upper case and only part of a word, yet "в пятницу" must match, so matching ignores case
        // and takes substrings.
        ListView list = rows(openFeed("ПЯТНИЦ", -1));
        waitUntil("the messages came", () -> list.getAdapter().getCount() == 2);
        ForumMessageAdapter adapter = (ForumMessageAdapter) list.getAdapter();
        assertFalse(adapter.isHighlighted((ForumMessage) adapter.getItem(0)));
        assertTrue(adapter.isHighlighted((ForumMessage) adapter.getItem(1)));
    }

    @Test
    public void aFeedOpenedAtATopicShowsThatTopicOnly() throws Exception {
        // Opened at the seeded topic, the feed holds only that topic and not Орлова's separate
        // message.
        ListView list = rows(openFeed(null, topic));
        waitUntil("the topic came", () -> list.getAdapter().getCount() == 1);
        assertEquals("Лебедев Игорь: Встреча\nВстреча в пятницу", text(list, 0));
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
        byte[] png = png();
        Uri picture = Uri.parse("content://gallery/plan.png");
        // The picker's answer names this content Uri, and the resolver must serve the PNG bytes
        // for it.
        shadowOf(editor.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png));
        ViewGroup attachments = editor.findViewById(R.id.oneForumMessageAttachmentsPanel);
        // The first child of the attachments panel starts the picker; the result is handed back by
        // receiveResult.
        attachments.getChildAt(0).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // The picked picture adds a preview next to the add button, giving two children.
        assertEquals("the picture's preview", 2, attachments.getChildCount());
        editor.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        // The editor finishes only after the server has accepted the message.
        waitUntil("the editor closes after the server took the message", editor::isFinishing);
        List<Map<String, Object>> stored = server.store().find("forum_messages", r -> "Обсудим бюджет".equals(r.get("text")));
        assertEquals(1, stored.size());
        assertEquals(Boolean.TRUE, stored.get(0).get("important"));
        // The author is the signed-in user, not the owner of the feed.
        assertEquals((long) me, Store.asLong(stored.get(0).get("author_id"), 0));
        waitUntil("the feed shows it", () -> list.getAdapter().getCount() == 3);
        assertEquals("Пользователь Демо: Повестка\nОбсудим бюджет", text(list, 0));
        ViewGroup images = list.getAdapter().getView(0, null, list).findViewById(R.id.oneForumMsgStandardContentAttachmentsLayout);
        assertEquals(1, images.getChildCount());
        // The row must show the picture loaded back from the server; a width of 4 matches the 4×4
        // bitmap that png() encodes.
        waitUntil("the row shows the picture from the server", () -> {
            View image = ((ViewGroup) list.getAdapter().getView(0, null, list)
                    .findViewById(R.id.oneForumMsgStandardContentAttachmentsLayout)).getChildAt(0);
            Drawable shown = ((ImageView) image).getDrawable();
            return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 4;
        });
    }

    /**
     * A real encoded 4×4 PNG, so the upload and the loaded picture can be told apart by size.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void aReplyQuotesItsMessageInTheSameTopic() throws Exception {
        ForumFragment fragment = openFeed();
        ListView list = rows(fragment);
        waitUntil("the messages came", () -> list.getAdapter().getCount() == 2);
        // Replies to row 1, which is Лебедев's topic.
        list.getAdapter().getView(1, null, list).findViewById(R.id.oneForumMsgContentAnswerView).performClick();
        OneForumMessageActivity editor = next(fragment.getActivity(), OneForumMessageActivity.class);
        TextView caption = editor.findViewById(R.id.oneForumMessageCaption);
        // Waits for the caption, because the editor loads the replied message after it opens.
        waitUntil("the message replied to is shown", () -> caption.getText().toString()
                .equals("Ответ на сообщение Лебедев Игорь: Встреча в пятницу"));
        type(editor, R.id.oneForumMessageText, "Буду");
        editor.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        waitUntil("the feed shows the reply", () -> list.getAdapter().getCount() == 3);
        ForumMessage reply = (ForumMessage) list.getAdapter().getItem(0);
        assertEquals("Буду", reply.text);
        // The reply joins the thread through ser_id equal to the topic's id, and its row quotes
        // the topic's text.
        assertEquals("in the topic", topic, reply.serId);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.oneForumMsgContentQuoteView).getVisibility());
        assertEquals("Встреча в пятницу", ((TextView) row.findViewById(R.id.oneForumMsgContentQuoteTextValue)).getText().toString());
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        ForumFragment fragment = openFeed();
        ((ViewGroup) fragment.getView()).getChildAt(0).performClick();
        OneForumMessageActivity editor = next(fragment.getActivity(), OneForumMessageActivity.class);
        type(editor, R.id.oneForumMessageSubjectValue, "Тема без текста");
        // A subject with a text of only spaces must be refused.
        type(editor, R.id.oneForumMessageText, "   ");
        editor.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        // Gives any asynchronous work time to post a toast before the looper is drained.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals("Введите текст сообщения", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // The store still holds only the two seeded messages, and the editor stays open.
        assertEquals(2, server.store().all("forum_messages").size());
    }

    @Test
    public void anEditedMessageKeepsItsFormerTextInTheHistory() throws Exception {
        // My own message, created 3000, so it is row 0 and its menu offers editing.
        message(server.store(), me, 3000, "План", "Черновик плана");
        ForumFragment fragment = openFeed();
        ListView list = rows(fragment);
        waitUntil("the messages came", () -> list.getAdapter().getCount() == 3);
        View row = list.getAdapter().getView(0, null, list);
        // A long press on the message opens its menu.
        row.findViewById(R.id.oneForumMsgContentAnswerView).performLongClick();
        clickMenuItem("Изменить");
        OneForumMessageActivity editor = next(fragment.getActivity(), OneForumMessageActivity.class);
        EditText text = editor.findViewById(R.id.oneForumMessageText);
        // The editor loads the message asynchronously; editing before the text arrives would be
        // overwritten.
        waitUntil("the message is loaded for editing", () -> "Черновик плана".equals(text.getText().toString()));
        text.setText("Утвержденный план");
        editor.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        waitUntil("the editor closes", editor::isFinishing);
        waitUntil("the feed shows the new text", () -> text(list, 0).endsWith("Утвержденный план"));

        list.getAdapter().getView(0, null, list).findViewById(R.id.oneForumMsgContentAnswerView).performLongClick();
        clickMenuItem("История изменений");
        ForumOneMsgChangesActivity history = next(fragment.getActivity(), ForumOneMsgChangesActivity.class);
        ListView changes = history.findViewById(R.id.forumMsgChangesListView);
        // One history entry, holding the former subject and text.
        waitUntil("the history came", () -> changes.getAdapter().getCount() == 1
                && String.valueOf(changes.getAdapter().getItem(0)).endsWith("План\nЧерновик плана"));
        assertTrue(history.getScreenName().startsWith("ForumOneMsgChangesActivity:"));
    }

    /** The launcher opened on its channels tab, as the return from a feed opens it */
    private ActivityController<ContactsMainMenuActivity> launcherOnChannels() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class);
        start.putExtra("start_tab_activity", ContactsMainMenuActivity.resolveStartTab("forums_last_fragment"));
        ActivityController<ContactsMainMenuActivity> c = Robolectric.buildActivity(ContactsMainMenuActivity.class, start).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /**
     * Throws instead of returning null, so a missing tab fails with a readable message.
     */
    private static ForumFragment tab(ContactsMainMenuActivity launcher) {
        for (Fragment f : launcher.getSupportFragmentManager().getFragments()) {
            if (f instanceof ForumFragment && f.isResumed()) return (ForumFragment) f;
        }
        throw new AssertionError("the channels tab is shown");
    }

    /**
     * On the channels tab, the third child of the root is the status text.
     */
    private static String status(ForumFragment f) {
        return ((TextView) ((ViewGroup) f.getView()).getChildAt(2)).getText().toString();
    }

    @Test
    public void theChannelsTabFollowsAChannelFromTheChannelListAndOpensItsFeed() throws Exception {
        ActivityController<ContactsMainMenuActivity> controller = launcherOnChannels();
        ContactsMainMenuActivity launcher = controller.get();
        ForumFragment tab = tab(launcher);
        waitUntil("no channel is followed yet", () -> status(tab).equals("Вы не подписаны ни на один канал"));
        ((ViewGroup) tab.getView()).getChildAt(0).performClick();
        ManageForumsActivity manage = next(launcher, ManageForumsActivity.class);
        ListView available = manage.findViewById(R.id.manageForumsAvailableForumsListView);
        waitUntil("the channels came", () -> available.getAdapter().getCount() == 1);
        // Tapping the only available channel follows it; the test then waits for the subscription
        // row on the server.
        available.performItemClick(null, 0, 0);
        String forum = Element.formatRef(5, club);
        waitUntil("the subscription reached the server", () -> !server.store().find("entity_subscriptions",
                r -> Store.asLong(r.get("entity_id"), 0) == club && Store.asLong(r.get("user_id"), 0) == me).isEmpty());
        // Inserted after the subscription, so the followed channel has one unread message.
        server.store().insert("forum_messages", Json.obj("forum", forum, "author_id", zaitsev, "created", 5000,
                "text", "Рассада"));

        // A pause and resume makes the tab reload its list and pick up the new message.
        controller.pause().resume();
        // The fourth child of the tab's root is the list of followed channels.
        ListView channels = (ListView) ((ViewGroup) tab.getView()).getChildAt(3);
        waitUntil("the followed channel shows its unread message", () -> channels.getAdapter().getCount() == 1
                && "Клуб садоводов (1)".equals(((TextView) channels.getAdapter().getView(0, null, channels)).getText().toString()));
        channels.performItemClick(null, 0, 0);
        Intent feedIntent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(forum, feedIntent.getStringExtra("bundle_param_element"));
        // Opening the channel leaves the club's element reporting a feed.
        assertTrue(ElementFactory.get(club, 5).hasFeed());
        OneElementActivity channelPage = launch(OneElementActivity.class, feedIntent);
        ForumFragment[] channelFeed = new ForumFragment[1];
        waitUntil("the channel's feed shows its message", () -> {
            for (Fragment f : channelPage.getSupportFragmentManager().getFragments()) {
                if (f instanceof ForumFragment && f.getView() != null) channelFeed[0] = (ForumFragment) f;
            }
            return channelFeed[0] != null && rows(channelFeed[0]).getAdapter().getCount() == 1;
        });
        assertEquals("Зайцев Тимур: Рассада", text(rows(channelFeed[0]), 0));

        ((ViewGroup) tab.getView()).getChildAt(1).performClick();
        waitUntil("all is read on the server", () -> "Клуб садоводов".equals(
                ((TextView) channels.getAdapter().getView(0, null, channels)).getText().toString()));
        // Tears the launcher down so it does not outlive this test.
        controller.pause().stop().destroy();
    }

    /** The position of the list's row showing this text, -1: none */
    private static int rowOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(((TextView) list.getAdapter().getView(i, null, list)).getText().toString())) return i;
        }
        return -1;
    }

    /** A tap on a followed row of the channel list leaves that channel */
    @Test
    public void theChannelListLeavesAFollowedChannel() throws Exception {
        // The subscription exists before the launcher opens, so the channel is listed as followed.
        server.store().insert("entity_subscriptions", Json.obj("type", 5, "entity_id", club, "user_id", me));
        ActivityController<ContactsMainMenuActivity> controller = launcherOnChannels();
        ((ViewGroup) tab(controller.get()).getView()).getChildAt(0).performClick();
        ManageForumsActivity manage = next(controller.get(), ManageForumsActivity.class);
        ListView available = manage.findViewById(R.id.manageForumsAvailableForumsListView);
        waitUntil("the followed channel is listed", () -> rowOf(available, "Клуб садоводов ✓ подписка") >= 0);
        // Tapping a followed row leaves the channel; the row then loses its "✓ подписка" suffix.
        available.performItemClick(null, rowOf(available, "Клуб садоводов ✓ подписка"), 0);
        waitUntil("the server has dropped it", () -> server.store().all("entity_subscriptions").isEmpty());
        waitUntil("the row shows it", () -> rowOf(available, "Клуб садоводов") >= 0);
        controller.pause().stop().destroy();
    }

    @Test
    public void theChannelListSearchesByNameAndCreatesANewChannelOnTheServersPage() throws Exception {
        ManageForumsActivity manage = launch(ManageForumsActivity.class, null);
        EditText search = manage.findViewById(R.id.manageForumsSearchText);
        ListView found = manage.findViewById(R.id.manageForumsCurrentSearchListView);
        // Upper case and only part of the name must still find the club.
        search.setText("САДО");
        waitUntil("found by a part of the name", () -> found.getVisibility() == View.VISIBLE && found.getAdapter().getCount() == 1);
        search.setText("рыбалка");
        TextView nothing = manage.findViewById(R.id.manageForumsNothingAvailableCaption);
        waitUntil("nothing found", () -> manage.findViewById(R.id.manageForumsNothingAvailableLayout).getVisibility() == View.VISIBLE);
        assertEquals("Каналы не найдены", nothing.getText().toString());
        // With nothing found, the empty caption shows and the loading indicator is gone.
        assertEquals(View.GONE, manage.findViewById(R.id.manageForumsActivityPreloaderLayout).getVisibility());

        // Creating a channel opens the server's own page in a web screen.
        manage.findViewById(R.id.manageForumsAddBtnLayout).performClick();
        Intent web = shadowOf(manage).getNextStartedActivity();
        assertEquals(WebAddTalvovanOrgCommunityActivity.class.getName(), web.getComponent().getClassName());
        String page = web.getStringExtra("web_app_start_url_param");
        assertEquals(server.url() + "/channels/new", page);
    }

    @Test
    public void aPinnedFeedMessageMovesDownAndLeavesTheFavouritesFromItsMenu() throws Exception {
        ForumFragment fragment = openFeed();
        ListView list = rows(fragment);
        waitUntil("the messages came", () -> list.getAdapter().getCount() == 2);
        // Before pinning, neither row shows a menu button. Tapping the pin icon on each row pins
        // both.
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(View.GONE, row.findViewById(R.id.oneForumMsgContentMenuBtn).getVisibility());
            row.findViewById(R.id.oneForumMsgContentImgPinned).performClick();
        }
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, first.findViewById(R.id.oneForumMsgContentImgFavorite).getVisibility());
        first.findViewById(R.id.oneForumMsgContentMenuBtn).performClick();
        // Moving down swaps the two pinned rows, so Орлова's message becomes row 1.
        clickMenuItem("Подвинуть ниже");
        assertTrue(text(list, 1).startsWith("Орлова Вера"));

        // Unpinning row 1 asks for a confirmation and hides that row's menu button, while row 0
        // keeps its own.
        list.getAdapter().getView(1, null, list).findViewById(R.id.oneForumMsgContentMenuBtn).performClick();
        clickMenuItem("Удалить из избранного");
        MarksScreen.clickInDialog("Да");
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.oneForumMsgContentMenuBtn).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.oneForumMsgContentMenuBtn).getVisibility());
    }

    /**
     * Assumes the row's main layout has a plain colour background.
     */
    private static int tint(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list).findViewById(R.id.oneForumMsgMainLayout);
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void touchingTheFeedMarksItsMessagesReadOnTheServer() throws Exception {
        ForumFragment fragment = openFeed();
        ListView list = rows(fragment);
        waitUntil("the messages came", () -> list.getAdapter().getCount() == 2);
        // Unread rows carry a light green tint.
        assertEquals("unread is tinted", Color.parseColor("#E9FCEB"), tint(list, 0));
        // Any user interaction marks the feed read: the tint goes at once, and the read position
        // reaches the server afterwards.
        fragment.getActivity().onUserInteraction();
        assertEquals(Color.TRANSPARENT, tint(list, 0));
        long newest = ((ForumMessage) list.getAdapter().getItem(0)).numId;
        // Exactly one read row for the feed, pointing at the newest message's numId.
        waitUntil("the server knows the feed is read", () -> server.store().find("forum_reads",
                r -> feed.equals(r.get("forum")) && Store.asLong(r.get("num_id"), 0) == newest).size() == 1);
    }

    @Test
    public void thePageMenusMarkAllReadReachesTheServer() throws Exception {
        ForumFragment fragment = openFeed();
        ListView list = rows(fragment);
        waitUntil("the messages came", () -> list.getAdapter().getCount() == 2);
        tapOption((BaseActivity) fragment.getActivity(), "Пометить все прочитанным");
        waitUntil("the server knows the feed is read", () -> server.store().find("forum_reads",
                r -> feed.equals(r.get("forum"))).size() == 1);
        // Row 1 loses its tint too, so the whole feed is shown read.
        waitUntil("the feed shows it read", () -> tint(list, 1) == Color.TRANSPARENT);
    }

    /** Opens the page's options menu and taps the item with this caption, as a user does */
    private static void tapOption(BaseActivity page, String caption) {
        // Fills a fresh menu the way the page would, then selects the item whose title matches.
        // The looper is drained so the work the item posts has started.
        MenuBuilder menu = new MenuBuilder(page);
        page.onCreateOptionsMenu(menu);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            offered.add(String.valueOf(menu.getItem(i).getTitle()));
            if (caption.equals(offered.get(i))) {
                page.onOptionsItemSelected(menu.getItem(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Lists every offered caption, so a renamed item shows in the failure message.
        throw new AssertionError("the menu offers " + caption + ", not only " + offered);
    }

    /** The page of the one followed channel the channels tab lists, opened by a tap on its row */
    private OneElementActivity openFollowedChannel(ContactsMainMenuActivity launcher) throws Exception {
        // The only row of the followed-channel list is tapped.
        ListView channels = (ListView) ((ViewGroup) tab(launcher).getView()).getChildAt(3);
        waitUntil("the followed channel is listed", () -> channels.getAdapter().getCount() == 1);
        channels.performItemClick(null, 0, 0);
        OneElementActivity page = next(launcher, OneElementActivity.class);
        // Waits until the page has switched to its message view before its menu is used.
        waitUntil("the channel's feed is shown", page::isMessageFragment);
        return page;
    }

    /** A followed channel's page, opened from the channels tab, marks its unread messages read from its menu */
    @Test
    public void aChannelPagesMenuMarksAllRead() throws Exception {
        // Two unread messages in the club's feed; one read row for the forum must cover both.
        String forum = Element.formatRef(5, club);
        server.store().insert("entity_subscriptions", Json.obj("type", 5, "entity_id", club, "user_id", me));
        server.store().insert("forum_messages", Json.obj("forum", forum, "author_id", zaitsev, "created", 5000, "text", "Рассада"));
        server.store().insert("forum_messages", Json.obj("forum", forum, "author_id", zaitsev, "created", 6000, "text", "Полив"));
        ActivityController<ContactsMainMenuActivity> controller = launcherOnChannels();
        tapOption(openFollowedChannel(controller.get()), "Пометить все прочитанным");
        waitUntil("the server knows the channel is read", () -> server.store().find("forum_reads",
                r -> forum.equals(r.get("forum"))).size() == 1);
        controller.pause().stop().destroy();
    }

    /** The page menu's read tracking is kept by the server, and the feed takes the server's state back */
    @Test
    public void readTrackingFromThePageMenuIsKeptByTheServerAndReadBack() throws Exception {
        IniStorage.putBoolean("element_settings", "show_complex_scheme_dialog", false, true);
        ForumFragment fragment = openFeed();
        // the feed's first answer carries the server's state: it has come before the tap
        waitUntil("the messages came", () -> rows(fragment).getAdapter().getCount() == 2);
        OtherUserActivity page = (OtherUserActivity) fragment.getActivity();
        tapOption(page, "Отслеживать прочтение");
        // The option shows as checked right after the tap.
        assertTrue(page.isOptionChecked(10011));
        waitUntil("the server keeps it", () -> server.store().find("forum_tracking", r -> feed.equals(r.get("forum"))).size() == 1);
        // Deleting the server's row, then opening the feed again, proves the page takes its state
        // from the server rather than remembering the tap.
        server.store().delete("forum_tracking", r -> true);
        OtherUserActivity again = (OtherUserActivity) openFeed().getActivity();
        waitUntil("the feed took the server's state", () -> !again.isOptionChecked(10011));
    }

    /** A followed group's feed, opened from the channels tab, is left from its page's menu */
    @Test
    public void aFollowedGroupsPageMenuLeavesItsFeed() throws Exception {
        server.store().insert("entity_subscriptions", Json.obj("type", 5, "entity_id", club, "user_id", me));
        ActivityController<ContactsMainMenuActivity> controller = launcherOnChannels();
        tapOption(openFollowedChannel(controller.get()), "Отписаться от канала");
        waitUntil("the server has dropped it", () -> server.store().all("entity_subscriptions").isEmpty());
        controller.pause().stop().destroy();
    }

    /** A user's feed is followed and left from his page's menu, apart from the channel the user follows */
    @Test
    public void aUsersFeedIsFollowedAndLeftFromHisPageMenu() throws Exception {
        // An existing channel subscription that leaving the user's feed must not touch.
        server.store().insert("entity_subscriptions", Json.obj("type", 5, "entity_id", club, "user_id", me));
        BaseActivity page = (BaseActivity) openFeed().getActivity();
        // Counts only the subscription rows for Лебедев's feed, so the club's row does not affect
        // the count.
        Supplier<Integer> kept = () -> server.store().find("entity_subscriptions",
                r -> Store.asLong(r.get("type"), 0) == 2 && Store.asLong(r.get("entity_id"), 0) == lebedev).size();
        tapOption(page, "Подписаться на канал");
        waitUntil("the server follows the user's feed", () -> kept.get() == 1);
        tapOption(page, "Отписаться от канала");
        waitUntil("the server has dropped it", () -> kept.get() == 0);
        // The club's subscription is still there after the user's feed was left.
        assertEquals("the channel is still followed", 1, server.store().all("entity_subscriptions").size());
    }

    /** A channel's service, added and removed from its page menu, is added to and removed from the user's services */
    @Test
    public void theChannelPagesServiceReachesTheServer() throws Exception {
        // A channel entity of another type, with a forum, followed by me so it appears in the
        // channels tab.
        int id = (int) server.store().insert("entities", Json.obj("name", "Новости", "type", 9, "forum", true));
        server.store().insert("entity_subscriptions", Json.obj("type", 9, "entity_id", id, "user_id", me));
        ActivityController<ContactsMainMenuActivity> controller = launcherOnChannels();
        OneElementActivity page = openFollowedChannel(controller.get());
        // Counts the user's service rows for this channel's app and group.
        Supplier<Integer> kept = () -> server.store().find("user_services",
                r -> Store.asLong(r.get("app_id"), 0) == id && Store.asLong(r.get("group_id"), 0) == 9).size();
        tapOption(page, "Добавить сервис");
        waitUntil("the user has the channel's service", () -> kept.get() == 1);
        tapOption(page, "Удалить сервис");
        waitUntil("the service is removed", () -> kept.get() == 0);
        controller.pause().stop().destroy();
    }

    @Test
    public void aFeedTheServerDoesNotKnowShowsAnErrorAndCanBeLoadedAgain() throws Exception {
        ContactsMainMenuActivity launcher = launch(ContactsMainMenuActivity.class, null);
        // The fragment is built by hand with its arguments and added directly, bypassing any page
        // that would check the user first.
        ForumFragment fragment = new ForumFragment();
        Bundle args = new Bundle();

        // No user with this id exists in the store, so the feed load fails.
        args.putString("bundle_param_element", Element.formatRef(Element.TYPE_USER, 99999));
        fragment.setArguments(args);
        // commitNow attaches the fragment synchronously, so its view exists on the next line.
        launcher.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // In this state, the second child of the fragment's root is the status text.
        TextView status = (TextView) ((ViewGroup) fragment.getView()).getChildAt(1);
        waitUntil("the error is shown", () -> "Не удалось загрузить ленту".equals(status.getText().toString()));
        // A new load replaces the error with the loading text straight away, before any answer
        // arrives.
        fragment.loadPage(false);
        assertEquals("a new load starts", "Загрузка...", status.getText().toString());
    }
}
