/*
 * A fragment that inflates the pending-prerequisites layout and looks up its pending and completed
 * list views. When it is destroyed, it asks the application singleton to cancel the network
 * requests tagged vehicle_registration_request.
 */
package obronor.elementfleet.tech.obronor.vehicle.vehicleinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elementfleet.obronor.R;

import obronor.elementfleet.tech.obronor.application.XFDApplication;

public class Pending_Prerequistes_Fragment extends Fragment {
    ListView pending_list,completed_list;
    SharedPreferences mSharedPref;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the app's shared preferences file in private mode once per fragment instance.
        mSharedPref = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancellation goes through the application singleton by tag, so this string must match
        // the tag used when those requests were queued.
        XFDApplication.getInstance().cancelPendingRequests("vehicle_registration_request");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.fragment_pendingprerequistes, container, false);
        pending_list = (ListView)rootView.findViewById(R.id.pending_list);
        // Both ids must exist in fragment_pendingprerequistes, otherwise findViewById returns null
        // for that list.
        completed_list = (ListView)rootView.findViewById(R.id.completed_list);

        return rootView;
    }
}
