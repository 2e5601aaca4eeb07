/*
 * Models one row of the marks list: a mark, a folder, the folder "up" row, or the collapsed tail,
 * told apart by the isFolder, isFolderUp and isCollapsed flags. It turns raw table values into
 * display values: a background colour, an alarm state, a date string and a title with the
 * attachments block removed. Identity in lists is the local increment id plus the row-kind flags,
 * so a mark and its "up" or collapsed variant never count as the same item.
 */
package app.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.marks.FavoriteStore;
import app.model.IconFactory;
import model.Element;

/**
 * A row of the marks list: a mark, a marks folder, the "up" row out of a folder, or the collapsed tail.
 * Fields follow the marks table; the text may start with an [attachments] block.
 */
public class MarkItem {
    /**
     * Null is allowed; elementType and elementId then stay -1.
     */
    public Element element;
    /** the mark's element: type and id */
    public int elementType = -1;
    public int elementId = -1;
    /** the mark's server pair */
    public int serId;
    public int numId;
    /** local id (inc_id) */
    public int increment;
    public int ownerId;
    public String text;
    public int date;
    public int dateModify;
    public int flag;
    /** reminder time, unix seconds; 0 for none */
    public int reminder;
    public String periodKey;
    public int state;
    public int folderId;
    public boolean isFolder;
    public boolean isFolderUp;
    public boolean isCollapsed;
    /** reminders gone off inside the folder */
    public int folderAlarms;

    // rows of a marks search
    public String searchText = "";
    public boolean isSearchItem = false;
    /** cannot be changed from the list (no context menu) */
    public boolean isFixed = false;
    /** someone else's mark, view only */
    public boolean isReadOnly = false;
    public int startId = -1;

    /**
     * A null text is stored as "", so getPlainText and getFittedTitle can read it without a null
     * check.
     */
    public MarkItem(Element element, int serId, String text, int date, int flag, int dateModify, int increment,
                    int reminder, int state, int folderId, boolean isFolder, boolean isFolderUp, int ownerId, int numId) {
        this.element = element;
        if (element != null) {
            this.elementType = element.getSerId();
            this.elementId = element.getNumId();
        }
        this.serId = serId;
        this.text = text == null ? "" : text;
        this.date = date;
        this.flag = flag;
        this.dateModify = dateModify;
        this.increment = increment;
        this.reminder = reminder;
        this.state = state;
        this.folderId = folderId;
        this.isFolder = isFolder;
        this.isFolderUp = isFolderUp;
        this.ownerId = ownerId;
        this.numId = numId;
    }

    /** Row background: a tint of the flag's colour; folders grey, the "up" row dark. */
    public int getColor() {
        // The row kinds are checked before the flag, so a folder's colour never depends on its
        // flag value.
        if (isFolderUp) {
            return Color.parseColor("#5B7A99");
        }
        if (isFolder) {
            return Color.parseColor("#F3F4F7");
        }
        if (isCollapsed) {
            return Color.parseColor("#FFFFFF");
        }
        // Only flags 1 to 5 have tints; 0 and any other value give white.
        switch (flag) {
            case 1:
                return Color.parseColor("#FDE7E7");
            case 5:
                return Color.parseColor("#FFF0DD");
            case 2:
                return Color.parseColor("#FFFBDD");
            case 3:
                return Color.parseColor("#E6F6E6");
            case 4:
                return Color.parseColor("#E3F0FB");
            default:
                return Color.parseColor("#FFFFFF");
        }
    }

    /**
     * -1: no reminder, 0: set (not gone off yet), above 0: reminders gone off; for a folder, those gone off
     * inside it.
     */
    public int getAlarmCount() {
        if (isFolder) {
            // A folder with no reminders gone off gives -1, not 0, so it is never shown as having
            // one set.
            return folderAlarms > 0 ? folderAlarms : -1;
        }
        if (reminder > 0) {
            // The reminder is compared with the current time in seconds. Example: reminder 1000
            // and now 2000 gives 1 (gone off); reminder 3000 gives 0.
            return reminder <= System.currentTimeMillis() / 1000L ? 1 : 0;
        }
        // A periodic reminder with no fixed time counts as set but not gone off.
        return periodKey != null && periodKey.length() > 0 ? 0 : -1;
    }

    /** the mark's element icon (a folder's too) */
    public Drawable getIcon() {
        return IconFactory.getIcon(element, true);
    }

    public String getDateText() {
        // The modification time is preferred; the creation date is used only when dateModify is 0
        // or less.
        return formatTime(dateModify > 0 ? dateModify : date, true);
    }

    /** the text without the attachments block */
    public String getPlainText() {
        String t = text == null ? "" : text;
        if (t.startsWith("[attachments]")) {
            int end = t.indexOf("[/attachments]");
            // Example: "[attachments]a.png[/attachments]Hi" gives "Hi". With no closing tag, the
            // whole text is taken as attachments and the result is "".
            t = end >= 0 ? t.substring(end + "[/attachments]".length()) : "";
        }
        return t;
    }

    /**
     * Row title: the text's first line ("..", for the "up" row), or a picture caption if only attachments.
     * Ellipsized past 40 characters of textSizePx in paint's font, but never narrower than minWidthPx.
     */
    public String getFittedTitle(float minWidthPx, float textSizePx, TextPaint paint) {
        String title;
        if (isFolderUp) {
            title = "..";
        } else {
            String plain = getPlainText().trim();
            int nl = plain.indexOf('\n');
            title = nl >= 0 ? plain.substring(0, nl).trim() : plain;
            // This checks the raw text, so the image caption is used only when the attachments
            // block leaves no visible line.
            if (title.length() == 0 && text != null && text.startsWith("[attachments]")) {
                title = "Изображение";
            }
        }
        if (paint != null && textSizePx > 0) {
            // Example: textSizePx 14 and minWidthPx 300 give max(300, 560) = 560 px. Without a
            // paint or with a size of 0 or less, the title is returned in full.
            float maxWidth = Math.max(minWidthPx, textSizePx * 40f);
            title = TextUtils.ellipsize(title, paint, maxWidth, TextUtils.TruncateAt.END).toString();
        }
        return title;
    }

    public String getElementText() {
        return MarkListAdapter.textOf(element);
    }

    public String getReminderText() {
        if (reminder > 0) {
            return formatTime(reminder, true);
        }
        return periodKey != null && periodKey.length() > 0 ? "Периодически" : "";
    }

    /** "" for no folder */
    public static String getFolderName(Element mark, int folderId) {
        return FavoriteStore.getFolderName(folderId);
    }

    /** Example: 1700000000 with time gives "14.11.2023 22:13" (in the device time zone). */
    public static String formatTime(int unixSeconds, boolean withTime) {
        // Zero or negative means "not set" and gives an empty string.
        if (unixSeconds <= 0) {
            return "";
        }
        SimpleDateFormat f = new SimpleDateFormat(withTime ? "dd.MM.yyyy HH:mm" : "dd.MM.yyyy", Locale.getDefault());
        // The multiply uses a long so that times in seconds above about 2.1 million do not
        // overflow int when converted to milliseconds.
        return f.format(new Date(unixSeconds * 1000L));
    }

    @Override
    public boolean equals(Object o) {
        // isFixed, text and flag are not compared, so rows with the same increment and kind are
        // equal even when their contents differ.
        if (!(o instanceof MarkItem)) {
            return false;
        }
        MarkItem m = (MarkItem) o;
        return m.increment == increment && m.isFolderUp == isFolderUp && m.isCollapsed == isCollapsed
                && m.isSearchItem == isSearchItem;
    }

    @Override
    public int hashCode() {
        // It uses only fields that equals also compares, so equal items always get equal hashes;
        // isSearchItem is left out, which only means such items share a hash.
        return increment * 31 + (isFolderUp ? 1 : 0) + (isCollapsed ? 2 : 0);
    }
}
