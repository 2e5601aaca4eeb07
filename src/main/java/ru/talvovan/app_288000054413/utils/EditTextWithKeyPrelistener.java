/*
 * Edit field with two additions: a pre-IME key hook and highlighting of search matches.
 * onKeyPreIme offers each key to the listener first and falls back to normal handling only when
 * the listener returns false. Highlights are drawn only when showSelection is on, the text has a
 * layout, the search string is non-empty and positions were given. Each match is then filled along
 * a selection path as long as the search string, before the text draws, so the colour sits behind
 * the glyphs. Toggling showSelection keeps the positions and the search string.
 */
package ru.talvovan.app_288000054413.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;

/**
 * Input field that passes keys to a listener before the input method (onKeyPreIme, e.g. Back with
 * the keyboard open) and highlights found places in the text: match starts (setSearchPositions),
 * as long as the search string (setSearchStr), while highlighting is on (setShowSelection).
 */
public class EditTextWithKeyPrelistener extends AppCompatEditText
{
	/** A key before the input method; true when handled, so it goes no further. */
	public interface KeyPreListener
	{
		boolean onKeyPre(EditText editText, int keyCode, KeyEvent event);
	}

	private KeyPreListener keyPreListener = null;
	private ArrayList<Integer> searchPositions = null;
	private String searchStr = null;
	private boolean showSelection = false;
	private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path highlightPath = new Path();

	public EditTextWithKeyPrelistener(Context context)
	{
		this(context, null);
	}

	public EditTextWithKeyPrelistener(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Roughly half-transparent fill, so the text stays readable through the highlight.
		highlightPaint.setColor(Color.argb(0x80, 0xFF, 0xEB, 0x3B));
		highlightPaint.setStyle(Paint.Style.FILL);
	}

	public void setOnKeyPreListener(KeyPreListener listener)
	{
		keyPreListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		// A true from the listener consumes the key, and the super call is skipped.
		if (keyPreListener != null && keyPreListener.onKeyPre(this, keyCode, event)) return true;
		return super.onKeyPreIme(keyCode, event);
	}

	/** Match starts; the list is shared with the caller, its changes show at the next draw. */
	public void setSearchPositions(ArrayList<Integer> positions)
	{
		searchPositions = positions;
		invalidate();
	}

	public void setSearchStr(String str)
	{
		searchStr = str;
		invalidate();
	}

	public void setShowSelection(boolean show)
	{
		showSelection = show;
		invalidate();
	}

	/** Removes the match highlighting and the text selection (the cursor stays). */
	public void resetSelection()
	{
		showSelection = false;
		int cursor = getSelectionEnd();
		// Collapsing the selection to its end keeps the cursor where it was. A value of -1 means
		// there is no selection, which is left as is.
		if (cursor >= 0) setSelection(cursor);
		invalidate();
	}

	/**
	 * Vertical position (in the field's coordinates) of the line holding character offset; -1 before
	 * the text is laid out.
	 */
	public int getScrollYForOffset(int offset)
	{
		Layout layout = getLayout();
		if (layout == null) return -1;
		// The offset is clamped to 0 through the text length, so an out-of-range offset maps to
		// the first or last line instead of failing.
		int line = layout.getLineForOffset(Math.max(0, Math.min(offset, getText() != null ? getText().length() : 0)));
		// Adding the total top padding puts the value in view coordinates, ready for scrolling to
		// that line.
		return getTotalPaddingTop() + layout.getLineTop(line);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Layout layout = getLayout();
		if (showSelection && layout != null && searchStr != null && searchStr.length() > 0 && searchPositions != null)
		{
			int textLength = getText() != null ? getText().length() : 0;
			// Translating by the total padding lines layout coordinates up with where the text is
			// drawn. restore undoes this before super draws.
			canvas.save();
			canvas.translate(getTotalPaddingLeft(), getTotalPaddingTop());
			// Synchronizes on the caller's shared list while iterating over it.
			synchronized (searchPositions)
			{
				for (Integer start : searchPositions)
				{
					// Skips positions outside the current text, such as ones left over after an
					// edit shortened it.
					if (start == null || start < 0 || start >= textLength) continue;
					highlightPath.reset();
					// The end is clipped to the text length, so a match that an edit cut short
					// highlights only what remains.
					layout.getSelectionPath(start, Math.min(textLength, start + searchStr.length()), highlightPath);
					canvas.drawPath(highlightPath, highlightPaint);
				}
			}
			canvas.restore();
		}
		// Drawn after the highlights, so the text paints over them.
		super.onDraw(canvas);
	}
}
