/*
 * Lets the user try a system font family, a size in sp and extra line spacing on an editable
 * sample text, and keeps those choices in the "fonttests" section of IniStorage. Three fields hold
 * the state: font name, size and spacing. Buttons, the font picker dialog and two text watchers
 * change them, and each change goes through updateFontViews, which syncs the label and fields,
 * then through applyFont, which restyles the preview. Settings are loaded in onCreate, onStart and
 * onResume and written back in onPause and onStop. The screen also shows density and screen size,
 * an update banner driven by handler messages, and buttons that open other screens or wipe the
 * database.
 */
package ru.talvovan.app_288000054413;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.animation.AppLog;

import text.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import helpers.SystemStateUtils;
import helpers.ErrorLog;
import app.animation.BundleUtils;
import app.animation.ViewUtils;
import app.animation.IniStorage;
import app.animation.DrawableUtils;

import app.data.Database;

import ru.talvovan.app_288000054413.utils.DialogConfig;
import ru.talvovan.app_288000054413.utils.VersionChecker;

/*
 * Активити для теста шрифтов в зависимости от настроечных параметров.
 */
public class FontTestActivity extends BaseActivity implements View.OnClickListener {

	private TextView currentFontNameView; // Текущее имя шрифта
	private EditText fontSizeEdit;
	private EditText previewEditText; // Образец текста
	private Button setFontButton;  // Кнопка "Выбрать шрифт"
	private Button setDefaultFontButton;  // Кнопка "Сбросить"
	private LinearLayout updateLayout;
	private Button updateButton;
	private Button increaseSizeButton;  // Увеличение размера шрифта
	private Button decreaseSizeButton;  // Уменьшение размера шрифта
	private TextView lineSpacingCaption;
	private EditText lineSpacingEdit;
	private Button decreaseLineSpacingButton;  // Уменьшение между строковых отступов
	private Button increaseLineSpacingButton;  // Увеличение между строковых отступов
	private TextView dpiWidthView;


	/**
	 * Null means no name is chosen; updateFontViews replaces any name absent from the system list
	 * with the name found for the label's typeface.
	 */
	private String currentFontName = null;  // Текущее имя шрифта
	/**
	 * Size in sp; zero or a negative value makes updateFontViews take the size from the font name
	 * label instead.
	 */
	private float fontSize = 0f;  // Текущий размер шрифта
	private float lineSpacing = 0f;  // Текущее между строковое расстояние
	/**
	 * Set right before the code itself writes the size EditText, so the watcher skips exactly one
	 * afterTextChanged call and does not parse back the value just written; the watcher clears it.
	 */
	private boolean suppressSizeWatcher = false;  // Флаг "не обрабатывать изменения в EditText"
	private boolean suppressLineSpacingWatcher = false;  // Флаг "не обрабатывать изменения в EditText"
	/**
	 * True when no line spacing was stored; updateFontViews then reads the label's own extra
	 * spacing once and clears the flag.
	 */
	private boolean resetLineSpacing = false;

	/**
	 * Static and shared by all instances; loadSystemFontNames clears and refills it on every
	 * lookup, so the adapter in the picker sees the same list object the index is computed from.
	 */
	private static List<String> fontFamilyNames = new ArrayList<>();

	/** Этот шрифт? */
	private boolean isFontName(String fontName) {
		return (indexOfFontName(fontName) >= 0);
	}

	/** Индекс этого шрифта */
	private int indexOfFontName(String fontName) {
		// A null name returns -1 without touching the list.
		if (fontName != null) {
			loadSystemFontNames();
			return fontFamilyNames.indexOf(fontName);
		} else
			return -1;
	}

	/**
	 * По типу шрифта определить его имя. Если не сработает, то вернется unknown.
	 */
	private String findFontName(Typeface typeface) {
		// Scans Typeface's sSystemFontMap, read by reflection, for an entry whose Typeface equals
		// the given one; any failure, such as a missing field or denied access, is logged and
		// "unknown" is returned.
		String fontName = "unknown";
		if (typeface != null) {
			try {
				// Получить экземпляр шрифта по умолчанию.
				Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
				// Получить поле с картой системных шрифтов.
				Field field = Typeface.class.getDeclaredField("sSystemFontMap");
				field.setAccessible(true);
				// Определить имя по типу шрифта.
				Map<String, Typeface> fontMap = (Map<String, Typeface>)field.get(defaultTypeface);
				// The first matching entry in the map's iteration order wins, so when several
				// names map to equal typefaces only one of them is returned.
				for (Map.Entry<String, Typeface> entry : fontMap.entrySet()) {
					Typeface currentTypeface = entry.getValue();
					if (currentTypeface.equals(typeface)) {
						fontName = entry.getKey();
						break;
					}
				}
			} catch (Exception e) {
				ErrorLog.logException(e);
			}
		}
		return fontName;
	}

	/**
	 * Получить список наименований системных шрифтов
	 */
	private void loadSystemFontNames() {
		// Cleared first so repeated calls do not duplicate names; if reflection fails the list
		// stays empty and indexOfFontName returns -1 for every name.
		fontFamilyNames.clear();
		try {
			// Получить экземпляр шрифта по умолчанию.
			Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
			// Получить поле с картой системных шрифтов.
			Field field = Typeface.class.getDeclaredField("sSystemFontMap");
			field.setAccessible(true);
			// Получить имена всех шрифтов.
			Map<String, Typeface> fontMap = (Map<String, Typeface>)field.get(defaultTypeface);
			for (Map.Entry<String, Typeface> entry : fontMap.entrySet())
				fontFamilyNames.add(entry.getKey());
		} catch (Exception e) {
			ErrorLog.logException(e);
		}
	}

	private void updateDeviceInfo() {
		if (dpiWidthView != null) {
			// Produces text such as "DPI=480, SD=3.0, w=1080 px, h=1920 px".
			String s = String.format("DPI=%s", String.valueOf(DrawableUtils.getDensityDpi()));
			s += String.format(", SD=%s", String.valueOf(DrawableUtils.getScaledDensity()));
			Point sz = getScreenSize();
			s += String.format(", w=%d px, h=%d px", sz.x, sz.y);
			dpiWidthView.setText(s);
		}
	}

	/**
	 * Fills values that are still missing from currentFontNameView before showing them. isSetSize
	 * decides whether the two EditTexts are rewritten; callers reacting to typing pass false so
	 * the user's text is left alone.
	 */
	private void updateFontViews(boolean isSetSize) {
		if (currentFontNameView != null) {
			if (!isFontName(currentFontName)) currentFontName = findFontName(currentFontNameView.getTypeface());
			// The label's text size comes in px and is converted to sp, the unit applyFont uses.
			if (fontSize <= 0) fontSize = ViewUtils.pxToSp(currentFontNameView.getTextSize(), this);  // В sp
			if (resetLineSpacing) {  // getLineSpacingExtra доступен начиная с API 16
				resetLineSpacing = false;
				// Below API 16 the spacing keeps the value parsed from storage, which is 0 when it
				// was blank.
				if (AppLog.isSdkAtLeast(16)) lineSpacing = currentFontNameView.getLineSpacingExtra();
			}
		}
		if (currentFontNameView != null) currentFontNameView.setText(currentFontName);
		if ((fontSizeEdit != null) && isSetSize) {
			// The flag must be set before setText so the watcher ignores this programmatic change
			// instead of reacting to it as user input.
			suppressSizeWatcher = true;
			fontSizeEdit.setText(String.valueOf(fontSize));
		}
		if ((lineSpacingEdit != null) && isSetSize) {
			suppressLineSpacingWatcher = true;
			lineSpacingEdit.setText(String.valueOf(lineSpacing));
		}
	}

	/** Загрузить значения полей с настроек */
	private void loadSettings() {
		suppressSizeWatcher = true;
		currentFontName = IniStorage.readString("fonttests", "fonttests_name", "", true);
		// An empty stored name becomes null, so updateFontViews derives the name from the label.
		if (currentFontName.length() == 0) currentFontName = null;
		// A missing or unparsable size gives -1, which updateFontViews replaces with the label's
		// size.
		fontSize = StringUtils.parseFloat(IniStorage.readString("fonttests", "fonttests_spsize", "", true), -1.0f);
		String sLineSpacingSize = IniStorage.readString("fonttests", "fonttests_linespacingsize", "", true);
		// A blank stored spacing means none was saved; the label's spacing is used then instead of
		// the 0 parsed below.
		resetLineSpacing = (sLineSpacingSize.trim().length() == 0);
		lineSpacing = StringUtils.parseFloat(sLineSpacingSize, 0.0f);
		updateFontViews(true);
		String text = IniStorage.readString("fonttests", "fonttests_text", "Test text", true);
		if (previewEditText != null) previewEditText.setText(text);
	}

	/** Сохранить значения полей в настройках */
	private void saveSettings() {
		// A null name is stored as "", which loadSettings turns back into null.
		IniStorage.writeString("fonttests", "fonttests_name", StringUtils.defaultIfNull(currentFontName, ""), true);
		IniStorage.writeFloat("fonttests", "fonttests_spsize", fontSize, true);
		IniStorage.writeFloat("fonttests", "fonttests_linespacingsize", lineSpacing, true);
		IniStorage.writeString("fonttests", "fonttests_text", (previewEditText != null) ? previewEditText.getText().toString() : "", true);
	}

	private void applyFont() {
		if (previewEditText != null) {
			// A null family name gives the default family.
			Typeface typeface = Typeface.create(currentFontName, Typeface.NORMAL);
			previewEditText.setTypeface(typeface);
			ViewUtils.setTextSizeSp(previewEditText, fontSize);  // В sp
			ViewUtils.setLineSpacing(previewEditText, lineSpacing);
		}
	}

	/**
	 * Shows the system families as a single-choice list with the current font checked; an index of
	 * -1 leaves nothing checked. A pick updates the label without rewriting the EditTexts,
	 * restyles the preview and closes the dialog; Cancel changes nothing.
	 */
	private void showFontPicker(Activity activity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle("Выбрать шрифт");
		alert.setNegativeButton("Отмена", null);

		loadSystemFontNames();
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice, fontFamilyNames);
		int checkedItem = indexOfFontName(currentFontName);
		alert.setSingleChoiceItems(arrayAdapter, checkedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index) {
				if (index >= 0) {
					currentFontName = fontFamilyNames.get(index);
					updateFontViews(false);
					applyFont();
				}
				try {
					dialog.dismiss();
				} catch (Exception ignored) {}
			}
		});
		alert.show();
	}


	@Override
	public void updateTitle() {
		super.updateTitle();
		setTitleText(StringUtils.getString(this, R.string.action_font_tests));
		applyTitle();
	}

	// Проверить, изображать ли окно обновления ПО
	public void updateUpdateLayoutVisibility() {
		// A negative available version means no update, which hides the banner.
		boolean isAvaliableUpdate = (SystemStateUtils.getAvailableUpdateVersion() >= 0);
		if (updateLayout != null)
			updateLayout.setVisibility((isAvaliableUpdate) ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (super.handleMessage(msg)) return true;
		// The message is never consumed here: false is returned even after the banner is
		// refreshed.
		if ((msg.what == 3) && (msg.arg1 == 7)) updateUpdateLayoutVisibility();  // Уведомление о смене статуса обновления
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (intent == null) return;
		if ((requestCode == 10) && (resultCode == Activity.RESULT_OK)) {
			String chosen = BundleUtils.getIntentString(intent, "chosen_item_fragment", "");
			if (chosen.startsWith("base_activity_")) {
				if (chosen.replace("base_activity_", "").equals("font_test")) {  //Свой айтем не обрабатываем
				}
			}
		}
	}

	@Override
	public void onClick(final View v) {
		String s;

		switch (v.getId()) {
		  case R.id.activityFontTestVMG:
			  Intent intent = new Intent(FontTestActivity.this, VMGDemoActivity.class);
			  BaseActivity.startChildActivity(this, intent, "fta:vmg");
			  break;
		  case R.id.activityFontTestSetFontBtn:
			  showFontPicker(this);
			  break;
		  case R.id.activityFontTestSetDefFontBtn:
			  // Sets the preview's typeface back to the default; updateFontViews then replaces the
			  // "unknown" name if it is not in the list, and applyFont applies the resulting name.
			  ViewUtils.resetTypeface(previewEditText, this);
			  currentFontName = "unknown";
			  updateFontViews(false);
			  applyFont();
			  break;
		  case R.id.activityFontTestIncSizeBtn:
			  if (fontSizeEdit == null) return;
			  // The size EditText is written without the suppress flag, so its watcher parses the
			  // new text, stores it and restyles the preview.
			  fontSize += 1;
			  s = String.valueOf(fontSize);
			  fontSizeEdit.setText(s);
			  break;
		  case R.id.activityFontTestDecSizeBtn:
			  // Only sizes above 1 are decremented, so 2.0 goes to 1.0 and then the button does
			  // nothing.
			  if ((fontSizeEdit == null) || (fontSize <= 1)) return;
			  fontSize -= 1;
			  s = String.valueOf(fontSize);
			  fontSizeEdit.setText(s);
			  break;
		  case R.id.activityFontTestIncLineSpacingBtn:
			  if (lineSpacingEdit == null) return;
			  // Float steps of 0.1 can show values such as 0.3000001 in the field; the decrease
			  // button below has no lower bound, so spacing can become negative.
			  lineSpacing += 0.1f;
			  s = String.valueOf(lineSpacing);
			  lineSpacingEdit.setText(s);
			  break;
		  case R.id.activityFontTestDecLineSpacingBtn:
			  if ((lineSpacingEdit == null)) return;
			  lineSpacing -= 0.1f;
			  s = String.valueOf(lineSpacing);
			  lineSpacingEdit.setText(s);
			  break;
		  case R.id.activityFontTestUpdate:
			  VersionChecker.showUpdateDialog(this);
			  break;
		  case R.id.activityFontTestINI:
			  intent = new Intent(FontTestActivity.this, IniContentsActivity.class);
			  BaseActivity.startChildActivity(this, intent, "fta:ini");
			  break;
		  case R.id.activityFontTestShowDB:
			  intent = new Intent(FontTestActivity.this, AndroidDatabaseManager.class);
			  BaseActivity.startChildActivity(this, intent, "fta:db");
			  break;
		  case R.id.activityFontTestClearDB:
			  // On the confirming action, 2, every database table is cleared and the process ends
			  // immediately.
			  DialogActivity.showDialog(this, new DialogConfig("База данных",
					  "Удалить все данные из базы данных?", 2, -3), new DialogConfig.ConfirmListener() {
				  @Override
				  public void onAction(DialogConfig cfg, int action) {
					  if (action == 2) {
						  Database.clearAll();
						  // System.exit does not run the remaining lifecycle callbacks, so
						  // saveSettings in onPause and onStop is not called after the wipe.
						  System.exit(0);
					  }
				  }
			  }, false);
			  break;
		}
	}

	@Override
	public String getScreenName() {
		return "FontTestActivity";
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateDeviceInfo();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_font_tests);

		currentFontNameView = (TextView)findViewById(R.id.activityFontTestCurrFontName);
		dpiWidthView = (TextView)findViewById(R.id.activityFontTestsDPIWidthTextView);
		ViewUtils.styleText(currentFontNameView);
		ViewUtils.styleText(dpiWidthView);
		ViewUtils.styleText(findViewById(R.id.activityFontTestFontNameCaption));
		ViewUtils.styleText(findViewById(R.id.activityFontTestFontSizeCaption));

		fontSizeEdit = (EditText)findViewById(R.id.activityFontTestFontSizeValue);
		ViewUtils.styleText(fontSizeEdit);

		setFontButton = (Button)findViewById(R.id.activityFontTestSetFontBtn);
		ViewUtils.styleControl(setFontButton);
		setDefaultFontButton = (Button)findViewById(R.id.activityFontTestSetDefFontBtn);
		ViewUtils.styleControl(setDefaultFontButton);
		increaseSizeButton = (Button)findViewById(R.id.activityFontTestIncSizeBtn);
		ViewUtils.styleControl(increaseSizeButton);
		decreaseSizeButton = (Button)findViewById(R.id.activityFontTestDecSizeBtn);
		ViewUtils.styleControl(decreaseSizeButton);

		lineSpacingCaption = (TextView)findViewById(R.id.activityFontTestLineSpacingCaption);
		ViewUtils.styleText(lineSpacingCaption);
		lineSpacingEdit = (EditText)findViewById(R.id.activityFontTestLineSpacingValue);
		ViewUtils.styleControl(lineSpacingEdit);
		increaseLineSpacingButton = (Button)findViewById(R.id.activityFontTestIncLineSpacingBtn);
		ViewUtils.styleControl(increaseLineSpacingButton);
		decreaseLineSpacingButton = (Button)findViewById(R.id.activityFontTestDecLineSpacingBtn);
		ViewUtils.styleControl(decreaseLineSpacingButton);

		Button btn = (Button)findViewById(R.id.activityFontTestVMG);
		ViewUtils.styleControl(btn);
		btn.setOnClickListener(this);

		btn = (Button)findViewById(R.id.activityFontTestINI);
		ViewUtils.styleControl(btn);
		btn.setOnClickListener(this);

		btn = (Button)findViewById(R.id.activityFontTestShowDB);
		ViewUtils.styleControl(btn);
		btn.setOnClickListener(this);

		btn = (Button)findViewById(R.id.activityFontTestClearDB);
		ViewUtils.styleControl(btn);
		btn.setOnClickListener(this);
		// The database wipe button is shown only when AppLog reports a debug build.
		btn.setVisibility(AppLog.isDebug() ? View.VISIBLE : View.GONE);

		updateLayout = (LinearLayout)findViewById(R.id.activityFontTestUpdateLayout);
		updateButton = (Button)findViewById(R.id.activityFontTestUpdate);
		ViewUtils.styleControl(updateButton);
		// Stays hidden until onStart or onResume checks for an available update.
		updateLayout.setVisibility(View.GONE); // Для начала сделать невидимым

		setFontButton.setOnClickListener(this);
		setDefaultFontButton.setOnClickListener(this);
		increaseSizeButton.setOnClickListener(this);
		decreaseSizeButton.setOnClickListener(this);
		increaseLineSpacingButton.setOnClickListener(this);
		decreaseLineSpacingButton.setOnClickListener(this);
		updateButton.setOnClickListener(this);

		previewEditText = (EditText)findViewById(R.id.activityFontTestText);
		ViewUtils.styleControl(previewEditText);
		NinePatchDrawable d = (NinePatchDrawable) DrawableUtils.getDrawable(this, R.drawable.msg_bg_in);
		ViewUtils.setBackground(previewEditText, d);
		// Lets the preview text scroll when it is longer than the view.
		previewEditText.setMovementMethod(new ScrollingMovementMethod());

		// Parses the typed size; unparsable or non-positive input becomes 1.0 and the field is
		// rewritten (isSetSize true), which sets the suppress flag so the rewrite does not
		// re-enter this watcher. Example: "abc" parses to -1, becomes 1.0, and the field shows
		// "1.0"; "14" is stored as 14.0 and the field keeps "14".
		fontSizeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable edit) {
				if (FontTestActivity.this.suppressSizeWatcher) {  // Только один раз
					FontTestActivity.this.suppressSizeWatcher = false;
					return;
				}
				FontTestActivity.this.fontSize = StringUtils.parseFloat(edit.toString(), -1.0f);
				boolean isSet = ((FontTestActivity.this.fontSize > 0.0f) ? true : false);
				if (!isSet) FontTestActivity.this.fontSize = 1.0f;
				FontTestActivity.this.updateFontViews(!isSet);
				FontTestActivity.this.applyFont();
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { /* Do nothing */ }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* Do nothing */ }
		 });

		lineSpacingEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable edit) {
				if (FontTestActivity.this.suppressLineSpacingWatcher) {
					FontTestActivity.this.suppressLineSpacingWatcher = false;
					return;
				}
				// Unparsable text gives 0. The fields are not rewritten, so typing is not
				// overwritten.
				FontTestActivity.this.lineSpacing = StringUtils.parseFloat(edit.toString(), 0.0f);
				FontTestActivity.this.updateFontViews(false);
				FontTestActivity.this.applyFont();
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { /* Do nothing */ }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* Do nothing */ }
		 });

		// Settings must be loaded before applyFont, which reads the name, size and spacing fields
		// to style the preview.
		loadSettings();
		applyFont();
		updateDeviceInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onPause and onStop both save, and onStart and onResume both reload, so the values make a
		// round trip through storage each time the screen comes back.
		saveSettings();
	}

	@Override
	public void onResume() {
		super.onResume();
		loadSettings();
		updateUpdateLayoutVisibility();
	}

	@Override
	public void onStart() {
		super.onStart();
		loadSettings();
		updateUpdateLayoutVisibility();
	}

	@Override
	public void onStop() {
		super.onStop();
		saveSettings();
	}

}
