package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.animation.AuthSession;
import stub.StubServer;

/**
 * The start: the launcher comes up under ApplicationCustom against the server stand-in, shows its tabs, and is drawn
 * into a PNG. The README's start command runs this class with -Dtalvovan.shot=FILE.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStartTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("talvovan.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private final List<ActivityController<ContactsMainMenuActivity>> launched = new ArrayList<>();

    /** Started activities count for the whole process: each test closes its own. */
    @After
    public void closeActivities() {
        for (ActivityController<ContactsMainMenuActivity> controller : launched) {
            controller.pause().stop().destroy();
        }
    }

    private ContactsMainMenuActivity launch(Intent intent) {
        ActivityController<ContactsMainMenuActivity> controller = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    /** Runs the main looper until the session that ApplicationCustom asked the server for has come. */
    static void awaitSession() throws InterruptedException {
        for (int i = 0; i < 100 && !AuthSession.isActive(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("the session came from the server", AuthSession.isActive());
    }

    @Test
    public void launcherShowsTheHomeTabs() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationCustom);
        awaitSession();
        ContactsMainMenuActivity activity = launch(null);
        ShadowLooper.idleMainLooper();
        assertSame(ApplicationCustom.getAppContext(), activity.getApplicationContext());

        TabLayout tabs = activity.findViewById(R.id.mainMenuTabs);
        assertEquals(activity.getTabIds().size(), tabs.getTabCount());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            assertNotNull(tabs.getTabAt(i).getText());
        }
        assertEquals("main:contacts", activity.getTabIds().get(0));

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("talvovan.shot", "target/main-menu.png"));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Main menu drawn to " + out.getAbsolutePath());
    }

    @Test
    public void startTabExtraOpensThatTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
                .putExtra("start_tab_activity", "main:services");
        ContactsMainMenuActivity activity = launch(intent);
        ViewPager2 pager = activity.findViewById(R.id.mainMenuPager);
        assertEquals(activity.getTabIds().indexOf("main:services"), pager.getCurrentItem());
        assertEquals("main:contacts", ContactsMainMenuActivity.resolveStartTab("unknown"));
    }

    @Test
    public void foregroundFollowsStartedActivities() {
        ActivityController<ContactsMainMenuActivity> controller = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
        assertTrue(ApplicationCustom.isInForeground());
        controller.pause().stop();
        assertFalse(ApplicationCustom.isInForeground());
        controller.start().resume();
        assertTrue(ApplicationCustom.isInForeground());
        launched.add(controller);
    }
}
