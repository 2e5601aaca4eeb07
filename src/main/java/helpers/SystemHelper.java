package helpers;

import android.os.Build;

/**
 * Системные мелочи: проверка версии Android и сброс буферов вывода.
 */
public class SystemHelper {

    /** Версия Android устройства не ниже sdk */
    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    /** Сбросить буферы System.out/System.err (их отладочный вывод) */
    public static void flush() {
        System.out.flush();
        System.err.flush();
    }
}
