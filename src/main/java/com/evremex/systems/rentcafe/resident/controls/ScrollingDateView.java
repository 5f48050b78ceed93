/*
 * Keeps three pieces of state: the distinct days shown, the event dates that make a day bold, and
 * the selected day. generateDays dedupes the input by calendar day and sorts it. It then drops a
 * selection that is no longer shown, and buildCells recreates every cell from that state. A tap
 * stores the day, rebuilds all cells so the highlight moves, and only then calls the listener.
 * Days are compared by year and day of year, so the time of day is ignored.
 */
package com.evremex.systems.rentcafe.resident.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A horizontal strip of days. Days that carry an event are shown in bold; tapping a day selects it
 * and tells the listener.
 */
public class ScrollingDateView extends HorizontalScrollView {
    public interface OnDateSelectedListener {
        void onDateSelected(Calendar date);
    }

    private final LinearLayout mDayContainer;
    private final List<Calendar> mDays = new ArrayList<>();
    /**
     * Kept apart from mDays, so a later generateDays with another list still bolds the days that
     * match an event date.
     */
    private final List<Calendar> mEventDates = new ArrayList<>();
    private Calendar mSelectedDate;
    private OnDateSelectedListener mListener;

    public ScrollingDateView(Context context) {
        this(context, null);
    }

    public ScrollingDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mDayContainer = new LinearLayout(context);
        mDayContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mDayContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        mListener = listener;
    }

    public Calendar getSelectedDate() {
        return mSelectedDate;
    }

    /** Marks these dates as event days and shows one cell for each of their days. */
    public void setEventDates(ArrayList<Calendar> eventDates) {
        mEventDates.clear();
        if (eventDates != null)
            mEventDates.addAll(eventDates);
        // The same list feeds the strip, so after this call it shows exactly the event days.
        generateDays(eventDates);
    }

    /** Shows one cell per distinct day of the given dates, in date order; an empty list clears the strip. */
    public void generateDays(ArrayList<Calendar> days) {
        mDays.clear();
        if (days != null) {
            for (Calendar day : days) {
                // Only the first Calendar seen for a day is kept; later ones on that day with
                // another time are dropped.
                if (day != null && indexOfDay(mDays, day) < 0)
                    mDays.add(day);
            }
        }
        // Calendar compares by its time in milliseconds, so the cells run from earliest to latest.
        Collections.sort(mDays);
        // A selection whose day is gone is cleared without calling the listener: if the 5th was
        // selected and the new list holds the 6th and 7th, the selection becomes null.
        if (mSelectedDate != null && indexOfDay(mDays, mSelectedDate) < 0)
            mSelectedDate = null;
        buildCells();
    }

    private void buildCells() {
        mDayContainer.removeAllViews();
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        // "EEE" is the short weekday name in the default locale, so a cell reads, for example,
        // "Mon" over "5".
        SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        for (final Calendar day : mDays) {
            TextView cell = new TextView(getContext());
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(padding, padding, padding, padding);
            cell.setText(weekdayFormat.format(day.getTime()) + "\n" + day.get(Calendar.DAY_OF_MONTH));
            cell.setTypeface(null, indexOfDay(mEventDates, day) >= 0 ? Typeface.BOLD : Typeface.NORMAL);
            boolean isSelected = mSelectedDate != null && isSameDay(day, mSelectedDate);
            cell.setSelected(isSelected);
            cell.setTextColor(ColorManager.getInstance().getColor(getContext(), isSelected ? R.color.secondary : R.color.c_text_color_base));
            cell.setOnClickListener(v -> {
                // The selection is the cell's own Calendar from mDays, and the cells are rebuilt
                // before the listener runs, so getSelectedDate already returns it.
                mSelectedDate = day;
                buildCells();
                if (mListener != null)
                    mListener.onDateSelected(day);
            });
            mDayContainer.addView(cell);
        }
    }

    /**
     * Returns the position of the first entry on the same day, or -1; null entries in the list are
     * skipped, but day itself must not be null.
     */
    private static int indexOfDay(List<Calendar> days, Calendar day) {
        for (int i = 0; i < days.size(); i++) {
            if (days.get(i) != null && isSameDay(days.get(i), day))
                return i;
        }
        return -1;
    }

    /**
     * Both year and day of year must match: 31 December of two different years differ only in
     * YEAR.
     */
    private static boolean isSameDay(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
