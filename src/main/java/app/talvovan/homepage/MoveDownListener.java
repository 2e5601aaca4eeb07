/*
 * Shifts a favorite conversation message one place down on tap, handing the tag's type and id with
 * step 1 to the menu fragment's moveMessage.
 */
package app.talvovan.homepage;

import android.view.View;

import app.animation.AppLog;

/**
 * The move-down item of a favorite conversation message's menu.
 */
class MoveDownListener implements View.OnClickListener {
    final ItemMenuClickListener itemMenu;
    final AppLog.ElementTag tag;

    MoveDownListener(ItemMenuClickListener itemMenu, AppLog.ElementTag tag) {
        this.itemMenu = itemMenu;
        this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        itemMenu.fragment.moveMessage(tag.type, tag.id, 1);
    }
}
