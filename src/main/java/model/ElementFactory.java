/*
 * Registry of shared element instances, one ContactSource per element type, made on first use. get
 * returns the shared instance for a pair, and find returns it only if it already exists. create
 * makes a new object of the pair's subclass and copies the shared instance's base fields into it.
 * fillNew fills a newly made shared instance from local tables: notes from the notes query, users
 * from the contact members table. Note that get, find and the two-argument create take (id, type),
 * while getElement and the three-argument create take (type, id).
 */
package model;

import android.database.Cursor;

import java.util.Map;
import java.util.TreeMap;

import app.animation.AppLog;
import app.animation.AuthSession;
import app.data.Database;
import app.element.ui.AppSettings;
import app.element.TalvovanUser;
import config.FeatureFlags;
import db.Tables;
import elements.AppUser;
import elements.ContactSource;

/**
 * Keeps one shared instance per element pair (type, id), in a ContactSource per type, and builds new instances
 * of the type's class: 2 a user, -1 a contact group, -2 a mark alarm, -10 a note, others AppUser.
 */
public class ElementFactory {

    /**
     * A TreeMap keyed by type. Every access goes through synchronized methods, and describe lists
     * types in ascending order.
     */
    private static final Map<Integer, ContactSource> sources = new TreeMap<>();

    /**
     * Without data.
     */
    public static Element newInstance(int type, int id) {
        // The result is bare and not registered. Only get's path stores instances.
        switch (type) {
            case Element.TYPE_USER:
                return new User(id);
            case Element.TYPE_CONTACT_GROUP:
                return new Element.ContactGroup(id);
            case Element.TYPE_MARK:
                return new Element.MarkAlarm(id);
            case Element.TYPE_NOTE:
                return new Element.NoteRecord(id);
            default:
                return new AppUser(type, id);
        }
    }

    /**
     * Made on first use.
     */
    public static synchronized ContactSource getContactSource(int type) {
        // Synchronized so that two threads asking for a new type, such as the contacts loader and
        // the UI thread, never create two sources for it.
        ContactSource src = sources.get(type);
        if (src == null) {
            src = new ContactSource(type);
            sources.put(type, src);
        }
        return src;
    }

    public static ContactSource findSource(int type) {
        return getContactSource(type);
    }

    /**
     * The shared instance; a new one is filled with what the local database knows and kept.
     */
    public static Element get(int id, int type) {
        return getContactSource(type).getElement(id);
    }

    /** Same as get, with the arguments in reference order (type, id). */
    public static Element getElement(int type, int id) {
        return get(id, type);
    }

    /**
     * null when the element has not been seen yet.
     */
    public static Element find(int id, int type) {
        return getContactSource(type).findElement(id);
    }

    /**
     * A new instance with what is known now; earlier instances are not reused.
     */
    public static Element create(int id, int type) {
        // get creates the shared instance first if needed, so the copy always has what the
        // database knows. Subclass data such as group members is not copied.
        Element element = newInstance(type, id);
        element.copyFrom(get(id, type));
        return element;
    }

    /**
     * The name is kept in the shared instance too.
     */
    public static Element create(int type, int id, String name) {
        // The argument order is (type, id, name), unlike the two-argument create. A null name
        // leaves the shared name as it was.
        Element known = get(id, type);
        known.setName(name);
        Element element = newInstance(type, id);
        element.copyFrom(known);
        return element;
    }

    /**
     * Fills a new shared instance from the local database; a user from the contact list.
     */
    public static void fillNew(Element element) {
        // Notes are handled before the type check.
        if (element instanceof Element.NoteRecord) {
            fillNote((Element.NoteRecord) element);
            return;
        }
        // Elements that are neither notes nor users stay empty.
        if (element.getType() != Element.TYPE_USER) return;
        try {
            // A user can be in several groups. LIMIT 1 takes any one of their rows, which all come
            // from the same server entry.
            Cursor c = Database.query("SELECT " + Tables.ContactMembers.NAME + ", " + Tables.ContactMembers.COMPANY
                            + " FROM " + Tables.ContactMembers.TABLE + " WHERE " + Tables.ContactMembers.OWNER
                            + " = ? AND " + Tables.ContactMembers.USER_ID + " = ? LIMIT 1",
                    String.valueOf(AuthSession.getUserId()), String.valueOf(element.getId()));
            try {
                if (c.moveToFirst()) {
                    element.setName(c.getString(0));
                    // A NULL company column clears any company already set.
                    element.setCompany(c.getString(1));
                }
            } finally {
                c.close();
            }
        } catch (Exception ex) {
            AppLog.warn("ELEMENTS", "no local data for " + element + ": " + ex.getMessage());
        }
    }

    /**
     * From the note's latest version in the local database.
     */
    public static void fillNote(Element.NoteRecord note) {
        // Columns are read by position, so they must follow the order of the query that sqlFor
        // builds. Nothing here catches a failure, so errors reach the caller of fillNew.
        Cursor c = Database.query(AppSettings.NoteSelect.sqlFor(note.getId()));
        try {
            if (c.moveToFirst()) {
                note.dateModify = c.getInt(1);
                note.tab = c.getString(4);
                note.desktop = c.getString(5);
                note.caption = c.getString(6);
                // setName ignores null, so a note without a caption keeps any earlier name.
                note.setName(note.caption);
                note.format = c.getInt(7);
                note.text = c.getString(8);
                note.kind = c.getInt(9);
                note.sector = c.getInt(10);
            }
        } finally {
            c.close();
        }
    }

    /**
     * For the log: how many elements of each type are known.
     */
    public static synchronized String describe() {
        // With users and groups known, the result looks like "elements: -1=3 2=40".
        StringBuilder sb = new StringBuilder("elements:");
        if (sources.isEmpty()) {
            sb.append(" none");
        }
        for (Map.Entry<Integer, ContactSource> e : sources.entrySet()) {
            sb.append(' ').append(e.getKey()).append('=').append(e.getValue().size());
        }
        return sb.toString();
    }

    // ── Sources and settings ────────────────────────────────────────────
    public static ContactSource forType(int type) {
        return getContactSource(type);
    }

    public static ContactSource forCategory(int type) {
        return getContactSource(type);
    }

    /** A server setting. */
    public static String getSetting(String type, String name, String def) {
        // Delegates to FeatureFlags unchanged.
        return FeatureFlags.getSetting(type, name, def);

    }
}
