/*
 * Shows a repair-shop filter screen with a vehicle-type list, a repair-service list and dealer and
 * national-account toggles, and sends the applied filter to the host activity as JSON. onCreate
 * builds the label arrays and backing lists, onResume attaches the adapters, and unless embedded
 * it fetches vehicle class codes whose response rebuilds the vehicle entries through
 * addVehicleType. Each item keeps an on-screen state and an applied state: Apply copies the first
 * into the second and passes buildFilterJson to the NotificationListener, while Clear resets the
 * applied state and redraws. A 401 or auth failure opens a fingerprint login dialog whose
 * callbacks fetch again.
 */
package obronor.elementfleet.tech.obronor.findservices.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.findservices.adapters.FilterAdapter;
import obronor.elementfleet.tech.obronor.findservices.adapters.FuelCheckAdapter;
import obronor.elementfleet.tech.obronor.findservices.model.ServiceCategory;
import obronor.elementfleet.tech.obronor.findservices.model.ServiceOption;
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

public class RepairServicesFragment extends Fragment implements View.OnClickListener, TouchIdListener {
    /**
     * Applied supplier flags; only applyFilters and clearSelections write them, while the two
     * checkboxes hold the unapplied on-screen state.
     */
    private boolean dealerSelected = false;
    private boolean nationalAccountSelected = false;
    /**
     * Set only by the one-argument constructor; when true the fragment never fetches vehicle types
     * and never calls the listener's updateState.
     */
    private boolean embedded = false;

    private CheckBox dealerCheckBox;
    private CheckBox nationalAccountsCheckBox;

    /**
     * Static, so all instances share them; each onCreate refills them from string resources, so
     * they follow the current locale.
     */
    private static String[] vehicleTypeLabels;
    private static String[] repairTypeLabels;

    private ArrayList<ServiceCategory> vehicleItems;
    private ArrayList<ServiceOption> repairItems;
    private FilterAdapter vehicleAdapter;
    private FuelCheckAdapter repairAdapter;
    private RecyclerView vehicleServicedList, serviceAvailableList;
    private NotificationListener listener;
    private SharedPreferences preferences;
    private LinearLayoutManager vehicleLayoutManager, repairLayoutManager;
    /**
     * Appended with the "prodClasCd" of every element of each fetch response and not cleared here,
     * so later fetches can add repeats; addVehicleType stops at the first match, so a repeat does
     * not change the result.
     */
    public ArrayList<String> vehicleClassCodes;
    /**
     * Allows a single direct refetch in handleAuthFailure; a successful response or the next
     * onResume sets it back to false.
     */
    private boolean authRetried = false;

    public RepairServicesFragment() {

    }

    /**
     * Android recreates fragments through the no-argument constructor, so an instance rebuilt by
     * the system has embedded set to false.
     */
    @SuppressLint("ValidFragment")
    public RepairServicesFragment(boolean embedded) {
        this.embedded = embedded;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        // This order sets the order of the vehicle list, and buildVehicleTypeCodes relies on index
        // 0 being the my_vehicle entry.
        vehicleTypeLabels = new String[] {
                getString(R.string.my_vehicle),     getString(R.string.vehicle_cars),
                getString(R.string.light_trucks),   getString(R.string.heavy_trucks),
                getString(R.string.buses),          getString(R.string.trailers),
                getString(R.string.forklifts),      getString(R.string.equipment),
                getString(R.string.medium_trucks)
        };
        repairTypeLabels = new String[]{
                getString(R.string.oil_change),  getString(R.string.brakes),
                getString(R.string.tires),       getString(R.string.batteries),
                getString(R.string.mechanical_repairs),  getString(R.string.transmissions),
                getString(R.string.inspections)
        };
        vehicleClassCodes = new ArrayList<>();
        vehicleItems = new ArrayList<>();
        repairItems = new ArrayList<>();
        // Both layout managers report that they cannot scroll vertically, so neither list scrolls
        // by itself.
        repairLayoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        vehicleLayoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        vehicleServicedList = view.findViewById(R.id.fragment_find_services_child_repair_list_vehicle_serviced);
        serviceAvailableList = view.findViewById(R.id.fragment_find_services_child_repair_list_service_available);
        RelativeLayout dealer = view.findViewById(R.id.dealer_relativelayout);
        RelativeLayout national=view.findViewById(R.id.nationalaccounts_relativelayout);
        dealerCheckBox = view.findViewById(R.id.fragment_find_services_child_repair_iv_dealer_tick);
        nationalAccountsCheckBox = view.findViewById(R.id.nationalaccountstick_imageview);
        dealer.setOnClickListener(this);
        national.setOnClickListener(this);
        Button applyButton = view.findViewById(R.id.fragment_find_services_child_repair_btn_apply);
        applyButton.setOnClickListener(this);
        Button clearButton = view.findViewById(R.id.fragment_find_services_child_repair_btn_clear);
        clearButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        // The adapters are set again on every resume because the RecyclerViews may belong to a
        // newly created view; the lists and adapters themselves are kept.
        super.onResume();
        setupVehicleList();
        setupRepairList();
        if (!embedded) {
            authRetried = false;
            try {
                fetchVehicleTypes();
            } catch (JSONException jsonEx) {
                Log.d("JsonEx:", jsonEx.toString());
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
        // Showing the screen again calls restoreSelections, so edits made without Apply are
        // discarded; hiding it switches the host title back.
        if (!isHidden) {
            if (!embedded) {
                listener.updateState(getString(R.string.find_repair_shop), true);
            }
            restoreSelections();
        } else {
            if (!embedded) {
                listener.updateState(getString(R.string.find_service), false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!embedded) {
            listener.updateState(getString(R.string.find_repair_shop), true);
        }
    }

    /**
     * Entries are built only when the list is empty: on the first call, after clearSelections, or
     * after the first successful fetch has cleared it. The adapter is created once and wraps this
     * same list object, so later clears and adds reach it.
     */
    private void setupVehicleList() {
        if (vehicleItems.isEmpty()) {
            for (String typeLabel : vehicleTypeLabels) {
                addVehicleType(typeLabel);
            }
        }
        if (vehicleAdapter == null) {
            vehicleAdapter = new FilterAdapter(vehicleItems, getActivity());
        }
        vehicleServicedList.setLayoutManager(vehicleLayoutManager);
        vehicleServicedList.setAdapter(vehicleAdapter);
    }

    /**
     * The "My Vehicle" check compares against fixed English text, while typeLabel comes from
     * string resources. Example: when the fetched codes include one whose English name from
     * FleetCodeMapper equals "Buses", the Buses entry gets the four-argument form with its third
     * flag true; labels with no matching code use the one-argument form.
     */
    private void addVehicleType(String typeLabel) {
        boolean matched = false;
        if (typeLabel.equalsIgnoreCase("My Vehicle")) {
            vehicleItems.add(new ServiceCategory(typeLabel, true, false, true));
            return;
        }
        for (String vehicleTypeCode: vehicleClassCodes) {
            if (FleetCodeMapper.getEnglishName(vehicleTypeCode).equalsIgnoreCase(typeLabel)) {
                vehicleItems.add(new ServiceCategory(typeLabel, true, true, true));
                matched = true;
                break;
            }
        }
        if (!matched) {
            vehicleItems.add(new ServiceCategory(typeLabel));
        }
    }

    private void setupRepairList() {
        if (repairItems.isEmpty()) {
            for (String repairLabel : repairTypeLabels) {
                repairItems.add(new ServiceOption(repairLabel));
            }
        }
        if (repairAdapter == null) {
            repairAdapter = new FuelCheckAdapter(repairItems);
        }
        serviceAvailableList.setAdapter(repairAdapter);
        serviceAvailableList.setLayoutManager(repairLayoutManager);
    }

    private void fetchVehicleTypes() throws JSONException {
        // The tag "get_vehicle_type" is the one onDestroyView uses to cancel this request if the
        // view goes away first.
        RequestHelper helper = new RequestHelper("get_vehicle_type");
        // The progress dialog shown here is dismissed in each of the three callbacks below.
        ProgressDialogHelper.getInstance().show(getContext());
        String url = "https://api.vehicleservices.example/v2.0/service/data/vehicle/getVehicleType";

        helper.requestJsonArray(1, url, buildRequestBody(), buildHeaders(),
    new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                ProgressDialogHelper.getInstance().dismiss();
                authRetried = false;
                try {
                    // The list is emptied before the first parse that has no class codes yet, so
                    // that setupVehicleList, called at the end of parseVehicleTypes, rebuilds every
                    // entry against the fetched class codes. Later fetches keep the existing
                    // entries and their applied flags.
                    if (vehicleClassCodes.isEmpty()) {
                        vehicleItems.clear();
                    }
                    parseVehicleTypes(response);
                } catch (JSONException jsonEx) {
                    Log.d("JsonEx:", jsonEx.toString());
                }
            }

            @Override
            public void onErrorResponse(String err) {
                // On error the vehicle list is still rebuilt from whatever class codes are already
                // held, so the list is not left empty.
                Log.d("GetVehicleTypes Err: ", err);
                ProgressDialogHelper.getInstance().dismiss();
                setupVehicleList();
                // An auth failure is detected only by the substrings "401" or "AuthFailureError"
                // in the error text.
                if ((err.contains("401") || err.contains("AuthFailureError"))  && !embedded) {
                    handleAuthFailure();
                }
            }

            @Override
            public void onBadResponse() {
                ProgressDialogHelper.getInstance().dismiss();
            }
        });
    }

    /**
     * optString returns an empty string for an element without "prodClasCd", and that empty code
     * is still added. An empty array adds nothing, but the list is rebuilt anyway.
     */
    private void parseVehicleTypes(String jsonArrayString) throws JSONException {
        JSONArray arr = new JSONArray(jsonArrayString);
        JSONObject current;
        if (arr.length() > 0) {
            for (int i = 0; i < arr.length(); i++) {
                current = arr.getJSONObject(i);
                vehicleClassCodes.add(current.optString("prodClasCd"));
            }
        }
        setupVehicleList();
    }

    /**
     * corpCd falls back to its own key name when nothing is stored. The person id is read from a
     * preference whose key name is itself encrypted, then decrypted and parsed as an integer;
     * devices at API level O_MR1 or higher use AesIvCipher, older ones AesKeyCipher.
     */
    private JSONObject buildRequestBody() throws JSONException {
        JSONObject requestBody = new JSONObject();
        requestBody.put("corpCd", preferences.getString("corpCode", "corpCode"));
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                requestBody.put("enterprisePsnId", Integer.valueOf(AesIvCipher.decryptString("", preferences.getString(AesIvCipher.encryptString("", "psnID"), "psnID"))));
            }
            else {
                requestBody.put("enterprisePsnId", Integer.valueOf(AesKeyCipher.decryptString("AES", preferences.getString(AesKeyCipher.encryptString("AES", "psnID"),"psnID"))));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return requestBody;
    }

    /**
     * Each call reads the user and both tokens from preferences again, so a fetch made after a
     * fingerprint login sends whatever values are stored at that moment.
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                headers.put("X-USER", AesIvCipher.decryptString("", preferences.getString(AesIvCipher.encryptString("", "login"), "login")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("", preferences.getString(AesIvCipher.encryptString("", "ltToken"), "ltToken")));
                headers.put("X-AUTH-ST", AesIvCipher.decryptString("", preferences.getString(AesIvCipher.encryptString("", "stToken"), "")));
            }
            else {
                headers.put("X-USER", AesKeyCipher.decryptString("AES", preferences.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", preferences.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
                headers.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", preferences.getString(AesKeyCipher.encryptString("AES", "stToken"), "")));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return headers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_find_services_child_repair, container, false);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.fragment_find_services_child_repair_btn_apply:
                applyFilters();
                break;
            case R.id.fragment_find_services_child_repair_btn_clear:
                // clearSelections resets the applied state, and restoreSelections then copies it
                // onto the checkboxes and items so the screen shows the reset.
                clearSelections();
                restoreSelections();
                break;
            // Tapping either row only flips its checkbox; the applied supplier flags change only
            // on Apply.
            case R.id.dealer_relativelayout: {
                CheckBox selected = dealerCheckBox;
                selected.setChecked(!selected.isChecked());
            }
            break;

            case R.id.nationalaccounts_relativelayout:{
                CheckBox selected=nationalAccountsCheckBox;
                selected.setChecked(!selected.isChecked());
            }
            break;
        }
    }

    /**
     * The checkboxes are read and saveSelections runs before buildFilterJson, because the code
     * builders read the applied getEnabled flags rather than the on-screen selections.
     */
    private void applyFilters() {
        dealerSelected = dealerCheckBox.isChecked();
        nationalAccountSelected=nationalAccountsCheckBox.isChecked();
        saveSelections();
        try {
            listener.onJsonUpdated(buildFilterJson());
        } catch (JSONException jsonEx) {
            Log.d("JsonEx:", jsonEx.toString());
        }
    }

    /**
     * Each item carries two flags: "selected" is the state the user is editing on screen (the
     * adapters write it), and "enabled" is the last applied state. Apply copies selected into
     * enabled here, and restoreSelections copies it back, so edits made without pressing Apply are
     * discarded when the screen is shown again.
     */
    public void saveSelections() {
        for (int i = 0; i < repairItems.size(); i++) {
            repairItems.get(i).setEnabled(repairItems.get(i).getSelected());
        }
        for (int i = 0; i < vehicleItems.size(); i++) {
            vehicleItems.get(i).setEnabled(vehicleItems.get(i).getSelected());
        }
    }

    /**
     * Every list field is a comma-separated code string. Example: with only Dealer applied and two
     * applied services mapping to codes A and B, supTypCdList is "DEA" and svcTypCdList is "A,B";
     * with nothing applied, every list field is an empty string.
     */
    private JSONObject buildFilterJson() throws JSONException {
        JSONObject requestBody = new JSONObject();
        requestBody.put("supTypCdList", buildSupplierTypeCodes());
        requestBody.put("appName", "Native");
        requestBody.put("svcTypCdList", buildServiceTypeCodes());
        requestBody.put("syncDate", "");
        requestBody.put("vehTypCdList", buildVehicleTypeCodes());
        return requestBody;
    }

    /**
     * Covers all four combinations of the two flags, giving "DEA,NAT", "DEA", "NAT" or an empty
     * string.
     */
    private String buildSupplierTypeCodes() {
        if (dealerSelected && nationalAccountSelected) {
            return "DEA,NAT";
        } else if (dealerSelected) {
            return "DEA";
        } else if (nationalAccountSelected) {
            return "NAT";
        } else {
            return "";
        }
    }

    /**
     * The adapter holds the same repairItems list. Options that are not applied are skipped, as
     * are labels for which FleetCodeMapper returns an empty code.
     */
    private String buildServiceTypeCodes() {
        StringBuilder builder = new StringBuilder();
        for (ServiceOption serviceOption : repairAdapter.getItems()) {
            if (!serviceOption.getEnabled()) {
                continue;
            }
            if (!FleetCodeMapper.getCodeFromEnglishName(serviceOption.getLabel()).equals("")) {
                builder.append(FleetCodeMapper.getCodeFromEnglishName(serviceOption.getLabel()));
                builder.append(",");
            }
        }
        String outputString = builder.toString();
        // Each code is followed by a comma, so only the final comma is removed; with no codes the
        // builder is empty and stays empty.
        if (outputString.endsWith(",")) {
            outputString = outputString.substring(0, outputString.length()-1);
        }
        return outputString;
    }

    private String buildVehicleTypeCodes() {
        StringBuilder builder = new StringBuilder();
        // index 0 holds the "My Vehicle" entry, which has no type code
        for (int i = 1; i < vehicleAdapter.getItems().size(); i++) {
            if (!vehicleAdapter.getItems().get(i).getEnabled()) {
                continue;
            }
            // As with services, vehicle labels without a mapped code are skipped and the trailing
            // comma is removed below.
            if (!FleetCodeMapper.getCodeFromEnglishName(vehicleAdapter.getItems().get(i).getLabel()).equals("")) {
                builder.append(FleetCodeMapper.getCodeFromEnglishName(vehicleAdapter.getItems().get(i).getLabel()));
                builder.append(",");
            }
        }
        String outputString = builder.toString();
        if (outputString.endsWith(",")) {
            outputString = outputString.substring(0, outputString.length()-1);
        }
        return outputString;
    }

    /**
     * Repair items are reset in place, but the vehicle list is emptied instead, so the next
     * setupVehicleList rebuilds every entry from the labels and the class codes already held, with
     * fresh flags.
     */
    private void clearSelections() {
        dealerSelected = false;
        nationalAccountSelected = false;
        for (int i = 0; i < repairItems.size(); i++) {
            repairItems.get(i).setEnabled(false);
        }
        vehicleItems.clear();
    }

    /**
     * Copies the applied state back to the screen and needs the checkboxes from onViewCreated to
     * exist. The repair list is refreshed through notifyDataSetChanged; the vehicle list is
     * refilled if empty and refreshed by setting its adapter again.
     */
    private void restoreSelections() {
        dealerCheckBox.setChecked(dealerSelected);
        nationalAccountsCheckBox.setChecked(nationalAccountSelected);
        for (int i = 0; i < repairItems.size(); i++) {
            repairItems.get(i).setSelected(repairItems.get(i).getEnabled());
        }
        for (int i = 0; i < vehicleItems.size(); i++) {
            vehicleItems.get(i).setSelected(vehicleItems.get(i).getEnabled());
        }
        repairAdapter.notifyDataSetChanged();
        setupVehicleList();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling by tag stops a pending vehicle-type response from reaching callbacks after
        // the view is gone; showMessage runs here whether or not the fragment is embedded.
        XFDApplication.getInstance().cancelPendingRequests("get_vehicle_type");
        listener.showMessage(getString(R.string.find_service));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is stored only when the host implements NotificationListener; otherwise
        // this only logs, and every listener call in this class expects it to be set.
        if (context instanceof NotificationListener) {
            listener = (NotificationListener) context;
        } else {
            Log.d("onAttach: ", " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host reference is dropped so the detached fragment does not keep it.
        listener = null;
    }

    /**
     * The flag on BaseActivity is static, so only one fingerprint prompt is shown at a time across
     * screens. When a prompt is already up, this retries the fetch directly once instead of
     * stacking a second dialog.
     */
    private void handleAuthFailure() {
        // The global flag is set before the dialog is shown, so a second screen failing at the
        // same time takes the retry branch instead.
        if (!BaseActivity.touchIdInProgress) {
            BaseActivity.setTouchIdInProgress(true);
            ProgressDialogHelper.getInstance().show(getContext());
            DialogFragment prev = TouchIdLoginFragment.newInstance(RepairServicesFragment.this);
            prev.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");
            // The progress dialog shown just above is dismissed only when the login dialog already
            // reports itself visible.
            if (prev.isVisible()) {
                ProgressDialogHelper.getInstance().dismiss();
            }
        } else if (!authRetried) {
            authRetried = true;
            try {
                if (!embedded) {
                    fetchVehicleTypes();
                }
            } catch (JSONException jsonEx) {
                Log.d("JsonEx:", jsonEx.toString());
            }
        }
    }

    @Override
    public void onTouchIdSuccess() {
        // The global flag is cleared first so later auth failures can open a prompt again, then
        // the vehicle types are fetched again with the stored credentials.
        BaseActivity.setTouchIdInProgress(false);
        try {
            if (!embedded) {
                fetchVehicleTypes();
            }
        } catch (JSONException jsonEx) {
            Log.d("JsonEx:", jsonEx.toString());
        }
    }

    @Override
    public void onTouchIdFailure() {
        // With the flag cleared, handleAuthFailure takes its first branch and opens a new
        // fingerprint prompt, so failures lead back to the prompt.
        if (ProgressDialogHelper.getInstance() != null) {
            ProgressDialogHelper.getInstance().dismiss();
        }
        BaseActivity.setTouchIdInProgress(false);
        handleAuthFailure();
    }

}
