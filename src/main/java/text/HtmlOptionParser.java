package text;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Разбор пунктов {@code <option ...>текст</option>} HTML-списка по порядку: moveNext переходит к
 * следующему пункту, getAttribute и getText читают текущий.
 * <br>extractBlock достает содержимое первого блока {@code <tag ...>...</tag>}.
 */
public class HtmlOptionParser {

    private static final Pattern OPTION = Pattern.compile("<option\\b([^>]*)>(.*?)</option>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");

    private final Matcher matcher;
    private String attributes = "";
    private String text = "";

    public HtmlOptionParser(String html) {
        matcher = OPTION.matcher(html != null ? html : "");
    }

    /** Перейти к следующему пункту; false - пунктов больше нет */
    public boolean moveNext() {
        if (!matcher.find()) return false;
        attributes = matcher.group(1);
        text = Html.fromHtml(matcher.group(2)).toString().trim();
        return true;
    }

    /** Атрибут текущего пункта (атрибут без значения - ""); нет атрибута - def */
    public String getAttribute(String name, String def) {
        Matcher m = ATTRIBUTE.matcher(attributes);
        while (m.find()) {
            if (!m.group(1).equalsIgnoreCase(name)) continue;
            for (int g = 2; g <= 4; g++) {
                if (m.group(g) != null) return Html.fromHtml(m.group(g)).toString();
            }
            return "";
        }
        return def;
    }

    /** Текст текущего пункта */
    public String getText() {
        return text;
    }

    /** Содержимое первого блока {@code <tag ...>...</tag>} в html; нет блока - def */
    public static String extractBlock(String html, String tag, String def) {
        if (html == null) return def;
        Matcher m = Pattern.compile("<" + Pattern.quote(tag) + "\\b[^>]*>(.*?)</" + Pattern.quote(tag) + "\\s*>",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
        return m.find() ? m.group(1) : def;
    }
}
