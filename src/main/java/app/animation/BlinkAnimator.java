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
 * Баннер сработавших напоминаний: число пометок, чье время напоминания уже наступило,
 * с мигающим счетчиком. Нажатие открывает закладки с активными напоминаниями.
 */
public class BlinkAnimator {

    /**
     * Обновить баннер напоминаний
     *
     * @param fragment  экран с баннером
     * @param element   элемент, чьи напоминания считать; null - все
     * @param layout    баннер (скрывается, если напоминаний нет)
     * @param image     картинка баннера
     * @param caption   подпись
     * @param state     состояние мигания с прошлого вызова (или null)
     * @param animLayout мигающий счетчик
     * @param countText число в счетчике
     * @param listener  нажатие на баннер
     * @return состояние мигания, его передают в следующий вызов
     */
    public static BlinkState startBlink(BaseFragment fragment, Element element, LinearLayout layout, ImageView image,
                                        TextView caption, BlinkState state, RelativeLayout animLayout,
                                        TextView countText, View.OnClickListener listener) {
        if (state == null) state = new BlinkState();
        state.view = animLayout;
        state.countView = countText;
        state.tag = "BLINK.ACTIVE_REMINDERS";
        state.host = fragment.getHostActivity();
        if (layout == null) return state;

        int count = countActiveReminders(element);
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
        AnimatorRegistry.updateTarget(AnimatorRegistry.BLINK, state, true, "activeReminders", fragment);
        return state;
    }

    /**
     * Открыть вкладку закладок главного меню с активными напоминаниями
     */
    public static void onAlarmClick(BaseFragment fragment) {
        if (fragment.getActivity() == null) return;
        Intent intent = new Intent(fragment.getActivity(), ContactsMainMenuActivity.class);
        intent.putExtra("start_tab_activity", AllMarksFragment.getTabKey());
        intent.putExtra("NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(true));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fragment.startActivity(intent);
    }

    /** Число неудаленных пометок, время напоминания которых наступило */
    private static int countActiveReminders(Element element) {
        String now = String.valueOf(System.currentTimeMillis() / 1000L);
        String sql = "SELECT COUNT(*) FROM " + Tables.Marks.TABLE
                + " WHERE " + Tables.Marks.REMINDER + " > 0 AND " + Tables.Marks.REMINDER + " <= ?"
                + " AND " + Tables.Marks.STATE + " >= 0 AND " + Tables.Marks.USER_ID + " = ?";
        String user = String.valueOf(AppSettings.getCurrentUserId());
        Cursor c;
        if (element == null) {
            c = Database.query(sql, now, user);
        } else {
            c = Database.query(sql + " AND " + Tables.Marks.ELEMENT_SER + " = ? AND " + Tables.Marks.ELEMENT_NUM + " = ?",
                    now, user, String.valueOf(element.getType()), String.valueOf(element.getId()));
        }
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
