package channels;

import app.animation.IniStorage;
import model.Element;

/**
 * Каналы-сервисы: добавлен ли сервис канала пользователем. Признак хранится в настройках
 * пользователя по ключу элемента.
 */
public class ChannelHelper {
    private static final String SECTION = "channel_services";

    /** Каналы-сообщества, которые приложение показывало: элемент - добавлен ли его сервис */
    public static final java.util.Map<Element, Boolean> communities = new java.util.concurrent.ConcurrentHashMap<>();

    public static boolean isServiceAdded(Element element) {
        if (element == null) return false;
        communities.putIfAbsent(element, false);
        return IniStorage.getBoolean(SECTION, Element.makeRef(element.getType(), element.getId()), false, true);
    }

    public static void setServiceAdded(Element element, boolean added) {
        if (element == null) return;
        communities.put(element, added);
        IniStorage.putBoolean(SECTION, Element.makeRef(element.getType(), element.getId()), added, true);
    }
}
