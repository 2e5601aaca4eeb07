package app.adapter;

import model.Element;
import model.ElementFactory;

/**
 * Строка списка приложений (ApplicationsAdapter): приложение каталога (группа - тип элемента,
 * номер приложения - идентификатор) или строка "Ещё", которая подгружает следующую часть списка.
 */
public class Application2 {

    /** true - строка "Ещё" */
    public final boolean isMore;
    private final int type;
    private final int id;
    private final String name;
    private final String parentName;
    private final String iconUrl;

    public Application2(int type, int id, String name, String parentName, String iconUrl) {
        this.isMore = false;
        this.type = type;
        this.id = id;
        this.name = name;
        this.parentName = parentName;
        this.iconUrl = iconUrl;
    }

    private Application2() {
        this.isMore = true;
        this.type = 0;
        this.id = 0;
        this.name = "Ещё";
        this.parentName = null;
        this.iconUrl = null;
    }

    /** Строка "Ещё" */
    public static Application2 more() {
        return new Application2();
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Раздел (поставщик) приложения, null - нет */
    public String getParentName() {
        return parentName;
    }

    /** Ключ иконки в кэше экрана: адрес иконки, а без него - пара (группа, приложение) */
    public String getKey() {
        return iconUrl != null && iconUrl.length() > 0 ? iconUrl : "app:" + type + ":" + id;
    }

    /**
     * Элемент приложения, если он уже известен приложению (у него есть своя иконка), иначе null
     */
    public Element getElement() {
        return isMore ? null : ElementFactory.find(id, type);
    }
}
