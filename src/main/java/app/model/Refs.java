/*
 * Wraps a reference to a server object as an immutable pair of ints. The pair is exposed under
 * several field names so that each screen reads it by its own terms.
 */
package app.model;

/**
 * References to server objects as a pair of numbers.
 */
public class Refs {

    /**
     * A message or mark as (series, number). The one pair goes by the names different screens read it
     * by: chatId/messageId (the feed and its message) and serId/numId.
     */
    public static class ElementRef {
        /**
         * All six fields hold only two values. chatId, serId and ownerId take the first
         * constructor argument; messageId, numId and localId take the second.
         */
        public final int chatId;
        public final int messageId;
        public final int serId;
        public final int numId;
        /** the same pair as the conversation feed names it: owner (sender) and number */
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
            // Equality looks only at serId and numId, which is what lets List.indexOf find a
            // message by its pair.
            if (!(o instanceof ElementRef)) return false;
            ElementRef r = (ElementRef) o;
            return r.serId == serId && r.numId == numId;
        }

        @Override
        public int hashCode() {
            // For example, (2, 5) hashes to 67 and prints as "2:5".
            return serId * 31 + numId;
        }

        @Override
        public String toString() {
            return serId + ":" + numId;
        }
    }
}
