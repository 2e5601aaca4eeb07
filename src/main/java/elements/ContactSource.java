package elements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import model.Element;
import model.ContactsCache;
import model.ElementFactory;

/**
 * Shared instances of one element type by id (source -1 holds contact groups), built by
 * ElementFactory.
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
     * Creates and keeps the element when it is not there yet.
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

    /** null when not known yet */
    public Element findElement(int id) {
        synchronized (elements) {
            return elements.get(id);
        }
    }

    /**
     * Contact groups come in the current user's order from ContactsCache; other types give all
     * known elements.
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

    public void loadInto(List<Element> out) {
        collectElements(out);
    }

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

    // ── Element screens ─────────────────────────────────────────────────
    public Element get(int id) {
        return getElement(id);
    }

    public ArrayList<Element> getItems() {
        return getAll();
    }
}
