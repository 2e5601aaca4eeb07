/*
 * Shows a brand or session homepage tab that is either a list of links with a logo or a start page
 * in an embedded web view, never both. refreshHomepage, run on every resume and on brand change
 * messages while brand mode is on, reads the current brand state or auth session, shows one layout
 * and hides the other, and records the choice in appUrlActive. sendOwnLog, describe,
 * canNavigateBack, handleMessage and onActivityResult go to the web controller only while that
 * flag is set. The controllers are built once per cached view in initViews, so onCreateView must
 * run before refreshHomepage can do more than hide layouts.
 */
package fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.element.ui.AppUrlWebController;
import app.talvovan.homepage.BaseFragment;
import app.element.ui.HomepageLinksController;

import app.animation.AppLog;

import model.Element;

import text.StringUtils;

import app.animation.AuthSession;
import app.animation.BrandManager;
import app.animation.BundleUtils;
import app.animation.ImageAttachmentUtils;

import ru.talvovan.app_288000054413.ContactsMainMenuActivity;
import ru.talvovan.app_288000054413.R;
import ru.talvovan.app_288000054413.utils.OwnWebView;

public class BrandHomepageFragment extends BaseFragment implements View.OnClickListener {
    private LinearLayout linksLayout;
    private LinearLayout appUrlLayout;
    private AppUrlWebController appUrlController;
    private HomepageLinksController linksController;
    private String tabName;
    /**
     * True only while the last refresh chose the web start page; it decides whether callbacks are
     * forwarded to appUrlController.
     */
    private boolean appUrlActive = false;
    /**
     * App URL shown by the previous refresh, or "" if that refresh showed links or nothing; it is
     * used to skip reloading an unchanged page.
     */
    private String lastAppUrl = "";
    private String pendingAppUrl = "";
    private String pendingTitle = "";
    private Element pendingItem = null;
    /**
     * Holds the logo image URL from the brand state or session, not the web page URL; it is reset
     * to null at the start of every refresh.
     */
    private String appUrl = null;
    public int loadState = 0;
    /**
     * Guards initViews so the controllers are built only once per inflated view.
     */
    private boolean viewInitialized = false;
    private boolean reloadOnStart = false;

    public static String getTabId() {
        return "main:brandhomepage";
    }

    /**
     * The tab name travels in the arguments bundle under "tab_name", which initViews later reads
     * back through resolveArgs.
     */
    public static BrandHomepageFragment newInstance(String tabName) {
        final Bundle ARGS = new Bundle();
        ARGS.putString("tab_name", tabName);
        BrandHomepageFragment fragment = new BrandHomepageFragment();
        fragment.setArguments(ARGS);
        return fragment;
    }

    /**
     * Returns false without delegating whenever the links page is shown or no controller exists.
     */
    public boolean sendOwnLog() {
        if (appUrlActive) {
            if (appUrlController != null) {
                return appUrlController.sendOwnLog();
            }
        }
        AppLog.log("appUrlController", "brand.sendOwnLog");
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ContactsMainMenuActivity)getActivity()).logTabEvent(tabName, "talvovan_homepage_resume");
        // Re-evaluating on each resume picks up brand or session changes made while the tab was in
        // the background.
        refreshHomepage();
        if (AppLog.isBrandMode()) {
            BrandManager.setForeground(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ContactsMainMenuActivity)getActivity()).logTabEvent(tabName, "talvovan_homepage_start");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void saveViewState(Bundle argsList) {
        if (argsList == null) {
            return;
        }
        try {
            // Any exception while writing is ignored, so saving the state never fails; a null name
            // is stored as "".
            BundleUtils.putString(argsList, "tab_name", StringUtils.orDefault(tabName, ""));
        } catch (Exception exc) {
        }
    }

    @Override
    protected void applySavedState(Bundle savedState) {
        super.applySavedState(savedState);
        if (savedState == null) {
            return;
        }
        // The current tabName is passed as the default, and it is only overwritten when the key
        // was actually found.
        BundleUtils.BundleValue value_tabName = BundleUtils.readString(savedState, "tab_name", tabName);
        if ((value_tabName != null) && value_tabName.found) {
            tabName = value_tabName.value;
        }
    }

    @Override
    public String getScreenName() {
        return getTabId();
    }

    @Override
    public String describe() {
        StringBuilder value_log = new StringBuilder();
        if (appUrlActive) {
            if (appUrlController != null) {
                value_log.append(appUrlController.getDebugInfo());
            }
        }
        // The controller's debug text is appended only while the web page is active; otherwise
        // only the prefix is returned.
        return String.format("TalvovanHomepageFragment>%s", value_log.toString());
    }

    @Override
    public boolean canNavigateBack() {
        // If the web controller does not consume the back press, the base class still gets a
        // chance; the log line is written only when no web page is active.
        if (appUrlActive && (appUrlController != null)) {
            if (appUrlController.handleBackPressed()) {
                return true;
            }
        } else {
            AppLog.log("appUrlController", "brand.handleBackPressed");
        }
        return super.canNavigateBack();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        //
        // При запуске приложения в режиме бренда
        //
        if (AppLog.isBrandMode()) {
            // After refreshing, false is returned, so the brand change is not reported as consumed
            // by this fragment.
            if (msg.what == BrandManager.EVENT_BRAND_CHANGED) {
                refreshHomepage();
                return false;
            }
        }
        if (!appUrlActive) {
            // On this message the links are redrawn without icons; if the message carries a String
            // equal to the current logo URL, the logo is reloaded and the message counts as
            // handled.
            if (msg.what == 86) {
                if (linksController != null) {
                    linksController.updateLinks(false);
                }
                // With no logo URL, or a different or non-String payload, the method falls through
                // to return false even though the links were updated.
                if (appUrl != null) {
                    if (msg.obj != null) {
                        String value_link = msg.obj instanceof String ? (String)msg.obj : null;
                        if ((value_link != null) && value_link.equals(appUrl)) {
                            if (linksController != null) {
                                Bitmap value_icon = ImageAttachmentUtils.loadBitmap(null, appUrl);
                                linksController.setLogo(value_icon);
                            }
                            return true;
                        }
                    }
                }
            }
        } else {
            // While the web page is active, every message that neither the base class nor the
            // brand check consumed is handed to the web controller, and its result is returned as
            // is.
            if (appUrlActive) {
                if (appUrlController != null) {
                    return appUrlController.handleMessage(msg);
                }
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results go to the web controller only while it is active; otherwise they are
        // only logged.
        if (appUrlActive) {
            if (appUrlController != null) {
                appUrlController.onActivityResult(requestCode, resultCode, data);
                return;
            }
        }
        AppLog.log("appUrlController", "brand.onActivityResult");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so a later call reuses it and skips initViews; the existing
        // controllers and their web view keep their state.
        if (getCachedView() == null) {
            final View VIEW_MAIN = (View)layoutInflater.inflate(R.layout.fragment_talvovan_homepage, container, false);
            viewInitialized = false;
            setCachedView(VIEW_MAIN);
            initViews(VIEW_MAIN, savedInstanceState);
        } else {
            detachView();
        }
        return getCachedView();
    }

    public void initViews(View layoutMain, Bundle savedInstanceState) {
        // Returns early on a second call for the same view or on a null layout, leaving tabName
        // and the controllers unchanged.
        if (viewInitialized) {
            return;
        }
        if (layoutMain == null) {
            return;
        }
        // tabName is read here, before logTabEvent at the end uses it; a missing key yields "".
        Bundle value_args = resolveArgs(savedInstanceState);
        if (value_args != null) {
            tabName = BundleUtils.getString(value_args, "tab_name", "");
        }
        // Set before the controller is built, so the constructor always receives true for its
        // reload-on-start argument.
        reloadOnStart = true;
        linksLayout = layoutMain.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);
        appUrlLayout = layoutMain.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout);
        SwipeRefreshLayout appUrlSwipeRefreshLayout = layoutMain.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutSwipeRefreshLayout);
        OwnWebView appUrlWebView = layoutMain.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        ScrollView appUrlWebErrorLayout = layoutMain.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout);
        ImageView appUrlWebErrorImg = layoutMain.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorImg);
        TextView appUrlWebErrorCaptionText = layoutMain.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorCaptionText);
        TextView appUrlWebErrorText = layoutMain.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorText);
        Button appUrlWebBtnRetry = layoutMain.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnRetry);
        Button appUrlWebBtnNetSettings = layoutMain.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnNetSettings);
        Button appUrlWebBtnSendLog = layoutMain.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnSendLog);
        ImageView appUrlProgressImageView = layoutMain.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutProgressImageView);
        if (appUrlProgressImageView != null) {
            appUrlProgressImageView.setVisibility(View.GONE);
        }
        appUrlWebErrorLayout.setVisibility(View.GONE);
        // The controller starts with empty URLs; refreshHomepage later gives it the real page
        // through setPage.
        appUrlController = new AppUrlWebController("", "", "STARTPAGE", true, false, "", null, null, null, null, null, null, false, reloadOnStart);
        appUrlController.setStartPageMode(true);
        appUrlController.bindViews(getHostActivity(), appUrlWebView, appUrlWebErrorLayout, appUrlWebErrorImg, appUrlWebErrorCaptionText, appUrlWebErrorText, appUrlWebBtnRetry, appUrlWebBtnNetSettings, appUrlWebBtnSendLog, appUrlProgressImageView, appUrlSwipeRefreshLayout, null, null, null, false, this, null);
        linksController = new HomepageLinksController();
        LinearLayout homepageLinksLayout = layoutMain.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);
        ScrollView homepageLinksScrollView = layoutMain.findViewById(R.id.fragmentTalvovanHomepageLinksScrollView);
        LinearLayout homepageLinksInnerLayout = layoutMain.findViewById(R.id.fragmentTalvovanHomepageLinksInnerLayout);
        LinearLayout linksUrlsCaptionsLayout = layoutMain.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout);
        linksController.bindViews(getHostActivity(), homepageLinksLayout, homepageLinksScrollView, homepageLinksInnerLayout, linksUrlsCaptionsLayout);
        LinearLayout loginBtnLayout = layoutMain.findViewById(R.id.fragmentTalvovanHomepageLoginBtnLayout);
        TextView loginBtnText = layoutMain.findViewById(R.id.fragmentTalvovanHomepageLoginBtnText);
        // The login button is hidden only when both its layout and its text are found.
        if ((loginBtnLayout != null) && (loginBtnText != null)) {
            loginBtnLayout.setVisibility(View.GONE);
        }
        ((ContactsMainMenuActivity)getActivity()).logTabEvent(tabName, "talvovan_homepage_create");
        viewInitialized = true;
    }

    //
    // Обновить ссылки
    //
    public void updateLinks(boolean updateLinksIcons) {
        // Does nothing unless the links layout exists, is not GONE, and the controller holds at
        // least one link.
        if (linksLayout == null) {
            return;
        }
        if (linksLayout.getVisibility() == View.GONE) {
            return;
        }
        if (linksController == null) {
            return;
        }
        if (linksController.linkCount == 0) {
            return;
        }
        linksController.updateLinks(updateLinksIcons);
    }

    //
    // Выбрать между ссылками и страницей приложения и обновить показанное
    //
    private void refreshHomepage() {
        // Clearing the logo URL first means it stays null when neither the brand state nor a
        // session supplies one.
        appUrl = null;
        boolean value_useLinks = false;
        boolean value_useApp = false;
        String value_appUrl = "";
        String value_appTitle = "";
        if (AppLog.isBrandMode()) {
            //
            // Если запущен бренд-процесс
            //
            BrandManager.BrandState value_state = BrandManager.getState();
            // A null brand state leaves the page type at -1, which hits the default branch and
            // hides both layouts; so case 1 only runs with a non-null state.
            int value_pageType = -1;
            if (value_state != null) {
                value_pageType = value_state.getPageType();
                appUrl = value_state.getImageUrl();
                value_appTitle = value_state.getTitle();
            }
            switch (value_pageType) {
                case 0:
                    value_useLinks = true;
                    break;
                // Page type 1 with an empty app URL falls back to links; for example, an app URL
                // of "" shows the links, and a non-empty one shows the web page.
                case 1:
                    value_appUrl = value_state.getAppUrl();
                    if (value_appUrl.length() > 0) {
                        value_useApp = true;
                    } else {
                        value_useLinks = true;
                    }
                    break;
                default:
                    break;
            }
        } else {
            //
            // Если запущен обычный процесс
            //
            if (AuthSession.isActive()) {
                // The session brings no app URL: like a brand without one, app mode then shows the links
                if (AuthSession.isLinksMode() || (AuthSession.isAppMode() && value_appUrl.length() == 0)) {
                    value_useLinks = true;
                } else {
                    value_useApp = AuthSession.isAppMode();
                }
                appUrl = AuthSession.getImageUrl();
            }
        }
        // Exactly one layout is made visible, or none when neither flag was set.
        if (linksLayout != null) {
            linksLayout.setVisibility(value_useLinks? View.VISIBLE: View.GONE);
        }
        if (appUrlLayout != null) {
            appUrlLayout.setVisibility(value_useApp? View.VISIBLE: View.GONE);
        }
        if (value_useLinks) {
            if (linksController != null) {
                linksController.refresh();
                // The logo is cleared with null when no image URL is known, so a logo from an
                // earlier brand does not stay on screen.
                Bitmap value_icon = appUrl != null ? ImageAttachmentUtils.loadBitmap(null, appUrl) : null;
                linksController.setLogo(value_icon);
            }
        } else if (value_useApp) {
            appUrlController.setPage(value_appUrl, "", value_appTitle, null);
            // The page is reloaded only when its URL changed. Example: resume with page X reloads,
            // a second resume with X does not, a switch to links sets lastAppUrl to "", and a
            // later return to X reloads again.
            if (!value_appUrl.equals(lastAppUrl)) {
                appUrlController.reload(true);
            }
        }
        // Recorded after the reload check so the next refresh compares against what is now shown.
        lastAppUrl = value_appUrl;
        pendingAppUrl = "";
        pendingTitle = value_appTitle;
        pendingItem = null;
        // Set last, after the views are switched, so forwarding to the web controller starts only
        // once its page is in place.
        appUrlActive = value_useApp;
        ((ContactsMainMenuActivity)getActivity()).logTabEvent(tabName, "talvovan_homepage_reload");
    }
}
