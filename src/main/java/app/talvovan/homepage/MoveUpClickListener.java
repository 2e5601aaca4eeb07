package app.talvovan.homepage;

import android.view.View;

import app.model.Refs.ElementRef;

/**
 * Пункт "Подвинуть выше" меню сообщения ленты.
 */
class MoveUpClickListener implements View.OnClickListener {
    final MessageMenuClickListener menu;
    final ElementRef ref;

    MoveUpClickListener(MessageMenuClickListener menu, ElementRef ref) {
        this.menu = menu;
        this.ref = ref;
    }

    @Override
    public void onClick(View v) {
        menu.outer.moveMessage(ref, -1);
    }
}
