/*
 * Lets the user rename one community through a screen built in code: an edit box filled from the
 * intent and a save button. Saving posts the community id and the trimmed name from a background
 * thread and reads the reply as JSON. A non-empty error, from the reply or from a failed send, is
 * shown in a toast and the screen stays open. An empty error returns the name as the activity
 * result and closes the screen.
 */
package ru.talvovan.app_288000054413;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONObject;

import app.animation.AppLog;
import app.animation.BundleUtils;
import app.animation.HttpConfigurer;
import app.animation.JsonUtils;
import app.animation.ViewUtils;
import core.UrlHelper;

/**
 * Renames a created community (community_id, first name community_initial_name): the name goes to the server
 * (address CreateTalvovanCommunityActivity.getTypeKey(1)); once accepted it is returned as new_community_name.
 */
public class ChangeTalvovanCommunityNameActivity extends BaseActivity {

    private EditText nameEdit;
    private int communityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is -1 when the extra is missing, and the value is sent unchanged in the id field.
        communityId = BundleUtils.getInt(getIntent(), "community_id", -1);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        nameEdit = new EditText(this);
        nameEdit.setText(BundleUtils.getString(getIntent(), "community_initial_name", ""));
        ViewUtils.adjustText(nameEdit);
        layout.addView(nameEdit);
        Button ok = new Button(this);
        ok.setText("Сохранить");
        // The name is trimmed before sending, so surrounding spaces never reach the server or the
        // result. An empty name is still sent.
        ok.setOnClickListener(v -> send(nameEdit.getText().toString().trim()));
        layout.addView(ok);
        setContentView(layout);
        setToolbarTitle("Имя сообщества");
        showBackButton();
    }

    private void send(final String name) {
        final String url = UrlHelper.toFullUrl(CreateTalvovanCommunityActivity.getTypeKey(1));
        // The request runs off the main thread. Its outcome goes back through runOnUiThread,
        // because the toast, setResult and finish belong on the UI thread.
        new Thread(() -> {
            String error;
            try {
                JSONObject answer = new JSONObject(HttpConfigurer.post(url, "id", String.valueOf(communityId), "name", name));
                error = JsonUtils.getString(answer, "error", "");
            } catch (Exception e) {
                AppLog.error("CTCNA", "rename failed " + url, e);
                error = "Ошибка отправки";
            }
            // A final copy lets the lambda capture the message, since error is assigned on two
            // paths.
            final String shown = error;
            runOnUiThread(() -> {
                // Any non-empty text, whether a server error or the send failure, keeps the screen
                // open so the user can try again.
                if (shown.length() > 0) {
                    Toast.makeText(this, shown, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent result = new Intent();
                BundleUtils.putString(result, "new_community_name", name);
                setResult(RESULT_OK, result);
                finish();
            });
        }, "community-rename").start();
    }
}
