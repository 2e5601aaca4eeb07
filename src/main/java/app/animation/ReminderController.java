/*
 * Drives a reminder screen for one object. bindViews wires the views and buttons, setTarget picks
 * the object, load reads the stored entry and setReminder shows it. pickTime changes the time
 * through ReminderDialog. save and delete both end in write, which stores the entry, records
 * history, sets or cancels the alarm and sends the event. The time is kept in milliseconds but
 * stored as seconds text. setTarget must come before load, save or delete, as write does nothing
 * while objectId is -1.
 */
package app.animation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import attachments.AttachmentSettings;
import core.AttachmentTypes;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.utils.Alarmer;
import text.StringUtils;

/**
 * Reminder about one object (a user): the time (epoch seconds) under the object id and the
 * escaped text under "xmsg" + id in the reminder store (attachment subtype 36). Saving also sets
 * the alarm, writes the history and announces event 66 (arg1 = 36).
 */
public class ReminderController
{
    public static final int SUBTYPE = 36;

    private final BaseActivity activity;
    private TextView captionView, timeView;
    private EditText messageEdit;
    private ImageView alarmImg;

    private int objectId = -1;
    /**
     * Sent with the alarm as objectCatID; it stays 2 unless setTarget changes it.
     */
    private int objectClass = 2;
    /** Local time of the reminder, ms; 0 - none */
    private long reminderTime = 0L;
    private String message = "";

    public ReminderController(BaseActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Any view may be null. The pick button opens the reminder dialog, save and delete store the
     * reminder, cancel closes the activity.
     */
    public void bindViews(TextView captionView, TextView timeView, EditText messageEdit, ImageView alarmImg,
                          View pickBtn, View saveBtn, View deleteBtn, View cancelBtn)
    {
        this.captionView = captionView;
        this.timeView = timeView;
        this.messageEdit = messageEdit;
        this.alarmImg = alarmImg;
        if (pickBtn != null)
            pickBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pickTime();
                }
            });
        if (saveBtn != null)
            saveBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Save and delete store the reminder before the screen closes; cancel only
                    // closes, so unsaved changes are dropped.
                    save();
                    activity.finish();
                }
            });
        if (deleteBtn != null)
            deleteBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    delete();
                    activity.finish();
                }
            });
        if (cancelBtn != null)
            cancelBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    activity.finish();
                }
            });
    }

    /**
     * @param objectClass class of the object (2 - user)
     */
    public void setTarget(int objectId, int objectClass)
    {
        this.objectId = objectId;
        this.objectClass = objectClass;
    }

    /**
     * Reads the stored reminder of the target and shows it.
     */
    public void load()
    {
        AttachmentSettings.AttachmentStore store = store();
        // A missing entry reads as "", which toLong turns into 0. The message is passed through
        // StringUtils.unescape.
        long seconds = StringUtils.toLong(store.getString(String.valueOf(objectId), ""), 0L);
        setReminder(AppLog.toLocalTime(seconds), StringUtils.unescape(store.getString("xmsg" + objectId, "")));
    }

    /**
     * @param localTime local time, ms (0 - no reminder)
     */
    public void setReminder(long localTime, String message)
    {
        // Zero or negative means no reminder, and a null message becomes "", so the views below
        // always get a value.
        this.reminderTime = localTime > 0 ? localTime : 0L;
        this.message = message != null ? message : "";
        if (timeView != null)
            timeView.setText(reminderTime > 0 ? StringUtils.formatDateTime(reminderTime) : "Время не задано");
        if (messageEdit != null)
            messageEdit.setText(this.message);
        if (alarmImg != null)
            alarmImg.setVisibility(reminderTime > 0 ? View.VISIBLE : View.GONE);
        if (captionView != null)
            captionView.setText(reminderTime > 0 ? "Напоминание" : "Создать напоминание");
    }

    private void pickTime()
    {
        // The dialog takes whole seconds as an int: 90 500 ms gives 90. Without a reminder it
        // starts at the current time.
        int ts = (int) ((reminderTime > 0 ? reminderTime : System.currentTimeMillis()) / 1000L);
        // The message is taken when the dialog opens, and the callback reuses it.
        final String text = messageEdit != null ? messageEdit.getText().toString() : message;
        ReminderDialog.showReminderDialogSimple(activity, ts, text, false, new ReminderDialog.ReminderCallback()
        {
            // Action 0 with a positive time sets the reminder, turning seconds back into ms (90
            // gives 90 000). Action 1 clears it, and anything else changes nothing.
            @Override
            public void onResult(int action, int newTimestamp, String newText)
            {
                // a user reminder is one-time only: periodic rules (-1) are not taken
                if (action == 0 && newTimestamp > 0)
                    setReminder(newTimestamp * 1000L, text);
                else if (action == 1)
                    setReminder(0L, text);
            }
        });
    }

    private AttachmentSettings.AttachmentStore store()
    {
        // load, save, delete and the history all use this one type id, so their keys match.
        return AttachmentSettings.forType(AttachmentTypes.typeId(3, SUBTYPE));
    }

    /**
     * Stores the reminder shown (a reminder without time is deleted).
     */
    public void save()
    {
        if (messageEdit != null)
            message = messageEdit.getText().toString();
        // A save without a time writes only when a time is already stored, and then through
        // delete. With nothing stored, no alarm or event is touched.
        if (reminderTime <= 0)
        {
            // only a stored reminder is removed (and logged)
            if (store().getString(String.valueOf(objectId), "").length() > 0)
                delete();
            return;
        }
        // A time of 90 500 ms is stored as "90", and Uri.encode turns "a b" into "a%20b".
        write(String.valueOf(reminderTime / 1000L), Uri.encode(message));
    }

    public void delete()
    {
        // Cleared before write so that setAlarm cancels the alarm rather than setting it.
        reminderTime = 0L;
        write("", "");
    }

    private void write(String seconds, String escapedMessage)
    {
        if (objectId < 0)
            return;
        AttachmentSettings.AttachmentStore store = store();
        store.putString(String.valueOf(objectId), seconds);
        // Both keys are written even on delete, where they become empty strings.
        store.putString("xmsg" + objectId, escapedMessage);
        AttachmentSettings.recordHistory(AttachmentTypes.typeId(3, SUBTYPE), objectId, seconds);
        setAlarm();
        // The event goes out last, after the store and the alarm are updated.
        ContactsEventSender.send(66, SUBTYPE, objectId, null);
    }

    private void setAlarm()
    {
        Context context = activity.getApplicationContext();
        Intent intent = new Intent(Alarmer.ACTION_REMINDER).setPackage(context.getPackageName());
        intent.putExtra("objectCatID", objectClass);
        intent.putExtra("objectID", objectId);
        // Request code 100000 + objectId, e.g. 100042 for object 42, gives each object its own
        // PendingIntent. The same code and intent let cancel match the one set before, and
        // FLAG_UPDATE_CURRENT refreshes the extras.
        PendingIntent pi = PendingIntent.getBroadcast(context, 100000 + objectId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP reads reminderTime as wall-clock ms and wakes the device; on newer Android,
        // set may be delivered late.
        if (reminderTime > 0)
            am.set(AlarmManager.RTC_WAKEUP, reminderTime, pi);
        else
            am.cancel(pi);
    }
}
