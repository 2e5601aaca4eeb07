package app.model;

/**
 * Ссылки на серверные объекты парой чисел.
 */
public class Refs {

    /**
     * Ссылка на сообщение или пометку: пара (серия, номер). Одна пара доступна под именами,
     * которыми ее читают разные экраны: chatId/messageId (лента и сообщение в ней) и serId/numId.
     */
    public static class ElementRef {
        public final int chatId;
        public final int messageId;
        public final int serId;
        public final int numId;
        /** та же пара под именами ленты переписки: владелец (отправитель) и номер */
        public final int ownerId;
        public final int localId;

        public ElementRef(int serId, int numId) {
            this.chatId = serId;
            this.messageId = numId;
            this.serId = serId;
            this.numId = numId;
            this.ownerId = serId;
            this.localId = numId;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ElementRef)) return false;
            ElementRef r = (ElementRef) o;
            return r.serId == serId && r.numId == numId;
        }

        @Override
        public int hashCode() {
            return serId * 31 + numId;
        }

        @Override
        public String toString() {
            return serId + ":" + numId;
        }
    }
}
