/*
 * Click handler that finds the mark bound to one favorite and opens it from the host activity.
 */
package app.talvovan.homepage;

import android.view.View;
import android.widget.Toast;

import app.adapter.MarkItem;
import app.element.ui.ElementMarksController;
import app.marks.FavoriteStore;

/**
 * The go-to-mark item of a favorite conversation message's menu: opens the mark bound to it.
 */
class MarksItemListener implements View.OnClickListener {
    final ItemMenuClickListener itemMenu;
    final FavoriteStore.FavoriteInfo favorite;

    MarksItemListener(ItemMenuClickListener itemMenu, FavoriteStore.FavoriteInfo favorite) {
        this.itemMenu = itemMenu;
        this.favorite = favorite;
    }

    @Override
    public void onClick(View v) {
        // The mark is looked up only at click time, by the favorite's reference type and id. If it
        // is gone, a long toast is shown and nothing opens.
        MarkItem mark = FavoriteStore.getMarkItem(favorite.ref.type, favorite.ref.id);
        if (mark == null) {
            Toast.makeText(itemMenu.fragment.getHostActivity(), "Пометка не найдена", Toast.LENGTH_LONG).show();
            return;
        }
        // The menu source tag and the empty extra string are passed to openMark unchanged.
        ElementMarksController.openMark(itemMenu.fragment.getHostActivity(), mark, "msgs_with_user_favorite_menu", "");
    }
}
