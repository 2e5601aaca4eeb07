/*
 * Hosts a browser for public WebDAV files and hands all list, navigation and upload work to a
 * single WebDavPublicFilesController. onCreate rebuilds the start URL, current URL, page-history
 * stack and setting index from a restored bundle. It resolves both URLs through WebDavSettings,
 * then creates the controller and binds the layout's views to it. Lifecycle callbacks, handler
 * messages, activity and permission results and the back key are then forwarded to that
 * controller, each guarded by a null check. saveStateToBundle writes the same four keys that
 * onCreate reads, so the key strings in both methods must stay identical.
 */
package ru.talvovan.app_288000054413;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.talvovan.app_288000054413.WebDavPublicFilesController;

import app.animation.DebugLog;

import text.StringUtils;

import java.util.Stack;

import app.animation.BundleUtils;
import app.animation.ActivityResultUtils;
import ru.talvovan.app_288000054413.WebDavSettings;

/**
 * webdav_public_files_activity;
 */
public class WebDavPublicFilesActivity extends BaseActivity  implements View.OnClickListener {

    // webDav view controller:
    private WebDavPublicFilesController controller;

    /**
     * Lets the controller re-apply its layout after a rotation or other configuration change;
     * nothing happens if onCreate never created a controller.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (this.controller != null) {
            this.controller.applyConfiguration();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater layoutInflater = BaseActivity.createLayoutInflater(this);
        setContentView(layoutInflater.inflate(R.layout.activity_webdav_public_files_layout, null));

        // Defaults used when nothing is restored: null URLs, no history and setting index -1,
        // which the checks below treat as missing.
        String startUrl = null, currentUrl = null;
        Stack<String> pagesHistory = null;
        int webDavSettingIndex = -1;
        Bundle savedState = restoreBundle(savedInstanceState);
        if (savedState != null) {
            startUrl = BundleUtils.getString(savedState, "WEBDAV_PUBLIC_FILES_START_URL", null);
            // The current URL falls back to the restored start URL when its key is absent, so a
            // state saved before any navigation reopens at the start page.
            currentUrl = BundleUtils.getString(savedState, "WEBDAV_PUBLIC_FILES_CURRENT_URL", startUrl);
            // History travels as one joined string: joinStack in saveStateToBundle builds it and
            // splitStack turns it back into a stack here, given "" when the key is absent.
            pagesHistory = StringUtils.splitStack(BundleUtils.getString(savedState, "WEBDAV_PUBLIC_FILES_PAGES_HISTORY", ""));
            webDavSettingIndex = BundleUtils.getInt(savedState, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", -1);
        }
        // The screen is closed when the feature is switched off, when no setting index was
        // restored (the -1 default), or when the start URL cannot be resolved for that index.
        if (!WebDavSettings.isWebDavPublicFilesEnabled()) {
            finish();
        }
        if (webDavSettingIndex < 0) {
            finish();
        }
        // Both URLs are resolved against the WebDAV setting selected by the restored index, and
        // the current URL uses the same index as the start URL.
        startUrl = WebDavSettings.resolveUrl(startUrl, webDavSettingIndex);
        if (startUrl == null) {
            finish();
        }
        currentUrl = WebDavSettings.resolveUrl(currentUrl, webDavSettingIndex);

        LinearLayout listTotalLayout = this.findViewById(R.id.webdavPublicFilesListTotalLayout);
        LinearLayout listViewLayout = this.findViewById(R.id.webdavPublicFilesListViewLayout);
        LinearLayout listViewUpFolderLayout = this.findViewById(R.id.webdavPublicFilesListViewUpFolderLayout);
        LinearLayout listViewCopyMoveLayout = this.findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
        ListView quickActionListView = this.findViewById(R.id.webdavPublicFilesListView);
        LinearLayout quickActionNoItemsLayout = this.findViewById(R.id.webdavPublicFilesNoItemsLayout);
        LinearLayout quickActionNoItemsCaptionLayout = this.findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout);
        TextView quickActionNoItemsCaptionText = this.findViewById(R.id.webdavPublicFilesNoItemsCaptionText);
        TextView quickActionCurrentTabCaptionText = this.findViewById(R.id.webdavPublicFilesCurrentTabCaptionText);
        ImageView quickActionMenuButton = this.findViewById(R.id.webdavPublicFilesMenuBtn);

        LinearLayout tabNoFilesLayout = this.findViewById(R.id.webdavPublicFilesNoFilesLayout);
        LinearLayout tabNoFilesCaptionTextLayout = this.findViewById(R.id.webdavPublicFilesNoFilesCaptionTextLayout);
        TextView tabNoFilesCaptionText = this.findViewById(R.id.webdavPublicFilesNoFilesCaptionText);
        {
            RelativeLayout webDavPublicFilesUploadFileImgLayout = this.findViewById(R.id.webdavPublicFilesUploadFileImgLayout);
            ImageView webDavPublicFilesUploadFileImg = this.findViewById(R.id.webdavPublicFilesUploadFileImg);
            LinearLayout webDavPublicFilesPreloaderLayout = this.findViewById(R.id.webdavPublicFilesPreloaderLayout);
            ImageView webDavPublicFilesPreloaderImageView = this.findViewById(R.id.webdavPublicFilesPreloaderImageView);

            // The controller receives the resolved URLs and the restored history; the remaining
            // constructor arguments are passed as null and -1.
            String deviceId = WebDavSettings.getDeviceId();
            this.controller = new WebDavPublicFilesController(this, deviceId, startUrl, currentUrl, pagesHistory, null, null, -1, -1, -1);
            // Arguments are positional, grouped as list layouts, quick-action list parts,
            // empty-tab parts, upload image and preloader, so their order must match bindViews.
            this.controller.bindViews(
                listTotalLayout,
                listViewLayout,
                listViewUpFolderLayout,
                listViewCopyMoveLayout,

                quickActionListView,
                quickActionNoItemsLayout,
                quickActionNoItemsCaptionLayout,
                quickActionNoItemsCaptionText,
                quickActionCurrentTabCaptionText,
                quickActionMenuButton,

                tabNoFilesLayout,
                tabNoFilesCaptionTextLayout,
                tabNoFilesCaptionText,

                webDavPublicFilesUploadFileImgLayout,
                webDavPublicFilesUploadFileImg,

                webDavPublicFilesPreloaderLayout,
                webDavPublicFilesPreloaderImageView
            );
        }
    }

    @Override
    public void applyCaptionAndLoad() {
        super.applyCaptionAndLoad();

        // Sets the screen caption from a string resource after the base step, then starts loading
        // the content.
        this.setCaption(StringUtils.getStringResource(this, R.string.web_dav_public_files_caption));
        this.loadContent();
    }

    @Override
    public String getDebugDescription() {
        // Produces a one-line debug string, printing "(null)" for a URL that is unset or when no
        // controller exists, for example
        // "WebDavPublicFilesActivity>startUrl=(null);currentUrl=(null);".
        String startUrl = null, currentUrl = null;
        if (this.controller != null) {
            startUrl = this.controller.startUrl;
            currentUrl = this.controller.currentUrl;
        }
        return String.format("WebDavPublicFilesActivity>startUrl=%s;currentUrl=%s;",
                StringUtils.orDefault(startUrl, "(null)"),
                StringUtils.orDefault(currentUrl, "(null)")
        );
    }

    @Override
    public void saveStateToBundle(Bundle outState) {
        if (outState == null) {
            return;
        }

        String startUrl = null, currentUrl = null;
        Stack<String> pagesHistory = null;
        // Stays -1 unless the controller reports hasSettingIndex; onCreate closes the screen when
        // it restores -1.
        int webDavSettingIndex = -1;
        if (this.controller != null) {
            startUrl = this.controller.startUrl;
            currentUrl = this.controller.currentUrl;
            pagesHistory = this.controller.pagesHistory;
            if (this.controller.hasSettingIndex) {
                webDavSettingIndex = this.controller.settingIndex;
            }
        }

        try {
            // Null URLs are written as empty strings rather than left out, using the same keys
            // onCreate reads back.
            BundleUtils.putString(outState, "WEBDAV_PUBLIC_FILES_START_URL", StringUtils.orDefault(startUrl, ""));
            BundleUtils.putString(outState, "WEBDAV_PUBLIC_FILES_CURRENT_URL", StringUtils.orDefault(currentUrl, ""));
            BundleUtils.putString(outState, "WEBDAV_PUBLIC_FILES_PAGES_HISTORY", StringUtils.joinStack(pagesHistory));
            BundleUtils.putInt(outState, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", webDavSettingIndex);
        } catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (this.controller != null) {
            // Starts the controller's own work alongside the activity's onStart.
            this.controller.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.controller != null) {
            // Resumes the controller whenever the activity returns to the foreground.
            this.controller.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (this.controller != null) {
            // Pauses the controller together with the activity.
            this.controller.pause();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base activity gets the first chance at each message; the controller sees only
        // messages the base did not consume, and false is returned when there is no controller.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (this.controller != null) {
            return this.controller.handleMessage(msg);
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are routed to the controller only while public WebDAV files are
        // enabled.
        if (WebDavSettings.isWebDavPublicFilesEnabled()) {
            ActivityResultUtils.handleActivityResult(requestCode, resultCode, data, this.controller);
        }
    }

    @Override
    public void onBackPressed() {
        if (this.controller != null) {
            // If the controller reports that it handled the back key, the activity stays open;
            // otherwise, or when no controller exists (which is logged as a warning), the default
            // back behaviour runs.
            if (this.controller.handleBackPressed()) {
                return;
            }
        } else {
            DebugLog.warn("webDavPublicFilesController", "webDavPublicFilesActivity.onBackPressed");
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (WebDavSettings.isWebDavPublicFilesEnabled()) {
            // Permission results go to ActivityResultUtils only while the feature is enabled;
            // results it does not handle fall through to the base implementation.
            if (ActivityResultUtils.handlePermissionResult(requestCode, permissions, grantResults, this)) {
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onClick(View view) {
    }
}
