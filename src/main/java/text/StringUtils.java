/*
 * Static helpers for null defaults, number parsing with fallbacks, date and size formatting,
 * resource lookup, URL building and BB-code rendering. Many public methods are aliases of one
 * underlying method, so a change to parseInt, orDefault, trim, urlEncode, formatCount or
 * parseStack also changes every alias. Tokenizer keeps its own cursor over one string, and every
 * read moves it, so calls must follow the order of the fields in the text. formatBbCode copies
 * text into a SpannableStringBuilder and keeps a stack of open tags, adding spans as each tag
 * closes.
 */
package text;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.View;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

import app.core.Elements;
import appbase.ContextInstaller;

/**
 * String helpers: defaults, numbers, resource strings, links in text, addresses, and reading a
 * string by delimiters (Tokenizer).
 */
public class StringUtils {

    /**
     * Reads a string piece by piece up to delimiters.
     * <br>For "42;7", nextInt(";", -1) gives 42, then 7, then -1.
     */
    public static class Tokenizer {
        /**
         * Never null, because a null input becomes "", which makes isDone true at once.
         */
        private final String text;
        /**
         * Index of the next unread char. It only grows, and it is set to text.length() once
         * reading ends.
         */
        private int pos;

        public Tokenizer(String text) {
            this.text = text != null ? text : "";
            this.pos = 0;
        }

        public boolean isDone() {
            return pos >= text.length();
        }

        /**
         * Reads up to marker and moves past it.
         * <br>Without marker the whole rest is returned and reading ends.
         */
        public String readUntil(String marker) {
            // Once reading is done every read returns "", so substring is never called past the
            // end.
            if (isDone()) return "";
            int end = text.indexOf(marker, pos);
            String res;
            if (end < 0) {
                res = text.substring(pos);
                pos = text.length();
            } else {
                res = text.substring(pos, end);
                // Skipping the whole marker lets markers of several chars work: "a::b" with "::"
                // returns "a" and leaves pos at 3.
                pos = end + marker.length();
            }
            return res;
        }

        /** def when there is no number */
        public int nextInt(String delim, int def) {
            if (isDone()) return def;
            // The token is consumed even when it is not a number, so "x;7" gives def and then 7.
            return parseInt(readUntil(delim), def);
        }

        /**
         * Reads the number before delim (e.g. the type in "4:123") and moves past delim.
         * <br>Without delim: def and the position stays; not a number: def.
         */
        public int indexOf(char delim, int def) {
            if (isDone()) return def;
            int end = text.indexOf(delim, pos);
            // Unlike readUntil, a missing delim consumes nothing, so the same text can still be
            // read another way.
            if (end < 0) return def;
            // The number part is consumed even when it fails to parse: "a:5" with ':' gives def
            // and leaves "5" to read.
            int value = parseInt(text.substring(pos, end), def);
            pos = end + 1;
            return value;
        }

        /** The unread rest; reading ends. */
        public String remainder() {
            String res = isDone() ? "" : text.substring(pos);
            pos = text.length();
            return res;
        }

        public String remaining() {
            return remainder();
        }

        public boolean atEnd() {
            return isDone();
        }

        public boolean isEmpty() {
            return isDone();
        }

        public String next(String delim) {
            return readUntil(delim);
        }

        public String nextToken(String delim) {
            return readUntil(delim);
        }

        /** The next line, without "\r"; "" at the end of the text. */
        public String nextToken() {
            String line = readUntil("\n");
            // Only one trailing \r is removed, so lines ending in \r\n read the same as lines
            // ending in \n.
            return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
        }

        public String nextToken(char delim) {
            return readUntil(String.valueOf(delim));
        }

        public String nextPart(char delim) {
            return readUntil(String.valueOf(delim));
        }

        public String rest() {
            return remainder();
        }
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static String orDefault(String s, String def) {
        return s != null ? s : def;
    }

    public static String valueOrDefault(String s, String def) {
        return s != null ? s : def;
    }

    public static String valueOr(String s, String def) {
        return s != null ? s : def;
    }

    /** An address without a scheme gets http://. */
    public static String toUrl(String s) {
        return s.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*") ? s : "http://" + s;
    }

    /** A string longer than max is cut to max and tail is appended. */
    public static String truncate(String s, String tail, int max) {
        // Null passes through unchanged. The result can be up to max plus the length of tail, so
        // ("abcdef", "…", 3) gives "abc…".
        return s != null && s.length() > max ? s.substring(0, max) + tail : s;
    }

    public static String nullToDefault(String s, String def) {
        return s != null ? s : def;
    }

    public static String nullToEmpty(String s, String empty) {
        return s != null ? s : empty;
    }

    public static boolean equalsNullable(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static int parseInt(String s, int def) {
        if (s == null) return def;
        try {
            // Surrounding spaces are allowed. A value outside the int range also throws
            // NumberFormatException and gives def.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int toInt(String s, int def) {
        return parseInt(s, def);
    }

    public static int parseIntOr(String s, int def) {
        return parseInt(s, def);
    }

    /** The view's number tag (an Integer or a numeric string), else def. */
    public static int getIntTag(View view, int def) {
        if (view == null) return def;
        Object tag = view.getTag();
        // An Integer tag is unboxed directly.
        if (tag instanceof Integer) return (Integer) tag;
        // Any other non-null tag is parsed through its toString, so the String " 12 " gives 12.
        return tag != null ? parseInt(tag.toString(), def) : def;
    }

    /** Through the application context. */
    public static String getString(int resId) {
        return getString(ContextInstaller.getContext(), resId);
    }

    public static String getStringResource(Context context, int resId) {
        return getString(context, resId);
    }

    public static String getString(Context context, int resId) {
        // A null context falls back to the application context from ContextInstaller.
        if (context == null) context = ContextInstaller.getContext();
        return context.getString(resId);
    }

    /** In the context's language. */
    public static String getLocalizedString(Context context, int resId) {
        return getString(context, resId);
    }

    /** Date (ms) as "dd.MM.yyyy HH:mm"; "" for 0 and below. */
    public static String formatDate(long date) {
        if (date <= 0) return "";
        // Formats in the device's default locale and time zone, with a new formatter on each call.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(date));
    }

    /** Date (ms): with time as formatDate, without as "dd.MM.yyyy"; "" for no date. */
    public static String formatDate(long date, boolean withTime) {
        // With withTime the result is exactly formatDate(date), so non-positive dates give "" on
        // both paths.
        if (withTime || date <= 0) return formatDate(date);
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(date));
    }

    /** For a counter: "" for 0 and below, "99+" above 99. */
    public static String formatCount(int count) {
        if (count <= 0) return "";
        // For example, 5 gives "5" and 100 gives "99+".
        return count > 99 ? "99+" : String.valueOf(count);
    }

    /**
     * Makes the links in text clickable afresh (old links are dropped).
     *
     * @param all true - addresses, mail and phones; false - web addresses only
     */
    public static void applyLinks(Spannable text, boolean all) {
        if (text == null) return;
        Linkify.addLinks(text, all ? Linkify.ALL : Linkify.WEB_URLS);
    }

    /** Decodes %XX sequences. */
    public static String unescape(String s) {
        return s != null ? Uri.decode(s) : null;
    }

    /** An "owner:number" reference; (-1, -1) for anything else. */
    public static Elements.ElementRef parseRef(String s) {
        int colon = s != null ? s.indexOf(':') : -1;
        if (colon < 0) return new Elements.ElementRef(-1, -1);
        // Each side is parsed separately, so "12:x" gives (12, -1). Only the first colon splits,
        // so "1:2:3" gives (1, -1) because "2:3" is not a number.
        return new Elements.ElementRef(parseInt(s.substring(0, colon), -1), parseInt(s.substring(colon + 1), -1));
    }

    /** "512 Б", "1.5 КБ", "2.3 МБ" */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " Б";
        // Locale.ROOT keeps a dot as the decimal separator, so 1536 bytes gives "1.5" in the KB
        // unit.
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f КБ", bytes / 1024f);
        // Anything from 1 MB up stays in MB, so 5 GB shows as 5120.0 in the MB unit.
        return String.format(Locale.ROOT, "%.1f МБ", bytes / (1024f * 1024f));
    }

    /** Date (unix, s) as "dd.MM.yyyy" (shortYear "dd.MM.yy"), withTime adds " HH:mm"; "" for 0 and below. */
    public static String formatDate(long seconds, boolean withTime, boolean shortYear) {
        if (seconds <= 0) return "";
        // For example, shortYear together with withTime gives the pattern "dd.MM.yy HH:mm".
        String pattern = (shortYear ? "dd.MM.yy" : "dd.MM.yyyy") + (withTime ? " HH:mm" : "");
        // The seconds are multiplied by 1000L as a long to get the milliseconds Date expects.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    /** A quote's time (unix, s): "HH:mm" on the day of message sendTime, else with the date. */
    public static String formatQuoteDate(int sendTime, int quoteTime) {
        // The same day is decided by comparing the two times formatted as local dd.MM.yyyy
        // strings.
        boolean sameDay = formatDate(sendTime, false, false).equals(formatDate(quoteTime, false, false));
        // quoteTime * 1000L is computed as a long, so int seconds do not overflow on the way to
        // milliseconds.
        return sameDay ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(quoteTime * 1000L))
                : formatDate(quoteTime, true, false);
    }

    /**
     * Text with BB codes ([b], [i], [u], [s], [color=#rrggbb], [size=NN%], [url], [url=address], [img])
     * into styled text. Link addresses (and addresses in the text with autoLink) go to links, picture
     * ones to images; a picture shows as a link (its sizes, imageKeyPrefix and paint are not used
     * here); unknown tags stay text.
     *
     * @param fontSize      text size, px (for [size])
     * @param images        null - pictures are not gathered
     * @param color         text colour, -1 - none
     */
    public static CharSequence formatBbCode(String text, float fontSize, Set<String> links, int maxImageWidth,
                                            int maxImageHeight, List<String> images, String imageKeyPrefix,
                                            int color, TextPaint paint, boolean autoLink) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        // Each entry is {lowercase tag name, argument after "=" or null, length of out when the
        // tag opened}. The top entry is the innermost open tag.
        ArrayDeque<Object[]> open = new ArrayDeque<>();
        // CRLF becomes LF, so a line break is one char in out.
        String s = text != null ? text.replace("\r\n", "\n") : "";
        int i = 0;
        while (i < s.length()) {
            // A tag is only recognized when a "]" follows the "[". For example, "[b" with no "]"
            // is copied as plain text.
            int close = s.charAt(i) == '[' ? s.indexOf(']', i) : -1;
            String tag = close > 0 ? s.substring(i + 1, close) : null;
            // The name drops a leading "/" and everything from "=" on, so "[/color]" and
            // "[color=#ff0000]" both give "color".
            String name = tag == null ? "" : tag.replaceFirst("^/", "").replaceFirst("=.*", "").toLowerCase(Locale.ROOT);
            // Any other char, including a "[" that starts an unknown tag such as "[quote]", is
            // copied one char at a time.
            if (!name.matches("b|i|u|s|color|size|url|img")) {
                out.append(s.charAt(i++));
                continue;
            }
            i = close + 1;
            if (!tag.startsWith("/")) {
                // The start offset is measured in out, not in s, because tags themselves are never
                // copied.
                open.push(new Object[]{name, tag.contains("=") ? tag.substring(tag.indexOf('=') + 1) : null, out.length()});
                continue;
            }
            Object[] o = open.peek();
            // A closing tag that does not match the innermost open tag is dropped without popping.
            // So in "[b][i]x[/b][/i]" only the italic is applied, and b stays open.
            if (o == null || !name.equals(o[0])) continue;
            open.pop();
            int start = (Integer) o[2];
            String arg = (String) o[1];
            Object span = null;
            switch (name) {
                case "b": span = new StyleSpan(Typeface.BOLD); break;
                case "i": span = new StyleSpan(Typeface.ITALIC); break;
                case "u": span = new UnderlineSpan(); break;
                case "s": span = new StrikethroughSpan(); break;
                case "color":
                    try {
                        // Color.parseColor throws on a bad or null argument, and the text then
                        // stays without this span.
                        span = new ForegroundColorSpan(Color.parseColor(arg));
                    } catch (Exception e) {
                        span = null;
                    }
                    break;
                case "size":
                    // A missing or bad percent falls back to 100. For example, [size=150%] with
                    // fontSize 20 gives a 30 px span.
                    float percent = parseInt(arg != null ? arg.replace("%", "") : "", 100);
                    // The (int) cast drops the fraction, so 13 px at 150% gives 19, not 19.5.
                    span = new AbsoluteSizeSpan((int) (fontSize * percent / 100f));
                    break;
                case "url": case "img":
                    // Without "=address" the enclosed text, trimmed, is used as the address.
                    String url = arg != null ? arg : out.subSequence(start, out.length()).toString().trim();
                    if (name.equals("img")) {
                        if (images != null) images.add(url);
                        // For an image, the enclosed text is replaced by a fixed caption, and that
                        // caption then carries the link.
                        out.replace(start, out.length(), "[изображение]");
                    }
                    span = new URLSpan(url);
                    break;
            }
            // Empty ranges such as "[b][/b]" get no span.
            if (span != null && out.length() > start) {
                out.setSpan(span, start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (color != -1) {
            // The base colour covers all of the text. INCLUSIVE_INCLUSIVE makes it extend over
            // text appended to the builder later.
            out.setSpan(new ForegroundColorSpan(color), 0, out.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        if (autoLink) {
            // Linkify drops earlier links, so addresses are looked for in a copy of the text
            SpannableString plain = new SpannableString(out.toString());
            // Only web addresses are searched for here, not mail addresses or phone numbers.
            Linkify.addLinks(plain, Linkify.WEB_URLS);
            for (URLSpan link : plain.getSpans(0, plain.length(), URLSpan.class)) {
                int a = plain.getSpanStart(link), b = plain.getSpanEnd(link);
                // An address found automatically is skipped if any URLSpan from a [url] or [img]
                // tag already overlaps its range.
                if (out.getSpans(a, b, URLSpan.class).length == 0) {
                    out.setSpan(new URLSpan(link.getURL()), a, b, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        for (URLSpan link : out.getSpans(0, out.length(), URLSpan.class)) {
            // links receives every link URL, whether it came from a tag or was found
            // automatically. With null, nothing is gathered.
            if (links != null) links.add(link.getURL());
        }
        return out;
    }

    /** Drops "/" at the start and end. */
    public static String trimSlashes(String s) {
        if (s == null) return null;
        // For example, "//a/b/" gives "a/b", and a string of only slashes gives "".
        int b = 0, e = s.length();
        while (b < e && s.charAt(b) == '/') b++;
        while (e > b && s.charAt(e - 1) == '/') e--;
        return s.substring(b, e);
    }

    /** Appends name=value to the address (value encoded). */
    public static String addQueryParam(String url, String name, String value) {
        // A "?" anywhere in url makes the new parameter join with "&".
        String sep = url.indexOf('?') >= 0 ? "&" : "?";
        // Uri.encode escapes both the name and the value. A null value becomes an empty one, so
        // ("a", "x", null) gives "a?x=".
        return url + sep + Uri.encode(name) + "=" + Uri.encode(value != null ? value : "");
    }

    // ── Counters, stacks and numbers ────────────────────────────────────
    /** A tab counter, as formatCount. */
    public static String formatCounter(int count) {
        return formatCount(count);
    }

    public static String nvl(String s, String def) {
        return (s != null) ? s : def;
    }

    public static String getStringOrDefault(String s, String def) {
        return nvl(s, def);
    }

    /** The stack as one string joined by "|" (bottom up). */
    public static String joinStack(Stack<String> stack) {
        if (stack == null) return "";
        // Items are not escaped, so the round trip through splitStack holds only for items without
        // "|".
        return TextUtils.join("|", stack);
    }

    /** The reverse of joinStack; empty or null gives an empty stack. */
    public static Stack<String> splitStack(String s) {
        // A new stack is built on each call. The last part is pushed last and ends up on top,
        // matching the order joinStack wrote.
        Stack<String> res = new Stack<>();
        if ((s == null) || (s.length() == 0)) return res;
        // String.split drops trailing empty strings, so "a||" gives [a], while "a||b" gives [a,
        // "", b].
        for (String p : s.split("\\|")) res.push(p);
        return res;
    }

    /** Joined by "," (bottom up). */
    public static String stackToString(Stack<Integer> stack) {
        if (stack == null) return "";
        return TextUtils.join(",", stack);
    }

    /** The reverse of stackToString; non-numeric parts are skipped. */
    public static Stack<Integer> parseStack(String s) {
        Stack<Integer> res = new Stack<>();
        if ((s == null) || (s.length() == 0)) return res;
        for (String p : s.split(",")) {
            try {
                // For example, "1, x,3" gives [1, 3], with 3 on top.
                res.push(Integer.parseInt(p.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return res;
    }

    /** def for null or not a number */
    public static float parseFloat(String s, float def) {
        try {
            // Float.parseFloat also accepts forms such as "1e3" and "NaN".
            return (s != null) ? Float.parseFloat(s.trim()) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String nonNull(String s, String def) {
        return s != null ? s : def;
    }

    /** def for null or not a number */
    public static long parseLong(String s, long def) {
        if (s == null) return def;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long toLong(String s, long def) {
        return parseLong(s, def);
    }

    /** Local time (ms) as "dd.MM.yyyy HH:mm". */
    public static String formatDateTime(long millis) {
        // Unlike formatDate, 0 and negative values are formatted rather than turned into "".
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /** Through the fragment; a fragment without an activity uses the application context. */
    public static String getFragmentString(Fragment fragment, int resId) {
        // fragment.getString needs an attached context, so a detached fragment uses the
        // application context instead.
        return fragment != null && fragment.getContext() != null ? fragment.getString(resId) : getString(resId);
    }

    /** Same as parseStack. */
    public static Stack<Integer> parseIntStack(String s) {
        return parseStack(s);
    }

    /** The whole stream as UTF-8 text; the stream is closed. */
    public static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when reading or decoding throws.
            in.close();
        }
    }

    /** null stays null */
    public static String trim(String s) {
        return s != null ? s.trim() : null;
    }

    public static String trimValue(String s) {
        return trim(s);
    }

    public static String normalize(String s) {
        return trim(s);
    }

    public static String defaultIfNull(String s, String def) {
        return orDefault(s, def);
    }

    public static int toIntOrDefault(String s, int def) {
        return parseInt(s, def);
    }

    /** A form value: UTF-8 URL encoding (null gives ""). */
    public static String urlEncode(String s) {
        try {
            // URLEncoder uses form encoding, which turns a space into "+", whereas Uri.encode in
            // addQueryParam gives "%20".
            return URLEncoder.encode(s != null ? s : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset on every Java platform, so this branch is not reached in
            // practice.
            throw new IllegalStateException(e);
        }
    }

    public static String encode(String s) {
        return urlEncode(s);
    }

    public static String encodeValue(String s) {
        return urlEncode(s);
    }

    public static byte[] toUtf8Bytes(String s) {
        // A null s throws a NullPointerException.
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** The resource text, with its styling. */
    public static CharSequence getText(Context context, int resId) {
        return context.getText(resId);
    }

    /** Bytes as a hex string. */
    public static class HexEncoder {
        public static String encode(byte[] bytes) {
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            // Masking with 0xff keeps negative bytes as two hex digits, so -1 gives "ff".
            for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        }
    }
}
