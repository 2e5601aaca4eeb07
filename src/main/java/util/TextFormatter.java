/*
 * Collapses every run of whitespace to one space, trims the ends and cuts long text to at most
 * MAX_LENGTH characters ending in an ellipsis; null passes through as null.
 */
package util;

/**
 * Shortens a text to show on one line (banners, hints).
 */
public class TextFormatter {

    /** including the ellipsis */
    public static final int MAX_LENGTH = 60;

    /**
     * Runs of spaces and line breaks become one space; past MAX_LENGTH the text is cut with "…".
     */
    public static String shorten(String text) {
        if (text == null) return null;
        String s = text.replaceAll("\\s+", " ").trim();
        if (s.length() > MAX_LENGTH) {
            // Keeps the first 59 characters, trims a space left at the cut, then adds the
            // ellipsis, so the result is never longer than 60.
            s = s.substring(0, MAX_LENGTH - 1).trim() + "…";
        }
        return s;
    }
}
