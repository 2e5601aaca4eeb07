/*
 * Reports a finished scroll to the scroller's outer feed as user interaction, labelled with the
 * scroller's reason after "scrolled ".
 */
package app.talvovan.homepage;

/**
 * After the feed scrolls: the user has read the messages shown.
 */
class ScrollPostRunnable implements Runnable {
    final ScrollToBottomTask task;

    ScrollPostRunnable(ScrollToBottomTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.scroller.outer.notifyUserInteraction("scrolled " + task.scroller.reason);
    }
}
