package app.core;

import java.util.HashSet;

import app.animation.AuthSession;

/**
 * Ссылки на сообщения и элементы парой (владелец, локальный номер): ключ сообщения в ленте, тег
 * строки списка, найденные поиском сообщения; адрес файла с сессией пользователя.
 */
public class Elements {

    /** Сообщение или элемент: пара (владелец, локальный номер) */
    public static class ElementRef {
        public final int ownerId;
        public final int localId;

        public ElementRef(int ownerId, int localId) {
            this.ownerId = ownerId;
            this.localId = localId;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ElementRef)) return false;
            ElementRef r = (ElementRef) o;
            return r.ownerId == ownerId && r.localId == localId;
        }

        @Override
        public int hashCode() {
            return ownerId * 31 + localId;
        }

        @Override
        public String toString() {
            return ownerId + ":" + localId;
        }

        /** Сообщения, найденные поиском по тексту (их пузыри выделяются) */
        public static class SearchResult {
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

    /** Тег view: сообщение (владелец, номер) и его время (unix, с) */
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

    /** Один идентификатор из пары: владелец в старших 32 битах */
    public static long combinedId(int ownerId, int localId) {
        return ((long) ownerId << 32) | (localId & 0xffffffffL);
    }

    /** Адрес с сессией пользователя (параметр session), чтобы файл открылся вне приложения */
    public static String sessionUrl(String url) {
        String session = AuthSession.getSessionId();
        if (url == null || session == null || session.length() == 0) return url;
        return url + (url.contains("?") ? "&" : "?") + "session=" + session;
    }

    /** Обязательное значение: null - NullPointerException */
    public static <T> T requireNonNull(T value) {
        if (value == null) throw new NullPointerException();
        return value;
    }
}
