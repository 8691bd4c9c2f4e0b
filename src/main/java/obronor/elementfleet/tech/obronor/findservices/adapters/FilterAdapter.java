/*
 * Lists service categories as checkbox rows in a RecyclerView and reports each tap to an optional
 * listener as a numeric code. Binding copies each ServiceCategory's label and selected flag into a
 * FilterHolder. A tap flips the checkbox and writes the new state back into the shared list. A tap
 * on the first row also copies that state onto every featured row before everything is rebound.
 * The caller owns the list passed to the constructor and sees these writes, and setListener may be
 * called at any time, since the click handler checks for null on each tap.
 */
package obronor.elementfleet.tech.obronor.findservices.adapters;

import android.content.Context;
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

import obronor.elementfleet.tech.obronor.findservices.model.ServiceCategory;

public class FilterAdapter extends RecyclerView.Adapter {

    /**
     * Caller's list, stored without copying; selection changes are written straight into it.
     */
    private List<ServiceCategory> items;
    public static boolean matchFlag = false;
    /**
     * Used only to read the my_vehicle string that decides which code a first-row tap reports.
     */
    Context context;
    /**
     * Null until setListener is called; taps then still update the rows but report nothing.
     */
    FilterAdapter.FilterListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        FilterAdapter.FilterHolder ph = (FilterAdapter.FilterHolder) holder;
        fillHolder(ph, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return newHolder(viewGroup, i);
    }

    public FilterAdapter(List<ServiceCategory> list, Context context){
        this.items = list;
        this.context = context;
    }

    public FilterAdapter.FilterHolder newHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.rowview_find_fuel, viewGroup, false);
        FilterAdapter.FilterHolder pvh = new FilterAdapter.FilterHolder(v);
        return pvh;
    }

    public void setListener(FilterAdapter.FilterListener listener){
        this.listener = listener;
    }

    /**
     * Binds the label and checkbox state for the row, then attaches a fresh click handler;
     * rebinding replaces the handler, so a recycled row never keeps an old one.
     */
    public void fillHolder(FilterAdapter.FilterHolder holder, final int position){
        holder.titleText.setText(items.get(position).getLabel());
        holder.checkBox.setChecked(items.get(position).getSelected());
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state the checkbox is about to take, captured before toggling; it decides
                // the reported code and is passed on as the state argument.
                boolean selected = !(holder.checkBox.isChecked());
                holder.checkBox.setChecked(!(holder.checkBox.isChecked()));
                // Uses the holder's current adapter position rather than the bind-time one to pick
                // the item to update.
                items.get(holder.getAdapterPosition()).setSelected(holder.checkBox.isChecked());

                // The first row acts as a master switch: every featured row after it takes the
                // same selected value, while unfeatured rows keep theirs.
                if (holder.getAdapterPosition() == 0){
                    for (int i = 1; i < items.size(); i++){
                        if (items.get(i).getFeatured()){
                            items.get(i).setSelected(items.get(0).getSelected());
                        }
                    }
                }

                notifyDataSetChanged(); //In case on featured services toggle
                boolean n = false;
                // Codes sent to the listener. On a check, a row other than the first gives 1. The
                // first row gives 0 unless its label matches my_vehicle; then it gives 2 if any
                // featured row is selected and 1 otherwise. On an uncheck the code is 0, except
                // for a my_vehicle first row with no selected featured row, which gives 1. The
                // type argument is always empty.
                if (listener != null){
                    String title = items.get(0).getLabel();
                    if (selected){
                        if (position == 0){
                            if (title.equalsIgnoreCase(context.getResources().getString(R.string.my_vehicle))){
                                // Example: row 0 labelled my_vehicle, rows 2 and 3 featured;
                                // checking row 0 has just selected rows 2 and 3, so n becomes true
                                // and the listener receives (2, true, "").
                                for (int i = 1; i< items.size(); i++){
                                    if ((getItems().get(i).getSelected()) && (items.get(i).getFeatured())) {
                                        n = true;
                                    }
                                }
                                if (n){
                                    listener.onItemChanged(2, selected, "");
                                }else {
                                    listener.onItemChanged(1, selected, "");
                                }
                            }else {
                                listener.onItemChanged(0, selected, "");
                            }
                        }else {
                            listener.onItemChanged(1, selected, "");
                        }
                    } else {
                        if (position == 0) {
                            if (title.equalsIgnoreCase(context.getResources().getString(R.string.my_vehicle))) {
                                for (int i = 1; i < items.size(); i++) {
                                    if ((getItems().get(i).getSelected()) && (items.get(i).getFeatured())) {
                                        n = true;
                                    }
                                }
                                if (n) {
                                    listener.onItemChanged(0, selected, "");
                                } else {
                                    listener.onItemChanged(1, selected, "");
                                }
                            } else {
                                listener.onItemChanged(0, selected, "");
                            }
                        } else {
                            listener.onItemChanged(0, selected, "");
                        }
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<ServiceCategory> getItems() {
        return items;
    }

    /**
     * Row views for the rowview_find_fuel layout; its radio button is hidden so only the checkbox
     * shows selection.
     */
    class FilterHolder extends RecyclerView.ViewHolder {

        private TextView titleText;
        private RadioButton tickButton;
        private RelativeLayout container;
        private CheckBox checkBox;

        FilterHolder(View itemView) {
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
     * Receives a code (0, 1 or 2) worked out from the tapped row and the first row's label, the
     * new checked state, and a type string.
     */
    public interface FilterListener {
        //Callback for row clicks

        void onItemChanged(int position, boolean state, String type);
    }

}
