/*
 * Shows the driver's newly entered address next to a checklist of their vehicles, lets the user
 * tick up to ten of them, and sends the address change with the ticked unit numbers in one JSON
 * request. newInstance packs the new and old address, the policy list and flags into arguments,
 * and onCreate unpacks them into fields. onViewCreated then reads the session token and corporate
 * code from shared preferences, fills the views and wires the checklist and buttons. On submit,
 * submitDriverInfo builds the body with buildUpdateRequest and the headers with buildHeaders, then
 * acts on the server's reply by swapping MyInfoFragment2 into the parent's container and showing a
 * dialog. The prefs field set in onViewCreated is read by formatPostcode and buildUpdateRequest
 * without a null check, so neither may run before the view is created.
 */
package obronor.elementfleet.tech.obronor.myinformation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.DialogHelper;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

public class MultipleVehicleAddressFragment extends android.support.v4.app.Fragment {

    private android.widget.Button submitButton;
    private TextView addressLine1View;
    private TextView addressLine2View;
    private TextView cityStateView;
    private TextView countyView;
    /**
     * Vehicles in the checklist, taken from the arguments; the adapter's callback passes positions
     * that are looked up in this list.
     */
    private ArrayList<MyInfoVehicle> vehicleList;
    private NotificationListener homeFragment;
    /**
     * Unit numbers of ticked vehicles, in the order they were ticked; the check listener caps the
     * list at ten entries and the submit button clears it after each submit.
     */
    ArrayList<String> selectedVehicles = new ArrayList<>();
    SharedPreferences prefs;
    private String stToken;
    TextView cancelView;
    VehicleListAdapter vehicleAdapter;
    RecyclerView vehicleListView;
    /**
     * New address values and their old counterparts are both kept so the request can carry a
     * From/To pair for each address part; corpCode is reloaded from preferences in onViewCreated
     * and can be rewritten to US by buildUpdateRequest.
     */
    String address1, address2, state, city, county, zipCode, breakdown, corpCode, addressOverride,
            scPolicyMessage, oldAddress1, oldAddress2, oldCity, oldState, oldCounty, oldZipCode;
    ArrayList<AccountPolicy> policyList;
    /**
     * Sent to the server as codeByPass and reset to false whenever a success response arrives.
     */
    boolean showWarning;
    LinearLayout moreThan10Layout;
    RequestHelper apiRequest;

    /**
     * Stores every argument under a string key that onCreate reads back; the keys differ in case
     * from entry to entry (oldAddr1 but oldaddr2), so both methods must change together. Both
     * lists go in as Serializable, which is why MyInfoVehicle implements Serializable.
     */
    public static MultipleVehicleAddressFragment newInstance(ArrayList<MyInfoVehicle> vehicleList, String address1, String address2,
                                                             String state, String city, String county, String zipCode, ArrayList<AccountPolicy> policyArrList,
                                                             String scPolicyMessage, String oldAddress1, String oldAddress2, String oldCity, String oldCounty,
                                                             String oldZipCode, String oldState, String breakdown, String addressOverride, boolean showWarning) {
        MultipleVehicleAddressFragment fragment = new MultipleVehicleAddressFragment();
        Bundle args = new Bundle();
        args.putSerializable("vehicle_list", vehicleList);
        args.putString("address1", address1);
        args.putString("address2", address2);
        args.putString("state", state);
        args.putString("city", city);
        args.putString("county", county);
        args.putString("zipCode", zipCode);
        args.putSerializable("policyarrList", policyArrList);
        args.putString("scpolicymessage", scPolicyMessage);
        args.putString("oldAddr1", oldAddress1);
        args.putString("oldaddr2", oldAddress2);
        args.putString("oldCity", oldCity);
        args.putString("oldCounty", oldCounty);
        args.putString("oldzipcode", oldZipCode);
        args.putString("oldstate", oldState);
        args.putString("breakdown", breakdown);
        args.putString("addressOverride", addressOverride);
        args.putBoolean("showwarning", showWarning);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field stays null, and the first use of one in onViewCreated
        // throws into that method's catch block.
        if (getArguments() != null) {
            vehicleList = (ArrayList<MyInfoVehicle>) getArguments().getSerializable("vehicle_list");
            address1 = getArguments().getString("address1");
            address2 = getArguments().getString("address2");
            state = getArguments().getString("state");
            city = getArguments().getString("city");
            county = getArguments().getString("county");
            zipCode = getArguments().getString("zipCode");
            scPolicyMessage = getArguments().getString("scpolicymessage");
            policyList = (ArrayList<AccountPolicy>) getArguments().getSerializable("policyarrList");
            oldAddress1 = getArguments().getString("oldAddr1");
            oldAddress2 = getArguments().getString("oldaddr2");
            oldCity = getArguments().getString("oldCity");
            oldCounty = getArguments().getString("oldCounty");
            oldZipCode = getArguments().getString("oldzipcode");
            oldState = getArguments().getString("oldstate");
            breakdown = getArguments().getString("breakdown");
            addressOverride = getArguments().getString("addressOverride");
            showWarning = getArguments().getBoolean("showwarning");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_myinfo_multiplevehicle_address_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Private preferences file that holds the encrypted credentials as well as the plain
        // corpCode and clientNumber values.
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        try {
            // On API 27 (O_MR1) and above the IV-based cipher is used, and the key cipher below
            // that. The preference key is itself stored encrypted, so the name is encrypted before
            // getString and the value decrypted after it. Every credential read below makes the
            // same split.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1)
                stToken = AesIvCipher.decryptString("AES",prefs.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
            else
                stToken = AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));

            // find the elements for Vehicle List.
            moreThan10Layout = (LinearLayout) view.findViewById(R.id.linear_msgfor_morethan10_vehicles);
            addressLine1View = (TextView) view.findViewById(R.id.txt_new_driver_address_line1);
            addressLine2View = (TextView) view.findViewById(R.id.txt_new_driver_address_line2);
            cityStateView = (TextView) view.findViewById(R.id.txt_city_state);
            countyView = (TextView) view.findViewById(R.id.txt_county);
            vehicleListView = (RecyclerView) view.findViewById(R.id.list_vehicle);
            submitButton = (Button) view.findViewById(R.id.btn_submit_fields);
            vehicleListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            //Get corpcoede
            corpCode = prefs.getString("corpCode", "corpCode");
            // Add divider to Vehicle List.
            DividerItemDecoration itemDecor = new DividerItemDecoration(vehicleListView.getContext(), LinearLayout.VERTICAL);
            itemDecor.setDrawable(android.support.v4.content.ContextCompat.getDrawable(getActivity(),R.drawable.horizontal_divider));
            vehicleListView.addItemDecoration(itemDecor);
            vehicleAdapter = new VehicleListAdapter(getActivity(), vehicleList, corpCode);
            vehicleListView.setAdapter(vehicleAdapter);
            vehicleAdapter.notifyDataSetChanged();
            // The notice shows at ten or more vehicles: a list of 10 shows it and a list of 9
            // hides it.
            if(vehicleList.size() >= 10){
                moreThan10Layout.setVisibility(View.VISIBLE);
            } else {
                moreThan10Layout.setVisibility(View.GONE);
            }
            // perform action on Vehicle List checkbox
            vehicleAdapter.setOnCheckListener(new VehicleListAdapter.OnVehicleCheckListener() {
                @Override
                public void onCheckChanged(boolean isChecked, int position) {

                    if(isChecked) {
                        // Position comes from the adapter and indexes vehicleList, so the adapter
                        // must hold the same list in the same order.
                        String unitId = (vehicleList.get(position).getTrdUnitNo());


                        // Adds only while fewer than ten are held, so the list tops out at ten: at
                        // size 9 the tenth unit is added, and at size 10 further ticks are not
                        // recorded.
                        if(selectedVehicles.size() <= 9) {
                            selectedVehicles.add(unitId);
                        }
                        // The adapter's selectionLimited flag is set on every tick and cleared on
                        // every untick, whatever the count.
                        vehicleAdapter.selectionLimited = true;
                    }
                    else {
                        String unitId = (vehicleList.get(position).getTrdUnitNo());
                        // remove(Object) drops the first matching unit number; a unit that the cap
                        // never recorded is simply not found.
                        selectedVehicles.remove(unitId);

                        vehicleAdapter.selectionLimited = false;
                    }
                }
            });

            // Empty lines are hidden instead of leaving a blank row; a null address makes
            // equalsIgnoreCase throw, and the outer catch logs it.
            if(address1.equalsIgnoreCase("")) {
                addressLine1View.setVisibility(View.GONE);
            } else {
                addressLine1View.setText(address1);
            }
            if(address2.equalsIgnoreCase("")) {
                addressLine2View.setVisibility(View.GONE);
            } else {
                addressLine2View.setText(address2);
            }
            String zipcodeval = formatPostcode(zipCode);
            // Example: city Austin, state TX and zip 787011234 with a non-CA code give the text
            // "Austin, TX 78701-1234".
            cityStateView.setText(city + ", " + state + " " + zipcodeval);
            // County shows only for corpCode FA with a non-empty county, with " County" appended;
            // for every other code the view is hidden.
            if(corpCode.equalsIgnoreCase("FA")){
                if(county.equalsIgnoreCase("")) {
                    countyView.setVisibility(View.GONE);
                } else {
                    countyView.setText(county + " County");
                }
            } else {
                countyView.setVisibility(View.GONE);
            }

            cancelView = (TextView) view.findViewById(R.id.tv_my_info_cancel_btn);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getParentFragment must be non-null because the swap runs in the parent's
                    // child fragment manager, in its profile container. The new address values
                    // travel under the keys addr1, addr2, city, state, zip and county, together
                    // with a marker entry.
                    android.support.v4.app.FragmentTransaction mFragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    MyInfoFragment2 drivr_fragment = new MyInfoFragment2();
                    mFragmentTransaction.replace(R.id.fl_fragment_my_info_profile, drivr_fragment);
                    bundle.putString("fromVehilceDetails","fromVehilceDetails");
                    bundle.putString("addr1",address1);
                    bundle.putString("addr2",address2);
                    bundle.putString("city",city);
                    bundle.putString("state",state);
                    bundle.putString("zip",zipCode);
                    bundle.putString("county",county);
                    drivr_fragment.setArguments(bundle);
                    mFragmentTransaction.commit();
                }
            });

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // submitDriverInfo copies the selection into an array and builds the request
                    // body before it returns, so clearing the list right after does not empty the
                    // request. The progress dialog shown here is dismissed by whichever response
                    // callback runs.
                    submitDriverInfo(selectedVehicles);
                    ProgressDialogHelper.getInstance().show(getActivity());
                    selectedVehicles.clear();
                }
            });
        }catch (Exception ex){
            Log.d("DecryptionEx:", ex.toString());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener reference when the fragment is detached.
        homeFragment = null;
    }

    /**
     * This method used for submit profile driver changed address.
     */
    private void submitDriverInfo(ArrayList<String> unitArrayList) {
        // The caller's list is copied into an array, so the caller can clear its list once this
        // method returns. The reply is read through driverTemplateResponse and
        // alternateContactResponse. Every branch that navigates replaces this fragment with
        // MyInfoFragment2 first and then shows its dialog.
        String[] unitArray = unitArrayList.toArray(new String[0]);
        String requestUrl = "https://api.mobile-service.example/v2.0/service/data/driver/saveDriverInfo";
        apiRequest = new RequestHelper("");
        try {
            // Only the call itself can raise this JSONException, because buildUpdateRequest
            // catches its own errors and returns an object in any case.
            apiRequest.requestJsonObject(1, requestUrl, buildUpdateRequest(unitArray), buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {

                    ProgressDialogHelper.getInstance().dismiss();
                    // After any success response, codeByPass is sent as false on the next submit.
                    showWarning = false;
                    try {
                        JSONObject json = new JSONObject(response);
                        // getString returns the text null when the field holds JSON null, and the
                        // object's JSON text otherwise, so the string check below picks out a
                        // missing template.
                        String isAlternateAvailable = json.getString("driverTemplateResponse");

                        // When the template is null, only the alternate-contact status chooses the
                        // message: true gives the address-updated text and anything else gives the
                        // customer-care text. The getJSONObject call after this block then throws
                        // on the null value, so the catch logs it and no further dialog is shown.
                        if (isAlternateAvailable.equalsIgnoreCase("null")) {
                            JSONObject alternateContactJsonResponse = json.getJSONObject("alternateContactResponse");
                            String alternateContactStatus = alternateContactJsonResponse.optString("status");
                            if (alternateContactStatus.equalsIgnoreCase("true")) {
                                android.support.v4.app.FragmentTransaction mFragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
                                MyInfoFragment2 driver_fragment = new MyInfoFragment2();
                                mFragmentTransaction.replace(R.id.fl_fragment_my_info_profile, driver_fragment);
                                mFragmentTransaction.commit();
                                DialogHelper.showSimpleDialog(getContext(), "", getResources().getString(R.string.address_update_msg), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                    }
                                });
                            } else {
                                android.support.v4.app.FragmentTransaction mFragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
                                MyInfoFragment2 driver_fragment = new MyInfoFragment2();
                                mFragmentTransaction.replace(R.id.fl_fragment_my_info_profile, driver_fragment);
                                mFragmentTransaction.commit();
                                DialogHelper.showSimpleDialog(getContext(), "", getResources().getString(R.string.myinfo_contact_customercare), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                            }
                        }

                        JSONObject driverTemplateJson = json.getJSONObject("driverTemplateResponse");
                        String vehCountLimit = driverTemplateJson.optString("vehCountLimit");
                        // Processing goes on after this branch, so the error list below can
                        // replace the fragment again and add a second dialog.
                        if (vehCountLimit.equalsIgnoreCase("true")) {
                            android.support.v4.app.FragmentTransaction mFragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
                            MyInfoFragment2 driver_fragment = new MyInfoFragment2();
                            mFragmentTransaction.replace(R.id.fl_fragment_my_info_profile, driver_fragment);
                            mFragmentTransaction.commit();
                            DialogHelper.showSimpleDialog(getContext(), "", getResources().getString(R.string.myinfo_morethan10veh_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }

                        // getJSONArray throws if errMsgs is absent, and processing then ends in
                        // the catch.
                        JSONArray driverTemplateArray = driverTemplateJson.getJSONArray("errMsgs");
                        JSONObject obj;

                        // Each entry is handled by its type: FATAL shows the customer-care dialog
                        // and stays on this screen, and WARNING navigates back and shows the
                        // address-updated text. Other types do nothing, and several matching
                        // entries open several dialogs.
                        if (driverTemplateArray.length() > 0) {
                            for (int i = 0; i < driverTemplateArray.length(); i++) {
                                obj = driverTemplateArray.getJSONObject(i);
                                String driverErrorFields = obj.optString("field");
                                String errorMesaage = obj.optString("errorMsg");
                                String privilege = obj.optString("errMsgType");
                                if (privilege.equalsIgnoreCase("FATAL")) {
                                    DialogHelper.showSimpleDialog(getContext(), "", getResources().getString(R.string.myinfo_contact_customercare), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                }

                                if (privilege.equalsIgnoreCase("WARNING")) {
                                    android.support.v4.app.FragmentTransaction mFragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
                                    MyInfoFragment2 driver_fragment = new MyInfoFragment2();
                                    mFragmentTransaction.replace(R.id.fl_fragment_my_info_profile, driver_fragment);
                                    mFragmentTransaction.commit();
                                    DialogHelper.showSimpleDialog(getContext(), "", getResources().getString(R.string.address_update_msg), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            }
                        } else if (unitArray.length > 0) {
                            android.support.v4.app.FragmentTransaction mFragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
                            MyInfoFragment2 driver_fragment = new MyInfoFragment2();
                            mFragmentTransaction.replace(R.id.fl_fragment_my_info_profile, driver_fragment);
                            mFragmentTransaction.commit();
                            DialogHelper.showSimpleDialog(getContext(), "", getResources().getString(R.string.myinfo_driverProfile_and_selected_vehicle_updated), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            android.support.v4.app.FragmentTransaction mFragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
                            MyInfoFragment2 driver_fragment = new MyInfoFragment2();
                            mFragmentTransaction.replace(R.id.fl_fragment_my_info_profile, driver_fragment);
                            mFragmentTransaction.commit();
                            DialogHelper.showSimpleDialog(getContext(), "", getResources().getString(R.string.address_update_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    } catch (JSONException ex) {
                        // Parse errors are only logged; the progress dialog was already dismissed
                        // above, so the screen stays as it is.
                        Log.d("volley_1111", ex.toString());
                    }
                }

                @Override
                public void onErrorResponse(String error) {
                    // Failure callbacks only dismiss the progress dialog; the selection was
                    // already cleared on submit, and showWarning keeps its value for a retry.
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        }catch (JSONException ex){
            Log.d("JsonEx:", ex.toString());
        }
    }

    /**
     *
     * @param unitArray selected the vehicle list
     * @return the request.
     */
    private JSONObject buildUpdateRequest(String[] unitArray) {
        // Both top-level parts are added only at the end, so an error anywhere returns an empty
        // object. A decryption failure inside the contact loop is not a JSONException, so it
        // escapes the inner catch and reaches the outer one.
        JSONObject saveDriverRequest = new JSONObject();

        try {
            JSONObject alternateContact = new JSONObject();

            JSONArray otherArray = new JSONArray();
            int i = 0;
            // Always adds exactly two contact entries with the same fixed values plus the
            // decrypted person id and login; an entry whose put throws a JSONException is still
            // appended, only partly filled.
            for (i = 0; i < 2; i++) {
                JSONObject alternate = new JSONObject();
                try {

                    alternate.put("commTypCd", "46");
                    alternate.put("commVal", "0000000000");
                    alternate.put("indicator", "1");
                    alternate.put("oldPh", "0000000098");

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                        alternate.put("pnsId", AesIvCipher.decryptString("AES",prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID")));
                        alternate.put("login", AesIvCipher.decryptString("AES",prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                    } else {
                        alternate.put("pnsId", AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
                        alternate.put("login", AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                otherArray.put(alternate);
            }
            alternateContact.put("contact", otherArray);

            JSONObject changdriver_address = new JSONObject();
            changdriver_address.put("internalUser", "1");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                changdriver_address.put("login", AesIvCipher.decryptString("AES",prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                changdriver_address.put("firstName", AesIvCipher.decryptString("AES",prefs.getString(AesIvCipher.encryptString("AES", "firstName"), "firstName")));
                changdriver_address.put("lastName", AesIvCipher.decryptString("AES",prefs.getString(AesIvCipher.encryptString("AES", "lastName"), "lastName")));
                changdriver_address.put("psnId", AesIvCipher.decryptString("AES",prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID")));
            } else {
                changdriver_address.put("login", AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                changdriver_address.put("firstName", AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES", "firstName"), "firstName")));
                changdriver_address.put("lastName", AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES", "lastName"), "lastName")));
                changdriver_address.put("psnId", AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
            }
            // corpCode and clientNumber are stored in plain text, unlike the credentials above;
            // clientNo falls back to an empty string.
            changdriver_address.put("corpCode", prefs.getString("corpCode", "corpCode"));
            changdriver_address.put("clientNo", prefs.getString("clientNumber", ""));
            changdriver_address.put("breakdown", breakdown);

            // pass message and policies
            JSONObject clientPolicyDetails = new JSONObject();
            clientPolicyDetails.put("message", scPolicyMessage);
            JSONArray policyvalue = new JSONArray();
            // One entry per account policy, in list order; a null policyList throws into the outer
            // catch, and the method then returns an empty object.
            for (i = 0; i < policyList.size(); i++) {
                JSONObject alternate = new JSONObject();
                try {

                    alternate.put("value", policyList.get(i).getValue());
                    alternate.put("policyName", policyList.get(i).getPolicyName());
                    alternate.put("comments", policyList.get(i).getComments());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                policyvalue.put(alternate);
            }
            clientPolicyDetails.put("accountPolicyValueList", policyvalue);
            clientPolicyDetails.put("addressOverride", addressOverride);
            changdriver_address.put("clientPolicyDetails", clientPolicyDetails);
            // pass message and policies end


            changdriver_address.put("addressLine1From", oldAddress1);
            // Each address part is sent as a From/To pair: the old value from the arguments and
            // the new value shown on screen.
            changdriver_address.put("addressLine1To", address1);

            changdriver_address.put("addressLine2From", oldAddress2);
            changdriver_address.put("addressLine2To", address2);

            changdriver_address.put("stateFrom", oldState);
            changdriver_address.put("stateTo", state);

            changdriver_address.put("countyFrom", oldCounty);
            changdriver_address.put("countyTo", county);

            changdriver_address.put("postcodeFrom", oldZipCode);
            changdriver_address.put("postcodeTo", zipCode);

            changdriver_address.put("cityFrom", oldCity);
            changdriver_address.put("cityTo", city);

            JSONArray jsonArray = new JSONArray();
            String Unids;
            int count;
            // Unit numbers keep the order in which the user ticked them.
            for (count = 0; count < unitArray.length; count++) {
                Unids = unitArray[count];
                jsonArray.put(Unids);
            }
            changdriver_address.put("selectedUnits", jsonArray);

            if (corpCode.equalsIgnoreCase("FA"))
                corpCode = "US";

            // FA is sent as US for both country codes, and the assignment above rewrites the
            // shared field, so later submits from this fragment also send US. Every other code,
            // including CA and the corpCode fallback, is sent unchanged.
            changdriver_address.put("isoCountryCodeFrom", corpCode);
            changdriver_address.put("isoCountryCodeTo", corpCode);
            changdriver_address.put("prefAddrIndFrom", "0");
            changdriver_address.put("prefAddrIndTo", "0");
            changdriver_address.put("codeByPass", showWarning);

            saveDriverRequest.put("alternateContactRequest", alternateContact);
            saveDriverRequest.put("driverAddressForUpdate", changdriver_address);

        } catch (JSONException ex){
            Log.d("JsonEx:", ex.toString());
        } catch (Exception ex){
            Log.d("DecryptionEx:", ex.toString());
        }

        return saveDriverRequest;
    }

    /**
     * @return the header value of the request.
     */
    private HashMap<String, String> buildHeaders() {
        // Content type and device type are always present. The user and token headers are added
        // only when prefs is set and decryption succeeds, and if only the token fails, X-USER
        // stays in the map.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        if (prefs != null) {
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                    headers.put("X-USER", AesIvCipher.decryptString("AES",prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                    // The token is decrypted again here instead of being taken from stToken, so a
                    // value changed in preferences after view creation is used.
                    headers.put("X-AUTH-ST", AesIvCipher.decryptString("AES",prefs.getString(AesIvCipher.encryptString("AES", "stToken"), "")));
                } else {
                    headers.put("X-USER", AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                    headers.put("X-AUTH-ST", AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "")));
                }
            } catch (Exception ex){
                Log.d("DecryptionEx:", ex.toString());
            }
        }
        return headers;
    }

    /**
     * Inserts a hyphen into the postal code if it has none.
     * @param postcode - postal code to format
     * @return  - formatted postalcode
     */
    public String formatPostcode(String postcode) {
        // Reads corpCode fresh from preferences instead of the field, so the US rewrite in
        // buildUpdateRequest does not affect it. A value that is null, contains null, is empty or
        // already has a hyphen comes back unchanged. CA inserts the hyphen after three characters
        // (K1A0B1 becomes K1A-0B1); any other code inserts it after five, and only when the value
        // is longer than five (123456789 becomes 12345-6789, while 12345 stays as it is).
        String corpCode = prefs.getString("corpCode", "corpCode");

        if (!nullToEmpty(postcode).isEmpty() && postcode.length() > 0 && !postcode.contains("-")) {
            if (corpCode.equalsIgnoreCase("CA")){
                postcode = postcode.substring(0, 3) + "-" + postcode.substring(3);
            } else if (postcode.length() > 5){
                postcode = postcode.substring(0, 5) + "-" + postcode.substring(5);
            }
        }
        return postcode;
    }

    private String nullToEmpty(String value) {
        // Treats a real null and any value containing the substring null as empty, not only the
        // exact word.
        return value != null ? (value.contains("null") ? "" : value) : "";
    }

}
