package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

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
        server.store().delete(WebdavApi.FILES, r -> true);
        file("/org/Устав.txt", "устав");
        file("/org/Отчеты/q1.txt", "первый квартал");
    }

    private static void file(String path, String text) {
        server.store().insert(WebdavApi.FILES, Json.obj("path", path, "folder", false,
                "data", text.getBytes(StandardCharsets.UTF_8)));
    }

    private static boolean stored(String path) {
        return !server.store().find(WebdavApi.FILES, r -> path.equals(r.get("path"))).isEmpty();
    }

    private WebDavPublicFilesActivity openFromLauncher() {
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
        ShadowLooper.idleMainLooper();
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.webdavPublicFilesListView);
    }

    private static List<String> names(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(String.valueOf(adapter.getItem(i)));
        }
        return names;
    }

    private static void waitForList(ListView list, String... expected) throws InterruptedException {
        waitUntil("the folder lists " + List.of(expected), () -> names(list).equals(List.of(expected)));
    }

    private static void open(ListView list, String name) {
        int row = names(list).indexOf(name);
        assertTrue(name + " is listed", row >= 0);
        list.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
    }

    /** Launcher menu → server folders: credentials on the 401, subfolders, up, and Back through the history */
    @Test
    public void launcherBrowsesServerFoldersOnceCredentialsAreGiven() throws Exception {
        WebDavPublicFilesActivity screen = openFromLauncher();
        waitUntil("the server asks for credentials", () -> latestDialog().isShowing());
        signIn("webdav", "webdav");
        ListView list = list(screen);
        waitForList(list, "org/");
        open(list, "org/");
        waitForList(list, "Отчеты/", "Устав.txt");
        open(list, "Отчеты/");
        waitForList(list, "q1.txt");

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
}
