/*
 * Hosts the notifications screen. onCreate reads a notification type and a pager history from the
 * extras, turns the ViewPager2 vertical, and builds a TalvovanNotificationsController. The
 * controller gets callbacks for element clicks, a lazily created FragmentManager and the screen
 * width, is bound to the pager and tab layout, and is initialised before the view is set.
 * Messages, back presses, configuration changes and new intents are passed to the controller.
 * refreshPager jumps the pager to a neighbouring page and back, and onSaveState either delegates
 * to the controller or writes only the type.
 */
package ru.talvovan.app_288000054413;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.animation.BundleUtils;
import callbacks.ElementCallback;
import app.element.ui.TalvovanNotificationsController;
import model.Element;
import app.animation.AppLog;
import text.StringUtils;

import ru.talvovan.app_288000054413.utils.VerticalViewPager;

public class TalvovanNotificationsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set in onCreate; every method that uses it checks it for null first.
     */
    public TalvovanNotificationsController controller;
    /**
     * Created on the first request from the controller's provider and then reused.
     */
    FragmentManager fragmentManager = null;
    private ViewPager2 viewPager = null;
    /**
     * Both strings start empty and serve as the defaults when the extras lack their keys, so the
     * controller is given empty strings rather than missing values.
     */
    private String notificationType = "";
    private String pagerHistory = "";

    /**
     * Initializes Action Bar.
     */
    @Override
    public void setupActionBar() {
        super.setupActionBar();
        setActionBarTitle(StringUtils.getString(this, R.string.action_talvovan_notifications_name));
        initToolbar();
    }

    /**
     * Refreshes pager.
     */
    @Override
    public void refreshPager() {
        if (viewPager != null) {
            int currentItem = viewPager.getCurrentItem();
            // Picks the previous page, clamped at 0: current page 3 gives 2, and current page 0
            // gives 0. The two jumps are made without smooth scrolling.
            int nearItem = (currentItem - 1) < 0 ? 0 : currentItem - 1;
            viewPager.setCurrentItem(nearItem, false);
            viewPager.setCurrentItem(currentItem, false);
            if (controller != null) {
                // On page 0 both jumps land on the same page, so the controller is told of a
                // refresh only when the pager really moved away and back.
                if (nearItem != currentItem) {
                    controller.onPagerRefreshed();
                }
            }
        }
    }

    /**
     * Handles message
     */
    @Override
    public boolean handleMessage(Message msg) {

        if (super.handleMessage(msg)) {
            return true;
        }
        if (controller != null) {
            return controller.handleMessage(msg);
        } else {
            AppLog.warn("talvovanNotificationsRepresentationController", "handleMessage");
            return false;
        }
    }

    /**
     * Handles onBackPressed system event
     */
    @Override
    public void onBackPressed() {
        if (controller != null) {
            // The controller returns true when it consumed the back press; only otherwise does the
            // default back behaviour run.
            if (!controller.handleBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (controller != null) {
            controller.onConfigurationChanged();
        } else {
            AppLog.warn("talvovanNotificationsRepresentationController", "onConfigurationChanged");
        }
    }

    /**
     * Activity entry point
     */
    @Override
    protected void onCreate(Bundle sis) {

        super.onCreate(sis);

        LayoutInflater inflater = BaseActivity.getInflater(this);
        View body = inflater.inflate(R.layout.activity_talvovan_notifications_pager, null);

        Bundle extras = null;
        notificationType = "";
        pagerHistory = "";

        extras = resolveExtras(sis);
        if (extras != null) {
            // The type key is the same one onSaveState writes when there is no controller.
            notificationType = BundleUtils.getString(extras, "talvovan_notification_type", notificationType);
            pagerHistory = BundleUtils.getString(extras, "TALVOVAN_NOTIFICATION_PAGER_HISTORY", pagerHistory);
        }

        viewPager = null;
        viewPager = (ViewPager2) body.findViewById(R.id.talvovanNotificationsViewPager);
        // The pager is made vertical before the controller is bound to it.
        VerticalViewPager.enableVertical(viewPager);

        TabLayout tabLayout = (TabLayout) body.findViewById(R.id.talvovanNotificationsTabLayout);

        controller = new TalvovanNotificationsController(this, notificationType, pagerHistory, R.id.talvovanNotificationsContent, new ElementCallback() {
            @Override
            public void onElement(Element element, int code) {
                onElementClicked(element, code);
            }
        }, new TalvovanNotificationsController.FragmentManagerProvider() {

            @Override
            public FragmentManager getFragmentManager() {
                if (fragmentManager == null) {
                    fragmentManager = createFragmentManager();
                }
                return fragmentManager;
            }
        }, new TalvovanNotificationsController.WidthProvider() {
            @Override
            public int getWidth() {
                // The width is read again on each call, so the controller gets the screen width
                // current at that moment.
                return getScreenSize().x;
            }
        });
        // Only the pager and the tab layout are passed; the other five slots are null. bind must
        // come before init.
        controller.bind(null, null, null, null, null, viewPager, tabLayout);
        controller.init();

        setContentView(body);
    }

    @Override
    public String getLogTag() {
        // Without a controller the tag is "TalvovanNotificationsActivity>no_info".
        String tag = "no_info";
        // A controller tag "x" gives "TalvovanNotificationsActivity>x"; a null tag is replaced by
        // "(null)".
        if (controller != null) {
            tag = controller.getTag();
        }
        tag = StringUtils.orDefault(tag, "(null)");
        return String.format("TalvovanNotificationsActivity>%s", tag);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (controller != null) {
            controller.onNewIntent(intent);
        } else {
            AppLog.warn("talvovanNotificationsRepresentationController", "onNewIntent");
        }
    }

    @Override
    public boolean onMenuAction(int actionId) {
        // Action 5 and every other id both reach the base implementation, so the result is the
        // same for all ids.
        switch (actionId) {
            case 5:
                return super.onMenuAction(actionId);
        }
        return super.onMenuAction(actionId);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveState(Bundle outState) {
        // A null bundle is ignored, since there is nowhere to write.
        if (outState == null) {
            return;
        }
        // Any exception thrown while saving is caught and dropped, so this method does not pass it
        // on.
        try {

            if (controller != null) {
                controller.saveState(outState);
            } else {
                // Without a controller only the type is stored; the pager history is not written.
                BundleUtils.putString(outState, "talvovan_notification_type", StringUtils.orDefault(notificationType, ""));
            }
        } catch (Exception ex) {
        }
    }

}
