/*
 * Tests drive WebAppUrlActivity through the intent that open() builds: a title, a start URL and
 * the app's own URL prefixes. Each test then inspects the activity's OwnWebView through
 * Robolectric's shadow. Navigation, page finish and load errors are simulated by calling the
 * view's WebViewClient callbacks directly. The expected token is always
 * AuthSession.getSessionId(), the session ServerSessionTest opened against its server.
 */
package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import app.animation.AuthSession;
import app.element.ui.AppUrlWebController;
import ru.talvovan.app_288000054413.utils.OwnWebView;
import stub.ReportsApi;

/**
 * A web application's page (WebAppUrlActivity with AppUrlWebController in an OwnWebView) opened
 * through its intent: the start page with the user's token, pull-to-refresh, which links stay
 * inside, the page's sign-in request, and the error panel with log sending.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppUrlActivityTest extends ServerSessionTest {

    @Test
    public void pageOpensWithTheUsersTokenAndPullToRefreshReloadsIt() {
        // The start URL has no query, so the loaded URL must be exactly url + "?auth_token=" + id;
        // for example .../webapps/3 becomes .../webapps/3?auth_token=<id>.
        String url = server.url() + "/webapps/3";
        WebAppUrlActivity activity = open(url);
        OwnWebView web = activity.findViewById(R.id.webAppUrlWebView);
        assertEquals(url + "?auth_token=" + AuthSession.getSessionId(), shadowOf(web).getLastLoadedUrl());
        assertEquals("Новости", activity.actionBarTitleView.getText().toString());
        assertEquals(View.VISIBLE, web.getVisibility());
        // OPTION_BROWSER hands the page to an outside activity, and its data must be the bare URL,
        // so the token never leaves the app's own view.
        shadowOf(activity).clickMenuItem(AppUrlWebController.OPTION_BROWSER);
        assertEquals("the browser gets the page without the token", url, shadowOf(activity).getNextStartedActivity().getDataString());

        SwipeRefreshLayout swipe = activity.findViewById(R.id.webAppUrlSwipeRefreshLayout);
        // One pull must trigger exactly one reload and leave the spinner on. onPageFinished is
        // then called by hand, and only that turns the spinner off.
        pull(swipe);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertTrue(swipe.isRefreshing());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertFalse("the spinner stops when the page has come", swipe.isRefreshing());
    }

    @Test
    public void onlyTheAppsOwnLinksStayInside() {
        String url = server.url() + "/webapps/3";
        WebAppUrlActivity activity = open(url, "https://docs.example.org/app/");
        OwnWebView web = activity.findViewById(R.id.webAppUrlWebView);
        // Returning false from shouldOverrideUrlLoading keeps the load in the web view; true means
        // the activity took the link itself.
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertFalse("same site", client.shouldOverrideUrlLoading(web, server.url() + "/webapps/4"));
        assertFalse("an own address", client.shouldOverrideUrlLoading(web, "https://docs.example.org/app/help"));
        // Links kept inside start no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The three cases are another host, the same path on another host and port, and the own
        // host outside the app/ prefix. Each must go out as ACTION_VIEW with the exact link, so
        // own addresses match by prefix and not by host.
        for (String other : new String[]{"https://example.org/news", "http://127.0.0.1:1/webapps/3",
                "https://docs.example.org/other"}) {
            assertTrue(other, client.shouldOverrideUrlLoading(web, other));
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(other, browser.getDataString());
        }
    }

    @Test
    public void pageSignInRequestReloadsTheOriginWithTheToken() {
        String url = server.url() + "/webapps/3";
        WebAppUrlActivity activity = open(url);
        OwnWebView web = activity.findViewById(R.id.webAppUrlWebView);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A page request is a "talvovan:" URL whose rest is URL-encoded JSON with "action" and
        // "origin". "share" is consumed (true) but loads nothing, so the start page stays the last
        // URL.
        String notSignIn = "talvovan:" + Uri.encode("{\"action\":\"share\",\"origin\":\"" + server.url() + "/webapps/5\"}");
        assertTrue(client.shouldOverrideUrlLoading(web, notSignIn));
        idle();
        assertEquals(url + "?auth_token=" + AuthSession.getSessionId(), shadowOf(web).getLastLoadedUrl());

        // "auth" from an origin on the server's host reloads that origin with the token. The
        // trailing slash is dropped, so /webapps/4/ loads as /webapps/4?auth_token=<id>.
        String signIn = "talvovan:" + Uri.encode("{\"action\":\"auth\",\"origin\":\"" + server.url() + "/webapps/4/\"}");
        assertTrue(client.shouldOverrideUrlLoading(web, signIn));
        idle();
        assertEquals(server.url() + "/webapps/4?auth_token=" + AuthSession.getSessionId(), shadowOf(web).getLastLoadedUrl());

        // An "auth" origin on another host is consumed too, but nothing is loaded and no browser
        // starts. The last URL therefore stays the /webapps/4 one.
        String elsewhere = "talvovan:" + Uri.encode("{\"action\":\"auth\",\"origin\":\"https://example.org/login\"}");
        assertTrue(client.shouldOverrideUrlLoading(web, elsewhere));
        idle();
        assertEquals("another site gets no token", server.url() + "/webapps/4?auth_token=" + AuthSession.getSessionId(),
                shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedPageShowsTheErrorPanelSendsItsLogAndRetries() {
        String url = server.url() + "/webapps/3";
        WebAppUrlActivity activity = open(url);
        OwnWebView web = activity.findViewById(R.id.webAppUrlWebView);
        View error = activity.findViewById(R.id.webAppUrlWebErrorLayout);

        // The four-argument onReceivedError is called directly. It must swap the swipe layout for
        // the error panel and set its caption.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP,
                "net::ERR_NAME_NOT_RESOLVED", url);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webAppUrlSwipeRefreshLayout).getVisibility());
        assertEquals("Не удалось открыть страницу",
                ((TextView) activity.findViewById(R.id.webAppUrlWebErrorCaptionText)).getText().toString());
        // Option 10029 is offered only while the current error's log is unsent.
        assertTrue("the log can be sent", activity.isOptionVisible(10029));

        // The count is taken first, so the check needs exactly one new report whatever the store
        // already holds.
        int before = store.all(ReportsApi.REPORTS).size();
        activity.findViewById(R.id.webAppUrlWebBtnSendLog).performClick();
        // Sending is asynchronous, hence the await. The newest report's "info" must start with
        // "WebApp>" and carry both the error text and the failing URL.
        await("the report on the server", () -> store.all(ReportsApi.REPORTS).size() == before + 1);
        List<Map<String, Object>> reports = store.all(ReportsApi.REPORTS);
        String info = String.valueOf(reports.get(reports.size() - 1).get("info"));
        assertTrue(info, info.startsWith("WebApp>") && info.contains("ERR_NAME_NOT_RESOLVED") && info.contains(url));
        await("the result shown", () -> "Отправка журнала завершена".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse("a sent log is not offered again", activity.isOptionVisible(10029));

        // Retry hides the panel and reloads the web view exactly once.
        activity.findViewById(R.id.webAppUrlWebBtnRetry).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    private static WebAppUrlActivity open(String url) {
        // An empty own-URL list leaves no extra addresses inside besides the server's site.
        return open(url, "");
    }

    /** The page as a services or homepage link opens it. */
    private static WebAppUrlActivity open(String url, String ownUrls) {
        // The extras' keys are the ones the activity reads. The title extra is what the first test
        // finds in the action bar.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebAppUrlActivity.class)
                .putExtra("web_app_title_param", "Новости")
                .putExtra("web_app_start_url_param", url)
                .putExtra("web_app_own_urls_param", ownUrls);
        // setup() runs the lifecycle up to a resumed, visible activity. idle() then lets the first
        // load settle before the tests inspect it.
        WebAppUrlActivity activity = Robolectric.buildActivity(WebAppUrlActivity.class, intent).setup().get();
        idle();
        return activity;
    }

}
