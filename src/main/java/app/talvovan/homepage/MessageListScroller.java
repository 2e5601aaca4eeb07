package app.talvovan.homepage;

/**
 * Прокрутка ленты переписки (MessagesFragment) после ее обновления: к сообщению pendingScroll,
 * к сохраненному месту или в конец. Прокрутка идет в очереди главного потока (ScrollToBottomTask),
 * когда список уже разложен.
 */
class MessageListScroller {
    final MessagesFragment outer;
    /** после прокрутки фокус уходит в список (не в фоне) */
    final boolean requestFocus;
    /** причина (для журнала) */
    final String reason;

    MessageListScroller(MessagesFragment outer, boolean requestFocus, String reason) {
        this.outer = outer;
        this.requestFocus = requestFocus;
        this.reason = reason;
    }

    void post() {
        if (outer.listView == null) return;
        outer.beginScroll(reason);
        outer.listView.post(new ScrollToBottomTask(this));
    }
}
