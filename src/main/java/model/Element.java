package model;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import app.animation.AppLog;
import app.model.AvatarLoader;
import app.model.IconFactory;
import core.AppState;

/**
 * Элемент модели: пользователь (тип 2), группа контактов (тип -1), сообщество, сервис,
 * пометка... Элемент определяется парой (тип, идентификатор) - в ссылках она записывается
 * строкой "тип:идентификатор". Экземпляры создает и хранит ElementFactory.
 */
public class Element {

    /** Тип пользователя */
    public static final int TYPE_USER = 2;
    /** Тип группы контактов */
    public static final int TYPE_CONTACT_GROUP = -1;
    /** Тип пометки-будильника (папки пометок) */
    public static final int TYPE_MARK = -2;
    /** Тип заметки */
    public static final int TYPE_NOTE = -10;

    protected final int type;
    protected final int id;
    protected String name;
    protected String caption;
    protected String company;
    protected String avatarUrl;
    protected String photoId;
    protected String textColor;
    protected boolean hidden;
    protected boolean deleted;
    protected boolean invalid;
    protected boolean forum;
    protected int unreadCount;

    /**
     * Результат загрузки аватара: картинка и можно ли ее запомнить в кэше экрана
     * (картинка-заглушка до загрузки настоящей не запоминается)
     */
    public static class AvatarResult {
        public final Drawable drawable;
        public final boolean cacheable;

        public AvatarResult(Drawable drawable, boolean cacheable) {
            this.drawable = drawable;
            this.cacheable = cacheable;
        }
    }

    /**
     * Группа контактов: имя, вид группы (1 - "Прочие контакты"), родитель и пользователи в ней
     */
    public static class ContactGroup extends Element {
        /** Элемент (сообщество), к которому относится группа, или null */
        public Element parent;
        /** Элемент, привязанный к группе (группа создана для него), или null */
        public Element linkedElement;
        /** То же, что linkedElement (так его читает диалог добавления в контакты) */
        public Element contact;
        private int groupType;
        private final ArrayList<Element> members = new ArrayList<>();

        public ContactGroup(int id) {
            super(TYPE_CONTACT_GROUP, id);
        }

        @Override
        public int getGroupType() {
            return groupType;
        }

        public void setGroupType(int groupType) {
            this.groupType = groupType;
        }

        public List<Element> getMembers() {
            return members;
        }

        public void setMembers(Collection<Element> list) {
            members.clear();
            if (list != null) members.addAll(list);
        }

        @Override
        public int getContactsCount() {
            return members.size();
        }

        /** Есть ли в группе пользователь с этим идентификатором */
        public boolean containsUser(int userId) {
            for (Element e : members) {
                if (e != null && e.getId() == userId) return true;
            }
            return false;
        }

        /** То же, что containsUser */
        public boolean hasMember(int userId) {
            return containsUser(userId);
        }

        /** Непрочитанные группы - сумма непрочитанных ее пользователей */
        @Override
        public int getUnreadCount() {
            int sum = 0;
            for (Element e : members) {
                if (e != null) sum += e.getUnreadCount();
            }
            return sum + unreadCount;
        }
    }

    /**
     * Пометка-будильник (папка пометок): время напоминания, период повтора и цвет флажка
     */
    public static class MarkAlarm extends Element {
        public long reminder;
        public String period;
        public int color;

        public MarkAlarm(int id) {
            super(TYPE_MARK, id);
        }

        public MarkAlarm(int id, String text, long reminder, String period, int color) {
            super(TYPE_MARK, id);
            this.name = text;
            this.reminder = reminder;
            this.period = period;
            this.color = color;
        }

        /** Установлено ли напоминание */
        public boolean hasReminder() {
            return reminder > 0;
        }
    }

    /**
     * Заметка: последняя версия из таблицы заметок (вкладка, рабочий стол, сектор, заголовок,
     * формат, вид и текст)
     */
    public static class NoteRecord extends Element {
        public String caption, tab, desktop, text;
        public int sector, format, kind, dateModify;

        public NoteRecord(int id) {
            super(TYPE_NOTE, id);
        }
    }

    public Element(int type, int id) {
        this.type = type;
        this.id = id;
    }

    // ---------- идентификация ----------

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    /** Идентификатор и тип под именами, которыми их берет лента */
    public int getElementId() {
        return id;
    }

    public int getObjectType() {
        return type;
    }

    /** Серия (тип) - имя, под которым пару читают экраны пометок и поиска */
    public int getSerId() {
        return type;
    }

    /** Номер (идентификатор) */
    public int getNumId() {
        return id;
    }

    /** Ключ пары (тип, идентификатор) одним числом - стабильный id строки списка */
    public long t0() {
        return key(type, id);
    }

    public static long key(int type, int id) {
        return (((long) type) << 32) | (id & 0xFFFFFFFFL);
    }

    /** Ссылка на элемент */
    public AppLog.ElementRef getRef() {
        return new AppLog.ElementRef(type, id);
    }

    // ---------- данные ----------

    public String getName() {
        return name != null ? name : "";
    }

    /** Имя; null не меняет имя, которое уже известно */
    public void setName(String name) {
        if (name != null) this.name = name;
    }

    /** Подпись элемента: своя подпись, а если ее нет - имя */
    public String getCaption() {
        return (caption != null && caption.length() > 0) ? caption : getName();
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** Заголовок для экранов: подпись, а если ее нет - "тип:идентификатор" */
    public String getTitle() {
        String c = getCaption();
        return c.length() > 0 ? c : formatRef(type, id);
    }

    /** Имя для подписей в ленте (то же, что getTitle) */
    public String displayName() {
        return getTitle();
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    /** Адрес аватара; null не меняет уже известный */
    public void setAvatarUrl(String url) {
        if (url != null) this.avatarUrl = url;
    }

    public String getPhotoUrl() {
        return avatarUrl;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setTextColor(String color) {
        this.textColor = color;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /** Элемент недействителен: удален или не найден на сервере */
    public boolean isInvalid() {
        return invalid || deleted;
    }

    /** Вид группы (у элементов, которые не группы, 0) */
    public int getGroupType() {
        return 0;
    }

    /** Число пользователей в элементе (у элементов, которые не группы, 0) */
    public int getContactsCount() {
        return 0;
    }

    /** Есть ли у элемента статус присутствия (в сети); бывает только у пользователей */
    public boolean hasStatus() {
        return false;
    }

    public boolean hasForum() {
        return forum;
    }

    public void setHasForum(boolean forum) {
        this.forum = forum;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int count) {
        this.unreadCount = count;
    }

    /**
     * Отметить изменение элемента (для рассылки экранам)
     *
     * @param text    что изменилось
     * @param details подробности
     * @param count   сколько нового (непрочитанного)
     */
    public void setChanged(String text, String details, int count) {
        if (count > 0) this.unreadCount = count;
        AppLog.debug("ELEMENT", formatRef(type, id) + " changed: " + text
                + (details != null && details.length() > 0 ? " (" + details + ")" : ""));
    }

    /** Скопировать известные данные другого экземпляра того же элемента */
    protected void copyFrom(Element other) {
        if (other == null) return;
        name = other.name;
        caption = other.caption;
        company = other.company;
        avatarUrl = other.avatarUrl;
        photoId = other.photoId;
        textColor = other.textColor;
        hidden = other.hidden;
        deleted = other.deleted;
        invalid = other.invalid;
        forum = other.forum;
        unreadCount = other.unreadCount;
    }

    // ---------- картинки ----------

    /**
     * Аватар элемента
     *
     * @param avatarKey ключ кэша картинок экрана
     */
    public AvatarResult loadAvatar(String avatarKey) {
        return createAvatar(avatarKey, true, true, null, photoId, avatarUrl, new AppState.ElementRef(id, type));
    }

    /**
     * Аватар по адресу картинки; пока картинки нет на устройстве - заглушка с первой буквой имени
     *
     * @param avatarKey ключ кэша (и имени) картинки
     * @param rounded   круглая заглушка
     * @param overlapped заглушка с рамкой (как аватар поверх строки списка)
     * @param name      имя для заглушки, null - взять имя элемента
     * @param photoId   идентификатор фото (часть ключа картинки)
     * @param url       адрес картинки
     * @param ref       элемент
     */
    public static AvatarResult createAvatar(String avatarKey, boolean rounded, boolean overlapped, String name,
                                            String photoId, String url, AppState.ElementRef ref) {
        Drawable loaded = AvatarLoader.loadUrl(url);
        if (loaded != null) {
            return new AvatarResult(loaded, true);
        }
        if (name == null && ref != null) {
            Element known = ElementFactory.find(ref.id, ref.type);
            name = known != null ? known.getName() : null;
        }
        if (name == null || name.length() == 0) {
            name = avatarKey != null ? avatarKey : (photoId != null ? photoId : "");
        }
        return new AvatarResult(AvatarLoader.placeholder(name, rounded, overlapped), false);
    }

    /**
     * Аватар автора сообщения по адресу url; пока картинки нет - заглушка с первой буквой name
     *
     * @param avatarKey ключ кэша картинки
     * @param rounded   круглая заглушка
     * @param overlapped заглушка с рамкой
     * @param photoId   идентификатор фото (часть ключа), null - нет
     * @param url       адрес картинки
     * @param name      имя для заглушки
     * @param ref       элемент (тип, идентификатор)
     */
    public static AvatarResult loadAvatar(String avatarKey, boolean rounded, boolean overlapped, String photoId,
                                          String url, String name, AppLog.ElementRef ref) {
        return createAvatar(avatarKey, rounded, overlapped, name, photoId, url,
                ref != null ? new AppState.ElementRef(ref.id, ref.type) : null);
    }

    /** Аватар элемента (см. loadAvatar), null - элемента нет */
    public static Drawable getAvatarDrawable(Element element) {
        return (element != null) ? element.loadAvatar(element.getKey()).drawable : null;
    }

    /** Иконка элемента для заголовков; у элемента без картинки - иконка его типа */
    public static Drawable getIcon(Element el) {
        if (el == null) return null;
        return IconFactory.getIcon(el, false);
    }

    /**
     * Цвет имени элемента в списках (строка для Color.parseColor): свой цвет элемента, серый -
     * у удаленного или скрытого, иначе черный
     */
    public static String getTextColor(Element el) {
        if (el == null) return "#000000";
        if (el.textColor != null && el.textColor.length() > 0) return el.textColor;
        if (el.isInvalid() || el.isHidden()) return "#808080";
        return "#000000";
    }

    // ---------- сравнение ----------

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Element)) return false;
        Element e = (Element) o;
        return e.type == type && e.id == id;
    }

    @Override
    public int hashCode() {
        return type * 31 + id;
    }

    @Override
    public String toString() {
        return formatRef(type, id) + " " + getName();
    }

    /**
     * Относится ли объект события к элементу: тот же элемент, ссылка на него или список,
     * где есть одно из них
     */
    public static boolean matches(Object obj, Element element) {
        if (obj == null || element == null) return false;
        if (obj instanceof Element) return element.equals(obj);
        if (obj instanceof AppLog.ElementRef) {
            AppLog.ElementRef r = (AppLog.ElementRef) obj;
            return r.type == element.type && r.id == element.id;
        }
        if (obj instanceof AppState.ElementRef) {
            AppState.ElementRef r = (AppState.ElementRef) obj;
            return r.type == element.type && r.id == element.id;
        }
        if (obj instanceof Collection) {
            for (Object o : (Collection<?>) obj) {
                if (matches(o, element)) return true;
            }
        }
        return false;
    }

    /** Порядок по имени без учета регистра */
    public static <T extends Element> Comparator<T> nameComparator() {
        return new Comparator<T>() {
            @Override
            public int compare(T a, T b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        };
    }

    /** То же, что nameComparator */
    public static <T extends Element> Comparator<T> comparator() {
        return nameComparator();
    }

    // ---------- ссылки "тип:идентификатор" ----------

    /** Строка ссылки на элемент: "тип:идентификатор" */
    public static String formatRef(int type, int id) {
        return type + ":" + id;
    }

    public static String makeRef(int type, int id) {
        return formatRef(type, id);
    }

    public static String formatParam(int type, int id) {
        return formatRef(type, id);
    }

    public static String formatKey(int type, int id) {
        return formatRef(type, id);
    }

    public static String makeParam(int type, int id) {
        return formatRef(type, id);
    }

    public static String buildElementString(int type, int id) {
        return formatRef(type, id);
    }

    public static String buildElementKey(int type, int id) {
        return formatRef(type, id);
    }

    /**
     * Разобрать ссылку "тип:идентификатор". Пустая или неверная строка дает (-1, -1),
     * так что результат не бывает null.
     */
    public static AppLog.ElementRef parseRef(String s) {
        int type = -1;
        int id = -1;
        if (s != null) {
            int p = s.indexOf(':');
            if (p > 0) {
                try {
                    int t = Integer.parseInt(s.substring(0, p).trim());
                    int i = Integer.parseInt(s.substring(p + 1).trim());
                    type = t;
                    id = i;
                } catch (NumberFormatException e) {
                    AppLog.warn("ELEMENT", "bad element ref: " + s);
                }
            }
        }
        return new AppLog.ElementRef(type, id);
    }

    /** talvovan_id из ответа сервера ("тип:номер"); неверный - (-1, -1) */
    public static util.Utils.ElementRef parseTalvovanId(String s) {
        AppLog.ElementRef ref = parseRef(s);
        return new util.Utils.ElementRef(ref.type, ref.id);
    }

    public static AppLog.ElementRef parseElementRef(String s) {
        return parseRef(s);
    }

    public static String formatElementRef(int type, int id) {
        return formatRef(type, id);
    }

    /** Ключ ленты "тип:идентификатор" как пара ссылки (тип, идентификатор) */
    public static app.model.Refs.ElementRef findByKey(String key) {
        AppLog.ElementRef r = parseRef(key);
        return new app.model.Refs.ElementRef(r.type, r.id);
    }

    // ---- members used by OtherUserActivity / OneElementActivity / ElementTabsController (CLUSTER-A) ----
    /** Ссылка на сообщение "серия:номер" */
    public static class MessageRef {
        public final int serId;
        public final int numId;

        public MessageRef(int serId, int numId) {
            this.serId = serId;
            this.numId = numId;
        }
    }

    /** Разбор ссылки на сообщение; пустая или неверная строка дает (-1, -1) */
    public static MessageRef parseMessageRef(String s) {
        AppLog.ElementRef r = parseRef(s);
        return new MessageRef(r.type, r.id);
    }

    /** Элементы в избранном, по ключу элемента (getKey) */
    public static final java.util.Set<String> favourites = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

    /** Цвет флажка пометки по ее серверной паре (заполняет FavoriteStore.findMark) */
    public static final java.util.Map<app.model.Refs.ElementRef, Integer> markTypes = new java.util.concurrent.ConcurrentHashMap<>();
    /** Время напоминания пометки (unix, с; 0 - нет) по ее серверной паре (заполняет FavoriteStore.findMark) */
    public static final java.util.Map<app.model.Refs.ElementRef, Integer> reminderTimes = new java.util.concurrent.ConcurrentHashMap<>();

    /** Времена напоминаний по видам (unix, секунды); нет напоминания - -1 */
    protected final java.util.HashMap<Integer, Integer> alarmTimes = new java.util.HashMap<>();
    protected int markColor;
    protected final java.util.HashMap<String, String> properties = new java.util.HashMap<>();

    public static String makeKey(int type, int id) {
        return formatRef(type, id);
    }

    public static String buildRef(int type, int id) {
        return formatRef(type, id);
    }

    public static String of(int type, int id) {
        return formatRef(type, id);
    }

    public static String refOf(Element element) {
        return (element != null) ? formatRef(element.getType(), element.getId()) : "";
    }

    public static String toRefString(Element element) {
        return refOf(element);
    }

    public static String serialize(Element element) {
        return refOf(element);
    }

    public static boolean sameElement(Object obj, Element element) {
        return matches(obj, element);
    }

    public static boolean isSame(Object obj, Element element) {
        return matches(obj, element);
    }

    /** A channel: an element of type 9 with a feed */
    public static boolean isChannel(Element element) {
        return (element != null) && (element.getType() == 9) && element.hasForum();
    }

    /** Значок элемента для заголовка экрана */
    public static android.graphics.drawable.Drawable getBadgeDrawable(Element element) {
        return (element != null) ? getIcon(element) : null;
    }

    public String getKey() {
        return formatRef(type, id);
    }

    /** Спецификация картинки элемента (см. DrawableUtils.fromSpec) */
    public String getImageSpec() {
        return "$user_image;@drawable;vmg_empty";
    }

    public int getAlarmTime(int kind) {
        Integer t = alarmTimes.get(kind);
        return (t != null) ? t : -1;
    }

    public int getMarkColor() {
        return markColor;
    }

    public void setMarkColor(int color) {
        markColor = color;
    }

    public String getProperty(String key, String def) {
        String v = properties.get(key);
        return (v != null) ? v : def;
    }

    public boolean hasFeed() {
        return hasForum();
    }

    public boolean isFeedEnabled() {
        return hasForum();
    }

    /** Непрочитанное по виду: 1 - сообщения, иначе - лента */
    public int getUnreadCount(int kind) {
        return (kind == 1) ? getUnreadCount() : data.ElementCounters.getUnreadForums(this, true);
    }

    /** Доступ к элементу не ниже level; группам нужен уровень выше нуля */
    public boolean hasAccess(int level, boolean strict) {
        if (isDeleted() || isInvalid()) return false;
        return strict ? level > 1 : level > 0 || getType() == TYPE_USER;
    }

    /** Перечитать известные о элементе данные из общего экземпляра */
    public void refresh() {
        Element known = ElementFactory.get(id, type);
        if (known != this) copyFrom(known);
    }

    // ---------- ссылки для поиска ----------

    /** Ссылка разобрана (parseRef дает (-1, -1) для пустой или неверной строки) */
    public static boolean isValidRef(AppLog.ElementRef ref) {
        return ref != null && ref.id >= 0 && !(ref.type == -1 && ref.id == -1);
    }

    /** То же, что parseRef: "тип:идентификатор" */
    public static AppLog.ElementRef parseKey(String s) {
        return parseRef(s);
    }

    /** Ссылка "тип:идентификатор" на элемент */
    public static String toKeyString(Element element) {
        return formatRef(element.getType(), element.getId());
    }

    /** Элемент по типу и идентификатору */
    public static Element create(int type, int id) {
        return ElementFactory.create(id, type);
    }

    /**
     * Идентификатор строки поиска "тип_идентификатор" (например "2_15"); неверный - (-1, -1)
     */
    public static ru.talvovan.app_288000054413.utils.AppUtils.TypedId parseSolrId(String solrId) {
        int type = -1, id = -1;
        if (solrId != null) {
            int p = solrId.indexOf('_');
            if (p > 0) {
                try {
                    type = Integer.parseInt(solrId.substring(0, p));
                    id = Integer.parseInt(solrId.substring(p + 1));
                } catch (NumberFormatException e) {
                    type = -1;
                    id = -1;
                }
            }
        }
        return new ru.talvovan.app_288000054413.utils.AppUtils.TypedId(type, id);
    }

    /** Ключ группы для параметра root_group: "тип:идентификатор" */
    public String getGroupKey() {
        return formatRef(type, id);
    }
}
