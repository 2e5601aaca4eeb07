package app.animation;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;

import appbase.ContextInstaller;
import strings.AttachmentKeyBuilder;

/**
 * Attached pictures and pictures by address.
 * <br>Own attachments (of marks) are files in the app's attachments folder, keyed
 * "local:file_name"; a key "att:type:id/index" (AttachmentKeyBuilder) leads to the element's
 * index-th saved picture. Pictures at an http(s) address are downloaded to the cache in the
 * background, then event 86 is sent with the address (ContactsEventSender).
 */
public class ImageAttachmentUtils {

    public static final String LOCAL_PREFIX = "local:";
    /** A picture has loaded; obj is its address. */
    public static final int EVENT_IMAGE_LOADED = 86;

    private static final String INDEX_PREFS = "attachments_index";
    private static final LruCache<String, Bitmap> memory = new LruCache<>(32);
    private static final HashSet<String> loading = new HashSet<>();

    private static Context context(Context ctx) {
        return ctx != null ? ctx.getApplicationContext() : ContextInstaller.getContext();
    }

    private static File attachmentsDir(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "attachments");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private static File downloadFile(Context ctx, String url) {
        File dir = new File(ctx.getCacheDir(), "images");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length());
    }

    /** The app's download folder (its files' download, served by FileProvider); null if it can't be made. */
    public static File getDownloadDir() {
        File dir = new File(ContextInstaller.getContext().getFilesDir(), "download");
        return (dir.isDirectory() || dir.mkdirs()) ? dir : null;
    }

    /** Saves an attached picture on the device; returns its key ("local:..."). */
    public static String saveLocal(String area, int elementType, int elementId, int ownerId, int index,
                                   String mimeType, byte[] bytes) throws IOException {
        Context ctx = context(null);
        String ext = mimeType != null && mimeType.startsWith("image/") ? mimeType.substring(6) : "jpg";
        String name = String.format(Locale.US, "%s_%d_%d_%d_%d_%d.%s", area, elementType, elementId, ownerId, index,
                System.currentTimeMillis(), ext);
        try (FileOutputStream out = new FileOutputStream(new File(attachmentsDir(ctx), name))) {
            out.write(bytes);
        }
        String key = LOCAL_PREFIX + name;
        String alias = AttachmentKeyBuilder.withIndex(AttachmentKeyBuilder.build(null, elementType, elementId), index);
        prefs(ctx).edit().putString(alias, key).apply();
        memory.remove(alias);
        return key;
    }

    /**
     * A picture already on the device (in memory, own attachments or the download cache).
     *
     * @return null when the picture is not on the device
     */
    public static Bitmap loadCached(Context ctx, String key) {
        if (key == null || key.length() == 0) return null;
        Bitmap bmp = memory.get(key);
        if (bmp != null) return bmp;
        ctx = context(ctx);
        String real = key.startsWith("att:") ? prefs(ctx).getString(key, null) : key;
        if (real == null) return null;
        File file;
        if (real.startsWith(LOCAL_PREFIX)) {
            file = new File(attachmentsDir(ctx), real.substring(LOCAL_PREFIX.length()));
        } else if (real.startsWith("http://") || real.startsWith("https://")) {
            file = downloadFile(ctx, real);
        } else {
            file = new File(real);
        }
        if (!file.exists()) return null;
        bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bmp != null) memory.put(key, bmp);
        return bmp;
    }

    /**
     * A picture by key or address. When it is not on the device yet and this is an http(s)
     * address, it is downloaded in the background (then event 86 is sent with the address) and
     * null is returned now.
     */
    public static Bitmap loadBitmap(Context ctx, final String url) {
        Bitmap bmp = loadCached(ctx, url);
        if (bmp != null || url == null) return bmp;
        if (!url.startsWith("http://") && !url.startsWith("https://")) return null;
        final Context appCtx = context(ctx);
        synchronized (loading) {
            if (!loading.add(url)) return null;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = download(url);
                    try (FileOutputStream out = new FileOutputStream(downloadFile(appCtx, url))) {
                        out.write(data);
                    }
                    ContactsEventSender.send(EVENT_IMAGE_LOADED, 0, 0, url);
                } catch (Exception e) {
                    AppLog.warn("IMAGES", "download failed " + url + ": " + e.getMessage());
                } finally {
                    synchronized (loading) {
                        loading.remove(url);
                    }
                }
            }
        }, "image-download").start();
        return null;
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // a picture on another host gets the timeouts, not the user's session
            if (url.startsWith(ServerConfig.getBaseUrl() + "/")) {
                HttpConfigurer.configure(connection);
            } else {
                connection.setConnectTimeout(HttpConfigurer.CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(HttpConfigurer.READ_TIMEOUT_MS);
            }
            connection.setRequestProperty("Accept", "image/*");
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(INDEX_PREFS, Context.MODE_PRIVATE);
    }
}
