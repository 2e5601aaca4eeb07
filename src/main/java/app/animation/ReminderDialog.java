/*
 * Builds and runs a modal reminder editor that hands back either a one-time moment in unix seconds
 * or a periodic rule string through a callback. The single entry point first checks that exact
 * alarms may be scheduled. It then inflates the layout and wires two tabs: a one-time tab
 * (calendar, typed time, half-hour popup, quick relative offsets) and a periodic tab (daily,
 * weekly, monthly and yearly panes with a start date and an optional end date). Both tabs are
 * prefilled from the given timestamp and rule text. Static fields hold the open dialog, the time
 * popup, the tapped calendar day, the periodic date range and one-shot spinner guards, so only one
 * dialog is tracked at a time and each call resets them before building. OK validates the visible
 * tab and either shows a toast and stays open, or reports action 0; delete and cancel report 1 and
 * 2.
 */
package app.animation;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import app.adapter.StringListAdapter;
import common.StyleUtils;
import core.DialogFactory;
import app.animation.AppLog;
import text.StringUtils;
import ru.talvovan.app_288000054413.ApplicationCustom;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;
import ru.talvovan.app_288000054413.utils.FlowLayout;

/**
 * All members are static, so the dialog state lives on the class and is shared by every caller
 * rather than held per dialog.
 */
public class ReminderDialog {

    /**
     * Quick-pick labels for the one-time tab. Index i matches offsetPoints[i]. The remind spinner
     * shows them after a prompt at position 0, so spinner position p uses entry p - 1.
     */
    public static String[] relativeLabels = {
            "Через 5 минут",
            "Через 10 минут",
            "Через 30 минут",
            "Через час",
            "Через 2 часа",
            "Через 6 часов",
            "Завтра",
            "Послезавтра",
            "Через 3 дня",
            "Через неделю",
            "Через месяц"
    };

    /**
     * Mutable copy of relativeLabels, appended after the prompt each time the remind spinner's
     * list is built.
     */
    public static ArrayList<String> relativeLabelList = new ArrayList<>(Arrays.asList(relativeLabels));

    /**
     * Duration-style wording for the same eleven offsets, index-aligned with offsetPoints and
     * relativeLabels.
     */
    public static String[] atLabels = {
            "На 5 минут",
            "На 10 минут",
            "На 30 минут",
            "На час",
            "На 2 часа",
            "На 6 часов",
            "До завтра",
            "До послезавтра",
            "На 3 дня",
            "На неделю",
            "На месяц"
    };

    // x: Calendar field, y: amount; a negative amount also sets the time to the reminder start time
    public static Point[] offsetPoints = {
            new Point(Calendar.MINUTE, 5),
            new Point(Calendar.MINUTE, 10),
            new Point(Calendar.MINUTE, 30),
            new Point(Calendar.MINUTE, 60),
            new Point(Calendar.MINUTE, 120),
            new Point(Calendar.MINUTE, 360),
            new Point(Calendar.DAY_OF_YEAR, -1),
            new Point(Calendar.DAY_OF_YEAR, -2),
            new Point(Calendar.DAY_OF_YEAR, -3),
            new Point(Calendar.DAY_OF_YEAR, -7),
            new Point(Calendar.MONTH, -1)
    };

    /**
     * Twelve month names in Calendar.MONTH order, so index 0 is January. Both yearly month
     * spinners use them, and the spinner position is stored as month_index.
     */
    public static String[] monthNames = {
            "январь", "февраль", "март", "апрель", "май", "июнь",
            "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь"
    };

    /**
     * Day choices for the n-th weekday repeats: 0 any day, 1 working day, 2 weekend, then 3..9
     * Monday to Sunday. On OK the position becomes one of the codes everyday, workday, weekend, m,
     * tu, w, th, f, sa, su. Prefill shifts a Calendar weekday into this index.
     */
    public static String[] weekdayNames = {
            "день",
            "рабочий день",
            "выходной",
            "понедельник",
            "вторник",
            "среда",
            "четверг",
            "пятница",
            "суббота",
            "воскресенье"
    };

    /**
     * Ordinal choices for the n-th weekday repeats. The position 0..4 is stored as weekday_index,
     * with 4 standing for the last entry, and prefill accepts only 0..4 back.
     */
    public static String[] ordinalNames = {
            "1",
            "2",
            "3",
            "4",
            "последн."
    };

    /**
     * The dialog currently shown. It is replaced on each show call and cleared after OK, delete,
     * cancel or a quick pick, so a new call first dismisses any leftover instance.
     */
    private static Dialog dialog = null;

    /**
     * On API 31 and above, asks AlarmManager whether exact alarms are permitted and answers false
     * if the service is unavailable. On older releases it returns true without any check.
     */
    public static boolean isExactAlarmAllowed(BaseActivity activity) {
        boolean rc = true;
        if (AppLog.isSdkAtLeast(31)) {
            Context context = ApplicationCustom.getAppContext();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // On these releases canScheduleExactAlarms reflects the user's exact-alarm setting
                // for this app.
                rc = alarmManager.canScheduleExactAlarms();
            } else {
                rc = false;
            }
        }
        return rc;
    }

    /**
     * Converts a half-hour slot index back into (hour, minute): slot 15 gives (7, 30) and slot 14
     * gives (7, 0). Negative slots and slots of 48 or more return (-1, -1).
     */
    public static Point pointFromSlot(int slot) {
        Point pp = new Point(-1, -1);
        if (slot < 0) return pp;
        int x = slot / 2;
        if (x >= 24) return pp;
        int y = ((slot % 2) == 0) ? 0 : 30;
        pp.x = x;
        pp.y = y;
        return pp;
    }

    /**
     * Splits the text into its first two colon-separated tokens and trims each one. It returns
     * (hour, minute) only when hour is 0..23 and minute is 0..59. Null, empty or unparsable text,
     * and out-of-range parts, give (-1, -1). Example: " 7:05" yields (7, 5).
     */
    public static Point parseTimePoint(String ts) {
        Point pp = new Point(-1, -1);
        if (ts == null || ts.length() == 0) return pp;
        StringUtils.Tokenizer tk = new StringUtils.Tokenizer(ts);
        String str_hour = tk.nextToken(":");
        String str_minute = tk.nextToken(":");
        int hour = StringUtils.parseInt(str_hour.trim(), -1);
        int minute = StringUtils.parseInt(str_minute.trim(), -1);
        if ((hour < 0 || hour >= 24) || (minute < 0 || minute >= 60)) {
            return pp;
        }
        pp.x = hour;
        pp.y = minute;
        return pp;
    }


    /**
     * Parses the whole text of the field as an int. A null view or any parse failure (empty,
     * letters, beyond int range) returns def. Callers pass -1 as def so a bad entry fails their
     * positive-number checks.
     */
    public static int readIntOrDefault(EditText e, int def) {
        int n = def;
        if (e != null) {
            try {
                n = Integer.valueOf(e.getText().toString());
            } catch (Exception ex) {
                // not a number: keep the default
            }
        }
        return n;
    }


    /**
     * Local midnight of the day last tapped in the calendar picker, in epoch millis. It is 0 when
     * no day was tapped since fillDefaultTime reset it, and computeTimestamp prefers it over the
     * picker's own selection.
     */
    private static long selectedDayMillis = 0;

    /**
     * Combines the chosen day with the typed time into unix seconds. It takes selectedDayMillis,
     * or the picker's selection when that is 0, truncates it to local midnight and adds the
     * seconds from the time text. Example: a day whose midnight is M seconds, with "09:30", gives
     * M + 34,200. Returns 0 when either argument is null.
     */
    public static int computeTimestamp(CalendarPicker picker, EditText timeView) {
        int ts = 0;
        if (picker != null && timeView != null) {
            long timeMillis = ReminderDialog.selectedDayMillis;
            if (timeMillis == 0) {
                timeMillis = picker.getSelectedMillis();
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeMillis);
            // Zeroing the clock fields makes the time of day come only from timeView, whatever
            // time the picker had stored.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            timeMillis = calendar.getTimeInMillis();
            String text = timeView.getText().toString();
            // Seconds since 1970 are cast to int to match the int timestamp passed to the
            // callback.
            ts = (int) (timeMillis / 1000) + parseTimeToSeconds(text);
        }
        return ts;
    }

    /**
     * Maps a time to a row of the half-hour popup: hour * 2, plus one when the minute is past 30.
     * Example: 14:40 gives 29 (row "14:30") and 14:10 gives 28 (row "14:00"). Returns -1 for an
     * hour outside 0..23 or a minute outside 0..59.
     */
    public static int halfHourSlot(int hour, int minute) {
        if ((hour >= 0 && hour < 24) && (minute >= 0 && minute < 60)) {
            int slot = hour * 2;
            if (minute > 30) {
                slot++;
            }
            return slot;
        }
        return  -1;
    }

    /**
     * Adds one for any nonzero minute, so 7:00 gives 14 and 7:05 gives 15. Returns -1 for an hour
     * outside 0..23 or a minute outside 0..59.
     */
    public static int ceilHalfHourSlot(int hour, int minute) {
        if ((hour >= 0 && hour < 24) && (minute >= 0 && minute < 60)) {
            int slot = hour * 2;
            if (minute > 0) {
                slot++;
            }
            return slot;
        }
        return  -1;
    }

    /**
     * Configured hour used by the day-based quick picks and as the default periodic time, read
     * from settings with 8 as the stored default. A value below 0 or above 24 falls back to 9.
     */
    public static int reminderStartHour() {
        int hour = IniStorage.getInt("App_Settings_Prefs_File", "reminder_start_hour", 8, true);
        if (hour < 0 || hour > 24) hour = 9;
        return hour;
    }

    /**
     * Configured minute paired with reminderStartHour. It defaults to 0 and also falls back to 0
     * outside 0..59.
     */
    public static int reminderStartMinute() {
        int minute = IniStorage.getInt("App_Settings_Prefs_File", "reminder_start_minute", 0, true);
        if (minute < 0 || minute > 59) minute = 0;
        return minute;
    }

    /**
     * Converts "HH:MM" text to seconds after midnight, treating an unparsable part as 0. Example:
     * "09:30" gives (30 + 9 * 60) * 60 = 34,200. Null or empty text gives 0, and no range check is
     * made here.
     */
    public static int parseTimeToSeconds(String text) {
        int result = 0;
        if (text != null && text.length() > 0) {
            StringUtils.Tokenizer tk = new StringUtils.Tokenizer(text);
            String str_hours = tk.nextToken(":");
            String str_minutes = tk.nextToken(":");
            int hours = StringUtils.parseInt(str_hours.trim(), 0);
            int minutes = StringUtils.parseInt(str_minutes.trim(), 0);
            result = (minutes + (hours * 60)) * 60;
        }
        return result;
    }

    /**
     * Seeds the one-time tab: clears selectedDayMillis, selects the day of ts in the picker and
     * writes its "HH:MM" into tv. A ts of 0 or less means no existing reminder, so the default
     * becomes five minutes from now. Example: at 10:58 the field shows "11:03"; at 23:58 the
     * picker moves to the next day.
     */
    public static void fillDefaultTime(CalendarPicker picker, EditText tv, int ts) {
        if (picker != null && tv != null) {
            ReminderDialog.selectedDayMillis = 0;
            Calendar calendar = Calendar.getInstance();
            // Multiplying by 1000L widens to long first, so the millisecond value cannot overflow
            // int.
            long timeMillis = (ts * 1000L);
            if (timeMillis <= 0) {
                // Five minutes ahead keeps the default in the future, so pressing OK right away
                // passes the future check.
                timeMillis = System.currentTimeMillis() + 5 * 60 * 1000L;
            }
            calendar.setTimeInMillis(timeMillis);
            // Only hour and minute are shown, so any seconds in ts are dropped and OK rebuilds the
            // time at :00 seconds.
            String sTime = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            picker.setSelectedMillis(calendar.getTimeInMillis());
            tv.setText(sTime);
        }
    }

    private static int dialogState = 0;

    /**
     * Dropdown list of half-hour times. It is static so each opener, each row click and each new
     * dialog can dismiss the previous one.
     */
    private static PopupWindow timePopup = null;

    /**
     * Start and end days of the periodic range, as local-midnight epoch millis, with 0 meaning
     * unset. The date picker callbacks and prefill set them, and OK reads them.
     */
    private static long beginDate = 0;
    private static long endDate = 0;
    /**
     * One-shot guards for the six spinner listeners that select a radio button. The first
     * onItemSelected call after a reset is swallowed, because Spinner reports its initial
     * selection on layout and that must not switch the chosen option. Later calls select the
     * matching radio button.
     */
    static boolean skipWeekdaySelect = true;
    static boolean skipDaySelect = true;
    static boolean skipMonthSelect = true;
    static boolean skipIndexSelect = true;
    static boolean skipYearWeekdaySelect = true;
    static boolean skipYearMonthSelect = true;



    //! arg: ts - время для первоначального запуска диалогового окна. формат unixtime (секунды с 1970-го года)
    public static void showReminderDialog(final BaseActivity activity, final int ts, final String text, final ReminderCallback callback, final boolean remindDefaultsVisible, final String captionText, final boolean captionImageVisible, final boolean tabsVisible) {

        // Without exact-alarm permission the dialog is not built at all: the user is sent to the
        // system settings screen and the method returns.
        if (!isExactAlarmAllowed(activity)) {
            //! Откроем настройки, чтобы пользователь разрешил открывать точные будильники.
            String pack_name;
            Intent intent = null;
            // Builds the system intent for requesting exact alarms, addressed to this app by a
            // "package:" URI. Since the permission check returns true below API 31, this block
            // runs only on 31 and above.
            if (AppLog.isSdkAtLeast(33)) {
                pack_name = "package:" + activity.getPackageName();
                intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse(pack_name));
            } else if (AppLog.isSdkAtLeast(31)) {
                pack_name = "package:" + activity.getPackageName();
                intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse(pack_name));
            }

            if (intent != null) {
                BaseActivity.showSystemPermissionsWindow(activity, intent, "showDialogForReminderDateTimePick");
            }

            return;
        }

        // Tears down any previous popup and dialog and resets all shared state before building, so
        // dates and flags from an earlier dialog do not carry into this one.
        BaseActivity.dismissPopup(timePopup);
        timePopup = null;
        BaseActivity.dismissDialog(dialog);
        dialog = null;
        beginDate = 0;
        endDate = 0;
        dialogState = 0;
        timePopup = null;

        // Re-arms the spinner guards so the initial selection events of the newly built spinners
        // are ignored.
        skipWeekdaySelect = true;
        skipDaySelect = true;
        skipMonthSelect = true;
        skipIndexSelect = true;
        skipYearWeekdaySelect = true;
        skipYearMonthSelect = true;


        // The layout is inflated without a parent and handed to DialogFactory. The title bar is
        // removed because the layout draws its own caption.
        LayoutInflater ltInflater = BaseActivity.getInflater(activity);
        LinearLayout mainLayout = (LinearLayout) ltInflater.inflate(R.layout.mark_set_reminder_dialog_layout, null);
        dialog = DialogFactory.create(activity, mainLayout);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The frame is drawn from four nine-patch pieces: top, caption, middle and bottom. The
        // window background is made transparent at the end so only these pieces show.
        NinePatchDrawable nine_patch_drawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top);
        LinearLayout v = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogTopPart);
        ViewUtils.setNinePatchBackground(v, nine_patch_drawable);

        // Gives 15 dp of bottom padding under the caption and 10 dp of side padding for the middle
        // content, converted to pixels for this screen.
        int rem_caption_layout_bottom_padd = StyleUtils.dpToPx(15.f, activity);

        nine_patch_drawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top_content);
        v = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogCaptionLayout);
        ViewUtils.setNinePatchBackground(v, nine_patch_drawable);
        v.setPadding(0, 0, 0, rem_caption_layout_bottom_padd);

        int rem_middle_content_padding = StyleUtils.dpToPx(10.f, activity);

        nine_patch_drawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom_content);
        v = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogMiddlePart);
        ViewUtils.setNinePatchBackground(v, nine_patch_drawable);
        v.setPadding(rem_middle_content_padding, 0, rem_middle_content_padding, 0);

        nine_patch_drawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom);
        v = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogBottomPart);
        ViewUtils.setNinePatchBackground(v, nine_patch_drawable);

        TextView tvTitle = (TextView) mainLayout.findViewById(R.id.markSetReminderDialogCaptionText);
        StyleUtils.applyCaptionStyle(tvTitle, activity);
        // Falls back to the default caption when captionText is null or empty.
        tvTitle.setText(StringUtils.isEmpty(captionText) ? "Напомнить" : captionText);

        View imageView = mainLayout.findViewById(R.id.markSetReminderDialogCaptionImageView);
        imageView.setVisibility(captionImageVisible ? View.VISIBLE : View.GONE);

        View tabsLayout = mainLayout.findViewById(R.id.markSetReminderDialogTabsLayout);
        tabsLayout.setVisibility(tabsVisible ? View.VISIBLE : View.GONE);

        // Tags mark which tab a view belongs to: false for one-time, true for periodic. The shared
        // tab listener reads them, so every clickable part of a tab must carry the same Boolean.
        TextView oneTimeCaptionTextView = (TextView) mainLayout.findViewById(R.id.markSetReminderDialogOneTimeCaptionText);
        oneTimeCaptionTextView.setTag(false);
        StyleUtils.applyTextStyle(oneTimeCaptionTextView, activity);
        StyleUtils.applyTypeface(oneTimeCaptionTextView);
        oneTimeCaptionTextView.setTextColor(Color.BLACK);

        TextView periodCaptionTextView = (TextView) mainLayout.findViewById(R.id.markSetReminderDialogPeriodCaptionText);
        periodCaptionTextView.setTag(true);
        StyleUtils.applyTextStyle(periodCaptionTextView, activity);
        StyleUtils.applyTypeface(periodCaptionTextView);
        periodCaptionTextView.setTextColor(Color.BLACK);

        final LinearLayout oneTimeTabLayout = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogTabOneTimeLayout);
        oneTimeTabLayout.setTag(false);
        final LinearLayout periodicTabLayout = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogTabPeriodicLayout);
        periodicTabLayout.setTag(true);

        // The dialog opens on the one-time tab. The end of the method switches to periodic when
        // only a rule exists.
        final LinearLayout oneTimeLayout = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogOneTimeLayout);
        final LinearLayout periodicLayout = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicLayout);
        oneTimeLayout.setVisibility(View.VISIBLE);
        periodicLayout.setVisibility(View.GONE);

        // Switches tabs by tag: true shows the periodic pane and highlights its header, and any
        // other tag shows the one-time pane. Views without a tag are ignored.
        View.OnClickListener tabsOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) return;
                Object tag = v.getTag();
                if (tag == null) return;
                boolean selectPeriodicTab = tag.equals(true);

                oneTimeTabLayout.setBackgroundResource(selectPeriodicTab ? R.drawable.reminder_tab_inactive_bg : R.drawable.reminder_tab_chosen_bg);
                periodicTabLayout.setBackgroundResource(selectPeriodicTab ? R.drawable.reminder_tab_chosen_bg : R.drawable.reminder_tab_inactive_bg);
                oneTimeLayout.setVisibility(selectPeriodicTab ? View.GONE : View.VISIBLE);
                periodicLayout.setVisibility(selectPeriodicTab ? View.VISIBLE : View.GONE);
            }
        };
        oneTimeCaptionTextView.setOnClickListener(tabsOnClickListener);
        periodCaptionTextView.setOnClickListener(tabsOnClickListener);
        oneTimeTabLayout.setOnClickListener(tabsOnClickListener);
        periodicTabLayout.setOnClickListener(tabsOnClickListener);

        TextView timeEditCaptionTextView = (TextView) mainLayout.findViewById(R.id.markSetReminderDialogTimeEditCaption);
        StyleUtils.applyTextStyle(timeEditCaptionTextView, activity);
        StyleUtils.applyTypeface(timeEditCaptionTextView);
        timeEditCaptionTextView.setTextColor(Color.BLACK);

        // The popup buttons get "onetime" or "periodic" tags further down. The popup listener
        // looks for "periodic" in the tag to pick which time field it fills.
        final View timePopupLayout = mainLayout.findViewById(R.id.markSetReminderDialogTimePopupLayout);
        final View timePopupImageView = mainLayout.findViewById(R.id.markSetReminderDialogTimePopupImg);
        final View periodicTimePopupLayout = mainLayout.findViewById(R.id.markSetReminderDialogPeriodicTimePopupLayout);
        final View periodicTimePopupImageView = mainLayout.findViewById(R.id.markSetReminderDialogPeriodicTimePopupImg);


        final EditText timeEdit = (EditText) mainLayout.findViewById(R.id.markSetReminderDialogTimeEdit);
        // Both time fields get a numeric keyboard. The text watcher attached to timeEdit further
        // limits what the one-time field accepts.
        timeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

        final EditText periodicTimeEdit = (EditText) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicTimeEdit);
        periodicTimeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Measured width of the periodic time field. It is used below, times 5/4, to size the
        // small number boxes of the monthly and yearly panes.
        periodicTimeEdit.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int timePopupLayoutWidth = periodicTimeEdit.getMeasuredWidth();

        // The 48 popup rows "00:00", "00:30" ... "23:30". Row i is half-hour slot i, which is the
        // index halfHourSlot returns.
        final ArrayList<String> timePopupStringsList = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            String s = String.format("%02d:%02d", i, 0);
            timePopupStringsList.add(s);
            s = String.format("%02d:%02d", i, 30);
            timePopupStringsList.add(s);
        }

        // Opens a dropdown of half-hour times under the time field named by the tag, after closing
        // any open popup. The list scrolls so the row for the field's current time is at the top,
        // using the clock time if the field does not parse. A row click writes its text into that
        // field and closes the popup.
        View.OnClickListener timePopupOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) return;
                Object tag = v.getTag();
                // Only String tags are accepted, since the tag text decides the target field.
                if (tag == null || !(tag instanceof String)) return;
                String ss = (String)tag;
                boolean fromPeriodic = ss.toLowerCase().contains("periodic");

                BaseActivity.dismissPopup(timePopup);
                timePopup = null;

                int pad = StyleUtils.dpToPx(2.5f, activity);

                // A fresh ScrollView and row list are built on every opening; nothing is kept
                // between openings.
                ScrollView scrollView = new ScrollView(activity);
                scrollView.setScrollbarFadingEnabled(false);
                scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
                // The popup height starts with the background's own padding, so the five rows
                // counted later are not cut off by it.
                scrollView.setBackgroundResource(android.R.drawable.editbox_background_normal);
                Drawable background = scrollView.getBackground();
                int layoutHeight = 0;
                if (background != null) {
                    Rect padding = new Rect();
                    if (background.getPadding(padding)) {
                        layoutHeight += (padding.top + padding.bottom);
                    }
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                scrollView.setLayoutParams(lp);

                LinearLayout mainLayout = new LinearLayout(activity);
                mainLayout.setOrientation(LinearLayout.VERTICAL);
                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mainLayout.setLayoutParams(lp);

                // Reads the text of whichever field the popup belongs to. A null result parses to
                // (-1, -1) and triggers the clock fallback.
                String timeString = null;
                if (fromPeriodic) {
                    if (periodicTimeEdit != null) {
                        try {
                            timeString = periodicTimeEdit.getText().toString();
                        } catch (Exception e) {
                        }
                    }
                } else {
                    if (timeEdit != null) {
                        try {
                            timeString = timeEdit.getText().toString();
                        } catch (Exception e) {
                        }
                    }
                }


                // When the field does not hold a valid time, the current hour and minute pick the
                // starting row instead.
                Point pt_time = parseTimePoint(timeString);
                if (pt_time.x < 0 || pt_time.y < 0) {
                    Calendar calendar = Calendar.getInstance();
                    pt_time.x = calendar.get(Calendar.HOUR_OF_DAY);
                    pt_time.y = calendar.get(Calendar.MINUTE);
                }

                // Row to scroll to. Example: a field reading "14:40" gives slot 29, row "14:30".
                int slot = halfHourSlot(pt_time.x, pt_time.y);

                // h becomes the pixel offset of that row, which is the sum of the heights of all
                // rows before it.
                int h = 0;
                // Two row handlers: this one writes into the one-time field and the next into the
                // periodic field. The row's text is read from its tag.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == null) return;
                        String s = (String) v.getTag();
                        if (s == null) return;

                        if (timeEdit != null) {
                            timeEdit.setText(s);
                            BaseActivity.dismissPopup(timePopup);
                            timePopup = null;
                        }
                    }
                };
                View.OnClickListener periodicOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == null) return;
                        String s = (String) v.getTag();
                        if (s == null) return;

                        if (periodicTimeEdit != null) {
                            periodicTimeEdit.setText(s);
                            BaseActivity.dismissPopup(timePopup);
                            timePopup = null;
                        }
                    }
                };

                // Each row is measured on its own so its height is known before layout. Only the
                // first five heights count toward the popup height, so the window shows five rows
                // and the rest scroll.
                int height_offset = 0;
                for (int i = 0; i < timePopupStringsList.size(); i++) {
                    LinearLayout lineLayout = new LinearLayout(activity);
                    lineLayout.setOrientation(LinearLayout.HORIZONTAL);
                    lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lineLayout.setLayoutParams(lp);
                    lineLayout.setPadding(0, pad, pad * 3, pad);

                    TextView textView = new TextView(activity);
                    StyleUtils.applyCaptionStyle(textView, activity);
                    textView.setTextColor(Color.parseColor("#000000"));
                    textView.setText(timePopupStringsList.get(i));
                    lineLayout.addView(textView);

                    lineLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    int item_height = lineLayout.getMeasuredHeight();
                    if (i < 5) layoutHeight += item_height;
                    String item_s = timePopupStringsList.get(i);
                    lineLayout.setTag(item_s);
                    textView.setTag(item_s);
                    lineLayout.setOnClickListener(fromPeriodic ? periodicOnClickListener : onClickListener);
                    textView.setOnClickListener(fromPeriodic ? periodicOnClickListener : onClickListener);
                    mainLayout.addView(lineLayout);

                    // The offset is recorded before this row's height is added, so h is the top
                    // edge of the selected row. A slot of -1 never matches and leaves h at 0.
                    if (i == slot) h = height_offset;
                    height_offset += item_height;
                }

                scrollView.addView(mainLayout);

                // The window background is transparent so the ScrollView's edit-box background
                // forms the visible frame. Touches outside the popup close it.
                timePopup = new PopupWindow(activity);
                timePopup.setContentView(scrollView);

                timePopup.setBackgroundDrawable(DrawableUtils.getDrawable(activity, R.color.colorTransparent));
                timePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                timePopup.setHeight(layoutHeight);

                timePopup.setTouchable(true);
                timePopup.setOutsideTouchable(true);

                // Запускаем попап
                timePopup.showAsDropDown(fromPeriodic ? periodicTimeEdit : timeEdit, 0, 0);


                // Scrolling is posted so it runs after the popup's first layout pass; before
                // layout the ScrollView has no size to scroll within.
                final int h_scroll = h;
                scrollView.post(new Runnable() {
                    public void run() {
                        if (scrollView != null) {
                            scrollView.scrollTo(0, h_scroll);
                        }
                    }
                });
            }
        };

        // Both the popup area and its arrow image open the list, and the tag chooses the target
        // field.
        timePopupLayout.setOnClickListener(timePopupOnClickListener);
        timePopupLayout.setTag("onetime");
        timePopupImageView.setOnClickListener(timePopupOnClickListener);
        timePopupImageView.setTag("onetime");

        periodicTimePopupLayout.setOnClickListener(timePopupOnClickListener);
        periodicTimePopupLayout.setTag("periodic");
        periodicTimePopupImageView.setOnClickListener(timePopupOnClickListener);
        periodicTimePopupImageView.setTag("periodic");


        // Position 0 is a prompt rather than an offset, and the remind listener ignores it.
        final ArrayList<String> spnRemindList = new ArrayList<>();
        spnRemindList.add("Напомнить через...");
        spnRemindList.addAll(relativeLabelList);
        final StringListAdapter remindAdapter = new StringListAdapter(activity, spnRemindList);

        // Repeat kinds. The spinner position 0..3 (daily, weekly, monthly, yearly) is the
        // periodicType passed to buildRule and the "type" read back on prefill.
        final ArrayList<String> spnPeriodicList = new ArrayList<>();
        spnPeriodicList.add("напоминать ежедневно");
        spnPeriodicList.add("напоминать еженедельно");
        spnPeriodicList.add("напоминать ежемесячно");
        spnPeriodicList.add("напоминать ежегодно");
        final StringListAdapter periodicAdapter = new StringListAdapter(activity, spnPeriodicList);

        final LinearLayout dailyLayout = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicDailyLayout);
        final LinearLayout weeklyLayout = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyLayout);
        final LinearLayout monthlyLayout = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyLayout);
        final LinearLayout yearlyLayout = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyLayout);

        final Spinner periodicSpinner = (Spinner) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicSpinner);
        periodicSpinner.setAdapter(periodicAdapter);
        periodicSpinner.setSelection(0);
        // Shows the pane matching the selected repeat kind and hides the other three.
        periodicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean select = position >= 0;
                if (select) {
                    boolean showDaily = (position == 0);
                    boolean showWeekly = (position == 1);
                    boolean showMonthly = (position == 2);
                    boolean showYearly = (position == 3);

                    if (dailyLayout != null) dailyLayout.setVisibility(showDaily ? View.VISIBLE : View.GONE);
                    if (weeklyLayout != null) weeklyLayout.setVisibility(showWeekly ? View.VISIBLE : View.GONE);
                    if (monthlyLayout != null) monthlyLayout.setVisibility(showMonthly ? View.VISIBLE : View.GONE);
                    if (yearlyLayout != null) yearlyLayout.setVisibility(showYearly ? View.VISIBLE : View.GONE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The daily pane is shown up front to match the spinner's initial position 0.
        dailyLayout.setVisibility(View.VISIBLE);
        weeklyLayout.setVisibility(View.GONE);
        monthlyLayout.setVisibility(View.GONE);
        yearlyLayout.setVisibility(View.GONE);




        TextView periodicTimeEditCaptionTextView = (TextView) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicTimeEditCaption);
        StyleUtils.applyTextStyle(periodicTimeEditCaptionTextView, activity);
        StyleUtils.applyTypeface(periodicTimeEditCaptionTextView);
        periodicTimeEditCaptionTextView.setTextColor(Color.BLACK);

        TextView periodicDatesCaptionTextView = (TextView) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesCaption);
        StyleUtils.applyTextStyle(periodicDatesCaptionTextView, activity);
        StyleUtils.applyTypeface(periodicDatesCaptionTextView);
        periodicDatesCaptionTextView.setTextColor(Color.BLACK);

        TextView periodicDatesStartCaptionTextView = (TextView) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesStartCaption);
        StyleUtils.applyTextStyle(periodicDatesStartCaptionTextView, activity);
        StyleUtils.applyTypeface(periodicDatesStartCaptionTextView);
        periodicDatesStartCaptionTextView.setTextColor(Color.BLACK);

        CheckBox periodicDatesEndCheckBox = (CheckBox) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB);
        StyleUtils.applyTextStyle(periodicDatesEndCheckBox, activity);
        StyleUtils.applyTypeface(periodicDatesEndCheckBox);
        periodicDatesEndCheckBox.setTextColor(Color.BLACK);


        LinearLayout rlLayout = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicTimeEditLayout);
        rlLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        StyleUtils.applyTextStyle(periodicTimeEdit, activity);
        StyleUtils.applyTypeface(periodicTimeEdit);
        periodicTimeEdit.setTextColor(Color.BLACK);

        // The end-date checkbox. When it is ticked, the end date takes part in OK's validation and
        // in the rule.
        final CheckBox csCheck = (CheckBox) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB);
        StyleUtils.applyTextStyle(csCheck, activity);
        StyleUtils.applyTypeface(csCheck);
        csCheck.setTextColor(Color.BLACK);

        final LinearLayout dateStartLayout = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesStartValueLayout);
        dateStartLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        final LinearLayout dateEndLayout = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndValueLayout);
        dateEndLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);

        final TextView dateStart = (TextView) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesStartValue);
        StyleUtils.applyTextStyle(dateStart, activity);
        StyleUtils.applyTypeface(dateStart);
        dateStart.setTextColor(Color.BLACK);

        final TextView dateEnd = (TextView) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndValue);
        StyleUtils.applyTextStyle(dateEnd, activity);
        StyleUtils.applyTypeface(dateEnd);
        {
            // Colour list for the end date text: black while enabled, light grey when disabled.
            // ColorStateList uses the first matching state set, so the enabled entry wins whenever
            // the view is enabled.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_enabled}, // enabled
                    new int[]{-android.R.attr.state_enabled}, // disabled
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_pressed},  // pressed
            };

            int[] colors = new int[]{
                    Color.BLACK,
                    Color.parseColor("#c4c4c4"),
                    Color.BLACK,
                    Color.BLACK
            };

            ColorStateList csl = new ColorStateList(states, colors);
            dateEnd.setTextColor(csl);
        }


        // Opens a DatePickerDialog for the start or end date, chosen by whether the tag contains
        // "datestart". It starts on the stored date, or on today if none is stored. On confirm it
        // stores local midnight of the picked day into beginDate or endDate and shows it as
        // weekday plus dd.MM.yyyy.
        View.OnClickListener dateOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) return;
                Object tag = v.getTag();
                if (tag == null || !(tag instanceof String)) return;

                String ss = (String) tag;
                boolean fromStart = ss.toLowerCase().contains("datestart");

                final TextView targetView = fromStart ? dateStart : dateEnd;
                long time = fromStart ? beginDate : endDate;
                // 0 means the date was never set, so the picker opens on today.
                if (time == 0) {
                    time = System.currentTimeMillis();
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(time);

                DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, month);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                // Midnight, so OK can add the time-of-day offset to get the exact
                                // start or end moment.
                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                long time = calendar.getTimeInMillis();
                                if (fromStart) {
                                    beginDate = time;
                                } else {
                                    endDate = time;
                                }
                                if (targetView != null) {
                                    // The weekday abbreviation and date are formatted in the
                                    // device's default locale.
                                    Format formatter = new SimpleDateFormat("EEE dd.MM.yyyy");
                                    String s = formatter.format(time);
                                    targetView.setText(s);
                                }
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        };
        // The image, the text and the surrounding layout all open the same picker, and the tag on
        // each picks start or end.
        ImageView dateImageView = (ImageView) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesStartImg);
        dateImageView.setTag("datestart");
        dateImageView.setOnClickListener(dateOnClickListener);
        dateStart.setTag("datestart");
        dateStart.setOnClickListener(dateOnClickListener);
        dateStartLayout.setTag("datestart");
        dateStartLayout.setOnClickListener(dateOnClickListener);

        dateImageView = (ImageView) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndImg);
        final ImageView dateImageEndView = dateImageView;
        dateImageView.setTag("dateend");
        dateImageView.setOnClickListener(dateOnClickListener);
        dateEnd.setTag("dateend");
        dateEnd.setOnClickListener(dateOnClickListener);
        dateEndLayout.setTag("dateend");
        dateEndLayout.setOnClickListener(dateOnClickListener);

        // No end date by default: the end date text and image stay disabled until the checkbox is
        // ticked, and the click listener keeps both in step with it.
        csCheck.setChecked(false);
        dateImageEndView.setEnabled(false);
        dateEnd.setEnabled(false);
        csCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateEnd.setEnabled(csCheck.isChecked());
                dateImageEndView.setEnabled(csCheck.isChecked());
            }
        });



        // Local midnight today. It is the default start date, and this calendar is read again
        // later for today's weekday, day of month and month.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long todayMillis = calendar.getTimeInMillis();




        // Daily pane: "every N days" or "every working day". Clicking or focusing the N field
        // selects the N radio button.
        final RadioButton radioDayNumber = (RadioButton) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberDayRBtn);
        StyleUtils.applyTextStyle(radioDayNumber, activity);
        StyleUtils.applyTypeface(radioDayNumber);
        radioDayNumber.setTextColor(Color.BLACK);

        final EditText numberDaysEdit = (EditText) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberEdit);
        StyleUtils.applyTextStyle(numberDaysEdit, activity);
        StyleUtils.applyTypeface(numberDaysEdit);
        numberDaysEdit.setTextColor(Color.BLACK);
        numberDaysEdit.setSingleLine(true);
        numberDaysEdit.setText("1");
        numberDaysEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioDayNumber.performClick();
            }
        });
        numberDaysEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v != null && v.equals(numberDaysEdit) && hasFocus) {
                    radioDayNumber.performClick();
                }
            }
        });

        final View evnLayout = mainLayout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberEditLayout);
        evnLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);

        final TextView textEveryView = (TextView) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberCaption);
        StyleUtils.applyTextStyle(textEveryView, activity);
        StyleUtils.applyTypeface(textEveryView);
        textEveryView.setTextColor(Color.BLACK);

        // Widths are measured unconstrained to size the N box: the working-day radio width minus
        // the widths of the N radio and its caption. Example: 300 - (60 + 90) gives a 150 px box.
        radioDayNumber.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int radioButtonWidth = radioDayNumber.getMeasuredWidth();
        textEveryView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int textViewWidth = textEveryView.getMeasuredWidth();

        RadioButton radioWorkDay = (RadioButton) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryWorkingDayRBtn);
        StyleUtils.applyTextStyle(radioWorkDay, activity);
        StyleUtils.applyTypeface(radioWorkDay);
        radioWorkDay.setTextColor(Color.BLACK);

        radioWorkDay.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int radioWorkdayWidth = radioWorkDay.getMeasuredWidth();

        int k = radioButtonWidth + textViewWidth;
        radioWorkdayWidth -= k;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.width = radioWorkdayWidth;
        evnLayout.setLayoutParams(lp);

        radioDayNumber.setChecked(true);
        radioWorkDay.setChecked(false);

        // Makes the two daily radio buttons exclusive by hand: the clicked one is checked and the
        // other is cleared.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) return;
                CompoundButton v1, v2;
                if (v.equals(radioWorkDay)) {
                    v1 = radioWorkDay;
                    v2 = radioDayNumber;
                } else {
                    v1 = radioDayNumber;
                    v2 = radioWorkDay;
                }
                v1.setChecked(true);
                v2.setChecked(false);
            }
        };

        radioDayNumber.setOnClickListener(onClickListener);
        radioWorkDay.setOnClickListener(onClickListener);








        // Weekly pane: "every N weeks" plus one checkbox per weekday.
        TextView textViewStart = (TextView) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberCaptionStart);
        StyleUtils.applyTextStyle(textViewStart, activity);
        StyleUtils.applyTypeface(textViewStart);
        textViewStart.setTextColor(Color.BLACK);
        textViewStart.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final LinearLayout wpnLayout = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberEditLayout);
        wpnLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);

        final EditText numberWeeksEdit = (EditText) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberEdit);
        StyleUtils.applyTextStyle(numberWeeksEdit, activity);
        StyleUtils.applyTypeface(numberWeeksEdit);
        numberWeeksEdit.setTextColor(Color.BLACK);
        numberWeeksEdit.setText("1");


        TextView textViewEnd = (TextView) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberCaptionEnd);
        StyleUtils.applyTextStyle(textViewEnd, activity);
        StyleUtils.applyTypeface(textViewEnd);
        textViewEnd.setTextColor(Color.BLACK);
        textViewEnd.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        periodicSpinner.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);




        // Only today's weekday starts ticked, so a new weekly rule defaults to today's day.
        int idow = calendar.get(Calendar.DAY_OF_WEEK);

        boolean monday = (idow == Calendar.MONDAY);
        boolean tuesday = (idow == Calendar.TUESDAY);
        boolean wedensday = (idow == Calendar.WEDNESDAY);
        boolean thursday = (idow == Calendar.THURSDAY);
        boolean friday = (idow == Calendar.FRIDAY);
        boolean saturday = (idow == Calendar.SATURDAY);
        boolean sunday = (idow == Calendar.SUNDAY);

        final CheckBox monday_cb = (CheckBox) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyMondayCB);
        StyleUtils.applyTextStyle(monday_cb, activity);
        StyleUtils.applyTypeface(monday_cb);
        monday_cb.setTextColor(Color.BLACK);
        monday_cb.setChecked(monday);
        final CheckBox tuesday_cb = (CheckBox) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyTuesdayCB);
        StyleUtils.applyTextStyle(tuesday_cb, activity);
        StyleUtils.applyTypeface(tuesday_cb);
        tuesday_cb.setTextColor(Color.BLACK);
        tuesday_cb.setChecked(tuesday);
        final CheckBox wedensday_cb = (CheckBox) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyWednesdayCB);
        StyleUtils.applyTextStyle(wedensday_cb, activity);
        StyleUtils.applyTypeface(wedensday_cb);
        wedensday_cb.setTextColor(Color.BLACK);
        wedensday_cb.setChecked(wedensday);
        final CheckBox thursday_cb = (CheckBox)mainLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyThursdayCB);
        StyleUtils.applyTextStyle(thursday_cb, activity);
        StyleUtils.applyTypeface(thursday_cb);
        thursday_cb.setTextColor(Color.BLACK);
        thursday_cb.setChecked(thursday);
        final CheckBox friday_cb = (CheckBox) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyFridayCB);
        StyleUtils.applyTextStyle(friday_cb, activity);
        StyleUtils.applyTypeface(friday_cb);
        friday_cb.setTextColor(Color.BLACK);
        friday_cb.setChecked(friday);
        final CheckBox saturday_cb = (CheckBox) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklySaturdayCB);
        StyleUtils.applyTextStyle(saturday_cb, activity);
        StyleUtils.applyTypeface(saturday_cb);
        saturday_cb.setTextColor(Color.BLACK);
        saturday_cb.setChecked(saturday);
        final CheckBox sunday_cb = (CheckBox) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicWeeklySundayCB);
        StyleUtils.applyTextStyle(sunday_cb, activity);
        StyleUtils.applyTypeface(sunday_cb);
        sunday_cb.setTextColor(Color.BLACK);
        sunday_cb.setChecked(sunday);


        // Monthly pane: day D of every M months, or the n-th given weekday of every M months. The
        // listener keeps the two radio buttons exclusive, and the edits and spinners of each
        // option select their own radio button when touched.
        final RadioButton monthly_day_rb = (RadioButton) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn);
        StyleUtils.applyTextStyle(monthly_day_rb, activity);
        StyleUtils.applyTypeface(monthly_day_rb);
        monthly_day_rb.setTextColor(Color.BLACK);
        final RadioButton monthly_weekday_rb = (RadioButton) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberDayRBtn);
        StyleUtils.applyTextStyle(monthly_weekday_rb, activity);
        StyleUtils.applyTypeface(monthly_weekday_rb);
        monthly_weekday_rb.setTextColor(Color.BLACK);
        View.OnClickListener monthly_radio_buttons_onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) return;
                boolean monday_rb_checked = v.equals(monthly_day_rb);

                monthly_day_rb.setChecked(monday_rb_checked);
                monthly_weekday_rb.setChecked(!monday_rb_checked);
            }
        };
        monthly_day_rb.setOnClickListener(monthly_radio_buttons_onClickListener);
        monthly_weekday_rb.setOnClickListener(monthly_radio_buttons_onClickListener);


        TextView monthly_caption_textView1 = (TextView) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberStartCaption);
        StyleUtils.applyTextStyle(monthly_caption_textView1, activity);
        StyleUtils.applyTypeface(monthly_caption_textView1);
        monthly_caption_textView1.setTextColor(Color.BLACK);

        TextView monthly_caption_textView2 = (TextView) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberMiddleCaption);
        StyleUtils.applyTextStyle(monthly_caption_textView2, activity);
        StyleUtils.applyTypeface(monthly_caption_textView2);
        monthly_caption_textView2.setTextColor(Color.BLACK);

        TextView monthly_caption_textView3 = (TextView) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEndCaption);
        StyleUtils.applyTextStyle(monthly_caption_textView3, activity);
        StyleUtils.applyTypeface(monthly_caption_textView3);
        monthly_caption_textView3.setTextColor(Color.BLACK);

        // Box width is the periodic time field's width times 5/4, computed in integers; for
        // example 80 px becomes 100 px. All four small number boxes use it.
        int nebw = timePopupLayoutWidth;
        nebw *= 5; nebw /= 4;

        LinearLayout m_numberEditLayout = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEditLayout);
        m_numberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);

        lp = new LinearLayout.LayoutParams(nebw, ViewGroup.LayoutParams.WRAP_CONTENT);
        m_numberEditLayout.setLayoutParams(lp);

        final EditText monthly_number_numberEdit = (EditText) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEdit);
        StyleUtils.applyTextStyle(monthly_number_numberEdit, activity);
        StyleUtils.applyTypeface(monthly_number_numberEdit);
        monthly_number_numberEdit.setTextColor(Color.BLACK);
        monthly_number_numberEdit.setText("1");
        monthly_number_numberEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthly_day_rb.performClick();
            }
        });
        monthly_number_numberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v != null && v.equals(monthly_number_numberEdit) && hasFocus) {
                    monthly_day_rb.performClick();
                }
            }
        });


        LinearLayout m_numberEditLayout1 = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryMonthNumberEditLayout);
        m_numberEditLayout1.setBackgroundResource(android.R.drawable.editbox_background_normal);
        m_numberEditLayout1.setLayoutParams(new LinearLayout.LayoutParams(nebw, ViewGroup.LayoutParams.WRAP_CONTENT));

        final EditText monthly_month_numberEdit = (EditText) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryMonthNumberEdit);
        StyleUtils.applyTextStyle(monthly_month_numberEdit, activity);
        StyleUtils.applyTypeface(monthly_month_numberEdit);
        monthly_month_numberEdit.setTextColor(Color.BLACK);
        monthly_month_numberEdit.setText("1");
        monthly_month_numberEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthly_day_rb.performClick();
            }
        });
        monthly_month_numberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v != null && v.equals(monthly_month_numberEdit) && hasFocus) {
                    monthly_day_rb.performClick();
                }
            }
        });




        TextView monthly_weekday_caption_start = (TextView) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberStartCaption);
        StyleUtils.applyTextStyle(monthly_weekday_caption_start, activity);
        StyleUtils.applyTypeface(monthly_weekday_caption_start);
        monthly_weekday_caption_start.setTextColor(Color.BLACK);

        TextView monthly_weekday_caption_end = (TextView) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberEndCaption);
        StyleUtils.applyTextStyle(monthly_weekday_caption_end, activity);
        StyleUtils.applyTypeface(monthly_weekday_caption_end);
        monthly_weekday_caption_end.setTextColor(Color.BLACK);

        LinearLayout weekdayMonthNumberEditLayout = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEditLayout);
        weekdayMonthNumberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
        weekdayMonthNumberEditLayout.setLayoutParams(new LinearLayout.LayoutParams(nebw, ViewGroup.LayoutParams.WRAP_CONTENT));

        FlowLayout flowLayout = (FlowLayout) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberFlowLayout);
        int vo = StyleUtils.dpToPx(10.f, activity);
        flowLayout.setVerticalOffset(vo);

        final EditText monthly_weekday_number_numberEdit = (EditText) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEdit);
        StyleUtils.applyTextStyle(monthly_weekday_number_numberEdit, activity);
        StyleUtils.applyTypeface(monthly_weekday_number_numberEdit);
        monthly_weekday_number_numberEdit.setTextColor(Color.BLACK);
        monthly_weekday_number_numberEdit.setText("1");
        monthly_weekday_number_numberEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthly_weekday_rb.performClick();
            }
        });
        monthly_weekday_number_numberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v != null && v.equals(monthly_weekday_number_numberEdit) && hasFocus) {
                    monthly_weekday_rb.performClick();
                }
            }
        });


        // Adapter shared by the monthly and yearly ordinal spinners.
        final ArrayList<String> spnDaysNumbersList = new ArrayList<>();
        for (int i = 0; i < ordinalNames.length; i++) {
            spnDaysNumbersList.add(ordinalNames[i]);
        }
        final StringListAdapter daysNumbersAdapter = new StringListAdapter(activity, spnDaysNumbersList);

        final Spinner monthly_weekday_days_spinner = (Spinner) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinner);
        monthly_weekday_days_spinner.setAdapter(daysNumbersAdapter);
        monthly_weekday_days_spinner.setSelection(0);
        // Picking an ordinal selects the weekday option, except for the first call, which
        // skipWeekdaySelect swallows.
        monthly_weekday_days_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (skipWeekdaySelect) {
                    skipWeekdaySelect = false;
                } else {
                    monthly_weekday_rb.performClick();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });



        // Adapter shared by the monthly and yearly weekday-name spinners.
        final ArrayList<String> spnDaysNamesList = new ArrayList<>();
        for (int i = 0; i < weekdayNames.length; i++) {
            spnDaysNamesList.add(weekdayNames[i]);
        }
        final StringListAdapter daysNamesAdapter = new StringListAdapter(activity, spnDaysNamesList);

        final Spinner monthly_weekday_names_spinner = (Spinner) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinner);
        monthly_weekday_names_spinner.setAdapter(daysNamesAdapter);
        monthly_weekday_names_spinner.setSelection(0);
        monthly_weekday_names_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (skipDaySelect) {
                    skipDaySelect = false;
                } else {
                    monthly_weekday_rb.performClick();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Tapping the arrow image opens the spinner it sits next to.
        View monthly_weeday_days_spinner_img_view = mainLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinnerImg);
        monthly_weeday_days_spinner_img_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthly_weekday_days_spinner.performClick();
            }
        });
        View monthly_weeday_names_spinner_img_view = mainLayout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinnerImg);
        monthly_weeday_names_spinner_img_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthly_weekday_names_spinner.performClick();
            }
        });


        // The monthly pane defaults to the "day D" option.
        monthly_day_rb.setChecked(true);
        monthly_weekday_rb.setChecked(false);

        // Yearly pane: day D of a named month, or the n-th weekday of a named month. It uses the
        // same exclusive-radio and auto-select scheme as the monthly pane.
        FlowLayout flowLayout1 = (FlowLayout) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayFlowLayout);
        flowLayout1.setVerticalOffset(vo);

        RadioButton yearly_day_rb = (RadioButton) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn);
        StyleUtils.applyTextStyle(yearly_day_rb, activity);
        StyleUtils.applyTypeface(yearly_day_rb);
        yearly_day_rb.setTextColor(Color.BLACK);

        LinearLayout m_number_Layout = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberEditLayout);
        m_number_Layout.setBackgroundResource(android.R.drawable.editbox_background_normal);
        m_number_Layout.setLayoutParams(new LinearLayout.LayoutParams(nebw, ViewGroup.LayoutParams.WRAP_CONTENT));

        final EditText yearlyDayNumberEdit = (EditText) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberEdit);
        StyleUtils.applyTextStyle(yearlyDayNumberEdit, activity);
        StyleUtils.applyTypeface(yearlyDayNumberEdit);
        yearlyDayNumberEdit.setTextColor(Color.BLACK);
        yearlyDayNumberEdit.setText("1");
        yearlyDayNumberEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yearly_day_rb.performClick();
            }
        });
        yearlyDayNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v != null && v.equals(yearlyDayNumberEdit) && hasFocus) {
                    yearly_day_rb.performClick();
                }
            }
        });


        TextView yearly_number_caption_start = (TextView) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberStartCaption);
        StyleUtils.applyTextStyle(yearly_number_caption_start, activity);
        StyleUtils.applyTypeface(yearly_number_caption_start);
        yearly_number_caption_start.setTextColor(Color.BLACK);

        TextView yearly_caption_middle = (TextView) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberMiddleCaption);
        StyleUtils.applyTextStyle(yearly_caption_middle, activity);
        StyleUtils.applyTypeface(yearly_caption_middle);
        yearly_caption_middle.setTextColor(Color.BLACK);


        final ArrayList<String> spnYearlyMonthList = new ArrayList<>();
        for (int i = 0; i < monthNames.length; i++) {
            spnYearlyMonthList.add(monthNames[i]);
        }
        // One month adapter serves both yearly month spinners.
        final StringListAdapter yearlyMonthAdapter = new StringListAdapter(activity, spnYearlyMonthList);

        final Spinner yearlyMonthNameSpinner = (Spinner) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinner);
        yearlyMonthNameSpinner.setAdapter(yearlyMonthAdapter);
        yearlyMonthNameSpinner.setSelection(0);
        yearlyMonthNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (skipMonthSelect) {
                    skipMonthSelect = false;
                } else {
                    yearly_day_rb.performClick();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        View yearlyMonthSpinnerImg = mainLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinnerImg);
        yearlyMonthSpinnerImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yearlyMonthNameSpinner.performClick();
            }
        });


        RadioButton yearly_weekday_rb = (RadioButton) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberRBtn);
        StyleUtils.applyTextStyle(yearly_weekday_rb, activity);
        StyleUtils.applyTypeface(yearly_weekday_rb);
        yearly_weekday_rb.setTextColor(Color.BLACK);


        final Spinner yearlyWeekdayMonthSpinner = (Spinner) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinner);
        yearlyWeekdayMonthSpinner.setAdapter(yearlyMonthAdapter);
        yearlyWeekdayMonthSpinner.setSelection(0);
        yearlyWeekdayMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (skipYearMonthSelect) {
                    skipYearMonthSelect = false;
                } else {
                    yearly_weekday_rb.performClick();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        View yearlyWeekdaySpinnerImg = mainLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinnerImg);
        yearlyWeekdaySpinnerImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yearlyWeekdayMonthSpinner.performClick();
            }
        });


        final Spinner yearlyWeekdayIndexSpinner = (Spinner) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinner);
        yearlyWeekdayIndexSpinner.setAdapter(daysNumbersAdapter);
        yearlyWeekdayIndexSpinner.setSelection(0);
        yearlyWeekdayIndexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (skipIndexSelect) {
                    skipIndexSelect = false;
                } else {
                    yearly_weekday_rb.performClick();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final Spinner yearlyWeekdayNameSpinner = (Spinner) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNameSpinner);
        yearlyWeekdayNameSpinner.setAdapter(daysNamesAdapter);
        yearlyWeekdayNameSpinner.setSelection(0);
        yearlyWeekdayNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (skipYearWeekdaySelect) {
                    skipYearWeekdaySelect = false;
                } else {
                    yearly_weekday_rb.performClick();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        View yearlyWeekdayDaysNumberSpinnerImg = mainLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinnerImg);
        yearlyWeekdayDaysNumberSpinnerImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yearlyWeekdayIndexSpinner.performClick();
            }
        });

        View yearlyWeekdayDaysNameSpinnerImg = mainLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNameSpinnerImg);
        yearlyWeekdayDaysNameSpinnerImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yearlyWeekdayNameSpinner.performClick();
            }
        });


        TextView yearly_weekday_caption_start = (TextView) mainLayout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberStartCaption);
        StyleUtils.applyTextStyle(yearly_weekday_caption_start, activity);
        StyleUtils.applyTypeface(yearly_weekday_caption_start);
        yearly_weekday_caption_start.setTextColor(Color.BLACK);



        // Keeps the two yearly radio buttons exclusive: the clicked one is checked and the other
        // is cleared.
        final View.OnClickListener yearly_radio_buttons_onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) return;
                boolean weekday_rb_checked = v.equals(yearly_weekday_rb);

                yearly_weekday_rb.setChecked(weekday_rb_checked);
                yearly_day_rb.setChecked(!weekday_rb_checked);
            }
        };

        yearly_weekday_rb.setChecked(false);
        yearly_day_rb.setChecked(true);
        yearly_weekday_rb.setOnClickListener(yearly_radio_buttons_onClickListener);
        yearly_day_rb.setOnClickListener(yearly_radio_buttons_onClickListener);






        // The calendar picker only records the tapped day into selectedDayMillis, at local
        // midnight. The time comes from timeEdit when OK computes the timestamp.
        final CalendarPicker calendarPicker = new CalendarPicker();
        LinearLayout calendarLayout = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogCalendarLayout);
        calendarPicker.attach(activity, calendarLayout, new CalendarPicker.DateSelectListener() {
            @Override
            public void onDateSelected(int year, int month, int day) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long timeMillis = calendar.getTimeInMillis();
                ReminderDialog.selectedDayMillis = timeMillis;
            }
        });


        rlLayout = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogTimeEditLayout);
        rlLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        StyleUtils.applyTextStyle(timeEdit, activity);
        StyleUtils.applyTypeface(timeEdit);





        // Quick picks: choosing position p > 0 applies offsetPoints[p - 1] to now, reports the
        // moment with action 0 and closes the dialog without going through OK. Example: "Через 30
        // минут" at 10:15:42 gives 10:45:00. "Завтра" adds one day and, because its amount is
        // negative, sets the time to the configured start, such as 08:00 tomorrow.
        Spinner remindSpinner = (Spinner) mainLayout.findViewById(R.id.markSetReminderDialogRemindSpinner);
        remindSpinner.setAdapter(remindAdapter);
        remindSpinner.setSelection(0);
        remindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean select = position > 0;
                if (select) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // Positions past the table give no offset, so the result is now with the
                    // seconds cleared.
                    Point op = (position <= offsetPoints.length) ? offsetPoints[position - 1] : null;
                    boolean fix_time = false;
                    if (op != null) {
                        fix_time = (op.y < 0);
                        calendar.add(op.x, Math.abs(op.y));
                    }
                    if (fix_time) {
                        calendar.set(Calendar.HOUR_OF_DAY, reminderStartHour());
                        calendar.set(Calendar.MINUTE, reminderStartMinute());
                    }
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    // Cast to int seconds, matching the callback and computeTimestamp.
                    int t = (int) (calendar.getTimeInMillis() / 1000);
                    if (callback != null) {
                        callback.onResult(0, t, null);
                    }
                    BaseActivity.hideKeyboard(activity, timeEdit);
                    BaseActivity.dismissDialog(dialog);
                    dialog = null;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        LinearLayout remindDefaultValuesLayout = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogRemindDefaultValuesLayout);
        remindDefaultValuesLayout.setVisibility(remindDefaultsVisible ? View.VISIBLE : View.GONE);

        // Validates the visible tab. For the periodic tab it gathers the selected pane's fields
        // into key/value pairs, checks the time and date range, builds the rule and reports it
        // with timestamp -1. For the one-time tab it reports the computed unix seconds with null
        // text. A failed check shows a toast and returns, leaving the dialog open.
        ImageButton btn = (ImageButton) mainLayout.findViewById(R.id.markSetReminderDialogBtnOk);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                HashMap<String, String> hash_map = new HashMap<>();

                boolean isOneTime = true;
                int periodicType = -1;
                // The periodic path is taken only when tabs are shown and the periodic pane is
                // visible. Otherwise the result is one-time, even if hidden periodic widgets hold
                // values.
                if (tabsVisible && periodicLayout.getVisibility() == View.VISIBLE) {

                    isOneTime = false;
                    periodicType = periodicSpinner.getSelectedItemPosition();
                    switch (periodicType) {
                        case 0: {
                            // Working day is used when the N radio is not checked. Otherwise N
                            // must be a positive integer: "3" stores day=3, while "0" or "abc"
                            // stops with a toast.
                            boolean workday = !radioDayNumber.isChecked();
                            if (workday) {
                                hash_map.put("day", "workday");
                            } else {
                                // The -1 default makes an empty or non-numeric field fail the
                                // positive check below.
                                int iDaysNumber = readIntOrDefault(numberDaysEdit, -1);
                                if (iDaysNumber <= 0) {
                                    Toast toast = Toast.makeText(activity, "Значение дня повтора должно быть целым положительным числом", Toast.LENGTH_LONG);
                                    toast.show();
                                    return;
                                }
                                hash_map.put("day", String.valueOf(iDaysNumber));
                            }
                        }
                        break;

                        case 1: {
                            int iWeekNumber = readIntOrDefault(numberWeeksEdit, -1);
                            if (iWeekNumber <= 0) {
                                Toast toast = Toast.makeText(activity, "Значение недели повтора должно быть целым положительным числом", Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            }
                            hash_map.put("week_index", String.valueOf(iWeekNumber));

                            // Weekday codes are joined with ";" in Monday-to-Sunday order, so
                            // Monday and Friday give "m;f;". Prefill reads back the same codes.
                            int n = 0;
                            StringBuilder sb = new StringBuilder();
                            if (monday_cb.isChecked()) {
                                sb.append("m;"); n++;
                            }
                            if (tuesday_cb.isChecked()) {
                                sb.append("tu;"); n++;
                            }
                            if (wedensday_cb.isChecked()) {
                                sb.append("w;"); n++;
                            }
                            if (thursday_cb.isChecked()) {
                                sb.append("th;"); n++;
                            }
                            if (friday_cb.isChecked()) {
                                sb.append("f;"); n++;
                            }
                            if (saturday_cb.isChecked()) {
                                sb.append("sa;"); n++;
                            }
                            if (sunday_cb.isChecked()) {
                                sb.append("su;"); n++;
                            }
                            // No ticked day stops with a toast, and all seven ticked collapse to
                            // the single code "all;".
                            if (n == 0) {
                                Toast toast = Toast.makeText(activity, "Выберите хотя бы один день недели", Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            } else if (n == 7) {
                                sb.setLength(0);
                                sb.append("all;");
                            }
                            hash_map.put("days", sb.toString());
                        }
                        break;

                        case 2: {
                            // Day-of-month mode stores D as month_day_index and the interval M as
                            // month_index. Weekday mode stores M, the ordinal position and a
                            // weekday code.
                            boolean monthDay = monthly_day_rb.isChecked();
                            if (monthDay) {
                                int index = readIntOrDefault(monthly_number_numberEdit, -1);
                                // D must lie in 1..31 whatever the month, and M must be above 0.
                                if (index <= 0 || index > 31) {
                                    Toast toast = Toast.makeText(activity, "День месяца может быть от 1 до 31", Toast.LENGTH_LONG);
                                    toast.show();
                                    return;
                                }
                                int month = readIntOrDefault(monthly_month_numberEdit, -1);
                                if (month <= 0) {
                                    Toast toast = Toast.makeText(activity, "Месяц может быть только целым положительным числом", Toast.LENGTH_LONG);
                                    toast.show();
                                    return;
                                }
                                hash_map.put("month_day_index", String.valueOf(index));
                                hash_map.put("month_index", String.valueOf(month));
                            } else {
                                int month = readIntOrDefault(monthly_weekday_number_numberEdit, -1);
                                if (month <= 0) {
                                    Toast toast = Toast.makeText(activity, "Месяц может быть только целым положительным числом", Toast.LENGTH_LONG);
                                    toast.show();
                                    return;
                                }
                                hash_map.put("month_index", String.valueOf(month));
                                // The ordinal position is stored as is: 0 means the first entry
                                // and 4 the last.
                                hash_map.put("weekday_index", String.valueOf(monthly_weekday_days_spinner.getSelectedItemPosition()));
                                String sWday = "";
                                // Maps weekdayNames positions to the stored codes.
                                switch (monthly_weekday_names_spinner.getSelectedItemPosition()) {
                                    case 0: sWday = "everyday"; break;

                                    case 1: sWday = "workday"; break;

                                    case 2: sWday = "weekend"; break;

                                    case 3: sWday = "m"; break;
                                    case 4: sWday = "tu"; break;
                                    case 5: sWday = "w"; break;
                                    case 6: sWday = "th"; break;
                                    case 7: sWday = "f"; break;
                                    case 8: sWday = "sa"; break;
                                    case 9: sWday = "su"; break;
                                }
                                hash_map.put("weekday", sWday);
                            }
                        }
                        break;

                        case 3: {
                            boolean yearly_day = yearly_day_rb.isChecked();

                            if (yearly_day) {
                                int iDayNumber = readIntOrDefault(yearlyDayNumberEdit, -1);
                                if (iDayNumber <= 0) {
                                    Toast toast = Toast.makeText(activity, "Дата должна быть положительным числом", Toast.LENGTH_LONG);
                                    toast.show();
                                    return;
                                }
                                int month = yearlyMonthNameSpinner.getSelectedItemPosition();
                                // Month is the 0-based spinner position. February (1) allows up to
                                // 29 days, April, June, September and November up to 30, and the
                                // other months up to 31. For example, day 30 in February is
                                // rejected with a message showing 29.
                                int ndiv = (month == 1) ? 29 : ((month == 3 || month == 5 || month == 8 || month == 10) ? 30 : 31);
                                if (iDayNumber > ndiv) {
                                    String s = String.format("В выбранном месяце не бывает больше %d дней", ndiv);
                                    Toast toast = Toast.makeText(activity, s, Toast.LENGTH_LONG);
                                    toast.show();
                                    return;
                                }
                                hash_map.put("month_day", String.valueOf(iDayNumber));
                                hash_map.put("month_index", String.valueOf(month));
                            } else {
                                // Weekday mode stores the 0-based month, the ordinal position 0..4
                                // and the weekday code; no day-count check applies.
                                int month = yearlyWeekdayMonthSpinner.getSelectedItemPosition();
                                hash_map.put("month_index", String.valueOf(month));
                                int number = yearlyWeekdayIndexSpinner.getSelectedItemPosition();
                                hash_map.put("weekday_index", String.valueOf(number));
                                int day = yearlyWeekdayNameSpinner.getSelectedItemPosition();
                                String sDay = "";
                                switch (day) {
                                    case 0: sDay = "everyday"; break;
                                    case 1: sDay = "workday"; break;
                                    case 2: sDay = "weekend"; break;
                                    case 3: sDay = "m"; break;
                                    case 4: sDay = "tu"; break;
                                    case 5: sDay = "w"; break;
                                    case 6: sDay = "th"; break;
                                    case 7: sDay = "f"; break;
                                    case 8: sDay = "sa"; break;
                                    case 9: sDay = "su"; break;
                                }
                                hash_map.put("weekday", sDay);
                            }

                        }
                        break;

                    }
                }

                // t stays -1 for periodic results, and resultText stays null for one-time results.
                int t = -1;
                String resultText = null;
                if (isOneTime) {
                    // The one-time moment must be strictly after now. Example: at 10:15:42 a field
                    // reading 10:15 today gives 10:15:00, which is already past and is rejected.
                    t = computeTimestamp(calendarPicker, timeEdit);
                    int nowSeconds = (int)(System.currentTimeMillis() / 1000L);
                    if (nowSeconds >= t) {
                        Toast toast = Toast.makeText(activity, "Напоминание можно ставить только на будущее", Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                } else {

                    // The periodic time is read only when tabs are shown. Empty text parses to
                    // (-1, -1) and is rejected below.
                    String ts = "";
                    if (tabsVisible) {
                        try {
                            ts = periodicTimeEdit.getText().toString();
                        } catch (Exception e) {
                        }
                    }
                    Point pp = parseTimePoint(ts);
                    // parseTimePoint sets both parts to -1 on failure, so either check alone
                    // catches bad text.
                    if (pp.x < 0) {
                        Toast toast = Toast.makeText(activity, "Ошибка в формате времени периодического напоминания", Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    if (pp.y < 0) {
                        Toast toast = Toast.makeText(activity, "Ошибка в формате времени периодического напоминания", Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    // Time of day in millis: 09:30 gives (9 * 60 + 30) * 60 * 1000 = 34,200,000.
                    // It is added to the midnight dates to get the exact start and end moments.
                    long lts = (pp.x * 60 + pp.y) * 60 * 1000L;

                    long lts_date_time_begin = beginDate + lts;
                    // The start moment must be in the future. With the default start of today, a
                    // time that has already passed today is rejected.
                    if (lts_date_time_begin <= System.currentTimeMillis()) {
                        Toast toast = Toast.makeText(activity, "Момент начала периодических напоминаний должен быть в будущем", Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    // The end is used only when a date was picked and the checkbox is ticked. It
                    // must not come before the start and must lie in the future.
                    long lts_date_time_end = 0;
                    if (endDate > 0 && csCheck.isChecked()) {
                        lts_date_time_end = endDate + lts;
                    }
                    if (lts_date_time_end > 0) {
                        if (lts_date_time_end < lts_date_time_begin) {
                            Toast toast = Toast.makeText(activity, "Момент окончания периодических напоминаний не может быть раньше момента их начала", Toast.LENGTH_LONG);
                            toast.show();
                            return;
                        }
                        if (lts_date_time_end <= System.currentTimeMillis()) {
                            Toast toast = Toast.makeText(activity, "Момент окончания периодических напоминаний должен быть в будущем либо отсутствовать", Toast.LENGTH_LONG);
                            toast.show();
                            return;
                        }
                    }

                    // The range and time go into the same map as the pane values, so the rule
                    // carries them and prefill can restore them.
                    hash_map.put("date_begin", String.valueOf(beginDate));
                    if (endDate > 0 && csCheck.isChecked()) {
                        hash_map.put("date_end", String.valueOf(endDate));
                    }
                    hash_map.put("hours_start", String.valueOf(pp.x));
                    hash_map.put("minutes_start", String.valueOf(pp.y));


                    // buildRule turns the type and map into the rule text; null means the
                    // combination was refused.
                    String new_text = StringValidator.buildRule(periodicType, hash_map);
                    if (new_text == null) {
                        Toast toast = Toast.makeText(activity, "Ошибка во входных данных", Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    // With an end set, the first occurrence computed from beginDate must not fall
                    // after the end moment, so a range that would never fire is refused.
                    if (lts_date_time_end > 0) {
                        long nxtms = StringValidator.nextOccurrence(new_text, beginDate);
                        if (nxtms > lts_date_time_end) {
                            Toast toast = Toast.makeText(activity, "Момент завершения периодических напоминаний не может быть раньше первого напоминания", Toast.LENGTH_LONG);
                            toast.show();
                            return;
                        }
                    }
                    resultText = new_text;
                }

                // Report and close. Both keyboards are hidden since either time field may have had
                // focus.
                if (callback != null) {
                    callback.onResult(0, t, resultText);
                }
                BaseActivity.hideKeyboard(activity, timeEdit);
                BaseActivity.hideKeyboard(activity, periodicTimeEdit);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });

        // Delete reports action 1 with no timestamp or text.
        btn = (ImageButton) mainLayout.findViewById(R.id.markSetReminderDialogBtnDelete);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onResult(1, 0, null);
                }
                BaseActivity.hideKeyboard(activity, timeEdit);
                BaseActivity.hideKeyboard(activity, periodicTimeEdit);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });

        // The cancel button and the caption close button share one handler that reports action 2.
        btn = (ImageButton) mainLayout.findViewById(R.id.markSetReminderDialogBtnCancel);
        final ImageButton ib1 = btn;
        View.OnClickListener onClickListener1 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onResult(2, 0, null);
                }
                BaseActivity.hideKeyboard(activity, timeEdit);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        };
        ib1.setOnClickListener(onClickListener1);
        btn = (ImageButton) mainLayout.findViewById(R.id.markSetReminderDialogCaptionBtnClose);
        btn.setOnClickListener(onClickListener1);

        // The default time is written before the watcher is attached, so the watcher does not
        // check this initial text.
        fillDefaultTime(calendarPicker, timeEdit, ts);
        // Keeps timeEdit in "H:MM" or "HH:MM" shape while typing. After each edit the new text is
        // checked, and if it breaks the rules the text and selection from before the edit are put
        // back.
        timeEdit.addTextChangedListener(new TextWatcher() {
            // Set while this watcher restores text, so its own setText call is not processed
            // again.
            private boolean mIgnore = false;
            private String mLastValidText = "";
            private String mCurrentText = "";
            private int mSelStart = -1;
            private int mSelEnd = mSelStart;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Remembers the text and the replaced range before each edit. For a deletion not
                // at position 0, the saved start moves one past start, so deleting one character
                // at 3 saves the selection 4..4.
                if (mIgnore) return;
                mLastValidText = s.toString();
                mSelStart = start;
                mSelEnd = mSelStart + count;
                if (after == 0 && start != 0) {
                    mSelStart = start + 1;
                }
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mCurrentText = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (mIgnore) {
                    mIgnore = false;
                    return;
                }
                int len = mCurrentText.length();
                int index = mCurrentText.indexOf(":");
                // Rejects text longer than 5 characters, text without a colon, a colon first or
                // after the second character, or more than two characters after the colon.
                // Example: "123:4" (colon at 3) and "12:345" (length 6) are rejected, while "9:5"
                // passes this step.
                boolean incorrect = (len > 5)
                        || ((index <= 0))
                        || (index > 2)
                        || ((len - index) > 3)
                ;
                String s1 = "";
                String s2 = "";
                if (!incorrect) {
                    s1 = mCurrentText.substring(0, index);
                    s2 = mCurrentText.substring(index + 1, len);
                    // The hour part must parse to 0..24 and the minute part to 0..59. Empty parts
                    // pass, so "12:" is kept while the user is still typing.
                    if (s1.length() != 0) {
                        int i1 = StringUtils.parseInt(s1, -1);
                        if ((i1 < 0) || (i1 > 24)) {
                            incorrect = true;
                        }
                    }
                }
                if (!incorrect && s2.length() != 0) {
                        int i2 = StringUtils.parseInt(s2, -1);
                        if ((i2 < 0) || (i2 > 59)) {
                            incorrect = true;
                        }
                }
                if (incorrect) {
                    // restore the last valid text and its selection
                    mIgnore = true;
                    // setText fires this watcher again. mIgnore makes that nested afterTextChanged
                    // return at once and clear the flag.
                    timeEdit.setText(mLastValidText);
                    int len1 = -1;
                    if (mLastValidText != null) {
                        len1 = mLastValidText.length();
                    }
                    int start = -1;
                    int end = -1;
                    // The selection is restored only when both saved ends fit inside the restored
                    // text.
                    if (mSelStart >= 0 && mSelStart <= len1) {
                        start = mSelStart;
                    }
                    if (mSelEnd >= 0 && mSelEnd <= len1) {
                        end = mSelEnd;
                    }
                    if (start >= 0 && end >= 0) {
                        timeEdit.setSelection(start, end);
                    }
                    mIgnore = false;
                }
            }
        });

        // The periodic tab is prefilled only when tabs are shown. Otherwise hash_map stays null,
        // which also bears on whether delete is offered.
        HashMap<String, String> hash_map = null;
        if (tabsVisible) {

            // Calendar weekdays run from Sunday = 1 to Saturday = 7. Adding 1 moves
            // Monday..Saturday to weekdayNames indices 3..8, and adding 8 moves Sunday to 9.
            // Example: Wednesday (4) becomes 5.
            final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            int weekdayIndex = dayOfWeek;
            switch (dayOfWeek) {
                case Calendar.MONDAY: weekdayIndex += 1; break;
                case Calendar.TUESDAY: weekdayIndex += 1; break;
                case Calendar.WEDNESDAY: weekdayIndex += 1; break;
                case Calendar.THURSDAY: weekdayIndex += 1; break;
                case Calendar.FRIDAY: weekdayIndex += 1; break;
                case Calendar.SATURDAY: weekdayIndex += 1; break;
                case Calendar.SUNDAY: weekdayIndex += 8; break;
            }
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            int monthIndex = calendar.get(Calendar.MONTH);

            // Yearly defaults follow today: day number and month, and the weekday option also uses
            // today's weekday and month.
            yearly_day_rb.setChecked(true);
            yearly_weekday_rb.setChecked(false);
            yearlyDayNumberEdit.setText(String.valueOf(dayOfMonth));
            yearlyMonthNameSpinner.setSelection(monthIndex);
            // The ordinal tells which of the month's days on this weekday today is: days 1-7
            // select "1", days 29-31 the last entry.
            yearlyWeekdayIndexSpinner.setSelection((dayOfMonth - 1) / 7);
            yearlyWeekdayNameSpinner.setSelection(weekdayIndex);
            yearlyWeekdayMonthSpinner.setSelection(monthIndex);

            int startHour = reminderStartHour();
            int startMinute = reminderStartMinute();
            // The periodic time starts at the configured reminder start, for example "08:00".
            periodicTimeEdit.setText(String.format("%02d:%02d", startHour, startMinute));

            // The range starts today with no end. The end text also shows today so the disabled
            // field is not blank.
            beginDate = todayMillis;
            endDate = 0;
            Format formatter = new SimpleDateFormat("EEE dd.MM.yyyy");
            String date_begin_str = formatter.format(todayMillis);
            dateStart.setText(date_begin_str);
            dateEnd.setText(date_begin_str);

            // parseRule splits the stored rule back into keys, and "type" chooses which pane to
            // restore. Each case restores its widgets only when the values pass checks like those
            // OK applies; otherwise the defaults above stay.
            hash_map = StringValidator.parseRule(text);
            if (hash_map != null && hash_map.size() > 0) {
                int number = 0;
                String s = null;
                // The type read from the rule must pass isValidType before its case is used.
                s = hash_map.get("type");
                int type = StringUtils.parseInt(s, -1);
                if (StringValidator.isValidType(type)) {
                    switch (type) {
                        case 0: {
                            s = hash_map.get("day");
                            if (s != null) {
                                // Daily: "workday" picks the working-day option, and a positive
                                // number picks the every-N option with that number.
                                if (s.equals("workday")) {
                                    periodicSpinner.setSelection(0);
                                    radioWorkDay.setChecked(true);
                                    radioDayNumber.setChecked(false);
                                } else {
                                    number = StringUtils.parseInt(s, -1);
                                    if (number > 0) {
                                        periodicSpinner.setSelection(0);
                                        radioWorkDay.setChecked(false);
                                        radioDayNumber.setChecked(true);
                                        numberDaysEdit.setText(s);
                                    }
                                }
                            }
                        }
                        break;

                        case 1: {
                            String s_week_index = hash_map.get("week_index");
                            if (s_week_index != null) {
                                int week_index = StringUtils.parseInt(s_week_index, -1);
                                if (week_index > 0) {
                                    String days_map = hash_map.get("days");
                                    if (days_map != null) {
                                        boolean mo, tu, we, th, fr, sa, su;
                                        mo = tu = we = th = fr = sa = su = false;
                                        number = 0;
                                        // Weekly: "all;" ticks every day. Otherwise each code is
                                        // looked up in the ";"-split list.
                                        if (days_map.equals("all;")) {
                                            mo = tu = we = th = fr = sa = su = true;
                                            number = 7;
                                        } else {
                                            String[] parts = days_map.split(";");
                                            if (parts != null && parts.length > 0) {
                                                List<String> dlist = new ArrayList<>(Arrays.asList(parts));
                                                mo = dlist.contains("m");
                                                tu = dlist.contains("tu");
                                                we = dlist.contains("w");
                                                th = dlist.contains("th");
                                                fr = dlist.contains("f");
                                                sa = dlist.contains("sa");
                                                su = dlist.contains("su");
                                                number = 0;
                                                if (mo) {
                                                    number++;
                                                }
                                                if (tu) {
                                                    number++;
                                                }
                                                if (we) {
                                                    number++;
                                                }
                                                if (th) {
                                                    number++;
                                                }
                                                if (fr) {
                                                    number++;
                                                }
                                                if (sa) {
                                                    number++;
                                                }
                                                if (su) {
                                                    number++;
                                                }
                                            }
                                        }
                                        // The weekly pane is restored only if at least one known
                                        // day code matched.
                                        if (number > 0) {
                                            periodicSpinner.setSelection(1);
                                            numberWeeksEdit.setText(s_week_index);
                                            monday_cb.setChecked(mo);
                                            tuesday_cb.setChecked(tu);
                                            wedensday_cb.setChecked(we);
                                            thursday_cb.setChecked(th);
                                            friday_cb.setChecked(fr);
                                            saturday_cb.setChecked(sa);
                                            sunday_cb.setChecked(su);
                                        }
                                    }
                                }
                            }
                        }
                        break;

                        case 2: {
                            int month_index = StringUtils.parseInt(hash_map.get("month_index"), -1);
                            // Monthly: the interval must be positive. A month_day_index in 1..31
                            // picks day mode; otherwise an ordinal in 0..4 and a known weekday
                            // code pick weekday mode.
                            if (month_index > 0) {
                                int month_day_index = StringUtils.parseInt(hash_map.get("month_day_index"), -1);
                                if (month_day_index > 0 && month_day_index <= 31) {
                                    periodicSpinner.setSelection(2);
                                    monthly_day_rb.setChecked(true);
                                    monthly_weekday_rb.setChecked(false);
                                    monthly_number_numberEdit.setText(String.valueOf(month_day_index));
                                    monthly_month_numberEdit.setText(String.valueOf(month_index));
                                } else {
                                    int weekday_index = StringUtils.parseInt(hash_map.get("weekday_index"), -1);
                                    if ((weekday_index >= 0) && (weekday_index <= 4)) {
                                        int weekday = StringValidator.parseWeekday(hash_map.get("weekday"));
                                        if (weekday >= 0) {
                                            periodicSpinner.setSelection(2);
                                            monthly_day_rb.setChecked(false);
                                            monthly_weekday_rb.setChecked(true);
                                            monthly_weekday_number_numberEdit.setText(String.valueOf(month_index));
                                            monthly_weekday_days_spinner.setSelection(weekday_index);
                                            monthly_weekday_names_spinner.setSelection(weekday);
                                        }
                                    }
                                }
                            }
                        }
                        break;

                        case 3: {
                            int month_index = StringUtils.parseInt(hash_map.get("month_index"), -1);
                            // Yearly: month_index must be a 0-based month. A day in 1..31 picks
                            // day mode, and otherwise the ordinal and weekday decide.
                            if ((month_index >= 0) && (month_index <= 11)) {
                                int day_month_index = StringUtils.parseInt(hash_map.get("month_day"), -1);
                                if ((day_month_index >= 1) && (day_month_index <= 31)) {
                                    // The day is also checked against StringValidator.daysInMonth
                                    // for that month before day mode is restored.
                                    if (day_month_index <= StringValidator.daysInMonth[month_index]) {
                                        periodicSpinner.setSelection(3);
                                        yearly_day_rb.setChecked(true);
                                        yearly_weekday_rb.setChecked(false);
                                        yearlyDayNumberEdit.setText(String.valueOf(day_month_index));
                                        yearlyMonthNameSpinner.setSelection(month_index);
                                    }
                                } else {
                                    int weekday_index = StringUtils.parseInt(hash_map.get("weekday_index"), -1);
                                    if ((weekday_index >= 0) && (weekday_index <= 4)) {
                                        int weekday = StringValidator.parseWeekday(hash_map.get("weekday"));
                                        if (weekday >= 0) {
                                            periodicSpinner.setSelection(3);
                                            yearly_day_rb.setChecked(false);
                                            yearly_weekday_rb.setChecked(true);
                                            yearlyWeekdayIndexSpinner.setSelection(weekday_index);
                                            yearlyWeekdayNameSpinner.setSelection(weekday);
                                            yearlyWeekdayMonthSpinner.setSelection(month_index);
                                        }
                                    }
                                }
                            }
                        }
                        break;

                    }
                }

                // The start time and dates are restored even if no pane matched. A start hour or
                // minute out of range falls back to the configured start.
                int hours_start = StringUtils.parseInt(hash_map.get("hours_start"), -1);
                if (hours_start < 0 || hours_start >= 24) {
                    hours_start = reminderStartHour();
                }
                int minutes_start = StringUtils.parseInt(hash_map.get("minutes_start"), -1);
                if (minutes_start < 0 || minutes_start >= 60) {
                    minutes_start = reminderStartMinute();
                }

                periodicTimeEdit.setText(String.format("%02d:%02d", hours_start, minutes_start));

                // Dates are stored as epoch millis. A value of 0 or an unparsable one keeps today
                // as the start.
                long ldate_begin = StringUtils.parseLong(hash_map.get("date_begin"), 0L);
                if (ldate_begin > 0) {
                    beginDate = ldate_begin;
                    dateStart.setText(formatter.format(beginDate));
                }

                // A missing or zero end leaves endDate at 0 and the end field showing today.
                long ldate_end = StringUtils.parseLong(hash_map.get("date_end"), 0L);
                boolean ldate_end_valid = (ldate_end > 0);
                if (ldate_end_valid) {
                    endDate = ldate_end;
                    dateEnd.setText(formatter.format(endDate));
                }
                // The checkbox follows whether an end date was stored.
                csCheck.setChecked(ldate_end_valid);
            }
        }

        // Delete is offered only when there is something to delete: a positive ts or a rule that
        // StringValidator accepts.
        boolean deleteButtonVisibility = false;
        if (ts > 0 || StringValidator.isValidRule(hash_map)) {
            deleteButtonVisibility = true;
        }
        btn = (ImageButton) mainLayout.findViewById(R.id.markSetReminderDialogBtnDelete);
        // The spacer layout beside the delete button is shown or hidden together with it.
        btn.setVisibility(deleteButtonVisibility ? View.VISIBLE : View.GONE);

        LinearLayout llDummy = (LinearLayout) mainLayout.findViewById(R.id.markSetReminderDialogBtnDeleteDummyLayout);
        if (llDummy != null) {
            llDummy.setVisibility(deleteButtonVisibility ? View.VISIBLE : View.GONE);
        }

        // With only a periodic rule and no timestamp, the dialog opens on the periodic tab.
        if (deleteButtonVisibility && ts <= 0) {
            oneTimeTabLayout.setBackgroundResource(R.drawable.reminder_tab_inactive_bg);
            periodicTabLayout.setBackgroundResource(R.drawable.reminder_tab_chosen_bg);
            oneTimeLayout.setVisibility(View.GONE);
            periodicLayout.setVisibility(View.VISIBLE);
        }

        // Runs whenever the dialog is dismissed, reporting action 2 and hiding the keyboard. This
        // covers back presses and any other way the dialog closes besides the buttons.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) {
                    callback.onResult(2, 0, null);
                }
                BaseActivity.hideKeyboard(activity, timeEdit);
            }
        });

        // The transparent window lets the nine-patch frame define how the dialog looks.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable((android.graphics.Color.TRANSPARENT)));
        dialog.show();
    }



    /**
     * Shortcut that shows the default caption, the caption image and the quick-pick row. The flag
     * only decides whether the periodic tabs appear.
     */
    public static void showReminderDialogSimple(BaseActivity activity, int ts, String text, boolean visibility_flags, ReminderCallback callback) {
        showReminderDialog(activity, ts, text, callback, true, null, true, visibility_flags);
    }

    // callback to process the result of reminder dialog
    public interface ReminderCallback {
        /**
         * newTimestamp is unix seconds for a one-time OK or a quick pick, -1 for a periodic OK,
         * and 0 for delete or cancel. newText carries the rule only for a periodic OK.
         */
        void onResult(int action, int newTimestamp, String newText);
        // action 0 = ok, 1 = delete, 2 = cancel
    }

}
