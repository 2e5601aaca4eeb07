/*
 * Static wrappers over FavoriteStore for feed messages, plus a helper that marks an element's feed
 * read. clearMark checks the message is in the element's feed before removing it. markAllRead
 * sends the request, zeroes the local counters and then broadcasts the change.
 */
package store;

import app.animation.ContactsEventSender;
import app.animation.ForumRequests;
import app.marks.FavoriteStore;
import data.ElementCounters;
import model.Element;

/**
 * Pinned messages of an element's feed, kept in FavoriteStore with kind feed_msgs.
 */
public class ComplexScheme {

    /** Unpins a message of the feed of element (elementSer, elementNum). */
    public static void clearMark(int msgSer, int msgNum, int elementSer, int elementNum) {
        // The check is scoped to the element's feed, but the removal is keyed only by message and
        // kind.
        if (isFavorite(elementSer, elementNum, msgSer, msgNum)) {
            FavoriteStore.clearMarkRecord(msgSer, msgNum, FavoriteStore.KIND_FEED_MSGS);
        }
    }

    public static boolean isFavorite(int elementSer, int elementNum, int msgSer, int msgNum) {
        return FavoriteStore.isFavoriteInFeed(elementSer, elementNum, msgSer, msgNum);
    }

    /**
     * Marks the element's whole feed read on the server and here: the feed's unread and new
     * counters reset, and the element's screens get event 86 and refresh.
     */
    public static void markAllRead(Element element) {
        // A null element does nothing: no request, no counter change and no event.
        if (element == null) return;
        ForumRequests.markRead(element.getKey(), 0);
        ElementCounters.set(ElementCounters.unreadForumCounts, element, 0);
        ElementCounters.set(ElementCounters.newForumCounts, element, 0);
        // Sent after the counters are zeroed, so listeners that refresh on the event read the new
        // values.
        ContactsEventSender.send(86, 0, element.getType(), element);
    }
}
