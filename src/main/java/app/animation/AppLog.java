/*
 * Sends every log call to android.util.Log under a tag prefixed with "TLV.", and swaps a null
 * message for "(null)". Many of the public methods are aliases that forward to a few core ones:
 * debug, warn, error, logException, timing, logMissing and logMissingObject. ElementRef is a value
 * key whose equality and hash use only its (type, id) pair. ElementTag is a plain holder. The mode
 * queries read IniStorage settings or BrandManager, the session token comes from AuthSession, and
 * the HTTP helpers log a failed connection and then disconnect it.
 */
package app.animation;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashSet;

import appbase.ContextInstaller;
import model.Element;
import text.StringUtils;

/**
 * The app's log: every entry goes to android.util.Log under the caller's tag. Also holds element
 * references (ElementRef, ElementTag), the brand mode flag and the session token for web pages.
 */
public class AppLog {

    /**
     * Every tag gets this prefix, so one logcat filter catches all app output; tag("HTTP") gives
     * "TLV.HTTP" and a null tag gives just "TLV.".
     */
    private static final String PREFIX = "TLV.";

    /**
     * Reference to an element: a (type/ser, num) pair, under each name the screens read it by:
     * type/id, series/number, first/second.
     */
    public static class ElementRef {
        public final int type;
        public final int id;
        public final int series;
        public final int number;
        public final int first;
        public final int second;
        /** Type and number as the element and message screens name them. */
        public final int categoryId, elementId, groupId, itemId;
        public final int classId;
        public final int objectId;
        /** Type and number as the feed (ser, num) and edit history (primary, secondary) name them. */
        public final int serId, numId, primary, secondary;

        /**
         * Each alias field holds one of the two arguments: fields naming the kind get type and
         * fields naming the instance get id. new ElementRef(4, 17) gives series = first = serId =
         * 4 and number = second = numId = 17.
         */
        public ElementRef(int type, int id) {
            this.classId = type;
            this.objectId = id;
            this.type = type;
            this.id = id;
            this.series = type;
            this.number = id;
            this.first = type;
            this.second = id;
            this.categoryId = this.groupId = type;
            this.elementId = this.itemId = id;
            this.serId = this.primary = type;
            this.numId = this.secondary = id;
        }

        /** Found objects (reference pairs), e.g. feed messages that matched a search. */
        public static class SearchResult extends HashSet<ElementRef> {
            /**
             * Builds a temporary ref so the HashSet lookup goes through equals and hashCode on the
             * (type, id) pair.
             */
            public boolean contains(int first, int second) {
                return contains(new ElementRef(first, second));
            }
        }

        @Override
        public boolean equals(Object o) {
            // instanceof also rejects null, so equals(null) returns false without a separate
            // check.
            if (!(o instanceof ElementRef)) return false;
            ElementRef r = (ElementRef) o;
            // Comparing type and id is enough, because the constructor copies every other field
            // from these two.
            return r.type == type && r.id == id;
        }

        @Override
        public int hashCode() {
            // (2, 5) hashes to 67, and so does (1, 36); when hashes match, equals decides.
            return type * 31 + id;
        }

        @Override
        public String toString() {
            // A ref of type 3 and id 12 prints as "3:12".
            return type + ":" + id;
        }
    }

    /**
     * A list row's tag (view.setTag): element type and id.
     */
    public static class ElementTag {
        public final int type;
        public final int id;

        public ElementTag(int type, int id) {
            this.type = type;
            this.id = id;
        }
    }

    private static String tag(String tag) {
        return PREFIX + (tag != null ? tag : "");
    }

    /**
     * A null message is passed to Log as the text "(null)", never as null.
     */
    private static String text(String msg) {
        return msg != null ? msg : "(null)";
    }

    public static void debug(String tag, String msg) {
        Log.d(tag(tag), text(msg));
    }

    public static void trace(String tag, String msg) {
        Log.v(tag(tag), text(msg));
    }

    /**
     * Same priority as info; the two names are interchangeable.
     */
    public static void log(String tag, String msg) {
        Log.i(tag(tag), text(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag(tag), text(msg));
    }

    /** Screens' lifecycle events. */
    public static void event(String tag, String msg) {
        Log.i(tag(tag), text(msg));
    }

    /** A message the report should show (e.g. the text of a shown error). */
    public static void logMessage(String tag, String msg) {
        Log.i(tag(tag), text(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag(tag), text(msg));
    }

    public static void warning(String tag, String msg) {
        Log.w(tag(tag), text(msg));
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag(tag), text(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag(tag), text(msg));
    }

    public static void error(String tag, String msg, Throwable e) {
        // Log appends the throwable's stack trace after the message.
        Log.e(tag(tag), text(msg), e);
    }

    public static void logError(String tag, String msg, Throwable e) {
        error(tag, msg, e);
    }

    /** A failure the screen works around itself. */
    public static void notice(String tag, String msg) {
        warn(tag, msg);
    }

    /** A marker line in the log (e.g. "app start"). */
    public static void mark(String label) {
        // mark("app start") writes "==== app start ====" under tag "TLV.MARK".
        Log.i(tag("MARK"), "==== " + text(label) + " ====");
    }

    public static void logException(Throwable e) {
        // The message is the exception's toString; a null throwable logs the text "null".
        Log.e(tag("EXCEPTION"), String.valueOf(e), e);
    }

    public static void exception(Throwable e) {
        logException(e);
    }

    public static void logError(Throwable e) {
        logException(e);
    }

    /** An exception kept for the report: goes to the log. */
    public static void recordException(Throwable e) {
        logException(e);
    }

    /** Logs the body of the server's error answer (the connection's error stream). */
    public static void logErrorResponse(HttpURLConnection connection) {
        // getErrorStream gives null when there is no error body; try-with-resources skips close
        // for a null resource and closes the stream otherwise.
        try (InputStream in = connection.getErrorStream()) {
            if (in != null) warn("HTTP", connection.getURL() + " -> " + StringUtils.readStream(in));
        } catch (IOException e) {
            // A failed read is logged, not thrown, so callers already on an error path need no
            // extra catch.
            warn("HTTP", "no error body: " + e);
        }
    }

    /**
     * Timing: start = 0 begins a measurement, else the time since start is logged.
     *
     * @return the current time (ms), the start of the next measurement
     */
    public static long timing(String label, long start) {
        // elapsedRealtime counts from boot and does not move when the wall clock is changed, so
        // differences stay valid.
        long now = SystemClock.elapsedRealtime();
        // Any start of zero or less begins a measurement; with start = 1000 and now = 1500 the
        // line reads "label 500 ms".
        if (start > 0) {
            Log.d(tag("TIMING"), String.format("%s %d ms", text(label), now - start));
        } else {
            Log.d(tag("TIMING"), text(label));
        }
        // Passing this return value back as start chains measurements step by step.
        return now;
    }

    public static long logTiming(String label, long start) {
        return timing(label, start);
    }

    /**
     * A call went to a controller the screen does not have.
     */
    public static void logMissing(String controllerName, String method) {
        // logMissing("Foo", "bar") writes "no Foo for bar" under "TLV.NOCTRL".
        Log.w(tag("NOCTRL"), String.format("no %s for %s", text(controllerName), text(method)));
    }

    public static void logNullObject(String controllerName, String method) {
        // Despite the name, this forwards to the "no object" wording of logMissingObject.
        logMissingObject(controllerName, method);
    }

    public static void trace(Element element) {
        debug("ELEMENT", String.valueOf(element));
    }

    /** Plain lists mode: no unread highlighting (setting "app", "plain_mode"). */
    public static boolean isPlainMode() {
        // Reads key plain_mode in section app, defaulting to false.
        return IniStorage.getBoolean("app", "plain_mode", false, false);
    }

    /**
     * A call went to a controller object the fragment does not have.
     */
    public static void logMissingObject(String controllerName, String method) {
        Log.w(tag("NOCTRL"), String.format("no object %s for %s", text(controllerName), text(method)));
    }

    public static boolean isDebug() {
        // Tests the FLAG_DEBUGGABLE bit of the installed app's flags; needs ContextInstaller to
        // hold a context.
        return (ContextInstaller.getContext().getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    /**
     * The user's session token (passed to web pages), or null without a session.
     */
    public static String getSessionToken() {
        // Null until AuthSession has restored a saved session or received one from the server.
        return AuthSession.getSessionId();
    }

    /**
     * The app was started by the brand process (BrandManager has a brand state).
     */
    public static boolean isBrandMode() {
        // Each call may start BrandManager's background fetch, so this stays false until the brand
        // answer has arrived.
        return BrandManager.getState() != null;
    }

    // ── Modes and more logging ──────────────────────────────────────────
    public static void d(Element element) {
        debug("ELEMENT", String.valueOf(element));
    }

    public static void error(Throwable e) {
        logException(e);
    }

    /** Lite mode: no marks and files tabs (setting "app", "lite_mode"). */
    public static boolean isLiteMode() {
        return IniStorage.getBoolean("app", "lite_mode", false, false);
    }

    /** The user profile's restricted mode is lite mode. */
    public static boolean isRestrictedMode() {
        return isLiteMode();
    }

    public static void logNullReference(String controllerName, String method) {
        // Same "no X for Y" line as logMissing; reportNull below uses the "no object" form
        // instead.
        logMissing(controllerName, method);
    }

    public static void logNull(String controllerName, String method) {
        logMissing(controllerName, method);
    }

    public static void reportNull(String controllerName, String method) {
        logMissingObject(controllerName, method);
    }

    public static long logTimestamp(String label, long start) {
        return timing(label, start);
    }

    public static long trace(String label, long start) {
        return timing(label, start);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void warnWithException(String tag, String msg, Throwable e) {
        // Unlike warn, attaches the throwable so its stack trace is logged.
        Log.w(tag(tag), text(msg), e);
    }

    /** Closes the connection after a failed answer. */
    public static void disconnect(HttpURLConnection connection) {
        // A null connection is ignored.
        if (connection != null) connection.disconnect();
    }

    public static void closeConnection(HttpURLConnection connection) {
        disconnect(connection);
    }

    /** Logs the connection's URL and response code (after a failed answer). */
    public static void logConnection(HttpURLConnection connection) {
        if (connection == null) return;
        String code;
        try {
            // getResponseCode may perform I/O and throw; the exception's text then stands in for
            // the code in the logged line.
            code = String.valueOf(connection.getResponseCode());
        } catch (Exception e) {
            code = String.valueOf(e);
        }
        // Produces a line such as "GET <url> -> 404".
        warn("HTTP", connection.getRequestMethod() + " " + connection.getURL() + " -> " + code);
    }

    public static void logConnectionError(HttpURLConnection connection) {
        // Logging first reads the response code while the connection is still open; disconnect
        // comes after.
        logConnection(connection);
        disconnect(connection);
    }

    public static long logTime(String label, long start) {
        return timing(label, start);
    }

    /** Server time (unix seconds) to the device's local time, ms. */
    public static long serverToLocalTime(long serverSeconds) {
        // Only scales seconds to milliseconds, with no zone offset: 60 becomes 60000.
        return serverSeconds * 1000L;
    }

    /** Unix seconds (null as 0) to local time, ms. */
    public static long toLocalTime(Long serverSeconds) {
        // A null value becomes 0, giving 0 ms.
        return serverToLocalTime(serverSeconds != null ? serverSeconds : 0L);
    }

    /** Logs what is known of the element (reference, class, name). */
    public static void dump(Element element) {
        if (element == null) {
            debug("DUMP", "element=null");
            return;
        }
        // Logs the element's reference, its class's simple name and its name in quotes.
        debug("DUMP", Element.refOf(element) + " " + element.getClass().getSimpleName() + " \"" + element.getName() + "\"");
    }
}
