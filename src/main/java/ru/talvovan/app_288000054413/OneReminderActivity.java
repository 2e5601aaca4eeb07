/*
 * Lets the user edit the reminder attached to one object. The layout is inflated, and its caption,
 * time, text, icon and four buttons are handed to a ReminderController, which is given the object
 * and loads its reminder. The activity only passes in the target taken from the intent. It reloads
 * the controller when a message reports that this object's reminder changed.
 */
package ru.talvovan.app_288000054413;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.DrawableUtils;
import app.animation.ReminderController;

/**
 * Edits the reminder about one object (intent extras "objectCatID" - its class, "objectID"):
 * time picked in the reminder dialog, text, save and delete.
 */
public class OneReminderActivity extends BaseActivity
{
    private ReminderController controller;
    /**
     * These defaults, class 2 and id -1, stand when the intent is missing or lacks the extras.
     */
    private int objectClass = 2, objectId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout is inflated without a parent. It becomes the content only after the
        // controller has bound its views and loaded.
        View view = BaseActivity.getInflater(this).inflate(R.layout.activity_one_reminder, null);

        Intent intent = getIntent();
        if (intent != null)
        {
            // The extras are read only when an intent exists.
            objectClass = BundleUtils.getIntExtra(intent, "objectCatID", 2);
            objectId = BundleUtils.getIntExtra(intent, "objectID", -1);
        }

        ImageView alarm = (ImageView) view.findViewById(R.id.oneReminderAlarmImg);
        alarm.setImageDrawable(DrawableUtils.fromRef("@drawable;vmg_alarm"));

        controller = new ReminderController(this);
        controller.bindViews((TextView) view.findViewById(R.id.oneReminderCaption),
                (TextView) view.findViewById(R.id.oneReminderTimeText),
                (EditText) view.findViewById(R.id.oneReminderText),
                alarm,
                view.findViewById(R.id.oneReminderBtnPickTime),
                view.findViewById(R.id.oneReminderBtnSave),
                view.findViewById(R.id.oneReminderBtnDelete),
                view.findViewById(R.id.oneReminderBtnCancel));
        controller.setTarget(objectId, objectClass);
        // load runs once here and again from handleMessage whenever message 66 concerns this
        // object.
        controller.load();

        setContentView(view);
        setActionBarTitle("Напоминание");
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // another screen changed the reminder of this object
        if (msg.what == 66 && msg.arg1 == ReminderController.SUBTYPE && msg.arg2 == objectId)
            controller.load();
        // Returns false in every case, including after a reload, and never calls the base
        // handleMessage.
        return false;
    }
}
