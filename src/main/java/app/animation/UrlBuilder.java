package app.animation;

import android.net.Uri;

/**
 * Адреса папок на файловом сервере (WebDAV): сервер и путь из сегментов, каждый сегмент
 * кодируется; адрес папки кончается на "/".
 */
public class UrlBuilder {

    /** Адрес на сервере приложения по пути или полному адресу (см. ServerConfig.fullUrl) */
    public static String build(String url) {
        return ServerConfig.fullUrl(url);
    }

    public static class Builder {
        private String host = "";
        private final StringBuilder path = new StringBuilder();

        /** Сервер (схема, хост, порт и, если есть, начальный путь), без завершающего "/" */
        public Builder setHost(String host) {
            String h = (host != null) ? host.trim() : "";
            while (h.endsWith("/")) h = h.substring(0, h.length() - 1);
            this.host = h;
            return this;
        }

        /** Следующий сегмент пути (имя папки) */
        public Builder addSegment(String segment) {
            path.append('/').append(Uri.encode(segment != null ? segment : ""));
            return this;
        }

        /** Адрес папки, собранной в b на сейчас */
        public static String build(Builder b) {
            return b.host + b.path + "/";
        }
    }
}
