/*
 * Shows a list of ServiceOption rows with checkboxes in a RecyclerView and tells an optional
 * listener whenever one is toggled. Binding reads each option's label and selected flag. A tap on
 * the row container flips both the option's flag in the shared list and the checkbox, then reports
 * the new state. Because the list is held by reference, the caller can read the current selections
 * back through getItems or its own list.
 */
package obronor.elementfleet.tech.obronor.findservices.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.List;

import obronor.elementfleet.tech.obronor.findservices.model.ServiceOption;

public class FuelCheckAdapter extends RecyclerView.Adapter {

    /**
     * Caller's list, stored without copying; taps change its selected flags in place.
     */
    private List<ServiceOption> items;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        FuelCheckAdapter.FuelCheckHolder ph = (FuelCheckAdapter.FuelCheckHolder) holder;
        fillHolder(ph, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return newHolder(viewGroup, i);
    }

    /**
     * Stays null until setListener is called; taps still toggle rows without it.
     */
    FuelCheckAdapter.FuelCheckListener listener;
    public FuelCheckAdapter(List<ServiceOption> list){
        this.items = list;
    }

    public FuelCheckAdapter.FuelCheckHolder newHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.rowview_find_fuel, viewGroup, false);
        FuelCheckAdapter.FuelCheckHolder pvh = new FuelCheckAdapter.FuelCheckHolder(v);
        return pvh;
    }

    /**
     * Sets text and checkbox from the model, then attaches a click handler tied to this holder; it
     * replaces any earlier handler when a recycled row is rebound.
     */
    public void fillHolder(FuelCheckAdapter.FuelCheckHolder holder, final int position){

        holder.titleText.setText(items.get(position).getLabel());
        holder.checkBox.setChecked(items.get(position).getSelected());


        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // New checked state, captured before anything is toggled so that the model write
                // and the report agree.
                boolean state = !(holder.checkBox.isChecked());
                // Writes the new state to the shown flag (getSelected), which binding reads.
                items.get(holder.getAdapterPosition()).setSelected(!(holder.checkBox.isChecked()));
                // Flips the view to match the model write above; no rebind is requested, since
                // only this row changed.
                holder.checkBox.setChecked(!(holder.checkBox.isChecked()));

                if (listener != null){
                    // Reports 1 with true when the row becomes checked and 0 with false when it is
                    // cleared.
                    if (state) {
                        listener.onItemChecked(1, state);
                    }else {
                        listener.onItemChecked(0, state);
                    }
                }
            }
        });
    }

    public void setListener(FuelCheckAdapter.FuelCheckListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<ServiceOption> getItems() {
        return items;
    }

    /**
     * Holds one row of the rowview_find_fuel layout with its radio button hidden and its checkbox
     * shown.
     */
    public class FuelCheckHolder extends RecyclerView.ViewHolder {

        private TextView titleText;
        private RadioButton tickButton;
        private RelativeLayout container;
        private CheckBox checkBox;

        FuelCheckHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.title_textview);

            tickButton = itemView.findViewById(R.id.tick_imageview);
            tickButton.setVisibility(View.GONE);

            container = itemView.findViewById(R.id.e_relativelayout);
            checkBox = itemView.findViewById(R.id.filter_cb);
            checkBox.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The first argument is 1 for a newly checked row and 0 for a cleared one, not a row index;
     * the second is the new checked state.
     */
    public interface FuelCheckListener{
    //Callback for row clicks

        void onItemChecked(int selectedPosition, boolean ifPosition);
    }
}
