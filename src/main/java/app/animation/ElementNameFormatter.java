/*
 * Picks the text shown for an element: its trimmed name unless blank, else its trimmed caption;
 * and a header status of the member count, else the company. Null input or missing values give "".
 */
package app.animation;

import model.Element;

/**
 * An element's shown name: its name, else its caption.
 */
public class ElementNameFormatter {

    public static String format(Element element) {
        if (element == null) return "";
        String name = element.getName();
        // A name of only spaces counts as missing, so the caption is used.
        if (name != null && name.trim().length() > 0) return name.trim();
        String caption = element.getCaption();
        return caption != null ? caption.trim() : "";
    }

    /**
     * Status line in the header of an element's (not a user's) page: the group's member count,
     * else the organisation; empty if neither.
     */
    public static String getStatusText(Element element) {
        if (element == null) return "";
        // A count of 12 shows as "12"; zero or less falls through to the company.
        if (element.getContactsCount() > 0) return String.valueOf(element.getContactsCount());
        String company = element.getCompany();
        return (company != null) ? company.trim() : "";
    }
}
