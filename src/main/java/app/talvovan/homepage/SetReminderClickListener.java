/*
 * Opens the reminder dialog for a feed message when its menu item is tapped, on the outer feed's
 * host activity.
 */
package app.talvovan.homepage;

import android.view.View;

import app.element.ui.ElementMarksController;
import app.marks.FavoriteStore.MarkInfo;

/**
 * The "Установить напоминание" item of a feed message's menu: the mark's reminder dialog.
 */
class SetReminderClickListener implements View.OnClickListener {
    final MessageMenuClickListener menu;
    final MarkInfo info;

    SetReminderClickListener(MessageMenuClickListener menu, MarkInfo info) {
        this.menu = menu;
        this.info = info;
    }

    @Override
    public void onClick(View v) {
        // The element comes from the mark's serId and numId, where the favorite-menu variant uses
        // the favorite ref's type and id.
        ElementMarksController.showReminderDialog(menu.outer.getHostActivity(), info.ref.serId, info.ref.numId);
    }
}
