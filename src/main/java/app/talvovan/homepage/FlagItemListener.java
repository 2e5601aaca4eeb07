/*
 * Click handler for the flag entry. It opens ElementMarksController's colour submenu for the
 * favourite's reference type and id, anchored at the message row. The submenu uses the host
 * activity of the item menu's fragment.
 */
package app.talvovan.homepage;

import android.view.View;

import app.element.ui.ElementMarksController;
import app.marks.FavoriteStore;

/**
 * The "Установить флажок" entry of a favourite chat message's menu: a colour submenu at the message row.
 */
class FlagItemListener implements View.OnClickListener {
    final ItemMenuClickListener itemMenu;
    final FavoriteStore.FavoriteInfo favorite;
    /** the message row the submenu opens at */
    final View row;

    FlagItemListener(ItemMenuClickListener itemMenu, FavoriteStore.FavoriteInfo favorite, View row) {
        this.itemMenu = itemMenu;
        this.favorite = favorite;
        this.row = row;
    }

    @Override
    public void onClick(View v) {
        ElementMarksController.showFlagMenu(itemMenu.fragment.getHostActivity(), row, favorite.ref.type, favorite.ref.id);
    }
}
