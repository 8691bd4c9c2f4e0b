/*
 * Shows the signed-in driver's vehicles as a horizontally paged row of cards. Under the selected
 * card is a tabbed pager of detail pages: info, registration, service card or appointment,
 * insurance, maintenance and recalls. Once the view exists, the fragment reads the stored
 * encrypted credentials and posts one vehicle request. The success callback parses the JSON array
 * into Vehicle objects, chooses which list and card to show, and rebuilds the tab list and child
 * pager for the chosen vehicle. The shared tabs list is filled by buildTabs and indexed by the
 * child adapter and tab colorizer, so buildTabs must run before setupChildPager. On an auth error
 * the fragment asks for fingerprint login and repeats the request when it succeeds.
 */
package obronor.elementfleet.tech.obronor.vehicle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.home.HomeFragment;
import obronor.elementfleet.tech.obronor.home.NotificationAdapter;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;
import obronor.elementfleet.tech.obronor.vehicle.insurance.InsuranceFragment;
import obronor.elementfleet.tech.obronor.vehicle.maintenance.MaintenanceFragmentFactory;
import obronor.elementfleet.tech.obronor.vehicle.recall.RecallFragment;
import obronor.elementfleet.tech.obronor.vehicle.servicecard.ServiceCardFragment;
import obronor.elementfleet.tech.obronor.vehicle.servicecard.VehicleDetail;
import obronor.elementfleet.tech.obronor.vehicle.vehicleinfo.VehicleChildRegistrationFragment;
import obronor.elementfleet.tech.obronor.vehicle.vehicleinfo.childinfo.VehicleChildInfoFragment;

public class VehicleFragment extends Fragment implements TouchIdListener {

    /**
     * App-private preferences, fetched again in onCreate, onViewCreated and onActivityCreated.
     * They supply the encrypted credentials, corpCode and ids, and receive the raw response and
     * the selected vehicle's ids.
     */
    private SharedPreferences prefs;
    /**
     * Card pager; tapping a card calls selectPage with the tapped position.
     */
    private ClickableViewPager vehiclesPager;
    private SlidingTabLayout tabLayout;
    /**
     * Holds the detail pages of the selected vehicle; it gets a fresh adapter on every selection.
     */
    private ViewPager childPager;
    /**
     * Recreated by setupAdapter over the full list or a filtered recall or PM list. Positions
     * given to selectPage index that list, which need not be vehicles.
     */
    private VehicleCardPagerAdapter adapter;
    /**
     * emptyStateLayout is shown in embedded maintenance mode and emptyTextLayout in embedded
     * recall mode when the filtered list does not hold exactly one vehicle. selectPage and
     * onResume hide both.
     */
    View emptyStateLayout, emptyTextLayout;
    XFDApplication application;
    /**
     * Number of vehicles, not recalls, whose recall count string is neither "0" nor " "; reset on
     * each parse.
     */
    int recallCount = 0;
    private TextView noDataText;
    private FrameLayout childContainer;
    /**
     * Decrypted short-term token; stays null if decryption throws. onErrorResponse reads it: a
     * null token shows the no-data text, and "Expired" triggers reauthentication.
     */
    private String token;
    private NotificationListener listener;
    /**
     * After parsing, holds the astId of the last vehicle in the response.
     */
    private String selectedAstId;

    private ArrayList<Vehicle> vehicles =  new ArrayList<Vehicle>();
    /**
     * Empty means the first vehicle is shown; otherwise selectInitialVehicle selects the card with
     * this astId.
     */
    private String initialAssetId = "";
    /**
     * Static, so all instances share it; it is rewritten from corpCode each time a view is created
     * and read through isMexico.
     */
    private static boolean mexicoCorp;
    /**
     * Titles of the selected vehicle's detail tabs; its size is the child pager's page count, and
     * its order must match VehiclePagerAdapter.getItem.
     */
    private List<VehicleTab> tabs = new ArrayList<>();
    /**
     * When embedded, recallsOnly lists only vehicles with recalls and opens page 5. mileageOnly
     * lists every vehicle and opens page 1. With neither flag, only vehicles with a PM count are
     * listed and page 4 opens.
     */
    private boolean embedded, recallsOnly, mileageOnly;
    /**
     * When true and not embedded, setupChildPager opens page 1 instead of page 0.
     */
    private boolean fromNotification;

    static boolean isMexico() {
        return mexicoCorp;
    }


    /**
     * No initial asset and not embedded, so parseVehicles selects the first vehicle.
     */
    public VehicleFragment() {

    }
    @SuppressLint("ValidFragment")
    public VehicleFragment(String initialAssetId) {

        // Null, or the text "null" in any case such as "NULL", becomes empty. The fragment then
        // opens on the first vehicle rather than searching for that id.
        if(initialAssetId!=null) {
            this.initialAssetId = initialAssetId.equalsIgnoreCase("null")?  "": initialAssetId;
        }
        else
            this.initialAssetId = "";
    }


    /**
     * The three flags choose which vehicles are listed, which detail page opens and which title is
     * shown.
     */
    @SuppressLint("ValidFragment")
    public VehicleFragment(boolean embedded, boolean recallsOnly, boolean mileageOnly) {
        this.embedded = embedded;
        this.recallsOnly = recallsOnly;
        this.mileageOnly = mileageOnly;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_vehicle, container, false);
        // The host activity highlights the mileage item when that tab is enabled, and the "more"
        // item otherwise.
        if (embedded) {
            ((BaseActivity) getActivity()).selectNavigationItem(BaseActivity.mileageTabEnabled ? R.id.action_mileage : R.id.action_more);
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        try {
            // Preference keys are themselves encrypted, so the lookup encrypts the key name and
            // decrypts the value. API 27 and later use the IV cipher and older versions the key
            // cipher, so a value is found only under the scheme that stored it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                token = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
            } else {
                token = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
            }
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        //corpCode MX marks a Mexico corporation, which gets a reduced tab set
        mexicoCorp = prefs.getString("corpCode", "corpCode").equalsIgnoreCase("MX");
        // Needed later by onSuccess and VehiclePagerAdapter to store the vehicle ids in the app
        // state.
        application = ((XFDApplication) getActivity().getApplication());

        // If any view is missing from the layout, the exception is logged and the card click
        // listener is not set.
        try {
            vehiclesPager = (ClickableViewPager) view.findViewById(R.id.fragment_vehicle_viewpager_vehicles);
            tabLayout = (SlidingTabLayout) view.findViewById(R.id.fragment_vehicle_tabs);
            childPager = (ViewPager) view.findViewById(R.id.fragment_vehicle_viewpager_vehicle_children);
            emptyStateLayout = view.findViewById(R.id.recall_layout_empty_state);
            emptyTextLayout = view.findViewById(R.id.recall_text_layout_empty_state);
            noDataText = (TextView) view.findViewById(R.id.fragment_vehicle_tv_no_data);
            childContainer = (FrameLayout) view.findViewById(R.id.fragment_vehicle_frame_for_vehicle_child_fragments);


            vehiclesPager.setOnItemClickListener(new ClickableViewPager.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    selectPage(position);
                }
            });
        } catch (NullPointerException e) {
            Log.d("NullPointerEx", e.toString());
        }

        // Offline, no request is made and neither pager gets an adapter.
        if(XFDApplication.getInstance().isNetworkConnected(getContext())) {
            try {
                requestVehicles();
            } catch (AuthFailureError ex) {
                Log.d("AuthFailureError", ex.toString());
            }

        }

    }

    /**
     * Selecting a card marks it in the adapter, hides both empty states and rebuilds the tabs and
     * then the child pager for that vehicle. The order matters because the child adapter takes its
     * count and titles from tabs.
     */
    private void selectPage(int position) {
        if (listener!=null)  {
            // The listener is null before onAttach, after onDetach, or when the host does not
            // implement NotificationListener.
            listener.showMessage(getContext().getString(R.string.title_vehicle));
        }

        adapter.setSelectedPosition(position);
        emptyStateLayout.setVisibility(View.GONE);
        emptyTextLayout.setVisibility(View.GONE);
        buildTabs(adapter.getVehicle(position));
        setupChildPager(adapter.getVehicle(position));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any empty state that parseVehicles made visible whenever the fragment resumes.
        emptyStateLayout.setVisibility(View.GONE);
        emptyTextLayout.setVisibility(View.GONE);

        // Not embedded gets the vehicle title. Embedded without mileage gets the recalls title in
        // recall mode and the PM title otherwise.
        if (!embedded) {
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_vehicle);
            }
        } else if (!mileageOnly){
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(recallsOnly ? R.string.title_vehicle_recalls : R.string.title_pm));
            } else {
                if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_vehicle);
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            listener.updateState(getString(R.string.title_vehicle), false);
            listener.selectTab(BaseActivity.mileageTabEnabled ? R.id.action_mileage : R.id.action_more);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!embedded) {
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_vehicle);
            }
        } else if (!mileageOnly){
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(recallsOnly ? R.string.title_vehicle_recalls : R.string.title_pm));

            }
        } else {
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_vehicle);
            }
        }
    }

    /**
     * Runs on every successful response. vehicles and recallCount are reset first, so a repeated
     * request (such as after reauthentication) replaces the previous list and count.
     */
    private void parseVehicles(String response) throws JSONException{
            // The response must be a JSON array of vehicle objects. optString gives "" for missing
            // keys, so absent fields become empty strings instead of throwing.
            JSONArray response2 = new JSONArray(response);
            vehicles.clear();
            recallCount = 0;

            for (int i = 0; i < response2.length(); i++) {
                JSONObject vehicleObj = response2.getJSONObject(i);
                Vehicle v = new Vehicle(vehicleObj.optString("unitNo"), vehicleObj.optString("model"),
                        vehicleObj.optString("prodLine"), vehicleObj.optString("modYr"), vehicleObj.optString("nmpl"),
                        vehicleObj.optString("tagIssStCd"), vehicleObj.optString("tagNo"));

                String hasPmSchedule = vehicleObj.optString("hasPMSchedule");
                String rCount = vehicleObj.optString("recallCount");
                v.setAstId(vehicleObj.optString("astId"));
                // Overwritten on every iteration.
                selectedAstId = vehicleObj.optString("astId");
                v.setStatus(vehicleObj.optString("status"));
                // The spin asset id is trimmed before storing; the other strings are kept as
                // received.
                v.setSpinAssetId(vehicleObj.optString("spinAssetId").trim());
                v.setVehicleImage(vehicleObj.optString("vehicleImage"));
                v.setVehicleImageGray(vehicleObj.optString("vehicleImageGray"));
                v.setRecallCount(rCount);
                String pmCount = vehicleObj.optString("pmCount");
                v.setPmCount(pmCount);
                v.setHasPmSchedule(hasPmSchedule);
                v.setVin(vehicleObj.optString("vin"));
                v.setVehicleProdCode(vehicleObj.optString("vehicleProdCode"));
                v.setAgentStatus(vehicleObj.optString("agentStatus"));
                v.setAddressChanged(vehicleObj.optString("addressChanged"));
                vehicles.add(v);
            }
        // Filtered lists used only by the embedded recall and maintenance modes.
        ArrayList<Vehicle> tempRecalls = new ArrayList<Vehicle>();
        ArrayList<Vehicle> tempPms = new ArrayList<Vehicle>();

        for (Vehicle v : vehicles) {
            // Counts stay strings, so any value other than exactly "0" or a single space counts.
            // For example, a missing recallCount gives "" and that vehicle is counted and added to
            // tempRecalls.
            if( !v.getRecallCount().equalsIgnoreCase("0") && !v.getRecallCount().equalsIgnoreCase(" ") ) {
                recallCount++;
                tempRecalls.add(v);
            }
            if( !v.getPmCount().equalsIgnoreCase("0") && !v.getPmCount().equalsIgnoreCase(" ") ) {
                tempPms.add(v);
            }
        }
        // Used when a notification opened asset registration: the card whose astId matches the
        // stored "assetId" is selected. The last match wins, and position stays 0 when nothing
        // matches or no id is stored, since equalsIgnoreCase(null) is false.
        if (NotificationAdapter.assetRegistrationOpened && !vehicles.isEmpty()) {
            SharedPreferences activityPrefs;
            activityPrefs = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
            String savedAssetId = activityPrefs.getString("assetId", null);
            int position = 0;
            for (int p = 0; p <= vehicles.size() - 1; p++) {
                if (vehicles.get(p).getAstId().equalsIgnoreCase(savedAssetId)) {
                    position = p;
                }
            }
            // With one vehicle, position is necessarily 0. Both branches end in the same state:
            // setupAdapter selects card 0, then the chosen position is selected and its tabs and
            // child pager are rebuilt once more.
            if (vehicles.size() == 1) {
                setupAdapter(embedded, vehicles);
                selectPage(position);
                vehiclesPager.setCurrentItem(position);
                buildTabs(vehicles.get(0));
                setupChildPager(vehicles.get(0));
                noDataText.setVisibility(View.GONE);
                emptyStateLayout.setVisibility(View.GONE);
                emptyTextLayout.setVisibility(View.GONE);
            } else {
                setupAdapter(embedded, vehicles);
                selectPage(position);
                vehiclesPager.setCurrentItem(position);
                buildTabs(vehicles.get(position));
                setupChildPager(vehicles.get(position));
                noDataText.setVisibility(View.GONE);
                emptyStateLayout.setVisibility(View.GONE);
                emptyTextLayout.setVisibility(View.GONE);
            }
        }else if (embedded && !vehicles.isEmpty() && !mileageOnly) {
            if (!recallsOnly) {
                setupAdapter(embedded, tempPms);
                if(tempPms.size() != 1)
                    emptyStateLayout.setVisibility(View.VISIBLE);
                else
                    selectPage(0);

            } else {
                setupAdapter(embedded, tempRecalls);
                    if (tempRecalls.size() != 1) {
                        emptyTextLayout.setVisibility(View.VISIBLE);
                        // Overrides the selection with 99 instead of a card position, so no
                        // vehicle's details are built here.
                        adapter.setSelectedPosition(99);
                    }
                    else {
                        selectPage(0);
                    }
            }
            adapter.notifyDataSetChanged();
        } else if (!vehicles.isEmpty()) {
            setupAdapter(embedded, vehicles);
            noDataText.setVisibility(View.GONE);
            emptyStateLayout.setVisibility(View.GONE);
            emptyTextLayout.setVisibility(View.GONE);
            if (initialAssetId.equals("")) {
                buildTabs(vehicles.get(0));
                setupChildPager(vehicles.get(0));
            } else {
                selectInitialVehicle();
            }
        } else {
            // No vehicles: the no-data text is shown and the detail area is hidden.
            noDataText.setVisibility(View.VISIBLE);
            childContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Every match moves the card pager and selects it. If no astId matches, the first card that
     * setupAdapter already selected stays selected.
     */
    private void selectInitialVehicle() {
        for (int i=0; i< vehicles.size();i++) {
            if (vehicles.get(i).getAstId().equalsIgnoreCase(initialAssetId)) {
                vehiclesPager.setCurrentItem(i);
                selectPage(i);
            }
        }
    }

    /**
     * The parameter shadows the field. The first condition uses the parameter and the inner one
     * uses this.embedded; every caller passes the field, so they agree. Padding is in pixels: zero
     * for a single card and 25 on each side otherwise.
     */
    private void setupAdapter(boolean embedded, ArrayList<Vehicle> vehicles) {
        adapter = new VehicleCardPagerAdapter(vehicles, getContext(), this, listener);
        vehiclesPager.setAdapter(adapter);
        if (embedded && recallsOnly && !mileageOnly) {
            if (vehicles.size() == 1) {
                vehiclesPager.setPadding(0, 0, 0, 0);
                // A single vehicle is always selected at once, so some callers select card 0
                // twice.
                selectPage(0);
            } else {
                vehiclesPager.setPadding(25, 0, 25, 0);
            }
        } else {
            if (vehicles.size() == 1) {
                vehiclesPager.setPadding(0, 0, 0, 0);
                selectPage(0);
            } else {
                vehiclesPager.setPadding(25, 0, 25, 0);
                if (this.embedded && !mileageOnly){
                    // In embedded maintenance mode with several cards, no card is selected and 100
                    // is stored as the position. Details appear only after a tap.
                    adapter.setSelectedPosition(100);
                }else {
                    selectPage(0);
                }

            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Order must match VehiclePagerAdapter.getItem: info, registration, service card, insurance,
     * then maintenance when the product code is "true" and recall when the count is above 0.
     * Example: code "true" with recallCount "2" gives six tabs, maintenance at 4 and recall at 5.
     * Code "false" with "1" gives five tabs, and position 4 returns the recall page.
     */
    public void buildTabs(Vehicle vehicle) {
        try {
            prefs.getString("corpCode", "corpCode");
            emptyStateLayout.setVisibility(View.GONE);
            emptyTextLayout.setVisibility(View.GONE);
            tabs.clear();

            tabs.add(new VehicleTab(getString(R.string.vehicle_tab_info)));


            tabs.add(new VehicleTab(getString(R.string.vehicle_tab_registration)));
            if(!isMexico()){
            tabs.add(new VehicleTab(getString(R.string.vehicle_tab_service_card)));
                tabs.add(new VehicleTab(getString(R.string.vehicle_tab_insurance)));
            } else {
                // Mexico: the pager shows the appointment page at position 2 and has no later pages.
                tabs.add(new VehicleTab(getString(R.string.appointment)));
                return;
            }
             if ( vehicle.getVehicleProdCode().equalsIgnoreCase("true") ) {
                tabs.add(new VehicleTab(getString(R.string.maintenance)));
            }
            // parseInt throws for "" or " "; the catch keeps the tabs already added, that is the
            // four base tabs plus maintenance if it applied.
            if (Integer.parseInt(vehicle.getRecallCount()) > 0) {
                tabs.add(new VehicleTab(getString(R.string.recall)));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    /**
     * Shows the progress dialog and posts the JSON body with the "vehicles" tag, which
     * onDestroyView uses to cancel it. Each callback dismisses the dialog.
     */
    private void requestVehicles() throws AuthFailureError {
        ProgressDialogHelper.getInstance().show(getContext());
        RequestHelper requestHelper= new RequestHelper("vehicles");
        requestHelper.requestString(Request.Method.POST, "https://api.vehicle-data.example/v2.0/service/data/vehicle/personVehicalDetails", buildRequestBody(),buildHeaders(),new ResponseCallback(){

            @Override
            public void onSuccess(String response) {
                ProgressDialogHelper.getInstance().dismiss();
                try {
                    // Parsing and view setup run first; the raw array is then cached as
                    // "vehicleArray", and commit writes synchronously.
                    parseVehicles(response);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("vehicleArray", response);
                    editor.commit();

                    // One VehicleDetail instance is refilled for each element and passed in turn,
                    // so it ends with the last element's ids. getString throws if any of these
                    // keys is missing, which lands in the catch below.
                    VehicleDetail vd;
                    vd = new VehicleDetail();
                    JSONArray reader = new JSONArray(response);

                    for(int i=0;i< reader.length(); i++){
                        JSONObject obj = reader.getJSONObject(i);
                        String astidv = obj.getString("astId").trim();
                        String unitnov = obj.getString("unitNo").trim();
                        String vinv = obj.getString("vin").trim();

                        vd.setSpinAssetId(obj.getString("spinAssetId").trim());
                        vd.setAstId(astidv);
                        vd.setUnitNo(unitnov);
                        vd.setVin(vinv);
                        application.getAppState().setVehicleDetail(vd);
                    }
                } catch (JSONException e) {
                    Log.d("JsonEx",e.toString());
                    ProgressDialogHelper.getInstance().dismiss();
                }

            }

            @Override
            public void onErrorResponse(String error) {
                Log.d("ServiceRequest Error::", error);
                ProgressDialogHelper.getInstance().dismiss();
                if(token!=null) {
                    // Reauthentication happens when the error text mentions 401 or
                    // AuthFailureError, or when the token equals "Expired". Other errors with a
                    // non-null token only dismiss the dialog.
                    if (error.contains("401") || error.contains("AuthFailureError") || "Expired".equalsIgnoreCase(token)) {
                        reauthenticate();
                    }
                }else
                {
                    noDataText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onBadResponse() {
                ProgressDialogHelper.getInstance().dismiss();
            }
        });


    }

    /**
     * Missing plain preferences fall back to their own key name as the value. If decrypting the
     * person id throws, the body is returned with only the fields put before it.
     */
    private JSONObject buildRequestBody()  {
        JSONObject requestBodyParams= new JSONObject();

        try {
            requestBodyParams.put("imageSize", "2");
            requestBodyParams.put("orgId", prefs.getString("orgID", "orgID"));
            requestBodyParams.put("corpCd", prefs.getString("corpCode", "corpCode"));
            requestBodyParams.put("rwdImage", "true");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                requestBodyParams.put("enterprisePsnId",
                        AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID")));
            } else {
                requestBodyParams.put("enterprisePsnId",
                        AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
            }
            requestBodyParams.put("cliNo", prefs.getString("clientNumber", "clientNumber"));
            requestBodyParams.put("andriod", "true");
            // dialectCd is the only numeric field; the others are sent as strings.
            requestBodyParams.put("dialectCd", 1);

        } catch (JSONException z) {
            Log.d("JsonEx:", z.toString());
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        return requestBodyParams;

    }

    /**
     * Headers are rebuilt from preferences on every request. If a decryption throws, the remaining
     * headers, X-DEVICETYPE included, are left out and only those put before it are sent.
     */
    private HashMap<String,String > buildHeaders(){
        HashMap<String, String> params = new HashMap<String,String>();
        params.put("Content-Type", "application/json");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                params.put("X-USER", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                params.put("X-AUTH-LT", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken")));
                params.put("X-AUTH-ST", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "stToken"), "")));
            } else {
                params.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                params.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
                params.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "")));
            }
            params.put("X-DEVICETYPE", "ANDROID");
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        return params;
    }



    /**
     * Builds a new child adapter, which persists the vehicle's ids, and wires the tab strip with
     * badges from the PM and recall counts. The colorizer indexes tabs, so it relies on buildTabs
     * having run for this vehicle.
     */
    public void setupChildPager(Vehicle vehicle) {

        childPager.removeAllViews();
        childPager.setAdapter(new VehiclePagerAdapter(
                getChildFragmentManager(), vehicle));
        tabLayout.setCustomTabView(R.layout.tab_vehicle, R.id.tab_vehicle_textview, R.id.tab_vehicle_imageview, R.id.cardview_vehicle_tab_count);
        tabLayout.setTabBadges(vehicle.getPmCount(), vehicle.getRecallCount());
        tabLayout.setViewPager(childPager);
        // ViewPager raises any limit below 1 to 1 after logging a warning, so neighbouring pages
        // are still kept.
        childPager.setOffscreenPageLimit(0);
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                CharSequence title = tabs.get(position).getTitle();
                return tabs.get(position).getColor2();
            }
            @Override
            public int getDividerColor(int position) {
                return tabs.get(position).getBadgeCount();
            }
        });
        // Start page: mileage opens registration (1), recall mode opens 5, embedded maintenance
        // opens 4, notification opens 1, otherwise info. ViewPager clamps to the last page, so
        // with five tabs setCurrentItem(5) shows page 4, which is the recall page when there is no
        // maintenance.
        if (embedded &&  mileageOnly) {
            childPager.setCurrentItem(1);
        }
        else if (embedded &&  recallsOnly) {
            childPager.setCurrentItem(5);
        }
        else if ( embedded ) {
            childPager.setCurrentItem(4);
        }
        else if ( fromNotification) {
            childPager.setCurrentItem(1);
        }
        else {
            childPager.setCurrentItem(0);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels requests queued with the "vehicles" tag that requestVehicles uses.
        XFDApplication.getInstance().cancelPendingRequests("vehicles");
    }

    private void reauthenticate(){
        ProgressDialogHelper.getInstance().show(getContext());

        // A locked app asks for fingerprint login first, and onTouchIdSuccess retries the request.
        // Otherwise a login is already in progress and is left to finish.
        if (!BaseActivity.touchIdInProgress) {
            BaseActivity.setTouchIdInProgress(true);

            //Fingerprint auth kicks in
            DialogFragment touchId;
            touchId = TouchIdLoginFragment.newInstance(this);
            touchId.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");
            if (touchId.isVisible()) {
                ProgressDialogHelper.getInstance().dismiss();
            }

        } else {
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    @Override
    public void onTouchIdSuccess() {
        BaseActivity.setTouchIdInProgress(false);
        try {
            requestVehicles();
        } catch (AuthFailureError ex) {
            Log.d("ServiceEx:", ex.toString());
        }
    }

    @Override
    public void onTouchIdFailure() {
        if(ProgressDialogHelper.getInstance() != null)
            ProgressDialogHelper.getInstance().dismiss();
        BaseActivity.setTouchIdInProgress(false);
        HomeFragment home = new HomeFragment();
        FragmentTransaction tx = getFragmentManager().beginTransaction();
        tx.replace(R.id.activity_base_frame_for_fragments, home);
        tx.commit();
        listener.selectTab(R.id.action_home);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept only when the host implements NotificationListener; otherwise it
        // stays null and the mismatch is just logged.
        if (context instanceof NotificationListener) {
            listener = (NotificationListener) context;
        } else {
            Log.d("onAttach: ","must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callback reaches a detached host.
        listener = null;
    }

    /**
     * Created anew for each selected vehicle. Its constructor persists that vehicle's ids to
     * preferences and the app state before any page is built.
     */
    class VehiclePagerAdapter extends FragmentStatePagerAdapter {

        private Vehicle selectedVehicle;

        VehiclePagerAdapter(FragmentManager fm, Vehicle vehicle) {
            super(fm);
            selectedVehicle = vehicle;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("selectedVehicleUnitNumber", selectedVehicle.getUnitNo());
            editor.putString("selectedVehiclespinAssetId", selectedVehicle.getSpinAssetId());
            editor.putString("selectedVehicleAssetId", selectedVehicle.getAstId());
            editor.putString("selectedVehicleStatus", selectedVehicle.getAgentStatus());
            editor.putString("selectedVehicleVin", selectedVehicle.getVin());

            // commit writes synchronously, so pages created afterwards read the new ids.
            editor.commit();
            // The insurance tab reads the selected vehicle's ids from the app state.
            VehicleDetail selectedDetail = new VehicleDetail();
            selectedDetail.setSpinAssetId(selectedVehicle.getSpinAssetId());
            selectedDetail.setAstId(selectedVehicle.getAstId());
            selectedDetail.setUnitNo(selectedVehicle.getUnitNo());
            selectedDetail.setVin(selectedVehicle.getVin());
            application.getAppState().setVehicleDetail(selectedDetail);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 4 checks corpCode directly while position 2 uses isMexico; both treat "MX"
            // in any case as Mexico.
            String corpCode = prefs.getString("corpCode", "corpCode");
            switch (position) {

                case 0:
                    return VehicleChildInfoFragment.newInstance();

                case 1:
                    return new VehicleChildRegistrationFragment();

                case 2:
                    if(!isMexico()){
                        return new ServiceCardFragment();
                    }else {
                        return AppointmentFragment.newInstance(this.selectedVehicle);
                    }

                case 3:
                    return new InsuranceFragment();

                // For non-Mexico corps this mirrors buildTabs: tab 4 is maintenance when the
                // product code is "true" and recall otherwise.
                case 4: // Maintenance, Recall OR Appointment
                    // Appointment over Recall for Mexico
                    if (!corpCode.equalsIgnoreCase("MX")) {

                        if (selectedVehicle.getVehicleProdCode().equalsIgnoreCase("true")) {
                            return MaintenanceFragmentFactory.newInstance();
                        }else {
                            return RecallFragment.newInstance(this.selectedVehicle);
                        }

                    } else {
                        return AppointmentFragment.newInstance(this.selectedVehicle);
                    }


                // Position 5 exists only when both maintenance and recall tabs were added.
                case 5:
                    return RecallFragment.newInstance(this.selectedVehicle);


                // Any position past 5 is built by that tab's own factory from its title, color and
                // badge count.
                default:
                    return tabs.get(position).createFragment();


            }
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).getTitle();
        }
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and recreate all child pages.
            return POSITION_NONE;
        }
    }

    /**
     * A tab title plus the color and badge count used by the colorizer and by createFragment.
     */
    private class VehicleTab {

        private final CharSequence title;
        /**
         * getResources needs the fragment to be attached; creating a tab while detached throws,
         * which buildTabs catches.
         */
        private int color = getResources().getColor(R.color.terms_condi_bg);
        private int badgeCount;

        VehicleTab(CharSequence title) {

            this.title = title;
        }

        Fragment createFragment() {
            return VehicleTabFactory.create(title, color, badgeCount);
        }

        CharSequence getTitle() {
            return title;
        }

        int getColor2() {
            return color;
        }

        /**
         * The colorizer returns this as the divider color.
         */
        int getBadgeCount() {
            return badgeCount;
        }

    }
}
