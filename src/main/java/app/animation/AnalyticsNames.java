package app.animation;

import model.Element;

/**
 * Stand-in: screen names reported to analytics (no analytics service here; the names are used as
 * titles and log labels).
 */
public class AnalyticsNames
{
    public static String applicationSettings()
    {
        return "Настройки";
    }

    public static String globalSearchName()
    {
        return "Поиск";
    }

    /**
     * "kind:type:id" for an element screen, e.g. "dialog:2:15"; just the kind without an element.
     */
    public static String screenName(Element element, String kind)
    {
        if (element == null)
            return kind;
        return String.format("%s:%d:%d", kind, element.getType(), element.getId());
    }

    /** The app's own server address: following it is not recorded. */
    public static boolean isExcluded(String url)
    {
        return url != null && url.startsWith(ServerConfig.getBaseUrl());
    }
}
