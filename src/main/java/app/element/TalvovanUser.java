package app.element;

import model.BizonUser;
import model.ContactsCache;
import model.Element;
import text.StringUtils;

/**
 * Пользователь Талвована: к данным пользователя добавляются его статус (строка, которую он
 * показывает другим) и ограничения видимости.
 */
public class TalvovanUser extends BizonUser {

    /** Строка заголовка экрана пользователя и время (unix, с), когда ее надо обновить (0 - не надо) */
    public static class HeaderInfo {
        public final String text;
        public final int time;

        public HeaderInfo(String text, int time) {
            this.text = text;
            this.time = time;
        }
    }

    /** Ограничения, которые пользователь поставил на видимость своих данных */
    public static class ElementLimits {
        private final boolean statusVisible;

        public ElementLimits(boolean statusVisible) {
            this.statusVisible = statusVisible;
        }

        /** Виден ли другим статус "в сети" */
        public boolean isStatusVisible() {
            return statusVisible;
        }
    }

    /** Ограничения, null - не заданы */
    public ElementLimits limits;
    /** Строка статуса, которую показывает пользователь; null - нет */
    private String status;

    public TalvovanUser(int id) {
        super(id);
    }

    /** Картинка значка статуса в списках (ключ для DrawableUtils) */
    public static String getStatusIconName() {
        return "@drawable;vmg_empty;vmg_user_status";
    }

    /** Есть ли пользователь в контактах текущего пользователя */
    public static boolean isInContacts(int userId) {
        return ContactsCache.isContact(userId);
    }

    public String getStatus() {
        return status;
    }

    /**
     * Строка заголовка: статус пользователя; без статуса - "в сети" или когда был в сети.
     * Пока пользователь в сети, строку надо обновить через минуту.
     */
    public HeaderInfo getHeaderInfo() {
        if (status != null && status.length() > 0) return new HeaderInfo(status, 0);
        if (isOnline()) return new HeaderInfo("в сети", (int) (System.currentTimeMillis() / 1000L) + 60);
        if (lastSeen > 0) return new HeaderInfo("был(а) в сети " + StringUtils.formatDate(lastSeen), 0);
        return new HeaderInfo("", 0);
    }

    @Override
    protected void copyFrom(Element other) {
        super.copyFrom(other);
        if (other instanceof TalvovanUser) {
            status = ((TalvovanUser) other).status;
            limits = ((TalvovanUser) other).limits;
        }
    }

    // ---- members used by OtherUserActivity / OneElementActivity / ElementTabsController (CLUSTER-A) ----
    /** Отдел пользователя в организации, null - не указан */
    public model.Element department;
    protected boolean drafts;
    protected boolean typing;
    protected boolean live;

    public boolean isContact() {
        return ContactsCache.isContact(getId());
    }

    /** Группа контактов, в которой пользователь, null - не в контактах */
    public model.Element.ContactGroup getContactGroup() {
        model.Element g = ContactsCache.groupOf(getId());
        return (g instanceof model.Element.ContactGroup) ? (model.Element.ContactGroup) g : null;
    }

    public String getUserImageSpec() {
        return "$user_image;@drawable;vmg_empty;" + (isOnline() ? "vmg_user_status" : "vmg_user_status_offline");
    }

    /** Есть ли у пользователя черновик сообщения */
    public boolean isDrafts() {
        return drafts;
    }

    /** Печатает ли пользователь сейчас */
    public boolean isTyping() {
        return typing;
    }

    /** Ведёт ли пользователь прямую трансляцию статуса */
    public boolean isLive() {
        return live;
    }
}
