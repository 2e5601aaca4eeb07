/*
 * Hosts the channel-management screen: it inflates the layout, collects its list views, search
 * field, empty-state views and preloader, and hands them all to a CalendarWidget through
 * bindViews. After that the activity only forwards: preloading changes and any message the base
 * class did not handle go to the controller. The controller's add-new callback opens a web screen
 * for creating a new channel. Until onCreate has created the controller, these forwards have no
 * effect.
 */
package ru.talvovan.app_288000054413;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ui.CalendarWidget;

import core.UrlHelper;

import app.animation.BundleUtils;
import app.animation.ServerConfig;
import app.animation.ViewUtils;

public class ManageForumsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until onCreate creates it; setPreloading ignores calls while it is null, and
     * handleMessage logs the gap instead.
     */
    private CalendarWidget representationController = null;

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        setToolbarTitle("Добавить канал");
        refreshToolbar();
    }

    @Override
    public void setPreloading(boolean preloading) {
        if (representationController != null) {
            representationController.setPreloading(preloading);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        // The base class gets the message first; the controller sees it only when the base returns
        // false, and the final result is whatever the last handler returned.
        result = super.handleMessage(msg);
        if (result == false) {
            if (representationController != null) {
                result = representationController.handleMessage(msg);
            } else {
                UrlHelper.logMissing("manageForumsRepresentationController", "handleMessage");
            }
        }
        return (result);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater li = BaseActivity.getInflater(this);
        View dialogView = li.inflate(R.layout.activity_manage_forums, null);
        setContentView(dialogView);

        LinearLayout addButtonLayout = (LinearLayout) findViewById(R.id.manageForumsAddBtnLayout);
        TextView addButtonPlusText = (TextView) findViewById(R.id.manageForumsAddBtnPlusText);
        TextView addButtonCaptionText = (TextView) findViewById(R.id.manageForumsAddBtnCaptionText);
        ListView availableForumsListView = (ListView) findViewById(R.id.manageForumsAvailableForumsListView);
        ListView currentSearchListView = (ListView) findViewById(R.id.manageForumsCurrentSearchListView);
        // These lookups go through dialogView while the ones above use the activity; both search
        // the same hierarchy because dialogView is the content view.
        LinearLayout nothingAvailableLayout = (LinearLayout) dialogView.findViewById(R.id.manageForumsNothingAvailableLayout);
        LinearLayout nothingAvailableCaptionLayout = (LinearLayout) dialogView.findViewById(R.id.manageForumsNothingAvailableCaptionLayout);
        TextView nothingAvailableCaption = (TextView) dialogView.findViewById(R.id.manageForumsNothingAvailableCaption);

        LinearLayout searchButton = (LinearLayout) dialogView.findViewById(R.id.manageForumsBtnSearch);
        ImageView searchImage = (ImageView) dialogView.findViewById(R.id.manageForumsImgSearch);

        EditText searchText = (EditText) dialogView.findViewById(R.id.manageForumsSearchText);
        ImageView searchClearImage = (ImageView) dialogView.findViewById(R.id.manageForumsSearchTextClearImage);

        LinearLayout preloaderLayout = (LinearLayout) dialogView.findViewById(R.id.manageForumsActivityPreloaderLayout);
        ImageView preloaderImageView = (ImageView) dialogView.findViewById(R.id.manageForumsActivityPreloaderImageView);
        ViewUtils.applyFont(addButtonPlusText);
        ViewUtils.applyFont(addButtonCaptionText);
        ViewUtils.applyFont(nothingAvailableCaption);
        ViewUtils.applyFont(searchText);

        representationController = new CalendarWidget(this, new CalendarWidget.OnAddNewListener() {
            @Override
            public void onAddNewClick() {
                // ServerConfig's new-channel path is made absolute before it is passed as the web
                // screen's start URL.
                String startUrl = UrlHelper.toFullUrl(ServerConfig.getNewChannelUrl());
                Intent addTalvovanCommunityIntent = new Intent(ManageForumsActivity.this, WebAddTalvovanOrgCommunityActivity.class);
                BundleUtils.putString(addTalvovanCommunityIntent, "web_app_title_param", "Создать новый канал");
                BundleUtils.putString(addTalvovanCommunityIntent, "web_app_start_url_param", startUrl);
                BundleUtils.putString(addTalvovanCommunityIntent, "web_app_tag_for_log_param", "WEBNEWCHANNEL");
                BundleUtils.putString(addTalvovanCommunityIntent, "web_app_own_urls_param", "");
                BundleUtils.putBoolean(addTalvovanCommunityIntent, "web_app_need_token_param", false);
                BundleUtils.putBoolean(addTalvovanCommunityIntent, "web_app_show_error_as_dialog_param", false);
                // The back-arrow flag is stored as the string "true", not as a boolean, so the
                // receiving screen has to read it as a string.
                BundleUtils.putString(addTalvovanCommunityIntent, "web_app_back_is_arrow_param", "true");
                startActivitySafe(ManageForumsActivity.this, addTalvovanCommunityIntent, "mfa:onAddNewClick>createNewChannel");
            }
        });
        // Fourteen views go in a fixed order; several share a type, so swapping two of them would
        // still compile but bind the wrong view.
        representationController.bindViews(addButtonLayout, addButtonPlusText, addButtonCaptionText, availableForumsListView, currentSearchListView, searchText, searchClearImage, nothingAvailableLayout, nothingAvailableCaption, nothingAvailableCaptionLayout, searchButton, searchImage, preloaderLayout, preloaderImageView);
    }

    @Override
    public String getLogDescription() {
        return "ManageForumsActivity";
    }
}
