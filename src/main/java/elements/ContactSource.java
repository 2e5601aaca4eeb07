package elements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import model.Element;
import model.ContactsCache;
import model.ElementFactory;

/**
 * Источник элементов одного типа: общие экземпляры элементов этого типа по идентификатору
 * (так, источник -1 - группы контактов). Экземпляры строит ElementFactory.
 */
public class ContactSource {

    private final int type;
    private final Map<Integer, Element> elements = new TreeMap<>();

    public ContactSource(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Элемент с идентификатором; если его еще нет - создается и запоминается
     */
    public Element getElement(int id) {
        Element element;
        boolean created = false;
        synchronized (elements) {
            element = elements.get(id);
            if (element == null) {
                element = ElementFactory.newInstance(type, id);
                elements.put(id, element);
                created = true;
            }
        }
        if (created) {
            ElementFactory.fillNew(element);
        }
        return element;
    }

    /** Уже известный элемент, null - его нет */
    public Element findElement(int id) {
        synchronized (elements) {
            return elements.get(id);
        }
    }

    /**
     * Добавить в список элементы источника: для групп контактов - группы текущего пользователя
     * по порядку (из ContactsCache), для прочих типов - все известные элементы
     */
    public void collectElements(List<Element> out) {
        if (type == ContactsCache.GROUP_TYPE) {
            out.addAll(new ContactsCache().getAll());
            return;
        }
        synchronized (elements) {
            out.addAll(elements.values());
        }
    }

    /** То же, что collectElements */
    public void loadInto(List<Element> out) {
        collectElements(out);
    }

    /** Все известные элементы источника */
    public ArrayList<Element> getAll() {
        ArrayList<Element> list = new ArrayList<>();
        collectElements(list);
        return list;
    }

    public int size() {
        synchronized (elements) {
            return elements.size();
        }
    }

    // ---- members used by OtherUserActivity / OneElementActivity / ElementTabsController (CLUSTER-A) ----
    /** Общий экземпляр элемента (то же, что getElement) */
    public Element get(int id) {
        return getElement(id);
    }

    public ArrayList<Element> getItems() {
        return getAll();
    }
}
