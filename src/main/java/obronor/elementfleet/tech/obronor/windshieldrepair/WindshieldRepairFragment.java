/*
 * Shows one service card's vehicle, lets the driver classify a glass problem, and then lets the
 * driver submit an odometer reading to continue a glass repair. onViewCreated binds the views,
 * copies the card fields from the fragment arguments into fields, and wires the choice rows:
 * picking accident, vandalism or other sets problemCode and calls fetchOptionCode, whose response
 * sets the message text and stores comments. Apply checks the odometer field and calls
 * submitOdometer; a SUCCESS status opens a dialog whose OK starts GlassRepairWebViewActivity with
 * values from both the card and the submit response. Both requests build the same decrypted user
 * and token headers from shared preferences, so sharedPrefs must be set before either runs.
 * onResume and onDestroy report title changes to the host through NotificationListener and show or
 * hide the action bar.
 */
package obronor.elementfleet.tech.obronor.windshieldrepair;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.database.DatabaseAccessor;
import obronor.elementfleet.tech.obronor.database.DatabaseHelper;
import obronor.elementfleet.tech.obronor.findservices.detail.FindServicesFragment;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

public class WindshieldRepairFragment extends Fragment {

    /**
     * Host activity when it implements NotificationListener; it stays null otherwise and is
     * cleared in onDetach, so every use checks for null first.
     */
    private NotificationListener actionListener;
    private TextView statusText, issueTagText, unitNumberText, optionMessageText,productLineText, errorMessage;
    private EditText odometerEditText;
    private Button applyButton;
    private RelativeLayout odometerLayout, accidentLayout, vandalismLayout, otherLayout, applyClearLayout;
    protected SQLiteDatabase database;
    protected DatabaseHelper databaseHelper;
    protected DatabaseAccessor serviceCardProvider;
    /**
     * Card passed in the arguments under "serviceCardDetailsPojo"; when it is null the identity
     * fields below stay null and org.json leaves those keys out of the request bodies.
     */
    ServiceCardDetails serviceCardDetails;
    private TextView clearText, addressText;
    private ImageView vehicleImage;
    private RequestHelper apiClient;
    private SharedPreferences sharedPrefs;
    private View accidentView, vandalismView, otherView, redErrorView;
    /**
     * Origin tag from the "from" argument; onDestroy compares it case-insensitively with "Single"
     * and "multiple".
     */
    private String fromScreen = "";
    /**
     * response holds the last "response" string from either request; lostDate is filled by
     * submitOdometer's success callback.
     */
    String response, lostDate;
    /**
     * The card fields are copied in onViewCreated, problemCode is set by the choice rows, comments
     * by fetchOptionCode, and signature, crNumber, timestamp, token and accessStatus by
     * submitOdometer's success callback.
     */
    private String serviceCardNo, unitNo, corpCode, clientNo, problemCode, comments, driverFirstName, driverLastName,
            signature, crNumber, vehicleYear, vehicleMake, vehicleModel, driverPhoneNumber, vin, timestamp, token, accessStatus;

    /**
     * Inflate the windshield layout xml
     * @param inflater used to inflate the view
     * @param container parent view
     * @param savedInstanceState saved state
     * @return View associated with the layout XML
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View v = inflater.inflate(R.layout.fragment_find_services_child_windshield, container, false);
        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments bundle; the card is read now but only used once the views exist in
        // onViewCreated.
        serviceCardDetails = (ServiceCardDetails) getArguments().getSerializable("serviceCardDetailsPojo");
        fromScreen = getArguments().getString("from");
        return v;
    }

    /**
     * Fetch Option code message to be displayed to user based on problem code
     */
    private void fetchOptionCode() {
        // A new RequestHelper is made per call, and body and headers are built before the request,
        // so they capture the problemCode just set by the clicked row.
        apiClient = new RequestHelper("");
        try {
            apiClient.requestJsonObject(1, "https://api.service.example/v2.0/service/data/location/getOptionCode", buildOptionCodeBody(), buildOptionCodeHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(final String response) {
                    try {
                            Log.d("XXXXXgetOptnCode",response);

                            // getString throws JSONException when a key is missing, which skips
                            // every later assignment and the message update, so comments keeps its
                            // previous value.
                            JSONObject resultJsonObject = new JSONObject(response);
                            WindshieldRepairFragment.this.response = resultJsonObject.getString("response").trim();
                            String optionCode = resultJsonObject.getString("optionCode").trim();
                            comments = resultJsonObject.getString("comments").trim();
                            // Codes are compared as exact trimmed strings. Example: "13" sets the
                            // alternate-shop text, "10" and "11" clear the text, and a code not
                            // listed here leaves the label set by the row click for
                            // showMessageForCode to handle.
                            if (optionCode.equals("10")) {
                                optionMessageText.setText("");
                            } else if (optionCode.equals("") && problemCode.equals("")) {
                                // No message when neither an option code nor a problem code is set
                            } else if (optionCode.equals("11")) {
                                optionMessageText.setText("");
                            }else if (optionCode.equals("13")) {
                                optionMessageText.setText("Refer to Alternate Glass Shop");
                            } else if (optionCode.equals("14") || optionCode.equals("15")) {
                                // For "14" and "15" the odometer entry and the address are also
                                // hidden, so no reading can be typed for these codes.
                                optionMessageText.setText("Please contact Acme Support @800-555-0100 for assistance.");
                                odometerLayout.setVisibility(View.GONE);
                                addressText.setVisibility(View.GONE);
                            } else if (optionCode.equals("08")) {
                                optionMessageText.setText("Refer to Fleet Manager");
                            } else if (optionCode.equals("12")) {
                                optionMessageText.setText("Refer to Competitor");
                            } else if (optionCode.equals("02")) {
                                optionMessageText.setText("Your company policy asks that you report your glass issue to Accident Management");
                            } else if (optionCode.equals("03")) {
                                optionMessageText.setText("Refer to Insurance");
                            }
                            // Runs after the chain above, so for the codes it handles its referral
                            // text replaces whatever the chain set.
                            showMessageForCode(optionCode);
                    } catch (JSONException e) {
                        // A parse failure is only logged; the message text keeps its previous
                        // value.
                        Log.d("JsonEx:",e.toString());
                    }
                }

                /**
                 * Unsuccessful network request or Error response from server
                 * @param response from server
                 */
                @Override
                public void onErrorResponse(String response) {
                    // Failures are only logged; the label set by the row click stays on screen.
                    Log.d("ChildWindShell", response);
                }

                /**
                 * Bad response from server
                 */
                @Override
                public void onBadResponse() {
                    Log.d("ChildWindShell Error:", "in Bad response");
                }

            });
        } catch (JSONException e) {
            Log.d("JsonEx:",e.toString());
        }
    }

    /**
     * Show the referral message for the option code when a problem code is set
     * @param optionCode from server
     */
    public void showMessageForCode(String optionCode) {
        // Handles codes 04, 05, 06 and 07, which the chain in fetchOptionCode does not cover, and
        // each is guarded by the problemCode test.
        if (optionCode.equals("04") && problemCode != "") {
            optionMessageText.setText("Refer to Fleet Manager");
        } else if (optionCode.equals("07") && problemCode != "") {
            optionMessageText.setText("Refer to Competitor");
        } else if (problemCode != "" && optionCode.equals("05")) {
            optionMessageText.setText("Your company policy asks that you report your glass issue to Accident Management");
        } else if (problemCode != "" && optionCode.equals("06")) {
            optionMessageText.setText("Refer to Insurance");

        }
        // This check and the two after it only write log lines; none of them changes the screen.
        if (optionCode.equals("") || optionCode.equals("06") || optionCode.equals("05") || optionCode.equals("07")
                || optionCode.equals("09") || optionCode.equals("PH") && problemCode == "") {
            Log.d("Child W Fragment 1","log");

        }
        if (problemCode != "" && optionCode.equals("PH")) {
            Log.d("Child W Fragment 2","log in PH");

        }
        if (optionCode.equals("") && problemCode != "") {
            Log.d("Child W Fragment 3","log prob code");

        }
    }

    /**
     * Build body for passing in Option code service
     * @return body in JSON object
     */
    private JSONObject buildOptionCodeBody() {
        // Values are read from the fields at call time; org.json drops a key whose value is null,
        // so a missing card field leaves that key out instead of sending null.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("serviceCardNo", serviceCardNo);
            jsonObject.put("unitNo", unitNo);
            // problemCd is "D5", "V1" or the empty string, according to the row clicked.
            jsonObject.put("problemCd", problemCode);
            jsonObject.put("corpCd", corpCode);
            jsonObject.put("clientNo", clientNo);
        } catch (JSONException e) {
            Log.d("JsonEx:",e.toString());
        }
        return jsonObject;
    }

    /**
     * Build header for passing in Option code service
     * @return headers in Hashmap pairs
     */
    private HashMap<String, String> buildOptionCodeHeaders() {

        // X-USER and X-AUTH-LT come from shared preferences, where both the key and the stored
        // value are encrypted.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        try {
            // Devices at API 27 (O_MR1) and above use AesIvCipher and older ones use AesKeyCipher,
            // so a stored value only decrypts with the cipher that matches the running version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // The preference key is the encrypted form of "login"; when that key is absent,
                // the plain default "login" is passed to decryptString.
                headers.put("X-USER", AesIvCipher.decryptString("AES", sharedPrefs.getString(AesIvCipher.encryptString
                        ("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("AES", sharedPrefs.getString(AesIvCipher.encryptString
                        ("AES", "ltToken"), "ltToken")));
            } else {
                headers.put("X-USER", AesKeyCipher.decryptString("AES", sharedPrefs.getString(AesKeyCipher.
                        encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", sharedPrefs.getString(AesKeyCipher.
                        encryptString("AES", "ltToken"), "ltToken")));
            }
        } catch (Exception e) {
            // Any exception is logged and the remaining headers are skipped: if X-USER decrypts
            // but X-AUTH-LT throws, the request carries X-USER only, and if X-USER throws, neither
            // header is added.
            Log.d("DecryptionEx:",e.toString());
        }
        return headers;
    }

    /**
     * Submit the odometer value entered by user
     */
    private void submitOdometer() {
        // The progress dialog opened here is dismissed in each of the three callbacks below.
        ProgressDialogHelper.getInstance().show(getContext());

        apiClient = new RequestHelper("");
        try {
            apiClient.requestJsonObject(1, "https://api.service.example/v2.0/service/data/location/submitOdometer", buildOdometerBody(), buildOdometerHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(final String response) {
                    try {
                        JSONObject resultJsonObject = new JSONObject(response);
                        // All seven keys must be present: a missing key throws before accessStatus
                        // is set, so no confirmation opens, fields assigned earlier keep this
                        // response's values while later ones keep older values, and the dismiss
                        // below still runs.
                        lostDate = resultJsonObject.getString("lostDate").trim();
                        signature = resultJsonObject.getString("signature").trim();
                        WindshieldRepairFragment.this.response = resultJsonObject.getString("response").trim();
                        crNumber = resultJsonObject.getString("crNo").trim();
                        accessStatus = resultJsonObject.getString("status").trim();
                        timestamp = resultJsonObject.getString("timestamp").trim();
                        token = resultJsonObject.getString("token").trim();

                        // Only an exact "SUCCESS" clears the field and opens the confirmation; any
                        // other status just closes the progress dialog and leaves the typed
                        // reading in place.
                        if (accessStatus.equals("SUCCESS")) {
                            odometerEditText.setText("");
                            showConfirmationDialog();
                        }
                    } catch (JSONException e) {
                        Log.d("JsonEx:",e.toString());
                    }
                    // In this success path the progress dialog is dismissed after the JSON is
                    // parsed or fails to parse; the error and bad-response callbacks also
                    // dismiss it.
                    ProgressDialogHelper.getInstance().dismiss();
                }

                /**
                 * Unsuccessful network request or Error response from server
                 * @param response from server
                 */
                @Override
                public void onErrorResponse(String response) {
                    Log.d("ChildWindShell Error: ", response);
                    ProgressDialogHelper.getInstance().dismiss();
                }

                /**
                 * Bad response from server
                 */
                @Override
                public void onBadResponse() {
                    Log.d("ChildWindShell Error::", "Bad response");
                    ProgressDialogHelper.getInstance().dismiss();
                }

            });
        } catch (JSONException e) {
            Log.d("JsonEx:",e.toString());
        }
    }

    /**
     * Build body for passing in Submit odometer service
     *
     * @return body in JSON object
     */
    private JSONObject buildOdometerBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("clientNo", clientNo);
            // comments comes from the last fetchOptionCode response; if that response has not
            // arrived, it is null and the "comment" key is dropped from the body.
            jsonObject.put("comment", comments);
            jsonObject.put("corpCd", corpCode);
            // The reading is sent as a trimmed string, not a number; for example " 12345 " is sent
            // as "12345".
            jsonObject.put("enteredOdomReading", odometerEditText.getText().toString().trim());
            jsonObject.put("firstName", driverFirstName);
            jsonObject.put("lastName", driverLastName);
            jsonObject.put("serviceCardNo", serviceCardNo);
            jsonObject.put("unitNo", unitNo);
        } catch (JSONException e) {
            Log.d("JsonEx:",e.toString());
        }
        return jsonObject;
    }

    /**
     * Build header for passing in Submit odometer service
     *
     * @return headers in Hashmap pairs
     */
    private HashMap<String, String> buildOdometerHeaders() {

        // Builds the same headers as buildOptionCodeHeaders, so a change to either header source
        // has to be made in both.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headers.put("X-USER", AesIvCipher.decryptString("AES", sharedPrefs.getString(AesIvCipher.encryptString
                        ("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("AES", sharedPrefs.getString(AesIvCipher.encryptString
                        ("AES", "ltToken"), "ltToken")));
            } else {
                headers.put("X-USER", AesKeyCipher.decryptString("AES", sharedPrefs.getString(AesKeyCipher.
                        encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", sharedPrefs.getString(AesKeyCipher.
                        encryptString("AES", "ltToken"), "ltToken")));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:",e.toString());
        }
        return headers;
    }

    /**
     * Show confirmation popup on successful submission of odometer entered
     */
    private void showConfirmationDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so back presses and outside taps can't dismiss it and OK is the only way
        // to continue.
        alertBuilder.setCancelable(false);
        alertBuilder.setMessage(R.string.thankyou_for_submiting_odometer);
        alertBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The web view activity gets the card identity plus signature, token, timestamp
                // and crNumber, which are set only by submitOdometer's success callback that
                // opened this dialog.
                Intent intent = new Intent(getActivity(),
                        GlassRepairWebViewActivity.class);
                intent.putExtra("Signature", signature);
                intent.putExtra("Token", token);
                intent.putExtra("Timestamp", timestamp);
                intent.putExtra("ServiceCardNumber",serviceCardNo);
                intent.putExtra("DriverFirstName",driverFirstName);
                intent.putExtra("DriverLastName",driverLastName);
                intent.putExtra("ClientNumber",clientNo);
                intent.putExtra("UnitNumber",unitNo);
                intent.putExtra("CrNumber",crNumber);
                intent.putExtra("VIN",vin);
                intent.putExtra("VehicleYear",vehicleYear);
                intent.putExtra("VehicleMake",vehicleMake);
                intent.putExtra("VehicleModel",vehicleModel);
                intent.putExtra("DriverPhoneNumber",driverPhoneNumber);
                startActivity(intent);
            }

        });
        AlertDialog positiveDialog = alertBuilder.create();
        positiveDialog.show();
        positiveDialog.setCancelable(false);
        // The button is read after show() because AlertDialog creates its buttons only when shown;
        // before that getButton returns null.
        Button posButton = positiveDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        posButton.setTextColor(getResources().getColor(R.color.text_color_blue));
    }

    /**
     * Decode vehicle image from String to image
     *
     * @param imageString Base64-encoded image
     * @return decoded image as bitmap
     */
    private Bitmap decodeImage(String imageString) {
        // Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
        // returns null for bytes that are not a supported image; a null bitmap gives an empty
        // BitmapDrawable.
        byte[] encodeByte = Base64.decode(imageString, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        return bitmap;
    }

    /**
     * Initialize and bind all the screen views
     *
     * @param view Root view of the windshield screen
     */
    public void bindViews(View view) {
        // Every view used by the listeners and callbacks is assigned here, so this must run before
        // any of them; onViewCreated calls it right after setting up shared preferences.
        statusText = view.findViewById(R.id.txtview_status);
        productLineText = view.findViewById(R.id.txtview_car_prodline);
        issueTagText = view.findViewById(R.id.txtview_issid_tag_no);
        unitNumberText = view.findViewById(R.id.txtvie_unit_number);
        vehicleImage = view.findViewById(R.id.imgView_vehicle_img);
        optionMessageText = view.findViewById(R.id.selected_text);
        odometerEditText = view.findViewById(R.id.odometer_edittextview);
        // The field starts with a black underline tint; Apply's empty check switches it to
        // transparent, and a touch or onResume restores black.
        ColorStateList colorStateList = ColorStateList.valueOf(getContext().getColor(R.color.text_black));
        ViewCompat.setBackgroundTintList(odometerEditText, colorStateList);
        odometerLayout = view.findViewById(R.id.odometer_relativelayout);
        accidentLayout = view.findViewById(R.id.accident_relativelayout);
        vandalismLayout = view.findViewById(R.id.vandalism_relativelayout);
        otherLayout = view.findViewById(R.id.other_relativelayout);
        applyClearLayout = view.findViewById(R.id.apply_clear_relativelayout);
        applyButton = view.findViewById(R.id.btn_apply);
        clearText = view.findViewById(R.id.txtview_clear);
        accidentView = view.findViewById(R.id.accident_view);
        vandalismView = view.findViewById(R.id.vanadalism_view);
        otherView = view.findViewById(R.id.other_view);
        redErrorView = view.findViewById(R.id.view_red);
        errorMessage = view.findViewById(R.id.error_message);
        addressText = view.findViewById(R.id.contxtview_address_details);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that don't implement NotificationListener are still accepted; the fragment then
        // skips every title update.
        if (context instanceof NotificationListener) {
            actionListener = (NotificationListener) context;
        } else {
            Log.d("onAttach: "," must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so later lifecycle callbacks neither hold nor call the old activity.
        actionListener = null;
    }

    /**
     * Invoked immediately after onCreateView()
     * @param view Root view of the windshield screen
     * @param savedInstanceState saved state
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before any request can start, since both header builders read it.
        sharedPrefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        bindViews(view);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Opens the writable database and the content-resolver accessor during view setup, on the
        // calling thread.
        initDatabase();
        // Message, odometer and apply rows start hidden and appear only after one of the three
        // choice rows is clicked.
        optionMessageText.setVisibility(View.GONE);
        odometerLayout.setVisibility(View.GONE);
        applyClearLayout.setVisibility(View.GONE);
        // Without card details the header texts and the image stay as in the layout, and the
        // request fields stay null.
        if (serviceCardDetails != null) {
            serviceCardNo = serviceCardDetails.getSvcCardNo();
            unitNo = serviceCardDetails.getUnitNo();
            corpCode = serviceCardDetails.getCorpCd();
            clientNo = serviceCardDetails.getCliNo();
            vehicleYear = serviceCardDetails.getModYr();
            vehicleMake = serviceCardDetails.getProdLine();
            vehicleModel = serviceCardDetails.getModel();
            driverPhoneNumber = serviceCardDetails.getPersonPhone();
            driverFirstName = serviceCardDetails.getPersonFirstName();
            driverLastName = serviceCardDetails.getPersonLastName();
            vin = serviceCardDetails.getVin();
            productLineText.setText(serviceCardDetails.getProdLine());
            // Example: state "ON" and tag "ABC123" are shown as "ON - ABC123".
            issueTagText.setText(serviceCardDetails.getTagIssStCd() + " - " + serviceCardDetails.getTagNo());
            unitNumberText.setText("#" + serviceCardDetails.getUnitNo());
            statusText.setText(serviceCardDetails.getStatus());
            // The card carries the vehicle picture as a Base64 string; the background resource is
            // cleared so only the decoded image shows.
            Bitmap vehImageBitmap = decodeImage(serviceCardDetails.getVehicleImage());
            BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), vehImageBitmap);
            vehicleImage.setBackgroundResource(0);
            vehicleImage.setImageDrawable(drawable);
        }

        // Touching the field clears the empty-input error from Apply; returning false lets the
        // EditText still handle the touch for focus and cursor placement.
        odometerEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                ColorStateList colorStateList = ColorStateList.valueOf(getContext().getColor(R.color.text_black));
                ViewCompat.setBackgroundTintList(odometerEditText, colorStateList);
                errorMessage.setVisibility(View.GONE);
                redErrorView.setVisibility(View.GONE);
                odometerEditText.setFocusable(true);
                return false;
            }
        });
        // The three choice rows differ only in problemCode and label: each hides all three rows
        // and their views, so after one click no other choice can be made on this screen.
        accidentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The label below is set at once; fetchOptionCode's success callback writes to the
                // same TextView when it runs and can replace it.
                problemCode = "D5";
                fetchOptionCode();
                optionMessageText.setVisibility(View.VISIBLE);
                odometerLayout.setVisibility(View.VISIBLE);
                optionMessageText.setTypeface(null, Typeface.BOLD);
                optionMessageText.setText(getResources().getString(R.string.accident));
                applyClearLayout.setVisibility(View.VISIBLE);
                accidentLayout.setVisibility(View.GONE);
                vandalismLayout.setVisibility(View.GONE);
                otherLayout.setVisibility(View.GONE);
                accidentView.setVisibility(View.GONE);
                vandalismView.setVisibility(View.GONE);
                otherView.setVisibility(View.GONE);
            }
        });
        vandalismLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Vandalism uses problemCode "V1" with the same flow as the accident row.
                problemCode = "V1";
                fetchOptionCode();
                optionMessageText.setVisibility(View.VISIBLE);
                optionMessageText.setTypeface(null, Typeface.BOLD);
                odometerLayout.setVisibility(View.VISIBLE);
                optionMessageText.setText(R.string.vandalism);
                applyClearLayout.setVisibility(View.VISIBLE);
                accidentLayout.setVisibility(View.GONE);
                vandalismLayout.setVisibility(View.GONE);
                otherLayout.setVisibility(View.GONE);
                accidentView.setVisibility(View.GONE);
                vandalismView.setVisibility(View.GONE);
                otherView.setVisibility(View.GONE);
            }
        });
        otherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Other sends an empty problemCode; fetchOptionCode then leaves this label
                // unchanged when the option code is also empty.
                problemCode = "";
                fetchOptionCode();
                optionMessageText.setVisibility(View.VISIBLE);
                optionMessageText.setTypeface(null, Typeface.BOLD);
                odometerLayout.setVisibility(View.VISIBLE);
                optionMessageText.setText(R.string.other);
                applyClearLayout.setVisibility(View.VISIBLE);
                accidentLayout.setVisibility(View.GONE);
                vandalismLayout.setVisibility(View.GONE);
                otherLayout.setVisibility(View.GONE);
                accidentView.setVisibility(View.GONE);
                vandalismView.setVisibility(View.GONE);
                otherView.setVisibility(View.GONE);
            }
        });
        clearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the text; an error shown by Apply stays until the field is touched.
                odometerEditText.setText("");
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty field shows the error message and red marker and focuses the field
                // instead of contacting the server.
                if (odometerEditText.getText().toString() == null || odometerEditText.getText().toString().isEmpty()) {
                    ColorStateList colorStateList = ColorStateList.valueOf(getContext().getColor(R.color.transparent));
                    ViewCompat.setBackgroundTintList(odometerEditText, colorStateList);
                    errorMessage.setVisibility(View.VISIBLE);
                    redErrorView.setVisibility(View.VISIBLE);
                    odometerEditText.requestFocus();
                } else {
                    // Any non-empty text is submitted, and the server's status decides whether the
                    // confirmation opens.
                    submitOdometer();
                }
            }
        });
    }

    public void initDatabase() {

        databaseHelper = new DatabaseHelper(getContext());
        // getWritableDatabase opens or creates the database through DatabaseHelper and throws
        // SQLiteException if it cannot be opened.
        database = databaseHelper.getWritableDatabase();

        // The accessor works through the content resolver, separately from the database opened
        // above.
        serviceCardProvider = new DatabaseAccessor(getContext().getContentResolver());
    }

    /**
     * Update the screen title on the listener and reset the odometer field tint.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        // The second argument is false when BaseActivity.launchSource equals "fromBase" in any
        // case and true otherwise; nothing is sent when no listener is attached.
        if (actionListener != null) {
            if (BaseActivity.launchSource.equalsIgnoreCase("fromBase")){
                actionListener.updateState(getResources().getString(R.string.glass_repair), false);
            }else{
                actionListener.updateState(getResources().getString(R.string.glass_repair),true);
            }
        }
        // Restores the black tint each time the screen returns, for example when coming back from
        // the web view.
        ColorStateList colorStateList = ColorStateList.valueOf(getContext().getColor(R.color.text_black));
        ViewCompat.setBackgroundTintList(odometerEditText, colorStateList);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
    }

    /**
     * Restore the find service title and the action bar state depending on the screen this fragment came from
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nothing is restored when launched from base; otherwise the title and action bar are
        // adjusted for the screen underneath.
        if (!BaseActivity.launchSource.equalsIgnoreCase("fromBase")){
            List<Fragment> fragmentList = getActivity().getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof FindServicesFragment) {
                }
            }
            // Only "Single" (any case) resets the title to the find-service title.
            if (actionListener != null) {
                if (fromScreen.equalsIgnoreCase("Single")) {
                    actionListener.updateState(getResources().getString(R.string.title_find_service), false);
                }
            }
            // The bar is shown only for "multiple" with a listener attached; every other case,
            // including a missing listener, hides it.
            if (actionListener != null && fromScreen.equalsIgnoreCase("multiple")) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            } else {
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        }
    }


}
