/*
 * Keeps the current user's marks, mark folders and pinned favourite messages in two SQLite tables,
 * all through static methods. Each write updates a row and then calls changed(), which reschedules
 * Alarmer, broadcasts MSG_MARK_CHANGED and, for a mark row, queues serverSave on the single
 * "marks-save" thread. syncWithServer runs on that same thread: it fetches the server list, merge
 * writes the newer remote rows and collects the local ones to send, and screens then get
 * MSG_MARKS_SYNCED on the main thread. Deletion only sets state to -1, so every read filters on
 * state >= 0, while saves still send deleted rows.
 */
package app.marks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import app.adapter.MarkItem;
import app.animation.AppLog;
import app.animation.HttpConfigurer;
import app.animation.ServerConfig;
import app.data.Database;
import app.database.Queries;
import app.element.ui.AppSettings;
import app.model.Refs;
import db.Tables;
import db.Tables.Favorites;
import db.Tables.Marks;
import model.Element;
import model.ElementFactory;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.utils.Alarmer;
import ru.talvovan.app_288000054413.utils.AppUtils;

/**
 * Marks and favourite messages (the local tables marks and favorites). Each change is written at once; marks are
 * synced with the server (MarksApi) in the background, favourites stay local.
 * A mark is keyed by its server pair: ser_id is the owner, num_id the server's number (minus the local inc_id until
 * the server answers). folder_id holds the folder's local inc_id; the server gets the folder's number.
 */
public class FavoriteStore {

    /**
     * Message kinds: for these two, isValid needs a ref, and any other kind is treated as a link
     * that needs a url.
     */
    public static final String KIND_USER_MSGS = "msgs_with_user";
    public static final String KIND_FEED_MSGS = "feed_msgs";

    /** To screens: a mark changed on this device. */
    public static final int MSG_MARK_CHANGED = 65;
    /** To screens: marks updated from the server. */
    public static final int MSG_MARKS_SYNCED = 64;

    /** Flag colours in spinner order: none, red, orange, yellow, green, blue. */
    private static final int[] COLOR_ORDER = {0, 1, 5, 2, 3, 4};

    /** The mark on a message, by its server pair. */
    public static class MarkInfo {
        /**
         * null when the source has no live mark of the current user; findMark derives marked from
         * it.
         */
        public Refs.ElementRef ref;
        /** the mark is linked to favourites: its actions apply to this message */
        public boolean isAllowed;
        /** the message is pinned in favourites */
        public boolean isFavorite;
        /** read from the database */
        public boolean loaded;
        /** the message has a mark (ref) */
        public boolean marked;
    }

    /** A favourite message with a mark: the mark's server pair. */
    public static class FavoriteInfo {
        /**
         * The mark pair copied from MarkInfo.ref, with serId as type and numId as id; null when
         * the message is unmarked.
         */
        public AppLog.ElementRef ref;
        /** the message is pinned in favourites */
        public boolean active;
        /** the message has a mark */
        public boolean marked;
    }

    /** Where a mark comes from: a message (kind + ref) or a link (url). */
    public static class MarkSource {
        /**
         * Decides which of ref and url isValid checks.
         */
        public final String kind;
        public final AppUtils.ElementRef ref;
        public final String url;

        /**
         * The other constructors all delegate here with url null, so they describe messages only.
         */
        public MarkSource(String kind, AppUtils.ElementRef ref, String url) {
            this.kind = kind;
            this.ref = ref;
            this.url = url;
        }

        /** A feed or conversation message (series, number). */
        public MarkSource(Refs.ElementRef msgRef, String kind) {
            // serId and numId carry over unchanged into the AppUtils ref.
            this(kind, new AppUtils.ElementRef(msgRef.serId, msgRef.numId), null);
        }

        /**
         * The AppLog ref's type becomes serId and its id becomes numId.
         */
        public MarkSource(AppLog.ElementRef msgRef, String kind) {
            this(kind, new AppUtils.ElementRef(msgRef.type, msgRef.id), null);
        }

        /** A message (owner, number). */
        public MarkSource(int ownerId, int localId, String kind) {
            this(kind, new AppUtils.ElementRef(ownerId, localId), null);
        }

        /** The kind is known, and a message has a number, a link an address. */
        public boolean isValid() {
            // A null or empty kind is invalid whatever ref or url hold.
            if (kind == null || kind.length() == 0) {
                return false;
            }
            if (KIND_USER_MSGS.equals(kind) || KIND_FEED_MSGS.equals(kind)) {
                // One positive half is enough: (0, 17) is valid, while (0, 0) and (-1, -1) are
                // not.
                return ref != null && (ref.serId > 0 || ref.numId > 0);
            }
            // Every other kind, including unknown ones, counts as a link and needs a non-empty
            // url.
            return url != null && url.length() > 0;
        }
    }

    /** The current user's mark folders. */
    public static class Folders {
        /**
         * Holds the rows in the order getFolders read them.
         */
        private final ArrayList<Element.MarkAlarm> folders;

        /**
         * Only getFolders builds this, from live folder rows of the current user.
         */
        Folders(ArrayList<Element.MarkAlarm> folders) {
            this.folders = folders;
        }

        /** By inc_id; null when there is none. */
        public Object findById(int id) {
            // Linear scan in list order, comparing against the folder's local inc_id.
            for (Element.MarkAlarm f : folders) {
                if (f.getId() == id) {
                    return f;
                }
            }
            return null;
        }
    }

    // ── Database ────────────────────────────────────────────────────────

    private static SQLiteDatabase db() {
        // Each helper calls this instead of holding its own database handle.
        return Database.getDatabase();
    }

    private static int now() {
        // Unix seconds cut to int, the unit of DATE, DATE_MODIFY and the REMINDER comparisons.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Returns def when there is no row or the first column is NULL, and closes the cursor even
     * when reading throws. COUNT(*) queries always return a row, so def only matters for
     * single-value lookups such as incIdOf.
     */
    private static int intQuery(String sql, int def, String... args) {
        Cursor c = Database.query(sql, args);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : def;
        } finally {
            c.close();
        }
    }

    /**
     * Returns null when no row matches, and closes the cursor either way.
     */
    private static String stringQuery(String sql, String... args) {
        Cursor c = Database.query(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Selection arguments are strings, so every int passes through here.
     */
    private static String s(int v) {
        return String.valueOf(v);
    }

    // ── Colours ─────────────────────────────────────────────────────────

    /** Spinner positions run 0..5. */
    public static int positionToColor(int position) {
        // An out-of-range position gives 0, no flag; position 2 gives colour 5, the third entry of
        // COLOR_ORDER.
        return position >= 0 && position < COLOR_ORDER.length ? COLOR_ORDER[position] : 0;
    }

    /**
     * Inverse of positionToColor: colour 2 gives position 3, and an unknown colour falls back to
     * position 0.
     */
    public static int colorToPosition(int color) {
        for (int i = 0; i < COLOR_ORDER.length; i++) {
            if (COLOR_ORDER[i] == color) {
                return i;
            }
        }
        return 0;
    }

    // ── Marks ───────────────────────────────────────────────────────────

    /**
     * A new mark (or folder) of the current user on the element.
     *
     * @return the new mark's inc_id
     */
    public static int insertMark(Element element, String text, int color, int reminder,
                                 Element.MarkAlarm folder, String periodKey, boolean linked,
                                 AppUtils.ElementRef srcRef, String srcUrl, String srcKind) {
        ContentValues cv = new ContentValues();
        // The current user is both owner (ser_id, half of the server pair) and user_id, which the
        // list queries filter on.
        int userId = AppSettings.getCurrentUserId();
        cv.put(Marks.SER_ID, userId);
        cv.put(Marks.USER_ID, userId);
        // Without an element the row stores -1, -1, and itemOf later yields a null element for it.
        cv.put(Marks.ELEMENT_SER, element != null ? element.getSerId() : -1);
        cv.put(Marks.ELEMENT_NUM, element != null ? element.getNumId() : -1);
        cv.put(Marks.DATE, now());
        cv.put(Marks.DATE_MODIFY, now());
        // An empty key is stored as NULL, so the "PERIOD IS NOT NULL" tests in loadMarks and
        // hasReminder only see real keys.
        cv.put(Marks.PERIOD, periodKey != null && periodKey.length() > 0 ? periodKey : null);
        // Negative colour and reminder values are clamped to 0, which means no flag and no
        // one-time reminder.
        cv.put(Marks.COLOR, color < 0 ? 0 : color);
        cv.put(Marks.REMINDER, reminder < 0 ? 0 : reminder);
        cv.put(Marks.TEXT, text == null ? "" : text);
        // -1 places the mark at the root.
        cv.put(Marks.FOLDER_ID, folder != null ? folder.getId() : -1);
        cv.put(Marks.LINKED, linked ? 1 : 0);
        // Source columns are written only when a kind is given; srcUrl may still be null.
        if (srcKind != null) {
            cv.put(Marks.SRC_KIND, srcKind);
            cv.put(Marks.SRC_SER, srcRef != null ? srcRef.serId : -1);
            cv.put(Marks.SRC_NUM, srcRef != null ? srcRef.numId : -1);
            cv.put(Marks.SRC_URL, srcUrl);
        }
        // SQLiteDatabase.insert returns -1 on failure, in which case no number is set, nothing is
        // broadcast and -1 goes back to the caller.
        int incId = (int) db().insert(Marks.TABLE, null, cv);
        if (incId > 0) {
            // The server gives the number (serverSave); until then minus the local one keeps the pair unique
            ContentValues num = new ContentValues();
            // For inc_id 42 this stores num_id -42; rowJson drops any non-positive num_id, so the
            // server treats the row as new and serverSave later stores the number it returns.
            num.put(Marks.NUM_ID, -incId);
            db().update(Marks.TABLE, num, Marks.INC_ID + " = ?", new String[]{s(incId)});
            // changed queues serverSave, which reads the row only when its turn comes, so the
            // negative number is already stored by then.
            changed(incId);
        }
        return incId;
    }

    /** parentId -1 is the root. */
    public static int insertFolder(Element element, String name, int parentId) {
        // insertMark has already called changed once; the second update turns the row into a
        // folder and calls changed again, so two saves are queued, each reading the row when it
        // runs.
        int incId = insertMark(element, name, 0, 0, null, null, false, null, null, null);
        if (incId > 0) {
            ContentValues cv = new ContentValues();
            cv.put(Marks.IS_FOLDER, 1);
            // Replaces the -1 that insertMark wrote with the requested parent.
            cv.put(Marks.FOLDER_ID, parentId);
            db().update(Marks.TABLE, cv, Marks.INC_ID + " = ?", new String[]{s(incId)});
            changed(incId);
        }
        return incId;
    }

    /** Changes the fields that are not null; the modify time becomes now. */
    public static void updateMark(Element mark, int markId, String text, Integer color, Integer reminder) {
        // -1 is what incIdOf returns for an unknown pair, so setMarkColor and setMarkReminder on a
        // missing mark do nothing.
        if (markId < 0) {
            return;
        }
        ContentValues cv = new ContentValues();
        if (text != null) {
            cv.put(Marks.TEXT, text);
        }
        if (color != null) {
            cv.put(Marks.COLOR, color);
        }
        if (reminder != null) {
            cv.put(Marks.REMINDER, reminder < 0 ? 0 : reminder);
        }
        // The modify time moves even when every field is null; merge compares it with the server's
        // to decide which side is newer.
        cv.put(Marks.DATE_MODIFY, now());
        db().update(Marks.TABLE, cv, Marks.INC_ID + " = ?", new String[]{s(markId)});
        changed(markId);
    }

    /** The row is kept with state = -1 so that the deletion reaches the server. */
    public static void deleteMark(Element mark, int markId) {
        if (markId < 0) {
            return;
        }
        ContentValues cv = new ContentValues();
        // Soft delete: the state filter hides the row from every list and lookup here, while
        // serverSave still sends it with state -1.
        cv.put(Marks.STATE, -1);
        cv.put(Marks.DATE_MODIFY, now());
        db().update(Marks.TABLE, cv, Marks.INC_ID + " = ?", new String[]{s(markId)});
        changed(markId);
    }

    /**
     * -1 when no row has the pair; deleted rows are found as well.
     */
    private static int incIdOf(int serId, int numId) {
        return intQuery("SELECT " + Marks.INC_ID + " FROM " + Marks.TABLE + " WHERE " + Marks.SER_ID + " = ? AND "
                + Marks.NUM_ID + " = ?", -1, s(serId), s(numId));
    }

    /** The periodic reminder key, null when none. */
    public static String getPeriodKey(int serId, int numId) {
        String key = stringQuery("SELECT " + Marks.PERIOD + " FROM " + Marks.TABLE + " WHERE " + Marks.SER_ID + " = ? AND "
                + Marks.NUM_ID + " = ?", s(serId), s(numId));
        // An empty stored key is reported as null, like a missing one.
        return key != null && key.length() > 0 ? key : null;
    }

    public static void updatePeriodKey(Element mark, int serId, int numId, String key) {
        // Returns before writing when the mark is missing or the key is unchanged (null equals
        // null), so a no-op neither moves the modify time nor queues a save.
        int incId = incIdOf(serId, numId);
        if (incId < 0 || equal(key, getPeriodKey(serId, numId))) {
            return;
        }
        ContentValues cv = new ContentValues();
        if (key == null || key.length() == 0) {
            cv.putNull(Marks.PERIOD);
        } else {
            cv.put(Marks.PERIOD, key);
        }
        cv.put(Marks.DATE_MODIFY, now());
        db().update(Marks.TABLE, cv, Marks.INC_ID + " = ?", new String[]{s(incId)});
        changed(incId);
    }

    private static boolean equal(String a, String b) {
        // Null-safe string equality.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean hasElement(int serId, int numId) {
        // True only for an existing row with element_ser >= 0; a missing row falls back to -1,
        // just like a mark stored without an element.
        return intQuery("SELECT " + Marks.ELEMENT_SER + " FROM " + Marks.TABLE + " WHERE " + Marks.SER_ID + " = ? AND "
                + Marks.NUM_ID + " = ?", -1, s(serId), s(numId)) >= 0;
    }

    /** Whether the mark (on this element) is linked to favourites. */
    public static boolean isLinked(int serId, int numId, int elementSer, int elementNum) {
        // Deleted marks and missing rows both give false, the latter through the default 0.
        return intQuery("SELECT " + Marks.LINKED + " FROM " + Marks.TABLE + " WHERE " + Marks.SER_ID + " = ? AND "
                + Marks.NUM_ID + " = ? AND " + Marks.ELEMENT_SER + " = ? AND " + Marks.ELEMENT_NUM + " = ? AND "
                + Marks.STATE + " >= 0", 0, s(serId), s(numId), s(elementSer), s(elementNum)) == 1;
    }

    /** The message or link the mark came from; null when there is no such mark. */
    public static MarkSource getMarkSource(AppUtils.ElementRef markRef) {
        if (markRef == null) {
            return null;
        }
        // Deleted marks are not filtered out, so their source is still returned.
        Cursor c = Database.query("SELECT " + Marks.SRC_KIND + ", " + Marks.SRC_SER + ", " + Marks.SRC_NUM + ", "
                + Marks.SRC_URL + " FROM " + Marks.TABLE + " WHERE " + Marks.SER_ID + " = ? AND " + Marks.NUM_ID
                + " = ?", s(markRef.serId), s(markRef.numId));
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // Kind and url may come back null for a mark stored without a source, so the result
            // can fail isValid.
            return new MarkSource(c.getString(0), new AppUtils.ElementRef(c.getInt(1), c.getInt(2)), c.getString(3));
        } finally {
            c.close();
        }
    }

    /**
     * Links the mark to favourites or unlinks it. A given source is also pinned in favourites (linked) or
     * removed from them (!linked).
     */
    public static void updateFavoriteLink(Element mark, int serId, int numId, boolean linked,
                                          AppUtils.ElementRef srcRef, String srcUrl, String srcKind,
                                          Integer srcElementSer, Integer srcElementNum) {
        // An unknown pair changes nothing, favourites included.
        int incId = incIdOf(serId, numId);
        if (incId < 0) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put(Marks.LINKED, linked ? 1 : 0);
        if (srcKind != null) {
            cv.put(Marks.SRC_KIND, srcKind);
            if (srcRef != null) {
                cv.put(Marks.SRC_SER, srcRef.serId);
                cv.put(Marks.SRC_NUM, srcRef.numId);
            }
            if (srcUrl != null) {
                cv.put(Marks.SRC_URL, srcUrl);
            }
        }
        // The old linked value is read first: when it already matches and no source is given,
        // nothing is written, so no modify time, no save and no broadcast.
        int wasLinked = intQuery("SELECT " + Marks.LINKED + " FROM " + Marks.TABLE + " WHERE " + Marks.INC_ID + " = ?", 0, s(incId));
        if (wasLinked == (linked ? 1 : 0) && srcKind == null) {
            return;
        }
        cv.put(Marks.DATE_MODIFY, now());
        db().update(Marks.TABLE, cv, Marks.INC_ID + " = ?", new String[]{s(incId)});
        if (srcKind != null && srcRef != null) {
            // The favourite's element is the explicit srcElementSer/srcElementNum when given, else
            // the mark's element, else -1.
            int eSer = srcElementSer != null ? srcElementSer : (mark != null ? mark.getSerId() : -1);
            int eNum = srcElementNum != null ? srcElementNum : (mark != null ? mark.getNumId() : -1);
            if (linked) {
                // Linking pins the source message; addFavorite skips it when it is already pinned
                // in that list.
                addFavorite(srcKind, 123, eSer, eNum, srcRef.serId, srcRef.numId);
            } else {
                // Unlinking unpins the message from every list of that kind, because
                // clearMarkRecord filters only on kind and message pair.
                clearMarkRecord(srcRef.serId, srcRef.numId, srcKind);
            }
        }
        // Broadcasts and queues the save of the mark row, which now holds the new linked flag.
        changed(incId);
    }

    public static Folders getFolders() {
        ArrayList<Element.MarkAlarm> list = new ArrayList<>();
        // Folders across every element of the current user; deleted ones are left out.
        Cursor c = Database.query("SELECT " + Marks.INC_ID + ", " + Marks.TEXT + ", " + Marks.REMINDER + ", "
                + Marks.PERIOD + ", " + Marks.COLOR + " FROM " + Marks.TABLE + " WHERE " + Marks.IS_FOLDER
                + " = 1 AND " + Marks.STATE + " >= 0 AND " + Marks.USER_ID + " = ?", s(AppSettings.getCurrentUserId()));
        try {
            while (c.moveToNext()) {
                // Column order follows the SELECT above; the reminder is read as long.
                list.add(new Element.MarkAlarm(c.getInt(0), c.getString(1), c.getLong(2), c.getString(3), c.getInt(4)));
            }
        } finally {
            c.close();
        }
        return new Folders(list);
    }

    /** "" when there is no such folder. */
    public static String getFolderName(int folderId) {
        // A negative id, including the root's -1, gives "" without a query.
        if (folderId < 0) {
            return "";
        }
        String name = stringQuery("SELECT " + Marks.TEXT + " FROM " + Marks.TABLE + " WHERE " + Marks.INC_ID + " = ? AND "
                + Marks.IS_FOLDER + " = 1 AND " + Marks.STATE + " >= 0", s(folderId));
        return name == null ? "" : name;
    }

    /** The folder holding the mark or folder (-1 the root). */
    public static int getParentFolder(int incId) {
        // -1 both for a row at the root and for a missing row.
        return intQuery("SELECT " + Marks.FOLDER_ID + " FROM " + Marks.TABLE + " WHERE " + Marks.INC_ID + " = ?", -1, s(incId));
    }

    /** folderId -1 is the root; a folder is never moved into itself or below itself. */
    public static boolean moveMark(int incId, int folderId) {
        // Walks up from the target to the root, comparing each folder with the one being moved.
        // Moving folder 5 into folder 9 whose parent is 5 checks 9, then 5, and is refused; the
        // walk ends once getParentFolder gives -1.
        for (int f = folderId; f >= 0; f = getParentFolder(f)) {
            if (f == incId) {
                return false;
            }
        }
        ContentValues cv = new ContentValues();
        cv.put(Marks.FOLDER_ID, folderId);
        cv.put(Marks.DATE_MODIFY, now());
        db().update(Marks.TABLE, cv, Marks.INC_ID + " = ?", new String[]{s(incId)});
        changed(incId);
        return true;
    }

    /** The current user's mark folders on the element, by name. */
    public static ArrayList<MarkItem> loadFolders(int elementSer, int elementNum) {
        // SELECT * so that itemOf can read columns by position.
        return itemsOf("SELECT * FROM " + Marks.TABLE + " WHERE " + Marks.IS_FOLDER + " = 1 AND " + Marks.STATE
                + " >= 0 AND " + Marks.USER_ID + " = ? AND " + Marks.ELEMENT_SER + " = ? AND " + Marks.ELEMENT_NUM
                + " = ? ORDER BY " + Marks.TEXT, s(AppSettings.getCurrentUserId()), s(elementSer), s(elementNum));
    }

    /**
     * The current user's marks (without deleted ones), latest changes first.
     *
     * @param elementSer  the element (-1 with elementNum: all elements)
     * @param folderId    the folder (-1 the root); null: marks of all folders, without the folders
     * @param color       flag colour, 0 any
     * @param reminder    0 any, 1 with a reminder, 2 reminders that went off
     * @param search      text to search for, empty for none
     */
    public static ArrayList<MarkItem> loadMarks(int elementSer, int elementNum, Integer folderId, int color,
                                                int reminder, String search) {
        StringBuilder where = new StringBuilder(Marks.STATE + " >= 0 AND " + Marks.USER_ID + " = ?");
        ArrayList<String> args = new ArrayList<>();
        args.add(s(AppSettings.getCurrentUserId()));
        // Both -1 means all elements; if either is non-negative, both are matched exactly.
        if (elementSer >= 0 || elementNum >= 0) {
            where.append(" AND " + Marks.ELEMENT_SER + " = ? AND " + Marks.ELEMENT_NUM + " = ?");
            args.add(s(elementSer));
            args.add(s(elementNum));
        }
        // A folder id lists the rows directly inside it, marks and subfolders alike; null lists
        // marks in every folder and leaves the folders themselves out.
        if (folderId != null) {
            where.append(" AND " + Marks.FOLDER_ID + " = ?");
            args.add(s(folderId));
        } else {
            where.append(" AND " + Marks.IS_FOLDER + " = 0");
        }
        if (color > 0) {
            where.append(" AND " + Marks.COLOR + " = ?");
            args.add(s(color));
        }
        // 1 keeps marks with a one-time or a periodic reminder; 2 keeps one-time reminders whose
        // time is now or earlier.
        if (reminder == 1) {
            where.append(" AND (" + Marks.REMINDER + " > 0 OR " + Marks.PERIOD + " IS NOT NULL)");
        } else if (reminder == 2) {
            where.append(" AND " + Marks.REMINDER + " > 0 AND " + Marks.REMINDER + " <= ?");
            args.add(s(now()));
        }
        // The text is wrapped in % for a substring match; % or _ typed by the user also act as
        // LIKE wildcards.
        if (search != null && search.length() > 0) {
            where.append(" AND " + Marks.TEXT + " LIKE ?");
            args.add("%" + search + "%");
        }
        // Folders come first, then the most recently changed rows.
        return itemsOf("SELECT * FROM " + Marks.TABLE + " WHERE " + where + " ORDER BY " + Marks.IS_FOLDER
                + " DESC, " + Marks.DATE_MODIFY + " DESC", args.toArray(new String[0]));
    }

    /** MarkItem of each row of a "SELECT *" on the marks table */
    private static ArrayList<MarkItem> itemsOf(String sql, String... args) {
        ArrayList<MarkItem> items = new ArrayList<>();
        Cursor c = Database.query(sql, args);
        try {
            while (c.moveToNext()) {
                items.add(itemOf(c));
            }
        } finally {
            c.close();
        }
        return items;
    }

    /** MarkItem of one row of a "SELECT *" on the marks table */
    private static MarkItem itemOf(Cursor c) {
        // Reads columns by position, so it depends on the marks table's column order; any change
        // to that order must be matched here and in every query passed in.
        int elementSer = c.getInt(4);
        int elementNum = c.getInt(5);
        // Rows stored without an element (-1) get a null element.
        Element element = elementSer >= 0 ? ElementFactory.getElement(elementSer, elementNum) : null;
        boolean isFolder = c.getInt(7) == 1;
        MarkItem item = new MarkItem(element, c.getInt(0), c.getString(13), c.getInt(6), c.getInt(11), c.getInt(8),
                c.getInt(2), c.getInt(12), c.getInt(10), c.getInt(14), isFolder, false, c.getInt(3), c.getInt(1));
        item.periodKey = c.getString(9);
        item.elementType = elementSer;
        item.elementId = elementNum;
        if (isFolder) {
            // A folder shows how many reminders inside it went off
            item.folderAlarms = intQuery("SELECT COUNT(*) FROM " + Marks.TABLE + " WHERE " + Marks.FOLDER_ID + " = ? AND "
                    + Marks.STATE + " >= 0 AND " + Marks.REMINDER + " > 0 AND " + Marks.REMINDER + " <= ?", 0,
                    s(item.increment), s(now()));
        }
        return item;
    }

    // ── Favourites ──────────────────────────────────────────────────────

    /** Pinning a message again changes nothing. */
    public static void addFavorite(String kind, int listId, int elementSer, int elementNum, int msgSer, int msgNum) {
        // Duplicates are checked on kind, list and message pair only; the element is not compared.
        if (isFavoriteMessage(kind, listId, msgSer, msgNum)) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put(Favorites.KIND, kind);
        cv.put(Favorites.LIST_ID, listId);
        cv.put(Favorites.ELEMENT_SER, elementSer);
        cv.put(Favorites.ELEMENT_NUM, elementNum);
        cv.put(Favorites.MSG_SER, msgSer);
        cv.put(Favorites.MSG_NUM, msgNum);
        cv.put(Favorites.DATE, now());
        db().insert(Favorites.TABLE, null, cv);
        // -1 marks a change of favourites only: screens and the alarm are told, nothing goes to
        // the server.
        changed(-1);
    }

    /** listId < 0: in any list. */
    public static boolean isFavoriteMessage(String kind, int listId, int msgSer, int msgNum) {
        // A negative list id drops the list condition, so a pin in any list counts.
        if (listId < 0) {
            return intQuery("SELECT COUNT(*) FROM " + Favorites.TABLE + " WHERE " + Favorites.KIND + " = ? AND "
                    + Favorites.MSG_SER + " = ? AND " + Favorites.MSG_NUM + " = ?", 0, kind, s(msgSer), s(msgNum)) > 0;
        }
        return intQuery("SELECT COUNT(*) FROM " + Favorites.TABLE + " WHERE " + Favorites.KIND + " = ? AND "
                + Favorites.LIST_ID + " = ? AND " + Favorites.MSG_SER + " = ? AND " + Favorites.MSG_NUM + " = ?", 0,
                kind, s(listId), s(msgSer), s(msgNum)) > 0;
    }

    public static boolean isFavoriteInFeed(int elementSer, int elementNum, int msgSer, int msgNum) {
        // Looks only at feed favourites, and also matches the element.
        return intQuery("SELECT COUNT(*) FROM " + Favorites.TABLE + " WHERE " + Favorites.KIND + " = ? AND "
                + Favorites.ELEMENT_SER + " = ? AND " + Favorites.ELEMENT_NUM + " = ? AND " + Favorites.MSG_SER
                + " = ? AND " + Favorites.MSG_NUM + " = ?", 0, KIND_FEED_MSGS, s(elementSer), s(elementNum),
                s(msgSer), s(msgNum)) > 0;
    }

    /** The element has pinned messages or marks linked to favourites. */
    public static boolean isFavorite(int elementSer, int elementNum) {
        // True when either the favourites table has a row for the element or a live mark on it is
        // linked; favourite rows have no state column to filter.
        return intQuery("SELECT COUNT(*) FROM " + Favorites.TABLE + " WHERE " + Favorites.ELEMENT_SER + " = ? AND "
                + Favorites.ELEMENT_NUM + " = ?", 0, s(elementSer), s(elementNum)) > 0
                || intQuery("SELECT COUNT(*) FROM " + Marks.TABLE + " WHERE " + Marks.ELEMENT_SER + " = ? AND "
                + Marks.ELEMENT_NUM + " = ? AND " + Marks.LINKED + " = 1 AND " + Marks.STATE + " >= 0", 0,
                s(elementSer), s(elementNum)) > 0;
    }

    /** Removes the message from favourites; its mark stays. */
    public static void clearMarkRecord(int msgSer, int msgNum, String kind) {
        // Removes the pin from every list of that kind; screens are told only when a row was
        // really removed.
        int n = db().delete(Favorites.TABLE, Favorites.KIND + " = ? AND " + Favorites.MSG_SER + " = ? AND "
                + Favorites.MSG_NUM + " = ?", new String[]{kind, s(msgSer), s(msgNum)});
        if (n > 0) {
            changed(-1);
        }
    }

    public static void removeFavorite(int msgSer, int msgNum, String kind) {
        clearMarkRecord(msgSer, msgNum, kind);
    }

    /**
     * Unpins the message and deletes the mark linked to it.
     *
     * @param element the element the mark belongs to
     */
    public static void removeMark(Element element, int markSer, int markNum, int msgSer, int msgNum, String kind) {
        // The mark is soft-deleted if found; the message is unpinned even when the mark is
        // missing.
        int incId = incIdOf(markSer, markNum);
        if (incId >= 0) {
            deleteMark(element, incId);
        }
        clearMarkRecord(msgSer, msgNum, kind);
    }

    /**
     * The current user's mark taken from the source message, as {ser_id, num_id, linked};
     * null when there is none
     */
    private static int[] markOfSource(MarkSource source) {
        // Several live marks may come from one message; the most recently changed one wins.
        Cursor c = Database.query("SELECT " + Marks.SER_ID + ", " + Marks.NUM_ID + ", " + Marks.LINKED + " FROM "
                + Marks.TABLE + " WHERE " + Marks.SRC_KIND + " = ? AND " + Marks.SRC_SER + " = ? AND " + Marks.SRC_NUM
                + " = ? AND " + Marks.STATE + " >= 0 AND " + Marks.USER_ID + " = ? ORDER BY " + Marks.DATE_MODIFY
                + " DESC", source.kind, s(source.ref.serId), s(source.ref.numId), s(AppSettings.getCurrentUserId()));
        try {
            return c.moveToFirst() ? new int[]{c.getInt(0), c.getInt(1), c.getInt(2)} : null;
        } finally {
            c.close();
        }
    }

    /** The message's mark and whether it is in favourites; null when the source is not set. */
    public static MarkInfo findMark(MarkSource source) {
        // Returns before any query when the kind or the ref or url fails isValid.
        if (source == null || !source.isValid()) {
            return null;
        }
        MarkInfo info = new MarkInfo();
        int[] mark = markOfSource(source);
        info.ref = mark != null ? new Refs.ElementRef(mark[0], mark[1]) : null;
        // isAllowed mirrors the mark's linked flag and is false without a mark.
        info.isAllowed = mark != null && mark[2] == 1;
        // Pinned in any list of the kind counts, independent of whether a mark exists.
        info.isFavorite = isFavoriteMessage(source.kind, -1, source.ref.serId, source.ref.numId);
        info.loaded = true;
        info.marked = info.ref != null;
        if (info.ref != null) {
            // Caches the flag colour and reminder time in Element's static maps, keyed by the mark
            // ref, for other screens to read.
            Element.markTypes.put(info.ref, getFlagColor(info.ref));
            Element.reminderTimes.put(info.ref, intQuery("SELECT " + Marks.REMINDER + " FROM " + Marks.TABLE + " WHERE "
                    + Marks.SER_ID + " = ? AND " + Marks.NUM_ID + " = ?", 0, s(mark[0]), s(mark[1])));
        }
        return info;
    }

    /** The same for a pinned conversation message (the mark's pair as AppLog.ElementRef). */
    public static FavoriteInfo getFavorite(MarkSource source) {
        // null exactly when findMark rejects the source; an unmarked message still gives an object
        // with ref null.
        MarkInfo mark = findMark(source);
        if (mark == null) {
            return null;
        }
        FavoriteInfo info = new FavoriteInfo();
        info.ref = mark.ref != null ? new AppLog.ElementRef(mark.ref.serId, mark.ref.numId) : null;
        info.active = mark.isFavorite;
        info.marked = mark.marked;
        return info;
    }

    /** By server pair; 0 without a flag. */
    public static int getFlagColor(Refs.ElementRef markRef) {
        // A null ref or a missing row gives 0, no flag.
        return markRef == null ? 0 : intQuery("SELECT " + Marks.COLOR + " FROM " + Marks.TABLE + " WHERE " + Marks.SER_ID
                + " = ? AND " + Marks.NUM_ID + " = ?", 0, s(markRef.serId), s(markRef.numId));
    }

    public static int getMarkColor(AppLog.ElementRef markRef) {
        // type and id are used as the series and number.
        return markRef == null ? 0 : getFlagColor(new Refs.ElementRef(markRef.type, markRef.id));
    }

    /** Either a one-time or a periodic reminder counts. */
    public static boolean hasReminder(Refs.ElementRef markRef) {
        // A missing row or a null ref gives false.
        return markRef != null && intQuery("SELECT COUNT(*) FROM " + Marks.TABLE + " WHERE " + Marks.SER_ID + " = ? AND "
                + Marks.NUM_ID + " = ? AND (" + Marks.REMINDER + " > 0 OR " + Marks.PERIOD + " IS NOT NULL)", 0,
                s(markRef.serId), s(markRef.numId)) > 0;
    }

    public static boolean isReminderSet(AppLog.ElementRef markRef) {
        return markRef != null && hasReminder(new Refs.ElementRef(markRef.type, markRef.id));
    }

    /** 1 the reminder time has passed, 0 it is ahead, -1 no reminder. */
    public static int reminderState(int serId, int numId) {
        int time = intQuery("SELECT " + Marks.REMINDER + " FROM " + Marks.TABLE + " WHERE " + Marks.SER_ID + " = ? AND "
                + Marks.NUM_ID + " = ?", 0, s(serId), s(numId));
        // With now = 1000: time 1500 gives 0, time 900 gives 1, and time 0 or a missing row gives
        // -1.
        return time <= 0 ? -1 : (time > System.currentTimeMillis() / 1000 ? 0 : 1);
    }

    /** The mark to open; null when missing or deleted. */
    public static MarkItem getMarkItem(int serId, int numId) {
        // The query comes from Queries; itemOf reads it by position, so it has to select the marks
        // table's columns in table order.
        Queries.Query q = Queries.MarkQueryBuilder.build(serId, numId);
        Cursor c = Database.query(q.sql, q.args);
        try {
            return c.moveToFirst() ? itemOf(c) : null;
        } finally {
            c.close();
        }
    }

    public static void setMarkColor(int serId, int numId, int color) {
        // Goes through updateMark, so the modify time moves and the mark is queued for the server.
        updateMark(null, incIdOf(serId, numId), null, color, null);
    }

    /** A time in unix seconds or a periodic key; 0 and null clear the reminder. */
    public static void setMarkReminder(int serId, int numId, int time, String periodKey) {
        // A negative time is stored as 0.
        updateMark(null, incIdOf(serId, numId), null, null, Math.max(time, 0));
        // A positive time clears the periodic key, and a time of 0 stores periodKey instead; each
        // step calls changed, so a save can be queued twice.
        updatePeriodKey(null, serId, numId, time > 0 ? null : periodKey);
    }

    /**
     * Swaps two pinned messages of the kind. Favourites are ordered by _id, so the rows swap their
     * contents.
     */
    public static void swapFavorites(String kind, int ser1, int num1, int ser2, int num2) {
        // _id and kind are left out, so each row keeps its place in _id order and takes over the
        // other row's content.
        String[] cols = {Favorites.LIST_ID, Favorites.ELEMENT_SER, Favorites.ELEMENT_NUM, Favorites.MSG_SER,
                Favorites.MSG_NUM, Favorites.DATE};
        String where = Favorites.KIND + " = ? AND " + Favorites.MSG_SER + " = ? AND " + Favorites.MSG_NUM + " = ?";
        int id1 = intQuery("SELECT " + Favorites.ID + " FROM " + Favorites.TABLE + " WHERE " + where, -1, kind, s(ser1), s(num1));
        int id2 = intQuery("SELECT " + Favorites.ID + " FROM " + Favorites.TABLE + " WHERE " + where, -1, kind, s(ser2), s(num2));
        // Nothing happens when either message is not pinned or both pairs point to the same row.
        if (id1 < 0 || id2 < 0 || id1 == id2) {
            return;
        }
        // Both rows are read before writing, since the first update overwrites row id1.
        ContentValues row1 = favoriteRow(id1, cols);
        ContentValues row2 = favoriteRow(id2, cols);
        // The two updates commit together or not at all.
        db().beginTransaction();
        try {
            db().update(Favorites.TABLE, row2, Favorites.ID + " = ?", new String[]{s(id1)});
            db().update(Favorites.TABLE, row1, Favorites.ID + " = ?", new String[]{s(id2)});
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
        }
        changed(-1);
    }

    private static ContentValues favoriteRow(int id, String[] cols) {
        ContentValues cv = new ContentValues();
        Cursor c = db().query(Favorites.TABLE, cols, Favorites.ID + " = ?", new String[]{s(id)}, null, null, null);
        try {
            if (c.moveToFirst()) {
                for (int i = 0; i < cols.length; i++) {
                    // Every copied column is read as int.
                    cv.put(cols[i], c.getInt(i));
                }
            }
        } finally {
            c.close();
        }
        return cv;
    }

    // ── Broadcast and server ────────────────────────────────────────────

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Saves and syncs run one at a time, in order of change: the server takes versions of the same second
     * (date_modify) in order of arrival, so the last must arrive last; and a sync never sees a mark whose
     * number the server gave but the database has not yet stored.
     */
    private static final ExecutorService serverSaves =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    // A daemon thread, so queued saves do not keep the process alive.
                    Thread t = new Thread(r, "marks-save");
                    t.setDaemon(true);
                    return t;
                }
            });

    /** Tells screens, the alarm and the server; incId -1 is a change of favourites only. */
    private static void changed(int incId) {
        // The alarm is rescheduled on every change, favourites-only ones included.
        Alarmer.schedule();
        BaseActivity.broadcastMessage(MSG_MARK_CHANGED, incId);
        // Favourite changes (-1) and failed inserts (-1 from insertMark) are never sent.
        if (incId > 0) {
            saveOnServer(incId);
        }
    }

    /** The row is read when its turn comes. */
    private static void saveOnServer(final int incId) {
        // The row is read when the task runs, so several queued saves of one mark each send its
        // state at that moment.
        serverSaves.execute(new Runnable() {
            @Override
            public void run() {
                serverSave(incId);
            }
        });
    }

    /**
     * Shared by rowJson and merge as the set of columns exchanged with the server; inc_id is
     * absent and stays local.
     */
    private static final String[] SYNC_COLUMNS = {Marks.SER_ID, Marks.NUM_ID, Marks.USER_ID, Marks.ELEMENT_SER,
            Marks.ELEMENT_NUM, Marks.DATE, Marks.IS_FOLDER, Marks.DATE_MODIFY, Marks.PERIOD, Marks.STATE, Marks.COLOR,
            Marks.REMINDER, Marks.TEXT, Marks.FOLDER_ID, Marks.SRC_KIND, Marks.SRC_SER, Marks.SRC_NUM, Marks.SRC_URL,
            Marks.LINKED};

    private static JSONObject rowJson(int incId) {
        Cursor c = db().query(Marks.TABLE, SYNC_COLUMNS, Marks.INC_ID + " = ?", new String[]{s(incId)}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            JSONObject o = new JSONObject();
            for (int i = 0; i < SYNC_COLUMNS.length; i++) {
                // NULL columns are left out of the JSON.
                if (c.isNull(i)) {
                    continue;
                }
                // Text columns go as strings, all others as int.
                if (c.getType(i) == Cursor.FIELD_TYPE_STRING) {
                    o.put(SYNC_COLUMNS[i], c.getString(i));
                } else {
                    o.put(SYNC_COLUMNS[i], c.getInt(i));
                }
            }
            // A new mark goes without a number; its folder as the folder's server number
            if (o.optInt(Marks.NUM_ID) <= 0) {
                o.remove(Marks.NUM_ID);
            }
            // A folder is sent as its server number: folder_id 7 whose row has num_id 311 sends
            // 311. A folder not yet numbered sends its negative num_id, and a missing folder row
            // sends -1.
            int folder = o.optInt(Marks.FOLDER_ID, -1);
            if (folder >= 0) {
                o.put(Marks.FOLDER_ID, intQuery("SELECT " + Marks.NUM_ID + " FROM " + Marks.TABLE + " WHERE "
                        + Marks.INC_ID + " = ?", -1, s(folder)));
            }
            return o;
        } catch (Exception e) {
            // Any failure building the JSON leaves the row unsent.
            AppLog.logException(e);
            return null;
        } finally {
            c.close();
        }
    }

    /**
     * Syncs with the server in the background: server marks newer than local ones are written to the database,
     * local ones missing there or newer are sent. Screens then get 64.
     */
    public static void syncWithServer() {
        syncWithServer(null);
    }

    /** onDone runs on the main thread when the sync ends, also after a failure. */
    public static void syncWithServer(final Runnable onDone) {
        // The user id is read on the calling thread, before the task is queued behind pending
        // saves.
        final int userId = AppSettings.getCurrentUserId();
        serverSaves.execute(new Runnable() {
            @Override
            public void run() {
                JSONArray remote = serverList(userId);
                // On failure only onDone runs: no merge, no broadcast.
                if (remote == null) {
                    if (onDone != null) {
                        mainHandler.post(onDone);
                    }
                    return;
                }
                final ArrayList<Integer> toSend = new ArrayList<>();
                final boolean changed = merge(remote, userId, toSend);
                // Sent inline on the same thread, so the sends finish before the main-thread post
                // below.
                for (int incId : toSend) {
                    serverSave(incId);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Alarm and broadcast only when merge wrote something.
                        if (changed) {
                            Alarmer.schedule();
                            BaseActivity.broadcastMessage(MSG_MARKS_SYNCED, -1);
                        }
                        if (onDone != null) {
                            onDone.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * Synchronized on the class, so merges never overlap.
     */
    private static synchronized boolean merge(JSONArray remote, int userId, ArrayList<Integer> toSend) {
        boolean changed = false;
        // Keys are "ser:num" of every received mark, used at the end to find local rows the server
        // lacks.
        HashSet<String> seen = new HashSet<>();
        // Folders of the received marks as server numbers, turned into local inc_ids once all are written
        HashMap<String, Integer> folders = new HashMap<>();
        SQLiteDatabase db = db();
        for (int i = 0; i < remote.length(); i++) {
            JSONObject o = remote.optJSONObject(i);
            if (o == null) {
                continue;
            }
            // A missing pair half becomes -1.
            int ser = o.optInt(Marks.SER_ID, -1);
            int num = o.optInt(Marks.NUM_ID, -1);
            seen.add(ser + ":" + num);
            // the name of the mark's element comes with it: an element the app could not name takes it
            Element named = o.has("element_name")
                    ? ElementFactory.getElement(o.optInt(Marks.ELEMENT_SER), o.optInt(Marks.ELEMENT_NUM)) : null;
            // Only an element whose name is empty takes the received name.
            if ((named != null) && named.getName().isEmpty()) {
                named.setName(o.optString("element_name"));
                changed = true;
            }
            // -1 when there is no local row.
            int localModify = intQuery("SELECT " + Marks.DATE_MODIFY + " FROM " + Marks.TABLE + " WHERE " + Marks.SER_ID
                    + " = ? AND " + Marks.NUM_ID + " = ?", -1, s(ser), s(num));
            int remoteModify = o.optInt(Marks.DATE_MODIFY, 0);
            // The local row wins when it is as new or newer; only a strictly newer one is queued
            // for sending. Local 100 against remote 90 is sent, 100 against 100 is left alone.
            if (localModify >= 0 && localModify >= remoteModify) {
                if (localModify > remoteModify) {
                    toSend.add(incIdOf(ser, num));
                }
                continue;
            }
            ContentValues cv = new ContentValues();
            // Only int, long and string values are copied; JSON null or other types leave the
            // column untouched on update.
            for (String col : SYNC_COLUMNS) {
                Object v = o.opt(col);
                if (v instanceof Integer || v instanceof Long) {
                    cv.put(col, ((Number) v).intValue());
                } else if (v instanceof String) {
                    cv.put(col, (String) v);
                }
            }
            // The server's folder is a server number, so the row starts at the root and is
            // repointed in the second pass.
            cv.put(Marks.FOLDER_ID, -1);
            if (localModify < 0) {
                db.insert(Marks.TABLE, null, cv);
            } else {
                db.update(Marks.TABLE, cv, Marks.SER_ID + " = ? AND " + Marks.NUM_ID + " = ?", new String[]{s(ser), s(num)});
            }
            // Remembers the server folder number of each written row.
            folders.put(ser + ":" + num, o.optInt(Marks.FOLDER_ID, -1));
            changed = true;
        }
        // Runs after every row is written, so a folder received in the same list can be found.
        for (Map.Entry<String, Integer> f : folders.entrySet()) {
            String[] pair = f.getKey().split(":");
            if (f.getValue() >= 0) {
                ContentValues cv = new ContentValues();
                // Turns the folder's server pair (same owner, folder number) into its local
                // inc_id; -1 when the folder is not stored locally leaves the row at the root.
                cv.put(Marks.FOLDER_ID, incIdOf(Integer.parseInt(pair[0]), f.getValue()));
                // The split pair serves directly as the selection arguments.
                db.update(Marks.TABLE, cv, Marks.SER_ID + " = ? AND " + Marks.NUM_ID + " = ?", pair);
            }
        }
        // All rows of the user, deleted ones and ones with a negative number included; rows the
        // server did not list are queued. Rows already queued as newer are in seen and are not
        // added twice.
        Cursor c = Database.query("SELECT " + Marks.INC_ID + ", " + Marks.SER_ID + ", " + Marks.NUM_ID + " FROM "
                + Marks.TABLE + " WHERE " + Marks.USER_ID + " = ?", s(userId));
        try {
            while (c.moveToNext()) {
                if (!seen.contains(c.getInt(1) + ":" + c.getInt(2))) {
                    toSend.add(c.getInt(0));
                }
            }
        } finally {
            c.close();
        }
        return changed;
    }

    /** null when the server cannot be reached. */
    private static JSONArray serverList(int userId) {
        try {
            String body = HttpConfigurer.get(ServerConfig.getBaseUrl() + "/api/marks?user=" + userId);
            // A body without a "marks" array also gives null and counts as a failure.
            return new JSONObject(body).optJSONArray("marks");
        } catch (Exception e) {
            AppLog.warn("FAVST", "marks list failed: " + e.getMessage());
            return null;
        }
    }

    /** POSTs the row as JSON; a new mark takes the number the server gives. */
    private static void serverSave(int incId) {
        // Nothing is sent when the row no longer exists or its JSON could not be built.
        JSONObject row = rowJson(incId);
        if (row == null) {
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ServerConfig.getBaseUrl() + "/api/marks/save").openConnection();
            HttpConfigurer.configure(connection);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(row.toString().getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            // A non-2xx answer is only logged; the next sync queues the row again if it is still
            // missing or newer on the server.
            if (code < 200 || code >= 300) {
                AppLog.warn("FAVST", "marks save HTTP " + code);
            } else if (!row.has(Marks.NUM_ID)) {
                // Reads the whole response body as one string.
                String body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                ContentValues cv = new ContentValues();
                // Replaces -incId with the server number; marks inside this folder point to its
                // inc_id and stay valid.
                cv.put(Marks.NUM_ID, new JSONObject(body).getInt(Marks.NUM_ID));
                db().update(Marks.TABLE, cv, Marks.INC_ID + " = ?", new String[]{s(incId)});
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Tells screens which mark got its number.
                        BaseActivity.broadcastMessage(MSG_MARKS_SYNCED, incId);
                    }
                });
            }
        } catch (Exception e) {
            // Network and JSON failures are logged and the row stays as it was.
            AppLog.warn("FAVST", "marks save failed: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Only soft-deletes the mark; favourites are left as they are.
     */
    public static void removeMark(Element element, int incId) {
        deleteMark(element, incId);
    }

    /** Same as getPeriodKey. */

    public static String getPeriodicReminder(int serId, int numId) {
        // Empty keys come back as null.
        return getPeriodKey(serId, numId);
    }
}
