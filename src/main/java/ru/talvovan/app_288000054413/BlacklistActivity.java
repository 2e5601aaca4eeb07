/*
 * Shows the user blacklist screen. onCreate inflates the layout and hands its list, clear-list and
 * empty-state views to a UserListController, then asks AppUtils to load the blacklist. Incoming
 * messages go to the base activity first and reach the controller only if the base does not
 * consume them. The pause, resume, start and stop callbacks each forward a call to the controller,
 * or log a warning when it is null.
 */
package ru.talvovan.app_288000054413;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.element.ui.UserListController;
import app.animation.AppLog;
import ru.talvovan.app_288000054413.utils.AppUtils;

public class BlacklistActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created in onCreate and null before that, so every forwarding method checks it and logs a
     * warning instead of calling it.
     */
    private UserListController controller;

    /**
     * Initializes Action Bar.
     */
    @Override
    public void setupActionBar() {
        super.setupActionBar();
        setActionBarTitle("Черный список");
        initToolbar();
    }

    /**
     * Handles message
     */
    @Override
    public boolean handleMessage(Message msg) {
        // The base activity gets the first chance at each message; when it returns true the
        // controller never sees the message.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (controller != null) {
            return controller.handleMessage(msg);
        } else {
            // The first argument names the controller and the second names the callback that found
            // it missing; returning false reports the message as unhandled.
            AppLog.warn("blacklistRepresentationController", "handleMessage");
            return false;
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Activity entry point
     */
    @Override
    protected void onCreate(Bundle sis) {
        super.onCreate(sis);
        LayoutInflater inflater = BaseActivity.getInflater(this);
        // Inflated with no parent and then passed whole to setContentView.
        View body = inflater.inflate(R.layout.activity_blacklist, null);
        setContentView(body);

        LinearLayout
                mainLayout = (LinearLayout) body.findViewById(R.id.activityBlacklistMainLayout),
                mainClearListLayout = (LinearLayout) body.findViewById(R.id.activityBlacklistMainClearListLayout);
        TextView mainClearListCaptionText = (TextView) body.findViewById(R.id.activityBlacklistMainClearListCaptionText);
        ListView usersListView = (ListView) body.findViewById(R.id.activityBlacklistUsersListView);
        LinearLayout
                noUsersTotalLayout = (LinearLayout) body.findViewById(R.id.activityBlacklistNoUsersTotalLayout),
                noUsersCaptionLayout = (LinearLayout) body.findViewById(R.id.activityBlacklistNoUsersCaptionLayout);
        TextView noUsersCaptionText = (TextView) body.findViewById(R.id.activityBlacklistNoUsersCaptionText);

        // The controller must exist and have its views bound before the load is requested below.
        controller = new UserListController(this);
        controller.bindViews(mainLayout, mainClearListLayout, mainClearListCaptionText, usersListView, noUsersTotalLayout, noUsersCaptionLayout, noUsersCaptionText);
        // the list may have changed on the server since it was read: its answer reloads the rows (event 153)
        AppUtils.loadBlacklist();

    }

    @Override
    public void onPause() {
        // The base activity's pause runs before the controller is told.
        super.onPause();
        if (controller != null) {
            controller.onPause();
        } else {
            AppLog.warn("blacklistRepresentationController", "onPause");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (controller != null) {
            controller.onResume();
        } else {
            AppLog.warn("blacklistRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (controller != null) {
            controller.onStop();
        } else {
            AppLog.warn("blacklistRepresentationController", "onStart");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (controller != null) {
            controller.onDestroy();
        } else {
            AppLog.warn("blacklistRepresentationController", "onStop");
        }
    }

    @Override
    public void onSaveState(Bundle outState) {
    }

    @Override
    public String getLogTag() {
        return "BlacklistActivity";
    }
}
