package h7;

import app.animation.IniStorage;
import model.Element;

/**
 * Хранилище элементов для экранов элемента: ссылка (тип, номер), признак компактного вида
 * вкладок и обновление общего экземпляра элемента из локальной базы.
 */
public class ElementStore {

    /** Ссылка на элемент: тип и номер. */
    public static class ElementRef {
        public final int type;
        public final int id;

        public ElementRef(int type, int id) {
            this.type = type;
            this.id = id;
        }
    }

    /** Компактные вкладки (без подписей) - настройка интерфейса. */
    public static boolean isCompact() {
        return IniStorage.getBoolean("ui", "compact_tabs", false, false);
    }

    /** Перечитывает известные о элементе данные в переданный экземпляр. */
    public static void refresh(Element element) {
        if (element == null) return;
        element.refresh();
    }
}
