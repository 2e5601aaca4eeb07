package data;

import java.util.HashMap;

import model.Element;

/**
 * Счётчики непрочитанного по элементам: сообщения (counters), ленты/форумы (unreadForumCounts)
 * и новые записи лент (newForumCounts). Заполняются при загрузке данных с сервера.
 */
public class ElementCounters {
    public static final HashMap<Element, Integer> counters = new HashMap<>();
    public static final HashMap<Element, Integer> unreadForumCounts = new HashMap<>();
    public static final HashMap<Element, Integer> newForumCounts = new HashMap<>();

    private static int value(HashMap<Element, Integer> map, Element element) {
        if (element == null) return 0;
        synchronized (map) {
            Integer v = map.get(element);
            return (v != null) ? v : 0;
        }
    }

    public static void set(HashMap<Element, Integer> map, Element element, int count) {
        if (element == null) return;
        synchronized (map) {
            if (count > 0) map.put(element, count);
            else map.remove(element);
        }
    }

    /** Непрочитанные сообщения элемента; withOwn - вместе с собственным счётчиком элемента. */
    public static int getCount(Element element, boolean withOwn) {
        int n = value(counters, element);
        if (withOwn && (element != null)) n = Math.max(n, element.getUnreadCount());
        return n;
    }

    public static int countUnread(Element element, boolean withOwn) {
        return getCount(element, withOwn) + getUnreadForums(element, withOwn);
    }

    /** Непрочитанные записи ленты элемента; withNew - учитывать и новые. */
    public static int getUnreadForums(Element element, boolean withNew) {
        int n = value(unreadForumCounts, element);
        if (withNew) n = Math.max(n, value(newForumCounts, element));
        return n;
    }

    public static int getNewForums(Element element, boolean withUnread) {
        int n = value(newForumCounts, element);
        if (withUnread && (n == 0)) return 0;
        return n;
    }
}
