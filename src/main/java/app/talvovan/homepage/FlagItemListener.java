package app.talvovan.homepage;

import android.view.View;

import app.element.ui.ElementMarksController;
import app.marks.FavoriteStore;

/**
 * Пункт "Установить флажок" меню избранного сообщения переписки: подменю цветов у строки сообщения.
 */
class FlagItemListener implements View.OnClickListener {
    final ItemMenuClickListener itemMenu;
    final FavoriteStore.FavoriteInfo favorite;
    /** строка сообщения, у которой открывается подменю */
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
