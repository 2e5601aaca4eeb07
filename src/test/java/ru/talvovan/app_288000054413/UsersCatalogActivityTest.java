/*
 * Tests UsersCatalogActivity against the server data set up by ContactsTestBase. Its inherited
 * fields me, club, friends, colleagues, zaitsev and lebedev serve as ids in the store and in
 * ContactsCache. A test either opens the catalogue from a contacts-tab group menu through
 * openFromContactsTab, or launches it without an intent through open(null). Either way open blocks
 * until the entity row has loaded. Rows are found by rendering every adapter position and reading
 * its name. The app's ContactsCache is then checked against the store's contact_members rows, read
 * through groupsOf.
 */
package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.ContactsCache;
import model.Element;
import stub.Json;
import stub.Store;

/**
 * The users catalogue: opened from the contacts tab, it lists users and entities from the server; from its rows a
 * user is added to contacts, copied or moved to another group, and an entity is joined or left.
 */
@RunWith(RobolectricTestRunner.class)
public class UsersCatalogActivityTest extends ContactsTestBase {
    /**
     * Set by open and read by names and row, so every test must open the catalogue before using
     * either.
     */
    private ListView list;

    /** The launcher's contacts tab, the menu of its group at groupPosition, and the item tapped there */
    private UsersCatalogActivity openFromContactsTab(int groupPosition, String item) throws Exception {
        ContactsMainMenuActivity launcher = launch(ContactsMainMenuActivity.class, null);
        ExpandableListView groups = launcher.findViewById(R.id.contactsListView);
        // The group header is built straight from the adapter rather than found among the list's
        // children, and its menu button is clicked there.
        groups.getExpandableListAdapter().getGroupView(groupPosition, true, null, groups)
                .findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
        // The looper is idled so the popup is showing before clickMenuItem looks for the item.
        ShadowLooper.idleMainLooper();
        clickMenuItem(item);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(UsersCatalogActivity.class.getName(), next.getComponent().getClassName());
        return open(next);
    }

    private UsersCatalogActivity open(Intent intent) throws Exception {
        UsersCatalogActivity catalogue = launch(UsersCatalogActivity.class, intent);
        list = catalogue.findViewById(R.id.usersCatalogListView);
        // The wait ends when the entity row appears, and the first test asserts that entities come
        // last.
        waitUntil("the catalogue came", () -> names().contains("Клуб садоводов"));
        return catalogue;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each position is rendered with a null convertView, so every call builds a new row.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.ContactsUserName)).getText().toString());
        }
        return names;
    }

    private View row(String name) {
        // A name the list does not hold gives position -1.
        return list.getAdapter().getView(names().indexOf(name), null, list);
    }

    private static List<Integer> groupsOf(int user) {
        List<Integer> ids = new ArrayList<>();
        // Store rows from contact_members for this user; group ids are narrowed to int and kept in
        // store order.
        for (Map<String, Object> m : server.store().find("contact_members", r -> Store.asLong(r.get("user_id"), 0) == user)) {
            ids.add((int) Store.asLong(m.get("group_id"), 0));
        }
        return ids;
    }

    @Test
    public void contactsMenuOpensTheCatalogueOfUsersAndEntities() throws Exception {
        openFromContactsTab(0, "Справочник и добавление контактов");
        List<String> names = names();
        Map<String, Object> self = server.store().get("users", me);
        // Rows show the surname before the name, so the own row is looked for in that form.
        String myName = self.get("surname") + " " + self.get("name");
        assertTrue(names.containsAll(List.of(myName, "Лебедев Игорь", "Орлова Вера", "Зайцев Тимур")));
        assertEquals("users, then entities", "Клуб садоводов", names.get(names.size() - 1));
        assertEquals("Ромашка", ((TextView) row("Лебедев Игорь").findViewById(R.id.ContactsUserCompany)).getText().toString());
        // The in-contacts status layout is hidden on one's own row and shown on the row of a user
        // not yet in any group.
        assertEquals(View.GONE, row(myName).findViewById(R.id.ContactsUserInContactsStatusLayout).getVisibility());
        assertEquals(View.VISIBLE, row("Зайцев Тимур").findViewById(R.id.ContactsUserInContactsStatusLayout).getVisibility());
    }

    @Test
    public void anEntityWithAFeedOpensOnAPageWithItsFeedTab() throws Exception {
        // The forum flag is set before opening, so the entity's page is built with a feed tab.
        server.store().update("entities", club, Json.obj("forum", true));
        UsersCatalogActivity catalogue = openFromContactsTab(0, "Справочник и добавление контактов");
        row("Клуб садоводов").findViewById(R.id.ContactsUserName).performClick();
        // The element page is launched from the intent the catalogue recorded on the click.
        OneElementActivity page = launch(OneElementActivity.class, shadowOf(catalogue).getNextStartedActivity());
        TabLayout tabs = page.findViewById(R.id.activityOneElementPagerTabLayout);
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            captions.add(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tabIndicatorText)).getText().toString());
        }
        // The captions are given as the failure message, so a missing tab shows which tabs were
        // there.
        assertTrue(captions.toString(), captions.contains(page.getString(R.string.action_element_forums)));
    }

    @Test
    public void userIsAddedToTheGroupTheCatalogueWasOpenedFor() throws Exception {
        // Group position 1 is the group the catalogue opens for, and the menu item is found by its
        // string resource.
        openFromContactsTab(1, RuntimeEnvironment.getApplication().getString(R.string.action_add_user_contact_to_group_name));
        row("Зайцев Тимур").findViewById(R.id.ContactsUserInContactsStatusLayout).performClick();
        Dialog dialog = latestDialog();
        dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();

        waitUntil("added", () -> ContactsCache.groupOf(zaitsev) != null);
        // The cache and the store must both show the user in the friends group and in no other.
        assertEquals(friends, ContactsCache.groupOf(zaitsev).getId());
        assertEquals(List.of(friends), groupsOf(zaitsev));
    }

    @Test
    public void newGroupCannotTakeAnExistingName() throws Exception {
        open(null);
        row("Зайцев Тимур").findViewById(R.id.ContactsUserInContactsStatusLayout).performClick();
        Dialog dialog = latestDialog();
        dialog.findViewById(R.id.addToContactsDialogRbOther).performClick();
        ((EditText) dialog.findViewById(R.id.addToContactsDialogGroupNameEdit)).setText("Друзья");
        dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();
        ShadowLooper.idleMainLooper();

        // The dialog stays open with its error panel showing instead of closing.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.addToContactsDialogErrorLayout).getVisibility());
        assertTrue(dialog.isShowing());
        // A fixed pause gives any stray request time to reach the server before checking that none
        // arrived.
        Thread.sleep(200);
        assertTrue(groupsOf(zaitsev).isEmpty());
        // Still only the two groups the data started with.
        assertEquals(2, server.store().all("contact_groups").size());
    }

    @Test
    public void contactIsCopiedIntoAnotherGroup() throws Exception {
        open(null);
        row("Лебедев Игорь").findViewById(R.id.ContactsUserMenuImgBtnLayout).performClick();
        ShadowLooper.idleMainLooper();
        clickMenuItem("Копировать в группу");
        Dialog dialog = latestDialog();
        Spinner spinner = dialog.findViewById(R.id.addToContactsDialogGroupSpinner);
        // No break, so if several entries match the last one stays selected.
        for (int i = 0; i < spinner.getCount(); i++) {
            if ("Друзья".equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();

        // Waits until the cached friends group reports two contacts.
        waitUntil("copied", () -> ((Element.ContactGroup) ContactsCache.group(friends)).getContactsCount() == 2);
        // lebedev stays in colleagues and is also in friends, listed in the store's order.
        assertEquals(List.of(colleagues, friends), groupsOf(lebedev));
    }

    @Test
    public void contactIsMovedIntoANewGroup() throws Exception {
        open(null);
        row("Лебедев Игорь").findViewById(R.id.ContactsUserInContactsStatusLayout).performClick();
        Dialog dialog = latestDialog();
        // Choosing to move reveals the group chooser, which the assert checks before a new group
        // is picked.
        dialog.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.moveFromContactsDialogChooseGroupLayout).getVisibility());
        dialog.findViewById(R.id.moveFromContactsDialogRbOther).performClick();
        ((EditText) dialog.findViewById(R.id.moveFromContactsDialogGroupNameEdit)).setText("Партнёры");
        dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();

        // The new group's id is not known in advance, so the wait matches the cached group by
        // name.
        waitUntil("moved", () -> {
            Element group = ContactsCache.groupOf(lebedev);
            return group != null && "Партнёры".equals(group.getName());
        });
        // The old group is left with no contacts, and the store keeps only one membership.
        assertEquals(0, ((Element.ContactGroup) ContactsCache.group(colleagues)).getContactsCount());
        assertEquals(1, groupsOf(lebedev).size());
    }

    @Test
    public void entityIsJoinedAndLeft() throws Exception {
        open(null);
        // On an entity row the status layout opens the join or leave dialog.
        row("Клуб садоводов").findViewById(R.id.ContactsUserInContactsStatusLayout).performClick();
        Dialog join = latestDialog();
        assertEquals("Вступить", ((TextView) join.findViewById(R.id.talvovanEntityJoinActionDialogCaptionText)).getText().toString());
        join.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();

        // the entity's members come as a group of contacts named after it
        waitUntil("joined", () -> ContactsCache.groupOf(zaitsev) != null);
        assertEquals("Клуб садоводов", ContactsCache.groupOf(zaitsev).getName());

        // the catalogue is read again and now offers to leave
        waitUntil("the catalogue knows it is joined", () -> {
            row("Клуб садоводов").findViewById(R.id.ContactsUserInContactsStatusLayout).performClick();
            return "Покинуть".equals(((TextView) latestDialog().findViewById(R.id.talvovanEntityJoinActionDialogCaptionText)).getText().toString());
        });
        latestDialog().findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();
        waitUntil("left", () -> ContactsCache.groupOf(zaitsev) == null);
        // After leaving, the store holds no entity_members row for me.
        assertTrue(server.store().find("entity_members", r -> Store.asLong(r.get("user_id"), 0) == me).isEmpty());
    }
}
