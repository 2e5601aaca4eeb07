/*
 * Runs a three-panel screen for creating a community: pick a type, fill in a form, then act on the
 * created community. switchStep shows exactly one of the choose-type, form and done scroll views,
 * and clears or checks the communityId and communityName fields that link the steps. The OK button
 * builds a field map from the form and passes it, with any picked logo, to CommunityCreateTask.
 * That task posts a multipart request off the UI thread, parses the JSON reply with parseResponse,
 * and on success writes the new id and name back into the activity and calls switchStep(2). Logo
 * images come back through onActivityResult from the camera or gallery intents, and the storage
 * permission result can open the gallery.
 */
package ru.talvovan.app_288000054413;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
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
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import channels.ChannelHelper;

import config.FeatureFlags;

import app.element.ui.AppSettings;
import core.SystemUtils;

import display.DisplaySettings;

import model.Element;

import text.StringUtils;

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
import java.util.HashSet;
import java.util.Map;

import app.animation.AppLog;
import app.animation.AsyncTaskBase;
import app.animation.BundleUtils;
import app.animation.DrawableUtils;
import app.animation.HttpConfigurer;
import helpers.ImagePicker;
import app.animation.JsonUtils;
import helpers.LinkMovementHelper;
import util.MultipartWriter;
import app.animation.ScreenUtils;
import app.animation.ServerConfig;
import app.animation.TaskTracker;
import app.animation.ViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000054413.utils.CameraUtils;

@SuppressWarnings("deprecation")
public class CreateTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tag passed to every AppLog call in this file, including those made from the nested task.
     */
    private static final String LOG_TAG = "CBCA";

    // коды запросов
    private static final int REQUEST_GALLERY = 50,
                             REQUEST_CHANGE_NAME = 51,
                             REQUEST_CAMERA = 5556,
                             REQUEST_READ_STORAGE = 20;

    /**
     * Maps a key code to a ServerConfig URL: 0 gives the primary URL, 1 the secondary and 2 the
     * tertiary; any other code returns null. The OK handler uses only code 0 and treats null or
     * empty as "no URL".
     */
    public static String getTypeKey(int keyCode) {
        String typeKey = null;

        switch (keyCode) {
            case 0: typeKey = ServerConfig.getPrimaryUrl(); break;
            case 1: typeKey = ServerConfig.getSecondaryUrl(); break;
            case 2: typeKey = ServerConfig.getTertiaryUrl(); break;
        }

        return typeKey;
    }

    // вспомогательные методы работы с формой

    public static String localizeError (String src) {
        // Fallback text (an "unknown error" message) returned when the input is null or empty, or
        // when no known phrase matches.
        String result = "Неизвестная ошибка";

        if (src == null || src.length() == 0)
            return result;

        // Matching is on a lowercased copy, so "Empty Title" and "empty title" both match. Phrases
        // are tested in order and the first hit wins; an unmatched message is logged as a warning
        // and still gives the fallback.
        String input = src.toLowerCase();

        if (input.contains("invalid user"))
            result = "Неверно задан пользователь";
            else if (input.contains("empty title"))
                result = "Не задано название";
            else if (input.contains("failed to create community or organization"))
                result = "Не удалось создать сообщество";
            else
                AppLog.warn(LOG_TAG, String.format("invalidateErrorText > %s", input));

        return result;
    }

    /**
     * Turns the server's JSON reply into a flat map with the keys "error", "id", "minitel" and
     * "photo_id". If the text is not valid JSON, the exception is logged and the map may come back
     * with none of these keys.
     */
    public static HashMap<String,String> parseResponse (String str) {
        HashMap<String,String> result = new HashMap<String,String>();

        try {
            JSONObject data = new JSONObject(str);
            // ошибка с сервера
            Object serverError = JsonUtils.getValue(data, "error", null);
            if (serverError == null)
                serverError = JsonUtils.getValue(data, "errors", null);

            String errorText = "";

            // разбор поля errors
            if (serverError != null) {
                // A string error is used as is. A non-empty JSONArray or any JSONObject is
                // serialized to its JSON text. An empty array leaves errorText as "", which
                // callers treat as success.
                if (serverError instanceof String) {
                    errorText = StringUtils.orDefault((String) serverError, "");
                } else if (serverError instanceof JSONArray) {
                    if (((JSONArray) serverError).length() > 0)
                        errorText = ((JSONArray) serverError).toString();
                } else if (serverError instanceof JSONObject) {
                    errorText = ((JSONObject) serverError).toString();
                }
            }

            // "error" is always put, even when empty, so a caller can test its length to decide
            // success.
            result.put("error", errorText);
            // The created record sits under "company". For example,
            // {"company":{"id":"42","minitel":"abc"}} gives id "42", minitel "abc" and photo_id
            // "". Without that object all three keys are set to "".
            JSONObject newForum = JsonUtils.getObject(data, "company", null);
            if (newForum != null) {
                String bundleIdString = JsonUtils.getString(newForum, "id", "");
                result.put("id", bundleIdString);
                String minitel = JsonUtils.getString(newForum, "minitel", "");
                result.put("minitel", minitel);
                String photoIdString = JsonUtils.getString(newForum, "photo_id", "");
                result.put("photo_id", photoIdString);
            } else {
                result.put("id", "");
                result.put("minitel", "");
                result.put("photo_id", "");
            }
        }
        catch (Exception ex) {
            AppLog.error(LOG_TAG, String.format("error parseResponse()=%s", str), ex);
        }

        return result;
    }

    // параметры активити

    public String communityName = "";
    /**
     * -1 means no community has been created yet. CommunityCreateTask sets the real id, and
     * switchStep(2) refuses to show the done panel while it is below 0.
     */
    public int communityId = -1;

    /**
     * Starts at -1 as a "not yet computed" marker; getSpinnerTextSize fills it in on first use.
     */
    private float spinnerTextSize = -1;

    /**
     * The backing list of the spinner adapter. loadParentOptions replaces its contents in place,
     * so the adapter keeps pointing at this same list.
     */
    private ArrayList<Element> parentCommunities = new ArrayList<>();
    /**
     * Form labels whose widths are made equal by updateTextWidths, so the input fields beside them
     * line up.
     */
    private ArrayList<TextView> formTextViews = new ArrayList<>();

    /**
     * Both sizes are set in onCreate from DisplaySettings before any styling runs; the styling
     * helpers read them, so they must not be called earlier.
     */
    private float buttonTextSize = 0;
    private float baseTextSize = 0;

    // контролы формы

    private LinearLayout innerOrgLayout, parentLayout,
                         phoneLayout, emailLayout, siteLayout;

    /**
     * Lists parent communities. It is read only while parentLayout is visible.
     */
    private Spinner parentSpinner;

    /**
     * Inputs for the request fields. Phone, email and site are left out of the request in the org
     * modes.
     */
    private EditText nameEditText, descriptionEditText,
                     phoneEditText, emailEditText, siteEditText;

    /**
     * Logo preview container. It is visible only after an image has been decoded, and hidden again
     * by resetForm or the delete link.
     */
    private LinearLayout logoPreviewLayout;
    private ImageView logoPreviewImage;
    private TextView logoPreviewDeleteText;

    /**
     * Submit control; its click starts CommunityCreateTask.
     */
    private TextView okText;

    /**
     * Access options. freeRadioButton drives the "free_access" parameter, and
     * confirmationRadioButton is forced on when the closed box is checked.
     */
    private RadioButton freeRadioButton, confirmationRadioButton;

    /**
     * Holds the access radio buttons; setParticipantsEnabled toggles its children.
     */
    private RadioGroup participantsRadioGroup;

    /**
     * Created lazily by the first loadParentOptions call and reused by later calls.
     */
    private CreateTalvovanCommunityActivity.CommunitySpinnerAdapter spinnerAdapter;

    /**
     * The three type-choice blocks on the first panel; each holds a clickable caption that leads
     * to the form.
     */
    private LinearLayout orgTypeLayout, communityTypeLayout, newTypeLayout;
    private TextView doneUrlText;
    private TextView doneChangeNameCaption;
    private TextView doneInviteCaption;
    private Button doneChangeNameButton;
    private Button doneInviteButton;
    private Button doneEndButton;
    private ScrollView mainScrollView;
    private ScrollView chooseTypeScrollView;
    private ScrollView doneScrollView;
    private TextView newTypeText;
    private TextView communityTypeText;
    private TextView orgTypeText;
    private TextView parentTextView;
    private TextView innerOrgTitleTextView;
    private TextView nameTextView;
    private TextView descriptionTextView;
    private TextView phoneTextView;
    private TextView emailTextView;
    private TextView siteTextView;
    private TextView logoTextView;
    private TextView logoLoadText;
    private TextView participantsTextView;
    private TextView participantsEmptyTextView;
    private TextView cancelText;
    private CheckBox closedCheckBox;

    // настройки

    @Override
    public void initToolbar () {
        // Calls the base toolbar setup first, then overrides its title and adds the back button.
        super.initToolbar();

        setToolbarTitle("Создать новый канал");
        showBackButton();
    }

    // вспомогательные методы работы с формой

    public String getTrimmedText (EditText edit) {
        // Returns the trimmed field text, or null when the field is missing, has no editable text,
        // or reading it throws. A null result makes putIfNotNull skip that request field, while an
        // empty string is still sent.
        if (edit == null)
            return null;

        try {
            Editable text = edit.getEditableText();
            return ((text == null) ? null : StringUtils.trim(text.toString()));
        }
        catch (Exception ex) {}

        return null;
    }

    /**
     * Fills the parent spinner for the chosen type. true takes elements of type 1 from the
     * community store in AppSettings. false takes the keys of ChannelHelper.communities, leaving
     * out types 1 and 2. Null elements and duplicates (by contains) are skipped in both cases.
     */
    public void loadParentOptions (boolean talvovanOrgOptions) {
        ArrayList<Element> parents = new ArrayList<Element>();

        if (talvovanOrgOptions) {
            if (AppSettings.getInstance() != null && AppSettings.getInstance().communityStore != null) {
                for (Element elem : AppSettings.getInstance().communityStore.getCommunities().getItems()) {
                    if (elem == null || elem.getType() != 1)
                        continue;
                    if (!parents.contains(elem))
                        parents.add(elem);
                }
            }
        } else {
            if (ChannelHelper.communities != null) {
                // Iterates over a HashSet copy of the key set, so the spinner order follows hash
                // order, not the map's order.
                HashSet<Element> options = new HashSet<>(ChannelHelper.communities.keySet());
                for (Element element : options) {
                    if (element == null ||
                            element.getType() == 1 ||
                            element.getType() == 2)

                        continue;
                    if (!parents.contains(element))
                        parents.add(element);
                }
            }
        }

        // The first call creates the adapter over parentCommunities. Later calls refill that same
        // list and only notify, so the spinner keeps its adapter.
        if (spinnerAdapter == null) {
            parentCommunities.clear();
            parentCommunities.addAll(parents);
            spinnerAdapter = new CreateTalvovanCommunityActivity.CommunitySpinnerAdapter(this, android.R.layout.simple_spinner_item, parentCommunities, getSpinnerTextSize());

            parentSpinner.setAdapter(spinnerAdapter);
        } else {
            parentCommunities.clear();
            parentCommunities.addAll(parents);
            spinnerAdapter.notifyDataSetChanged();
        }

        // The parent row is shown, with its first entry selected, only when at least one option
        // exists. Otherwise it stays as it was; resetForm has already hidden it when this runs
        // from switchStep.
        if (parentCommunities != null && parentCommunities.size() > 0) {
            if (parentLayout != null)
                parentLayout.setVisibility(View.VISIBLE);
            if (parentSpinner != null)
                parentSpinner.setSelection(0);
        }
    }

    /**
     * Picks the parent id for the request: the organization id from AppSettings in either org
     * mode. Otherwise it is the selected spinner element's id, but only while the parent row is
     * visible. -1 means no parent.
     */
    public int getSelectedParentId () {
        int result = -1;
        if (FeatureFlags.isInnerOrgMode() || FeatureFlags.isOrgMode())
            result = AppSettings.getOrganizationId();
        else if (parentLayout != null && parentLayout.getVisibility() == View.VISIBLE) {
            if (parentSpinner != null && parentSpinner.getSelectedItem() != null) {
                Element element = (Element) parentSpinner.getSelectedItem();
                if (element != null)
                    result = element.getId();
            }
        }

        return result;
    }

    /**
     * Reports false when the checkbox is missing, so the request then takes the open branch and
     * adds "free_access".
     */
    public boolean isClosedChecked () {
        if (closedCheckBox != null)
            return closedCheckBox.isChecked();
        return false;
    }

    public boolean isFreeChecked () {
        if (freeRadioButton != null)
            return freeRadioButton.isChecked();
        return false;
    }

    /**
     * Collects the request fields in a map; putIfNotNull drops any null value, so unreadable
     * fields are simply left out.
     */
    public HashMap<String,String> buildRequestParams () {
        HashMap<String,String> result = new HashMap<>();

        // The trimmed name is sent twice, as both "title" and "full_name".
        putIfNotNull(result, "title", getTrimmedText(nameEditText));
        putIfNotNull(result, "full_name", getTrimmedText(nameEditText));
        putIfNotNull(result, "description", getTrimmedText(descriptionEditText));
        // Contact fields are added only outside the inner-org and org modes, matching the form,
        // which hides those rows in inner-org mode.
        if (!FeatureFlags.isInnerOrgMode() && !FeatureFlags.isOrgMode()) {
            putIfNotNull(result, "phones", getTrimmedText(phoneEditText));
            putIfNotNull(result, "emails", getTrimmedText(emailEditText));
            putIfNotNull(result, "website", getTrimmedText(siteEditText));
        }
        // "is_company" is always "0" from this screen.
        putIfNotNull(result, "is_company", "0");
        // Example: in org mode this is the organization id. Outside it, with the parent row
        // hidden, it is -1 and no "parent_id" is sent.
        int parentId = getSelectedParentId();
        if (parentId >= 0)
            putIfNotNull(result, "parent_id", String.valueOf(parentId));

        // A closed community sends only closed_community=1. An open one sends closed_community=0
        // and also free_access as 1 or 0 from the free radio button.
        if (isClosedChecked()) {
            putIfNotNull(result, "closed_community", "1");
        } else {
            putIfNotNull(result, "closed_community", "0");
            putIfNotNull(result, "free_access", (isFreeChecked() ? "1" : "0"));
        }

        return result;
    }

    /**
     * Measures the view and returns its measured width; a null view counts as 0 so it never wins
     * the maximum.
     */
    public int measureWidth (TextView text) {
        if (text == null)
            return 0;

        text.measure(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        return text.getMeasuredWidth();
    }

    /**
     * Returns the widest form label, capped at maxWidth. It stops early once the cap is reached.
     * If every label measures 0 it returns maxWidth rather than 0.
     */
    public int computeMaxTextWidth (int maxWidth) {
        int maxMeasured = 0;
        for (int i = 0; i < formTextViews.size(); i++) {
            int measure = measureWidth(formTextViews.get(i));
            if (measure > maxMeasured)
                maxMeasured = measure;

            // Once the cap is hit no label can raise the result, so the remaining labels are not
            // measured.
            if (maxMeasured >= maxWidth)
                return maxWidth;
        }

        return (maxMeasured > 0 ? maxMeasured : maxWidth);
    }

    /**
     * Changes only the width of the existing layout params; a view with no params is left as it
     * is.
     */
    public void setTextViewWidth (TextView text, int width) {
        if (text == null)
            return;

        ViewGroup.LayoutParams layoutParams = text.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = width;
            text.setLayoutParams(layoutParams);
        }
    }

    // методы работы с формой

    public void showCreatedCommunity (String name) {
        // Empty or null names are ignored, which keeps the previous name and texts on the done
        // panel.
        if (name == null || name.length() == 0)
            return;

        // Overwrites communityName but not communityId. The rename result path relies on this to
        // refresh the panel after a name change.
        communityName = name;

        if (doneUrlText != null) {
            // The link target is the full base URL plus the name. The visible text uses only the
            // base URL's authority plus the name, so a base with a path shows a shorter address
            // than it opens.
            String url = String.format("%s/%s", ServerConfig.getBaseUrl(), name);
            String descrip = String.format("%s/%s", Uri.parse(ServerConfig.getBaseUrl()).getAuthority(), communityName);
            String format = "Сообщество и канал успешно созданы и доступны по адресу <u><a href=\"%s\">%s</a></u>";
            String html = String.format(format, url, descrip);
            doneUrlText.setText(Html.fromHtml(html));
            doneUrlText.setMovementMethod(LinkMovementHelper.create(this));
            doneUrlText.setLinkTextColor(Color.parseColor("#002880"));
            doneUrlText.setLinksClickable(true);
        }

        if (doneChangeNameCaption != null) {
            String format = "Вы можете вместо <b>%s</b> выбрать другое уникальное имя:";
            String html = String.format(format, communityName);
            doneChangeNameCaption.setText(Html.fromHtml(html));
        }
    }

    /**
     * Clears every input, unchecks closed (its listener then re-enables the access buttons),
     * selects free access, and drops any logo so it is not sent with the next request.
     */
    public void resetForm () {
        if (parentLayout != null)
            parentLayout.setVisibility(View.GONE);

        if (nameEditText != null)
            nameEditText.setText("");
        if (descriptionEditText != null)
            descriptionEditText.setText("");
        if (phoneEditText != null)
            phoneEditText.setText("");
        if (emailEditText != null)
            emailEditText.setText("");
        if (siteEditText != null)
            siteEditText.setText("");

        if (closedCheckBox != null)
            closedCheckBox.setChecked(false);

        // Free access becomes the default again on every reset, because unchecking closed does not
        // restore it.
        if (freeRadioButton != null)
            freeRadioButton.setChecked(true);

        if (logoPreviewLayout != null) {
            logoPreviewLayout.setVisibility(View.GONE);
            if (logoPreviewImage != null)
                logoPreviewImage.setImageDrawable(null);
        }

        if (logoLoadText != null)
            logoLoadText.setVisibility(View.VISIBLE);

        // Clearing both logo fields matters: CommunityCreateTask attaches a photo only when both
        // are non-null.
        logoPath = null;
        logoUri = null;
    }

    /**
     * Styles the done panel. Its two captions get black text at the base size. The change-name and
     * invite buttons get white text and fixed labels but keep their layout background. The finish
     * button gets the green rounded style.
     */
    public void applyButtonStyles () {
        if (doneUrlText != null)
            styleTextView(doneUrlText, baseTextSize);
        if (doneChangeNameCaption != null)
            styleTextView(doneChangeNameCaption, baseTextSize);
        if (doneInviteCaption != null) {
            styleTextView(doneInviteCaption, baseTextSize);
            doneInviteCaption.setText("Пригласите в сообщество и канал первых участников:");
        }

        // Only text settings are applied here, so these buttons depend on the layout to supply a
        // background that contrasts with white text.
        if (doneChangeNameButton != null) {
            ViewUtils.applyTextStyle(doneChangeNameButton, this, baseTextSize);
            doneChangeNameButton.setTextColor(Color.parseColor("#FFFFFF"));
            doneChangeNameButton.setText("Выбрать");
            doneChangeNameButton.setAllCaps(false);
        }

        if (doneInviteButton != null) {
            ViewUtils.applyTextStyle(doneInviteButton, this, baseTextSize);
            doneInviteButton.setTextColor(Color.parseColor("#FFFFFF"));
            doneInviteButton.setText("Пригласить");
            doneInviteButton.setAllCaps(false);
        }

        // styleButton runs after applyTextStyle, so its buttonTextSize and font settings are the
        // ones that stay.
        if (doneEndButton != null) {
            ViewUtils.applyTextStyle(doneEndButton, this, baseTextSize);
            styleButton(doneEndButton, "#00B300", false, false);
            doneEndButton.setText("Завершить создание сообщества");
        }
    }

    // вспомогательные методы работы с требуемыми форматами

    public float getSpinnerTextSize () {
        // Computed once, as 0.85 of the base text size; for example, a base of 20 gives 17. The -1
        // sentinel in the field triggers the calculation.
        if (spinnerTextSize < 0)
            spinnerTextSize = DisplaySettings.getBaseTextSize() * 0.85f;

        return spinnerTextSize;
    }

    // методы работы со стилями контролов

    public void updateTextWidths () {
        // Label width budget is 9/24 of the display width minus 10dp of padding on each side.
        // Example: a 1080px display with 10dp equal to 30px gives 1080*9/24 = 405, minus 60, which
        // is 345px.
        int layoutWidth = getDisplaySize().x,
            padding = ViewUtils.dpToPx((float) 10, this);
        // 9/24 длины
        int textWidthMax = ((layoutWidth * 9) / 24) - padding * 2;
        // Every label then gets the same width: the widest measured label, or the budget if a
        // label is wider.
        int maxWidth = computeMaxTextWidth(textWidthMax);
        for (int i = 0; i < formTextViews.size(); i++)
            setTextViewWidth(formTextViews.get(i), maxWidth);
    }

    /**
     * Gives a button the shared font, buttonTextSize, white centered text and a rounded background
     * tinted to color. spaceTop picks the less-rounded drawable and negative vertical padding.
     * weight replaces the layout params with WRAP_CONTENT and weight 1.
     */
    public void styleButton (Button btn, String color, boolean weight, boolean spaceTop) {
        if (btn == null || color == null)
            return;

        ViewUtils.applyFont(btn, this);
        ViewUtils.setTextSize(btn, buttonTextSize);
        btn.setAllCaps(false);

        // spaceTop=true takes the "rounded" drawable and false takes "more_rounded", so the flag
        // also decides the corner style.
        int btnResId = (spaceTop ? R.drawable.create_talvovan_community_btn_rounded : R.drawable.create_talvovan_community_btn_more_rounded);
        Drawable btnDrawable = DrawableUtils.getDrawable(this, btnResId);
        if (btnDrawable != null) {
            ViewUtils.setBackground(btn, btnDrawable);

            // The background is copied through its constant state and mutated before tinting.
            // Drawables loaded from one resource share state, so tinting without mutate would
            // recolor every button using that resource.
            Drawable colorDrawable = btn.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable)colorDrawable).setColor(Color.parseColor(color));
            ViewUtils.setBackground(btn, colorDrawable);
        }

        if (spaceTop) {
            // Negative vertical padding is applied only in the spaceTop style, to tighten the
            // space around the text.
            btn.setPadding(0, -30, 0, -30);
        }
        btn.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // With weight the button's existing layout params are replaced, so any margins from the
        // layout are lost.
        if (weight) {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            param.weight = 1;
            btn.setLayoutParams(param);
        }

        btn.setTextColor(Color.parseColor("#FFFFFF"));
        btn.setIncludeFontPadding(false);
    }

    /**
     * Tints a type-choice block with colorPrimary and sets 11.5dp top and bottom padding. Any
     * failure, such as a missing or non-gradient background, is swallowed and the block keeps its
     * layout look.
     */
    public void styleTypeLayout (LinearLayout container) {
        if (container == null)
            return;

        try {
            // The same copy-and-mutate step as in styleButton keeps the tint from spreading to
            // other views that share the background resource.
            Drawable colorDrawable = container.getBackground().getConstantState().newDrawable().mutate();
            int color = DrawableUtils.getColor(this, R.color.colorPrimary);
            ((GradientDrawable)colorDrawable).setColor(color);
            ViewUtils.setBackground(container, colorDrawable);

            int padding = ViewUtils.dpToPx((float) 11.5, this);
            container.setPadding(
                    container.getPaddingLeft(),
                    padding,
                    container.getPaddingRight(),
                    padding);
        }
        catch (Exception ex) {}
    }

    /**
     * Applies the shared font and size and forces black text; callers that want another color set
     * it afterwards.
     */
    public void styleTextView (TextView text, float textSize) {
        if (text == null)
            return;

        ViewUtils.applyTextStyle(text, this, textSize);
        text.setTextColor(Color.parseColor("#000000"));
    }

    /**
     * Relies on styleTextView's null check only for the styling; text must be non-null here,
     * because the color is set unconditionally.
     */
    public void styleTextViewWithColor (TextView text, float textSize, String colorHex) {
        styleTextView(text, textSize);

        text.setTextColor(Color.parseColor(colorHex));
    }

    /**
     * Styles the OK and cancel controls as equal-width rounded buttons. Weight 1 in a horizontal
     * LinearLayout splits the row between them, and 10dp of vertical padding is added.
     */
    public void styleActionButton (TextView button, String colorHex) {
        if (button == null || colorHex == null)
            return;

        styleTextView(button, buttonTextSize);

        // This always uses the more-rounded drawable, unlike styleButton, where spaceTop chooses.
        Drawable btnDrawable = DrawableUtils.getDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
        if (btnDrawable != null) {
            ViewUtils.setBackground(button, btnDrawable);

            Drawable colorDrawable = button.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable)colorDrawable).setColor(Color.parseColor(colorHex));
            ViewUtils.setBackground(button, colorDrawable);
        }

        button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Width WRAP_CONTENT with weight 1 lets the parent share the extra space equally between
        // the two buttons.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param.weight = 1;

        int padding = ViewUtils.dpToPx((float) 10, this);
        button.setPadding(0, padding, 0, padding);
        button.setLayoutParams(param);
        button.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * Turns an image result into the flag onActivityResult uses: 1 for gallery, 2 for camera. Any
     * other request code, or a result other than RESULT_OK, gives -1.
     */
    public int requestCodeToType (int requestCode, int resultCode) {
        int result = -1;

        if (resultCode != RESULT_OK)
            return result;

        if (requestCode == REQUEST_GALLERY)
            return 1;
        // openCamera()
        if (requestCode == REQUEST_CAMERA)
            return 2;

        return result;
    }

    /**
     * Switches panels. Step 1 resets and shows the form, loading parent options for type 0 or 1.
     * Step 2 shows the done panel, but only with a valid id and name. Any other step shows the
     * type choice. Steps 0 and 1 clear communityId and communityName.
     */
    public void switchStep (int step, int type) {
        switch (step) {
            case 1: // заполнение формы
                // Reset runs first, so parent options loaded below become visible only after
                // resetForm has hidden the parent row.
                resetForm();
                // Inner-org mode has no parent choice: the parent row stays hidden, the inner-org
                // note is shown and the contact rows are hidden, whatever type is passed.
                if (FeatureFlags.isInnerOrgMode()) {
                    if (parentLayout != null)
                        parentLayout.setVisibility(View.GONE);
                    if (innerOrgLayout != null)
                        innerOrgLayout.setVisibility(View.VISIBLE);
                    setOptionalFieldsVisible(false);
                } else {
                    if (innerOrgLayout != null)
                        innerOrgLayout.setVisibility(View.GONE);
                    setOptionalFieldsVisible(true);

                    // Example: tapping the "in community" caption gives type 1, so options come
                    // from ChannelHelper. The "new" caption gives -1, which loads nothing and
                    // leaves the parent row hidden.
                    if (type == 0)
                        loadParentOptions(true);
                        else if (type == 1)
                            loadParentOptions(false);
                }

                // Leaving an earlier result in place would let step 2 show a stale community, so
                // both fields are cleared on entering the form.
                communityId = -1;
                communityName = null;
                chooseTypeScrollView.setVisibility(View.GONE);
                mainScrollView.setVisibility(View.VISIBLE);
                break;
            case 2: // созданное сообщество
                // Step 2 without a created community does nothing; the panels stay as they were.
                if (communityId < 0 || communityName == null || communityName.length() <= 0)
                    return;

                chooseTypeScrollView.setVisibility(View.GONE);
                mainScrollView.setVisibility(View.GONE);

                showCreatedCommunity(communityName);
                doneScrollView.setVisibility(View.VISIBLE);
                return;
            case 0: // выбор типа сообщества
            default:
                communityId = -1;
                communityName = null;
                chooseTypeScrollView.setVisibility(View.VISIBLE);
                mainScrollView.setVisibility(View.GONE);
                break;
        }

        // Reached by steps 0 and 1 only, since step 2 returns early; it makes sure the done panel
        // is hidden while the choice or form panel shows.
        doneScrollView.setVisibility(View.GONE);
    }

    // методы работы с контролами формы

    public void setOptionalFieldsVisible(boolean visible) {
        // Shows or hides the phone, email and site rows together; missing rows are skipped.
        if (phoneLayout != null)
            phoneLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (emailLayout != null)
            emailLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (siteLayout != null)
            siteLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Each child is enabled or disabled on its own, because setEnabled on a RadioGroup does not
     * pass on to its buttons.
     */
    public void setParticipantsEnabled(boolean enabled) {
        if (participantsRadioGroup != null) {
            for (int i = 0; i < participantsRadioGroup.getChildCount(); i++) {
                View child = participantsRadioGroup.getChildAt(i);
                child.setEnabled(enabled);
            }
        }
    }

    /**
     * Maps a type caption id to the type used by switchStep: "in community" gives 1, "in org"
     * gives 0, and anything else, including the "new" caption, gives -1.
     */
    public int communityTypeFromViewId(int resId) {
        switch (resId) {
            case R.id.talvovanCreateCommnunityInCommunityTypeText: return 1;
            case R.id.talvovanCreateCommnunityInOrgTypeText: return 0;
            default: return -1;
        }
    }

    // методы работы с закачкой картинок

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // A rename result is handled on its own and returns before the image handling. A non-empty
        // "new_community_name" refreshes the done panel texts.
        switch (requestCode) {
            case REQUEST_CHANGE_NAME:
                if (data != null && resultCode == RESULT_OK) {
                    String name = BundleUtils.getString(data, "new_community_name", "");
                    if (name.length() > 0) {
                        showCreatedCommunity(name);
                    }
                }

                return;
        }

        // For any other request, only a successful gallery (1) or camera (2) result goes on;
        // cancelled or unknown results stop here.
        int type = requestCodeToType(requestCode, resultCode);
        if (type <= 0)
            return;

        HashMap<Object,String> futureContainer = new HashMap<>();

        // ImagePicker fills futureContainer with one Uri-to-path entry. The camera flag is type==2
        // and REQUEST_CAMERA is passed along. A negative return means no image and shows a toast.
        int error = ImagePicker.resolveResult(this, futureContainer, data, (type == 2), REQUEST_CAMERA);
        if (error < 0) {
            Toast.makeText(this, "Не удалось получить изображение", Toast.LENGTH_LONG).show();

            return;
        }

        // Takes the first entry of the container. A null Uri or path ends handling silently.
        Uri result = (Uri) futureContainer.keySet().iterator().next();
        String filePath = futureContainer.get(result);
        if (result == null || filePath == null)
            return;

        try {
            // The preview is decoded from the Uri. A failed decode leaves bm null, and the next
            // line then throws; the catch below swallows it, which leaves the previous logo
            // untouched.
            InputStream stream = getContentResolver().openInputStream(result);
            Bitmap bm = BitmapFactory.decodeStream(stream);

            // The limit is the larger screen dimension, and only images bigger than that on their
            // longer side are scaled down.
            int maxSize = Math.max(DrawableUtils.getScreenSize().height, DrawableUtils.getScreenSize().width),
                bmHeight = bm.getHeight(),
                bmWidth = bm.getWidth(),
                maxCurrent = Math.max(bmHeight, bmWidth);
            if (maxCurrent > maxSize) {
                int targetHeight, targetWidth;
                // The longer side is set to maxSize and the other is scaled by integer division.
                // With maxSize 1920, a 4000x3000 image becomes 1920x1440 and a 3000x4000 image
                // becomes 1440x1920.
                if (bmWidth > bmHeight) {
                    // landscape
                    targetWidth = maxSize;
                    targetHeight = (maxSize * bmHeight) / bmWidth;

                } else {
                    // portrait
                    targetWidth = (maxSize * bmWidth) / bmHeight;
                    targetHeight = maxSize;
                }

                bm = Bitmap.createScaledBitmap(bm, targetWidth, targetHeight, true);
            }

            if (bm != null) {
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bm);
                // Path and Uri are stored only after a successful decode. The upload later
                // re-reads the original Uri, not this scaled preview bitmap.
                logoPath = filePath;
                logoUri = result;

                if (logoLoadText != null)
                    logoLoadText.setVisibility(View.GONE);
                if (logoPreviewLayout != null) {
                    if (logoPreviewImage != null)
                        logoPreviewImage.setImageDrawable(drawable);
                    logoPreviewLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception ex) {}
    }

    @Override
    public void onBackPressed () {
        // On the form, outside inner-org mode, back returns to the type choice instead of closing.
        // In inner-org mode the form is the first panel, so back leaves the screen.
        if (mainScrollView.getVisibility() == View.VISIBLE && !FeatureFlags.isInnerOrgMode()) {
            switchStep(0, -1);
            return;
        }

        super.onBackPressed();
    }


    /**
     * Starts the camera with an output file, so the photo is written to that file's Uri and
     * returned with REQUEST_CAMERA. Each failure shows its own toast.
     */
    private void openCamera () {
        AppLog.debug(LOG_TAG, "before openCamera");
        // REQUEST_CAMERA is passed to the file helper as well as used as the request code.
        File file = CameraUtils.createImageFile(REQUEST_CAMERA);
        if (file == null) {
            AppLog.notice(LOG_TAG, "! openCamera failed - no file!");
            Toast.makeText(this, "Не удалось создать файл для изображения", Toast.LENGTH_LONG).show();
            return;

        }

        Uri uri = CameraUtils.getFileUri(file);
        if (uri != null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // On Android R and later the resolveActivity check is skipped, because
            // package-visibility rules can make it return null even when a camera app exists.
            boolean nextGen = SystemUtils.isSdkAtLeast(Build.VERSION_CODES.R);
            boolean canOpenCamera = true;
            if (!nextGen)
                canOpenCamera = intent.resolveActivity(getPackageManager()) != null;

            // Launch exceptions are swallowed with no toast, so a failed launch shows nothing to
            // the user.
            try {
                if (canOpenCamera) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    launchForResult(this, intent, REQUEST_CAMERA, "cbca:openCamera");
                } else {
                    AppLog.notice(LOG_TAG, "! openCamera failed !");
                    Toast.makeText(this, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception ex) {}
        } else {
            AppLog.notice(LOG_TAG, "! openCamera failed - no uri for file!");
            Toast.makeText(this, "Не удалось создать получить ссылку для изображения", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offers a chooser whose main entry is a GET_CONTENT image request, with a PICK from the
     * external image store as an extra choice. Both come back with REQUEST_GALLERY.
     */
    private void openGallery () {
        AppLog.debug(LOG_TAG, "before openGallery");

        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("image/*");
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        Intent chooserIntent = Intent.createChooser(getContentIntent, "Выбрать изображение");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { pickIntent });

        launchForResult(this, chooserIntent, REQUEST_GALLERY, "cbca:openGallery");
    }

    /**
     * Ignores a null map, key or value, so callers can pass possibly-null field text without
     * checking it first.
     */
    public void putIfNotNull(HashMap<String,String> map, String key, String value) {
        if (map == null)
            return;

        if (key == null || value == null)
            return;
        map.put(key, value);
    }


    // основные методы активити

    @Override
    protected void onCreate(Bundle state) {
        // Order matters here: the text sizes are set before any styling call, and all views are
        // looked up before styleTextView, updateTextWidths and switchStep use them.
        super.onCreate(state);

        setContentView(R.layout.activity_create_talvovan_community);

        baseTextSize = DisplaySettings.getBaseTextSize();
        // Button and form text use the same size as the base text.
        buttonTextSize = 1.0f * baseTextSize;

        // All three panels start hidden; the switchStep call at the end shows the right one.
        chooseTypeScrollView = (ScrollView) findViewById(R.id.talvovanCreateCommunityChooseTypeScrollView);
        mainScrollView = (ScrollView) findViewById(R.id.talvovanCreateCommunityScrollView);
        mainScrollView.setScrollbarFadingEnabled(false);
        doneScrollView = (ScrollView) findViewById(R.id.bizonbizonCreateCommunityDoneScrollView);
        doneScrollView.setScrollbarFadingEnabled(false);

        doneUrlText = (TextView) findViewById(R.id.bizonbizonCreateCommunityDoneUrlText);
            ViewUtils.prepare(doneUrlText);
        doneChangeNameCaption = (TextView) findViewById(R.id.bizonbizonCreateCommunityDoneChangeNameCaption);
            ViewUtils.prepare(doneChangeNameCaption);
        doneInviteCaption = (TextView) findViewById(R.id.bizonbizonCreateCommunityDoneInviteCaption);
            ViewUtils.prepare(doneInviteCaption);
        doneChangeNameButton = (Button) findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange);
            ViewUtils.prepare(doneChangeNameButton);
        doneInviteButton = (Button) findViewById(R.id.bizonbizonCreateCommunityDoneBtnInvite);
            ViewUtils.prepare(doneInviteButton);
        doneEndButton = (Button) findViewById(R.id.bizonbizonCreateCommunityDoneBtnEnd);
            ViewUtils.prepare(doneEndButton);

        doneChangeNameButton.setOnClickListener(this);
        doneInviteButton.setOnClickListener(this);
        doneEndButton.setOnClickListener(this);

        chooseTypeScrollView.setVisibility(View.GONE);
        mainScrollView.setVisibility(View.GONE);
        doneScrollView.setVisibility(View.GONE);

        orgTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityInOrgType);
        communityTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityInCommunityType);
        newTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityNewType);

        // The type blocks are tinted here, before their captions are styled and wired.
        styleTypeLayout(orgTypeLayout);
        styleTypeLayout(communityTypeLayout);
        styleTypeLayout(newTypeLayout);

        orgTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityInOrgTypeText);
            ViewUtils.prepare(orgTypeText);
        communityTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityInCommunityTypeText);
            ViewUtils.prepare(communityTypeText);
        newTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityNewTypeText);
            ViewUtils.prepare(newTypeText);

        // Caption clicks reach onClick, which maps the caption's id to a type through
        // communityTypeFromViewId.
        orgTypeText.setOnClickListener(this);
        communityTypeText.setOnClickListener(this);
        newTypeText.setOnClickListener(this);

        parentLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityParentLayout);
        // The parent and inner-org rows start hidden; switchStep decides later which one appears.
        parentLayout.setVisibility(View.GONE);
        innerOrgLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityInnerOrgLayout);
        innerOrgLayout.setVisibility(View.GONE);
        phoneLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityPhoneLayout);
        emailLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityEmailLayout);
        siteLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunitSitelLayout);

        parentSpinner = (Spinner) findViewById(R.id.talvovanCreateCommunityParentSpinner);

        parentTextView = (TextView) findViewById(R.id.talvovanCreateCommunityParentTextView);
            ViewUtils.prepare(parentTextView);
        innerOrgTitleTextView = (TextView) findViewById(R.id.talvovanCreateCommunityInnerOrgTitleTextView);
            ViewUtils.prepare(innerOrgTitleTextView);
        nameTextView = (TextView) findViewById(R.id.talvovanCreateCommunityNameTextView);
            ViewUtils.prepare(nameTextView);
        descriptionTextView = (TextView) findViewById(R.id.talvovanCreateCommunityDescriptionTextView);
            ViewUtils.prepare(descriptionTextView);
        phoneTextView = (TextView) findViewById(R.id.talvovanCreateCommunityPhoneTextView);
            ViewUtils.prepare(phoneTextView);
        emailTextView = (TextView) findViewById(R.id.talvovanCreateCommunityEmailTextView);
            ViewUtils.prepare(emailTextView);
        siteTextView = (TextView) findViewById(R.id.talvovanCreateCommunitSiteTextView);
            ViewUtils.prepare(siteTextView);
        logoTextView = (TextView) findViewById(R.id.talvovanCreateCommunityLogoTextView);

        participantsTextView = (TextView) findViewById(R.id.talvovanCreateCommunityParticipantsTextView);
        participantsEmptyTextView = (TextView) findViewById(R.id.talvovanCreateCommunityParticipantsEmptyTextView);

        innerOrgTitleTextView.setText(StringUtils.getText(this, R.string.create_community_inner_org_description));

        // This list sets which labels share the width computed by updateTextWidths. A label added
        // to the layout but not to this list keeps its own width.
        formTextViews.add(parentTextView);
        formTextViews.add(nameTextView);
        formTextViews.add(descriptionTextView);
        formTextViews.add(phoneTextView);
        formTextViews.add(emailTextView);
        formTextViews.add(siteTextView);
        formTextViews.add(logoTextView);
        formTextViews.add(participantsTextView);
        formTextViews.add(participantsEmptyTextView);
        for (int i = 0; i < formTextViews.size(); i++)
            styleTextView(formTextViews.get(i), buttonTextSize);

        styleTextView(innerOrgTitleTextView, buttonTextSize);
        styleTextViewWithColor(orgTypeText, baseTextSize, "#FFFFFF");
        styleTextViewWithColor(communityTypeText, baseTextSize, "#FFFFFF");
        styleTextViewWithColor(newTypeText, baseTextSize, "#FFFFFF");

        // The parent and name labels are recolored after the loop, because styleTextView forces
        // black.
        parentTextView.setTextColor(Color.parseColor("#20A648"));
        nameTextView.setTextColor(Color.parseColor("#20A648"));

        nameEditText = (EditText) findViewById(R.id.talvovanCreateCommunityNameEditText);
        descriptionEditText = (EditText) findViewById(R.id.talvovanCreateCommunityDescriptionEditText);
        phoneEditText = (EditText) findViewById(R.id.talvovanCreateCommunityPhoneEditText);
        emailEditText = (EditText) findViewById(R.id.talvovanCreateCommunityEmailEditText);
        siteEditText = (EditText) findViewById(R.id.talvovanCreateCommunitSiteEditText);

        ViewUtils.applyTextStyle(nameEditText, this, buttonTextSize);
        ViewUtils.applyTextStyle(descriptionEditText, this, buttonTextSize);
        ViewUtils.applyTextStyle(phoneEditText, this, buttonTextSize);
        ViewUtils.applyTextStyle(emailEditText, this, buttonTextSize);
        ViewUtils.applyTextStyle(siteEditText, this, buttonTextSize);

        logoLoadText = (TextView) findViewById(R.id.talvovanCreateCommunityLogoLoadText);
        logoLoadText.setOnClickListener(this);
        styleTextView(logoLoadText, buttonTextSize);
        logoLoadText.setTextColor(Color.parseColor("#FFFFFF"));

        okText = (TextView) findViewById(R.id.talvovanCreateCommunityOkText);
        cancelText = (TextView) findViewById(R.id.talvovanCreateCommunityCancelText);

        styleActionButton(okText, "#00B300");
        styleActionButton(cancelText, "#BFBFBF");

        okText.setOnClickListener(this);
        cancelText.setOnClickListener(this);

        logoPreviewLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout);
        logoPreviewImage = (ImageView) findViewById(R.id.talvovanCreateCommunityLogoPreviewImg);
        logoPreviewDeleteText = (TextView) findViewById(R.id.talvovanCreateCommunityLogoPreviewDeleteText);

        logoPreviewLayout.setVisibility(View.GONE);
        logoPreviewDeleteText.setOnClickListener(this);
        styleTextView(logoPreviewDeleteText, buttonTextSize);

        closedCheckBox = (CheckBox) findViewById(R.id.talvovanCreateCommunityParticipantsClosedCheckBox);
        // Both the closed-box and free-option captions use different strings when in either org
        // mode.
        closedCheckBox.setText(StringUtils.getText(this, ((FeatureFlags.isInnerOrgMode() || FeatureFlags.isOrgMode()) ?
                R.string.create_community_inner_org_participants_caption : R.string.create_community_participants_caption)));
        freeRadioButton = (RadioButton) findViewById(R.id.talvovanCreateCommunityParticipantsRBtnFree);
        freeRadioButton.setText(StringUtils.getText(this, ((FeatureFlags.isInnerOrgMode() || FeatureFlags.isOrgMode()) ?
                R.string.create_community_inner_org_participants_free_caption : R.string.create_community_participants_free_caption)));
        confirmationRadioButton = (RadioButton) findViewById(R.id.talvovanCreateCommunityParticipantsRBtnConfirmation);
        participantsRadioGroup = (RadioGroup) findViewById(R.id.talvovanCreateCommunityParticipantsRadioGroup);
        // The box starts unchecked and the group enabled, matching the open, free-access default
        // that resetForm also sets.
        closedCheckBox.setChecked(false);
        participantsRadioGroup.setEnabled(true);
        ViewUtils.applyFont(closedCheckBox, this);
        ViewUtils.setTextSize(closedCheckBox, buttonTextSize);
        ViewUtils.applyFont(freeRadioButton, this);
        ViewUtils.setTextSize(freeRadioButton, buttonTextSize);
        ViewUtils.applyFont(confirmationRadioButton, this);
        ViewUtils.setTextSize(confirmationRadioButton, buttonTextSize);
        // Checking closed disables the access buttons and forces confirmation. Unchecking
        // re-enables them but leaves confirmation selected until resetForm or the user changes it.
        closedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setParticipantsEnabled(!isChecked);
                if (isChecked && confirmationRadioButton != null)
                    confirmationRadioButton.setChecked(true);
            }
        });

        // Widths are computed only after all labels have their final font and size, since
        // measuring depends on them.
        updateTextWidths();
        applyButtonStyles();

        // Inner-org mode skips the type choice and opens the form directly; all other modes start
        // on the choice panel.
        if (FeatureFlags.isInnerOrgMode())
            switchStep(1, 0);
            else
                switchStep(0, -1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request on Jelly Bean and later is handled here; every other result
        // goes to the base class.
        if (requestCode != REQUEST_READ_STORAGE || !SystemUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // The permission is checked again rather than read from grantResults, so the gallery opens
        // whenever the permission is now held.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            openGallery();
            else
                Toast.makeText(this, "Не удалось получить права для чтения файлов", Toast.LENGTH_LONG).show();
    }

    @Override
    public String describeState() {
        // Gives a one-line state summary with the current id and name; a null name prints as
        // "(null)".
        return String.format("CreateTalvovanCommunityActivity>currentCommunityId=%d;currentCommunityName=%s",
            communityId, StringUtils.orDefault(communityName, "(null)"));

    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // When the activity handles a configuration change itself, such as a rotation, the display
        // width changes, so the label widths are computed again.
        updateTextWidths();
    }

    @Override
    public void onClick (View button) {
        if (button == null)
            return;

        // Dispatches on the clicked view's id. The cancel and finish buttons close the activity;
        // the other buttons change panels, pick a logo, submit, or open a follow-up screen.
        switch (button.getId()) {
            case R.id.talvovanCreateCommnunityInOrgTypeText:
            case R.id.talvovanCreateCommnunityInCommunityTypeText:
            case R.id.talvovanCreateCommnunityNewTypeText:
                // The three captions share one path: the caption id becomes a type, and the form
                // is opened with it.
                switchStep(1, communityTypeFromViewId(button.getId()));
                break;
            // Deleting the logo restores the "load" link and clears both logo fields, so no photo
            // part is sent.
            case R.id.talvovanCreateCommunityLogoPreviewDeleteText:
                if (logoPreviewLayout != null) {
                    logoPreviewLayout.setVisibility(View.GONE);
                    if (logoPreviewImage != null)
                        logoPreviewImage.setImageDrawable(null);
                }

                if (logoLoadText != null)
                    logoLoadText.setVisibility(View.VISIBLE);

                logoPath = null;
                logoUri = null;

                break;
            case R.id.talvovanCreateCommunityLogoLoadText: {
                // Opens a popup anchored above the load link that offers camera or gallery.
                @SuppressLint("RestrictedApi") PopupMenu popup = new PopupMenu(this, button, Gravity.TOP);
                // Through reflection, setForceShowIcon(true) is called on the popup's private
                // mPopup helper so the menu items show their icons. Any failure is logged and the
                // menu still opens without icons.
                try {
                    // Reflection apis to enforce show icon
                    Field[] fields = popup.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                            @SuppressLint("DiscouragedPrivateApi") Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception ex) {
                    AppLog.exception(ex);
                }

                popup.getMenuInflater().inflate(R.menu.attach_file_messages_menu, popup.getMenu());
                ViewUtils.styleMenu(popup.getMenu(), this);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick( final MenuItem item) {
                        final String POPUP_TAG = "OUMF";

                        if (item != null) {
                            int itemId = item.getItemId();
                            // Camera opens directly. Gallery needs Jelly Bean or later and the
                            // read-storage permission; without the permission it is requested, and
                            // onRequestPermissionsResult opens the gallery once it is granted.
                            if (itemId == R.id.action_camera_attach) {
                                openCamera();
                            } else if (itemId == R.id.action_gallery_attach && SystemUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                                int readExternalPermission = ContextCompat.checkSelfPermission(CreateTalvovanCommunityActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
                                if (readExternalPermission != PackageManager.PERMISSION_GRANTED) {
                                    AppLog.debug(POPUP_TAG, "need get permissions");
                                    ActivityCompat.requestPermissions(
                                            CreateTalvovanCommunityActivity.this,
                                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                            REQUEST_READ_STORAGE);
                                } else
                                    openGallery();
                            }
                        }

                        // Returns true for every item, including ones that did nothing, such as
                        // gallery below Jelly Bean.
                        return true;
                    }
                });

                popup.show();
            } break;
            case R.id.talvovanCreateCommunityOkText: {
                // The create URL is key 0 from getTypeKey. With no URL the request is not sent and
                // a toast explains why.
                String apiUrl = getTypeKey(0);
                if (apiUrl == null || apiUrl.length() == 0) {
                    Toast.makeText(this, "Нет ссылки для создания сообщества", Toast.LENGTH_LONG).show();
                    return;
                }

                // The raw config URL passes through SystemUtils.buildApiUrl before use.
                apiUrl = SystemUtils.buildApiUrl(apiUrl);

                // The fields and the current logoUri and logoPath are captured at submit time.
                // Changes to the form while the task runs do not reach the request.
                HashMap<String,String> params = buildRequestParams();
                new CreateTalvovanCommunityActivity.CommunityCreateTask(this, apiUrl, logoUri, logoPath, params, "Создание сообщества", "create community").execute();
            } break;
            case R.id.talvovanCreateCommunityCancelText: finish(); break;
            // Opens the rename screen with the current name and id. Its result returns under
            // REQUEST_CHANGE_NAME and refreshes the done panel.
            case R.id.bizonbizonCreateCommunityDoneBtnNameChange: {
                Intent changeNameIntent = new Intent(this, ChangeTalvovanCommunityNameActivity.class);
                BundleUtils.putString(changeNameIntent, "community_initial_name", communityName);
                BundleUtils.putInt(changeNameIntent, "community_id", communityId);
                launchForResult(this, changeNameIntent, REQUEST_CHANGE_NAME, "cbca:bizonbizonCreateCommunityDoneBtnNameChange");
            } break;
            // Opens the invite screen for the new id; no result is expected back.
            case R.id.bizonbizonCreateCommunityDoneBtnInvite: {
                Intent inviteIntent = new Intent(this, InviteUsersToTalvovanCommunityActivity.class);
                BundleUtils.putInt(inviteIntent, "community_id_param", communityId);
                launch(this, inviteIntent, "cbca:btn_invite");
            } break;
            // The community screen opens only for an id above 0. The activity finishes afterwards
            // either way, since finish() follows inside this case.
            case R.id.bizonbizonCreateCommunityDoneBtnEnd: {
                if (communityId > 0) {
                    Intent forumIntent = buildCommunityIntent(this, communityId, 4, false, "");
                    if (forumIntent != null)
                        launch(this, forumIntent, "cbca:created>" + communityId);
                }
            }

            finish();
            break;
        }
    }

    /**
     * Set only after a picked image decodes. Cleared by resetForm and by the delete link. Both
     * must be non-null for the upload to add a photo.
     */
    private String logoPath = null;
    private Uri logoUri = null;

    /**
     * Sends the new community as a multipart POST off the UI thread. It writes every non-null
     * field, adds a compressed logo if one is set and readable, then reads and checks the JSON
     * reply. Results go back to the UI thread through errorMessage, createdId and createdMinitel;
     * an empty errorMessage means success.
     */
    public static class CommunityCreateTask extends AsyncTaskBase {
        /**
         * Used off the UI thread only to get a ContentResolver. It is checked with isTargetAlive
         * before onPostExecute touches it.
         */
        private CreateTalvovanCommunityActivity activity;
        private String url;
        private Uri logoUri;
        private String logoPath;
        private HashMap<String,String> params;

        private String progressTitle;
        private String requestName;

        /**
         * Empty means success. Any failure branch in doInBackground sets a message, which
         * onPostExecute shows as a toast.
         */
        private String errorMessage = "";

        /**
         * Filled in from the reply; it stays -1 until a reply parses.
         */
        private int createdId = -1;
        private String createdMinitel = null;

        public CommunityCreateTask (CreateTalvovanCommunityActivity communityActivity, String serverUrl, Uri logoUri, String logoPath, HashMap<String,String> params, String progressTitle, String requestName) {
            this.activity = communityActivity;
            this.url = serverUrl;
            this.logoUri = logoUri;
            this.logoPath = logoPath;
            this.params = params;

            this.progressTitle = progressTitle;
            this.requestName = requestName;
        }

        /**
         * Lets AsyncTaskBase and onPostExecute skip work once the activity is no longer alive.
         */
        @Override
        public boolean isTargetAlive() {
            return BaseActivity.isAlive(activity);
        }

        /**
         * Clears the results on the UI thread before the background work starts.
         */
        @Override
        protected void onPreExecute () {
            errorMessage = "";
            createdId = -1;
            createdMinitel = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Progress tracking starts only with a non-empty title; TaskTracker.end in finally
            // runs either way.
            if (progressTitle != null && progressTitle.length() > 0)
                TaskTracker.begin(progressTitle);

            try {
                URL url = new URL(this.url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                HttpConfigurer.configure(connection);

                // Output is enabled and the method set before the output stream is opened, since
                // both must be fixed before the request body is written.
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");

                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);

                // The boundary joins fixed text with the current time in milliseconds, so it
                // changes from one request to the next.
                final String format = "----bimv%scbca%d";
                String boundary = String.format(format, "1.11.77.2", System.currentTimeMillis());

                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                // With no fields at all nothing is written, and the task ends with an error
                // message.
                if (this.params == null || this.params.size() <= 0) {
                    errorMessage = "Не задано ни одно из информационных полей";
                    return null;
                }

                MultipartWriter.begin(dos, boundary);
                // nextPart is false only for the first field written, and true for every later
                // field and for the logo, which tells MultipartWriter whether a part comes before
                // it.
                boolean nextPart = false;
                int partCounter = 0;
                for (Map.Entry<String,String> entry : this.params.entrySet()) {
                    String key = entry.getKey();
                    String val = entry.getValue();
                    // Entries with a null key or value are skipped and not counted. Each value
                    // written passes through StringUtils.encodeValue.
                    if (key != null && val != null) {
                        String value = StringUtils.encodeValue(val);
                        MultipartWriter.addField(dos, boundary, key, value, nextPart);
                        partCounter++;
                        nextPart = true;
                    }
                }

                // If every entry was skipped, the request is abandoned before any logo or closing
                // boundary is written.
                if (partCounter == 0) {
                    errorMessage = "Пустые значения в информационных полях - отмена отправки";
                    return null;
                }

                boolean addedLogo = false;

                // Both the Uri and the path are needed: the Uri supplies the bytes and the path
                // sets the format and file name.
                if (logoUri != null && logoPath != null) {
                    try {
                        ContentResolver resolver = activity.getContentResolver();
                        if (resolver != null) {
                            InputStream inputStream = resolver.openInputStream(logoUri);

                            String serverName = "avatar";
                            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                            // A path containing "png" in any case sends PNG as "avatar.png";
                            // anything else is sent as JPEG named "avatar.jpg".
                            if (logoPath.toLowerCase().contains("png")) {
                                compressFormat = Bitmap.CompressFormat.PNG;
                                serverName += ".png";
                            } else {
                                serverName += ".jpg";
                            }

                            // The stream is re-encoded through ScreenUtils.compress. A null result
                            // skips the photo part, and addedLogo stays false.
                            inputStream = ScreenUtils.compress(inputStream, 1600, compressFormat);
                            if (inputStream != null) {
                                String nameFormat = "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"";
                                // The photo part uses the form name "photo" and the chosen file
                                // name in its Content-Disposition header.
                                MultipartWriter.addFile(dos, boundary, String.format(nameFormat, "photo", serverName), logoPath, inputStream, nextPart);

                                addedLogo = true;
                            }
                        }
                    }
                    catch (Exception ex) {
                        AppLog.exception(ex);
                        AppLog.warn(LOG_TAG, "!!! error when adding logo to post request -> " + ex.getMessage());
                    }
                }

                // The closing boundary must be written before getResponseCode, which sends the
                // request and waits for the reply.
                MultipartWriter.end(dos, boundary);
                int responseCode = connection.getResponseCode();

                // Only HTTP 200 is read. Any other code sets the connection error message, logs
                // the code and closes the connection.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String content = StringUtils.readStream(connection.getInputStream());
                    // An empty 200 body counts as failure, so the caller does not parse nothing.
                    if (content == null || content.length() == 0) {
                        errorMessage = "Не удалось получить ответ";
                        AppLog.warn(LOG_TAG, String.format("error %s, empty response, url=%s", requestName, this.url));
                        AppLog.closeConnection(connection);

                        return null;
                    }

                    // A non-empty "error" from the reply wins over any id. The message shown is
                    // the localized one, while the raw text goes to the log.
                    HashMap<String,String> jsonParams = CreateTalvovanCommunityActivity.parseResponse(content);
                    String serverError = jsonParams.get("error");
                    if (serverError != null && serverError.length() > 0) {
                        errorMessage = CreateTalvovanCommunityActivity.localizeError(serverError);
                        AppLog.warn(LOG_TAG, String.format("error %s, url=%s, error in response=%s, response=%s", requestName, this.url, serverError, content));

                        return null;
                    }

                    // A missing or non-numeric id parses to -1, which the format check below turns
                    // into an error.
                    String idString = jsonParams.get("id");
                    createdMinitel = jsonParams.get("minitel");
                    createdId = StringUtils.parseInt(idString, -1);

                    // The photo id is checked only when a photo part was sent. A missing or
                    // non-positive one is just logged, since the community itself was created.
                    if (addedLogo) {
                        String photoIdString = jsonParams.get("photo_id");
                        int photoId = StringUtils.parseInt(photoIdString, -1);
                        if (photoId <= 0)
                            AppLog.warn(LOG_TAG, String.format("error %s, photo for id=%d < 0, not loaded, url=%s", requestName, createdId, this.url));
                    }

                    // Success also needs an id of 0 or more and a non-empty name; otherwise the
                    // reply counts as an unknown format.
                    if (createdId < 0 || createdMinitel.length() <= 0) {
                        errorMessage = "Неизвестный формат ответа";
                        AppLog.warn(LOG_TAG, String.format("error %s, url=%s, wrong response format=%s", requestName, this.url, content));
                    }

                } else {
                    errorMessage = "Ошибка соединения с сервером";
                    AppLog.warn(LOG_TAG, String.format("error code=%d url=%s", responseCode, this.url));
                    AppLog.closeConnection(connection);
                }
            }
            catch (IOException ex) {
                AppLog.exception(ex);
                AppLog.error(LOG_TAG, String.format("exception sending %s url=%s", requestName, this.url), ex);
                // Network failures become a generic send error. AppSettings.withDetails may add
                // the extra explanation.
                errorMessage = "Ошибка отправки" + AppSettings.withDetails(" - не удалось сделать запрос на сервер");
            }
            finally {
                // Runs on every exit, including the early returns above, so the progress tracker
                // always ends.
                TaskTracker.end();
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void param) {
            // Nothing is done if the activity has gone, so neither the fields nor a toast reach a
            // dead screen.
            if (!isTargetAlive())
                return;

            // On success the id and name go into the activity before switchStep(2), whose guard
            // reads them to decide whether to show the done panel.
            if (errorMessage.length() == 0) {
                activity.communityName = createdMinitel;
                activity.communityId = createdId;

                activity.switchStep(2, -1);
            } else
                Toast.makeText(this.activity, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Spinner adapter over Element items. It shows each element's title in the shared font and the
     * given text size on a white background; the drop-down rows wrap onto several lines.
     */
    public static class CommunitySpinnerAdapter extends ArrayAdapter {
        private float textSize;
        /**
         * Kept so rows can be inflated through BaseActivity.getInflater.
         */
        private Context context;

        public CommunitySpinnerAdapter (Context context, int layoutResId, ArrayList<Element> items, float size) {
            super(context, layoutResId, items);

            textSize = size;
            this.context = context;
        }

        /**
         * Drop-down rows turn off ellipsizing and single-line mode so long titles wrap, and add
         * 5dp of vertical padding. For a null item the given convertView is returned unchanged.
         */
        @Override
        public View getDropDownView (int position, View convertView, ViewGroup parent) {
            Element item = (Element) getItem(position);
            if (item == null)
                return convertView;
            // Rows are inflated from the platform simple_spinner_item layout only when no view can
            // be reused; the cast to TextView depends on that layout's root.
            if (convertView == null)
                convertView = BaseActivity.getInflater(context).inflate(android.R.layout.simple_spinner_item, parent, false);

            TextView view = (TextView) convertView;
            convertView.setBackgroundColor(Color.WHITE);
            view.setEllipsize(null);
            view.setSingleLine(false);
            view.setText(item.getTitle());
            int padding = ViewUtils.dpToPx(5f, getContext());
            ViewUtils.applyFont(view, getContext());
            view.setPadding(0, padding, view.getPaddingRight(), padding);
            ViewUtils.setTextSize(view, textSize);

            return  convertView;
        }

        /**
         * The closed-spinner view shows the title with ellipsizing turned off but keeps the
         * layout's line settings, so a long title may be cut.
         */
        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            Element item = (Element) getItem(position);
            if (item == null)
                return convertView;
            if (convertView == null)
                convertView = BaseActivity.getInflater(context).inflate(android.R.layout.simple_spinner_item, parent, false);

            TextView view = (TextView) convertView;
            view.setText(item.getTitle());
            convertView.setBackgroundColor(Color.WHITE);
            view.setEllipsize(null);

            ViewUtils.applyFont(view, getContext());
            ViewUtils.setTextSize(view, textSize);
            return  convertView;
        }

        /**
         * Every entry can be selected, including one whose item is null.
         */
        @Override
        public boolean isEnabled (int position) { return true; }
    }

}
