/*
 * Builds the edit-history request address for one message when constructed, then attachListView
 * binds the shared rows list to a ListView and fetches the JSON on a background thread. The
 * fetched object, or null when the request or parsing fails, is posted to the activity's handler
 * as MSG_CHANGES_LOADED. handleMessage then turns it into rows on the handler's thread.
 * attachListView must run before that message is handled, because handleMessage notifies the
 * adapter it creates.
 */
package app.element.ui;

import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.animation.AppLog;
import app.animation.HttpConfigurer;
import app.animation.JsonUtils;
import app.animation.ServerConfig;
import model.Element;
import ru.talvovan.app_288000054413.BaseActivity;
import text.StringUtils;

/**
 * Edit history of a feed message: the earlier versions the server keeps (GET /api/forum/changes), newest first.
 */
public class ForumMsgChangesController {
    public static final int MSG_CHANGES_LOADED = 196;

    private final BaseActivity activity;
    private final String url;
    private final ArrayList<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public ForumMsgChangesController(BaseActivity activity, int elementId, int elementType, int msgSer, int msgNum, int extraId) {
        this.activity = activity;
        // The forum part of the query comes from Element.formatRef of type and id; ser and num
        // pick the message inside it.
        this.url = ServerConfig.getBaseUrl() + "/api/forum/changes?forum=" + Element.formatRef(elementType, elementId)
                + "&ser=" + msgSer + "&num=" + msgNum;
    }

    public String getTitle() {
        return "История изменений";
    }

    public void attachListView(ListView list) {
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        // The network read runs off the calling thread, and the activity's handler carries the
        // result back.
        new Thread(() -> {
            Object result;
            try {
                result = new JSONObject(HttpConfigurer.get(url));
            } catch (Exception e) {
                AppLog.warn("FMCC", url + " > " + e.getMessage());
                // A failed request posts null instead of an object, and handleMessage then shows
                // the error caption.
                result = null;
            }
            activity.getHandler().obtainMessage(MSG_CHANGES_LOADED, result).sendToTarget();
        }).start();
    }

    public boolean handleMessage(Message msg) {
        if (msg.what != MSG_CHANGES_LOADED) return false;
        // Cleared first so that a repeated load replaces the rows rather than appending to them.
        rows.clear();
        JSONObject o = (JSONObject) msg.obj;
        // items stays null unless status is true; a true status with no items array yields an
        // empty array, which selects the "not changed" caption instead of the error one.
        JSONArray items = JsonUtils.getBoolean(o, "status", false) ? JsonUtils.getArray(o, "items", new JSONArray()) : null;
        if (items == null) {
            rows.add("Ошибка выполнения запроса на сервер");
        } else if (items.length() == 0) {
            rows.add("Сообщение не изменялось");
        }
        for (int i = 0; (items != null) && (i < items.length()); i++) {
            JSONObject c = items.optJSONObject(i);
            // edited is read as an int count of seconds and multiplied by 1000L in long
            // arithmetic: 1700000000 × 1000 is 1.7e12, far past the int limit of 2147483647.
            rows.add(String.format("%s\n%s\n%s", StringUtils.formatDate(JsonUtils.getInt(c, "edited", 0) * 1000L, true),
                    JsonUtils.getString(c, "subject", ""), JsonUtils.getString(c, "text", "")));
        }
        adapter.notifyDataSetChanged();
        return true;
    }
}
