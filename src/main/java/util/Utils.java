package util;

import app.animation.AppLog;

/**
 * Общие помощники запросов: адрес сервера и ссылка на элемент из ответа сервера.
 */
public class Utils {

    /** Ссылка на элемент (first - тип, second - номер) из talvovan_id */
    public static class ElementRef extends AppLog.ElementRef {
        public ElementRef(int type, int id) {
            super(type, id);
        }
    }

    /** Адрес без пробелов по краям и без "/" в конце, чтобы к нему приписывался путь с "/" */
    public static String normalizeUrl(String url) {
        String s = url.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
