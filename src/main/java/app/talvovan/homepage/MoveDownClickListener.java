package app.talvovan.homepage;

import android.view.View;

import app.model.Refs.ElementRef;

/**
 * Пункт "Подвинуть ниже" меню сообщения ленты.
 */
class MoveDownClickListener implements View.OnClickListener {
    final MessageMenuClickListener menu;
    final ElementRef ref;

    MoveDownClickListener(MessageMenuClickListener menu, ElementRef ref) {
        this.menu = menu;
        this.ref = ref;
    }

    @Override
    public void onClick(View v) {
        menu.outer.moveMessage(ref, 1);
    }
}
