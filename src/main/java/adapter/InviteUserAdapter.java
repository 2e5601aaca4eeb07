/*
 * Shows one row per invited user, built in code rather than inflated: a weighted name column, a
 * status label and a remove button. The statuses map is read by user string at every bind, so the
 * caller can change it and refresh the list. The remove button carries the row's user as its tag,
 * so one shared listener can tell which user to drop.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import app.adapter.ArrayAdapterBase;
import app.animation.ViewUtils;

/**
 * Rows of the invitee list: user (e-mail or id), invitation result (status "true" shows "OK",
 * another "не приглашен", none blank) and a remove button tagged with the user.
 */
public class InviteUserAdapter extends ArrayAdapterBase {

    private final Map<String, String> statuses;
    private final View.OnClickListener removeListener;

    public InviteUserAdapter(Context context, List<String> users, Map<String, String> statuses,
                             View.OnClickListener removeListener) {
        super(context, 0, users); // rows are built in getView, no layout
        this.statuses = statuses;
        this.removeListener = removeListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is always one this method built, so its children sit at fixed indexes: 0
        // the user, 1 the status, 2 the button.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            Context context = getContext();
            row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView user = new TextView(context);
            ViewUtils.adjustText(user);
            user.setTextColor(Color.BLACK);
            // Width 0 with weight 1 lets the name take all the width left after the status and the
            // button.
            row.addView(user, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView status = new TextView(context);
            ViewUtils.adjustText(status);
            row.addView(status);
            Button remove = new Button(context);
            remove.setText("Удалить");
            remove.setAllCaps(false);
            remove.setOnClickListener(removeListener);
            row.addView(remove);
        }
        String user = (String) getItem(position);
        String status = statuses.get(user);
        ((TextView) row.getChildAt(0)).setText(user);
        TextView statusView = (TextView) row.getChildAt(1);
        // For example "true" gives a green "OK" and "false" a red "не приглашен"; a missing status
        // gives blank text, so its red colour shows nothing.
        statusView.setText(status == null ? "" : "true".equals(status) ? "OK" : "не приглашен");
        statusView.setTextColor("true".equals(status) ? Color.rgb(0, 0x90, 0) : Color.RED);
        // The tag is set again on every bind because a recycled button still holds the previous
        // row's user.
        row.getChildAt(2).setTag(user);
        return row;
    }
}
