package app.talvovan.homepage;

import android.view.View;

import app.element.ui.ElementMarksController;
import app.marks.FavoriteStore.MarkInfo;

/**
 * Пункт "Установить напоминание" меню сообщения ленты: диалог напоминания пометки.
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
        ElementMarksController.showReminderDialog(menu.outer.getHostActivity(), info.ref.serId, info.ref.numId);
    }
}
