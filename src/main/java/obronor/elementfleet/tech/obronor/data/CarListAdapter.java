/*
 * Shows a list of Vehicle objects as cards in a RecyclerView. onCreateViewHolder hands off to
 * createHolder, which inflates the row layout into a CarViewHolder. onBindViewHolder casts back to
 * that holder and hands off to bindHolder, which sizes the card and fills its texts. The
 * constructor's context is shared by the holder and bindHolder, and both cast it to Activity to
 * read display metrics. Row container height is fixed once per holder from the screen height,
 * while card width is recomputed on every bind from the screen width and the item count.
 */
package obronor.elementfleet.tech.obronor.data;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.ArrayList;

public class CarListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only place that builds holders for this
        // adapter.
        bindHolder((CarViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    private LayoutInflater inflater;
    /**
     * The constructor replaces this with the caller's list itself, not a copy, so getItemCount and
     * bindHolder read the caller's current contents.
     */
    private ArrayList<Vehicle> items = new ArrayList<>();
    /**
     * Must be an Activity, since both the holder constructor and bindHolder cast it to reach the
     * window manager.
     */
    private Context context;
    /**
     * Card height in pixels applied on every bind; nothing in this class reassigns it.
     */
    private int itemHeight = 270;

    /**
     * Declared as an inner class rather than a static one so its constructor can read the
     * adapter's context field.
     */
    class CarViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout cardLayout, containerLayout;
        TextView unitNumberView, registrationView, carNameView, vehicleCountView,statusView;
        RelativeLayout mileageSummaryLayout,itemLayout;
        LinearLayout itemParent;
        View separator;

        CarViewHolder(View itemView) {
            super(itemView);
            cardLayout = itemView.findViewById(R.id.fragment_mileage_cardview_with_click);
            carNameView = itemView.findViewById(R.id.mileage_tv_carname);
            registrationView = itemView.findViewById(R.id.mileage_tv_registrationnumber);
            unitNumberView = itemView.findViewById(R.id.mileage_tv_unitnumber);
            statusView = (TextView) itemView.findViewById(R.id.mileage_tv_status);
            vehicleCountView = itemView.findViewById(R.id.vehicle_tv_count);
            mileageSummaryLayout = itemView.findViewById(R.id.rl_mileage_summary);
            itemLayout = itemView.findViewById(R.id.rl_caritem_layout);
            containerLayout = itemView.findViewById(R.id.mainConstrainstLayout);
            itemParent = itemView.findViewById(R.id.mr_car_item_parent);
            separator = itemView.findViewById(R.id.mileage_separator);
            DisplayMetrics metrics = new DisplayMetrics();
            // The container's existing params object is changed in place and then set back, so the
            // view lays itself out again with the new height.
            ViewGroup.LayoutParams params = containerLayout.getLayoutParams();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int height = metrics.heightPixels;
            // taller rows on high-resolution screens
            if (height >= 2500) {
                params.height = 320;
                containerLayout.setLayoutParams(params);
            } else {
                params.height = 270;
                containerLayout.setLayoutParams(params);
            }
        }
    }

    CarListAdapter(Context context, ArrayList<Vehicle> list) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = list;
    }

    public CarViewHolder createHolder(ViewGroup parent, int viewType) {
        return new CarViewHolder(inflater.inflate(R.layout.car_details_row_layout, parent, false));
    }

    public void bindHolder(CarViewHolder holder, int position) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Vehicle item = items.get(position);
        String name, unitNumber, registration;
        int measure = metrics.widthPixels;

        // A lone card takes nearly the full width, the screen minus 30 px. With several items each
        // card is the screen minus 100 px, so 1080 becomes 980.
        if (items.size() == 1) {
            holder.cardLayout.getLayoutParams().width = measure - 30;
        } else {
            holder.cardLayout.getLayoutParams().width = measure - 100;
        }

        holder.cardLayout.getLayoutParams().height = itemHeight;

        // only the make is shown when the other name parts are missing
        if (item.getModel().equalsIgnoreCase("null") && item.getNmpl().equalsIgnoreCase("null")){
            name = item.getMake();
        }else {
            name = item.getMake() + " " + item.getModel() + " " + item.getNmpl();
        }

        // Trimming removes any leading or trailing spaces produced by the concatenation when a
        // part is empty.
        holder.carNameView.setText(name.trim());

        unitNumber = item.getUnitNo();

        if (!unitNumber.equalsIgnoreCase(null)) {
            holder.unitNumberView.setText("#" + unitNumber);
        } else {
            holder.unitNumberView.setText("");
        }

        registration = item.getRegistrationNumber();
        // A registration of "-" is treated as absent and shown as blank text.
        if (!registration.equalsIgnoreCase(null) && !registration.equalsIgnoreCase("-")) {
            holder.registrationView.setText(registration);
        } else {
            holder.registrationView.setText("");
        }

        holder.carNameView.setText(name.trim());

        // On every bind, fresh params with 20 px margins on each side replace whatever the row
        // layout set on the item parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, 20, 20, 20);
        holder.itemParent.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        // Follows the size of the shared list at call time.
        return items.size();
    }
}
