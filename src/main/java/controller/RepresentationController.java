/*
 * Drives the add-a-service screen with two ListViews, the unfiltered catalogue and the search
 * results, each backed by a CatalogList that grows part by part. load records the list's query,
 * counts the request in pending and runs requestPage on a new thread, which posts a Page back as
 * MSG_CATALOG_PAGE. handleMessage routes the page by its query, drops it if that list has since
 * been asked for another query, and merges it in. The "Ещё" row asks for the next part from the
 * list's count. A tap on an application goes through AppModel.addService, guarded by adding. init
 * must run first, since it builds the lists.
 */
package controller;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.adapter.Application2;
import app.adapter.ApplicationsAdapter;
import app.animation.AnimatorRegistry;
import app.animation.AppLog;
import app.animation.HttpConfigurer;
import app.animation.ImageAttachmentUtils;
import app.animation.ServerConfig;
import apps.AppModel;
import model.Element;
import model.ElementFactory;
import ru.talvovan.app_288000054413.BaseActivity;

/**
 * The add-a-service screen (AddApplicationActivity): the catalogue of applications the user has not added yet
 * (GET /api/apps/catalog) and a search in it, loaded in parts, each ending in an "Ещё" row. A tap on an application
 * adds it to the user's services and closes the screen; a tap on its icon opens the application's page.
 * <br>A list of another catalogue (ui.CalendarWidget: the channels) extends it with its own rows
 * (createAdapter), its request (requestPage) and its captions.
 */
public class RepresentationController {

    /** A catalogue part arrived at the screen's handler (obj is a Page). */
    public static final int MSG_CATALOG_PAGE = 7301;
    /** Applications per part. */
    public static final int PAGE_SIZE = 10;

    /** One part of the catalogue for a query. */
    protected static final class Page {
        /**
         * Empty for the unfiltered catalogue; handleMessage uses it to pick the list and to spot
         * stale answers.
         */
        final String query;
        final int offset;
        /**
         * How many the catalogue holds for the query; -1 marks a failed request.
         */
        final int total;
        final List<?> items;

        public Page(String query, int offset, int total, List<?> items) {
            this.query = query;
            this.offset = offset;
            this.total = total;
            this.items = items;
        }
    }

    /** A list on screen: the query's applications and how many the catalogue holds. */
    private final class CatalogList {
        final ListView view;
        final ArrayList<Object> items = new ArrayList<>();
        final BaseAdapter adapter;
        /**
         * The query last asked for this list; load sets it before the request leaves, so a part
         * answering an older query no longer matches.
         */
        String query = "";
        int total = 0;
        /**
         * False until the first part arrives, so the empty caption does not show during the first
         * load.
         */
        boolean loaded = false;

        CatalogList(ListView view) {
            this.view = view;
            this.adapter = createAdapter(view, items);
            view.setAdapter(adapter);
        }

        /** Shows the part's applications from its offset on. */
        void apply(Page page) {
            while (items.size() > page.offset) items.remove(items.size() - 1);
            // The loop above first cuts the rows back to the part's offset, dropping the old "Ещё"
            // row and anything past it. E.g. 10 applications plus "Ещё" and a part at offset 10
            // with 10 items and total 25: cut to 10, grow to 20, and since 20 < 25 a new "Ещё" row
            // makes 21 rows.
            items.addAll(page.items);
            total = page.total;
            loaded = true;
            if (items.size() < total) items.add(Application2.more());
            adapter.notifyDataSetChanged();
        }

        int count() {
            int n = items.size();
            Object last = n > 0 ? items.get(n - 1) : null;
            // Leaves out a trailing "Ещё" row, so 21 rows ending in "Ещё" count as 20, which is
            // also the offset of the next part.
            return (last instanceof Application2) && ((Application2) last).isMore ? n - 1 : n;
        }
    }

    protected final BaseActivity activity;
    private final String noneCaption, notFoundCaption, failedText;
    /**
     * Icon caches handed to every adapter this controller makes, so both lists reuse loaded icons.
     */
    private final HashMap<String, Drawable> iconCache = new HashMap<>();
    private final HashMap<Element, String> iconKeys = new HashMap<>();
    private CatalogList availableList;
    private CatalogList searchList;
    private LinearLayout nothingLayout;
    private TextView nothingCaption;
    private EditText searchText;
    private ImageView clearImage;
    private LinearLayout preloaderLayout;
    private ImageView preloaderImage;
    /**
     * Requests still out; the spinner hides only when this drops to zero and no add is running.
     */
    private int pending = 0;
    /**
     * True from the add request until its answer; taps on applications are ignored meanwhile.
     */
    private boolean adding = false;

    private final View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() instanceof Application2) {
                onItemClick((Application2) view.getTag());
            }
        }
    };

    private final View.OnClickListener iconClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() instanceof Application2) {
                Application2 app = (Application2) view.getTag();
                BaseActivity.openServiceSettings(activity, app.getId(), app.getType());
            }
        }
    };

    public RepresentationController(BaseActivity activity) {
        this(activity, "Нет сервисов, которые можно добавить", "Ничего не найдено", "Не удалось загрузить каталог");
    }

    /** A list with its own captions: nothing to list, nothing found, the request failed */
    protected RepresentationController(BaseActivity activity, String noneCaption, String notFoundCaption, String failedText) {
        this.activity = activity;
        this.noneCaption = noneCaption;
        this.notFoundCaption = notFoundCaption;
        this.failedText = failedText;
    }

    /** The list's adapter over its rows: here the catalogue's applications and its "Ещё" row */
    @SuppressWarnings("unchecked")
    protected BaseAdapter createAdapter(ListView view, ArrayList<Object> rows) {
        view.setDivider(null);
        return new ApplicationsAdapter(activity, (List) rows, itemClick, iconClick, iconCache, iconKeys);
    }

    public void init(ListView availableView, ListView searchView, LinearLayout nothingLayout, TextView nothingCaption,
                     EditText searchText, ImageView clearImage, LinearLayout searchBtn, ImageView searchImage,
                     LinearLayout nothingCaptionLayout, LinearLayout preloaderLayout, ImageView preloaderImage) {
        this.nothingLayout = nothingLayout;
        this.nothingCaption = nothingCaption;
        this.searchText = searchText;
        this.clearImage = clearImage;
        this.preloaderLayout = preloaderLayout;
        this.preloaderImage = preloaderImage;
        availableList = new CatalogList(availableView);
        searchList = new CatalogList(searchView);
        // The empty caption's padding equals its text size in pixels, e.g. 14 px text gives 14 px
        // on every side.
        int padding = (int) nothingCaption.getTextSize();
        nothingCaptionLayout.setPadding(padding, padding, padding, padding);

        View.OnClickListener search = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        };
        searchBtn.setOnClickListener(search);
        searchImage.setOnClickListener(search);
        // Any editor action runs the search and is reported as handled.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search();
                return true;
            }
        });
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty: it hides the clear icon and goes back to
                // the catalogue, while typing alone never starts a search.
                boolean empty = s.toString().trim().length() == 0;
                RepresentationController.this.clearImage.setVisibility(empty ? View.GONE : View.VISIBLE);
                if (empty) {
                    showList(availableList);
                }
            }
        });
        clearImage.setVisibility(View.GONE);
        clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RepresentationController.this.searchText.setText("");
            }
        });

        // The catalogue's first part is asked for here; later parts come only from the "Ещё" row.
        showList(availableList);
        load(availableList, "", 0);
    }

    /** A spinner instead of the empty-list caption. */
    public void setLoading(boolean loading) {
        if (preloaderLayout == null) return;
        preloaderLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        AnimatorRegistry.updateTarget(AnimatorRegistry.SPINNER, preloaderImage, loading, "add_app_preloader", this);
        // The empty caption hides while loading; updateNothing brings it back once a part arrives.
        if (loading) nothingLayout.setVisibility(View.GONE);
    }

    /**
     * Catalogue parts and loaded icons.
     *
     * @return true when the message was handled
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CATALOG_PAGE: {
                Page page = (Page) msg.obj;
                // Every answer, stale or failed, counts down pending, so the spinner still stops.
                pending--;
                if (pending <= 0 && !adding) setLoading(false);
                // A part's query picks its list: empty goes to the catalogue, anything else to the
                // search list.
                CatalogList list = page.query.length() == 0 ? availableList : searchList;
                // A part whose query no longer matches its list's (the user searched again
                // meanwhile) is dropped, and a failed one only shows the toast; either way the
                // rows stay as they were.
                if (page.total < 0 || !page.query.equals(list.query)) {
                    if (page.total < 0) Toast.makeText(activity, failedText, Toast.LENGTH_SHORT).show();
                    updateNothing();
                    return true;
                }
                list.apply(page);
                updateNothing();
                return true;
            }
            case ImageAttachmentUtils.EVENT_IMAGE_LOADED:
                notifyLists();
                // Both lists redraw for the new icon, yet the message is reported as not handled.
                return false;
        }
        return false;
    }

    /** Both lists draw their rows again */
    protected void notifyLists() {
        if (availableList != null) availableList.adapter.notifyDataSetChanged();
        if (searchList != null) searchList.adapter.notifyDataSetChanged();
    }

    protected void search() {
        String query = searchText.getText().toString().trim();
        if (query.length() == 0) {
            showList(availableList);
            return;
        }
        // The old results are cleared and the list marked not loaded before the request, so
        // neither stale rows nor the not-found caption show while it runs.
        searchList.items.clear();
        searchList.loaded = false;
        searchList.adapter.notifyDataSetChanged();
        showList(searchList);
        load(searchList, query, 0);
    }

    private void showList(CatalogList list) {
        availableList.view.setVisibility(list == availableList ? View.VISIBLE : View.GONE);
        searchList.view.setVisibility(list == searchList ? View.VISIBLE : View.GONE);
        updateNothing();
    }

    /** A loaded, empty list shows the nothing-here caption. */
    private void updateNothing() {
        // The search list counts as shown only while its view is visible; otherwise the
        // catalogue's state decides.
        CatalogList shown = searchList.view.getVisibility() == View.VISIBLE ? searchList : availableList;
        boolean nothing = shown.loaded && shown.count() == 0;
        nothingCaption.setText(shown == searchList ? notFoundCaption : noneCaption);
        nothingLayout.setVisibility(nothing ? View.VISIBLE : View.GONE);
    }

    private void onItemClick(final Application2 app) {
        if (app.isMore) {
            // The next part of the visible list is asked from its current count, with its current
            // query.
            CatalogList list = searchList.view.getVisibility() == View.VISIBLE ? searchList : availableList;
            load(list, list.query, list.count());
            return;
        }
        if (adding) return;
        adding = true;
        activity.showProgress(true);
        AppModel.addService(app.getType(), app.getId(), new AppModel.ResultListener() {
            @Override
            public void onResult(boolean ok) {
                // adding and the progress are reset before the liveness check, so they do not stay
                // set when the screen has died.
                adding = false;
                activity.showProgress(false);
                // A screen that died meanwhile gets neither toast nor finish.
                if (!BaseActivity.isActivityAlive(activity)) return;
                if (ok) {
                    Toast.makeText(activity, "Сервис «" + app.getName() + "» добавлен", Toast.LENGTH_SHORT).show();
                    activity.finish();
                } else {
                    Toast.makeText(activity, "Не удалось добавить сервис", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /** In the background; the answer comes as MSG_CATALOG_PAGE. */
    private void load(CatalogList list, final String query, final int offset) {
        // The query is recorded before the thread starts, so a part for any earlier query is
        // recognised as stale when it arrives.
        list.query = query;
        pending++;
        setLoading(true);
        // Taken on the calling thread; the worker only posts to it, so the Page is handled on that
        // handler's thread.
        final Handler handler = activity.getHandler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Page page;
                try {
                    page = requestPage(query, offset);
                } catch (Exception ex) {
                    AppLog.warn("AddApplication", "catalog request failed: " + ex.getMessage());
                    // A failure becomes a Page with total -1 and no items, which handleMessage
                    // turns into the failure toast.
                    page = new Page(query, offset, -1, new ArrayList<Application2>());
                }
                handler.obtainMessage(MSG_CATALOG_PAGE, page).sendToTarget();
            }
        }, "apps-catalog").start();
    }

    /** The part of the catalogue from offset by the query, asked of the server (on the loading thread) */
    protected Page requestPage(String query, int offset) throws Exception {
        // E.g. the second part of a search for "mail box" asks query=mail+box&offset=10&count=10.
        String body = HttpConfigurer.get(ServerConfig.getBaseUrl() + "/api/apps/catalog?query="
                + URLEncoder.encode(query, "UTF-8") + "&offset=" + offset + "&count=" + PAGE_SIZE);
        JSONObject json = new JSONObject(body);
        JSONArray arr = json.getJSONArray("items");
        ArrayList<Application2> items = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            int type = o.getInt("group_id");
            int id = o.getInt("app_id");
            String name = o.optString("name", "");
            // A JSON null icon_url stays null, so no avatar URL is set.
            String iconUrl = o.isNull("icon_url") ? null : o.optString("icon_url");
            // the row's avatar is built from the application element's name and icon

            Element element = ElementFactory.get(id, type);
            element.setName(name);
            if (iconUrl != null) element.setAvatarUrl(iconUrl);
            items.add(new Application2(type, id, name,
                    o.isNull("parent_name") ? null : o.optString("parent_name"), iconUrl));
        }
        // Without numfound the total is this part's size, so no "Ещё" row follows it.
        return new Page(query, offset, json.optInt("numfound", items.size()), items);
    }
}
