/*
 * Extends BizonUser with a status text, visibility limits and user-screen flags, and builds the
 * user screen's header line from them. getHeaderInfo prefers the status, then online, then last
 * seen. copyFrom carries status and limits across when one user object is refreshed from another.
 * Contact membership and contact group are looked up in ContactsCache on each call rather than
 * stored.
 */
package app.element;

import model.BizonUser;
import model.ContactsCache;
import model.Element;
import text.StringUtils;

/**
 * A Talvovan user: adds the status line the user shows others and visibility limits.
 */
public class TalvovanUser extends BizonUser {

    /** Header line of the user screen and the unix time (s) to refresh it, 0 for never */
    public static class HeaderInfo {
        public final String text;
        public final int time;

        public HeaderInfo(String text, int time) {
            this.text = text;
            this.time = time;
        }
    }

    /** Limits the user set on the visibility of their data */
    public static class ElementLimits {
        private final boolean statusVisible;

        public ElementLimits(boolean statusVisible) {
            this.statusVisible = statusVisible;
        }

        /** Whether others see the online status */
        public boolean isStatusVisible() {
            return statusVisible;
        }
    }

    /** null when not set */
    public ElementLimits limits;
    /** null when none */
    private String status;

    public TalvovanUser(int id) {
        super(id);
    }

    /** Status icon in lists, a DrawableUtils key */
    public static String getStatusIconName() {
        return "@drawable;vmg_empty;vmg_user_status";
    }

    public static boolean isInContacts(int userId) {
        return ContactsCache.isContact(userId);
    }

    public String getStatus() {
        return status;
    }

    /**
     * The user's status, else online or last seen; while online it is refreshed after a minute.
     */
    public HeaderInfo getHeaderInfo() {
        // Order of choice: a non-empty status always wins and never asks for a refresh.
        if (status != null && status.length() > 0) return new HeaderInfo(status, 0);
        // Online gives "в сети" with a refresh time of now plus 60 s; for example, at 1000 s the
        // screen is told to refresh at 1060.
        if (isOnline()) return new HeaderInfo("в сети", (int) (System.currentTimeMillis() / 1000L) + 60);
        // lastSeen is inherited; 0 or less counts as unknown and falls through to an empty line.
        if (lastSeen > 0) return new HeaderInfo("был(а) в сети " + StringUtils.formatDate(lastSeen), 0);
        return new HeaderInfo("", 0);
    }

    @Override
    protected void copyFrom(Element other) {
        super.copyFrom(other);
        if (other instanceof TalvovanUser) {
            // Only status and limits are copied here; department, drafts, typing and live stay as
            // they were. The same ElementLimits object is shared, and its field is final.
            status = ((TalvovanUser) other).status;
            limits = ((TalvovanUser) other).limits;
        }
    }

    // ── User screen state ───────────────────────────────────────────────
    /** Department in the organization, null when not given */
    public Element department;
    protected boolean drafts;
    protected boolean typing;
    protected boolean live;

    public boolean isContact() {
        return ContactsCache.isContact(getId());
    }

    /** null when not in contacts */
    public Element.ContactGroup getContactGroup() {
        Element g = ContactsCache.groupOf(getId());
        // Anything from ContactsCache that is not a ContactGroup, null included, gives null.
        return (g instanceof Element.ContactGroup) ? (Element.ContactGroup) g : null;
    }

    public String getUserImageSpec() {
        // Only the status image part of the spec changes, between online and offline.
        return "$user_image;@drawable;vmg_empty;" + (isOnline() ? "vmg_user_status" : "vmg_user_status_offline");
    }

    /** Whether the user has a message draft */
    public boolean isDrafts() {
        return drafts;
    }

    public boolean isTyping() {
        return typing;
    }

    /** Whether the user broadcasts a live status */
    public boolean isLive() {
        return live;
    }
}
