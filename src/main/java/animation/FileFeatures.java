package animation;

import config.FeatureFlags;

/**
 * Доступность файловых функций (публичные и свои файлы пользователей) по фичефлагам сервера.
 */
public class FileFeatures {

    public static boolean isFilesEnabled() {
        return FeatureFlags.isPublicFilesEnabled();
    }
}
