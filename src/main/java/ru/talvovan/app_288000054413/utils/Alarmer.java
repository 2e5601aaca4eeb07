/*
 * Finds the earliest future reminder among active marks and sets a single AlarmManager alarm for
 * it. Candidates are one-off reminder times and the next occurrence of each periodic rule. All
 * alarms share one PendingIntent identity, so every call replaces or cancels the previous alarm.
 * ReminderReceiver calls this again after each mark alarm, so the reminders form a chain.
 */
package ru.talvovan.app_288000054413.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import app.animation.AppLog;
import app.animation.StringValidator;
import app.data.Database;
import app.element.ui.AppSettings;
import appbase.ContextInstaller;
import db.Tables;

/**
 * Reminder alarm: sets the marks' nearest reminder in AlarmManager. It fires as an ACTION_REMINDER
 * broadcast to the app, with the mark's local id as extra.
 */
public class Alarmer {

    public static final String ACTION_REMINDER = "ru.talvovan.app_288000054413.action.REMINDER";
    public static final String EXTRA_MARK_ID = "mark_inc_id";

    /**
     * Sets the alarm for the nearest future reminder, one-off or by a periodic rule (or cancels it
     * when there are none).
     */
    public static void schedule() {
        Context context = ContextInstaller.getContext();
        long nowSec = System.currentTimeMillis() / 1000L;
        long alarmSec = 0L;
        int markId = -1;
        // The earliest one-off reminder strictly after now among marks with state 0 or above.
        // Times are in seconds.
        Cursor cursor = Database.query("SELECT " + Tables.Marks.INC_ID + ", " + Tables.Marks.REMINDER
                        + " FROM " + Tables.Marks.TABLE
                        + " WHERE " + Tables.Marks.REMINDER + " > ? AND " + Tables.Marks.STATE + " >= 0"
                        + " ORDER BY " + Tables.Marks.REMINDER + " ASC LIMIT 1",
                String.valueOf(nowSec));
        try {
            if (cursor.moveToFirst()) {
                markId = cursor.getInt(0);
                alarmSec = cursor.getLong(1);
            }
        } finally {
            cursor.close();
        }
        // a periodic mark rings at its rule's next time
        cursor = Database.query("SELECT " + Tables.Marks.INC_ID + ", " + Tables.Marks.PERIOD + " FROM " + Tables.Marks.TABLE
                + " WHERE " + Tables.Marks.PERIOD + " IS NOT NULL AND " + Tables.Marks.STATE + " >= 0");
        try {
            while (cursor.moveToNext()) {
                // nextOccurrence works in milliseconds. It is asked for the first time after the
                // coming second, and the result is converted back to seconds.
                long next = StringValidator.nextOccurrence(cursor.getString(1), (nowSec + 1) * 1000L) / 1000L;
                // A periodic time replaces the current candidate only if it is earlier. For
                // example, a one-off at now+600 loses to a periodic time at now+300.
                if (next > nowSec && (markId < 0 || next < alarmSec)) {
                    markId = cursor.getInt(0);
                    alarmSec = next;
                }
            }
        } finally {
            cursor.close();
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Limited to this app's package, so only the app's own receiver gets the broadcast.
        Intent intent = new Intent(ACTION_REMINDER).setPackage(context.getPackageName());
        if (markId >= 0) {
            intent.putExtra(EXTRA_MARK_ID, markId);
        }
        // The request code 0 and the same action are used on every call, so this is the same
        // PendingIntent each time. FLAG_UPDATE_CURRENT replaces its mark extra, and cancel matches
        // it even without an extra.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (markId < 0) {
            alarmManager.cancel(pendingIntent);
            AppLog.info("ALARMER", "no reminders");
            return;
        }
        // The time passes through AppSettings.afterSilentHours before the alarm is set.
        alarmSec = AppSettings.afterSilentHours(alarmSec);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device. The set method is not
        // exact on newer Android, so the alarm may ring somewhat later.
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmSec * 1000L, pendingIntent);
        AppLog.info("ALARMER", "reminder for mark " + markId + " at " + alarmSec);
    }
}
