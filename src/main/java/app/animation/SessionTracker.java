/*
 * Counts in memory how many times each screen client and each event observer is registered, and
 * logs client changes and a summary when the session pauses. Both maps hold reference counts under
 * string keys built from System.identityHashCode plus the other arguments, so the same pair always
 * lands on the same counter. Each register call adds one and each matching unregister removes one,
 * so calls must be paired. All public methods are static and synchronized on the class, so one
 * lock guards both maps.
 */
package app.animation;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import model.Element;

/**
 * Stand-in: analytics and screen tracking. Keeps in memory which elements screens have open
 * (clients) and who observes events (observers), and logs it; sends nothing.
 */
public class SessionTracker {

    /**
     * A screen registered as a client of an element (by request code).
     */
    public static class ClientRegistration {
        public final Element element;
        public final int requestCode;
        public final long since;
        public final int flags;

        public ClientRegistration(Element element, int requestCode, long since, int flags) {
            this.element = element;
            this.requestCode = requestCode;
            this.since = since;
            this.flags = flags;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ClientRegistration)) {
                return false;
            }
            ClientRegistration other = (ClientRegistration) o;
            // Equality is reference identity of the element plus the request code. since and flags
            // are ignored, so registrations of the same pair made at different times with
            // different flags are equal.
            return requestCode == other.requestCode && element == other.element;
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals, with the element's identity hash rather than its own
            // hashCode, so equal registrations always hash alike.
            return 31 * System.identityHashCode(element) + requestCode;
        }
    }

    /**
     * An observer's subscription to the events with the given id.
     */
    public static class ObserverRegistration {
        /**
         * Held weakly, so a registration never keeps its observer alive; getObserver returns null
         * once the observer has been collected.
         */
        private final WeakReference<Object> observer;
        public final int id;
        public final String extra;

        public ObserverRegistration(Object observer, int id, String extra) {
            this.observer = new WeakReference<>(observer);
            this.id = id;
            this.extra = extra;
        }

        public Object getObserver() {
            return observer.get();
        }
    }

    /**
     * Reference counts per clientKey; a key exists only while its count is at least 1, so size()
     * is the number of distinct live pairs that the logs report.
     */
    private static final Map<String, Integer> clients = new HashMap<>();
    /**
     * Reference counts per observerKey, with the same rule that a key is present only while its
     * count is at least 1.
     */
    private static final Map<String, Integer> observers = new HashMap<>();

    private static String clientKey(Element element, int requestCode) {
        // Example: an element whose identity hash is 12345 with request code 7 gives "12345/7".
        // Identity is used rather than equals, so two distinct but equal elements get separate
        // counters.
        return System.identityHashCode(element) + "/" + requestCode;
    }

    private static String observerKey(Object observer, int id, String extra) {
        // A null extra is concatenated as "null", so null and the text "null" share one counter.
        return System.identityHashCode(observer) + "/" + id + "/" + extra;
    }

    public static synchronized void registerClient(Element element, int requestCode) {
        String key = clientKey(element, requestCode);
        Integer count = clients.get(key);
        // A first registration starts at 1 and each repeat adds 1; the matching unregister calls
        // bring the count back down.
        clients.put(key, count == null ? 1 : count + 1);
        AppLog.debug("STRACK", "client+ " + key + " clients=" + clients.size());
    }

    /**
     * @param reason reason code (-1: the screen went away)
     */
    public static synchronized void unregisterClient(Element element, int requestCode, int reason) {
        String key = clientKey(element, requestCode);
        Integer count = clients.get(key);
        // Unregistering a pair that was never registered, or is already fully released, does
        // nothing and logs nothing.
        if (count == null) {
            return;
        }
        // At one the key is removed instead of stored as 0, keeping clients.size() equal to the
        // live pairs; the reason code only reaches the log.
        if (count <= 1) {
            clients.remove(key);
        } else {
            clients.put(key, count - 1);
        }
        AppLog.debug("STRACK", "client- " + key + " reason=" + reason + " clients=" + clients.size());
    }

    public static synchronized void registerObserver(Object observer, int id, String extra) {
        // A null observer is ignored here and in unregisterObserver alike, so paired calls with
        // null stay balanced.
        if (observer == null) {
            return;
        }
        String key = observerKey(observer, id, extra);
        Integer count = observers.get(key);
        observers.put(key, count == null ? 1 : count + 1);
    }

    public static synchronized void unregisterObserver(Object observer, int id, String extra) {
        if (observer == null) {
            return;
        }
        String key = observerKey(observer, id, extra);
        Integer count = observers.get(key);
        if (count == null) {
            return;
        }
        if (count <= 1) {
            observers.remove(key);
        } else {
            observers.put(key, count - 1);
        }
    }

    /**
     * The app went to the background (or the session paused otherwise).
     *
     * @param reason for the log
     */
    public static synchronized void pause(String reason) {
        // Only logs the two counts; both maps keep their entries, so registrations carry over a
        // pause.
        AppLog.info("STRACK", "session pause: " + reason + " clients=" + clients.size() + " observers=" + observers.size());
    }
}
