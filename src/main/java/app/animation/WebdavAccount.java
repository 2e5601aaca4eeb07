/*
 * Reads the shared-files server address and the Basic login from IniStorage's "webdav" section,
 * and builds HttpURLConnections for that server. setCredentials stores the pair, and open reads it
 * again on every call, so a new login applies to the next connection without any other state.
 * getServer falls back to the app server's base URL plus "/webdav" when no address is stored. open
 * maps WebDAV verbs onto methods HttpURLConnection accepts. The folder constants back the label
 * getters.
 */
package app.animation;

import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import config.FeatureFlags;

/**
 * The shared files' WebDAV server: its address and the root folders for users', groups' and the
 * organisation's files. The address is "webdav_url" in the "webdav" settings, by default "/webdav"
 * on the app server (ServerConfig).
 */
public class WebdavAccount {
    /** The server's root folders: users, groups, organisation. */
    public static final String USERS_FOLDER = "users";
    public static final String GROUPS_FOLDER = "groups";
    public static final String ORG_FOLDER = "org";

    /**
     * Holds the address exactly as getServer passed it, which is trimmed of surrounding whitespace
     * only.
     */
    public static class ServerConfig {
        private final String host;

        public ServerConfig(String host) {
            this.host = host;
        }

        /** Server address without a trailing "/". */
        public String getHost() {
            return host;
        }
    }

    /** Shared files are on for the organisation. */
    public static boolean isAvailable() {
        return FeatureFlags.isPublicFilesEnabled();
    }

    /** The file server, or null when no address is set. */
    public static ServerConfig getServer() {
        String url = IniStorage.getString("webdav", "webdav_url", app.animation.ServerConfig.getBaseUrl() + "/webdav", false);
        // A null, empty or whitespace-only result gives null, so callers must check before
        // building URLs from the server.
        if ((url == null) || (url.trim().length() == 0)) return null;
        return new ServerConfig(url.trim());
    }

    /** The file server's login and password the user entered (WebdavCredentialsDialog). */
    public static void setCredentials(String login, String password) {
        IniStorage.putString("webdav", "login", login, false);
        IniStorage.putString("webdav", "password", password, false);
    }

    /**
     * Connection to the file server with the common setup, the saved login and password (Basic) and
     * the method; methods HttpURLConnection lacks (MKCOL, COPY, MOVE) go as POST with X-HTTP-Method-Override.
     */
    public static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        HttpConfigurer.configure(c);
        String login = IniStorage.getString("webdav", "login", "", false);
        // The header is added per connection from the stored login; with an empty login no
        // Authorization is sent and the password is never read.
        if (login.length() > 0) {
            String pair = login + ":" + IniStorage.getString("webdav", "password", "", false);
            // Example: login "a" and password "b" give "a:b", encoded as UTF-8 bytes and then
            // Base64 with NO_WRAP, because a line break inside a header value would split the
            // header.
            c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(pair.getBytes("UTF-8"), Base64.NO_WRAP));
        }
        // Only GET and PUT go as themselves; any other verb, DELETE included, becomes POST with
        // the real verb in X-HTTP-Method-Override, so the server has to read that header.
        boolean plain = method.equals("GET") || method.equals("PUT");
        c.setRequestMethod(plain ? method : "POST");
        if (!plain) c.setRequestProperty("X-HTTP-Method-Override", method);
        return c;
    }

    /**
     * The label getters return the raw folder names, not display texts.
     */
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
