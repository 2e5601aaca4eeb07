/*
 * Carries one scroll request. post sets the fragment's scrolling flag and queues
 * ScrollToBottomTask on the list view, so it runs after the views already queued there.
 */
package app.talvovan.homepage;

/**
 * Scrolls the conversation (MessagesFragment) after an update: to the pendingScroll message, the saved place
 * or the end. It runs queued on the main thread (ScrollToBottomTask), once the list is laid out.
 */
class MessageListScroller {
    final MessagesFragment outer;
    /** the list takes focus after scrolling (not in the background) */
    final boolean requestFocus;
    /** for the log */
    final String reason;

    MessageListScroller(MessagesFragment outer, boolean requestFocus, String reason) {
        this.outer = outer;
        this.requestFocus = requestFocus;
        this.reason = reason;
    }

    void post() {
        // Without a list view, nothing is queued and beginScroll is not called.
        if (outer.listView == null) return;
        outer.beginScroll(reason);
        outer.listView.post(new ScrollToBottomTask(this));
    }
}
