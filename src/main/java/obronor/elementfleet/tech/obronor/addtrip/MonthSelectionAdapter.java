/*
 * Shows a list of tax-year periods as clickable rows in a RecyclerView and reports which row was
 * tapped. Each row is inflated from one layout and bound with the period's
 * TaxYearPeriod.getRangeLabel text. Taps go through the inner holder to the MonthClickListener
 * given to setListener, together with the row's adapter position, so the caller can look the
 * period up in the list it passed in.
 */
package obronor.elementfleet.tech.obronor.addtrip;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.ArrayList;

public class MonthSelectionAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Held by reference, not copied, so the caller's later changes to the list show up only once
     * the adapter is notified.
     */
    private ArrayList<TaxYearPeriod> months;

    @Override
    public int getItemCount() {

        return months.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder only creates MonthViewHolder; the adapter is
        // raw-typed, so the holder arrives as the base type.
        bindMonthViewHolder((MonthViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return inflateMonthViewHolder(parent, viewType);
    }

    MonthSelectionAdapter(Context context, ArrayList<TaxYearPeriod> months) {

        this.context = context;
        this.months = months;
    }

    /**
     * viewType is ignored because every row uses the same layout.
     */
    public MonthViewHolder inflateMonthViewHolder(ViewGroup parent, int viewType) {

        View newView = LayoutInflater.from(context).inflate(R.layout.layout_trip_month_selection_item, parent, false);
        return new MonthViewHolder(newView);
    }

    public void bindMonthViewHolder(MonthViewHolder holder, int position) {

        holder.monthText.setText(months.get(position).getRangeLabel());
    }



    public class MonthViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView monthText;

        MonthViewHolder(View itemView) {

            super(itemView);
            itemView.setOnClickListener(this);

            monthText = (TextView) itemView.findViewById(R.id.tripMonthSelectionItemTextView);
        }

        @Override
        public void onClick(View view) {

            // The listener may still be unset. getAdapterPosition can return
            // RecyclerView.NO_POSITION (-1) while the list is changing, and that value is passed
            // on unchanged.
            if (listener != null) {

                listener.onMonthClick(view, getAdapterPosition());
            }
        }
    }

    public interface MonthClickListener {

        void onMonthClick(View view, int position);
    }
    private MonthClickListener listener;
    void setListener(MonthClickListener listener) {

        this.listener = listener;
    }
}
