/*
 * A JUnit base for the marks tests. It starts one StubServer per class and publishes its URL as
 * the talvovan.server system property. Before each test it pauses frames, waits for the session
 * and empties both the local and server mark stores. After each test it destroys the recorded
 * activities and closes the remaining windows.
 */
package app.talvovan.homepage;

import static app.talvovan.homepage.MarksScreen.waitFor;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.android.controller.ActivityController;

import app.animation.AuthSession;
import app.data.Database;
import db.Tables;
import stub.MarksApi;
import stub.StubServer;

/**
 * Ground of the marks tests: the server stand-in (one per test class, as the app's server); each test starts with
 * the session, no marks here or on the server, and frames drawn only as the clock moves. After it, the screens it
 * opened are destroyed (late server answers go nowhere) and its dialogs and menus closed.
 */
public abstract class MarksTestBase {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server pick a free port. The URL property is set before any test of the
        // class runs.
        server = StubServer.start(0);
        System.setProperty("talvovan.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void emptyStores() throws Exception {
        MarksScreen.framesByClock();
        // Waits up to about 10 seconds through waitFor. The stores are emptied only once the
        // session is active.
        waitFor("the session came from the server", AuthSession::isActive);
        Database.getDatabase().delete(Tables.Marks.TABLE, null, null);
        server.store().delete(MarksApi.MARKS, r -> true);
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : MarksScreen.opened) {
            // Steps each controller through pause, stop and destroy in lifecycle order before the
            // list is cleared.
            controller.pause().stop().destroy();
        }
        MarksScreen.opened.clear();
        MarksScreen.closeWindows();
    }
}
