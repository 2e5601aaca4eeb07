/*
 * Opens the flag colour submenu for a feed message on tap, anchored at the message's row rather
 * than at the tapped menu item.
 */
package app.talvovan.homepage;

import android.view.View;

import app.element.ui.ElementMarksController;
import app.marks.FavoriteStore.MarkInfo;

/**
 * The set-flag item of a feed message's menu: a colour submenu at the message's row.
 */
class SetFlagClickListener implements View.OnClickListener {
    final MessageMenuClickListener menu;
    final MarkInfo info;
    final View row;

    SetFlagClickListener(MessageMenuClickListener menu, MarkInfo info, View row) {
        this.menu = menu;
        this.info = info;
        this.row = row;
    }

    @Override
    public void onClick(View v) {
        // The mark's serId and numId pick the element that the chosen flag applies to.
        ElementMarksController.showFlagMenu(menu.outer.getHostActivity(), row, info.ref.serId, info.ref.numId);
    }
}
