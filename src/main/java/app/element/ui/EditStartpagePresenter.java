/*
 * Fills the start-page form from the server and sends it back when the user presses Back. Network
 * calls run on their own threads and report through the activity's handler: MSG_LOADED carries
 * both JSON answers and MSG_SAVED an error text. The activity must route these to handleMessage,
 * and must also pass on permission answers and activity results. Three flags tie the steps
 * together. loaded allows one load per instance; shown says whether the settings reached the form,
 * which decides whether Back saves or only closes; saving keeps at most one save running. Link
 * rows are built in code, and save reads them back by child position.
 */
package app.element.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.animation.AppLog;
import app.animation.BrandManager;
import app.animation.ColorPicker;
import app.animation.HttpConfigurer;
import app.animation.ServerConfig;
import app.animation.ViewUtils;
import app.talvovan.homepage.AllMarksFragment;
import app.talvovan.homepage.ContactListFragment;
import fragments.BrandHomepageFragment;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;
import ru.talvovan.app_288000054413.ServicesFragment;

/**
 * Start page settings: info text, page name, platforms, whether the home page is used, its kind (standard links
 * page, a page address, or an application of the brand), the launcher's start tab, background image, font
 * colour and the links. The values come from the server (GET /api/brand, GET /api/homepage/links) when the
 * screen opens; Back saves them (POST /api/brand, POST /api/homepage/links) and closes the screen.
 */
public class EditStartpagePresenter {

    /**
     * Matched in onActivityResult (the image picker) and in onRequestPermissionsResult (the
     * storage read permission, which reopens the picker when granted).
     */
    private static final int REQUEST_IMAGE = 81, REQUEST_READ_STORAGE = 82;
    /** Messages of the screen's handler: the loaded settings (obj - JSONObject[] {brand, links}), the save's answer. */
    private static final int MSG_LOADED = 8101, MSG_SAVED = 8102;

    private BaseActivity activity;
    private LinearLayout totalLayout, linksLayout;
    private EditText infoEdit, pageNameEdit, urlEdit;
    private CheckBox androidCheckBox, iosCheckBox, useHomePageCheckBox;
    private LinearLayout homepageTypeLayout, urlLayout, applicationLayout, backgroundCancelLayout;
    private RadioGroup typeGroup;
    private RadioButton standardButton, urlButton, applicationButton;
    private Spinner applicationSpinner, startTabSpinner;
    private TextView backgroundBtnText, fontColorBtnText;

    /** Applications of the brand: titles and start addresses. */
    private final ArrayList<String> appTitles = new ArrayList<>(), appUrls = new ArrayList<>();
    /**
     * Tab ids in the start-tab spinner's order. addTab appends an id and its title together, so
     * spinner position i maps to tabIds.get(i).
     */
    private final ArrayList<String> tabIds = new ArrayList<>();
    /**
     * The background image as a URI string, or null for none. Only showImage writes it, which
     * keeps it in step with the button text and the cancel button.
     */
    private String imageUrl = null;
    /**
     * Always fully opaque once set. It is saved as #RRGGBB, with the alpha byte dropped.
     */
    private int fontColor = Color.BLACK;
    /**
     * loaded is never reset, so a failed load is not retried in this instance. saving is true from
     * save until MSG_SAVED arrives.
     */
    private boolean loaded = false, saving = false;
    /** Set when the settings and links read from the server are on the screen. */
    private boolean shown = false;

    /**
     * Must run before onResume, because handleMessage writes the loaded settings into the views
     * kept here.
     */
    public void bindViews(BaseActivity activity, ScrollView scrollView, LinearLayout totalLayout, LinearLayout editLayout, ImageView appIconImg,
                          TextView captionText, LinearLayout infoLayout, EditText infoEdit, LinearLayout pageNameLayout,
                          TextView pageNameCaptionText, LinearLayout pageNameEditLayout, EditText pageNameEdit, LinearLayout availableLayout,
                          CheckBox availableForAndroidCheckBox, CheckBox availableForIOSCheckBox,
                          CheckBox useHomePageCheckBox, LinearLayout homepageTypeLayout, TextView homepageTypeCaptionText,
                          RadioGroup homepageTypeRadioGroup, RadioButton homepageTypeStandardRadioButton,
                          RadioButton homepageTypeUrlRadioButton, LinearLayout homepageTypeUrlLayout,
                          TextView homepageTypeUrlCaption, LinearLayout homepageTypeUrlEditLayout, EditText homepageTypeUrlEdit,
                          RadioButton homepageTypeApplicationRadioButton, LinearLayout homepageTypeApplicationLayout,
                          TextView homepageTypeApplicationCaption, LinearLayout homepageTypeApplicationSpinnerLayout,
                          Spinner homepageTypeApplicationSpinner, ImageView homepageTypeApplicationSpinnerImg, LinearLayout startTabLayout,
                          TextView startTabCaptionText, LinearLayout startTabSpinnerLayout, Spinner startTabSpinner, ImageView startTabSpinnerImg,
                          LinearLayout backgroundImageLayout, TextView backgroundImageCaptionTextView,
                          LinearLayout backgroundImageBtnLayout, TextView backgroundImageBtnText,
                          LinearLayout backgroundImageCancelBtnLayout, ImageView backgroundImageCancelBtnImage,
                          LinearLayout fontColorLayout, TextView fontColorCaptionText,
                          LinearLayout fontColorBtnLayout, TextView fontColorBtnText,
                          LinearLayout linksLayout, LinearLayout addLinkLayout,
                          LinearLayout addLinkBtnLayout, TextView addLinkBtnText) {
        this.activity = activity;
        this.totalLayout = totalLayout;
        this.infoEdit = infoEdit;
        this.pageNameEdit = pageNameEdit;
        this.urlEdit = homepageTypeUrlEdit;
        androidCheckBox = availableForAndroidCheckBox;
        iosCheckBox = availableForIOSCheckBox;
        this.useHomePageCheckBox = useHomePageCheckBox;
        this.homepageTypeLayout = homepageTypeLayout;
        urlLayout = homepageTypeUrlLayout;
        applicationLayout = homepageTypeApplicationLayout;
        typeGroup = homepageTypeRadioGroup;
        standardButton = homepageTypeStandardRadioButton;
        urlButton = homepageTypeUrlRadioButton;
        applicationButton = homepageTypeApplicationRadioButton;
        applicationSpinner = homepageTypeApplicationSpinner;
        this.startTabSpinner = startTabSpinner;
        backgroundCancelLayout = backgroundImageCancelBtnLayout;
        backgroundBtnText = backgroundImageBtnText;
        this.fontColorBtnText = fontColorBtnText;
        this.linksLayout = linksLayout;
        captionText.setText("Текст о странице");

        // Keeps the home-page type section shown only while the box is checked.
        useHomePageCheckBox.setOnCheckedChangeListener((b, checked) -> homepageTypeLayout.setVisibility(checked ? View.VISIBLE : View.GONE));
        typeGroup.setOnCheckedChangeListener((g, id) -> showType());
        // Standard is the default until loaded settings choose otherwise. The group's listener is
        // set first, so this check runs showType and starts the address and application sections
        // hidden.
        standardButton.setChecked(true);

        // The order of these calls is the spinner's order, and so the index into tabIds.
        ArrayList<String> tabTitles = new ArrayList<>();
        addTab(tabTitles, ContactListFragment.defaultTabId(), R.string.tab_contacts);
        addTab(tabTitles, AllMarksFragment.getTabKey(), R.string.tab_all_marks);
        addTab(tabTitles, ServicesFragment.getScreenTag(), R.string.tab_services);
        addTab(tabTitles, BrandHomepageFragment.getTabId(), R.string.tab_brandhomepage);
        startTabSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, tabTitles));

        backgroundImageBtnLayout.setOnClickListener(v -> pickImage());
        backgroundImageBtnText.setOnClickListener(v -> pickImage());
        backgroundImageCancelBtnLayout.setOnClickListener(v -> showImage(null));
        backgroundImageCancelBtnImage.setOnClickListener(v -> showImage(null));
        fontColorBtnLayout.setOnClickListener(v -> pickColor());
        fontColorBtnText.setOnClickListener(v -> pickColor());
        // Adds an empty row. On save, a row whose address is left empty is dropped.
        addLinkBtnLayout.setOnClickListener(v -> addLinkRow("", ""));
        addLinkBtnText.setOnClickListener(v -> addLinkRow("", ""));
        // Starting values shown until the server answers: no image and black text.
        showImage(null);
        showColor(Color.BLACK);
        ViewUtils.applyStyle(totalLayout, activity);
    }

    private void addTab(ArrayList<String> titles, String id, int title) {
        tabIds.add(id);
        titles.add(activity.getString(title));
    }

    private void showType() {
        // The standard type shows neither the address field nor the application spinner.
        urlLayout.setVisibility(urlButton.isChecked() ? View.VISIBLE : View.GONE);
        applicationLayout.setVisibility(applicationButton.isChecked() ? View.VISIBLE : View.GONE);
    }

    /** The settings are read from the server once, when the screen first shows. */
    public void onResume() {
        if (loaded) return;
        // Set before the thread starts, so a second onResume during the load does not start
        // another.
        loaded = true;
        new Thread(() -> {
            JSONObject[] answer = new JSONObject[2];
            // If the brand request throws, answer[0] stays null and handleMessage shows the
            // failure toast. If only the links request throws, answer[1] stays null: the brand
            // values are shown, but shown stays false, so Back only closes.
            try {
                answer[0] = new JSONObject(HttpConfigurer.get(ServerConfig.getBaseUrl() + "/api/brand"));
                answer[1] = new JSONObject(HttpConfigurer.get(ServerConfig.getBaseUrl() + "/api/homepage/links"));
            } catch (Exception e) {
                AppLog.error("ESP", "start page settings not loaded", e);
            }
            // Sent whether or not the requests worked, so the main thread always learns the
            // outcome. The views are touched only there, never on this thread.
            activity.getHandler().obtainMessage(MSG_LOADED, answer).sendToTarget();
        }, "startpage-load").start();
    }

    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_LOADED) {
            JSONObject[] answer = (JSONObject[]) msg.obj;
            // Without the brand answer the form keeps its defaults and shown stays false.
            if (answer[0] != null) show(answer[0], answer[1]);
            else Toast.makeText(activity, "Не удалось получить настройки", Toast.LENGTH_LONG).show();
            return true;
        }
        if (msg.what == MSG_SAVED) {
            // Cleared first, so Back can try again after a failed save.
            saving = false;
            String error = (String) msg.obj;
            // save's thread always sends a string: "" on success, or the error text.
            if (error.length() > 0) {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                return true;
            }
            BrandManager.setRefreshNeeded(true);
            Toast.makeText(activity, "Стартовая страница сохранена", Toast.LENGTH_LONG).show();
            // RESULT_OK tells the caller the settings were stored.
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
            return true;
        }
        // Messages this presenter does not own are left to other handlers.
        return false;
    }

    private void show(JSONObject brand, JSONObject links) {
        infoEdit.setText(brand.optString("info", ""));
        pageNameEdit.setText(brand.optString("title", ""));
        // "0" turns a flag off. Any other value, or a missing key (read as "1"), turns it on.
        // "android":"0" unchecks the box; no "android" key checks it.
        androidCheckBox.setChecked(!"0".equals(brand.optString("android", "1")));
        iosCheckBox.setChecked(!"0".equals(brand.optString("ios", "1")));
        useHomePageCheckBox.setChecked(!"0".equals(brand.optString("use_home_page", "1")));
        // Set directly, because setChecked calls the listener only when the state actually
        // changes.
        homepageTypeLayout.setVisibility(useHomePageCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        appTitles.clear();
        appUrls.clear();
        JSONArray services = brand.optJSONArray("services");
        // Titles and start addresses are appended in pairs, so a spinner position indexes both
        // lists. A missing "services" array leaves both empty.
        for (int i = 0; services != null && i < services.length(); i++) {
            JSONObject app = services.optJSONObject(i);
            appTitles.add(app.optString("title", ""));
            appUrls.add(app.optString("start_url", ""));
        }
        applicationSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, appTitles));
        String appUrl = brand.optString("app_url", "");
        // page_type 0 is the standard page. Otherwise app_url chooses between the other two: if it
        // equals one application's start address, the application button is checked and that row
        // selected (e.g. a match at appUrls index 2 selects spinner row 2); if not, the address
        // field shows it.
        if (brand.optInt("page_type", 0) == 0) {
            standardButton.setChecked(true);
        } else if (appUrls.contains(appUrl)) {
            applicationButton.setChecked(true);
            applicationSpinner.setSelection(appUrls.indexOf(appUrl));
        } else {
            urlButton.setChecked(true);
            urlEdit.setText(appUrl);
        }
        showType();
        // A missing or unknown start_tab makes indexOf return -1, which Math.max turns into 0, the
        // first tab.
        startTabSpinner.setSelection(Math.max(tabIds.indexOf(brand.optString("start_tab", "")), 0));
        // JSONObject.isNull is true both for a JSON null and for a missing key; either means no
        // image.
        showImage(brand.isNull("image_url") ? null : brand.optString("image_url", null));
        try {
            // Color.parseColor throws on text it cannot read, and the catch then falls back to
            // black.
            showColor(brand.has("font_color") ? Color.parseColor(brand.optString("font_color")) : Color.BLACK);
        } catch (RuntimeException e) {
            AppLog.error("ESP", "font colour not read", e);
            showColor(Color.BLACK);
        }
        // Removes any rows already on the form, so a reload does not duplicate them.
        linksLayout.removeAllViews();
        JSONArray rows = links != null ? links.optJSONArray("links") : null;
        for (int i = 0; rows != null && i < rows.length(); i++) {
            addLinkRow(rows.optJSONObject(i).optString("title", ""), rows.optJSONObject(i).optString("url", ""));
        }
        // True only when the links answer arrived, so Back saves only once both parts are on the
        // form.
        shown = links != null;
    }

    /** A link row: title, address and a remove button. */
    private void addLinkRow(String title, String url) {
        // Children are added as title, address, remove. save reads child 0 and child 1 as
        // EditTexts, so this order must not change.
        LinearLayout row = new LinearLayout(activity);
        EditText titleEdit = new EditText(activity);
        titleEdit.setHint("Название");
        titleEdit.setText(title);
        EditText urlEditText = new EditText(activity);
        urlEditText.setHint("Адрес");
        urlEditText.setText(url);
        TextView remove = new TextView(activity);
        remove.setText("Удалить");
        // The row leaves linksLayout, so the next save no longer sends it.
        remove.setOnClickListener(v -> linksLayout.removeView(row));
        // Title and address share the row's width equally (weight 1 each); the remove text takes
        // its own width.
        row.addView(titleEdit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(urlEditText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(remove);
        ViewUtils.applyStyle(row, activity);
        linksLayout.addView(row);
    }

    private void pickImage() {
        // Without the read permission it asks for it and stops. onRequestPermissionsResult calls
        // pickImage again after a grant.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        BaseActivity.startActivityForResultSafe(activity, Intent.createChooser(intent, "Выбрать изображение"), REQUEST_IMAGE, "esp:image");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant for this screen's request code retries. A denial does nothing.
        if (requestCode == REQUEST_READ_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) pickImage();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, or one without data, leaves the current image in place.
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            showImage(data.getData().toString());
        }
    }

    private void showImage(String url) {
        imageUrl = url;
        // The button shows the URI's last path segment; a URI whose path ends in photo.jpg shows
        // photo.jpg. The cancel button shows only while an image is set.
        backgroundBtnText.setText(url == null ? "Выбрать" : Uri.parse(url).getLastPathSegment());
        backgroundCancelLayout.setVisibility(url == null ? View.GONE : View.VISIBLE);
    }

    private void pickColor() {
        ColorPicker.showColorPicker(activity, fontColor, (result, color) -> {
            // Only result 0 changes the colour. OR-ing 0xFF000000 forces full alpha, so 0x0000FF00
            // becomes 0xFF00FF00 and the text stays visible.
            if (result == 0) showColor(color | 0xFF000000);
        });
    }

    private void showColor(int color) {
        fontColor = color;
        fontColorBtnText.setTextColor(color);
        // Only the low 24 bits are printed: 0xFF1A5FB4 gives "#1A5FB4", the same text save sends.
        fontColorBtnText.setText(String.format("#%06X", color & 0xFFFFFF));
    }

    public void onConfigurationChanged() {
        ViewUtils.applyStyle(totalLayout, activity);
    }

    /** Back saves the settings; the screen closes when the server has them. */
    public boolean handleBackPressed() {
        // If the settings never reached the form, Back only closes, so a blank form is never sent
        // to the server.
        if (!shown) {
            activity.finish();
            return true;
        }
        // Back is consumed while a save runs. The screen closes from handleMessage once MSG_SAVED
        // reports success.
        if (!saving) save();
        return true;
    }

    public void onBackIconClick() {
        handleBackPressed();
    }

    private void save() {
        // Address type: the trimmed field. Application type: the selected application's start
        // address. Standard type, or an application spinner with no selection (position -1): "".
        String appUrl = urlButton.isChecked() ? urlEdit.getText().toString().trim()
                : applicationButton.isChecked() && applicationSpinner.getSelectedItemPosition() >= 0
                ? appUrls.get(applicationSpinner.getSelectedItemPosition()) : "";
        if (urlButton.isChecked() && !appUrl.matches("(?i)https?://\\S+")) {
            Toast.makeText(activity, "Не задан адрес страницы", Toast.LENGTH_LONG).show();
            return;
        }
        JSONArray links = new JSONArray();
        try {
            // Rows are read in screen order. A row with an empty address is skipped; an empty
            // title is kept.
            for (int i = 0; i < linksLayout.getChildCount(); i++) {
                LinearLayout row = (LinearLayout) linksLayout.getChildAt(i);
                String title = ((EditText) row.getChildAt(0)).getText().toString().trim();
                String url = ((EditText) row.getChildAt(1)).getText().toString().trim();
                if (url.length() > 0) links.put(new JSONObject().put("title", title).put("url", url));
            }
        } catch (Exception e) {
            // If building a row's JSON fails, the error is logged and the rows gathered so far are
            // still sent.
            AppLog.logException(e);
        }
        // Alternating key/value pairs for HttpConfigurer.post. page_type is "1" for both the
        // address and application types; show tells them apart by whether app_url is one of the
        // applications. A missing token or image is sent as "", and no start-tab selection maps to
        // the first tab.
        final String[] brand = {"page_type", standardButton.isChecked() ? "0" : "1", "title", pageNameEdit.getText().toString().trim(),
                "app_url", appUrl, "image_url", imageUrl != null ? imageUrl : "", "token", BrandManager.getToken() != null ? BrandManager.getToken() : "",
                "info", infoEdit.getText().toString(), "android", androidCheckBox.isChecked() ? "1" : "0",
                "ios", iosCheckBox.isChecked() ? "1" : "0", "use_home_page", useHomePageCheckBox.isChecked() ? "1" : "0",
                "start_tab", tabIds.get(Math.max(startTabSpinner.getSelectedItemPosition(), 0)),
                "font_color", String.format("#%06X", fontColor & 0xFFFFFF)};
        // Everything the thread needs is read from the views here, on the main thread; the thread
        // gets only strings.
        final String linksJson = links.toString();
        // Set before the thread starts, so a second Back cannot start another save.
        saving = true;
        new Thread(() -> {
            String error = "";
            try {
                // The brand is posted first. If that call throws, the links are not sent, and
                // either failure yields the same message.
                HttpConfigurer.post(ServerConfig.getBaseUrl() + "/api/brand", brand);
                HttpConfigurer.post(ServerConfig.getBaseUrl() + "/api/homepage/links", "links", linksJson);
            } catch (Exception e) {
                AppLog.error("ESP", "start page settings not saved", e);
                error = "Не удалось сохранить настройки";
            }
            activity.getHandler().obtainMessage(MSG_SAVED, error).sendToTarget();
        }, "startpage-save").start();
    }
}
