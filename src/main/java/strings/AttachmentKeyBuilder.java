/*
 * Formats attachment keys as prefix:ser:num, and appends /index for a single picture.
 */
package strings;

/**
 * Attachment keys: the record's prefix (type and number of an element or message) and the picture's index.
 * Example: build(null, 2, 40) gives "att:2:40", withIndex("att:2:40", 1) gives "att:2:40/1".
 */
public class AttachmentKeyBuilder {

    /** Prefix of one record's attachments; a null prefix means the default "att". */
    public static String build(String prefix, int serId, int numId) {
        // Negative ids keep their sign: build("msg", -1, 5) gives "msg:-1:5".
        return String.format("%s:%d:%d", prefix == null ? "att" : prefix, serId, numId);
    }

    /** Key of the index-th attachment under the given prefix. */
    public static String withIndex(String prefixKey, int index) {
        // prefixKey is used as given, so a null prefixKey gives "null/1".
        return String.format("%s/%d", prefixKey, index);
    }
}
