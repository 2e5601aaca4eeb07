/*
 * Drives the launcher's contacts tab against the server rows and ids that ContactsTestBase
 * provides (me, friends, club and the contacts). Each test opens a fresh launcher, acts through
 * the group or user popup menus, and then waits with waitUntil, because changes go to the server
 * and come back through ContactsCache asynchronously. The helpers build row views straight from
 * the adapter, so every read reflects the adapter's current data rather than what the list last
 * drew.
 */
package app.talvovan.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import model.ContactsCache;
import model.ElementFactory;
import model.UserElement;
import ru.talvovan.app_288000054413.ContactsMainMenuActivity;
import ru.talvovan.app_288000054413.ContactsTestBase;
import ru.talvovan.app_288000054413.OneElementActivity;
import ru.talvovan.app_288000054413.OtherUserActivity;
import ru.talvovan.app_288000054413.R;
import stub.Json;
import stub.Store;

/**
 * The contacts tab of the launcher: the groups it shows and what its group and user menus do.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListFragmentTest extends ContactsTestBase {
    private ContactsMainMenuActivity launcher;
    private ExpandableListView list;

    /**
     * Runs before every test, so each one starts on a newly set up launcher and its contacts list.
     */
    @Before
    public void openContactsTab() {
        launcher = launch(ContactsMainMenuActivity.class, null);
        list = launcher.findViewById(R.id.contactsListView);
    }

    private ExpandableListAdapter adapter() {
        return list.getExpandableListAdapter();
    }

    private View groupRow(int position) {
        // With no view to reuse, each call gets a row bound to the data the adapter holds now.
        return adapter().getGroupView(position, true, null, list);
    }

    private String groupName(int position) {
        return ((TextView) groupRow(position).findViewById(R.id.contactListGroupName)).getText().toString();
    }

    private void openGroupMenu(int position) {
        groupRow(position).findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
        // Idling the main looper lets the popup menu appear before clickMenuItem looks for an item
        // in it.
        ShadowLooper.idleMainLooper();
    }

    /** The move/remove dialog, opened from the user menu of the first contact of the first group */
    private Dialog moveDialogOfLebedev() {
        // The first child of group 0 is the contact that the move tests act on.
        adapter().getChildView(0, 0, true, null, list).findViewById(R.id.ContactsUserMenuImgBtnLayout).performClick();
        ShadowLooper.idleMainLooper();
        clickMenuItem(launcher.getString(R.string.action_move_user_to_group_name));
        return latestDialog();
    }

    /** The launcher's options menu as it is shown now */
    private Menu optionsMenu() {
        // Calling onCreateOptionsMenu and then onPrepareOptionsMenu on a fresh menu yields the
        // visibility and check state the launcher would show now; the PopupMenu only supplies an
        // empty Menu.
        Menu menu = new PopupMenu(launcher, list).getMenu();
        launcher.onCreateOptionsMenu(menu);
        launcher.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void showsContactsGroupedAsTheServerHasThem() throws Exception {
        // Two groups in the order the server gives them, with group 0 holding one contact.
        assertEquals(2, adapter().getGroupCount());
        assertEquals("Коллеги", groupName(0));
        assertEquals("Друзья", groupName(1));
        assertEquals("1", ((TextView) groupRow(0).findViewById(R.id.contactListGroupCount)).getText().toString());
        View user = adapter().getChildView(0, 0, true, null, list);
        assertEquals("Лебедев Игорь", ((TextView) user.findViewById(R.id.ContactsUserName)).getText().toString());
        assertEquals("Ромашка", ((TextView) user.findViewById(R.id.ContactsUserCompany)).getText().toString());
        assertEquals(1, adapter().getChildrenCount(1));
        assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));

        // a list read from the server later (another device added a group) is shown when it lands
        group("Семья", 2, zaitsev);
        // load re-reads the cache while the tab is showing, and the tab must pick up the third
        // group at position 2 without being reopened.
        ContactsCache.load();
        waitUntil("the new group is shown", () -> adapter().getGroupCount() == 3 && "Семья".equals(groupName(2)));
    }

    /** A contact's menu opens his info tab, with the company the server holds */
    @Test
    public void userMenuOpensTheInfoTabWithTheCompany() throws Exception {
        adapter().getChildView(0, 0, true, null, list).findViewById(R.id.ContactsUserMenuImgBtnLayout).performClick();
        ShadowLooper.idleMainLooper();
        clickMenuItem(launcher.getString(R.string.action_show_user_info));
        OtherUserActivity page = launch(OtherUserActivity.class, shadowOf(launcher).getNextStartedActivity());
        // The info page lists the contact's name and then the company held on the server.
        assertEquals(List.of("Лебедев Игорь", "Ромашка"), infoLines(page));
    }

    /** "Информация о …" in the menu of a club's contact group opens the club's page with its feed tab */
    @Test
    public void groupMenuOpensTheClubsPageWithItsFeedTab() throws Exception {
        // With forum set, the club gets a feed tab. The new contact group is a child of the club
        // through parent_id, and its menu offers the club's info item.
        server.store().update("entities", club, Json.obj("forum", true));
        server.store().insert("contact_groups", Json.obj("owner", me, "name", "Садоводы", "type", 0, "position", 2,
                "parent_id", club));
        ContactsCache.load();
        waitUntil("the club's group is shown", () -> adapter().getGroupCount() == 3);
        openGroupMenu(2);
        // The menu caption is built from the club's name.
        clickMenuItem("Информация о Клуб садоводов");
        OneElementActivity page = launch(OneElementActivity.class, shadowOf(launcher).getNextStartedActivity());
        TabLayout tabs = page.findViewById(R.id.activityOneElementPagerTabLayout);
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            captions.add(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tabIndicatorText)).getText().toString());
        }
        String forums = launcher.getString(R.string.action_element_forums);
        String info = launcher.getString(R.string.action_element_info);
        assertTrue(captions.toString(), captions.contains(forums));
        // the strip marks the tab of the page shown (a tab with no page before it shifts the pages)
        waitUntil("the info is shown, its tab marked", () -> page.isInfoFragment()
                && info.equals(captions.get(tabs.getSelectedTabPosition())));
        // The tap goes to the tab's custom view, as a user's tap would. The wait then checks that
        // the page and the strip moved together to the feed.
        tabs.getTabAt(captions.indexOf(forums)).getCustomView().performClick();
        waitUntil("the feed is shown, its tab marked", () -> page.isMessageFragment()
                && forums.equals(captions.get(tabs.getSelectedTabPosition())));
        server.store().update("entities", club, Json.obj("forum", false));
    }

    @Test
    public void groupMenuRenamesTheGroup() throws Exception {
        openGroupMenu(1);
        clickMenuItem(launcher.getString(R.string.action_rename_contact_group_name));
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.groupRenameDialogNameEdit)).setText("Семья");
        dialog.findViewById(R.id.groupRenameDialogBtnOk).performClick();

        waitUntil("the renamed group is shown", () -> "Семья".equals(groupName(1)));
        // The new name is checked on the server row too, not only in the list.
        assertEquals("Семья", server.store().get("contact_groups", friends).get("name"));
    }

    @Test
    public void renameToAnotherGroupsNameIsAskedFirst() throws Exception {
        openGroupMenu(1);
        clickMenuItem(launcher.getString(R.string.action_rename_contact_group_name));
        Dialog rename = latestDialog();
        ((EditText) rename.findViewById(R.id.groupRenameDialogNameEdit)).setText("Коллеги");
        rename.findViewById(R.id.groupRenameDialogBtnOk).performClick();

        Dialog confirm = latestDialog();
        assertEquals("Группа «Коллеги» уже есть",
                ((TextView) confirm.findViewById(R.id.copyMoveConfirmationInfoText)).getText().toString());
        // The short sleep gives any early request time to land, so the unchanged name proves that
        // nothing was sent while the confirmation waits.
        Thread.sleep(200);
        assertEquals("nothing is sent before the answer", "Друзья", server.store().get("contact_groups", friends).get("name"));

        confirm.findViewById(R.id.copyMoveConfirmationDoAnywayLayout).performClick();
        // Confirming sends the rename anyway, which leaves two groups with the same name.
        waitUntil("renamed anyway", () -> "Коллеги".equals(groupName(1)));
    }

    @Test
    public void userMenuRemovesTheUserAfterConfirmation() throws Exception {
        View user = adapter().getChildView(0, 0, true, null, list);
        user.findViewById(R.id.ContactsUserMenuImgBtnLayout).performClick();
        ShadowLooper.idleMainLooper();
        clickMenuItem(launcher.getString(R.string.action_remove_user_from_contacts));
        latestDialog().findViewById(2).performClick();

        // The contact leaves group 0, but the emptied group is still listed under its name.
        waitUntil("the user left the group", () -> adapter().getChildrenCount(0) == 0);
        assertFalse(ContactsCache.isContact(lebedev));
        assertEquals("Коллеги", groupName(0));
    }

    @Test
    public void failedGroupDeletionIsReportedAndTheGroupStays() throws Exception {
        // another device of the user has already deleted it
        server.store().delete("contact_groups", r -> Store.asLong(r.get("id"), 0) == friends);
        // Because the group was already deleted on the server, the app's delete request fails; the
        // group then stays in both the list and ContactsCache.
        openGroupMenu(1);
        clickMenuItem(launcher.getString(R.string.action_delete_contacts_group_name));
        latestDialog().findViewById(2).performClick();

        waitUntil("the failure is told", () -> "Группа не удалена".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, adapter().getGroupCount());
        assertEquals("Друзья", ContactsCache.group(friends).getName());
    }

    @Test
    public void groupMenuCreatesANewGroup() throws Exception {
        openGroupMenu(0);
        clickMenuItem("Новая группа контактов");
        Dialog dialog = latestDialog();
        // OK with an empty name is refused with a toast, and the dialog stays open for a second
        // try.
        dialog.findViewById(R.id.groupRenameDialogBtnOk).performClick();
        assertEquals("Необходимо ввести название группы", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.groupRenameDialogNameEdit)).setText("Семья");
        dialog.findViewById(R.id.groupRenameDialogBtnOk).performClick();

        // The new group is appended after the existing two, and exactly one server row is created
        // even though OK was pressed twice.
        waitUntil("the new group is shown last", () -> adapter().getGroupCount() == 3 && "Семья".equals(groupName(2)));
        assertEquals(1, server.store().find("contact_groups", r -> "Семья".equals(r.get("name"))).size());
    }

    @Test
    public void userMenuMovesTheUserToTheChosenGroup() throws Exception {
        Dialog dialog = moveDialogOfLebedev();
        // Choosing the other-group action enables the target spinner, where position 1 is the
        // second group.
        dialog.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb).performClick();
        Spinner spinner = dialog.findViewById(R.id.moveFromContactsDialogGroupSpinner);
        spinner.setSelection(1);
        assertEquals("Друзья", spinner.getSelectedItem());
        dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();

        // Moved, not copied: group 0 empties and group 1 goes from one contact to two.
        waitUntil("moved", () -> adapter().getChildrenCount(0) == 0 && adapter().getChildrenCount(1) == 2);
        assertEquals(friends, ContactsCache.groupOf(lebedev).getId());
    }

    @Test
    public void moveDialogClosesOnceTheRemovalIsDone() throws Exception {
        Dialog dialog = moveDialogOfLebedev();
        // OK with the default action removes the contact from the contacts. The wait accepts only
        // removal and the dialog's closing together.
        dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();

        waitUntil("removed and closed", () -> !ContactsCache.isContact(lebedev) && !dialog.isShowing());
        assertEquals(0, adapter().getChildrenCount(0));
    }

    @Test
    public void optionsMenuHidesOfflineContactsWhileTheContactsTabShows() throws Exception {
        // Lebedev is signed in on the server; Orlova is not
        long session = server.store().insert("sessions", Json.obj("session_id", "lebedev-phone", "user_id", lebedev));
        // The session row makes the first contact online, and load re-reads the cache so the
        // online state is current before the menu is built.
        ContactsCache.load();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.action_hide_offline).isVisible());
        assertFalse(menu.findItem(R.id.action_hide_offline).isChecked());

        // The item is selected through onMenuItemSelected, as the options panel would. Afterwards
        // only the online contact remains, in group 0, and group 1 is emptied.
        launcher.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_hide_offline));
        waitUntil("only the online contact is listed", () -> adapter().getChildrenCount(0) == 1 && adapter().getChildrenCount(1) == 0);
        // A new menu is built to show that the checked state is read back from the launcher rather
        // than left on the old item.
        assertTrue("the state is read back", optionsMenu().findItem(R.id.action_hide_offline).isChecked());

        ((ViewPager2) launcher.findViewById(R.id.mainMenuPager)).setCurrentItem(2, false);
        // On pager page 2 the item is hidden; it appears only while the contacts tab shows.
        assertFalse(optionsMenu().findItem(R.id.action_hide_offline).isVisible());
        server.store().delete("sessions", r -> Store.asLong(r.get("id"), 0) == session);
    }

    @Test
    public void longPressShowsTheContactsPublicNote() throws Exception {
        // The cache is reloaded, and the test waits until the cached element reports hasNote
        // before pressing.
        server.store().update("users", lebedev, Json.obj("note", "В отпуске до понедельника", "note_date", 1700000000000L));
        ContactsCache.load();
        waitUntil("the note came", () -> ((UserElement) ElementFactory.get(lebedev, 2)).hasNote());

        // performLongClick returns whether the press was handled. It is true for a contact with a
        // note, which is shown in a dialog, and false for a contact without one, which shows
        // nothing.
        assertTrue(adapter().getChildView(0, 0, true, null, list).findViewById(R.id.ContactsUserName).performLongClick());
        assertEquals("В отпуске до понедельника", ((TextView) latestDialog().findViewById(R.id.liveMsgToastText)).getText().toString());
        assertFalse("a contact without a note shows nothing",
                adapter().getChildView(1, 0, true, null, list).findViewById(R.id.ContactsUserName).performLongClick());
        server.store().update("users", lebedev, Json.obj("note", null));
    }
}
