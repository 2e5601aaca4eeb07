/*
 * Builds and shows the context menu for a row of MessagesFragment. onClick turns the clicked
 * view's tag into an ElementTag and looks up its favorite record under the "msgs_with_user"
 * source. It asks the fragment where the row sits to decide whether it can move up or down. Each
 * menu item gets a listener that holds this object, which is how it reaches the fragment. The menu
 * is sized from the host activity's display size and its maximum menu width and height.
 */
package app.talvovan.homepage;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import app.adapter.ChatMessage;
import app.animation.ContextMenu;
import app.animation.AppLog;
import app.element.ui.ElementMarksController;
import app.marks.FavoriteStore;
import ru.talvovan.app_288000054413.BaseActivity;

/**
 * Context menu for a favorites row; only views tagged with an AppLog.ElementTag (or a conversation's
 * ChatMessage) get a menu.
 */
class ItemMenuClickListener implements View.OnClickListener {
    /**
     * Supplies the message list, findIndex and the host activity, both here and to every item
     * listener through this reference.
     */
    final MessagesFragment fragment;
    final BaseActivity activity;

    ItemMenuClickListener(MessagesFragment fragment, BaseActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Object tag = view.getTag();
        // Rows of the conversation (MessageListAdapter) carry their ChatMessage.
        if (tag instanceof ChatMessage) {
            // Turning a ChatMessage into an ElementTag (ownerId as type, localId as id) lets
            // conversation rows use the same favorite lookup and index lookup as tagged rows.
            tag = new AppLog.ElementTag(((ChatMessage) tag).ownerId, ((ChatMessage) tag).localId);
        }
        // A view with any other tag, or with none, gets no menu at all.
        if (tag == null || !(tag instanceof AppLog.ElementTag)) {
            return;
        }
        AppLog.ElementTag elementTag = (AppLog.ElementTag) tag;
        FavoriteStore.FavoriteInfo favorite = FavoriteStore.getFavorite(
                new FavoriteStore.MarkSource(new AppLog.ElementRef(elementTag.type, elementTag.id),
                        "msgs_with_user")
        );
        boolean isFavorite = false;
        AppLog.ElementRef ref;
        // A record counts as a favorite only if it is active, marked, and has a ref with a
        // positive type or id. A ref of (0, 0) therefore leaves out the marks, flag and reminder
        // items.
        if (favorite != null && favorite.active && favorite.marked) {
            ref = favorite.ref;
            if (ref != null && (ref.type > 0 || ref.id > 0)) {
                isFavorite = true;
            }
        }
        // Movability is traced from the index. With size 3, index 0 allows only down, index 2
        // allows only up, and index 1 allows both. A negative index allows neither, since both
        // checks fail.
        int index = fragment.findIndex(elementTag.type, elementTag.id);
        int size = fragment.messages.size();
        boolean canMoveUp = false;
        if (index > 0) {
            canMoveUp = true;
        }
        boolean canMoveDown = false;
        if (index >= 0 && index < size - 1) {
            canMoveDown = true;
        }
        ArrayList<ContextMenu.ContextMenuItem> items = new ArrayList<ContextMenu.ContextMenuItem>();
        if (isFavorite) {
            ContextMenu.ContextMenuItem marksItem = new ContextMenu.ContextMenuItem(
                    "@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                    "К пометке",
                    new MarksItemListener(this, favorite)
            );
            // The flag icon follows the favorite's current mark colour and is written in the same
            // "@drawable;vmg_empty;<name>" form as the other icons.
            int markColor = FavoriteStore.getMarkColor(favorite.ref);
            String markIconName = ElementMarksController.getFlagDrawableName(markColor, false);
            String flagIcon = String.format("@drawable;vmg_empty;%s", markIconName);
            ContextMenu.ContextMenuItem flagItem = new ContextMenu.ContextMenuItem(
                    flagIcon,
                    "Установить флажок",
                    new FlagItemListener(this, favorite, view)
            );
            // The clock icon is filled or empty depending on whether a reminder is already set on
            // the favorite's ref.
            String reminderIcon = String.format("@drawable;vmg_empty;%s", FavoriteStore.isReminderSet(favorite.ref) ? "vmg_clock_color" : "vmg_clock_empty");
            ContextMenu.ContextMenuItem reminderItem = new ContextMenu.ContextMenuItem(
                    reminderIcon,
                    "Установить напоминание",
                    new ReminderItemListener(this, favorite)
            );
            items.add(marksItem);
            items.add(flagItem);
            items.add(reminderItem);
        }
        if (canMoveUp) {
            items.add(new ContextMenu.ContextMenuItem(
                    "@drawable;vmg_empty;vmg_more_btn_up",
                    "Подвинуть выше",
                    new MoveUpListener(this, elementTag)
            ));
        }
        if (canMoveDown) {
            items.add(new ContextMenu.ContextMenuItem(
                    "@drawable;vmg_empty;vmg_more_btn_down",
                    "Подвинуть ниже",
                    new MoveDownListener(this, elementTag)
            ));
        }
        // The remove item is added on every call, even when favorite is null or inactive. The
        // confirmation callback then chooses between removing a mark and removing by tag.
        items.add(new ContextMenu.ContextMenuItem(
                "@drawable;vmg_empty;vmg_favorites_star_standard",
                "Удалить из избранного",
                new FavoriteRemoveClickListener(this, favorite, elementTag)
        ));
        BaseActivity hostActivity = fragment.getHostActivity();
        Point point = hostActivity.getDisplaySize();
        // The menu is anchored to the clicked view and limited by the display size and the host's
        // maximum menu dimensions.
        ContextMenu.show(items, hostActivity, view, point.x, point.y, hostActivity.getMenuMaxWidth(), hostActivity.getMenuMaxHeight(), false);
    }
}
