/*
 * Keeps per-type attachment values as one JSON object of id-to-value pairs in the settings
 * storage, and logs each change as a row in a local SQLite table. AttachmentStore rereads its JSON
 * from storage before every get or put and writes the whole object back after a put, so two stores
 * with the same name see each other's writes. recordHistory builds an unnamed store only to
 * serialise one pair, and historyQuery finds rows by the "<id>" marker written into value.
 */
package attachments;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.animation.AppLog;
import app.animation.IniStorage;
import app.data.Database;
import app.database.Queries;

/**
 * Attachments of objects (attention flags, reminders): one key-value store per attachment type,
 * keyed by object id, kept in the settings storage; and the history of their changes in the local
 * database (table attachment_history).
 */
public class AttachmentSettings
{
    private static final String SECTION = "Attachments";

    /** History: _id, type (type id), date (epoch seconds), pairs (the changed entries), value ("<id>" per changed object) */
    public static final String HISTORY_TABLE = "attachment_history";

    /**
     * Key-value pairs of one attachment type. A store with a name reads and writes the settings
     * storage; a store without one (new AttachmentStore(0, 0)) only holds what parse gave it.
     */
    public static class AttachmentStore
    {
        /**
         * A null name means the store never reads or writes the settings storage.
         */
        private final String name;
        /**
         * Insertion-ordered, so toString writes keys in the order they were first added.
         */
        private final Map<String, String> values = new LinkedHashMap<>();

        /**
         * Unnamed store of category and subtype (not saved)
         */
        public AttachmentStore(int category, int subtype)
        {
            // Starts empty and holds only what parse or direct puts give it.
            this.name = null;
        }

        AttachmentStore(String name)
        {
            this.name = name;
        }

        private void reload()
        {
            // For a named store, values are replaced from storage on each access, so anything not
            // yet written is dropped.
            if (name != null)
            {
                values.clear();
                // Reloaded without defaults, so keys missing from storage are gone after this.
                parse(IniStorage.getString(SECTION, name, "", true), null);
            }
        }

        /**
         * Reads the pairs written by toString; pairs of defaults are taken for keys the text lacks.
         */
        public void parse(String text, AttachmentStore defaults)
        {
            // Null or empty text adds nothing, but defaults still apply.
            if (text != null && text.length() > 0)
            {
                try
                {
                    JSONObject json = new JSONObject(text);
                    for (Iterator<String> it = json.keys(); it.hasNext(); )
                    {
                        String key = it.next();
                        // Keys already present are overwritten; non-string JSON values are stored
                        // as their text.
                        values.put(key, json.optString(key, ""));
                    }
                }
                catch (JSONException e)
                {
                    // Unparseable text leaves values as they were, apart from the defaults below.
                    AppLog.warn("ATTACH", "bad pairs " + text);
                }
            }
            if (defaults != null)
            {
                for (Map.Entry<String, String> e : defaults.values.entrySet())
                {
                    // Defaults only fill gaps: text {"1":"a"} with defaults {"1":"b","2":"c"}
                    // gives 1=a and 2=c.
                    if (!values.containsKey(e.getKey()))
                        values.put(e.getKey(), e.getValue());
                }
            }
        }

        /**
         * The lock is per instance, and storeFor creates a new instance on every call.
         */
        public synchronized String getString(String key, String def)
        {
            reload();
            String v = values.get(key);
            return v != null ? v : def;
        }

        /**
         * Stores the value; an empty or null value removes the key.
         */
        public synchronized void putString(String key, String value)
        {
            reload();
            // An empty value means removal, so "" cannot be stored through this method.
            if (value == null || value.length() == 0)
                values.remove(key);
            else
                values.put(key, value);
            // The full object is written back; putString("12", "red") on an empty store writes
            // {"12":"red"}.
            if (name != null)
                IniStorage.putString(SECTION, name, toString(), true);
        }

        @Override
        public String toString()
        {
            return new JSONObject(values).toString();
        }
    }

    /**
     * The store named by AttachmentTypes.settingsKey
     */
    public static AttachmentStore storeFor(String key)
    {
        // A new store on every call; its state lives only in the settings storage.
        return new AttachmentStore(key);
    }

    /**
     * The store of the attachment type id (AttachmentTypes.typeId)
     */
    public static AttachmentStore forType(int typeId)
    {
        // Type 5 maps to the name attachments_5.
        return storeFor("attachments_" + typeId);
    }

    private static SQLiteDatabase historyDb()
    {
        SQLiteDatabase db = Database.getDatabase();
        // Run before every insert and query, so the table exists whenever they touch it.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + HISTORY_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "type INTEGER NOT NULL, date INTEGER NOT NULL, pairs TEXT, value TEXT)");
        return db;
    }

    /**
     * Records that the attachment of the object changed to value ("" - removed).
     */
    public static void recordHistory(int typeId, int objectId, String value)
    {
        AttachmentStore pairs = new AttachmentStore(0, 0);
        // A null value is stored as "", which means removed.
        pairs.values.put(String.valueOf(objectId), value != null ? value : "");
        ContentValues cv = new ContentValues();
        cv.put("type", typeId);
        // Epoch seconds, not milliseconds.
        cv.put("date", System.currentTimeMillis() / 1000L);
        cv.put("pairs", pairs.toString());
        // The angle brackets delimit the id, so the LIKE in historyQuery matches whole ids: "<12>"
        // is not found by a search for 1, whose pattern is %<1>%.
        cv.put("value", "<" + objectId + ">");
        historyDb().insert(HISTORY_TABLE, null, cv);
    }

    /**
     * History rows of the object for the given types, newest first: _id, type, date, pairs, value
     */
    public static Queries.Query historyQuery(int objectId, int... typeIds)
    {
        // Called only so that the table exists before the query runs.
        historyDb();
        StringBuilder in = new StringBuilder();
        String[] args = new String[typeIds.length + 1];
        for (int i = 0; i < typeIds.length; i++)
        {
            // One placeholder per type: types 3 and 4 give IN (?,?) with args ["3", "4",
            // "%<id>%"].
            in.append(i > 0 ? ",?" : "?");
            args[i] = String.valueOf(typeIds[i]);
        }
        args[typeIds.length] = "%<" + objectId + ">%";
        // Rows from the same second are ordered by _id, so the latest insert still comes first.
        return new Queries.Query("SELECT _id, type, date, pairs, value FROM " + HISTORY_TABLE
                + " WHERE type IN (" + in + ") AND value LIKE ? ORDER BY date DESC, _id DESC", args);
    }
}
