/*
 * Shows a WebDAV file list for a user, organisation or department element. newInstance packs the
 * element and its URLs into the fragment arguments. onCreateView inflates the layout once and
 * caches it, and initViews reads the arguments, works out breadcrumb URLs and a title, and builds
 * an OtherUserPublicFilesPresenter bound to the layout's views. Lifecycle calls, back navigation,
 * messages and configuration changes go to the presenter whenever one exists. saveViewState writes
 * the presenter's navigation state back under the same keys that initViews reads.
 */
package app.talvovan.homepage;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.ElementNavigationParams;
import app.animation.BundleUtils;
import app.animation.WebdavAccount;
import app.animation.AppLog;
import app.element.ui.AppSettings;
import model.Element;
import model.ElementFactory;
import app.model.GroupRules;
import app.element.ui.ElementTabsController;
import app.element.ui.OtherUserPublicFilesPresenter;
import config.FeatureFlags;
import f7.AppVariant;
import text.StringUtils;

import java.util.ArrayList;
import java.util.Stack;

import app.animation.UrlBuilder;
import ru.talvovan.app_288000054413.R;

public class OtherUserPublicFilesFragment
        extends BaseFragment
        implements View.OnClickListener {
    /**
     * Reset to -1 at the start of initViews and then overwritten from the arguments. saveViewState
     * and describe read them.
     */
    private int elementType;
    private int elementId;
    private ViewGroup container = null;
    public OtherUserPublicFilesPresenter presenter;
    /**
     * initViews returns at once while this is true; onCreateView sets it to false just before
     * calling initViews on a freshly inflated view.
     */
    private boolean initialized = false;

    /**
     * With null params the bundle stays empty, so initViews leaves the element as -1/-1. The mode
     * i is stored here as its decimal string. The element info is serialised only when it is
     * present.
     */
    public static OtherUserPublicFilesFragment newInstance(ElementNavigationParams.MarksSearchParamsEntry params, int i) {
        String webdavPublicFilesUserFoldersMode;
        Bundle bundle = new Bundle();
        if (params != null) {
            bundle.putString("bundle_param_element", params.element);
            webdavPublicFilesUserFoldersMode = String.valueOf(i);
            bundle.putString("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", webdavPublicFilesUserFoldersMode);
            bundle.putString("WEBDAV_USER_PUBLIC_FILES_START_URL", params.startUrl);
            bundle.putString("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", params.currentUrl);
            bundle.putString("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", params.topParentUrl);
            if (params.elementInfo != null) {
                bundle.putString("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO",
                        Element.serialize(params.elementInfo));
            }
        }
        OtherUserPublicFilesFragment fragment = new OtherUserPublicFilesFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Chooses the tab caption from the element type. Type 2 means a user: the current user gets a
     * fixed caption, and for anyone else mode 3 and the other modes use different wording. Any
     * other type takes its wording from whether the element is a root group, has type 1, or is a
     * department. For example, a non-root type 5 element with no department property gets an empty
     * group word, leaving just "Файлы" plus the quoted title.
     */
    public static String buildTitle(int i, int type, int userFoldersMode) {
        String old = null;
        String orgInOrg = null;
        String groupType = "";

        boolean isUserType = type == 2;

        if (isUserType) {
            if (i == AppSettings.getSelfId()) {
                return "Мои файлы";
            }
            Element element = ElementFactory.get(i, 2);
            old = ElementTabsController.getElementTitle(element);
            if (userFoldersMode == 3) {
                return String.format("Файлы \"%s\"", old);
            } else {
                return String.format("Общие файлы с \"%s\"", old);
            }
        } else {
            Element element = ElementFactory.get(i, type);
            orgInOrg = ElementTabsController.getElementTitle(element);
            if (GroupRules.isRoot(element)) {
                // The root group word depends on which app variant is running: community and
                // social variants use one word, the rest use the other.
                if (AppVariant.isCommunity() || AppVariant.isSocial()) {
                    groupType = "сообщества ";
                } else {
                    groupType = "организации ";
                }
            } else if (type != 1) {
                // A department is recognised either by type 10 or by its "group_in_org_type"
                // property matching "отдел", ignoring case.
                if (type == 10 || element.getProperty("group_in_org_type", "").toLowerCase().equals("отдел")) {
                    groupType = "отдела ";
                }
            } else {
                groupType = "организации ";
            }
            return String.format("Файлы %s\"%s\"", groupType, orgInOrg);
        }
    }

    /**
     * Returns one URL per path prefix, each built after one more segment is added to the same
     * builder. It returns null when WebDAV is unavailable, no server is configured, the element is
     * not accessible, or the element is not a department. Callers must therefore handle null.
     */
    public static ArrayList<String> buildBreadcrumbs(int i, int type, int userFoldersMode) {
        int selfId;
        if (!WebdavAccount.isAvailable()) {
            return null;
        }
        WebdavAccount.ServerConfig config = WebdavAccount.getServer();
        if (config == null) {
            return null;
        }
        UrlBuilder.Builder builder = new UrlBuilder.Builder();
        builder.setHost(config.getHost());
        boolean isUserType = type == 2;
        ArrayList<String> segments = new ArrayList<String>();
        String last;

        if (isUserType) {
            segments.add(WebdavAccount.getMyFilesLabel());
            selfId = AppSettings.getSelfId();
            // Viewing one's own files, or mode 3, uses a single id segment. Otherwise a shared
            // folder is addressed by both ids.
            if (i == selfId || userFoldersMode == 3) {
                last = String.valueOf(i);
            } else {
                // The smaller of the two ids goes first
                if (selfId > i) {
                    int smaller = i;
                    i = selfId;
                    selfId = smaller;
                }
                segments.add(String.format("%dc", selfId));
                last = String.format("%d", i);
            }
            segments.add(last);
            ArrayList<String> urls = new ArrayList<String>();

            // Here i is reused as the loop counter, since its id value has already gone into the
            // segments.
            for (i = 0; i < segments.size(); i++) {
                builder.addSegment(segments.get(i));
                urls.add(builder.build(builder));
            }
            return urls;
        }

        // An organisation element gets a single segment. Other groups pass the access and
        // department checks and then get the group label followed by their id.
        if (GroupRules.isOrgElement(type, i)) {
            last = WebdavAccount.getOrgLabel();
        } else {
            Element element = ElementFactory.get(i, type);
            if (!element.hasAccess(GroupRules.getAccessLevel(), false)) {
                return null;
            }
            boolean isDept = type == 10
                    || element.getProperty("group_in_org_type", "").toLowerCase().equals("отдел");
            if (!isDept) {
                return null;
            }
            segments.add(WebdavAccount.getGroupLabel());
            last = String.valueOf(i);
        }
        segments.add(last);
        ArrayList<String> urls = new ArrayList<String>();

        for (i = 0; i < segments.size(); i++) {
            builder.addSegment(segments.get(i));
            urls.add(builder.build(builder));
        }
        return urls;
    }

    /**
     * Each lifecycle override calls super first and then forwards to the presenter. The presenter
     * is null until initViews has run, and in that case the call is skipped.
     */
    @Override
    public void onPause() {
        super.onPause();
        OtherUserPublicFilesPresenter p = this.presenter;
        if (p != null) {
            p.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        OtherUserPublicFilesPresenter p = this.presenter;
        if (p != null) {
            p.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        OtherUserPublicFilesPresenter p = this.presenter;
        if (p != null) {
            p.onStart();
        }
    }

    /**
     * Does nothing for a null bundle. Missing URLs are saved as empty strings. The element info is
     * written only when the presenter's id and type are both positive. Any exception stops the
     * writing partway and is swallowed, so the bundle may hold only some of the keys.
     */
    @Override
    public void saveViewState(Bundle bundle) {
        String pagesHistory = null;
        int userFolderMode = 0;
        String startUrl = null;
        String currentUrl = null;
        String topParentUrl = null;
        Stack<String> pagesHistoryStack = null;
        int savedElementId = -1;
        int savedElementType = -1;
        if (bundle == null) {
            return;
        }
        OtherUserPublicFilesPresenter p = this.presenter;
        if (p != null) {
            startUrl = p.startUrl;
            currentUrl = p.currentUrl;
            topParentUrl = p.topParentUrl;
            pagesHistoryStack = p.pagesHistory;
            userFolderMode = p.userFolderMode;
            savedElementId = p.elementId;
            savedElementType = p.elementType;
        }

        try {
            // This key records the fragment's own element, while the element info below records
            // the presenter's element. The two can differ after the presenter has navigated.
            BundleUtils.putString(bundle, "bundle_param_element", Element.of(this.elementType, this.elementId));
            pagesHistory = StringUtils.joinStack(pagesHistoryStack);
            BundleUtils.putString(bundle, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", pagesHistory);
            BundleUtils.putString(bundle, "WEBDAV_USER_PUBLIC_FILES_START_URL", StringUtils.orDefault(startUrl, ""));
            BundleUtils.putString(bundle, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", StringUtils.orDefault(currentUrl, ""));
            BundleUtils.putString(bundle, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", StringUtils.orDefault(topParentUrl, ""));
            BundleUtils.putInt(bundle, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", userFolderMode);
            if (savedElementId > 0 && savedElementType > 0) {
                BundleUtils.putString(bundle, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO",
                        Element.of(savedElementType, savedElementId));
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public String describe() {
        return String.format("OtherUserPublicFilesFragment>%s",
                Element.of(this.elementType, this.elementId));
    }

    /**
     * Without a presenter there is no navigation history, so back navigation is reported as
     * unavailable.
     */
    @Override
    public boolean canNavigateBack() {
        OtherUserPublicFilesPresenter p = this.presenter;
        if (p != null) {
            return p.canNavigateBack();
        }
        return false;
    }

    /**
     * The presenter gets the message first; the base class sees it only if the presenter did not
     * handle it.
     */
    @Override
    public boolean handleMessage(Message message) {
        OtherUserPublicFilesPresenter p;
        boolean handled = false;
        p = this.presenter;
        if (p != null) {
            handled = p.handleMessage(message);
        }
        if (handled) {
            return true;
        }
        return super.handleMessage(message);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        OtherUserPublicFilesPresenter p = this.presenter;
        if (p != null) {
            p.onConfigurationChanged();
        }
    }

    /**
     * The view is inflated and initialised only on the first call. Later calls detach the cached
     * view and return it as it is, so the presenter and its bindings survive recreation. The time
     * returned by the first logTiming call is passed to the second as its start point.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        long startTime = AppLog.logTiming("OUPFF.onCreateView>", 0L);
        if (getCachedView() == null) {
            this.container = container;
            View view = inflater.inflate(R.layout.activity_webdav_public_files_layout, container, false);
            this.initialized = false;
            setCachedView(view);
            initViews(view, savedInstanceState);
        } else {
            detachView();
        }
        AppLog.logTiming("OUMF.onCreateView<", startTime);
        return getCachedView();
    }

    /**
     * Has no effect until initViews has created the presenter.
     */
    public void openItem(int mode, String start, String current, String top, Element element) {
        OtherUserPublicFilesPresenter p = this.presenter;
        if (p != null) {
            p.openItem(mode, start, current, top, element);
        }
    }

    /**
     * Works in a fixed order: read the arguments, parse the element, set the folder mode, build
     * the breadcrumbs, then default the URLs from them, and finally create and bind the presenter.
     */
    public void initViews(View view, Bundle savedInstanceState) {
        String startUrl = null;
        String currentUrl = null;
        String topParentUrl = null;
        Stack<String> pagesHistory = null;
        int userFolderMode = 0;

        if (this.initialized) {
            return;
        }
        if (view == null) {
            return;
        }
        this.elementType = -1;
        this.elementId = -1;

        // Values found here take priority; everything not found keeps the defaults above, and mode
        // stays 0.
        Bundle args = resolveArgs(savedInstanceState);
        if (args != null) {
            AppLog.ElementRef ref = Element.parseRef(BundleUtils.getString(args, "bundle_param_element", ""));
            this.elementType = ref.type;
            this.elementId = ref.id;
            startUrl = BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            currentUrl = BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            topParentUrl = BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
            pagesHistory = StringUtils.splitStack(BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", null));
            userFolderMode = BundleUtils.getInt(args, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 0);
        }

        boolean isUserType = this.elementType == 2;
        // The current user's own element always uses mode 1, whatever mode was saved.
        if (isUserType && this.elementId == AppSettings.getSelfId()) {
            userFolderMode = 1;
        }
        ArrayList<String> breadcrumbs = buildBreadcrumbs(this.elementId, this.elementType, userFolderMode);
        // An explicit start URL wins. Otherwise the deepest breadcrumb is used: for self id 7 that
        // is the URL ending in the "7" segment. If the breadcrumbs are null, the start URL stays
        // null, and so do the current and top URLs.
        if (startUrl == null && breadcrumbs != null && breadcrumbs.size() > 0) {
            startUrl = breadcrumbs.get(breadcrumbs.size() - 1);
        }
        if (currentUrl == null) {
            currentUrl = startUrl;
        }
        if (topParentUrl == null) {
            topParentUrl = startUrl;
        }
        String tabTitle = buildTitle(this.elementId, this.elementType, userFolderMode);

        LinearLayout totalLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesListTotalLayout);
        LinearLayout listViewLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesListViewLayout);
        LinearLayout upFolderLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesListViewUpFolderLayout);
        LinearLayout copyMoveLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
        ListView listView = (ListView) view.findViewById(R.id.webdavPublicFilesListView);
        LinearLayout noItemsLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesNoItemsLayout);
        LinearLayout noItemsCaptionLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout);
        TextView noItemsCaptionText = (TextView) view.findViewById(R.id.webdavPublicFilesNoItemsCaptionText);
        TextView currentTabCaptionText = (TextView) view.findViewById(R.id.webdavPublicFilesCurrentTabCaptionText);
        ImageView menuButton = (ImageView) view.findViewById(R.id.webdavPublicFilesMenuBtn);
        LinearLayout noFilesLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesNoFilesLayout);
        LinearLayout noFilesCaptionTextLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesNoFilesCaptionTextLayout);
        TextView noFilesCaptionText = (TextView) view.findViewById(R.id.webdavPublicFilesNoFilesCaptionText);
        RelativeLayout uploadFileImgLayout = (RelativeLayout) view.findViewById(R.id.webdavPublicFilesUploadFileImgLayout);
        ImageView uploadFileImg = (ImageView) view.findViewById(R.id.webdavPublicFilesUploadFileImg);
        LinearLayout preloaderLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesPreloaderLayout);
        ImageView preloaderImageView = (ImageView) view.findViewById(R.id.webdavPublicFilesPreloaderImageView);
        OtherUserPublicFilesPresenter newPresenter = new OtherUserPublicFilesPresenter(
                getHostActivity(), tabTitle, startUrl, currentUrl, pagesHistory,
                topParentUrl, breadcrumbs, this.elementId, this.elementType, userFolderMode
        );
        // The field is set before bindViews, so lifecycle forwarding finds the presenter even if
        // binding triggers callbacks.
        this.presenter = newPresenter;
        newPresenter.bindViews(totalLayout, listViewLayout, upFolderLayout, copyMoveLayout, listView,
                noItemsLayout, noItemsCaptionLayout, noItemsCaptionText, currentTabCaptionText,
                menuButton, noFilesLayout, noFilesCaptionTextLayout, noFilesCaptionText,
                uploadFileImgLayout, uploadFileImg, preloaderLayout, preloaderImageView);
    }
}
