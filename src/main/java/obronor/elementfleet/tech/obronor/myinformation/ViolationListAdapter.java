/*
 * Feeds a RecyclerView with one row per ViolationModel, each row showing the violation's date,
 * number and amount. onCreateViewHolder inflates the row layout through newViewHolder, and
 * onBindViewHolder fills it through fillViewHolder; both only delegate. The constructor stores the
 * list it is given without copying it, so the row count and row contents follow that same list
 * object.
 */
package obronor.elementfleet.tech.obronor.myinformation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This holds the list of violations
 */
public class ViolationListAdapter extends RecyclerView.Adapter<ViolationListAdapter.ViolationViewHolder> {

    /**
     * Used only to resolve the even-row background color and theme in fillViewHolder.
     */
    private final Context context;
    /**
     * The constructor replaces this empty default, so passing null there leaves the field null and
     * getItemCount then fails.
     */
    private ArrayList<ViolationModel> items = new ArrayList<>();
    private final LayoutInflater inflater;

    ViolationListAdapter(Context context, ArrayList<ViolationModel> items) {
        this.context = context;
        this.items = items;
        // Built once here and reused for every row inflation.
        inflater = LayoutInflater.from(context);

    }

    public ViolationViewHolder newViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself; parent still supplies
        // the layout params.
        return new ViolationViewHolder(inflater.inflate(R.layout.violation_listitem, parent, false));

    }

    public void fillViewHolder(ViolationViewHolder holder, int i) {
        // A null entry skips all text filling, but the even-row background below is still applied.
        ViolationModel item = items.get(i);
        if (item != null) {
            try {
                String dateString = item.getVioDt();
                // keep only the date part before the first space
                dateString = dateString.substring(0, dateString.indexOf(' '));
                // The date part is parsed into a Date, then three separate formatters take the
                // month abbreviation, the two-digit day and the four-digit year from it in the
                // default locale.
                SimpleDateFormat srcDt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date psnDate = srcDt.parse(dateString);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(psnDate);
                SimpleDateFormat month_date = new SimpleDateFormat("MMM", Locale.getDefault());
                String monthName = month_date.format(calendar.getTime());
                SimpleDateFormat year_date = new SimpleDateFormat("yyyy", Locale.getDefault());
                String year_name = year_date.format(calendar.getTime());
                SimpleDateFormat date = new SimpleDateFormat("dd", Locale.getDefault());
                String dateName = date.format(calendar.getTime());
                // The result reads as month, day, comma, year; for example, day 5 prints as 05.
                String date_toAppend = monthName + " " + dateName + ", " + year_name;
                holder.dateText.setText(date_toAppend);
                holder.numberText.setText(item.getViolationNumber());
                // The amount string is rounded half-up to two places, so "12.345" becomes 12.35
                // and "7" becomes 7.00.
                BigDecimal bigDecimalVioAmt = new BigDecimal(item.getVioAmt()).setScale(2, BigDecimal.ROUND_HALF_UP);
                // Formatting uses the default locale, so the decimal separator can be a comma on
                // some devices.
                holder.amountText.setText(String.format(Locale.getDefault(), "%.2f", bigDecimalVioAmt));
                // Attaching the model as a tag lets any code holding this view read the row's
                // ViolationModel back with getTag.
                holder.numberText.setTag(item);

            } catch (ParseException pe) {
                // If parsing fails, the row keeps whatever text the inflated layout had, and the
                // failure is only logged.
                Log.d("Parse Exception", pe.toString());
            }
        }
        // Only even positions (0, 2, 4…) get the tinted background. Odd rows are never reset,
        // which depends on the per-position view types below.
        if (i % 2 == 0) {
            holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.background_insertmileage, context.getTheme()));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int i) {
        // Returning the position makes every row its own view type, so RecyclerView only reuses a
        // holder for the same index.
        return i;
    }

    @Override
    public ViolationListAdapter.ViolationViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ViolationViewHolder holder, int position){
        fillViewHolder(holder,position);
    }


    /**
     * Caches the row's four views, looked up once per inflation.
     */
    class ViolationViewHolder extends RecyclerView.ViewHolder {
        final TextView amountText;
        final TextView dateText;
        final TextView numberText;
        final LinearLayout itemLayout;

        ViolationViewHolder(View itemView) {
            super(itemView);
            amountText =  itemView.findViewById(R.id.tv_violationticketamount);
            dateText = itemView.findViewById(R.id.tv_violationdate);
            numberText = itemView.findViewById(R.id.tv_violationnumber);

            itemLayout = itemView.findViewById(R.id.ll_violationitem);
        }

    }

}
