/*
 * Keeps the due-reminders banner in step with the marks table. startBlink counts the user's
 * undeleted marks whose reminder time has passed, optionally for one element. It shows or hides
 * the banner, and tells AnimatorRegistry to start or stop the blinking counter through a
 * BlinkState reused across calls. onAlarmClick is the tap target and opens the bookmarks tab
 * filtered to active reminders.
 */
package app.animation;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.BlinkState;
import app.data.Database;
import app.talvovan.homepage.AllMarksFragment;
import app.talvovan.homepage.BaseFragment;
import app.element.ui.AppSettings;
import db.Tables;
import model.Element;
import ru.talvovan.app_288000054413.ContactsMainMenuActivity;
import ru.talvovan.app_288000054413.R;
import text.StringUtils;

/**
 * Banner of due reminders: the number of marks whose reminder time has come, with a blinking
 * counter. A tap opens the bookmarks with active reminders.
 */
public class BlinkAnimator {

    /**
     * Updates the reminders banner.
     *
     * @param element   element whose reminders to count; null for all
     * @param layout    the banner (hidden when there are no reminders)
     * @param state     blink state from the last call, or null
     * @param animLayout the blinking counter
     * @return the blink state, to pass to the next call
     */
    public static BlinkState startBlink(BaseFragment fragment, Element element, LinearLayout layout, ImageView image,
                                        TextView caption, BlinkState state, RelativeLayout animLayout,
                                        TextView countText, View.OnClickListener listener) {
        // The state is reused between calls so AnimatorRegistry sees the same object; its views,
        // tag and host are refreshed every time.
        if (state == null) state = new BlinkState();
        state.view = animLayout;
        state.countView = countText;
        state.tag = "BLINK.ACTIVE_REMINDERS";
        state.host = fragment.getHostActivity();
        // Without a banner layout nothing is counted and no animation is started or stopped.
        if (layout == null) return state;

        int count = countActiveReminders(element);
        // With no due reminders the blink is switched off before the banner is hidden, so no
        // counter keeps animating out of sight.
        if (count <= 0) {
            AnimatorRegistry.updateTarget(AnimatorRegistry.BLINK, state, false, "activeReminders", fragment);
            layout.setVisibility(View.GONE);
            return state;
        }
        layout.setVisibility(View.VISIBLE);
        layout.setOnClickListener(listener);
        if (image != null) image.setOnClickListener(listener);
        if (caption != null) caption.setText(StringUtils.getString(fragment.getContext(), R.string.action_reminders_with_user));
        if (countText != null) countText.setText(StringUtils.formatCount(count));
        // Switched on only after the views are filled, so the blinking counter already shows the
        // count.
        AnimatorRegistry.updateTarget(AnimatorRegistry.BLINK, state, true, "activeReminders", fragment);
        return state;
    }

    /**
     * Opens the main menu's bookmarks tab with the active reminders.
     */
    public static void onAlarmClick(BaseFragment fragment) {
        // A fragment no longer attached has no activity, and the tap is then ignored.
        if (fragment.getActivity() == null) return;
        Intent intent = new Intent(fragment.getActivity(), ContactsMainMenuActivity.class);
        intent.putExtra("start_tab_activity", AllMarksFragment.getTabKey());
        // The flag is passed as the string "true", not as a boolean extra.
        intent.putExtra("NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(true));
        // CLEAR_TOP brings back an existing menu activity instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fragment.startActivity(intent);
    }

    /** Number of undeleted marks whose reminder time has come. */
    private static int countActiveReminders(Element element) {
        // Marks store reminders in unix seconds, so the current time is converted from
        // milliseconds to match.
        String now = String.valueOf(System.currentTimeMillis() / 1000L);
        String sql = "SELECT COUNT(*) FROM " + Tables.Marks.TABLE
                + " WHERE " + Tables.Marks.REMINDER + " > 0 AND " + Tables.Marks.REMINDER + " <= ?"
                + " AND " + Tables.Marks.STATE + " >= 0 AND " + Tables.Marks.USER_ID + " = ?";
        String user = String.valueOf(AppSettings.getCurrentUserId());
        Cursor c;
        if (element == null) {
            c = Database.query(sql, now, user);
        } else {
            // For one element, its type and id are matched against the mark's ser and num columns.
            c = Database.query(sql + " AND " + Tables.Marks.ELEMENT_SER + " = ? AND " + Tables.Marks.ELEMENT_NUM + " = ?",
                    now, user, String.valueOf(element.getType()), String.valueOf(element.getId()));
        }
        try {
            // An empty result gives 0; the cursor is closed in every case.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
