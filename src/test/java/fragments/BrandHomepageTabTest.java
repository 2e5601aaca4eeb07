/*
 * Checks the main menu's brand homepage tab against the test server in a Robolectric run. Each
 * test sets or clears the "brand" setting in the server store, flags BrandManager for a refresh,
 * opens the launcher on the homepage tab, and then polls the main looper until the tab shows
 * either the server's links or the brand's application page in its web view. The before and after
 * hooks both drop the brand and wait until BrandManager has no state. Helpers build the launcher
 * intent, set an application-page brand and read a link's caption from its row.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


import app.animation.AuthSession;
import app.animation.BrandManager;
import app.animation.HttpConfigurer;
import ru.talvovan.app_288000054413.ApplicationSettingsActivity;
import ru.talvovan.app_288000054413.ContactsMainMenuActivity;
import ru.talvovan.app_288000054413.R;
import ru.talvovan.app_288000054413.ServerSessionTest;
import ru.talvovan.app_288000054413.WebAppUrlActivity;
import ru.talvovan.app_288000054413.utils.OwnWebView;
import stub.Json;
import stub.ReportsApi;
import stub.StubServer;

/**
 * The brand homepage tab of the main menu (BrandHomepageFragment): the links from the server
 * (HomepageLinksController) for the signed-in user, and the brand's application page
 * (AppUrlWebController) with pull-to-refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class BrandHomepageTabTest extends ServerSessionTest {

    @Before
    public void withoutBrand() {
        // Runs before each test too, so a test starts without a brand even if an earlier class or
        // test left one in the process.
        dropBrand();
    }

    /** The brand state is kept for the process: later tests start without a brand. */
    @After
    public void dropBrand() {
        store.setSetting("brand", null);
        // Clearing the setting alone leaves the manager's state as it was; the refresh flag makes
        // it ask the server again, and the await holds until that answer has cleared the state.
        BrandManager.setRefreshNeeded(true);
        await("no brand", () -> BrandManager.getState() == null);
    }

    @Test
    public void linksFromTheServerOpenTheirPages() {
        // openHomepageTab idles the looper for only 50 ms, so the links are awaited rather than
        // asserted at once.
        ContactsMainMenuActivity main = openHomepageTab();
        LinearLayout captions = main.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout);
        // Exactly two links are expected for this user, in the order checked below; while they
        // arrive the count may still be 0 or 1.
        await("the links", () -> captions.getChildCount() == 2);
        // Without a brand the links panel is shown and the application panel is gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragmentTalvovanHomepageLinksLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout).getVisibility());
        assertEquals("Новости", caption(captions, 0));
        assertEquals("Справочник", caption(captions, 1));

        // The second row's click starts WebAppUrlActivity; its title and start address are read
        // back from the started intent's extras.
        captions.getChildAt(1).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebAppUrlActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("Справочник", page.getStringExtra("web_app_title_param"));
        assertEquals(server.url() + "/webapps/5", page.getStringExtra("web_app_start_url_param"));
    }

    @Test
    public void appPageChosenInTheSettingsShowsTheLinksWhileTheSessionHasNoPage() {
        ContactsMainMenuActivity main = openHomepageTab();
        // The options menu is built on a plain MenuBuilder so the settings item can be selected
        // without a toolbar.
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.mainMenuSettings));
        // The settings screen is built from the intent the launcher started, as the system would
        // build it.
        ApplicationSettingsActivity settings = Robolectric.buildActivity(ApplicationSettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((Spinner) settings.findViewById(R.id.appSettingsHomePageSpinner)).setSelection(AuthSession.HOMEPAGE_APP);
        // Idling lets the spinner's selection reach its listener before the launcher is opened
        // again.
        idle();

        // The homepage setting now asks for the application page, yet the tab still shows the
        // links and hides the application panel.
        ContactsMainMenuActivity again = openHomepageTab();
        LinearLayout captions = again.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout);
        await("the links", () -> captions.getChildCount() == 2);
        assertEquals(View.GONE, again.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout).getVisibility());
    }

    @Test
    public void brandApplicationPageShowsAndPullToRefreshReloadsItAndTheServersBrand() {
        String appUrl = server.url() + "/webapps/4";
        // A brand with page_type 1 and this address; setBrand also flags the refresh, so the next
        // launcher fetches it.
        setBrand(appUrl);
        ContactsMainMenuActivity main = openHomepageTab();
        View appPanel = main.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout);
        await("the application page", () -> appPanel.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.fragmentTalvovanHomepageLinksLayout).getVisibility());
        OwnWebView web = main.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        // The address is loaded with the session id appended as a query, e.g.
        // <server>/webapps/4?auth_token=<session id>.
        assertEquals(appUrl + "?auth_token=" + AuthSession.getSessionId(), shadowOf(web).getLastLoadedUrl());

        String newUrl = server.url() + "/webapps/3";
        // The server's brand is changed before the pull, so the refresh can be seen fetching the
        // new address.
        store.setSetting("brand", Json.obj("page_type", 1, "title", "Бренд", "app_url", newUrl, "image_url", null));
        SwipeRefreshLayout swipe = main.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutSwipeRefreshLayout);
        // pull calls the registered refresh listener directly; its first visible effect is one
        // reload of the current page.
        pull(swipe);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // Robolectric loads no page, so the finish is reported to the web view client by hand;
        // that is what stops the spinner.
        shadowOf(web).getWebViewClient().onPageFinished(web, appUrl);
        assertFalse("the spinner stops when the page has come", swipe.isRefreshing());
        // The refresh also asks the server for its brand, and once that answer comes the web view
        // loads the new address with the same token.
        await("the brand changed on the server", () -> (newUrl + "?auth_token=" + AuthSession.getSessionId()).equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void brandLogoOnAnotherHostIsFetchedWithoutTheSession() {
        List<String> sessions = new CopyOnWriteArrayList<>();
        // The route records the session header as text, with String.valueOf turning an absent
        // header into "null", and answers 404.
        server.route("GET", "/elsewhere/logo.png", req -> {
            sessions.add(String.valueOf(req.header(HttpConfigurer.SESSION_HEADER)));
            return StubServer.Response.error(404, "no picture");
        });
        // Swapping the host name keeps the port and path, so the request reaches the same server
        // under another host.
        String logo = server.url().replace("127.0.0.1", "localhost") + "/elsewhere/logo.png";
        store.setSetting("brand", Json.obj("page_type", 0, "title", "Бренд", "app_url", "", "image_url", logo, "token", "brand-token"));
        BrandManager.setRefreshNeeded(true);
        openHomepageTab();
        await("the logo asked for", () -> !sessions.isEmpty());
        // The first logo request carried no session header.
        assertEquals("null", sessions.get(0));
    }

    @Test
    public void brandApplicationPageWithoutAddressFallsBackToTheLinks() {
        setBrand("");
        ContactsMainMenuActivity main = openHomepageTab();
        LinearLayout captions = main.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout);
        // The brand arrives first; settle then lets the tab react to its empty address before the
        // links are awaited.
        await("the brand", () -> BrandManager.getState() != null);
        settle();
        await("the links", () -> captions.getChildCount() == 2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragmentTalvovanHomepageLinksLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout).getVisibility());
        OwnWebView web = main.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        // A null last URL shows the web view never loaded anything.
        assertNull(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backStepsBackInTheApplicationPageBeforeClosingTheLauncher() {
        String appUrl = server.url() + "/webapps/4";
        setBrand(appUrl);
        ContactsMainMenuActivity main = openHomepageTab();
        OwnWebView web = main.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        await("the application page", () -> shadowOf(web).getLastLoadedUrl() != null);
        // the page was opened, then a link on it
        shadowOf(web).pushEntryToHistory(appUrl);
        shadowOf(web).pushEntryToHistory(server.url() + "/webapps/3");

        // The first back goes back in the web view and leaves the launcher open.
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(main.isFinishing());
        // With the history back at its first entry, the second back finishes the launcher.
        main.onBackPressed();
        assertTrue("nothing left to step back to", main.isFinishing());
    }

    @Test
    public void launcherMenuSendsTheApplicationPagesLog() {
        setBrand(server.url() + "/webapps/4");
        ContactsMainMenuActivity main = openHomepageTab();
        await("the application page", () -> shadowOf((OwnWebView) main.findViewById(
                R.id.fragmentTalvovanHomepageAppUrlLayoutWebView)).getLastLoadedUrl() != null);
        // A PopupMenu supplies a real Menu, so both create and prepare run on it before the
        // send-log item's visibility is checked.
        Menu menu = new PopupMenu(main, main.findViewById(R.id.mainMenuPager)).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_send_own_log).isVisible());

        // The report count before the click gives the new report's index.
        int before = store.all(ReportsApi.REPORTS).size();
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.action_send_own_log)));
        await("the report on the server", () -> store.all(ReportsApi.REPORTS).size() == before + 1);
        String info = String.valueOf(store.all(ReportsApi.REPORTS).get(before).get("info"));
        // The report's info begins with "STARTPAGE>" and names the page's /webapps/4 address.
        assertTrue(info, info.startsWith("STARTPAGE>") && info.contains("/webapps/4"));
    }

    /** The brand of this build: its homepage is an application page at appUrl. */
    private static void setBrand(String appUrl) {
        store.setSetting("brand", Json.obj("page_type", 1, "title", "Бренд", "app_url", appUrl,
                "image_url", null, "token", "brand-token"));
        // Without the flag BrandManager keeps the brand it already holds.
        BrandManager.setRefreshNeeded(true);
    }

    private static ContactsMainMenuActivity openHomepageTab() {
        // The start_tab_activity extra makes the launcher open on the brand homepage tab.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
                .putExtra("start_tab_activity", BrandHomepageFragment.getTabId());
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup().get();
        // Only 50 ms are idled, so server answers may still be pending when the activity is
        // returned.
        idle();
        return main;
    }

    private static String caption(LinearLayout captions, int index) {
        LinearLayout row = (LinearLayout) captions.getChildAt(index);
        // The caption is the row's last child, whatever views come before it.
        return ((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString();
    }

}
