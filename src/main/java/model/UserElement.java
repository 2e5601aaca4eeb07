/*
 * Holds a type-2 element's public note as an immutable text-and-time pair. setNote replaces the
 * note, or clears it when the text is null. hasNote treats a missing or empty text as no note.
 * copyFrom carries the note over when this element is refreshed from another user element.
 */
package model;

/**
 * A user element (type 2): name, company, avatar and the user's public note.
 */
public class UserElement extends Element {

    /** The user's public note: text and time (unix milliseconds). */
    public static class Note {
        public final String text;
        public final long date;

        public Note(String text, long date) {
            this.text = text;
            this.date = date;
        }
    }

    /** Null when there is none. */
    public Note note;

    public UserElement(int id) {
        super(TYPE_USER, id);
    }

    public boolean hasNote() {
        return note != null && note.text != null && note.text.length() > 0;
    }

    public void setNote(String text, long date) {
        this.note = (text != null) ? new Note(text, date) : null;
    }

    @Override
    protected void copyFrom(Element other) {
        super.copyFrom(other);
        if (other instanceof UserElement) {
            // The same Note instance is shared rather than copied. Its fields are final, so
            // neither element can change the other's note through it.
            note = ((UserElement) other).note;
        }
    }
}
