/*
 * Edits the mark on one object: a colour choice among three radio buttons plus text. onCreate
 * reads the subtype and object id from the starting intent, then picks a settings store keyed by
 * that subtype. It loads the stored "color;text" value for the object into an AttachmentEditor and
 * spaces the radio buttons within the image column. Set applies the editor and Cancel cancels it,
 * and both close the screen. A message of kind 66 for the same subtype reloads the stored value.
 */
package ru.talvovan.app_288000054413;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import app.animation.AttachmentEditor;
import app.animation.BundleUtils;

import core.AttachmentTypes;

import attachments.AttachmentSettings;

import text.StringUtils;

public class OneAttOnActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout imagesLayout;
	private RadioButton simpleRadio, importantRadio, doNotForgetRadio;
	private ImageView simpleImg, importantImg, doNotForgetImg;
	private int objectId, subtype;
	/**
	 * Stays null when the activity has no starting intent; loadSettings then does nothing.
	 */
	private AttachmentSettings.AttachmentStore settings;
	private AttachmentEditor editor;
	
	
	
	/**
	 * Returns the view's wrap-content measured height, or 0 for a null view. layoutRadioButtons
	 * adds this value up for the three buttons.
	 */
	private int measureHeight(View v) {
		int result = 0;
		
		if(v != null) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();
			
			v.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			result = v.getMeasuredHeight();
		}
		
		return result;
	}
	
	
	/**
	 * Puts a margin equal to a sixth of the free height above each button, and one below the last.
	 * Example: a 300-pixel column with three 60-pixel buttons leaves 120, giving 20-pixel margins.
	 * If the buttons are taller than the column, abs keeps the margin positive: 100 - 160 = -60
	 * gives 10.
	 */
	private void layoutRadioButtons() {
		if(imagesLayout != null) {
			int padding = 0;
			LinearLayout.LayoutParams params = (LinearLayout
					.LayoutParams) imagesLayout.getLayoutParams();

			imagesLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			int h = imagesLayout.getMeasuredHeight();

			int btn_h = measureHeight(simpleRadio);
			btn_h += measureHeight(importantRadio);
			btn_h += measureHeight(doNotForgetRadio);

			int span_h = (h - (btn_h));

			// spread the free height evenly around the radio buttons
			padding = Math.abs(span_h / 6);

			LinearLayout.LayoutParams simple_params =
					(LinearLayout.LayoutParams) simpleRadio.getLayoutParams();

			simple_params.setMargins(0, padding, 0, 0);

			simpleRadio.setLayoutParams(simple_params);

			LinearLayout.LayoutParams important_params =
					(LinearLayout.LayoutParams) importantRadio.getLayoutParams();

			important_params.setMargins(0, padding, 0, 0);

			importantRadio.setLayoutParams(important_params);

			LinearLayout.LayoutParams do_not_forget_params =
					(LinearLayout.LayoutParams) doNotForgetRadio.getLayoutParams();

			do_not_forget_params.setMargins(0, padding,
					0, padding);

			doNotForgetRadio.setLayoutParams(do_not_forget_params);
		}
	}



	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
	    LayoutInflater inflater = BaseActivity.getInflater(this);
	    View view = inflater.inflate(R.layout.activity_one_atton, null);

		editor = new AttachmentEditor(this);

		imagesLayout = (LinearLayout) view.findViewById(R.id.oneAttOnActImages);

		EditText editText = (EditText)view.findViewById(R.id.oneAttOnActText);

		simpleRadio = (RadioButton)view.findViewById(R.id.oneAttOnActRadioBtnSimple);
		importantRadio = (RadioButton)view.findViewById(R.id.oneAttOnActRadioBtnImportant);
		doNotForgetRadio = (RadioButton)view.findViewById(R.id.oneAttOnActRadioBtnDoNotForget);

		simpleImg = (ImageView) view.findViewById(R.id.oneAttOnActSimpleImg);
		importantImg = (ImageView) view.findViewById(R.id.oneAttOnActImportantImg);
		doNotForgetImg = (ImageView) view.findViewById(R.id.oneAttOnActDoNotForgetImg4);

		// The editor owns the text field, the three radio buttons and their images, and
		// applySettings goes through it.
		editor.bindViews(editText, simpleRadio, importantRadio,
			doNotForgetRadio, simpleImg, importantImg, doNotForgetImg);

		bindButton(view, R.id.oneAttOnActBtnSet);
		bindButton(view, R.id.oneAttOnActBtnCancel);

		// Defaults used when there is no starting intent or an extra is missing.
		subtype = 0;
		objectId = 0;

		Intent startedBy = getIntent();

		if(startedBy != null) {
			subtype = BundleUtils.getIntExtra(startedBy, "oosubtype", 0);
			objectId = BundleUtils.getIntExtra(startedBy, "objectID", 0);

			// The store is chosen by subtype; objectId later selects the entry inside it.
			settings = AttachmentSettings.storeFor(AttachmentTypes.settingsKey(3, subtype));
		}

		// Must run after the store is chosen and the editor is bound, because applySettings writes
		// into the editor's views.
		loadSettings();

		// Measured before setContentView, from the views' own wrap-content sizes.
		layoutRadioButtons();
	    
	    setContentView(view);
    }



	@Override
	public boolean handleMessage(Message msgObj) {
		int message = msgObj.what;
		int arg1 = msgObj.arg1;

		boolean result = false;

		// Only kind 66 for this screen's subtype reloads; other subtypes and kinds are ignored,
		// and the method returns false in every case.
		switch(message) {
			case 66:
				if(arg1 == this.subtype) {
					loadSettings();
				}

				break;
		}

		return result;
	}

	private void bindButton(View view, int src) {
		Button btn = (Button)view.findViewById(src);

		if(btn != null) {
			btn.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		boolean close = false;

		// Any other id leaves the screen open.
		switch (v.getId()) {
			case R.id.oneAttOnActBtnSet:
				editor.apply();

				close = true;

				break;

			case R.id.oneAttOnActBtnCancel:
				editor.cancel();

				close = true;

				break;

			default:
				break;
		}

		if(close) {
			finish();
		}
	}

	private void loadSettings() {
		if(settings == null) {
			return;
		}

		// The stored value is read by objectId as a string; a missing entry gives "", which leads
		// to colour 0 and a cleared mark.
		String value = settings.getString(String.valueOf(objectId), "");
		StringUtils.Tokenizer st = new StringUtils.Tokenizer(value);

		// The colour is the text before the first ';'. The rest is unescaped into the mark text,
		// so a semicolon inside the text does not split it further.
		String s = st.nextToken(';');
		String txt = StringUtils.unescape(st.rest());
		// parseInt is given 0 as the fallback for a colour that cannot be parsed.
		int color = StringUtils.parseInt(s, 0);

		applySettings(color, txt);
	}

	private void applySettings(int color, String text) {
		// Any colour of 0 or below counts as no mark: the colour is set to 0 and the text is
		// dropped, even if the stored value had text.
		if(color > 0) {
			editor.setMark(subtype, objectId, color, text, false);

		} else {
			editor.setMark(subtype, objectId, 0, "", false);
		}
	}

	@Override
	public void refreshTitle() {
		super.refreshTitle();

		setTitleText("Пометка");

		updateActionBar();
	}

	@Override
	public String describe() {
		return String.format("OneAttOnActivity>attenOnSubtype=%d;objectID=%d", subtype, objectId);
	}

}
