/*
 * Base model of anything the app shows as an element, identified only by its (type, id) pair. The
 * pair drives equality, the hash, the long row key and the "type:id" strings that many aliases
 * build and parseRef reads back. Subclasses add data for contact groups, mark alarms and notes.
 * ElementFactory keeps one shared instance per pair and hands out copies through copyFrom, which
 * moves only the base fields. Static helpers build avatars, icons and text colours, and match
 * event objects of several reference classes against an element.
 */
package model;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.animation.AppLog;
import app.model.AvatarLoader;
import app.model.IconFactory;
import app.model.Refs;
import core.AppState;
import data.ElementCounters;
import ru.talvovan.app_288000054413.utils.AppUtils;
import util.Utils;

/**
 * A model element (user type 2, contact group type -1, community, service, mark...), known by its pair
 * (type, id), written "type:id" in links. ElementFactory creates and keeps the instances.
 */
public class Element {

    /**
     * These values match the cases in ElementFactory.newInstance, which picks the subclass from
     * them. Any other type becomes an AppUser.
     */
    public static final int TYPE_USER = 2;
    public static final int TYPE_CONTACT_GROUP = -1;
    /** A mark alarm (mark folder). */
    public static final int TYPE_MARK = -2;
    public static final int TYPE_NOTE = -10;

    /**
     * Type and id are final because equals, hashCode, key and every reference string depend on
     * them. The pair cannot change after the element is created.
     */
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
    /**
     * The element's own unread count. ContactGroup adds its members' counts to it.
     */
    protected int unreadCount;

    /**
     * A loaded avatar and whether the screen may cache it (a placeholder shown until the real picture
     * arrives is not cached).
     */
    public static class AvatarResult {
        /**
         * false for the letter placeholder, so the screen asks again later instead of keeping the
         * placeholder.
         */
        public final Drawable drawable;
        public final boolean cacheable;

        public AvatarResult(Drawable drawable, boolean cacheable) {
            this.drawable = drawable;
            this.cacheable = cacheable;
        }
    }

    /**
     * A contact group: name, group kind (1 the other-contacts group), parent and its users.
     */
    public static class ContactGroup extends Element {
        /** The element (community) the group belongs to, or null. */
        public Element parent;
        /** The element the group was made for, or null. */
        public Element linkedElement;
        /** Same as linkedElement; the add-to-contacts dialog reads this name. */
        public Element contact;
        private int groupType;
        /**
         * Final and filled only through setMembers. copyFrom does not copy it, so an
         * ElementFactory.create copy of a group starts with no members.
         */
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

        /**
         * Returns the live list, not a copy, so changes made by the caller change the group
         * itself.
         */
        public List<Element> getMembers() {
            return members;
        }

        /**
         * A null collection leaves the group empty.
         */
        public void setMembers(Collection<Element> list) {
            members.clear();
            if (list != null) members.addAll(list);
        }

        @Override
        public int getContactsCount() {
            return members.size();
        }

        /**
         * Linear scan that skips null entries. Only the id is compared, so any element type with
         * that id matches.
         */
        public boolean containsUser(int userId) {
            for (Element e : members) {
                if (e != null && e.getId() == userId) return true;
            }
            return false;
        }

        public boolean hasMember(int userId) {
            return containsUser(userId);
        }

        @Override
        public int getUnreadCount() {
            // Members with counts 2 and 3 in a group whose own count is 1 give 6. Null members add
            // nothing.
            int sum = 0;
            for (Element e : members) {
                if (e != null) sum += e.getUnreadCount();
            }
            return sum + unreadCount;
        }
    }

    /**
     * A mark alarm (mark folder): reminder time, repeat period and flag colour.
     */
    public static class MarkAlarm extends Element {
        /**
         * Reminder time; hasReminder treats 0 or less as no reminder.
         */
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

        public boolean hasReminder() {
            return reminder > 0;
        }
    }

    /**
     * A note: its latest version from the notes table.
     */
    public static class NoteRecord extends Element {
        /**
         * This caption is a separate field that hides Element's own caption. getCaption reads the
         * inherited field, which fillNote never sets, so it falls back to the name. fillNote sets
         * the name to this same text.
         */
        public String caption, tab, desktop, text;
        public int sector, format, kind, dateModify;

        public NoteRecord(int id) {
            super(TYPE_NOTE, id);
        }
    }

    /**
     * Makes a bare instance. Shared instances come from ElementFactory, which fills new ones from
     * the database.
     */
    public Element(int type, int id) {
        this.type = type;
        this.id = id;
    }

    // ── Identity ────────────────────────────────────────────────────────

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    /** Id and type under the names the feed uses. */
    public int getElementId() {
        return id;
    }

    public int getObjectType() {
        return type;
    }

    /** The type, under the name the marks and search screens read the pair by. */
    public int getSerId() {
        // Returns the type, not an id, as the pair's first half.
        return type;
    }

    public int getNumId() {
        return id;
    }

    /** The pair as one number: a stable list row id. */
    public long getStableId() {
        return key(type, id);
    }

    public static long key(int type, int id) {
        // The type goes into the upper 32 bits and the id into the lower 32. The mask keeps a
        // negative id from filling the upper bits with ones. Type 2, id 15 gives 8589934607, and
        // type -1, id 5 gives -4294967291.
        return (((long) type) << 32) | (id & 0xFFFFFFFFL);
    }

    /**
     * A new reference object on every call.
     */
    public AppLog.ElementRef getRef() {
        return new AppLog.ElementRef(type, id);
    }

    // ── Data ────────────────────────────────────────────────────────────

    public String getName() {
        // Never null, so callers and comparators can use the result without a check.
        return name != null ? name : "";
    }

    /** null keeps the name already known. */
    public void setName(String name) {
        // Lets partial data, such as a NULL column, update an element without erasing its name.
        if (name != null) this.name = name;
    }

    public String getCaption() {
        // An empty caption counts as none.
        return (caption != null && caption.length() > 0) ? caption : getName();
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** For screen titles; "type:id" when there is no caption. */
    public String getTitle() {
        String c = getCaption();
        // A user with neither caption nor name, type 2 and id 15, gets the title "2:15".
        return c.length() > 0 ? c : formatRef(type, id);
    }

    /** The name the feed shows. */
    public String displayName() {
        return getTitle();
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    /** null keeps the address already known. */
    public void setAvatarUrl(String url) {
        // Lets later calls that lack an address leave the known one in place.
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

    /** Deleted, or not found on the server. */
    public boolean isInvalid() {
        // A deleted element is always invalid, even if the invalid flag is false.
        return invalid || deleted;
    }

    /** 0 for elements that are not groups. */
    public int getGroupType() {
        // Overridden by ContactGroup; all other elements report 0.
        return 0;
    }

    /** Users in the element; 0 for elements that are not groups. */
    public int getContactsCount() {
        // Overridden by ContactGroup to give its member count.
        return 0;
    }

    /** Online presence; only users have it. */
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
     * Records a change of the element for screens.
     *
     * @param text    what changed
     * @param count   how many new (unread) items
     */
    public void setChanged(String text, String details, int count) {
        // A count of 0 or less leaves the unread count unchanged, so the change is only logged.
        if (count > 0) this.unreadCount = count;
        AppLog.debug("ELEMENT", formatRef(type, id) + " changed: " + text
                + (details != null && details.length() > 0 ? " (" + details + ")" : ""));
    }

    /** Takes what another instance of the same element knows. */
    protected void copyFrom(Element other) {
        // Copies only the base fields. Type and id stay, and subclass data such as group members,
        // group kind, alarm and note fields, markColor, alarmTimes and properties are not copied.
        // A null source leaves everything unchanged.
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

    // ── Pictures ────────────────────────────────────────────────────────

    /**
     * @param avatarKey key in the screen's picture cache
     */
    public AvatarResult loadAvatar(String avatarKey) {
        // Passes no name, so the placeholder uses the name of the shared instance, if one has been
        // seen.
        return createAvatar(avatarKey, true, true, null, photoId, avatarUrl, new AppState.ElementRef(id, type));
    }

    /**
     * An avatar from the picture's address; until the picture is on the device, a placeholder with the
     * name's first letter.
     *
     * @param avatarKey the picture's cache key (and name)
     * @param rounded   round placeholder
     * @param overlapped placeholder with a frame (as an avatar over a list row)
     * @param name      name for the placeholder, null for the element's name
     * @param photoId   photo id (part of the picture's key)
     * @param url       picture address
     * @param ref       the element
     */
    public static AvatarResult createAvatar(String avatarKey, boolean rounded, boolean overlapped, String name,
                                            String photoId, String url, AppState.ElementRef ref) {
        // A picture on hand makes the result cacheable. Every placeholder result is not cacheable.
        Drawable loaded = AvatarLoader.loadUrl(url);
        if (loaded != null) {
            return new AvatarResult(loaded, true);
        }
        // Uses find, not get, so drawing an avatar never creates or fills a shared instance.
        if (name == null && ref != null) {
            Element known = ElementFactory.find(ref.id, ref.type);
            name = known != null ? known.getName() : null;
        }
        if (name == null || name.length() == 0) {
            // The placeholder name comes from the first that is not empty: the given name, the
            // known element's name, the cache key, the photo id. If all fail, an empty name is
            // used.
            name = avatarKey != null ? avatarKey : (photoId != null ? photoId : "");
        }
        return new AvatarResult(AvatarLoader.placeholder(name, rounded, overlapped), false);
    }

    /**
     * A message author's avatar from url; until the picture is there, a placeholder with name's first letter.
     *
     * @param avatarKey picture cache key
     * @param rounded   round placeholder
     * @param overlapped placeholder with a frame
     * @param photoId   photo id (part of the key), null for none
     * @param url       picture address
     * @param name      name for the placeholder
     * @param ref       the element (type, id)
     */
    public static AvatarResult loadAvatar(String avatarKey, boolean rounded, boolean overlapped, String photoId,
                                          String url, String name, AppLog.ElementRef ref) {
        // Only changes the reference class and argument order. A null reference means no name
        // lookup.
        return createAvatar(avatarKey, rounded, overlapped, name, photoId, url,
                ref != null ? new AppState.ElementRef(ref.id, ref.type) : null);
    }

    /** See loadAvatar; null without an element. */
    public static Drawable getAvatarDrawable(Element element) {
        // Uses the "type:id" key as the cache key.
        return (element != null) ? element.loadAvatar(element.getKey()).drawable : null;
    }

    /** For titles; an element without a picture gets its type's icon. */
    public static Drawable getIcon(Element el) {
        if (el == null) return null;
        return IconFactory.getIcon(el, false);
    }

    /**
     * The name's colour in lists, as a string for Color.parseColor.
     */
    public static String getTextColor(Element el) {
        // The order is a colour set on the element, then grey for invalid or hidden elements, then
        // black.
        if (el == null) return "#000000";
        if (el.textColor != null && el.textColor.length() > 0) return el.textColor;
        if (el.isInvalid() || el.isHidden()) return "#808080";
        return "#000000";
    }

    // ── Comparison ──────────────────────────────────────────────────────

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Element)) return false;
        Element e = (Element) o;
        // Only the pair counts. Two instances of one element are equal even when their data
        // differ, and a copy equals its shared instance.
        return e.type == type && e.id == id;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal elements share a hash. Type 2, id 15 gives 77.
        return type * 31 + id;
    }

    @Override
    public String toString() {
        return formatRef(type, id) + " " + getName();
    }

    /**
     * Whether an event's object concerns the element: the element, a reference to it, or a collection
     * holding one of them.
     */
    public static boolean matches(Object obj, Element element) {
        // Accepts three reference classes and looks inside collections recursively, nested
        // collections included. A Map is not a Collection and is never searched.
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

    public static <T extends Element> Comparator<T> nameComparator() {
        return new Comparator<T>() {
            @Override
            public int compare(T a, T b) {
                // Case-insensitive by name. getName never returns null, so elements without a name
                // sort as the empty string, which comes first.
                return a.getName().compareToIgnoreCase(b.getName());
            }
        };
    }

    public static <T extends Element> Comparator<T> comparator() {
        return nameComparator();
    }

    // ── "type:id" references ────────────────────────────────────────────

    public static String formatRef(int type, int id) {
        // Type 2, id 15 gives "2:15", and a contact group with id 7 gives "-1:7". Every alias
        // below produces this same form.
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
     * An empty or bad string gives (-1, -1), so the result is never null.
     */
    public static AppLog.ElementRef parseRef(String s) {
        // (-1, -1) covers null, no colon, an empty type part and numbers that do not parse.
        int type = -1;
        int id = -1;
        if (s != null) {
            // Splits at the first colon. p > 0 rejects a string that starts with a colon, such as
            // ":15".
            int p = s.indexOf(':');
            if (p > 0) {
                try {
                    // Both parts are trimmed, so " 2 : 15 " gives (2, 15). "2:15:3" fails because
                    // "15:3" is not a number.
                    int t = Integer.parseInt(s.substring(0, p).trim());
                    int i = Integer.parseInt(s.substring(p + 1).trim());
                    // Assigned only after both parts parse, so a good type with a bad id still
                    // gives (-1, -1).
                    type = t;
                    id = i;
                } catch (NumberFormatException e) {
                    AppLog.warn("ELEMENT", "bad element ref: " + s);
                }
            }
        }
        return new AppLog.ElementRef(type, id);
    }

    /** talvovan_id of a server answer ("type:number"); a bad one gives (-1, -1). */
    public static Utils.ElementRef parseTalvovanId(String s) {
        AppLog.ElementRef ref = parseRef(s);
        // The same parse, returned as a Utils.ElementRef.
        return new Utils.ElementRef(ref.type, ref.id);
    }

    public static AppLog.ElementRef parseElementRef(String s) {
        return parseRef(s);
    }

    public static String formatElementRef(int type, int id) {
        return formatRef(type, id);
    }

    /** A feed key "type:id" as a Refs pair. */
    public static Refs.ElementRef findByKey(String key) {
        AppLog.ElementRef r = parseRef(key);
        // A bad key gives the pair (-1, -1) here too.
        return new Refs.ElementRef(r.type, r.id);
    }

    // ── Messages, marks, properties ─────────────────────────────────────
    /** A message reference "series:number". */
    public static class MessageRef {
        public final int serId;
        public final int numId;

        public MessageRef(int serId, int numId) {
            this.serId = serId;
            this.numId = numId;
        }
    }

    /** An empty or bad string gives (-1, -1). */
    public static MessageRef parseMessageRef(String s) {
        AppLog.ElementRef r = parseRef(s);
        // Uses the same parser, so the series lands in serId and the number in numId.
        return new MessageRef(r.type, r.id);
    }

    /** Favourite elements by getKey. */
    public static final Set<String> favourites = Collections.synchronizedSet(new HashSet<String>());

    /** A mark's flag colour by its server pair; FavoriteStore.findMark fills it. */
    public static final Map<Refs.ElementRef, Integer> markTypes = new ConcurrentHashMap<>();
    /** A mark's reminder time (unix seconds, 0 none) by its server pair; FavoriteStore.findMark fills it. */
    public static final Map<Refs.ElementRef, Integer> reminderTimes = new ConcurrentHashMap<>();

    /** Reminder times by kind (unix seconds); -1 for none. */
    protected final HashMap<Integer, Integer> alarmTimes = new HashMap<>();
    /**
     * Not copied by copyFrom, so copies start with colour 0.
     */
    protected int markColor;
    protected final HashMap<String, String> properties = new HashMap<>();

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
        // A null element gives the empty string rather than null.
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
        // A type-9 element counts as a channel only while its feed flag is set.
        return (element != null) && (element.getType() == 9) && element.hasForum();
    }

    /** For the screen title. */
    public static Drawable getBadgeDrawable(Element element) {
        return (element != null) ? getIcon(element) : null;
    }

    public String getKey() {
        // The same "type:id" form as formatRef. The favourites set is keyed by these strings.
        return formatRef(type, id);
    }

    /** Picture spec, as DrawableUtils.fromSpec reads it. */
    public String getImageSpec() {
        // Every element returns this same spec.
        return "$user_image;@drawable;vmg_empty";
    }

    public int getAlarmTime(int kind) {
        Integer t = alarmTimes.get(kind);
        // A kind with no stored time gives -1.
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

    /** kind 1: messages, else the feed. */
    public int getUnreadCount(int kind) {
        // Any kind other than 1 asks ElementCounters for the feed count.
        return (kind == 1) ? getUnreadCount() : ElementCounters.getUnreadForums(this, true);
    }

    /** Access of at least level; groups need a level above zero. */
    public boolean hasAccess(int level, boolean strict) {
        if (isDeleted() || isInvalid()) return false;
        // The ternary binds more loosely than ||. The non-strict branch is therefore "level > 0,
        // or the element is a user". A group at level 0 is refused, a user at level 0 is allowed,
        // and strict access needs level 2 or more for any type.
        return strict ? level > 1 : level > 0 || getType() == TYPE_USER;
    }

    /** Rereads what the shared instance knows. */
    public void refresh() {
        // get creates and fills the shared instance if it does not exist yet.
        Element known = ElementFactory.get(id, type);
        // The shared instance itself skips the copy. A copy takes over only the base fields.
        if (known != this) copyFrom(known);
    }

    // ── Search references ───────────────────────────────────────────────

    /** parseRef gives (-1, -1) for an empty or bad string. */
    public static boolean isValidRef(AppLog.ElementRef ref) {
        // Accepts any type with an id of 0 or more. The pair (2, 0) passes, and parseRef's (-1,
        // -1) fails.
        return ref != null && ref.id >= 0 && !(ref.type == -1 && ref.id == -1);
    }

    public static AppLog.ElementRef parseKey(String s) {
        return parseRef(s);
    }

    public static String toKeyString(Element element) {
        // Unlike refOf, a null element throws NullPointerException here.
        return formatRef(element.getType(), element.getId());
    }

    public static Element create(int type, int id) {
        // Takes (type, id) but calls ElementFactory.create with (id, type). The result is a new
        // copy, not the shared instance.
        return ElementFactory.create(id, type);
    }

    /**
     * A search row id "type_id" (e.g. "2_15"); a bad one gives (-1, -1).
     */
    public static AppUtils.TypedId parseSolrId(String solrId) {
        int type = -1, id = -1;
        if (solrId != null) {
            // Splits at the first underscore. Neither part is trimmed, so "2_ 15" fails.
            int p = solrId.indexOf('_');
            if (p > 0) {
                try {
                    type = Integer.parseInt(solrId.substring(0, p));
                    id = Integer.parseInt(solrId.substring(p + 1));
                } catch (NumberFormatException e) {
                    // Both parts are reset when either fails, so "2_x" gives (-1, -1), not (2,
                    // -1).
                    type = -1;
                    id = -1;
                }
            }
        }
        return new AppUtils.TypedId(type, id);
    }

    /** For the root_group parameter. */

    public String getGroupKey() {
        // The same "type:id" form as getKey.
        return formatRef(type, id);
    }
}
