/*
 * Keeps one lazily created SQLiteOpenHelper for the app's database file and hands out its writable
 * database to all the static helpers. Tables come from Tables.CREATE_ALL. On a version change
 * every table in Tables.TABLES is dropped and recreated, so an upgrade loses stored rows. The
 * query methods return raw cursors that the caller must close, while describe and clearAll walk
 * Tables.TABLES.
 */
package app.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.database.Queries;
import appbase.ContextInstaller;
import db.Tables;

/**
 * The app's local database (SQLite through SQLiteOpenHelper); the tables are in db.Tables.
 */
public class Database extends SQLiteOpenHelper {

    public static final String NAME = "talvovan.db";
    public static final int VERSION = 1;

    private static Database instance;

    private Database(Context context) {
        super(context, NAME, null, VERSION);
    }

    /**
     * synchronized so that two threads asking at once build only one helper; ContextInstaller must
     * have a context before the first call.
     */
    private static synchronized Database helper() {
        if (instance == null) {
            instance = new Database(ContextInstaller.getContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : Tables.CREATE_ALL) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only tables listed in TABLES are dropped before onCreate runs again, so TABLES has to
        // cover everything CREATE_ALL creates.
        for (String table : Tables.TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    public static SQLiteDatabase getDatabase() {
        // The first call may create or open the file and run onCreate or onUpgrade, so it does
        // disk work on the calling thread.
        return helper().getWritableDatabase();
    }

    /** Deletes every row; the tables stay. */
    public static void clearAll() {
        SQLiteDatabase db = getDatabase();
        for (String table : Tables.TABLES) {
            // A null where clause deletes every row; the table definitions are untouched.
            db.delete(table, null, null);
        }
    }

    /** A link from text, for opening: one without a scheme ("www.site.ru") gets http://. */
    public static String wrapUrl(String url) {
        if (url == null || url.contains("://") || url.startsWith("mailto:") || url.startsWith("tel:")) return url;
        return "http://" + url;
    }

    /**
     * The database for the log: file, version, row count of each table.
     */
    public static String describe() {
        SQLiteDatabase db = getDatabase();
        StringBuilder sb = new StringBuilder();
        sb.append("db=").append(db.getPath()).append(" v=").append(db.getVersion());
        for (String table : Tables.TABLES) {
            // Table names are concatenated into the SQL, so they come only from Tables.TABLES,
            // never from input.
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
            try {
                // An empty cursor prints 0. The output reads like "db=<path> v=1 t=3" for a table
                // t holding three rows.
                sb.append(' ').append(table).append('=').append(c.moveToFirst() ? c.getLong(0) : 0);
            } finally {
                c.close();
            }
        }
        return sb.toString();
    }

    /**
     * @return a cursor the caller closes
     */
    public static Cursor query(Queries.Query query) {
        // The cursor stays open; the caller closes it when done.
        return getDatabase().rawQuery(query.sql, query.args);
    }

    public static Cursor query(String sql, String... args) {
        return getDatabase().rawQuery(sql, args);
    }

    /**
     * The user's important unread notifications, newest first: columns _id, text.
     */
    public static Cursor queryNotifications(int userId) {
        // userId goes in as a "?" parameter; only rows with the important flag 1 and the read flag
        // 0 come back.
        return query("SELECT " + Tables.Notifications.ID + ", " + Tables.Notifications.TEXT
                        + " FROM " + Tables.Notifications.TABLE
                        + " WHERE " + Tables.Notifications.USER_ID + " = ? AND "
                        + Tables.Notifications.IMPORTANT + " = 1 AND " + Tables.Notifications.IS_READ + " = 0"
                        + " ORDER BY " + Tables.Notifications.DATE + " DESC",
                String.valueOf(userId));
    }
}
