/*
 * Collects a material's form fields, a main photo and attachments, and uploads them from a worker
 * thread as a multipart POST. File picks go through pick, then through handlePermissionsResult
 * when the storage permission has to be asked first, and end in handleActivityResult. post checks
 * the title, snapshots the fields and files, sends them on a thread, and gets the answer back as
 * MSG_POSTED on the activity's handler. The host must forward permission answers, activity results
 * and handler messages here. The sending flag, shared by post, refresh and
 * handleRepresentationMessage, blocks a second upload while one runs.
 */
package app.element.ui;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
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

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.animation.AppLog;
import app.animation.HttpConfigurer;
import app.animation.JsonUtils;
import app.animation.ServerConfig;
import app.animation.ViewUtils;
import helpers.ImagePicker;
import model.Element;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;
import text.StringUtils;
import util.MultipartWriter;

/**
 * Form of a material (news, press release or article) for one element: title, options, author, main photo,
 * text, tags, source, comments, scheduled time and attachments. "Добавить" posts it (multipart, values
 * URL-encoded) to POST /api/materials?type=&amp;id= of the element; the server's answer is shown and, when the
 * material is stored, the screen closes with RESULT_OK.
 */
public class AddTalvovanMaterialRepresentation {

    /** Asks the screen for the storage permission; the answer comes to handlePermissionsResult. */
    public interface PermissionCallback {
        void requestReadStoragePermission(int requestCode);
    }

    /**
     * handleActivityResult accepts only the first two codes, and handlePermissionsResult only the
     * third.
     */
    private static final int REQUEST_PHOTO = 71, REQUEST_ATTACHMENT = 72, REQUEST_READ_STORAGE = 73;
    /** Message of the screen's handler: the post's answer (obj - error text, "" when stored). */
    private static final int MSG_POSTED = 7301;
    /**
     * The order matches typeButtons: index 0 news, 1 press release, 2 article; kind() picks by
     * that index.
     */
    private static final String[] KINDS = {"news", "press_release", "article"};

    private final BaseActivity activity;
    private final Element element;
    private final PermissionCallback permissionCallback;

    private RadioGroup typeGroup;
    private RadioButton[] typeButtons;
    private EditText titleEdit, messageEdit, sourceLinkEdit, sourceNameEdit;
    private CheckBox topCheckBox, hiddenCheckBox, clearTagsCheckBox, closeCommentsCheckBox;
    private Spinner authorSpinner;
    private LinearLayout addPhotoLayout, photoPreviewLayout, attachmentsNamesLayout, addBtnLayout;
    private ImageView photoPreview;
    private TextView dateText, timeText, addBtnText, userNameText, userStatusText;
    private LinearLayout actionBarClickable;

    /**
     * null means no main photo.
     */
    private Uri photoUri = null;
    /**
     * Maps each picked content URI to the path ImagePicker gave, used for the file name. Pick
     * order sets the attachment0, attachment1... part names. Picking the same URI again replaces
     * its entry.
     */
    private final LinkedHashMap<Uri, String> attachments = new LinkedHashMap<>();
    /** Scheduled publication, null - at once. */
    private Calendar postTime = null;
    /**
     * The request code waiting for the storage permission, 0 when none.
     */
    private int pendingPicker = 0;
    /**
     * Set by post and cleared only in handleRepresentationMessage.
     */
    private boolean sending = false;

    public AddTalvovanMaterialRepresentation(BaseActivity activity, Element element, PermissionCallback permissionCallback) {
        this.activity = activity;
        this.element = element;
        this.permissionCallback = permissionCallback;
    }

    public void bindViews(ScrollView startLayout, LinearLayout totalLayout,
                          LinearLayout typeLayout, LinearLayout typeCaptionLayout, TextView typeCaptionTextView, RadioGroup typeRadioGroup,
                          RadioButton typeNewsRadioBtn, RadioButton typePressReleaseRadioBtn, RadioButton typeArticleRadioBtn,
                          LinearLayout titleLayout, LinearLayout titleCaptionLayout, TextView titleCaptionTextView,
                          LinearLayout titleEditTextLayout, EditText titleEditText,
                          LinearLayout customOptionsTotalLayout, LinearLayout customOptionsCaptionLayout, LinearLayout customOptionsLayout,
                          LinearLayout customOptionTopCheckBoxLayout, CheckBox customOptionTopCheckBox, TextView customOptionTopHintText,
                          LinearLayout customOptionVisibilityCheckBoxLayout, CheckBox customOptionVisibilityCheckBox,
                          LinearLayout authorLayout, LinearLayout authorCaptionLayout, TextView authorCaptionTextView,
                          LinearLayout authorSpinnerOuterLayout, LinearLayout authorSpinnerInnerLayout, Spinner authorSpinner, ImageView authorSpinnerImg,
                          LinearLayout mainPhotoLayout, LinearLayout mainPhotoCaptionLayout, TextView mainPhotoCaptionTextView,
                          LinearLayout mainPhotoBtnLayout, LinearLayout addMainPhotoBtnLayout, TextView addMainPhotoBtnLayoutText,
                          LinearLayout mainPhotoPreviewLayout, LinearLayout mainPhotoPreviewCaptionLayout, LinearLayout mainPhotoPreviewImageLayout,
                          ImageView mainPhotoPreviewImageView, ImageView mainPhotoPreviewDeleteImage,
                          LinearLayout messageLayout, LinearLayout messageCaptionLayout, TextView messageCaptionTextView,
                          LinearLayout messageEditTextLayout, EditText messageEditText,
                          LinearLayout clearTagsLayout, LinearLayout clearTagsCaptionLayout, LinearLayout clearTagsCheckBoxLayout, CheckBox clearTagsCheckBox,
                          LinearLayout sourceLinkLayout, LinearLayout sourceLinkCaptionLayout, TextView sourceLinkCaptionTextView,
                          LinearLayout sourceLinkEditTextLayout, EditText sourceLinkEditText,
                          LinearLayout sourceNameLayout, LinearLayout sourceNameCaptionLayout, TextView sourceNameCaptionTextView,
                          LinearLayout sourceNameEditTextLayout, EditText sourceNameEditText,
                          LinearLayout closeCommentsLayout, LinearLayout closeCommentsCaptionLayout, LinearLayout closeCommentsCheckBoxLayout,
                          CheckBox closeCommentsCheckBox,
                          LinearLayout postTimeLayout, LinearLayout postTimeCaptionLayout, TextView postTimeCaptionTextView,
                          LinearLayout postTimeValuesLayout, LinearLayout postTimeDateTimeValuesLayout, TextView postTimeValuesDateTextView,
                          TextView postTimeValuesTimeTextView, ImageView postTimeValuesRemoveImageView,
                          LinearLayout postTimeHintLayout, LinearLayout postTimeHintCaptionLayout, LinearLayout postTimeHintValueLayout,
                          TextView postTimeValuesTimeHintText,
                          LinearLayout attachmentsLayout, LinearLayout attachmentsCaptionLayout, TextView attachmentsCaptionTextView,
                          LinearLayout attachmentsBtnLayout, LinearLayout addAttachmentsBtnLayout, TextView addAttachmentsBtnLayoutText,
                          LinearLayout attachmentsNamesLayout,
                          LinearLayout createBtnLayout, LinearLayout addBtnLayout, TextView addBtnLayoutText) {
        typeGroup = typeRadioGroup;
        typeButtons = new RadioButton[]{typeNewsRadioBtn, typePressReleaseRadioBtn, typeArticleRadioBtn};
        // News is preselected, so kind() finds a checked button from the start.
        typeNewsRadioBtn.setChecked(true);
        titleEdit = titleEditText;
        messageEdit = messageEditText;
        sourceLinkEdit = sourceLinkEditText;
        sourceNameEdit = sourceNameEditText;
        topCheckBox = customOptionTopCheckBox;
        hiddenCheckBox = customOptionVisibilityCheckBox;
        this.clearTagsCheckBox = clearTagsCheckBox;
        this.closeCommentsCheckBox = closeCommentsCheckBox;
        customOptionTopHintText.setText("Материал будет показан первым в списке материалов");

        this.authorSpinner = authorSpinner;
        ArrayList<String> authors = new ArrayList<>();
        // Position 0 is the user and 1 the element; buildParams sends "element" for position 1 and
        // "user" otherwise. The display texts fall back when the name or title is missing.
        authors.add(AppSettings.getUserName().length() > 0 ? AppSettings.getUserName() : "От своего имени");
        authors.add(element != null && element.getTitle() != null ? element.getTitle() : "От имени канала");
        authorSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, authors));

        addPhotoLayout = addMainPhotoBtnLayout;
        photoPreviewLayout = mainPhotoPreviewLayout;
        photoPreview = mainPhotoPreviewImageView;
        addMainPhotoBtnLayout.setOnClickListener(v -> pick(REQUEST_PHOTO));
        mainPhotoPreviewDeleteImage.setOnClickListener(v -> showPhoto(null));
        // Starts with no photo: the preview is hidden and the add button shown.
        showPhoto(null);

        dateText = postTimeValuesDateTextView;
        timeText = postTimeValuesTimeTextView;
        dateText.setOnClickListener(v -> pickDate());
        timeText.setOnClickListener(v -> pickTime());
        postTimeValuesRemoveImageView.setOnClickListener(v -> setPostTime(null));
        postTimeValuesTimeHintText.setText("Без даты материал публикуется сразу; время - по часам устройства");
        // dateText and timeText are assigned just above, which setPostTime needs; null shows the
        // placeholders and means publish at once.
        setPostTime(null);

        this.attachmentsNamesLayout = attachmentsNamesLayout;
        addAttachmentsBtnLayout.setOnClickListener(v -> pick(REQUEST_ATTACHMENT));

        this.addBtnLayout = addBtnLayout;
        addBtnText = addBtnLayoutText;
        // post itself ignores repeated taps while a send is running, whichever of the two views
        // takes them.
        addBtnLayout.setOnClickListener(v -> post());
        addBtnLayoutText.setOnClickListener(v -> post());
        addBtnLayoutText.setTextColor(Color.WHITE);
        addBtnLayout.setBackgroundResource(R.drawable.create_talvovan_community_btn_rounded);
        // Sets the button text and its enabled state from sending.
        refresh();
    }

    public void bindActionBarViews(View unused, ImageView userImage, ImageView onlineStatusImage, ImageView alarmImage,
                                   ImageView typingImage, LinearLayout clickableLayout, LinearLayout leftLayout,
                                   LinearLayout rightLayout, TextView nameText, TextView statusText) {
        // setUserInteractive and refresh check these for null, so they do nothing before this
        // runs.
        actionBarClickable = clickableLayout;
        userNameText = nameText;
        userStatusText = statusText;
    }

    /** The bar's user block takes taps or not. */
    public void setUserInteractive(boolean interactive) {
        if (actionBarClickable != null) actionBarClickable.setClickable(interactive);
    }

    /** Shows the state: the element in the bar, the add button while a post is not on its way. */
    public void refresh() {
        if (userStatusText != null && element != null) userStatusText.setText("Материал в " + StringUtils.orDefault(element.getTitle(), ""));
        // The name is written only while the view is empty, so any text already there stays.
        if (userNameText != null && userNameText.getText().length() == 0) userNameText.setText("Новый материал");
        if (addBtnText != null) addBtnText.setText(sending ? "Отправка..." : "Добавить");
        // The text view has its own listener, so disabling the layout alone does not stop taps on
        // it; post's sending check covers that.
        if (addBtnLayout != null) addBtnLayout.setEnabled(!sending);
    }

    private void pick(int requestCode) {
        // Without the permission, the wanted picker is remembered and the screen is asked;
        // handlePermissionsResult reopens it if the permission is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingPicker = requestCode;
            permissionCallback.requestReadStoragePermission(REQUEST_READ_STORAGE);
            return;
        }
        // The photo picker filters to images; attachments accept any type.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType(requestCode == REQUEST_PHOTO ? "image/*" : "*/*");
        BaseActivity.startActivityForResultSafe(activity, Intent.createChooser(intent, "Выбрать файл"), requestCode, "atmr:pick " + requestCode);
    }

    public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores other request codes and answers with nothing pending; pendingPicker is cleared
        // before reopening, so a repeated answer does nothing.
        if (requestCode != REQUEST_READ_STORAGE || pendingPicker == 0) return;
        int picker = pendingPicker;
        pendingPicker = 0;
        // Only the first result is checked, since just one permission was asked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) pick(picker);
        else Toast.makeText(activity, "Нет доступа к файлам", Toast.LENGTH_LONG).show();
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || (requestCode != REQUEST_PHOTO && requestCode != REQUEST_ATTACHMENT)) return;
        HashMap<Object, String> picked = new HashMap<>();
        // A negative return counts as failure to get the file.
        if (ImagePicker.resolveResult(activity, picked, data, false, 0) < 0) {
            Toast.makeText(activity, "Не удалось получить файл", Toast.LENGTH_LONG).show();
            return;
        }
        // Only the first picked entry is used; its key is the content URI and its value the path.
        Uri uri = (Uri) picked.keySet().iterator().next();
        if (requestCode == REQUEST_PHOTO) {
            showPhoto(uri);
        } else {
            attachments.put(uri, picked.get(uri));
            showAttachments();
        }
    }

    private void showPhoto(Uri uri) {
        photoUri = uri;
        // The old bitmap is cleared first. A failed open or decode is only logged, so the preview
        // stays empty while the URI is still kept for upload.
        photoPreview.setImageBitmap(null);
        if (uri != null) {
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                photoPreview.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (Exception e) {
                AppLog.error("ATMR", "no preview of " + uri, e);
            }
        }
        // The preview and the add button show alternately, so the form holds one photo at a time.
        photoPreviewLayout.setVisibility(uri != null ? View.VISIBLE : View.GONE);
        addPhotoLayout.setVisibility(uri != null ? View.GONE : View.VISIBLE);
    }

    /** One row per attachment; a tap on a row removes it. */
    private void showAttachments() {
        // The rows are rebuilt from the map on each change; a tap removes that entry and redraws
        // the list.
        attachmentsNamesLayout.removeAllViews();
        for (final Map.Entry<Uri, String> file : attachments.entrySet()) {
            TextView row = new TextView(activity);
            ViewUtils.adjustText(row);
            // Shows the last path segment of the stored path; for example "/x/report.pdf" shows
            // "report.pdf  ✕".
            row.setText(new File(file.getValue()).getName() + "  ✕");
            row.setOnClickListener(v -> {
                attachments.remove(file.getKey());
                showAttachments();
            });
            attachmentsNamesLayout.addView(row);
        }
    }

    private void pickDate() {
        // Starts from the scheduled time or from now. The clone leaves postTime unchanged if the
        // dialog is cancelled.
        final Calendar c = postTime != null ? (Calendar) postTime.clone() : Calendar.getInstance();
        new DatePickerDialog(activity, (view, year, month, day) -> {
            // Only the date changes; the time of day comes from the clone, which is the current
            // time when nothing was scheduled yet.
            c.set(year, month, day);
            setPostTime(c);
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime() {
        final Calendar c = postTime != null ? (Calendar) postTime.clone() : Calendar.getInstance();
        new TimePickerDialog(activity, (view, hour, minute) -> {
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            // Seconds reset to 0; milliseconds stay but are dropped when buildParams divides by
            // 1000.
            c.set(Calendar.SECOND, 0);
            setPostTime(c);
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
    }

    /** Scheduled time of the publication (null - at once). */
    public void setPostTime(Calendar time) {
        postTime = time;
        // Two-digit day.month.year, and hours:minutes in 24-hour form.
        dateText.setText(time == null ? "Дата" : String.format("%1$td.%1$tm.%1$tY", time));
        timeText.setText(time == null ? "Время" : String.format("%1$tH:%1$tM", time));
    }

    private String kind() {
        for (int i = 0; i < typeButtons.length; i++) {
            // Matches the checked button's id to its index in typeButtons; with nothing checked
            // the default is news.
            if (typeButtons[i].getId() == typeGroup.getCheckedRadioButtonId()) return KINDS[i];
        }
        return KINDS[0];
    }

    /** The material's fields as the form sends them. */
    public LinkedHashMap<String, String> buildParams() {
        LinkedHashMap<String, String> p = new LinkedHashMap<>();
        p.put("kind", kind());
        p.put("title", titleEdit.getText().toString().trim());
        p.put("text", messageEdit.getText().toString());
        p.put("pinned", topCheckBox.isChecked() ? "1" : "0");
        p.put("hidden", hiddenCheckBox.isChecked() ? "1" : "0");
        p.put("author", authorSpinner.getSelectedItemPosition() == 1 ? "element" : "user");
        p.put("no_tags", clearTagsCheckBox.isChecked() ? "1" : "0");
        p.put("source_url", sourceLinkEdit.getText().toString().trim());
        p.put("source_name", sourceNameEdit.getText().toString().trim());
        p.put("comments_closed", closeCommentsCheckBox.isChecked() ? "1" : "0");
        // Unix seconds from the device clock, or empty for at once; for example, 90500 ms gives
        // "90".
        p.put("publish_at", postTime == null ? "" : String.valueOf(postTime.getTimeInMillis() / 1000));
        return p;
    }

    private void post() {
        if (sending) return;
        final LinkedHashMap<String, String> params = buildParams();
        // Only the trimmed title is required, so an all-space title is rejected.
        if (params.get("title").length() == 0) {
            Toast.makeText(activity, "Не задан заголовок", Toast.LENGTH_LONG).show();
            return;
        }
        // The flag and refresh come before the thread starts, so the button shows the sending
        // state at once.
        sending = true;
        refresh();
        // The element's type and id are appended without URL encoding.
        final String url = ServerConfig.getBaseUrl() + "/api/materials?type=" + element.getType() + "&id=" + element.getId();
        // The photo and a copy of the attachments are taken now, so edits during the upload don't
        // change what is sent.
        final Uri photo = photoUri;
        final LinkedHashMap<Uri, String> files = new LinkedHashMap<>(attachments);
        new Thread(() -> {
            String error;
            try {
                error = send(url, params, photo, files);
            } catch (Exception e) {
                AppLog.error("ATMR", "material post failed " + url, e);
                error = "Ошибка отправки";
            }
            // Both paths send the message, so sending is always cleared, and any exception shows
            // as the fixed error text.
            activity.getHandler().obtainMessage(MSG_POSTED, error).sendToTarget();
        }, "material-post").start();
    }

    /** @return the server's error, "" when the material is stored */
    private String send(String url, Map<String, String> params, Uri photo, Map<Uri, String> files) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            HttpConfigurer.configure(connection);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // The boundary is built from the current time in milliseconds.
            String boundary = "----atmr" + System.currentTimeMillis();
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            MultipartWriter.begin(out, boundary);
            // Tells MultipartWriter whether a field follows another; it is false only for the
            // first field.
            boolean next = false;
            for (Map.Entry<String, String> field : params.entrySet()) {
                // Each value is URL-encoded by StringUtils.encodeValue, so the server has to
                // decode every field.
                MultipartWriter.addField(out, boundary, field.getKey(), StringUtils.encodeValue(field.getValue()), next);
                next = true;
            }
            // The photo part always carries the file name "photo".
            if (photo != null) addFile(out, boundary, "photo", photo, "photo");
            int n = 0;
            for (Map.Entry<Uri, String> file : files.entrySet()) {
                // Part names attachment0, attachment1 and so on follow the map's order.
                addFile(out, boundary, "attachment" + (n++), file.getKey(), file.getValue());
            }
            MultipartWriter.end(out, boundary);
            // Reading waits for the answer. An HTTP error status makes getInputStream throw, and a
            // non-JSON body throws too; post turns both into the fixed error.
            JSONObject answer = new JSONObject(StringUtils.readStream(connection.getInputStream()));
            // A missing "error" key gives "", which means the material was stored.
            return JsonUtils.getString(answer, "error", "");
        } finally {
            // Runs on both success and failure.
            connection.disconnect();
        }
    }

    private void addFile(DataOutputStream out, String boundary, String name, Uri uri, String path) throws Exception {
        InputStream in = activity.getContentResolver().openInputStream(uri);
        // String.valueOf turns a null path into "null" instead of throwing.
        String fileName = new File(String.valueOf(path)).getName();
        MultipartWriter.addFile(out, boundary, "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"",
                fileName, in, true);
    }

    /** The post's answer: shown; a stored material closes the screen. */
    public boolean handleRepresentationMessage(Message msg) {
        // Other messages return false so the screen's handler can deal with them.
        if (msg.what != MSG_POSTED) return false;
        sending = false;
        refresh();
        String error = (String) msg.obj;
        // On error the screen stays open with the fields intact for another try.
        if (error.length() > 0) {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            return true;
        }
        Toast.makeText(activity, "Материал опубликован", Toast.LENGTH_LONG).show();
        // The result is set before finish, so the caller receives RESULT_OK.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
        return true;
    }

    /** State for the log: the element, the kind and whether a post is on its way. */
    public String getStateLabel() {
        // kind() is called only once typeGroup is set by bindViews; before that the log shows "-".
        return String.format("element=%s;kind=%s;sending=%s", element != null ? Element.toKeyString(element) : "null",
                typeGroup != null ? kind() : "-", sending);
    }
}
