/*
 * Shows the vehicle appointment screen and decides what happens when the user asks for a new
 * appointment. When the fragment holds a Vehicle, tapping the request text checks two things. An
 * empty license plate shows a contact dialog that cannot be cancelled. After that, the
 * address-changed flag is checked on its own: "false" shows the same dialog, and any other value
 * starts ClientInfomation_1 with the vehicle attached. Without a Vehicle, the text gets no
 * listener at all.
 */
package obronor.elementfleet.tech.obronor.vehicle;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.Objects;

import obronor.elementfleet.tech.obronor.vehicle.mexico_appoinment.ClientInfomation_1;

public class AppointmentFragment extends Fragment {

    private TextView newAppointmentText;
    /**
     * Set only through the one-argument constructor. When Android re-creates the fragment through
     * the empty constructor this stays null, and initViews then skips attaching the click
     * listener.
     */
    private Vehicle vehicle;

    public AppointmentFragment() {

    }

    /**
     * The lint check is silenced because fragments are expected to have only an empty constructor,
     * and a vehicle passed here is not kept when the system re-creates the fragment.
     */
    @SuppressLint("ValidFragment")
    public AppointmentFragment(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    /**
     * Passes the vehicle straight to the constructor rather than through an arguments bundle, so
     * it does not survive re-creation.
     */
    public static AppointmentFragment newInstance(Vehicle vehicle) {
        return new AppointmentFragment(vehicle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_vehicle_mx_appoinment, viewGroup, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        newAppointmentText = view.findViewById(R.id.txt_reuqest_new_appoinment);
        if (vehicle != null) {
            // Read once when the views are built and captured by the listener. A later change to
            // the vehicle's flag is not seen until the views are rebuilt.
            final String addressChanged = vehicle.getAddressChanged();
            newAppointmentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (vehicle.getLicensePlate().isEmpty() || vehicle.getLicensePlate().equalsIgnoreCase("")) {
                        showContactDialog();
                    }
                    // The flag is compared as text, so only "false" in any letter case shows the
                    // dialog. Every other string, including an empty one, opens the client
                    // information screen.
                    if (addressChanged.equalsIgnoreCase("false")) {
                        showContactDialog();
                    } else {
                        // The keys "unitNo" and "user" carry the unit number and the whole Vehicle
                        // object to the next screen.
                        Intent intent = new Intent(getActivity(), ClientInfomation_1.class);
                        intent.putExtra("unitNo", vehicle.getUnitNo());
                        intent.putExtra("user", vehicle);
                        startActivity(intent);
                    }

                }
            });
        }
    }

    /**
     * Back presses and outside touches cannot close the dialog, so the OK button and the cross
     * icon are the only ways to dismiss it.
     */
    public void showContactDialog() {
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_popup_contact_validation);
        dialog.setCancelable(false);
        // requireNonNull throws at once if the dialog has no window, instead of failing later on
        // the background call.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(R.drawable.rounded_boarder);
        Button okButton = dialog.findViewById(R.id.btn_errorpopup);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ImageView crossIcon = dialog.findViewById(R.id.cross_icon);
        crossIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
