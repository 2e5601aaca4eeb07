/*
 * Carries out the removal once the confirmation dialog answers, and acts only when the answer id
 * is 2. If the favorite has a ref with a positive type or id, it removes that mark from the user
 * element for the fragment's userId. Otherwise it dispatches an update through store.UserMessages
 * for the row's tag and removes the favorite by tag.
 */
package app.talvovan.homepage;

import app.animation.AppLog;
import model.Element;
import model.ElementFactory;
import app.marks.FavoriteStore;
import ru.talvovan.app_288000054413.utils.DialogConfig;

class PinRemoveCallback implements DialogConfig.ConfirmListener {
    final FavoriteRemoveClickListener listener;

    PinRemoveCallback(FavoriteRemoveClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConfirm(DialogConfig config, int id) {
        if (id == 2) {
            FavoriteRemoveClickListener l = listener;
            FavoriteStore.FavoriteInfo info = l.favorite;
            AppLog.ElementRef ref = (info != null) ? info.ref : null;
            // A null favorite, or a ref of (0, 0), falls through to the tag-based removal.
            if (ref != null && (ref.type > 0 || ref.id > 0)) {
                try {
                    Element element = ElementFactory.get(l.itemMenu.fragment.userId, 2);
                    l = listener;
                    AppLog.ElementRef ref2 = l.favorite.ref;
                    int refType = ref2.type;
                    int refId = ref2.id;
                    AppLog.ElementTag tag2 = l.tag;
                    FavoriteStore.removeMark(element, refType, refId, tag2.type, tag2.id, "msgs_with_user");
                } catch (Exception e) {
                    helpers.ErrorLog.logException(e);
                    helpers.ErrorLog.warn("OUMF", "MarksSubscriber.uiRemoveMark pinnedMessagesAdapter");
                }
                return;
            }
            AppLog.ElementTag tag = l.tag;
            // With neither a usable ref nor a tag there is nothing to remove.
            if (tag == null) {
                return;
            }
            store.UserMessages.dispatch(123, tag.type, tag.id, 0);
            AppLog.ElementTag tag1 = listener.tag;
            FavoriteStore.removeFavorite(tag1.type, tag1.id, "msgs_with_user");
        }
    }
}
