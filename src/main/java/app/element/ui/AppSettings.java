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

    /** Подробность к тексту ошибки, если в настройках включены подробные ошибки (по умолчанию да), иначе "" */
    public static String optionalDetail(String detail) {
        return IniStorage.getBoolean(SECTION, "error_details", true, false) ? detail : "";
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

    /** Текст сообщений и дат ленты переписки, sp (= выбранный размер шрифта) */
    public static float textSize() {
        return getFontSize();
    }

    public static float messageTextSize() {
        return getMessageFontSize();
    }

    /** Время, размер файла и дата пересланного сообщения, sp */
    public static float smallTextSize() {
        return getFontSize() * 0.75f;
    }

    /** Имя автора пересланного сообщения, sp */
    public static float authorTextSize() {
        return getSecondaryTextSize();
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

    // ---- размеры шрифтов списков (FontAdjustmentActivity): контакты, сообщения, пометки ----

    /** Имя пользователя в списке контактов, sp */
    public static float getContactUserFontSize() {
        return IniStorage.getFloat(SECTION, "contact_user_font_size", getPrimaryTextSize(), true);
    }

    /** Организация пользователя в списке контактов, sp */
    public static float getContactOrgFontSize() {
        return IniStorage.getFloat(SECTION, "contact_org_font_size", getSecondaryTextSize(), true);
    }

    /** Название группы в списке контактов, sp */
    public static float getContactGroupFontSize() {
        return IniStorage.getFloat(SECTION, "contact_group_font_size", getPrimaryTextSize(), true);
    }

    /** Текст сообщения, sp */
    public static float getMessageFontSize() {
        return IniStorage.getFloat(SECTION, "message_font_size", getFontSize(), true);
    }

    /** Дата сообщения, sp */
    public static float getMessageDateFontSize() {
        return IniStorage.getFloat(SECTION, "message_date_font_size", getSecondaryTextSize(), true);
    }

    /** Добавочный межстрочный интервал сообщений, px */
    public static float getMessageLineSpacing() {
        return IniStorage.getFloat(SECTION, "message_line_spacing", 0f, true);
    }

    /** Добавочный межстрочный интервал пометок, px */
    public static float getMarkLineSpacing() {
        return IniStorage.getFloat(SECTION, "mark_line_spacing", 0f, true);
    }

    /** Сколько раз запускалось приложение (считает ApplicationCustom) */
    public static int getCount() {
        return IniStorage.getInt(SECTION, "start_count", 0, false);
    }

    public static void countStart() {
        IniStorage.putInt(SECTION, "start_count", getCount() + 1, false);
    }

    /** Вкладка лаунчера при старте ("main:contacts" ...) */
    public static String getStartPage() {
        return IniStorage.getString(SECTION, "start_page", "main:contacts", true);
    }

    public static void setStartPage(String tab) {
        IniStorage.putString(SECTION, "start_page", tab, true);
    }

    /** Показывает ли лаунчер вкладку главной страницы */
    public static boolean isHomePageShown() {
        return IniStorage.getBoolean(SECTION, "show_home_page", true, true);
    }

    /** Вид главной страницы, выбранный в настройках: 0 - ссылки, 1 - приложение, -1 - как задал сервер */
    public static int getHomePageMode() {
        return IniStorage.getInt(SECTION, "home_page_mode", -1, true);
    }

    /** Тихий режим: напоминания между его началом и концом звучат, когда он кончится */
    public static boolean isSilentMode() {
        return IniStorage.getBoolean(SECTION, "silent_mode", false, true);
    }

    /** Начало и конец тихого режима, минуты от полуночи (по умолчанию 23:00 - 7:00) */
    public static int getSilentStart() {
        return IniStorage.getInt(SECTION, "silent_start", 23 * 60, true);
    }

    public static int getSilentEnd() {
        return IniStorage.getInt(SECTION, "silent_end", 7 * 60, true);
    }

    /** "ЧЧ:ММ" для минут от полуночи */
    public static String formatMinutes(int minutes) {
        return String.format(java.util.Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * Время напоминания (unix, с) с учетом тихого режима: попавшее в тихие часы переносится на их конец.
     */
    public static long afterSilentHours(long timeSec) {
        if (!isSilentMode()) return timeSec;
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(timeSec * 1000L);
        int minute = c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE);
        int start = getSilentStart(), end = getSilentEnd();
        boolean silent = start <= end ? (minute >= start && minute < end) : (minute >= start || minute < end);
        if (!silent) return timeSec;
        if (start > end && minute >= start) c.add(java.util.Calendar.DATE, 1);
        c.set(java.util.Calendar.HOUR_OF_DAY, end / 60);
        c.set(java.util.Calendar.MINUTE, end % 60);
        c.set(java.util.Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000L;
    }

    /** Предлагать ли отправить отчет в окнах ошибок */
    public static boolean isShowReportDialog() {
        return IniStorage.getBoolean(SECTION, "show_report_dialog", true, true);
    }

    /** Закрыть экран настройки шрифтов */
    public interface OnCloseListener {
        void onCloseRequested();
    }

    /** Настраиваемый размер: ключ, значение, поле и образцы, к которым он применяется */
    private static class FontValue {
        final String key;
        final boolean spacing;
        float value;
        android.widget.EditText field;
        android.widget.TextView[] samples;

        FontValue(String key, boolean spacing, float value) {
            this.key = key;
            this.spacing = spacing;
            this.value = value;
        }
    }

    private final ru.talvovan.app_288000054413.BaseActivity activity;
    private final int fontType;
    private final OnCloseListener closeListener;
    private final java.util.ArrayList<FontValue> fontValues = new java.util.ArrayList<>();

    private AppSettings() {
        this(null, 0, null);
    }

    /**
     * Настройка шрифтов списка type (0 - контакты, 1 - сообщения, 2 - пометки): кнопки +/- меняют
     * размеры и интервалы на образцах, "Сохранить" записывает их и закрывает экран.
     */
    public AppSettings(ru.talvovan.app_288000054413.BaseActivity activity, int type, OnCloseListener closeListener) {
        this.activity = activity;
        this.fontType = type;
        this.closeListener = closeListener;
    }

    private void addFontValue(String key, boolean spacing, float value, android.widget.EditText field,
                              android.widget.Button dec, android.widget.Button inc, android.widget.TextView... samples) {
        final FontValue v = new FontValue(key, spacing, value);
        v.field = field;
        v.samples = samples;
        fontValues.add(v);
        if (dec != null) dec.setOnClickListener(b -> stepFontValue(v, -1f));
        if (inc != null) inc.setOnClickListener(b -> stepFontValue(v, 1f));
    }

    /** Размер на шаг (1 sp, интервал - 1 px), не меньше 1 sp и 0 px */
    private void stepFontValue(FontValue v, float step) {
        v.value = Math.max(v.spacing ? 0f : 1f, v.value + step);
        showFontValue(v);
    }

    private void showFontValue(FontValue v) {
        if (v.field != null) v.field.setText(String.valueOf(v.value));
        for (android.widget.TextView sample : v.samples) {
            if (v.spacing) app.animation.ViewUtils.setLineSpacing(sample, v.value);
            else app.animation.ViewUtils.setTextSize(sample, v.value);
        }
    }

    public void setViews(android.widget.LinearLayout contactsMainLayout, android.widget.TextView contactUserName,
                         android.widget.TextView contactOrgName, android.widget.TextView contactGroupName,
                         android.widget.ImageView contactGroupImg, android.widget.Button contactUserSizeDecBtn,
                         android.widget.Button contactUserSizeIncBtn, android.widget.Button contactOrgSizeDecBtn,
                         android.widget.Button contactOrgSizeIncBtn, android.widget.Button contactGroupSizeDecBtn,
                         android.widget.Button contactGroupSizeIncBtn, android.widget.LinearLayout messagesMainLayout,
                         android.widget.LinearLayout messagesMsgLayout, android.widget.TextView messagesText,
                         android.widget.TextView messagesDate, android.widget.Button messagesTextSizeDecBtn,
                         android.widget.Button messagesTextSizeIncBtn, android.widget.Button messagesDateSizeDecBtn,
                         android.widget.Button messagesDateSizeIncBtn, android.widget.Button messagesLineSpacingSizeDecBtn,
                         android.widget.Button messagesLineSpacingSizeIncBtn, android.widget.LinearLayout marksMainLayout,
                         android.widget.TextView marksText, android.widget.Button saveBtn, Object unused,
                         android.widget.EditText contactUserSizeValue, android.widget.EditText contactOrgSizeValue,
                         android.widget.EditText contactGroupSizeValue, android.widget.EditText messagesTextSizeValue,
                         android.widget.EditText messagesDateSizeValue, android.widget.EditText messagesLineSpacingSizeValue,
                         android.widget.EditText marksTextSizeValue, android.widget.EditText marksLineSpacingSizeValue) {
        fontValues.clear();
        switch (fontType) {
            case 0:
                addFontValue("contact_user_font_size", false, getContactUserFontSize(), contactUserSizeValue,
                        contactUserSizeDecBtn, contactUserSizeIncBtn, contactUserName);
                addFontValue("contact_org_font_size", false, getContactOrgFontSize(), contactOrgSizeValue,
                        contactOrgSizeDecBtn, contactOrgSizeIncBtn, contactOrgName);
                addFontValue("contact_group_font_size", false, getContactGroupFontSize(), contactGroupSizeValue,
                        contactGroupSizeDecBtn, contactGroupSizeIncBtn, contactGroupName);
                break;
            case 1:
                addFontValue("message_font_size", false, getMessageFontSize(), messagesTextSizeValue,
                        messagesTextSizeDecBtn, messagesTextSizeIncBtn, messagesText);
                addFontValue("message_date_font_size", false, getMessageDateFontSize(), messagesDateSizeValue,
                        messagesDateSizeDecBtn, messagesDateSizeIncBtn, messagesDate);
                addFontValue("message_line_spacing", true, getMessageLineSpacing(), messagesLineSpacingSizeValue,
                        messagesLineSpacingSizeDecBtn, messagesLineSpacingSizeIncBtn, messagesText);
                break;
            case 2:
                addFontValue("mark_font_size", false, getMarkFontSize(), marksTextSizeValue,
                        messagesTextSizeDecBtn, messagesTextSizeIncBtn, marksText);
                addFontValue("mark_line_spacing", true, getMarkLineSpacing(), marksLineSpacingSizeValue,
                        messagesLineSpacingSizeDecBtn, messagesLineSpacingSizeIncBtn, marksText);
                break;
        }
        if (saveBtn != null) saveBtn.setOnClickListener(b -> saveFonts());
    }

    /** Записать размеры и закрыть экран */
    public void saveFonts() {
        for (FontValue v : fontValues) IniStorage.putFloat(SECTION, v.key, v.value, true);
        if (closeListener != null) closeListener.onCloseRequested();
    }

    /** Показать текущие размеры на образцах */
    public void onStart() {
        for (FontValue v : fontValues) showFontValue(v);
    }

    /** Назад закрывает экран без сохранения */
    public boolean onBackPressed() {
        return false;
    }

    /** Подзаголовок экрана: чьи шрифты настраиваются */
    public String getSubtitle() {
        switch (fontType) {
            case 1: return "Сообщения";
            case 2: return "Пометки";
            default: return "Контакты";
        }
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
        public static app.database.Queries.Query sqlFor(int noteId) {
            return new app.database.Queries.Query("SELECT * FROM " + db.Tables.Notes.TABLE + " WHERE " + db.Tables.Notes.NOTE_ID
                    + " = ? ORDER BY " + db.Tables.Notes.DATE_MODIFY + " DESC, " + db.Tables.Notes.ID + " DESC", String.valueOf(noteId));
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

    /** Имя вошедшего пользователя ("" - неизвестно) */
    public static String getUserName() {
        app.element.TalvovanUser me = getMyUser();
        return me != null && me.getName() != null ? me.getName() : "";
    }

    /** Статус вошедшего пользователя ("" - нет) */
    public static String getUserStatus() {
        app.element.TalvovanUser me = getMyUser();
        return me != null && me.getStatus() != null ? me.getStatus() : "";
    }
}
