/*
 * Shifts a pinned conversation message one place up on tap, handing the tag's type and id with
 * step -1 to the menu fragment's moveMessage.
 */
package app.talvovan.homepage;

import android.view.View;

import app.animation.AppLog;

/**
 * The "Подвинуть выше" item of a pinned conversation message's menu.
 */
class MoveUpListener implements View.OnClickListener {
    final ItemMenuClickListener itemMenu;
    final AppLog.ElementTag tag;

    MoveUpListener(ItemMenuClickListener itemMenu, AppLog.ElementTag tag) {
        this.itemMenu = itemMenu;
        this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        itemMenu.fragment.moveMessage(tag.type, tag.id, -1);
    }
}
