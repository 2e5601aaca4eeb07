/*
 * Android screen that gathers a new organisation's details, lets the user attach a logo from the
 * camera or the gallery, and sends everything to the server as a multipart POST. Countries and
 * company types come from option markup embedded in the code. Regions, region parts and cities are
 * fetched from the server in a cascade: each spinner selection hides the levels below it and
 * starts a GeoItemsLoadTask, whose result refills the next spinner and may start the next load.
 * Every spinner pairs a name list, which its adapter displays, with a name-to-id map that
 * getSelectedId reads back when collectFormData builds the request. CompanyCreateTask posts the
 * form and then either finishes the screen or hands per-field server errors to showErrors, which
 * fills red captions registered under server field names and scrolls to the earliest one.
 */
package ru.talvovan.app_288000054413;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.animation.AppLog;
import app.animation.AsyncTaskBase;
import common.BackgroundUtils;
import app.animation.DrawableUtils;
import app.animation.HttpConfigurer;
import common.ImagePickerUtils;
import app.animation.JsonUtils;
import common.MultipartUtils;
import app.animation.ScreenUtils;
import app.animation.ServerConfig;
import app.animation.TaskTracker;
import app.animation.ViewUtils;
import model.ElementFactory;
import platform.Localizer;
import core.SystemUtils;
import text.HtmlOptionParser;
import text.StringUtils;
import app.element.ui.AppSettings;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import ru.talvovan.app_288000054413.utils.CameraUtils;

/**
 * One onClick serves four views: cancel, the logo-load text, the logo delete text and OK. Each is
 * told apart by its view id.
 */
public class RegisterCompanyActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Scroll container of the whole form. scrollToView scrolls it, and getTopOffsetInGroup stops
     * adding offsets when it reaches this view.
     */
    private ScrollView scrollView;
    /**
     * Captions beside each input. onCreate puts all of them into labels, so resizeLabels can give
     * them one common width and the styling loop can address them by index.
     */
    private TextView countryLabel;
    private TextView regionLabel;
    private TextView provinceLabel;
    private TextView cityLabel;
    private TextView streetAddressLabel;
    private TextView typeLabel;
    private TextView nameLabel;
    private TextView innLabel;
    private TextView kppLabel;
    private TextView descriptionLabel;
    private TextView phoneLabel;
    private TextView faxLabel;
    private TextView emailLabel;
    private TextView siteLabel;
    private TextView postAddressLabel;
    private TextView legalAddressLabel;
    private TextView logoLabel;

    /**
     * Free-text inputs. collectFormData reads each one under its server field name, and blank or
     * null text is sent as an empty string.
     */
    private EditText streetAddressEdit;
    private EditText nameEdit;
    private EditText innEdit;
    private EditText kppEdit;
    private EditText descriptionEdit;
    private EditText phoneEdit;
    private EditText faxEdit;
    private EditText emailEdit;
    private EditText siteEdit;
    private EditText postAddressEdit;
    private EditText legalAddressEdit;

    /**
     * Small captions under the four phone-number parts. setFieldWidth makes each one as wide as
     * the input above it, including that input's right margin.
     */
    private TextView phoneCountryCodeLabel;
    private TextView phoneOperatorCodeLabel;
    private TextView phoneNumberLabel;
    private TextView phoneAddNumberLabel;

    /**
     * Phone number entered in parts. Only the country-code part is filled by code, from the
     * dialling code of the chosen country, through setPhoneCountryCode.
     */
    private EditText phoneCountryCodeEdit;
    private EditText phoneOperatorCodeEdit;
    private EditText phoneNumberEdit;
    private EditText phoneAddNumberEdit;

    /**
     * Tappable text that opens the camera/gallery popup. It is hidden while a logo preview is
     * shown and shown again when the logo is deleted.
     */
    private TextView logoLoadText;

    private TextView okText;
    private TextView cancelText;
    /**
     * Preview row and image for the picked logo. The row starts GONE and is made visible only
     * after onActivityResult decodes an image.
     */
    private LinearLayout logoPreviewLayout;
    private ImageView logoPreviewImage;
    private TextView deleteLogoText;

    /**
     * Scale factor for every text size on the screen. It stays 0 until onCreate derives it from
     * the app font setting, and all styling helpers and adapters read it.
     */
    private float textScale = 0;

    /**
     * Request codes that resultToSource and onRequestPermissionsResult use to tell apart the
     * gallery result, the camera result and the storage-permission request. The camera code is
     * also passed to CameraUtils and ImagePickerUtils.
     */
    private static final int REQUEST_GET_CONTENT = 160;
    private static final int REQUEST_IMAGE_CAPTURE = 5566;
    private static final int REQUEST_PERMISSION_GET_CONTENT = 159;

	/**
	 * Rows that hold each spinner. getSelectedId treats a GONE row as having no selection, so
	 * hiding a level also drops its id from the request.
	 */
	private LinearLayout countryLayout;
	private LinearLayout regionLayout;
	private LinearLayout provinceLayout;
	private LinearLayout cityLayout;
    private LinearLayout typeLayout;

    /**
     * The order is fixed by onCreate, and the styling loop there picks labels by index, so
     * inserting a label shifts which labels keep their layout colour.
     */
    private ArrayList<TextView> labels = new ArrayList<TextView>();
    /**
     * Both are set together in onActivityResult once the picked image decodes, and both are
     * cleared together on delete. CompanyCreateTask uploads a logo only when both are non-null.
     */
    private String logoPath = null;
    private Uri logoUri = null;

    private Spinner countrySpinner;
	private Spinner regionSpinner;
	private Spinner provinceSpinner;
	private Spinner citySpinner;
    private Spinner typeSpinner;

	/**
	 * Each adapter wraps its name list object directly, so changing that list in place and calling
	 * notifyDataSetChanged refreshes the spinner.
	 */
	private ArrayAdapter<String> countryAdapter = null;
	private ArrayAdapter<String> regionAdapter = null;
	private ArrayAdapter<String> provinceAdapter = null;
	private ArrayAdapter<String> cityAdapter = null;
    private ArrayAdapter<String> typeAdapter = null;

    /**
     * For every level, the list gives the display order and the map turns a displayed name back
     * into a server id. Both are keyed by name, so two entries with the same text would share one
     * map slot, holding the id added last.
     */
    private ArrayList<String> countryNames = new ArrayList<String>();
    private HashMap<String, Integer> countryIds = new HashMap<String, Integer>();
    /**
     * Dialling code per country name, stored with its leading plus; onCountrySelected strips the
     * plus before filling the phone field.
     */
    private HashMap<String, String> countryCodes = new HashMap<String, String>();

    private ArrayList<String> regionNames = new ArrayList<String>();
	private HashMap<String, Integer> regionIds = new HashMap<String, Integer>();

    private ArrayList<String> provinceNames = new ArrayList<String>();
	private HashMap<String, Integer> provinceIds = new HashMap<String, Integer>();

    private ArrayList<String> cityNames = new ArrayList<String>();
    private HashMap<String, Integer> cityIds = new HashMap<String, Integer>();

    private ArrayList<String> typeNames = new ArrayList<String>();
    private HashMap<String, Integer> typeIds = new HashMap<String, Integer>();

    /**
     * Server field names in registration order. showErrors uses an index into this list to pick
     * the earliest reported field to scroll to.
     */
    private ArrayList<String> fieldTags = new ArrayList<String>();
    /**
     * Error caption view per server field name. Several names can point at the same view, for
     * example the three name-related keys registered in onCreate.
     */
    private Map<String, View> fieldViews = new HashMap<String, View>();
    /**
     * Runs the base setup, sets the toolbar title and then calls loadData from BaseActivity.
     */
    @Override
    public void setupViews() {
        super.setupViews();

        setToolbarTitle("Новая организация");
        loadData();
    }

    /**
     * Adds view's top to offset and climbs one parent per call until the parent is target, giving
     * the view's y position inside target's content. Example: a row at top 40 inside a block at
     * top 600 that sits directly in the scroll view gives 40 on the first call; the block's parent
     * is the target, so the second call adds 600 and returns 640.
     */
    private int getTopOffsetInGroup(final ViewGroup target, final android.view.ViewParent group, final View view, int offset) {
        final ViewGroup father = (ViewGroup) group;
        offset = offset + view.getTop();

        if(father != null && !father.equals(target)) {
            return getTopOffsetInGroup(target, father.getParent(), father, offset);
        } else {
            return offset;
        }
    }

    /**
     * Creates a file for the photo, turns it into a Uri through CameraUtils and starts the capture
     * intent for a result. Each point of failure (no file, no Uri, no camera app) shows its own
     * toast and starts nothing.
     */
    private void openCamera() {
        AppLog.debug("RCA", "before openCamera");

        File photoFile = CameraUtils.createImageFile(REQUEST_IMAGE_CAPTURE);

        if(photoFile == null) {
            AppLog.debug("RCA", "! openCamera failed - no file!");
            Toast.makeText(RegisterCompanyActivity.this,
                    "Не удалось создать файл для изображения", Toast.LENGTH_LONG).show();
            return;
        }

        Uri photoUri = CameraUtils.getUriForFile(photoFile);

        if(photoUri != null) {
            // EXTRA_OUTPUT tells the camera app to write the full-size image to photoUri rather
            // than return a thumbnail; onActivityResult then reads the image back by Uri.
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            boolean isValid = true;

            // From API level 30 the resolveActivity check is skipped and the intent is launched
            // directly. On lower levels, a device with no matching camera app gets a toast instead
            // of a launch.
            if(SystemUtils.isSdkAtLeast(30))
                isValid = true;
            else
                isValid = cameraIntent.resolveActivity(getPackageManager()) != null;

            if(isValid) {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                BaseActivity.startActivityForResultSafe(this, cameraIntent, REQUEST_IMAGE_CAPTURE, "rca:openCamera");
            } else {
                AppLog.warn("RCA", "! openCamera failed !");
                Toast.makeText(RegisterCompanyActivity.this,
                        "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
            }
        } else {
            AppLog.warn("RCA", "! openCamera failed - no uri for file!");

            Toast.makeText(RegisterCompanyActivity.this,
                    "Не удалось создать получить ссылку для изображения", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens one chooser that offers both a GET_CONTENT picker and a MediaStore ACTION_PICK
     * gallery. The pick intent goes in as an extra initial intent, so apps for either route appear
     * in the same list, and the result arrives with REQUEST_GET_CONTENT.
     */
    private void openGallery() {
        AppLog.debug("RCA", "before openGallery");

        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("image/*");
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        Intent chooserIntent = Intent.createChooser(getContentIntent, "Выбрать изображение");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { pickIntent });
        BaseActivity.startActivityForResultSafe(this, chooserIntent, REQUEST_GET_CONTENT, "rca:openGallery");
    }

    /**
     * Applies the app font and textScale, the form's edit background, and a 5 dp left padding with
     * no top, right or bottom padding. A null view is ignored.
     */
    public void styleEditText(EditText editText) {
        if(editText == null) return;

        ViewUtils.applyFont(editText, this);
        ViewUtils.applyScale(editText, textScale);

        editText.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        editText.setPadding(ViewUtils.dpToPx(5, this), 0, 0, 0);
    }

    /**
     * Sets the text size from fontScale. With isError false the text is forced to black; with true
     * the colour from the layout, or one the caller sets later, is kept.
     */
    public void styleTextView(TextView textView, float fontScale, boolean isError) {
        if(textView == null)
            return;

        ViewUtils.applyTextSize(textView, this, fontScale);

        if(!isError)
            textView.setTextColor(Color.parseColor("#000000"));
    }

    /**
     * Sizes an input to fit symbolCount digits and gives the caption below it the same width, so
     * each caption lines up under its field. Null views or a negative count leave the layout
     * unchanged.
     */
    public void setFieldWidth(EditText editText, TextView textView, int symbolCount, boolean isLastOne) {
        if(editText == null) return;
        if(textView == null) return;
        if(symbolCount < 0) return;

        // The width is measured from a string of nines at the input's own text size. Example:
        // symbolCount 4 measures "9999"; if that is 48 px, the input becomes 48 px wide.
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(editText.getTextSize());
        StringBuilder sb = new StringBuilder();

        for(int count = 0; count < symbolCount; count++)
            sb.append("9");

        int width = (int)textPaint.measureText(sb.toString(), 0, sb.length());
        LinearLayout.LayoutParams editTextLayoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = ViewUtils.dpToPx(5, this);

        // Every field except the last gets a 5 dp right margin, and the caption width includes it.
        // Example: with 48 px text and a 15 px margin (5 dp at density 3), the caption is 63 px
        // wide.
        if(!isLastOne) {
            editTextLayoutParams.rightMargin = margin;
            width = width + margin;
        }

        editText.setLayoutParams(editTextLayoutParams);

        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The last caption wraps its own content instead, and its parent row gets weight 1 so it
        // takes the row's remaining space.
        if(isLastOne) {
            textViewLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

            LinearLayout parent = (LinearLayout)textView.getParent();

            if(parent != null) {
                LinearLayout.LayoutParams parentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                parentLayoutParams.weight = 1;
                parent.setLayoutParams(parentLayoutParams);
            }
        }

        textView.setLayoutParams(textViewLayoutParams);
    }

    /**
     * Changes only the width of the existing layout params. A view that has no params yet is left
     * alone.
     */
    public void setViewWidth(TextView textView, int width) {
        if(textView == null) return;

        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();

        if(layoutParams != null) {
            layoutParams.width = width;
            textView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Shows or clears an error caption. An empty or null caption empties the text and hides the
     * parent row. Any other caption is appended on a new line after existing text, so several
     * errors aimed at one shared view stack up. Views that are not TextViews are ignored.
     */
    public void appendCaption(View view, String captionText) {
        if(view == null)
            return;

        if(!(view instanceof TextView))
            return;

        TextView textView = (TextView)view;
        ViewParent parent = view.getParent();
        boolean isEmpty = true;

        // The empty case is how registerErrorView hides every caption row at startup.
        if(captionText == null || captionText.length() == 0) {
            textView.setText("");
        } else {
            // Example: a view already showing "Уникальное имя уже занято" that gets a second
            // caption ends with both lines, joined by "\r\n".
            String originalText = textView.getText().toString();
            if(originalText.length() > 0)
                originalText += "\r\n" + captionText;
            else
                originalText = captionText;

            textView.setText(originalText);
            isEmpty = false;
        }

        // Only a LinearLayout parent is toggled; a caption inside any other container keeps its
        // visibility.
        if(parent instanceof LinearLayout)
            ((LinearLayout) parent).setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * Adds the pair only when the map, the key and the value are all non-null, so a null value
     * leaves out that field instead of sending the text "null".
     */
    public void putIfNotNull(HashMap<String, String> dictionary, String key, String value) {
        if(dictionary == null)
            return;

        if(key != null && value != null) {
            dictionary.put(key, value);
        }
    }

    /**
     * Writes one form value into dictionary. EditText content is always written, with null text as
     * an empty string. Spinner values go through the id getter chosen by fieldId and may be left
     * out. Any other view type adds nothing.
     */
    public void putFieldValue(View view, String fieldId, HashMap<String, String> dictionary) {
        if(view == null || fieldId == null || dictionary == null)
            return;

        if(view instanceof EditText)
            dictionary.put(fieldId, StringUtils.defaultIfNull(readText((EditText)view), ""));
        else if(view instanceof Spinner) {
            int id = -1;

            // Maps each server field name to its id getter. A name not listed here keeps id -1, so
            // nothing is written for it.
            switch(fieldId) {
                case "company_type":
                    id = getCompanyTypeId();
                    break;

                case "country_id":
                    id = getCountryId();
                    break;

                case "region_id":
                    id = getRegionId();
                    break;

                case "region_part_id":
                    id = getProvinceId();
                    break;

                case "city_id":
                    id = getCityId();
                    break;
            }

            String value = null;

            // Id -1 (row hidden, lists empty, nothing selected or unknown name) leaves the key
            // out. Id 0 (a prompt entry such as the company-type option with value 0) is sent as
            // an empty string. A positive id is sent as its decimal text, so 77 becomes "77".
            if(id >= 0)
                value = "" + (id == 0 ? "" : id);

            if(value != null)
                dictionary.put(fieldId, value);
        }
    }

    /**
     * Replaces the city choices with a server result. Empty or null input hides the city row and
     * empties its data. A null adapter only empties the data. Otherwise the row is shown and
     * itemToSelect is selected when it is not negative. Nothing follows the selection, since the
     * city spinner has no selection listener.
     */
    public void updateCities(ArrayList<String> names, HashMap<String, Integer> ids, int itemToSelect) {
        if(names == null || names.size() == 0 || ids == null || ids.size() == 0) {
            hideCity();
            cityNames.clear();
            cityIds.clear();
            return;
        }

        if(cityAdapter == null) {
            cityNames.clear();
            cityIds.clear();
            return;
        }

        // The lists are changed in place because the adapter holds these same objects; assigning
        // new lists would leave the spinner showing the old entries.
        cityNames.clear();
        cityNames.addAll(names);
        cityIds.clear();
        cityIds.putAll(ids);
        cityAdapter.notifyDataSetChanged();

        if(cityLayout != null)
            cityLayout.setVisibility(View.VISIBLE);

        if(itemToSelect >= 0 && citySpinner != null)
            citySpinner.setSelection(itemToSelect);
    }

    // country data loader from form
    public int fillCountries() {
        // Clears all three country collections first, so a repeated call replaces the list instead
        // of appending a second copy.
        countryIds.clear();
        countryNames.clear();
        countryCodes.clear();

        // Embedded option markup. Each option carries the country id in value, the dialling code
        // in data-code and the display name as its text; the first option is a prompt with an
        // empty value, and one option carries a selected attribute.
        String contents = "    \t\t\t<option value=\"\">Выберите страну</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+7\" selected=\"\" value=\"2\">Россия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+380\" value=\"1\">Украина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+375\" value=\"23\">Беларусь</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+7\" value=\"3\">Казахстан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+61\" value=\"5\">Австралия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+43\" value=\"6\">Австрия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+994\" value=\"7\">Азербайджан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+355\" value=\"8\">Албания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+213\" value=\"9\">Алжир</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"10\">Американское Самоа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1264\" value=\"11\">Ангилья</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+244\" value=\"12\">Ангола</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+376\" value=\"13\">Андорра</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1268\" value=\"14\">Антигуа и Барбуда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+54\" value=\"15\">Аргентина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+374\" value=\"16\">Армения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+297\" value=\"17\">Аруба</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+93\" value=\"18\">Афганистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1242\" value=\"19\">Багамы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+880\" value=\"20\">Бангладеш</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1246\" value=\"21\">Барбадос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+973\" value=\"22\">Бахрейн</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+501\" value=\"24\">Белиз</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+32\" value=\"25\">Бельгия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+229\" value=\"26\">Бенин</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1441\" value=\"27\">Бермудские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+359\" value=\"28\">Болгария</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+591\" value=\"29\">Боливия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+387\" value=\"30\">Босния и Герцеговина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+267\" value=\"31\">Ботсвана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+55\" value=\"32\">Бразилия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1284\" value=\"40\">Британские Виргинские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+673\" value=\"33\">Бруней-Даруссалам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+226\" value=\"34\">Буркина-Фасо</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+257\" value=\"35\">Бурунди</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+975\" value=\"36\">Бутан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+678\" value=\"37\">Вануату</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"146\">Ватикан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+44\" value=\"174\">Великобритания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+36\" value=\"38\">Венгрия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+58\" value=\"39\">Венесуэла</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1340\" value=\"41\">Виргинские острова США</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+84\" value=\"42\">Вьетнам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+241\" value=\"43\">Габон</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+509\" value=\"44\">Гаити</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+592\" value=\"45\">Гайана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+220\" value=\"46\">Гамбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+233\" value=\"47\">Гана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+590\" value=\"48\">Гваделупа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+502\" value=\"49\">Гватемала</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+224\" value=\"50\">Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+245\" value=\"51\">Гвинея-Бисау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+49\" value=\"52\">Германия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+350\" value=\"53\">Гибралтар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+504\" value=\"54\">Гондурас</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+852\" value=\"55\">Гонконг</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1473\" value=\"56\">Гренада</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+299\" value=\"57\">Гренландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+30\" value=\"58\">Греция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+995\" value=\"59\">Грузия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1671\" value=\"60\">Гуам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+45\" value=\"61\">Дания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+243\" value=\"91\">Демократическая Республика Конго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+253\" value=\"62\">Джибути</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1767\" value=\"63\">Доминика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1829\" value=\"64\">Доминиканская Республика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+20\" value=\"65\">Египет</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+260\" value=\"66\">Замбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+263\" value=\"67\">Зимбабве</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"900\" value=\"224\">Зурумбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+972\" value=\"68\">Израиль</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+91\" value=\"69\">Индия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+62\" value=\"70\">Индонезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+962\" value=\"71\">Иордания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+964\" value=\"72\">Ирак</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+98\" value=\"73\">Иран</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+353\" value=\"74\">Ирландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+354\" value=\"75\">Исландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+34\" value=\"76\">Испания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"77\">Италия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+967\" value=\"78\">Йемен</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1345\" value=\"140\">Каймановы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+855\" value=\"79\">Камбоджа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+237\" value=\"80\">Камерун</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"81\">Канада</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+974\" value=\"82\">Катар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+254\" value=\"83\">Кения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+357\" value=\"84\">Кипр</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+996\" value=\"85\">Киргизия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+686\" value=\"86\">Кирибати</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+86\" value=\"87\">Китай (КНР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+57\" value=\"88\">Колумбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+269\" value=\"89\">Коморы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+242\" value=\"90\">Конго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"92\">Косово</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+506\" value=\"93\">Коста-Рика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+225\" value=\"94\">Кот д’Ивуар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+53\" value=\"95\">Куба</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+965\" value=\"96\">Кувейт</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+856\" value=\"97\">Лаос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+371\" value=\"98\">Латвия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+266\" value=\"99\">Лесото</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+231\" value=\"102\">Либерия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+961\" value=\"100\">Ливан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+218\" value=\"101\">Ливия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+370\" value=\"104\">Литва</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+423\" value=\"103\">Лихтенштейн</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+352\" value=\"105\">Люксембург</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+230\" value=\"106\">Маврикий</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+222\" value=\"107\">Мавритания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+261\" value=\"108\">Мадагаскар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+853\" value=\"109\">Макао</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+265\" value=\"110\">Малави</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+60\" value=\"111\">Малайзия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+223\" value=\"112\">Мали</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+960\" value=\"113\">Мальдивы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+356\" value=\"114\">Мальта</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+212\" value=\"115\">Марокко</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+596\" value=\"116\">Мартиника</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+692\" value=\"117\">Маршалловы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+52\" value=\"118\">Мексика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+691\" value=\"119\">Микронезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+258\" value=\"120\">Мозамбик</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+373\" value=\"121\">Молдова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+377\" value=\"122\">Монако</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+976\" value=\"123\">Монголия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1664\" value=\"124\">Монтсеррат</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+95\" value=\"125\">Мьянма</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+264\" value=\"126\">Намибия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+674\" value=\"127\">Науру</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+977\" value=\"128\">Непал</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+227\" value=\"129\">Нигер</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+234\" value=\"130\">Нигерия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+31\" value=\"131\">Нидерланды</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+505\" value=\"132\">Никарагуа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+683\" value=\"133\">Ниуэ</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+64\" value=\"134\">Новая Зеландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+687\" value=\"135\">Новая Каледония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+47\" value=\"136\">Норвегия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+971\" value=\"137\">Объединенные Арабские Эмираты (ОАЭ)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+968\" value=\"138\">Оман</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+672\" value=\"139\">Остров Норфолк</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+682\" value=\"141\">Острова Кука</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1649\" value=\"142\">Острова Тёркс и Кайкос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+92\" value=\"143\">Пакистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+680\" value=\"144\">Палау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+507\" value=\"145\">Панама</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+675\" value=\"147\">Папуа-Новая Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+595\" value=\"148\">Парагвай</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+51\" value=\"149\">Перу</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+48\" value=\"150\">Польша</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+351\" value=\"151\">Португалия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1787\" value=\"152\">Пуэрто-Рико</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+389\" value=\"153\">Республика Македония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+262\" value=\"154\">Реюньон</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+250\" value=\"155\">Руанда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+40\" value=\"156\">Румыния</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"157\">Самоа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+378\" value=\"158\">Сан-Марино</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+239\" value=\"159\">Сан-Томе и Принсипи</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+966\" value=\"160\">Саудовская Аравия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+268\" value=\"161\">Свазиленд</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+850\" value=\"162\">Северная Корея (КНДР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1670\" value=\"163\">Северные Марианские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+248\" value=\"169\">Сейшелы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+221\" value=\"164\">Сенегал</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1784\" value=\"165\">Сент-Винсент и Гренадины</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1869\" value=\"167\">Сент-Китс и Невис</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1758\" value=\"166\">Сент-Люсия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"168\">Сербия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+65\" value=\"170\">Сингапур</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+963\" value=\"171\">Сирия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+421\" value=\"172\">Словакия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+386\" value=\"173\">Словения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+677\" value=\"175\">Соломоновы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+252\" value=\"176\">Сомали</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+249\" value=\"177\">Судан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+597\" value=\"178\">Суринам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"4\">США</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+232\" value=\"179\">Сьерра-Леоне</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+992\" value=\"180\">Таджикистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+66\" value=\"181\">Таиланд</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+886\" value=\"183\">Тайвань (Китай)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+255\" value=\"182\">Танзания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+670\" value=\"184\">Тимор-Лесте</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+228\" value=\"185\">Того</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+690\" value=\"186\">Токелау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+676\" value=\"187\">Тонга</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1868\" value=\"188\">Тринидад и Тобаго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+688\" value=\"189\">Тувалу</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+216\" value=\"190\">Тунис</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+993\" value=\"191\">Туркмения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+90\" value=\"192\">Турция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+256\" value=\"193\">Уганда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+998\" value=\"194\">Узбекистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+598\" value=\"195\">Уругвай</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+298\" value=\"196\">Фарерские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+679\" value=\"197\">Фиджи</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+63\" value=\"198\">Филиппины</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+358\" value=\"199\">Финляндия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+500\" value=\"200\">Фолклендские (Мальвинские) острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+33\" value=\"201\">Франция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+594\" value=\"202\">Французская Гвиана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+689\" value=\"203\">Французская Полинезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+385\" value=\"204\">Хорватия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+236\" value=\"205\">Центральноафриканская Республика (ЦАР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+235\" value=\"206\">Чад</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+382\" value=\"207\">Черногория</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+420\" value=\"208\">Чешская Республика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+56\" value=\"209\">Чили</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+41\" value=\"210\">Швейцария</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+46\" value=\"211\">Швеция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+94\" value=\"212\">Шри-Ланка</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+593\" value=\"213\">Эквадор</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+240\" value=\"214\">Экваториальная Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+503\" value=\"215\">Эль-Сальвадор</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+291\" value=\"216\">Эритрея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+372\" value=\"217\">Эстония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+251\" value=\"218\">Эфиопия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+27\" value=\"219\">Южная Африка (ЮАР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+82\" value=\"220\">Южная Корея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1876\" value=\"221\">Ямайка</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+81\" value=\"222\">Япония</option>";

        // currentIndex follows each option's position in countryNames, because every parsed option
        // is added, the prompt included.
        int selectedIndex = 0;
        int currentIndex = 0;
        HtmlOptionParser optionParser = new HtmlOptionParser(contents);

        while(optionParser.moveNext()) {
            String countryCode = optionParser.getAttribute("data-code", "");
            String idStr = optionParser.getAttribute("value", "");
            // Only whether the selected attribute is present matters; its value is empty in the
            // markup.
            boolean isSelected = optionParser.getAttribute("selected", null) != null;
            String countryName = optionParser.getText();

            if(isSelected)
                selectedIndex = currentIndex;

            // toIntOrDefault gets -1 as its fallback. onCountrySelected ignores ids that are not
            // positive, so such an entry starts no region load.
            addCountry(countryName, StringUtils.toIntOrDefault(idStr, -1), countryCode);
            currentIndex++;
        }

        // Returns the position of the option marked selected, or 0 when none is marked. onCreate
        // passes it to countrySpinner.setSelection, which starts the first region load.
        return selectedIndex;
    }

    /**
     * Puts the code into the country-code input; null is turned into an empty string, which clears
     * the field.
     */
    public void setPhoneCountryCode(String countryCode) {
        countryCode = StringUtils.defaultIfNull(countryCode, "");

        if(phoneCountryCodeEdit != null)
            phoneCountryCodeEdit.setText(countryCode);
    }

    /**
     * Replaces the region-part choices. Empty input empties the data and hides both the
     * region-part and city rows. A null adapter only empties the data. Otherwise the row is shown
     * and the server's preselected item, when not negative, is selected.
     */
    public void updateProvinces(ArrayList<String> names, HashMap<String, Integer> ids, int itemToSelect) {
        if(names == null || names.size() == 0 || ids == null || ids.size() == 0) {
            provinceNames.clear();
            provinceIds.clear();
            hideProvinceAndCity();
            return;
        }

        if(provinceAdapter == null) {
            provinceNames.clear();
            provinceIds.clear();
            return;
        }

        provinceNames.clear();
        provinceNames.addAll(names);
        provinceIds.clear();
        provinceIds.putAll(ids);
        provinceAdapter.notifyDataSetChanged();

        if(provinceLayout != null)
            provinceLayout.setVisibility(View.VISIBLE);

        // A Spinner fires no selection callback when set to the position it already holds. When
        // the server's choice equals the current position, onProvinceSelected is called directly
        // so cities still load; otherwise the listener set in onCreate handles it.
        if(itemToSelect >= 0 && provinceSpinner != null) {
            int selectedItem = provinceSpinner.getSelectedItemPosition();
            provinceSpinner.setSelection(itemToSelect);

            if(selectedItem == itemToSelect)
                onProvinceSelected(itemToSelect);
        }
    }

    /**
     * Replaces the region choices in the same way as updateProvinces. Empty input hides region,
     * region part and city and also clears the phone country code through hideRegionAndBelow.
     */
    public void updateRegions(ArrayList<String> names, HashMap<String, Integer> ids, int itemToSelect) {
        if(names == null || names.size() == 0 || ids == null || ids.size() == 0) {
            hideRegionAndBelow();
            regionNames.clear();
            regionIds.clear();
            return;
        }

        if(regionAdapter == null) {
            regionNames.clear();
            regionIds.clear();
            return;
        }

        regionNames.clear();
        regionNames.addAll(names);
        regionIds.clear();
        regionIds.putAll(ids);
        regionAdapter.notifyDataSetChanged();

        if(regionLayout != null)
            regionLayout.setVisibility(View.VISIBLE);

        // The same selection check as in updateProvinces. Without the direct call, a new region
        // list whose preselected item matches the spinner's current position would leave region
        // parts and cities unloaded.
        if(itemToSelect >= 0 && regionSpinner != null) {
            int selectedItem = regionSpinner.getSelectedItemPosition();
            regionSpinner.setSelection(itemToSelect);

            if(selectedItem == itemToSelect)
                onRegionSelected(itemToSelect);
        }
    }

    /**
     * First step of the cascade. It clears the lower levels, fills the phone country code and
     * starts the region load for the chosen country.
     */
    public void onCountrySelected(int countryIndex) {
        try {
            // Hiding comes first and also clears the phone code. If the entry is a prompt or the
            // load fails, nothing from the previous country stays visible.
            hideRegionAndBelow();

            String countryName = countryNames.get(countryIndex);
            if(countryName == null || countryName.length() <= 0) return;

            Integer countryId = countryIds.get(countryName);
            String countryCode = countryCodes.get(countryName);
            // Example: "+380" is stored in the phone field as "380". A null code reaches
            // setPhoneCountryCode and clears the field.
            if(countryCode != null) countryCode = countryCode.replace("+", "");

            // The prompt entry and unknown names stop here, after the lower rows were hidden and
            // the phone code cleared.
            if(countryId == null || countryId <= 0) return;
            setPhoneCountryCode(countryCode);

            // The numeric id replaces the country placeholder, and the result is passed through
            // ServerConfig.onRegServer before the request.
            String url = ServerConfig.onRegServer(GEOGRAPHIC_COUNTRY_URL.replace("__COUNTRY_ID__", "" + countryId));

            // The loaded list goes to updateRegions. Selecting a region there then drives
            // onRegionSelected, which continues the cascade.
            new GeoItemsLoadTask(url, new ItemsLoadedListener() {
                @Override
                public void onItemsLoaded(ArrayList<String> names, HashMap<String, Integer> ids, int selectedIndex) {
                    RegisterCompanyActivity.this.updateRegions(names, ids, selectedIndex);
                }
            }).execute();
        } catch(Exception ex) {
        }
    }

    /**
     * Request templates for the geographic lists. Each __..._ID__ token is replaced with a numeric
     * id from the name maps before ServerConfig.onRegServer is applied.
     */
    private static final String GEOGRAPHIC_PROVINCE_URL = "https://reg.portal.example/local/sity?region=__REGION_ID__&region_part=__REGION_PART_ID__";
    private static final String GEOGRAPHIC_COUNTRY_URL = "https://reg.portal.example/local/region?country=__COUNTRY_ID__";
    private static final String GEOGRAPHIC_REGION_NO_PROVINCE_URL = "https://reg.portal.example/local/sity?region=__REGION_ID__&old=0";
    private static final String GEOGRAPHIC_REGION_URL = "https://reg.portal.example/local/region_part?region=__REGION_ID__";

    /**
     * Loads cities for one region part, keyed by both the current region id and the chosen part
     * id. It does nothing unless the country id is 2, the only country for which onRegionSelected
     * loads region parts. Any exception is swallowed and the city row stays hidden.
     */
    public void onProvinceSelected(int provinceIndex) {
        try {
            hideCity();

            // The region id comes through getSelectedId, so it is -1 when the region row is
            // hidden, and the method stops.
            int regionId = getRegionId();
            if(regionId <= 0) return;

            int countryId = getCountryId();
            if(countryId != 2) // Россия -> 2
                return;

            String provinceName = provinceNames.get(provinceIndex);
            if(provinceName == null || provinceName.length() <= 0) return;

            Integer provinceId = provinceIds.get(provinceName);
            if(provinceId == null || provinceId <= 0) return;

            String url = ServerConfig.onRegServer(GEOGRAPHIC_PROVINCE_URL.
                    replace("__REGION_ID__", "" + regionId).replace("__REGION_PART_ID__", "" + provinceId));

            new GeoItemsLoadTask(url, new ItemsLoadedListener() {
                @Override
                public void onItemsLoaded(ArrayList<String> names, HashMap<String, Integer> ids, int selectedIndex) {
                    RegisterCompanyActivity.this.updateCities(names, ids, selectedIndex);
                }
            }).execute();
        } catch(Exception ex) {
        }
    }

    /**
     * Chooses the next level by country. For id 2 it loads region parts into the province spinner.
     * For any other country it loads cities straight away and the region-part row stays hidden.
     * Exceptions are swallowed and leave the lower rows hidden.
     */
    public void onRegionSelected(int regionIndex) {
        try {
            // Hiding region part and city first makes sure a failed load leaves nothing from the
            // previous region visible.
            hideProvinceAndCity();

            String regionName = regionNames.get(regionIndex);
            if(regionName == null || regionName.length() <= 0) return;

            int countryId = getCountryId();
            Integer regionId = regionIds.get(regionName);
            if(regionId == null || regionId <= 0) return;

            String url;
            // The flag is captured as a final value, so the listener, which runs after the load,
            // routes the result to the level the request was made for.
            final boolean hasProvinces = countryId == 2; // Россия -> 2
            final boolean hasProvinces2 = hasProvinces;

            if(hasProvinces)
                url = ServerConfig.onRegServer(GEOGRAPHIC_REGION_URL.replace("__REGION_ID__", "" + regionId));
            else
                url = ServerConfig.onRegServer(GEOGRAPHIC_REGION_NO_PROVINCE_URL.replace("__REGION_ID__", "" + regionId));

            new GeoItemsLoadTask(url, new ItemsLoadedListener() {
                @Override
                public void onItemsLoaded(ArrayList<String> names, HashMap<String, Integer> ids, int selectedIndex) {
                    if(hasProvinces2)
                        RegisterCompanyActivity.this.updateProvinces(names, ids, selectedIndex);
                    else
                        RegisterCompanyActivity.this.updateCities(names, ids, selectedIndex);
                }
            }).execute();
        } catch(Exception ex) {
        }
    }

    /**
     * Maps an activity result to an image source: 1 for the gallery request, 2 for the camera
     * request, and -1 for a result other than RESULT_OK or any other request code. Example: the
     * camera returning RESULT_OK with REQUEST_IMAGE_CAPTURE gives 2, which onActivityResult passes
     * on as the camera flag.
     */
    public int resultToSource(int requestCode, int resultCode) {
        if(resultCode != RESULT_OK)
            return -1;

        if(requestCode == REQUEST_GET_CONTENT)
            return 1;
        else if(requestCode == REQUEST_IMAGE_CAPTURE)
            return 2;

        return -1;
    }

    /**
     * Fills the type names and ids from embedded option markup, in listed order. The first entry
     * is a prompt with value 0, which putFieldValue sends as an empty company_type. The selected
     * attribute is not read, so the spinner starts at position 0.
     */
    public void fillCompanyTypes() {
        typeIds.clear();
        typeNames.clear();

        String contents = "\n    <option value=\"0\" label=\"Выберите тип предприятия\">Выберите тип предприятия</option>\n" +
                "    <option value=\"1\" label=\"ИП (Индивидуальный предприниматель)\">ИП (Индивидуальный предприниматель)</option>\n" +
                "    <option value=\"15\" label=\"Адвокат\">Адвокат</option>\n" +
                "    <option value=\"16\" label=\"Нотариус\">Нотариус</option>\n" +
                "    <option value=\"2\" label=\"ООО (Общество с ограниченной ответственностью)\">ООО (Общество с ограниченной ответственностью)</option>\n" +
                "    <option value=\"3\" label=\"АО (Акционерное общество)\">АО (Акционерное общество)</option>\n" +
                "    <option value=\"5\" label=\"ПАО (Публичное акционерное общество)\">ПАО (Публичное акционерное общество)</option>\n" +
                "    <option value=\"6\" label=\"ГУП (Государственное унитарное предприятие)\">ГУП (Государственное унитарное предприятие)</option>\n" +
                "    <option value=\"7\" label=\"ФГУП (Федеральное государственное унитарное предприятие)\">ФГУП (Федеральное государственное унитарное предприятие)</option>\n" +
                "    <option value=\"8\" label=\"ГОУ (Государственное образовательное учреждение)\">ГОУ (Государственное образовательное учреждение)</option>\n" +
                "    <option value=\"12\" label=\"ГКФХ (Глава крестьянского фермерского хозяйства)\">ГКФХ (Глава крестьянского фермерского хозяйства)</option>\n" +
                "    <option value=\"13\" label=\"КФХ (Крестьянское фермерское хозяйство)\">КФХ (Крестьянское фермерское хозяйство)</option>\n" +
                "    <option value=\"9\" label=\"Филиал\">Филиал</option>\n" +
                "    <option value=\"10\" label=\"Представительство\">Представительство</option>\n" +
                "    <option value=\"11\" label=\"Другая организационно-правовая форма\">Другая организационно-правовая форма</option>\n" +
                "    <option value=\"14\" label=\"ОАО (форма выведена в 2014г.)\">ОАО (форма выведена в 2014г.)</option>\n" +
                "    <option value=\"4\" label=\"ЗАО (форма выведена в 2014г.)\">ЗАО (форма выведена в 2014г.)</option>\n";

        // Each option's value becomes the id and its text becomes the display name, through
        // addCompanyType; -1 is the fallback handed to toIntOrDefault.
        HtmlOptionParser optionParser = new HtmlOptionParser(contents);

        while(optionParser.moveNext()) {
            String idStr = optionParser.getAttribute("value", "");
            String typeName = optionParser.getText();
            addCompanyType(typeName, StringUtils.toIntOrDefault(idStr, -1));
        }
    }

    /**
     * Returns null for a null view or a null Editable; putFieldValue turns that null into an empty
     * string.
     */
    public String readText(EditText editText) {
        if(editText == null)
            return null;

        Editable e = editText.getText();
        return e == null ? null : e.toString();
    }

    /**
     * Replaces all shown errors with the given map of server field name to message. Known names
     * get their caption filled and shown. Unknown names are only logged. The view then scrolls to
     * the reported field that was registered earliest.
     */
    public void showErrors(HashMap<String, String> errors) {
        // Clearing first means captions from an earlier attempt never mix with the new ones, and
        // appendCaption starts from empty text.
        clearErrors();

        if(errors == null || errors.size() == 0)
            return;

        int firstItemToScroll = -1;

        for(Map.Entry<String, String> pair : errors.entrySet()) {
            if(pair == null)
                continue;

            String fieldId = pair.getKey();
            String errorText = pair.getValue();
            if(fieldId == null || errorText == null)
                continue;

            // The index in fieldTags is the field's registration order in onCreate, which follows
            // the form from top to bottom.
            int pos = fieldTags.indexOf(fieldId);

            if(pos >= 0) {
                // Keeps the lowest index. Example: errors for inn (index 9 in the registration
                // order) and country_id (index 0) scroll to the country caption.
                if(firstItemToScroll < 0 || pos < firstItemToScroll)
                    firstItemToScroll = pos;

                // unique_name, full_name and title share one view, so errors for more than one of
                // them appear as stacked lines in that view.
                View errorView = fieldViews.get(fieldId);
                appendCaption(errorView, errorText);
            } else {
                AppLog.warn("RUA", String.format("!!!not found view for tag=\"%s\" caption=\"%s\"", fieldId, errorText));
            }
        }

        scrollToError(firstItemToScroll);
    }

    /**
     * Each id getter reads its spinner through getSelectedId, so a level whose row is GONE reports
     * -1 and is left out of the request.
     */
    public int getCompanyTypeId() {
        return getSelectedId(typeLayout, typeSpinner, typeNames, typeIds);
    }

    public int getCityId() {
        return getSelectedId(cityLayout, citySpinner, cityNames, cityIds);
    }

    /**
     * Builds the request fields: three fixed values first, then every spinner and text input under
     * its server field name. Spinner fields may be missing (see putFieldValue), while text fields
     * are always present, empty when blank. The map is never empty, because the fixed values are
     * always added.
     */
    public HashMap<String, String> collectFormData() {
        HashMap<String, String> formData = new HashMap<String, String>();

        putIfNotNull(formData, "is_company", "1");
        putIfNotNull(formData, "is_department", "0");
        putIfNotNull(formData, "parent_id", "");

        putFieldValue(countrySpinner, "country_id", formData);
        putFieldValue(regionSpinner, "region_id", formData);
        putFieldValue(provinceSpinner, "region_part_id", formData);
        putFieldValue(citySpinner, "city_id", formData);
        putFieldValue(typeSpinner, "company_type", formData);
        putFieldValue(descriptionEdit, "description", formData);
        putFieldValue(phoneEdit, "phones", formData);
        putFieldValue(faxEdit, "fax", formData);
        putFieldValue(emailEdit, "emails", formData);
        putFieldValue(siteEdit, "website", formData);
        putFieldValue(postAddressEdit, "post_address", formData);
        putFieldValue(legalAddressEdit, "legal_address", formData);
        putFieldValue(streetAddressEdit, "actual_address", formData);
        putFieldValue(innEdit, "inn", formData);
        putFieldValue(kppEdit, "kpp", formData);
        putFieldValue(nameEdit, "title", formData);

        return formData;
    }

    public int getCountryId() {
        return getSelectedId(countryLayout, countrySpinner, countryNames, countryIds);
    }

    public int getRegionId() {
        return getSelectedId(regionLayout, regionSpinner, regionNames, regionIds);
    }

    public int getProvinceId() {
        return getSelectedId(provinceLayout, provinceSpinner, provinceNames, provinceIds);
    }

    /**
     * Resolves the spinner's current item text back to an id through the name map. Returns -1 when
     * the row is null or GONE, the spinner is null, either collection is empty, nothing is
     * selected or the text is not in the map. Example: a visible region row whose selected text
     * maps to 45 gives 45; the same row after a country change hid it gives -1.
     */
    public int getSelectedId(LinearLayout layout, Spinner spinner, ArrayList<String> names, HashMap<String, Integer> ids) {
        if(layout == null || layout.getVisibility() == View.GONE)
            return -1;

        if(spinner == null)
            return -1;

        if(names.size() == 0 || ids.size() == 0)
            return -1;

        Object selObj = spinner.getSelectedItem();
        if(selObj == null)
            return -1;

        Integer result = ids.get(selObj.toString());
        return result == null ? -1 : result;
    }

    /**
     * Returns the widest measured label, capped at limit, and stops measuring once the cap is
     * reached. When every label measures 0, or the list is empty, it returns limit. Example:
     * widths 120, 250 and 90 with limit 200 return 200 right after the second label.
     */
    public int computeLabelWidth(int limit) {
        int labelWidth = 0;

        for(int count = 0; count < labels.size(); count++) {
            int tw = measureWidth(labels.get(count));

            if(tw > labelWidth)
                labelWidth = tw;

            if(labelWidth >= limit)
                return limit;
        }

        return labelWidth > 0 ? labelWidth : limit;
    }

    /**
     * Asks the view to measure itself and returns the measured width; a null view counts as 0.
     */
    public int measureWidth(TextView v) {
        if(v == null)
            return 0;

        v.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return v.getMeasuredWidth();
    }

    /**
     * Empties every registered error caption and hides its parent row. A view registered under
     * several names is visited once per name, which gives the same result.
     */
    public void clearErrors() {
        if(fieldViews.size() == 0) return;

        ViewParent parent;

        for(View v : fieldViews.values()) {
            if(v == null) continue;

            if(v instanceof TextView)
                ((TextView)v).setText("");

            parent = v.getParent();

            if(parent == null || !(parent instanceof LinearLayout)) continue;

            ((LinearLayout) parent).setVisibility(View.GONE);
        }
    }

    /**
     * Only the city row is hidden; its lists keep their old entries until the next updateCities
     * call replaces them.
     */
    public void hideCity() {
        if(cityLayout != null)
            cityLayout.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        int requestSource = resultToSource(requestCode, resultCode);
        // Cancelled results and unrelated request codes stop here and leave any earlier logo as it
        // was.
        if(requestSource <= 0) return;

        HashMap<Object, String> data = new HashMap<Object, String>();
        // ImagePickerUtils fills data with Uri-to-path pairs; the camera flag selects how the
        // intent is read. A negative count means failure and shows a toast.
        int itemCount = ImagePickerUtils.extractImages(this, data, intent, requestSource == 2, REQUEST_IMAGE_CAPTURE);

        if(itemCount < 0) {
            Toast.makeText(RegisterCompanyActivity.this,
                    "Не удалось получить изображение", Toast.LENGTH_LONG).show();

            return;
        }

        // Only the first pair is used. A null Uri or path stops without changing the logo.
        Uri imageUri = (Uri)data.keySet().iterator().next();
        String imagePath = data.get(imageUri);

        if(imageUri == null || imagePath == null)
            return;

        try {
            ContentResolver cr = getContentResolver();
            InputStream pis = cr.openInputStream(imageUri);
            Bitmap imageBm = BitmapFactory.decodeStream(pis);
            // The larger screen side is the limit for either side of the preview, whatever the
            // orientation.
            int maxDim = Math.max(DrawableUtils.getScreenMetrics().width, DrawableUtils.getScreenMetrics().height);
            int imageH = imageBm.getHeight();
            int imageW = imageBm.getWidth();

            // Scales the longer side down to maxDim and keeps the aspect ratio with integer maths,
            // multiplying before dividing. Example: maxDim 1920 and a 4000x3000 photo give a
            // height of 3000*1920/4000 = 1440, so the bitmap becomes 1920x1440.
            if(Math.max(imageH, imageW) > maxDim) {
                if(imageW > imageH) {
                    // Width > Height so the scaled height is less
                    imageH = imageH * maxDim / imageW;
                    imageW = maxDim;
                } else {
                    // Height >= Width so the scaled width is less
                    imageW = imageW * maxDim / imageH;
                    imageH = maxDim;
                }

                imageBm = Bitmap.createScaledBitmap(imageBm, imageW, imageH, true);
            }

            // logoPath and logoUri are stored only after decoding succeeds. The upload later
            // rereads the original Uri, so this scaled bitmap is used only for display.
            if(imageBm != null) {
                Drawable imageDrawable = new BitmapDrawable(getResources(), imageBm);

                logoPath = imagePath;
                logoUri = imageUri;

                if(logoLoadText != null)
                    logoLoadText.setVisibility(View.GONE);

                if(logoPreviewLayout != null) {
                    if(logoPreviewImage != null)
                        logoPreviewImage.setImageDrawable(imageDrawable);

                    logoPreviewLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch(Exception ex2) {}
    }

    @Override
    public void onClick(View v) {
        if(v == null)
            return;

        switch(v.getId()) {
            case R.id.talvovanRegisterCompanyCancelText:
                finish();
                break;

            case R.id.talvovanRegisterCompanyLogoLoadText:
                // Popup anchored to the load text, listing the camera and gallery actions.
                PopupMenu popup = new PopupMenu(this, v, Gravity.TOP);

                try {
                    // Reaches PopupMenu's private mPopup helper by reflection and calls its
                    // setForceShowIcon(true), so the menu items show their icons. If the field or
                    // method is missing, the exception is logged and the menu still shows, without
                    // icons.
                    Field[] fields = PopupMenu.class.getDeclaredFields();

                    for(Field field : fields) {
                        if("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                    .getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon",
                                    boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch(Exception ex) {
                    AppLog.logException(ex);
                }

                // Inflates the shared attachment menu and applies the app's popup styling before
                // the listener is attached.
                popup.getMenuInflater().inflate(R.menu.attach_file_messages_menu, popup.getMenu());

                ViewUtils.applyPopupStyle(popup.getMenu(), this);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if(item == null)
                            return true;

                        switch(item.getItemId()) {
                            default:
                                break;

                            case R.id.action_camera_attach:
                                RegisterCompanyActivity.this.openCamera();
                                break;

                            case R.id.action_gallery_attach:
                                // On API level 16 and above the gallery needs
                                // READ_EXTERNAL_STORAGE. Without it the permission is requested
                                // and onRequestPermissionsResult opens the gallery once it is
                                // granted; with it the gallery opens at once.
                                if(SystemUtils.isSdkAtLeast(16)) {
                                    if(ContextCompat.checkSelfPermission(RegisterCompanyActivity.this,
                                            android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        AppLog.debug("RCA", "need get permissions");
                                        ActivityCompat.requestPermissions(RegisterCompanyActivity.this,
                                                new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE },
                                                REQUEST_PERMISSION_GET_CONTENT);
                                    } else
                                        RegisterCompanyActivity.this.openGallery();
                                }

                                break;
                        }

                        return true;
                    }
                });

                popup.show();
                break;

            // Deletes the picked logo: hides and empties the preview, shows the load text again
            // and clears both logo fields, so the next submit sends no photo.
            case R.id.talvovanRegisterCompanyLogoPreviewDeleteText:
                if(logoPreviewLayout != null) {
                    logoPreviewLayout.setVisibility(View.GONE);

                    if(logoPreviewImage != null)
                        logoPreviewImage.setImageDrawable(null);
                }

                if(logoLoadText != null)
                    logoLoadText.setVisibility(View.VISIBLE);

                logoPath = null;
                logoUri = null;
                break;

            // The registration address comes from an app setting, with a built-in template as
            // default. It is passed through HtmlOptionParser.extractBlock with the key
            // talvovan_create_community, and an empty result stops with a toast before any
            // request.
            case R.id.talvovanRegisterCompanyOkText:
                String communityCreateUrlTemplate = ElementFactory.getSetting(
                        "RVS_SETTINGS_TYPE",
                        "REALTY_URLS",
                        "https://portal.example/org/add?user_id=__USER_ID__&session_id=__SESSION_ID__");

                String realtyHtml = HtmlOptionParser.extractBlock(communityCreateUrlTemplate,
                        "talvovan_create_community", "");

                if(realtyHtml == null || realtyHtml.length() == 0) {
                    Toast.makeText(this, "Нет ссылки для регистрации организации", Toast.LENGTH_LONG).show();
                    return;
                }

                // The form is collected at the moment of the tap. The task gets its own map plus
                // the current logo Uri and path, and later finishes the activity or shows errors
                // depending on the server's reply.
                String registerUrl = SystemUtils.buildUrl(realtyHtml);
                HashMap<String, String> formData = collectFormData();

                new CompanyCreateTask(this, registerUrl, logoUri, logoPath, formData, "Регистрация организации", "register company").
                        execute();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resizeLabels();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_company_registration_layout);

        // textScale has to be set before any styling call below, since each one reads it.
        textScale = ViewUtils.getScale((int)(AppSettings.getFontScale()));

        scrollView = (ScrollView)findViewById(R.id.talvovanRegisterCompanyScrollView);

        countryLabel = (TextView)findViewById(R.id.talvovanRegisterCompanyCountryTextView);
        regionLabel = (TextView)findViewById(R.id.talvovanRegisterCompanyRegionTextView);
        provinceLabel = (TextView)findViewById(R.id.talvovanRegisterCompanyProvinceTextView);
        cityLabel = (TextView)findViewById(R.id.talvovanRegisterCompanyCityTextView);
        streetAddressLabel = (TextView)findViewById(R.id.talvovanRegisterCompanyStreetAddressTextView);
        typeLabel = (TextView)findViewById(R.id.talvovanRegisterCompanyTypeTextView);
        nameLabel = (TextView)findViewById(R.id.talvovanRegisterCompanyNameTextView);
        innLabel = (TextView)findViewById(R.id.talvovanRegisterCompanyInnTextView);
        kppLabel = (TextView)findViewById(R.id.talvovanRegisterCompanyKppTextView);
        descriptionLabel = (TextView)findViewById(R.id.talvovanRegisterCompanyDescriptionTextView);
        phoneLabel = (TextView)findViewById(R.id.talvovanRegisterCompanyPhoneTextView);
        faxLabel = (TextView)findViewById(R.id.talvovanRegisterCompanyFaxTextView);
        emailLabel = (TextView)findViewById(R.id.talvovanRegisterCompanyEmailTextView);
        siteLabel = (TextView)findViewById(R.id.talvovanRegisterCompanySiteTextView);
        postAddressLabel = (TextView)findViewById(R.id.talvovanRegisterCompanyPostAddressTextView);
        legalAddressLabel = (TextView)findViewById(R.id.talvovanRegisterCompanyLegalAddressTextView);
        logoLabel = (TextView)findViewById(R.id.talvovanRegisterCompanyLogoTextView);

        labels.add(countryLabel);
        labels.add(regionLabel);
        labels.add(provinceLabel);
        labels.add(cityLabel);
        labels.add(streetAddressLabel);
        labels.add(typeLabel);
        labels.add(nameLabel);
        labels.add(innLabel);
        labels.add(kppLabel);
        labels.add(descriptionLabel);
        labels.add(phoneLabel);
        labels.add(faxLabel);
        labels.add(emailLabel);
        labels.add(siteLabel);
        labels.add(postAddressLabel);
        labels.add(legalAddressLabel);
        labels.add(logoLabel);

        boolean isError = false;
        int count;

        // Labels at indices 0-3 (country to city), 5-7 (type, name, INN) and 9 (description) get
        // the isError flag, so they keep their layout colour; all others are forced to black. The
        // indices follow the order of the labels.add calls above.
        for(count = 0; count < labels.size(); count++) {
            if(count < 4 || (count >= 5 && count <= 7) || count == 9)
                isError = true;
            else
                isError = false;

            styleTextView(labels.get(count), textScale, isError);
        }

        styleTextView((TextView)findViewById(R.id.talvovanRegisterCompanyPhonePlusText), textScale, false);
        styleTextView((TextView)findViewById(R.id.talvovanRegisterCompanyPhonePlusCaptionText), textScale, false);

        streetAddressEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyStreetAddressEditText);
        nameEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyNameEditText);
        innEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyInnEditText);
        kppEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyKppEditText);
        descriptionEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyDescriptionEditText);
        phoneEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyPhoneEditText);
        faxEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyFaxEditText);
        emailEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyEmailEditText);
        siteEdit = (EditText)findViewById(R.id.talvovanRegisterCompanySiteEditText);
        postAddressEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyPostAddressEditText);
        legalAddressEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyLegalAddressEditText);

        ViewUtils.applyTextSize(streetAddressEdit, this, textScale);
        ViewUtils.applyTextSize(nameEdit, this, textScale);
        ViewUtils.applyTextSize(innEdit, this, textScale);
        ViewUtils.applyTextSize(kppEdit, this, textScale);
        ViewUtils.applyTextSize(descriptionEdit, this, textScale);
        ViewUtils.applyTextSize(phoneEdit, this, textScale);
        ViewUtils.applyTextSize(faxEdit, this, textScale);
        ViewUtils.applyTextSize(emailEdit, this, textScale);
        ViewUtils.applyTextSize(siteEdit, this, textScale);
        ViewUtils.applyTextSize(postAddressEdit, this, textScale);
        ViewUtils.applyTextSize(legalAddressEdit, this, textScale);

        phoneCountryCodeLabel = (TextView)findViewById(R.id.talvovanRegisterCompanyPhoneCountryCodeText);
        phoneOperatorCodeLabel = (TextView)findViewById(R.id.talvovanRegisterCompanyPhoneOperatorCodeText);
        phoneNumberLabel = (TextView)findViewById(R.id.talvovanRegisterCompanyPhoneNumberText);
        phoneAddNumberLabel = (TextView)findViewById(R.id.talvovanRegisterCompanyPhoneAddNumberText);

        // The phone-part captions use 70% of the normal scale. Example: textScale 1.2 gives 0.84.
        styleTextView(phoneCountryCodeLabel, (textScale * 0.7f), false);
        styleTextView(phoneOperatorCodeLabel, (textScale * 0.7f), false);
        styleTextView(phoneNumberLabel, (textScale * 0.7f), false);
        styleTextView(phoneAddNumberLabel, (textScale * 0.7f), false);

        phoneCountryCodeEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyPhoneCountryCodeEdit);
        phoneOperatorCodeEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyPhoneOperatorCodeEdit);
        phoneNumberEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyPhoneNumberEdit);
        phoneAddNumberEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyPhoneAddNumberEdit);

        styleEditText(phoneCountryCodeEdit);
        styleEditText(phoneOperatorCodeEdit);
        styleEditText(phoneNumberEdit);
        styleEditText(phoneAddNumberEdit);

        // Digit counts set the input widths: 4 for the country code, 4 for the operator code, 10
        // for the number and 4 for the extension. Only the last call passes true, so its caption
        // row takes the remaining width.
        setFieldWidth(phoneCountryCodeEdit, phoneCountryCodeLabel, 4, false);
        setFieldWidth(phoneOperatorCodeEdit, phoneOperatorCodeLabel, 4, false);
        setFieldWidth(phoneNumberEdit, phoneNumberLabel, 10, false);
        setFieldWidth(phoneAddNumberEdit, phoneAddNumberLabel, 4, true);

        logoLoadText = (TextView)findViewById(R.id.talvovanRegisterCompanyLogoLoadText);
        logoLoadText.setOnClickListener(this);
        styleTextView(logoLoadText, textScale, false);
        // Set after styleTextView, which would otherwise leave the text black.
        logoLoadText.setTextColor(Color.parseColor("#FFFFFF"));

        okText = (TextView)findViewById(R.id.talvovanRegisterCompanyOkText);
        cancelText = (TextView)findViewById(R.id.talvovanRegisterCompanyCancelText);

        styleButton(okText, "#00B300");
        styleButton(cancelText, "#BFBFBF");

        okText.setOnClickListener(this);
        cancelText.setOnClickListener(this);

        logoPreviewLayout = (LinearLayout)findViewById(R.id.talvovanRegisterCompanyLogoPreviewLayout);
        logoPreviewImage = (ImageView)findViewById(R.id.talvovanRegisterCompanyLogoPreviewImg);
        deleteLogoText = (TextView)findViewById(R.id.talvovanRegisterCompanyLogoPreviewDeleteText);

        // The preview stays hidden until onActivityResult shows a decoded logo.
        logoPreviewLayout.setVisibility(View.GONE);
        deleteLogoText.setOnClickListener(this);
        styleTextView(deleteLogoText, textScale, false);

        countryLayout = (LinearLayout)findViewById(R.id.talvovanRegisterCompanyCountryLayout);
        regionLayout = (LinearLayout)findViewById(R.id.talvovanRegisterCompanyRegionLayout);
        provinceLayout = (LinearLayout)findViewById(R.id.talvovanRegisterCompanyProvinceLayout);
        cityLayout = (LinearLayout)findViewById(R.id.talvovanRegisterCompanyCityLayout);
        typeLayout = (LinearLayout)findViewById(R.id.talvovanRegisterCompanyTypeLayout);

        // Countries are parsed before the adapter exists, and all lower rows start hidden, so only
        // the country and type spinners show at first.
        int countryIndex = fillCountries();
        hideRegionAndBelow();

        // Adapter over countryNames. The dropdown rows and the collapsed view both get a white
        // background, the app font and textScale; the same overrides are repeated for the region,
        // region-part, city and type adapters.
        countryAdapter = new ArrayAdapter<String>(RegisterCompanyActivity.this, android.R.layout.simple_spinner_item, countryNames) {
            @Override
            public boolean isEnabled(int position) {
                // Every position can be picked, the prompt entries included; picking a prompt only
                // hides the levels below it.
                return true;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Dropdown rows wrap onto several lines instead of being cut with an ellipsis, and
                // get 5 dp top and bottom padding while keeping the right padding. A null row from
                // the base class falls back to convertView.
                View mView = super.getDropDownView(position, convertView, parent);

                if(mView == null)
                    return convertView;

                TextView mTextView = (TextView)mView;
                mView.setBackgroundColor(Color.WHITE);

                mTextView.setEllipsize(null);
                mTextView.setSingleLine(false);

                int pad = ViewUtils.dpToPx(5, RegisterCompanyActivity.this);
                ViewUtils.applyFont(mTextView, RegisterCompanyActivity.this);
                mTextView.setPadding(0, pad, mTextView.getPaddingRight(), pad);
                ViewUtils.applyScale(mTextView, textScale);

                return mView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The collapsed spinner view keeps the base single-line layout but has no
                // ellipsis; only font, scale and background change.
                View mView = super.getView(position, convertView, parent);

                if(mView == null)
                    return convertView;

                TextView mTextView = (TextView)mView;
                mView.setBackgroundColor(Color.WHITE);
                mTextView.setEllipsize(null);

                ViewUtils.applyFont(mTextView, RegisterCompanyActivity.this);
                ViewUtils.applyScale(mTextView, textScale);

                return mTextView;
            }
        };

        countrySpinner = (Spinner)findViewById(R.id.talvovanRegisterCompanyCountrySpinner);
        countrySpinner.setAdapter(countryAdapter);
        // Each selection starts the region load for that country through onCountrySelected.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position >= 0)
                    onCountrySelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // The listener is set before this call, so the preselected country also goes through
        // onCountrySelected and loads its regions.
        countrySpinner.setSelection(countryIndex);

        // регионы в зависимости от страны
        regionAdapter = new ArrayAdapter<String>(RegisterCompanyActivity.this, android.R.layout.simple_spinner_item, regionNames) {
            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);

                if(mView == null)
                    return convertView;

                TextView mTextView = (TextView)mView;
                mView.setBackgroundColor(Color.WHITE);
                mTextView.setEllipsize(null);
                mTextView.setSingleLine(false);

                int pad = ViewUtils.dpToPx(5, RegisterCompanyActivity.this);
                ViewUtils.applyFont(mTextView, RegisterCompanyActivity.this);
                mTextView.setPadding(0, pad, mTextView.getPaddingRight(), pad);
                ViewUtils.applyScale(mTextView, textScale);

                return mView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View mView = super.getView(position, convertView, parent);
                if(mView == null) return convertView;
                TextView mTextView = (TextView)mView;
                mView.setBackgroundColor(Color.WHITE);
                mTextView.setEllipsize(null);

                ViewUtils.applyFont(mTextView, RegisterCompanyActivity.this);
                ViewUtils.applyScale(mTextView, textScale);

                return mTextView;
            }
        };

        regionSpinner = (Spinner)findViewById(R.id.talvovanRegisterCompanyRegionSpinner);
        regionSpinner.setAdapter(regionAdapter);
        // A region selection starts either the region-part load or the city load, depending on the
        // country.
        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position >= 0)
                    RegisterCompanyActivity.this.onRegionSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Same styling as the country adapter, over provinceNames, which holds region parts.
        provinceAdapter = new ArrayAdapter<String>(RegisterCompanyActivity.this, android.R.layout.simple_spinner_item, provinceNames) {
            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);

                if(mView == null)
                    return convertView;

                TextView mTextView = (TextView)mView;
                mView.setBackgroundColor(Color.WHITE);
                mTextView.setEllipsize(null);
                mTextView.setSingleLine(false);

                int pad = ViewUtils.dpToPx(5, RegisterCompanyActivity.this);
                ViewUtils.applyFont(mTextView, RegisterCompanyActivity.this);
                mTextView.setPadding(0, pad, mTextView.getPaddingRight(), pad);
                ViewUtils.applyScale(mTextView, textScale);

                return mView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View mView = super.getView(position, convertView, parent);

                if(mView == null)
                    return convertView;

                TextView mTextView = (TextView)mView;
                mView.setBackgroundColor(Color.WHITE);
                mTextView.setEllipsize(null);

                ViewUtils.applyFont(mTextView, RegisterCompanyActivity.this);
                ViewUtils.applyScale(mTextView, textScale);

                return mTextView;
            }
        };

        provinceSpinner = (Spinner)findViewById(R.id.talvovanRegisterCompanyProvinceSpinner);
        provinceSpinner.setAdapter(provinceAdapter);
        // A region-part selection starts the city load for that part.
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position >= 0)
                    RegisterCompanyActivity.this.onProvinceSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Same styling as the country adapter, over cityNames.
        cityAdapter = new ArrayAdapter<String>(RegisterCompanyActivity.this, android.R.layout.simple_spinner_item, cityNames) {
            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);

                if(mView == null)
                    return convertView;

                TextView mTextView = (TextView)mView;
                mView.setBackgroundColor(Color.WHITE);
                mTextView.setEllipsize(null);
                mTextView.setSingleLine(false);

                int pad = ViewUtils.dpToPx(5, RegisterCompanyActivity.this);
                ViewUtils.applyFont(mTextView, RegisterCompanyActivity.this);
                mTextView.setPadding(0, pad, mTextView.getPaddingRight(), pad);
                ViewUtils.applyScale(mTextView, textScale);

                return mView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View mView = super.getView(position, convertView, parent);

                if(mView == null)
                    return convertView;

                TextView mTextView = (TextView)mView;
                mView.setBackgroundColor(Color.WHITE);
                mTextView.setEllipsize(null);

                ViewUtils.applyFont(mTextView, RegisterCompanyActivity.this);
                ViewUtils.applyScale(mTextView, textScale);

                return mTextView;
            }
        };

        citySpinner = (Spinner)findViewById(R.id.talvovanRegisterCompanyCitySpinner);
        // The city spinner gets no listener. Its choice is read only when collectFormData runs.
        citySpinner.setAdapter(cityAdapter);
        // Types must be parsed before typeAdapter wraps typeNames, so the spinner shows them as
        // soon as it is bound.
        fillCompanyTypes();

        typeAdapter = new ArrayAdapter<String>(RegisterCompanyActivity.this, android.R.layout.simple_spinner_item, typeNames) {
            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);

                if(mView == null)
                    return convertView;

                TextView mTextView = (TextView)mView;
                mView.setBackgroundColor(Color.WHITE);
                mTextView.setEllipsize(null);
                mTextView.setSingleLine(false);

                int pad = ViewUtils.dpToPx(5, RegisterCompanyActivity.this);
                ViewUtils.applyFont(mTextView, RegisterCompanyActivity.this);
                mTextView.setPadding(0, pad, mTextView.getPaddingRight(), pad);
                ViewUtils.applyScale(mTextView, textScale);

                return mView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View mView = super.getView(position, convertView, parent);

                if(mView == null)
                    return convertView;

                TextView mTextView = (TextView)mView;
                mView.setBackgroundColor(Color.WHITE);
                mTextView.setEllipsize(null);

                ViewUtils.applyFont(mTextView, RegisterCompanyActivity.this);
                ViewUtils.applyScale(mTextView, textScale);

                return mTextView;
            }
        };

        // Like the city spinner, the type spinner has no listener and is read only on submit.
        typeSpinner = (Spinner)findViewById(R.id.talvovanRegisterCompanyTypeSpinner);
        typeSpinner.setAdapter(typeAdapter);


        // The order of registration sets each field's index in fieldTags, which showErrors uses to
        // pick where to scroll.
        registerErrorView("country_id", findViewById(R.id.talvovanRegisterCompanyWrongCountryText));
        registerErrorView("region_id", findViewById(R.id.talvovanRegisterCompanyWrongRegionText));
        registerErrorView("region_part_id", findViewById(R.id.talvovanRegisterCompanyWrongProvinceText));
        registerErrorView("city_id", findViewById(R.id.talvovanRegisterCompanyWrongCityText));
        registerErrorView("actual_address", findViewById(R.id.talvovanRegisterCompanyWrongStreetAddressText));
        registerErrorView("company_type", findViewById(R.id.talvovanRegisterCompanyWrongTypeText));

        View nameErrorView = findViewById(R.id.talvovanRegisterCompanyWrongNameText);

        // several server field names share the name error view
        registerErrorView("unique_name", nameErrorView);
        registerErrorView("full_name", nameErrorView);
        registerErrorView("title", nameErrorView);

        registerErrorView("inn", findViewById(R.id.talvovanRegisterCompanyWrongInnText));
        registerErrorView("kpp", findViewById(R.id.talvovanRegisterCompanyWrongKppText));
        registerErrorView("description", findViewById(R.id.talvovanRegisterCompanyWrongDescriptionText));
        registerErrorView("phones", findViewById(R.id.talvovanRegisterCompanyWrongPhoneText));
        registerErrorView("fax", findViewById(R.id.talvovanRegisterCompanyWrongFaxText));
        registerErrorView("emails", findViewById(R.id.talvovanRegisterCompanyWrongEmailText));
        registerErrorView("website", findViewById(R.id.talvovanRegisterCompanyWrongSiteText));
        registerErrorView("post_address", findViewById(R.id.talvovanRegisterCompanyWrongPostAddressText));
        registerErrorView("legal_address", findViewById(R.id.talvovanRegisterCompanyWrongLegalAddressText));
        registerErrorView("logo", findViewById(R.id.talvovanRegisterCompanyWrongLogoText));

        // Hides every caption row registered above, then sizes the labels now that all of them are
        // in the list.
        clearErrors();
        resizeLabels();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode != REQUEST_PERMISSION_GET_CONTENT || !SystemUtils.isSdkAtLeast(16)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            openGallery();
        } else {
            Toast.makeText(RegisterCompanyActivity.this, "Не удалось получить права для чтения файлов", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hides the region-part and city rows, so getSelectedId reports -1 for both until a load shows
     * them again.
     */
    public void hideProvinceAndCity() {
        if(provinceLayout != null) {
            provinceLayout.setVisibility(View.GONE);
        }

        if(cityLayout != null)
            cityLayout.setVisibility(View.GONE);
    }

    /**
     * Hides every level below country and clears the phone country code. onCountrySelected calls
     * it first and then fills in the new code, so the code ends up correct only in that order.
     */
    public void hideRegionAndBelow() {
        if(regionLayout != null)
            regionLayout.setVisibility(View.GONE);

        if(provinceLayout != null)
            provinceLayout.setVisibility(View.GONE);

        if(cityLayout != null)
            cityLayout.setVisibility(View.GONE);

        setPhoneCountryCode("");
    }

    /**
     * Gives every label the same width: the widest label, capped at 40% of the screen width minus
     * 20 dp. Example: a 1080 px wide screen at density 2 gives a cap of 432 - 40 = 392 px.
     */
    public void resizeLabels() {
        int maxLabelWidth = (int)(getScreenSize().x * 0.4f);// 40% of width
        maxLabelWidth -= ViewUtils.dpToPx(10, this) * 2;

        int labelWidth = computeLabelWidth(maxLabelWidth);

        for(int count = 0; count < labels.size(); count++) {
            setViewWidth(labels.get(count), labelWidth);
        }
    }

    /**
     * Turns a TextView into a coloured button: styled text, the rounded form drawable tinted with
     * colorText, centred white text, 10 dp vertical padding and weight 1. A null view or colour is
     * ignored.
     */
    public void styleButton(TextView textView, String colorText) {
        if(textView == null || colorText == null)
            return;

        styleTextView(textView, textScale, false);
        Drawable formBackgroundDrawable = DrawableUtils.getDrawable
                (this, R.drawable.create_talvovan_community_btn_more_rounded);

        if(formBackgroundDrawable != null) {
            BackgroundUtils.setBackground(textView, formBackgroundDrawable);
            // A mutated copy is tinted, so the colour change does not affect other views that use
            // the same drawable resource. The cast assumes the resource is a GradientDrawable.
            Drawable newDrawable = textView.getBackground().getConstantState().newDrawable().mutate();
            GradientDrawable newGradientDrawable = (GradientDrawable)newDrawable;
            newGradientDrawable.setColor(Color.parseColor(colorText));
            BackgroundUtils.setBackground(textView, newDrawable);
        }

        textView.setGravity(Gravity.CENTER |  Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Weight 1 with wrap-content width lets buttons in the same LinearLayout row split its
        // spare space equally.
        layoutParams.weight = 1;

        int pad = ViewUtils.dpToPx(10, this);
        textView.setPadding(0, pad, 0, pad);
        textView.setLayoutParams(layoutParams);
        textView.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * Adds one country to all three collections under its name. The list position matches the
     * parser order, and a repeated name overwrites the id and code in the maps.
     */
    public void addCountry(String countryName, int id, String phoneCode) {
        countryNames.add(countryName);
        countryIds.put(countryName, id);
        countryCodes.put(countryName, phoneCode);
    }

    /**
     * Adds one type to the list and map; a repeated name overwrites the id in the map.
     */
    public void addCompanyType(String typeName, int id) {
        typeNames.add(typeName);
        typeIds.put(typeName, id);
    }

    /**
     * Links a server field name to an error caption: styles it red and centred, records the name
     * and view, and hides its row through an empty caption. An empty name or a null view is
     * ignored.
     */
    public void registerErrorView(String fieldId, View view) {
        if(fieldId == null || fieldId.length() <= 0 || view == null)
            return;

        if(view instanceof TextView) {
            TextView titleText = (TextView)view;

            styleTextView(titleText, textScale, true);
            titleText.setGravity(Gravity.CENTER);
            titleText.setTextColor(Color.parseColor("#ff0000"));
        }

        // A repeated name would add a second entry to fieldTags while the map keeps only the last
        // view.
        fieldTags.add(fieldId);
        fieldViews.put(fieldId, view);
        appendCaption(view, "");
    }

    /**
     * Scrolls so that the view's top reaches the top of the scroll area and then shows msg as a
     * toast when it is not empty. The work is posted so it runs after the pending layout, once
     * captions just made visible have their positions.
     */
    public void scrollToView(final View view, final String msg) {
        if(scrollView == null || view == null)
            return;

        scrollView.post(new Runnable() {
            public void run() {
                if(scrollView == null)
                    return;

                int y = getTopOffsetInGroup(scrollView, view.getParent(), view, 0);

                scrollView.scrollTo(0, y);

                if(msg != null && msg.length() > 0)
                    Toast.makeText(RegisterCompanyActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public String getScreenName() {
        return "RegisterCompanyActivity";
    }

    /**
     * Scrolls to the row that contains the error caption for fieldTags[itemIndex]. An index out of
     * range, a missing view or a parent that is not a LinearLayout does nothing.
     */
    public void scrollToError(int itemIndex) {
        if(scrollView == null)
            return;

        if(itemIndex < 0 || itemIndex >= fieldTags.size())
            return;

        String fieldId = fieldTags.get(itemIndex);
        View view = fieldViews.get(fieldId);
        if(view == null) return;

        ViewParent parent = view.getParent();
        if(parent == null || !(parent instanceof LinearLayout))
            return;

        scrollToView((LinearLayout)parent, null);
    }

    /**
     * Receives a loaded list as display names in order, a name-to-id map and the position to
     * preselect, or -1 when the server marked none.
     */
    public interface ItemsLoadedListener {
        void onItemsLoaded(ArrayList<String> names, HashMap<String, Integer> ids, int selectedIndex);
    }

    /**
     * Fetches one geographic option list from url, parses the first select block of the reply and
     * passes names, ids and the preselected position to the listener. The listener is called only
     * when a non-empty select block was found.
     */
    public class GeoItemsLoadTask extends AsyncTaskBase {
        private ItemsLoadedListener listener = null;
        private String url = null;
        private boolean failed = false;
        private ArrayList<String> names = new ArrayList<String>();
        private HashMap<String, Integer> ids = new HashMap<String, Integer>();
        private int selectedIndex = -1;

        public GeoItemsLoadTask(String aUrl, ItemsLoadedListener aListener) {
            url = aUrl;
            listener = aListener;
        }

        @Override
        protected void onPreExecute() {
            // Starts out as failed and with empty results; doInBackground clears the flag only
            // after it finds a select block, so network errors and empty replies never reach the
            // listener.
            failed = true;
            names.clear();
            ids.clear();
            selectedIndex = -1;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if(!isActive())
                return null;

            try {
                URL mUrl = new URL(url);

                HttpURLConnection conn = (HttpURLConnection)mUrl.openConnection();
                HttpConfigurer.configure(conn);

                // Redirects are not followed, so a 3xx reply counts as a non-200 code and the load
                // is dropped.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);

                int responseCode = conn.getResponseCode();
                if(responseCode != HttpURLConnection.HTTP_OK) {
                    AppLog.warn("RCA", String.format("getGeographicItemsTask responseCode error=%s, url=%s",
                            "Неправильный код ответа = " + responseCode, url));

                    AppLog.closeConnection(conn);
                    return null;
                }

                InputStream is = conn.getInputStream();
                String content = StringUtils.readStream(is);

                if(content.length() == 0)
                    return null;

                // Only the markup inside the first select block is parsed; a reply without one
                // ends the task with failed still true.
                content = HtmlOptionParser.extractBlock(content, "select", "");

                if(content.length() == 0)
                    return null;

                failed = false;

                int currentIndex = 0;
                HtmlOptionParser optionParser = new HtmlOptionParser(content);
                String value;
                String attribute;
                String text;
                Integer id;

                while(optionParser.moveNext()) {
                    try {
                        value = optionParser.getAttribute("value", null);
                        attribute = optionParser.getAttribute("selected", null);
                        text = optionParser.getText();

                        if(value == null)
                            continue;

                        // An option with an empty value, such as a prompt, gets id 0. The first
                        // such option becomes the preselected position unless an option marked
                        // selected comes later.
                        if(value.length() == 0) {
                            value = "0";

                            if(selectedIndex < 0)
                                selectedIndex = currentIndex;
                        }

                        id = null;

                        // A value that is not an integer leaves id null, so that option is not
                        // added to names or ids.
                        try { id = Integer.parseInt(value); } catch(Exception ex) { }

                        if(id != null) {
                            names.add(text);
                            // Names and ids are keyed by option text, the same way the activity's
                            // maps look up a selected item.
                            ids.put(text, id);

                            // The last option with a selected attribute wins, overriding a
                            // preselected prompt. Example: prompt at 0 and a selected option at 3
                            // give selectedIndex 3.
                            if(attribute != null)
                                selectedIndex = currentIndex;
                        }

                        currentIndex++;
                    } catch(Exception ex) {
                        AppLog.logException(ex);
                        AppLog.logError("RCA", String.format("exception getGeographicItemsTask, url=%s", url), ex);
                        return null;
                    }
                }
            } catch(Exception ex) {
                AppLog.logException(ex);
                AppLog.logError("RCA", String.format("exception getGeographicItemsTask, url=%s", url), ex);
                return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hands the parsed lists to the listener, which copies them into the activity's lists
            // through the update methods.
            if(!failed && listener != null)
                listener.onItemsLoaded(names, ids, selectedIndex);
        }
    }

    /**
     * Posts the collected form, and the logo when one is set, as multipart data, then reads a JSON
     * reply. The result goes back to the activity it holds: a toast with an error message, red
     * field captions, or success with RESULT_OK and finish. Each call starts by checking that the
     * activity is still active.
     */
    public static class CompanyCreateTask extends AsyncTaskBase {
        private RegisterCompanyActivity activity = null;
        private String errorMessage = "";
        private String title = "";
        private String url = null;
        private String operationName = null;
        private Uri logoUri = null;
        private String logoPath = null;
        private boolean created = false;
        private String resultText = null;
        private HashMap<String, String> formFields = null;
        private HashMap<String, String> fieldErrors = new HashMap<String, String>();

        public CompanyCreateTask(RegisterCompanyActivity currentActivity, String url, Uri logoUri, String logoPath, HashMap<String, String> formFields,
                                 String title, String operationName) {
            this.activity = currentActivity;
            this.url = url;
            this.logoUri = logoUri;
            this.logoPath = logoPath;
            this.formFields = formFields;
            this.title = title;
            this.operationName = operationName;
        }

        // "company" is "false" when the server rejected the request
        private boolean parseResponse(String jsonString) {
            // Returns false only when the text is not valid JSON or another exception occurs; true
            // means the reply was understood. A company value of "false", in any case, is a
            // rejection, and any other value, including a missing one, sets created.
            created = false;
            fieldErrors.clear();

            try {
                JSONObject root = new JSONObject(jsonString);
                String companyResponse = JsonUtils.getString(root, "company", "");

                if(companyResponse.toLowerCase().equals("false")) {
                    JSONObject eValue;
                    String simpleError = JsonUtils.getString(root, "error", "");

                    // A top-level error string takes precedence and ends the parse; the per-field
                    // errors object is read only when it is absent.
                    if(simpleError.length() > 0) {
                        errorMessage = translateError(simpleError);
                        return true;
                    }

                    eValue = JsonUtils.getObject(root, "errors", null);

                    // Example: {"company":"false","errors":{"inn":"Invalid INN"}} gives
                    // fieldErrors {inn: "Неправильный ИНН"}, which showErrors puts under the INN
                    // caption. Entries whose value is not a string are skipped.
                    if(eValue != null) {
                        Iterator<String> keys = eValue.keys();
                        String key;
                        String error;

                        while(keys.hasNext()) {
                            key = keys.next();

                            if(key == null)
                                continue;

                            error = JsonUtils.getString(eValue, key, null);

                            if(error != null)
                                fieldErrors.put(key, translateError(error));
                        }
                    }
                } else
                    created = true;

                return true;
            } catch(Exception ex) {
                AppLog.logException(ex);
                return false;
            }
        }

        // Ошибка от сервера -> почти всегда на англиском, переводить на русский
        private String translateError(String text) {
            // Looks up the lowercased, trimmed text. Example: " Invalid INN " becomes "invalid
            // inn" and maps to its Russian message. Text that matches no case is returned exactly
            // as received, untrimmed and in its original case.
            if(text == null || text.length() <= 0)
                return text;

            String key = text.toLowerCase().trim();

            switch(key) {
                case "invalid user": text = "Ошибка авторизации";
                    break;
                case "creation failed": text = "Ошибка при создании организации";
                    break;
                case "empty title": text = "Не указано название организации";
                    break;

                case "inn is empty": text = "Не указан ИНН";
                    break;
                case "invalid inn": text = "Неправильный ИНН";
                    break;

                case "invalid kpp": text = "Неправильный КПП";
                    break;

                case "invalid website format": text = "Неправильная ссылка на сайт";
                    break;

                case "the unique name is not available": text = "Недопустимое значение уникального имени";
                    break;

                case "the unique name is too short": text = "Уникальное имя должно быть длиннее";
                    break;
                case "the unique name is already in use": text = "Уникальное имя уже занято";
                    break;

                case "the unique name is too long": text = "Уникальное имя должно быть короче";
                    break;
                case "invalid unique name": text = "Неправильный формат уникального имени";
                    break;

                case "invalid city": text = "Населенный пункт указан неправильно";
                    break;
                case "invalid country": text = "Страна указана неправильно";
                    break;
                case "invalid region part": text = "Район указан неправильно";
                    break;
                case "invalid region": text = "Регион указан неправильно";
                    break;
                case "company country is empty": text = "Не указана страна";
                    break;

                case "company type is empty": text = "Не указана организационно-правовая форма";
                    break;
                case "invalid company type": text = "Неправильная организационно-правовая форма";
                    break;
            }

            return text;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(!isActive()) // текущая страница уже или ещё не активна
                return;

            if(errorMessage.length() == 0) {
                if(!created && fieldErrors.size() > 0)
                    activity.showErrors(fieldErrors);
                else if(created) {
                    Toast.makeText(activity, "Организация зарегистрирована", Toast.LENGTH_LONG).show();
                    activity.setResult(RESULT_OK);
                    activity.finish();
                }
            } else
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPreExecute() {
            errorMessage = "";
            fieldErrors.clear();
            created = false;
            resultText = null;
        }

        @Override
        public boolean isActive() {
            return BaseActivity.isActive(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if(!isActive()) // текущая страница уже или ещё не активна
                return null;

            if(title != null && title.length() > 0)
                TaskTracker.begin(title);

            try {
                URL mUrl = new URL(url);

                HttpURLConnection conn = (HttpURLConnection)mUrl.openConnection();
                HttpConfigurer.configure(conn);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);

                // The boundary ends with the current time in milliseconds, so each request gets
                // its own separator.
                String boundary = String.format("----bimv%sregorg%d", "1.11.77.2",
                        System.currentTimeMillis());

                conn.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=" + boundary);

                int fieldCount = 0;
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());

                if(formFields == null || formFields.size() <= 0) {
                    errorMessage = "Не задано ни одно из информационных полей";
                    return null;
                }

                MultipartUtils.beginBody(os, boundary);

                String value;

                // Every non-null field value is URL-encoded before it is written as a form part.
                // The flag passed to writeField tells whether an earlier part was already written.
                for(Map.Entry<String, String> pair : formFields.entrySet()) {
                    String fieldName = pair.getKey();
                    String fieldValue = pair.getValue();

                    if(fieldName == null || fieldValue == null)
                        continue;

                    value = StringUtils.urlEncode(fieldValue);

                    MultipartUtils.writeField(os, boundary, fieldName, value, fieldCount > 0);
                    fieldCount++;
                }

                // This check fires when every value in the map was null, so no part was written.
                if(fieldCount == 0) {
                    errorMessage = "Пустые значения в информационных полях - отмена отправки";
                    return null;
                }

                // The logo is added only when both Uri and path are set. Any failure while reading
                // or scaling it is logged and the request goes on without the photo.
                if(this.logoUri != null && logoPath != null) {
                    try {
                        ContentResolver cr = activity.getContentResolver();

                        if(cr != null) {
                            InputStream pis = cr.openInputStream(this.logoUri);
                            Bitmap.CompressFormat logoFormat = Bitmap.CompressFormat.JPEG;
                            String logoExtension = "jpg";

                            // The format comes from the path text. Example: a path containing
                            // "png" in any case is sent as PNG named avatar.png; any other path is
                            // sent as JPEG named avatar.jpg.
                            if(logoPath.toLowerCase().contains("png")) {
                                logoFormat = Bitmap.CompressFormat.PNG;
                                logoExtension = "png";
                            }

                            // The image is scaled through ScreenUtils.scaleImageStream with 1600
                            // and the chosen format before upload. A null result skips the photo
                            // part.
                            pis = ScreenUtils.scaleImageStream(pis, 1600, logoFormat);

                            if(pis != null) {
                                String contentDisposition = String.format("Content-Disposition: form-data; name=\"photo\"; filename=\"%s\"",
                                        String.format("avatar.%s", logoExtension));

                                MultipartUtils.writeFile(os, boundary, contentDisposition, logoPath, pis, fieldCount > 0);
                            }
                        }
                    } catch(Exception ex) {
                        AppLog.logException(ex);
                        AppLog.warn("RCA", String.format("!!! error when adding logo to post request -> %s", ex.getMessage()));
                    }
                }

                // The closing boundary is written before the response code is read, so the body is
                // complete when the server answers.
                MultipartUtils.endBody(os, boundary);

                int responseCode = conn.getResponseCode();
                if(responseCode != HttpURLConnection.HTTP_OK) {
                    errorMessage = "Ошибка соединения с сервером";
                    AppLog.warn("RCA", String.format("error for %s, code=%d url=%s", operationName, responseCode, url));
                    AppLog.closeConnection(conn);
                    return null;
                }

                InputStream is = conn.getInputStream();
                String content = StringUtils.readStream(is);

                if(content == null || content.length() == 0) {
                    errorMessage = "Не удалось получить ответ";
                    AppLog.warn("RCA", String.format("error %s, empty response, url=%s", operationName, url));
                    AppLog.closeConnection(conn);
                    return null;
                }

                // A reply that is not valid JSON is reported as a wrong format, and the form
                // fields and raw reply are logged.
                if(!parseResponse(content)) {
                    errorMessage = "Неправильный формат ответа";

                    AppLog.warn("RCA", String.format("error %s, url=%s, params=%s, wrong format answer=%s",
                            operationName, url, formFields.toString(), content));

                    AppLog.closeConnection(conn);
                    return null;
                }
            } catch(IOException ex) {
                AppLog.logException(ex);
                AppLog.logError("RCA", String.format("ioexception for %s, url=%s", operationName, url), ex);
                errorMessage = "Ошибка отправки" + Localizer.localize(" - не удалось сделать запрос на сервер");
                return null;
            } finally {
                // TaskTracker.release runs on every exit from the try block, the early returns
                // included.
                TaskTracker.release();
            }

            return null;
        }
    }
}
