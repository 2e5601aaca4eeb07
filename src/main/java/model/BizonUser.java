package model;

/**
 * Пользователь с присутствием: в сети ли он и когда был в сети последний раз.
 */
public class BizonUser extends UserElement {

    protected boolean online;
    /** Когда был в сети последний раз, unix-миллисекунды; 0 - неизвестно */
    protected long lastSeen;

    public BizonUser(int id) {
        super(id);
    }

    /** Есть ли у пользователя статус присутствия: он в сети */
    @Override
    public boolean hasStatus() {
        return online;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online, long lastSeen) {
        this.online = online;
        this.lastSeen = lastSeen;
    }

    @Override
    protected void copyFrom(Element other) {
        super.copyFrom(other);
        if (other instanceof BizonUser) {
            online = ((BizonUser) other).online;
            lastSeen = ((BizonUser) other).lastSeen;
        }
    }

    /**
     * Сколько вложений категории category (3 - напоминание и флажок) есть у пользователя
     */
    public int getAttachmentCount(int category) {
        int count = 0;
        for (int subtype : new int[]{36, 37}) {
            String v = attachments.AttachmentSettings.forType(core.AttachmentTypes.typeId(category, subtype))
                    .getString(String.valueOf(getId()), "");
            if (v.length() > 0) count++;
        }
        return count;
    }
}
