/*
 * Carries out the removal once the confirmation dialog reports a button. When the menu found a
 * favorite, the mark is removed through FavoriteStore.removeMark for the fragment's element.
 * Otherwise the tapped message's ref is cleared both in ComplexScheme and in the FavoriteStore
 * record.
 */
package app.talvovan.homepage;

import app.animation.AppLog;

import model.Element;
import model.ElementFactory;
import store.ComplexScheme;
import app.marks.FavoriteStore;

import ru.talvovan.app_288000054413.utils.DialogConfig;
import ru.talvovan.app_288000054413.utils.DialogConfig.ConfirmListener;

class RemoveFavoriteDialogListener implements ConfirmListener {
   final RemoveFavoriteClickListener listener;

   RemoveFavoriteDialogListener(RemoveFavoriteClickListener listener) {
      this.listener = listener;
   }
   @Override
   public void onButtonClick(DialogConfig cfg, int buttonId) {
      // Any other button id leaves everything unchanged.
      if(buttonId == 2) {
         if(listener.favorite) {
            if(listener.info == null || listener.info.ref == null) {
               AppLog.error("OFF", "removeFromFav0 dialog no mark info!!!");
               return;
            }
            // Exceptions from the element lookup or the removal are logged and do not escape the
            // dialog callback.
            try {
               Element elem = ElementFactory.get(listener.menu.outer.elementKey, listener.menu.outer.elementName);
               // Two pairs of ids are passed: first the mark's own ref from info.ref, then the
               // tapped message's ref from markRef.
               FavoriteStore.removeMark(elem, listener.info.ref.chatId, listener.info.ref.messageId, listener.markRef.chatId, listener.markRef.messageId, "feed_msgs");
            } catch (Exception e) {
               AppLog.logException(e);
               AppLog.warn("OFF", "MarksSubscriber.uiRemoveMark removeFromFav0");
            }
         } else if(listener.markRef == null) {
            // With neither a favorite nor a tapped ref there is nothing to clear.
            return;
         } else {
            ComplexScheme.clearMark(
               listener.markRef.chatId,
               listener.markRef.messageId,
               listener.menu.outer.elementName,
               listener.menu.outer.elementKey
            );
            // The stored mark record is cleared after the scheme entry, keyed by the same chatId
            // and messageId plus the "feed_msgs" source.
            FavoriteStore.clearMarkRecord(listener.markRef.chatId, listener.markRef.messageId, "feed_msgs");
         }
      }
   }
}
