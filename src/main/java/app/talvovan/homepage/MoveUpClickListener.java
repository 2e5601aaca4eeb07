/*
 * Shifts a feed message one place up on tap: the outer feed's moveMessage gets the message
 * reference and step -1, the mirror of the move-down item.
 */
package app.talvovan.homepage;

import android.view.View;

import app.model.Refs.ElementRef;

/**
 * The "Подвинуть выше" entry of a feed message's menu.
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
