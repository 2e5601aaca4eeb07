/*
 * Shows the notification for a fired reminder alarm. For a mark, the marks table supplies the text
 * and the element (series and number) to open. For a user reminder, the text comes from the
 * attachment settings store under "xmsg" plus the object id. In both cases the tap intent is
 * wrapped in NotificationResponseActivity. Every mark alarm ends with Alarmer.schedule, which arms
 * the next one. Alarmer keeps only one alarm at a time, so without that call no later reminder
 * would ring.
 */
package ru.talvovan.app_288000054413;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.animation.BundleUtils;
import app.animation.ReminderController;
import app.data.Database;
import attachments.AttachmentSettings;
import core.AttachmentTypes;
import db.Tables;
import ru.talvovan.app_288000054413.utils.Alarmer;
import text.StringUtils;

/**
 * Receives the reminder alarms (Alarmer.ACTION_REMINDER): a mark's reminder (extra "mark_inc_id",
 * set by Alarmer.schedule) or the reminder about a user (extras "objectCatID", "objectID", set by
 * ReminderController). Shows a notification with the reminder's text that opens the element it is
 * about; after a mark's alarm the next one (a periodic mark's next time among them) is scheduled.
 */
public class ReminderReceiver extends BroadcastReceiver
{
    public static final String CHANNEL = "reminders";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A missing extra reads as -1. The mark id is checked first, so an intent that carries
        // both kinds of extras is handled as a mark's reminder.
        int markId = intent.getIntExtra(Alarmer.EXTRA_MARK_ID, -1);
        int objectId = intent.getIntExtra("objectID", -1);
        String text;
        Intent open;
        if (markId >= 0)
        {
            Cursor c = Database.query(Tables.MarkQuery.select(Tables.Marks.TEXT + ", " + Tables.Marks.ELEMENT_SER + ", "
                    + Tables.Marks.ELEMENT_NUM, markId));
            try
            {
                // The mark no longer exists. No notification is shown, but the next alarm is still
                // set before returning.
                if (!c.moveToFirst())
                {
                    Alarmer.schedule();
                    return;
                }
                text = c.getString(0);
                // Both element columns must be non-negative for the element's marks to be opened.
                // Otherwise the mark opens on the AttentionOnActivity screen.
                if (c.getInt(1) >= 0 && c.getInt(2) >= 0)
                {
                    open = BaseActivity.elementIntent(context, c.getInt(1), c.getInt(2), R.string.action_marks_with_user,
                            R.string.action_element_marks, false);
                    BundleUtils.putStringExtra(open, "start_mark_increment_id", String.valueOf(markId));
                }
                else
                {
                    open = new Intent(context, AttentionOnActivity.class).putExtra("start_mark_increment_id", markId);
                }
                open.putExtra("marks_try_open_reminder", true);
            }
            finally
            {
                c.close();
            }
            // This runs for a found mark after the cursor is closed. Alarmer.schedule only picks
            // reminders later than now, so the one that just fired is not picked again.
            Alarmer.schedule();
        }
        else if (objectId >= 0)
        {
            AttachmentSettings.AttachmentStore store = AttachmentSettings.forType(AttachmentTypes.typeId(3, ReminderController.SUBTYPE));
            text = StringUtils.unescape(store.getString("xmsg" + objectId, ""));
            open = BaseActivity.elementIntent(context, intent.getIntExtra("objectCatID", 2), objectId,
                    R.string.action_reminders_with_user, R.string.action_element_info, false);
        }
        else
        {
            return;
        }
        // Mark ids are used as they are, and user reminders are shifted by 100000, so objectId 42
        // gives 100042. The same number is the PendingIntent request code, so each notification
        // keeps its own tap intent. A repeated alarm for the same id replaces the earlier
        // notification.
        int notificationId = markId >= 0 ? markId : 100000 + objectId;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating a channel that already exists leaves it
        // unchanged, so it is safe to do this on every alarm.
        if (Build.VERSION.SDK_INT >= 26)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Напоминания", NotificationManager.IMPORTANCE_HIGH));
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // the tap goes through NotificationResponseActivity: the screen it opens takes the notification out of the shade
        Intent respond = new Intent(context, NotificationResponseActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("notification_id", notificationId).putExtra("notification_open", open);
        PendingIntent pi = PendingIntent.getActivity(context, notificationId, respond,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A null or empty text, such as a mark without text or a missing store key, falls back to
        // the title word.
        nm.notify(notificationId, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle("Напоминание")
                .setContentText(text == null || text.length() == 0 ? "Напоминание" : text)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build());
    }
}
