package core;

/**
 * Типы вложений (пометок к объектам): тип - пара (группа, подтип), его код - typeId (так,
 * напоминание - 3:36, внимание - 3:37); событие 66 несет код типа в arg1.
 */
public class AttachmentTypes {

    /** Тип вложения по умолчанию (без особого вида) */
    public static final int TYPE_DEFAULT = 0;

    /** Код типа вложения: группа и подтип (3, 36 -> 336) */
    public static int typeId(int group, int subtype) {
        return group * 100 + subtype;
    }

    /** Имя хранилища настроек типа (то же, что у AttachmentSettings.forType(typeId)) */
    public static String settingsKey(int group, int subtype) {
        return "attachments_" + typeId(group, subtype);
    }

    /** Значение счетчика или def, когда его нет */
    public static int valueOrDefault(Integer value, int def) {
        return value != null ? value : def;
    }
}
