package ui;

import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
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
import model.Element;
import model.ElementFactory;
import ru.talvovan.app_288000054413.BaseActivity;

/**
 * Список каналов экрана ManageForumsActivity: доступные каналы с сервера (GET /api/channels), поиск по
 * названию, подписка на канал по нажатию (POST /api/channels/subscribe) и кнопка создания нового канала.
 */
public class CalendarWidget {
    public static final int MSG_CHANNELS_LOADED = 197, MSG_SUBSCRIBED = 198;

    public interface OnAddNewListener {
        void onAddNewClick();
    }

    private final BaseActivity activity;
    private final OnAddNewListener addNewListener;
    private final ArrayList<Element> available = new ArrayList<>(), found = new ArrayList<>();
    private ArrayAdapter<Element> availableAdapter, foundAdapter;
    private ListView availableList, searchList;
    private EditText searchText;
    private LinearLayout nothingLayout, preloaderLayout;
    private TextView nothingCaption;
    private String query = "";

    public CalendarWidget(BaseActivity activity, OnAddNewListener addNewListener) {
        this.activity = activity;
        this.addNewListener = addNewListener;
    }

    public void bindViews(LinearLayout addButton, TextView addPlus, TextView addCaption, ListView availableList,
                          ListView searchList, EditText searchText, ImageView searchClear, LinearLayout nothingLayout,
                          TextView nothingCaption, LinearLayout nothingCaptionLayout, LinearLayout searchButton,
                          ImageView searchImage, LinearLayout preloaderLayout, ImageView preloaderImage) {
        this.availableList = availableList;
        this.searchList = searchList;
        this.searchText = searchText;
        this.nothingLayout = nothingLayout;
        this.nothingCaption = nothingCaption;
        this.preloaderLayout = preloaderLayout;
        availableAdapter = adapter(available);
        foundAdapter = adapter(found);
        availableList.setAdapter(availableAdapter);
        searchList.setAdapter(foundAdapter);
        availableList.setOnItemClickListener((p, v, pos, id) -> subscribe(available.get(pos)));
        searchList.setOnItemClickListener((p, v, pos, id) -> subscribe(found.get(pos)));
        addButton.setOnClickListener(v -> addNewListener.onAddNewClick());
        searchButton.setOnClickListener(v -> search(searchText.getText().toString()));
        searchClear.setOnClickListener(v -> searchText.setText(""));
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
        search("");
    }

    /** Строка канала: название и отметка подписки */
    private ArrayAdapter<Element> adapter(ArrayList<Element> rows) {
        return new ArrayAdapter<Element>(activity, android.R.layout.simple_list_item_1, rows) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                Element e = getItem(position);
                v.setText(ChannelFragment.isSubscribed(e) ? e.getName() + " ✓ подписка" : e.getName());
                return v;
            }
        };
    }

    public void setPreloading(boolean preloading) {
        preloaderLayout.setVisibility(preloading ? View.VISIBLE : View.GONE);
    }

    /** Каналы с сервера: все доступные (пустой запрос) или найденные по названию */
    public void search(String text) {
        query = text.trim();
        setPreloading(true);
        String q;
        try {
            q = URLEncoder.encode(query, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            q = "";
        }
        request(MSG_CHANNELS_LOADED, ServerConfig.getBaseUrl() + "/api/channels?query=" + q, query, null);
    }

    /** Follows the channel, or leaves it if followed: the change goes to the server and is kept on the device */
    private void subscribe(Element channel) {
        setPreloading(true);
        request(MSG_SUBSCRIBED, ServerConfig.getBaseUrl() + "/api/channels/subscribe", channel,
                new String[]{"type", String.valueOf(channel.getType()), "id", String.valueOf(channel.getId()),
                        "subscribe", ChannelFragment.canSubscribe(channel) ? "1" : "0"});
    }

    /** Запрос в фоне; ответ приходит сообщением what: obj - {тег, JSONObject или null} */
    private void request(final int what, final String url, final Object tag, final String[] form) {
        new Thread(() -> {
            JSONObject result = null;
            try {
                result = new JSONObject((form == null) ? HttpConfigurer.get(url) : HttpConfigurer.post(url, form));
            } catch (Exception e) {
                AppLog.warn("MFA", url + " > " + e.getMessage());
            }
            activity.getHandler().obtainMessage(what, new Object[]{tag, result}).sendToTarget();
        }).start();
    }

    public boolean handleMessage(Message msg) {
        if ((msg.what != MSG_CHANNELS_LOADED) && (msg.what != MSG_SUBSCRIBED)) return false;
        Object[] r = (Object[]) msg.obj;
        JSONObject o = (JSONObject) r[1];
        boolean ok = JsonUtils.getBoolean(o, "status", false);
        setPreloading(false);
        if (msg.what == MSG_SUBSCRIBED) {
            if (ok) ChannelFragment.setSubscribed((Element) r[0], ChannelFragment.canSubscribe((Element) r[0]));
            search(searchText.getText().toString());
            return true;
        }
        if (!query.equals(r[0])) return true; // ответ на прежний запрос
        ArrayList<Element> rows = query.isEmpty() ? available : found;
        rows.clear();
        JSONArray items = JsonUtils.getArray(o, "items", new JSONArray());
        for (int i = 0; i < items.length(); i++) {
            JSONObject c = items.optJSONObject(i);
            ElementFactory.get(JsonUtils.getInt(c, "id", 0), JsonUtils.getInt(c, "type", 0)).setHasForum(true);
            Element e = ElementFactory.create(JsonUtils.getInt(c, "type", 0), JsonUtils.getInt(c, "id", 0), JsonUtils.getString(c, "name", ""));
            ChannelFragment.setSubscribed(e, JsonUtils.getBoolean(c, "subscribed", false));
            rows.add(e);
        }
        availableAdapter.notifyDataSetChanged();
        foundAdapter.notifyDataSetChanged();
        availableList.setVisibility(query.isEmpty() ? View.VISIBLE : View.GONE);
        searchList.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
        nothingLayout.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        nothingCaption.setText(!ok ? "Ошибка выполнения запроса на сервер"
                : (query.isEmpty() ? "Нет доступных каналов" : "Каналы не найдены"));
        return true;
    }
}
