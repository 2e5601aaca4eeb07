/*
 * Passes screen warnings unchanged to AppLog.warn, keeping the same tag.
 */
package app.animation;

/**
 * Debug log of screens (lists, adapters); writes to AppLog.
 */
public class DebugLog {

    public static void warn(String tag, String msg) {
        AppLog.warn(tag, msg);
    }
}
