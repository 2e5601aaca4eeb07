/*
 * Writes a timestamped header and the stack trace of each uncaught exception to crash.log. It then
 * passes the exception on to whatever default handler was set when this object was made.
 */
package app.animation;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Uncaught exception handler: appends the stack trace to crash.log in the app's files folder, then
 * hands the exception to the previous handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String CRASH_FILE = "crash.log";

    private final File crashFile;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.crashFile = new File(context.getFilesDir(), CRASH_FILE);
        // Captured once in the constructor; a default handler installed later is not chained.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Append mode keeps earlier reports in the file.
        try (PrintWriter out = new PrintWriter(new FileWriter(crashFile, true))) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            out.println("---- " + time + " thread=" + thread.getName());
            ex.printStackTrace(out);
        } catch (Exception ignored) {
            // could not write: crash as usual
        }
        // Reached even when writing fails, since the catch swallows the error, so the usual crash
        // handling still runs.
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
