package app.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.database.Queries;
import appbase.ContextInstaller;
import db.Tables;

/**
 * Локальная база приложения (SQLite через SQLiteOpenHelper). Таблицы описаны в db.Tables.
 */
public class Database extends SQLiteOpenHelper {

    public static final String NAME = "talvovan.db";
    public static final int VERSION = 1;

    private static Database instance;

    private Database(Context context) {
        super(context, NAME, null, VERSION);
    }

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
        for (String table : Tables.TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /**
     * База для чтения и записи
     */
    public static SQLiteDatabase getDatabase() {
        return helper().getWritableDatabase();
    }

    /** Удалить все строки всех таблиц */
    public static void clearAll() {
        SQLiteDatabase db = getDatabase();
        for (String table : Tables.TABLES) {
            db.delete(table, null, null);
        }
    }

    /** Адрес ссылки из текста для открытия: без схемы ("www.site.ru") - http:// */
    public static String wrapUrl(String url) {
        if (url == null || url.contains("://") || url.startsWith("mailto:") || url.startsWith("tel:")) return url;
        return "http://" + url;
    }

    /**
     * Описание базы для лога: файл, версия, число строк в таблицах
     */
    public static String describe() {
        SQLiteDatabase db = getDatabase();
        StringBuilder sb = new StringBuilder();
        sb.append("db=").append(db.getPath()).append(" v=").append(db.getVersion());
        for (String table : Tables.TABLES) {
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
            try {
                sb.append(' ').append(table).append('=').append(c.moveToFirst() ? c.getLong(0) : 0);
            } finally {
                c.close();
            }
        }
        return sb.toString();
    }

    /**
     * Выполнить запрос
     *
     * @return курсор, его закрывает вызывающий
     */
    public static Cursor query(Queries.Query query) {
        return getDatabase().rawQuery(query.sql, query.args);
    }

    /**
     * Выполнить запрос со значениями параметров "?"
     */
    public static Cursor query(String sql, String... args) {
        return getDatabase().rawQuery(sql, args);
    }

    /**
     * Важные непрочитанные уведомления пользователя, новые первыми: столбцы _id, text
     */
    public static Cursor queryNotifications(int userId) {
        return query("SELECT " + Tables.Notifications.ID + ", " + Tables.Notifications.TEXT
                        + " FROM " + Tables.Notifications.TABLE
                        + " WHERE " + Tables.Notifications.USER_ID + " = ? AND "
                        + Tables.Notifications.IMPORTANT + " = 1 AND " + Tables.Notifications.IS_READ + " = 0"
                        + " ORDER BY " + Tables.Notifications.DATE + " DESC",
                String.valueOf(userId));
    }
}
