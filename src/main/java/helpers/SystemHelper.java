package helpers;

import android.os.Build;

/**
 * System odds and ends: the Android version check and flushing the output buffers.
 */
public class SystemHelper {

    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    /** Flushes System.out/System.err (their debug output). */
    public static void flush() {
        System.out.flush();
        System.err.flush();
    }
}
