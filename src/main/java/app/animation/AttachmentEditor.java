/*
 * Keeps one object's attention mark (subtype, object id, colour, text) in fields and mirrors it
 * into optional views. setMark loads the state and shows it. apply reads the views back and stores
 * the result. cancel re-shows the stored fields. remove clears the mark. Every write goes through
 * store, which normalises the values, persists them, records history and sends the change event,
 * and it does nothing until an object id of zero or more has been set.
 */
package app.animation;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import attachments.AttachmentSettings;
import core.AttachmentTypes;
import ru.talvovan.app_288000054413.BaseActivity;

/**
 * Edits the attention flag of one object: a colour (1 simple, 2 important, 3 "do not forget",
 * 0 none) and a text. Stored in the attachment store of the subtype under the object id as
 * "colour;escaped text"; every change goes to the history and is announced with event 66
 * (arg1 = subtype, arg2 = object id).
 */
public class AttachmentEditor
{
    private final BaseActivity activity;
    private EditText textEdit;
    private RadioButton simpleRadio, importantRadio, doNotForgetRadio;
    private ImageView simpleImg, importantImg, doNotForgetImg;

    /**
     * Default subtype until setMark supplies the real one.
     */
    private int subtype = 37;
    /**
     * -1 means no object has been set; store refuses to write while it is negative.
     */
    private int objectId = -1;
    private int color = 0;
    private String text = "";

    public AttachmentEditor(BaseActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Colour of the flag on screen
     */
    public static int flagColor(int color)
    {
        // Colours 1, 2 and 3 map to fixed RGB values; any other value, 0 included, gives gray.
        switch (color)
        {
            case 1: return Color.rgb(0x4C, 0xAF, 0x50);
            case 2: return Color.rgb(0xF4, 0x43, 0x36);
            case 3: return Color.rgb(0xFF, 0x98, 0x00);
            default: return Color.GRAY;
        }
    }

    /**
     * The views may be null (then only the state set through setMark is used). The radio buttons
     * choose the colour; each image shows its colour.
     */
    public void bindViews(EditText textEdit, RadioButton simpleRadio, RadioButton importantRadio, RadioButton doNotForgetRadio,
                          ImageView simpleImg, ImageView importantImg, ImageView doNotForgetImg)
    {
        this.textEdit = textEdit;
        this.simpleRadio = simpleRadio;
        this.importantRadio = importantRadio;
        this.doNotForgetRadio = doNotForgetRadio;
        this.simpleImg = simpleImg;
        this.importantImg = importantImg;
        this.doNotForgetImg = doNotForgetImg;
        // Each image is tinted once at bind time with its own colour at full opacity; tintView
        // ignores null views.
        tintView(simpleImg, flagColor(1), 1.0f);
        tintView(importantImg, flagColor(2), 1.0f);
        tintView(doNotForgetImg, flagColor(3), 1.0f);
        // The three buttons act as one group even when they sit in different layouts
        CompoundButton.OnCheckedChangeListener single = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked)
            {
                // Unchecking another button fires this listener again with checked = false, and
                // the early return stops that from recursing.
                if (!checked)
                    return;
                for (RadioButton r : new RadioButton[]{AttachmentEditor.this.simpleRadio,
                        AttachmentEditor.this.importantRadio, AttachmentEditor.this.doNotForgetRadio})
                {
                    // Reads the fields rather than the parameters, so it always sees the buttons
                    // of the latest bindViews call.
                    if (r != null && r != button)
                        r.setChecked(false);
                }
            }
        };
        for (RadioButton r : new RadioButton[]{simpleRadio, importantRadio, doNotForgetRadio})
        {
            if (r != null)
                r.setOnCheckedChangeListener(single);
        }
    }

    /**
     * Shows the stored mark of the object in the views.
     *
     * @param save true - also store it
     */
    public void setMark(int subtype, int objectId, int color, String text, boolean save)
    {
        this.subtype = subtype;
        this.objectId = objectId;
        this.color = color;
        // Null text is stored as "" so showState and store never handle null.
        this.text = text != null ? text : "";
        showState();
        // When save is true the values just set are persisted at once, through the same
        // normalisation as apply.
        if (save)
            store(this.color, this.text);
    }

    public void update(int subtype, int objectId, int color, String text, boolean save)
    {
        setMark(subtype, objectId, color, text, save);
    }

    private void showState()
    {
        // Each view is optional; missing ones are skipped, and the radios are set so at most one
        // matches the colour.
        if (textEdit != null)
            textEdit.setText(text);
        if (simpleRadio != null)
            simpleRadio.setChecked(color == 1);
        if (importantRadio != null)
            importantRadio.setChecked(color == 2);
        if (doNotForgetRadio != null)
            doNotForgetRadio.setChecked(color == 3);
    }

    /**
     * Colours the image with the given colour and opacity.
     */
    public void tintView(ImageView view, int color, float alpha)
    {
        if (view == null)
            return;
        view.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        view.setAlpha(alpha);
    }

    /**
     * Stores what the views show (without views - the current state). No colour chosen removes the mark.
     */
    public void apply()
    {
        int newColor = color;
        String newText = text;
        if (simpleRadio != null || importantRadio != null || doNotForgetRadio != null)
        {
            // The first checked button in the order simple, important, do-not-forget wins; with
            // none checked the colour is 0, and store then clears the mark.
            newColor = (simpleRadio != null && simpleRadio.isChecked()) ? 1
                    : (importantRadio != null && importantRadio.isChecked()) ? 2
                    : (doNotForgetRadio != null && doNotForgetRadio.isChecked()) ? 3 : 0;
        }
        // Without a text view the text last stored or set is kept.
        if (textEdit != null)
            newText = textEdit.getText().toString();
        store(newColor, newText);
    }

    public void save()
    {
        apply();
    }

    /**
     * Drops the edits: the views show the stored mark again.
     */
    public void cancel()
    {
        // Works because the fields change only in setMark and store, so unsaved edits in the views
        // are overwritten with the last stored state.
        showState();
    }

    /**
     * Removes the mark of the object.
     */
    public void remove()
    {
        store(0, "");
    }

    private void store(int newColor, String newText)
    {
        // Without an object id (still -1) nothing is written and the fields stay unchanged.
        if (objectId < 0)
            return;
        // Negative colours are treated as 0, meaning no mark.
        color = newColor > 0 ? newColor : 0;
        // A mark without a colour keeps no text, so a cleared mark also loses its note.
        text = color > 0 ? (newText != null ? newText : "") : "";
        // Uri.encode escapes ';' and spaces, so the first ';' always separates the colour: colour
        // 2 with text "buy milk" is stored as "2;buy%20milk", and no colour is stored as "".
        String value = color > 0 ? color + ";" + Uri.encode(text) : "";
        // The store and history key come from category 3 combined with the subtype; the entry key
        // is the object id as a decimal string.
        int typeId = AttachmentTypes.typeId(3, subtype);
        AttachmentSettings.forType(typeId).putString(String.valueOf(objectId), value);
        AttachmentSettings.recordHistory(typeId, objectId, value);
        ContactsEventSender.send(66, subtype, objectId, null);
    }
}
