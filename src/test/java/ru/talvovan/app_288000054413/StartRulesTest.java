/*
 * Stands apart from the session base: it runs its own stub server with catalogue_locked already
 * on, so the app's own start-up fetch turns the flag on. The flags test checks three things: init
 * leaves the flag off, an explicit fetch turns it on and saves it, and after another init a load
 * from storage alone restores it. The crash test swaps the default uncaught-exception handler to
 * capture what CrashHandler passes on, then reads the file it wrote.
 */
package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.animation.CrashHandler;
import config.FeatureFlags;
import stub.StubServer;

/** Rules the start rests on: the flags it fetches, and the crash handler it installs. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
        // Set before the app learns the server address, so even the very first request it makes
        // sees the locked catalogue.
        server.store().setSetting("catalogue_locked", true);
        System.setProperty("talvovan.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void fetchedFlagsApplyAndComeBackOnTheNextStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        awaitLocked(); // the start's own fetch (the server says "locked" from the first request on)
        FeatureFlags.init(context);
        // Right after init the flag reads as off, so a later true can only come from a fetch or a
        // load.
        assertFalse(FeatureFlags.isCatalogueLocked());
        FeatureFlags.fetch(context, "test");
        awaitLocked();

        FeatureFlags.init(context);
        assertFalse(FeatureFlags.isCatalogueLocked());
        // Up to 100 polls of 50 ms, about 5 seconds, each reading the saved flags with load and
        // never fetching.
        for (int i = 0; i < 100 && !FeatureFlags.isCatalogueLocked(); i++) {
            Thread.sleep(50); // the fetch saves the flags right after applying them
            FeatureFlags.load(context);
        }
        assertTrue("saved flags are read back before the server answers", FeatureFlags.isCatalogueLocked());
    }

    private static void awaitLocked() throws InterruptedException {
        // The same 5-second poll, but it only watches the flag in memory; the assert fails if the
        // flag never turns on.
        for (int i = 0; i < 100 && !FeatureFlags.isCatalogueLocked(); i++) {
            Thread.sleep(50);
        }
        assertTrue(FeatureFlags.isCatalogueLocked());
    }

    @Test
    public void crashIsWrittenThenHandedOn() throws Exception {
        // A one-element array lets the lambda record the throwable it receives.
        final Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        try {
            Context context = RuntimeEnvironment.getApplication();
            IllegalStateException crash = new IllegalStateException("boom");
            new CrashHandler(context).uncaughtException(Thread.currentThread(), crash);
            // assertSame requires the very same exception object to reach the current default
            // handler.
            assertSame(crash, handedOn[0]);
            // The crash file sits in the app's files directory under CRASH_FILE and is read as
            // UTF-8; it must hold the exception's class name and message.
            String log = new String(Files.readAllBytes(new File(context.getFilesDir(), CrashHandler.CRASH_FILE).toPath()),
                    StandardCharsets.UTF_8);
            assertTrue(log.contains("IllegalStateException: boom"));
        } finally {
            // Restored in finally, so later tests run with the handler they started with.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
