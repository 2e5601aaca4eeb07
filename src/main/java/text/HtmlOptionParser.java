/*
 * Walks the option elements of an HTML string with one shared Matcher. Each moveNext call resumes
 * the search where the last match ended and overwrites the stored attributes and text of the
 * current item. getAttribute parses that stored attribute string again on every call. Both item
 * text and attribute values pass through Html.fromHtml, so entities come back decoded.
 * extractBlock is separate from the walk and compiles its own pattern on each call.
 */
package text;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Walks the {@code <option ...>text</option>} items of an HTML list in order: moveNext goes to the
 * next item, getAttribute and getText read the current one.
 * <br>extractBlock takes the content of the first {@code <tag ...>...</tag>} block.
 */
public class HtmlOptionParser {

    /**
     * Group 1 is the raw attribute text after the tag name and group 2 is the inner content. The
     * lazy .*? with DOTALL stops at the first closing tag, even across line breaks.
     */
    private static final Pattern OPTION = Pattern.compile("<option\\b([^>]*)>(.*?)</option>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Group 1 is the attribute name. A value goes to group 2 when double-quoted, group 3 when
     * single-quoted and group 4 when unquoted. All three stay null for a bare attribute such as
     * selected.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");

    private final Matcher matcher;
    /**
     * Both fields stay empty until the first successful moveNext, so getAttribute returns def and
     * getText returns "" before then.
     */
    private String attributes = "";
    private String text = "";

    public HtmlOptionParser(String html) {
        matcher = OPTION.matcher(html != null ? html : "");
    }

    /** false when there are no more items */
    public boolean moveNext() {
        if (!matcher.find()) return false;
        attributes = matcher.group(1);
        // Inner tags are stripped and entities decoded, so " A &amp; B " becomes "A & B".
        text = Html.fromHtml(matcher.group(2)).toString().trim();
        return true;
    }

    /** An attribute without a value gives ""; a missing one gives def. */
    public String getAttribute(String name, String def) {
        Matcher m = ATTRIBUTE.matcher(attributes);
        while (m.find()) {
            // Names are compared without case, and the first matching attribute wins when a name
            // repeats.
            if (!m.group(1).equalsIgnoreCase(name)) continue;
            for (int g = 2; g <= 4; g++) {
                if (m.group(g) != null) return Html.fromHtml(m.group(g)).toString();
            }
            return "";
        }
        return def;
    }

    public String getText() {
        return text;
    }

    /** def when html has no such block */
    public static String extractBlock(String html, String tag, String def) {
        if (html == null) return def;
        Matcher m = Pattern.compile("<" + Pattern.quote(tag) + "\\b[^>]*>(.*?)</" + Pattern.quote(tag) + "\\s*>",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
        return m.find() ? m.group(1) : def;
    }
}
