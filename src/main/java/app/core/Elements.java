/*
 * Identifies messages by an (owner, local number) pair. ElementRef gives the pair value equality,
 * so hash sets find it. SearchResult keeps the search hits as such refs, and ElementTag adds a
 * time for view tags. combinedId packs the pair into one long, and sessionUrl appends
 * AuthSession's session id to a file address.
 */
package app.core;

import java.util.HashSet;

import app.animation.AuthSession;

/**
 * References to messages and elements as a pair (owner, local number): a message's key in the feed, a list
 * row's tag, messages found by a search; also a file address carrying the user's session.
 */
public class Elements {

    public static class ElementRef {
        public final int ownerId;
        public final int localId;

        public ElementRef(int ownerId, int localId) {
            this.ownerId = ownerId;
            this.localId = localId;
        }

        @Override
        public boolean equals(Object o) {
            // Equality covers both numbers, so a fresh ElementRef built for a lookup matches the
            // one stored earlier.
            if (!(o instanceof ElementRef)) return false;
            ElementRef r = (ElementRef) o;
            return r.ownerId == ownerId && r.localId == localId;
        }

        @Override
        public int hashCode() {
            // Example: (2, 5) hashes to 2*31+5 = 67; overflow only wraps the int, which keeps the
            // hash consistent with equals.
            return ownerId * 31 + localId;
        }

        @Override
        public String toString() {
            return ownerId + ":" + localId;
        }

        /** Messages found by a text search (their bubbles are highlighted). */
        public static class SearchResult {
            /**
             * Duplicate adds keep one entry, so size counts distinct messages; contains works
             * because it builds a new ElementRef that is equal by value.
             */
            private final HashSet<ElementRef> found = new HashSet<>();

            public void add(int ownerId, int localId) {
                found.add(new ElementRef(ownerId, localId));
            }

            public void clear() {
                found.clear();
            }

            public int size() {
                return found.size();
            }

            public boolean contains(int ownerId, int localId) {
                return found.contains(new ElementRef(ownerId, localId));
            }
        }
    }

    /** View tag: a message (owner, number) and its time in unix seconds. */
    public static class ElementTag {
        public final int ownerId;
        public final int localId;
        public final int time;

        public ElementTag(int ownerId, int localId, int time) {
            this.ownerId = ownerId;
            this.localId = localId;
            this.time = time;
        }
    }

    /** One id from the pair: the owner in the upper 32 bits. */
    public static long combinedId(int ownerId, int localId) {
        // The mask stops a negative localId from filling the upper half with ones: (1, -1) gives
        // 0x1FFFFFFFF, not -1.
        return ((long) ownerId << 32) | (localId & 0xffffffffL);
    }

    /** Adds the user's session parameter so the file opens outside the app. */
    public static String sessionUrl(String url) {
        String session = AuthSession.getSessionId();
        // A null url, or no session id, returns the url unchanged.
        if (url == null || session == null || session.length() == 0) return url;
        // A "?" anywhere picks "&": "f?x=1" becomes "f?x=1&session=<id>". The id is appended as
        // is, without URL encoding.
        return url + (url.contains("?") ? "&" : "?") + "session=" + session;
    }

    public static <T> T requireNonNull(T value) {
        if (value == null) throw new NullPointerException();
        return value;
    }
}
