/*
 * Shows the user's vehicles as a horizontal list of snapping cards and, when one is picked, opens
 * a ContactInfoFragment for it on top of the current service screens. On each resume it posts a
 * vehicle-details request whose body and headers are built from encrypted preference values, and
 * it fills the list that the adapter shares. It then opens a vehicle on its own when there is
 * exactly one, or when a preventive-maintenance entry names a listed unit number. Picking a card
 * posts the same request again with rwdImage true and opens the chosen position from that new
 * result. Authentication failures show a Touch ID dialog; its callbacks either retry the failed
 * request, tracked by errorType and pendingPosition, or fall back to the home screen.
 */
package obronor.elementfleet.tech.obronor.bookappointment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.findservices.detail.FindServicesFragment;
import obronor.elementfleet.tech.obronor.findservices.detail.ServiceDetailFragment;
import obronor.elementfleet.tech.obronor.findservices.model.ServiceStation;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.home.HomeFragment;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RecyclerItemClickListener;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

public class MultipleVehicleFragment extends Fragment implements TouchIdListener {
    private RecyclerView vehicleRecyclerView;
    /**
     * This is the same list object the adapter reads. A new one is assigned in onStart and in
     * every loadVehiclesAndOpen call.
     */
    private List<Vehicle> vehicles;
    private Vehicle currentVehicle;
    /**
     * Records which request last failed: 0 means none yet, 1 the list request, 2 the open request.
     * onTouchIdSuccess reads it to choose what to retry.
     */
    private int errorType = 0;
    /**
     * Holds -1 when no listed vehicle matches selectedUnitNumber.
     */
    private int selectedIndex=0;
    private VehicleAdapter adapter;
    private RequestHelper apiClient;
    private SharedPreferences prefs;
    /**
     * authToken is only compared with "Expired" in handleAuthError. Request headers decrypt the
     * token again each time they are built.
     */
    private String selectedUnitNumber, authToken;
    private boolean fromPreventiveMaintenance;
    private ServiceStation serviceItem;
    private NotificationListener listener;
    private RecyclerItemClickListener itemClickListener;
    /**
     * The card position whose open request failed, kept so a Touch ID retry reopens the same
     * vehicle.
     */
    private int pendingPosition;

    /**
     * Needs prefs from onCreateView and vehicles and adapter from onStart, so it only runs from
     * onResume or from a Touch ID retry after those steps.
     */
    private void requestVehicles() {
        apiClient = new RequestHelper("book_appointment_multiple_vehicle");
        ProgressDialogHelper.getInstance().show(getContext());
        try {
            String requestURL = "https://api.driverservices.example/v2.0/service/data/vehicle/personVehicalDetails";
            // The list request sends rwdImage false, while loadVehiclesAndOpen sends true.
            JSONObject jsonObject = buildVehicleRequestBody(false);
            HashMap<String, String> headers = buildRequestHeaders();
            // 1 = POST
            apiClient.requestJsonArray(1, requestURL, jsonObject, headers, new ResponseCallback() {
                @Override
                public void onSuccess(String response) {

                    // The list is cleared so a retry does not append a second copy of each vehicle
                    // to the list already shown.
                    vehicles.clear();
                    parseVehicles(response);

                    if (vehicles.size() == 1) {
                        // With exactly one vehicle the card list is skipped: that vehicle is
                        // fetched again and its details are opened directly.
                        onVehicleSelected(0);
                    } else {
                        // Starting at -1 means an unmatched or null unit number opens nothing. The
                        // loop does not break, so with duplicate unit numbers the last match wins:
                        // units A, B, A with A selected give index 2. An empty response also ends
                        // up here and shows no cards.
                        selectedIndex = -1;
                        for (int i = 0; i < vehicles.size(); i++) {
                            if (vehicles.get(i).getUnitNo().equals(selectedUnitNumber)) {
                                selectedIndex = i;
                            }
                        }
                        // The adapter is always refreshed; a match from preventive maintenance
                        // also opens that vehicle.
                        adapter.notifyDataSetChanged();
                        if (selectedIndex != -1 && fromPreventiveMaintenance) {
                            onVehicleSelected(selectedIndex);
                        }
                    }
                }

                @Override
                public void onErrorResponse(String error) {
                    ProgressDialogHelper.getInstance().dismiss();
                    // Marks the list request as the one to rerun after a successful Touch ID
                    // login.
                    errorType = 1;
                    handleAuthError(error);
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (JSONException e) {
            Log.d("JSONException", e.getMessage() + "");
        }
    }

    /**
     * Reacts only to authentication failures: error text containing "401" or "AuthFailureError",
     * or a stored token equal to "Expired" in any letter case. These show the Touch ID dialog with
     * this fragment as its listener. Any other error leaves the screen as it is, with the progress
     * dialog already dismissed by the caller.
     */
    public void handleAuthError(String error) {
        if (error.contains("401") || error.contains("AuthFailureError") || "Expired".equalsIgnoreCase(authToken)) {
            ProgressDialogHelper.getInstance().show(getContext());
            DialogFragment newFragment = TouchIdLoginFragment.newInstance(MultipleVehicleFragment.this);
            newFragment.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");
            if (newFragment.isVisible()) {
                ProgressDialogHelper.getInstance().dismiss();
            }
        }
    }

    /**
     * serviceItem is set only through this constructor. The no-argument constructor leaves it
     * null, and null is then passed on to the details screen.
     */
    @SuppressLint("ValidFragment")
    public MultipleVehicleFragment(ServiceStation serviceStation) {
        this.serviceItem = serviceStation;
    }

    public MultipleVehicleFragment() {

    }

    /**
     * The station goes into a constructor field, not an arguments Bundle.
     */
    public static MultipleVehicleFragment newInstance(ServiceStation serviceItem) {
        MultipleVehicleFragment fragment = new MultipleVehicleFragment(serviceItem);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_multiple_vehicle, container, false);

        bindViews(view);

        // The flags come from the host listener's arguments, not this fragment's. Without
        // arguments they stay false and null, so nothing is opened on its own when two or more
        // vehicles come back.
        if (listener.getArguments() != null) {
            fromPreventiveMaintenance = listener.getArguments().getBoolean("fromPreventiveMaintenance");
            selectedUnitNumber = listener.getArguments().getString("selectedVehicleUnitNumber");
        }

        //shared prefs
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);

        // The snap helper lets a horizontal fling settle with one card centred.
        new LinearSnapHelper().attachToRecyclerView(vehicleRecyclerView);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        // On any decryption exception authToken stays null, and the "Expired" check in
        // handleAuthError is then false.
        try {
            // API 27 (O_MR1) and above use AesIvCipher, and older levels use AesKeyCipher. The
            // preference key name is encrypted with the same cipher before the lookup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                authToken = AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "stToken"), ""));
            } else {
                authToken = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement NotificationListener, listener stays null and onResume
        // skips the title update.
        if (context instanceof NotificationListener) {
            listener = (NotificationListener) context;
        } else {
            Log.d("onAttach", context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Both onDetach and onDestroy show the support action bar again when this screen goes away.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the same tag string that both request methods pass to RequestHelper.
        XFDApplication.getInstance().cancelPendingRequests("book_appointment_multiple_vehicle");
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list and adapter are rebuilt on every start, and the touch listener from the
        // previous start is removed before a new one is added.
        vehicles = new ArrayList<>();
        // The layout manager is horizontal and not reversed, so cards run left to right in
        // response order.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        vehicleRecyclerView.setLayoutManager(layoutManager);
        adapter = new VehicleAdapter(getContext(), vehicles);
        vehicleRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        if (itemClickListener != null) {
            vehicleRecyclerView.removeOnItemTouchListener(itemClickListener);
        }
        // A tap passes the adapter position on, and that vehicle is fetched again before its
        // screen opens.
        itemClickListener = new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                onVehicleSelected(position);
            }
        });
        vehicleRecyclerView.addOnItemTouchListener(itemClickListener);
    }

    private void onVehicleSelected(int position) {
        loadVehiclesAndOpen(position);
    }

    /**
     * Builds the POST body shared by both requests; only rwdImage differs between them.
     */
    private JSONObject buildVehicleRequestBody(boolean rwdImage) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // cliNo and psnID are stored under encrypted keys and decrypted here. For every
                // field, a missing preference falls back to its key name as the value, so a
                // missing corpCode sends "corpCode".
                jsonObject.put("cliNo", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "cliNo"), "cliNo")));
                jsonObject.put("corpCd", prefs.getString("corpCode", "corpCode"));
                jsonObject.put("dialectCd", prefs.getString("phhDialectCd", "phhDialectCd"));
                jsonObject.put("enterprisePsnId", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "psnID"), "psnID")));
                jsonObject.put("imageSize", 2);
                jsonObject.put("orgId", prefs.getString("orgID", "orgID"));
                jsonObject.put("rwdImage", rwdImage);
            } else {
                jsonObject.put("cliNo", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "cliNo"), "cliNo")));
                jsonObject.put("corpCd", prefs.getString("corpCode", "corpCode"));
                jsonObject.put("dialectCd", prefs.getString("phhDialectCd", "phhDialectCd"));
                jsonObject.put("enterprisePsnId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
                jsonObject.put("imageSize", 2);
                jsonObject.put("orgId", prefs.getString("orgID", "orgID"));
                jsonObject.put("rwdImage", rwdImage);
            }
        } catch (JSONException ex) {
            Log.d("getReqBodyForVehicle", ex.getMessage());
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return jsonObject;
    }

    /**
     * Content-Type and X-DEVICETYPE are always sent. The user and token headers are added only as
     * far as decryption succeeds: if login fails neither is added, and if only the token fails
     * X-USER goes alone.
     */
    private HashMap<String, String> buildRequestHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headers.put("X-USER", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-ST", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "stToken"), "")));
            } else {
                headers.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "")));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return headers;
    }

    private void bindViews(View view) {
        vehicleRecyclerView = (RecyclerView) view.findViewById(R.id.vehicle_rv_cardetails);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is updated only while a listener is attached.
        if (listener != null) {
            listener.updateState(getString(R.string.maintenance), true);
        }
        // Runs on every resume, after onStart has set up the list and the adapter.
        requestVehicles();
    }

    /**
     * Appends to vehicles, so callers clear the list first. The dialog is dismissed before
     * parsing, so even a malformed response clears it.
     */
    private void parseVehicles(String response) {
        try {
            ProgressDialogHelper.getInstance().dismiss();
            JSONArray jsonArray = new JSONArray(response);
            // A missing key or wrong type throws JSONException and ends the loop. Vehicles parsed
            // before that stay, so a bad third entry leaves two cards.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                currentVehicle = new Vehicle();
                currentVehicle.setTagIssStCd(jsonObject.getString("tagIssStCd"));
                currentVehicle.setEnterprisePsnId(jsonObject.getString("enterprisePsnId").trim());
                currentVehicle.setUnitNo(jsonObject.getString("unitNo").trim());//display
                currentVehicle.setTagNo(jsonObject.getString("tagNo").trim());
                currentVehicle.setModel(jsonObject.getString("model").trim());
                currentVehicle.setVin(jsonObject.getString("vin").trim());
                currentVehicle.setModYr(jsonObject.getString("modYr").trim());//display
                currentVehicle.setProdLine(jsonObject.getString("prodLine").trim());//display
                currentVehicle.setNmpl(jsonObject.getString("nmpl").trim());//display
                currentVehicle.setVehicleImage(jsonObject.getString("vehicleImage").trim());//display
                currentVehicle.setStatus(jsonObject.getString("status").trim());//display
                currentVehicle.setSpinAssetId(jsonObject.getInt("spinAssetId"));
                currentVehicle.setRecallCount(jsonObject.getInt("recallCount"));
                currentVehicle.setPmCount(jsonObject.getInt("pmCount"));
                vehicles.add(currentVehicle);
            }
        } catch (JSONException e) {
            Log.d("getVehicleData", e.getMessage());
        }
    }

    /**
     * Posts the request with rwdImage true into a new list, then opens the given position from
     * that list. The position comes from a tap or from the auto-selection in requestVehicles.
     */
    private void loadVehiclesAndOpen(final int position) {
        vehicles = new ArrayList<>();
        apiClient = new RequestHelper("book_appointment_multiple_vehicle");
        ProgressDialogHelper.getInstance().show(getContext());
        try {
            String requestURL = "https://api.driverservices.example/v2.0/service/data/vehicle/personVehicalDetails";
            JSONObject jsonObject = buildVehicleRequestBody(true);
            HashMap<String, String> headers = buildRequestHeaders();
            // 1 = POST
            apiClient.requestJsonArray(1, requestURL, jsonObject, headers, new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        ProgressDialogHelper.getInstance().dismiss();
                        JSONArray jsonArray = new JSONArray(response);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            currentVehicle = new Vehicle();
                            currentVehicle.setTagIssStCd(jsonObject.getString("tagIssStCd"));
                            currentVehicle.setEnterprisePsnId(jsonObject.getString("enterprisePsnId").trim());
                            currentVehicle.setUnitNo(jsonObject.getString("unitNo").trim());//display
                            currentVehicle.setTagNo(jsonObject.getString("tagNo").trim());
                            currentVehicle.setModel(jsonObject.getString("model").trim());
                            currentVehicle.setVin(jsonObject.getString("vin").trim());
                            currentVehicle.setModYr(jsonObject.getString("modYr").trim());//display
                            currentVehicle.setProdLine(jsonObject.getString("prodLine").trim());//display
                            currentVehicle.setNmpl(jsonObject.getString("nmpl").trim());//display
                            currentVehicle.setVehicleImage(jsonObject.getString("vehicleImage").trim());//display
                            currentVehicle.setStatus(jsonObject.getString("status").trim());//display
                            currentVehicle.setSpinAssetId(jsonObject.getInt("spinAssetId"));
                            currentVehicle.setRecallCount(jsonObject.getInt("recallCount"));
                            currentVehicle.setPmCount(jsonObject.getInt("pmCount"));
                            vehicles.add(currentVehicle);
                        }
                    } catch (JSONException e) {
                        Log.d("vehicleResponse", e.getMessage() + "");
                    }
                    // Opens only while a fragment manager is still present, so a response arriving
                    // after the fragment is detached opens nothing.
                    if (getFragmentManager() != null) {
                        openVehicleDetails(position);
                    }
                }

                @Override
                public void onErrorResponse(String error) {
                    ProgressDialogHelper.getInstance().dismiss();
                    errorType = 2;
                    // Saved so onTouchIdSuccess can reopen the same position.
                    pendingPosition = position;
                    handleAuthError(error);
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (JSONException e) {
            Log.d("VolleyError", e.getMessage());
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    /**
     * Puts the chosen vehicle and the station into a new ContactInfoFragment and stacks it over
     * the service screens in one transaction.
     */
    private void openVehicleDetails(int position) {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        List<Fragment> fragmentList = getActivity().getSupportFragmentManager().getFragments();
        getActivity().getSupportFragmentManager().executePendingTransactions();
        ContactInfoFragment contact = new ContactInfoFragment();
        Bundle bundle = new Bundle();
        // The vehicle travels as a Parcelable, so only what Vehicle.writeToParcel writes reaches
        // the new screen.
        bundle.putParcelable("vehicleData", vehicles.get(position));
        bundle.putParcelable("serviceItem", serviceItem);
        contact.setArguments(bundle);
        // Hides every ServiceDetailFragment and any visible FindServicesFragment so that only the
        // new screen shows.
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof ServiceDetailFragment)
                fragmentTransaction.hide(fragment);
            if((fragment instanceof FindServicesFragment) && !(fragment.isHidden()))
                fragmentTransaction.hide(fragment);
        }
        // The fragment is added rather than replacing anything, and the transaction goes on the
        // back stack. Back pops the whole transaction, removing the new screen and showing the
        // hidden fragments again.
        fragmentTransaction.add(R.id.activity_base_frame_for_fragments, contact);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Retries only the request that failed. For errorType 2 the retry uses the position of the
     * request that failed.
     */
    @Override
    public void onTouchIdSuccess() {
        if (errorType == 1) {
            requestVehicles();
        } else if (errorType == 2) {
            loadVehiclesAndOpen(pendingPosition);
        }
    }

    @Override
    public void onTouchIdFailure() {

        // Clears the spinner that handleAuthError showed before sending the user home.
        if (ProgressDialogHelper.getInstance() != null) {
            ProgressDialogHelper.getInstance().dismiss();
        }

        try {

            FragmentManager manager;
            HomeFragment fragment = new HomeFragment();
            // When the fragment is detached, manager is null; the resulting exception is caught
            // and printed below, and nothing is shown.
            manager = getFragmentManager();
            // A newly constructed fragment is not added yet, so this block adds it and selects
            // home in the navigation.
            if (!fragment.isAdded()) {
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(R.id.activity_base_frame_for_fragments, fragment);
                transaction.addToBackStack(null);
                transaction.commit();

                // select home in the navigation
                BaseActivity baseActivity = ((BaseActivity) getActivity());
                baseActivity.selectNavigationItem(R.id.action_home);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
