package store;

import app.marks.FavoriteStore;

/**
 * Избранные сообщения переписки с пользователями по спискам (123 - избранное); хранятся в
 * FavoriteStore с видом msgs_with_user.
 */
public class UserMessages {

    /**
     * Ставит состояние сообщения в списке: 0 - убрать из списка, иначе - добавить.
     */
    public static void dispatch(int listId, int msgSer, int msgNum, int state) {
        if (state == 0) {
            if (isFavorite(listId, msgSer, msgNum)) {
                FavoriteStore.clearMarkRecord(msgSer, msgNum, FavoriteStore.KIND_USER_MSGS);
            }
        } else {
            FavoriteStore.addFavorite(FavoriteStore.KIND_USER_MSGS, listId, -1, -1, msgSer, msgNum);
        }
    }

    public static boolean isFavorite(int listId, int msgSer, int msgNum) {
        return FavoriteStore.isFavoriteMessage(FavoriteStore.KIND_USER_MSGS, listId, msgSer, msgNum);
    }

    /** Сообщение в списке или к нему привязана пометка */
    public static boolean hasMark(int listId, int msgSer, int msgNum) {
        if (isFavorite(listId, msgSer, msgNum)) return true;
        FavoriteStore.MarkInfo info = FavoriteStore.findMark(
                new FavoriteStore.MarkSource(msgSer, msgNum, FavoriteStore.KIND_USER_MSGS));
        return info != null && info.marked;
    }
}
