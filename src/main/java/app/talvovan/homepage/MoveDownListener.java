package app.talvovan.homepage;

import android.view.View;

import app.animation.AppLog;

/**
 * Пункт "Подвинуть ниже" меню избранного сообщения переписки.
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
