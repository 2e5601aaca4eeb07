/*
 * Tests of the WebDAV screens run against the server's WebdavApi file table and sign in as
 * "webdav"/"webdav". Before each test the table is reset to two files, /org/Устав.txt and
 * /org/Отчеты/q1.txt. Screens are reached from the launcher's options menu, or built with
 * WebDavSettings.getStartExtras(). WebdavAccount.setCredentials stores the login in advance so no
 * dialog appears. Listings load asynchronously, so the helpers read the adapter's items as
 * strings, open rows by clicking them, and poll with waitUntil until the expected names appear.
 * Further tests cover a user page's files tab, the credentials dialog, the public-files flag and
 * element links.
 */
package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.animation.IniStorage;
import app.animation.LinkMovementFactory;
import app.animation.WebdavAccount;
import app.animation.WebdavCredentialsDialog;
import app.element.ui.OtherUserPublicFilesPresenter;
import app.talvovan.homepage.OtherUserPublicFilesFragment;
import config.FeatureFlags;
import model.ElementFactory;
import stub.Json;
import stub.WebdavApi;

/**
 * WebDAV files (area 13) and the public files of a user's page (area 7) against the stand-in's store, which asks
 * for the credentials "webdav"/"webdav".
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavFilesTest extends ContactsTestBase {

    @Before
    public void seedFiles() {
        // Every row is deleted first, so each test starts with exactly two files. No folder rows
        // are inserted, yet the screens list "org/" and "Отчеты/" as folders taken from these
        // paths.
        server.store().delete(WebdavApi.FILES, r -> true);
        file("/org/Устав.txt", "устав");
        file("/org/Отчеты/q1.txt", "первый квартал");
    }

    private static void file(String path, String text) {
        // Paths are absolute from the root, and content is stored as UTF-8 bytes with "folder"
        // false.
        server.store().insert(WebdavApi.FILES, Json.obj("path", path, "folder", false,
                "data", text.getBytes(StandardCharsets.UTF_8)));
    }

    private static boolean stored(String path) {
        // True when any row's path equals this one exactly.
        return !server.store().find(WebdavApi.FILES, r -> path.equals(r.get("path"))).isEmpty();
    }

    private WebDavPublicFilesActivity openFromLauncher() {
        // The launcher's options menu is built by hand in a MenuBuilder. Selecting the WebDAV item
        // must start WebDavPublicFilesActivity, and that very intent is then launched.
        ContactsMainMenuActivity launcher = launch(ContactsMainMenuActivity.class, null);
        MenuBuilder menu = new MenuBuilder(launcher);
        launcher.onCreateOptionsMenu(menu);
        launcher.onOptionsItemSelected(menu.findItem(R.id.action_webdav_public_files));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WebDavPublicFilesActivity.class.getName(), intent.getComponent().getClassName());
        return launch(WebDavPublicFilesActivity.class, intent);
    }

    /** Fills the credentials dialog shown last and presses OK */
    private static void signIn(String login, String password) {
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.webdavEnterCredentialsLoginText)).setText(login);
        ((EditText) dialog.findViewById(R.id.webdavEnterCredentialsPasswordText)).setText(password);
        dialog.findViewById(R.id.webdavEnterCredentialsBtnOk).performClick();
        // Idling the main looper lets the OK click's posted work run before the caller checks
        // anything.
        ShadowLooper.idleMainLooper();
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.webdavPublicFilesListView);
    }

    /**
     * Each row is the String.valueOf of its adapter item, so folders read with a trailing slash,
     * for example "org/".
     */
    private static List<String> names(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(String.valueOf(adapter.getItem(i)));
        }
        return names;
    }

    private static void waitForList(ListView list, String... expected) throws InterruptedException {
        // The match is exact and ordered: the whole listing must equal the expected names, in that
        // order.
        waitUntil("the folder lists " + List.of(expected), () -> names(list).equals(List.of(expected)));
    }

    private static void open(ListView list, String name) {
        // The index is passed as both position and id. A missing name fails the assert before any
        // click happens.
        int row = names(list).indexOf(name);
        assertTrue(name + " is listed", row >= 0);
        list.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
    }

    /** Launcher menu → server folders: credentials on the 401, subfolders, up, and Back through the history */
    @Test
    public void launcherBrowsesServerFoldersOnceCredentialsAreGiven() throws Exception {
        WebDavPublicFilesActivity screen = openFromLauncher();
        // No credentials are stored yet, so the server's first refusal must bring up the dialog.
        waitUntil("the server asks for credentials", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        signIn("webdav", "webdav");
        ListView list = list(screen);
        waitForList(list, "org/");
        open(list, "org/");
        waitForList(list, "Отчеты/", "Устав.txt");
        open(list, "Отчеты/");
        waitForList(list, "q1.txt");

        // "Up" counts as a navigation. The history is root → org → Отчеты → org (by up), so the
        // first Back returns to Отчеты (q1.txt). Two more Backs reach the root, and a fourth Back
        // finishes the screen.
        screen.findViewById(R.id.webdavPublicFilesListViewUpFolderLayout).performClick();
        waitForList(list, "Отчеты/", "Устав.txt");
        screen.onBackPressed();
        waitForList(list, "q1.txt");
        screen.onBackPressed();
        screen.onBackPressed();
        waitForList(list, "org/");
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /** Menu of the folder shown: the item with this id of the popup its menu button opens */
    private static void folderMenu(Activity screen, int itemId) {
        screen.findViewById(R.id.webdavPublicFilesMenuBtn).performClick();
        // The popup is taken as the latest one shown. Its item must be visible, and the click
        // listener is called directly.
        ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        MenuItem item = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(itemId);
        assertTrue(item.isVisible());
        popup.getOnMenuItemClickListener().onMenuItemClick(item);
        ShadowLooper.idleMainLooper();
    }

    private WebDavPublicFilesActivity openOrg() throws Exception {
        // Credentials are stored before launch, so the listing opens without the dialog.
        WebdavAccount.setCredentials("webdav", "webdav");
        WebDavPublicFilesActivity screen = openFromLauncher();
        waitForList(list(screen), "org/");
        open(list(screen), "org/");
        waitForList(list(screen), "Отчеты/", "Устав.txt");
        return screen;
    }

    /** The folder shown and its history live through a recreation of the screen (its saved state) */
    @Test
    public void recreatedScreenKeepsTheFolderAndItsHistory() throws Exception {
        // The screen is built straight from the start extras, so the controller can later recreate
        // it.
        WebdavAccount.setCredentials("webdav", "webdav");
        ActivityController<WebDavPublicFilesActivity> controller =
                Robolectric.buildActivity(WebDavPublicFilesActivity.class,
                        new Intent().putExtras(WebDavSettings.getStartExtras())).setup();
        waitForList(list(controller.get()), "org/");
        open(list(controller.get()), "org/");
        waitForList(list(controller.get()), "Отчеты/", "Устав.txt");
        open(list(controller.get()), "Отчеты/");
        waitForList(list(controller.get()), "q1.txt");
        // recreate() builds a new instance. It must still show Отчеты, and Back must lead to org,
        // so both the folder and its history come back from saved state.
        WebDavPublicFilesActivity again = controller.recreate().get();
        assertFalse(again.isFinishing());
        waitForList(list(again), "q1.txt");
        again.onBackPressed();
        waitForList(list(again), "Отчеты/", "Устав.txt");
        controller.pause().stop().destroy();
    }

    /** Move a file into a folder that holds that name: the clash dialog's "change name" keeps both */
    @Test
    public void fileMovedIntoAFolderWithThatNameTakesAFreeName() throws Exception {
        // The target folder gets its own Устав.txt so the move clashes.
        file("/org/Отчеты/Устав.txt", "старый устав");
        WebDavPublicFilesActivity screen = openOrg();
        ListView list = list(screen);
        // In org, row 0 is "Отчеты/" and row 1 is "Устав.txt". The long click opens the file's
        // action dialog, whose item 1 picks it up for the move.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        open(list, "Отчеты/");
        waitForList(list, "q1.txt", "Устав.txt");
        screen.findViewById(R.id.webdavPublicFilesCopyMovePasteText).performClick();
        // "Change name" keeps both files by adding " (2)" before the extension. The source is gone
        // from /org afterwards, so this was a move and not a copy.
        latestDialog().findViewById(R.id.copyMoveConfirmationChangeNameLayout).performClick();
        waitForList(list, "q1.txt", "Устав (2).txt", "Устав.txt");
        assertFalse(stored("/org/Устав.txt"));
    }

    /** A file picked through the folder menu's "upload" is put into the folder shown and listed there */
    @Test
    public void pickedFileIsUploadedIntoTheFolderShown() throws Exception {
        WebDavPublicFilesActivity screen = openOrg();
        folderMenu(screen, R.id.action_webdav_upload_file);
        // Upload asks for a file with ACTION_GET_CONTENT for a result. The result is faked with a
        // file URI in the cache dir, and the file's name becomes the uploaded name.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(screen.getCacheDir(), "план.txt");
        Files.write(picked.toPath(), "план".getBytes(StandardCharsets.UTF_8));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitForList(list(screen), "Отчеты/", "Устав.txt", "план.txt");
    }

    /** An opened file is downloaded onto the device; "all downloads" lists it and deletes all */
    @Test
    public void openedFileIsListedAmongDownloadsUntilAllAreDeleted() throws Exception {
        WebDavPublicFilesActivity screen = openOrg();
        open(list(screen), "Устав.txt");
        // Opening a file first downloads it and then starts ACTION_VIEW. peek leaves the intent
        // queued, so it can be checked again below.
        waitUntil("the file is opened from the device", () -> {
            Intent view = shadowOf(screen).peekNextStartedActivity();
            return view != null && Intent.ACTION_VIEW.equals(view.getAction());
        });
        assertEquals("the viewer reads it through the app's provider", "content",
                shadowOf(screen).peekNextStartedActivity().getData().getScheme());
        folderMenu(screen, R.id.action_webdav_show_all_downloads);
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Other started activities, such as the viewer, are skipped until the downloads screen's
        // intent. Intents without a component compare as null.
        while (!WebDavDownloadedFilesActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
            next = shadowOf(screen).getNextStartedActivity();
        }
        WebDavDownloadedFilesActivity downloads = launch(WebDavDownloadedFilesActivity.class, next);
        ListView files = downloads.findViewById(R.id.webdavDownloadedFilesListView);
        // The download list holds exactly the opened file. A click opens it through a content URI,
        // and "delete all" empties the list.
        assertEquals(List.of("Устав.txt"), names(files));
        files.performItemClick(null, 0, 0);
        assertEquals("content", shadowOf(downloads).getNextStartedActivity().getData().getScheme());
        downloads.findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout).performClick();
        assertEquals(List.of(), names(files));
    }

    /** A user's page, files tab: the folder shared with him (users/<smaller>c/<larger>/) lists what is there */
    @Test
    public void userPageFilesTabListsTheFolderSharedWithHim() throws Exception {
        WebdavAccount.setCredentials("webdav", "webdav");
        // The shared folder is named from both ids, smaller first. For me = 5 and lebedev = 9 it
        // is /users/5c/9/, the same folder from either side.
        file("/users/" + Math.min(me, lebedev) + "c/" + Math.max(me, lebedev) + "/смета.txt", "смета");
        ContactsMainMenuActivity launcher = launch(ContactsMainMenuActivity.class, null);
        BaseActivity.openFiles(launcher, ElementFactory.find(lebedev, 2), 2, null, null);
        // The page is launched from the intent that openFiles started on the launcher.
        OtherUserActivity page = launch(OtherUserActivity.class, shadowOf(launcher).getNextStartedActivity());
        waitForList(list(page), "смета.txt");
    }

    /** Credentials dialog on the WebDAV screen: empty fields are refused with a toast; each closing gives one result */
    @Test
    public void credentialsDialogRefusesEmptyFieldsAndReportsOneResultPerClosing() throws Exception {
        // Each dialog result is recorded as "result:login:password", so the list shows how many
        // results came and in what order.
        final List<String> results = new ArrayList<>();
        WebdavAccount.setCredentials("webdav", "webdav");
        WebDavPublicFilesActivity screen = openFromLauncher();
        WebdavCredentialsDialog.CredentialsListener caller =
                (result, login, password) -> results.add(result + ":" + login + ":" + password);
        WebdavCredentialsDialog.show2(screen, caller);
        // An empty login or an empty password only shows a toast; the dialog stays open and
        // reports nothing.
        signIn("", "x");
        assertEquals("Логин не может быть пустым", ShadowToast.getTextOfLatestToast());
        signIn("webdav", "");
        assertEquals("Пароль не может быть пустым", ShadowToast.getTextOfLatestToast());
        assertTrue(latestDialog().isShowing());
        // Cancel reports 1 with null login and password. The later OK reports 0 with the entered
        // values, one entry per closing.
        latestDialog().findViewById(R.id.webdavEnterCredentialsBtnCancel).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("1:null:null"), results);
        assertFalse(latestDialog().isShowing());

        WebdavCredentialsDialog.show2(screen, caller);
        signIn("webdav", "webdav");
        assertEquals(List.of("1:null:null", "0:webdav:webdav"), results);
    }

    /** The screen closes without a start URL (no setting index) and when public files are off */
    @Test
    public void publicFilesScreenClosesWithoutSettingIndexOrWhenTheFeatureIsOff() throws Exception {
        // Without an intent the screen finishes at once; with the start extras it stays open.
        assertTrue(launch(WebDavPublicFilesActivity.class, null).isFinishing());
        assertFalse(launch(WebDavPublicFilesActivity.class, new Intent().putExtras(WebDavSettings.getStartExtras())).isFinishing());
        flags(false);
        try {
            assertTrue(launch(WebDavPublicFilesActivity.class, new Intent().putExtras(WebDavSettings.getStartExtras())).isFinishing());
        } finally {
            // The flag is set back in finally so that later tests see public files enabled even
            // when the assertion fails.
            flags(true);
        }
    }

    private static void flags(boolean publicFiles) throws InterruptedException {
        // The setting changes on the server first. The wait then lasts until FeatureFlags,
        // refetched here, reports the new value.
        server.store().setSetting("public_files_enabled", publicFiles);
        FeatureFlags.fetch(RuntimeEnvironment.getApplication(), "test");
        waitUntil("the flags came", () -> FeatureFlags.isPublicFilesEnabled() == publicFiles);
    }

    /** A link to an element in a web page opens the element's page through the server's lookup; unknown: a toast */
    @Test
    public void elementLinkOpensTheElementPageOrTellsItIsUnknown() throws Exception {
        ContactsMainMenuActivity launcher = launch(ContactsMainMenuActivity.class, null);
        // A link on another host is not treated as an element link: the call returns false and
        // starts nothing.
        assertFalse(LinkMovementFactory.openElementLink(launcher, "http://example.org/id/" + lebedev));
        assertTrue(LinkMovementFactory.openElementLink(launcher, server.url() + "/id/" + lebedev));
        waitUntil("the element's page opens", () -> {
            Intent next = shadowOf(launcher).peekNextStartedActivity();
            return next != null && OtherUserActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The element's page gets the element as the extra "bundle_param_element", here "2:" +
        // lebedev.
        assertEquals("2:" + lebedev, shadowOf(launcher).getNextStartedActivity().getStringExtra("bundle_param_element"));
        // An id the server cannot look up starts no page; only a toast says so.
        LinkMovementFactory.openElementLink(launcher, server.url() + "/id/никто");
        waitUntil("the lookup failure is told", () -> "Не удалось определить элемент".equals(ShadowToast.getTextOfLatestToast()));
    }
}
