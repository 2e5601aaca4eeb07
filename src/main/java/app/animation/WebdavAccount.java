package app.animation;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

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

    /** Логин и пароль файлового сервера, введенные пользователем (WebdavCredentialsDialog) */
    public static void setCredentials(String login, String password) {
        IniStorage.putString("webdav", "login", login, false);
        IniStorage.putString("webdav", "password", password, false);
    }

    /**
     * Соединение с файловым сервером: общая настройка, сохраненные логин и пароль (Basic) и метод;
     * методы, которых нет у HttpURLConnection (MKCOL, COPY, MOVE), идут POST с X-HTTP-Method-Override.
     */
    public static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        HttpConfigurer.configure(c);
        String login = IniStorage.getString("webdav", "login", "", false);
        if (login.length() > 0) {
            String pair = login + ":" + IniStorage.getString("webdav", "password", "", false);
            c.setRequestProperty("Authorization", "Basic " + android.util.Base64.encodeToString(pair.getBytes("UTF-8"), android.util.Base64.NO_WRAP));
        }
        boolean plain = method.equals("GET") || method.equals("PUT");
        c.setRequestMethod(plain ? method : "POST");
        if (!plain) c.setRequestProperty("X-HTTP-Method-Override", method);
        return c;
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
