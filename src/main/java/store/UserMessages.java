/*
 * Static wrappers over FavoriteStore for conversation messages. They map a numeric state to add or
 * remove, and combine list membership with a mark lookup.
 */
package store;

import app.marks.FavoriteStore;

/**
 * Pinned conversation messages by list (123 is favorites), kept in FavoriteStore with kind
 * msgs_with_user.
 */
public class UserMessages {

    /**
     * Sets the message's state in the list: 0 removes it, anything else adds it.
     */
    public static void dispatch(int listId, int msgSer, int msgNum, int state) {
        // Any non-zero state, negatives included, adds the message.
        if (state == 0) {
            if (isFavorite(listId, msgSer, msgNum)) {
                // The removal is keyed by message and kind; listId only decides whether it runs.
                FavoriteStore.clearMarkRecord(msgSer, msgNum, FavoriteStore.KIND_USER_MSGS);
            }
        } else {
            // Adds without checking whether the message is already in the list.
            FavoriteStore.addFavorite(FavoriteStore.KIND_USER_MSGS, listId, -1, -1, msgSer, msgNum);
        }
    }

    public static boolean isFavorite(int listId, int msgSer, int msgNum) {
        return FavoriteStore.isFavoriteMessage(FavoriteStore.KIND_USER_MSGS, listId, msgSer, msgNum);
    }

    /** The message is in the list or has a mark. */
    public static boolean hasMark(int listId, int msgSer, int msgNum) {
        if (isFavorite(listId, msgSer, msgNum)) return true;
        // Falls back to the mark record when the message is not in the list. A missing record
        // gives false.
        FavoriteStore.MarkInfo info = FavoriteStore.findMark(
                new FavoriteStore.MarkSource(msgSer, msgNum, FavoriteStore.KIND_USER_MSGS));
        return info != null && info.marked;
    }
}
