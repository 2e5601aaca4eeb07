package ru.talvovan.app_288000054413;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.util.UUID;

import app.animation.IniStorage;
import app.animation.WebdavAccount;

/**
 * Настройки экрана общих файлов WebDavPublicFilesActivity: включен ли он, адреса папок по номеру
 * настройки сервера (0 - файловый сервер приложения, WebdavAccount), номер устройства и папка
 * файлов, скачанных на устройство.
 */
public class WebDavSettings {

    public static boolean isWebDavPublicFilesEnabled() {
        return WebdavAccount.isAvailable();
    }

    /**
     * Полный адрес папки настройки index: пусто - корень сервера, путь - от корня, полный адрес
     * остается; null - нет такой настройки или адреса сервера.
     */
    public static String resolveUrl(String url, int index) {
        WebdavAccount.ServerConfig server = (index == 0) ? WebdavAccount.getServer() : null;
        if (server == null) return null;
        if ((url == null) || (url.length() == 0)) return server.getHost() + "/";
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        return server.getHost() + (url.startsWith("/") ? url : "/" + url);
    }

    /** Номер этого устройства для файлового сервера (создается при первом обращении) */
    public static String getDeviceId() {
        String id = IniStorage.getString("webdav", "device_id", "", false);
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            IniStorage.putString("webdav", "device_id", id, false);
        }
        return id;
    }

    /** Папка, куда скачиваются открытые файлы (WebDavDownloadedFilesActivity показывает ее) */
    public static File getDownloadsDir(Context context) {
        return new File(context.getFilesDir(), "webdav_downloads");
    }

    /** Параметры запуска WebDavPublicFilesActivity с корня файлового сервера приложения */
    public static Bundle getStartExtras() {
        Bundle extras = new Bundle();
        extras.putString("WEBDAV_PUBLIC_FILES_START_URL", resolveUrl(null, 0));
        extras.putInt("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", 0);
        return extras;
    }
}
