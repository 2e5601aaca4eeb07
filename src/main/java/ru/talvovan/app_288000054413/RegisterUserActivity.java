/*
 * Runs a two-stage sign-up screen: an e-mail step and a full registration form share one layout,
 * and only one of their two scroll views is visible at a time. The e-mail step builds a signed
 * check URL and runs EmailCheckTask. Its result either shows the already-registered panel or
 * copies the address into the form and swaps the views. In the form, the country, region, province
 * and city spinners form a cascade: each choice hides the lower rows and starts a GeoItemsTask,
 * whose callback refills the name and id collections behind the next adapter. On submit,
 * collectFormData turns tagged views into parameters and RegisterTask posts them; server errors
 * come back through showRegisterErrors, and the successful paths save credentials and finish with
 * RESULT_OK.
 */
package ru.talvovan.app_288000054413;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;

import app.element.ui.UiSettings;

import config.FeatureFlags;

import app.element.ui.AppSettings;
import core.HashUtils;

import text.HtmlOptionParser;
import text.StringUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.animation.AnimatorRegistry;
import app.animation.AppLog;
import app.animation.AsyncTaskBase;
import app.animation.DrawableUtils;
import app.animation.HttpConfigurer;
import app.animation.JsonUtils;
import app.animation.ScreenUtils;
import app.animation.ServerConfig;
import app.animation.ViewUtils;

import org.json.JSONObject;

/**
 * Keeps every view reference and lookup collection in fields because spinner listeners and the
 * nested tasks reach them after onCreate returns. Most helpers check these fields for null before
 * use, so they can be called before or after the views exist.
 */
public class RegisterUserActivity extends AppCompatActivity {

    /**
     * Root of the e-mail step. onCreate makes it visible and hides formScrollView;
     * showRegistrationForm reverses the two.
     */
    private ScrollView emailScrollView;
    private LinearLayout emailTotalLayout;
    private LinearLayout emailFirstStepLayout;
    private TextView emailEnterCaption;
    private EditText emailEditText;
    private LinearLayout emailNextBtnLayout;
    private Button emailNextButton;

    /**
     * Panel shown in place of the first-step panel when the check finds an existing account.
     * showEmailExistsState always toggles the two panels together.
     */
    private LinearLayout emailSecondStepLayout;
    private TextView emailSecondStepText;
    private LinearLayout emailSecondStepBtnsLayout;
    private Button secondStepEnterButton;
    private Button continueRegistrationButton;

    /**
     * Root of the full form. collectFormData searches only inside it for tagged views, and
     * scrollToView and focusErrorField scroll it.
     */
    private ScrollView formScrollView;
    /**
     * Consent box that must be ticked before submit while it is visible; see
     * isConfidenceUnchecked.
     */
    private CheckBox confidenceCheckBox;
    /**
     * Form copy of the address. After a successful check it is filled from emailEditText, not
     * typed again.
     */
    private EditText emailInput;
    private EditText passwordInput;
    private EditText repeatPasswordInput;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText patronymicInput;
    /**
     * Receives the selected country's dial code without its plus sign, together with
     * jobPhoneCountryInput, through setPhoneCodes.
     */
    private EditText phoneCountryInput;
    private EditText phoneOperatorInput;
    private EditText phoneNumberInput;
    private EditText jobPhoneCountryInput;
    private EditText jobPhoneOperatorInput;
    private EditText jobPhoneNumberInput;
    private EditText jobPhoneAddInput;
    private EditText birthdayInput;
    private TextView emailLabel;
    private TextView passwordLabel;
    private TextView repeatPasswordLabel;
    private TextView firstNameLabel;
    private TextView lastNameLabel;
    private TextView patronymicLabel;
    private TextView phoneLabel;
    private TextView genderLabel;
    private TextView countryLabel;
    private TextView regionLabel;
    private TextView provinceLabel;
    private TextView cityLabel;
    private TextView jobPhoneLabel;
    private TextView birthdayLabel;

    private TextView passwordInfoText;
    private TextView emailInfoText;
    private TextView birthdayInfoText;

    private TextView phoneCountryCaption;
    private TextView phoneOperatorCaption;
    private TextView phoneNumberCaption;
    private TextView jobPhoneCountryCaption;
    private TextView jobPhoneOperatorCaption;
    private TextView jobPhoneNumberCaption;
    private TextView jobPhoneAddCaption;

    /**
     * Label columns that updateLeftLayoutWidths resizes to a third of the window width, at start
     * and on configuration change.
     */
    private ArrayList<LinearLayout> leftLayouts = new ArrayList<>();
    private ArrayList<LinearLayout> extraLayouts = new ArrayList<>();
    private LinearLayout emailLayout;
    private LinearLayout passwordLayout;
    private LinearLayout passwordRepeatLayout;
    private LinearLayout firstNameLayout;
    private LinearLayout lastNameLayout;
    private LinearLayout patronymicLayout;
    private LinearLayout genderLayout;
    private LinearLayout phoneLayout;
    private LinearLayout jobPhoneLayout;
    private LinearLayout birthdayLayout;

    /**
     * Tagged checkboxes whose parameter is sent as on only while they are checked.
     */
    private CheckBox emailVisibleCheckBox;
    private CheckBox phoneVisibleCheckBox;

    private TextView captionText;
    private Spinner genderSpinner;
    private Spinner countrySpinner;
    private Spinner regionSpinner;
    private Spinner provinceSpinner;
    private Spinner citySpinner;

    /**
     * Rows of the location cascade. While a row is GONE, getSpinnerSelection returns -1 for it,
     * and the matching field is then left out of the submitted data.
     */
    private LinearLayout countryLayout;
    private LinearLayout regionLayout;
    private LinearLayout provinceLayout;
    private LinearLayout cityLayout;

    private ArrayList<String> genderOptions = new ArrayList<>();

    /**
     * Backing list of countryAdapter. Names double as keys of countryIds and countryCodes, so a
     * repeated name overwrites the earlier id and code.
     */
    private ArrayList<String> countryNames = new ArrayList<>();
    private HashMap<String,Integer> countryIds = new HashMap<>();
    //key - country name, value - phone code
    private HashMap<String,String> countryCodes = new HashMap<>();

    /**
     * Region, province and city collections are the adapters' backing lists and are refilled in
     * place by the update methods rather than reassigned, so the adapters keep seeing them.
     */
    private ArrayList<String> regionNames = new ArrayList<>();
    private HashMap<String,Integer> regionIds = new HashMap<>();

    private ArrayList<String> provinceNames = new ArrayList<>();
    private HashMap<String,Integer> provinceIds = new HashMap<>();

    private ArrayList<String> cityNames = new ArrayList<>();
    private HashMap<String,Integer> cityIds = new HashMap<>();

    /**
     * Null until onCreate builds them. While an adapter is null, its update method skips the
     * refill and only clears the lists.
     */
    private ArrayAdapter<String> countryAdapter = null;
    private ArrayAdapter<String> regionAdapter = null;
    private ArrayAdapter<String> provinceAdapter = null;
    private ArrayAdapter<String> cityAdapter = null;

    //keys of server errors, in the order of the form fields
    private ArrayList<String> errorTags = new ArrayList<>();
    //key - error key, value - view that shows the error
    private Map<String,View> errorViews = new HashMap<String, View>();

    /**
     * The one overlay that may exist at a time. showLoadingPopup always dismisses the current one
     * before it builds another.
     */
    private PopupWindow loadingPopup = null;

    /**
     * Font scale computed in onCreate from the configured font size and read by every styling
     * helper and adapter view. It is 0 until then, so styling has to run after it is set.
     */
    public float fontScale = 0.0F;

    /**
     * Gives a button white, non-capitalized text and a green copy of the rounded background.
     * newDrawable().mutate() gives the button its own drawable state, so setColor does not
     * recolour other views that share the resource. The cast assumes the resource loads as a
     * GradientDrawable, and the font scale is applied only when the drawable loads.
     */
    private void styleButton(Button btn) {

        btn.setAllCaps(false);
        btn.setTextColor(Color.parseColor("#FFFFFF"));

        Drawable bd = DrawableUtils.loadDrawable(this, R.drawable.dialog_btn_rounded);
        if (bd != null) {
            ViewUtils.setBackground(btn, bd);
            ViewUtils.applyFontScale(btn, fontScale);

            GradientDrawable g2 = (GradientDrawable)btn.getBackground().getConstantState().newDrawable().mutate();
            g2.setColor(Color.parseColor("#00B955"));
            bd = g2;
            ViewUtils.setBackground(btn, bd);
        }

        // Sets 20 dp of horizontal padding and removes vertical padding, so the text sits directly
        // on the rounded shape.
        int pad = ViewUtils.dpToPx(20.0f, this);
        btn.setPadding(pad, 0, pad, 0);
    }

    /**
     * Switches between the address-entry panel and the already-registered panel. With exists
     * false, it only restores the entry panel and leaves the message text as it was.
     */
    private void showEmailExistsState(boolean exists, String site) {
        if (emailFirstStepLayout != null) {
            emailFirstStepLayout.setVisibility(exists ? View.GONE : View.VISIBLE);
        }
        if (emailSecondStepLayout != null) {
            emailSecondStepLayout.setVisibility(exists ? View.VISIBLE : View.GONE);
        }
        if (exists == false) return;

        AppLog.debug("RUA", "email exists");

        // Adds the site suffix only for a non-empty name. EmailCheckTask blanks the names mobile
        // and desktop beforehand, so those two never show up in the message.
        String siteStr = "";
        if (site != null && site.length() > 0) {
            siteStr = String.format(" на площадке %s", site);
        }
        if (emailSecondStepText != null) {
            emailSecondStepText.setText(String.format("Пользователь с таким E-mail уже зарегистрирован%s " +
                    "и Вы можете под ним войти в приложение или восстановить пароль, если его забыли. " +
                    "Также Вы можете зарегистрировать другой аккаунт с другим E-mail.", siteStr));
        }
    }

    /**
     * Moves from the e-mail step to the full form. With showEmailField false, the trimmed
     * first-step address is copied into emailInput. With true, that field is cleared instead. The
     * two scroll views are swapped afterwards.
     */
    private void showRegistrationForm(boolean showEmailField) {

        if (emailInput != null) {
            String email = showEmailField ? "" : StringUtils.trimValue(emailEditText.getText().toString());
            emailInput.setText(email);
        }

        emailScrollView.setVisibility(View.GONE);
        formScrollView.setVisibility(View.VISIBLE);

    }

    /**
     * Path for an address that is already registered. It stores the trimmed first-step address as
     * the login with an empty password and default values for the other arguments, then ends the
     * screen with RESULT_OK and an empty Intent.
     */
    private void finishWithEmailRegistration() {

        BaseActivity.logEvent("RUA.storeEmailAndExit");

        String login = StringUtils.trimValue(readEditText(emailEditText));
        BaseActivity.saveCredentials(true, login, "", 0, "", "");

        AppLog.debug("RUA", "email_store registration completed!");
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Ends a successful registration. It stores the trimmed form e-mail and password as the login
     * and password, then returns RESULT_OK and closes the screen. RegisterTask calls it only when
     * the server reports success with no field errors.
     */
    private void finishWithLoginPassword() {

        BaseActivity.logEvent("RUA.storeLoginPasswordAndExit");

        String login = StringUtils.trimValue(readEditText(emailInput));
        String pwd = StringUtils.trimValue(readEditText(passwordInput));
        BaseActivity.saveCredentials(true, login, pwd, 0, "", "");

        AppLog.debug("RUA", "login/pwd_store registration completed!");
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Converts a view's top into root's coordinates by adding getTop of the view and of each
     * ancestor until the parent is root. Example: a label at 20 in a row at 300, inside the scroll
     * content at 40, gives 20, then 320, then 360 when the parent is the scroll view. Each
     * ancestor is cast to ViewGroup, and if root is never met the walk stops at a null parent.
     */
    private int computeOffsetTop(ViewGroup root, ViewParent _parent, View origChild, int offs) {

        ViewGroup parent = (ViewGroup)_parent;

        int top = offs + origChild.getTop();
        if (parent != null && parent.equals(root) == false) {
            return computeOffsetTop(root, parent.getParent(), parent, top);
        }

        return top;
    }

    /**
     * Hashes the UTF-8 bytes of text with MD5 and returns the 16 raw digest bytes.
     * buildRegisterUrl hex-encodes them afterwards.
     */
    private byte [] md5Bytes(String text) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(StringUtils.toUtf8Bytes(text));
        return md5.digest();
    }

    /**
     * Builds the signed tail of a request URL. The string app + key + email + key + time is hashed
     * with MD5 and hex-encoded in lower case. Example: for time 1000, the result is
     * &token=<hex>&time=1000. If hashing throws, nothing has been appended yet, so an empty string
     * is returned and the URL goes out unsigned.
     */
    public static String buildTokenQuery(String email, String apiKey) {

        StringBuilder query = new StringBuilder();

        try {
            int time = AppSettings.getServerTime();
            String tokenStr = String.format("%s%s%s%s%d", "app", apiKey, email, apiKey, time);
            byte [] tokenBytes = HashUtils.md5(tokenStr);
            String token = StringUtils.HexEncoder.encode(tokenBytes);
            query.append("&token=");
            query.append(token.toLowerCase());
            query.append("&time=");
            query.append(String.valueOf(time));
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            AppLog.error("WAUA", "getTokenForApp()", e);
        }

        return query.toString();
    }

    /**
     * Appends the URL-encoded login and the token tail to the configured base URL. Any exception
     * is logged and turned into null, which the Next button reports to the user as a missing check
     * link.
     */
    public static String buildEmailCheckUrl(String login, String apiKey) {
        String url = null;
        try {
            url = ServerConfig.getEmailCheckBaseUrl() + URLEncoder.encode(login, "utf8");
            url += buildTokenQuery(login, apiKey);
        }
        catch (Exception e) {
            AppLog.logException(e);
            AppLog.error("RUA", "getUrlForEmailCheck error ", e);
            return null;
        }

        return url;
    }

    /**
     * Hides only the city row. It runs when a province is chosen and when a city list comes back
     * empty.
     */
    public void hideCityLayout() {
        if (cityLayout != null) {
            cityLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the two lowest levels. It runs when the region changes and when a province list comes
     * back empty.
     */
    public void hideProvinceAndCityLayouts() {

        if (provinceLayout != null) {
            provinceLayout.setVisibility(View.GONE);
        }
        if (cityLayout != null) {
            cityLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Resets everything below the country and also empties both dial-code inputs.
     * onCountrySelected refills the codes only for a country with a positive id.
     */
    public void hideRegionLayouts() {
        if (regionLayout != null) {
            regionLayout.setVisibility(View.GONE);
        }
        if (provinceLayout != null) {
            provinceLayout.setVisibility(View.GONE);
        }
        if (cityLayout != null) {
            cityLayout.setVisibility(View.GONE);
        }
        setPhoneCodes("");
    }

    public void dismissKeyboard() {
        hideSoftKeyboard(null);
    }

    /**
     * Shows a titled bar with an up arrow, no shadow and no custom view. The arrow is delivered to
     * onOptionsItemSelected as android.R.id.home.
     */
    public void setupActionBar() {

        ActionBar bar = getSupportActionBar();
        if (bar != null) {

            bar.setElevation(0.0f);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowCustomEnabled(false);
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayShowTitleEnabled(true);

            bar.setTitle("Регистрация");
        }
    }

    /**
     * Gives every label column a third of the window width minus two 5 dp margins. Example: a 1080
     * px window with 5 dp equal to 15 px gives 360 - 30 = 330 px. New layout params replace the
     * old ones, so any weight or margin from the layout file is lost.
     */
    public void updateLeftLayoutWidths() {

        int screenWidth = ScreenUtils.getWindowDisplaySize(this).x;

        int margin = ViewUtils.dpToPx(5.0f, this);

        int width = (screenWidth / 3) - (2 * margin);
        for (int i = 0; i < leftLayouts.size(); i++) {

            LinearLayout l = leftLayouts.get(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            l.setLayoutParams(params);
        }

    }

    /**
     * Returns true only when the consent box exists, is visible and is unchecked. A missing or
     * hidden box never blocks submission.
     */
    public boolean isConfidenceUnchecked() {

        if (confidenceCheckBox == null) return false;

        if (confidenceCheckBox.getVisibility() != View.VISIBLE) return false;

        boolean checked = confidenceCheckBox.isChecked();

        return checked == false;
    }

    /**
     * Fills the register template with the Unix time in seconds, a lower-case hex MD5 key over
     * secret + secret + time, and the area id. An empty template comes back unchanged, and the
     * submit handler then sends nothing. Exceptions are swallowed. Hashing runs before any
     * replacement, so a hashing failure returns the template with its placeholders untouched.
     */
    public String buildRegisterUrl() {

        String formatted = ServerConfig.getRegisterUrlTemplate();
        if (formatted.length() == 0) return formatted;

        String secret = "APP_SECRET_PLACEHOLDER";
        // Dividing by 1000 gives seconds. The same value feeds both the key and __TIME__, so the
        // server can recompute the key.
        long t = System.currentTimeMillis() / 1000;

        try {
            String src = secret + secret + String.valueOf(t);
            byte[] hash = md5Bytes(src);
            String key = StringUtils.HexEncoder.encode(hash).toLowerCase();

            formatted = formatted.replace("__TIME__", String.valueOf(t));
            formatted = formatted.replace("__KEY__", String.valueOf(key));
            formatted = formatted.replace("__AREA__", FeatureFlags.getAreaId());
        } catch (Exception e) {
        }

        return formatted;
    }

    /**
     * Appends the name to the ordered list and keys the id and dial code by that name. A repeated
     * name adds a second list entry but overwrites the map values.
     */
    public void addCountry(String name, int id, String phoneCode) {

        countryNames.add(name);
        countryIds.put(name, id);
        countryCodes.put(name, phoneCode);
    }

    /**
     * Registers the view that shows server errors for one error key. Text views are styled as
     * labels, centred and coloured red. The call order sets each key's index in errorTags, which
     * showRegisterErrors uses to pick the topmost error. Several keys may share one view; a
     * repeated key gets a second list entry, and the map keeps the last view.
     */
    public void registerErrorView(String tag, View v) {

        if (tag == null || tag.length() == 0 || v == null) return;

        if (v instanceof TextView) {
            TextView txt = (TextView) v;
            styleLabel(txt);
            txt.setGravity(Gravity.CENTER);

            txt.setTextColor(Color.parseColor("#ff0000"));
        }

        errorTags.add(tag);
        errorViews.put(tag, v);
    }

    /**
     * Scrolls the form so target reaches the top, with an optional long toast. The work is posted
     * to the scroll view's queue so it runs after pending layout, when getTop values are current.
     * Both references are checked again inside because the state may have changed by then.
     */
    public void scrollToView(final View target, final String title) {

        if (formScrollView == null || target == null) return;

        formScrollView.post(new Runnable() {
            @Override
            public void run() {

                if (formScrollView == null || target == null) return;

                //if child positioned inside other layouts, we need to sum up all their tops, not only first level child
                int y = computeOffsetTop(formScrollView, target.getParent(), target, 0);

                formScrollView.scrollTo(0, y);

                if (title != null && title.length() > 0) {
                    Toast.makeText(RegisterUserActivity.this, title, Toast.LENGTH_LONG).show();
                }
            }
        });

        return;
    }

    /**
     * Scrolls to the error with index idx in errorTags. The target is the error view's parent row,
     * so the label next to it comes into view as well. It returns false for an out-of-range index,
     * such as the -1 passed when no key matched, and when the parent is not a LinearLayout; the
     * caller then falls back to a toast.
     */
    public boolean focusErrorField(int idx) {

        if (formScrollView == null) return false;

        if (idx < 0 || idx >= errorTags.size()) return false;

        String targetTag = errorTags.get(idx);

        View targetView = errorViews.get(targetTag);

        if (targetView == null) return false;

        ViewParent viewParent = targetView.getParent();
        if (viewParent instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) viewParent;
            scrollToView(layout, null);

            return true;
        }

        return false;
    }

    /**
     * Handles a country choice: resets the lower rows, fills the dial codes and requests the
     * country's regions. The code loses its plus sign, so +380 becomes 380. The placeholder option
     * has id -1 and stops right after the reset, which leaves the dial codes empty. Any exception,
     * including an out-of-range pos, is swallowed.
     */
    public void onCountrySelected(int pos) {

        try {

            hideRegionLayouts();

            String country = countryNames.get(pos);
            if (country == null || country.length() == 0) return;

            Integer countryId = countryIds.get(country);

            String phoneCode = countryCodes.get(country);
            if (phoneCode != null) phoneCode = phoneCode.replace("+", "");

            // The id check comes before setPhoneCodes, so a country without a positive id keeps
            // the empty codes that hideRegionLayouts set.
            if (countryId == null || countryId <= 0) return;

            setPhoneCodes(phoneCode);

            // Builds the regions URL by replacing __COUNTRY_ID__ in the template. The callback
            // runs only when the response held a select block, and then hands the lists to
            // updateRegionList.
            String url = ServerConfig.getRegionsUrlTemplate().replace("__COUNTRY_ID__", String.valueOf(countryId));

            GeoItemsTask task = new GeoItemsTask(url, new ItemsCallback() {
                @Override
                public void onItemsLoaded(ArrayList<String> names, HashMap<String, Integer> ids, int defaultIdx) {
                    updateRegionList(names, ids, defaultIdx);
                }
            });
            task.execute();

        } catch (Exception e) {
        }
    }

    /**
     * Requests the cities of a chosen province. It goes ahead only when the region row is visible
     * with a positive id, the country id is 2 and the province has a positive id. In every other
     * case the city row simply stays hidden.
     */
    public void onProvinceSelected(int pos) {

        try {

            hideCityLayout();

            int regionId = getRegionSelection();
            if (regionId <= 0) return;

            // phoneCode holds the result of getCountrySelection, which is a country id.
            // onRegionSelected loads provinces only for id 2, so any other value ends the method
            // here.
            int phoneCode = getCountrySelection();
            if (phoneCode != 2) return;

            String province = provinceNames.get(pos);
            if (province == null || province.length() == 0) return;

            Integer provinceId = provinceIds.get(province);

            if (provinceId == null || provinceId <= 0) return;

            // Fills both placeholders of the city template: __REGION_ID__ with the region id and
            // __REGION_PART_ID__ with the province id.
            String url = ServerConfig.getCitiesUrlTemplate().replace("__REGION_ID__", String.valueOf(regionId));
            url = url.replace("__REGION_PART_ID__", String.valueOf(provinceId));

            GeoItemsTask task = new GeoItemsTask(url, new ItemsCallback() {
                @Override
                public void onItemsLoaded(ArrayList<String> names, HashMap<String, Integer> ids, int defaultIdx) {
                    updateCityList(names, ids, defaultIdx);
                }
            });
            task.execute();

        } catch (Exception e) {
        }
    }

    /**
     * Handles a region choice. For country id 2, the region's provinces are fetched and the
     * province row later drives the city request. For any other country, the template is requested
     * with false and its result fills the city row directly. Exceptions, including an out-of-range
     * pos, are swallowed.
     */
    public void onRegionSelected(int pos) {

        try {

            hideProvinceAndCityLayouts();

            String region = regionNames.get(pos);
            if (region == null || region.length() == 0) return;

            int countryId = getCountrySelection();
            Integer regionId = regionIds.get(region);

            if (regionId == null || regionId <= 0) return;

            boolean loadProvinces = countryId == 2;

            String url = ServerConfig.getRegionPartsUrlTemplate(loadProvinces).replace("__REGION_ID__", String.valueOf(regionId));

            // Copies the branch choice into a final local so the anonymous callback, which runs
            // after the download, fills the same row that was requested.
            final boolean captured = loadProvinces;

            GeoItemsTask task = new GeoItemsTask(url, new ItemsCallback() {
                @Override
                public void onItemsLoaded(ArrayList<String> names, HashMap<String, Integer> ids, int defaultIdx) {
                    if (captured) {
                        updateProvinceList(names, ids, defaultIdx);
                    } else {
                        updateCityList(names, ids, defaultIdx);
                    }
                }
            });
            task.execute();

        } catch (Exception e) {
        }
    }


    /**
     * Applies the screen typeface, the font scale and the form's edit background, with 5 dp of
     * left padding and no vertical padding. A null view is ignored.
     */
    public void styleEditText(EditText t) {

        if (t == null) return;
        ViewUtils.applyTypeface(t, this);
        ViewUtils.applyFontScale(t, fontScale);

        t.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        int pad = ViewUtils.dpToPx(5.0f, this);
        t.setPadding(pad, 0, 0, 0);
    }

    public void styleCheckBox(CheckBox c) {
        if (c == null) return;
        ViewUtils.applyTypeface(c, this);
        ViewUtils.applyFontScale(c, fontScale);
    }

    public void styleLabel(TextView t) {
        styleCaption(t, false);
    }

    /**
     * Applies the typeface and the font scale. Small captions use 70 percent of fontScale, so a
     * scale of 1.2 becomes 0.84.
     */
    public void styleCaption(TextView t, boolean small) {
        if (t == null) return;
        ViewUtils.applyTypeface(t, this);

        float scale = small ? fontScale * 0.7f : fontScale;
        ViewUtils.applyFontScale(t, scale);
    }

    /**
     * Sizes a digit input and its caption to fit numDigits characters, measured as a run of 9s at
     * the input's text size. Example: 4 digits measure 9999; if that is 80 px and 5 dp is 15 px, a
     * non-last input gets 80 px plus a 15 px right margin, and its caption gets 95 px so it spans
     * the same width. A negative count or a null view does nothing.
     */
    public void alignInputWidth(EditText t, TextView label, int numDigits, boolean last) {

        if (t == null || label == null || numDigits < 0) return;

        TextPaint p = new TextPaint();
        p.setTextSize(t.getTextSize());

        StringBuilder b = new StringBuilder();
        for (int i = 0; i < numDigits; i++) {
            b.append("9");
        }
        float len = p.measureText(b.toString(), 0, b.length());

        int width = (int)len;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);

        int padding = ViewUtils.dpToPx(5.0f, this);
        if (last == false) {
            lp.rightMargin = padding;
            width += padding;
        }
        t.setLayoutParams(lp);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        label.setLayoutParams(lp2);
    }

    /**
     * Appends text to an error view and shows its parent row; null or empty text clears the view
     * and hides the row instead. Existing text is kept and joined with CRLF, which is how keys
     * sharing one view list their messages together. This is why clearErrors has to run first. The
     * row is only toggled when the parent is a LinearLayout.
     */
    public void setErrorText(View errView, String text) {

        if (errView == null) return;
        if (errView instanceof TextView == false) return;

        TextView t = (TextView) errView;
        boolean singleLine = true;

        ViewParent pr = errView.getParent();

        if (text == null || text.length() == 0) {
            singleLine = false;
            t.setText("");
        } else {
            String existing = t.getText().toString();
            if (existing.length() > 0) {
                text = existing + "\r\n" + text;
            }

            t.setText(text);
        }

        if (pr instanceof LinearLayout) {
            LinearLayout vg = (LinearLayout)pr;
            // In this method, singleLine is true exactly when there is text to show, so it decides
            // whether the row is visible.
            vg.setVisibility(singleLine ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides any current overlay. Then, if show is true and the activity is not finishing, it
     * builds a full-screen translucent overlay with an animated spinner and a caption. Display is
     * posted to the content view because showAtLocation needs an attached window. The posted task
     * checks loadingPopup again, so a hide call made in between cancels the show.
     */
    public void showLoadingPopup(boolean show) {

        BaseActivity.dismissPopup(loadingPopup);
        loadingPopup = null;

        if (isFinishing()) return;

        if (show == false) return;

        loadingPopup = new PopupWindow(this);
        BaseActivity.beginOverlay(this);

        LinearLayout rt = new LinearLayout(this);
        rt.setOrientation(LinearLayout.VERTICAL);
        rt.setGravity(Gravity.CENTER);
        rt.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));

        ImageView img = new ImageView(this);
        // Sizes the spinner image at 1.5 times the width and height reported by
        // DrawableUtils.getScreenSize.
        int imgWidth = (int)(DrawableUtils.getScreenSize().width * 1.5f);
        int imgHeight = (int)(DrawableUtils.getScreenSize().height * 1.5f);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(imgWidth, imgHeight);
        img.setLayoutParams(p);
        // Uses a mutated copy of the preloader drawable so this image owns its drawable state
        // while it is registered for animation.
        ViewUtils.setBackground(img, DrawableUtils.loadDrawableByName("@drawable;vmg_preloader").getConstantState().newDrawable().mutate());
        AnimatorRegistry.updateTarget(AnimatorRegistry.SPINNER, img, true, "registerUserShowLoad", this);

        rt.addView(img);

        TextView caption = new TextView(this);

        Drawable bd = DrawableUtils.loadDrawable(this, R.drawable.rounded_bg_for_date_caption);
        if (bd != null) {
            ViewUtils.setBackground(caption, bd);

            // Recolours a mutated copy of the caption background, for the same reason as in
            // styleButton.
            GradientDrawable g2 = (GradientDrawable)((GradientDrawable)caption.getBackground()).getConstantState().newDrawable().mutate();
            g2.setColor(Color.parseColor("#868BAB"));
            bd = g2;
            ViewUtils.setBackground(caption, bd);

        }

        int pad = ViewUtils.dpToPx(5.0f, this);
        caption.setPadding(pad*3, pad, pad*3, pad);

        new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        caption.setText("Отправка и проверка данных...");
        caption.setTextColor(Color.parseColor("#FFFFFF"));
        caption.setIncludeFontPadding(false);
        caption.setGravity(Gravity.CENTER);

        LinearLayout cll = new LinearLayout(this);
        cll.setOrientation(LinearLayout.VERTICAL);
        cll.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
        cll.setPadding(0, pad*5, 0, 0);
        cll.addView(caption);

        rt.addView(cll);
        rt.invalidate();

        loadingPopup.setContentView(rt);
        loadingPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        loadingPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Keeps outside touches from passing through. The white background with alpha CC, about 80
        // percent, dims the form behind the overlay.
        loadingPopup.setOutsideTouchable(false);
        loadingPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#CCFFFFFF")));

        final ViewGroup anchor = findViewById(android.R.id.content);

        if (anchor != null) {
            anchor.post(new Runnable() {
                @Override
                public void run() {

                    if (loadingPopup == null) return;

                    RegisterUserActivity activity = RegisterUserActivity.this;
                    if (activity == null) return;

                    View content = activity.findViewById(android.R.id.content);
                    if (content == null) return;

                    loadingPopup.showAtLocation(content, Gravity.NO_GRAVITY, 0, 0);
                }
            });
        }
    }

    /**
     * Parses day.month.year into dateTokens as day, month and full year, and returns false on any
     * failure. The list is cleared once the input is non-blank. There must be exactly three
     * dot-separated parts, with the day in 1..31 and the month in 1..12; days are not checked
     * against the month's length. Example: 5.3.07 passes and its year 7 is expanded, while 5.3.7
     * fails.
     */
    public boolean parseBirthday(String birthday, ArrayList<Integer> dateTokens) {

        if (birthday == null || birthday.trim().length() == 0 || dateTokens == null) return false;

        dateTokens.clear();

        boolean result = false;

        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(birthday);

        String dayStr = tokenizer.nextToken(".");
        String monthStr = tokenizer.nextToken(".");
        String yearStr = tokenizer.nextToken(".");

        if (dayStr.length() == 0) return result;
        if (monthStr.length() == 0) return result;
        if (yearStr.length() == 0) return result;

        // Rejects input that has anything after the third part, such as 1.2.2000.5.
        if (tokenizer.atEnd() == false) return result;

        int day = StringUtils.parseIntOr(dayStr, -1);
        if (day <= 0 || day > 31) return result;

        int month = StringUtils.parseIntOr(monthStr, -1);
        if (month <= 0 || month > 12) return result;

        int year = StringUtils.parseIntOr(yearStr, -1);
        if (year < 0) return result;

        // A one-digit year needs a leading zero, so 07 and 00 are accepted but 7 and 0 are not.
        if (year < 10 && yearStr.startsWith("0") == false) return result;

        year = expandTwoDigitYear(year);

        dateTokens.add(day);
        dateTokens.add(month);
        dateTokens.add(year);

        result = true;
        return result;
    }

    /**
     * Turns one tagged view into form parameters under its tag. The birthday becomes three
     * reg[birth_*] entries, or none when it does not parse. A checkbox sends on only while
     * checked, and an edit text always sends its trimmed text, even when empty. A spinner sends a
     * location id (0 becomes empty) or M, F or empty for the gender; an id of -1 leaves the field
     * out.
     */
    public void collectFormValue(View v, String formFieldName, HashMap<String, String> params) {
        if (v == null || formFieldName == null || params == null) return;
        boolean ok = false;
        String value = null;

        if (formFieldName.equals("BIRTHDAY_VALUE") && v instanceof EditText) {

            String birthdayStr = readEditText((EditText) v);
            ArrayList<Integer> dateValues = new ArrayList<>();
            ok = parseBirthday(birthdayStr, dateValues);
            if (ok) {

                params.put("reg[birth_day]", String.valueOf(dateValues.get(0)));
                params.put("reg[birth_month]", String.valueOf(dateValues.get(1)));
                params.put("reg[birth_year]", String.valueOf(dateValues.get(2)));
            }

        } else {

            if (v instanceof CheckBox) {
                CheckBox ck = (CheckBox) v;
                ok = ck.isChecked();
                value = "on";
            } else if (v instanceof EditText) {

                EditText edit = (EditText) v;

                value = readEditText(edit);
                value = StringUtils.orDefault(value, "");
                value = StringUtils.trimValue(value);
                ok = true;

            } else {

                if (v instanceof Spinner) {
                    Spinner s = (Spinner) v;

                    ok = true;
                    int idx = -1;
                    // Tags are matched by substring. reg[region_part] does not match [region]
                    // because that test needs the closing bracket right after region.
                    if (formFieldName.contains("[country]")) {
                        idx = getCountrySelection();
                    } else if (formFieldName.contains("[region]")) {
                        idx = getRegionSelection();
                    } else if (formFieldName.contains("[region_part]")) {
                        idx = getProvinceSelection();
                    } else if (formFieldName.contains("[sity]")) {
                        idx = getCitySelection();
                    } else if (formFieldName.contains("[sex]")) {
                        // Gender is sent by comparing the displayed text with the two fixed option
                        // strings from onCreate. Anything else, including the unselected entry, is
                        // sent as an empty string.
                        value = getSpinnerText(s);
                        if (value != null) {
                            if (value.equals("Мужской")) {
                                value = "M";
                            } else if (value.equals("Женский")) {
                                value = "F";
                            } else {
                                value = "";
                            }
                        }
                    }
                    // Id 0 comes from a fetched list's placeholder option and is sent as an empty
                    // string. The country placeholder has id -1 and is omitted altogether.
                    if (idx >= 0) {
                        value = idx == 0 ? "" : String.valueOf(idx);
                    }

                    if (value == null) return;

                    value = StringUtils.trimValue(value);
                }
            }

            if (value == null) return;

            if (ok) {
                params.put(formFieldName, value);
            }

        }
    }

    /**
     * Callback target for city lists. An empty result hides the row. Otherwise the shared list and
     * the id map are refilled in place, the adapter is notified, the row is shown and defaultIdx
     * is selected. The clearing at the end runs only when nothing was refilled, either for an
     * empty result or while the adapter does not exist yet.
     */
    public void updateCityList(ArrayList<String> cities, HashMap<String,Integer> ids, int defaultIdx) {
        if (cities == null || cities.size() == 0 || ids == null || ids.size() == 0) {
            hideCityLayout();
        } else {
            if (cityAdapter != null) {
                cityNames.clear();
                cityNames.addAll(cities);
                cityIds.clear();
                cityIds.putAll(ids);
                cityAdapter.notifyDataSetChanged();

                if (cityLayout != null) {
                    cityLayout.setVisibility(View.VISIBLE);
                }
                if (defaultIdx >= 0 && citySpinner != null) {
                    citySpinner.setSelection(defaultIdx);
                }

                return;
            }
        }

        cityNames.clear();
        cityIds.clear();
    }

    /**
     * Rebuilds the country collections from the embedded option markup. It returns the index of
     * the option that carries a selected attribute, or 0 if no option has one. Every option is
     * counted, including the placeholder with an empty value, which gets id -1 through parseIntOr
     * and an empty dial code. The returned index therefore matches a spinner position.
     */
    public int loadCountries() {

        countryIds.clear();
        countryNames.clear();
        countryCodes.clear();

        // Each option supplies the visible name as its text, the country id in value and the dial
        // code in data-code.
        String html = "    \t\t\t<option value=\"\">Выберите страну</option>\n" +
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

        HtmlOptionParser p = new HtmlOptionParser(html);

        int russiaIdx = 0;
        int idx = 0;
        while (p.moveNext()) {

            String phoneCode = p.getAttribute("data-code", "");
            String countryId = p.getAttribute("value", "");
            // Reads selected with a null default, so an attribute written as selected="" still
            // counts as present.
            String selected = p.getAttribute("selected", null);
            String country = p.getText();

            if (selected != null) {
                russiaIdx = idx;
            }

            addCountry(country, StringUtils.parseIntOr(countryId, -1), phoneCode);

            idx++;
        }

        return russiaIdx;
    }

    /**
     * Writes the same code into the mobile and the work dial-code inputs; null becomes an empty
     * string.
     */
    public void setPhoneCodes(String code) {

        String _code = StringUtils.orDefault(code, "");
        if (phoneCountryInput != null) {
            phoneCountryInput.setText(_code);
        }
        if (jobPhoneCountryInput != null) {
            jobPhoneCountryInput.setText(_code);
        }

    }

    /**
     * Hides the keyboard for the given view, or for the focused view when none is given. Nothing
     * happens if neither exists.
     */
    public void hideSoftKeyboard(View view) {

        View v = view != null ? view : getCurrentFocus();
        if (v != null) {
            BaseActivity.hideKeyboard(this, v);
        }
    }

    /**
     * Refills the province list the same way updateCityList refills cities. After setSelection, if
     * the spinner already sat on defaultIdx, onProvinceSelected is called directly. A spinner
     * reports no change when set to the position it already holds, so without this call the city
     * request would never start. An empty result hides both the province and the city rows.
     */
    public void updateProvinceList(ArrayList<String> provinces, HashMap<String,Integer> ids, int defaultIdx) {
        if (provinces == null || provinces.size() == 0 || ids == null || ids.size() == 0) {
            hideProvinceAndCityLayouts();
        } else {
            if (provinceAdapter != null) {
                provinceNames.clear();
                provinceNames.addAll(provinces);
                provinceIds.clear();
                provinceIds.putAll(ids);
                provinceAdapter.notifyDataSetChanged();

                if (provinceLayout != null) {
                    provinceLayout.setVisibility(View.VISIBLE);
                }
                if (defaultIdx >= 0 && provinceSpinner != null) {
                    // Reads the current position before setSelection so the comparison uses the
                    // old value.
                    int selIdx = provinceSpinner.getSelectedItemPosition();
                    provinceSpinner.setSelection(defaultIdx);
                    if (selIdx == defaultIdx) {
                        onProvinceSelected(defaultIdx);
                    }
                }

                return;
            }
        }

        provinceNames.clear();
        provinceIds.clear();
    }

    /**
     * Refills the region list. An empty result resets the whole cascade through hideRegionLayouts,
     * which also empties the dial codes even though a country is still selected. The same-position
     * check as in updateProvinceList makes sure onRegionSelected still runs for the default
     * region.
     */
    public void updateRegionList(ArrayList<String> regions, HashMap<String,Integer> ids, int defaultIdx) {
        if (regions == null || regions.size() == 0 || ids == null || ids.size() == 0) {
            hideRegionLayouts();
        } else {
            if (regionAdapter != null) {
                regionNames.clear();
                regionNames.addAll(regions);
                regionIds.clear();
                regionIds.putAll(ids);
                regionAdapter.notifyDataSetChanged();

                if (regionLayout != null) {
                    regionLayout.setVisibility(View.VISIBLE);
                }
                if (defaultIdx >= 0 && regionSpinner != null) {
                    int selIdx = regionSpinner.getSelectedItemPosition();
                    regionSpinner.setSelection(defaultIdx);
                    if (selIdx == defaultIdx) onRegionSelected(defaultIdx);
                }

                return;
            }
        }

        regionNames.clear();
        regionIds.clear();
    }

    /**
     * Shows field errors from a key-to-message map after clearing all old ones. Keys found in
     * errorTags put their message into the mapped view, and the lowest index among them becomes
     * the scroll target. Example: errors for password (index 1) and email (index 0) scroll to
     * email. Keys without a view are joined into one toast, shown only when no field could be
     * focused. An empty map just clears the errors.
     */
    public void showRegisterErrors(HashMap<String,String> result) {
        clearErrors();

        if (result == null || result.size() == 0) return;

        StringBuilder unhandledErrors = new StringBuilder();
        int firstErrorIdx = -1;
        int unhandledErrorsCount = 0;

        Set<Map.Entry<String,String>> values = result.entrySet();
        for (Map.Entry<String,String> pair : values) {

            if (pair == null) continue;

            String tag = pair.getKey();
            String errorText = pair.getValue();

            if (tag == null || errorText == null) continue;

            // indexOf returns the first entry, so a key registered twice keeps its first position
            // in the order.
            int idx = errorTags.indexOf(tag);

            if (idx >= 0) {

                if (firstErrorIdx < 0 || idx < firstErrorIdx) {
                    firstErrorIdx = idx;
                }

                View v = errorViews.get(tag);
                setErrorText(v, errorText);
            } else {
                AppLog.debug("RUA", String.format("!!!not found view for tag=\"%s\" caption=\"%s\"", tag, errorText));
                if (errorText != null && errorText.length() > 0) {
                    if (unhandledErrors.length() > 0) {
                        unhandledErrors.append("\r\n");
                    }

                    unhandledErrors.append(errorText);
                    unhandledErrorsCount++;
                }
            }
        }

        boolean focused = focusErrorField(firstErrorIdx);
        if (focused == false && unhandledErrors.length() > 0 && unhandledErrorsCount > 0) {

            // The toast title switches between singular and plural according to how many unmatched
            // messages were collected.
            String caption = unhandledErrorsCount == 1 ? "Ошибка" : "Ошибки";
            String text = String.format("%s регистрации - %s", caption, unhandledErrors.toString());

            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads one level of the location cascade with a GET request and parses the first select block
     * of the HTML response into names, ids and a default index. As an inner class, it uses the
     * activity's fields through the callback. The callback receives the task's own collections,
     * and the update methods copy from them.
     */
    public class GeoItemsTask extends AsyncTaskBase {

        private String url = null;
        /**
         * Stays true unless a select block is found. onPostExecute only calls back when it is
         * false, so an HTTP error or an exception leaves the lower rows hidden as the selection
         * handler left them.
         */
        private boolean failed = true;

        private ArrayList<String> names = new ArrayList<>();
        private HashMap<String,Integer> ids = new HashMap<>();
        private int selectedIdx = -1;

        private ItemsCallback callback;

        public GeoItemsTask(String _url, ItemsCallback _callback) {
            url = _url;
            callback = _callback;
        }

        @Override
        protected Void doInBackground(Void... params) {

            HttpURLConnection connection;

            try {
                URL theUrl = new URL(url);
                connection = (HttpURLConnection) theUrl.openConnection();

                HttpConfigurer.configure(connection);

                // Redirects are not followed, so a redirect status falls into the non-200 branch
                // and is only logged.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);

                int responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    String response = StringUtils.readStream(connection.getInputStream());

                    if (response.length() == 0) {
                        AppLog.warn("RUA", String.format("empty server response url=%s", url));
                        return null;
                    } else {

                        // Only the select element is parsed. A response without one ends here with
                        // failed still true.
                        String selectBlock = HtmlOptionParser.extractBlock(response, "select", "");
                        if (selectBlock.length() == 0) return null;

                        // From this point the load counts as a success even if no option yields an
                        // id; the empty lists then make the update method hide its row.
                        failed = false;

                        int idx = 0;
                        HtmlOptionParser p = new HtmlOptionParser(selectBlock);
                        while (p.moveNext()) {
                            String value = p.getAttribute("value", null);
                            String selected = p.getAttribute("selected", null);
                            String text = p.getText();

                            // Options without a value attribute are skipped and not counted.
                            if (value == null) continue;

                            Integer id = null;
                            // An empty value, which marks the placeholder, is stored as id 0 and
                            // becomes the default index unless an earlier empty option already
                            // did. An option marked selected later still takes over.
                            if (value.length() == 0) {
                                value = "0";
                                if (selectedIdx < 0) {
                                    selectedIdx = idx;
                                }
                            }

                            // A value that is not an integer leaves id null, so that option is not
                            // listed; the counter still advances for it.
                            try {
                                id = Integer.parseInt(value);
                            } catch (Exception ignored) {
                            }

                            if (id != null) {
                                names.add(text);
                                // ids is keyed by display text, so a repeated name keeps the id of
                                // its last option.
                                ids.put(text, id);

                                if (selected != null) {
                                    selectedIdx = idx;
                                }
                            }

                            idx++;
                        }


                        return null;
                    }
                } else {
                    String error = "Неправильный код ответа = " + String.valueOf(responseCode);
                    AppLog.warn("RUA", String.format("getGeographicItemsTask responseCode error=%s url=%s", error, url));
                    AppLog.logConnection(connection);
                }

            } catch (Exception e) {
                AppLog.logException(e);
                AppLog.error("RUA", String.format("getGeographicItemsTask exception error=%s url=%s", "ошибка получения данных", url), e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (failed == false && callback != null) {
                callback.onItemsLoaded(names, ids, selectedIdx);
            }
        }

        /**
         * Resets the results so each run starts with failed true, no items and no default index.
         */
        @Override
        protected void onPreExecute() {
            failed = true;
            names.clear();
            ids.clear();
            selectedIdx = -1;
        }
    }

    /**
     * Static nested task that checks whether an address is already registered. It holds the
     * activity explicitly and checks it through isActive before touching it. doInBackground fills
     * the result fields, and onPostExecute turns them into one of three outcomes: a toast, the
     * already-registered panel or the full form.
     */
    public static class EmailCheckTask extends AsyncTaskBase {

        private RegisterUserActivity activity;
        private String url;
        private String errorMessage = "";
        private String siteStatus = "";
        private boolean siteOnline = false;
        private boolean userExists = false;

        private String responseBody = null;

        public EmailCheckTask(RegisterUserActivity _activity, String _url) {
            activity = _activity;
            url = _url;
        }

        /**
         * Returns true only when the JSON has no non-empty error field and does have a user node.
         * In that case userExists is set and site_online is kept. A response with an error field,
         * or without a user node, returns false with errorMessage still empty, so onPostExecute
         * treats the address as free and opens the form. Only a parse exception sets a message and
         * leads to a toast.
         */
        private boolean parseResponse(String responseText) {

            try {
                JSONObject jo = new JSONObject(responseText);

                String error = JsonUtils.optString(jo, "error", "");
                if (error.length() > 0) {
                    return false;
                }

                boolean userNode = JsonUtils.optValue(jo, "user", null) != null;
                if (userNode) {

                    userExists = true;
                    errorMessage = "";

                    siteStatus = JsonUtils.optString(jo, "site_online", "");
                    if (siteStatus.length() > 0) {
                        // siteOnline only records that a status string came back; the string
                        // itself stays in siteStatus.
                        siteOnline = true;
                    }

                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                AppLog.logException(e);
                errorMessage = "Ошибка - неправильный формат ответа";
            }

            return false;
        }

        @Override
        public boolean isActive() {
            // Liveness is delegated to BaseActivity.isAlive, and every step that touches the
            // activity checks it first.
            return BaseActivity.isAlive(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (!isActive()) return null;

            HttpURLConnection connection;

            try {
                URL theUrl = new URL(url);
                connection = (HttpURLConnection) theUrl.openConnection();

                HttpConfigurer.configure(connection);

                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);

                int responseCode = connection.getResponseCode();

                if (responseCode == 200) {

                    responseBody = StringUtils.readStream(connection.getInputStream());

                    boolean valid = parseResponse(responseBody);
                    if (valid == false) {
                        AppLog.warn("RUA", String.format("checkemail Error wrong response - post url=%s e=%s resp=%s", url, errorMessage, StringUtils.orDefault(responseBody, "(null)")));
                        AppLog.logConnection(connection);
                        return null;
                    }

                    // Blanks the status names mobile and desktop, in any letter case, so
                    // showEmailExistsState adds no site suffix for them.
                    if (siteOnline) {
                        String platform = siteStatus.toLowerCase();
                        if (platform.equals("mobile") || platform.equals("desktop")) {
                            siteStatus = "";
                        }
                    }


                } else {

                    // A non-200 status sets a message, so onPostExecute shows it as a toast
                    // instead of a panel.
                    errorMessage = "Ошибка - неправильный код ответа = " + String.valueOf(responseCode);
                    AppLog.warn("RUA", String.format("checkemail responseCode error=%s url=%s", errorMessage, url));
                    AppLog.logConnection(connection);
                    return null;
                }

            } catch (IOException e) {
                AppLog.logException(e);
                AppLog.error("RUA", String.format("Error checkemail - url=%s resp=%s", url, StringUtils.orDefault(responseBody, "(null)")), e);

                // Only IOException is caught here. The message combines a fixed text with whatever
                // AppSettings.describeError adds.
                errorMessage = "Ошибка" + AppSettings.describeError(" - не удалось сделать запрос на сервер");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Returns early when the activity is gone, so no view or toast is touched after it has
            // closed.
            if (!isActive()) return;

            activity.showLoadingPopup(false);
            activity.dismissKeyboard();

            // An error message takes priority over any other result. With no message, userExists
            // picks the already-registered panel; otherwise the form opens with the checked
            // address copied in.
            if (errorMessage.length() > 0) {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            } else if (userExists) {
                activity.showEmailExistsState(true, siteStatus);
            } else {
                activity.showRegistrationForm(false);
            }

        }

        @Override
        protected void onPreExecute() {
            // Resets the results before the liveness check, so values from an earlier run cannot
            // reach onPostExecute.
            errorMessage = "";
            siteStatus = "";
            siteOnline = false;
            userExists = false;

            if (!isActive()) return;
            activity.showLoadingPopup(true);
        }
    }

    /**
     * Static nested task that posts the collected form as application/x-www-form-urlencoded data
     * and reports back through the activity. Success finishes the screen, field errors go to
     * showRegisterErrors, and transport or format problems become a toast.
     */
    public static class RegisterTask extends AsyncTaskBase {

        private RegisterUserActivity activity;
        private String url;
        private String errorMessage = "";
        private String paramsText = "";
        private boolean success = false;
        private HashMap<String,String> params = null;
        private HashMap<String,String> fieldErrors = new HashMap<>();

        public RegisterTask(RegisterUserActivity _activity, String _url, HashMap<String,String> _params) {
            activity = _activity;
            url = _url;
            params = _params;
            // this text only goes to the log, so the passwords are masked
            HashMap<String,String> logParams = new HashMap<>(params);
            if (logParams.containsKey("reg[password]")) logParams.put("reg[password]", "***");
            if (logParams.containsKey("reg[password2]")) logParams.put("reg[password2]", "***");
            // The log text is built once here, so it reflects the parameters as they were at
            // construction.
            paramsText = logParams.toString();
        }

        /**
         * Returns true for any well-formed JSON object and false only on an exception. success is
         * set when result reads true in any letter case; otherwise each string under errors is
         * copied into fieldErrors. A JSON object with neither field leads to showRegisterErrors
         * with an empty map, which only clears the form's errors.
         */
        private boolean parseResponse(String responseText) {

            success = false;
            fieldErrors.clear();

            try {
                JSONObject jo = new JSONObject(responseText);

                String result = JsonUtils.optString(jo, "result", "").toLowerCase();
                if (result.equals("true")) {
                    success = true;
                } else {

                    JSONObject errors = JsonUtils.optJsonObject(jo, "errors", null);
                    if (errors != null) {

                        Iterator<String> it = errors.keys();

                        while (it.hasNext()) {
                            String key = it.next();
                            if (key == null) continue;

                            String error = JsonUtils.optString(errors, key, null);
                            if (error != null) {
                                fieldErrors.put(key, error);
                            }
                        }
                    }
                }

                return true;
            } catch (Exception e) {
                AppLog.logException(e);
            }

            return false;
        }

        @Override
        public boolean isActive() {
            return BaseActivity.isAlive(activity);
        }

        @Override
        protected Void doInBackground(Void... ignored) {

            if (!isActive()) return null;

            HttpURLConnection connection;

            try {
                URL theUrl = new URL(url);
                connection = (HttpURLConnection) theUrl.openConnection();

                HttpConfigurer.configure(connection);

                connection.setDoOutput(true);
                connection.setRequestMethod("POST");

                StringBuilder pstr = new StringBuilder();
                int paramsCount = 0;
                // Joins the pairs with & in HashMap iteration order, with keys and values
                // URL-encoded as UTF-8, so reg[email] is sent as reg%5Bemail%5D. collectFormValue
                // never stores a null value, which encode would not accept.
                Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String,String> item = iterator.next();

                    if (paramsCount == 0) {
                        paramsCount++;
                    } else {
                        pstr.append("&");
                    }

                    pstr.append(URLEncoder.encode(item.getKey(), "UTF-8"));
                    pstr.append("=");
                    pstr.append(URLEncoder.encode(item.getValue(), "UTF-8"));
                }

                // After URL encoding the body is ASCII, so its UTF-8 byte count equals its
                // character count for Content-Length.
                byte[] postData = StringUtils.toUtf8Bytes(pstr.toString());
                int contLen = postData.length;

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("charset", "utf-8");
                connection.setRequestProperty("Content-Length", Integer.toString(contLen));
                connection.setUseCaches(false);

                DataOutputStream dataOS = new DataOutputStream(connection.getOutputStream());
                dataOS.write(postData);

                dataOS.flush();
                dataOS.close();

                // The status code is only used in the log lines. getInputStream throws IOException
                // for error statuses, and the catch turns that into the send-error toast.
                int responseCode = connection.getResponseCode();

                String response = StringUtils.readStream(connection.getInputStream());

                if (response == null || response.length() == 0) {

                    errorMessage = "Не удалось получить ответ";
                    AppLog.warn("RUA", String.format("error no response, code=%s, url=%s, params=%s", responseCode, url, paramsText));
                    AppLog.logConnection(connection);
                    return null;
                } else {

                    boolean parsed = parseResponse(response);
                    if (parsed == false) {

                        errorMessage = "Неправильный формат ответа";
                        AppLog.warn("RUA", String.format("error parsing response url=%s, params=%s, response=%s", url, paramsText, response));
                        AppLog.logConnection(connection);
                        return null;
                    }

                }


            } catch (IOException e) {
                AppLog.logException(e);

                AppLog.error("RUA", String.format("exception sending register params url=%s params=%s", url, paramsText), e);

                String errorText = "Ошибка отправки" + AppSettings.describeError(" - не удалось сделать запрос на сервер");

                errorMessage = errorText;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if (!isActive()) return;

            activity.showLoadingPopup(false);

            // Registration counts as done only with success and no field errors. Any field error
            // goes back to the form, even when success is also set.
            if (errorMessage.length() == 0) {

                if (success && fieldErrors.size() == 0) {
                    activity.finishWithLoginPassword();
                } else {
                    activity.showRegisterErrors(fieldErrors);
                }

            } else {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected void onPreExecute() {
            // Clears the results before the liveness check so onPostExecute starts from a clean
            // state, then shows the overlay.
            errorMessage = "";
            fieldErrors.clear();

            success = false;
            if (!isActive()) return;

            activity.showLoadingPopup(true);
        }
    }

    /**
     * Receives parsed names, a name-to-id map and a default index, or -1 when there is none.
     * GeoItemsTask calls it only after it has found a select block.
     */
    public interface ItemsCallback {
        void onItemsLoaded(ArrayList<String> names, HashMap<String,Integer> ids, int selectedIdx);
    }

    /**
     * Returns the selected city id, or -1 when none; see getSpinnerSelection.
     */
    public int getCitySelection() {
        return getSpinnerSelection(cityLayout, citySpinner, cityNames, cityIds);
    }

    /**
     * Recomputes the label column widths for the new window width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLeftLayoutWidths();
    }

    /**
     * Wires the whole screen. fontScale is set before any styling, and the backing lists are
     * filled before adapters are built on them. Error views are registered before clearErrors
     * hides them. The e-mail step starts visible and the form hidden; the form only becomes
     * reachable through showRegistrationForm.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_registration_layout);

        // fontScale must be set before the style helpers below, since every one of them reads it.
        int realFontSize = (int) UiSettings.getFontSize();

        fontScale = ViewUtils.calcFontScale(realFontSize);

        emailScrollView = findViewById(R.id.registrationEmailScrollView);
        emailScrollView.setScrollbarFadingEnabled(false);

        emailTotalLayout = findViewById(R.id.registrationEmailTotalLayout);
        emailFirstStepLayout = findViewById(R.id.registrationEmailFirstStepLayout);
        emailEnterCaption = findViewById(R.id.registrationEmailEnterCaption);
        emailEditText = findViewById(R.id.registrationEmailEditText);
        emailNextBtnLayout = findViewById(R.id.registrationEmailNextBtnLayout);
        emailNextButton = findViewById(R.id.registrationEmailNextBtn);

        emailSecondStepLayout = findViewById(R.id.registrationEmailSecondStepLayout);
        emailSecondStepText = findViewById(R.id.registrationEmailSecondStepText);
        emailSecondStepBtnsLayout = findViewById(R.id.registrationEmailSecondStepBtnsLayout);
        secondStepEnterButton = findViewById(R.id.registrationEmailSecondStepBtnEnter);
        continueRegistrationButton = findViewById(R.id.registrationEmailSecondStepBtnContinueRegistration);

        // Next button: rejects an empty address and builds the signed check URL, reporting a null
        // URL with a toast. Otherwise it starts EmailCheckTask, which shows the overlay and later
        // picks the panel.
        emailNextButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = StringUtils.trimValue(emailEditText.getEditableText().toString());

                if (email == null || email.length() == 0) {
                    Toast.makeText(RegisterUserActivity.this, "Необходимо ввести email", Toast.LENGTH_LONG).show();
                    return;
                }

                String url = buildEmailCheckUrl(email, "APP_SECRET_PLACEHOLDER");
                if (url == null) {
                    Toast.makeText(RegisterUserActivity.this, "Нет ссылки для проверки email", Toast.LENGTH_LONG).show();
                    return;
                }

                EmailCheckTask task = new EmailCheckTask(RegisterUserActivity.this, url);
                task.execute();
            }
        });

        // Starts on the address-entry panel with the already-registered panel hidden.
        showEmailExistsState(false, "");

        // Log-in button on the already-registered panel: stores the address as the login and
        // finishes the screen.
        secondStepEnterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithEmailRegistration();
            }
        });
        // Register-another button: empties the address and returns to the entry panel so a
        // different one can be checked.
        continueRegistrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (emailEditText != null) {
                    emailEditText.setText("");
                }

                showEmailExistsState(false, "");
            }
        });

        styleButton(emailNextButton);
        styleButton(secondStepEnterButton);
        styleButton(continueRegistrationButton);

        ViewUtils.applyTypeface(emailEnterCaption, this);
        ViewUtils.applyDefaultStyle(emailEnterCaption);
        emailEnterCaption.setTextColor(Color.BLACK);

        ViewUtils.applyTypeface(emailEditText, this);
        ViewUtils.applyDefaultStyle(emailEditText);

        ViewUtils.applyTypeface(emailSecondStepText, this);
        ViewUtils.applyDefaultStyle(emailSecondStepText);
        emailSecondStepText.setTextColor(Color.BLACK);

        formScrollView = findViewById(R.id.registrationScrollView);
        formScrollView.setScrollbarFadingEnabled(false);

        emailScrollView.setVisibility(View.VISIBLE);
        formScrollView.setVisibility(View.GONE);


        emailLabel = findViewById(R.id.registrationEmailText);
        passwordLabel = findViewById(R.id.registrationPasswordText);
        repeatPasswordLabel = findViewById(R.id.registrationRepeatPasswordText);
        lastNameLabel = findViewById(R.id.registrationLastNameText);
        firstNameLabel = findViewById(R.id.registrationFirstNameText);
        patronymicLabel = findViewById(R.id.registrationPatronymicText);
        genderLabel = findViewById(R.id.registrationGenderText);
        countryLabel = findViewById(R.id.registrationCountryText);
        regionLabel = findViewById(R.id.registrationRegionText);
        provinceLabel = findViewById(R.id.registrationProvinceText);
        cityLabel = findViewById(R.id.registrationCityText);
        jobPhoneLabel = findViewById(R.id.registationJobPhoneText);
        phoneLabel = findViewById(R.id.registrationPhoneText);
        birthdayLabel = findViewById(R.id.registrationBirthdayText);

        captionText = findViewById(R.id.registrationCaption);

        confidenceCheckBox = findViewById(R.id.registrationConfidenceCheckBox);

        passwordInfoText = findViewById(R.id.registrationPasswordInfoText);
        emailInfoText = findViewById(R.id.registrationEmailInfoText);

        phoneCountryCaption = findViewById(R.id.registrationPhoneCountryCaptionTxt);
        phoneOperatorCaption = findViewById(R.id.registrationPhoneOperatorCaptionTxt);
        phoneNumberCaption = findViewById(R.id.registrationPhoneNumberCaptionTxt);
        jobPhoneCountryCaption = findViewById(R.id.registrationJobPhoneCountryCodeCaptionTxt);
        jobPhoneOperatorCaption = findViewById(R.id.registrationJobPhoneOperatorCodeCaptionTxt);
        jobPhoneNumberCaption = findViewById(R.id.registrationJobPhoneNumberCaptionTxt);
        jobPhoneAddCaption = findViewById(R.id.registrationJobPhoneAddNumberCaptionTxt);

        birthdayInfoText = findViewById(R.id.registrationBirthdayInfoText);

        styleLabel(emailLabel);
        styleLabel(passwordLabel);
        styleLabel(repeatPasswordLabel);
        styleLabel(lastNameLabel);
        styleLabel(firstNameLabel);
        styleLabel(patronymicLabel);
        styleLabel(genderLabel);
        styleLabel(countryLabel);
        styleLabel(regionLabel);
        styleLabel(provinceLabel);
        styleLabel(cityLabel);
        styleLabel(jobPhoneLabel);
        styleLabel(phoneLabel);
        styleLabel(birthdayLabel);

        styleLabel(((TextView) findViewById(R.id.registrationJobPhoneCountryCodePlusTxt)));
        styleLabel(((TextView) findViewById(R.id.registrationJobPhonePlusCaptionTxt)));
        styleLabel(((TextView) findViewById(R.id.registrationPhoneCodePlusTxt)));
        styleLabel(((TextView) findViewById(R.id.registrationPhoneCodePlusTxtCaption)));

        styleCaption(passwordInfoText, true);
        styleCaption(emailInfoText, true);
        styleCaption(birthdayInfoText, true);

        styleCaption(phoneCountryCaption, true);
        styleCaption(phoneOperatorCaption, true);
        styleCaption(phoneNumberCaption, true);
        styleCaption(jobPhoneCountryCaption, true);
        styleCaption(jobPhoneOperatorCaption, true);
        styleCaption(jobPhoneNumberCaption, true);
        styleCaption(jobPhoneAddCaption, true);

        // Tags on form views are the parameter names collectFormData sends. Any view under
        // formScrollView that has a tag is collected, so a tag added here becomes a submitted
        // field.
        emailVisibleCheckBox = findViewById(R.id.registrationEmailVisibleCheckBox);
        emailVisibleCheckBox.setTag("reg[email_ispublic]");
        phoneVisibleCheckBox = findViewById(R.id.registrationPhoneVisibleCheckBox);
        phoneVisibleCheckBox.setTag("reg[is_mobile_phone_visible]");

        styleCheckBox(emailVisibleCheckBox);
        styleCheckBox(phoneVisibleCheckBox);

        emailLayout = findViewById(R.id.registrationEmailLayout);
        passwordLayout = findViewById(R.id.registrationPasswordLayout);
        passwordRepeatLayout = findViewById(R.id.registrationPasswordRepeatLayout);
        firstNameLayout = findViewById(R.id.registrationFirstNameLayout);
        lastNameLayout = findViewById(R.id.registrationLastNameLayout);
        patronymicLayout = findViewById(R.id.registrationPatronymicLayout);
        genderLayout = findViewById(R.id.registrationGenderLayout);
        phoneLayout = findViewById(R.id.registrationPhoneLayout);
        jobPhoneLayout = findViewById(R.id.registrationJobPhoneLayout);
        birthdayLayout = findViewById(R.id.registrationBirthdayLayout);

        countryLayout = findViewById(R.id.registrationCountryLayout);
        regionLayout = findViewById(R.id.registrationRegionLayout);
        provinceLayout = findViewById(R.id.registrationProvinceLayout);
        cityLayout = findViewById(R.id.registrationCityLayout);

        captionText.setLinkTextColor(Color.parseColor("#002880"));
        captionText.setText(Html.fromHtml("Регистрируясь, я подтверждаю своё согласие<br>с условиями <a href=\"https://service.example/agreement\">пользовательского соглашения</a>"));

        styleCaption(captionText, true);

        ViewUtils.applyDefaultStyle(confidenceCheckBox);
        confidenceCheckBox.setLinkTextColor(Color.parseColor("#002880"));
        String url = "https://vendor.example/privacy";
        confidenceCheckBox.setText(Html.fromHtml(String.format("Регистрируясь, я подтверждаю своё согласие<br>с условиями <a href=\"%s\">конфиденциальности</a>", url)));

        // Starts unchecked and visible, so submit is blocked until the user ticks it.
        // LinkMovementMethod makes the link in its text tappable.
        confidenceCheckBox.setChecked(false);
        styleCaption(confidenceCheckBox, true);
        confidenceCheckBox.setVisibility(View.VISIBLE);
        confidenceCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

        passwordInfoText.setText("Пароль может содержать только латинские буквы, цифры, знак подчеркивания и дефис," +
                "его длина должна быть от 8 до 20 символов.");


        emailInfoText.setText("E-mail одновременно будет являться логином для входа. " +
                "После регистрации вам придет проверочное письмо," +
                "необходимо будет пройти по ссылке в этом письме.");

        birthdayInfoText.setText("Дата рождения будет всегда скрыта от всех и будет использоваться для дополнительной проверки ответственных операций.");


        // Edit text tags are sent as they stand, with the trimmed text as the value.
        emailInput = findViewById(R.id.registrationEmailValue);
        emailInput.setTag("reg[email]");
        passwordInput = findViewById(R.id.registrationPasswordlValue);
        passwordInput.setTag("reg[password]");
        repeatPasswordInput = findViewById(R.id.registrationRepeatPasswordValue);
        repeatPasswordInput.setTag("reg[password2]");
        firstNameInput = findViewById(R.id.registrationFirstNameValue);
        firstNameInput.setTag("reg[name]");
        lastNameInput = findViewById(R.id.registrationLastNameValue);
        lastNameInput.setTag("reg[familia]");
        patronymicInput = findViewById(R.id.registrationPatronymicValue);
        patronymicInput.setTag("reg[otchestvo]");
        phoneCountryInput = findViewById(R.id.registrationPhoneCountryCodeValue);
        phoneCountryInput.setTag("reg[mobile_phone_country]");
        phoneOperatorInput = findViewById(R.id.registrationPhoneOperatorCodeValue);
        phoneOperatorInput.setTag("reg[mobile_phone_sity]");
        phoneNumberInput = findViewById(R.id.registrationPhoneNumberValue);
        phoneNumberInput.setTag("reg[mobile_phone_phone]");

        birthdayInput = findViewById(R.id.registrationBirthdayValue);
        // BIRTHDAY_VALUE is never sent itself. collectFormValue splits the parsed date into
        // reg[birth_day], reg[birth_month] and reg[birth_year].
        birthdayInput.setTag("BIRTHDAY_VALUE");

        jobPhoneCountryInput = findViewById(R.id.registrationJobPhoneCountryCodeValue);
        jobPhoneCountryInput.setTag("reg[work_phone_country]");
        jobPhoneOperatorInput = findViewById(R.id.registrationJobPhoneOperatorCodeValue);
        jobPhoneOperatorInput.setTag("reg[work_phone_sity]");
        jobPhoneNumberInput = findViewById(R.id.registrationJobPhoneNumberValue);
        jobPhoneNumberInput.setTag("reg[work_phone_phone]");
        jobPhoneAddInput = findViewById(R.id.registrationJobPhoneAddNumberValue);
        jobPhoneAddInput.setTag("reg[work_phone_additional]");



        styleEditText(emailInput);
        styleEditText(passwordInput);
        styleEditText(repeatPasswordInput);
        styleEditText(firstNameInput);
        styleEditText(lastNameInput);
        styleEditText(patronymicInput);
        styleEditText(phoneCountryInput);
        styleEditText(phoneOperatorInput);
        styleEditText(phoneNumberInput);
        styleEditText(jobPhoneCountryInput);
        styleEditText(jobPhoneOperatorInput);
        styleEditText(jobPhoneNumberInput);
        styleEditText(jobPhoneAddInput);

        styleEditText(birthdayInput);

        // Error keys are registered in the order the fields appear on the form, so the first field
        // on screen wins in showRegisterErrors. All mobile phone parts share one view, as do the
        // birthday parts and the work phone parts, so their messages appear together.
        TextView errView;
        errView = findViewById(R.id.registrationWrongEmailText);
        registerErrorView("email", errView);
        errView = findViewById(R.id.registrationWrongPasswordText);
        registerErrorView("password", errView);

        errView = findViewById(R.id.registrationWrongPasswordRepeatText);
        registerErrorView("password2", errView);
        errView = findViewById(R.id.registrationWrongFirstNameText);
        registerErrorView("name", errView);
        errView = findViewById(R.id.registrationWrongLastNameText);
        registerErrorView("familia", errView);
        errView = findViewById(R.id.registrationWrongPatronymicText);
        registerErrorView("otchestvo", errView);
        errView = findViewById(R.id.registrationWrongPhoneText);
        registerErrorView("mobile_phone_country", errView);
        registerErrorView("mobile_phone_sity", errView);
        registerErrorView("mobile_phone_phone", errView);
        registerErrorView("mobile_phone", errView);

        errView = findViewById(R.id.registrationWrongBirthdayText);
        registerErrorView("birthday", errView);
        registerErrorView("birth_day", errView);
        registerErrorView("birth_month", errView);
        registerErrorView("birth_year", errView);

        errView = findViewById(R.id.registrationWrongJobPhoneText);
        registerErrorView("work_phone_country", errView);
        registerErrorView("work_phone_sity", errView);
        registerErrorView("work_phone_phone", errView);
        registerErrorView("work_phone_additional", errView);

        errView = findViewById(R.id.registrationWrongGenderText);
        registerErrorView("sex", errView);
        errView = findViewById(R.id.registrationWrongCountryText);
        registerErrorView("country", errView);
        errView = findViewById(R.id.registrationWrongRegionText);
        registerErrorView("region", errView);
        errView = findViewById(R.id.registrationWrongProvinceText);
        registerErrorView("region_part", errView);
        errView = findViewById(R.id.registrationWrongCityText);
        registerErrorView("sity", errView);


        // Dial-code and operator inputs fit 4 digits and numbers 10. The last input in each row
        // gets no trailing margin.
        alignInputWidth(jobPhoneCountryInput, jobPhoneCountryCaption, 4, false);
        alignInputWidth(jobPhoneOperatorInput, jobPhoneOperatorCaption, 4, false);
        alignInputWidth(jobPhoneNumberInput, jobPhoneNumberCaption, 10, false);
        alignInputWidth(jobPhoneAddInput, jobPhoneAddCaption, 4, true);

        alignInputWidth(phoneCountryInput, phoneCountryCaption, 4, false);
        alignInputWidth(phoneOperatorInput, phoneOperatorCaption, 4, false);
        alignInputWidth(phoneNumberInput, phoneNumberCaption, 10, true);

        // Label columns resized later by updateLeftLayoutWidths. The cast requires each of these
        // ids to be a LinearLayout.
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationEmailLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationEmailInfoLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationPasswordLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationPasswordInfoLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationRepeatPasswordLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationFirstNameLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationLastNameLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationPatronymicLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationGenderLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationCountryLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationRegionLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationProvinceLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationCityLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationJobPhoneLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationPhoneLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationEmailPhoneVisibleLeftLayout));

        leftLayouts.add((LinearLayout) findViewById(R.id.registrationBirthdayLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationBirthdayInfoLeftLayout));

        // The submit button gets the same white text, green rounded background and padding that
        // styleButton applies.
        Button btn = findViewById(R.id.registrationBtn);

        btn.setAllCaps(false);
        btn.setTextColor(Color.parseColor("#FFFFFF"));

        Drawable bd = DrawableUtils.loadDrawable(this, R.drawable.dialog_btn_rounded);
        if (bd != null) {
            ViewUtils.setBackground(btn, bd);
            ViewUtils.applyFontScale(btn, fontScale);

            GradientDrawable g2 = (GradientDrawable)btn.getBackground().getConstantState().newDrawable().mutate();
            g2.setColor(Color.parseColor("#00B955"));
            bd = g2;
            ViewUtils.setBackground(btn, bd);
        }

        int pad = ViewUtils.dpToPx(20.0f, this);
        btn.setPadding(pad, 0, pad, 0);


        // Submit: stops with a toast while consent is missing, and stops silently when
        // buildRegisterUrl returns an empty string. Otherwise it collects the form and starts
        // RegisterTask, which shows the overlay.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isConfidenceUnchecked()) {
                    Toast.makeText(RegisterUserActivity.this, "Необходимо принять условия конфиденциальности!", Toast.LENGTH_LONG).show();
                    return;
                }

                String url = buildRegisterUrl();
                if (url == null || url.length() == 0) return;

                HashMap<String,String> params = collectFormData();

                RegisterTask task = new RegisterTask(RegisterUserActivity.this, url, params);
                task.execute();
            }
        });

        // Position 0 is the unselected entry. collectFormValue compares the other two texts to
        // send M or F, so changing these strings changes what is sent.
        genderOptions.clear();
        genderOptions.add("Не выбрано");
        genderOptions.add("Мужской");
        genderOptions.add("Женский");

        // Gives both the closed view and the drop-down rows a white background with the screen
        // typeface and scale. Drop-down rows also get 5 dp of vertical padding.
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, genderOptions) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View v = super.getDropDownView(position, convertView, parent);
                if (v == null) return convertView;

                TextView t = (TextView)v;

                v.setBackgroundColor(Color.parseColor("#FFFFFF"));

                int pad = ViewUtils.dpToPx(5.0f, RegisterUserActivity.this);
                ViewUtils.applyTypeface(t, RegisterUserActivity.this);
                t.setPadding(0, pad, t.getPaddingRight(), pad);
                ViewUtils.applyFontScale(t, fontScale);

                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View v = super.getView(position, convertView, parent);

                if (v == null) return convertView;

                TextView t = (TextView)v;

                v.setBackgroundColor(Color.parseColor("#FFFFFF"));

                ViewUtils.applyTypeface(t, RegisterUserActivity.this);
                ViewUtils.applyFontScale(t, fontScale);

                return t;
            }
        };

        genderSpinner = findViewById(R.id.registrationGenderSpinner);
        genderSpinner.setTag("reg[sex]");
        genderSpinner.setAdapter(genderAdapter);

        genderSpinner.setSelection(0);

        // Gender needs no follow-up on selection because its value is read at submit time.
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Fills countryNames before the adapter is built on it, and returns the position of the
        // preselected option.
        int russiaIdx = loadCountries();

        // Region, province and city rows start hidden, so they report -1 until a list arrives.
        hideRegionLayouts();

        // The country, region, province and city adapters share one shape: white rows, no
        // ellipsis, multi-line drop-down entries for long names, and every position enabled.
        countryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countryNames) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View v = super.getDropDownView(position, convertView, parent);
                if (v == null) return convertView;

                TextView t = (TextView)v;

                v.setBackgroundColor(Color.parseColor("#FFFFFF"));
                t.setEllipsize(null);
                t.setSingleLine(false);

                int pad = ViewUtils.dpToPx(5.0f, RegisterUserActivity.this);
                ViewUtils.applyTypeface(t, RegisterUserActivity.this);
                t.setPadding(0, pad, t.getPaddingRight(), pad);
                ViewUtils.applyFontScale(t, fontScale);

                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View v = super.getView(position, convertView, parent);

                if (v == null) return convertView;

                TextView t = (TextView)v;

                v.setBackgroundColor(Color.parseColor("#FFFFFF"));
                t.setEllipsize(null);

                ViewUtils.applyTypeface(t, RegisterUserActivity.this);
                ViewUtils.applyFontScale(t, fontScale);

                return t;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };


        countrySpinner = findViewById(R.id.registrationCountrySpinner);
        countrySpinner.setTag("reg[country]");
        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    onCountrySelected(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Selects the preselected country; the listener attached just above passes the choice to
        // onCountrySelected, which starts the region request.
        countrySpinner.setSelection(russiaIdx);


        // Wraps regionNames, which updateRegionList refills in place before calling
        // notifyDataSetChanged.
        regionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, regionNames) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View v = super.getDropDownView(position, convertView, parent);
                if (v == null) return convertView;

                TextView t = (TextView)v;

                v.setBackgroundColor(Color.parseColor("#FFFFFF"));
                t.setEllipsize(null);
                t.setSingleLine(false);

                int pad = ViewUtils.dpToPx(5.0f, RegisterUserActivity.this);
                ViewUtils.applyTypeface(t, RegisterUserActivity.this);
                t.setPadding(0, pad, t.getPaddingRight(), pad);
                ViewUtils.applyFontScale(t, fontScale);

                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View v = super.getView(position, convertView, parent);

                if (v == null) return convertView;

                TextView t = (TextView)v;

                v.setBackgroundColor(Color.parseColor("#FFFFFF"));
                t.setEllipsize(null);

                ViewUtils.applyTypeface(t, RegisterUserActivity.this);
                ViewUtils.applyFontScale(t, fontScale);

                return t;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };

        regionSpinner = findViewById(R.id.registrationRegionSpinner);
        regionSpinner.setTag("reg[region]");
        regionSpinner.setAdapter(regionAdapter);
        // Each region choice resets the rows below and starts the province or city request through
        // onRegionSelected.
        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    onRegionSelected(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Wraps provinceNames, which updateProvinceList refills in place.
        provinceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, provinceNames) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View v = super.getDropDownView(position, convertView, parent);
                if (v == null) return convertView;

                TextView t = (TextView)v;

                v.setBackgroundColor(Color.parseColor("#FFFFFF"));
                t.setEllipsize(null);
                t.setSingleLine(false);

                int pad = ViewUtils.dpToPx(5.0f, RegisterUserActivity.this);
                ViewUtils.applyTypeface(t, RegisterUserActivity.this);
                t.setPadding(0, pad, t.getPaddingRight(), pad);
                ViewUtils.applyFontScale(t, fontScale);

                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View v = super.getView(position, convertView, parent);

                if (v == null) return convertView;

                TextView t = (TextView)v;

                v.setBackgroundColor(Color.parseColor("#FFFFFF"));
                t.setEllipsize(null);

                ViewUtils.applyTypeface(t, RegisterUserActivity.this);
                ViewUtils.applyFontScale(t, fontScale);

                return t;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };

        provinceSpinner = findViewById(R.id.registrationProvinceSpinner);
        provinceSpinner.setTag("reg[region_part]");
        provinceSpinner.setAdapter(provinceAdapter);
        // Each province choice hides the city row and may start the city request through
        // onProvinceSelected.
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i >= 0) {
                    onProvinceSelected(i);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        cityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cityNames) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View v = super.getDropDownView(position, convertView, parent);
                if (v == null) return convertView;

                TextView t = (TextView)v;

                v.setBackgroundColor(Color.parseColor("#FFFFFF"));
                t.setEllipsize(null);
                t.setSingleLine(false);

                int pad = ViewUtils.dpToPx(5.0f, RegisterUserActivity.this);
                ViewUtils.applyTypeface(t, RegisterUserActivity.this);
                t.setPadding(0, pad, t.getPaddingRight(), pad);
                ViewUtils.applyFontScale(t, fontScale);

                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View v = super.getView(position, convertView, parent);

                if (v == null) return convertView;

                TextView t = (TextView)v;

                v.setBackgroundColor(Color.parseColor("#FFFFFF"));
                t.setEllipsize(null);

                ViewUtils.applyTypeface(t, RegisterUserActivity.this);
                ViewUtils.applyFontScale(t, fontScale);

                return t;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };

        // The city spinner has no selection listener, since nothing further depends on it until
        // submit.
        citySpinner = findViewById(R.id.registrationCitySpinner);
        citySpinner.setTag("reg[sity]");
        citySpinner.setAdapter(cityAdapter);

        // Runs after all error views are registered, so every error row starts hidden.
        clearErrors();
        updateLeftLayoutWidths();

        setupActionBar();
    }

    /**
     * The up arrow closes the screen. Every item is reported as handled, including ones this
     * switch does not list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }

    /**
     * Removes the overlay whenever the screen is paused; onStop does the same.
     */
    @Override
    public void onPause() {
        showLoadingPopup(false);
        super.onPause();
    }

    @Override
    public void onStop() {
        showLoadingPopup(false);
        super.onStop();
    }

    /**
     * Returns the selected country id; the placeholder and a hidden row both give -1.
     */
    public int getCountrySelection() {
        return getSpinnerSelection(countryLayout, countrySpinner, countryNames, countryIds);
    }

    public int getRegionSelection() {
        return getSpinnerSelection(regionLayout, regionSpinner, regionNames, regionIds);
    }

    public int getProvinceSelection() {
        return getSpinnerSelection(provinceLayout, provinceSpinner, provinceNames, provinceIds);
    }

    /**
     * Maps the spinner's selected text back to an id through ids. It returns -1 when the row is
     * missing or GONE, the spinner is null, either collection is empty, nothing is selected, or
     * the text has no id. A visible placeholder returns its stored id: 0 for fetched lists and -1
     * for countries.
     */
    public int getSpinnerSelection(LinearLayout il, Spinner s, ArrayList<String> names, HashMap<String,Integer> ids) {
        if (il == null || il.getVisibility() == View.GONE) return -1;

        if (s == null) return -1;
        if (names.size() == 0 || ids.size() == 0) return -1;


        Object obj = s.getSelectedItem();
        if (obj == null) return -1;

        Integer idx = ids.get(obj.toString());
        if (idx != null) {
            return idx;
        }

        return -1;
    }

    /**
     * Returns the selected item's text, or null when there is no spinner or no selection.
     */
    public String getSpinnerText(Spinner s) {

        if (s == null) return null;

        Object obj = s.getSelectedItem();
        if (obj == null) return null;

        return obj.toString();
    }

    /**
     * Returns the raw, untrimmed text, or null for a null view or null text.
     */
    public String readEditText(EditText e) {

        if (e == null) return null;

        Editable obj = e.getText();
        if (obj == null) return null;

        return obj.toString();
    }

    /**
     * Gathers tagged views under formScrollView in depth-first order and lets collectFormValue add
     * each one's parameters. A later view with the same tag overwrites an earlier one. Views on
     * the e-mail step sit outside this tree and are not read.
     */
    public HashMap<String,String> collectFormData() {

        HashMap<String,String> params = new HashMap<>();
        ArrayList<View> viewRefs = new ArrayList<>();

        if (formScrollView != null) {
            collectTaggedViews(formScrollView, viewRefs);

            for (int i = 0; i < viewRefs.size(); i++) {

                View v = viewRefs.get(i);
                // getTag is never null here, because collectTaggedViews only keeps tagged views.
                String tag = v.getTag().toString();

                collectFormValue(v, tag, params);
            }
        }

        return params;
    }

    /**
     * Empties every registered error text and hides its parent row. A view shared by several keys
     * appears once per key among the values, so it is simply cleared more than once.
     */
    public void clearErrors() {

        if (errorViews.size() == 0) return;

        Collection<View> views = errorViews.values();

        for (View v : views) {
            if (v == null) continue;
            if (v instanceof TextView) {
                TextView t = (TextView) v;
                t.setText("");
            }
            ViewParent pr = v.getParent();
            if (pr != null && pr instanceof LinearLayout) {
                LinearLayout l = (LinearLayout)pr;
                l.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pre-order walk: a tagged view is added before its children, and the children of a tagged
     * group are still searched.
     */
    public void collectTaggedViews(View v, ArrayList<View> controls) {

        if (v == null || controls == null) return;

        if (v.getTag() != null) {
            controls.add(v);
        }

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;

            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                collectTaggedViews(child, controls);
            }

        }

    }

    /**
     * Turns a year below 100 into a full year in a window that ends at the current year; values of
     * 100 or more pass through unchanged. With a current year ending in 40, inputs 39 and 40 land
     * in the current century and 41 lands in the previous one.
     */
    public int expandTwoDigitYear(int val) {

        if (val >= 100) {
            return val;
        }

        Calendar c = Calendar.getInstance();
        int tempYear = c.get(Calendar.YEAR);
        // Guards the arithmetic below; in that case the two-digit value is returned as it is.
        if (tempYear < 100) {
            return val;
        }

        // base is the last two digits of the current year, and base2 is the first year of its
        // century.
        int base = tempYear % 100;
        int base2 = tempYear - base;

        if (val <= base) {
            return base2 + val;
        } else {
            return base2 - 100 + val;
        }
    }
}
