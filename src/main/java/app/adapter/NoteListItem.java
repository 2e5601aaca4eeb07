package app.adapter;

import app.animation.AppLog;
import text.StringUtils;

/**
 * Одна версия заметки в истории ее изменений: время версии (unix-секунды), заголовок и текст.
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
