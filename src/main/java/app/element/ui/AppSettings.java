package app.element.ui;

import android.graphics.Typeface;

import app.animation.AuthSession;
import app.animation.IniStorage;

/**
 * Пользовательские настройки внешнего вида (шрифты и размеры текста) и вошедший пользователь.
 * <br>Настройки лежат в секции "App_Settings_Prefs_File" IniStorage (своя у каждого пользователя).
 * Размеры - в sp; базовый размер 16sp, от него считаются масштабы.
 */
public class AppSettings {

    public static final String SECTION = "App_Settings_Prefs_File";

    public static final float BASE_FONT_SIZE = 16.0f;
    /** Второстепенный текст (подписи) меньше основного: 14sp при базовых 16sp */
    public static final float SECONDARY_RATIO = 14.0f / 16.0f;

    /**
     * Вошедший пользователь
     */
    public static class CurrentUser {
        /** Идентификатор вошедшего пользователя, 0 - никто не вошел */
        public static int getId() {
            return AuthSession.getUserId();
        }
    }

    /** Вошел ли пользователь */
    public static boolean isAuthorized() {
        return AuthSession.isActive();
    }

    /** Идентификатор вошедшего пользователя, 0 - никто не вошел */
    public static int getCurrentUserId() {
        return AuthSession.getUserId();
    }

    /** Выбранный размер шрифта, sp */
    public static float getFontSize() {
        return IniStorage.getFloat(SECTION, "font_size", BASE_FONT_SIZE, true);
    }

    /** Размер текста диалогов и списков, sp (= выбранный размер шрифта) */
    public static float getTextSize() {
        return getFontSize();
    }

    /** Масштаб текста относительно базового размера */
    public static float getTextScale() {
        return getFontSize() / BASE_FONT_SIZE;
    }

    /** Масштаб шрифта относительно базового размера */
    public static float getFontScale() {
        return getTextScale();
    }

    /** Размер основного текста (названия), sp */
    public static float getPrimaryTextSize() {
        return getFontSize();
    }

    /** Размер второстепенного текста (подписи), sp */
    public static float getSecondaryTextSize() {
        return getFontSize() * SECONDARY_RATIO;
    }

    /** Размер имени в строке списка пользователей, sp */
    public static float W() {
        return getPrimaryTextSize();
    }

    /** Шрифт основного текста */
    public static Typeface getPrimaryFont() {
        return font("primary_font");
    }

    /** Шрифт второстепенного текста */
    public static Typeface getSecondaryFont() {
        return font("secondary_font");
    }

    /** Шрифт текста пометок */
    public static Typeface getMarkFont() {
        return font("mark_font");
    }

    /** Размер текста пометок, sp (по умолчанию - выбранный размер шрифта) */
    public static float getMarkFontSize() {
        return IniStorage.getFloat(SECTION, "mark_font_size", getFontSize(), true);
    }

    /** Стиль заголовка панели действий (ресурс TextAppearance) */
    public static int getActionBarTitleStyle() {
        return android.R.style.TextAppearance_Material_Widget_ActionBar_Title;
    }

    /** Стиль подзаголовка панели действий (ресурс TextAppearance) */
    public static int getActionBarSubtitleStyle() {
        return android.R.style.TextAppearance_Material_Widget_ActionBar_Subtitle;
    }

    /**
     * Шрифт по семейству, записанному под ключом (по умолчанию sans-serif)
     */
    private static Typeface font(String key) {
        String family = IniStorage.getString(SECTION, key, "sans-serif", true);
        return Typeface.create(family, Typeface.NORMAL);
    }

    // ---- members used by OtherUserActivity / OneElementActivity / ElementTabsController (CLUSTER-A) ----
    /** Идентификатор вошедшего пользователя (0 и меньше - не вошёл) */
    public static int getMyId() {
        return CurrentUser.getId();
    }

    public static int getSelfId() {
        return getMyId();
    }

    /** Элемент вошедшего пользователя, null - не вошёл */
    public static app.element.TalvovanUser getMyUser() {
        int id = getMyId();
        if (id <= 0) return null;
        model.Element e = model.ElementFactory.get(id, 2);
        return (e instanceof app.element.TalvovanUser) ? (app.element.TalvovanUser) e : null;
    }

    /** Есть ли подключение к сети */
    public static boolean isConnected() {
        android.content.Context ctx = appbase.ContextInstaller.getContext();
        if (ctx == null) return false;
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) ctx.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        android.net.NetworkInfo ni = cm.getActiveNetworkInfo();
        return (ni != null) && ni.isConnected();
    }

    public static Typeface getFont() {
        return getPrimaryFont();
    }

    public static int getTitleStyle() {
        return getActionBarTitleStyle();
    }

    public static int getSubtitleStyle() {
        return getActionBarSubtitleStyle();
    }

    /** Стиль заголовка в панели действий */
    public static int getTitleTextStyle() {
        return getActionBarTitleStyle();
    }

    public static int getSubtitleTextStyle() {
        return getActionBarSubtitleStyle();
    }

    /** История пометок и напоминаний об объекте */
    public static class History {
        /** Строки истории объекта по типам вложений: _id, type, date, pairs, value; новые первыми */
        public static app.database.Queries.Query select(int objectId, int... typeIds) {
            return attachments.AttachmentSettings.historyQuery(objectId, typeIds);
        }
    }

    /** Заметки */
    public static class NoteSelect {
        /** Версии заметки (все столбцы таблицы notes), последняя первой */
        public static String sqlFor(int noteId) {
            return "SELECT * FROM " + db.Tables.Notes.TABLE + " WHERE " + db.Tables.Notes.NOTE_ID + " = " + noteId
                    + " ORDER BY " + db.Tables.Notes.DATE_MODIFY + " DESC, " + db.Tables.Notes.ID + " DESC";
        }
    }

    /** Порядок строк пометок */
    public static class MarkQueryBuilder {
        /**
         * ORDER BY для пометок: по столбцам таблицы marks с номерами first..fourth (-1 - не нужен),
         * затем по времени изменения (newestFirst - новые первыми).
         */
        public static String buildOrder(int first, int second, int third, int fourth, boolean newestFirst) {
            String[] columns = {db.Tables.Marks.SER_ID, db.Tables.Marks.NUM_ID, db.Tables.Marks.INC_ID, db.Tables.Marks.USER_ID,
                    db.Tables.Marks.ELEMENT_SER, db.Tables.Marks.ELEMENT_NUM, db.Tables.Marks.DATE, db.Tables.Marks.IS_FOLDER,
                    db.Tables.Marks.DATE_MODIFY, db.Tables.Marks.PERIOD, db.Tables.Marks.STATE, db.Tables.Marks.COLOR,
                    db.Tables.Marks.REMINDER, db.Tables.Marks.TEXT};
            StringBuilder sb = new StringBuilder();
            for (int c : new int[]{first, second, third, fourth}) {
                if (c >= 0 && c < columns.length) sb.append(columns[c]).append(", ");
            }
            sb.append(db.Tables.Marks.DATE_MODIFY).append(newestFirst ? " DESC" : " ASC");
            return sb.toString();
        }
    }

    // ---- регистрация, сообщества ----
    private static final AppSettings instance = new AppSettings();

    /** Сообщества, которые знает приложение */
    public final CommunityStore communityStore = new CommunityStore();

    public static AppSettings getInstance() {
        return instance;
    }

    /** Известные приложению элементы-организации (тип 1) */
    public static class CommunityStore {
        public elements.ContactSource getCommunities() {
            return model.ElementFactory.getContactSource(1);
        }
    }

    /** Время сервера, unix-секунды (часы устройства) */
    public static int getServerTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** Подробность ошибки, дописываемая к сообщению пользователю */
    public static String describeError(String details) {
        return details != null ? details : "";
    }

    public static String withDetails(String details) {
        return describeError(details);
    }

    /** Организация приложения (корневая группа из флагов), -1 - нет */
    public static int getOrganizationId() {
        model.Element root = config.FeatureFlags.getRootGroup();
        return root != null ? root.getId() : -1;
    }

    /** Ширина экрана, px */
    public static int getScreenWidth() {
        return app.animation.DrawableUtils.getScreenSize().width;
    }
}
