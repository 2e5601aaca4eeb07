package data;

import java.util.HashMap;

import model.Element;

/**
 * Unread counts per element: messages (counters), feeds (unreadForumCounts) and new feed posts
 * (newForumCounts), filled as data comes from the server.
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

    /** Unread messages; withOwn also takes the element's own counter. */
    public static int getCount(Element element, boolean withOwn) {
        int n = value(counters, element);
        if (withOwn && (element != null)) n = Math.max(n, element.getUnreadCount());
        return n;
    }

    public static int countUnread(Element element, boolean withOwn) {
        return getCount(element, withOwn) + getUnreadForums(element, withOwn);
    }

    /** Unread feed posts; withNew also counts the new ones. */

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
