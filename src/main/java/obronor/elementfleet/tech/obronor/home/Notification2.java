/*
 * Holds one home screen notification: its type, status, description, count, sort order and the
 * appointments attached to it. The timestamp comes in as text through setDateString, is stored as
 * a Date, and goes back out through getDisplayDate as a time of day, the word Yesterday, or a
 * calendar date. The static comparator orders instances by ascending sortOrder.
 */
package obronor.elementfleet.tech.obronor.home;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Notification2 {

    private int sortOrder;
    private int count;
    private String description;
    private Date date;
    private String type;
    private String status;
    private List<AccountInfo> appointments;

    /**
     * Each instance builds its own three formatters, all in the default locale; incoming
     * timestamps are read with the first one and display text is produced with the other two.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aaa");

    public List<AccountInfo> getAppointments() {
        return appointments;
    }

    public void setAppointments(List<AccountInfo> appointments) {
        this.appointments = appointments;
    }

    private Date parseDate(String dateString) {
        // A null argument or the literal text null, in any case, gives a null date, which
        // getDisplayDate shows as an empty string. Text that fails to parse is only logged, and
        // the current time set just before the parse is kept as the date.
        if(dateString != null && !dateString.equalsIgnoreCase("null")) {
            Date parsedDate = new Date();
            try {
                parsedDate = dateTimeFormat.parse(dateString);
            } catch (ParseException e) {
                Log.d("ParseEx", e.toString());
            }
            return parsedDate;
        } else {
            return null;
        }
    }

    private String formatDisplayDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        Calendar nowCal = Calendar.getInstance();

        Calendar yesterdayCal = Calendar.getInstance();
        yesterdayCal.add(Calendar.DATE, -1);

        // Both the year and the day of the year must match, so the same day number in another year
        // is not today. yesterdayCal moves back through Calendar.add, so on the first of January
        // it lands on the last day of the previous year and the yesterday test still holds.
        if (cal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR)) { // date is today
            // A time of 21:05 on the current day shows as 09:05 PM in an English locale; any day
            // before yesterday shows in MMM dd, yyyy form.
            return timeFormat.format(date);
        } else if (cal.get(Calendar.YEAR) == yesterdayCal.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == yesterdayCal.get(Calendar.DAY_OF_YEAR)) { // date is yesterday
            return "Yesterday";
        } else {
            return dateFormat.format(date);
        }
    }

    public String getType() {
        // A null type or description reads back as an empty string, so callers can switch on it or
        // compare it without a null check; getStatus returns the stored value, which may be null.
        return type == null ? "" : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int _sortOrder) {
        this.sortOrder = _sortOrder;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDisplayDate() {
        return date != null ? formatDisplayDate(date) : "";
    }

    public void setDateString(String dateString) {
        this.date = parseDate(dateString);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Sorts in ascending sortOrder. For orders 1 and 3, compare returns 1 - 3 = -2, so the first
     * item sorts ahead of the second.
     */
    public static final Comparator<Notification2> comparator = new Comparator() {
        @Override
        public int compare(Object arg0, Object arg1) {
            return compareItems((Notification2)arg0, (Notification2)arg1);
        }

        public int compareItems(Notification2 alert1, Notification2 alert2) {
            return alert1.getSortOrder() - alert2.getSortOrder();
        }
    };
}
