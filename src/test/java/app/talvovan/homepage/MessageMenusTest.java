/*
 * Tests the pinned-message menus. host() puts a ForumFragment or MessagesFragment on a fresh
 * launcher, the fragment's root view is tagged as the pressed row, and the menu listener is
 * invoked directly. pin() seeds the favourites table and, given text, a mark linked to that
 * message. JUnit runs MarksTestBase's @Before before noFavorites, so each test starts with no
 * favourites, local marks or server marks. Assertions read FavoriteStore after each confirmation;
 * the feed test also checks that cancelling keeps the pin and that an untouched pin survives.
 */
package app.talvovan.homepage;

import static app.talvovan.homepage.MarksScreen.clickInDialog;
import static app.talvovan.homepage.MarksScreen.clickInPopup;
import static app.talvovan.homepage.MarksScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.animation.AppLog;
import app.data.Database;
import app.marks.FavoriteStore;
import app.model.Refs;
import db.Tables;
import model.Element;
import model.ElementFactory;
import ru.talvovan.app_288000054413.ContactsMainMenuActivity;
import ru.talvovan.app_288000054413.MarkEditActivity;
import ru.talvovan.app_288000054413.R;
import ru.talvovan.app_288000054413.utils.AppUtils;

/**
 * The menus of pinned messages: opening the mark taken from a feed message (MessageMenuClickListener,
 * OpenMarkClickListener), and taking a pinned message out of the favourites after "Да" in the confirmation, in a
 * chat (ItemMenuClickListener, FavoriteRemoveClickListener, PinRemoveCallback) and in a feed
 * (RemoveFavoriteClickListener, RemoveFavoriteDialogListener). A message with a mark taken from it loses the mark
 * too; one without is only unpinned. Here the tests open the menus on their fragments (ConversationTest opens the
 * chat one from a conversation's rows).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageMenusTest extends MarksTestBase {
    /**
     * Used both as the conversation element in host() and as the message series of the chat pins.
     */
    private static final int USER = 77;

    @Before
    public void noFavorites() {
        // Clears only favourites. Marks and server marks were already emptied by the base class's
        // @Before, which JUnit runs first.
        Database.getDatabase().delete(Tables.Favorites.TABLE, null, null);
    }

    @Test
    public void feedMenuOpensTheMarkTakenFromTheMessage() {
        Element user = ElementFactory.getElement(Element.TYPE_USER, USER);
        // The mark's source ref (900, 6001) and kind below match both this pin and the row tag set
        // later.
        FavoriteStore.addFavorite(FavoriteStore.KIND_FEED_MSGS, 123, Element.TYPE_USER, USER, 900, 6001);
        // Flag 5 and a due time one day ahead come back as the intent's extras. The returned
        // increment id is compared with mark_increment_id.
        int incId = FavoriteStore.insertMark(user, "Ответить до пятницы", 5, MarksScreen.now() + 86400, null, null,
                true, new AppUtils.ElementRef(900, 6001), null, FavoriteStore.KIND_FEED_MSGS);
        ForumFragment feed = host(new ForumFragment());
        View row = feed.getView();
        // The fragment's root view stands in as the pressed row; its tag carries the message
        // reference the menu acts on.
        row.setTag(new Refs.ElementRef(900, 6001));

        new MessageMenuClickListener(feed).onClick(row);
        clickInPopup("Открыть пометку");
        // The start is only recorded, so MarkEditActivity is built from the intent to check that
        // its text field shows the mark.
        Intent intent = shadowOf(feed.getActivity()).getNextStartedActivity();
        assertNotNull("the mark is opened", intent);
        MarkEditActivity edit = Robolectric.buildActivity(MarkEditActivity.class, intent).setup().get();
        idle();
        assertEquals("Ответить до пятницы",
                ((EditText) edit.findViewById(R.id.activityMarkEditMarkText)).getText().toString());
        assertEquals(incId, intent.getIntExtra("mark_increment_id", -1));
        assertEquals(5, intent.getIntExtra("mark_flag", -1));
        assertEquals(Element.formatRef(Element.TYPE_USER, USER), intent.getStringExtra("bundle_param_element"));
    }

    @Test
    public void chatMenuUnpinsTheMessageAndDeletesItsMark() {
        Element user = ElementFactory.getElement(Element.TYPE_USER, USER);
        pin(FavoriteStore.KIND_USER_MSGS, -1, -1, USER, 5001, user, "Из переписки");
        pin(FavoriteStore.KIND_USER_MSGS, -1, -1, USER, 5002, null, null);
        MessagesFragment chat = host(new MessagesFragment());
        chat.messages.addAll(List.of(new Refs.ElementRef(USER, 5001), new Refs.ElementRef(USER, 5002)));

        // 5001 carries a mark and 5002 does not, so one loop covers unpinning with a mark and a
        // plain unpin.
        for (int msg : new int[]{5001, 5002}) {
            View row = chat.getView();
            // Chat rows are tagged with AppLog.ElementTag, while the feed rows below use
            // Refs.ElementRef.
            row.setTag(new AppLog.ElementTag(USER, msg));
            new ItemMenuClickListener(chat, chat.getHostActivity()).onClick(row);
            clickInPopup("Удалить из избранного");
            clickInDialog("Да");
            assertFalse(FavoriteStore.isFavoriteMessage(FavoriteStore.KIND_USER_MSGS, -1, USER, msg));
        }
        // An empty result after both loops shows the mark taken from 5001 was deleted along with
        // its pin.
        assertTrue(FavoriteStore.loadMarks(-1, -1, null, 0, 0, null).isEmpty());
    }

    @Test
    public void feedMenuUnpinsTheMessageAndDeletesItsMark() {
        Element user = ElementFactory.getElement(Element.TYPE_USER, USER);
        pin(FavoriteStore.KIND_FEED_MSGS, Element.TYPE_USER, USER, 900, 6001, user, "Из ленты");
        // 6003 is pinned but never tagged or listed, so it checks that removal touches only the
        // chosen message.
        pin(FavoriteStore.KIND_FEED_MSGS, Element.TYPE_USER, USER, 900, 6002, null, null);
        pin(FavoriteStore.KIND_FEED_MSGS, Element.TYPE_USER, USER, 900, 6003, null, null);
        ForumFragment feed = host(new ForumFragment());
        feed.messages.addAll(List.of(new Refs.ElementRef(900, 6001), new Refs.ElementRef(900, 6002)));

        View row = feed.getView();
        row.setTag(new Refs.ElementRef(900, 6002));
        new MessageMenuClickListener(feed).onClick(row);
        clickInPopup("Удалить из избранного");
        // The cancel path comes first: pressing Отмена in the confirmation must leave 6002 pinned.
        clickInDialog("Отмена");
        assertTrue(FavoriteStore.isFavoriteInFeed(Element.TYPE_USER, USER, 900, 6002));

        for (int msg : new int[]{6001, 6002}) {
            row.setTag(new Refs.ElementRef(900, msg));
            new MessageMenuClickListener(feed).onClick(row);
            clickInPopup("Удалить из избранного");
            clickInDialog("Да");
            assertFalse(FavoriteStore.isFavoriteInFeed(Element.TYPE_USER, USER, 900, msg));
        }
        // findMark still returns an object for the removed source, but with a null ref.
        assertNull(FavoriteStore.findMark(new FavoriteStore.MarkSource(new Refs.ElementRef(900, 6001),
                FavoriteStore.KIND_FEED_MSGS)).ref);
        assertTrue(FavoriteStore.loadMarks(-1, -1, null, 0, 0, null).isEmpty());
        assertTrue("others stay pinned", FavoriteStore.isFavoriteInFeed(Element.TYPE_USER, USER, 900, 6003));
    }

    /** Pins message (msgSer, msgNum); with markText, also a mark on element taken from it and linked to it */
    private static void pin(String kind, int elementSer, int elementNum, int msgSer, int msgNum, Element element,
                            String markText) {
        // Chat pins pass -1 for the element pair and feed pins pass the user element; the second
        // argument is the same in every test.
        FavoriteStore.addFavorite(kind, 123, elementSer, elementNum, msgSer, msgNum);
        if (markText != null) {
            // The mark's source is the pinned message's ref under the same kind, which ties the
            // mark to that pin.
            FavoriteStore.insertMark(element, markText, 1, 0, null, null, true,
                    new AppUtils.ElementRef(msgSer, msgNum), null, kind);
        }
    }

    /** The fragment on the launcher, opened for the conversation with USER */
    private static <T extends Fragment> T host(T fragment) {
        Bundle args = new Bundle();
        // Uses the same formatted element ref that the opened mark's bundle_param_element extra is
        // checked against.
        args.putString("bundle_param_element", Element.formatRef(Element.TYPE_USER, USER));
        fragment.setArguments(args);
        // This launcher is not added to MarksScreen.opened, so MarksTestBase does not destroy it
        // after the test.
        ContactsMainMenuActivity activity = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its view and activity are ready once
        // idle returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        assertEquals(activity, fragment.getActivity());
        return fragment;
    }
}
