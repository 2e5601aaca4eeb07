/*
 * Boots ContactsMainMenuActivity under Robolectric in four scenarios: a plain launch whose tab
 * titles and contact groups are checked and whose screen is saved as a PNG, a launch whose extra
 * selects a start tab, ApplicationCustom's foreground flag followed through lifecycle steps, and a
 * confirm dialog whose listener overrides nothing. Each scenario starts its own activity, mostly
 * through launch from ContactsTestBase, and drawing to a bitmap depends on the NATIVE graphics
 * mode set on the class.
 */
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
import android.widget.ExpandableListView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ru.talvovan.app_288000054413.utils.DialogConfig;

/**
 * The start: the launcher comes up under ApplicationCustom against the server stand-in, shows its tabs with the
 * contacts the server holds, and is drawn into a PNG. The README's start command runs the first test with
 * -Dtalvovan.shot=FILE.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStartTest extends ContactsTestBase {

    @Test
    public void launcherShowsTheHomeTabs() throws Exception {
        // The application class is checked first, so a wrong runner or manifest setup fails here
        // rather than later as a confusing view lookup error.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationCustom);
        ContactsMainMenuActivity activity = launch(ContactsMainMenuActivity.class, null);
        assertSame(ApplicationCustom.getAppContext(), activity.getApplicationContext());

        TabLayout tabs = activity.findViewById(R.id.mainMenuTabs);
        // Every tab must have a title, not only the first, because the assertions below call
        // toString on tab text.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            assertNotNull(tabs.getTabAt(i).getText());
        }
        assertEquals("Контакты", tabs.getTabAt(0).getText().toString());
        ExpandableListView contacts = activity.findViewById(R.id.contactsListView);
        assertEquals(2, contacts.getExpandableListAdapter().getGroupCount());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size; createBitmap throws on a zero width or
        // height, so the launch must already have laid the window out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Without the talvovan.shot property the image goes to target/main-menu.png, relative to
        // the working directory; no parent directory is created here, so it must already exist.
        File out = new File(System.getProperty("talvovan.shot", "target/main-menu.png"));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Main menu drawn to " + out.getAbsolutePath());
    }

    @Test
    public void startTabExtraOpensThatTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
                .putExtra("start_tab_activity", "main:services");
        ContactsMainMenuActivity activity = launch(ContactsMainMenuActivity.class, intent);
        ViewPager2 pager = activity.findViewById(R.id.mainMenuPager);
        TabLayout tabs = activity.findViewById(R.id.mainMenuTabs);
        assertEquals("Сервисы", tabs.getTabAt(pager.getCurrentItem()).getText().toString());
        // An unrecognised key resolves to main:contacts, so a bad extra falls back to the contacts
        // tab.
        assertEquals("main:contacts", ContactsMainMenuActivity.resolveStartTab("unknown"));
    }

    @Test
    public void foregroundFollowsStartedActivities() {
        ActivityController<ContactsMainMenuActivity> controller = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
        // setup runs create, start and resume, after which the app must report foreground;
        // stopping must clear the flag and starting again must restore it.
        assertTrue(ApplicationCustom.isInForeground());
        controller.pause().stop();
        assertFalse(ApplicationCustom.isInForeground());
        controller.start().resume();
        assertTrue(ApplicationCustom.isInForeground());
        controller.pause().stop().destroy();
    }

    @Test
    public void dialogListenerThatHandlesNoResultMethodIsLeftAlone() {
        ContactsMainMenuActivity activity = launch(ContactsMainMenuActivity.class, null);
        // The 2 in the config is also the view id clicked below, since
        // latestDialog().findViewById(2) finds that button.
        DialogActivity.showDialog(activity, new DialogConfig("Контакты", "Удалить?", 2, -1),
                new DialogConfig.ConfirmListener() {
                }, false);
        // The anonymous ConfirmListener overrides none of its methods, so the click must still be
        // handled by the default behaviour and close the dialog without failing.
        latestDialog().findViewById(2).performClick();
        assertFalse(latestDialog().isShowing());
    }
}
