package core;

/**
 * Полный адрес запроса по шаблону (см. SystemUtils.buildUrl).
 */
public class UrlHelper {

    public static String toFullUrl(String template) {
        return SystemUtils.buildUrl(template);
    }
}
