/*
 * Collects attachments in a LinkedHashMap and renders them as one "[attachments]...[/attachments]"
 * string. Each entry becomes an "[img]...[/img]" pair in insertion order.
 */
package app.animation;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a mark's attachment block "[attachments][img]key[/img]...[/attachments]", which MarkEditor
 * puts at the start of the text and parses back in setMarkText/loadAttachments.
 */
public class AttachmentBuilder {
    private final LinkedHashMap<String, String> items = new LinkedHashMap<>();

    public static AttachmentBuilder create() {
        return new AttachmentBuilder();
    }

    /** Adds (or replaces) one attachment; the key keeps the order of first insertion. */
    public AttachmentBuilder put(String key, String value) {
        // A null key or value is dropped silently, so the block never contains "null".
        if (key != null && value != null) {
            items.put(key, value);
        }
        return this;
    }

    public boolean isNotEmpty() {
        return !items.isEmpty();
    }

    public String build() {
        StringBuilder sb = new StringBuilder("[attachments]");
        for (Map.Entry<String, String> e : items.entrySet()) {
            // Only the value is written; the key just decides order and removes duplicates.
            // put("a","x").put("a","y") yields "[attachments][img]y[/img][/attachments]".
            sb.append("[img]").append(e.getValue()).append("[/img]");
        }
        return sb.append("[/attachments]").toString();
    }
}
