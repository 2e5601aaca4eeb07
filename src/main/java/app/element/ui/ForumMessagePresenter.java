/*
 * Composes a forum message that is new, a reply or an edit of one's own, and posts it to the
 * server. bindViews wires the views and, for a reply or edit, fetches the target message.
 * onActivityResult adds picked pictures, and send posts the form on a background thread.
 * handleMessage then applies each answer on the UI thread. bindViews must run first, and the host
 * must forward its picker results and handler messages here. The attachments map and the sending
 * flag are shared across these steps.
 */
package app.element.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import app.animation.AppLog;
import app.animation.ContactsEventSender;
import app.animation.DrawableUtils;
import app.animation.HttpConfigurer;
import app.animation.JsonUtils;
import app.animation.ServerConfig;
import app.talvovan.homepage.ForumFragment;
import model.Element;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.utils.FlowLayout;
import util.AttachmentPicker;

/**
 * A feed message window: a new message (action type 0), a reply (1) or an edit of one's own (2).
 * The message goes to the server with its attached pictures (POST /api/forum/post).
 */
public class ForumMessagePresenter {
    /**
     * Handler message codes for the two requests. The host's handler must pass them to
     * handleMessage.
     */
    public static final int MSG_LOADED = 190, MSG_SENT = 191;

    public interface CloseListener {
        void close();
    }

    private final BaseActivity activity;
    private final CloseListener closeListener;
    private final int actionType, elementId, elementType, msgSer, msgNum;
    private CheckBox important;
    private TextView caption;
    private EditText subject, text;
    /**
     * Blocks a second post while one is in flight. send sets it, and only a MSG_SENT answer clears
     * it.
     */
    private boolean sending;
    private FlowLayout attachsPanel;
    /** attached pictures: uri -> MIME type */
    private final LinkedHashMap<Object, String> attachments = new LinkedHashMap<>();
    /** request code of picking the message's pictures */
    public static final int PICK_IMAGES = 114;
    /**
     * Caps the total pictures across all picks, not per pick.
     */
    public static final int MAX_IMAGES = 10;

    public ForumMessagePresenter(BaseActivity activity, CloseListener closeListener, int actionType, int elementId,
                                 int elementType, int msgSer, int msgNum, int draftSer, int draftNum, int sourceSer,
                                 int sourceNum) {
        this.activity = activity;
        this.closeListener = closeListener;
        this.actionType = actionType;
        this.elementId = elementId;
        this.elementType = elementType;
        this.msgSer = msgSer;
        this.msgNum = msgNum;
    }

    public String getCaption() {
        // For example, action 1 gives the reply caption, and any value other than 1 or 2 falls
        // back to the new-message caption.
        return (actionType == 2) ? "Изменить сообщение" : ((actionType == 1) ? "Ответ" : "Новое сообщение");
    }

    private String forumKey() {
        return Element.formatRef(elementType, elementId);
    }

    public void bindViews(CheckBox important, TextView caption, EditText subject, EditText text, ScrollView attachsScroll,
                          FlowLayout attachsPanel, TextView send) {
        this.important = important;
        this.caption = caption;
        this.subject = subject;
        this.text = text;
        this.attachsPanel = attachsPanel;
        caption.setText(getCaption());
        TextView add = new TextView(activity);
        add.setText("+ Изображение");
        add.setPadding(16, 16, 16, 16);
        // The picked images come back through the host activity, which must call onActivityResult
        // with PICK_IMAGES.
        add.setOnClickListener(v -> activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_IMAGES));
        // The add button stays the panel's first child, and previews are appended after it.
        attachsPanel.addView(add);
        // an edit changes subject, text and importance; pictures go with a new message or reply
        attachsScroll.setVisibility((actionType == 2) ? View.GONE : View.VISIBLE);
        send.setOnClickListener(v -> send());
        // a reply or edit shows the message it concerns
        if ((actionType == 1) || (actionType == 2)) {
            // A null form makes request use GET. The answer arrives as MSG_LOADED and fills the
            // fields or caption.
            request(MSG_LOADED, ServerConfig.getBaseUrl() + "/api/forum/message?forum=" + forumKey()
                    + "&ser=" + msgSer + "&num=" + msgNum, null);
        }
    }

    /** Picked pictures: their previews join the attachments panel. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or another request code changes nothing.
        if ((requestCode != PICK_IMAGES) || (resultCode != Activity.RESULT_OK)) return;
        LinkedHashMap<Object, String> picked = new LinkedHashMap<>();
        // Only the remaining slots are offered: with 3 attached, at most 7 more. An empty error
        // text means the pick succeeded.
        String error = AttachmentPicker.errorMessage(AttachmentPicker.collect(activity, picked, data, false,
                MAX_IMAGES - attachments.size()));
        if (error.length() > 0) {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            return;
        }
        for (Object uri : picked.keySet()) {
            // A picture that is already attached is skipped, so it gets neither a second preview
            // nor a second upload.
            if (attachments.containsKey(uri)) continue;
            attachments.put(uri, picked.get(uri));
            ImageView preview = new ImageView(activity);
            preview.setImageURI((Uri) uri);
            preview.setContentDescription(uri.toString());
            attachsPanel.addView(preview, DrawableUtils.getPreviewSize().width, DrawableUtils.getPreviewSize().height);
        }
    }

    /** The pictures' form fields: image_count and image_N ("MIME type;base64"). */
    private ArrayList<String> imageFields() throws IOException {
        ArrayList<String> form = new ArrayList<>();
        form.add("image_count");
        // Indices run from 0 to count-1 in the order pictures were attached, since the map keeps
        // insertion order.
        form.add(String.valueOf(attachments.size()));
        int i = 0;
        for (Object uri : attachments.keySet()) {
            try (InputStream in = activity.getContentResolver().openInputStream((Uri) uri)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Each picture is read whole into memory, up to the point where read returns no
                // more bytes.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                form.add("image_" + (i++));
                // For example, a PNG becomes "image/png;" followed by base64 text. NO_WRAP keeps
                // that text on one line.
                form.add(attachments.get(uri) + ";" + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            }
        }
        return form;
    }

    public void send() {
        if (sending) return;
        // Only the text is required. The subject may be empty.
        if (text.getText().toString().trim().isEmpty()) {
            Toast.makeText(activity, "Введите текст сообщения", Toast.LENGTH_SHORT).show();
            return;
        }
        // The form is a flat list of alternating names and values. It is copied into an ArrayList
        // because Arrays.asList is fixed-size and the image fields are added next.
        ArrayList<String> form = new ArrayList<>(Arrays.asList("forum", forumKey(),
                "action", String.valueOf(actionType), "ser", String.valueOf(msgSer), "num", String.valueOf(msgNum),
                "subject", subject.getText().toString().trim(), "text", text.getText().toString().trim(),
                "important", important.isChecked() ? "1" : "0"));
        try {
            // For an edit, the attachment panel is hidden, so the map stays empty and image_count
            // is 0.
            form.addAll(imageFields());
        } catch (Exception e) {
            // A read failure stops the post before sending is set, so the user can try again.
            Toast.makeText(activity, "Не удалось прочитать изображение", Toast.LENGTH_LONG).show();
            return;
        }
        sending = true;
        request(MSG_SENT, ServerConfig.getBaseUrl() + "/api/forum/post", form.toArray(new String[0]));
    }

    /** A request in the background; the answer (a JSONObject, or an error text) comes as message what. */
    private void request(final int what, final String url, final String[] form) {
        // Each call starts its own thread so the network work stays off the UI thread.
        new Thread(() -> {
            Object result;
            try {
                // A body that does not parse as JSON also falls into the catch and becomes the
                // generic error text.
                result = new JSONObject((form == null) ? HttpConfigurer.get(url) : HttpConfigurer.post(url, form));
            } catch (Exception e) {
                AppLog.warn("FMP", url + " > " + e.getMessage());
                result = "Ошибка выполнения запроса на сервер";
            }
            // The activity's handler carries the result back to the UI thread, where handleMessage
            // branches on what.
            activity.getHandler().obtainMessage(what, result).sendToTarget();
        }).start();
    }

    public boolean handleMessage(Message msg) {
        // Returning false lets the host handle other messages itself.
        if ((msg.what != MSG_LOADED) && (msg.what != MSG_SENT)) return false;
        JSONObject o = (msg.obj instanceof JSONObject) ? (JSONObject) msg.obj : null;
        // A string result is itself the error. JSON whose status is true gives no error, and
        // status false gives error_text or a fallback.
        String error = (o == null) ? String.valueOf(msg.obj)
                : (JsonUtils.getBoolean(o, "status", false) ? null : JsonUtils.getString(o, "error_text", "Ошибка"));
        // The flag is cleared on failure too, so a failed post can be sent again.
        if (msg.what == MSG_SENT) sending = false;
        if (error != null) {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
        } else if (msg.what == MSG_SENT) {
            // this element's feed reloads: it holds a new or changed message
            ContactsEventSender.send(ForumFragment.MSG_FEED_CHANGED, 0, elementType, forumKey());
            // The window closes only after the server confirms the post.
            closeListener.close();
        } else if (actionType == 2) {
            // For an edit, the loaded message prefills the subject, text and importance for
            // changing.
            subject.setText(JsonUtils.getString(o, "subject", ""));
            text.setText(JsonUtils.getString(o, "text", ""));
            important.setChecked(JsonUtils.getBoolean(o, "important", false));
        } else {
            // For a reply, the caption shows the target message's author and text.
            caption.setText(String.format("Ответ на сообщение %s: %s", JsonUtils.getString(o, "author_name", ""),
                    JsonUtils.getString(o, "text", "")));
        }
        return true;
    }
}
