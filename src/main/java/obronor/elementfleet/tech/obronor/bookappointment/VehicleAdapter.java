/*
 * Binds each vehicle in a list shared with MultipleVehicleFragment to a card showing name, unit
 * number, registration, status, a count badge and a photo decoded from Base64. The adapter keeps
 * the list reference it is given, so new data reaches the cards when the fragment clears and
 * refills that list and then calls notifyDataSetChanged. Card size is worked out from the screen
 * width on every bind, in raw pixels.
 */
package obronor.elementfleet.tech.obronor.bookappointment;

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

import java.util.ArrayList;
import java.util.List;

import obronor.elementfleet.tech.obronor.utilities.FleetCodeMapper;

public class VehicleAdapter extends RecyclerView.Adapter<VehicleAdapter.VehicleViewHolder> {

    private Context context;
    private List<Vehicle> vehicles = new ArrayList<>();
    private LayoutInflater inflater;

    /**
     * The context must be an Activity, because onBindViewHolder casts it to read the display
     * metrics.
     */
    VehicleAdapter(Context context, List<Vehicle> vehicles) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.vehicles = vehicles;
    }

    @Override
    public VehicleAdapter.VehicleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.vehicle_car_item, parent, false);
        return new VehicleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VehicleAdapter.VehicleViewHolder holder, int position) {
        // Keeping the holder out of recycling means a card whose badge was hidden is not handed to
        // another vehicle after scrolling off.
        holder.setIsRecyclable(false);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        String imod = "";
        String ipro = "";
        String inmpl = "";
        String fullName = "";

        Vehicle vehicle = vehicles.get(position);

        // set the vehicle card width according to the device screen
        holder.cardView.getLayoutParams().width = width - 250;
        holder.cardView.getLayoutParams().height = 270;

        imod = vehicle.getModYr();
        ipro = vehicle.getProdLine();
        inmpl = vehicle.getNmpl();
        // Only the ends are trimmed: modYr "2020", prodLine "P" and an empty nmpl give "2020 P".
        fullName = imod + " " + ipro + " " + inmpl;
        holder.carName.setText(FleetCodeMapper.getOrEmpty(fullName.trim()));

        // pmCount 2 plus recallCount 1 shows "3"; a total of 0 hides the badge.
        int countValue = vehicle.getPmCount() + vehicle.getRecallCount();

        if (countValue == 0) {
            holder.countText.setVisibility(View.GONE);
        } else {
            holder.countText.setText(FleetCodeMapper.getOrEmpty(String.valueOf(countValue)));
        }

        // If the bytes are not an image, BitmapFactory returns null and the drawable draws
        // nothing.
        Bitmap decodedByte = decodeBitmap(vehicle.getVehicleImage());

        BitmapDrawable background = new BitmapDrawable(context.getResources(), decodedByte);
        holder.carImage.setBackground(background);
        String unitNumber = vehicle.getUnitNo().trim();
        if (!unitNumber.equalsIgnoreCase(null)) {
            holder.unitNumber.setText(FleetCodeMapper.getOrEmpty("#" + unitNumber));
        } else {
            holder.unitNumber.setText("");
        }
        // The card's tag carries the bound Vehicle.
        holder.cardView.setTag(vehicle);

        holder.statusText.setText(FleetCodeMapper.getOrEmpty(vehicle.getStatus()));
        // When both parts are empty the string is just "-", and the line is left blank.
        String regNumber = vehicle.getTagIssStCd() + "-" + vehicle.getTagNo().trim();
        if (!regNumber.equalsIgnoreCase("-")) {
            holder.registrationNumber.setText(FleetCodeMapper.getOrEmpty(regNumber));
        }
        else
            holder.registrationNumber.setText("");

        holder.summaryLayout.setVisibility(View.GONE);
        holder.carName.setText(FleetCodeMapper.getOrEmpty(fullName.trim()));

        android.widget.LinearLayout.LayoutParams lpView = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Sets 20-pixel margins on every side of each item.
        lpView.setMargins(20, 20, 20, 20);
        holder.itemParent.setLayoutParams(lpView);

    }

    @Override
    public int getItemCount() {
        return vehicles.size();
    }

    class VehicleViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout cardView, summaryLayout;
        private TextView carName, registrationNumber, unitNumber, statusText, countText;
        private ImageView carImage;
        private LinearLayout itemParent;

        private VehicleViewHolder(View itemView) {
            super(itemView);
            cardView = (RelativeLayout) itemView.findViewById(R.id.fragment_mileage_cardview_with_click);
            carImage = (ImageView) itemView.findViewById(R.id.mileage_iv_car);
            carName = (TextView) itemView.findViewById(R.id.mileage_tv_carname);
            registrationNumber = (TextView) itemView.findViewById(R.id.mileage_tv_registrationnumber);
            unitNumber = (TextView) itemView.findViewById(R.id.mileage_tv_unitnumber);
            statusText = (TextView) itemView.findViewById(R.id.mileage_tv_status);
            countText = (TextView) itemView.findViewById(R.id.vehicle_tv_count);
            summaryLayout = (RelativeLayout) itemView.findViewById(R.id.rl_mileage_summary);
            itemParent = (LinearLayout) itemView.findViewById(R.id.mr_car_item_parent);
        }
    }

    /**
     * Decodes with Base64.DEFAULT. Text that is not valid Base64 makes Base64.decode throw
     * IllegalArgumentException, which is not caught here.
     */
    private Bitmap decodeBitmap(String encodedImage) {
        byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedByte;
    }
}
