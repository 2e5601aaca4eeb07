/*
 * Exercises the community screens against the stub server's store. The flows are: creating a
 * community from the launcher menu with a parent and a picked logo, then changing its address,
 * inviting users and opening its page; refusing a blank name; sending invitations; posting a
 * material from a community page; saving and rereading the admin start page; and parsing server
 * answers directly. Each flow clicks real views, hands activity results back through Robolectric
 * shadows and waits with await for background requests. It then asserts on the rows the server
 * stored. The helpers at the end find views by type or child position where the layouts give them
 * no ids.
 */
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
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
import fragments.BrandHomepageFragment;
import model.Element;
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

    /**
     * Sets the text in one step with no key events, so the form sees the final value only.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void communityIsCreatedWithItsParentAndLogoThenRenamedAndOpened() throws Exception {
        // The parent exists as a company row on the server, and its ElementFactory element is
        // given the same name. The spinner check below expects that title on the first item.
        long parent = store.insert(CommunitiesApi.COMPANIES, Json.obj("title", "Ромашка", "is_company", "1", "minitel", "romashka"));
        ElementFactory.getElement(1, (int) parent).setName("Ромашка");
        CreateTalvovanCommunityActivity screen = openFromMenu(R.id.mainMenuCreateCommunity, CreateTalvovanCommunityActivity.class);
        // Choosing this type opens the form with the parent picker shown. The other type hides the
        // picker, as the blank-name test checks.
        screen.findViewById(R.id.talvovanCreateCommnunityInOrgTypeText).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.talvovanCreateCommunityScrollView).getVisibility());
        Spinner parents = screen.findViewById(R.id.talvovanCreateCommunityParentSpinner);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.talvovanCreateCommunityParentLayout).getVisibility());
        parents.setSelection(0);
        assertEquals("Ромашка", ((Element) parents.getSelectedItem()).getTitle());
        type(screen, R.id.talvovanCreateCommunityNameEditText, "Садоводы");
        type(screen, R.id.talvovanCreateCommunityDescriptionEditText, "Клуб садоводов");

        // The read permission is granted before the tap, so choosing the gallery is expected to
        // start a chooser at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.findViewById(R.id.talvovanCreateCommunityLogoLoadText).performClick();
        pickPopupItem("Галерея");
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        // A real 20 by 20 PNG is written to the cache directory and returned as the chooser's
        // result, so the screen has a decodable image to preview and send.
        File logo = new File(screen.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(logo)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout).getVisibility());

        // Submitting runs in the background. The done page appearing marks the end, and the stored
        // row is then found by its title.
        screen.findViewById(R.id.talvovanCreateCommunityOkText).performClick();
        View done = screen.findViewById(R.id.bizonbizonCreateCommunityDoneScrollView);
        await("the created community", () -> done.getVisibility() == View.VISIBLE);
        Map<String, Object> created = store.find(CommunitiesApi.COMPANIES, r -> "Садоводы".equals(r.get("title"))).get(0);
        long id = Store.asLong(created.get("id"), 0);
        // The new row stores is_company as "0", while the parent was inserted with "1". parent_id
        // holds the parent's id as text.
        assertEquals("0", created.get("is_company"));
        assertEquals(String.valueOf(parent), created.get("parent_id"));
        assertEquals("Клуб садоводов", created.get("description"));
        assertEquals((long) AuthSession.getUserId(), created.get("owner"));
        // A positive photo id means the picked logo reached the server along with the form.
        assertTrue("the logo came", ((Number) created.get("photo")).intValue() > 0);
        // The shown address must contain the server URL's authority (host and port), a slash and
        // the minitel the server assigned.
        String host = Uri.parse(server.url()).getAuthority();
        TextView address = screen.findViewById(R.id.bizonbizonCreateCommunityDoneUrlText);
        assertTrue(address.getText().toString(), address.getText().toString().contains(host + "/" + created.get("minitel")));

        // Robolectric only records started activities, so the rename screen is built here from the
        // recorded intent.
        screen.findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange).performClick();
        Intent renameIntent = shadowOf(screen).getNextStartedActivity();
        ChangeTalvovanCommunityNameActivity rename = Robolectric.buildActivity(ChangeTalvovanCommunityNameActivity.class, renameIntent).setup().get();
        // The rename layout is searched by type. Its first EditText must already hold the current
        // minitel.
        EditText name = firstEdit(rename.findViewById(android.R.id.content));
        assertEquals(created.get("minitel"), name.getText().toString());
        name.setText("Romashka");
        // "Romashka" differs from the parent's minitel only in case, yet the taken-name toast is
        // expected, and the screen must stay open after the refusal.
        firstButton(rename.findViewById(android.R.id.content)).performClick();
        await("the refusal", () -> "Имя уже занято".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(rename.isFinishing());
        name.setText("sadovody");
        firstButton(rename.findViewById(android.R.id.content)).performClick();
        await("the new name", rename::isFinishing);
        assertEquals("sadovody", store.get(CommunitiesApi.COMPANIES, id).get("minitel"));
        // The rename screen's result is passed back by hand, so the done page can show the new
        // address.
        shadowOf(screen).receiveResult(renameIntent, shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
        assertTrue(address.getText().toString().contains(host + "/sadovody"));

        screen.findViewById(R.id.bizonbizonCreateCommunityDoneBtnInvite).performClick();
        Intent invite = shadowOf(screen).getNextStartedActivity();
        assertEquals(InviteUsersToTalvovanCommunityActivity.class.getName(), invite.getComponent().getClassName());
        // The invite screen receives the new community's id as an int extra under
        // community_id_param.
        assertEquals((int) id, invite.getIntExtra("community_id_param", -1));

        screen.findViewById(R.id.bizonbizonCreateCommunityDoneBtnEnd).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(OneElementActivity.class.getName(), page.getComponent().getClassName());
        // The page is addressed by the string "9:" followed by the id. The same 9 is the category
        // the material test expects.
        assertEquals("9:" + id, page.getStringExtra("bundle_param_element"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anEmptyNameIsRefusedWithTheServersMessage() {
        CreateTalvovanCommunityActivity screen = openFromMenu(R.id.mainMenuCreateCommunity, CreateTalvovanCommunityActivity.class);
        // The new-community type hides the parent picker.
        screen.findViewById(R.id.talvovanCreateCommnunityNewTypeText).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.talvovanCreateCommunityParentLayout).getVisibility());
        // The company count is taken first, so the test can prove that the refusal stored nothing.
        int companies = store.all(CommunitiesApi.COMPANIES).size();
        // A name of spaces still reaches the server. Its "Empty title" error comes back as the
        // localized toast, which the parsing test at the end also checks.
        type(screen, R.id.talvovanCreateCommunityNameEditText, "   ");
        screen.findViewById(R.id.talvovanCreateCommunityOkText).performClick();
        await("the refusal", () -> "Не задано название".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the form stays visible, so the user can correct the name.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.talvovanCreateCommunityScrollView).getVisibility());
        assertEquals(companies, store.all(CommunitiesApi.COMPANIES).size());
    }

    @Test
    public void invitationsMarkEachUserAndAnUnknownOneFails() {
        // The community is owned by the signed-in user, and the friend exists as a server user
        // with an email address.
        long community = store.insert(CommunitiesApi.COMPANIES, Json.obj("title", "Клуб", "owner", AuthSession.getUserId()));
        long friend = store.insert(CoreApi.USERS, Json.obj("email", "friend@example.org", "type", 2));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InviteUsersToTalvovanCommunityActivity.class)
                .putExtra("community_id_param", (int) community);
        InviteUsersToTalvovanCommunityActivity screen = Robolectric.buildActivity(InviteUsersToTalvovanCommunityActivity.class, intent).setup().get();
        // Three adds are made: a known address, an unknown one padded with spaces, and the known
        // one again. idle lets each add finish before the next.
        for (String user : new String[]{"friend@example.org", " nobody@example.org ", "friend@example.org"}) {
            type(screen, R.id.talvovanInviteUsersUserInfo, user);
            screen.findViewById(R.id.talvovanInviteUsersBtnAdd).performClick();
            idle();
        }
        ListView list = screen.findViewById(R.id.talvovanInviteUsersListView);
        // The repeated address is not listed twice, so the known user and the unknown one give two
        // rows.
        assertEquals("a user is listed once", 2, list.getAdapter().getCount());

        screen.findViewById(R.id.talvovanInviteUsersBtnSend).performClick();
        // Statuses appear only once the send answer arrives, so the first row's status text is
        // polled until it is not empty.
        await("the answers", () -> status(list, 0).length() > 0);
        assertEquals("OK", status(list, 0));
        // A row shows OK when the server accepted it, and the refusal text when the user was not
        // found.
        assertEquals("не приглашен", status(list, 1));
        // Both attempts are stored as invitations for this community, but only the known user's
        // carries a true result, with that user's id.
        List<Map<String, Object>> sent = store.find(CommunitiesApi.INVITATIONS, r -> Store.asLong(r.get("community"), 0) == community);
        assertEquals(2, sent.size());
        assertEquals(friend, sent.stream().filter(r -> Boolean.TRUE.equals(r.get("result"))).findFirst().get().get("user_id"));

        // The third child of a row is its remove view. Removing the failed row leaves one row and
        // keeps the screen open.
        View remove = ((ViewGroup) list.getAdapter().getView(1, null, list)).getChildAt(2);
        remove.performClick();
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void materialIsPostedFromTheCommunitysPageWithPhotoAndAttachment() throws Exception {
        // Posting starts from the community page. Its add-material action must pass category 9 and
        // the community id to the add screen.
        long community = store.insert(CommunitiesApi.COMPANIES, Json.obj("title", "Клуб", "owner", AuthSession.getUserId()));
        Activity launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        OneElementActivity page = Robolectric.buildActivity(OneElementActivity.class,
                BaseActivity.buildCommunityIntent(launcher, (int) community, 4, false, "")).setup().get();
        // idle lets the page finish its loading before its menu is used.
        idle();
        shadowOf(page).clickMenuItem(R.id.action_add_material);
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(9, intent.getIntExtra("ELEMENT_TO_POST_CAT_ID", -1));
        assertEquals((int) community, intent.getIntExtra("ELEMENT_TO_POST_EL_ID", -1));
        AddTalvovanMaterialActivity screen = Robolectric.buildActivity(AddTalvovanMaterialActivity.class, intent).setup().get();

        // Tapping add on an empty form is refused with the missing-title toast, and nothing is
        // sent.
        screen.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout).performClick();
        assertEquals("Не задан заголовок", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The main photo and the attachment each come back as activity results pointing at PNG
        // files made by file().
        screen.findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayout).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file(screen, "main.png"))));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewLayout).getVisibility());
        screen.findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayout).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file(screen, "plan.png"))));
        // Each attachment adds one name row to the attachments layout.
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.activityAddTalvovanMaterialAttachmentsNamesLayout)).getChildCount());

        ((RadioButton) screen.findViewById(R.id.activityAddTalvovanMaterialTypeArticle)).setChecked(true);
        type(screen, R.id.activityAddTalvovanMaterialTitleEditText, "Весенний посев");
        // The ampersand checks that text with a special character is stored unchanged.
        type(screen, R.id.activityAddTalvovanMaterialMessageEditText, "Сеем & поливаем");
        ((CheckBox) screen.findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBox)).setChecked(true);
        type(screen, R.id.activityAddTalvovanMaterialSourceLinkEditText, "https://garden.example.org/spring");
        screen.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout).performClick();
        // The screen finishes only after the server has taken the material, and then shows the
        // published toast.
        await("the material", screen::isFinishing);
        assertEquals("Материал опубликован", ShadowToast.getTextOfLatestToast());
        Map<String, Object> material = store.find(CommunitiesApi.MATERIALS, r -> "Весенний посев".equals(r.get("title"))).get(0);
        assertEquals(community, material.get("element_id"));
        assertEquals("article", material.get("kind"));
        assertEquals("Сеем & поливаем", material.get("text"));
        // The closed-comments box is stored as "1" and the article radio as kind "article". The
        // main photo and the first attachment are stored as positive ids.
        assertEquals("1", material.get("comments_closed"));
        assertEquals("https://garden.example.org/spring", material.get("source_url"));
        assertTrue(((Number) material.get("photo")).intValue() > 0 && ((Number) material.get("attachment0")).intValue() > 0);
    }

    /**
     * Writes a 20 by 20 ARGB PNG under the given name in the activity's cache directory and
     * returns it, so picker results point at a real image. An existing file of that name is
     * overwritten.
     */
    private static File file(Activity screen, String name) throws Exception {
        File file = new File(screen.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void startPageIsSavedOnBackAndSeenAgainOnReopening() {
        // The editor reads the saved settings in the background. Once the app spinner has an
        // adapter, that read is treated as finished.
        ActivityEditAdminStartpage screen = openFromMenu(R.id.mainMenuEditStartpage, ActivityEditAdminStartpage.class);
        Spinner apps = screen.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinner);
        await("the settings read", () -> apps.getAdapter() != null);
        type(screen, R.id.activityEditAdminStartpageEditInfoEdit, "Сад и огород");
        type(screen, R.id.activityEditAdminStartpageEditPageNameEdit, "Садоводы");
        ((CheckBox) screen.findViewById(R.id.activityEditAdminStartpageEditAvailableForIOSCheckBox)).setChecked(false);
        ((RadioButton) screen.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton)).setChecked(true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlLayout).getVisibility());
        // With a bare word as the address, back is refused with the missing-address toast and the
        // screen stays open. Only a full URL lets it save.
        type(screen, R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit, "garden");
        Spinner tab = screen.findViewById(R.id.activityEditAdminStartpageEditStartTabSpinner);
        // Start tab position 2 must be saved as ServicesFragment's screen tag.
        tab.setSelection(2);
        // Adding a link appends a row whose first two children are the caption and URL edits, so
        // the new row is the last child.
        screen.findViewById(R.id.activityEditAdminStartpageAddLinkBtnLayout).performClick();
        ViewGroup links = screen.findViewById(R.id.activityEditAdminStartpageEditLinksLayout);
        ViewGroup row = (ViewGroup) links.getChildAt(links.getChildCount() - 1);
        ((EditText) row.getChildAt(0)).setText("Календарь посадок");
        ((EditText) row.getChildAt(1)).setText("https://garden.example.org/calendar");

        // Back is the save action on this screen. Saving happens only when the fields pass its
        // checks.
        screen.onBackPressed();
        assertEquals("Не задан адрес страницы", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        type(screen, R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit, "https://garden.example.org/");
        screen.onBackPressed();
        await("the saved start page", screen::isFinishing);
        @SuppressWarnings("unchecked")
        Map<String, Object> brand = (Map<String, Object>) store.setting("brand");
        // Choosing the URL radio is stored as page_type 1, together with the full address.
        assertEquals(1L, brand.get("page_type"));
        assertEquals("https://garden.example.org/", brand.get("app_url"));
        assertEquals(ServicesFragment.getScreenTag(), brand.get("start_tab"));

        // A fresh editor reads the same settings back. The page name appearing marks the end of
        // that read.
        ActivityEditAdminStartpage again = openFromMenu(R.id.mainMenuEditStartpage, ActivityEditAdminStartpage.class);
        EditText name = again.findViewById(R.id.activityEditAdminStartpageEditPageNameEdit);
        await("the settings read back", () -> name.getText().toString().equals("Садоводы"));
        assertEquals("Сад и огород", ((EditText) again.findViewById(R.id.activityEditAdminStartpageEditInfoEdit)).getText().toString());
        assertFalse(((CheckBox) again.findViewById(R.id.activityEditAdminStartpageEditAvailableForIOSCheckBox)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton)).isChecked());
        assertEquals(2, ((Spinner) again.findViewById(R.id.activityEditAdminStartpageEditStartTabSpinner)).getSelectedItemPosition());
        ViewGroup shown = again.findViewById(R.id.activityEditAdminStartpageEditLinksLayout);
        ViewGroup last = (ViewGroup) shown.getChildAt(shown.getChildCount() - 1);
        assertEquals("https://garden.example.org/calendar", ((EditText) last.getChildAt(1)).getText().toString());

        // The launcher, opened on the brand homepage tab, must show one caption row per saved
        // link. The last row's final child holds the new caption.
        Intent home = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
                .putExtra("start_tab_activity", BrandHomepageFragment.getTabId());
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, home).setup().get();
        LinearLayout captions = main.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout);
        await("the links on the homepage tab", () -> captions.getChildCount() == shown.getChildCount());
        LinearLayout lastLink = (LinearLayout) captions.getChildAt(captions.getChildCount() - 1);
        assertEquals("Календарь посадок", ((TextView) lastLink.getChildAt(lastLink.getChildCount() - 1)).getText().toString());
    }

    @Test
    public void backBeforeTheStartPageIsReadLeavesItAsItWas() {
        // These stored values are the ones that must survive the early back.
        store.setSetting("brand", Json.obj("page_type", 1L, "title", "Садоводы", "app_url", "https://garden.example.org/"));
        ContactsMainMenuActivity launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        shadowOf(launcher).clickMenuItem(R.id.mainMenuEditStartpage);
        // The lifecycle is driven by hand and back is pressed with no looper idle in between, so
        // the settings read cannot have filled the form yet.
        ActivityEditAdminStartpage screen = Robolectric.buildActivity(ActivityEditAdminStartpage.class,
                shadowOf(launcher).getNextStartedActivity()).create().start().postCreate(null).resume().get();
        screen.onBackPressed();
        await("the screen closed", screen::isFinishing);
        @SuppressWarnings("unchecked")
        Map<String, Object> brand = (Map<String, Object>) store.setting("brand");
        // Both values are unchanged, so back on an unread form must not save its empty fields.
        assertEquals("Садоводы", brand.get("title"));
        assertEquals("https://garden.example.org/", brand.get("app_url"));
    }

    @Test
    public void serverAnswersAreReadAsTheFormsExpect() {
        // parseResponse returns string values. error takes the error field over errors, an empty
        // errors list yields an empty error, and minitel comes from company. Text that is not JSON
        // gives an empty map.
        Map<String, String> created = CreateTalvovanCommunityActivity.parseResponse(
                "{\"error\":\"Empty title\",\"errors\":{\"title\":\"x\"},\"company\":{\"id\":5}}");
        assertEquals("the error wins over the errors", "Empty title", created.get("error"));
        assertEquals("Не задано название", CreateTalvovanCommunityActivity.localizeError(created.get("error")));
        assertEquals("an empty list is no error", "", CreateTalvovanCommunityActivity.parseResponse("{\"errors\":[],\"company\":{\"id\":5,\"minitel\":\"c5\"}}").get("error"));
        assertEquals("c5", CreateTalvovanCommunityActivity.parseResponse("{\"company\":{\"id\":5,\"minitel\":\"c5\"}}").get("minitel"));
        assertTrue("not JSON", CreateTalvovanCommunityActivity.parseResponse("<html>").isEmpty());

        // parseInviteResponse maps each address to "true" or "false" from its result, matching
        // TRUE regardless of case. It skips entries that are not objects and passes a top-level
        // error through under "error".
        Map<String, String> invited = InviteUsersToTalvovanCommunityActivity.InviteSendTask.parseInviteResponse(
                "{\"users\":{\"a@x.org\":{\"result\":\"TRUE\"},\"b@x.org\":{\"result\":\"no\"},\"c@x.org\":\"true\"}}");
        assertEquals("true", invited.get("a@x.org"));
        assertEquals("false", invited.get("b@x.org"));
        assertFalse("an entry that is not an object", invited.containsKey("c@x.org"));
        assertEquals("invalid community", InviteUsersToTalvovanCommunityActivity.InviteSendTask
                .parseInviteResponse("{\"error\":\"invalid community\"}").get("error"));
    }

    /**
     * The second child of an invite row is its status text.
     */
    private static String status(ListView list, int row) {
        return ((TextView) ((ViewGroup) list.getAdapter().getView(row, null, list)).getChildAt(1)).getText().toString();
    }

    private static EditText firstEdit(View view) {
        return (EditText) first(view, EditText.class);
    }

    private static View firstButton(View view) {
        return first(view, Button.class);
    }

    /**
     * Searches depth-first in child order. It returns the view itself when it matches, otherwise
     * the first match among its descendants, or null when there is none.
     */
    private static View first(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
