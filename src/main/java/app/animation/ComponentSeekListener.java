/*
 * Turns seek bar movement into a color change. It reads the component index from the bar's tag,
 * stores the progress through setComponentValue and, on success, rewrites that component's decimal
 * field, the hex field and the preview through updateCurrentColorViews. Holding all three decimal
 * fields lets one instance serve all three bars.
 */
package app.animation;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import text.StringUtils;
import ru.talvovan.app_288000054413.BaseActivity;

class ComponentSeekListener implements SeekBar.OnSeekBarChangeListener
{
	final EditText redEdit;
	final EditText greenEdit;
	final EditText blueEdit;
	final BaseActivity activity;
	final EditText htmlEdit;
	final LinearLayout layout;

	ComponentSeekListener(EditText redEdit, EditText greenEdit, EditText blueEdit, BaseActivity activity, EditText htmlEdit, LinearLayout layout)
	{
		this.redEdit = redEdit;
		this.greenEdit = greenEdit;
		this.blueEdit = blueEdit;
		this.activity = activity;
		this.htmlEdit = htmlEdit;
		this.layout = layout;
	}

	@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Progress written by an update method is ignored here; otherwise each redraw would set
		// off another change.
		if(ColorPicker.updating)
			return;
		if(seekBar == null)
			return;
		// The tag is the string "0", "1" or "2" set in showColorPicker; -1 is the fallback for a
		// bar without one.
		int mode = StringUtils.getIntTag(seekBar, -1);
		if(mode < 0)
			return;
		EditText textEdit = null;
		switch(mode)
		{
			case 0:
				textEdit = redEdit;
				break;
			case 1:
				textEdit = greenEdit;
				break;
			case 2:
				textEdit = blueEdit;
				break;
		}
		// Progress is already within 0–255 because tintSeekBar caps the bar at 0xFF.
		ColorPicker.setComponentValue(progress, mode, activity, new ChangeListener(this, mode, textEdit));
	}

	@Override public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override public void onStopTrackingTouch(SeekBar seekBar) { }

	/**
	 * Binds the changed component and its decimal field so the redraw touches only that field
	 * among the three.
	 */
	static class ChangeListener implements ColorPicker.OnColorChangedListener
	{
		private final ComponentSeekListener owner;
		private final int mode;
		private final EditText edit;

		ChangeListener(ComponentSeekListener owner, int mode, EditText edit)
		{
			this.owner = owner;
			this.mode = mode;
			this.edit = edit;
		}

		@Override public void onChanged()
		{
			ColorPicker.updateCurrentColorViews(mode, edit, owner.htmlEdit, owner.layout);
		}
	}
}
