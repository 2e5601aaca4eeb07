package channels;

import app.animation.IniStorage;
import model.Element;

/**
 * Каналы-сервисы: добавлен ли сервис канала пользователем. Признак хранится в настройках
 * пользователя по ключу элемента.
 */
public class ChannelHelper {
    private static final String SECTION = "channel_services";

    public static boolean isServiceAdded(Element element) {
        if (element == null) return false;
        return IniStorage.getBoolean(SECTION, Element.makeRef(element.getType(), element.getId()), false, true);
    }

    public static void setServiceAdded(Element element, boolean added) {
        if (element == null) return;
        IniStorage.putBoolean(SECTION, Element.makeRef(element.getType(), element.getId()), added, true);
    }
}
