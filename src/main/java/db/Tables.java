package db;

import app.database.Queries;

/**
 * Таблицы локальной базы (SQLite): имена, столбцы в порядке создания и запросы по ним.
 * <br>Экраны читают строки marks по номеру столбца, так что порядок столбцов здесь менять нельзя.
 */
public class Tables {

    /**
     * Пометки пользователя к элементам (и папки пометок). Пометка сама имеет серверную пару
     * (ser_id, num_id) = (владелец, локальный номер) и привязана к элементу (element_ser, element_num);
     * может быть привязана к избранному сообщению-источнику (src_*).
     */
    public static class Marks {
        public static final String TABLE = "marks";

        public static final String SER_ID = "ser_id";             // 0  серия пометки (владелец)
        public static final String NUM_ID = "num_id";             // 1  номер пометки на сервере (до ответа - минус inc_id)
        public static final String INC_ID = "inc_id";             // 2  локальный идентификатор пометки
        public static final String USER_ID = "user_id";           // 3  пользователь-владелец
        public static final String ELEMENT_SER = "element_ser";   // 4  тип элемента
        public static final String ELEMENT_NUM = "element_num";   // 5  идентификатор элемента
        public static final String DATE = "date";                 // 6  время создания
        public static final String IS_FOLDER = "is_folder";       // 7  1 - папка
        public static final String DATE_MODIFY = "date_modify";   // 8  время изменения (версия)
        public static final String PERIOD = "period";             // 9  ключ периодического напоминания
        public static final String STATE = "state";               // 10 состояние, < 0 - удалена
        public static final String COLOR = "color";               // 11 цвет флажка
        public static final String REMINDER = "reminder";         // 12 время напоминания, unix-секунды
        public static final String TEXT = "text";                 // 13 текст
        public static final String FOLDER_ID = "folder_id";       // 14 папка (inc_id папки), -1 - корень
        public static final String SRC_KIND = "src_kind";         // 15 вид источника: msgs_with_user, feed_msgs, url
        public static final String SRC_SER = "src_ser";           // 16 сообщение-источник
        public static final String SRC_NUM = "src_num";           // 17
        public static final String SRC_URL = "src_url";           // 18 ссылка-источник
        public static final String LINKED = "linked";             // 19 1 - привязана к избранному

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
     * Избранные (закрепленные) сообщения: переписка с пользователем или лента элемента
     */
    public static class Favorites {
        public static final String TABLE = "favorites";

        public static final String ID = "_id";                    // 0
        public static final String KIND = "kind";                 // 1  msgs_with_user / feed_msgs
        public static final String LIST_ID = "list_id";           // 2  список избранного
        public static final String ELEMENT_SER = "element_ser";   // 3  элемент ленты (для feed_msgs)
        public static final String ELEMENT_NUM = "element_num";   // 4
        public static final String MSG_SER = "msg_ser";           // 5  сообщение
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

    /**
     * Уведомления пользователю
     */
    public static class Notifications {
        public static final String TABLE = "notifications";

        public static final String ID = "_id";             // 0
        public static final String TEXT = "text";          // 1
        public static final String USER_ID = "user_id";    // 2  кому
        public static final String IMPORTANT = "important";// 3  1 - важное
        public static final String IS_READ = "is_read";    // 4  1 - прочитано
        public static final String DATE = "date";          // 5
        public static final String ELEMENT_TYPE = "element_type"; // 6 о каком элементе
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
     * Заметки пользователя: каждая строка - одна версия заметки (история изменений), последняя -
     * текущая
     */
    public static class Notes {
        public static final String TABLE = "notes";

        public static final String ID = "_id";                    // 0
        public static final String DATE_MODIFY = "date_modify";   // 1  время версии, unix-секунды
        public static final String NOTE_ID = "note_id";           // 2  заметка
        public static final String USER_ID = "user_id";           // 3  чья
        public static final String TAB = "tab";                   // 4  вкладка
        public static final String DESKTOP = "desktop";           // 5  рабочий стол вкладки
        public static final String CAPTION = "caption";           // 6  заголовок
        public static final String FORMAT = "format";             // 7  0 - текст, 1 - ссылка, прочие не поддерживаются
        public static final String TEXT = "text";                 // 8  текст (у ссылки - адрес)
        public static final String KIND = "kind";                 // 9  1 - заметка-закладка (ссылка)
        public static final String SECTOR = "sector";             // 10 сектор рабочего стола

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

    /** Все таблицы в порядке создания */
    /**
     * Группы контактов пользователя (копия списка с сервера)
     */
    public static class ContactGroups {
        public static final String TABLE = "contact_groups";

        public static final String ID = "id";                   // 0  группа на сервере
        public static final String OWNER = "owner";             // 1  чей это список контактов
        public static final String NAME = "name";               // 2
        public static final String TYPE = "type";               // 3  1 - "Прочие контакты"
        public static final String POSITION = "position";       // 4  место в списке
        public static final String PARENT_ID = "parent_id";     // 5  сущность группы, 0 - нет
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
     * Пользователи в группах контактов
     */
    public static class ContactMembers {
        public static final String TABLE = "contact_members";

        public static final String OWNER = "owner";         // 0
        public static final String GROUP_ID = "group_id";   // 1
        public static final String USER_ID = "user_id";     // 2
        public static final String NAME = "name";           // 3
        public static final String COMPANY = "company";     // 4
        public static final String POSITION = "position";   // 5  место в группе

        public static final String CREATE = "CREATE TABLE " + TABLE + " ("
                + OWNER + " INTEGER NOT NULL DEFAULT 0, "
                + GROUP_ID + " INTEGER NOT NULL, "
                + USER_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT, "
                + COMPANY + " TEXT, "
                + POSITION + " INTEGER NOT NULL DEFAULT 0)";
    }

    public static final String[] CREATE_ALL = {Marks.CREATE, Favorites.CREATE, Notifications.CREATE,
            ContactGroups.CREATE, ContactMembers.CREATE, Notes.CREATE};
    public static final String[] TABLES = {Marks.TABLE, Favorites.TABLE, Notifications.TABLE,
            ContactGroups.TABLE, ContactMembers.TABLE, Notes.TABLE};

    /**
     * Запросы к пометкам
     */
    public static class MarkQuery {
        /**
         * Пометка по локальному идентификатору
         *
         * @param columns список столбцов ("*" - все, в порядке таблицы)
         * @param incId   локальный идентификатор пометки
         */
        public static Queries.Query select(String columns, int incId) {
            return new Queries.Query("SELECT " + columns + " FROM " + Marks.TABLE
                    + " WHERE " + Marks.INC_ID + " = ?", String.valueOf(incId));
        }
    }
}
