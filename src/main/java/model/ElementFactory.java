package model;

import android.database.Cursor;

import java.util.Map;
import java.util.TreeMap;

import app.animation.AppLog;
import app.animation.AuthSession;
import app.data.Database;
import app.element.ui.AppSettings;
import app.element.TalvovanUser;
import db.Tables;
import elements.AppUser;
import elements.ContactSource;

/**
 * Фабрика и реестр элементов: по паре (тип, идентификатор) хранит один общий экземпляр
 * элемента (источник элементов этого типа - ContactSource) и строит новые экземпляры нужного
 * класса: тип 2 - TalvovanUser, -1 - группа контактов, -2 - пометка-будильник, прочие -
 * элементы-приложения (AppUser).
 */
public class ElementFactory {

    private static final Map<Integer, ContactSource> sources = new TreeMap<>();

    /**
     * Новый экземпляр элемента нужного класса, без данных
     */
    public static Element newInstance(int type, int id) {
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
     * Источник (реестр) элементов типа; создается при первом обращении
     */
    public static synchronized ContactSource getContactSource(int type) {
        ContactSource src = sources.get(type);
        if (src == null) {
            src = new ContactSource(type);
            sources.put(type, src);
        }
        return src;
    }

    /** Источник элементов типа (то же, что getContactSource) */
    public static ContactSource findSource(int type) {
        return getContactSource(type);
    }

    /**
     * Общий экземпляр элемента; если его еще нет - создается, заполняется из локальной базы
     * (что о нем известно) и запоминается
     */
    public static Element get(int id, int type) {
        return getContactSource(type).getElement(id);
    }

    /** Общий экземпляр элемента по паре (тип, идентификатор) - порядок аргументов как в ссылке */
    public static Element getElement(int type, int id) {
        return get(id, type);
    }

    /**
     * Уже известный экземпляр элемента, null - элемент еще не встречался
     */
    public static Element find(int id, int type) {
        return getContactSource(type).findElement(id);
    }

    /**
     * Новый экземпляр элемента с данными, известными о нем сейчас (прежние экземпляры
     * не переиспользуются)
     */
    public static Element create(int id, int type) {
        Element element = newInstance(type, id);
        element.copyFrom(get(id, type));
        return element;
    }

    /**
     * Новый экземпляр элемента с именем. Имя запоминается и в общем экземпляре.
     */
    public static Element create(int type, int id, String name) {
        Element known = get(id, type);
        known.setName(name);
        Element element = newInstance(type, id);
        element.copyFrom(known);
        return element;
    }

    /**
     * Заполнить новый общий экземпляр из локальной базы: пользователя - из списка контактов
     */
    public static void fillNew(Element element) {
        if (element instanceof Element.NoteRecord) {
            fillNote((Element.NoteRecord) element);
            return;
        }
        if (element.getType() != Element.TYPE_USER) return;
        try {
            Cursor c = Database.query("SELECT " + Tables.ContactMembers.NAME + ", " + Tables.ContactMembers.COMPANY
                            + " FROM " + Tables.ContactMembers.TABLE + " WHERE " + Tables.ContactMembers.OWNER
                            + " = ? AND " + Tables.ContactMembers.USER_ID + " = ? LIMIT 1",
                    String.valueOf(AuthSession.getUserId()), String.valueOf(element.getId()));
            try {
                if (c.moveToFirst()) {
                    element.setName(c.getString(0));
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
     * Заметка - из ее последней версии в локальной базе
     */
    public static void fillNote(Element.NoteRecord note) {
        Cursor c = Database.query(AppSettings.NoteSelect.sqlFor(note.getId()));
        try {
            if (c.moveToFirst()) {
                note.dateModify = c.getInt(1);
                note.tab = c.getString(4);
                note.desktop = c.getString(5);
                note.caption = c.getString(6);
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
     * Описание реестра для лога: сколько элементов каждого типа известно
     */
    public static synchronized String describe() {
        StringBuilder sb = new StringBuilder("elements:");
        if (sources.isEmpty()) {
            sb.append(" none");
        }
        for (Map.Entry<Integer, ContactSource> e : sources.entrySet()) {
            sb.append(' ').append(e.getKey()).append('=').append(e.getValue().size());
        }
        return sb.toString();
    }

    // ---- members used by OtherUserActivity / OneElementActivity / ElementTabsController (CLUSTER-A) ----
    /** Источник элементов типа (то же, что getContactSource) */
    public static ContactSource forType(int type) {
        return getContactSource(type);
    }

    public static ContactSource forCategory(int type) {
        return getContactSource(type);
    }

    /** Настройка сервера (см. FeatureFlags.getSetting) */
    public static String getSetting(String type, String name, String def) {
        return config.FeatureFlags.getSetting(type, name, def);
    }
}
