/*
 * Performs a deferred scroll of the fragment's list, choosing in priority order a stored scroll
 * state, then a pending message index, then the bottom of the list. Focus is requested only when
 * the scroller asks for it and the host activity is not in the background. endScroll runs in a
 * finally block, and afterwards a ScrollPostRunnable is posted to the list when one exists.
 */
package app.talvovan.homepage;

import ru.talvovan.app_288000054413.BaseActivity;

class ScrollToBottomTask implements Runnable {
   final MessageListScroller scroller;

   ScrollToBottomTask(MessageListScroller scroller) {
      this.scroller = scroller;
   }
   @Override
   public void run() {
      try {
         if(scroller.outer.listView != null && scroller.outer.adapter != null) {
            // With an empty adapter lastIndex is -1, and that value is still passed to
            // scrollToPosition on the bottom path.
            int lastIndex = scroller.outer.adapter.getCount() - 1;
            // pendingScroll uses -1 for none, so 0 is a valid pending index.
            boolean hasPendingMessage = scroller.outer.pendingScroll >= 0;
            int targetIndex = hasPendingMessage ? scroller.outer.pendingScroll : lastIndex;
            boolean shouldRequestFocus = scroller.requestFocus;
            if(shouldRequestFocus) {
               BaseActivity activity = scroller.outer.getHostActivity();
               if(activity != null && activity.inBackground) {
                  shouldRequestFocus = false;
               }
            }
            if(shouldRequestFocus) {
               scroller.outer.listView.requestFocusFromTouch();
            }
            // Cleared before scrolling so the pending index is consumed once; the captured
            // targetIndex is still used below.
            scroller.outer.pendingScroll = -1;
            // a stored scroll state takes precedence over the pending message and the list bottom
            if(scroller.outer.storedFirstIndex > 0 && scroller.outer.storedFirstOffset > 0 || scroller.outer.storedPosition > 0) {
               // && binds tighter than ||: storedPosition above 0 alone selects this branch, while
               // storedFirstIndex and storedFirstOffset do so only when both are positive; either
               // way storedPosition and storedOffset are what gets scrolled to.
               scroller.outer.scrollToPosition(scroller.outer.storedPosition, scroller.outer.storedOffset, "scrollToBottom storedPosition");
               scroller.outer.logScroll("scrollToBottom " + scroller.reason);
            } else if(hasPendingMessage) {
               scroller.outer.scrollToPosition(targetIndex, 0, "scrollToBottom msgToScrollToExists");
            } else {
               // The bottom path uses the offset the list reports for scrolling to its bottom.
               int offset = scroller.outer.listView.getYForScrollingToBottom();
               scroller.outer.scrollToPosition(targetIndex, offset, "scrollToBottom toBottom");
            }
         }
      } finally {
         scroller.outer.endScroll("scrollToBottom");
      }
      // Posted outside the try, so it is skipped when the try block throws, because that exception
      // propagates after endScroll.
      if(scroller.outer.listView != null) {
         scroller.outer.listView.post(new ScrollPostRunnable(this));
      }
   }
}
