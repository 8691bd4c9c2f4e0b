/*
 * Shows a list of plain strings as single-choice radio rows, keeping the choice as one index
 * rather than in the items. Every bind checks a row's radio button only when its position equals
 * selectedPosition. A tap just records the tapped position and rebinds all rows, which clears the
 * previously chosen one. A divider separates the rows and is hidden under the last.
 */
package obronor.elementfleet.tech.obronor.findservices.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.List;

public class FuelRadioAdapter extends RecyclerView.Adapter {

    private List<String> items;

    /**
     * Starts at 1, so the second row is chosen by default; with fewer than two items no row shows
     * as checked until one is tapped.
     */
    private int selectedPosition = 1;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        FuelRadioAdapter.RadioHolder ph = (RadioHolder) holder;
        fillHolder(ph, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return newHolder(viewGroup, i);
    }

    public FuelRadioAdapter(List<String> list){
        this.items = list;
    }

    public FuelRadioAdapter.RadioHolder newHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.rowview_find_fuel_layout, viewGroup, false);
        FuelRadioAdapter.RadioHolder pvh = new FuelRadioAdapter.RadioHolder(v);
        return pvh;
    }

    public void fillHolder(RadioHolder holder, final int position){
        holder.titleText.setText(items.get(position));

        if (selectedPosition == position){
            holder.radioButton.setChecked(true);
        }else {
            holder.radioButton.setChecked(false);
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This toggle has no lasting effect, because the rebind below sets every button
                // from selectedPosition.
                holder.radioButton.setChecked(!holder.radioButton.isChecked());
                selectedPosition = holder.getAdapterPosition();
                // A full rebind is needed so that the previously checked row is unchecked.
                FuelRadioAdapter.this.notifyDataSetChanged();
            }
        });

        // The last row has no divider beneath it; with three items only row 2 hides it. Both
        // branches set visibility because recycled views carry over their old state.
        if (position == (getItemCount() - 1)){
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class RadioHolder extends RecyclerView.ViewHolder {

        private TextView titleText;
        private RadioButton radioButton;
        private RelativeLayout container;

        private View divider;

        RadioHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.title_textview);

            radioButton = itemView.findViewById(R.id.tick_imageview);

            container = itemView.findViewById(R.id.e_relativelayout);

            divider = itemView.findViewById(R.id.rowview_find_fuel_divider);
        }

    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Only stores the index; the list does not redraw until the caller notifies the adapter of a
     * change.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
