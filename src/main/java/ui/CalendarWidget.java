/*
 * Drives the channel list screen on top of RepresentationController. bindViews hands the views to
 * init and starts a search on every edit. requestPage turns the server's JSON into Element rows,
 * and createAdapter draws those rows and routes taps to subscribe. subscribe posts on its own
 * thread and reports back through the activity handler as MSG_SUBSCRIBED. handleMessage then
 * updates the followed state and redraws the lists. The followed flag is kept per Element in
 * ChannelFragment: requestPage and handleMessage both write it, and rows read it each time they
 * are drawn.
 */
package ui;

import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

import app.animation.AppLog;
import app.animation.HttpConfigurer;
import app.animation.JsonUtils;
import app.animation.ServerConfig;
import app.talvovan.homepage.ChannelFragment;
import controller.RepresentationController;
import model.Element;
import model.ElementFactory;
import ru.talvovan.app_288000054413.BaseActivity;

/**
 * ManageForumsActivity's channel list: the server's channels (GET /api/channels), search by name, a tap to follow
 * or leave a channel (POST /api/channels/subscribe) and a button to create one. The lists, the search and the
 * loading are RepresentationController's.
 */
public class CalendarWidget extends RepresentationController {
    /**
     * The "what" code of the handler message that carries {channel, server JSON or null} back from
     * subscribe. It must differ from the codes the base handleMessage uses, or those messages
     * would be taken here.
     */
    public static final int MSG_SUBSCRIBED = 198;

    public interface OnAddNewListener {
        void onAddNewClick();
    }

    private final OnAddNewListener addNewListener;

    public CalendarWidget(BaseActivity activity, OnAddNewListener addNewListener) {
        // Captions for an empty channel list, an empty search result and a failed request are
        // passed to the base class.
        super(activity, "Нет доступных каналов", "Каналы не найдены", "Ошибка выполнения запроса на сервер");
        this.addNewListener = addNewListener;
    }

    public void bindViews(LinearLayout addButton, TextView addPlus, TextView addCaption, ListView availableList,
                          ListView searchList, EditText searchText, ImageView searchClear, LinearLayout nothingLayout,
                          TextView nothingCaption, LinearLayout nothingCaptionLayout, LinearLayout searchButton,
                          ImageView searchImage, LinearLayout preloaderLayout, ImageView preloaderImage) {
        // The lists, search field and loading views go to the base class before the listeners here
        // are attached.
        init(availableList, searchList, nothingLayout, nothingCaption, searchText, searchClear, searchButton, searchImage,
                nothingCaptionLayout, preloaderLayout, preloaderImage);
        addButton.setOnClickListener(v -> addNewListener.onAddNewClick());
        // channels are searched as their name is typed
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including clearing the field, starts a new search.
                search();
            }
        });
    }

    /** A channel's row: its name and whether it is followed; a tap follows or leaves the channel */
    @Override
    protected BaseAdapter createAdapter(ListView view, final ArrayList<Object> rows) {
        // The click listener reads from the same rows list the adapter shows, so positions line
        // up.
        view.setOnItemClickListener((p, v, pos, id) -> subscribe((Element) rows.get(pos)));
        return new ArrayAdapter<Object>(activity, android.R.layout.simple_list_item_1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                TextView v = (TextView) super.getView(position, convertView, parent);
                Element e = (Element) getItem(position);
                // The followed mark is read at draw time, so notifyLists after a change shows the
                // new state.
                v.setText(ChannelFragment.isSubscribed(e) ? e.getName() + " ✓ подписка" : e.getName());
                return v;
            }
        };
    }

    public void setPreloading(boolean preloading) {
        setLoading(preloading);
    }

    /** The channels from the server, in one part: all of them (empty query) or those whose name holds the query */
    @Override
    protected Page requestPage(String query, int offset) throws Exception {
        // query must not be null, because URLEncoder.encode throws on null.
        JSONObject o = new JSONObject(HttpConfigurer.get(ServerConfig.getBaseUrl() + "/api/channels?query="
                + URLEncoder.encode(query, "UTF-8")));
        // A false or missing status becomes an exception carrying the server's error_text.
        if (!JsonUtils.getBoolean(o, "status", false)) throw new Exception(JsonUtils.getString(o, "error_text", ""));
        ArrayList<Element> rows = new ArrayList<>();
        JSONArray items = JsonUtils.getArray(o, "items", new JSONArray());
        for (int i = 0; i < items.length(); i++) {
            JSONObject c = items.optJSONObject(i);
            // Before the row is built, the element that ElementFactory.get returns for this id and
            // type is marked as having a forum.
            ElementFactory.get(JsonUtils.getInt(c, "id", 0), JsonUtils.getInt(c, "type", 0)).setHasForum(true);
            Element e = ElementFactory.create(JsonUtils.getInt(c, "type", 0), JsonUtils.getInt(c, "id", 0), JsonUtils.getString(c, "name", ""));
            // The server's subscribed flag overwrites the local state each time the list loads.
            ChannelFragment.setSubscribed(e, JsonUtils.getBoolean(c, "subscribed", false));
            rows.add(e);
        }
        // The whole result is returned as one Page, with the row count as its size.
        return new Page(query, offset, rows.size(), rows);
    }

    /** Follows the channel, or leaves it if followed: the change goes to the server and is kept on the device */
    private void subscribe(final Element channel) {
        // The loading state stays on until handleMessage receives the reply.
        setLoading(true);
        final String url = ServerConfig.getBaseUrl() + "/api/channels/subscribe";
        final String[] form = {"type", String.valueOf(channel.getType()), "id", String.valueOf(channel.getId()),
                "subscribe", ChannelFragment.canSubscribe(channel) ? "1" : "0"};
        new Thread(() -> {
            JSONObject result = null;
            try {
                // On any failure result stays null and the message is still sent, so the loading
                // state always ends.
                result = new JSONObject(HttpConfigurer.post(url, form));
            } catch (Exception e) {
                AppLog.warn("MFA", url + " > " + e.getMessage());
            }
            // The result goes back through the activity handler instead of touching views on this
            // thread.
            activity.getHandler().obtainMessage(MSG_SUBSCRIBED, new Object[]{channel, result}).sendToTarget();
        }).start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages with other codes fall through to the base class.
        if (msg.what != MSG_SUBSCRIBED) return super.handleMessage(msg);
        Object[] r = (Object[]) msg.obj;
        setLoading(false);
        // Only a true status changes the local state. Otherwise the channel keeps its previous
        // mark.
        if (JsonUtils.getBoolean((JSONObject) r[1], "status", false))
            ChannelFragment.setSubscribed((Element) r[0], ChannelFragment.canSubscribe((Element) r[0]));
        // The lists are redrawn in every case, so the row always shows the current mark.
        notifyLists();
        return true;
    }
}
