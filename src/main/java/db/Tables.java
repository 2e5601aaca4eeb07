package db;

import app.database.Queries;

/**
 * Tables of the local SQLite database: names, columns in creation order, and queries on them.
 * <br>Screens read marks rows by column number, so the column order here must not change.
 */
public class Tables {

    /**
     * The user's marks on elements (and mark folders). A mark has its own server pair (ser_id, num_id) =
     * (owner, local number), belongs to an element (element_ser, element_num) and may be bound to a favorite
     * source message (src_*).
     */
    public static class Marks {
        public static final String TABLE = "marks";

        public static final String SER_ID = "ser_id";             // 0  the mark's series (owner)
        public static final String NUM_ID = "num_id";             // 1  server number (minus inc_id until the server answers)
        public static final String INC_ID = "inc_id";             // 2  local id
        public static final String USER_ID = "user_id";           // 3  owner user
        public static final String ELEMENT_SER = "element_ser";   // 4  element type
        public static final String ELEMENT_NUM = "element_num";   // 5  element id
        public static final String DATE = "date";                 // 6  created
        public static final String IS_FOLDER = "is_folder";       // 7  1 for a folder
        public static final String DATE_MODIFY = "date_modify";   // 8  changed (the version)
        public static final String PERIOD = "period";             // 9  periodic reminder key
        public static final String STATE = "state";               // 10 below 0: deleted
        public static final String COLOR = "color";               // 11 flag colour
        public static final String REMINDER = "reminder";         // 12 reminder time, unix seconds
        public static final String TEXT = "text";                 // 13
        public static final String FOLDER_ID = "folder_id";       // 14 the folder's inc_id, -1 for the root
        public static final String SRC_KIND = "src_kind";         // 15 source kind: msgs_with_user, feed_msgs, url
        public static final String SRC_SER = "src_ser";           // 16 source message
        public static final String SRC_NUM = "src_num";           // 17
        public static final String SRC_URL = "src_url";           // 18 source link
        public static final String LINKED = "linked";             // 19 1 when bound to a favorite

        public static final String CREATE = "CREATE TABLE " + TABLE + " ("
                + SER_ID + " INTEGER NOT NULL DEFAULT 0, "
                + NUM_ID + " INTEGER NOT NULL DEFAULT 0, "
                + INC_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + USER_ID + " INTEGER NOT NULL DEFAULT 0, "
                + ELEMENT_SER + " INTEGER NOT NULL DEFAULT -1, "
                + ELEMENT_NUM + " INTEGER NOT NULL DEFAULT -1, "
                + DATE + " INTEGER NOT NULL DEFAULT 0, "
                + IS_FOLDER + " INTEGER NOT NULL DEFAULT 0, "
                + DATE_MODIFY + " INTEGER NOT NULL DEFAULT 0, "
                + PERIOD + " TEXT, "
                + STATE + " INTEGER NOT NULL DEFAULT 0, "
                + COLOR + " INTEGER NOT NULL DEFAULT 0, "
                + REMINDER + " INTEGER NOT NULL DEFAULT 0, "
                + TEXT + " TEXT, "
                + FOLDER_ID + " INTEGER NOT NULL DEFAULT -1, "
                + SRC_KIND + " TEXT, "
                + SRC_SER + " INTEGER NOT NULL DEFAULT -1, "
                + SRC_NUM + " INTEGER NOT NULL DEFAULT -1, "
                + SRC_URL + " TEXT, "
                + LINKED + " INTEGER NOT NULL DEFAULT 0)";
    }

    /**
     * Favorite (pinned) messages: of a conversation with a user or of an element's feed
     */
    public static class Favorites {
        public static final String TABLE = "favorites";

        public static final String ID = "_id";                    // 0
        public static final String KIND = "kind";                 // 1  msgs_with_user / feed_msgs
        public static final String LIST_ID = "list_id";           // 2  favorites list
        public static final String ELEMENT_SER = "element_ser";   // 3  feed element (for feed_msgs)
        public static final String ELEMENT_NUM = "element_num";   // 4
        public static final String MSG_SER = "msg_ser";           // 5  message
        public static final String MSG_NUM = "msg_num";           // 6
        public static final String DATE = "date";                 // 7

        public static final String CREATE = "CREATE TABLE " + TABLE + " ("
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KIND + " TEXT, "
                + LIST_ID + " INTEGER NOT NULL DEFAULT 0, "
                + ELEMENT_SER + " INTEGER NOT NULL DEFAULT -1, "
                + ELEMENT_NUM + " INTEGER NOT NULL DEFAULT -1, "
                + MSG_SER + " INTEGER NOT NULL DEFAULT -1, "
                + MSG_NUM + " INTEGER NOT NULL DEFAULT -1, "
                + DATE + " INTEGER NOT NULL DEFAULT 0)";
    }

    public static class Notifications {
        public static final String TABLE = "notifications";

        public static final String ID = "_id";             // 0
        public static final String TEXT = "text";          // 1
        public static final String USER_ID = "user_id";    // 2  recipient
        public static final String IMPORTANT = "important";// 3  1 if important
        public static final String IS_READ = "is_read";    // 4  1 if read
        public static final String DATE = "date";          // 5
        public static final String ELEMENT_TYPE = "element_type"; // 6 the element it is about
        public static final String ELEMENT_ID = "element_id";     // 7

        public static final String CREATE = "CREATE TABLE " + TABLE + " ("
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TEXT + " TEXT, "
                + USER_ID + " INTEGER NOT NULL DEFAULT 0, "
                + IMPORTANT + " INTEGER NOT NULL DEFAULT 0, "
                + IS_READ + " INTEGER NOT NULL DEFAULT 0, "
                + DATE + " INTEGER NOT NULL DEFAULT 0, "
                + ELEMENT_TYPE + " INTEGER NOT NULL DEFAULT -1, "
                + ELEMENT_ID + " INTEGER NOT NULL DEFAULT -1)";
    }

    /**
     * The user's notes: each row is one version of a note (its history); the latest is current
     */
    public static class Notes {
        public static final String TABLE = "notes";

        public static final String ID = "_id";                    // 0
        public static final String DATE_MODIFY = "date_modify";   // 1  version time, unix seconds
        public static final String NOTE_ID = "note_id";           // 2  the note
        public static final String USER_ID = "user_id";           // 3  whose
        public static final String TAB = "tab";                   // 4
        public static final String DESKTOP = "desktop";           // 5  the tab's desktop
        public static final String CAPTION = "caption";           // 6  title
        public static final String FORMAT = "format";             // 7  0 text, 1 link, others unsupported
        public static final String TEXT = "text";                 // 8  text (a link's address)
        public static final String KIND = "kind";                 // 9  1 for a bookmark note (link)
        public static final String SECTOR = "sector";             // 10 desktop sector

        public static final String[] SYNC_COLUMNS = {DATE_MODIFY, NOTE_ID, USER_ID, TAB, DESKTOP, CAPTION, FORMAT, TEXT,
                KIND, SECTOR};

        public static final String CREATE = "CREATE TABLE " + TABLE + " ("
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DATE_MODIFY + " INTEGER NOT NULL DEFAULT 0, "
                + NOTE_ID + " INTEGER NOT NULL, "
                + USER_ID + " INTEGER NOT NULL DEFAULT 0, "
                + TAB + " TEXT, "
                + DESKTOP + " TEXT, "
                + CAPTION + " TEXT, "
                + FORMAT + " INTEGER NOT NULL DEFAULT 0, "
                + TEXT + " TEXT, "
                + KIND + " INTEGER NOT NULL DEFAULT 0, "
                + SECTOR + " INTEGER NOT NULL DEFAULT 0)";
    }

    /**
     * The user's contact groups (a copy of the server's list)
     */
    public static class ContactGroups {
        public static final String TABLE = "contact_groups";

        public static final String ID = "id";                   // 0  server group
        public static final String OWNER = "owner";             // 1  whose contact list
        public static final String NAME = "name";               // 2
        public static final String TYPE = "type";               // 3  1 for the other-contacts group
        public static final String POSITION = "position";       // 4  place in the list
        public static final String PARENT_ID = "parent_id";     // 5  the group's entity, 0 for none
        public static final String PARENT_TYPE = "parent_type"; // 6
        public static final String PARENT_NAME = "parent_name"; // 7

        public static final String CREATE = "CREATE TABLE " + TABLE + " ("
                + ID + " INTEGER NOT NULL, "
                + OWNER + " INTEGER NOT NULL DEFAULT 0, "
                + NAME + " TEXT, "
                + TYPE + " INTEGER NOT NULL DEFAULT 0, "
                + POSITION + " INTEGER NOT NULL DEFAULT 0, "
                + PARENT_ID + " INTEGER NOT NULL DEFAULT 0, "
                + PARENT_TYPE + " INTEGER NOT NULL DEFAULT 0, "
                + PARENT_NAME + " TEXT)";
    }

    /**
     * Users in contact groups
     */
    public static class ContactMembers {
        public static final String TABLE = "contact_members";

        public static final String OWNER = "owner";         // 0
        public static final String GROUP_ID = "group_id";   // 1
        public static final String USER_ID = "user_id";     // 2
        public static final String NAME = "name";           // 3
        public static final String COMPANY = "company";     // 4
        public static final String POSITION = "position";   // 5  place in the group

        public static final String CREATE = "CREATE TABLE " + TABLE + " ("
                + OWNER + " INTEGER NOT NULL DEFAULT 0, "
                + GROUP_ID + " INTEGER NOT NULL, "
                + USER_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT, "
                + COMPANY + " TEXT, "
                + POSITION + " INTEGER NOT NULL DEFAULT 0)";
    }

    /** in creation order */
    public static final String[] CREATE_ALL = {Marks.CREATE, Favorites.CREATE, Notifications.CREATE,
            ContactGroups.CREATE, ContactMembers.CREATE, Notes.CREATE};
    public static final String[] TABLES = {Marks.TABLE, Favorites.TABLE, Notifications.TABLE,
            ContactGroups.TABLE, ContactMembers.TABLE, Notes.TABLE};

    public static class MarkQuery {
        /**
         * @param columns column list ("*" for all, in table order)
         * @param incId   the mark's local id
         */
        public static Queries.Query select(String columns, int incId) {
            return new Queries.Query("SELECT " + columns + " FROM " + Marks.TABLE
                    + " WHERE " + Marks.INC_ID + " = ?", String.valueOf(incId));
        }
    }
}
