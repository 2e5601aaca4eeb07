package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.animation.AuthSession;
import app.animation.BrandManager;
import ru.talvovan.app_288000054413.ContactsMainMenuActivity;
import ru.talvovan.app_288000054413.R;
import ru.talvovan.app_288000054413.WebAppUrlActivity;
import ru.talvovan.app_288000054413.utils.OwnWebView;
import stub.CoreApi;
import stub.Json;
import stub.Store;
import stub.StubServer;

/**
 * The brand homepage tab of the main menu (BrandHomepageFragment): the links from the server
 * (HomepageLinksController) for the signed-in user, and the brand's application page
 * (AppUrlWebController) with pull-to-refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class BrandHomepageTabTest {
    private static StubServer server;
    private static Store store;
    /** Each test's start asks the server for a new session; this is when the last test ended. */
    private static long lastTestEnd = 0;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
        store = server.store();
        System.setProperty("talvovan.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void sessionWithoutBrand() {
        await("this test's session", () -> {
            List<Map<String, Object>> sessions = store.all(CoreApi.SESSIONS);
            Map<String, Object> newest = sessions.isEmpty() ? null : sessions.get(sessions.size() - 1);
            return newest != null && Store.asLong(newest.get("created"), 0) >= lastTestEnd
                    && newest.get("session_id").equals(AuthSession.getSessionId());
        });
        dropBrand();
    }

    @After
    public void testEnded() {
        lastTestEnd = System.currentTimeMillis();
    }

    /** The brand state is kept for the process: later tests start without a brand. */
    @After
    public void dropBrand() {
        store.setSetting("brand", null);
        BrandManager.setRefreshNeeded(true);
        await("no brand", () -> BrandManager.getState() == null);
    }

    @Test
    public void linksFromTheServerOpenTheirPages() {
        ContactsMainMenuActivity main = openHomepageTab();
        LinearLayout captions = main.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout);
        await("the links", () -> captions.getChildCount() == 2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragmentTalvovanHomepageLinksLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout).getVisibility());
        assertEquals("Новости", caption(captions, 0));
        assertEquals("Справочник", caption(captions, 1));

        captions.getChildAt(1).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebAppUrlActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("Справочник", page.getStringExtra("web_app_title_param"));
        assertEquals(server.url() + "/webapps/5", page.getStringExtra("web_app_start_url_param"));
    }

    @Test
    public void brandApplicationPageShowsAndPullToRefreshReloadsIt() {
        String appUrl = server.url() + "/webapps/4";
        setBrand(appUrl);
        ContactsMainMenuActivity main = openHomepageTab();
        View appPanel = main.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout);
        await("the application page", () -> appPanel.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.fragmentTalvovanHomepageLinksLayout).getVisibility());
        OwnWebView web = main.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        assertEquals(appUrl + "?auth_token=" + AuthSession.getSessionId(), shadowOf(web).getLastLoadedUrl());

        SwipeRefreshLayout swipe = main.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutSwipeRefreshLayout);
        pull(swipe);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        shadowOf(web).getWebViewClient().onPageFinished(web, appUrl);
        assertFalse("the spinner stops when the page has come", swipe.isRefreshing());
    }

    @Test
    public void brandApplicationPageWithoutAddressFallsBackToTheLinks() {
        setBrand("");
        ContactsMainMenuActivity main = openHomepageTab();
        LinearLayout captions = main.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout);
        await("the brand", () -> BrandManager.getState() != null);
        settle();
        await("the links", () -> captions.getChildCount() == 2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragmentTalvovanHomepageLinksLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout).getVisibility());
        OwnWebView web = main.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        assertNull(shadowOf(web).getLastLoadedUrl());
    }

    /** The brand of this build: its homepage is an application page at appUrl. */
    private static void setBrand(String appUrl) {
        store.setSetting("brand", Json.obj("page_type", 1, "title", "Бренд", "app_url", appUrl,
                "image_url", null, "token", "brand-token"));
        BrandManager.setRefreshNeeded(true);
    }

    private static ContactsMainMenuActivity openHomepageTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
                .putExtra("start_tab_activity", BrandHomepageFragment.getTabId());
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup().get();
        idle();
        return main;
    }

    private static String caption(LinearLayout captions, int index) {
        LinearLayout row = (LinearLayout) captions.getChildAt(index);
        return ((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString();
    }

    /**
     * The pull-to-refresh gesture's outcome: the layout shows its spinner and calls the listener
     * the page registered. (The layout calls it at the end of the spinner's view animation, which
     * Robolectric does not run, so the listener is taken from the layout.)
     */
    private static void pull(SwipeRefreshLayout swipe) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets the brand's answer reach the tab (its event is sent right after the state is set). */
    private static void settle() {
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    private static void await(String what, BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue("waited for " + what, condition.getAsBoolean());
    }
}
