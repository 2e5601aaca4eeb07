package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.animation.AuthSession;
import app.talvovan.homepage.InfoFragment;
import app.talvovan.homepage.MarksScreen;
import model.ContactsCache;
import stub.Json;
import stub.StubServer;
import stub.Store;

/**
 * The contacts tests' ground: the server stand-in (one per test class, as the app's server for the whole class)
 * holding three users and an entity; before each test the device user's contacts there are "Коллеги" [Lebedev] and
 * "Друзья" [Orlova], the app has its session and has read that contact list into its local base.

 * Activities a test starts are destroyed after it, and its dialogs and menus closed (MarksScreen.closeWindows).
 */
public abstract class ContactsTestBase {
    protected static StubServer server;
    protected static int me, lebedev, orlova, zaitsev, club;
    protected int colleagues, friends;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("talvovan.server", server.url());
        Store store = server.store();
        me = (int) Store.asLong(store.setting("device_user_id"), 0);
        lebedev = (int) store.insert("users", Json.obj("name", "Игорь", "surname", "Лебедев", "type", 2, "company", "Ромашка"));
        orlova = (int) store.insert("users", Json.obj("name", "Вера", "surname", "Орлова", "type", 2, "company", "Лютик"));
        zaitsev = (int) store.insert("users", Json.obj("name", "Тимур", "surname", "Зайцев", "type", 2));
        club = (int) store.insert("entities", Json.obj("name", "Клуб садоводов", "type", 5, "description", "Сообщество"));
        store.insert("entity_members", Json.obj("entity_id", club, "user_id", zaitsev));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void seedContacts() throws Exception {
        Store store = server.store();
        store.delete("contact_groups", r -> true);
        store.delete("contact_members", r -> true);
        store.delete("entity_members", r -> Store.asLong(r.get("user_id"), 0) == me);
        store.delete("entity_subscriptions", r -> true);
        colleagues = group("Коллеги", 0, lebedev);
        friends = group("Друзья", 1, orlova);

        // The application of this test asked the server for a session at its start.
        waitUntil("the session came from this server", () -> {
            String id = AuthSession.getSessionId();
            return id != null && !store.find("sessions", r -> id.equals(r.get("session_id"))).isEmpty();
        });
        // The app reads the list from the server once a launch; the tests of one JVM share that launch.
        ContactsCache.load();
        waitUntil("the contact list came into the local base", () -> ContactsCache.group(friends) != null);
    }

    @After
    public void destroyActivities() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        MarksScreen.closeWindows();
        forgetFileProviderPaths();
    }

    /** FileProvider keeps the paths of the first app data folder it saw; each test has a folder of its own */
    static void forgetFileProviderPaths() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static int group(String name, int position, int... users) {
        int id = (int) server.store().insert("contact_groups", Json.obj("owner", me, "name", name, "type", 0,
                "position", position, "parent_id", 0));
        for (int user : users) {
            server.store().insert("contact_members", Json.obj("group_id", id, "user_id", user));
        }
        return id;
    }

    /** Starts an activity as the system would, through its intent (null: a plain one) */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Runs the main looper while background requests finish, until the condition holds */
    protected static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    protected static Dialog latestDialog() {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** The lines a user page's info tab shows, once it is shown */
    protected static List<String> infoLines(OtherUserActivity page) throws InterruptedException {
        InfoFragment[] info = new InfoFragment[1];
        waitUntil("the info tab is shown", () -> (info[0] = (InfoFragment) page.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof InfoFragment && f.getView() != null).findFirst().orElse(null)) != null);
        ViewGroup lines = (ViewGroup) ((ViewGroup) info[0].getView()).getChildAt(0);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < lines.getChildCount(); i++) shown.add(((TextView) lines.getChildAt(i)).getText().toString());
        return shown;
    }

    /** Taps the item with this caption in the context menu shown last */
    protected static void clickMenuItem(String caption) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("a menu is open", popup != null && popup.isShowing());
        ViewGroup items = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            if (item instanceof ViewGroup && ((ViewGroup) item).getChildCount() > 1
                    && caption.equals(((TextView) ((ViewGroup) item).getChildAt(1)).getText().toString())) {
                item.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + caption);
    }
}
