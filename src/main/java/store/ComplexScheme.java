package store;

import app.marks.FavoriteStore;

/**
 * Избранные (закрепленные) сообщения ленты элемента; хранятся в FavoriteStore с видом feed_msgs.
 */
public class ComplexScheme {

    /** Открепляет сообщение ленты элемента (elementSer, elementNum) */
    public static void clearMark(int msgSer, int msgNum, int elementSer, int elementNum) {
        if (isFavorite(elementSer, elementNum, msgSer, msgNum)) {
            FavoriteStore.clearMarkRecord(msgSer, msgNum, FavoriteStore.KIND_FEED_MSGS);
        }
    }

    /** Закреплено ли сообщение в ленте элемента */
    public static boolean isFavorite(int elementSer, int elementNum, int msgSer, int msgNum) {
        return FavoriteStore.isFavoriteInFeed(elementSer, elementNum, msgSer, msgNum);
    }

    /**
     * Отмечает всю ленту элемента прочитанной на сервере и здесь: счетчики непрочитанного и нового
     * в ленте сбрасываются, экраны элемента получают событие 86 и обновляются.
     */
    public static void markAllRead(model.Element element) {
        if (element == null) return;
        app.animation.ForumRequests.markRead(element.getKey(), 0);
        data.ElementCounters.set(data.ElementCounters.unreadForumCounts, element, 0);
        data.ElementCounters.set(data.ElementCounters.newForumCounts, element, 0);
        app.animation.ContactsEventSender.send(86, 0, element.getType(), element);
    }
}
