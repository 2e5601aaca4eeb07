/*
 * Keeps the current user's contact list in two local tables, contact groups and their members, and
 * serves it as ContactGroup elements with member copies. getAll reads the tables at once and, on
 * the first call of a run, also starts a background fetch whose JSON answer store writes in one
 * transaction, replacing the user's rows. Screens learn of the new data from event 1 and redraw by
 * calling getAll again. store also puts presence, notes and feed flags on ElementFactory's shared
 * user instances, and readGroups and readMembers turn the rows back into elements ordered by their
 * stored position.
 */
package model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.animation.AppLog;
import app.animation.AuthSession;
import app.animation.ContactsEventSender;
import app.animation.HttpConfigurer;
import app.animation.ServerConfig;
import app.data.Database;
import db.Tables;

/**
 * The user's contact groups in order, each with its users, kept in the local database. The server's list
 * (GET /api/contacts, with presence and public notes) is loaded in the background on the first read of a run,
 * after which screens get RM_CATALOGS_LOADED (1) with catalogue -1; every ContactActions answer brings it too.
 */
public class ContactsCache {

    /** The contacts' catalogue id in RM_CATALOGS_LOADED. */
    public static final int CONTACTS_CATALOG = -1;
    /**
     * GROUP_TYPE matches Element.TYPE_CONTACT_GROUP and is used both to look up group instances
     * and as the third argument of event 1. USER_TYPE matches Element.TYPE_USER.
     */
    public static final int GROUP_TYPE = -1;
    public static final int USER_TYPE = 2;

    /** Target of load message 20; the contact list screen shows its preloader for it. */
    private static final String LOAD_TARGET = "Актуализация данных";

    /**
     * Static and volatile, so all instances and the loader thread share one flag. It is set before
     * the thread starts, so a second getAll during a fetch does not start another one. Only a
     * failed fetch clears it, so after a success the server is not asked again until the process
     * restarts.
     */
    private static volatile boolean loadStarted = false;

    /**
     * Stays -1 until the first getAll; only trace reads it.
     */
    private int lastCount = -1;

    /**
     * Logs why the list is refreshed and how many groups the last read gave.
     */
    public void trace(String reason) {
        AppLog.log("CONTACTS_CACHE", reason + " groups=" + lastCount + " loaded=" + loadStarted);
    }

    /**
     * The current user's contact groups in order, with their users.
     * The first call of a run also asks the server for the list.
     */
    public List<Element> getAll() {
        // The read below still runs at once on the calling thread. The first call therefore
        // returns what an earlier run stored, or an empty list, and the server's list appears on
        // the next read after event 1.
        if (!loadStarted) {
            load();
        }
        List<Element> groups = readGroups();
        lastCount = groups.size();
        return groups;
    }

    /**
     * Fetches the list from the server in the background.
     */
    public static void load() {
        // Set on the calling thread, not inside the thread, so that calls made before the thread
        // is scheduled see it and do not start a second load.
        loadStarted = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Event 20 goes out with third argument 0 before the request and 1 after it. The
                // closing event is sent after both success and failure, so the preloader is always
                // taken down.
                ContactsEventSender.send(20, 0, 0, LOAD_TARGET);
                try {
                    store(HttpConfigurer.get(ServerConfig.getBaseUrl() + "/api/contacts"));
                    // Reached only when store returned without throwing. A failed fetch or parse
                    // sends no event 1, and screens keep the list they have.
                    ContactsEventSender.send(1, 0, GROUP_TYPE, new int[]{CONTACTS_CATALOG});
                } catch (Exception ex) {
                    AppLog.error("CONTACTS_CACHE", "load failed: " + ex.getMessage());
                    // the next read tries again
                    loadStarted = false;
                }
                ContactsEventSender.send(20, 0, 1, LOAD_TARGET);
            }
        }, "contacts-load").start();
    }

    /**
     * Replaces the stored list with the server's answer ({groups: [...]}).
     */
    public static void store(String json) throws Exception {
        // A missing "groups" key or a non-JSON answer throws here, before anything is deleted, so
        // the stored list stays as it was.
        JSONArray groups = new JSONObject(json).getJSONArray("groups");
        // Every row is tagged with the signed-in user's id, and both deletes and reads filter by
        // it, so lists of different accounts on one device do not mix.
        String owner = String.valueOf(AuthSession.getUserId());
        SQLiteDatabase db = Database.getDatabase();
        // The deletes and inserts run as one transaction. If a required value is missing, for
        // example a group or member without "id", getInt throws and setTransactionSuccessful is
        // skipped. endTransaction then rolls back and the old rows remain. Changes already made to
        // shared instances in the loop are not rolled back.
        db.beginTransaction();
        try {
            db.delete(Tables.ContactGroups.TABLE, Tables.ContactGroups.OWNER + " = ?", new String[]{owner});
            db.delete(Tables.ContactMembers.TABLE, Tables.ContactMembers.OWNER + " = ?", new String[]{owner});
            for (int i = 0; i < groups.length(); i++) {
                JSONObject g = groups.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put(Tables.ContactGroups.ID, g.getInt("id"));
                values.put(Tables.ContactGroups.OWNER, owner);
                values.put(Tables.ContactGroups.NAME, g.optString("name", ""));
                values.put(Tables.ContactGroups.TYPE, g.optInt("type", 0));
                // The index in the server's array is stored as the position. readGroups sorts by
                // it, so the server's order survives the round trip through the database.
                values.put(Tables.ContactGroups.POSITION, i);
                values.put(Tables.ContactGroups.PARENT_ID, g.optInt("parent_id", 0));
                values.put(Tables.ContactGroups.PARENT_TYPE, g.optInt("parent_type", 0));
                // isNull is true both for an absent key and for JSON null, so either case stores
                // SQL NULL rather than a text value.
                values.put(Tables.ContactGroups.PARENT_NAME, g.isNull("parent_name") ? null : g.optString("parent_name"));
                db.insert(Tables.ContactGroups.TABLE, null, values);
                // the parent's feed flag, as for the members below: readGroups copies it from the shared instance
                if (g.optInt("parent_id", 0) > 0)
                    ElementFactory.get(g.getInt("parent_id"), g.optInt("parent_type", 0)).setHasForum(g.optBoolean("parent_forum"));

                // optJSONArray gives null for a missing "members" key. The loop then does not run,
                // and the group is stored with no members.
                JSONArray members = g.optJSONArray("members");
                for (int j = 0; members != null && j < members.length(); j++) {
                    JSONObject m = members.getJSONObject(j);
                    ContentValues mv = new ContentValues();
                    mv.put(Tables.ContactMembers.OWNER, owner);
                    mv.put(Tables.ContactMembers.GROUP_ID, g.getInt("id"));
                    mv.put(Tables.ContactMembers.USER_ID, m.getInt("id"));
                    mv.put(Tables.ContactMembers.NAME, m.optString("name", ""));
                    mv.put(Tables.ContactMembers.COMPANY, m.isNull("company") ? null : m.optString("company"));
                    mv.put(Tables.ContactMembers.POSITION, j);
                    // The feed flag goes only to the shared user instance. Member copies made
                    // later by ElementFactory.create pick it up from there.
                    ElementFactory.get(m.getInt("id"), USER_TYPE).setHasForum(m.optBoolean("forum"));
                    db.insert(Tables.ContactMembers.TABLE, null, mv);
                    // presence and the public note go to the user's shared instance
                    BizonUser user = (BizonUser) ElementFactory.get(m.getInt("id"), USER_TYPE);
                    // A missing "online" counts as offline. The second argument is always 0 here.
                    user.setOnline(m.optBoolean("online", false), 0);
                    // A missing note clears the note, and a missing note_date gives 0.
                    user.setNote(m.isNull("note") ? null : m.optString("note"), m.optLong("note_date", 0));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        AppLog.log("CONTACTS_CACHE", "stored groups=" + groups.length());
    }

    /**
     * Returns the shared ContactGroup instances rather than new ones. Each call overwrites their
     * name, kind, parent and members in place, so lists returned earlier show the new data too. It
     * runs one members query per group.
     */
    private static List<Element> readGroups() {
        List<Element> result = new ArrayList<>();
        String owner = String.valueOf(AuthSession.getUserId());
        Cursor c = Database.query("SELECT " + Tables.ContactGroups.ID + ", " + Tables.ContactGroups.NAME + ", "
                        + Tables.ContactGroups.TYPE + ", " + Tables.ContactGroups.PARENT_ID + ", "
                        + Tables.ContactGroups.PARENT_TYPE + ", " + Tables.ContactGroups.PARENT_NAME
                        + " FROM " + Tables.ContactGroups.TABLE + " WHERE " + Tables.ContactGroups.OWNER + " = ?"
                        + " ORDER BY " + Tables.ContactGroups.POSITION, owner);
        try {
            while (c.moveToNext()) {
                Element.ContactGroup group = (Element.ContactGroup) ElementFactory.get(c.getInt(0), GROUP_TYPE);
                // setName ignores null, so a NULL name in the table keeps the name the instance
                // already had.
                group.setName(c.getString(1));
                group.setGroupType(c.getInt(2));
                // The three-argument create takes (type, id, name), so the parent's type column is
                // passed first. The result is a new copy that carries the feed flag store put on
                // the shared parent. A parent id of 0 or less gives no parent.
                group.parent = c.getInt(3) > 0 ? ElementFactory.create(c.getInt(4), c.getInt(3), c.getString(5)) : null;
                // setMembers replaces the whole list, so members dropped on the server disappear
                // from the shared group.
                group.setMembers(readMembers(owner, c.getInt(0)));
                result.add(group);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Builds new user copies, in stored order, for one group of the given owner. It is called once
     * per group by readGroups.
     */
    private static List<Element> readMembers(String owner, int groupId) {
        List<Element> members = new ArrayList<>();
        Cursor c = Database.query("SELECT " + Tables.ContactMembers.USER_ID + ", " + Tables.ContactMembers.NAME + ", "
                        + Tables.ContactMembers.COMPANY + " FROM " + Tables.ContactMembers.TABLE
                        + " WHERE " + Tables.ContactMembers.OWNER + " = ? AND " + Tables.ContactMembers.GROUP_ID + " = ?"
                        + " ORDER BY " + Tables.ContactMembers.POSITION, owner, String.valueOf(groupId));
        try {
            while (c.moveToNext()) {
                // the company goes to the shared instance, which the user's page reads, and so to the copy
                ElementFactory.get(c.getInt(0), USER_TYPE).setCompany(c.getString(2));
                // This create also writes the row's name into the shared user instance, unless the
                // name is NULL.
                Element user = ElementFactory.create(USER_TYPE, c.getInt(0), c.getString(1));
                members.add(user);
            }
        } finally {
            c.close();
        }
        return members;
    }

    /**
     * Whether the user is in any of the current user's contact groups.
     */
    public static boolean isContact(int userId) {
        // Reads every group and member from the database on each call.
        return groupOf(userId) != null;
    }

    /**
     * null when there is no such group.
     */
    public static Element group(int groupId) {
        // Each call runs the full read of groups and members. The group returned is the shared
        // instance, not a copy.
        for (Element group : readGroups()) {
            if (group.getId() == groupId) {
                return group;
            }
        }
        return null;
    }

    /**
     * The first group holding the user; null when the user is not a contact.

     */
    public static Element groupOf(int userId) {
        // Groups are scanned in stored order, so a user in the groups at positions 0 and 2 gets
        // the group at position 0.
        for (Element group : readGroups()) {
            for (Element user : ((Element.ContactGroup) group).getMembers()) {
                if (user.getId() == userId) {
                    return group;
                }
            }
        }
        return null;
    }
}
