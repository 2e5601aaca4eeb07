package app.talvovan.homepage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

import app.animation.AppLog;
import app.animation.BundleUtils;
import app.marks.FavoriteStore;
import app.model.Refs;
import model.Element;
import model.ElementFactory;

/**
 * Вкладка переписки с пользователем на его странице (OtherUserActivity): лента сообщений диалога,
 * прокрутка к первому непрочитанному и к последнему, отметка о прочтении при действиях пользователя.
 */
public class MessagesFragment extends BaseFragment {
    private Element element;
    /** собеседник (номер пользователя из "bundle_param_element"), -1 - нет */
    public int userId = -1;
    private ListView list;
    /** сообщения диалога (серия, номер), старые сверху */
    protected final ArrayList<Refs.ElementRef> messages = new ArrayList<>();
    private ArrayAdapter<Refs.ElementRef> adapter;

    /** Элемент диалога из аргумента "bundle_param_element" ("тип:номер"). */
    public Element getDialogElement() {
        if (element == null) {
            AppLog.ElementRef ref = Element.parseRef(BundleUtils.getString(getArguments(), "bundle_param_element", ""));
            if ((ref.type > 0) && (ref.id > 0)) element = ElementFactory.get(ref.id, ref.type);
            if (element != null) userId = element.getId();
        }
        return element;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialogElement();
        if (getCachedView() == null) {
            list = new ListView(inflater.getContext());
            adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, messages);
            list.setAdapter(adapter);
            setCachedView(list);
        } else {
            detachView();
        }
        return getCachedView();
    }

    /** Заголовок для элемента по ссылке: имя известного элемента, null - элемента нет. */
    public String getTitleForElement(AppLog.ElementRef ref) {
        if (ref == null) return null;
        Element e = ElementFactory.find(ref.id, ref.type);
        return (e != null) ? e.getTitle() : null;
    }

    /** Прокрутка к первому непрочитанному: непрочитанные - последние getUnreadCount() строк. */
    public void scrollToFirstUnread() {
        Element e = getDialogElement();
        if ((list == null) || (e == null)) return;
        int pos = messages.size() - e.getUnreadCount();
        list.setSelection(Math.max(pos, 0));
    }

    /** Позиция сообщения (серия, номер) в ленте, -1 - нет. */
    public int findIndex(int msgSer, int msgNum) {
        return messages.indexOf(new Refs.ElementRef(msgSer, msgNum));
    }

    /** Сдвигает закрепленное сообщение на shift строк (-1 выше, 1 ниже); новый порядок пишется в избранное. */
    public void moveMessage(int msgSer, int msgNum, int shift) {
        int from = findIndex(msgSer, msgNum);
        int to = from + shift;
        if ((from < 0) || (to < 0) || (to >= messages.size())) return;
        Refs.ElementRef other = messages.get(to);
        FavoriteStore.swapFavorites(FavoriteStore.KIND_USER_MSGS, msgSer, msgNum, other.serId, other.numId);
        Collections.swap(messages, from, to);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /** Действие вкладки: к последнему сообщению. */
    public void handleAction() {
        if ((list != null) && (messages.size() > 0)) list.setSelection(messages.size() - 1);
    }

    /** Ярлык (уведомление о новых сообщениях): к первому непрочитанному. */
    public void handleShortcutAction() {
        scrollToFirstUnread();
    }

    /** Пользователь читает диалог на экране: его сообщения считаются прочитанными. */
    public void notifyUserInteraction(String reason) {
        Element e = getDialogElement();
        if ((e != null) && isResumed() && (e.getUnreadCount() > 0)) {
            AppLog.debug("MSGF", reason + ": read " + Element.refOf(e));
            e.setUnreadCount(0);
        }
    }
}
