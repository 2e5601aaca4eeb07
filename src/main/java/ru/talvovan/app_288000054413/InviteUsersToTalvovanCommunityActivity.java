/*
 * Lets the user build a list of e-mails or ids to invite into the community passed as
 * "community_id_param", then posts that list to the server and marks each entry with the server's
 * verdict. The add button trims the typed text and appends it to invitedUsers. The send button
 * turns invitedUsers into request parameters and starts InviteSendTask, whose onPostExecute hands
 * its parsed map back to onInviteResult. invitedUsers and inviteStatuses are shared with
 * InviteUserAdapter and are mostly changed inside runOnUi blocks followed by notifyDataSetChanged,
 * while requestListResize recomputes the list height after additions, configuration changes and
 * regained focus.
 */
package ru.talvovan.app_288000054413;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.element.ui.AppSettings;

import adapter.InviteUserAdapter;

import core.AppState;
import core.UrlHelper;

import text.StringUtils;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.animation.AppLog;
import app.animation.AsyncTaskBase;
import app.animation.BundleUtils;
import app.animation.DrawableUtils;
import app.animation.HttpConfigurer;
import app.animation.JsonUtils;
import app.animation.ListStyler;
import util.MultipartWriter;
import app.animation.ScreenUtils;
import app.animation.TaskTracker;
import app.animation.ViewUtils;

import org.json.JSONObject;

public class InviteUsersToTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout totalLayout;

    private TextView captionView;
    private EditText userInfoInput;
    private ImageView addButton;

    private Button sendButton;
    private Button closeButton;
    private ListView listView;

    private LinearLayout buttonsLayout;
    private LinearLayout enterLayout;

    private float contentWidth = 0;
    private float screenWidth = 0;

    /**
     * Height limit for the list in pixels; -1 means not yet computed, and onConfigurationChanged
     * sets it back to -1 so getAvailableListHeight measures again.
     */
    private int cachedListHeight = -1;

    /**
     * Id of the target community from the start intent, sent as the "to" parameter; stays -1 when
     * the intent carries none.
     */
    private int communityId = -1;

    /**
     * Entries in the order the user added them, trimmed and without duplicates; this is also the
     * order in which they are joined into the "users" parameter.
     */
    private ArrayList<String> invitedUsers = new ArrayList<>();
    /**
     * Result of the last send per entry, keyed by the same strings as invitedUsers; onInviteResult
     * fills it only with "true" or "false".
     */
    private HashMap<String, String> inviteStatuses = new HashMap<>();
    private InviteUserAdapter adapter;

    private ArrayList<LinearLayout> userRows = new ArrayList<>();

    /**
     * Background POST of the invitation parameters: doInBackground stores either a parsed result
     * map or an error text, and onPostExecute delivers them to the activity only while it is still
     * alive.
     */
    public static class InviteSendTask extends AsyncTaskBase {

        /**
         * Non-empty only when the request failed; onPostExecute uses it to make the activity show
         * a toast instead of per-user statuses.
         */
        private String errorMessage = "";

        private InviteUsersToTalvovanCommunityActivity activity = null;
        private String statusText = "";
        private String progressTitle = "";
        /**
         * Stays empty unless a non-empty 200 response was parsed, so on failure the activity
         * receives only the error key.
         */
        private HashMap<String, String> responseMap = new HashMap<String, String>();
        private String description = "";
        private String url = "";
        private HashMap<String, String> requestParams = new HashMap<>();

        public InviteSendTask(InviteUsersToTalvovanCommunityActivity _activity, String _url, String _progressTitle, String _description, HashMap<String, String> _requestParams) {
            activity = _activity;
            url = _url;
            progressTitle = _progressTitle;
            description = _description;
            requestParams = _requestParams;
        }

        @Override
        protected void onPreExecute() {
            // Cleared before the request starts so only a failure from this run can be reported.
            errorMessage = "";
            statusText = "";
        }

        // Maps every user of the response to "true" or "false", or puts "error" for a total error.
        public static HashMap<String, String> parseInviteResponse(String response) {
            HashMap<String, String> result = new HashMap<String, String>();
            try {
                JSONObject responseObject = new JSONObject(response);
                String errorText = JsonUtils.getString(responseObject, "error", "");
                // A non-empty top-level "error" wins: the user entries are not read at all and the
                // map holds only the "error" key.
                if (errorText.length() > 0) {
                    result.put("error", errorText);
                } else {
                    // Without a "users" object and without an error the map stays empty, which
                    // onInviteResult turns into "false" for every entry.
                    if (responseObject.has("users") == true) {
                        JSONObject usersObject = JsonUtils.getObject(responseObject, "users", null);
                        if (usersObject != null) {
                            Iterator<String> keys = usersObject.keys();
                            for (; keys.hasNext(); ) {
                                String key = keys.next();
                                if (key != null) {
                                    JSONObject userObject = JsonUtils.getObject(usersObject, key, null);
                                    if (userObject != null) {
                                        String rawResult = JsonUtils.getString(userObject, "result", "");
                                        String parsedResult = "false";
                                        // The comparison ignores case: a result of "TRUE" or
                                        // "True" becomes "true", while any other value, such as
                                        // "1" or a missing field, becomes "false".
                                        if (rawResult.toLowerCase().equals("true") == true) {
                                            parsedResult = "true";
                                        }
                                        result.put(key, parsedResult.toLowerCase());
                                    }
                                }
                            }
                        }
                    } else {
                        AppLog.warn("IUTBCA", "error format parseResponse()=" + response);
                    }
                }
            } catch (Exception e) {
                // Whatever was put into the map before the exception is still returned.
                AppLog.logException(e);
                AppLog.error("IUTBCA", "error except parseResponse()=" + response, e);
            }
            return (result);
        }

        @Override
        public boolean isTargetAlive() {
            return (BaseActivity.isActivityAlive(activity));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The progress tracker is started only when a title was given.
            if (progressTitle != null && progressTitle.length() > 0) {
                TaskTracker.begin(progressTitle);
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                HttpConfigurer.configure(connection);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                // The boundary ends with the current time in milliseconds, so each request gets
                // its own separator; the same string is used in the header and by every
                // MultipartWriter call below.
                String boundary = String.format("----bimv%siutbca%d", "1.11.77.2", System.currentTimeMillis());
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                DataOutputStream oStream = new DataOutputStream(connection.getOutputStream());
                MultipartWriter.writeStart(oStream, boundary);

                // Passed as false for the first written field and true for every later one;
                // entries with a null key or value are skipped and do not flip it.
                boolean first = false;
                for (Map.Entry<String, String> entry : requestParams.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (key != null) {
                        if (value != null) {
                            // Each value goes through StringUtils.encode before it is written;
                            // keys are written as they are.
                            String encodedValue = StringUtils.encode(value);
                            MultipartWriter.writeField(oStream, boundary, key, encodedValue, first);
                            first = true;
                        }
                    }
                }
                MultipartWriter.writeEnd(oStream, boundary);

                int responseCode = connection.getResponseCode();
                // Only HTTP 200 leads to parsing; any other code sets a connection error text and
                // logs the connection.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String response = StringUtils.readStream(connection.getInputStream());
                    // An empty 200 body is treated as a failure, not as an empty result map.
                    if (response.length() != 0) {
                        responseMap = parseInviteResponse(response);
                    } else {
                        errorMessage = "Не удалось получить ответ";
                        AppLog.warn("IUTBCA", String.format("error changing name %s - response is empty, url=%s", description, url));
                        AppLog.logConnectionError(connection);
                    }
                } else {
                    errorMessage = "Ошибка соединения с сервером";
                    AppLog.warn("IUTBCA", String.format("error inviting users to community %s code=%d url=%s", description, responseCode, url));
                    AppLog.logConnectionError(connection);
                }
            } catch (Exception e) {
                AppLog.logException(e);
                AppLog.error("IUTBCA", String.format("exception inviting users to community %s url=%s", description, StringUtils.orDefault(url, "null")), e);
                errorMessage = "Ошибка отправки" + AppState.debugDetails(" - не удалось сделать запрос на сервер");
            } finally {
                // Runs on every path, so the tracker is ended whether the request succeeded,
                // failed or threw.
                TaskTracker.end();
            }
            return (null);
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isTargetAlive() == true) {
                if (errorMessage.length() > 0) {
                    // The task's own error goes under "own_post_error_key", which onInviteResult
                    // checks first and turns into a toast, leaving the statuses untouched.
                    responseMap.put("own_post_error_key", errorMessage);
                }
                activity.onInviteResult(responseMap);
            }
        }
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        setToolbarTitle("Пригласить в сообщество");
        refreshToolbar();
    }

    public boolean addInvitedUser(String _userInfo) {
        boolean result = false;
        final String userInfo = _userInfo;
        if (userInfo != null) {
            if (userInfo.trim().length() != 0) {
                final String trimmed = userInfo.trim();
                if (invitedUsers.contains(trimmed) == false) {
                    if (adapter != null) {
                        runOnUi(InviteUsersToTalvovanCommunityActivity.this, new Runnable() {

                            @Override
                            public void run() {
                                // The list is changed on the UI thread because the adapter reads
                                // it; the method may return true before this block has run.
                                invitedUsers.add(trimmed);
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                        result = true;
                        // Resizes the list after the new row so it can grow until the available
                        // space is used.
                        requestListResize();
                    }
                }
            }
        }
        return (result);
    }

    /**
     * Turns the task's result map into a "true"/"false" status for every listed entry. A task-side
     * error only shows a toast. A server "error" marks every entry "false"; otherwise an entry is
     * "true" only when the map holds "true" for exactly that string, so entries missing from the
     * response become "false". Example: list ["a","b"] with map {a:"true"} gives a=true, b=false.
     */
    public void onInviteResult(HashMap<String, String> responseMap) {
        String ownError = responseMap.get("own_post_error_key");
        if (ownError != null) {
            Toast.makeText(this, ownError, Toast.LENGTH_LONG).show();
        } else {
            String error = responseMap.get("error");
            boolean isTotalError = (error != null);
            if (isTotalError == true) {
                AppLog.warn("IUTBCA", "inviting users to community total error = " + error);
            }
            // Filled as a separate map and swapped in on the UI thread, so the adapter never reads
            // a half-filled status map.
            final HashMap<String, String> statuses = new HashMap<>();
            for (int i = 0; i < invitedUsers.size(); i++) {
                String userId = invitedUsers.get(i);
                String resultText = null;
                if (isTotalError == false) {
                    resultText = responseMap.get(userId);
                }
                if (resultText != null && resultText.equals("true") == true) {
                    statuses.put(userId, "true");
                } else {
                    statuses.put(userId, "false");
                }
            }

            runOnUi(InviteUsersToTalvovanCommunityActivity.this, new Runnable() {

                @Override
                public void run() {
                    inviteStatuses.clear();
                    inviteStatuses.putAll(statuses);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    // Screen height minus a margin, the space above the layout and the heights of the other blocks.
    public int getAvailableListHeight() {
        // Example in portrait at density 2: height 1600, minus a 120 margin, a layout top of 150,
        // an input row of 100, a button row of 100 and a caption of 80 gives 1050. The result is
        // kept until the cache is reset, so later calls skip all measuring.
        if (cachedListHeight < 0) {
            Point screenSize = ScreenUtils.getDisplaySize(this);
            cachedListHeight = screenSize.y;
            cachedListHeight = cachedListHeight - ViewUtils.dpToPx((screenSize.x > screenSize.y) ? 40 : 60, this);
            if (totalLayout != null) {
                Rect r = new Rect();
                // The top offset is subtracted only when the layout has a visible rectangle on
                // screen; otherwise only the margin and the measured blocks are deducted.
                if (totalLayout.getGlobalVisibleRect(r)) {
                    cachedListHeight = cachedListHeight - r.top;
                }
            }
            if (enterLayout != null) {
                // Measured with UNSPECIFIED specs, so each block reports its natural height
                // regardless of the current layout.
                enterLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int enterHeight = enterLayout.getMeasuredHeight();
                cachedListHeight = cachedListHeight - enterLayout.getMeasuredHeight();
            }
            if (buttonsLayout != null) {
                buttonsLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int buttonsHeight = buttonsLayout.getMeasuredHeight();
                cachedListHeight = cachedListHeight - buttonsLayout.getMeasuredHeight();
            }
            if (captionView != null) {
                captionView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int captionHeight = captionView.getMeasuredHeight();
                cachedListHeight = cachedListHeight - captionView.getMeasuredHeight();
            }
        }

        return (cachedListHeight);
    }

    public HashMap<String, String> buildInviteParams() {
        HashMap<String, String> result = new HashMap<>();
        result.put("to", String.valueOf(communityId));
        result.put("from", String.valueOf(AppState.getUserId()));
        StringBuilder usersBuilder = new StringBuilder();
        for (int i = 0; i < invitedUsers.size(); i++) {
            if (i > 0) {
                usersBuilder.append(",");
            }
            usersBuilder.append(invitedUsers.get(i));
        }
        if (usersBuilder.length() > 0) {
            result.put("users", usersBuilder.toString());
        }

        return (result);
    }

    /**
     * Gives the button a rounded background tinted with colorStr, white centered text, 10dp side
     * padding and this activity as click listener; a null button or color leaves it untouched,
     * including the listener.
     */
    public void styleButton(Button targetButton, String colorStr) {
        if (targetButton != null) {
            if (colorStr != null) {
                targetButton.setAllCaps (false);
                Drawable commonStyle = DrawableUtils.getDrawable(InviteUsersToTalvovanCommunityActivity.this, R.drawable.create_talvovan_community_btn_more_rounded);
                if (commonStyle != null) {
                    ViewUtils.setBackground(targetButton, commonStyle);
                    Drawable background = targetButton.getBackground();
                    // A mutated copy of the drawable's constant state is tinted, so other views
                    // using the same drawable resource keep their own color.
                    Drawable currentState = background.getConstantState().newDrawable().mutate();
                    ((GradientDrawable) currentState).setColor(Color.parseColor(colorStr));
                    ViewUtils.setBackground(targetButton, currentState);
                }
                targetButton.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                targetButton.setLayoutParams(layoutParams);
                targetButton.setTextColor(Color.parseColor("#FFFFFF"));
                targetButton.setIncludeFontPadding(false);
                int hMargin = ViewUtils.dpToPx(10.0F, this);
                targetButton.setPadding(hMargin, 0, hMargin, 0);
                targetButton.setOnClickListener(this);
            }
        }
    }

    // Content height, at least 100dp and at most the space left on screen.
    public void updateListHeight() {
        if (listView != null) {
            int targetHeight = ViewUtils.dpToPx(100.0F, this);
            int wantedHeight = getListContentHeight(listView);
            int availableHeight = getAvailableListHeight();
            // Example at density 2: the minimum is 200px, so content of 120px becomes 200, and
            // content of 1500px with 900 available becomes 900. The upper clamp runs second, so
            // when less than 100dp is available the available height wins.
            if (wantedHeight < targetHeight) {
                wantedHeight = targetHeight;
            }
            if (wantedHeight >= availableHeight) {
                wantedHeight = availableHeight;
            }
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) listView.getLayoutParams();
            layoutParams.height = wantedHeight;
            listView.setLayoutParams(layoutParams);
            listView.requestLayout();
        }
    }

    /**
     * Posts updateListHeight onto the list's queue from the UI thread, so the height is computed
     * after work already queued on the list, when the new rows and blocks can be measured.
     */
    public void requestListResize() {
        runOnUi(InviteUsersToTalvovanCommunityActivity.this, new Runnable() {

            @Override
            public void run() {
                if (listView != null) {
                    listView.post(new Runnable() {

                        @Override
                        public void run() {
                            updateListHeight();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            switch (id) {
                // The input is cleared only when the entry was accepted, so rejected text stays
                // for editing.
                case R.id.talvovanInviteUsersBtnAdd:
                    if (userInfoInput == null) {
                        return;
                    }
                    String enter = userInfoInput.getText().toString();
                    if (addInvitedUser(enter) == true) {
                        userInfoInput.setText("");
                    }
                    break;
                case R.id.talvovanInviteUsersBtnSend:
                    // The invitation URL comes from CreateTalvovanCommunityActivity.getTypeKey(2);
                    // a null or empty value only shows the "no link" toast.
                    String startUrl = CreateTalvovanCommunityActivity.getTypeKey(2);
                    String message = null;
                    if (startUrl != null && startUrl.length() != 0) {
                        startUrl = UrlHelper.toFullUrl(startUrl);
                        HashMap<String, String> params = buildInviteParams();
                        // Three parameters means "users" is present, that is at least one entry;
                        // with an empty list only "to" and "from" exist and a toast is shown
                        // instead.
                        if (params.size() >= 3) {
                            // Clearing the values view removes every mapping, so old statuses
                            // disappear from the rows before the new request runs.
                            inviteStatuses.values().clear();
                            runOnUi(InviteUsersToTalvovanCommunityActivity.this, new Runnable() {
                                @Override
                                public void run() {
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                            InviteSendTask task = new InviteSendTask(this, startUrl, "Отправка приглашений", "sending invitations to " + String.valueOf(communityId), params);
                            task.execute();
                        } else {
                            message = "Не хватает параметров";
                        }
                    } else {
                        message = "Нет ссылки для приглашения";
                    }
                    if (message != null) {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.talvovanInviteUsersBtnClose:
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forces getAvailableListHeight to measure again with the new screen size and orientation.
        cachedListHeight = -1;
        requestListResize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite_users_to_talvovan_community);

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // A missing extra leaves communityId at -1, which is still sent as "to".
            communityId = BundleUtils.getInt(startIntent, "community_id_param", -1);
        }

        screenWidth = AppSettings.getScreenWidth();
        contentWidth = screenWidth * 0.75f;

        sendButton = (Button) findViewById(R.id.talvovanInviteUsersBtnSend);
        ViewUtils.applyFont(sendButton);
        closeButton = (Button) findViewById(R.id.talvovanInviteUsersBtnClose);
        ViewUtils.applyFont(closeButton);
        addButton = (ImageView) findViewById(R.id.talvovanInviteUsersBtnAdd);
        ViewUtils.applyFont(addButton);
        addButton.setOnClickListener(this);
        userInfoInput = (EditText) findViewById(R.id.talvovanInviteUsersUserInfo);
        ViewUtils.applyFont(userInfoInput);

        totalLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersTotatLayout);
        buttonsLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersButtonsLayout);
        enterLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersEnterLayout);

        captionView = (TextView) findViewById(R.id.talvovanInviteUsersCaptionText);
        ViewUtils.setTextSize(captionView, this, screenWidth);
        captionView.setText("Пригласите в сообщество участников, добавив их E-mail'ы или id на portal.example в список:");
        captionView.setTextColor(Color.parseColor("#000000"));

        styleButton(sendButton, "#00B300");
        styleButton(closeButton, "#BFBFBF");

        // The adapter gets the same list and map objects the activity changes, so its rows update
        // only after notifyDataSetChanged. The row listener expects the clicked view's tag to be
        // the entry string.
        adapter = new InviteUserAdapter(this, invitedUsers, inviteStatuses, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v != null) {
                    Object tag = v.getTag();
                    if (tag != null) {
                        final String invitedUser = (String) tag;
                        runOnUi(InviteUsersToTalvovanCommunityActivity.this, new Runnable() {

                            @Override
                            public void run() {
                                // The status is removed only when the entry was actually in the
                                // list.
                                if (invitedUsers.remove(invitedUser) == true) {
                                    inviteStatuses.remove(invitedUser);
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
        listView = (ListView) findViewById(R.id.talvovanInviteUsersListView);
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
        listView.setScrollbarFadingEnabled(false);
        listView.setDivider(null);
        ListStyler.apply(listView, this, true);
        listView.setAdapter(adapter);

        requestListResize();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-runs the resize each time the window gains focus.
        if (hasFocus == true) {
            requestListResize();
        }
    }

    @Override
    public String getLogDescription() {
        return (String.format("InviteUsersToTalvovanCommunityActivity>communityId=%d", communityId));
    }
}
