package app.animation;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ru.talvovan.app_288000054413.BaseActivity;

/**
 * Handles a tap on a swatch tile. It reads the hex string from the tile's tag, sets all three
 * components through setColorFromHtml and, on success, refreshes every decimal field, seek bar,
 * the hex field and the preview through updateAllViews. It holds all those views because a swatch
 * changes every component at once. A null view or an empty tag is logged and ignored.
 */
class SwatchClickListener implements View.OnClickListener
{
	final BaseActivity activity;
	final EditText redEdit;
	final EditText greenEdit;
	final EditText blueEdit;
	final SeekBar redBar;
	final SeekBar greenBar;
	final SeekBar blueBar;
	final EditText htmlEdit;
	final LinearLayout layout;

	SwatchClickListener(BaseActivity activity, EditText redEdit, EditText greenEdit, EditText blueEdit, SeekBar redBar, SeekBar greenBar, SeekBar blueBar, EditText htmlEdit, LinearLayout layout)
	{
		this.activity = activity;
		this.redEdit = redEdit;
		this.greenEdit = greenEdit;
		this.blueEdit = blueEdit;
		this.redBar = redBar;
		this.greenBar = greenBar;
		this.blueBar = blueBar;
		this.htmlEdit = htmlEdit;
		this.layout = layout;
	}

	@Override public void onClick(View view)
	{
		if(view == null)
		{
			AppLog.warn("CPD", "color view is null");
			return;
		}
		// The cast relies on buildSwatches having stored a String tag.
		String colorStr = (String)view.getTag();
		if(colorStr == null || colorStr.length() == 0)
		{
			AppLog.warn("CPD", "color view tag is null/empty");
			return;
		}
		ColorPicker.setColorFromHtml(colorStr, activity, new ChangeListener(this));
	}

	static class ChangeListener implements ColorPicker.OnColorChangedListener
	{
		private final SwatchClickListener owner;

		ChangeListener(SwatchClickListener owner)
		{
			this.owner = owner;
		}

		@Override public void onChanged()
		{
			ColorPicker.updateAllViews(owner.redEdit, owner.greenEdit, owner.blueEdit, owner.redBar, owner.greenBar, owner.blueBar, owner.htmlEdit, owner.layout);
		}
	}
}
