/*
 * Lets a driver ask for a vehicle insurance card, delivered either by email or by postal mail.
 * onCreateView binds the views, reads the person's decrypted columns from the local database and
 * the login and tokens from shared preferences, then queues two POST requests, one for insurance
 * details and one for the garaged address, whose listeners fill the email line and the address
 * fields. The request button checks the fields and calls requestInsuranceCardPostal, which builds
 * its body from the stored insurance details, the person map and either the returned eligible
 * address or the edited fields. An authorization failure on any request opens a fingerprint login
 * dialog, and its success callback sends the requests again. The card request reads
 * mInsuranceRoot, mRegInfo and mEligibleInfo, so it depends on the insurance details response
 * having been parsed first.
 */
package obronor.elementfleet.tech.obronor.vehicle.insurance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elementfleet.obronor.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.database.DatabaseAccessor;
import obronor.elementfleet.tech.obronor.database.DatabaseHelper;
import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.vehicle.insurance.adapter.InsuranceSpinnerAdapter;
import obronor.elementfleet.tech.obronor.vehicle.insurance.customviews.CustomSpinner;
import obronor.elementfleet.tech.obronor.vehicle.insurance.request.RequestInsurance;
import obronor.elementfleet.tech.obronor.vehicle.servicecard.VehicleDetail;

/**
 * The fragment is its own listener for three things: taps on the address fields, results of the
 * fingerprint login dialog, and open and close events of the custom country spinner.
 */
public class InsuranceFragment extends Fragment
        implements View.OnClickListener, TouchIdListener, CustomSpinner.OnSpinnerEventListener {

    /**
     * Bundle keys under which newInstance stores its two string arguments.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * These five names are both the column names passed to getDecryptedUserColumns and the keys of
     * mPerson, and setPersonDetails reads the returned list by position in the order FIRSTNAME,
     * LASTNAME, CORP_CODE, ORG_ID, CLI_NO.
     */
    static final String CLI_NO = "CLI_NO";
    static final String CORP_CODE = "CORP_CODE";
    static final String FIRSTNAME = "FIRST_NAME";
    static final String LASTNAME = "LAST_NAME";
    static final String ORG_ID = "ORG_ID";
    /**
     * Index 0 is a placeholder row, so spinner position 0 means no country has been chosen, both
     * in onSpinnerClosed and in the button validation.
     */
    static final String[] countryNamesWithNoneSelected = new String[] {
            "Select Country", "USA", "Canada", "Mexico"
    };
    /**
     * The same green is used for the checked and the unchecked tint of both radio buttons in
     * setSecondaryColor.
     */
    private static String secondaryColorHex = "#6DA100";
    ScrollView mScrollView;
    // FOR EMAIL AND POSTAL MAIL VALUES
    TextView mTextErrorPrompt;
    LinearLayout llNoInfoAvailable;
    TextView mUserEmail;
    LinearLayout llRequestButton;
    Button mButtonRequestInsuranceCard;
    ImageView mConfirmationTick;
    RelativeLayout inputEmail;
    EditText etCity, etState;
    LinearLayout llSelectCountry;
    TextView tvAddressLine1, tvAddressLine2, tvConfirmationNo, tvConfirmationText;
    /**
     * Parallel to countryNamesWithNoneSelected, so a row's flag and its name share a position; the
     * 0 at index 0 stands next to the placeholder row.
     */
    int[] flags = new int[] {
            0,
            R.mipmap.registration_us_flag,   //Usa
            R.mipmap.registration_canada_flag,   //canada
            R.mipmap.registration_mexico_flag   //mexico
    };
    /**
     * Any failed check in the button click sets this to false, and the else branch at the end of
     * that click sets it back to true, so each click starts from a passing state.
     */
    boolean requiredDataEntered = true;
    String vehicleOfInterest;
    LinearLayout llAddressLines, llInfoModes, llCityStateZip;
    /**
     * Decrypted in onCreateView and sent as request headers; if decryption throws, the exception
     * is logged and these stay null.
     */
    String lToken, sToken, mLogin;
    EditText etAddressLine1, etAddressLine2, etZipCode;
    TextInputLayout inputZipCode, inputAddressLine1, inputAddressLine2, inputCity, inputState;
    RelativeLayout rlSpinner;
    ImageView vehicleInsuranceSpCountryName2;
    TextView spinnerTitle;
    AppCompatRadioButton email, postal;
    private TextView spinnerErrorTextView;
    View viewSpinnerError, view1, view2;
    VehicleDetail vehicleDetail;
    XFDApplication application;
    private Gson gson;
    /**
     * Filled by setPersonDetails from the decrypted database columns and read back, trimmed, when
     * the card request body is built.
     */
    Map<String, String> mPerson = new HashMap<>();
    List<String> columnValuesUserDetails;
    View rlInstruction;
    View rlUserdetails;
    View rlConfirmationText;
    private SharedPreferences mSharedPref;
    private String mShortToken;
    /**
     * Set in onSpinnerClosed when a real country row is chosen; onResume moves it into
     * spinnerItemWasSelected.
     */
    private boolean isSpinnerItemSelected;
    private RequestQueue requestQueue;
    SharedPreferences sharedPreferences;
    private String contentType = "Content-Type";
    private String xuser = "X-USER";
    private String fragmentInsurance = "InsuranceFragment";
    private String applicationJson = "application/json";
    private String authFailureError = "AuthFailureError";
    /**
     * mEligibleInfo, mRegInfo and mInsuranceRoot are all taken from the first element of the
     * insurance details response and supply the address, registration and contact fields of the
     * card request.
     */
    RegInfo mEligibleInfo;
    RegInfo mRegInfo;
    InsuranceRoot mInsuranceRoot;
    /**
     * Set only when the card submission fails with an authorization error, so that
     * onTouchIdSuccess sends the submission again only in that case and then clears the flag.
     */
    private boolean cardRequestRetry = false;
    /**
     * Response for the insurance details request
     */
    private final Response.Listener<String> onPostsLoaded = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            InsuranceRoot[] insuranceRoot;
            // A null body means no details could be shown, so the form is replaced by the no-info
            // prompt.
            if (response == null) {
                // In case of No Information Available in Database, this prompt will be visible to user
                displayNoInfoLayout();
                return;
            }
            try {
                // If an earlier failure, such as the garaged address request, already showed the
                // no-info prompt, it stays; otherwise every form section is made visible.
                if (llNoInfoAvailable.getVisibility() != View.VISIBLE) {
                    mScrollView.setVisibility(View.VISIBLE);
                    mButtonRequestInsuranceCard.setVisibility(View.VISIBLE);
                    llRequestButton.setVisibility(View.VISIBLE);
                    rlUserdetails.setVisibility(View.VISIBLE);
                    llInfoModes.setVisibility(View.VISIBLE);
                    rlInstruction.setVisibility(View.VISIBLE);
                } else {
                    displayNoInfoLayout();
                }

                // The body must be a JSON array; only its first element is used, and only the
                // first entry of its eligible-info and registration-info lists. An empty array or
                // list throws here, and the catch below shows the no-info prompt.
                insuranceRoot = gson.fromJson(response, InsuranceRoot[].class);
                mInsuranceRoot = insuranceRoot[0];
                mEligibleInfo = mInsuranceRoot.getEligibleInfo().get(0);
                mRegInfo = mInsuranceRoot.getRegInfo().get(0);
                String userEmail = insuranceRoot[0].getEmail();
//                set email address from service and set in the textview
                String emailNotFound = getString(R.string.dialog_no_email);
                // A null, empty or single-space email all count as missing, and the text from
                // R.string.dialog_no_email is shown instead.
                if (userEmail == null || userEmail.isEmpty() || userEmail.equalsIgnoreCase(" ")) {
                    mUserEmail.setText(emailNotFound);
                    // In email mode, with no address to send to, the button is greyed out and
                    // stops taking clicks.
                    if (email.isChecked()) {
                        mButtonRequestInsuranceCard.setBackgroundColor(
                                getResources().getColor(R.color.light_gray));
                        mButtonRequestInsuranceCard.setClickable(false);
                    }
                    mUserEmail.setTextColor(getParentFragment().getContext().getResources()
                            .getColor(R.color.neutral_lighter_grey));
                    // Clickability ends as the opposite of email mode: with postal mode checked
                    // the button still works, because a postal request does not need an email.
                    mButtonRequestInsuranceCard.setClickable(!email.isChecked());
                } else {
                    mUserEmail.setText(userEmail);
                }

                Log.i(fragmentInsurance, response);
            } catch (Exception ex) {
                displayNoInfoLayout();
                Log.d("onErrorResponse", ex.toString());
            }
        }
    };

    private void setSecondaryColor() {

        // Parsed once per call from the hex constant, so both buttons get exactly the same tint.
        int secondaryColor = Color.parseColor(secondaryColorHex);
        setCompoundButtonColor(email, secondaryColor, secondaryColor);
        setCompoundButtonColor(postal, secondaryColor, secondaryColor);
    }

    // setting background color for radio buttons
    public static void setCompoundButtonColor(
            CompoundButton materialRadioButton, int uncheckedColor, int checkedColor) {
        // The first state set matches the unchecked state (a negative attribute means the state is
        // absent) and the second matches checked; the colors are paired with the state sets by
        // index.
        ColorStateList colorStateList = new ColorStateList(new int[][] {
                { -android.R.attr.state_checked }, {
                android.R.attr.state_checked
        }
        }, new int[] {
                uncheckedColor, checkedColor
        });
        CompoundButtonCompat.setButtonTintList(materialRadioButton, colorStateList);
    }

    /**
     * After Card Delivery by Mail REST WebServices
     */
    private final Response.Listener<String> onPostsLoadedInsuranceCard =
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Parses the success body; the progress dialog shown by the button click is
                    // dismissed here on success.
                    RequestInsuranceCardResponse mResponse = gson.fromJson(
                            response, RequestInsuranceCardResponse.class);
                    ProgressDialogHelper.getInstance().dismiss();

                    String msg = mResponse.getMsg();
                    String wrNumber = mResponse.getWorkRequestNumber();

                    //hide the layout
                    rlInstruction.setVisibility(View.GONE);
                    // The instructions, user details, email line and request button are all hidden
                    // so that only the confirmation text stays on screen.
                    rlUserdetails.setVisibility(View.GONE);
                    inputEmail.setVisibility(View.GONE);
                    //showThe Prompt
                    rlConfirmationText.setVisibility(View.VISIBLE);
                    // hiding no info available confirmation prompt
                    llNoInfoAvailable.setVisibility(View.GONE);
                    // Hides the Request layout (Button + Prompt)
                    llRequestButton.setVisibility(View.GONE);
                    mButtonRequestInsuranceCard.setVisibility(View.GONE);
                    // With a work request number, the text is the message, then a label from
                    // resources, then the number in a colored font tag, rendered as HTML; without
                    // one, only the message is rendered.
                    if (wrNumber != null) {
                        String msgAndWrNumberCombined = msg + getResources().getString(
                                R.string.insurance_work_request_number) + "<font color=#177bbd> " +
                                wrNumber + "</font>";
                        tvConfirmationText.setText(Html.fromHtml(msgAndWrNumberCombined));
                    } else {
                        tvConfirmationText.setText(Html.fromHtml(msg));
                    }
                    Log.i("Card via postal mail", response);
                }
            };
    /**
     * creating an empty byte array
     */
    private static final byte[] EMPTY_BODY = new byte[0];

    /**
     * Response for the garaged address request
     */
    private final Response.Listener<String> onPostsLoadedGaraged = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            GaragedRoot garagedRootArray;
            if (response == null) {
                // hides soem layout.. Unable to display the second service API Response
                displayNoInfoLayout();
                return;
            }
            try {
                // Unlike the insurance details response, this body is a single JSON object, not an
                // array.
                garagedRootArray = gson.fromJson(response, GaragedRoot.class);
                List<GarageDetail> mGarageDetailArray = garagedRootArray.getGarageDetails();
                List<Req> mReqArray = garagedRootArray.getReq();

                String addrLine1 = null;
                String addrLine2;
                String city;
                String state;
                String postcode;
                // Address source by priority: the first garage detail if there is one, otherwise
                // the first req entry, otherwise every part stays null and each field gets its
                // placeholder.
                if (!mGarageDetailArray.isEmpty()) {
                    addrLine1 = mGarageDetailArray.get(0).getGarageLocAddrLine1();
                    addrLine2 = mGarageDetailArray.get(0).getGarageLocAddrLine2();
                    city = mGarageDetailArray.get(0).getGarageLocCityNm();
                    state = mGarageDetailArray.get(0).getGarageLocStProvAbbr();
                    postcode = mGarageDetailArray.get(0).getGarageLocPostcode().trim();
                } else if (!mReqArray.isEmpty()){
                    addrLine1 = mReqArray.get(0).getAddrLine1();
                    addrLine2 = mReqArray.get(0).getAddrLine2();
                    city = mReqArray.get(0).getCityNm();
                    state = mReqArray.get(0).getStProvAbbr();
                    postcode = mReqArray.get(0).getPostcode();
                } else {
                    addrLine2 = null;
                    postcode = null;
                    city = null;
                    state = null;
                }

                if (addrLine1 == null || addrLine1.isEmpty()) {
                    etAddressLine1.setText("-");
                } else {
                    etAddressLine1.setText(addrLine1);
                }

                // A blank second line leaves the field untouched, because it is optional and no
                // placeholder is wanted.
                if (addrLine2 == null || addrLine2.isEmpty() || addrLine2.equals(" ")) {
                } else {
                    etAddressLine2.setText(addrLine2);
                }
                if (city == null || city.isEmpty()) {
                    etCity.setText("-");
                } else {
                    // Cities longer than 10 characters are cut to their first 10, so a 14-letter
                    // name shows only its first 10 letters.
                    if (city.length() > 10) {
                        etCity.setText(city.substring(0, 10));
                    } else {
                        etCity.setText(city);
                    }
                }

                if (state == null || state.isEmpty()) {
                    etState.setText("-");
                } else {
                    etState.setText(state);
                }

                if (postcode == null || postcode.isEmpty()) {
                    etZipCode.setText("-");
                } else {
                    // All four parts are cut before the country is known. For a 9-digit postcode
                    // such as 123456789, the first five are 12345 and the last four 6789; for a
                    // 7-character code such as K1A-0B1, the first three are K1A and the last three
                    // 0B1.
                    String zipFirstFive = postcode.substring(0, 5);
                    String zipLastFour = postcode.substring(postcode.length() - 4);
                    String zipFirstThree = postcode.substring(0, 3);
                    String zipLastThree = postcode.substring(postcode.length() - 3);

                    // The CA corp code uses the three-plus-three format; otherwise a code longer
                    // than 5 uses five-plus-four and one of 5 or fewer uses only the first five.
                    if (mSharedPref.getString("corpCode", "corpCode")
                            .equalsIgnoreCase("CA")) {
                        etZipCode.setText(getString(
                                R.string.post_code, zipFirstThree, zipLastThree));
                    } else if (postcode.length() > 5) {
                        etZipCode.setText(getString(R.string.post_code, zipFirstFive, zipLastFour));
                    } else if (postcode.length() < 6) {
                        etZipCode.setText(getString(R.string.post_code_firstFive, zipFirstFive));
                    }
                }

                Log.i(fragmentInsurance, response);
            } catch (Exception ex) {
                displayNoInfoLayout();
                Log.d("onErrorResponse", ex.toString());
            }
        }
    };

    /**
     * Error response for the garaged address request
     */
    private final Response.ErrorListener onPostsErrorGaraged = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Dismisses the progress dialog first, so the login or error dialog that follows is
            // not hidden behind it.
            ProgressDialogHelper.getInstance().dismiss();
            // An authorization failure is recognized by "401" or the AuthFailureError name in the
            // error text, or by a stored short token equal to "Expired"; it leads to fingerprint
            // login, and any other failure gets the generic error dialog chosen by corp code.
            if (error.toString().contains("401") || (error.toString().contains(authFailureError))
                    || "Expired".equalsIgnoreCase(mShortToken)) {
                showTouchId();
            } else {
                NetworkUtils.showErrorDialog(
                        mSharedPref.getString("corpCode", "corpCode"), getContext());
            }
            Log.d(fragmentInsurance, error.toString());
        }
    };
    /**
     * Error response for the insurance card request
     */
    private final Response.ErrorListener onPostsErrorInsuranceCard =
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ProgressDialogHelper.getInstance().dismiss();
                    // Same authorization test as the garaged handler, but it also sets
                    // cardRequestRetry so that a successful login sends the card request again.
                    if (error.toString().contains("401") || (error.toString().contains(authFailureError))
                            || "Expired".equalsIgnoreCase(mShortToken)) {
                        cardRequestRetry = true;
                        showTouchId();
                    } else {
                        NetworkUtils.showErrorDialog(
                                mSharedPref.getString("corpCode", "corpCode"), getContext());
                    }
                    Log.d("Card via postal mail", error.toString());
                }
            };
    /**
     * Response for the first service Error Listener
     */

    private final Response.ErrorListener onPostsError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Unlike the other two error handlers, this one swaps the form for the no-info prompt
            // before deciding between login and the error dialog.
            displayNoInfoLayout();
            if (error.toString().contains("401") || (error.toString().contains(authFailureError))
                    || "Expired".equalsIgnoreCase(mShortToken)) {
                showTouchId();
            } else {
                NetworkUtils.showErrorDialog(
                        mSharedPref.getString("corpCode", "corpCode"), getContext());
            }
            Log.d(fragmentInsurance, error.toString());
        }
    };
    /**
     * Set true when any address field is tapped; requestInsuranceCardPostal then sends the field
     * text instead of the eligible address from the insurance details response.
     */
    private boolean addressEdited = false;
    private String xAuthSt = "X-AUTH-ST";

    /**
     * Stores both strings in the argument bundle; the factory does not read them back.
     */
    public static InsuranceFragment newInstance(String param1, String param2) {
        InsuranceFragment fragment = new InsuranceFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_vehicle_insurance, container, false);
        // Requests focus for the root view as soon as it is inflated.
        rootView.requestFocus();
        rlSpinner = (RelativeLayout) rootView.findViewById(R.id.rl_spinner);
        email = (AppCompatRadioButton) rootView.findViewById(R.id.emailRadioBtn);
        postal = (AppCompatRadioButton) rootView.findViewById(R.id.postalRadioBtn);
        inputEmail = (RelativeLayout) rootView.findViewById(R.id.input_insurance_email);
        llAddressLines = (LinearLayout) rootView.findViewById(R.id.addressLines_field);
        llCityStateZip = (LinearLayout) rootView.findViewById(R.id.ll_city_state_zip);
        llSelectCountry = (LinearLayout) rootView.findViewById(R.id.ll_selectCountry);
        mUserEmail = (TextView) rootView.findViewById(R.id.tv_userEmail);
        etAddressLine1 = (EditText) rootView.findViewById(R.id.et_addressline_1);
        etAddressLine2 = (EditText) rootView.findViewById(R.id.et_addressline_2);
        llNoInfoAvailable = (LinearLayout) rootView.findViewById(R.id.ll_noinfoAvailable);
        llRequestButton = (LinearLayout) rootView.findViewById(R.id.ll_request_button);
        mTextErrorPrompt = (TextView) rootView.findViewById(R.id.tv_error_msg_prompt);
        mConfirmationTick = (ImageView) rootView.findViewById(R.id.confirmation_tick);
        llInfoModes = (LinearLayout) rootView.findViewById(R.id.ll_infoModes);
        inputZipCode = (TextInputLayout) rootView.findViewById(R.id.input_zip_code);
        inputAddressLine1 = (TextInputLayout) rootView.findViewById(R.id.input_addressline_1);
        inputAddressLine2 = (TextInputLayout) rootView.findViewById(R.id.input_addressline_2);
        inputCity = (TextInputLayout) rootView.findViewById(R.id.input_city);
        inputState = (TextInputLayout) rootView.findViewById(R.id.input_state);
        vehicleInsuranceSpCountryName2 =
                (ImageView) rootView.findViewById(R.id.vehicle_insurance_sp_country_name2);
        spinnerTitle = (TextView) rootView.findViewById(R.id.spinnerTitle);
        spinnerErrorTextView = (TextView) rootView.findViewById(R.id.spinner_error_text_view);
        mButtonRequestInsuranceCard = (Button) rootView.findViewById(R.id.btn_requestCard);
        mVehicleCountryName = (CustomSpinner) rootView.findViewById(R.id.vehicle_insurance_sp_country_name);
        view1 = rootView.findViewById(R.id.view_card);
        view2 = rootView.findViewById(R.id.view_card2);
        viewSpinnerError = rootView.findViewById(R.id.view_spinner_error);
        mScrollView = (ScrollView) rootView.findViewById(R.id.insurance_scrollView);
        // Read here because the corp code check just below needs the preferences before
        // onViewCreated runs.
        mSharedPref = getContext().getSharedPreferences(
                "com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        etState = (EditText) rootView.findViewById(R.id.et_state);
        etCity = (EditText) rootView.findViewById(R.id.et_city);
        etZipCode = (EditText) rootView.findViewById(R.id.et_zip_code);
//        LOADING DATA
        if (mSharedPref.getString("corpCode", "corpCode")
                .equalsIgnoreCase("CA")) {
            setUserLocationValues();
        }
        // The VIN of the selected vehicle, or an empty string when none is stored.
        vehicleOfInterest = mSharedPref.getString("selectedVehicleVin", "");
        SQLiteDatabase db =
                new DatabaseHelper(getActivity()).getReadableDatabase();
        DatabaseAccessor accessor = new DatabaseAccessor(
                getActivity().getContentResolver());

        // The vehicle details come from application state and supply the unit number, asset id and
        // VIN in every request body.
        vehicleDetail = ((XFDApplication) getActivity().getApplication()).getAppState().getVehicleDetail();

        rlInstruction = rootView.findViewById(R.id.rl_instruction);
        rlUserdetails = rootView.findViewById(R.id.rl_userdetails);
        rlConfirmationText = rootView.findViewById(R.id.rl_confirmationText);
        tvConfirmationText = (TextView) rootView.findViewById(R.id.tv_confirmationText);
        // Returns the five columns in the order given here, which setPersonDetails depends on.
        columnValuesUserDetails = accessor.getDecryptedUserColumns(db,
                FIRSTNAME, LASTNAME, CORP_CODE, ORG_ID, CLI_NO);
        /**
         * Set the Person details
         */
        selectedPosition = mVehicleCountryName.getSelectedItemPosition();
        // Order matters: the person map needs the columns read just above, and the spinner adapter
        // and button listener need the bound views.
        setPersonDetails();
        setSpinnerLayout();
        setRequestButtonValidation();

        sharedPreferences = getActivity().getSharedPreferences(
                "com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        try {
            //Decyrpt
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                mLogin = AesIvCipher.decryptString("AES", sharedPreferences.getString(
                        AesIvCipher.encryptString("AES", "login"), ""));
                lToken = AesIvCipher.decryptString("AES", sharedPreferences.getString(
                        AesIvCipher.encryptString("AES", "ltToken"), null));
                sToken = AesIvCipher.decryptString(
                        "AES", sharedPreferences.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
            } else {
                mLogin = AesKeyCipher.decryptString("AES", sharedPreferences.getString(
                        AesKeyCipher.encryptString("AES", "login"), ""));
                lToken = AesKeyCipher.decryptString("AES", sharedPreferences.getString(
                        AesKeyCipher.encryptString("AES", "ltToken"), null));
                sToken = AesKeyCipher.decryptString(
                        "AES", sharedPreferences.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
            }
        } catch (Exception ex) {
            Log.d("JsonEx:", ex.toString());
        }

        // Created before getUserEmailandPostal, because both request methods add to this queue.
        requestQueue = Volley.newRequestQueue(getContext());
        //Secondary Color Setting
        setSecondaryColor();
        setEmailandPostalListener();
        //Email is selected by default
        email.setChecked(true);
        // Creates the Gson instance and queues the two lookups; their listeners fill the screen
        // later.
        getUserEmailandPostal();
        return rootView;
    }

    private void setUserLocationValues() {
        etZipCode.addTextChangedListener(new TextWatcher() {
            // Text length before each change, so the formatter can tell typing forward from
            // deleting.
            int len = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                String str = etZipCode.getText().toString();
                len = str.length();
                // With 7 characters, the full CA length, the cursor is simply moved to the end.
                if (str.length() == 7) {
                    etZipCode.setSelection(etZipCode.length());
                    return;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Passes the length from before the change, so a dash is inserted only when the
                // text grew.
                setZipCodeWithFomatWhileTyping(len);
            }
        });
    }

    private void setPersonDetails() {
        // Copies the five columns into the map by position; if the list is null or shorter, the
        // exception is logged and only the keys put before the failure stay in the map.
        try {
            mPerson.put(FIRSTNAME, columnValuesUserDetails.get(0));

            mPerson.put(LASTNAME, columnValuesUserDetails.get(1));

            mPerson.put(CORP_CODE, columnValuesUserDetails.get(2));

            mPerson.put(ORG_ID, columnValuesUserDetails.get(3));

            mPerson.put(CLI_NO, columnValuesUserDetails.get(4));
        } catch (Exception ex) {
            Log.d("onErrorResponse", ex.toString());
        }
    }

    CustomSpinner mVehicleCountryName;
    /**
     * Starts at -1 and is overwritten once in onCreateView with the spinner's position after
     * binding.
     */
    int selectedPosition = -1;

    private void setSpinnerLayout() {
        // Marks the first set-up, which onResume uses to choose how the country row is shown.
        isInitialLoad = true;
        mVehicleCountryName.setVisibility(View.VISIBLE);
        vehicleInsuranceSpCountryName2.setVisibility(View.GONE);
        mVehicleCountryName.setSpinnerEventListener(this);

        InsuranceSpinnerAdapter mCustomAdapter = new InsuranceSpinnerAdapter(
                getActivity(), flags, countryNamesWithNoneSelected);

        mVehicleCountryName.setAdapter(mCustomAdapter);

        // Tapping the title rebuilds the adapter, makes the spinner visible and opens its dropdown
        // at once.
        spinnerTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVehicleCountryName.setVisibility(View.VISIBLE);
                mVehicleCountryName.setSpinnerEventListener(InsuranceFragment.this);
                InsuranceSpinnerAdapter mCustomAdapter = new InsuranceSpinnerAdapter(
                        getActivity(), flags, countryNamesWithNoneSelected);

                mVehicleCountryName.setAdapter(mCustomAdapter);
                mVehicleCountryName.performClick();
            }
        });
    }

    private void setRequestButtonValidation() {
        mButtonRequestInsuranceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each required field fails when it is empty after trimming or holds the literal
                // text "null". A failing field gets focus, an error message and a FormTextWatcher
                // that clears the error once text is typed. With several failures, focus ends on
                // the last one checked, so empty city and zip code leave the focus on the zip
                // code.
                if (etAddressLine1.getText().toString().trim().length() == 0 ||
                        etAddressLine1.getText().toString().equals("null")) {
                    requiredDataEntered = false;
                    etAddressLine1.requestFocus();
                    inputAddressLine1.setError(getResources()
                            .getString(R.string.select_address_error));
                    inputAddressLine1.getEditText()
                            .addTextChangedListener(new FormTextWatcher(inputAddressLine1));
                }
                if (etCity.getText().toString().trim().length() == 0 ||
                        etCity.getText().toString().equals("null")) {
                    requiredDataEntered = false;
                    etCity.requestFocus();
                    inputCity.setError(getResources().getString(R.string.select_city_error));
                    inputCity.getEditText()
                            .addTextChangedListener(new FormTextWatcher(inputCity));
                }
                if (etState.getText().toString().trim().length() == 0 ||
                        etState.getText().toString().equals("null")) {
                    requiredDataEntered = false;
                    etState.requestFocus();
                    inputState.setError(getResources().getString(R.string.select_state_error));
                    inputState.getEditText()
                            .addTextChangedListener(new FormTextWatcher(inputState));
                }
                if (etZipCode.getText().toString().trim().length() == 0 ||
                        etZipCode.getText().toString().equals("null")) {
                    requiredDataEntered = false;
                    etZipCode.requestFocus();
                    inputZipCode.setError(getResources().getString(R.string.select_zipcode_error));
                    inputZipCode.getEditText()
                            .addTextChangedListener(new FormTextWatcher(inputZipCode));
                } else if (postal.isChecked() && !isValidZipCode(etZipCode.getText().toString())) {
                    requiredDataEntered = false;
                    etZipCode.requestFocus();
                    inputZipCode.setError(getResources()
                            .getString(R.string.select_valid_zipcode_error));
                    inputZipCode.getEditText()
                            .addTextChangedListener(new FormTextWatcher(inputZipCode));
                }
                // The country error is shown even when other fields also failed, so every problem
                // is shown after one click.
                if (postal.isChecked()) {
                    if (mVehicleCountryName.getFirstVisiblePosition() == 0) {
                        spinnerErrorTextView.setVisibility(View.VISIBLE);
                        viewSpinnerError.setVisibility(View.VISIBLE);
                    }
                }
                if (requiredDataEntered) {
                    if (postal.isChecked()) {
                        // In postal mode a country must still be chosen before sending, and the
                        // click ends here if it was not.
                        if (mVehicleCountryName.getFirstVisiblePosition() == 0) {
                            spinnerErrorTextView.setVisibility(View.VISIBLE);
                            viewSpinnerError.setVisibility(View.VISIBLE);
                            return;
                        }
                    }
                    if (email.isChecked()) {
                        // In email mode the request is blocked with an alert when the email line
                        // is empty or shows the no-email text.
                        String emailAddress = mUserEmail.getText().toString();
                        if (emailAddress.isEmpty()
                                || emailAddress.equals(getString(R.string.dialog_no_email))) {
                            showAppropriateAlert();
                            return;
                        }
                    }
                    try {
                        // The progress dialog shown here is dismissed by the response or error
                        // listener, or by the catch below if building the request throws.
                        ProgressDialogHelper.getInstance().show(getActivity());
                        requestInsuranceCardPostal();
                    } catch (Exception ex) {
                        Log.d("onErrorResponse", ex.toString());
                        ProgressDialogHelper.getInstance().dismiss();
                        NetworkUtils.showErrorDialog(
                                mSharedPref.getString("corpCode", "corpCode"), getContext());
                    }
                } else {
                    // Resets the flag so the next click checks again from a passing state.
                    requiredDataEntered = true;
                }
            }
        });
    }

    private void setEmailandPostalListener() {
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each radio button unchecks the other by hand on click, so exactly one mode stays
                // checked.
                if (postal.isChecked()) {
                    postal.setChecked(false);
                }
                // INVISIBLE keeps the space of the address rows in the layout while hiding them.
                llAddressLines.setVisibility(View.INVISIBLE);
                llCityStateZip.setVisibility(View.INVISIBLE);
                llSelectCountry.setVisibility(View.INVISIBLE);
                view1.setVisibility(View.INVISIBLE);
                view2.setVisibility(View.INVISIBLE);
                inputEmail.setVisibility(View.VISIBLE);
                mScrollView.setEnabled(false);
                mButtonRequestInsuranceCard.setVisibility(View.VISIBLE);
                llRequestButton.setVisibility(View.VISIBLE);
                // Greys the button again when the email line shows "EMAIL NOT FOUND", mirroring
                // what the insurance details listener does in email mode.
                if (mUserEmail.getText().toString().equalsIgnoreCase("EMAIL NOT FOUND")) {
                    mButtonRequestInsuranceCard.setBackgroundColor(getResources().getColor(R.color.light_gray));
                    mButtonRequestInsuranceCard.setClickable(false);
                }
            }
        });
        postal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (email.isChecked()) {
                    email.setChecked(false);
                }
                inputEmail.setVisibility(View.INVISIBLE);
                llAddressLines.setVisibility(View.VISIBLE);
                llCityStateZip.setVisibility(View.VISIBLE);
                llSelectCountry.setVisibility(View.VISIBLE);
                view1.setVisibility(View.VISIBLE);
                mButtonRequestInsuranceCard.setVisibility(View.VISIBLE);
                // Switching to postal clears earlier field errors and turns the button green and
                // clickable again, undoing any greying from a missing email.
                inputAddressLine1.setErrorEnabled(false);
                inputCity.setErrorEnabled(false);
                inputState.setErrorEnabled(false);
                inputZipCode.setErrorEnabled(false);
                mButtonRequestInsuranceCard.setBackgroundColor(getResources().getColor(R.color.btn_green));
                mButtonRequestInsuranceCard.setClickable(true);
            }
        });
    }

    private void getUserEmailandPostal() {
        /**
         * Data is send in json format,Thus to convert object to json gson is used
         */
        gson = new GsonBuilder().create();
        try {
            // The two requests are queued one after the other, and their responses are handled by
            // separate listeners.
            getInsuranceEmail();
            getInsurancePostalMail();
        } catch (Exception ex) {
            Log.d("onErrorResponse", ex.toString());
        }
    }

    String interestedAssestId = null;

    private void showAppropriateAlert() {
        // A single OK button that only closes the dialog, shown when an email request has no email
        // address to use.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(R.string.dialog_no_email);

        builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View view) {
        // Any of the five address fields counts: one tap marks the address as edited for the rest
        // of the fragment's life.
        switch (view.getId()) {
            case R.id.et_addressline_1:
                addressEdited = true;
                break;
            case R.id.et_addressline_2:
                addressEdited = true;
                break;
            case R.id.et_city:
                addressEdited = true;
                break;
            case R.id.et_state:
                addressEdited = true;
                break;
            case R.id.et_zip_code:
                addressEdited = true;
                break;
        }
    }

    /**
     * Getting Email of the User Email By using v2 endpoint REST Web Services
     */
    private void getInsuranceEmail() {
        JSONObject params = new JSONObject();
        // All four fields are set inside one try, so if decrypting or parsing the person id
        // throws, the fields after it are skipped and the request is sent with whatever was put
        // before.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                // The person id is stored as a string, sent as an Integer, and falls back to the
                // key name when absent.
                params.put("psnId", Integer.valueOf(AesIvCipher.decryptString("AES", sharedPreferences.
                        getString(AesIvCipher.encryptString("AES", "psnID"),
                                "psnID"))));
                params.put("corpCd", sharedPreferences.
                        getString("corpCode", "corpCode"));
                params.put("assestId", vehicleDetail.getAstId());
                params.put("cliNo", AesIvCipher.decryptString("AES", sharedPreferences.
                        getString(AesIvCipher.encryptString("AES", "cliNo"),
                                "cliNo")));
            } else {
                params.put("psnId", Integer.valueOf(AesKeyCipher.decryptString("AES", sharedPreferences.
                        getString(AesKeyCipher.encryptString("AES", "psnID"),
                                "psnID"))));
                params.put("corpCd", sharedPreferences.
                        getString("corpCode", "corpCode"));
                params.put("assestId", vehicleDetail.getAstId());
                params.put("cliNo", AesKeyCipher.decryptString("AES", sharedPreferences.
                        getString(AesKeyCipher.encryptString("AES", "cliNo"),
                                "cliNo")));
            }
        } catch (Exception ex) {
            Log.d("JsonEx:", ex.toString());
        }
        final String requestBody = params.toString();
        StringRequest request = new StringRequest(Request.Method.POST,
                "https://api.vehicleservices.example/v2.0/service/data/vehicle/insuranceDetails",
                onPostsLoaded, onPostsError) {
            @Override
            public byte[] getBody() {
                try {
                    // Converts the JSON body to bytes with the platform default charset.
                    return requestBody.getBytes();
                } catch (Exception ex) {
                    Log.d("onErrorResponse", ex.toString());
                    return EMPTY_BODY;
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                // This request also sends the long-term token as X-AUTH-LT, which the other two
                // requests do not.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put(contentType, applicationJson);
                headers.put(xuser, mLogin);
                headers.put("X-AUTH-LT", lToken);
                headers.put(xAuthSt, sToken);
                headers.put("X-DEVICETYPE", "ANDROID");
                return headers;
            }
        };
        requestQueue.add(request);
    }

    @Override
    public void onResume() {
        // Each resume switches back to email mode and clears the address field errors.
        super.onResume();
        // clear field errors
        inputAddressLine1.setErrorEnabled(false);
        inputCity.setErrorEnabled(false);
        inputState.setErrorEnabled(false);
        inputZipCode.setErrorEnabled(false);
        email.setChecked(true);

        if (email.isChecked()) {
            if (postal.isChecked()) {
                postal.setChecked(false);
            }
            llAddressLines.setVisibility(View.INVISIBLE);
            llCityStateZip.setVisibility(View.INVISIBLE);
            llSelectCountry.setVisibility(View.INVISIBLE);
            view1.setVisibility(View.GONE);
            view2.setVisibility(View.GONE);
            inputEmail.setVisibility(View.VISIBLE);
            mScrollView.setEnabled(false);
            mButtonRequestInsuranceCard.setVisibility(View.VISIBLE);
            // A country selected before the pause is remembered in spinnerItemWasSelected, and the
            // current-selection flag is cleared.
            if (isSpinnerItemSelected) {
                isSpinnerItemSelected = false;
                spinnerItemWasSelected = true;
            }
        }

        // When a country is selected, the spinner is swapped for the flag image view, and tapping
        // that image opens a freshly built spinner.
        if (isSpinnerItemSelected) {
            mVehicleCountryName.setVisibility(View.GONE);
            view2.setVisibility(View.GONE);
            vehicleInsuranceSpCountryName2.setVisibility(View.VISIBLE);
            vehicleInsuranceSpCountryName2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mVehicleCountryName.setVisibility(View.VISIBLE);
                    mVehicleCountryName.setSpinnerEventListener(InsuranceFragment.this);
                    InsuranceSpinnerAdapter mCustomAdapter = new InsuranceSpinnerAdapter(
                            getActivity(), flags, countryNamesWithNoneSelected);

                    mVehicleCountryName.setAdapter(mCustomAdapter);

                    mVehicleCountryName.performClick();
                }
            });
        } else if (!spinnerItemWasSelected && !isInitialLoad) {
            spinnerTitle.setVisibility(View.GONE);
            spinnerErrorTextView.setVisibility(View.GONE);
            viewSpinnerError.setVisibility(View.GONE);
            view1.setVisibility(View.GONE);
            view2.setVisibility(View.VISIBLE);
        } else {
            // Otherwise the title and the flag image are shown, the first divider too unless email
            // mode is on, and tapping the image opens the spinner.
            spinnerTitle.setVisibility(View.VISIBLE);
            if (!email.isChecked()) {
                view1.setVisibility(View.VISIBLE);
            }
            view2.setVisibility(View.GONE);
            mVehicleCountryName.setVisibility(View.GONE);
            vehicleInsuranceSpCountryName2.setVisibility(View.VISIBLE);
            vehicleInsuranceSpCountryName2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mVehicleCountryName.setVisibility(View.VISIBLE);
                    mVehicleCountryName.setSpinnerEventListener(InsuranceFragment.this);
                    InsuranceSpinnerAdapter mCustomAdapter = new InsuranceSpinnerAdapter(
                            getActivity(), flags, countryNamesWithNoneSelected);

                    mVehicleCountryName.setAdapter(mCustomAdapter);
                    mVehicleCountryName.performClick();
                }
            });
        }
    }

    /**
     * second service Garage
     * Get Postal Mail Address
     */
    private void getInsurancePostalMail() throws JSONException {
        // Only the person id is inside the try; the unit number and asset id are put outside it,
        // so a JSONException from them goes to the caller, which logs it.
        JSONObject params = new JSONObject();
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                params.put("psnId", Integer.valueOf(AesIvCipher.decryptString("AES", sharedPreferences.
                        getString(AesIvCipher.encryptString("AES", "psnID"),
                                "psnID"))));
            } else {
                params.put("psnId", Integer.valueOf(AesKeyCipher.decryptString("AES", sharedPreferences.
                        getString(AesKeyCipher.encryptString("AES", "psnID"),
                                "psnID"))));
            }
        } catch (Exception ex) {
            Log.d("JsonEx:", ex.toString());
        }
        params.put("newUnitNo", vehicleDetail.getUnitNo());
        params.put("assestId", vehicleDetail.getAstId());

        final String requestBody = params.toString();
        StringRequest request = new StringRequest(Request.Method.POST,
                "https://api.vehicleservices.example/v2.0/service/data/vehicle/garagedAddress",
                onPostsLoadedGaraged, onPostsErrorGaraged) {
            @Override
            public byte[] getBody() {
                try {
                    return requestBody.getBytes();
                } catch (Exception ex) {
                    Log.d("onErrorResponse", ex.toString());
                    return EMPTY_BODY;
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                // No long-term token header here, only the user and short-term token.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put(contentType, applicationJson);
                headers.put(xuser, mLogin);
                headers.put(xAuthSt, sToken);
                headers.put("X-DEVICETYPE", "ANDROID");
                return headers;
            }
        };
        requestQueue.add(request);
    }

    private void setZipCodeWithFomatWhileTyping(int len) {
        // For other corp codes the dash would go after five characters; this method is only called
        // from the CA typing watcher.
        int maxAllowedCharacter = 6;
        if (mSharedPref.getString("corpCode", "corpCode")
                .equalsIgnoreCase("CA")) {
            maxAllowedCharacter = 4;
            maxLength = 7;
            // The second setFilters replaces the first, so only the 7-character length filter
            // stays on the field.
            etZipCode.setFilters(new InputFilter[] {
                    new InputFilter.AllCaps()
            });
            etZipCode.setInputType(InputType.TYPE_CLASS_TEXT);
            etZipCode.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(maxLength)
            });
        }
        String str = etZipCode.getText().toString();
        // The dash is inserted only when the text just reached the trigger length by growing. For
        // CA, typing the fourth character of K1A0 gives K1A-0, with the dash at index
        // maxAllowedCharacter - 1 = 3.
        if (str.length() == maxAllowedCharacter && len < str.length()) {
            str = new StringBuilder(str).insert(maxAllowedCharacter - 1, "-").toString();
            etZipCode.setText(str);
            etZipCode.setSelection(etZipCode.length());
        }
    }

    /**
     * CA defaults: dash after 3 characters and at most 7 in total; onViewCreated sets 5 and 10 for
     * every other corp code.
     */
    private int characterAfterDash = 3;
    private int maxLength = 7;

    public void showTouchId() {
        // Nothing is shown when the fragment is no longer attached to an activity.
        if (getActivity() != null) {
            ProgressDialogHelper.getInstance().show(getActivity());
            ProgressDialogHelper.getInstance().show(getActivity());
            // Passes this fragment as the listener, so the login result comes back to
            // onTouchIdSuccess or onTouchIdFailure.
            DialogFragment newFragment = TouchIdLoginFragment.newInstance(InsuranceFragment.this);
            newFragment.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");
            if (newFragment.isVisible()) {
                ProgressDialogHelper.getInstance().dismiss();
            }
        }
    }

    private void displayNoInfoLayout() {
        // Hides every form section and shows only the no-info prompt; the listeners use it for
        // null bodies, parse failures and first-request errors.
        mScrollView.setVisibility(View.GONE);
        mButtonRequestInsuranceCard.setVisibility(View.GONE);
        llRequestButton.setVisibility(View.GONE);
        rlUserdetails.setVisibility(View.GONE);
        llInfoModes.setVisibility(View.GONE);
        rlInstruction.setVisibility(View.GONE);
        llNoInfoAvailable.setVisibility(View.VISIBLE);
    }

    /**
     * Setting up the values in Jsonobject and later converting it to json format
     */
    private void requestInsuranceCardPostal() {
        // Hides the cursor and clears focus on the focused address field before the request is
        // built.
        View v = getFocussedView(etAddressLine1, etCity, etState, etZipCode);
        if (v != null) {
            EditText editText = (EditText) v;
            editText.setCursorVisible(false);
            editText.clearFocus();
        }
        RequestInsurance mRequestInsurance = new RequestInsurance();
        RequestInsurance.Data data = mRequestInsurance.new Data();

        // Breakdown value from preferences, falling back to the key name when absent.
        data.setBkdn(sharedPreferences.getString("bkdn", "bkdn").trim());
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                data.setPersonId(AesIvCipher.decryptString("AES", sharedPreferences.
                        getString(AesIvCipher.encryptString("AES", "psnID"),
                                "psnID")));
            } else {
                data.setPersonId(AesKeyCipher.decryptString("AES", sharedPreferences.
                        getString(AesKeyCipher.encryptString("AES", "psnID"),
                                "psnID")));
            }
        } catch (Exception ex) {
            ex.getMessage();
            Log.d("JsonEx:", ex.toString());
        }
        // Every person value is trimmed, so each key must be present in the map filled by
        // setPersonDetails.
        String cliNo = mPerson.get(CLI_NO).trim();
        String corpCode = mPerson.get(CORP_CODE).trim();
        String firstName = mPerson.get(FIRSTNAME).trim();
        String lastName = mPerson.get(LASTNAME).trim();
        String orgID = mPerson.get(ORG_ID).trim();
        // The organization and the person's organization id are both set from the ORG_ID column.
        String organization = mPerson.get(ORG_ID).trim();
        data.setCliNo(cliNo);
        data.setCorpCd(corpCode);
        data.setPersonFirstName(firstName);
        data.setPersonLastName(lastName);
        data.setPersonOrgID(orgID);
        data.setOrgID(organization);
        // Registration fields are optional: a missing odometer or title owner is not sent, while a
        // missing expiry date or VIN is sent as an empty string.
        if (mRegInfo.getOdometer() != null) {
            data.setOdometer(mRegInfo.getOdometer().trim());
        }
        if (mRegInfo.getRegExprtnDt() != null) {
            data.setDriverSetExpireDate(mRegInfo.getRegExprtnDt().trim());
        } else {
            data.setDriverSetExpireDate("");
        }
        String ttlowen = mRegInfo.getTtlOwn();
        if (mRegInfo.getTtlOwn() != null) {
            data.setTtlOwn(mRegInfo.getTtlOwn().trim());
        }
        if (vehicleDetail.getVin() != null) {
            data.setVin(vehicleDetail.getVin().trim());
        } else {
            data.setVin("");
        }
        data.setUnitNo(vehicleDetail.getUnitNo().trim());
        data.setAssestID(vehicleDetail.getAstId().trim());
        // The email is sent only when it is not blank after trimming, while the phone is always
        // read and trimmed.
        if (mInsuranceRoot.getEmail() != null && !mInsuranceRoot.getEmail().trim().equalsIgnoreCase("")) {
            data.setEmail(mInsuranceRoot.getEmail().trim());
        }
        data.setPhoneNumber(mInsuranceRoot.getPhone().trim());
        // The mail flag is "no" for email mode and "yes" for postal mode.
        if (email.isChecked()) {
            data.setMail("no");
        } else {
            data.setMail("yes");
        }

        // If no address field was tapped, the eligible address from the insurance details is sent
        // trimmed; otherwise the field text is sent as typed, without trimming, including any "-"
        // placeholders.
        if (!addressEdited) {
            data.setAddrLine1(mEligibleInfo.getAddrLine1().trim());
            if (mEligibleInfo.getAddrLine2() != null) {
                data.setAddrLine2(mEligibleInfo.getAddrLine2().trim());
            }
            data.setCityNM(mEligibleInfo.getCityNm().trim());
            data.setState(mEligibleInfo.getStProvAbbr().trim());
            data.setPostCode(mEligibleInfo.getPostcode().trim());
        } else {
            data.setAddrLine1(etAddressLine1.getText().toString());
            data.setAddrLine2(etAddressLine2.getText().toString());
            data.setCityNM(etCity.getText().toString());
            data.setState(etState.getText().toString());
            data.setPostCode(etZipCode.getText().toString());
        }
        /**
         * Jsonobject value added,later converting it to json format
         */

        mRequestInsurance.setData(data);
        /**
         * Converting the Datad to Json Format to send the data to URL StirngURL
         */
        final String requestBody = gson.toJson(mRequestInsurance);
        final StringRequest request = new StringRequest(
                Request.Method.POST,
                "https://api.vehicleservices.example/v2.0/service/data/vehicle/submitInsuranceRequest",
                onPostsLoadedInsuranceCard, onPostsErrorInsuranceCard) {
            @Override
            public byte[] getBody() {
                try {
                    return requestBody.getBytes();
                } catch (Exception ex) {
                    Log.d("onErrorResponse", ex.toString());
                    return EMPTY_BODY;
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put(contentType, applicationJson);
                headers.put(xuser, mLogin);
                headers.put("X-AUTH-ST", sToken);
                headers.put("X-DEVICETYPE", "ANDROID");
                return headers;
            }
        };
        requestQueue.add(request);
    }

    private View getFocussedView(View... views) {
        // Checks the views in argument order and returns the first focused one, or null if none
        // has focus.
        for (View v : views) {
            if (v.isFocused()) {
                return v;
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells the host this fragment takes part in the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so every field used here is already bound.
        mSharedPref = getContext().getSharedPreferences(
                "com.element.xceleratedrivers.sharedprefs",
                Context.MODE_PRIVATE);
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                // The short token is kept apart from sToken because the error listeners compare it
                // with "Expired".
                mShortToken = AesIvCipher.decryptString(
                        "AES", mSharedPref.getString(AesIvCipher.encryptString("AES", "stToken"),
                                ""));
            } else {
                mShortToken = AesKeyCipher.decryptString("AES", mSharedPref.getString(
                        AesKeyCipher.encryptString("AES", "stToken"),
                        ""));
            }
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        application = (XFDApplication) getActivity().getApplication();
        String corpCode = mSharedPref.getString("corpCode", "corpCode");
        // Every corp code other than CA gets numeric input, a dash after 5 digits and at most 10
        // characters, which fits the 5- or 10-character rule in isValidZipCode.
        if (!corpCode.equalsIgnoreCase("CA")) {
            etZipCode.setInputType(InputType.TYPE_CLASS_NUMBER);
            characterAfterDash = 5;
            maxLength = 10;
        }
        editTextClickListeners();
    }

    private void editTextClickListeners() {
        // Every address field reports taps to onClick, which marks the address as edited.
        etAddressLine1.setOnClickListener(this);
        etAddressLine2.setOnClickListener(this);
        etCity.setOnClickListener(this);
        etState.setOnClickListener(this);
        etZipCode.setOnClickListener(this);
        addZipCodeTextEditListener();
    }

    private void addZipCodeTextEditListener() {
        etZipCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // The watcher takes itself off before calling setText and puts itself back
                    // after, so its own edit does not call it again.
                    etZipCode.removeTextChangedListener(this);
                    String zipCode = etZipCode.getText().toString();
                    String sampleString =
                            getResources().getString(R.string.notavailable);
                    // Text equal to the R.string.notavailable resource is left as it is.
                    if (!zipCode.equalsIgnoreCase(sampleString)) {
                        etZipCode.setMaxEms(maxLength);
                        etZipCode.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
                        // All dashes are removed, then one is put back after characterAfterDash
                        // characters. For a non-CA code, 123456 becomes 12345-6; for CA, K1A0
                        // becomes K1A-0.
                        String dollarsFormatedString = zipCode.replaceAll("-", "");
                        if (dollarsFormatedString != null &&
                                !dollarsFormatedString.equals("")) {
                            if (dollarsFormatedString.length() >
                                    characterAfterDash) {
                                dollarsFormatedString =
                                        new StringBuilder(dollarsFormatedString).insert(
                                                characterAfterDash, "-").toString();
                            }
                            etZipCode.setText(dollarsFormatedString);
                        }
                    }
                    etZipCode.addTextChangedListener(this);
                    // Keeps the cursor at the end after the text is rewritten.
                    etZipCode.setSelection(etZipCode.getText().toString().length());
                } catch (Exception e) {
                    Log.d("", "Zip Code Exception:" +
                            e.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    @Override
    public void onSpinnerOpened(Spinner spin) {
        // While the dropdown is open, both the title and the flag image are hidden.
        spinnerTitle.setVisibility(View.GONE);
        vehicleInsuranceSpCountryName2.setVisibility(View.GONE);
    }

    @Override
    public void onSpinnerClosed(Spinner spin) {
        // Position 0, the placeholder, or -1, nothing chosen, brings the title back.
        if (mVehicleCountryName.getSelectedItemPosition() == 0 ||
                mVehicleCountryName.getSelectedItemPosition() == -1) {
            spinnerTitle.setVisibility(View.VISIBLE);
            view1.setVisibility(View.VISIBLE);
            view2.setVisibility(View.GONE);
        } else if (mVehicleCountryName.getSelectedItemPosition() > 0) {
            // A real country hides the title and the spinner error and records the selection for
            // onResume.
            isSpinnerItemSelected = true;
            spinnerTitle.setVisibility(View.GONE);
            spinnerErrorTextView.setVisibility(View.GONE);
            viewSpinnerError.setVisibility(View.GONE);
            view1.setVisibility(View.GONE);
            view2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * After a successful fingerprint login, the garaged address and the insurance details are
     * requested again. The card submission is sent again only when it was the failed request.
     */
    @Override
    public void onTouchIdSuccess() {
        try {
            // Only getInsurancePostalMail declares the JSONException, so if it throws, the card
            // retry and the details request below are skipped.
            getInsurancePostalMail();
            if (cardRequestRetry) {
                cardRequestRetry = false;
                requestInsuranceCardPostal();
            }
            getInsuranceEmail();
        } catch (JSONException ex) {
            Log.d("onErrorResponse", ex.toString());
        }
    }

    @Override
    public void onTouchIdFailure() {
        // Dismisses the progress dialog that showTouchId opened.
        Log.d("onTouchIdFailure", "onTouchIdFailure");
        if (ProgressDialogHelper.getInstance() != null) {
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    /**
     * Attached to a field only after it fails validation.
     */
    public class FormTextWatcher implements TextWatcher {
        private final TextInputLayout textInputLayout;

        public FormTextWatcher(TextInputLayout textInputLayout) {
            this.textInputLayout = textInputLayout;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // The error is cleared as soon as the field has any text, and the watcher stays
            // attached afterwards.
            if (charSequence.length() > 0) {
                textInputLayout.setError(null);
                textInputLayout.setErrorEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    /**
     * isInitialLoad is set true by setSpinnerLayout, and spinnerItemWasSelected by onResume when a
     * selection was made before the pause; onResume uses both to choose how the country row is
     * shown.
     */
    private boolean isInitialLoad = false;
    private boolean spinnerItemWasSelected = false;

    private boolean isValidZipCode(String str) {
        boolean isValidZ = false;
        if (mSharedPref.getString("corpCode", "corpCode")
                .equalsIgnoreCase("CA")) {
            // For "CA", only letters, digits and the dash are accepted, and the length must be
            // exactly 7.
            if (str.matches("[a-zA-Z0-9-]+") && str.length() == 7) {
                isValidZ = true;
            }
        } else {
            // Other corp codes are checked by length only, with no check on the characters, so
            // 12345 and 12345-6789 pass and 123456 fails.
            if (str.length() == 5 || str.length() == 10) {
                isValidZ = true;
            }
        }
        return isValidZ;
    }

}
