/*
 * Holds what is needed to remove a message from favorites and, on click, shows a confirmation
 * dialog whose answer is handled by RemoveFavoriteDialogListener. The fields are final, so the
 * dialog listener reads exactly the values the menu captured when it was built.
 */
package app.talvovan.homepage;

import android.view.View;

import app.marks.FavoriteStore.MarkInfo;
import app.model.Refs.ElementRef;

import ru.talvovan.app_288000054413.DialogActivity;
import ru.talvovan.app_288000054413.utils.DialogConfig;

class RemoveFavoriteClickListener implements View.OnClickListener {
   final MessageMenuClickListener menu;
   final boolean favorite;
   final MarkInfo info;
   final ElementRef markRef;

   RemoveFavoriteClickListener(MessageMenuClickListener menu, boolean isFavorite, MarkInfo info, ElementRef markElement) {
      this.menu = menu;
      this.favorite = isFavorite;
      this.info = info;
      this.markRef = markElement;
   }
   @Override
   public void onClick(View v) {
      // The 2 and -1 arguments are passed to DialogConfig as they are;
      // RemoveFavoriteDialogListener acts only on button id 2.
      DialogConfig dialog = new DialogConfig("Канал", "Убрать из избранного?", 2, -1);
      DialogActivity.showDialog(menu.outer.getHostActivity(), dialog, new RemoveFavoriteDialogListener(this), false);
   }
}
