/*
 * Runs a global search screen with four kinds of search, switched by searchType: 0, 1 and 2 call a
 * remote search server in pages of 30, and 3 searches marks in the local database through a
 * MarkCursorLoader. performSearch builds the query with buildQueryString, records it in
 * SearchHistory and starts either the loader or a SearchUrlTask. Server pages come back as
 * SearchResult objects under message code 173, and mark pages under the MarkCursorLoader page
 * codes. handleMessage routes both into updateLists, which swaps between the history list and the
 * result list. Follow-up pages run through SearchParamsTask, and the usedRequestKeys set ties each
 * page reply to the request that asked for it.
 */
package app.talvovan.homepage;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.MarkItem;
import app.adapter.MarkListAdapter;
import app.adapter.SearchItem;
import app.adapter.SearchListAdapter;

import app.animation.AppLog;
import app.animation.AsyncTaskBase;
import app.animation.BundleUtils;
import app.animation.ContactsEventSender;
import app.animation.ContextMenu;
import app.animation.CursorMapper;
import app.animation.HttpConfigurer;
import app.animation.JsonUtils;
import app.animation.ListStyler;
import app.animation.MarkCursorLoader;
import app.animation.ServerConfig;
import app.animation.TaskTracker;
import app.animation.ViewUtils;

import ru.talvovan.app_288000054413.utils.AppUtils;
import app.core.ErrorText;

import app.element.ui.ElementMarksController;
import app.element.ui.GlobalSearchController;

import model.Element;
import model.ElementFactory;
import app.model.GroupRules;

import app.element.ui.AppSettings;
import config.FeatureFlags;
import app.settings.SearchHistory;

import app.marks.FavoriteStore;

import text.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.DialogActivity;
import ru.talvovan.app_288000054413.MarkEditActivity;
import ru.talvovan.app_288000054413.OtherUserActivity;
import ru.talvovan.app_288000054413.R;
import ru.talvovan.app_288000054413.utils.DialogConfig;

/**
 * One instance serves one searchType for its whole life, set in initViews from the arguments. It
 * receives the search button clicks through onClick and the background replies through
 * handleMessage. Both adapters and the result lists live in fields that initViews fills only once
 * per cached view.
 */
public class GlobalSearchFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Only stored by onCreateView when the view is first inflated; nothing else in this class
     * reads it.
     */
    private ViewGroup container = null;

    /**
     * Reply of one server search, carried from a task's onPostExecute to handleMessage. A
     * non-empty errorMessage means the request failed, and items is then ignored. searchType lets
     * the fragment drop replies meant for a different search kind.
     */
    public static class SearchResult {
        public String errorMessage = null;
        public ArrayList<SearchItem> items = new ArrayList<>();
        public int searchType = -1;
        public SearchResult(String errorMessage, ArrayList<SearchItem> items, int searchType) {
            this.errorMessage = errorMessage;
            this.items = items;
            this.searchType = searchType;
        }
        /**
         * Null for a first-page reply from SearchUrlTask, which replaces the list. Set to the key
         * from newRequestKey for a follow-up page from SearchParamsTask, which is appended only
         * while that key is still in usedRequestKeys.
         */
        public String requestKey = null;
    }


    private ListView lastQueriesList = null;
    private ListView currentSearchList = null;
    private LinearLayout nothingFoundLayout = null;
    private TextView nothingFoundCaption = null;

    private ImageView clearButton = null;
    private EditText searchEdit = null;
    /**
     * Rows of the history list, which is the backing list of lastQueriesAdapter. updateLists
     * clears and refills this same instance, because the adapter keeps a reference to it and must
     * not be handed a new list.
     */
    private ArrayList<SearchItem> lastQueriesItems = new ArrayList<>();
    /**
     * Rows of the server result list, which is the backing list of currentAdapter. Like
     * lastQueriesItems, it is always refilled in place under a lock on itself.
     */
    private ArrayList<SearchItem> currentItems = new ArrayList<>();
    private SearchListAdapter lastQueriesAdapter = null;
    private SearchListAdapter currentAdapter = null;
    private HorizontalScrollView checkBoxScroll = null;
    private CheckBox userCheckBox = null;
    private CheckBox companyCheckBox = null;
    private CheckBox groupCheckBox = null;
    /**
     * Rows of the mark result list for searchType 3, the backing list of markAdapter, refilled in
     * place by updateLists and the delete action.
     */
    private ArrayList<MarkItem> markItems = new ArrayList<>();
    private MarkListAdapter markAdapter = null;
    /**
     * Id returned by the most recent markCursorLoader.start(); handleMessage ignores any page
     * whose arg1 differs, so pages from a stopped loader are dropped. It is -1 while no load is
     * active.
     */
    private int markRequestId = -1;
    private int markQueryId = -1;
    private MarkCursorLoader markCursorLoader = null;
    /**
     * Shared with both SearchListAdapter instances. It is cleared whenever a new result set is
     * shown, and message 86 removes single entries by key so that the row is drawn again.
     */
    private HashMap<String, Drawable> imageCache = new HashMap<>();
    /**
     * Maps an Element to the imageCache key of its row, so that message 86 can be sent with either
     * the key string or the Element itself.
     */
    private HashMap<Element, String> elementLabels = new HashMap<>();
    /**
     * Search kind: 0 for subjects with the three type checkboxes, 1 for messages, 2 for walls and
     * 3 for local marks. -1 until initViews or applySavedState reads it, and with -1
     * buildQueryStringWithRoot adds no mode parameter.
     */
    public int searchType = -1;
    /**
     * Text waiting to be searched once the view is attached; restoreSearchTextLater submits it and
     * sets it back to null, so it runs only once.
     */
    private String searchText = null;
    private Element defaultElement = null;
    /**
     * Checkbox flags as "u;c;g;" with each flag 1 or 0, for example "1;0;1;" for user and group
     * checked. It is read only when searchType is 0.
     */
    private String checkboxState = "";
    /**
     * Guards initViews, so that a cached view reused by onCreateView is not wired a second time.
     */
    private boolean viewInitialized = false;

    /**
     * Keys of follow-up page requests whose results have not yet been taken. performSearch empties
     * the set, and handleMessage removes a key when its page or error arrives.
     */
    private HashSet<String> usedRequestKeys = new HashSet<>();

    /**
     * Reads the current edit box text and searches it. When the edit box does not exist yet, it
     * passes null, and performSearch then only shows the history.
     */
    private void submitSearchText() {
        String text = null;
        if (searchEdit != null) {
            text = searchEdit.getText().toString();
        }
        performSearch(text);
    }

    /**
     * Builds a key from this fragment's toString and the current time in milliseconds. If the key
     * is already pending, the base key is appended again until it is unused; for example, base
     * "F_5" becomes "F_5F_5" on a clash within the same millisecond. The key is added to
     * usedRequestKeys before it is returned, so the "more" tap guard sees a page as pending from
     * the moment it is requested.
     */
    private String newRequestKey() {
        String baseKey = String.format("%s_%d", this.toString(), System.currentTimeMillis());
        String key = baseKey;
        while (usedRequestKeys.contains(key)) {
            key = String.format("%s%s", key, baseKey);
        }
        usedRequestKeys.add(key);
        return key;
    }

    /**
     * Same as buildQueryStringWithRoot with the root group parameter included; this is used by
     * both the first page and the follow-up pages.
     */
    public static String buildQueryString(String sText, int searchType, int offset, String addParams) {
        return buildQueryStringWithRoot(sText, searchType, offset, addParams, true);
    }

    /**
     * Turns search text into the query-string suffix appended to the search server URL. For
     * example, text "ab", type 0, offset 0 and addParams "&types=user" give
     * "&word=ab&mode=subjects&limit=30&offset=0&types=user", plus "&root_group=<key>" when
     * FeatureFlags has a root group. For type 3 the raw text is returned unchanged and used as the
     * local mark query. An empty result tells the caller there is nothing to search.
     */
    public static String buildQueryStringWithRoot(String sText, int searchType, int offset, String addParams, boolean includeRoot) {
        String mode = "";
        String inner_orgid_str="";
        // Null or empty text gives "" before any type handling, which is the signal performSearch
        // uses to fall back to the history list.
        if ((sText == null) || (sText.length()==0)) {
            return "";
        }

        String sFulltext = "";
        String sParams = "";

        // marks (type 3) are searched locally with the raw text
        if (searchType==3)
        {
            return sText;
        }
        else
        {
            try {
                // URL-encodes the text as UTF-8, so spaces and non-ASCII letters are safe in the
                // query; if encoding throws, "" is returned and the search is skipped like empty
                // input.
                sFulltext = String.format("&word=%s", URLEncoder.encode(sText, "utf-8"));
            } catch (Exception exception) {
                AppLog.exception(exception);
                AppLog.warn("GSEARCH", String.format("getSearchParams error %s", exception.getMessage()));
                return "";
            }

            switch(searchType)
            {
                case 0:
                    mode = "&mode=subjects";
                    break;
                case 1:
                    mode = "&mode=messages";
                    // Message search is narrowed to the current group's numeric id, but only in
                    // corporate or inner-org builds and only when that id is positive.
                    if(FeatureFlags.isCorporate() || FeatureFlags.hasInnerOrg())
                    {
                        Element ingroup = GroupRules.getCurrentGroup();
                        if(ingroup!=null)
                        {
                            int inner_orgid = ingroup.getNumId();
                            if(inner_orgid > 0)
                            {
                                inner_orgid_str = String.format("&inner_orgid=%d",inner_orgid);
                            }
                        }
                    }

                    mode += inner_orgid_str;
                    break;
                case 2:
                    mode = "&mode=walls";
                    break;
            }

            sParams = String.format("%s%s", sFulltext,mode);
            // The limit of 30 matches the page size that the parse methods assume when they decide
            // whether to add a "more" row.
            sParams = String.format("%s&limit=%d&offset=%d", sParams, 30, offset);

            if (addParams != null && addParams.length() > 0) {
                sParams = String.format("%s%s", sParams, addParams);
            }
        }

        // Type 3 has already returned above, so the root group is added only to server queries.
        if (includeRoot) {
            Element root_group = FeatureFlags.getRootGroup();
            if (root_group != null) {
                sParams = String.format("%s&root_group=%s", sParams, root_group.getGroupKey());
            }
        }

        return sParams;
    }

    /**
     * Deferred resubmission of the saved or argument text. It does nothing when there is no
     * pending text or no edit box yet.
     */
    private void restoreSearchTextLater() {
        if (searchText == null) {
            return;
        }
        if (searchEdit == null) {
            return;
        }

        // Posted to the edit box's queue, so the search runs after the current lifecycle step has
        // finished and the views are laid out. The pending text is cleared first so that a later
        // onStart does not search it again. submitSearchText then reads the edit box, which
        // initViews has already filled with the same text.
        searchEdit.post(new Runnable() {
            @Override
            public void run() {
                searchText = null;
                submitSearchText();
            }
        });
    }

    /**
     * The argument keys here are the same ones initViews and applySavedState read back.
     * default_element is expected in the "serId:numId" form that saveViewState writes.
     */
    public static GlobalSearchFragment newInstance(int searchType, String searchText,String checkboxes_string,String default_element) {
        Bundle args = new Bundle();
        args.putInt("search_fragment_type", searchType);
        args.putString("search_fragment_search_string", searchText);
        args.putString("search_fragment_checkbox_string",checkboxes_string);
        args.putString("SEARCH_FRAGMENT_DEFAULT_ELEMENT",default_element);

        GlobalSearchFragment fragment = new GlobalSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each time the fragment comes back, it shows the soft keyboard on the search box after 300
     * ms, and only if a host activity exists when onResume runs.
     */
    @Override
    public void onResume() {
        super.onResume();

        notifyText(getTag());
        invokeAction();

        if (searchEdit != null) {
            if (getHostActivity() != null) {
                // The delay gives the window time to take focus; a keyboard request made before
                // that may not take effect.
                searchEdit.postDelayed(new Runnable() {
                    public void run() {
                        BaseActivity.showKeyboard(getHostActivity(), searchEdit, true);
                    }
                }, 300);
            }
        }
    }

    /**
     * Adds a follow-up page to the result list. The trailing "more" row of the previous page is
     * removed first, so that the list ends with the new page's own "more" row if the server has
     * still more results. For example, 30 rows plus "more" and a new page of 20 rows become 50
     * rows. The image cache and labels are cleared because the rows are rebuilt.
     */
    public void appendSearchResults(ArrayList<SearchItem> items)
    {
        imageCache.clear();
        elementLabels.clear();
        int sCount = currentItems.size();
        // Only the last row is checked, since a page adds at most one "more" row and always adds
        // it at the end.
        if (sCount > 0) {
            SearchItem item = (SearchItem) currentItems.get(sCount - 1);
            if ((item != null) && (item.isMore)) {
                currentItems.remove(sCount - 1);
            }
        }
        ArrayList<SearchItem> items2 = new ArrayList<>();
        items2.addAll(currentItems);
        if (items != null) {
            items2.addAll(items);
        }

        // Copies into a new list because updateLists clears currentItems before adding the given
        // items, so passing currentItems itself would leave it empty.
        updateLists(true,true,false,items2,markItems);
    }

    /**
     * Appends a type name to a comma list. For example, ("user", "group") gives "user,group",
     * (null, "user") gives "user", and an empty or null type leaves the list unchanged.
     */
    public String joinTypes(String param, String type) {
        String result = StringUtils.nonNull(param, "");
        String newType = type;
        if(type == null || type.length() <= 0)
            return result;

        if(result.length() > 0)
            newType = String.format("%s,%s",result, type);

        return newType;
    }

    /**
     * Runs the same notify and action steps as onResume, then schedules the pending search text,
     * if there is any.
     */
    @Override
    public void onStart() {
        super.onStart();

        notifyText(getTag());
        invokeAction();

        restoreSearchTextLater();
    }

    /**
     * For the subject search (type 0) it returns the current checkbox flags as "1;0;1;"-style
     * text. For every other type the given string is returned unchanged; a missing checkbox counts
     * as unchecked.
     */
    public String applyCheckboxState(String cb_state) {
        String string = cb_state;
        if(searchType == 0) {
            int first_flag = (userCheckBox != null) && userCheckBox.isChecked() ? 1 : 0;
            int second_flag = (companyCheckBox != null) && companyCheckBox.isChecked() ? 1 : 0;
            int third_flag = (groupCheckBox != null) && groupCheckBox.isChecked() ? 1 : 0;

            String first = first_flag != 0 ? "1" : "0";
            String second = second_flag != 0 ? "1" : "0";
            String third = third_flag != 0 ? "1" : "0";

            string = String.format("%s;%s;%s;", first, second, third);
        }

        return string;
    }

    /**
     * Returns "" when the edit box is missing or reading it throws, so callers never get null.
     */
    public String getSearchText()
    {
        String sText = "";
        try
        {
            sText = searchEdit.getEditableText().toString();
        }
        catch (Exception exception){}
        return sText;
    }

    /**
     * Builds the history list for the current search kind from SearchHistory. When there is at
     * least one query, it puts a header row first, then one row per saved query. With no saved
     * queries the list is empty, with no header. All the rows are flagged as history, and the tap
     * handler uses that flag to search them instead of opening them.
     */
    public ArrayList<SearchItem> buildLastQueryItems()
    {
        ArrayList<SearchItem> result = new ArrayList<>();
        ArrayList<String> queries = new ArrayList<>();
        String tag = GlobalSearchController.typeToTag(searchType);
        SearchHistory.load(tag,queries,0);
        if (queries.size() > 0) {
            String title = "История поисковых запросов:";
            // The header row has both the history flag and the header flag, so a tap on it is
            // ignored.
            result.add(new SearchItem(true, true, title, "", "", -1, -1, searchType, -1,  null));
            for (int i = 0; i < queries.size(); i++) {
                result.add(new SearchItem(true, false, queries.get(i), "", "", -1, -1, searchType, -1,  null));
            }
        }
        return result;
    }

    /**
     * Stores the type, the current text, the checkbox flags (only for type 0, otherwise "") and
     * the default element. These go under the same keys that newInstance uses, so applySavedState
     * and initViews can read either source. Any exception is swallowed, which leaves a partly
     * filled bundle.
     */
    @Override
    public void saveViewState(Bundle outInstanceState)
    {
        if(outInstanceState == null)
            return;

        try
        {
            int type = searchType;
            BundleUtils.putInt(outInstanceState, "search_fragment_type", type);
            String searchText = getSearchText();
            BundleUtils.putString(outInstanceState, "search_fragment_search_string", searchText);
            boolean isUserSearch = (searchType == 0);
            String checkboxes_string = "";
            if (isUserSearch) {
                int first_flag = (userCheckBox != null) && userCheckBox.isChecked() ? 1 : 0;
                int second_flag = (companyCheckBox != null) && companyCheckBox.isChecked() ? 1 : 0;
                int third_flag = (groupCheckBox != null) && groupCheckBox.isChecked() ? 1 : 0;
                String first = first_flag != 0 ? "1" : "0";
                String second = second_flag != 0 ? "1" : "0";
                String third = third_flag != 0 ? "1" : "0";
                checkboxes_string = String.format("%s;%s;%s;",first, second, third);
            }

            BundleUtils.putString(outInstanceState, "search_fragment_checkbox_string", checkboxes_string);
            if(defaultElement!=null)
            {
                // Written as serId, a colon and numId, for example "5:42".
                String default_element_string = String.format("%d%s%d", defaultElement.getSerId(), ':', defaultElement.getNumId());
                BundleUtils.putString(outInstanceState, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", default_element_string);
            }
        }
        catch(Exception ex){}
    }

    /**
     * Restores the fields from a saved bundle. Each key replaces the current value only when it is
     * present, so missing keys keep what the fragment already holds.
     */
    @Override
    protected void applySavedState(Bundle savedState)
    {
        super.applySavedState(savedState);
        if(savedState == null)
            return;

        // The current searchType is passed as the fallback value, so an absent key leaves it as it
        // is.
        BundleUtils.BundleValue value = BundleUtils.readInt(savedState,"search_fragment_type",searchType);
        if((value!=null) && (value.present))
            searchType = value.number;

        {
            String str;
            value = BundleUtils.readString(savedState,"search_fragment_search_string",searchText);
            if ((value != null) && value.present) {
                str = value.text;
                int len = str.length();
                // An empty saved text is stored as null, which makes restoreSearchTextLater skip
                // the resubmit.
                if (len > 0)
                    searchText = str;
                else
                    searchText = null;
            }
        }

        {
            String str;
            value = BundleUtils.readString(savedState,"search_fragment_checkbox_string",checkboxState);
            if ((value != null) && value.present) {
                str = value.text;
                checkboxState = str;
            }
        }

        {
            // The fallback is the current default element as a key string. A present key that is
            // not a valid reference clears defaultElement.
            String str = "";
            if(defaultElement!=null)
                str = Element.toKeyString(defaultElement);
            value = BundleUtils.readString(savedState,"SEARCH_FRAGMENT_DEFAULT_ELEMENT",str);
            if ((value != null) && value.present) {
                str = value.text;
                AppLog.ElementRef el_ref = Element.parseKey(str);
                if(Element.isValidRef(el_ref))
                {
                    Element element = ElementFactory.getElement(el_ref.type,el_ref.id);
                    defaultElement = element;
                }
                else
                    defaultElement = null;
            }
        }
    }

    /**
     * Builds the "&types=" parameter for the subject search from the checked boxes. For example,
     * user and group checked give "&types=user,group". Corporate builds send "fired" for the
     * second box instead of "company". No box checked, or any type other than 0, gives "", so the
     * server applies no type filter.
     */
    public String buildTypesParam()
    {
        String types = "";
        if(searchType == 0) {
            String param = "";
            if((userCheckBox!=null) && userCheckBox.isChecked())
                param = joinTypes(param, "user");
            if((companyCheckBox!=null) && companyCheckBox.isChecked())
            {
                String type = "company";
                if(FeatureFlags.isCorporate())
                {
                    type = "fired";
                }
                param = joinTypes(param, type);
            }
            if((groupCheckBox!=null) && groupCheckBox.isChecked())
                param = joinTypes(param,"group");

            if(param.length() > 0)
                types = String.format("&types=%s", param);
        }

        return types;
    }

    /**
     * Wires every view once per inflated layout. It reads the type, text, checkbox flags and
     * default element from resolveArgs(savedState), styles both lists, and builds the adapters
     * with the tap handlers. It ends by showing the history and focusing the edit box. The fields
     * it resets here are the ones that the lifecycle callbacks and performSearch later depend on.
     */
    public void initViews(View fragView,Bundle savedState) {
        if (viewInitialized == true)
            return;

        if(fragView == null)
            return;

        lastQueriesList = (ListView) fragView.findViewById(R.id.fragmentGlobalSearchLastQueriesListView);
        currentSearchList = (ListView) fragView.findViewById(R.id.fragmentGlobalSearchCurrentSearchListView);
        checkBoxScroll  = (HorizontalScrollView) fragView.findViewById(R.id.fragmentGlobalSearchCBScroll);
        checkBoxScroll.setScrollbarFadingEnabled(false);
        checkBoxScroll.setHorizontalScrollBarEnabled(true);
        String arg_searchText = "";
        // These are reset so that values left over from an earlier view do not leak in when no
        // arguments are found.
        checkboxState = "";
        searchText = null;
        defaultElement = null;
        Bundle dataHolder = resolveArgs(savedState);
        if (dataHolder != null) {
            searchType = BundleUtils.getInt(dataHolder,"search_fragment_type",-1);
            arg_searchText = BundleUtils.getString(dataHolder,"search_fragment_search_string","");
            checkboxState = BundleUtils.getString(dataHolder,"search_fragment_checkbox_string","");
            String modificatedString = BundleUtils.getString(dataHolder,"SEARCH_FRAGMENT_DEFAULT_ELEMENT","");
            AppLog.ElementRef el_ref = Element.parseKey(modificatedString);
            if(Element.isValidRef(el_ref))
            {
                Element element = ElementFactory.getElement(el_ref.type,el_ref.id);
                defaultElement = element;
            }
        }
        // The argument text becomes the pending search, which onStart later submits through
        // restoreSearchTextLater.
        if (arg_searchText.length() > 0) {
            searchText = arg_searchText;
        }

        // The three checkboxes are looked up only for the subject search; for other types they
        // stay null, and every method reading them treats null as unchecked.
        boolean isUserSearch = (searchType == 0);
        if (isUserSearch) {
            userCheckBox = (CheckBox) fragView.findViewById(R.id.fragmentGlobalSearchFirstCheckBox);
            companyCheckBox = (CheckBox) fragView.findViewById(R.id.fragmentGlobalSearchSecondCheckBox);
            groupCheckBox = (CheckBox) fragView.findViewById(R.id.fragmentGlobalSearchThirdCheckBox);
            String checkBoxString1 = FeatureFlags.isCorporate() ? "Сотрудники" : "Пользователи";
            String checkBoxString2 = FeatureFlags.isCorporate() ? "Бывшие" : "Организации";
            String checkBoxString3 = FeatureFlags.isCorporate() ? "Группы": "Сообщества";
            userCheckBox.setText(checkBoxString1);
            companyCheckBox.setText(checkBoxString2);
            groupCheckBox.setText(checkBoxString3);
            userCheckBox.setTextColor(Color.parseColor("#FFFFFF"));
            companyCheckBox.setTextColor(Color.parseColor("#FFFFFF"));
            groupCheckBox.setTextColor(Color.parseColor("#FFFFFF"));
            ViewUtils.styleCheckBox(userCheckBox, getHostActivity());
            ViewUtils.styleCompoundButton(userCheckBox);
            ViewUtils.styleCheckBox(companyCheckBox, getHostActivity());
            ViewUtils.styleCompoundButton(companyCheckBox);
            ViewUtils.styleCheckBox(groupCheckBox, getHostActivity());
            ViewUtils.styleCompoundButton(groupCheckBox);
            // Default flags when no saved state exists: corporate builds start with the first and
            // third boxes checked and the second unchecked; other builds start with all three
            // unchecked.
            boolean modificatedFirst = FeatureFlags.isCorporate();
            boolean modificatedSecond = false;
            boolean modificatedThird = FeatureFlags.isCorporate();
            // Each flag is read with a default of 0, so a short or malformed string such as "1;"
            // checks the first box and leaves the rest unchecked.
            if(checkboxState.length() > 0 )
            {
                StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(checkboxState);
                modificatedFirst  = (tokenizer.nextInt(";",0) == 1 ? true : false);
                modificatedSecond = (tokenizer.nextInt(";",0) == 1 ? true : false);
                modificatedThird  = (tokenizer.nextInt(";",0) == 1 ? true : false);
            }
            userCheckBox.setChecked(modificatedFirst);
            companyCheckBox.setChecked(modificatedSecond);
            groupCheckBox.setChecked(modificatedThird);
        }

        // The checkbox strip is shown only for the subject search.
        checkBoxScroll.setVisibility(isUserSearch ? View.VISIBLE : View.GONE);

        lastQueriesList.setTranscriptMode(0);
        lastQueriesList.setDivider(null);
        lastQueriesList.setScrollbarFadingEnabled(false);
        lastQueriesList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListStyler.style(lastQueriesList,getHostActivity(),true);

        currentSearchList.setTranscriptMode(0);
        currentSearchList.setDivider(null);
        currentSearchList.setScrollbarFadingEnabled(false);
        currentSearchList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListStyler.style(currentSearchList,getHostActivity(),true);

        LinearLayout imgBtn = (LinearLayout)fragView.findViewById(R.id.fragmentGlobalSearchBtnSearch);
        ImageView imgSearch = (ImageView)fragView.findViewById(R.id.fragmentGlobalSearchImgSearch);
        // Both the button layout and its icon start a search through onClick.
        imgBtn.setOnClickListener(this);
        imgSearch.setOnClickListener(this);

        clearButton = (ImageView) fragView.findViewById(R.id.fragmentGlobalSearchTextClearImage);
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    if (searchEdit != null) {
                        searchEdit.setText("");
                    }
                }
            });
            // The clear button is visible only when the initial text is non-empty; after that the
            // text watcher keeps it in step.
            clearButton.setVisibility(!StringUtils.isEmpty(arg_searchText) ? View.VISIBLE : View.GONE);
        }
        searchEdit = (EditText) fragView.findViewById(R.id.fragmentGlobalSearchSearchText);
        ViewUtils.configureEditText(searchEdit,null);
        ViewUtils.styleText(searchEdit);
        searchEdit.setText(arg_searchText);
        searchEdit.setSelection(arg_searchText.length());
        searchEdit.setSingleLine(true);
        searchEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                searchEdit.postDelayed(new Runnable() {
                    public void run() {
                        BaseActivity.showKeyboard(getHostActivity(), searchEdit, true);
                    }
                }, 100);
            }
        });
        // Clearing the text, by hand or with the clear button, switches back to the history list
        // at once, and the clear button's visibility follows the text.
        searchEdit.addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s)
            {
                String sText = s != null ? s.toString() : null;
                boolean isEmpty = StringUtils.isEmpty(sText);
                if (isEmpty) {
                    refreshLastQueries();
                }
                if (clearButton != null) {
                    int visibility = isEmpty == false ? View.VISIBLE : View.GONE;
                    clearButton.setVisibility(visibility);
                }
            }
        });
        nothingFoundLayout = (LinearLayout) fragView.findViewById(R.id.fragmentGlobalSearchCurrentSearchNothingFoundLayout);
        nothingFoundCaption = (TextView) fragView.findViewById(R.id.fragmentGlobalSearchCurrentSearchNothingFoundCaption);
        ViewUtils.styleText(nothingFoundCaption);
        setNothingFoundVisible(false);

        // Plain row tap: opens the row's SearchItem. It is handed only to currentAdapter, and
        // openItem ignores history rows.
        final View.OnClickListener onClickFunc = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(v!=null)
                {
                    SearchItem item = (SearchItem)v.getTag();
                    openItem(item);
                }
            }
        };

        // Main row handler, shared by both adapters. It pages on "more" rows, re-runs history
        // queries, and opens results in a way that depends on searchType.
        final View.OnClickListener onLongClickFunc = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(v != null)
                {
                    SearchItem item = (SearchItem)v.getTag();
                    if(item == null)
                        return;
                    boolean isMore = item.isMore;
                    if(isMore)
                    {
                        // Any pending page request blocks another, so repeated taps on "more"
                        // start only one follow-up request at a time. performSearch empties the
                        // set, which unblocks paging after a new search.
                        if(usedRequestKeys.size() > 0)
                            return;
                        int offset = item.offset;
                        String searchText = item.query;
                        int type = item.searchType;
                        String addParams = item.addParams;
                        // The query, type and extra parameters all come from the "more" row
                        // itself, so the next page matches the original search even if the edit
                        // box has changed since then.
                        new SearchParamsTask("Поиск",String.format("offset=%d,word=%s,searchType=%d,addParams=%s",offset,searchText,type,addParams),
                                GlobalSearchFragment.this,searchText,addParams,offset,newRequestKey()).execute();
                    }
                    else
                    {
                        // History rows put their query back into the edit box with the caret at
                        // the end and search it again, which also moves it in SearchHistory
                        // through performSearch.
                        boolean isHistory = item.isHistory;
                        if(isHistory)
                        {
                            boolean isHeader = item.isHeader;
                            if(isHeader)
                                return;
                            String query = item.title;
                            if(searchEdit!=null)
                            {
                                searchEdit.setText(query);
                                if (query != null)
                                    searchEdit.setSelection(query.length());
                            }
                            performSearch(query);
                        }
                        else
                        {
                            // The fragment's current type decides the action, not the row's
                            // searchType.
                            int searchType = GlobalSearchFragment.this.searchType;

                            if(searchType == 0)
                            {
                                openItem(item);
                            }
                            else if(searchType==1)
                            {
                                Intent intent = new Intent(getActivity(), OtherUserActivity.class);
                                // A message result opens the sender's screen, carrying the search
                                // word so that screen can start with the same search.
                                Element element = Element.create(2,item.id);
                                BundleUtils.putExtra(intent, "bundle_param_element", element);
                                String action = StringUtils.getFragmentString(GlobalSearchFragment.this, R.string.action_messages_with_user);
                                BundleUtils.putExtra(intent, "user_activity", action);
                                BundleUtils.putExtra(intent, "messages_start_search_string", item.query);
                                BundleUtils.putBooleanExtra(intent, "from_default",true);
                                BaseActivity.startActivityLogged(getActivity(), intent, String.format("gsf:glob_search user_msgs u=%s w=%s",item.id,StringUtils.nonNull(item.query,"(null)")));

                            }
                            else if(searchType==2)
                            {
                                // For wall results, parseResponse sets id to the channel number
                                // and subId to the topic parsed from the row id.
                                int topicId = item.subId;
                                int forumId = item.id;
                                // a row of this page names a channel with a feed
                                ElementFactory.get(forumId, 9).setHasForum(true);
                                Intent intent = BaseActivity.createForumIntent(getActivity(),forumId,topicId,true,item.query);
                                if (intent != null) {
                                    BaseActivity.startActivityLogged(getActivity(), intent, String.format("gsf:glob_search forum %d:%d t=%s",forumId,topicId,StringUtils.nonNull(item.query,"(null)")));
                                }
                            }
                        }
                    }
                }
            }
        };
        // The history adapter gets no plain-tap handler, so its rows respond only through
        // onLongClickFunc.
        lastQueriesAdapter = new SearchListAdapter(getHostActivity(), lastQueriesItems, onLongClickFunc, null, imageCache,elementLabels);
        lastQueriesList.setAdapter(lastQueriesAdapter);
        // Marks use their own adapter and row type; all other types use a SearchListAdapter over
        // currentItems.
        if(searchType == 3)
        {
            // Opens the context menu of a mark row with rename, go-to-folder (only when the mark
            // has an element) and delete. Fixed and read-only marks get no menu.
            final View.OnClickListener actionListener = new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if(v != null)
                    {
                        final MarkItem mark = (MarkItem)v.getTag();
                        if((mark != null) && (mark.isFixed == false) && (mark.isReadOnly == false))
                        {
                            Element element = mark.element;
                            ArrayList<ContextMenu.ContextMenuItem> items = new ArrayList<>();
                            items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", StringUtils.getString(R.string.action_mark_change_name), new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    if(element == null)
                                        return;

                                    ElementMarksController.changeMarkName(GlobalSearchFragment.this.getHostActivity(),mark,element.getNumId(),element.getSerId(),"emrc_popup:change_mark");
                                }
                            }));

                            if(element != null)
                            {
                                String itemText = StringUtils.getString(R.string.action_mark_go_to_folder);
                                items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_open", itemText, new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        if(element == null)
                                            return;
                                        ElementMarksController.openMarkFolder(GlobalSearchFragment.this.getHostActivity(),mark);
                                    }
                                }));
                            }

                            items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete", StringUtils.getString(R.string.action_mark_delete_name), new View.OnClickListener(){
                                @Override
                                public void onClick(View view)
                                {
                                    // Deletion needs confirmation; only button index 2 of the
                                    // dialog removes the mark.
                                    DialogConfig config = new DialogConfig("Пометка", "Удалить пометку?", 2, -1);
                                    DialogActivity.showDialog(getHostActivity(),config,new DialogConfig.ConfirmListener()
                                    {
                                        @Override
                                        public void onButton(DialogConfig config, int buttonIndex)
                                        {
                                            if(buttonIndex == 2)
                                            {
                                                try {
                                                    FavoriteStore.removeMark(mark.element, mark.increment);
                                                } catch (Exception ex) {
                                                    AppLog.exception(ex);
                                                    AppLog.warn("GSF", "MarksSubscriber.uiRemoveMark();");
                                                }
                                                // The mark is removed from the store first. Even if
                                                // that throws, it is still taken out of the visible
                                                // list.
                                                if(markItems!=null)
                                                {
                                                    synchronized (markItems)
                                                    {
                                                        markItems.remove(mark);
                                                        if(markAdapter!=null)
                                                            markAdapter.notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                        }
                                    },false);
                                }
                            }));
                            // The menu is placed at the host activity's stored menu point within
                            // the screen bounds.
                            BaseActivity activity2 = getHostActivity();
                            Point point = activity2.getMenuPoint();
                            ContextMenu.show(items, activity2, v, point.x, point.y, activity2.getScreenWidth(), activity2.getScreenHeight(), false);
                        }
                    }
                }
            };
            // The first click listener handles row selection. A row flagged isSearchItem restarts
            // the local search from that row's startId, and any other row opens the mark editor.
            markAdapter = new MarkListAdapter(getHostActivity(), markItems, actionListener, new MarkListAdapter.MarkClickListener() {
                @Override
                public void onMarkSelected(MarkItem item) {
                    if (item != null) {
                        // The running loader is stopped and markRequestId is set to -1 before the
                        // new loader starts, so late pages from the old loader fail the id check
                        // in handleMessage.
                        if(item.isSearchItem)
                        {
                            if(markCursorLoader!=null) {
                                markCursorLoader.stop();
                            }
                            markRequestId = -1;
                            String orderString=AppSettings.MarkQueryBuilder.buildOrder(-1,-1,-1,-1,true);
                            final String query = item.searchText;
                            // Loads pages of 30 rows ordered by the default mark order, starting
                            // at item.startId, and tags each row with the same query so a later
                            // isSearchItem row can continue it.
                            markCursorLoader=new MarkCursorLoader(query,orderString, "MRK_TEXT",getHandler(),30,item.startId,new CursorMapper(){
                                @Override
                                public Object map(Cursor cursor)
                                {
                                    MarkItem markItem = null;
                                    if(cursor != null)
                                    {
                                        // The cursor columns are read by position, so this mapping
                                        // depends on the column order of the mark query; the same
                                        // positions are used in performSearch's mapper.
                                        int id    = cursor.getInt(0);
                                        int numid = cursor.getInt(1);
                                        int serid = cursor.getInt(2);
                                        int increment = cursor.getInt(7);
                                        int element_numid = cursor.getInt(4);
                                        int element_serid = cursor.getInt(5);
                                        int reminder = cursor.getInt(8);
                                        int datemodify = cursor.getInt(10);
                                        int date = cursor.getInt(11);
                                        int flag = cursor.getInt(12);
                                        String text = cursor.getString(13);
                                        int state = cursor.getInt(14);

                                        Element element = ElementFactory.getElement(element_serid,element_numid);
                                        markItem = new MarkItem(element,serid,text,date,flag,datemodify,increment,reminder,state,-1,false,false,id,numid);
                                        markItem.searchText = query;
                                    }
                                    return markItem;
                                }
                            });
                            // The returned id is what handleMessage compares against each page
                            // message's arg1.
                            markRequestId = markCursorLoader.start();
                        }
                        else
                        {
                            // The editor opens only when the mark has an element with non-negative
                            // serId and numId; otherwise the tap does nothing.
                            int numid = -1;
                            int serid = -1;
                            Element element = item.element;
                            if(element != null)
                            {
                                numid = element.getNumId();
                                serid = item.element.getSerId();
                            }
                            if ((numid >=0 ) && (serid >=0)) {
                                Intent intent = new Intent(getHostActivity(), MarkEditActivity.class);
                                BundleUtils.putExtra(intent, "bundle_param_element", Element.create(serid, numid));
                                BundleUtils.putIntExtra(intent, "mark_ser_id", item.serId);
                                BundleUtils.putIntExtra(intent, "mark_num_id", item.numId);
                                BundleUtils.putIntExtra(intent, "mark_increment_id", item.increment);
                                BundleUtils.putIntExtra(intent, "mark_flag", item.flag);
                                BundleUtils.putIntExtra(intent, "mark_reminder", item.reminder);
                                BundleUtils.putExtra(intent, "mark_periodic_reminder", StringUtils.nonNull(FavoriteStore.getPeriodicReminder(item.serId, item.numId), ""));
                                BundleUtils.putIntExtra(intent, "mark_date_modify", item.dateModify);
                                BundleUtils.putExtra(intent, "mark_text", item.text);
                                BundleUtils.putExtra(intent, "mark_search_text", item.searchText);
                                BaseActivity.startActivityFromFragment(GlobalSearchFragment.this, intent, String.format("gsf:global_search:mark e=%d:%d inc=%d", serid, numid, item.increment));
                            }
                        }
                    }
                }
            }, new MarkListAdapter.MarkClickListener() {
                // The second click listener opens the marked element itself, with the same
                // non-negative id check.
                @Override
                public void onMarkSelected(MarkItem item) {
                    if (item != null) {
                        Element element = item.element;
                        int numid = -1;
                        int serid = -1;
                        if(element != null)
                        {
                            numid = element.getNumId();
                            serid = item.element.getSerId();
                        }
                        if ((numid >=0 ) && (serid >=0)) {
                            BaseActivity.openElement(getHostActivity(), numid, serid);
                        }
                    }
                }
            }, null, new View.OnLongClickListener()
            {
                // A long press on a mark row acts like a tap on its menu button: the row's menu
                // button view is passed to actionListener. It returns true only when a view was
                // given, so the press is then consumed.
                @Override
                public boolean onLongClick(View v)
                {
                    if (v != null) {
                        ImageView imgMenu = null;
                        try {
                            imgMenu = (ImageView) v.findViewById(R.id.oneMarkMenuBtn);
                        }
                        catch (Exception ex) {
                        }

                        if (imgMenu != null) {
                            actionListener.onClick(imgMenu);
                        }
                        return true;
                    }

                    return false;
                }
            }, null, this, true);
            // For type 3, currentAdapter stays null, and every path that notifies it checks for
            // null.
            currentSearchList.setAdapter(markAdapter);
        } else{
            // Both SearchListAdapters share imageCache and elementLabels, so the image updates of
            // message 86 apply to whichever list shows the row.
            currentAdapter = new SearchListAdapter(getHostActivity(), currentItems, onLongClickFunc, onClickFunc, imageCache,elementLabels);
            currentSearchList.setAdapter(currentAdapter);
        }

        // Starts on the history list; a pending search replaces it later from onStart.
        refreshLastQueries();
        searchEdit.requestFocus();
        viewInitialized = true;
    }


    @Override
    public String describe()
    {
        return String.format("GlobalSearchFragment>%s",GlobalSearchController.typeToTag(searchType));
    }

    /**
     * Starts a new search and cancels any interest in earlier follow-up pages. Empty text shows
     * the history instead. Non-empty text is saved to history, then marks are loaded locally, and
     * the other types request the first server page through SearchUrlTask. Results arrive later
     * through handleMessage.
     */
    public void performSearch(String sText)
    {
        // Clearing the pending keys makes handleMessage drop any follow-up page that arrives late
        // from the previous search, and it lets the "more" row page again.
        usedRequestKeys.clear();

        String types_param = buildTypesParam();
        String query = buildQueryString(sText,searchType,0,types_param);
        // buildQueryString returns "" for null or empty text or for an encoding failure, and no
        // request is made in those cases.
        if(query.length()==0)
        {
            refreshLastQueries();
            return;
        }

        // Only non-empty text reaches this point, since empty text returned above; each submitted
        // query is added to the history of its type.
        if(sText!=null)
        {
            SearchHistory.add(GlobalSearchController.typeToTag(searchType),sText);
        }

        // marks are searched in the local database, other types on the server
        if(searchType == 3)
        {
            // The old loader is stopped and the id is set to -1 before the list is cleared, so
            // none of its pages can land in the new result.
            markRequestId = -1;
            markQueryId = -1;
            if(markCursorLoader!=null) {
                markCursorLoader.stop();
                markCursorLoader = null;
            }
            // The visible mark list is emptied on the UI thread right away, so old marks are not
            // shown while the new query loads.
            if(markAdapter != null)
            {
                BaseActivity.runOnUi(getHostActivity(), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(markItems != null)
                        {
                            synchronized (markItems)
                            {
                                markItems.clear();
                                if(markAdapter != null)
                                    markAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }

            // A new loader is created for each type-3 search, because the old one was stopped and
            // released above.
            if(markCursorLoader==null) {
                String orderString=AppSettings.MarkQueryBuilder.buildOrder(-1,-1,-1,-1,true);
                final String query_final = query;
                // For type 3 the query is the raw search text, which MarkCursorLoader matches in
                // the MRK_TEXT field, 30 rows per page from the start.
                markCursorLoader = new MarkCursorLoader(query,orderString,"MRK_TEXT", getHandler(),30,-1, new CursorMapper() {
                    @Override
                    public Object map(Cursor cursor)
                    {
                        MarkItem item = null;
                        if(cursor != null) {
                            int id = cursor.getInt(0);
                            int numid = cursor.getInt(1);
                            int serid = cursor.getInt(2);
                            int increment = cursor.getInt(7);
                            int element_numid = cursor.getInt(4);
                            int element_serid = cursor.getInt(5);
                            int reminder = cursor.getInt(8);
                            int datemodify = cursor.getInt(10);
                            int date = cursor.getInt(11);
                            int flag = cursor.getInt(12);
                            String text = cursor.getString(13);
                            int state = cursor.getInt(14);

                            Element element = ElementFactory.getElement(element_serid,element_numid);
                            item = new MarkItem(element,serid,text,date,flag,datemodify,increment,reminder,state,-1,false,false,id,numid);
                            item.searchText = query_final;
                        }
                        return item;
                    }
                });
            }
            else {
                markCursorLoader.setQuery(query);
            }
            // handleMessage accepts only pages carrying this id.
            markRequestId = markCursorLoader.start();
        }
        else
        {
            // The first page has no request key, so its reply replaces the result list instead of
            // appending. types_param is passed on so that "more" rows repeat the same type filter.
            String url = ServerConfig.getSearchServer();
            url = AppUtils.searchUrl(url);
            url = String.format("%s%s",url,query);
            AppLog.info("GSF", String.format("solr=%s", url));
            new SearchUrlTask(url,"Поиск",String.format("search params=%s",query),this,sText,types_param).execute();
        }
    }

    /**
     * Reloads the history for the current type and shows it in place of the results, with the
     * selection reset to the top.
     */
    public void refreshLastQueries()
    {
        ArrayList<SearchItem> items = buildLastQueryItems();
        boolean isSearch = false;
        updateLists(isSearch, true,true,items,markItems);
    }


    /**
     * Opens the row's element by id and subId through BaseActivity.openElement; history rows and
     * null do nothing.
     */
    public void openItem(SearchItem item)
    {
        if(item != null) {
            boolean isHistory = item.isHistory;
            if (isHistory) {
                return;
            }
            int id = item.id;
            int forum = item.subId;

            BaseActivity.openElement(getHostActivity(), id, forum);
        }
    }


    /**
     * Shows or hides the "nothing found" panel. Showing it also hides both lists. Hiding it does
     * not bring a list back; updateLists does that when it has rows.
     */
    public void setNothingFoundVisible(boolean visible)
    {
        if((nothingFoundLayout!=null) && (nothingFoundCaption!=null))
        {
            if(visible == true)
            {
                if (lastQueriesList != null) {
                    lastQueriesList.setVisibility(View.GONE);
                    lastQueriesList.requestLayout();
                }
                if (currentSearchList != null) {
                    currentSearchList.setVisibility(View.GONE);
                    currentSearchList.requestLayout();
                }
            }

            nothingFoundCaption.setText("Ничего не найдено");
            nothingFoundLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Central list switcher. isSearch false shows the history list filled with items. isSearch
     * true fills currentItems, or markItems for type 3, and shows the result list only when the
     * relevant list is non-empty. sendToUI true posts the refill and adapter notification to the
     * UI thread; false refills the lists directly without notifying the adapters. Nothing happens
     * before initViews has found both lists.
     */
    public void updateLists(final boolean isSearch,final boolean sendToUI, final boolean resetSelection, final ArrayList<SearchItem> items, final ArrayList<MarkItem> marks)
    {
        if((lastQueriesList != null) && (currentSearchList != null))
        {
            // The visibility switch for history happens on the calling thread at once; only the
            // data refill is posted.
            if(isSearch == false)
            {
                currentSearchList.setVisibility(View.GONE);
                currentSearchList.requestLayout();
                lastQueriesList.setVisibility(View.VISIBLE);
                lastQueriesList.requestLayout();
                // The refill and notify run together inside the lock on the same list the adapter
                // reads.
                if(sendToUI == true)
                {
                    BaseActivity.runOnUi(getHostActivity(), new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (lastQueriesItems != null)
                            {
                                synchronized (lastQueriesItems)
                                {
                                    lastQueriesItems.clear();
                                    lastQueriesItems.addAll(items);
                                    if (lastQueriesAdapter != null)
                                    {
                                        lastQueriesAdapter.notifyDataSetChanged();
                                    }
                                }
                            }

                            if(resetSelection)
                                lastQueriesList.setSelection(0);
                        }
                    });
                }
                else
                {
                    // Without sendToUI the adapter is not notified, so the caller must trigger a
                    // redraw itself.
                    if(lastQueriesItems != null)
                    {
                        synchronized (lastQueriesItems)
                        {
                            lastQueriesItems.clear();
                            lastQueriesItems.addAll(items);
                        }
                    }
                }
            }
            else
            {
                // Decides whether the result list replaces the history list: the marks count for
                // type 3 and the items count for other types. An empty result leaves the current
                // list visible, behind the "nothing found" panel that the callers show.
                boolean markListVisible = false;
                if(searchType == 3) {
                    if ((marks != null) && (marks.size() > 0)) {
                        markListVisible = true;
                    }
                } else {
                    if ((items != null) && (items.size() > 0)) {
                        markListVisible = true;
                    }
                }
                // Direct refill, with no adapter notification, matching the history branch.
                if (sendToUI == false)
                {
                    if(searchType == 3)
                    {
                        if (markItems != null)
                        {
                            synchronized (markItems)
                            {
                                markItems.clear();
                                markItems.addAll(marks);
                            }
                        }
                    }
                    else
                    {
                        if (currentItems != null)
                        {
                            synchronized (currentItems)
                            {
                                currentItems.clear();
                                currentItems.addAll(items);
                            }
                        }
                    }

                }
                else
                {
                    // Copied into a final local so the posted runnable can read it.
                    final boolean ok = markListVisible;
                    BaseActivity.runOnUi(getHostActivity(), new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // With no results the lists are not switched here;
                            // setNothingFoundVisible has already hidden them.
                            if (ok) {
                                lastQueriesList.setVisibility(View.GONE);
                                lastQueriesList.requestLayout();
                                currentSearchList.setVisibility(View.VISIBLE);
                                currentSearchList.requestLayout();
                            }

                            if(searchType == 3) {
                                if (markItems != null) {
                                    synchronized (markItems) {
                                        markItems.clear();
                                        markItems.addAll(marks);
                                        if (markAdapter != null) {
                                            markAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                            else
                                {
                                if(currentItems != null)
                                {
                                    synchronized (currentItems)
                                    {
                                        currentItems.clear();
                                        currentItems.addAll(items);
                                        if(currentAdapter != null)
                                        {
                                            currentAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }

                            if(resetSelection)
                                currentSearchList.setSelection(0);
                        }
                    });
                }
            }
        }
    }



    /**
     * Replaces the result list with a first-page server reply. It shows "nothing found" when the
     * reply is null or empty, and clears the image state because the rows are new. The copy guards
     * against updateLists clearing the same list it adds from.
     */
    public void showResults(ArrayList<SearchItem> items,final boolean resetSelection)
    {
        final boolean hideNothingFound = (items != null) && items.size() > 0;
        imageCache.clear();
        elementLabels.clear();
        ArrayList<SearchItem> items2 = new ArrayList<>();
        if (items != null)
            items2.addAll(items);
        setNothingFoundVisible(!hideNothingFound);
        updateLists(true,true,resetSelection,items2,markItems);
    }


    /**
     * Dispatches replies from the mark loader, the search tasks and image updates. It returns true
     * only for handled mark pages and for search results of the current type; everything else
     * falls through to false.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what) {
            // Message 3 only redraws the mark list from its current data and returns false.
            case 3:
                if(markAdapter != null)
                    markAdapter.notifyDataSetChanged();
                return false;
            // A mark page from MarkCursorLoader: arg1 is the loader request id and arg2 > 0 means
            // the page continues the previous one. Only type 3 handles these.
            case MarkCursorLoader.MSG_FIRST_PAGE:
            case MarkCursorLoader.MSG_NEXT_PAGE:
            {
                if(searchType!=3)
                    return false;
                // Pages from a stopped or replaced loader carry an old id and are dropped here.
                if(msg.arg1 != markRequestId)
                    return false;
                boolean append = msg.arg2 > 0 ? true:false;

                Object obj=null;
                ArrayList<MarkItem> items=null;
                // Non-MarkItem entries in the page are skipped; a missing or non-list obj leaves
                // items null.
                if((msg.obj!=null) && (msg.obj instanceof ArrayList))
                {
                    items=new ArrayList<MarkItem>();
                    ArrayList<Object> aItems=(ArrayList<Object>) msg.obj;
                    for(int i=0;i<aItems.size();i++)
                    {
                        obj = aItems.get(i);
                        if(obj instanceof MarkItem)
                        {
                            items.add((MarkItem)obj);
                        }
                    }
                }

                // On append, the existing rows are kept in front of the new page, and any existing
                // row that also occurs in the new page is dropped from the front part, so it
                // appears once at its new position. For example, existing [A, B] with new page [B,
                // C] give [A, B, C].
                if(append == true)
                {
                    ArrayList<MarkItem> itemsExisting = markItems;
                    if ((itemsExisting != null) && (itemsExisting.size() > 0)) {
                        ArrayList<MarkItem> itemsTmp = new ArrayList<>();
                        itemsTmp.addAll(itemsExisting);
                        if(items == null)
                        {
                            items = new ArrayList<>();
                        }

                        MarkItem item;
                        for(int i=0;i<items.size();i++)
                        {
                            item=items.get(i);
                            // The check uses the list's contains, which relies on how MarkItem
                            // compares instances.
                            if(itemsTmp.contains(item))
                            {
                                itemsTmp.remove(item);
                            }
                        }

                        items.addAll(0,itemsTmp);
                    }
                }


                // An empty or null page shows "nothing found"; with append, the existing rows
                // count, so a later empty page keeps the list.
                int size = (items!=null) ? items.size() : 0;
                boolean hideNothingFound = (size>0);
                boolean isSearch = true;
                boolean sendToUI = true;
                boolean resetSelection = true;
                setNothingFoundVisible(!hideNothingFound);
                // currentItems is passed only to satisfy the signature; for type 3, updateLists
                // takes the mark list argument.
                updateLists(isSearch,sendToUI,resetSelection,currentItems,items);
            }
                return true;
            // A SearchResult from SearchUrlTask or SearchParamsTask. Replies for another
            // searchType fall through to false, so an instance of a different type can handle
            // them.
            case 173:
                {
                    Object obj = msg.obj;
                    if((obj!=null) && (obj instanceof GlobalSearchFragment.SearchResult)) {
                        GlobalSearchFragment.SearchResult result = (GlobalSearchFragment.SearchResult) obj;
                        int search_type = result.searchType;
                        // An error is shown as a toast and its key is released, so paging can be
                        // tried again; the visible list stays as it was.
                        if(search_type == searchType) {
                            if((result.errorMessage!=null) && (result.errorMessage.length() > 0))
                            {
                                Toast.makeText(getHostActivity(),result.errorMessage,Toast.LENGTH_SHORT).show();
                                if(result.requestKey!=null)
                                    usedRequestKeys.remove(result.requestKey);
                            }
                            else
                            {
                                if(result.requestKey!=null)
                                {
                                    // A follow-up page is appended only if its key was still
                                    // pending. After performSearch has cleared the set, remove
                                    // returns false and the stale page is dropped.
                                    if(usedRequestKeys.remove(result.requestKey)) {
                                        appendSearchResults(result.items);
                                    }
                                }
                                else
                                {
                                    // A first-page reply replaces the list and scrolls to the top.
                                    showResults(result.items,true);
                                }
                            }
                            return true;
                        }
                    }
                }
                break;
            // Image update: obj is either the cache key string or an Element, which is mapped to
            // its key through elementLabels. The cached image for that key is removed, then the
            // visible rows are rebound.
            case 86:
            {
                Object obj = msg.obj;
                String itemKey = null;
                if (obj != null)
                {
                    if (obj instanceof String)
                    {
                        itemKey = (String)obj;
                    }
                    else if (obj instanceof Element)
                    {
                        if (elementLabels != null)
                        {
                            synchronized (elementLabels)
                            {
                                itemKey = elementLabels.get((Element)msg.obj);
                            }
                        }
                    }
                    if (itemKey != null)
                    {
                        // Removing the cached drawable makes the adapter fetch the image again
                        // when the row is drawn.
                        if ((imageCache != null) && (imageCache.containsKey(itemKey)))
                        {
                            synchronized (imageCache)
                            {
                                imageCache.remove(itemKey);
                            }
                        }
                    }
                    if (currentSearchList != null)
                    {
                        try
                        {
                            // Each visible row is redrawn by calling the adapter's getView with
                            // the row's current child view as convertView, so only on-screen rows
                            // are rebuilt, without a full data refresh.
                            int firstVisible = currentSearchList.getFirstVisiblePosition();
                            int lastVisible = currentSearchList.getLastVisiblePosition();
                            for (int i = firstVisible; i <= lastVisible; i++)
                            {
                                View convertView = currentSearchList.getChildAt(i - firstVisible);
                                currentSearchList.getAdapter().getView(i, convertView, currentSearchList);
                            }
                        }
                        catch (Exception ex)
                        {
                            AppLog.exception(ex);
                            AppLog.warn("GSEARCH", "GlobalSearchFragment repaintAllVisible exception");
                        }
                    }
                }
                break;
            }
        }
        return false;
    }

    /**
     * Only logs timing around the base call; the logTime result from the first call is passed to
     * the second.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        long ts = AppUtils.logTime("GSF.onActivityCreated>", 0L);
        AppUtils.logTime("GSF.onActivityCreated<", ts);
    }


    /**
     * Both the search button layout and its icon submit the edit box text; other view ids are
     * ignored.
     */
    @Override
    public void onClick(View v)
    {
        if(v!=null) {
            int id = v.getId();
            switch (id) {
                case R.id.fragmentGlobalSearchBtnSearch:
                case R.id.fragmentGlobalSearchImgSearch:
                    submitSearchText();
                    break;
            }
        }
    }

    /**
     * Inflates and wires the layout only on the first call and caches it. Later calls reuse the
     * cached view after detachView, so list contents and adapters survive being recreated.
     * viewInitialized is cleared before initViews so that a fresh inflate is always wired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (getCachedView() == null) {
            this.container = container;
            View view = inflater.inflate(R.layout.fragment_global_search_tab, container, false);
            viewInitialized = false;
            setCachedView(view);
            initViews(view, savedInstanceState);
        } else {
            detachView();
        }
        return getCachedView();
    }


    /**
     * Fetches one follow-up page of a server search at a given offset. The result is sent as a
     * SearchResult carrying the key from newRequestKey, so handleMessage appends it only if that
     * key is still pending.
     */
    public static class SearchParamsTask extends AsyncTaskBase
    {
        private String result = "";
        private String title = "";
        private String logLabel = "";
        private String searchText = "";
        private ArrayList<SearchItem> items = new ArrayList<>();
        private int searchType = -1;
        private String requestKey = null;
        private int offset = 0;
        private String addParams = null;
        private String callbackKey = null;

        /**
         * searchType is copied from the fragment at creation, so the reply is matched to the type
         * that was active when "more" was tapped.
         */
        public SearchParamsTask(String title,String logLabel,GlobalSearchFragment dialog,String search_text,String addParams,int offset,String threadKey)
        {
            this.title = title;
            this.logLabel = logLabel;
            searchType = dialog!=null ?dialog.searchType:-1;
            searchText = search_text;
            // requestKey, the fragment's message target, is only used for TaskTracker bookkeeping;
            // callbackKey is the page key that is sent back in the result.
            requestKey = dialog.getMessageTarget();
            this.addParams = addParams;
            this.offset    = offset;
            callbackKey    = threadKey;
        }

        protected void onPreExecute()
        {
            result = "";
        }

        /**
         * Builds the URL from the search server address, the search path and a query at the stored
         * offset, then performs a GET and parses the body. Any non-200 code or IOException becomes
         * a readable error text in result. TaskTracker's start and finish calls bracket the work
         * on every path, through the finally block.
         */
        protected Void doInBackground(Void... params)
        {
            TaskTracker.startParamsTask(requestKey);
            HttpURLConnection connection=null;
            String address = "";
            try
            {
                address = ServerConfig.getSearchServer();
                address = AppUtils.searchUrl(address);
                // The same builder as the first page, with this page's offset and type filter, so
                // the server sees the same search.
                address = address + GlobalSearchFragment.buildQueryString(searchText,searchType,offset,addParams);
                URL url = new URL(address);
                connection = (HttpURLConnection)url.openConnection();
                HttpConfigurer.configure(connection);

                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);

                int responseCode = connection.getResponseCode();
                // Only a 200 response is parsed; the parser fills items and returns "" on success
                // or an error text.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    String inputString = StringUtils.readStream(inputStream);
                    String gitResult = parseResponse3(inputString);
                    result = gitResult;
                    if((gitResult!=null) && (gitResult.length() > 0))
                    {
                        AppLog.warn("GSEARCH",String.format("error url=%s result=%s",address,inputString));
                    }
                }
                else {
                    // The error text includes the response code, and handleMessage shows it as a
                    // toast.
                    result = String.format("Неправильный код ответа = %d", responseCode);
                    AppLog.warn("GSEARCH", String.format("responseCode error=%s url=%s search_info=%s", result, address, logLabel));
                    AppLog.disconnect(connection);
                }
            } catch (IOException e) {
                AppLog.exception(e);
                AppLog.warnWithException("GSEARCH", String.format("exception sending %s post url=%s", logLabel, address), e);
                result = String.format("Ошибка отправки%s", ErrorText.suffix(" - не удалось сделать запрос на сервер"));
            } finally {
                // Runs even after an exception, so the tracker never keeps a finished task as
                // running.
                TaskTracker.finishParamsTask(requestKey);
            }
            return null;
        }

        /**
         * The reply goes out with code 173 even on error, so handleMessage always gets the chance
         * to release the page key.
         */
        protected void onPostExecute(Void param)
        {
            SearchResult searchResult = new SearchResult(this.result,this.items,searchType);
            searchResult.requestKey = callbackKey;
            ContactsEventSender.send(173,0,0,searchResult);
        }

        /**
         * Parses the JSON reply into items and returns "" on success or an error text. Rows with
         * an id that cannot be parsed are skipped. The reply's top-level "numfound" together with
         * this page's offset decides whether a new "more" row follows.
         */
        public String parseResponse3(String inputString)
        {
            String parseResult;
            try
            {
                // Cleared first so a retried parse does not keep rows from an earlier attempt.
                items.clear();
                JSONObject jObject = new JSONObject(inputString);
                String error = JsonUtils.getString(jObject, "error", "");
                // A non-empty "error" field from the server is passed through as the error text.
                if(error.length() > 0)
                {
                    parseResult = error;
                }
                else
                {
                    parseResult = "";
                    JSONArray jData = JsonUtils.getArray(jObject, "data", null);
                    int numFound   = JsonUtils.getInt(jObject,"numfound",0);
                    // A missing "data" array or a zero count is reported as "no data" rather than
                    // as an empty list.
                    if((jData!=null) && (numFound > 0))
                    {
                        for(int i = 0; i < jData.length(); i++)
                        {
                            Object object = jData.get(i);
                            if(object instanceof JSONObject)
                            {
                                JSONObject jObj = (JSONObject)object;
                                String name = JsonUtils.getString(jObj,"name","");
                                String subname = JsonUtils.getString(jObj,"subname","");
                                String avatar = JsonUtils.getString(jObj,"avatar","");
                                String id = JsonUtils.getString(jObj, "id", "");
                                String numFoundStr = JsonUtils.getString(jObj,"numFound","");
                                String forumStr    = JsonUtils.getString(jObj,"forum","");
                                int itemID;
                                int itemType;
                                // Rows with a "forum" field are channels: the id comes from
                                // "forum" with type 9, and the row's own id is parsed below as the
                                // topic. Other rows take both id and type from
                                // Element.parseSolrId.
                                if(forumStr.length() > 0)
                                {
                                    itemID = StringUtils.parseInt(forumStr, -1);
                                    itemType = 9;
                                }
                                else
                                {
                                    AppUtils.TypedId typedId = Element.parseSolrId(id);
                                    itemID = typedId.id;
                                    itemType = typedId.type;
                                }

                                int itemNumFound = StringUtils.parseInt(numFoundStr,-1);

                                // Only rows with a non-negative id and type become items.
                                if ((itemID >= 0) && (itemType >= 0)) {
                                    SearchItem item = new SearchItem(false, false, name, subname, avatar, itemID, itemType, searchType,itemNumFound,searchText);
                                    // a channel row's own id names its topic
                                    if(forumStr.length() > 0)
                                        item.subId = Element.parseSolrId(id).id;
                                    items.add(item);
                                }
                            }

                        }

                        // offer a "more" item when the server has further results
                        int numItems = offset + items.size();
                        // Example: offset 30, 30 rows parsed here and numfound 75 give numItems
                        // 60; since 75 > 60, a "more" row for offset 60 is added. If numfound were
                        // 60, no row would be added.
                        if(numFound > numItems)
                        {
                            SearchItem item = new SearchItem(false, false, "", "", "", -1, -1, searchType,0,searchText);
                            item.isMore = true;
                            item.offset = numItems;
                            item.addParams=addParams;
                            items.add(item);
                        }
                    }
                    else
                    {
                        // This error text makes handleMessage show a toast instead of appending.
                        parseResult = "Нет данных";
                    }
                }
            }
            catch (Exception ex)
            {
                AppLog.exception(ex);
                AppLog.warnWithException("GSEARCH", String.format("error parseResponse()=%s", inputString), ex);
                // Any JSON or parsing exception turns into a format error text; rows added before
                // the exception stay in items but are not shown, because the error text takes
                // precedence in handleMessage.
                parseResult = "Неправильный формат ответа";
            }
            return parseResult;
        }
    }

    /**
     * Fetches the first page of a server search from a URL built by performSearch. Its reply has
     * no request key, so handleMessage replaces the list with it.
     */
    public static class SearchUrlTask extends AsyncTaskBase
    {
        private String url = "";
        private String resultError = "";
        private String title = "";
        private String logLabel = "";
        private String searchText = "";
        private ArrayList<SearchItem> items = new ArrayList<>();
        private int searchType = -1;
        private String requestKey = null;
        private String addParams = null;

        /**
         * The whole URL is prebuilt by performSearch; addParams is kept only to copy into the
         * "more" row, so later pages reuse the same type filter.
         */
        public SearchUrlTask(String url,String title,String logLabel,GlobalSearchFragment dialog,String search_text,String addParams)
        {
            this.url = url;
            this.title = title;
            this.logLabel = logLabel;
            searchType = dialog!=null ?dialog.searchType:-1;
            searchText = search_text;
            requestKey = dialog.getMessageTarget();
            this.addParams = addParams;
        }

        protected void onPreExecute()
        {
            resultError = "";
        }

        /**
         * Same GET, status handling and TaskTracker bracketing as SearchParamsTask, but with the
         * prebuilt URL and the url-task tracker calls.
         */
        protected Void doInBackground(Void... params)
        {
            TaskTracker.startUrlTask(requestKey);
            HttpURLConnection connection=null;
            try
            {
                String address = url;
                URL url = new URL(address);
                connection = (HttpURLConnection)url.openConnection();
                HttpConfigurer.configure(connection);

                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);

                // On success resultError holds "" or the parser's error text; otherwise it holds
                // the code or send error text.
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    String inputString = StringUtils.readStream(inputStream);
                    String result = parseResponse2(inputString);
                    resultError = result;
                    if((result!=null) && (result.length() > 0))
                    {
                        AppLog.warn("GSEARCH",String.format("error url=%s result=%s",address,inputString));
                    }
                }
                else {
                    resultError = String.format("Неправильный код ответа = %d", responseCode);
                    AppLog.warn("GSEARCH",String.format("responseCode error=%s url=%s search_info=%s",resultError,address,logLabel));
                    AppLog.disconnect(connection);
                }
            } catch (IOException e) {
                AppLog.exception(e);
                AppLog.warnWithException("GSEARCH",String.format("exception sending %s post url=%s", logLabel,url),e);
                resultError = String.format("Ошибка отправки%s", ErrorText.suffix(" - не удалось сделать запрос на сервер"));
            } finally {
                TaskTracker.finishUrlTask(requestKey);
            }
            return null;
        }

        /**
         * Sent with code 173 and no request key, which handleMessage treats as a first page.
         */
        protected void onPostExecute(Void param)
        {
            SearchResult result = new SearchResult(this.resultError,this.items,searchType);
            ContactsEventSender.send(173,0,0,result);
        }

        /**
         * The same row parsing as parseResponse3, but for a first page, so the "more" decision
         * compares numfound directly with the page size of 30. Returns "" on success.
         */
        public String parseResponse2(String inputString)
        {
            try
            {
                items.clear();
                JSONObject jObject = new JSONObject(inputString);
                String error = JsonUtils.getString(jObject, "error", "");
                if(error.length() > 0)
                {
                    return error;
                }
                else
                {
                    JSONArray jData = JsonUtils.getArray(jObject, "data", null);
                    int numFound   = JsonUtils.getInt(jObject,"numfound",0);
                    if((jData!=null) && (numFound > 0))
                    {
                        for(int i = 0; i < jData.length(); i++)
                        {
                            Object object = jData.get(i);
                            if(object instanceof JSONObject)
                            {
                                JSONObject jObj = (JSONObject)object;
                                String name = JsonUtils.getString(jObj,"name","");
                                String subname = JsonUtils.getString(jObj,"subname","");
                                String avatar = JsonUtils.getString(jObj,"avatar","");
                                String id = JsonUtils.getString(jObj, "id", "");
                                String numFoundStr = JsonUtils.getString(jObj,"numFound","");
                                String forumStr    = JsonUtils.getString(jObj,"forum","");
                                int itemID;
                                int itemType;
                                if(forumStr.length() > 0)
                                {
                                    itemID = StringUtils.parseInt(forumStr, -1);
                                    itemType = 9;
                                }
                                else
                                {
                                    AppUtils.TypedId typedId = Element.parseSolrId(id);
                                    itemID = typedId.id;
                                    itemType = typedId.type;
                                }

                                int itemNumFound = StringUtils.parseInt(numFoundStr,-1);

                                if((itemID>=0) && (itemType>=0))
                                {
                                    SearchItem item = new SearchItem(false,false,name,subname,avatar,itemID,itemType,searchType,itemNumFound,searchText);
                                    // a channel row's own id names its topic
                                    if(forumStr.length() > 0)
                                        item.subId = Element.parseSolrId(id).id;
                                    items.add(item);
                                }
                            }

                        }

                        // more results than the first page of 30
                        if(numFound > 30)
                        {
                            // The next offset is the count of rows parsed here; for example, 30
                            // valid rows with numfound 75 give a "more" row at offset 30.
                            SearchItem item = new SearchItem(false, false, "", "", "", -1, -1, searchType,0,searchText);
                            item.isMore = true;
                            item.offset = items.size();
                            item.addParams=addParams;
                            items.add(item);
                        }
                    }
                    else
                    {
                        // A missing data array or a zero numfound ends here with "no data", and
                        // handleMessage shows it as a toast.
                        return "Нет данных";
                    }
                }
            }
            catch (Exception ex)
            {
                AppLog.exception(ex);
                AppLog.warnWithException("GSEARCH",String.format("error parseResponse()=%s", inputString),ex);
                // As in parseResponse3, an exception turns into a format error text, and rows
                // parsed before it are not shown.
                return "Неправильный формат ответа";
            }
            // Reached only on success, with items filled and possibly ending in a "more" row.
            return "";
        }
    }
}
