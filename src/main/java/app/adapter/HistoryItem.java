/*
 * Stores one immutable history entry with its kind, preformatted date, text, flag colour and
 * removal state, as shown by HistoryAdapter.
 */
package app.adapter;

/**
 * One row of the reminder and flag history of a user.
 */
public class HistoryItem
{
    /** 0 - reminder, 1 - flag */
    public final int type;
    /** When it changed, already formatted */
    public final String date;
    /** What happened ("Установлен флаг", "Снято напоминание" ...) */
    public final String name;
    /** Flag colour, -1 - none */
    public final int flag;
    /** true - the reminder or flag was removed */
    public final boolean removed;

    public HistoryItem(int type, String date, String name, int flag, boolean removed)
    {
        this.type = type;
        this.date = date;
        this.name = name;
        this.flag = flag;
        this.removed = removed;
    }
}
