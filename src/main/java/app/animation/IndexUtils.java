package app.animation;

/**
 * Проверки перемещения строки в списке из size строк.
 */
public class IndexUtils {

    /** Можно сдвинуть ниже: строка есть и она не последняя */
    public static boolean canMoveLower(int index, int size) {
        return index >= 0 && index < size - 1;
    }

    /** Можно перенести в конец: строка есть и она не последняя */
    public static boolean canMoveToEnd(int index, int size) {
        return index >= 0 && index < size - 1;
    }
}
