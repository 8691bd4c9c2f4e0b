/*
 * Shows fuel help records in a RecyclerView, with one fuelhelp_item row per record. The
 * constructor keeps the given list. onCreateViewHolder inflates a row, and its holder looks up the
 * row's four text views once. onBindViewHolder then copies the record's date, time, supplier and
 * odometer reading into those views.
 */
package obronor.elementfleet.tech.obronor.mileagereporting.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.List;

import obronor.elementfleet.tech.obronor.mileagereporting.model.FuelHelpModel;

/**
 * FuelAdapter entry
 * A recyclerView adapter that holds fuel help items and binds to appropriate view controls .
 */

public class FuelAdapter extends RecyclerView.Adapter<FuelAdapter.FuelViewHolder>{

    private LayoutInflater inflater;
    /**
     * The constructor always replaces this empty list with the caller's list.
     */
    private ArrayList<FuelHelpModel> items = new ArrayList<>();

    // viewholder for fuel help
    class FuelViewHolder extends RecyclerView.ViewHolder{
        TextView dateText;
        TextView timeText;
        TextView supplierText;
        TextView odometerText;

        FuelViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.tv_datefuel);
            timeText = (TextView) itemView.findViewById(R.id.tv_timefuel);
            supplierText = (TextView) itemView.findViewById(R.id.tv_supplierfuel);
            odometerText = (TextView) itemView.findViewById(R.id.tv_endodomfuel);
        }
    }

    public FuelAdapter(Context context, List<FuelHelpModel> initialData) {
        // The list must be an ArrayList or this cast throws ClassCastException. The adapter keeps
        // the caller's list object itself, so later changes to it appear once the adapter is
        // notified.
        items = (ArrayList<FuelHelpModel>) initialData;
        inflater = LayoutInflater.from(context);
    }

    // creates the viewholder
    @Override
    public FuelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.fuelhelp_item, parent, false);
        return new FuelViewHolder(itemView);
    }

    // binds data fields to controls holds
    @Override
    public void onBindViewHolder(FuelViewHolder holder, int position) {
        // RecyclerView passes a position from 0 to getItemCount() - 1, so the get stays in range.
        FuelHelpModel item = items.get(position);

        holder.dateText.setText(item.getChargedDate());
        holder.timeText.setText(item.getChargedTime());
        holder.odometerText.setText(item.getOdometerReading());
        holder.supplierText.setText(item.getSupplierName());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is reused only for the same position.
        // onCreateViewHolder ignores the type and inflates the same layout for every row.
        return position;
    }
}
