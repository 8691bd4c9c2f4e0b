package obronor.elementfleet.tech.obronor.bookappointment;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The cells of one month for the date grid: blank cells up to the first weekday, then one cell per
 * day. dates holds each cell's day as yyyy-MM-dd ("" for a blank), by grid position. Only the days
 * the server reports as open (setBlockedDates) and not in the past can be picked; every other day
 * is blocked and shown greyed.
 */
public class CalendarAdapter extends BaseAdapter {

    /** The day of each grid cell, yyyy-MM-dd, "" for the blank cells before the 1st. */
    public static List<String> dates = new ArrayList<>();

    private final Context context;
    private final Calendar month;
    private final List<String> openDays = new ArrayList<>();
    /**
     * yyyy-MM-dd with US digits sorts as text in date order, which the comparison in isEnabled
     * relies on.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final String today;
    private View selectedView;
    private boolean picked;

    /** @param month the month to show; the caller moves it and calls populateDates again */
    public CalendarAdapter(Context context, Calendar month) {
        this.context = context;
        this.month = month;
        // Fixed when the adapter is built. A grid left open past midnight still treats the earlier
        // day as today.
        this.today = dayFormat.format(Calendar.getInstance().getTime());
        populateDates();
    }

    /** Rebuilds the cells for the month the calendar is on now. */
    public void populateDates() {
        List<String> cells = new ArrayList<>();
        Calendar day = (Calendar) month.clone();
        day.set(Calendar.DAY_OF_MONTH, 1);
        // Blank cells before the 1st. A Wednesday start gives (4 - 1 + 7) % 7 = 3 with
        // Sunday-first weeks, and 2 with Monday-first weeks.
        int blanks = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
        for (int i = 0; i < blanks; i++) {
            cells.add("");
        }
        int last = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= last; d++) {
            day.set(Calendar.DAY_OF_MONTH, d);
            cells.add(dayFormat.format(day.getTime()));
        }
        // dates is static, so it holds the cells from the most recent populateDates of any
        // instance.
        dates = cells;
        // A new month starts with no picked day.
        selectedView = null;
        picked = false;
    }

    /** The days (yyyy-MM-dd, or yyyyMMdd) that can be booked; all other days are blocked. */
    public void setBlockedDates(List<String> availableDays) {
        openDays.clear();
        for (String d : availableDays) {
            // yyyyMMdd entries are rewritten to yyyy-MM-dd so they match the cells. This does not
            // refresh the grid itself.
            openDays.add(d.length() == 8 ? d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6) : d);
        }
    }

    public View getSelectedView() {
        return selectedView;
    }

    public void setSelectedView(View view) {
        selectedView = view;
        // Once set, getView no longer moves the selection to today or the first cell.
        picked = true;
    }

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public Object getItem(int position) {
        return dates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        String date = dates.get(position);
        // Blank cells, past days and days the server did not report are all blocked.
        return !date.isEmpty() && date.compareTo(today) >= 0 && openDays.contains(date);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.calendar_item, parent, false);
        TextView dayText = cell.findViewById(R.id.date);
        String date = dates.get(position);
        // The last two characters are the day; parseInt drops a leading zero, so "07" shows as 7.
        dayText.setText(date.isEmpty() ? "" : String.valueOf(Integer.parseInt(date.substring(8))));
        dayText.setTextColor(isEnabled(position) ? Color.rgb(0x21, 0x21, 0x21) : Color.rgb(0xB0, 0xB0, 0xB0));
        dayText.setBackgroundColor(Color.WHITE);
        // The first cell, and then today's, stands as the selection until the user picks a day.
        if (selectedView == null || (!picked && date.equals(today))) {
            selectedView = cell;
        }
        return cell;
    }
}
