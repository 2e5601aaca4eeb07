package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.adapter.ChatMessage;
import app.adapter.ForumMessage;
import app.adapter.ForumMessageAdapter;
import app.adapter.MessageListAdapter;
import app.adapter.SearchItem;
import app.marks.FavoriteStore;
import app.talvovan.homepage.MarksScreen;
import app.talvovan.homepage.ForumFragment;
import app.talvovan.homepage.GlobalSearchFragment;
import app.talvovan.homepage.MessagesFragment;
import model.Element;
import model.ElementFactory;
import stub.Json;

/**
 * Global search (GlobalSearchActivity, its pages GlobalSearchFragment) against the server stand-in, opened by the
 * search action of the launcher and of a user's page.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchActivityTest extends ContactsTestBase {

    /** Taps the search action that the screen offers in its action bar: the intent it starts */
    private static Intent searchIntent(BaseActivity from) {
        // A fresh MenuBuilder takes the place of the action bar menu, so the screen's own
        // onCreateOptionsMenu decides whether the search item exists; the assert fails if that
        // screen does not add R.id.action_global_search.
        MenuBuilder menu = new MenuBuilder(from);
        from.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_global_search);
        assertNotNull("the screen offers search", item);
        // Selecting the item is expected to start an activity; the shadow hands back that intent,
        // which is checked to target GlobalSearchActivity before it is returned for launch.
        from.onOptionsItemSelected(item);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(GlobalSearchActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private GlobalSearchActivity openSearch(BaseActivity from) {
        return launch(GlobalSearchActivity.class, searchIntent(from));
    }

    /**
     * Scans every fragment of the activity instead of asking the pager for a position, because the
     * searchType field identifies the page; the test fails if that page has not been created yet.
     */
    private static GlobalSearchFragment page(GlobalSearchActivity search, int type) {
        for (Fragment f : search.getSupportFragmentManager().getFragments()) {
            if (f instanceof GlobalSearchFragment && ((GlobalSearchFragment) f).searchType == type) {
                return (GlobalSearchFragment) f;
            }
        }
        throw new AssertionError("no search page " + type);
    }

    private static ListView results(GlobalSearchFragment page) {
        return page.getView().findViewById(R.id.fragmentGlobalSearchCurrentSearchListView);
    }

    /**
     * Reads every adapter row through getItem, so rows that are not laid out on screen are
     * included too; each item must be a SearchItem or the cast fails.
     */
    private static List<SearchItem> rows(ListView list) {
        List<SearchItem> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add((SearchItem) list.getAdapter().getItem(i));
        }
        return out;
    }

    /**
     * The load-more row is reported as Ещё instead of its name, so tests can compare plain lists
     * of strings; for example, 30 results plus that row read as 30 names followed by Ещё.
     */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (SearchItem item : rows(list)) {
            out.add(item.isMore ? "Ещё" : item.name);
        }
        return out;
    }

    /** Types the word on the page and presses its search button; waits for the list or a toast */
    private static void search(GlobalSearchFragment page, String word) throws Exception {
        // The toast shadow is cleared first, so the wait below reacts only to a toast raised by
        // this search and not to one left over from an earlier call.
        ShadowToast.reset();
        ListView list = results(page);
        // Snapshot of the names taken before the click; the wait compares against it, so an answer
        // identical to the previous list counts only if a toast also appears.
        List<String> before = names(list);
        ((EditText) page.getView().findViewById(R.id.fragmentGlobalSearchSearchText)).setText(word);
        page.getView().findViewById(R.id.fragmentGlobalSearchBtnSearch).performClick();
        waitUntil("the answer came", () -> !names(list).equals(before) || ShadowToast.getTextOfLatestToast() != null);
    }

    /**
     * Builds a fresh row view and clicks it, which relies on the adapter's getView putting the
     * click handling on the row itself; idling the main looper then runs whatever the click
     * posted.
     */
    private static void tap(ListView list, int row) {
        list.getAdapter().getView(row, null, list).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sets the three filter boxes in the order their parameters name them: users, companies,
     * groups; nothing is searched until search is called.
     */
    private static void check(GlobalSearchFragment page, boolean users, boolean companies, boolean groups) {
        ((CheckBox) page.getView().findViewById(R.id.fragmentGlobalSearchFirstCheckBox)).setChecked(users);
        ((CheckBox) page.getView().findViewById(R.id.fragmentGlobalSearchSecondCheckBox)).setChecked(companies);
        ((CheckBox) page.getView().findViewById(R.id.fragmentGlobalSearchThirdCheckBox)).setChecked(groups);
    }

    /** From the launcher to a found user's page, and from there to search again with that user as its element */
    @Test
    public void launcherSearchFindsAUserWhosePageSearchesOnWithHim() throws Exception {
        // Page 0 is the page these tests use for people, companies and groups; the word is only a
        // stem, so a partial match on the surname should find Лебедев Игорь alone.
        GlobalSearchActivity search = openSearch(launch(ContactsMainMenuActivity.class, null));
        GlobalSearchFragment users = page(search, 0);
        search(users, "лебед");
        assertEquals(List.of("Лебедев Игорь"), names(results(users)));

        tap(results(users), 0);
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), next.getComponent().getClassName());
        // The chosen user travels as an element string of the form "2:" plus his id, and the same
        // string must reach the second search as its default element.
        assertEquals("2:" + lebedev, next.getStringExtra("bundle_param_element"));
        OtherUserActivity userPage = launch(OtherUserActivity.class, next);
        GlobalSearchActivity again = openSearch(userPage);
        // Search opened from a user's page carries that page's own search type and the user as its
        // default element.
        assertEquals(userPage.getGlobalSearchType(), again.getIntent().getIntExtra("global_search_type", -1));
        assertEquals("2:" + lebedev, again.getIntent().getStringExtra("GLOBAL_SEARCH_DEFAULT_ELEMENT"));
    }

    @Test
    public void eachFilterFindsItsKindOnly() throws Exception {
        // With only the second box checked, the seeded entity is the single hit; with only the
        // first box, the same word yields the user Лебедев Игорь instead, so each box narrows the
        // search to its own kind.
        server.store().insert("entities", Json.obj("name", "Ромашка", "type", 1, "description", "Цветы"));
        GlobalSearchFragment subjects = page(openSearch(launch(ContactsMainMenuActivity.class, null)), 0);
        check(subjects, false, true, false);
        search(subjects, "ромашк");
        assertEquals(List.of("Ромашка"), names(results(subjects)));
        check(subjects, true, false, false);
        search(subjects, "ромашк");
        assertEquals(List.of("Лебедев Игорь"), names(results(subjects)));
        check(subjects, false, false, true);
        search(subjects, "садовод");
        assertEquals(List.of("Клуб садоводов"), names(results(subjects)));
    }

    @Test
    public void moreLoadsTheNextPage() throws Exception {
        // Seeds 31 matching users, so the first answer shows 30 of them plus the load-more row, 31
        // rows in all.
        for (int i = 1; i <= 31; i++) {
            server.store().insert("users", Json.obj("name", "Пётр", "surname", "Тестов" + i, "type", 2));
        }
        GlobalSearchFragment subjects = page(openSearch(launch(ContactsMainMenuActivity.class, null)), 0);
        search(subjects, "тестов");
        ListView list = results(subjects);
        assertEquals(31, list.getAdapter().getCount());
        assertEquals("Ещё", names(list).get(30));

        // Tapping the load-more row fetches the next page; the wait needs the count to stay at 31
        // with Ещё gone, that is, the first 30 users plus the one left, Тестов31 Пётр, appended at
        // the end.
        tap(list, 30);
        waitUntil("the next page came", () -> list.getAdapter().getCount() == 31 && !names(list).contains("Ещё"));
        assertEquals("Тестов31 Пётр", names(list).get(30));
    }

    /** Nothing found and the server's own error are told in a toast */
    @Test
    public void nothingFoundAndServerErrorsAreTold() throws Exception {
        GlobalSearchFragment subjects = page(openSearch(launch(ContactsMainMenuActivity.class, null)), 0);
        // A word with no match brings the no-data toast, while a word made only of spaces is
        // refused with its own toast; both end the wait in search through the toast, because the
        // list does not change.
        search(subjects, "нетакого");
        assertEquals("Нет данных", ShadowToast.getTextOfLatestToast());
        search(subjects, "   ");
        assertEquals("Не задано слово поиска", ShadowToast.getTextOfLatestToast());
    }

    /** The page's history shows while its field is empty; a tap on a query searches it again */
    @Test
    public void historyShowsForAnEmptyFieldAndSearchesAgain() throws Exception {
        GlobalSearchFragment subjects = page(openSearch(launch(ContactsMainMenuActivity.class, null)), 0);
        search(subjects, "орлов");
        ((EditText) subjects.getView().findViewById(R.id.fragmentGlobalSearchSearchText)).setText("");
        // Clearing the field is what swaps the results for the history list; idling lets any work
        // posted by the change run before the visibility is read.
        ShadowLooper.idleMainLooper();
        ListView history = subjects.getView().findViewById(R.id.fragmentGlobalSearchLastQueriesListView);
        assertEquals(View.VISIBLE, history.getVisibility());
        // The history list's first row is a header, so the stored query sits at row 1, and that is
        // the row tapped.
        assertEquals(List.of("История поисковых запросов:", "орлов"), names(history));

        tap(history, 1);
        // The tap must both refill the field and run the search, so the wait checks that the
        // results list is visible again and holds Орлова Вера.
        waitUntil("the query ran again", () -> results(subjects).getVisibility() == View.VISIBLE
                && names(results(subjects)).equals(List.of("Орлова Вера")));
    }

    @Test
    public void foundMessagesOpenThatConversationFilteredByTheWord() throws Exception {
        // Only conversations that include the current user count: the third message also contains
        // the word but is between two other users, so the results hold one row, Орлова Вера.
        server.store().insert("messages", Json.obj("sender", orlova, "recipient", me, "text", "Встреча в пятницу", "time", 1000));
        server.store().insert("messages", Json.obj("sender", me, "recipient", orlova, "text", "Хорошо", "time", 2000));
        server.store().insert("messages", Json.obj("sender", zaitsev, "recipient", lebedev, "text", "В пятницу не могу"));
        GlobalSearchActivity search = openSearch(launch(ContactsMainMenuActivity.class, null));
        GlobalSearchFragment messages = page(search, 1);
        search(messages, "пятниц");
        assertEquals(List.of("Орлова Вера"), names(results(messages)));

        tap(results(messages), 0);
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), next.getComponent().getClassName());
        // The user page learns which section to show from the user_activity extra, set to the
        // title of the messages-with-user action.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.action_messages_with_user), next.getStringExtra("user_activity"));
        OtherUserActivity page = launch(OtherUserActivity.class, next);
        // A one-slot array lets the lambda hand out the fragment it finds; the wait ends once that
        // conversation's list holds both messages.
        MessagesFragment[] chat = new MessagesFragment[1];
        waitUntil("the conversation with Орлова shows", () -> {
            for (Fragment f : page.getSupportFragmentManager().getFragments()) {
                if (f instanceof MessagesFragment && f.getView() != null) chat[0] = (MessagesFragment) f;
            }
            return chat[0] != null && ConversationTest.list(chat[0]).getAdapter().getCount() == 2;
        });
        MessageListAdapter adapter = (MessageListAdapter) ConversationTest.list(chat[0]).getAdapter();
        // The word filter covers the first message, which contains the word, and leaves the second
        // one, which does not, outside it.
        assertTrue(adapter.isInFilter((ChatMessage) adapter.getItem(0)));
        assertFalse(adapter.isInFilter((ChatMessage) adapter.getItem(1)));
    }

    /** A found channel message opens the channel's feed at its topic (the row's id), the word highlighted */
    @Test
    public void foundChannelMessagesOpenTheChannelAtTheirTopic() throws Exception {
        // Each topic post gets its own id as ser_id after insert, and the reply reuses the topic's
        // ser_id; one more post with that ser_id sits on a user's forum outside the channel.
        int channel = (int) server.store().insert("entities", Json.obj("name", "Новости клуба", "type", 9, "forum", true));
        long other = server.store().insert("forum_messages", Json.obj("forum", "9:" + channel, "text", "Другая тема"));
        server.store().update("forum_messages", other, Json.obj("ser_id", other));
        long topic = server.store().insert("forum_messages", Json.obj("forum", "9:" + channel, "subject", "Субботник", "text", "В субботу"));
        server.store().update("forum_messages", topic, Json.obj("ser_id", topic));
        server.store().insert("forum_messages", Json.obj("forum", "9:" + channel, "ser_id", topic, "text", "Приду на субботник"));
        server.store().insert("forum_messages", Json.obj("forum", "2:" + lebedev, "ser_id", topic, "text", "Субботник у меня"));
        GlobalSearchActivity search = openSearch(launch(ContactsMainMenuActivity.class, null));
        GlobalSearchFragment channels = page(search, 2);
        search(channels, "субботник");
        // Only the channel's posts that mention the word show: the topic by its subject and its
        // reply, while the user-forum post and the other topic are left out.
        assertEquals(List.of("Субботник", "Приду на субботник"), names(results(channels)));

        tap(results(channels), 1);
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(OneElementActivity.class.getName(), next.getComponent().getClassName());
        // The intent names the channel, not the post; the row's id decides which topic the feed
        // shows once it loads.
        assertEquals("9:" + channel, next.getStringExtra("bundle_param_element"));
        OneElementActivity page = launch(OneElementActivity.class, next);
        ForumFragment[] feed = new ForumFragment[1];
        waitUntil("the feed shows the topic only", () -> {
            for (Fragment f : page.getSupportFragmentManager().getFragments()) {
                if (f instanceof ForumFragment && f.getView() != null) feed[0] = (ForumFragment) f;
            }
            // Two rows are expected, the other topic being filtered out; item 1 must carry the
            // topic's id and be highlighted.
            return feed[0] != null && ForumsTest.rows(feed[0]).getAdapter().getCount() == 2;
        });
        ForumMessage first = (ForumMessage) ForumsTest.rows(feed[0]).getAdapter().getItem(1);
        assertEquals(topic, first.numId);
        assertTrue(((ForumMessageAdapter) ForumsTest.rows(feed[0]).getAdapter()).isHighlighted(first));
    }

    @Test
    public void marksAreFoundInTheLocalBaseAndOpenInTheEditor() throws Exception {
        // Marks live only in the local FavoriteStore, both in Лебедев's folder; the search word
        // should match just one of the two.
        FavoriteStore.insertMark(ElementFactory.getElement(Element.TYPE_USER, lebedev), "Купить хлеб", 0, 0, null, null, false, null, null, null);
        FavoriteStore.insertMark(ElementFactory.getElement(Element.TYPE_USER, lebedev), "Позвонить", 0, 0, null, null, false, null, null, null);
        GlobalSearchActivity search = openSearch(launch(ContactsMainMenuActivity.class, null));
        GlobalSearchFragment marks = page(search, 3);
        ((EditText) marks.getView().findViewById(R.id.fragmentGlobalSearchSearchText)).setText("хлеб");
        // Searched by hand instead of through search(), with the wait on the row count, because
        // that helper reads rows as SearchItem names.
        marks.getView().findViewById(R.id.fragmentGlobalSearchBtnSearch).performClick();
        ListView list = results(marks);
        waitUntil("the mark was found", () -> list.getAdapter().getCount() == 1);

        // Tapping the mark body opens the editor with the mark's text, while the row's menu button
        // opens a popup whose choices are tried below.
        list.getAdapter().getView(0, null, list).findViewById(R.id.oneMarkContentLayout).performClick();
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(MarkEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Купить хлеб", next.getStringExtra("mark_text"));

        list.getAdapter().getView(0, null, list).findViewById(R.id.oneMarkMenuBtn).performClick();
        ShadowLooper.idleMainLooper();
        MarksScreen.clickInPopup("Изменить");
        assertEquals("Купить хлеб", shadowOf(search).getNextStartedActivity().getStringExtra("mark_text"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.oneMarkMenuBtn).performClick();
        ShadowLooper.idleMainLooper();
        MarksScreen.clickInPopup("Перейти в папку");
        assertEquals("2:" + lebedev, shadowOf(search).getNextStartedActivity().getStringExtra("bundle_param_element"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.oneMarkMenuBtn).performClick();
        ShadowLooper.idleMainLooper();
        // Deleting asks for confirmation in a dialog; afterwards the same adapter is empty without
        // a new search.
        MarksScreen.clickInPopup("Удалить");
        MarksScreen.clickInDialog("Да");
        assertEquals(0, list.getAdapter().getCount());

        ((EditText) marks.getView().findViewById(R.id.fragmentGlobalSearchSearchText)).setText("Позвонить");
        marks.getView().findViewById(R.id.fragmentGlobalSearchBtnSearch).performClick();
        waitUntil("the next search's mark", () -> list.getAdapter().getCount() > 0);
        list.getAdapter().getView(0, null, list).findViewById(R.id.oneMarkContentLayout).performClick();
        // A mark opened from a later search also hands the search word to the editor, in the
        // mark_search_text extra.
        assertEquals("Позвонить", shadowOf(search).getNextStartedActivity().getStringExtra("mark_search_text"));
    }

    @Test
    public void backReturnsToThePageLeftThenLeavesTheSearch() throws Exception {
        GlobalSearchActivity search = openSearch(launch(ContactsMainMenuActivity.class, null));
        ViewPager2 pager = search.findViewById(R.id.globalSearchViewPager);
        // Jumping straight to page 2 records page 0 in the way back, so the first back returns
        // there and leaves the activity open.
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        search.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(search.isFinishing());
        // On page 0, with nothing left in the way back, back finishes the activity.
        search.onBackPressed();
        assertTrue("back on the first page closes the search", search.isFinishing());
    }

    /** The query, the page and the way back through the pages are kept in the activity's saved state */
    @Test
    public void queryPageAndHistoryOutliveRecreation() throws Exception {
        // An ActivityController is used instead of launch so that the test can save and recreate
        // the same activity.
        ActivityController<GlobalSearchActivity> controller = Robolectric.buildActivity(GlobalSearchActivity.class,
                searchIntent(launch(ContactsMainMenuActivity.class, null))).setup();
        ((ViewPager2) controller.get().findViewById(R.id.globalSearchViewPager)).setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        ((EditText) page(controller.get(), 2).getView().findViewById(R.id.fragmentGlobalSearchSearchText)).setText("субботник");

        Bundle state = new Bundle();
        // The saved bundle holds the page as global_search_type, the field text as
        // global_search_string, and the pages visited as a comma-separated string that starts with
        // page 0.
        controller.saveInstanceState(state);
        assertEquals(2, state.getInt("global_search_type"));
        assertEquals("субботник", state.getString("global_search_string"));
        assertTrue("the first page is in the way back", state.getString("GLOBAL_SEARCH_PAGE_HISTORY").startsWith("0,"));
        // After recreation the pager must be back on page 2 with that page's field restored;
        // saving again shows the restored text is kept for the next save as well.
        GlobalSearchActivity again = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(2, ((ViewPager2) again.findViewById(R.id.globalSearchViewPager)).getCurrentItem());
        assertEquals("субботник", page(again, 2).getSearchText());
        Bundle stateAgain = new Bundle();
        controller.saveInstanceState(stateAgain);
        assertEquals("the restored page's query is saved again", "субботник", stateAgain.getString("global_search_string"));
        // Runs the rest of the lifecycle so the recreated activity is torn down at the end of the
        // test.
        controller.pause().stop().destroy();
    }
}
