/*
 * Shifts a feed message one place down when its menu item is tapped, by passing the message's
 * reference and step 1 to the outer feed's moveMessage.
 */
package app.talvovan.homepage;

import android.view.View;

import app.model.Refs.ElementRef;

/**
 * The "Подвинуть ниже" item of a feed message's menu.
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
