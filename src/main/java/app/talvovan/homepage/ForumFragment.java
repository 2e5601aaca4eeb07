package app.talvovan.homepage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import app.animation.AppLog;
import app.animation.BundleUtils;
import app.marks.FavoriteStore;
import app.model.Refs;
import data.ElementCounters;
import model.Element;
import model.ElementFactory;

/**
 * Вкладка ленты (форумов) пользователя или элемента: сообщения ленты, открытая ветка (корень и
 * сообщение, с которых начали: "forum_msg_*"), возврат из ветки к прежней, поиск "forums_start_search_string".
 */
public class ForumFragment extends BaseFragment {
    private Element element;
    private ListView list;
    /** сообщения текущей ветки (серия, номер) */
    protected final ArrayList<Refs.ElementRef> messages = new ArrayList<>();
    private int msgSerId = -1, msgNumId = -1, rootSerId = -1, rootNumId = -1;
    /** открытые ранее ветки: {rootSer, rootNum, msgSer, msgNum} */
    private final Stack<int[]> threads = new Stack<>();
    private boolean argsRead;
    /** номер и тип элемента ленты (так их берут обработчики пометок сообщений ленты), -1 - нет */
    public int elementKey = -1, elementName = -1;

    private void readArgs() {
        if (argsRead) return;
        argsRead = true;
        Bundle a = getArguments();
        msgSerId = BundleUtils.getInt(a, "forum_msg_ser_id", -1);
        msgNumId = BundleUtils.getInt(a, "forum_msg_num_id", -1);
        rootSerId = BundleUtils.getInt(a, "forum_msg_root_ser_id", -1);
        rootNumId = BundleUtils.getInt(a, "forum_msg_root_num_id", -1);
        AppLog.ElementRef ref = Element.parseRef(BundleUtils.getString(a, "bundle_param_element", ""));
        if ((ref.type > 0) && (ref.id > 0)) element = ElementFactory.get(ref.id, ref.type);
        if (element != null) {
            elementKey = element.getId();
            elementName = element.getType();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readArgs();
        if (getCachedView() == null) {
            list = new ListView(inflater.getContext());
            list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, messages));
            setCachedView(list);
        } else {
            detachView();
        }
        return getCachedView();
    }

    /** Элемент, чья лента показана. */
    public Element getDialogElement() {
        readArgs();
        return element;
    }

    public int getElementType() {
        readArgs();
        return (element != null) ? element.getType() : -1;
    }

    public int getElementId() {
        readArgs();
        return (element != null) ? element.getId() : -1;
    }

    public int getMsgSerId() { readArgs(); return msgSerId; }
    public int getMsgNumId() { readArgs(); return msgNumId; }
    public int getRootSerId() { readArgs(); return rootSerId; }
    public int getRootNumId() { readArgs(); return rootNumId; }

    /** Открывает ветку с корнем (rootSer, rootNum); прежняя позиция запоминается для handleBack. */
    public void openThread(int rootSer, int rootNum) {
        readArgs();
        threads.push(new int[]{rootSerId, rootNumId, msgSerId, msgNumId});
        rootSerId = rootSer;
        rootNumId = rootNum;
        msgSerId = -1;
        msgNumId = -1;
    }

    /** Назад внутри ленты: к ранее открытой ветке, из первой ветки - к ленте целиком. */
    public void handleBack() {
        readArgs();
        if (!threads.isEmpty()) {
            int[] p = threads.pop();
            rootSerId = p[0]; rootNumId = p[1]; msgSerId = p[2]; msgNumId = p[3];
        } else {
            rootSerId = rootNumId = msgSerId = msgNumId = -1;
        }
    }

    /** Позиция сообщения в списке list, -1 - нет. */
    public int indexOfMessage(Refs.ElementRef ref, List<Refs.ElementRef> list) {
        return (list != null) ? list.indexOf(ref) : -1;
    }

    /** Сдвигает закрепленное сообщение ленты на shift строк (-1 выше, 1 ниже); новый порядок пишется в избранное. */
    public void moveMessage(Refs.ElementRef ref, int shift) {
        int from = indexOfMessage(ref, messages);
        int to = from + shift;
        if ((from < 0) || (to < 0) || (to >= messages.size())) return;
        Refs.ElementRef other = messages.get(to);
        FavoriteStore.swapFavorites(FavoriteStore.KIND_FEED_MSGS, ref.serId, ref.numId, other.serId, other.numId);
        Collections.swap(messages, from, to);
        if (list != null) ((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged();
    }

    /** Действие вкладки (кнопка "назад" ленты). */
    public void handleAction() {
        handleBack();
    }

    /** Ярлык ленты: к последнему сообщению текущей ветки. */
    public void handleShortcutAction() {
        if ((list != null) && (messages.size() > 0)) list.setSelection(messages.size() - 1);
    }

    /** Заголовок для элемента по ссылке: имя известного элемента, null - элемента нет. */
    public String getTitleForElement(AppLog.ElementRef ref) {
        if (ref == null) return null;
        Element e = ElementFactory.find(ref.id, ref.type);
        return (e != null) ? e.getTitle() : null;
    }

    /** Пользователь читает ленту на экране: ее непрочитанные сбрасываются. */
    public void notifyUserInteraction(String reason) {
        readArgs();
        if ((element != null) && isResumed() && (ElementCounters.getUnreadForums(element, true) > 0)) {
            AppLog.debug("FRMF", reason + ": read " + Element.refOf(element));
            ElementCounters.set(ElementCounters.unreadForumCounts, element, 0);
            ElementCounters.set(ElementCounters.newForumCounts, element, 0);
        }
    }
}
