/*
 * A date picker shown in a dialog, whose grid shows the days of one month, the twelve months of
 * one year, or twelve years around a decade. The single calendar field is both the date being
 * browsed and the picked date: the arrows, swipes and grid taps change it, and render() rebuilds
 * the grid from it. construct() inflates the layout and fills holder once from the constructor,
 * and render() relies on those views. render() turns calendar and eventDate into a list of string
 * maps that GridViewAdapter draws. show() wraps the same container view in a dialog that it builds
 * once and then reuses.
 */
package com.pelmerio.globallib.app;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmerio.globallib.R;
import com.pelmerio.globallib.util.StringUtils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class CalendarPicker {

    /**
     * Day view: a 7-column grid of 42 cells, padded with days from the months before and after,
     * under a weekday header row.
     */
    public static final int DT_MONTH_DAYS = 1;

    /**
     * Month view: the 12 months of calendar's year, in 4 columns.
     */
    public static final int DT_MONTHS = 2;

    /**
     * Year view: 12 years around calendar's decade in 4 columns, while the arrows step by 10
     * years.
     */
    public static final int DT_YEARS = 3;

    /**
     * Dates marked with the event background. render() matches entries by the prefixes "yyyy-" and
     * "yyyy-MM-" and by exact "yyyy-MM-dd" strings, so only entries in that form get marked. The
     * setter keeps the list it is given, and changes show at the next render().
     */
    private ArrayList<String> eventDate;

    private Context context;

    /**
     * The one date that navigation, display and selection all read and write. getCalendar() hands
     * out this same object, so a caller's changes move the picker.
     */
    private Calendar calendar;

    /**
     * Created on the first show() and reused after that. It stays null when the caller only embeds
     * the view from render(), and then a day selection has no dialog to dismiss.
     */
    private AdvancedDialog dialog;

    private GridViewAdapter adapter;

    private DateFormatSymbols dfs;

    private View container;

    /**
     * Holds one of the DT_ constants. setDisplayType() does not check the value, and for any other
     * value render() leaves the grid with no cells.
     */
    private int displayType;

    private OnDateSelectedListener onDateSelectedListener;

    private final holder holder = new holder();

    /**
     * Starts at the current moment in day view. The grid is filled only when render() runs,
     * directly or through show(), navigation or setDisplayType().
     */
    public CalendarPicker(Context pContext) {
        eventDate = new ArrayList<String>();
        calendar = Calendar.getInstance();
        context = pContext;
        dfs = new DateFormatSymbols();
        displayType = DT_MONTH_DAYS;
        construct();
    }

    public ArrayList<String> getEventDate() {
        return eventDate;
    }

    public void setEventDate(ArrayList<String> pEventDate) {
        eventDate = pEventDate;
    }

    /**
     * Moves calendar back by one page of the current view. Calendar.add keeps the day inside the
     * target month, so 31 March in day view goes to the last day of February. The fade animation
     * starts before render() swaps in the new cells.
     */
    public void gotoLeft() {
        switch (displayType) {
            case DT_YEARS:
                calendar.add(Calendar.YEAR, -10);
                break;
            case DT_MONTHS:
                calendar.add(Calendar.YEAR, -1);
                break;
            case DT_MONTH_DAYS:
                calendar.add(Calendar.MONTH, -1);
                break;
        }
        holder.gridView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.calendar_picker_fade_in_out));
        render();
    }

    /**
     * Moves calendar forward in the same steps that gotoLeft() moves it back, then animates and
     * re-renders.
     */
    public void gotoRight() {
        switch (displayType) {
            case DT_YEARS:
                calendar.add(Calendar.YEAR, 10);
                break;
            case DT_MONTHS:
                calendar.add(Calendar.YEAR, 1);
                break;
            case DT_MONTH_DAYS:
                calendar.add(Calendar.MONTH, 1);
                break;
        }
        holder.gridView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.calendar_picker_fade_in_out));
        render();
    }

    public OnDateSelectedListener getOnDateSelectedListener() {
        return onDateSelectedListener;
    }

    public void setOnDateSelectedListener(OnDateSelectedListener pOnDateSelectedListener) {
        onDateSelectedListener = pOnDateSelectedListener;
    }

    /**
     * Formats calendar with the device's short date format, which is the same format passed to the
     * listener on selection.
     */
    public String getFormattedDate() {
        java.text.DateFormat df = DateFormat.getDateFormat(context);
        return df.format(calendar.getTime());
    }

    /**
     * Uses the fixed "yyyy-MM-dd" pattern, which matches the exact keys render() looks up in
     * eventDate.
     */
    public String getDate() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(calendar.getTime());
    }

    /**
     * Changes calendar only. The visible grid keeps its old cells until the next render().
     */
    public void setTime(Date pTime) {
        calendar.setTime(pTime);
    }

    public Date getTime() {
        return calendar.getTime();
    }

    public Calendar getCalendar() {
        return calendar;
    }

    /**
     * Wires the inflated layout: the weekday header, the arrow buttons, swipe and tap handling on
     * the grid, and the header tap that zooms out. Each view is stored in holder so that render()
     * can fill it.
     */
    private void construct() {
        OnClickListener ocl = new OnClickListener() {


            public void onClick(View pView) {
                gotoLeft();
            }

        };

        container = LayoutInflater.from(context).inflate(R.layout.calendar_picker, null);

        // Setup the days of the week.
        String[] shortWeekdays = dfs.getShortWeekdays();

        holder.llWeekdays = container.findViewById(R.id.LLWeekdays);
        // Clears whatever the layout put in the header row, so only the seven labels built below
        // remain.
        holder.llWeekdays.removeAllViews();

        // getShortWeekdays() leaves index 0 empty and runs from Sunday at 1 to Saturday at 7, so
        // the loop starts at 1. The header therefore always begins on Sunday, which matches the
        // Sunday-first offsets render() uses for the day cells.
        for (int i = 1; i < shortWeekdays.length; i++) {
            View view = LayoutInflater.from(context).inflate(R.layout.calendar_picker_grid_item, null);
            TextView tvWeekday = view.findViewById(R.id.TVWeekday);
            tvWeekday.setVisibility(View.VISIBLE);
            tvWeekday.setText(shortWeekdays[i].toUpperCase());
            // Width 0 with weight 1 gives each of the seven labels an equal share of the row.
            holder.llWeekdays.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        container.findViewById(R.id.IVIconLeft).setOnClickListener(ocl);

        container.findViewById(R.id.IVIconRight).setOnClickListener(new OnClickListener() {


            public void onClick(View pView) {
                gotoRight();
            }

        });

        adapter = new GridViewAdapter();

        holder.gridView = container.findViewById(R.id.GridView);
        holder.gridView.setOnTouchListener(new OnSwipeTouchListener());
        holder.gridView.setAdapter(adapter);
        holder.gridView.setOnItemClickListener(new OnItemClickListener() {


            public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
                // "value" holds a year, a month index from 0 to 11, or a day of the month,
                // depending on the current view.
                HashMap<String, String> item = (HashMap<String, String>) adapter.getItem(pPosition);
                int value = Integer.parseInt(item.get("value"));

                switch (displayType) {
                    // add() keeps the day inside the picked month (31 May to June gives 30 June,
                    // 29 February to a common year gives the 28th), where set() would roll over.
                    case DT_YEARS: {
                        calendar.add(Calendar.YEAR, value - calendar.get(Calendar.YEAR));
                        // Picking a year or a month zooms one level in; only a tap in day view
                        // ends the selection.
                        setDisplayType(DT_MONTHS);
                    }
                    break;
                    case DT_MONTHS: {
                        calendar.add(Calendar.MONTH, value - calendar.get(Calendar.MONTH));
                        setDisplayType(DT_MONTH_DAYS);
                    }
                    break;
                    case DT_MONTH_DAYS: {
                        String type = item.get("type");

                        // Padding cells from the neighbouring months are ignored and do not
                        // navigate.
                        if (!type.equals("PREVIOUS_MONTH_DAY") && !type.equals("NEXT_MONTH_DAY")) {
                            if (onDateSelectedListener != null) {
                                // The day is written into calendar only when a listener is set, so
                                // without one a tap on a day changes nothing.
                                calendar.set(Calendar.DAY_OF_MONTH, value);

                                java.text.DateFormat df = DateFormat.getDateFormat(context);
                                String finalValue = df.format(calendar.getTime());

                                // The month comes straight from Calendar.MONTH and so starts at 0.
                                // The listener's return value decides whether the dialog closes.
                                boolean closeDialog = onDateSelectedListener.onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), finalValue);

                                if (closeDialog && dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }
                    }
                    break;
                }
            }

        });
        // A header tap zooms out from days to months and from months to years. In year view it
        // does nothing.
        container.findViewById(R.id.LLHeader).setOnClickListener(new OnClickListener() {


            public void onClick(View pView) {
                if (displayType == DT_MONTH_DAYS) {
                    setDisplayType(DT_MONTHS);
                } else if (displayType == DT_MONTHS) {
                    setDisplayType(DT_YEARS);
                }
            }

        });

        holder.tvSmallTitle = container.findViewById(R.id.TVSmallTitle);
        holder.tvLargeTitle = container.findViewById(R.id.TVLargeTitle);
    }

    public int getDisplayType() {
        return displayType;
    }

    public void setDisplayType(int pDisplayType) {
        displayType = pDisplayType;
        holder.gridView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.calendar_picker_fade_in_out));
        render();
    }

    /**
     * Rebuilds the cells for the current view and returns container, so a caller can embed the
     * picker without the dialog. Every title view is hidden first, and each case then shows only
     * the ones it uses.
     */
    public View render() {
        String[] months = dfs.getMonths();
        int currentDay, currentMonth, currentYear, currentMonthDayCount, previousMonthDayCount;
        currentMonth = calendar.get(Calendar.MONTH);
        currentYear = calendar.get(Calendar.YEAR);

        ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
        holder.llWeekdays.setVisibility(View.GONE);
        holder.tvSmallTitle.setVisibility(View.GONE);
        holder.tvLargeTitle.setVisibility(View.GONE);

        switch (displayType) {
            case DT_YEARS: {
                holder.gridView.setNumColumns(4);
                holder.tvLargeTitle.setVisibility(View.VISIBLE);

                // Example: for 2024, remainYear is 4, startYear is 2019 and endYear is 2030, which
                // gives 12 cells, or 3 full rows of 4.
                final int remainYear = currentYear % 10;
                int startYear = currentYear - remainYear - 1;
                int endYear = currentYear + (10 - remainYear);

                holder.tvLargeTitle.setText(startYear + "-" + endYear);

                while (startYear <= endYear) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("text", String.valueOf(startYear));
                    map.put("value", String.valueOf(startYear));
                    map.put("type", "YEAR");
                    final String prefix = startYear + "-";

                    // ArrayList.indexOf calls equals on this object with each element in turn, so
                    // it finds the first entry that starts with the year prefix, such as "2024-"
                    // matching "2024-03-15".
                    long searchResult = eventDate.indexOf(new Object() {
                        @Override
                        public boolean equals(Object obj) {
                            return obj.toString().startsWith(prefix);
                        }
                    });

                    map.put("is_event_date", (searchResult != -1) ? "true" : "false");
                    data.add(map);

                    startYear++;
                }
            }
            break;
            case DT_MONTHS: {
                holder.gridView.setNumColumns(4);
                holder.tvLargeTitle.setVisibility(View.VISIBLE);
                holder.tvLargeTitle.setText(String.valueOf(currentYear));

                for (int i = 0; i < 12; i++) { // the JDK adds an empty 13th month
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("text", months[i].substring(0, Math.min(3, months[i].length())));
                    map.put("value", String.valueOf(i));
                    map.put("type", "MONTH");
                    // For March 2024 (i = 2) the prefix is "2024-03-", so any event in that month
                    // marks the cell.
                    final String prefix = currentYear + "-" + String.format("%02d", (i + 1)) + "-";

                    long searchResult = eventDate.indexOf(new Object() {
                        @Override
                        public boolean equals(Object obj) {
                            return obj.toString().startsWith(prefix);
                        }
                    });

                    map.put("is_event_date", (searchResult != -1) ? "true" : "false");
                    data.add(map);
                }
            }
            break;
            case DT_MONTH_DAYS: {
                holder.gridView.setNumColumns(7);
                holder.llWeekdays.setVisibility(View.VISIBLE);
                holder.tvSmallTitle.setVisibility(View.VISIBLE);
                holder.tvLargeTitle.setVisibility(View.VISIBLE);
                holder.tvSmallTitle.setText(String.valueOf(currentYear));
                holder.tvLargeTitle.setText(StringUtils.ucFirst(months[currentMonth]));

                // A copy of calendar, moved to the last day of the month before. Setting day 1
                // before going back a month and then taking the actual maximum gives that last day
                // whatever the current day is.
                Calendar previousMonth = Calendar.getInstance();
                previousMonth.setTime(calendar.getTime());
                previousMonth.set(Calendar.DAY_OF_MONTH, 1); // Always day 1.
                previousMonth.add(Calendar.MONTH, -1); // Go to the previous month.
                previousMonth.set(Calendar.DAY_OF_MONTH, previousMonth.getActualMaximum(Calendar.DAY_OF_MONTH)); // Set day of previous month to the last day.
                previousMonthDayCount = previousMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
                // DAY_OF_WEEK of that last day, from 1 (Sunday) to 7 (Saturday), is also the
                // number of leading cells from the previous month. Example: if that day is a
                // Wednesday (4) and the month has 30 days, cells 0 to 3 show 27, 28, 29 and 30.
                int previousMonthDayStartWeek = previousMonth.get(Calendar.DAY_OF_WEEK);
                currentMonthDayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                currentDay = 1;
                int nextMonthDayCurrent = 1;

                Calendar today = Calendar.getInstance();
                int now = today.get(Calendar.DAY_OF_MONTH);
                // used when displaying the month of current day
                boolean isCurrentMonth = (today.get(Calendar.MONTH) == currentMonth) && (today.get(Calendar.YEAR) == currentYear);

                // Leading cells show the end of the previous month, then the current month's days
                // follow in order, and the cells left after the last day count up from 1 as the
                // next month.
                for (int i = 0; i < 42; i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("is_event_date", "false");
                    String type = "MONTH_DAY";
                    String value;
                    String dateKey;

                    if (i < previousMonthDayStartWeek || currentDay > currentMonthDayCount) {
                        if (i < previousMonthDayStartWeek)
                            value = String.valueOf((previousMonthDayCount - previousMonthDayStartWeek + i + 1));
                        else {
                            value = String.valueOf(nextMonthDayCurrent);
                            nextMonthDayCurrent++;
                        }
                        type = (i < previousMonthDayStartWeek) ? "PREVIOUS_MONTH_DAY" : "NEXT_MONTH_DAY";
                    } else {
                        value = String.valueOf(currentDay);

                        // Only today's cell gets the TODAY type, and the event lookup is skipped
                        // for it, so today never shows the event mark.
                        if (isCurrentMonth && currentDay == now)
                            type = "TODAY";
                        if (!type.equals("TODAY")) {
                            // Example key: 5 March 2024 gives "2024-03-05", which must equal an
                            // eventDate entry exactly.
                            dateKey = currentYear + "-" + String.format("%02d", (currentMonth + 1)) + "-" + String.format("%02d", currentDay);

                            if (eventDate.contains(dateKey))
                                map.put("is_event_date", "true");
                        }
                        currentDay++;
                    }

                    map.put("text", value);
                    map.put("value", value);
                    map.put("type", type);
                    data.add(map);
                }
            }
            break;
        }

        adapter.setData(data);
        return container;
    }

    /**
     * Each call re-renders so the dialog reflects the current calendar and eventDate. The Cancel
     * button has no listener of its own.
     */
    public void show() {
        if (dialog == null) {
            AdvancedDialog.Builder builder = new AdvancedDialog.Builder(context);
            builder.setContentView(container);
            builder.setNegativeButton(StringUtils.getString(context, "cancel"), null);
            dialog = builder.create();
        }

        render();
        dialog.show();
    }

    /**
     * Returning true from onDateSelected closes the dialog if show() created one.
     */
    public interface OnDateSelectedListener {

        boolean onDateSelected(int year, int month, int day, String formattedDate);

    }

    /**
     * Each CalendarPicker has its own, pointing at the views from its construct() call.
     */
    private class holder {

        public GridView gridView;

        public LinearLayout llWeekdays;

        public TextView tvLargeTitle;

        public TextView tvSmallTitle;

    }

    /**
     * Draws the maps from render(). getView inflates a new cell every time and does not use
     * pConvertView.
     */
    private class GridViewAdapter extends BaseAdapter {

        private ArrayList<HashMap<String, String>> data;

        private LayoutInflater inflater;

        public GridViewAdapter() {
            data = new ArrayList<HashMap<String, String>>();
            inflater = LayoutInflater.from(context);
        }

        public void setData(ArrayList<HashMap<String, String>> pData) {
            data = pData;
            notifyDataSetChanged();
        }

        public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
            View view = inflater.inflate(R.layout.calendar_picker_grid_item, pParent, false);
            TextView tvValue = view.findViewById(R.id.TVMonthDay);
            HashMap<String, String> map = data.get(pPosition);
            String type = map.get("type");

            // Cells from other months are greyed out, and today gets its own background with white
            // text. Month and year cells switch to the TVMonthYear view at 20sp, while day cells
            // stay on TVMonthDay.
            if (type.equals("PREVIOUS_MONTH_DAY") || type.equals("NEXT_MONTH_DAY")) {
                tvValue.setTextColor(0xFF909090);
            } else if (type.equals("TODAY")) {
                tvValue.setBackgroundResource(R.drawable.calendar_picker_today);
                tvValue.setTextColor(Color.WHITE);
            } else if (type.equals("MONTH") || type.equals("YEAR")) {
                tvValue = view.findViewById(R.id.TVMonthYear);
                tvValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            }

            if (tvValue != null) {
                tvValue.setText(map.get("text"));
                tvValue.setVisibility(View.VISIBLE);

                // The event background is skipped for today so that it does not replace the today
                // background.
                if (!type.equals("TODAY")) {
                    if (map.get("is_event_date").equals("true")) {
                        tvValue.setBackgroundResource(R.drawable.calendar_picker_event_date);
                    }
                }
            }

            return view;
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int pPosition) {
            return data.get(pPosition);
        }

        /**
         * Every item has id 0; the item click handler looks cells up by position only.
         */
        public long getItemId(int pPosition) {
            return 0;
        }

    }

    /**
     * Turns horizontal flings on the grid into month, year or decade steps.
     */
    public class OnSwipeTouchListener implements OnTouchListener {

        private final GestureDetector gestureDetector = new GestureDetector(context, new GestureListener());

        public boolean onTouch(View v, MotionEvent event) {
            gestureDetector.onTouchEvent(event);

            // Returning false lets the grid still handle the same touches, for item taps and
            // scrolling.
            return false;
        }

        private final class GestureListener extends SimpleOnGestureListener {

            private static final int SWIPE_DISTANCE_THRESHOLD = 100;

            private static final int SWIPE_VELOCITY_THRESHOLD = 100;

            /**
             * Accepting the down event lets the detector go on to report the fling.
             */
            public boolean onDown(MotionEvent e) {
                return true;
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                boolean response = false;

                // Only mostly horizontal flings count, and they must travel more than 100 pixels
                // at over 100 pixels per second. A finger moving right (diffX > 0) calls
                // gotoRight().
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            gotoRight();
                        } else {
                            gotoLeft();
                        }

                        response = true;
                    }
                }

                return response;
            }

        }

    }

}
