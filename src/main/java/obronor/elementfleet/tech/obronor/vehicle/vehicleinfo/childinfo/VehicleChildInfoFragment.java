/*
 * Shows details of the selected vehicle and its toll program, refreshed by two POST requests each
 * time the fragment resumes. onResume loads the shared preferences that every request builder,
 * parser and formatDate reads, then fires the garage request and the toll request. Each response
 * callback dismisses the progress dialog and hands the JSON to a parser that fills the text views
 * bound in onViewCreated. Request bodies and headers carry values decrypted from preferences, with
 * the cipher class chosen by the Android API level. An authorization error on either request
 * starts a touch ID prompt guarded by a static flag in BaseActivity, and a successful prompt
 * repeats only the garage request.
 */
package obronor.elementfleet.tech.obronor.vehicle.vehicleinfo.childinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.InputValidator;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * Implements TouchIdListener so that TouchIdLoginFragment can report its outcome back through
 * onTouchIdSuccess and onTouchIdFailure.
 */
public class VehicleChildInfoFragment extends Fragment implements TouchIdListener {

    /**
     * Bound once per view in bindViews, and written only by parseGarageInfo and parseTollInfo.
     */
    TextView yearMakeModel, vehicleStatus, assignFromDate, assignToDate, garagedAddress,
            clientNumber, unitNumber, vin, breakdown,tollEnrollDate, tollFulfilmentType,
            tollFulfilmentStatus, transponderId, shippedTo, shippingAddress;
    /**
     * Set in onViewCreated and used by the parsers for string and color resources, so responses
     * are expected to arrive after the view exists.
     */
    Context context;
    CardView tollCard;
    /**
     * Assigned in onResume. Every request builder, both parsers and formatDate read it, so none of
     * them may run before the first onResume.
     */
    private SharedPreferences prefs;

    private String unitNoKey = "unitNo";//key of the unit number in the stored vehicle array

    public VehicleChildInfoFragment() {
        // Required empty public constructor
    }


    /**
     * Takes no arguments because the fragment reads all of its input from shared preferences
     * rather than from a Bundle.
     */
    public static VehicleChildInfoFragment newInstance() {
        return new VehicleChildInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_vehice_child_information, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        // Binding here means the views are ready before onResume starts the requests whose
        // callbacks fill them.
        bindViews(view);
    }

    private void bindViews(View view) {
        // Each id must exist in fragment_vehice_child_information, otherwise findViewById returns
        // null and the later setText calls on that view fail.
        yearMakeModel = view.findViewById(R.id.tv_year_make_model);
        vehicleStatus = view.findViewById(R.id.tv_vehicle_status);
        assignFromDate = view.findViewById(R.id.tv_vehicle_assign_from_date);
        assignToDate = view.findViewById(R.id.tv_vehicle_assign_to_date);
        garagedAddress = view.findViewById(R.id.tv_vehicle_garaged_address);
        clientNumber = view.findViewById(R.id.tv_vehicle_client_number);
        unitNumber = view.findViewById(R.id.tv_vehicle_unit_number);
        vin = view.findViewById(R.id.tv_vehicle_vin);
        breakdown = view.findViewById(R.id.tv_vehicle_breakdown);
        tollEnrollDate = view.findViewById(R.id.tv_vehicle_info_toll_management_enroll_date);
        tollFulfilmentType = view.findViewById(R.id.tv_vehicle_info_toll_management_fulfilment_type);
        tollFulfilmentStatus = view.findViewById(R.id.tv_vehicle_info_toll_management_fulfilment_status);
        transponderId = view.findViewById(R.id.tv_vehicle_info_toll_management_transponder_id);
        shippedTo = view.findViewById(R.id.tv_vehicle_info_toll_management_shipped_to);
        shippingAddress = view.findViewById(R.id.tv_vehicle_info_toll_management_shipping_address);
        tollCard = view.findViewById(R.id.toll_management_card);

    }

    /*
    Each time the fragment resumes, make the service calls
    to fetch the garage and toll information
*/
    @Override
    public void onResume() {
        super.onResume();
        // Must be set before the two requests below, because their body and header builders read
        // it synchronously.
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs",Context.MODE_PRIVATE);
        // Each request shows the progress dialog and each of its callbacks dismisses it, whichever
        // way the request ends.
        requestGarageInfo();
        requestTollInfo();
    }

    private void requestTollInfo() {
        // The same ProgressDialogHelper singleton is used by both request methods and by
        // authenticateWithTouchId.
        ProgressDialogHelper.getInstance().show(getContext());
        RequestHelper requestHelper = new RequestHelper("vehicles");
        try {
            // request JSON object (method 1 = POST) and handle the response
            requestHelper.requestJsonObject(1, "https://api.vehicleservice.example/v2.0/service/data/vehicle/getTollManagementInfo", buildTollRequestBody(), buildTollHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    ProgressDialogHelper.getInstance().dismiss();
                    parseTollInfo(response);
                }

                @Override
                public void onErrorResponse(String error) {
                    ProgressDialogHelper.getInstance().dismiss();
                    Log.d("ServiceRequest Error::", error);
                    // A null error skips the check. Error text containing 401 or AuthFailureError
                    // starts the touch ID prompt.
                    if(error != null) {
                        if (error.contains("401") || error.contains("AuthFailureError")) {
                            authenticateWithTouchId();
                        }
                    }

                }

                @Override
                public void onBadResponse() {
                    // A bad response only closes the dialog, and the toll views keep their
                    // previous contents.
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (JSONException e) {
            // A JSONException raised while building or sending the request is only logged.
            Log.d("JsonEx:", e.toString());
        }
    }

    /**
     * Fills the toll views from the first entry of unitProgramMaterialDetailsList. The card is
     * shown only when contractType equals T9 ignoring case, and any other or missing contractType
     * hides it. A missing list or an empty array throws JSONException before any view is set, so
     * the error is logged and the card keeps its previous visibility.
     */
    private void parseTollInfo(String response) {
        try {
            JSONObject jsonObjectToll = new JSONObject(response);
            if(jsonObjectToll.optString("contractType").equalsIgnoreCase("T9")) {
                // optString turns a JSON null into the text "null" and a missing key into "",
                // which is why each value below is tested against both.
                String tollEnroll = jsonObjectToll.getJSONArray("unitProgramMaterialDetailsList").getJSONObject(0).optString("tollsDeviceReqDt").trim();
                String deviceReqStatus = jsonObjectToll.getJSONArray("unitProgramMaterialDetailsList").getJSONObject(0).optString("deviceReqStaDesc").trim();
                // While the device request status is SUBMITTED, the enroll date shows not
                // available whatever tollsDeviceReqDt holds.
                if(!deviceReqStatus.equalsIgnoreCase("SUBMITTED")) {
                    if (!tollEnroll.equalsIgnoreCase("null") && !tollEnroll.equalsIgnoreCase("") && tollEnroll != null) {
                        // Keeps the part before the first space, so a value shaped yyyy-MM-dd
                        // HH:mm:ss passes only its yyyy-MM-dd part to formatDate.
                        String date = tollEnroll.substring(0, tollEnroll.indexOf(' '));
                        String displayDate = formatDate(date);
                        tollEnrollDate.setText(displayDate);
                    } else {
                        tollEnrollDate.setText(context.getString(R.string.notavailable));
                    }
                }else{
                    tollEnrollDate.setText(context.getString(R.string.notavailable));
                }

                String deviceType = jsonObjectToll.getJSONArray("unitProgramMaterialDetailsList").getJSONObject(0).optString("deviceTypDesc").trim();
                if (deviceType != null && !deviceType.equalsIgnoreCase("null") && !deviceType.equalsIgnoreCase("")) {
                    tollFulfilmentType.setText(deviceType);
                } else {
                    tollFulfilmentType.setText(context.getString(R.string.notavailable));
                }

                // The status text is shown for any value, SUBMITTED included, unless it is empty
                // or "null".
                if (deviceReqStatus != null && !deviceReqStatus.equalsIgnoreCase("null") && !deviceReqStatus.equalsIgnoreCase("")) {
                    tollFulfilmentStatus.setText(deviceReqStatus);
                } else {
                    tollFulfilmentStatus.setText(context.getString(R.string.notavailable));
                }

                String deviceNo = jsonObjectToll.getJSONArray("unitProgramMaterialDetailsList").getJSONObject(0).optString("tollsDeviceNumber").trim();
                if(deviceNo != null && !deviceNo.equalsIgnoreCase("null") && !deviceNo.equalsIgnoreCase("")) {
                    transponderId.setText(deviceNo);
                }else{
                    transponderId.setText(context.getString(R.string.notavailable));
                }

                String shipToFrstNm = jsonObjectToll.getJSONArray("unitProgramMaterialDetailsList").getJSONObject(0).optString("shipToPersonFirstNm").trim();
                String shipToLastNm = jsonObjectToll.getJSONArray("unitProgramMaterialDetailsList").getJSONObject(0).optString("shipToPersonLastNm").trim();
                // First and last names are joined with one space, so a missing part leaves a
                // leading or trailing space, for example "" and "Lee" give " Lee".
                String shipTo = shipToFrstNm + " " + shipToLastNm;
                if(shipTo != null && !shipTo.equalsIgnoreCase("null") && !shipTo.equalsIgnoreCase("")) {
                    shippedTo.setText(shipTo);
                }else{
                    shippedTo.setText(context.getString(R.string.notavailable));
                }

                String addr1 = jsonObjectToll.getJSONArray("unitProgramMaterialDetailsList").getJSONObject(0).optString("shipToAddressLine1").trim();
                String addr2 = jsonObjectToll.getJSONArray("unitProgramMaterialDetailsList").getJSONObject(0).optString("shipToAddressLine2").trim();
                String city = jsonObjectToll.getJSONArray("unitProgramMaterialDetailsList").getJSONObject(0).optString("city").trim();
                String state = jsonObjectToll.getJSONArray("unitProgramMaterialDetailsList").getJSONObject(0).optString("stateOrProvince").trim();
                String postalCd = jsonObjectToll.getJSONArray("unitProgramMaterialDetailsList").getJSONObject(0).optString("postalCdeOrProvince").trim();
                // The five address parts are joined on one line with single spaces, and a blank
                // part still adds its separating space.
                String address = addr1 +" "+ addr2 +" "+ city +" "+ state +" "+postalCd;
                if(address != null && !address.equalsIgnoreCase("null") && !address.equalsIgnoreCase("")) {
                    shippingAddress.setText(address);
                }else{
                    shippingAddress.setText(context.getString(R.string.notavailable));
                }

                // The card is made visible only after every toll view has been set.
                tollCard.setVisibility(View.VISIBLE);
            }else{
                tollCard.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            Log.d("JSON Exception",e.toString());
        }
    }


    /**
     * Request API to fetch Information about the vehicle.
     */
    private void requestGarageInfo() {
        //show progress view
        ProgressDialogHelper.getInstance().show(getContext());
        // The garage request and the toll request each build their own helper tagged "vehicles".
        RequestHelper requestHelper = new RequestHelper("vehicles");
        try {
            // request JSON object (method 1 = POST) and handle the response
            requestHelper.requestJsonObject(1, "https://api.vehicleservice.example/v2.0/service/data/vehicle/garagedAddress", buildGarageRequestBody(), buildAuthHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    ProgressDialogHelper.getInstance().dismiss();
                    parseGarageInfo(response);
                }

                @Override
                public void onErrorResponse(String error) {
                    ProgressDialogHelper.getInstance().dismiss();
                    Log.d("ServiceRequest Error::", error);
                    // Error text containing 401 or AuthFailureError starts the touch ID prompt,
                    // and a later success repeats only this garage request.
                    if (error.contains("401") || error.contains("AuthFailureError")) {
                        authenticateWithTouchId();
                    }
                }

                @Override
                public void onBadResponse() {
                    // Only the dialog is closed, and the garage views keep what they showed
                    // before.
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
    }
    /**
     * Construct the request body of the garaged address request
     * @return JSONObject having the required request data
     */
    private JSONObject buildGarageRequestBody() {
        JSONObject requestBody = new JSONObject();
        try {
            // On API 27 (O_MR1) and newer AesIvCipher is used, and below that AesKeyCipher. Every
            // builder in this class splits the same way.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                requestBody.put("assestId", prefs.getString("selectedVehicleAssetId",""));
                requestBody.put("newUnitNo", prefs.getString("selectedVehicleUnitNumber", ""));
                // The preference key is itself the encrypted form of psnID, and the value stored
                // under it is then decrypted. If decryption throws, the Exception branch logs it
                // and the body holds only assestId and newUnitNo.
                String decPsnID=AesIvCipher.decryptString("AES",prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID"));
                requestBody.put("psnId", decPsnID);
            }else{
                requestBody.put("assestId", prefs.getString("selectedVehicleAssetId",""));
                requestBody.put("newUnitNo", prefs.getString("selectedVehicleUnitNumber", ""));
                String decPsnID=AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID"));
                requestBody.put("psnId", decPsnID);
            }
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }

        // Returned even when only partly filled, so the request is still sent with whatever keys
        // were put.
        return requestBody;
    }

    /**
     * Construct the request body of the toll management request
     * @return JSONObject having the required request data
     */
    private JSONObject buildTollRequestBody() {
        JSONObject requestBody = new JSONObject();
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                requestBody.put("clientNumber", prefs.getString("clientNumber", ""));
                requestBody.put("unitNumber", prefs.getString("selectedVehicleUnitNumber", ""));
                // If decryption throws, both psnId and corpCode are left out, because corpCode is
                // put after this step.
                String decPsnID=AesIvCipher.decryptString("AES",prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID"));
                requestBody.put("psnId", decPsnID);
                requestBody.put("corpCode", prefs.getString("corpCode", ""));
            }else{
                requestBody.put("clientNumber", prefs.getString("clientNumber", ""));
                requestBody.put("unitNumber", prefs.getString("selectedVehicleUnitNumber", ""));
                String decPsnID=AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID"));
                requestBody.put("psnId", decPsnID);
                requestBody.put("corpCode", prefs.getString("corpCode", ""));
            }
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }

        return requestBody;
    }

    /**
     * Construct a hash map for request header required for the api
     *
     * @return HashMap having the required request headers
     */
    private HashMap<String, String> buildAuthHeaders() {
        // Content-Type and X-DEVICETYPE are put before the try block, so they stay even when a
        // decryption below fails.
        HashMap<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");
        map.put("X-DEVICETYPE", "ANDROID");
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // Login, ltToken and stToken are each read under their encrypted key name and then
                // decrypted. A failure stops at that step, so the headers after it are absent.
                String decXuser = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login"));
                map.put("X-USER", decXuser);
                String decXAutLt = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken"));
                map.put("X-AUTH-LT", decXAutLt);
                String decXAutSt = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
                map.put("X-AUTH-ST", decXAutSt);
            }else{
                String decXuser = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login"));
                map.put("X-USER", decXuser);
                String decXAutLt = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken"));
                map.put("X-AUTH-LT", decXAutLt);
                String decXAutSt = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
                map.put("X-AUTH-ST", decXAutSt);
            }
        } catch(Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }

        return map;
    }

    /**
     * Differs from buildAuthHeaders by adding X-CORPCD from the plain corpCode preference and a
     * deviceType of MOBILE, and by carrying no X-AUTH-LT.
     */
    private HashMap<String, String> buildTollHeaders() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");
        map.put("X-DEVICETYPE", "ANDROID");
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                String decXuser = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login"));
                map.put("X-USER", decXuser);
                map.put("X-CORPCD", prefs.getString("corpCode", ""));
                map.put("deviceType", "MOBILE");
                String decXAutSt = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
                map.put("X-AUTH-ST", decXAutSt);
            }else{
                String decXuser = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login"));
                map.put("X-USER", decXuser);
                map.put("X-CORPCD", prefs.getString("corpCode", ""));
                map.put("deviceType", "MOBILE");
                String decXAutSt = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
                map.put("X-AUTH-ST", decXAutSt);
            }
        } catch(Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }

        return map;
    }

    /*
            Parse the garage details of the response and populate
            the views with the selected vehicle's information
         */
    private void parseGarageInfo(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);

            // optJSONArray returns null when garageDetails is absent or is not an array. The
            // address step below checks for that.
            JSONArray jsonArray = jsonObject.optJSONArray("garageDetails");

            // The vehicle details come from the array stored in preferences, not from the
            // response. When no array is stored, the default text is not valid JSON, parsing
            // throws, and no view is updated.
            JSONArray vArray = new JSONArray(prefs.getString("vehicleArray", "vehicleArray"));
            // Each stored vehicle whose unitNo equals the selected unit number, ignoring case,
            // fills the views. If there are duplicates, the last match wins.
            for (int i = 0; i < vArray.length(); i++) {
                JSONObject jsonObject1 = vArray.optJSONObject(i);

                // A JSON null in modYr, prodLine or nmpl becomes the text "null" here, which is
                // removed below.
                String yearMakeModelUnformatted = jsonObject1.optString("modYr")+" "+jsonObject1.optString("prodLine")+" "+jsonObject1.optString("nmpl");

                if(!jsonObject1.optString(unitNoKey).equalsIgnoreCase(null)) {
                    if (jsonObject1.optString(unitNoKey).equalsIgnoreCase(prefs.getString("selectedVehicleUnitNumber", ""))) {
                        String unformattedAssignFromDate = jsonObject1.optString("asgnFromDate");
                        String unformattedAssignToDate = jsonObject1.optString("asgnToDate");
                        // The assign-from date is expected to contain a space; without one
                        // the whole value is used.
                        int fromSpace = unformattedAssignFromDate.indexOf(' ');
                        String date = fromSpace >= 0 ? unformattedAssignFromDate.substring(0, fromSpace) : unformattedAssignFromDate;
                        String assignFrom = formatDate(date);
                        // The text is trimmed before "null" is removed, so a null modYr leaves a
                        // leading space: "null A B" becomes " A B".
                        String yearMakeModel = yearMakeModelUnformatted.trim().replaceAll("null", "");
                        this.yearMakeModel.setText(yearMakeModel);
                        assignFromDate.setText(assignFrom);
                        // An end date that is empty, blank or "null" shows not available in grey.
                        if (!unformattedAssignToDate.equalsIgnoreCase("null") && unformattedAssignToDate != null && !unformattedAssignToDate.trim().equalsIgnoreCase("")) {
                            int toSpace = unformattedAssignToDate.indexOf(' ');
                            String dt = toSpace >= 0 ? unformattedAssignToDate.substring(0, toSpace) : unformattedAssignToDate;
                            String assignTo = formatDate(dt);
                            assignToDate.setText(assignTo);
                        } else {
                            assignToDate.setText(context.getString(R.string.notavailable));
                            assignToDate.setTextColor(context.getColor(R.color.neutral_lighter_grey));
                        }
                        // Unit number, VIN and status are taken from the stored vehicle entry.
                        unitNumber.setText(jsonObject1.optString(unitNoKey));
                        vin.setText(jsonObject1.optString("vin"));
                        vehicleStatus.setText(jsonObject1.optString("status"));

                                // Only the first garage entry is used; if "garageDetails" is
                                // missing, the address is shown as not available.
                                JSONObject jsonObject2 = jsonArray != null ? jsonArray.optJSONObject(0) : null;
                                if (jsonObject2 != null) {
                                    String addr1 = jsonObject2.optString("garageLocAddrLine1");
                                    String addr2 = jsonObject2.optString("garageLocAddrLine2");
                                    String city = jsonObject2.optString("garageLocCityNm");
                                    String state = jsonObject2.optString("garageLocStProvAbbr");
                                    String postalCode = jsonObject2.optString("garageLocPostcode");
                                    // The postal code goes through InputValidator.formatPhone with
                                    // the corp code, and that result is what follows the state in
                                    // the address.
                                    String phoneNumber = InputValidator.formatPhone(postalCode, prefs.getString("corpCode", ""));
                                    String country = jsonObject2.optString("garageLocCntyNm");
                                    String countryNm = context.getResources().getString(R.string.myinfo_country);
                                    String addresss;
                                    // For corp code CA the address ends after the postal part.
                                    // Other corp codes add a line holding garageLocCntyNm followed
                                    // by the myinfo_country string. An addr2 that is empty or a
                                    // single space is skipped, so CA with no addr2 gives addr1, a
                                    // newline, then city,state and the postal part.
                                    if (prefs.getString("corpCode", "").equalsIgnoreCase("CA")) {
                                        if (addr2.isEmpty() || addr2.equalsIgnoreCase(" ")) {
                                            addresss = addr1 + "\n" + city + "," + state + " " + phoneNumber;
                                        } else {
                                            addresss = addr1 + "\n" + addr2 + "\n" + city + "," + state + " " + phoneNumber;
                                        }
                                    } else {
                                        if (addr2.isEmpty() || addr2.equalsIgnoreCase(" ")) {
                                            addresss = addr1 + "\n" + city + "," + state + " " + phoneNumber + "\n" + country + " " + countryNm;
                                        } else {
                                            addresss = addr1 + "\n" + addr2 + "\n" + city + "," + state + " " + phoneNumber + "\n" + country + " " + countryNm;
                                        }
                                    }
                                    garagedAddress.setText(addresss);
                                } else {
                                    garagedAddress.setText(context.getString(R.string.notavailable));
                                    garagedAddress.setTextColor(context.getColor(R.color.neutral_lighter_grey));
                                }

                        // Client number and breakdown also come from the stored vehicle entry, not
                        // from the response.
                        clientNumber.setText(jsonObject1.optString("astCliId"));
                        breakdown.setText(jsonObject1.optString("astBkdn"));
                    }
                }
            }
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
    }

    /**
     * Parses the text as yyyy-MM-dd in the default locale and rewrites it as MMM d, yyyy for corp
     * code CA, or as d MMM yyyy otherwise. In an English locale the fifth of March becomes "Mar 5,
     * <year>" for CA and "5 Mar <year>" for others.
     */
    private String formatDate(String unformattedDate) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat dateFormat;
        String date = null;
        Date strDate = null;
        //date format for corp code CA
        if (prefs.getString("corpCode", "").equalsIgnoreCase("CA")) {
            dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
            date = unformattedDate;
            //convert String to date
            try {
                strDate = simpleDateFormat.parse(unformattedDate);
            } catch (ParseException e) {
                Log.d("Exception", "" + e.getMessage());
            }
            // strDate stays null after a ParseException, so the raw input is returned unchanged.
            if (strDate != null) {
                // convert date to desired format
                date = dateFormat.format(strDate);
            }
        }
        //date format for other corp codes
        else {
            dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
            date = unformattedDate;
            //convert String to date
            try {
                strDate = simpleDateFormat.parse(unformattedDate);
            } catch (ParseException e) {
                Log.d("Exception", "" + e.getMessage());
            }
            if (strDate != null) {
                // convert date to desired format
                date = dateFormat.format(strDate);
            }
        }

        return date;
    }

    @Override
    public void onTouchIdSuccess() {
        // The flag is cleared first so that a later authorization failure can open the prompt
        // again. Only the garage request is repeated, not the toll request.
        BaseActivity.setTouchIdInProgress(false);
        //Call the appropriate service once the touch validation is success
        requestGarageInfo();
    }

    @Override
    public void onTouchIdFailure() {
        if (ProgressDialogHelper.getInstance() != null) {
            ProgressDialogHelper.getInstance().dismiss();
        }
        BaseActivity.setTouchIdInProgress(false);
        // Clearing the flag before this call lets the prompt open again, so each failure is
        // followed by a new prompt.
        authenticateWithTouchId();
    }

    /**
     * Shows the touch ID dialog to authenticate the user again,
     * or leaves the garage request to onTouchIdSuccess when touch ID is already in progress
     */
    private void authenticateWithTouchId() {
        try {
            // The flag is static in BaseActivity, so when both requests here fail with 401, only
            // the first failure opens the dialog and the second does nothing.
            if (!BaseActivity.touchIdInProgress) {
                BaseActivity.setTouchIdInProgress(true);
                ProgressDialogHelper.getInstance().show(getContext());
                // Passing this registers the fragment as the listener that receives the touch ID
                // result.
                DialogFragment touchLoginFragment = TouchIdLoginFragment.newInstance(this);
                touchLoginFragment.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");
                if (touchLoginFragment.isVisible()) {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            } else {
                //The garage info is requested again by onTouchIdSuccess once touch ID succeeds
            }
        } catch (Exception e) {
            // Any exception while showing the dialog is printed and otherwise ignored.
            e.printStackTrace();
        }
    }
}
