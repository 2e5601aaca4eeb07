package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000054413.RegistrationTest.openFromMenu;
import static ru.talvovan.app_288000054413.RegistrationTest.pickPopupItem;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import app.animation.AuthSession;
import model.ElementFactory;
import stub.CommunitiesApi;
import stub.CoreApi;
import stub.Json;
import stub.Store;

/**
 * Communities: creating one from the launcher's menu (its form, logo and parent, then its address, rename,
 * invitations and its page), against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunitiesTest extends ServerSessionTest {

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void communityIsCreatedWithItsParentAndLogoThenRenamedAndOpened() throws Exception {
        long parent = store.insert(CommunitiesApi.COMPANIES, Json.obj("title", "Ромашка", "is_company", "1"));
        ElementFactory.getElement(1, (int) parent).setName("Ромашка");
        CreateTalvovanCommunityActivity screen = openFromMenu(R.id.mainMenuCreateCommunity, CreateTalvovanCommunityActivity.class);
        screen.findViewById(R.id.talvovanCreateCommnunityInOrgTypeText).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.talvovanCreateCommunityScrollView).getVisibility());
        Spinner parents = screen.findViewById(R.id.talvovanCreateCommunityParentSpinner);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.talvovanCreateCommunityParentLayout).getVisibility());
        parents.setSelection(0);
        assertEquals("Ромашка", ((model.Element) parents.getSelectedItem()).getTitle());
        type(screen, R.id.talvovanCreateCommunityNameEditText, "Садоводы");
        type(screen, R.id.talvovanCreateCommunityDescriptionEditText, "Клуб садоводов");

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.findViewById(R.id.talvovanCreateCommunityLogoLoadText).performClick();
        pickPopupItem("Галерея");
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        File logo = new File(screen.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(logo)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout).getVisibility());

        screen.findViewById(R.id.talvovanCreateCommunityOkText).performClick();
        View done = screen.findViewById(R.id.bizonbizonCreateCommunityDoneScrollView);
        await("the created community", () -> done.getVisibility() == View.VISIBLE);
        Map<String, Object> created = store.find(CommunitiesApi.COMPANIES, r -> "Садоводы".equals(r.get("title"))).get(0);
        long id = Store.asLong(created.get("id"), 0);
        assertEquals("0", created.get("is_company"));
        assertEquals(String.valueOf(parent), created.get("parent_id"));
        assertEquals("Клуб садоводов", created.get("description"));
        assertEquals((long) AuthSession.getUserId(), created.get("owner"));
        assertTrue("the logo came", ((Number) created.get("photo")).intValue() > 0);
        String host = Uri.parse(server.url()).getAuthority();
        TextView address = screen.findViewById(R.id.bizonbizonCreateCommunityDoneUrlText);
        assertTrue(address.getText().toString(), address.getText().toString().contains(host + "/" + created.get("minitel")));

        screen.findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange).performClick();
        Intent renameIntent = shadowOf(screen).getNextStartedActivity();
        ChangeTalvovanCommunityNameActivity rename = Robolectric.buildActivity(ChangeTalvovanCommunityNameActivity.class, renameIntent).setup().get();
        EditText name = firstEdit(rename.findViewById(android.R.id.content));
        assertEquals(created.get("minitel"), name.getText().toString());
        name.setText("sadovody");
        firstButton(rename.findViewById(android.R.id.content)).performClick();
        await("the new name", rename::isFinishing);
        assertEquals("sadovody", store.get(CommunitiesApi.COMPANIES, id).get("minitel"));
        shadowOf(screen).receiveResult(renameIntent, shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
        assertTrue(address.getText().toString().contains(host + "/sadovody"));

        screen.findViewById(R.id.bizonbizonCreateCommunityDoneBtnInvite).performClick();
        Intent invite = shadowOf(screen).getNextStartedActivity();
        assertEquals(InviteUsersToTalvovanCommunityActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals((int) id, invite.getIntExtra("community_id_param", -1));

        screen.findViewById(R.id.bizonbizonCreateCommunityDoneBtnEnd).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(OneElementActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("9:" + id, page.getStringExtra("bundle_param_element"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anEmptyNameIsRefusedWithTheServersMessage() {
        CreateTalvovanCommunityActivity screen = openFromMenu(R.id.mainMenuCreateCommunity, CreateTalvovanCommunityActivity.class);
        screen.findViewById(R.id.talvovanCreateCommnunityNewTypeText).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.talvovanCreateCommunityParentLayout).getVisibility());
        int companies = store.all(CommunitiesApi.COMPANIES).size();
        type(screen, R.id.talvovanCreateCommunityNameEditText, "   ");
        screen.findViewById(R.id.talvovanCreateCommunityOkText).performClick();
        await("the refusal", () -> "Не задано название".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.talvovanCreateCommunityScrollView).getVisibility());
        assertEquals(companies, store.all(CommunitiesApi.COMPANIES).size());
    }

    @Test
    public void invitationsMarkEachUserAndAnUnknownOneFails() {
        long community = store.insert(CommunitiesApi.COMPANIES, Json.obj("title", "Клуб", "owner", AuthSession.getUserId()));
        long friend = store.insert(CoreApi.USERS, Json.obj("email", "friend@example.org", "type", 2));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InviteUsersToTalvovanCommunityActivity.class)
                .putExtra("community_id_param", (int) community);
        InviteUsersToTalvovanCommunityActivity screen = Robolectric.buildActivity(InviteUsersToTalvovanCommunityActivity.class, intent).setup().get();
        for (String user : new String[]{"friend@example.org", " nobody@example.org ", "friend@example.org"}) {
            type(screen, R.id.talvovanInviteUsersUserInfo, user);
            screen.findViewById(R.id.talvovanInviteUsersBtnAdd).performClick();
            idle();
        }
        ListView list = screen.findViewById(R.id.talvovanInviteUsersListView);
        assertEquals("a user is listed once", 2, list.getAdapter().getCount());

        screen.findViewById(R.id.talvovanInviteUsersBtnSend).performClick();
        await("the answers", () -> status(list, 0).length() > 0);
        assertEquals("OK", status(list, 0));
        assertEquals("не приглашен", status(list, 1));
        List<Map<String, Object>> sent = store.find(CommunitiesApi.INVITATIONS, r -> Store.asLong(r.get("community"), 0) == community);
        assertEquals(2, sent.size());
        assertEquals(friend, sent.stream().filter(r -> Boolean.TRUE.equals(r.get("result"))).findFirst().get().get("user_id"));

        View remove = ((android.view.ViewGroup) list.getAdapter().getView(1, null, list)).getChildAt(2);
        remove.performClick();
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(screen.isFinishing());
    }

    private static String status(ListView list, int row) {
        return ((TextView) ((android.view.ViewGroup) list.getAdapter().getView(row, null, list)).getChildAt(1)).getText().toString();
    }

    private static EditText firstEdit(View view) {
        return (EditText) first(view, EditText.class);
    }

    private static View firstButton(View view) {
        return first(view, android.widget.Button.class);
    }

    private static View first(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = first(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
