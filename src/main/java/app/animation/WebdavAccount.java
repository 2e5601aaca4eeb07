package app.animation;

import config.FeatureFlags;

/**
 * Файловый сервер (WebDAV) общих файлов: его адрес и имена корневых папок - файлы пользователей,
 * групп и организации. Адрес - "webdav_url" в настройках ("webdav"), по умолчанию "/webdav" на
 * сервере приложения (ServerConfig).
 */
public class WebdavAccount {
    /** корневые папки сервера: пользователи, группы, организация */
    public static final String USERS_FOLDER = "users";
    public static final String GROUPS_FOLDER = "groups";
    public static final String ORG_FOLDER = "org";

    public static class ServerConfig {
        private final String host;

        public ServerConfig(String host) {
            this.host = host;
        }

        /** Адрес сервера без завершающего "/" */
        public String getHost() {
            return host;
        }
    }

    /** Общие файлы включены у организации */
    public static boolean isAvailable() {
        return FeatureFlags.isPublicFilesEnabled();
    }

    /** Файловый сервер; null - адрес не задан */
    public static ServerConfig getServer() {
        String url = IniStorage.getString("webdav", "webdav_url", app.animation.ServerConfig.getBaseUrl() + "/webdav", false);
        if ((url == null) || (url.trim().length() == 0)) return null;
        return new ServerConfig(url.trim());
    }

    public static String getMyFilesLabel() {
        return USERS_FOLDER;
    }

    public static String getGroupLabel() {
        return GROUPS_FOLDER;
    }

    public static String getOrgLabel() {
        return ORG_FOLDER;
    }
}
