/*
 * Watches one decimal component field. After each edit it parses the text, stores it as that
 * component and, on success, moves that component's seek bar and rewrites the hex field and
 * preview through updateComponentViews. edit is the hex field it rewrites, not the field it
 * watches.
 */
package app.animation;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import text.StringUtils;
import ru.talvovan.app_288000054413.BaseActivity;

class ComponentTextWatcher implements TextWatcher
{
	final int mode;
	final BaseActivity activity;
	final SeekBar bar;
	final EditText edit;
	final LinearLayout layout;
	/**
	 * Latest full text of the watched field, captured in onTextChanged before afterTextChanged
	 * reads it.
	 */
	private String lastText;

	ComponentTextWatcher(int mode, BaseActivity activity, SeekBar bar, EditText edit, LinearLayout layout)
	{
		this.mode = mode;
		this.activity = activity;
		this.bar = bar;
		this.edit = edit;
		this.layout = layout;
		lastText = "";
	}

	@Override public void afterTextChanged(Editable s)
	{
		// Skips text written by the update methods.
		if(ColorPicker.updating)
			return;
		// -1 is the fallback given to toInt, so an empty or non-numeric field is rejected by
		// setComponentValue with a toast, like any value outside 0–255.
		int val = StringUtils.toInt(lastText, -1);
		ColorPicker.setComponentValue(val, mode, activity, new ChangeListener(this));
	}

	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
		lastText = s.toString();
	}

	static class ChangeListener implements ColorPicker.OnColorChangedListener
	{
		private final ComponentTextWatcher owner;

		ChangeListener(ComponentTextWatcher owner)
		{
			this.owner = owner;
		}

		@Override public void onChanged()
		{
			ColorPicker.updateComponentViews(owner.mode, owner.bar, owner.edit, owner.layout);
		}
	}
}
