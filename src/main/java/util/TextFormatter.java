package util;

/**
 * Сокращение текста для показа в одной строке (баннеры, подсказки).
 */
public class TextFormatter {

    /** Наибольшая длина сокращенного текста, с многоточием */
    public static final int MAX_LENGTH = 60;

    /**
     * Пробелы и переводы строк сводятся к одному пробелу; длиннее MAX_LENGTH - обрезается с "…".
     * null остается null.
     */
    public static String shorten(String text) {
        if (text == null) return null;
        String s = text.replaceAll("\\s+", " ").trim();
        if (s.length() > MAX_LENGTH) {
            s = s.substring(0, MAX_LENGTH - 1).trim() + "…";
        }
        return s;
    }
}
