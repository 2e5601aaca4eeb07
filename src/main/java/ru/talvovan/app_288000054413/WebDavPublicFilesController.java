/*
 * Wraps the public files folder presenter for its own screen. It exposes the presenter's lifecycle
 * steps and back check as plain methods. It also works out, once in the constructor, whether the
 * start address lies under the app's file server root.
 */
package ru.talvovan.app_288000054413;

import java.util.ArrayList;
import java.util.Stack;

import text.StringUtils;

import app.element.ui.OtherUserPublicFilesPresenter;

/**
 * File server folders on a screen of their own (WebDavPublicFilesActivity): the public files folder of a user's
 * page, with the screen's lifecycle and back, and the number of the server setting the start address belongs to
 * (the screen keeps it to reopen).
 */
public class WebDavPublicFilesController extends OtherUserPublicFilesPresenter {
    /**
     * Kept as given. Nothing in this class reads it.
     */
    public final String deviceId;
    public final boolean hasSettingIndex;
    public final int settingIndex;

    public WebDavPublicFilesController(BaseActivity activity, String deviceId, String startUrl, String currentUrl,
                                       Stack<String> pagesHistory, String topParentUrl, ArrayList<String> breadcrumbs,
                                       int elementId, int elementType, int userFolderMode) {
        super(activity, StringUtils.getString(activity, R.string.web_dav_public_files_caption), startUrl, currentUrl,
                pagesHistory, topParentUrl, breadcrumbs, elementId, elementType, userFolderMode);
        this.deviceId = deviceId;
        String root = WebDavSettings.resolveUrl(null, 0);
        // The setting index is known only when the start address begins with the root of server
        // setting 0. If either value is null, the answer is no.
        this.hasSettingIndex = (startUrl != null) && (root != null) && startUrl.startsWith(root);
        // 0 when the address matches that root, otherwise -1.
        this.settingIndex = hasSettingIndex ? 0 : -1;
    }

    public void start() {
        onStart();
    }

    public void resume() {
        onResume();
    }

    public void pause() {
        onPause();
    }

    public void applyConfiguration() {
        onConfigurationChanged();
    }

    /** Back through the folder history; false when there is none and the screen closes. */
    public boolean handleBackPressed() {
        // Returns canNavigateBack() as it is.
        return canNavigateBack();
    }
}
