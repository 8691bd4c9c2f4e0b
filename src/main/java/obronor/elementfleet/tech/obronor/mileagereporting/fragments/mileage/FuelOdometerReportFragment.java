package obronor.elementfleet.tech.obronor.mileagereporting.fragments.mileage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elementfleet.obronor.R;

/**
 * The fuel / odometer report opened from the mileage entry screen, drawn over it: shows the
 * vehicle's odometer and fuel history (MileageFuelTransactionFragment) for the report it was
 * given ("personmileagepojo", "mileagepojo"). Back returns to the mileage entry.
 */
public class FuelOdometerReportFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fuel_odometer_report, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only on first creation: after recreation the child fragment manager brings the history
        // fragment back itself, and adding it again here would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            MileageFuelTransactionFragment history = new MileageFuelTransactionFragment();
            // The same arguments bundle is handed on, so the history fragment receives the
            // "personmileagepojo" and "mileagepojo" entries this fragment was given.
            history.setArguments(getArguments());
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fuel_odometer_report_container, history)
                    .commit();
        }
    }
}
