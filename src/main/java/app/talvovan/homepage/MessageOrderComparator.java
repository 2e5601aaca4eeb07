/*
 * Sorts newer timestamps first and, for equal timestamps, higher numIds first. For example,
 * (100,5) comes before (100,3), which comes before (90,9).
 */
package app.talvovan.homepage;

import java.util.Comparator;

import app.adapter.ForumMessage;

/**
 * Order of the feed messages the loader gathered: newest first (by time, then by number).
 */
class MessageOrderComparator implements Comparator<ForumMessage> {
    final UnauthMessagesLoader loader;

    MessageOrderComparator(UnauthMessagesLoader loader) {
        this.loader = loader;
    }

    @Override
    public int compare(ForumMessage a, ForumMessage b) {
        if (a.timestamp != b.timestamp) return (a.timestamp > b.timestamp) ? -1 : 1;
        return Integer.compare(b.numId, a.numId);
    }
}
