package data;

import app.animation.IniStorage;
import model.Element;

/**
 * Пользовательские флаги элемента: отслеживание прочтения ленты и разрешения по ссылке
 * "тип:номер". Хранятся в настройках пользователя; отслеживание прочтения хранит и сервер (страница ленты его сообщает).
 */
public class ElementPermissions {
    private static final String SECTION = "element_permissions";

    public static boolean isReadTracking(Element element) {
        if (element == null) return false;
        return IniStorage.getBoolean(SECTION, "read_tracking_" + Element.makeRef(element.getType(), element.getId()), false, true);
    }

    public static void setReadTracking(Element element, boolean on) {
        if (element == null) return;
        keepReadTracking(element.getKey(), on);
        app.animation.ForumRequests.sendReadTracking(element.getKey(), on);
    }

    /** Флаг отслеживания прочтения ленты ref ("тип:номер"), как его сообщил сервер */
    public static void keepReadTracking(String ref, boolean on) {
        IniStorage.putBoolean(SECTION, "read_tracking_" + ref, on, true);
    }

    /** Флаг отслеживания прочтения по типу и номеру элемента. */
    public static boolean isFlagSet(int type, int id) {
        return IniStorage.getBoolean(SECTION, "read_tracking_" + Element.makeRef(type, id), false, true);
    }

    public static boolean isGranted(int type, int id) {
        return isFlagSet(type, id);
    }
}
