package model;

/**
 * Элемент-пользователь (тип 2): имя, компания, аватар и публичная заметка пользователя.
 */
public class UserElement extends Element {

    /** Публичная заметка пользователя: текст и время (unix-миллисекунды) */
    public static class Note {
        public final String text;
        public final long date;

        public Note(String text, long date) {
            this.text = text;
            this.date = date;
        }
    }

    /** Публичная заметка, null - нет */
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
            note = ((UserElement) other).note;
        }
    }
}
