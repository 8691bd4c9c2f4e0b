/*
 * Holds one tax-year period as start and end timestamp strings plus a type and status, and turns
 * them into dates and display labels. getStartDate and getEndDate parse the first ten characters
 * as yyyy-MM-dd and return null on failure. getRangeLabel, getStartMonth and isSingleMonth build
 * on those two. getTaxYearLabel uses the stored Context to pick a localized string from the period
 * type.
 */
package obronor.elementfleet.tech.obronor.addtrip;

import android.content.Context;
import android.util.Log;

import com.elementfleet.obronor.R;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class TaxYearPeriod implements Serializable {

    private String startDateText;
    private String endDateText;
    private String periodType;
    private String status;
    private Context context;

    TaxYearPeriod(Context context, String periodType, String startDate, String endDate, String status) {

        this.context = context;
        this.periodType = periodType;
        this.startDateText = startDate;
        this.endDateText = endDate;
        this.status = status;
    }

    Date getStartDate() {

        String dateString = "";
        // Only the leading yyyy-MM-dd part is kept, so any time suffix is dropped. A string
        // shorter than ten characters leaves dateString empty, which fails to parse and yields
        // null.
        if (startDateText.length() > 9) {
            dateString = startDateText.substring(0, 10);
        }

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        try {
            return dateFormatter.parse(dateString);
        }
        catch (ParseException ex) {

            Log.d("", "Exception:" + ex.getLocalizedMessage());
        }

        return null;
    }

    Date getEndDate() {
        String dateString = "";
        if (endDateText.length() > 9) {
            dateString = endDateText.substring(0, 10);
        }

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            return dateFormatter.parse(dateString);
        }
        catch (ParseException ex) {
            Log.d("", "Exception:" + ex.getLocalizedMessage());
        }

        return null;  // Unable to parse the date
    }

    String getPeriodType() {
        return periodType;
    }

    /**
     * A single-month period gets one "MMM yyyy" label; otherwise the start and end labels are
     * joined with " - ". If the end date is null, format throws before the concatenation is
     * assigned, so only the start label is returned. If the start date is null, the result stays
     * empty.
     */
    String getRangeLabel() {

        String text = "";

        try {

            Date startDate = getStartDate();
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());

            if (isSingleMonth()) {
                text = dateFormat.format(startDate);
            }

            else {

                text = dateFormat.format(startDate);
                text += " - " + dateFormat.format(getEndDate());
            }
        } catch (Exception e) {

            Log.d("", " Exception:" + e.getLocalizedMessage());
        }

        return text;
    }

    String getTaxYearLabel() {

        // Matching is case-insensitive. Any type other than Previous or Current falls back to the
        // fixed English text below rather than a resource string.
        if (periodType.equalsIgnoreCase("Previous")) {

            return context.getResources().getString(R.string.previous_tax_year);
        } else if (periodType.equalsIgnoreCase("Current")) {

            return context.getResources().getString(R.string.current_tax_year);
        } else {

            return "Current Tax Year";
        }
    }

    /**
     * Returns the month as 1 to 12 (a formatted "04" becomes 4), unlike Calendar.MONTH, which
     * counts from 0. An unparseable start date makes format throw, which leaves 0.
     */
    int getStartMonth() {

        int month = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM", Locale.getDefault());
        try {

            month = Integer.parseInt(dateFormat.format(getStartDate()));
        } catch (Exception e) {

            Log.d("", " Exception:" + e.getLocalizedMessage());
        }
        return month;
    }

    String getStatus() {
        return status;
    }

    /**
     * Only the month-of-year fields are compared, not the years. False is returned when either
     * date fails to parse.
     */
    boolean isSingleMonth() {

        Date startDate = getStartDate();
        Date endDate = getEndDate();
        if (startDate != null && endDate != null) {

            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(startDate);
            int startMonth = cal1.get(Calendar.MONTH);

            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(endDate);
            int endMonth = cal2.get(Calendar.MONTH);

            return (startMonth == endMonth);
        }

        return false;
    }
}
