/*
 * Builds the context menu for a tapped message in the ForumFragment message list. The tapped
 * view's tag must be an ElementRef, which is looked up in FavoriteStore under the "feed_msgs"
 * source. The three mark items appear only when that lookup returns an allowed favorite with a
 * usable ref. The move items depend on the message's position in outer.messages, and the remove
 * item is always added. Each item gets its own listener holding this menu, so it can reach the
 * fragment later.
 */
package app.talvovan.homepage;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import app.animation.ContextMenu;
import app.animation.ContextMenu.ContextMenuItem;
import app.element.ui.ElementMarksController;

import app.marks.FavoriteStore;
import app.marks.FavoriteStore.MarkInfo;
import app.marks.FavoriteStore.MarkSource;
import app.model.Refs.ElementRef;

import ru.talvovan.app_288000054413.BaseActivity;

class MessageMenuClickListener implements View.OnClickListener {
   final ForumFragment outer;

   MessageMenuClickListener(ForumFragment outer) {
      this.outer = outer;
   }
   @Override
   public void onClick(View view) {
      if(view == null) return;
      Object tag = view.getTag();
      // instanceof already rejects null, so the extra null test only short-circuits; views without
      // an ElementRef tag open no menu.
      if(tag == null || !(tag instanceof ElementRef)) return;
      ElementRef elementRef = (ElementRef)tag;
      // The lookup key is a fresh ElementRef carrying only chatId and messageId, paired with the
      // "feed_msgs" source.
      MarkSource source = new MarkSource(new ElementRef(elementRef.chatId, elementRef.messageId), "feed_msgs");
      MarkInfo info = FavoriteStore.findMark(source);
      // A mark counts only if every check passes and its ref points somewhere: for example chatId
      // 0 with messageId 7 qualifies, but chatId 0 with messageId 0 does not.
      boolean hasFavorite = info != null && info.isAllowed && info.isFavorite && info.ref != null && (info.ref.chatId > 0 || info.ref.messageId > 0);
      ArrayList<ContextMenuItem> items = new ArrayList<ContextMenuItem>();
      if(hasFavorite) {
         items.add(new ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group", "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043f\u043e\u043c\u0435\u0442\u043a\u0443", new OpenMarkClickListener(this, info)));
         // The flag icon reflects the current flag colour stored for the mark's ref, with false
         // passed as the second argument of getFlagDrawableName.
         String flagIcon = String.format("@drawable;vmg_empty;%s", ElementMarksController.getFlagDrawableName(FavoriteStore.getFlagColor(info.ref), false));
         items.add(new ContextMenuItem(flagIcon, "\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u0444\u043b\u0430\u0436\u043e\u043a", new SetFlagClickListener(this, info, view)));
         String clockIcon = String.format("@drawable;vmg_empty;%s", FavoriteStore.hasReminder(info.ref) ? "vmg_clock_color" : "vmg_clock_empty");
         items.add(new ContextMenuItem(clockIcon, "\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u043d\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u0435", new SetReminderClickListener(this, info)));
      }
      int idx = outer.indexOfMessage(elementRef, outer.messages);
      // idx is -1 when the message is not found, which hides both move items; the first message
      // (idx 0) gets no move up, and the last, e.g. idx 4 of 5, gets no move down.
      boolean showUp = idx > 0;
      boolean showDown = idx >= 0 && idx < outer.messages.size() - 1;
      if(showUp) {
         items.add(new ContextMenuItem("@drawable;vmg_empty;vmg_more_btn_up", "\u041f\u043e\u0434\u0432\u0438\u043d\u0443\u0442\u044c \u0432\u044b\u0448\u0435", new MoveUpClickListener(this, elementRef)));
      }
      if(showDown) {
         items.add(new ContextMenuItem("@drawable;vmg_empty;vmg_more_btn_down", "\u041f\u043e\u0434\u0432\u0438\u043d\u0443\u0442\u044c \u043d\u0438\u0436\u0435", new MoveDownClickListener(this, elementRef)));
      }
      // Added even without a favorite: hasFavorite tells the remove listener which removal path to
      // take, and info may be null in that case.
      items.add(new ContextMenuItem("@drawable;vmg_empty;vmg_favorites_star_standard", "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0438\u0437 \u0438\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0433\u043e", new RemoveFavoriteClickListener(this, hasFavorite, info, elementRef)));
      BaseActivity activity = outer.getHostActivity();
      Point screenSize = activity.getScreenSize();
      // The menu is positioned against the tapped view using the activity's screen size and its
      // context menu width and maximum height.
      ContextMenu.show(items, activity, view, screenSize.x, screenSize.y, activity.getContextMenuWidth(), activity.getContextMenuMaxHeight(), false);
   }
}
