/*
 * Holds request helpers: ElementRef only forwards its type and id to AppLog.ElementRef, and
 * normalizeUrl prepares a base address so paths can be appended to it.
 */
package util;

import app.animation.AppLog;

/**
 * Request helpers: the server address and an element reference from the server's answer.
 */
public class Utils {

    /** Element reference (first the type, second the number) from talvovan_id. */
    public static class ElementRef extends AppLog.ElementRef {
        public ElementRef(int type, int id) {
            super(type, id);
        }
    }

    /** Trims the address and drops trailing "/", so a path starting with "/" can be appended. */
    public static String normalizeUrl(String url) {
        // Trimming comes first, so a trailing space cannot hide slashes. The loop then strips
        // every trailing slash, not just one, so a/b// becomes a/b. A null url fails at trim.
        String s = url.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
