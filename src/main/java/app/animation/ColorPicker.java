/*
 * Shows a modal RGB color picker dialog and keeps its whole state in static fields: the three
 * 0–255 components, the open dialog and popup, the text scale and an updating flag.
 * showColorPicker seeds the components from a start color and inflates the layout. It then wires
 * three seek bars, three decimal fields, a hex field and a grid of swatch tiles to listener
 * objects, and reports the outcome through ColorResultListener. Each listener path changes the
 * components through setComponentValue or setColorFromHtml, which then call an
 * OnColorChangedListener whose onChanged redraws the other views through one of the update
 * methods. Those update methods raise updating while they write views, so the listeners fired by
 * their own writes return early instead of looping. Because the state is static, opening a picker
 * dismisses any earlier one and resets the components.
 */
package app.animation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.element.ui.AppSettings;
import core.DialogFactory;
import text.StringUtils;
import ru.talvovan.app_288000054413.ApplicationCustom;
import ru.talvovan.app_288000054413.BaseActivity;
import core.DialogFactory;
import ru.talvovan.app_288000054413.R;

public class ColorPicker
{
	/**
	 * Dialog currently on screen; replaced in showColorPicker and cleared by the OK and Cancel
	 * buttons.
	 */
	private static Dialog dialog;
	/**
	 * Current components, each kept in 0–255; read by currentColor, by the update methods and by
	 * the format calls.
	 */
	private static int red;
	private static int green;
	private static int blue;
	private static boolean hasParsedColor;
	/**
	 * Dismissed and cleared whenever a new picker is shown.
	 */
	private static PopupWindow popup;
	/**
	 * Text scale taken from the font-size setting in showColorPicker and applied by
	 * sizeFieldForDigits, so it must be set before fields are sized.
	 */
	public static float scale;
	// Set while views are updated from code, so the listeners ignore those changes
	static boolean updating;

	/**
	 * Lays out 16 fixed colors as a 4×4 grid of tiles, each tagged with its hex string and sharing
	 * one click listener that reads the tag. Returns without change on a null target or context or
	 * a width of zero or less. Tile size is width / (nRows + 2): for 720 it is 720 / 6 = 120 wide
	 * and 60 high.
	 */
	public static void buildSwatches(Context context, LinearLayout target, int screenWidthDp, View.OnClickListener listener)
	{
		if(target == null)
			return;
		if(context == null)
			return;
		if(screenWidthDp <= 0)
			return;
		// Clears tiles from any earlier build so rebuilding does not stack a second grid.
		target.removeAllViews();
		target.setOrientation(LinearLayout.VERTICAL);
		int nRows = 4, nCols = 4;
		int tileSize = screenWidthDp / (nRows + 2);
		// Indexed by column below, so its length must be at least nCols; it works now because both
		// are 4.
		int[] widths = new int[nRows];
		for(int i = 0; i < widths.length; i++)
			widths[i] = tileSize;

		// Entries are consumed in row-major order by tileColorPos, so entries 0–3 fill the first
		// row; the list must hold nRows × nCols entries.
		ArrayList<String> swatchColors = new ArrayList<String>();
		swatchColors.add("#000000");
		swatchColors.add("#808080");
		swatchColors.add("#0000FF");
		swatchColors.add("#0080FF");

		swatchColors.add("#00FFFF");
		swatchColors.add("#FF0000");
		swatchColors.add("#FF0080");
		swatchColors.add("#FF00FF");

		swatchColors.add("#008000");
		swatchColors.add("#00FF00");
		swatchColors.add("#80FF80");
		swatchColors.add("#800080");

		swatchColors.add("#8000FF");
		swatchColors.add("#FFFF00");
		swatchColors.add("#FF8080");
		swatchColors.add("#FFFFFF");

		int tileColorPos = 0;

		int tilePadding = ViewUtils.dpToPx(3.0f, context);
		for(int row = 0; row < nRows; row++)
		{
			LinearLayout colorsLayout = new LinearLayout(context);
			LinearLayout.LayoutParams colorsLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			colorsLayout.setOrientation(LinearLayout.HORIZONTAL);
			colorsLayout.setGravity(Gravity.CENTER_VERTICAL);
			colorsLayout.setLayoutParams(colorsLayoutParam);

			for(int col = 0; col < nCols; col++)
			{
				LinearLayout textLayout = new LinearLayout(context);
				LinearLayout.LayoutParams textLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Equal weight spreads the four tile wrappers evenly across the row.
				textLayoutParam.weight = 1;
				textLayout.setOrientation(LinearLayout.HORIZONTAL);
				textLayout.setGravity(Gravity.CENTER_VERTICAL);
				textLayout.setLayoutParams(textLayoutParam);
				textLayout.setPadding(tilePadding, tilePadding, 0, 0);

				LinearLayout tileView = new LinearLayout(context);
				// Tiles are half as high as they are wide.
				LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(widths[col], tileSize / 2);
				tileView.setOrientation(LinearLayout.HORIZONTAL);
				tileView.setLayoutParams(linearParams);

				Drawable d = DrawableUtils.getDrawable(context, R.drawable.color_tile_background);
				String colorStr = swatchColors.get(tileColorPos);
				if(d != null)
				{
					// A new, mutated copy keeps setColor on one tile from recoloring every tile
					// that shares the resource's constant state; the cast requires the resource to
					// be a GradientDrawable.
					GradientDrawable newdrawable = (GradientDrawable)d.getConstantState().newDrawable().mutate();
					newdrawable.setColor(Color.parseColor(colorStr));
					ViewUtils.setBackground(tileView, newdrawable);
				}
				// The tag is the string SwatchClickListener hands to setColorFromHtml, so it must
				// stay in a form Color.parseColor accepts, such as "#FF0080".
				tileView.setTag(colorStr);
				tileView.setOnClickListener(listener);
				textLayout.addView(tileView);
				tileColorPos++;
				colorsLayout.addView(textLayout);
			}
			target.addView(colorsLayout);
		}
	}

	/**
	 * Color.rgb packs the components with alpha fixed at 255.
	 */
	private static int currentColor()
	{
		return Color.rgb(red, green, blue);
	}

	/**
	 * The EditText passed here is the field the watcher rewrites with the hex string, not the
	 * field it watches; showColorPicker passes the hex field.
	 */
	public static TextWatcher createComponentWatcher(int component, BaseActivity activity, SeekBar seekBar, EditText textEdit, LinearLayout colorLayout)
	{
		return new ComponentTextWatcher(component, activity, seekBar, textEdit, colorLayout);
	}

	/**
	 * Runs after a seek bar moves: writes the chosen component into its decimal field, then the
	 * hex field and the preview. The parameter red is whichever component's field matches mode and
	 * shadows the static field, which is why the static is read as ColorPicker.red. If mode is
	 * outside 0–2, it logs and returns, and finally still clears updating.
	 */
	static void updateCurrentColorViews(int mode, EditText red, EditText htmlColorVal, LinearLayout colorLayout)
	{
		updating = true;
		try
		{
			int value = -1;
			switch(mode)
			{
				case 0:
					value = ColorPicker.red;
					break;
				case 1:
					value = green;
					break;
				case 2:
					value = blue;
					break;
			}
			if(value < 0)
			{
				AppLog.warn("CPD", String.format("invalidateCurrentColor wrong mode=%d", mode));
				return;
			}
			// The caret is kept where it was unless it no longer fits: with the caret at 3 and new
			// text "7", it moves to 1; a negative position also goes to the end.
			if(red != null) try
			{
				int pos = red.getSelectionStart(), newlen;
				String newstr = String.valueOf(value);
				red.setText(newstr);
				if(pos > (newlen = newstr.length()) || pos < 0)
					pos = newlen;
				red.setSelection(pos);
			}
			catch(Exception ignored)
			{}
			if(htmlColorVal != null) try
			{
				int pos = htmlColorVal.getSelectionStart(), newlen;
				// %02X gives two uppercase hex digits per component, so 255, 128, 0 becomes
				// "FF8000", with no leading '#'.
				String newstr = String.format("%02X%02X%02X", ColorPicker.red, green, blue);
				htmlColorVal.setText(newstr);
				if(pos > (newlen = newstr.length()) || pos < 0)
					pos = newlen;
				htmlColorVal.setSelection(pos);
			}
			catch(Exception ignored)
			{}
			if(colorLayout != null)
			{
				colorLayout.setBackgroundColor(Color.rgb(ColorPicker.red, green, blue));
				// Invalidating the parent makes the new preview background redraw at once.
				if(colorLayout.getParent() != null)
					((View)colorLayout.getParent()).invalidate();
			}
		}
		finally
		{
			updating = false;
		}
	}

	/**
	 * Counterpart for a typed component value: moves that component's seek bar and rewrites the
	 * hex field and preview. It leaves the typed field alone, so the user's text and caret are
	 * untouched.
	 */
	static void updateComponentViews(int mode, SeekBar seekBar, EditText htmlColorVal, LinearLayout colorLayout)
	{
		updating = true;
		try
		{
			int value = -1;
			switch(mode)
			{
				case 0:
					value = ColorPicker.red;
					break;
				case 1:
					value = green;
					break;
				case 2:
					value = blue;
					break;
			}
			if(value < 0)
			{
				AppLog.warn("CPD", String.format("invalidateCurrentColor wrong mode=%d", mode));
				return;
			}
			if(seekBar != null) try
			{
				seekBar.setProgress(value);
			}
			catch(Exception ignored)
			{}
			if(htmlColorVal != null) try
			{
				int pos = htmlColorVal.getSelectionStart(), newlen;
				String newstr = String.format("%02X%02X%02X", ColorPicker.red, green, blue);
				htmlColorVal.setText(newstr);
				if(pos > (newlen = newstr.length()) || pos < 0)
					pos = newlen;
				htmlColorVal.setSelection(pos);
			}
			catch(Exception ignored)
			{}
			if(colorLayout != null)
			{
				colorLayout.setBackgroundColor(Color.rgb(ColorPicker.red, green, blue));
				if(colorLayout.getParent() != null)
					((View)colorLayout.getParent()).invalidate();
			}
		}
		finally
		{
			updating = false;
		}
	}

	/**
	 * Used after a swatch sets all three components at once, so it rewrites every field and bar;
	 * unlike the other update methods it does not restore caret positions.
	 */
	static void updateAllViews(EditText red, EditText green, EditText blue, SeekBar seekRed, SeekBar seekGreen, SeekBar seekBlue, EditText htmlColorVal, LinearLayout colorLayout)
	{
		updating = true;
		try
		{
			if(red != null)
				red.setText(String.valueOf(ColorPicker.red));
			if(green != null)
				green.setText(String.valueOf(ColorPicker.green));
			if(blue != null)
				blue.setText(String.valueOf(ColorPicker.blue));
			if(seekRed != null)
				seekRed.setProgress(ColorPicker.red);
			if(seekGreen != null)
				seekGreen.setProgress(ColorPicker.green);
			if(seekBlue != null)
				seekBlue.setProgress(ColorPicker.blue);
			if(htmlColorVal != null)
				htmlColorVal.setText(String.format("%02X%02X%02X", ColorPicker.red, ColorPicker.green, ColorPicker.blue));
			if(colorLayout != null)
				colorLayout.setBackgroundColor(Color.rgb(ColorPicker.red, ColorPicker.green, ColorPicker.blue));
		}
		finally
		{
			updating = false;
		}
	}

	/**
	 * A maximum of 0xFF maps bar progress one-to-one onto a component value; the SRC_IN filter
	 * paints both the thumb and the track in tintColor. Any exception leaves the bar as it was.
	 */
	public static void tintSeekBar(SeekBar target, int tintColor)
	{
		if(target == null)
			return;
		try
		{
			target.setMax(0xFF);
			target.getThumb().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			target.getProgressDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		catch(Exception ignored)
		{}
	}

	/**
	 * Splits a packed color into the three components and drops alpha; if extraction throws, the
	 * previous components are put back.
	 */
	private static void setColorComponents(int color)
	{
		hasParsedColor = false;
		int oldRed = red, oldGreen = green, oldBlue = blue;
		try
		{
			red = Color.red(color);
			green = Color.green(color);
			blue = Color.blue(color);
			hasParsedColor = true;
		}
		catch(Exception ignored)
		{
			red = oldRed;
			green = oldGreen;
			blue = oldBlue;
		}
	}

	/**
	 * Common entry for seek bars and text watchers. A mode outside 0–2 is logged and ignored. A
	 * value in 0–255 is stored and the callback redraws the other views. Any other value stores
	 * nothing, logs, and shows a per-component message; for example, typing 300 into the red field
	 * leaves red unchanged and shows a toast.
	 */
	public static void setComponentValue(int val, int mode, BaseActivity activity, OnColorChangedListener uiRefreshListener)
	{
		String un = null;
		try
		{
			if(mode != 0 && mode != 1 && mode != 2)
			{
				AppLog.warn("CPD", String.format("setCurrentColorComponent wrong component=%d", mode));
				return;
			}
			if(val >= 0 && val <= 255)
			{
				switch(mode)
				{
					case 0:
						ColorPicker.red = val;
						break;
					case 1:
						green = val;
						break;
					case 2:
						blue = val;
						break;
				}
				if(uiRefreshListener != null)
					uiRefreshListener.onChanged();
				return;
			}
			switch(mode)
			{
				case 0:
					un = "Неправильное значение оттенка красного!";
					break;
				case 1:
					un = "Неправильное значение оттенка зеленого!";
					break;
				case 2:
					un = "Неправильное значение оттенка синего!";
					break;
			}
			AppLog.warn("CPD", String.format("setCurrentColorComponent wrong value=%d for component=%d", val, mode));
		}
		finally
		{
			// finally runs on every exit, but un is set only on the out-of-range path, so the
			// toast appears only for a rejected value and only while the activity is active.
			if(un != null && un.length() > 0 && BaseActivity.isActive(activity))
				Toast.makeText(activity, un, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Color.parseColor needs a form such as "#RRGGBB", which the swatch tags use. On success all
	 * three components change and the callback redraws the views. On failure the exception is
	 * logged, a toast is shown, no callback runs, and the components stay as they were.
	 */
	static void setColorFromHtml(String htmlColor, BaseActivity activity, OnColorChangedListener uiRefreshListener)
	{
		try
		{
			setColorComponents(Color.parseColor(htmlColor));
			if(uiRefreshListener != null)
				uiRefreshListener.onChanged();
			return;
		}
		catch(Exception ex)
		{
			AppLog.logException(ex);
			AppLog.warn("CPD", String.format("setCurrentColorFromHtmlValue except htmlValue=%s", StringUtils.orDefault(htmlColor, "(null)")));
		}
		if(BaseActivity.isActive(activity))
			Toast.makeText(activity, "Неправильное значение html-цвета!", Toast.LENGTH_LONG).show();
	}

	/**
	 * Width is the measured width of digits '9' characters in the field's typeface and text size,
	 * plus left and right padding. Style and scale are applied first so getTextSize reflects the
	 * scaled size. Weight 0 keeps the row from stretching the field.
	 */
	public static void sizeFieldForDigits(EditText field, int digits, Context ctx)
	{
		if(field == null)
			return;
		ViewUtils.applyEditStyle(field, ctx);
		ViewUtils.applyTextScale(field, scale);
		TextPaint paint = new TextPaint();
		paint.setTypeface(ViewUtils.getTypeface(ApplicationCustom.getAppContext()));
		paint.setTextSize(field.getTextSize());
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < digits; i++)
			sb.append("9");
		String text = sb.toString();
		float width = paint.measureText(text, 0, text.length());
		width += field.getPaddingLeft() + field.getPaddingRight();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)width, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 0;
		field.setLayoutParams(params);
	}

	/**
	 * dialogResult 0 comes with the chosen color; 1 comes with 0 as the color.
	 */
	public interface ColorResultListener
	{
		void onResult(int dialogResult, int newColorRgb);
	}

	/**
	 * Called only after the static components have changed.
	 */
	public interface OnColorChangedListener
	{
		void onChanged();
	}

	/**
	 * Builds and shows the picker. Every initial setProgress and setText below runs before its
	 * listener is attached, so setup fires no callbacks. A null activity logs and returns after
	 * the earlier dialog is dismissed.
	 */
	public static void showColorPicker(BaseActivity activity, int startColor, ColorResultListener resultListener)
	{
		// Zeros are what remains if setColorComponents fails and restores the previous values.
		red = green = blue = 0;
		updating = false;
		BaseActivity.dismissPopup(popup);
		popup = null;
		BaseActivity.dismissDialog(dialog);
		dialog = null;

		Context context = activity;
		if(context == null)
		{
			AppLog.warn("CPD", "showDialogForReminderDateTimePick no context");
			return;
		}

		setColorComponents(startColor);
		popup = null;
		LinearLayout colorPickerDialogLayout = (LinearLayout)BaseActivity.inflaterOf(context).inflate(R.layout.color_picker_dialog_layout, null);
		dialog = DialogFactory.create(context, colorPickerDialogLayout);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background leaves the nine-patch section backgrounds as the visible
		// frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Must run before the sizeFieldForDigits calls below, which apply scale.
		scale = ViewUtils.getTextScale((int)AppSettings.getFontSize());

		LinearLayout topPartLayout = (LinearLayout)colorPickerDialogLayout.findViewById(R.id.colorPickerDialogTopPart);
		NinePatchDrawable npd = (NinePatchDrawable)DrawableUtils.getDrawable(context, R.mipmap.login_top);
		ViewUtils.setBackground(topPartLayout, npd);

		int topDialogPadding = ViewUtils.dpToPx(15.0f, context);
		LinearLayout captionLayout = (LinearLayout)colorPickerDialogLayout.findViewById(R.id.colorPickerDialogCaptionLayout);
		NinePatchDrawable npdCaption = (NinePatchDrawable)DrawableUtils.getDrawable(context, R.mipmap.login_top_content);
		ViewUtils.setBackground(captionLayout, npdCaption);
		captionLayout.setPadding(0, 0, 0, topDialogPadding);

		int dialogPadding = ViewUtils.dpToPx(10.0f, context);
		LinearLayout middlePartLayout = (LinearLayout)colorPickerDialogLayout.findViewById(R.id.colorPickerDialogMiddlePart);
		NinePatchDrawable npdMiddle = (NinePatchDrawable)DrawableUtils.getDrawable(context, R.mipmap.login_bottom_content);
		ViewUtils.setBackground(middlePartLayout, npdMiddle);
		middlePartLayout.setPadding(dialogPadding, 0, dialogPadding, 0);

		LinearLayout bottomPartLayout = (LinearLayout)colorPickerDialogLayout.findViewById(R.id.colorPickerDialogBottomPart);
		NinePatchDrawable npdBottom = (NinePatchDrawable)DrawableUtils.getDrawable(context, R.mipmap.login_bottom);
		ViewUtils.setBackground(bottomPartLayout, npdBottom);

		TextView captionTextView = (TextView)colorPickerDialogLayout.findViewById(R.id.colorPickerDialogCaptionText);
		ViewUtils.applyTextStyle(captionTextView, activity);
		TextView choseColorCaptionTextView = (TextView)colorPickerDialogLayout.findViewById(R.id.colorPickerDialogChoseColorCaptionText);
		ViewUtils.applyTextStyle(choseColorCaptionTextView, activity);
		TextView htmlColorCaptionTextView = (TextView)colorPickerDialogLayout.findViewById(R.id.colorPickerDialogHtmlCaptionText);
		ViewUtils.applyTextStyle(htmlColorCaptionTextView, activity);

		LinearLayout defaultColorsLayout = (LinearLayout)colorPickerDialogLayout.findViewById(R.id.colorPickerDialogDefColorsLayout);
		//Build color tiles for the screen width
		Point screenBounds = ScreenUtils.getDisplaySize(activity);
		// The shorter side is used so the tiles fit in either orientation.
		int screenWidth = Math.min(screenBounds.x, screenBounds.y);
		LinearLayout chosenColorLayout = (LinearLayout)colorPickerDialogLayout.findViewById(R.id.colorPickerDialogChosenColorLayout);
		chosenColorLayout.setBackgroundColor(Color.rgb(red, green, blue));

		// The tag of each seek bar holds its color component index (0 red, 1 green, 2 blue)
		SeekBar redSeekBar = (SeekBar)colorPickerDialogLayout.findViewById(R.id.colorPickerDialogRedSeekBar);
		// Each bar is tinted in its own component's color.
		tintSeekBar(redSeekBar, Color.parseColor("#F00000"));
		redSeekBar.setTag(String.valueOf(0));
		redSeekBar.setProgress(red);
		SeekBar greenSeekBar = (SeekBar)colorPickerDialogLayout.findViewById(R.id.colorPickerDialogGreenSeekBar);
		tintSeekBar(greenSeekBar, Color.parseColor("#008000"));
		greenSeekBar.setTag(String.valueOf(1));
		greenSeekBar.setProgress(green);
		SeekBar blueSeekBar = (SeekBar)colorPickerDialogLayout.findViewById(R.id.colorPickerDialogBlueSeekBar);
		tintSeekBar(blueSeekBar, Color.parseColor("#0000CF"));
		blueSeekBar.setTag(String.valueOf(2));
		blueSeekBar.setProgress(blue);

		EditText htmlColorEditText = (EditText)colorPickerDialogLayout.findViewById(R.id.colorPickerDialogHtmlColorEdit);
		// The hex field is sized for seven digits and the component fields for three, enough for
		// 255.
		ColorPicker.sizeFieldForDigits(htmlColorEditText, 7, context);
		htmlColorEditText.setText(String.format("%02X%02X%02X", red, green, blue));

		EditText redEditText = (EditText)colorPickerDialogLayout.findViewById(R.id.colorPickerDialogRedEdit);
		ColorPicker.sizeFieldForDigits(redEditText, 3, context);
		redEditText.setText(String.valueOf(red));
		redEditText.addTextChangedListener(ColorPicker.createComponentWatcher(0, activity, redSeekBar, htmlColorEditText, chosenColorLayout));
		EditText greenEditText = (EditText)colorPickerDialogLayout.findViewById(R.id.colorPickerDialogGreenEdit);
		ColorPicker.sizeFieldForDigits(greenEditText, 3, context);
		greenEditText.setText(String.valueOf(green));
		greenEditText.addTextChangedListener(ColorPicker.createComponentWatcher(1, activity, greenSeekBar, htmlColorEditText, chosenColorLayout));
		EditText blueEditText = (EditText)colorPickerDialogLayout.findViewById(R.id.colorPickerDialogBlueEdit);
		ColorPicker.sizeFieldForDigits(blueEditText, 3, context);
		blueEditText.setText(String.valueOf(blue));
		blueEditText.addTextChangedListener(ColorPicker.createComponentWatcher(2, activity, blueSeekBar, htmlColorEditText, chosenColorLayout));

		// One listener serves all three bars and uses each bar's tag to tell which component
		// moved.
		ComponentSeekListener seekListener = new ComponentSeekListener(redEditText, greenEditText, blueEditText, activity, htmlColorEditText, chosenColorLayout);
		redSeekBar.setOnSeekBarChangeListener(seekListener);
		greenSeekBar.setOnSeekBarChangeListener(seekListener);
		blueSeekBar.setOnSeekBarChangeListener(seekListener);

		ColorPicker.buildSwatches(activity, defaultColorsLayout, screenWidth, new SwatchClickListener(activity, redEditText, greenEditText, blueEditText, redSeekBar, greenSeekBar, blueSeekBar, htmlColorEditText, chosenColorLayout));

		// OK reports result 0 with the current packed color, then dismisses the dialog.
		ImageButton ok = (ImageButton)colorPickerDialogLayout.findViewById(R.id.colorPickerDialogBtnOk);
		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				if(resultListener != null)
					resultListener.onResult(0, ColorPicker.currentColor());
				BaseActivity.dismissDialog(dialog);
				dialog = null;
			}
		});

		// Cancel reports result 1, then dismisses the dialog.
		ImageButton cancel = (ImageButton)colorPickerDialogLayout.findViewById(R.id.colorPickerDialogBtnCancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				if(resultListener != null)
					resultListener.onResult(1, 0);
				BaseActivity.dismissDialog(dialog);
				dialog = null;
			}
		});

		// Any dismissal, such as back or a touch outside, also reports result 1 with color 0.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override public void onDismiss(DialogInterface dialog) {
				if(resultListener != null)
					resultListener.onResult(1, 0);
			}
		});
		dialog.show();
	}
}
