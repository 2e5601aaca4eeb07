package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.animation.AuthSession;
import app.talvovan.homepage.MarksScreen;
import stub.CoreApi;
import stub.Store;
import stub.StubServer;

/**
 * Ground of the services, web page and brand homepage tests: the server stand-in (one per test class, as the app's
 * server), and each test starting once the session its own app start asked for has come.
 */
public abstract class ServerSessionTest {
    protected static StubServer server;
    protected static Store store;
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
    public void thisTestsSession() {
        await("this test's session", () -> {
            List<Map<String, Object>> sessions = store.all(CoreApi.SESSIONS);
            Map<String, Object> newest = sessions.isEmpty() ? null : sessions.get(sessions.size() - 1);
            return newest != null && Store.asLong(newest.get("created"), 0) >= lastTestEnd
                    && newest.get("session_id").equals(AuthSession.getSessionId());
        });
    }

    @After
    public void testEnded() {
        MarksScreen.closeWindows();
        ContactsTestBase.forgetFileProviderPaths();
        lastTestEnd = System.currentTimeMillis();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets background requests answer and the main looper handle what they sent. */
    protected static void settle() {
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    protected static void await(String what, BooleanSupplier condition) {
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

    /**
     * The pull-to-refresh gesture's outcome: the layout shows its spinner and calls the listener
     * the page registered. (The layout calls it at the end of the spinner's view animation, which
     * Robolectric does not run, so the listener is taken from the layout.)
     */
    protected static void pull(SwipeRefreshLayout swipe) {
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
}
