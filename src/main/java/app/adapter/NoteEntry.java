package app.adapter;

import model.Element;
import model.ElementFactory;

/**
 * A note in the notes list: id, title, format (0 text, 1 link, others unsupported) and kind
 * (1 is a bookmark note whose text is the address).
 */
public class NoteEntry {
    private static final String[] FORMATS = {"text", "url", "rtf", "drawing"};

    public final int id;
    public final String title;
    public final int format;
    public final int kind;
    public final Element.NoteRecord record;

    public NoteEntry(int id, String title, int format, int kind) {
        this.id = id;
        this.title = title != null ? title : "";
        this.format = format;
        this.kind = kind;
        this.record = (Element.NoteRecord) ElementFactory.find(id, Element.TYPE_NOTE);
    }

    public static boolean isSupported(int format, int kind) {
        return format == 0 || format == 1;
    }

    public static boolean isLink(int format, int kind) {
        return format == 1 || kind == 1;
    }

    public static String formatName(int format) {
        return format >= 0 && format < FORMATS.length ? FORMATS[format] : "#" + format;
    }

    /** A link note's address is its text. */
    public static String getLink(int noteId) {
        Element.NoteRecord note = (Element.NoteRecord) ElementFactory.get(noteId, Element.TYPE_NOTE);
        return note.text != null ? note.text : "";
    }

    public String getInfo() {
        return String.format("note=%d;%s", id, title);
    }

    @Override
    public String toString() {
        return title;
    }
}
