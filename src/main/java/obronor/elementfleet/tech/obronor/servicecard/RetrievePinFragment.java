package obronor.elementfleet.tech.obronor.servicecard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import obronor.elementfleet.tech.obronor.vehicle.servicecard.ServiceCardDetails;

/**
 * Shows the PIN of the service card at argument "pos" over the card page. "Done" closes it and tells the
 * card page to clear the highlight it put on the card number while the PIN was shown.
 */
public class RetrievePinFragment extends Fragment {

    /** Shows a fragment over the card page. */
    public interface PinFragmentListener {
        void showFragment(Fragment fragment);
    }

    /** Told when the PIN screen closes. */
    public interface PinResetListener {
        void onReset();
    }

    private PinResetListener pinResetListener;

    public void setPinResetListener(PinResetListener listener) {
        this.pinResetListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_retrieve_pin, container, false);
        // "pos" indexes the shared card list, which must still hold that entry when the view is
        // built.
        ServiceCardDetails card = ServiceCardFragment2.cards.get(getArguments().getInt("pos"));
        String pin = card.getServiceCard() != null ? card.getServiceCard().getFleetCardPin() : null;
        // A missing, blank or literal "null" card PIN falls back to the card's default PIN.
        if (pin == null || pin.trim().isEmpty() || pin.equalsIgnoreCase("null")) {
            pin = card.getDefaultPin();
        }
        TextView pinView = view.findViewById(R.id.retrieve_pin_value);
        // The same test runs on the fallback. If neither PIN is usable, the unavailable text shows
        // instead of an empty field.
        if (pin == null || pin.trim().isEmpty() || pin.equalsIgnoreCase("null")) {
            pinView.setText(R.string.retrieve_pin_unavailable);
        } else {
            pinView.setText(pin.trim());
        }
        Button done = view.findViewById(R.id.retrieve_pin_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                // The reset listener is optional. With none set, Done only closes the screen.
                if (pinResetListener != null) {
                    pinResetListener.onReset();
                }
            }
        });
        return view;
    }
}
