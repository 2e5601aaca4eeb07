/*
 * Static methods read the look settings (font sizes, typefaces, line spacing), the start and home
 * page options, silent hours and the start counter from IniStorage section SECTION. Each size
 * falls back to a default derived from the stored font_size, so until a size is stored it follows
 * font_size. An instance drives the font adjustment screen. The constructor fixes the list type,
 * setViews registers one FontValue per adjustable size and wires the +/- and save buttons, onStart
 * pushes the values to their fields and samples, and saveFonts writes them back and closes the
 * screen. Smaller helpers report the signed-in user and connectivity, and build queries for notes
 * and marks.
 */
package app.element.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.animation.AuthSession;
import app.animation.DrawableUtils;
import app.animation.IniStorage;
import app.animation.ViewUtils;
import app.database.Queries;
import app.element.TalvovanUser;
import appbase.ContextInstaller;
import attachments.AttachmentSettings;
import config.FeatureFlags;
import db.Tables;
import elements.ContactSource;
import model.Element;
import model.ElementFactory;
import ru.talvovan.app_288000054413.BaseActivity;

/**
 * Look settings (fonts and text sizes) and the signed-in user. Settings live in IniStorage section
 * "App_Settings_Prefs_File" (one per user); sizes are in sp, scales count from the 16sp base.
 */
public class AppSettings {

    /**
     * Every read and write in this class goes through this section name, so changing it leaves the
     * values already stored out of reach.
     */
    public static final String SECTION = "App_Settings_Prefs_File";

    /**
     * Default for font_size and the divisor of getTextScale: a stored 20 gives a scale of 1.25.
     */
    public static final float BASE_FONT_SIZE = 16.0f;
    /** secondary text (captions): 14sp at the 16sp base */
    public static final float SECONDARY_RATIO = 14.0f / 16.0f;

    /**
     * Reads the same AuthSession value as getCurrentUserId; getMyId and getMyUser go through this
     * class.
     */
    public static class CurrentUser {
        /** 0 when nobody is signed in */
        public static int getId() {
            return AuthSession.getUserId();
        }
    }

    public static boolean isAuthorized() {
        return AuthSession.isActive();
    }

    /** 0 when nobody is signed in */
    public static int getCurrentUserId() {
        return AuthSession.getUserId();
    }

    /** The detail for an error text if detailed errors are on in the settings (the default), else "". */
    public static String optionalDetail(String detail) {
        // Detailed errors default to true when nothing is stored; unlike the look settings, this
        // read passes false as its last argument.
        return IniStorage.getBoolean(SECTION, "error_details", true, false) ? detail : "";
    }

    /** the chosen font size, sp */
    public static float getFontSize() {
        // Every other size and scale derives from this value, so a change here moves all sizes
        // that have not been stored separately.
        return IniStorage.getFloat(SECTION, "font_size", BASE_FONT_SIZE, true);
    }

    /** dialogs and lists, sp */
    public static float getTextSize() {
        return getFontSize();
    }

    public static float getTextScale() {
        return getFontSize() / BASE_FONT_SIZE;
    }

    public static float getFontScale() {
        return getTextScale();
    }

    /** names, sp */
    public static float getPrimaryTextSize() {
        return getFontSize();
    }

    /** captions, sp */
    public static float getSecondaryTextSize() {
        // With the default 16sp this gives 16 × 0.875 = 14sp.
        return getFontSize() * SECONDARY_RATIO;
    }

    /** messages and dates of the conversation feed, sp */
    public static float textSize() {
        return getFontSize();
    }

    public static float messageTextSize() {
        return getMessageFontSize();
    }

    /** time, file size and a forwarded message's date, sp */
    public static float smallTextSize() {
        // Three quarters of the font size: 16sp gives 12sp and 20sp gives 15sp.
        return getFontSize() * 0.75f;
    }

    /** a forwarded message's author, sp */
    public static float authorTextSize() {
        return getSecondaryTextSize();
    }

    public static Typeface getPrimaryFont() {
        return font("primary_font");
    }

    public static Typeface getSecondaryFont() {
        return font("secondary_font");
    }

    public static Typeface getMarkFont() {
        return font("mark_font");
    }

    /** sp; defaults to the chosen font size */
    public static float getMarkFontSize() {
        // The default is read at call time, so an unsaved mark size keeps following font_size.
        return IniStorage.getFloat(SECTION, "mark_font_size", getFontSize(), true);
    }

    // ── List font sizes (FontAdjustmentActivity) ────────────────────────

    public static float getContactUserFontSize() {
        // Until saveFonts stores this key, the size tracks getPrimaryTextSize; once stored, it no
        // longer follows font_size.
        return IniStorage.getFloat(SECTION, "contact_user_font_size", getPrimaryTextSize(), true);
    }

    public static float getContactOrgFontSize() {
        // Defaults to the secondary size, e.g. 14sp at the 16sp base.
        return IniStorage.getFloat(SECTION, "contact_org_font_size", getSecondaryTextSize(), true);
    }

    public static float getContactGroupFontSize() {
        return IniStorage.getFloat(SECTION, "contact_group_font_size", getPrimaryTextSize(), true);
    }

    public static float getMessageFontSize() {
        // messageTextSize returns this too, so the feed's message size and this list setting are
        // one value.
        return IniStorage.getFloat(SECTION, "message_font_size", getFontSize(), true);
    }

    public static float getMessageDateFontSize() {
        return IniStorage.getFloat(SECTION, "message_date_font_size", getSecondaryTextSize(), true);
    }

    /** extra line spacing, px */
    public static float getMessageLineSpacing() {
        // 0 px means no extra spacing; stepFontValue never lets a stored spacing go below 0.
        return IniStorage.getFloat(SECTION, "message_line_spacing", 0f, true);
    }

    /** extra line spacing, px */
    public static float getMarkLineSpacing() {
        return IniStorage.getFloat(SECTION, "mark_line_spacing", 0f, true);
    }

    /** app starts, counted by ApplicationCustom */
    public static int getCount() {
        // Stored with false as the last argument, like error_details, unlike the look settings.
        return IniStorage.getInt(SECTION, "start_count", 0, false);
    }

    public static void countStart() {
        // Read, then write one more: the first start stores 1.
        IniStorage.putInt(SECTION, "start_count", getCount() + 1, false);
    }

    /** the launcher's tab at start */
    public static String getStartPage() {
        return IniStorage.getString(SECTION, "start_page", "main:contacts", true);
    }

    public static void setStartPage(String tab) {
        IniStorage.putString(SECTION, "start_page", tab, true);
    }

    /** whether the launcher shows the home page tab */
    public static boolean isHomePageShown() {
        return IniStorage.getBoolean(SECTION, "show_home_page", true, true);
    }

    /** home page kind chosen in the settings: 0 links, 1 app, -1 as the server set it */
    public static int getHomePageMode() {
        // -1 is the default when the user has chosen nothing, leaving the choice to the server.
        return IniStorage.getInt(SECTION, "home_page_mode", -1, true);
    }

    /** Silent mode: reminders due inside it sound when it ends. */
    public static boolean isSilentMode() {
        return IniStorage.getBoolean(SECTION, "silent_mode", false, true);
    }

    /** start and end of silent mode, minutes from midnight */
    public static int getSilentStart() {
        // 23 × 60 = 1380 (23:00) and the end default 7 × 60 = 420 (07:00), so the default window
        // runs past midnight.
        return IniStorage.getInt(SECTION, "silent_start", 23 * 60, true);
    }

    public static int getSilentEnd() {
        return IniStorage.getInt(SECTION, "silent_end", 7 * 60, true);
    }

    /** "HH:MM" for minutes from midnight */
    public static String formatMinutes(int minutes) {
        // 1380 gives "23:00" and 75 gives "01:15"; nothing wraps at 24 hours, so 1500 gives
        // "25:00".
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * A reminder time (unix seconds) in silent hours moves to their end.
     */
    public static long afterSilentHours(long timeSec) {
        // The reminder time is read in the device's default time zone through Calendar.
        if (!isSilentMode()) return timeSec;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeSec * 1000L);
        int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        int start = getSilentStart(), end = getSilentEnd();
        // If start ≤ end the window is [start, end) on one day; otherwise it wraps midnight and
        // covers minutes from start to midnight plus those before end. With start == end the first
        // test can never hold, so nothing is silent.
        boolean silent = start <= end ? (minute >= start && minute < end) : (minute >= start || minute < end);
        if (!silent) return timeSec;
        // In a wrapping window, a time after start moves to the end on the next day: 23:30 with
        // the default window becomes 07:00 tomorrow, while 02:00 becomes 07:00 the same day.
        if (start > end && minute >= start) c.add(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, end / 60);
        c.set(Calendar.MINUTE, end % 60);
        // Milliseconds need no reset, because the Calendar was set from whole seconds.
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000L;
    }

    /** whether error windows offer to send a report */
    public static boolean isShowReportDialog() {
        return IniStorage.getBoolean(SECTION, "show_report_dialog", true, true);
    }

    /** closes the font settings screen */
    public interface OnCloseListener {
        void onCloseRequested();
    }

    /** An adjustable size and the field and samples it applies to. */
    private static class FontValue {
        final String key;
        final boolean spacing;
        float value;
        EditText field;
        TextView[] samples;

        FontValue(String key, boolean spacing, float value) {
            this.key = key;
            this.spacing = spacing;
            this.value = value;
        }
    }

    private final BaseActivity activity;
    private final int fontType;
    private final OnCloseListener closeListener;
    /**
     * Cleared and refilled by setViews; onStart and saveFonts both walk this list, so they act
     * only on the entries of the current type.
     */
    private final ArrayList<FontValue> fontValues = new ArrayList<>();

    /**
     * Used only for the static instance: no screen, list type 0 and no close listener.
     */
    private AppSettings() {
        this(null, 0, null);
    }

    /**
     * Font settings of list type (0 contacts, 1 messages, 2 marks): +/- buttons change sizes and spacing on
     * the samples; the save button stores them and closes the screen.
     */
    public AppSettings(BaseActivity activity, int type, OnCloseListener closeListener) {
        this.activity = activity;
        this.fontType = type;
        this.closeListener = closeListener;
    }

    private void addFontValue(String key, boolean spacing, float value, EditText field,
                              Button dec, Button inc, TextView... samples) {
        // Each button's lambda captures its own FontValue, so a click changes only that entry; a
        // null button leaves its entry fixed.
        final FontValue v = new FontValue(key, spacing, value);
        v.field = field;
        v.samples = samples;
        fontValues.add(v);
        if (dec != null) dec.setOnClickListener(b -> stepFontValue(v, -1f));
        if (inc != null) inc.setOnClickListener(b -> stepFontValue(v, 1f));
    }

    /** One step (1 sp, or 1 px of spacing), at least 1 sp or 0 px. */
    private void stepFontValue(FontValue v, float step) {
        // Sizes stop at 1 sp and spacing at 0 px: a spacing of 0 stepped by -1 stays 0.
        v.value = Math.max(v.spacing ? 0f : 1f, v.value + step);
        showFontValue(v);
    }

    private void showFontValue(FontValue v) {
        // The field shows the float as text, e.g. "17.0"; saveFonts stores v.value, which only the
        // +/- buttons change.
        if (v.field != null) v.field.setText(String.valueOf(v.value));
        for (TextView sample : v.samples) {
            if (v.spacing) ViewUtils.setLineSpacing(sample, v.value);
            else ViewUtils.setTextSize(sample, v.value);
        }
    }

    public void setViews(LinearLayout contactsMainLayout, TextView contactUserName,
                         TextView contactOrgName, TextView contactGroupName,
                         ImageView contactGroupImg, Button contactUserSizeDecBtn,
                         Button contactUserSizeIncBtn, Button contactOrgSizeDecBtn,
                         Button contactOrgSizeIncBtn, Button contactGroupSizeDecBtn,
                         Button contactGroupSizeIncBtn, LinearLayout messagesMainLayout,
                         LinearLayout messagesMsgLayout, TextView messagesText,
                         TextView messagesDate, Button messagesTextSizeDecBtn,
                         Button messagesTextSizeIncBtn, Button messagesDateSizeDecBtn,
                         Button messagesDateSizeIncBtn, Button messagesLineSpacingSizeDecBtn,
                         Button messagesLineSpacingSizeIncBtn, LinearLayout marksMainLayout,
                         TextView marksText, Button saveBtn, Object unused,
                         EditText contactUserSizeValue, EditText contactOrgSizeValue,
                         EditText contactGroupSizeValue, EditText messagesTextSizeValue,
                         EditText messagesDateSizeValue, EditText messagesLineSpacingSizeValue,
                         EditText marksTextSizeValue, EditText marksLineSpacingSizeValue) {
        // Cleared first, so calling setViews again does not register each key twice.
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
                // The mark rows take the message text-size and spacing buttons as their +/-
                // controls.
                addFontValue("mark_font_size", false, getMarkFontSize(), marksTextSizeValue,
                        messagesTextSizeDecBtn, messagesTextSizeIncBtn, marksText);
                addFontValue("mark_line_spacing", true, getMarkLineSpacing(), marksLineSpacingSizeValue,
                        messagesLineSpacingSizeDecBtn, messagesLineSpacingSizeIncBtn, marksText);
                break;
        }
        // A list type other than 0, 1 or 2 registers nothing, so save then only closes the screen.
        if (saveBtn != null) saveBtn.setOnClickListener(b -> saveFonts());
    }

    public void saveFonts() {
        // Writes every registered value, changed or not, so sizes that were following font_size
        // become fixed stored values.
        for (FontValue v : fontValues) IniStorage.putFloat(SECTION, v.key, v.value, true);
        if (closeListener != null) closeListener.onCloseRequested();
    }

    public void onStart() {
        // Values were read when setViews ran; call this after setViews, or there is nothing to
        // show.
        for (FontValue v : fontValues) showFontValue(v);
    }

    /** Back closes the screen without saving. */
    public boolean onBackPressed() {
        // False leaves handling of back to the caller; nothing in fontValues is written.
        return false;
    }

    public String getSubtitle() {
        switch (fontType) {
            // Any type other than 1 or 2 is titled as the contacts list.
            case 1: return "Сообщения";
            case 2: return "Пометки";
            default: return "Контакты";
        }
    }

    /** a TextAppearance resource */
    public static int getActionBarTitleStyle() {
        return android.R.style.TextAppearance_Material_Widget_ActionBar_Title;
    }

    /** a TextAppearance resource */
    public static int getActionBarSubtitleStyle() {
        return android.R.style.TextAppearance_Material_Widget_ActionBar_Subtitle;
    }

    /** the font family stored under key */
    private static Typeface font(String key) {
        // The stored family name goes to Typeface.create, which gives the default typeface for a
        // family it does not know.
        String family = IniStorage.getString(SECTION, key, "sans-serif", true);
        return Typeface.create(family, Typeface.NORMAL);
    }

    // ── Element screens ─────────────────────────────────────────────────
    /** 0 or less when nobody is signed in */
    public static int getMyId() {
        return CurrentUser.getId();
    }

    public static int getSelfId() {
        return getMyId();
    }

    /** null when nobody is signed in */
    public static TalvovanUser getMyUser() {
        int id = getMyId();
        // Ids of 0 or below mean nobody is signed in, so no element lookup is made.
        if (id <= 0) return null;
        Element e = ElementFactory.get(id, 2);
        // Null also when the element found is not a TalvovanUser, including when none is found.
        return (e instanceof TalvovanUser) ? (TalvovanUser) e : null;
    }

    public static boolean isConnected() {
        Context ctx = ContextInstaller.getContext();
        // False, not an exception, when there is no application context, no connectivity service
        // or no active network.
        if (ctx == null) return false;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo ni = cm.getActiveNetworkInfo();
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

    public static int getTitleTextStyle() {
        return getActionBarTitleStyle();
    }

    public static int getSubtitleTextStyle() {
        return getActionBarSubtitleStyle();
    }

    /** Mark and reminder history of an object. */
    public static class History {
        /** The object's history rows of the given attachment types: _id, type, date, pairs, value; newest first. */
        public static Queries.Query select(int objectId, int... typeIds) {
            return AttachmentSettings.historyQuery(objectId, typeIds);
        }
    }

    public static class NoteSelect {
        /** A note's versions (all columns of notes), latest first. */
        public static Queries.Query sqlFor(int noteId) {
            // The note id is a bound argument; versions with the same DATE_MODIFY are ordered by
            // ID, newest first.
            return new Queries.Query("SELECT * FROM " + Tables.Notes.TABLE + " WHERE " + Tables.Notes.NOTE_ID
                    + " = ? ORDER BY " + Tables.Notes.DATE_MODIFY + " DESC, " + Tables.Notes.ID + " DESC", String.valueOf(noteId));
        }
    }

    public static class MarkQueryBuilder {
        /**
         * ORDER BY for marks: the marks columns numbered first..fourth (-1 for none), then the time changed.
         */
        public static String buildOrder(int first, int second, int third, int fourth, boolean newestFirst) {
            // Callers pass indexes into this array, so reordering it changes what stored or passed
            // indexes sort by.
            String[] columns = {Tables.Marks.SER_ID, Tables.Marks.NUM_ID, Tables.Marks.INC_ID, Tables.Marks.USER_ID,
                    Tables.Marks.ELEMENT_SER, Tables.Marks.ELEMENT_NUM, Tables.Marks.DATE, Tables.Marks.IS_FOLDER,
                    Tables.Marks.DATE_MODIFY, Tables.Marks.PERIOD, Tables.Marks.STATE, Tables.Marks.COLOR,
                    Tables.Marks.REMINDER, Tables.Marks.TEXT};
            StringBuilder sb = new StringBuilder();
            for (int c : new int[]{first, second, third, fourth}) {
                // Indexes outside 0..13 and -1 are skipped; e.g. buildOrder(8, 2, -1, -1, true)
                // gives DATE_MODIFY, INC_ID, DATE_MODIFY DESC with the Tables names. Only the
                // final DATE_MODIFY gets a direction; the others sort ascending by SQL default.
                if (c >= 0 && c < columns.length) sb.append(columns[c]).append(", ");
            }
            sb.append(Tables.Marks.DATE_MODIFY).append(newestFirst ? " DESC" : " ASC");
            return sb.toString();
        }
    }

    // ── Registration, communities ───────────────────────────────────────
    private static final AppSettings instance = new AppSettings();

    public final CommunityStore communityStore = new CommunityStore();

    public static AppSettings getInstance() {
        return instance;
    }

    /** organizations (type 1) known to the app */
    public static class CommunityStore {
        public ContactSource getCommunities() {
            return ElementFactory.getContactSource(1);
        }
    }

    /** unix seconds, by the device clock */
    public static int getServerTime() {
        // Taken from the device clock, so it differs from the server by however far the clock is
        // off; the seconds are cast to int.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static String describeError(String details) {
        // Passes details through and turns null into "", so callers can concatenate the result.
        return details != null ? details : "";
    }

    public static String withDetails(String details) {
        return describeError(details);
    }

    /** the root group from the feature flags, -1 for none */
    public static int getOrganizationId() {
        Element root = FeatureFlags.getRootGroup();
        // -1 when the feature flags give no root group.
        return root != null ? root.getId() : -1;
    }

    public static int getScreenWidth() {
        return DrawableUtils.getScreenSize().width;
    }

    public static String getUserName() {
        TalvovanUser me = getMyUser();
        // "" both when nobody is signed in and when the user has no name.
        return me != null && me.getName() != null ? me.getName() : "";
    }

    public static String getUserStatus() {
        TalvovanUser me = getMyUser();
        // "" both when nobody is signed in and when the user has no status.
        return me != null && me.getStatus() != null ? me.getStatus() : "";
    }
}
