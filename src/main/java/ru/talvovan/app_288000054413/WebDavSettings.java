/*
 * Static helpers for the public files screen. They cover availability from WebdavAccount, URL
 * resolution against server setting 0, a persistent device id and the local downloads folder.
 * getStartExtras combines the first two into the screen's start extras.
 */
package ru.talvovan.app_288000054413;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.util.UUID;

import app.animation.IniStorage;
import app.animation.WebdavAccount;

/**
 * Settings of the public files screen WebDavPublicFilesActivity: whether it is on, folder
 * addresses by server setting number (0 - the app's file server, WebdavAccount), the device id
 * and the folder of files downloaded to the device.
 */
public class WebDavSettings {

    public static boolean isWebDavPublicFilesEnabled() {
        return WebdavAccount.isAvailable();
    }

    /**
     * The full folder address under setting index: empty - the server root, a path - from the
     * root, a full address stays; null without such a setting or server address.
     */
    public static String resolveUrl(String url, int index) {
        // Only index 0 has a server. Any other index, or no configured server, gives null.
        WebdavAccount.ServerConfig server = (index == 0) ? WebdavAccount.getServer() : null;
        if (server == null) return null;
        if ((url == null) || (url.length() == 0)) return server.getHost() + "/";
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        return server.getHost() + (url.startsWith("/") ? url : "/" + url);
    }

    /** This device's id for the file server (made on first use). */
    public static String getDeviceId() {
        String id = IniStorage.getString("webdav", "device_id", "", false);
        // An empty stored value means no id yet. A random UUID is created and saved without the
        // last flag, then returned on every later call.
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            IniStorage.putString("webdav", "device_id", id, false);
        }
        return id;
    }

    /** Where opened files are downloaded (WebDavDownloadedFilesActivity shows it). */
    public static File getDownloadsDir(Context context) {
        // Inside the app's private files directory. The folder is only named here, not created.
        return new File(context.getFilesDir(), "webdav_downloads");
    }

    /** Extras starting WebDavPublicFilesActivity at the root of the app's file server. */
    public static Bundle getStartExtras() {
        Bundle extras = new Bundle();
        // Null when no server is configured. The screen then gets no start address but still gets
        // index 0.
        extras.putString("WEBDAV_PUBLIC_FILES_START_URL", resolveUrl(null, 0));
        extras.putInt("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", 0);
        return extras;
    }
}
