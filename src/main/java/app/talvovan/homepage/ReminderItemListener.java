/*
 * Opens the reminder dialog for a favorite message when its menu item is tapped, on the activity
 * that hosts the menu's fragment.
 */
package app.talvovan.homepage;

import android.view.View;

import app.element.ui.ElementMarksController;
import app.marks.FavoriteStore;

/**
 * The set-reminder item of a favorite conversation message's menu: the mark's reminder dialog.
 */
class ReminderItemListener implements View.OnClickListener {
    final ItemMenuClickListener itemMenu;
    final FavoriteStore.FavoriteInfo favorite;

    ReminderItemListener(ItemMenuClickListener itemMenu, FavoriteStore.FavoriteInfo favorite) {
        this.itemMenu = itemMenu;
        this.favorite = favorite;
    }

    @Override
    public void onClick(View v) {
        // The favorite's ref gives the type and id the dialog works on; nothing from the tapped
        // view is used.
        ElementMarksController.showReminderDialog(itemMenu.fragment.getHostActivity(), favorite.ref.type, favorite.ref.id);
    }
}
