/*
 * Shows a vehicle's preventive-maintenance schedule as an expandable list whose groups stay open.
 * Each time the fragment starts, it reads stored account and vehicle values from shared
 * preferences and builds a JSON POST body and headers from them. It sends the request through
 * RequestHelper under the tag "preventiveMaintenaceScheduleDetails", and onDestroy cancels pending
 * requests by that same tag. The success callback parses the JSON array reply into one group item
 * per interval, each holding its component items, then sets a ScheduleAdapter and expands every
 * group. A host that implements NotificationListener gets the toolbar title on resume and a
 * "Vehicle" message on detach.
 */
package obronor.elementfleet.tech.obronor.vehicle.maintenance;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

public class MaintenanceScheduleFragment extends Fragment{

    /**
     * Looked up in onStart and read later by the success callback, which fills whatever view
     * onStart last found.
     */
    ExpandableListView scheduleList;

    private NotificationListener listener;
    /**
     * Loaded in onStart before loadSchedule runs, because buildRequestBody and buildHeaders both
     * read from it.
     */
    private SharedPreferences prefs;

    public MaintenanceScheduleFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_vehicle_child_maintenance_schedule, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        //get shared Preferences
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs",Context.MODE_PRIVATE);

        //get reference to the list view
        scheduleList = getView().findViewById(R.id.Schedule_Expandableview);
        // Returning true consumes the group click, so the user cannot collapse the groups that the
        // success callback expands.
        scheduleList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return true;
            }
        });

        //load the schedules
        try {
            // Runs on every start, so coming back to the fragment sends a fresh request and
            // replaces the adapter when the reply arrives.
            loadSchedule();
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //set the title for the toolbar

        String title = getString(R.string.pm_schedule);
        // Sent on every resume, which comes after onStart has queued the request, so the title is
        // shown while the reply is still pending.
        listener.updateState(title, true);
    }

    /**
     * Posts the body and headers and fills the list on success. Parse errors are logged inside the
     * callback, an AuthFailureError from requestString is logged here, and onBadResponse does
     * nothing. In all three cases the list keeps the adapter it already had, or none on first
     * start. The declared JSONException comes from the put calls in buildRequestBody.
     */
    public void loadSchedule() throws JSONException {

        //get request helper
        RequestHelper mRequestHelper = new RequestHelper("preventiveMaintenaceScheduleDetails");

        try{
            //build the request
            String URL = "https://api.fleet-service.example/v2.0/service/data/preventive/scheduleDetails";
            JSONObject postBody = buildRequestBody();
            HashMap<String, String> headers = buildHeaders();
            //perform the request
            mRequestHelper.requestString(Request.Method.POST, URL, postBody, headers, new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        Log.d("response", response);
                        ArrayList<MaintenanceItem> schedules = parseSchedules(response);
                        ScheduleAdapter adapter = new ScheduleAdapter(getContext(), schedules);
                        //put the items in the list
                        scheduleList.setAdapter(adapter);
                        //expand all the groups
                        for(int i = 0; i < adapter.getGroupCount(); i++){
                            scheduleList.expandGroup(i);
                        }

                    } catch (JSONException e) {
                        Log.d("JsonEx:", e.toString());
                    }

                }

                @Override
                public void onBadResponse() {

                }

                @Override
                public void onErrorResponse(String errorMessage) {
                    Log.d("ServiceRequest Error::", errorMessage);
                }
            });
        } catch (AuthFailureError e) {
            Log.d("ServiceEx:", e.toString());
        }
    }


    private JSONObject buildRequestBody() throws JSONException {
        String clientNo, corpCode, unitNo, orgID, dialectCd;
        JSONObject requestBody = new JSONObject();

        //get string values from the shared preferences
        try {
            // API level 27 and above use AesIvCipher and lower levels use AesKeyCipher; the stored
            // entry must have been written with the same variant for the lookup key and the
            // decryption to match.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {// Android 8.1 Oreo and newer
                // The preference key is the encrypted form of "cliNo"; when no entry exists, the
                // default "cliNo" is what gets passed to decryptString.
                clientNo = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "cliNo"), "cliNo"));

            } else { //devices older than Android 8.1
                clientNo = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "cliNo"), "cliNo"));
            }

            requestBody.put("clientNu", clientNo);
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        // These are read under plain keys; missing entries fall back to their own key name, except
        // the unit number, which falls back to an empty string.
        orgID = prefs.getString("orgID", "orgID");
        corpCode = prefs.getString("corpCode", "corpCode");
        unitNo = prefs.getString("selectedVehicleUnitNumber", "");
        dialectCd = prefs.getString("phhDialectCd", "phhDialectCd");


        requestBody.put("orgId", orgID);
        requestBody.put("corpCd", corpCode);
        requestBody.put("unitNu", unitNo);
        requestBody.put("dialectCd", dialectCd);

        return requestBody;
    }

    private HashMap<String, String> buildHeaders(){
        HashMap<String, String> headers = new HashMap<>();

        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");

        //get string values from the shared preferences
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {// Android 8.1 Oreo and newer
                // Same lookup as the client number: encrypted key name, key name as the fallback,
                // and the decrypted value as the header.
                headers.put("X-USER", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken")));
            } else { //devices older than Android 8.1
                headers.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
            }
        } catch (Exception e) {
            // If the first decryption fails, neither auth header is set; if only the second fails,
            // X-USER is sent without X-AUTH-LT. The two fixed headers are always present.
            Log.d("DecryptionEx:", e.toString());
        }

        return headers;
    }

    private ArrayList<MaintenanceItem> parseSchedules(String response) throws JSONException {
        String groupHeader;
        String title;
        String required;
        String maintenanceType;
        String checkDependency;
        ArrayList <MaintenanceItem> schedules = new ArrayList<>();
        // The whole reply must be a JSON array; anything else throws a JSONException, which is
        // caught in onSuccess.
        JSONArray maintainanceInterval = new JSONArray(response);

        if(maintainanceInterval.length() > 0){
            for (int i = 0; i < maintainanceInterval.length(); i++) {
                JSONObject maintenanceObject = maintainanceInterval.getJSONObject(i);

                // optString yields "" for a missing name, giving the header "Every "; a name of "6
                // Months" gives "Every 6 Months".
                groupHeader = "Every " + maintenanceObject.optString("intervalDetailedName");
                // The nested list is read as text and parsed again, so it may arrive as a string
                // that contains a JSON array; a missing key throws and aborts the whole parse.
                JSONArray subcomponents = new JSONArray(maintenanceObject.getString("maintainanceServiceDescription"));

                ArrayList<MaintenanceItem> items = new ArrayList<>();
                for (int j = 0; j < subcomponents.length(); j++) {
                    JSONObject mainitem = subcomponents.getJSONObject(j);
                    // getString throws on any missing field, so one incomplete component drops the
                    // entire schedule rather than just that row.
                    title = mainitem.getString("componentDescription");
                    required = mainitem.getString("isRequired");
                    maintenanceType = mainitem.getString("maintenanceTypeDesc");
                    checkDependency = mainitem.getString("dependentComponentDesc");

                    items.add(new MaintenanceItem(title, required, maintenanceType, checkDependency));
                }
                // One group is added per interval in reply order; an interval with an empty
                // component array still yields a group with no children.
                schedules.add(new MaintenanceItem(groupHeader,items));
            }
        }
        return schedules;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        //get reference to the context if is a NotificationListener
        if (context instanceof NotificationListener){
            // Kept for onResume and onDetach; with any other host the field stays null.
            this.listener = (NotificationListener) context;
        }else {
            Log.d("onAttach: ", " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The message goes out before the reference is cleared, because after the next line the
        // fragment holds no listener.
        listener.showMessage("Vehicle");
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //cancel the request
        XFDApplication.getInstance().cancelPendingRequests("preventiveMaintenaceScheduleDetails");
    }
}
