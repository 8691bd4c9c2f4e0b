/*
 * Child fragment that fetches preventive maintenance details for the vehicle whose spinAssetId is
 * stored in shared preferences, and renders them. loadMaintenance runs from onStart and again from
 * onResume, sending a request with headers from buildRequestHeaders. A successful body goes
 * through handleResponse to showSchedule, which fills in the schedule name and the estimated
 * odometer with a unit suffix. It then shows either a RecyclerView of open and acknowledged orders
 * or, when there are none, a link to the schedule screen. An authentication error calls
 * verifyTouchId, which shows a TouchIdLoginFragment dialog and reloads on success. The views bound
 * in bindViews, prefs and the listener from onAttach are shared by all of these steps.
 */
package obronor.elementfleet.tech.obronor.vehicle.maintenance;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.FleetCodeMapper;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;
import obronor.elementfleet.tech.obronor.vehicle.MaintenanceAdapter;

public class MaintenanceFragmentFactory extends Fragment {


    private TextView noDueInfoLabel;
    private LinearLayout parentLayout, maintenanceLayout, noInfoLayout;
    private TextView odometerNameText, estimatedOdometerText;
    private RecyclerView dueDetailsRecycler;
    private NotificationListener listener;
    private SharedPreferences prefs;
    private ImageButton calendarButton;
    /**
     * Replaced on each load that reaches showSchedule's order step, and set to empty arrays when
     * the response lacks them.
     */
    private JSONArray acknowledgedOrders, openOrders;


    public MaintenanceFragmentFactory() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments; all input is read from shared preferences when loading.
     */
    public static MaintenanceFragmentFactory newInstance() {

        MaintenanceFragmentFactory fragment = new MaintenanceFragmentFactory();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View viewObject = inflater.inflate(R.layout.fragment_vehicle_child_maintenance, container, false);
        bindViews(viewObject);
        return viewObject;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetched again here, before loadMaintenance, because both the request URL and
        // buildRequestHeaders read prefs.
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);

        // Set in onStart, after bindViews ran in onCreateView, so calendarButton is already bound.
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.showMessage("PM Schedule");
                MaintenanceScheduleFragment fragment = new MaintenanceScheduleFragment();
                // The schedule screen is added to the parent fragment's manager in the
                // activity-level container and put on the back stack, so Back returns to this
                // screen.
                FragmentTransaction transaction = getParentFragment().getFragmentManager().beginTransaction();
                transaction.add(R.id.activity_base_frame_for_fragments, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        loadMaintenance();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each resume as well as in onStart, so data is fetched again whenever the
        // fragment returns to the foreground. Both calls use the same tag and update the same
        // views.
        loadMaintenance();

    }

    public void bindViews(View view) {

        odometerNameText = (TextView) view.findViewById(R.id.fragment_vehicle_maintenance_odometerName_textview);
        estimatedOdometerText = (TextView) view.findViewById(R.id.fragment_vehicle_maintenance_estimateodometerreading_textview);
        dueDetailsRecycler = (RecyclerView) view.findViewById(R.id.fragment_maintenance_currentdueDetails_recyclerview);

        parentLayout = (LinearLayout) view.findViewById(R.id.fragment_maintenance_parentLinearlayout);
        calendarButton = (ImageButton) view.findViewById(R.id.fragment_vehicle_maintenance_calendar_iamgebutton);
        maintenanceLayout = (LinearLayout) view.findViewById(R.id.maintenance_linearlayout);
        noInfoLayout = (LinearLayout) view.findViewById(R.id.maintenance_noinfo_linearlayout);
        // Hidden until handleResponse sees a response object with no keys.
        noInfoLayout.setVisibility(View.GONE);
        noDueInfoLabel = (TextView) view.findViewById(R.id.nodue_info_label);
        noDueInfoLabel.setVisibility(View.GONE);

        // INVISIBLE keeps its space but hides it until showSchedule sets it VISIBLE, so nothing
        // half-filled shows before a response arrives.
        parentLayout.setVisibility(View.INVISIBLE);

    }


    public void loadMaintenance() {
        // This tag string is passed to cancelPendingRequests in onDestroyView, and the two must
        // stay identical for that call to refer to these requests.
        RequestHelper requestHelper = new RequestHelper("preventiveMaintenace");
        try {
        // If no vehicle id is stored, the query parameter is sent with an empty value.
        requestHelper.requestJsonObject(0, "https://api.vehicle-portal.example/v2.0/service/data/preventive/orderDetails?spinAssetId=" + prefs.getString("selectedVehiclespinAssetId", ""), null, buildRequestHeaders(), new ResponseCallback() {

            @Override
            public void onSuccess(String jsonObject) {

                try {
                    Log.d("response", jsonObject);

                    // A body that is not a JSON object makes handleResponse throw. The exception
                    // is only logged, and the views keep their previous state.
                    handleResponse(jsonObject);

                } catch (JSONException e) {

                    Log.d("JsonEx:", e.toString());
                }

            }

            @Override
            public void onErrorResponse(String error) {
                Log.d("ServiceRequest Error::", error);
                // Authentication failures are recognised only by text inside the error string. Any
                // other error is logged, and the screen keeps what it showed before.
                if (error.contains("401") || error.contains("AuthFailureError")) {
                    verifyTouchId();
                }
            }

            @Override
            public void onBadResponse() {

            }
        });
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
    }


    /**
     * Builds the four headers each request carries. Content-Type and X-DEVICETYPE are added before
     * any decryption, so they are present even if decryption throws. In that case X-USER or
     * X-AUTH-ST may be missing, and the partial map is still returned.
     */
    private HashMap<String, String> buildRequestHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        try {
            String login;
            String transactionId;
            headers.put("Content-Type", "application/json");
            String dType = "ANDROID";
            headers.put("X-DEVICETYPE", dType);

            // From API 27 onward the stored values go through AesIvCipher, and below that through
            // AesKeyCipher. The preference key is itself the encrypted form of the plain name, so
            // the values must have been written with the same cipher to be found.
            if(Build.VERSION.SDK_INT >= 27) {
                login = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login"));
                headers.put("X-USER", login);
                transactionId = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
                headers.put("X-AUTH-ST", transactionId);
            } else {
                login = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"),
                        "login"));
                headers.put("X-USER", login);
                transactionId = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"),
                        ""));
                headers.put("X-AUTH-ST", transactionId);
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return headers;
    }

    //when responce is succeeded
    private void handleResponse(String jsonObject) throws JSONException {


        // Throws JSONException for a body that is not an object; the onSuccess callback catches
        // and logs it.
        JSONObject response = new JSONObject(jsonObject);

        // Only an object with no keys at all counts as having no information. Any key, even one
        // unrelated to the schedule, takes the showSchedule path.
        if (response.length() > 0) {
            noInfoLayout.setVisibility(View.GONE);
            maintenanceLayout.setVisibility(View.VISIBLE);
            showSchedule(response);
        } else {
            noInfoLayout.setVisibility(View.VISIBLE);
            maintenanceLayout.setVisibility(View.GONE);
        }


    }

    public void showSchedule(JSONObject responseData) {


        // A missing scheduleName or estimatedOdometer key throws and jumps to the catch. This
        // leaves the odometer text, the order list and parentLayout as they were.
        try {

            //setting schedule names
            odometerNameText.setText(responseData.getString("scheduleName"));
            // The suffix defaults to the localized miles string with a leading space. corpCode CA
            // gives " km" and MX gives "km" with no space. Any other code, including the corpCode
            // fallback used when nothing is stored, keeps miles.
            String s = " " + getContext().getResources().getString(R.string.miles);


            if (prefs.getString("corpCode", "corpCode").equalsIgnoreCase("CA")) {
                s = " km";
            } else if (prefs.getString("corpCode", "corpCode").equalsIgnoreCase("MX")) {
                s = "km";

            }

            //setting schedule odmometer value
            String estimatedOdometer = FleetCodeMapper.getOrNotAvailable(responseData.getString("estimatedOdometer"));
            try {
                // Example: "12345.6" with corpCode CA shows "12,345.6 km", because the US number
                // format inserts grouping commas and keeps up to three fraction digits. Text that
                // does not parse is shown as getOrNotAvailable returned it, with no unit.
                double estimatedOdometerReading = Double.parseDouble(estimatedOdometer);
                NumberFormat distanceFormat = NumberFormat.getNumberInstance(Locale.US);
                estimatedOdometerText.setText(distanceFormat.format(estimatedOdometerReading) + s);
            } catch (NumberFormatException e) {
                estimatedOdometerText.setText(estimatedOdometer);
            }


            // optJSONArray returns null when a key is absent or not an array, so a missing
            // array is treated as empty.
            openOrders = responseData.optJSONArray("openOrders");
            acknowledgedOrders = responseData.optJSONArray("acknowledgedOrders");
            if (openOrders == null) openOrders = new JSONArray();
            if (acknowledgedOrders == null) acknowledgedOrders = new JSONArray();

            //If there are open or acknowledged orders
            if (openOrders.length() > 0 || acknowledgedOrders.length() > 0) {

                // The adapter gets both arrays, the listener and the parent's fragment manager.
                // Showing the list also hides any no-due label left over from an earlier load.
                MaintenanceAdapter adapter = new MaintenanceAdapter(getContext(), getParentFragment().getFragmentManager(), listener, openOrders, acknowledgedOrders, true);
                LinearLayoutManager llm = new LinearLayoutManager(getContext());
                llm.setOrientation(LinearLayoutManager.VERTICAL);
                dueDetailsRecycler.setLayoutManager(llm);
                dueDetailsRecycler.setAdapter(adapter);
                dueDetailsRecycler.setHasFixedSize(true);
                // Keeps up to 100 off-screen rows built, so scrolling back does not need to rebind
                // them.
                dueDetailsRecycler.setItemViewCacheSize(100);
                adapter.notifyDataSetChanged();
                noDueInfoLabel.setVisibility(View.GONE);
                dueDetailsRecycler.setVisibility(View.VISIBLE);
                parentLayout.setVisibility(View.VISIBLE);
            } else {

                noDueInfoLabel.setVisibility(View.VISIBLE);
                // fromHtml renders the markup in the string resource. The whole label takes the
                // click and opens the same schedule screen as the calendar button, but without the
                // showMessage call.
                Spanned html = Html.fromHtml(getResources().getString(R.string.vehicle_maintenance_link_pm_1));

                noDueInfoLabel.setText(html);

                noDueInfoLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MaintenanceScheduleFragment fragment = new MaintenanceScheduleFragment();
                        FragmentTransaction transaction = getParentFragment().getFragmentManager().beginTransaction();
                        transaction.add(R.id.activity_base_frame_for_fragments, fragment);
                        transaction.addToBackStack(null);
                        transaction.commit();

                    }
                });
                dueDetailsRecycler.setVisibility(View.GONE);
                parentLayout.setVisibility(View.VISIBLE);

            }


        } catch (JSONException e) {

            Log.d("JsonEx:", e.toString());

        }


    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host activity is not a NotificationListener, listener stays null and the mismatch
        // is only logged.
        if (context instanceof NotificationListener) {
            listener = (NotificationListener) context;
        } else {
            Log.d("onAttach: ", "must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so the fragment keeps no reference to the activity after detaching.
        listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels by the same tag loadMaintenance gives its RequestHelper, which ties this call to
        // those requests.
        XFDApplication.getInstance().cancelPendingRequests("preventiveMaintenace");
    }

    private void verifyTouchId() {

        try {
            // touchIdInProgress is static on BaseActivity, so this guard is shared by every screen
            // that uses it, not just this fragment.
            if (!BaseActivity.touchIdInProgress) {
                BaseActivity.setTouchIdInProgress(true);
                // The progress dialog shown here is dismissed in both the success and failure
                // callbacks.
                ProgressDialogHelper.getInstance().show(getContext());
                DialogFragment touchFragment = TouchIdLoginFragment.newInstance(new TouchIdListener() {
                    @Override
                    public void onTouchIdSuccess() {
                        if (ProgressDialogHelper.getInstance() != null) {
                            ProgressDialogHelper.getInstance().dismiss();
                        }

                        // Cleared before reloading, so a fresh authentication error from that
                        // reload can start another verification.
                        BaseActivity.setTouchIdInProgress(false);

                        loadMaintenance();

                    }

                    @Override
                    public void onTouchIdFailure() {
                        if (ProgressDialogHelper.getInstance() != null) {
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                        BaseActivity.setTouchIdInProgress(false);
                        // Clearing the flag first lets this call pass the guard and show a new
                        // dialog, so the user is asked again after each failure.
                        verifyTouchId();

                    }


                });
                touchFragment.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");
                if (touchFragment.isVisible()) {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            } else {
                // While another dialog is showing, no second dialog is started.
            }
        } catch (java.lang.StackOverflowError e) {
            e.printStackTrace();
            Log.e("Error", e.getMessage());
        }
    }


}
