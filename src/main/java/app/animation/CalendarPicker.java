/*
 * Wraps a CalendarView that attach builds into a caller's layout. A tap updates selectedMillis and
 * notifies the listener, while setSelectedMillis moves both the stored date and the shown
 * calendar.
 */
package app.animation;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * Month calendar placed into a layout of the reminder dialog; reports the day the user taps
 * (month 0-based, as in Calendar.MONTH) and keeps the selected date.
 */
public class CalendarPicker
{
    public interface DateSelectListener
    {
        void onDateSelected(int year, int month, int day);
    }

    private CalendarView calendarView;
    /**
     * Starts at construction time, so before any tap getSelectedMillis gives that moment.
     */
    private long selectedMillis = System.currentTimeMillis();

    /**
     * Builds the calendar inside the given layout (its old children are removed).
     */
    public void attach(Context context, LinearLayout layout, final DateSelectListener listener)
    {
        calendarView = new CalendarView(context);
        // Shows the stored date, so a date set before attach appears once the view is built.
        calendarView.setDate(selectedMillis, false, false);
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener()
        {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth)
            {
                // A fresh Calendar holds the current time of day and set changes only year, month
                // and day, so selectedMillis carries the current clock time on the chosen date.
                Calendar c = Calendar.getInstance();
                c.set(year, month, dayOfMonth);
                selectedMillis = c.getTimeInMillis();
                if (listener != null)
                    listener.onDateSelected(year, month, dayOfMonth);
            }
        });
        // With a null layout the view is still built and listened to, but never shown.
        if (layout != null)
        {
            layout.removeAllViews();
            layout.addView(calendarView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public long getSelectedMillis()
    {
        return selectedMillis;
    }

    public void setSelectedMillis(long millis)
    {
        selectedMillis = millis;
        // Before attach only the field changes; attach then applies it to the new view.
        if (calendarView != null)
            calendarView.setDate(millis, false, true);
    }
}
