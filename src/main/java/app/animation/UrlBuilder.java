/*
 * Builds server addresses. build(String) hands a path to ServerConfig. Builder joins a cleaned-up
 * host with percent-encoded path segments, and the static build(Builder) adds the closing "/" that
 * marks a folder.
 */
package app.animation;

import android.net.Uri;

/**
 * Folder addresses on the file server (WebDAV): the server and a path of encoded segments; a
 * folder address ends with "/".
 */
public class UrlBuilder {

    /** Address on the app server from a path or a full address (see ServerConfig.fullUrl). */
    public static String build(String url) {
        return ServerConfig.fullUrl(url);
    }

    public static class Builder {
        private String host = "";
        private final StringBuilder path = new StringBuilder();

        /** Scheme, host, port and any leading path; a trailing "/" is dropped. */
        public Builder setHost(String host) {
            String h = (host != null) ? host.trim() : "";
            while (h.endsWith("/")) h = h.substring(0, h.length() - 1);
            this.host = h;
            return this;
        }

        /** Next path segment (a folder name). */
        public Builder addSegment(String segment) {
            // Uri.encode also encodes "/", so a name containing a slash stays one segment.
            // Example: "My Docs" appends "/My%20Docs"; null appends an empty segment.
            path.append('/').append(Uri.encode(segment != null ? segment : ""));
            return this;
        }

        /** Address of the folder built in b so far. */
        public static String build(Builder b) {
            return b.host + b.path + "/";
        }
    }
}
