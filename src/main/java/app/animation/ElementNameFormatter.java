package app.animation;

import model.Element;

/**
 * Имя элемента для показа: имя, а если его нет - подпись элемента.
 */
public class ElementNameFormatter {

    public static String format(Element element) {
        if (element == null) return "";
        String name = element.getName();
        if (name != null && name.trim().length() > 0) return name.trim();
        String caption = element.getCaption();
        return caption != null ? caption.trim() : "";
    }

    /** То же, что format (короткое имя, которым пользуется BlacklistAdapter) */
    public static String f(Element element) {
        return format(element);
    }

    /**
     * Строка статуса в заголовке страницы элемента (не пользователя): число участников группы,
     * иначе организация; пустая, если ничего из этого нет.
     */
    public static String getStatusText(Element element) {
        if (element == null) return "";
        if (element.getContactsCount() > 0) return String.valueOf(element.getContactsCount());
        String company = element.getCompany();
        return (company != null) ? company.trim() : "";
    }
}
