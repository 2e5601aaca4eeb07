/*
 * Both checks hold only for index 0 to size - 2; with size 3, that is rows 0 and 1.
 */
package app.animation;

/**
 * Checks for moving a row in a list of size rows.
 */
public class IndexUtils {

    public static boolean canMoveLower(int index, int size) {
        return index >= 0 && index < size - 1;
    }

    public static boolean canMoveToEnd(int index, int size) {
        return index >= 0 && index < size - 1;
    }
}
