/*
 * Adapter for a calendar header row of weekday names. It reads the week length and the locale's
 * first day once from its Calendar, then maps each position through rotateDayIndex. For each view
 * it sets the Calendar's DAY_OF_WEEK to write a short name, narrow on API 26 and up, along with a
 * content description holding the full name.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.material.R;

import java.util.Calendar;
import java.util.Locale;

public class WeekdayAdapter extends BaseAdapter {
    /**
     * Calendar.NARROW_FORMAT exists only from API 26, so older versions use SHORT.
     */
    public static final int dayNameStyle = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Calendar.NARROW_FORMAT : Calendar.SHORT;
    /**
     * getView mutates this Calendar for every view, so display names depend on the order of calls
     * and the adapter belongs on one thread.
     */
    public final Calendar calendar = DateFormatProvider.getCalendar();
    public final int daysInWeek;
    public final int firstDayOfWeek;

    /**
     * Maps an adapter position to a Calendar day so the row starts on the locale's first day. With
     * firstDayOfWeek 2 and 7 days, position 0 gives 2 and position 6 gives 8 - 7 = 1, so results
     * stay in 1..7.
     */
    public final int rotateDayIndex(int day) {
        int i = this.firstDayOfWeek + day;
        return i > this.daysInWeek ? i - this.daysInWeek : i;
    }

    public WeekdayAdapter() {
        // For a Gregorian calendar this is 7, which rotateDayIndex relies on to wrap back into
        // 1..7.
        this.daysInWeek = this.calendar.getMaximum(Calendar.DAY_OF_WEEK);
        this.firstDayOfWeek = this.calendar.getFirstDayOfWeek();
    }

    @Override // android.widget.Adapter
    public int getCount() {
        return this.daysInWeek;
    }

    @Override // android.widget.Adapter
    @SuppressLint("WrongConstant")
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled view is reused as is; the cast assumes it came from the same TextView layout.
        TextView textView = (TextView) view;
        if (view == null) {
            textView = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrl_calendar_day_of_week, parent, false);
        }
        this.calendar.set(Calendar.DAY_OF_WEEK, rotateDayIndex(position));
        textView.setText(this.calendar.getDisplayName(Calendar.DAY_OF_WEEK, dayNameStyle, Locale.getDefault()));
        textView.setContentDescription(String.format(parent.getContext().getString(R.string.mtrl_picker_day_of_week_column_header), this.calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())));
        return textView;
    }

    @Override // android.widget.Adapter
    public Integer getItem(int position) {
        // Positions past the end of the week return null instead of a wrapped day.
        if (position >= this.daysInWeek) {
            return null;
        }
        return rotateDayIndex(position);
    }

    @Override // android.widget.Adapter
    public long getItemId(int position) {
        // Every item id is 0, so ids do not tell the days apart.
        return 0L;
    }
}
