/*
 * Shows a list of ServiceCardDetails entries in a RecyclerView, one row per entry. RecyclerView
 * calls onCreateViewHolder and onBindViewHolder, which hand off to createRowHolder and bindRow.
 * createRowHolder inflates a row and caches its child views in a VehicleViewHolder. bindRow fills
 * those views from the entry at that position: the model text, tag and unit number, and an image
 * decoded from a Base64 string. It also sizes the card from the screen width, which it reads
 * through the Context, so that Context must be an Activity.
 */
package obronor.elementfleet.tech.obronor.windshieldrepair;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.List;

import obronor.elementfleet.tech.obronor.utilities.FleetCodeMapper;

/**
 * Keeps the list reference it was given, so getItemCount and bindRow see the list as it is at the
 * time of each call.
 */
public class WindshieldListAdapter  extends   RecyclerView.Adapter<WindshieldListAdapter.VehicleViewHolder> {

    private List<ServiceCardDetails> vehicles;
    private LayoutInflater inflater;
Context context;
    /**
     * The Context is later cast to Activity in bindRow, so passing an application or service
     * Context fails with a ClassCastException when the first row binds.
     */
    public WindshieldListAdapter(Context context1, List<ServiceCardDetails> vehicles) {
        this.context = context1;
        this.vehicles = vehicles;
        this.inflater = LayoutInflater.from(context1);
    }
    public VehicleViewHolder createRowHolder(ViewGroup parent, int type) {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies the layout parameters.
        View view = this.inflater.inflate(R.layout.wind_shield_vehicle_list_row, parent, false);
        VehicleViewHolder viewholder = new VehicleViewHolder(view);

        return viewholder;
    }


    public void bindRow(VehicleViewHolder holder, int position) {
        // Positions at or beyond the list size leave the row as it was, with nothing rebound.
        if (position < this.vehicles.size()) {
            ServiceCardDetails vehicle = this.vehicles.get(position);
            holder.carName.setText((vehicle.getNmpl()));
                // An image string that is not valid Base64 throws here, and bytes that are not an
                // image give a null bitmap.
                Bitmap bitmap = this.decodeBitmap(vehicle.getVehicleImage());
                BitmapDrawable drawable = new BitmapDrawable(this.context.getResources(), bitmap);
                holder.carImage.setBackground(drawable);
                DisplayMetrics displaymetrics = new DisplayMetrics();
                ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            DisplayMetrics disp = displaymetrics;
            int width = disp.widthPixels;

                holder.carName.setText(FleetCodeMapper.getOrNotAvailable((vehicle.getModYr() + "  " + vehicle.getProdLine() + "  " + vehicle.getNmpl())));

                holder.registrationNumber.setText(FleetCodeMapper.getOrNotAvailable((vehicle.getTagIssStCd() + " - " + vehicle.getTagNo())));
                holder.unitNumber.setText(FleetCodeMapper.getOrNotAvailable("#" + vehicle.getUnitNo()));

            // Card size follows the screen width
            holder.caritemLayout.getLayoutParams().width = width-200;

            // Both sizes are raw pixels, not dp: a screen 1080 pixels wide gives a card of 880 by
            // 270 pixels.
            holder.caritemLayout.getLayoutParams().height = 270;

            holder.carName.setText(vehicle.getModYr() + "  " + vehicle.getProdLine() + "  " + vehicle.getNmpl());
                holder.registrationNumber.setText(vehicle.getTagIssStCd() + " - " + vehicle.getTagNo());
                holder.unitNumber.setText("#" + vehicle.getUnitNo());

        }

    }


    @Override
    public int getItemCount() {
        // The count comes straight from the list, so RecyclerView asks only for positions 0
        // through size minus 1.
        return this.vehicles.size();
    }

    private Bitmap decodeBitmap(String imgFileContent) {
        // Flag 0 is Base64.DEFAULT, the standard alphabet with padding.
        byte[] decodedString = Base64.decode(imgFileContent, 0);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    @Override
    public VehicleViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Delegates to createRowHolder, which ignores the view type, so every row uses the same
        // layout.
        return createRowHolder(parent, viewType);

    }

    @Override
    public void onBindViewHolder(VehicleViewHolder holder, int position)
    {
        bindRow(holder, position);

    }

    /**
     * Looks up each child view once when the row is inflated, so binding a recycled row only sets
     * values.
     */
    public class VehicleViewHolder extends RecyclerView.ViewHolder {
        final ImageView carImage;
        final TextView carName;
        final TextView count;
        final TextView registrationNumber;
        final TextView unitNumber;
        RelativeLayout caritemLayout;

        RelativeLayout windshieldLayout;

        LinearLayout parentLayout;

        View separator;
        public VehicleViewHolder(View itemView) {
            super(itemView);
            this.carImage = (ImageView) itemView.findViewById(R.id.windshield_iv_car);
            this.carName = (TextView) itemView.findViewById(R.id.windshield_tv_carname);
            this.registrationNumber = (TextView) itemView.findViewById(R.id.windshield_tv_registrationnumber);
            this.unitNumber = (TextView) itemView.findViewById(R.id.windshield_tv_unitnumber);
            this.count = (TextView) itemView.findViewById(R.id.windshield_tv_count);
            this.caritemLayout = (RelativeLayout) itemView.findViewById(R.id.windshield_caritem_layout);
            this.windshieldLayout = (RelativeLayout) itemView.findViewById(R.id.windshield);
            this.parentLayout = (LinearLayout) itemView.findViewById(R.id.mr_car_item_parent);
            this.separator = itemView.findViewById(R.id.windshield__separator);
        }
    }

}
