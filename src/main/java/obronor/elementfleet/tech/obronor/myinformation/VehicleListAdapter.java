/*
 * Binds each vehicle to a row showing year, make and model, the unit number, a multi-line garage
 * address and a check box. Check state lives in the checked array, one flag per vehicle, not in
 * the views, so recycled rows are reset from it on every bind. A click updates that array, applies
 * the limit when selectionLimited is on, and then reports the change to the listener set with
 * setOnCheckListener.
 */
package obronor.elementfleet.tech.obronor.myinformation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.ArrayList;

/**
 * The driver's vehicles whose garage address can take the new driver address, one check box per
 * vehicle. While selectionLimited is set, no more than 10 vehicles can be checked.
 */
public class VehicleListAdapter extends RecyclerView.Adapter<VehicleListAdapter.VehicleViewHolder> {

    /** Tells the owner that a vehicle's check box changed. */
    public interface OnVehicleCheckListener {
        void onCheckChanged(boolean isChecked, int position);
    }

    private static final int MAX_SELECTED = 10;

    /**
     * Read at click time, so changing it takes effect on the next check without rebinding; rows
     * already checked stay checked.
     */
    public boolean selectionLimited;
    private final ArrayList<MyInfoVehicle> vehicles;
    private final String corpCode;
    private final LayoutInflater inflater;
    private final boolean[] checked;
    private OnVehicleCheckListener checkListener;

    public VehicleListAdapter(Context context, ArrayList<MyInfoVehicle> vehicles, String corpCode) {
        this.vehicles = vehicles;
        this.corpCode = corpCode;
        this.inflater = LayoutInflater.from(context);
        // Sized once from the list, so the vehicle list must keep the same length for as long as
        // this adapter uses it.
        this.checked = new boolean[vehicles.size()];
    }

    public void setOnCheckListener(OnVehicleCheckListener checkListener) {
        this.checkListener = checkListener;
    }

    @Override
    public VehicleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VehicleViewHolder(inflater.inflate(R.layout.myinfo_vehicle_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final VehicleViewHolder holder, int position) {
        MyInfoVehicle vehicle = vehicles.get(position);
        holder.nameView.setText(vehicle.getNewModelYr() + " " + vehicle.getMake() + " " + vehicle.getNewModel());
        holder.unitView.setText("# " + vehicle.getTrdUnitNo());
        String address = vehicle.getGarageLocAddrLine1();
        // The second line is added only when it is not blank and not the text "null"; it must not
        // be null itself, since trim is called on it.
        if (!vehicle.getGarageLocAddrLine2().trim().isEmpty() && !vehicle.getGarageLocAddrLine2().equalsIgnoreCase("null")) {
            address += "\n" + vehicle.getGarageLocAddrLine2();
        }
        address += "\n" + vehicle.getGarageLocCityNm() + ", " + vehicle.getGarageLocStProvAbbr() + " " + vehicle.getGarageLocPostcode();
        // Like the driver address, the county is shown for FA only.
        if (corpCode.equalsIgnoreCase("FA") && !vehicle.getGarageLocCntyNm().trim().isEmpty()) {
            address += "\n" + vehicle.getGarageLocCntyNm() + " County";
        }
        holder.addressView.setText(address);
        // The old listener is removed first so that setting the saved state on a recycled row does
        // not fire it and write that state into the flag for a different position.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(checked[position]);
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Uses the holder's current position, not the one it was bound with; NO_POSITION
                // means the row is no longer in the list, so the click is ignored.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                if (isChecked && selectionLimited && countChecked() >= MAX_SELECTED) {
                    // countChecked runs before this flag is stored, so with 10 already checked an
                    // 11th is refused. Unchecking here calls this listener again with false, which
                    // stores false and sends onCheckChanged(false, pos).
                    buttonView.setChecked(false);
                    return;
                }
                checked[pos] = isChecked;
                if (checkListener != null) {
                    checkListener.onCheckChanged(isChecked, pos);
                }
            }
        });
    }

    private int countChecked() {
        int count = 0;
        for (boolean c : checked) {
            if (c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getItemCount() {
        return vehicles.size();
    }

    class VehicleViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView unitView;
        final TextView addressView;
        final CheckBox checkBox;

        VehicleViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_vehicle_name);
            unitView = itemView.findViewById(R.id.tv_vehicle_unit_number);
            addressView = itemView.findViewById(R.id.tv_vehicle_garage_address);
            checkBox = itemView.findViewById(R.id.cb_vehicle_select);
        }
    }
}
