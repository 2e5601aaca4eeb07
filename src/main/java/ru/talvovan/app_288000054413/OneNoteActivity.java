/*
 * Displays one note, looked up in ElementFactory by an id read through restoreState with -1 as the
 * default. The view is redrawn when a matching update message arrives. saveState writes the id
 * back under the same key, so a recreated screen shows the same note. The history button passes
 * the id on to the archive screen.
 */
package ru.talvovan.app_288000054413;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import app.animation.BundleUtils;
import model.Element;
import model.ElementFactory;

/**
 * One note (intent extra "note_id"): its caption and text; the button opens the note's change
 * history (NoteArchiveActivity).
 */
public class OneNoteActivity extends BaseActivity
{
    private int noteId = -1;
    /**
     * The note is fetched once in onCreate. show and refreshTitle read its caption and text from
     * here.
     */
    private Element.NoteRecord note;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_note);
        noteId = BundleUtils.getInt(restoreState(savedInstanceState), "note_id", -1);
        // The cast assumes the factory returns a NoteRecord for TYPE_NOTE.
        note = (Element.NoteRecord) ElementFactory.get(noteId, Element.TYPE_NOTE);
        findViewById(R.id.oneNoteBtnHistory).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(OneNoteActivity.this, NoteArchiveActivity.class);
                BundleUtils.putExtra(intent, "note_id", noteId);
                startLogged(OneNoteActivity.this, intent, "one_note:archive>" + noteId);
            }
        });
        show();
    }

    private void show()
    {
        ((TextView) findViewById(R.id.oneNoteCaption)).setText(note.caption);
        ((TextView) findViewById(R.id.oneNoteText)).setText(note.text);
        // With no caption, the title falls back to an empty string.
        setTitleText(note.caption != null ? note.caption : "");
    }

    @Override
    public void refreshTitle()
    {
        setTitleText(note != null && note.caption != null ? note.caption : "");
    }

    /** The note was read again (event 3 about notes) */
    @Override
    public boolean handleMessage(Message msg)
    {
        // The view is redrawn only for what code 3 about notes when the object is this same note.
        // The message is passed on to the base handler either way.
        if (msg.what == 3 && msg.arg1 == Element.TYPE_NOTE && Element.isSame(msg.obj, note))
            show();
        return super.handleMessage(msg);
    }

    @Override
    public void saveState(Bundle outState)
    {
        // Uses the same key that onCreate reads, so the id survives recreation.
        BundleUtils.putInt(outState, "note_id", noteId);
    }
}
