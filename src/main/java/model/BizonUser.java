package model;

import attachments.AttachmentSettings;
import core.AttachmentTypes;

/**
 * A user with presence: online or not, and when last seen.
 */
public class BizonUser extends UserElement {

    protected boolean online;
    /** Unix milliseconds, 0 when unknown */
    protected long lastSeen;

    public BizonUser(int id) {
        super(id);
    }

    /** The presence status is being online */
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
     * Attachments of the category the user has (3: reminder and flag).
     */
    public int getAttachmentCount(int category) {
        int count = 0;
        for (int subtype : new int[]{36, 37}) {
            String v = AttachmentSettings.forType(AttachmentTypes.typeId(category, subtype))
                    .getString(String.valueOf(getId()), "");
            if (v.length() > 0) count++;
        }
        return count;
    }
}
