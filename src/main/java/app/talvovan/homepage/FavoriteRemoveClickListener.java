/*
 * Handles the menu item that removes a row from favorites. A click opens a confirmation dialog on
 * the fragment's host activity. The dialog's PinRemoveCallback keeps a reference to this listener,
 * so it reads itemMenu, favorite and tag only when the answer arrives.
 */
package app.talvovan.homepage;

import android.view.View;

import app.animation.AppLog;
import app.marks.FavoriteStore;
import ru.talvovan.app_288000054413.DialogActivity;
import ru.talvovan.app_288000054413.utils.DialogConfig;

class FavoriteRemoveClickListener implements View.OnClickListener {
    final ItemMenuClickListener itemMenu;
    /**
     * May be null, because ItemMenuClickListener passes the lookup result on without checking it;
     * PinRemoveCallback handles that case.
     */
    final FavoriteStore.FavoriteInfo favorite;
    final AppLog.ElementTag tag;

    FavoriteRemoveClickListener(ItemMenuClickListener itemMenu, FavoriteStore.FavoriteInfo favorite, AppLog.ElementTag tag) {
        this.itemMenu = itemMenu;
        this.favorite = favorite;
        this.tag = tag;
    }

    @Override
    public void onClick(View view) {
        DialogActivity.showDialog(
                itemMenu.fragment.getHostActivity(),
                new DialogConfig(
                        "Переписка",
                        "Убрать из избранного?",
                        2,
                        -1
                ),
                new PinRemoveCallback(this),
                false
        );
    }
}
