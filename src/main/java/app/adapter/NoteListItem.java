package app.adapter;

import app.animation.AppLog;
import text.StringUtils;

/**
 * One version in a note's history: time (unix seconds), title and text.
 */
public class NoteListItem {
    public final int date;
    public final String name;
    public final String text;

    public NoteListItem(int date, String name, String text) {
        this.date = date;
        this.name = name;
        this.text = text;
    }

    public String getDate() {
        return StringUtils.formatDateTime(AppLog.toLocalTime((long) date));
    }
}
