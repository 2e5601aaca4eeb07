package app.talvovan.homepage;

/**
 * После прокрутки ленты: показанные сообщения прочитаны пользователем.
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
