/*
 * Static helpers that turn a (group, subtype) pair into one integer code and into its settings
 * key.
 */
package core;

/**
 * Attachment types (marks on objects): a type is a (group, subtype) pair, its code is typeId
 * (e.g. reminder 3:36, attention 3:37); event 66 carries the type code in arg1.
 */
public class AttachmentTypes {

    /** an attachment of no special kind */
    public static final int TYPE_DEFAULT = 0;

    /** 3, 36 -> 336 */
    public static int typeId(int group, int subtype) {
        // Codes stay distinct while subtype stays within 0..99.
        return group * 100 + subtype;
    }

    /** The type's settings store name (as AttachmentSettings.forType(typeId) has it). */
    public static String settingsKey(int group, int subtype) {
        // 3, 36 gives "attachments_336".
        return "attachments_" + typeId(group, subtype);
    }

    /** A counter's value, or def when there is none. */
    public static int valueOrDefault(Integer value, int def) {
        return value != null ? value : def;
    }
}
