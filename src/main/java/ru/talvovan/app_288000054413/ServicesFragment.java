/*
 * Shows the services list tab and routes its taps, moves, removals and settings requests.
 * reloadServices builds a fresh list from the demo brand services or from the installed apps in
 * AppModel, sorts the apps with ServiceComparator and swaps it into items, which the adapter was
 * given at construction. initViews builds the view once per cached view, and onCreateView reuses
 * that view on later calls. onResume and several message codes in handleMessage trigger a reload,
 * while other codes only redraw the current items. Reorders and removals change AppModel first, or
 * after confirmation, and then post the list change to the ListView.
 */
package ru.talvovan.app_288000054413;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.talvovan.homepage.BaseFragment;

import elements.ChatItem;
import model.Element;
import model.ElementFactory;

import app.element.ui.AppSettings;

import app.adapter.ServiceListAdapter;

import core.AppStatus;
import core.AttachmentTypes;

import apps.AppModel;
import apps.AppModel.AppInfo;

import text.StringUtils;

import app.animation.AppLog;
import app.animation.BrandManager;
import app.animation.BundleUtils;
import app.animation.ElementActionsHelper;
import app.animation.ListStyler;
import app.animation.ViewUtils;

import ru.talvovan.app_288000054413.utils.DialogConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class ServicesFragment extends BaseFragment implements View.OnClickListener {
    private ListView servicesList;
    private ServiceListAdapter adapter;
    /**
     * Only ever cleared and refilled, never reassigned, so the adapter built in initViews keeps
     * seeing the current contents.
     */
    private List<Object> items = new ArrayList<>();
    private RelativeLayout emptyLayout;
    /**
     * Comes from the "tab_name" argument or saved state and is passed to the activity's logEvent
     * calls.
     */
    private String tabName;
    /**
     * Set only at the end of initViews and reset by onCreateView before a fresh inflate, so the
     * view is wired once per inflated layout.
     */
    private boolean viewCreated = false;

    @Override
    public void onClick(View v) {

    }

    private void openAddService()
    {
        // Casts without a check, so the host activity must be a ContactsMainMenuActivity or this
        // throws ClassCastException.
        ContactsMainMenuActivity activity = (ContactsMainMenuActivity)getActivity();
        activity.addService();
    }

    /**
     * want_update is false on the first load in initViews, where the adapter does not exist yet;
     * later callers pass true so the list redraws.
     */
    private final void reloadServices(final boolean want_update) {
        BaseActivity.runOnUi(this, new Runnable() {
            @Override
            public void run() {
                // Results are collected in a separate list and swapped into items in one
                // clear/addAll step, so the adapter never sees a half-built list.
                ArrayList<Object> temp_items = new ArrayList<>();
                if (AppStatus.isDemoMode()) {
                    ArrayList<ChatItem> objects = BrandManager.getServices();
                    if (objects != null) {
                        temp_items.addAll(objects);
                    }
                } else {
                    // Non-null entries that are not AppInfo are skipped; an AppInfo with an empty
                    // name is still added, only with a warning.
                    HashSet<Object> apps = AppModel.getApps();
                    if(apps != null && apps.size() > 0) {
                        for (Object o : apps) {
                            if (o != null && o instanceof AppInfo) {
                                AppInfo item = (AppInfo) o;
                                if (item.name == null || item.name.length() == 0) {
                                    AppLog.warn("Services", String.format("no name of app for %d:%d", item.groupId, item.appId));
                                }
                                temp_items.add(item);
                                AppLog.debug("Services", "added app -> " + item.toString());
                            }
                        }
                    }
                    // Sorting comes after fillApps, so anything fillApps puts into temp_items is
                    // ordered together with the apps; demo services are left in BrandManager's
                    // order.
                    AppModel.fillApps(temp_items);

                    Collections.sort(temp_items, new ServiceComparator());
                }
                items.clear();
                items.addAll(temp_items);
                // Runs on every reload, so an empty result hides the list and shows the empty
                // layout even when no redraw was asked for.
                updateEmptyState();
                if (want_update && adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    public static String getScreenTag()
    {
        return "main:services";
    }

    private void updateEmptyState() {
        // Shows exactly one of the two views: the empty layout when items is empty, the list
        // otherwise; either view may be null and is then skipped.
        boolean has_items = items != null && items.size() > 0;
        if (emptyLayout != null) {
            emptyLayout.setVisibility(has_items ? View.GONE : View.VISIBLE);
        }
        if(servicesList != null) {
            servicesList.setVisibility(has_items ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the tab name under "tab_name", the same key initViews and the saved state read back.
     */
    static public ServicesFragment newInstance(String tab_name)
    {
        Bundle args = new Bundle();
        args.putString("tab_name", tab_name);

        ServicesFragment fragment = new ServicesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Orders AppInfo entries by priority descending, then order ascending, then name ignoring
     * case; pairs where either side is not an AppInfo compare as equal.
     */
    public static final class ServiceComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            // Nulls sort after every non-null value: compare(x, null) returns -1 and compare(null,
            // x) returns 1.
            if (o1 == null && o2 == null) {
                return 0;
            }
            if (o2 == null) {
                return -1;
            }
            if (o1 == null) {
                return 1;
            }
            if (o1 instanceof AppInfo && o2 instanceof AppInfo) {
                AppInfo l = (AppInfo) o1;
                AppInfo r = (AppInfo) o2;
                // desc
                int ret = l.priority - r.priority;
                if(ret != 0) {
                    // Negating puts the higher priority first: priorities 5 and 2 give ret 3,
                    // returned as -3, so the priority-5 app sorts ahead.
                    return -ret;
                }
                // Order is ascending: orders 1 and 4 give -3, so order 1 comes first when
                // priorities are equal.
                ret = l.order - r.order;
                if (ret != 0) {
                    return ret;
                }
                return l.getName().compareToIgnoreCase(r.getName());
            } else {
                return 0;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        long ts1 = AppStatus.trace("SF.onActivityCreated>", 0L);
        AppStatus.trace("SF.onActivityCreated<", ts1);
    }

    @Override
    protected void applySavedState(Bundle state) {
        super.applySavedState(state);

        if (state == null) {
            return;
        }

        // The current tabName is passed as the fallback, and the field is only overwritten when
        // the key was actually found.
        BundleUtils.BundleValue storedTabName = BundleUtils.getValue(state, "tab_name", tabName);
        if (storedTabName != null && storedTabName.found) {
            tabName = storedTabName.value;
        }
    }

    @Override
    public void saveViewState(Bundle outState) {
        if (outState == null) {
            return;
        }

        try {
            // A null tabName is written as an empty string, and any exception while writing is
            // swallowed so saving state cannot crash the fragment.
            BundleUtils.putString(outState, "tab_name", StringUtils.valueOrDefault(tabName, ""));
        } catch (Exception e) {
            // ignored
        }
    }

    public void initViews(View view, Bundle savedInstanceState)
    {
        // Guards against wiring listeners and building a second adapter for a view that is already
        // set up.
        if (viewCreated) {
            return;
        }

        if (view == null) {
            return;
        }

        // tabName is reset to "" when the resolved args lack the key, even if applySavedState had
        // set it earlier.
        Bundle args = resolveArgs(savedInstanceState);
        if (args != null) {
            tabName = BundleUtils.getString(args, "tab_name", "");
        }

        final ServicesFragment self = this;

        servicesList = view.findViewById(R.id.servicesView);
        servicesList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
        servicesList.setBackgroundColor(Color.parseColor("#F3F4F7"));

        ListStyler.applyStyle(servicesList, getHostActivity(), true);

        emptyLayout = view.findViewById(R.id.noServicesLayout);

        LinearLayout servicesCaptionLayout = view.findViewById(R.id.servicesNoServicesCaptionViewLayout);
        TextView servicesCaptionView = view.findViewById(R.id.servicesNoServicesCaptionView);
        ViewUtils.applyTypeface(servicesCaptionView, getHostActivity());
        final float scale = AppSettings.getFontScale();
        ViewUtils.setFontScale(servicesCaptionView, scale);
        servicesCaptionView.setIncludeFontPadding(false);
        ViewUtils.applyTextColor(servicesCaptionView, getHostActivity());
        // Padding follows the scaled text size: a caption 40 px tall gets 40 px padding on every
        // side.
        float taf = servicesCaptionView.getTextSize();
        servicesCaptionLayout.setPadding((int)taf, (int)taf, (int)taf, (int)taf);
        servicesCaptionLayout.setBackground(null);
        LinearLayout addServiceLayout = view.findViewById(R.id.servicesNoServicesAddServiceLayout);
        TextView addServiceText = view.findViewById(R.id.servicesNoServicesAddServiceText);
        ViewUtils.applyTypeface(addServiceText, getHostActivity());
        ViewUtils.setFontScale(addServiceText, scale);
        addServiceText.setIncludeFontPadding(false);
        // Half the add-button text size: text 40 px tall gives dp_f 20, padding of 40 px left and
        // right and 20 px top and bottom.
        int dp_f = (int)(addServiceText.getTextSize() * 0.5f);
        addServiceLayout.setPadding(dp_f * 2, dp_f, dp_f * 2, dp_f);
        View.OnClickListener addclk = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddService();
            }
        };
        addServiceLayout.setOnClickListener(addclk);
        addServiceText.setOnClickListener(addclk);

        // Hidden up front; reloadServices then sets the real visibility through updateEmptyState.
        emptyLayout.setVisibility(View.GONE);
        reloadServices(false);

        // The adapter receives the items list itself plus four listeners: item tap, move, remove
        // and settings, and this fragment.
        adapter = new ServiceListAdapter(getHostActivity(), items, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each row carries its ChatItem or AppInfo as the view tag; taps on any other tag
                // type do nothing.
                Object key = view.getTag();
                if (key == null) {
                    return;
                }

                Intent intent = null;
                String title = "";
                String start_url = "";
                String own_urls = "";
                String element_ids = "";

                // Demo ChatItems launch WebAppUrlActivity directly and return; own_urls stays
                // empty because ChatItem supplies none.
                if (key instanceof ChatItem) {
                    final int group_id;
                    final int app_id;
                    ChatItem item = (ChatItem)key;

                    title = item.getTitle();
                    start_url = item.getStartUrl();
                    group_id = item.getGroupId();
                    app_id = item.getAppId();
                    // element_ids has the form "group:app", for example group 7 and app 12 give
                    // "7:12".
                    element_ids = String.format("%d:%d", group_id, app_id);
                    if (start_url != null && start_url.length() > 0) {
                        intent = new Intent(getHostActivity(), WebAppUrlActivity.class);
                        BundleUtils.putExtraString(intent, "web_app_title_param", StringUtils.valueOrDefault(title, ""));
                        BundleUtils.putExtraString(intent, "web_app_start_url_param", StringUtils.valueOrDefault(start_url, ""));
                        BundleUtils.putExtraString(intent, "web_app_own_urls_param", StringUtils.valueOrDefault(own_urls, ""));
                        BundleUtils.putExtraString(intent, "web_app_element_ids_param", StringUtils.valueOrDefault(element_ids, ""));
                        BundleUtils.putBoolean(intent, "web_app_show_error_as_dialog_param", true);

                        BaseActivity.startWithTag(self, intent, "sf:start_app");
                        return;
                    } else {
                        // Without a start URL no activity starts; a long toast shows the group and
                        // app ids and a warning is logged.
                        Toast.makeText(getHostActivity(), String.format("Не задана стартовая ссылка для сервиса (%d:%d)", item.getGroupId(), item.getAppId()), Toast.LENGTH_LONG).show();
                        AppLog.warn("Services", "! no startUrl for " + item.toString());
                        return;
                    }
                } else if (key instanceof AppInfo) {
                    AppInfo item = (AppInfo)key;
                    // A non-null openAction takes over completely: it runs and no web activity is
                    // started.
                    BaseActivity.OpenAction open_action = item.openAction;

                    // internal custom open action
                    if (open_action != null) {
                        open_action.execute(getHostActivity());
                        return;
                    }

                    title = item.name;
                    start_url = item.startUrl;
                    own_urls = item.ownUrls;

                    element_ids = String.format("%d:%d", item.groupId, item.appId);
                    if (start_url != null && start_url.length() > 0) {
                        intent = new Intent(getHostActivity(), WebAppUrlActivity.class);
                        BundleUtils.putExtraString(intent, "web_app_title_param", StringUtils.valueOrDefault(title, ""));
                        BundleUtils.putExtraString(intent, "web_app_start_url_param", StringUtils.valueOrDefault(start_url, ""));
                        BundleUtils.putExtraString(intent, "web_app_own_urls_param", StringUtils.valueOrDefault(own_urls, ""));
                        BundleUtils.putExtraString(intent, "web_app_element_ids_param", StringUtils.valueOrDefault(element_ids, ""));
                        BundleUtils.putBoolean(intent, "web_app_show_error_as_dialog_param", true);
                    } else {
                        Toast.makeText(getHostActivity(), String.format("Не задана стартовая ссылка для сервиса (%d:%d)", item.groupId, item.appId), Toast.LENGTH_LONG).show();
                        AppLog.warn("Services", "! no startUrl for " + item.toString());
                        return;
                    }
                } else {
                    return;
                }

                // Only the AppInfo path with a start URL reaches here; every other branch has
                // already returned.
                BaseActivity.startWithTag(self, intent, "sf:start_app");
            }
        }, new ServiceListAdapter.OnItemMoveListener() {
            @Override
            public void onMove(final AppInfo appInfo, int direction) {
                // Reordering is disabled in demo mode, where the list comes from BrandManager and
                // no order is saved.
                if (AppStatus.isDemoMode()) {
                    return;
                }
                if (items == null || appInfo == null) {
                    return;
                }
                int index = items.indexOf(appInfo);
                // Direction 0 moves up and any other value moves down; an item not in the list
                // keeps index -1 and nothing changes.
                if(index >= 0) {
                    // 0 moves the item up
                    if(direction == 0) {
                        index --;
                    } else {
                        index ++;
                    }
                }

                final ArrayList<Object> commit_items = new ArrayList<Object>();
                commit_items.addAll(items);

                // Out-of-range targets are ignored, so the first item cannot move up and the last
                // cannot move down. With [A,B,C], moving C up gives index 1, and removing then
                // inserting at 1 yields [A,C,B].
                if (index >= 0 && index < commit_items.size()) {
                    // the last position is reached by appending
                    boolean is_tail = index == commit_items.size() - 1;
                    // Moving B down in [A,B,C] gives index 2, the tail; after removal the list is
                    // [A,C] and appending gives [A,C,B].
                    commit_items.remove(appInfo);
                    if (is_tail) {
                        commit_items.add(appInfo);
                    } else {
                        commit_items.add(index, appInfo);
                    }

                    // The new order is saved before the on-screen list changes; the posted
                    // Runnable then copies commit_items into items on the list's message queue.
                    AppModel.saveOrder(commit_items);

                    if (servicesList != null && adapter != null) {
                        servicesList.post(new Runnable() {
                            @Override
                            public void run() {
                                items.clear();
                                items.addAll(commit_items);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }, new ServiceListAdapter.OnItemRemoveListener() {
            @Override
            public void onRemove(final AppInfo appInfo, final int position) {
                // Removal is ignored in demo mode and for a null item.
                if (AppStatus.isDemoMode()) {
                    return;
                }
                if(appInfo == null) {
                    return;
                }
                // Only a position of exactly 0 opens the confirmation; any other value does
                // nothing.
                if(position == 0) {
                    DialogConfig dialog;
                    String msg = "Удалить сервис?";
                    DialogConfig.ConfirmListener listener = new DialogConfig.ConfirmListener() {
                        @Override
                        public void onResult(DialogConfig config, int index) {
                            // Any dialog result other than 2 cancels the removal.
                            if (index != 2) {
                                return;
                            }
                            Element item = ElementFactory.create(appInfo.appId, appInfo.groupId);

                            if (servicesList != null && adapter != null) {
                                servicesList.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Removing from items is posted, but deleteElement below
                                        // runs right away, so the element is deleted before the
                                        // row disappears.
                                        items.remove(appInfo);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }

                            ElementActionsHelper.deleteElement(item, getHostActivity(), false, "Сервисы", true);
                        }
                    };

                    // Items in group -3 get their own listener, which replaces the default one: it
                    // removes the app from AppModel and from items but never calls deleteElement.
                    if (appInfo.groupId == -3) {
                        dialog = new DialogConfig("Сервисы", msg, 2, -1);
                        listener = new DialogConfig.ConfirmListener() {
                            @Override
                            public void onResult(DialogConfig config, int index) {
                                if (index != 2) {
                                    return;
                                }

                                // If the list or adapter is missing, nothing is removed at all,
                                // not even from AppModel, because the removal happens only inside
                                // the posted Runnable.
                                if(servicesList != null && adapter != null) {
                                    servicesList.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppModel.removeApp(appInfo);
                                            items.remove(appInfo);
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        };
                    } else {
                        dialog = new DialogConfig("Сервисы", msg, 2, -1);
                    }
                    // Both branches build the same dialog; only the listener differs.
                    DialogActivity.showDialog(getHostActivity(), dialog, listener, false);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) {
                    return;
                }
                Object key = view.getTag();
                if (key == null) {
                    return;
                }

                int app_id = -1;
                int group_id = -1;
                // open settings for service
                if (key instanceof AppInfo) {
                    AppInfo item = (AppInfo)key;

                    app_id = item.appId;
                    group_id = item.groupId;
                } else if(key instanceof ChatItem) {
                    ChatItem item = (ChatItem)key;

                    app_id = item.getAppId();
                    group_id = item.getGroupId();
                }

                // Settings open only when both ids are non-negative, so unknown tag types and
                // group -3 items never reach openServiceSettings.
                if(app_id >= 0 && group_id >= 0) {
                    BaseActivity.openServiceSettings(getHostActivity(), app_id, group_id);
                }
            }
        }, this);
        servicesList.setDivider(null);
        servicesList.setAdapter(adapter);

        ContactsMainMenuActivity activity = (ContactsMainMenuActivity)getActivity();
        // Logged only once per inflated view, because the viewCreated guard stops later calls
        // before this point.
        activity.logEvent(tabName, "services_create");

        viewCreated = true;
    }

    /**
     * Redraws the current items without rebuilding them; used for message codes that do not change
     * which services exist.
     */
    public void refreshList()
    {
        BaseActivity.runOnUi(getHostActivity(), new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view from earlier is reused as is; initViews runs only when a new layout has to
        // be inflated.
        View view = getCachedView();

        if (view == null) {
            view = inflater.inflate(R.layout.fragment_services_list, container, false);
            viewCreated = false;
            setCachedView(view);
            initViews(view, savedInstanceState);
        } else {
            detachView();
        }

        return getCachedView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ContactsMainMenuActivity activity = (ContactsMainMenuActivity)getActivity();
        activity.logEvent(tabName, "services_resume");

        // Rebuilds the list on every resume, so services added or removed elsewhere show up when
        // the tab returns.
        reloadServices(true);

        if (AppStatus.isDemoMode()) {
            BrandManager.setRefreshNeeded(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ContactsMainMenuActivity activity = (ContactsMainMenuActivity)getActivity();
        activity.logEvent(tabName, "services_start");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public String getScreenName() {
        return getScreenTag();
    }

    @Override
    public String describe() {
        return "ServicesFragment";
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages the base class consumes stop here; for every code handled below the method
        // still returns false.
        if (super.handleMessage(msg)) {
            return true;
        }

        switch (msg.what) {
            // These codes only redraw the adapter, while code 3 and the cases below rebuild the
            // list from the model.
            case 64:
            case 65:
            case 67:
            case 86:
            case 192:
                refreshList();
                break;
            case 3:
                reloadServices(true);
                break;
            case 66:
                // Code 66 reloads only when arg1 is AttachmentTypes.TYPE_DEFAULT or 333; any other
                // arg1 is ignored.
                if (msg.arg1 == AttachmentTypes.TYPE_DEFAULT || msg.arg1 == 333) {
                    reloadServices(true);
                }
                break;
            // Brand changes affect only the demo service list, so outside demo mode this case does
            // nothing.
            case BrandManager.EVENT_BRAND_CHANGED:
                if (!AppStatus.isDemoMode()) {
                    // only needed in demo mode
                    break;
                }
                reloadServices(true);
                break;
            default:
                break;
        }
        return false;
    }
}
