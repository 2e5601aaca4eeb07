package app.talvovan.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import model.ContactsCache;
import ru.talvovan.app_288000054413.ContactsMainMenuActivity;
import ru.talvovan.app_288000054413.ContactsTestBase;
import ru.talvovan.app_288000054413.R;
import stub.Store;

/**
 * The contacts tab of the launcher: the groups it shows and what its group and user menus do.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListFragmentTest extends ContactsTestBase {
    private ContactsMainMenuActivity launcher;
    private ExpandableListView list;

    @Before
    public void openContactsTab() {
        launcher = launch(ContactsMainMenuActivity.class, null);
        list = launcher.findViewById(R.id.contactsListView);
    }

    private ExpandableListAdapter adapter() {
        return list.getExpandableListAdapter();
    }

    private View groupRow(int position) {
        return adapter().getGroupView(position, true, null, list);
    }

    private String groupName(int position) {
        return ((TextView) groupRow(position).findViewById(R.id.contactListGroupName)).getText().toString();
    }

    private void openGroupMenu(int position) {
        groupRow(position).findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsContactsGroupedAsTheServerHasThem() throws Exception {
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
        ContactsCache.load();
        waitUntil("the new group is shown", () -> adapter().getGroupCount() == 3 && "Семья".equals(groupName(2)));
    }

    @Test
    public void groupMenuRenamesTheGroup() throws Exception {
        openGroupMenu(1);
        clickMenuItem(launcher.getString(R.string.action_rename_contact_group_name));
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.groupRenameDialogNameEdit)).setText("Семья");
        dialog.findViewById(R.id.groupRenameDialogBtnOk).performClick();

        waitUntil("the renamed group is shown", () -> "Семья".equals(groupName(1)));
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
        Thread.sleep(200);
        assertEquals("nothing is sent before the answer", "Друзья", server.store().get("contact_groups", friends).get("name"));

        confirm.findViewById(R.id.copyMoveConfirmationDoAnywayLayout).performClick();
        waitUntil("renamed anyway", () -> "Коллеги".equals(groupName(1)));
    }

    @Test
    public void userMenuRemovesTheUserAfterConfirmation() throws Exception {
        View user = adapter().getChildView(0, 0, true, null, list);
        user.findViewById(R.id.ContactsUserMenuImgBtnLayout).performClick();
        ShadowLooper.idleMainLooper();
        clickMenuItem(launcher.getString(R.string.action_remove_user_from_contacts));
        latestDialog().findViewById(2).performClick();

        waitUntil("the user left the group", () -> adapter().getChildrenCount(0) == 0);
        assertFalse(ContactsCache.isContact(lebedev));
        assertEquals("Коллеги", groupName(0));
    }

    @Test
    public void failedGroupDeletionIsReportedAndTheGroupStays() throws Exception {
        // another device of the user has already deleted it
        server.store().delete("contact_groups", r -> Store.asLong(r.get("id"), 0) == friends);
        openGroupMenu(1);
        clickMenuItem(launcher.getString(R.string.action_delete_contacts_group_name));
        latestDialog().findViewById(2).performClick();

        waitUntil("the failure is told", () -> "Группа не удалена".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, adapter().getGroupCount());
        assertEquals("Друзья", ContactsCache.group(friends).getName());
    }
}
