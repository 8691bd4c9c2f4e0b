package obronor.elementfleet.tech.obronor.myinformation;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.home.HomeFragment;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.DialogHelper;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * Implements the click listener so every edit link and button routes through onClick, and
 * TouchIdListener so the fingerprint dialog opened by promptTouchId can report success or failure
 * back to this fragment.
 */
public class MyInfoFragment2 extends Fragment implements View.OnClickListener, TouchIdListener {

    /**
     * Every request URL except the state list is built by appending a path to this base, so
     * changing the host or API version here moves all of them together.
     */
    private static final String SERVICES_BASE_URL = "https://api.mobileservice.example/v2.0/service";
    private static final String DRIVER_DETAILS_URL = SERVICES_BASE_URL + "/data/driver/driverDetails";
    private static final String ADDRESS_SAVE_URL = SERVICES_BASE_URL + "/data/driver/saveDriverInfo";
    private static final String SCRUB_ADDRESS_URL = SERVICES_BASE_URL + "/data/driver/addressScrubAndCheckVehPrompt";
    private static final String PERSONALIZE_CONTACTS_URL = SERVICES_BASE_URL + "/app/personalize/contact";
    private static final String CHECK_SC_POLICY_FOR_ADD_UPDATE = SERVICES_BASE_URL + "/data/driver/checkSCPolicyForAddressUpdate";
    private static final String SEARCH_ON_ZIP_CODE = SERVICES_BASE_URL + "/data/driver/searchOnZipCode";
    private static final String COUNTRY_US = "US";
    /**
     * Decrypted short-term token read once in onViewCreated; the error callbacks compare it with
     * expiredToken to decide whether a failure is an authentication problem. It stays empty if
     * decryption throws.
     */
    private String stToken = "";
    private SharedPreferences prefs;
    /**
     * Ends with an open query parameter; loadStates appends the corp code, turning FA into US, so
     * the final request reads the state list for that country.
     */
    private String stateURL = SERVICES_BASE_URL + "/data/vehicle/duplicate/registration/getStateList" + "?countryCod=" ;

    //account policy
    ArrayList<AccountPolicy> policies ;
    /**
     * The policy check's "message" value; "Success" and "No record found" drive different branches
     * there, and the raw value is sent again inside clientPolicyDetails.
     */
    String message;
    String addressOverride;

    private Spinner stateSpinner;
    /**
     * Set by the spinner listener from stateCodes at the chosen position; sent as "state" in the
     * scrub body and as "stateTo" in the save body.
     */
    String selectedState = "";
    String blankText = "";
    ArrayList<String> stateNames = new ArrayList<>();
    /**
     * Backs the state spinner directly. Position 0 is used as the state to show first:
     * showAddress, a zip suggestion, the address edit link and a scrub result all put a state
     * there, and loadStates appends the fetched codes after it and removes duplicates.
     */
    ArrayList<String> stateCodes = new ArrayList<>();

    /**
     * Backing list for zipAdapter; parseZipResults clears and refills it in place, so the adapter
     * and this list must stay the same object.
     */
    ArrayList<SearchItem> zipResults = new ArrayList<>();
    MyAutoCompleteTextView zipField;

    String addrUpdateFeature;
    Bundle arguments;
    /**
     * Zip or postal text with dashes removed, set by the zip watcher once it reaches five
     * characters and read by buildZipSearchBody.
     */
    String zipCode;
    /**
     * Static, so its value is shared by every instance of this fragment; onViewCreated resets it
     * to false. The scrub warning flow sets it true when a warned address is submitted again, the
     * save body carries it, and scrub errors, the no-message scrub result and a save success set
     * it back to false.
     */
    public static boolean codeByPass = false;
    /**
     * Position where the zip watcher inserts a dash, and the field's maximum length. CA keeps 3
     * and 7, so "K1A0B1" becomes "K1A-0B1"; any other corp code gets 5 and 10, so "787011234"
     * becomes "78701-1234".
     */
    private int zipSplitIndex = 3;
    private int maxZipLength = 7;
    private ScrollView scrollView;
    private TextView noInfoView;
    private RequestHelper requester;

    SearchAdapter zipAdapter;

    LinearLayout scPolicyLayout;
    private TextView cancelButton;
    private LinearLayout submitButtonLayout,alternateEmailLayout,alternatePhoneLayout;
    private Button submitButton;

    /**
     * Text of the alternate email or phone field when editing starts, restored by cancelEdit; this
     * can be the "not available" placeholder.
     */
    private String savedEmail,savedPhone;
    /**
     * Value sent by saveEmail or savePhone; submit fills it from the field being edited, with
     * dashes removed for a phone.
     */
    private String pendingValue;

    /**
     * The address as the server returned it. cancelEdit restores the edit fields from these, the
     * save body sends them as the "from" values, and they are handed to the vehicle-selection
     * fragment.
     */
    String previousState,city,county,addressLine1,addressLine2,postalCode,breakdown;
    ArrayAdapter stateAdapter;

    private TextView clientNumberView;
    private TextView recordNumberView;

    private TextView driverAddressView;
    private TextView businessMailView;
    private TextView breakdownNumberView;
    private TextView breakdownNameView;
    private TextView alternateEmailEdit;
    private TextView alternatePhoneEdit;
    private EditText alternateEmailField;
    private EditText alternatePhoneField;
    private TextView alternateEmailError;
    private TextView alternatePhoneError;
    private Button addAlternateButton;

    /**
     * One of PHONE_TAG, EMAIL_TAG or ADDRESS_TAG, set when an edit starts. cancelEdit and submit
     * call equalsIgnoreCase on it, so they rely on an edit having begun; the cancel and submit
     * buttons are made visible only by the three enter-edit methods.
     */
    private String editMode;
    /**
     * Phone text captured in enterPhoneEdit after the placeholder has been cleared, so it is empty
     * when no phone was stored; sent as "oldPh" in the phone body and passed to the add-contact
     * fragment.
     */
    private String oldPhone;

    private TextView addressEditView;
    private LinearLayout editAddressLayout;
    private EditText addressLine1Field;
    private EditText addressLine2Field;
    private EditText cityField;
    private EditText countryField;
    private TextView postalCodeLabel,provinceLabel,countryLabel;

    TextView addressErrorView;
    TextView cityError;
    TextView zipError;
    TextView driverCountyLabel;
    TextView cityStateZipLabel;
    TextView scPolicyText;
    TextView countyError;
    TextView errorCounty;

    /**
     * Edit-mode tags compared case-insensitively with editMode and with the type passed to
     * saveContactField.
     */
    String PHONE_TAG = "phone";
    String EMAIL_TAG = "email";
    String ADDRESS_TAG = "address";
    /**
     * Tag given to each RequestHelper created here except the one in loadStates.
     */
    private static final String REQUEST_TAG = "my_info";

    private NotificationListener interactionListener;

    /**
     * Set when a save, zip search or policy check fails authentication; onTouchIdSuccess clears it
     * and re-runs saveContactField with the current editMode.
     */
    private boolean touchIdRetry = false;

    Boolean addressUpdateAllowed = false;

    private String expiredToken = "Expired";
    String volleyErrorText = "Volley Error";
    String authErrorText = "AuthFailureError";

    /**
     * The parent fragment cast to InfoCallback; it receives the driver's name and displayed
     * address after a successful load, and onDismiss after a fingerprint success.
     */
    private InfoCallback listener;
    public String emptyText = "";


    /**
     * Casts the given fragment to InfoCallback, turning a failed cast into a ClassCastException
     * that names the fragment. A null fragment casts without error, so listener becomes null;
     * parseDriverDetails tries again before using it.
     */
    public void setListener(Fragment frag) {
        try {
            listener = (InfoCallback) frag;
        } catch (ClassCastException e) {
            throw new ClassCastException(frag.toString() + " must implement Listener");
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Plain preferences holding the encrypted tokens, the encrypted ids and the unencrypted
        // corp code and client number read throughout this class.
        prefs  = this.getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        // Starts each new screen with the bypass flag off, so a true value left by an earlier
        // instance is not sent in this instance's save body.
        codeByPass = false;

        SharedPreferences sharedPrefsSharedPref1 = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed1 = sharedPrefsSharedPref1.edit();
        ed1.putString("previousAddress", blankText);
        ed1.apply();

        // The preference key is itself encrypted before the lookup, and the stored value is
        // decrypted afterwards; the cipher class is chosen by API level 27 and must match the one
        // used when the value was written. On any exception the token stays empty and the failure
        // is only logged.
        try {
            if(Build.VERSION.SDK_INT >= 27) {
                stToken = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
            } else {
                stToken = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        // Views must be bound before fetchDriverDetails, because its callbacks write into them and
        // read the breakdown view later.
        bindViews(view);
        setListener(getParentFragment());
        fetchDriverDetails();
        // loadStates shows the progress dialog again and dismisses it in each of its callbacks; it
        // is declared to throw AuthFailureError, which is only printed here.
        try {
            ProgressDialogHelper.getInstance().show(getActivity());
            loadStates();
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }

        // Missing corp code falls back to the literal "corpCode", which matches no branch here, so
        // the non-CA zip split of 5 and length 10 apply.
        String corpCode = prefs.getString("corpCode", "corpCode");

        if(!corpCode.equalsIgnoreCase("CA")){
            zipSplitIndex = 5;
            maxZipLength = 10;
        }
        // MX drivers never see the address edit link; the later policy check only enables or
        // disables it, so it stays hidden.
        if(corpCode.equalsIgnoreCase("MX")){
            addressEditView.setVisibility(View.GONE);
        }

        addressLine1Field.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    addressLine1Field.getBackground().setColorFilter(getResources().getColor(R.color.color_black, getActivity().getTheme()), PorterDuff.Mode.SRC_ATOP);
                    addressErrorView.setVisibility(View.GONE);
                }
            }
        });

        // Same reset for the city field and its error label.
        cityField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    cityField.getBackground().setColorFilter(getResources().getColor(R.color.color_black, getActivity().getTheme()), PorterDuff.Mode.SRC_ATOP);
                    cityError.setVisibility(View.GONE);
                }
            }
        });

        // Same reset for the county field; it uses countyError, the label validateAddress shows
        // for an empty county.
        countryField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    countryField.getBackground().setColorFilter(getResources().getColor(R.color.color_black, getActivity().getTheme()), PorterDuff.Mode.SRC_ATOP);
                    countyError.setVisibility(View.GONE);
                }
            }
        });

        // Formats the zip as the user types and starts a zip search once five characters are
        // present.
        zipField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // While the dropdown is writing a chosen suggestion into the field, formatting and
                // searching are skipped, so picking an item does not trigger another search.
                if (zipField.isPerformingCompletion()) {
                    return;
                }

                if (s != null) {
                    zipField.getBackground().setColorFilter(getResources().getColor(R.color.color_black, getActivity().getTheme()), PorterDuff.Mode.SRC_ATOP);
                    zipError.setVisibility(View.GONE);
                    // The listener is removed before setText and added back after, otherwise
                    // setText would call this method again and recurse on every reformat.
                    zipField.removeTextChangedListener(this);

                    String formattedText = zipField.getText().toString();
                    // The "not available" placeholder is left as it is instead of being given a
                    // dash.
                    if (!formattedText.equalsIgnoreCase(getResources().getString(R.string.notavailable))) {
                        zipField.setMaxEms(maxZipLength);
                        zipField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxZipLength)});
                        // Strips every dash and inserts a single one at zipSplitIndex. With index
                        // 5, "787011" becomes "78701-1"; with CA's index 3, "K1A0" becomes
                        // "K1A-0". Text no longer than the index gets no dash.
                        String v = formattedText.replaceAll("-", "");
                        if (v != null && !v.equals("")) {
                            if (v.length() > zipSplitIndex) {
                                v = new StringBuilder(v).insert(zipSplitIndex, "-").toString();
                            }
                            formattedText = v;
                            zipField.setText(formattedText);
                        }
                    }
                    zipField.addTextChangedListener(this);
                    // setText moves the cursor to the start, so it is put back at the end to let
                    // typing continue naturally.
                    zipField.setSelection(zipField.getText().toString().length());

                    // Once the zip without dashes has at least five characters, the keyboard is
                    // closed and searchZip runs; "7870" does not search, "78701" does, and each
                    // later change of at least five characters searches again.
                    if(prefs.getString("corpCode", "corpCode").equalsIgnoreCase("FA")){
                        if (!zipField.getText().toString().equalsIgnoreCase("")) {
                            zipCode  = zipField.getText().toString().replace("-","").trim();
                            if(zipCode.length() >=5){
                                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(zipField.getWindowToken(), 0);
                                searchZip();
                            }
                        }
                    }else {
                        // Same trigger for every other corp code: five or more characters without
                        // dashes start a search.
                        if (!zipField.getText().toString().equalsIgnoreCase("")) {
                            zipCode  = zipField.getText().toString().replace("-","").trim();
                            if(zipCode.length() >=5){
                                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(zipField.getWindowToken(), 0);
                                searchZip();
                            }
                        }
                    }
                }
            }
        });

        // The adapter wraps zipResults itself, which lets parseZipResults update suggestions by
        // refilling that list and notifying.
        zipAdapter = new SearchAdapter(getActivity(),R.layout.layout_zipsearch, zipResults);
        zipField.setAdapter(zipAdapter);
        // A chosen suggestion fills city and county and writes its state into stateCodes position
        // 0; that set needs an entry already at 0. loadStates then rebuilds the spinner adapter
        // with that state first.
        zipField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                SearchItem selectedItem = zipAdapter.getItemAt(i);
                String city = selectedItem.getCity();
                String state = selectedItem.getState();
                String county = selectedItem.getCounty();
                cityField.setText(city);
                countryField.setText(county);
                stateCodes.set(0, state);
                try {
                    loadStates();
                } catch (AuthFailureError e) {
                    e.printStackTrace();
                }

            }
        });
        // Created empty before any policy response is handled; checkAddressPolicy clears and
        // refills it, and the scrub and save bodies iterate over it.
        policies = new ArrayList<>();

        alternateEmailEdit.setOnClickListener(this);
        alternatePhoneEdit.setOnClickListener(this);
        alternatePhoneEdit.setOnClickListener(this);
        alternateEmailEdit.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        addAlternateButton.setOnClickListener(this);
        addressEditView.setOnClickListener(this);

        // The spinner items are state codes, so the selected code is read from stateCodes at the
        // same position and also written into the selected view.
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                selectedState = stateCodes.get(position);
                if (view != null) {
                    ((TextView) view).setText(selectedState);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Formats the alternate phone as 3-3-4 digits while typing, for example "5551234567"
        // becomes "555-123-4567" and "55512" becomes "555-12"; the length filter of 12 fits ten
        // digits and two dashes.
        alternatePhoneField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Removed before setText and re-added afterwards to avoid recursive calls from
                    // the field's own update.
                    alternatePhoneField.removeTextChangedListener(this);
                    String formattedText = alternatePhoneField.getText().toString();
                    // The placeholder text is not reformatted.
                    if (!formattedText.equalsIgnoreCase(getResources().getString(R.string.notavailable))) {
                        alternatePhoneField.setMaxEms(12);
                        alternatePhoneField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});

                        String v = formattedText.replaceAll("-", "");
                        if (v != null && !v.equals("")) {
                        if (v.length() > 6) {
                                v = new StringBuilder(v).insert(3, "-").insert(7,"-").toString();
                            }
                        else  if (v.length() > 3) {
                                v = new StringBuilder(v).insert(3, "-").toString();
                            }
                            formattedText = v;
                            alternatePhoneField.setText(formattedText);
                        }
                    }
                    alternatePhoneField.addTextChangedListener(this);
                    alternatePhoneField.setSelection(alternatePhoneField.getText().toString().length());
                } catch (Exception e) {
                    alternatePhoneField.addTextChangedListener(this);
                }
            }
        });

        // Read at the end of view creation, but showAddress only reads it once the details
        // response arrives, so the value is set by then.
        arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the profile layout; all view lookups happen later in bindViews, called from
        // onViewCreated.
        return inflater.inflate(R.layout.fragment_myinfo_profile,container,false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is kept as a NotificationListener only when it implements that interface;
        // otherwise the mismatch is logged and interactionListener stays null.
        if(context instanceof NotificationListener){
            interactionListener = (NotificationListener)context;
        }else {
            Log.d("onAttach: "," must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the requests sent under REQUEST_TAG. loadStates uses an empty
        // tag and is not cancelled here.
        XFDApplication.getInstance().cancelPendingRequests(REQUEST_TAG);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindViews(View view) {
        // Reads the same preferences file as onViewCreated; the CA check below needs it before the
        // rest of onViewCreated runs.
        prefs  = this.getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        clientNumberView = view.findViewById(R.id.tv_client_number);
        recordNumberView = view.findViewById(R.id.tv_record_number);
        driverAddressView = view.findViewById(R.id.tv_driver_address);
        businessMailView = view.findViewById(R.id.tv_business_mail);
        breakdownNumberView = view.findViewById(R.id.tv_breakdown_number);
        breakdownNameView = view.findViewById(R.id.tv_breakdown_name);
        alternateEmailEdit = view.findViewById(R.id.tv_alternate_email_edit);
        alternatePhoneEdit = view.findViewById(R.id.tv_alternate_phone_edit);
        alternateEmailField = view.findViewById(R.id.edt_alternate_email);
        alternatePhoneField = view.findViewById(R.id.edt_alternate_phone);
        submitButtonLayout = view.findViewById(R.id.ll_submit_button);
        submitButton = view.findViewById(R.id.btn_submit_fields);
        cancelButton = view.findViewById(R.id.tv_my_info_cancel_btn);
        alternateEmailLayout = view.findViewById(R.id.ll_alternate_email_layout);
        alternatePhoneLayout = view.findViewById(R.id.ll_alternate_phone_layout);
        addAlternateButton = view.findViewById(R.id.btn_add_alternate);
        scrollView = view.findViewById(R.id.sv_driver_details);
        noInfoView = view.findViewById(R.id.tv_my_info_no_info);
        alternateEmailError = view.findViewById(R.id.tv_alternate_email_error);
        alternatePhoneError = view.findViewById(R.id.tv_alternate_phone_error);

        addressEditView = view.findViewById(R.id.tv_alternate_address_edit);
        editAddressLayout = view.findViewById(R.id.linear_editAddress);
        addressLine1Field = view.findViewById(R.id.edt_address_line_1);
        addressLine2Field = view.findViewById(R.id.edt_address_line_2);
        cityField = view.findViewById(R.id.edt_city);
        stateSpinner = view.findViewById(R.id.edt_state);
        countryField = view.findViewById(R.id.edt_country);
        postalCodeLabel = view.findViewById(R.id.txtpostal_code);
        provinceLabel = view.findViewById(R.id.txt_province);
        countryLabel = view.findViewById(R.id.txt_country);
        scPolicyLayout = view.findViewById(R.id.linear_scpolicyaddressupdate_flag);
        // The zip field is the custom autocomplete view, which supplies isPerformingCompletion and
        // the suggestion dropdown used by the watcher and adapter.
        zipField = (MyAutoCompleteTextView) view.findViewById(R.id.autoCompleteTextView1);
        scPolicyText = view.findViewById(R.id.txt_scpolicyaddressupdate);
        addressErrorView = view.findViewById(R.id.tv_address_error_1);
        cityError = view.findViewById(R.id.tv_city_error_1);
        zipError = view.findViewById(R.id.tv_zip_error_1);
        countyError = view.findViewById(R.id.tv_county_error_1);
        driverCountyLabel = view.findViewById(R.id.tv_driver_address_county);
        cityStateZipLabel = view.findViewById(R.id.tv_driver_address_city_state_zip);
        errorCounty = view.findViewById(R.id.error_county);

        // For CA the postal and province labels are given CA strings, the county label, field and
        // error are hidden, and the zip keyboard shows a Done action.
        if(prefs.getString("corpCode", "corpCode").equalsIgnoreCase("CA")) {
            provinceLabel.setText(getResources().getString(R.string.ca_postalcode));
            postalCodeLabel.setText(getResources().getString(R.string.ca_province));
            countryLabel.setVisibility(View.GONE);
            countryField.setVisibility(View.GONE);
            errorCounty.setVisibility(View.GONE);
            zipField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        // Touching the phone field clears its error state and empties the "not available"
        // placeholder so the user types into a blank field. Returning false lets the normal touch
        // handling still place focus and the cursor.
        alternatePhoneField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                alternatePhoneError.setVisibility(View.GONE);
                alternatePhoneField.getBackground().setColorFilter(getResources().getColor(R.color.text_color_black, getActivity().getTheme()), PorterDuff.Mode.SRC_ATOP);
                if (alternatePhoneField.getText().toString().equalsIgnoreCase(getResources().getString(R.string.notavailable))) {
                    alternatePhoneField.setText("");
                }
                return false;
            }
        });

        // Same touch behaviour for the alternate email field and its placeholder.
        alternateEmailField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                alternateEmailError.setVisibility(View.GONE);
                alternateEmailField.getBackground().setColorFilter(getResources().getColor(R.color.text_color_black, getActivity().getTheme()), PorterDuff.Mode.SRC_ATOP);

                if (alternateEmailField.getText().toString().equalsIgnoreCase(getResources().getString(R.string.notavailable))) {
                    alternateEmailField.setText("");
                }
                return false;
            }
        });
    }

    /**
     * Loads the driver record. If the server reports 401, an auth failure, or an expired token,
     * the fingerprint prompt is shown once. BaseActivity.touchIdInProgress stops a second prompt
     * while one is open.
     */
    private void fetchDriverDetails() {
        ProgressDialogHelper.getInstance().show(getActivity());
        // The tagged helper is stored in requester and replaced by each later request method.
        requester = new RequestHelper(REQUEST_TAG);
        try {
            // Sends the decrypted person id in the body and all three auth headers, including the
            // long-term token.
            requester.requestJsonObject(Request.Method.POST, DRIVER_DETAILS_URL, buildPsnIdBody(), buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String data) {
                    // parseDriverDetails dismisses the progress dialog and then starts the policy
                    // check, so success continues the chain there.
                    parseDriverDetails(data);
                }

                @Override
                public void onErrorResponse(String data) {
                    ProgressDialogHelper.getInstance().dismiss();
                    if (data.contains("401") || data.contains(authErrorText)
                            || stToken.equalsIgnoreCase(expiredToken)) {
                        if(!BaseActivity.touchIdInProgress) {
                            promptTouchId();
                            BaseActivity.setTouchIdInProgress(true);
                        }
                    }
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
    }

    /**
     * A psnId of "0" means no driver record: the details area is replaced by the no-information
     * view. Otherwise each value is shown with a "not available" fallback and the raw address
     * parts are stored for later use.
     */
    private void parseDriverDetails(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            if (!jsonObject.optString("psnId").equalsIgnoreCase("0")) {
                String clientId = jsonObject.optString("clientNumber");
                showClientNumber(clientId);

                // Only passed to the listener at the end; it is not shown in this fragment's own
                // views.
                String fullName = joinName(jsonObject.optString("firstName"), jsonObject.optString("lastName"));
                String record = jsonObject.optString("recordNumber");
                showRecordNumber(record);

                String email = jsonObject.optString("emailAddress");
                showEmail(email);

                // The "alternateAddress" value fills the alternate email field, and "phoneNumber"
                // the alternate phone field.
                String mobile = jsonObject.optString("alternateAddress");
                String phone  = jsonObject.optString("phoneNumber");
                showContactInfo(mobile, phone);

                // Kept in fields because cancelEdit, the scrub body, the save body and the vehicle
                // fragment all need the address as originally returned.
                city = jsonObject.optString("city");
                previousState = jsonObject.optString("state");
                county = jsonObject.optString("county");
                addressLine1 = jsonObject.optString("addrLine1");
                addressLine2 = jsonObject.optString("addrLine2");
                postalCode = jsonObject.optString("postalCode");
                breakdown = jsonObject.optString("breakdown");

                // Besides filling the read-only labels, showAddress writes the edit fields, puts
                // the state at stateCodes position 0 and may enter edit mode from the arguments.
                showAddress(addressLine1, addressLine2, city, previousState, county, postalCode);
                // getString throws when the key is missing; the catch then skips the breakdown
                // fields and the listener call, but the progress dismissal and policy check after
                // the try still run.
                addrUpdateFeature = jsonObject.getString("driverAddrUpdateFeature");

                // Only the exact text "false", in any case, hides the edit link; any other value
                // leaves it to the later policy check.
                if(addrUpdateFeature.equalsIgnoreCase("false")){
                    addressEditView.setVisibility(View.GONE);
                }

                String breakdownNum = jsonObject.optString("breakdown");
                if (!breakdownNum.equalsIgnoreCase("") && !(breakdownNum.equalsIgnoreCase("null"))) {
                    breakdownNumberView.setText(breakdownNum);
                } else {
                    breakdownNumberView.setText(getResources().getString(R.string.notavailable));
                    breakdownNumberView.setTextColor(getResources().getColor(R.color.neutral_lighter_grey, getActivity().getTheme()));
                }

                String breakdownName = jsonObject.optString("bkdnNm");
                // A lone space counts as empty here, unlike the breakdown number check above.
                if (!breakdownName.equalsIgnoreCase("") && !breakdownName.equalsIgnoreCase("null") && !breakdownName.equalsIgnoreCase(" ")) {
                    breakdownNameView.setText(breakdownName);
                } else {
                    breakdownNameView.setText(getResources().getString(R.string.notavailable));
                    breakdownNameView.setTextColor(getResources().getColor(R.color.neutral_lighter_grey, getActivity().getTheme()));
                }

                // Retries the lookup when setListener was given no parent earlier, since onResult
                // is called unconditionally below.
                if(listener==null)
                {
                    setListener(getParentFragment());
                }

                listener.onResult(fullName,driverAddressView.getText().toString());
            } else {
                scrollView.setVisibility(View.GONE);
                noInfoView.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
        // Runs on every path, including the no-record branch and a parse exception, so the
        // progress dialog always closes and the policy check always starts after a successful
        // details response.
        ProgressDialogHelper.getInstance().dismiss();
        checkAddressPolicy();
    }

    private void showAddress(String mAddressLine1, String mAddressLine2, String mCity, String mState, String mCounty, String mPostal) {
        String driverAddress = "";
        if (mAddressLine1 != null) {
            if (!mAddressLine1.equalsIgnoreCase("null") && !mAddressLine1.equalsIgnoreCase("")) {
                driverAddress = mAddressLine1;
            }
        }
        if (mAddressLine2 != null) {
            if (!(mAddressLine2.equalsIgnoreCase("null")) && !(mAddressLine2.equalsIgnoreCase(" ")) && !(mAddressLine2.equalsIgnoreCase(""))) {
                driverAddress += "\n" + mAddressLine2;
            }
        }

        // formatPostal also writes the result into the zip field, which fires the zip watcher and,
        // with five or more characters, a zip search.
        String driverPostal = formatPostal(mPostal);
        driverAddressView.setText(driverAddress);

        if(prefs.getString("corpCode", "corpCode").equalsIgnoreCase("CA")) {
            driverCountyLabel.setVisibility(View.GONE);
        } else {
            // Non-CA corp codes show the county followed by a fixed label; CA hides the county
            // line entirely.
            String driCountry = mCounty + " " + getResources().getString(R.string.myinfo_country);
            driverCountyLabel.setText(driCountry);
        }

        // City, state and formatted postal code on one line, for example "Austin, TX 78701-1234"
        // for a nine-digit zip outside CA.
        String driCityStateZip = mCity + ", " + mState + " " + driverPostal;
        cityStateZipLabel.setText(driCityStateZip);

        addressLine1Field.setText(mAddressLine1);
        addressLine2Field.setText(mAddressLine2);
        cityField.setText(mCity);
        countryField.setText(mCounty);
        // Puts the driver's current state first so the spinner can show it at position 0;
        // loadStates later removes any duplicate later in the list.
        stateCodes.add(0, mState);

        // Bundle.getString with a default never returns null, so fromVeh is always non-null and
        // any arguments bundle opens address edit mode filled with the passed address values.
        if(arguments != null) {
            String fromVeh = arguments.getString("fromVehilceDetails", "");
            String addr1 = arguments.getString("addr1", "");
            String addr2 = arguments.getString("addr2", "");
            String city = arguments.getString("city", "");
            String state = arguments.getString("state", "");
            String zip = arguments.getString("zip", "");
            String county = arguments.getString("county", "");

            if(fromVeh != null) {
                enterEditMode();
                stateSpinner.setSelection(0);
                addressLine1Field.setText(addr1);
                addressLine2Field.setText(addr2);
                cityField.setText(city);
                countryField.setText(county);
                // The passed state is put in front of the driver's state, making it position 0,
                // and the spinner is pointed at it.
                stateCodes.add(0, state);
                stateSpinner.setSelection(0);
                zipField.setText(zip);
            }
        }
    }

    /**
     * When both the alternate email and phone are empty or "null", the contact rows are hidden and
     * only the add button is shown. Otherwise each field gets its value, or a grey "not available"
     * placeholder.
     */
    private void showContactInfo(String mobile, String phone) {
        if((mobile.equalsIgnoreCase("null") || mobile.equalsIgnoreCase("")) && (phone.equalsIgnoreCase("null") || phone.equalsIgnoreCase(""))){
            addAlternateButton.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            submitButtonLayout.setVisibility(View.VISIBLE);
            alternateEmailLayout.setVisibility(View.GONE);
            addAlternateButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
            alternatePhoneLayout.setVisibility(View.GONE);
        } else {
            if (mobile != null) {
                if(mobile.equalsIgnoreCase("null") || mobile.equalsIgnoreCase("")){
                    alternateEmailField.setText(getResources().getString(R.string.notavailable));
                    alternateEmailField.setTextColor(getResources().getColor(R.color.neutral_lighter_grey,getActivity().getTheme()));
                }
                else{
                    alternateEmailField.setText(mobile);
                }
            }

            if (phone != null && !(phone.equalsIgnoreCase("null")) && !(phone.equalsIgnoreCase(""))) {
                // Formats the stored phone with dashes before display.
                formatZipCode(phone);
            } else{
                // The placeholder is longer than a formatted phone, so the limit is raised to 13
                // to hold it.
                alternatePhoneField.setMaxEms(13);
                alternatePhoneField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
                alternatePhoneField.setText(getResources().getString(R.string.notavailable));
                alternatePhoneField.setTextColor(getResources().getColor(R.color.neutral_lighter_grey,getActivity().getTheme()));
            }
        }

    }

    /**
     * Inserts dashes into a phone number: lengths 4 to 6 get one after the third digit, "55512"
     * becomes "555-12"; lengths above 7 get two, "5551234567" becomes "555-123-4567". A length of
     * exactly 7 or under 4 stays unformatted.
     */
    private void formatZipCode(String phone) {
        StringBuilder sb = new StringBuilder(phone);
        if ((phone.length() > 3) && (phone.length() < 7)) {
            sb.insert(3, "-");
        }
        if(phone.length() > 7)
        {
            sb.insert(3, "-");
            sb.insert(7, "-");
        }
        String formattedZip = sb.toString();
        // Limit of 12 matches ten digits plus two dashes, the same as the phone watcher.
        alternatePhoneField.setMaxEms(12);
        alternatePhoneField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        alternatePhoneField.setText(formattedZip);
    }
    /**
     * Shows the business email, or a grey "not available" when the value is empty, a single space
     * or the text "null".
     */
    private void showEmail(String email) {
        if(!(email.equalsIgnoreCase("null") || email.equalsIgnoreCase("") || email.equalsIgnoreCase(" ")))
        {
            businessMailView.setText(email);
        }
        else{
            businessMailView.setText(getResources().getString(R.string.notavailable));
            businessMailView.setTextColor(getResources().getColor(R.color.neutral_lighter_grey,getActivity().getTheme()));
        }
    }

    /**
     * Shows the record number, with the same grey placeholder for empty or "null".
     */
    private void showRecordNumber(String recordNum) {
        if(!(recordNum.equalsIgnoreCase("") || recordNum.equalsIgnoreCase("null")))
        {
            recordNumberView.setText(recordNum);
        }
        else{
            recordNumberView.setText(getResources().getString(R.string.notavailable));
            recordNumberView.setTextColor(getResources().getColor(R.color.neutral_lighter_grey,getActivity().getTheme()));
        }
    }

    /**
     * Joins first and last name with a space, skipping parts that are empty or "null". "Ana" and
     * "null" give "Ana"; "null" and "Lee" give " Lee" with a leading space.
     */
    private String joinName(String firstName, String lastName) {
        String name  = "";
        if(firstName != null){
            if(!(firstName.equalsIgnoreCase("null") || firstName.equalsIgnoreCase("")))
            {
                name  = firstName;
            }
        }

        if(lastName != null){
            if(!(lastName.equalsIgnoreCase("null") || lastName.equalsIgnoreCase("")))
            {
                name= name + " " + lastName;
            }
        }
        return name;
    }

    /**
     * Shows the client number, falling back to the grey placeholder for null, empty or "null".
     */
    private void showClientNumber(String clientNumber) {
        if(clientNumber!= null){
            if(!(clientNumber.equalsIgnoreCase("null") || clientNumber.equalsIgnoreCase("")))
            {
                clientNumberView.setText(clientNumber);
            }
            else{
                clientNumberView.setText(getResources().getString(R.string.notavailable));
                clientNumberView.setTextColor(getResources().getColor(R.color.neutral_lighter_grey,getActivity().getTheme()));
            }
        } else{
            clientNumberView.setText(getResources().getString(R.string.notavailable));
            clientNumberView.setTextColor(getResources().getColor(R.color.neutral_lighter_grey,getActivity().getTheme()));
        }
    }

    /**
     * Headers for requests that need the long-term token as well as the user and short-term token.
     * If any decryption throws, the headers added before it are kept and the rest are left out.
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        if(prefs!= null) {
            try {
                if (Build.VERSION.SDK_INT >= 27) {
                    headers.put("X-USER", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                    headers.put("X-AUTH-ST", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "stToken"), "")));
                    headers.put("X-AUTH-LT", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken")));
                } else {
                    headers.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                    headers.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "")));
                    headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
                }
            } catch (Exception e) {
                Log.d("DecryptionEx:", e.toString());
            }
        }
        return headers;
    }

    /**
     * Request body holding only the decrypted person id; when prefs is null or decryption throws,
     * an empty object is returned.
     */
    private JSONObject buildPsnIdBody(){
        JSONObject body = new JSONObject();
        try {
            if(prefs != null){
                if(Build.VERSION.SDK_INT >= 27) {
                    body.put("psnId", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID")));
                } else {
                    body.put("psnId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
                }
            }
        } catch (Exception exception) {
            Log.d("DecryptionEx:", exception.toString());
        }
        return body;
    }

    /**
     * Dispatches a save by type: address to scrubAddress, phone to savePhone, email to saveEmail.
     * It then locks both contact fields and returns the screen to view mode; the progress dialog
     * shown here is dismissed by the chosen request's callbacks.
     */
    private void saveContactField(String type) {
        ProgressDialogHelper.getInstance().show(getActivity());
        if (type != null){
            if (type.equalsIgnoreCase(ADDRESS_TAG)) {
                scrubAddress();
            } else if(type.equalsIgnoreCase(PHONE_TAG)) {
                savePhone();
            }

            if(type.equalsIgnoreCase(EMAIL_TAG)) {
                saveEmail();
            }
            if(alternatePhoneField.isEnabled()){
                alternatePhoneField.setEnabled(false);
            }

            if(alternateEmailField.isEnabled()){
                alternateEmailField.setEnabled(false);
            }
            alternatePhoneEdit.setVisibility(View.VISIBLE);
            alternateEmailEdit.setVisibility(View.VISIBLE);
            submitButtonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the pending email to the contact endpoint. Only a status of "true" confirms with a
     * dialog; any other status just closes the progress dialog.
     */
    private void saveEmail() {
        requester = new RequestHelper(REQUEST_TAG);
        try {
            requester.requestJsonObject(Request.Method.POST, PERSONALIZE_CONTACTS_URL,
                    buildEmailContactBody(pendingValue), buildHeadersNoLt(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String data) {
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                String status = jsonObject.optString("status");
                                ProgressDialogHelper.getInstance().dismiss();
                                if(status.equalsIgnoreCase("true")){
                                    alternateEmailField.setEnabled(false);
                                    showSavedDialog();
                                }
                            } catch (JSONException e) {
                                Log.d("JsonEx:", e.toString());
                            }
                        }

                        @Override
                        public void onErrorResponse(String data) {
                            ProgressDialogHelper.getInstance().dismiss();
                            // An authentication failure marks the save for retry and opens the
                            // fingerprint dialog; onTouchIdSuccess then calls saveContactField
                            // again with the same editMode and pendingValue.
                            if (data.contains("401")
                                    || data.contains(authErrorText)
                                    || stToken.equalsIgnoreCase(expiredToken)) {
                                touchIdRetry = true;
                                promptTouchId();

                            }
                        }
                        @Override
                        public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                    });
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
    }
    /**
     * Same flow as saveEmail, using the phone body with the pending digits and the old phone.
     */
    private void savePhone() {
        requester = new RequestHelper(REQUEST_TAG);
        try {
            requester.requestJsonObject(Request.Method.POST, PERSONALIZE_CONTACTS_URL,
                    buildPhoneContactBody(pendingValue), buildHeadersNoLt(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String data) {
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                String status = jsonObject.optString("status");
                                ProgressDialogHelper.getInstance().dismiss();
                                if(status.equalsIgnoreCase("true")){
                                    alternatePhoneField.setEnabled(false);
                                    showSavedDialog();
                                }
                            } catch (JSONException e) {
                                Log.d("JsonEx:", e.toString());
                            }
                        }

                        @Override
                        public void onErrorResponse(String data) {
                            ProgressDialogHelper.getInstance().dismiss();
                            // Same retry setup as saveEmail: touchIdRetry makes a fingerprint
                            // success resend the phone.
                            if (data.contains("401") || data.contains(authErrorText)
                                    || stToken.equalsIgnoreCase(expiredToken)) {
                                touchIdRetry = true;
                                promptTouchId();
                            }
                        }

                        @Override
                        public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                    });
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
    }
    /**
     * The dialog is created after its click listener, so it is held in a one-element array that
     * the listener can read once it is filled.
     */
    private void showSavedDialog() {
        final AlertDialog[] dialog = new AlertDialog[1];
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
        builder.setMessage("Saved successfully");
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog1, int id) {
                dialog[0].dismiss();
            }
        });
        dialog[0] = builder.create();
        dialog[0].show();
        // getButton returns the button only after show, which is why the colour is applied last.
        Button posButton = dialog[0].getButton(AlertDialog.BUTTON_POSITIVE);
        posButton.setTextColor(getResources().getColor(R.color.text_color_blue,getActivity().getTheme()));
    }
    /**
     * Same as buildHeaders but without the long-term token; used by the contact, policy, scrub and
     * zip requests.
     */
    private HashMap<String, String> buildHeadersNoLt() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        if(prefs != null) {
            try {
                if(Build.VERSION.SDK_INT >= 27) {
                    headers.put("X-USER", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                    headers.put("X-AUTH-ST", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "stToken"), "")));
                } else {
                    headers.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                    headers.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "")));
                }
            } catch (Exception exception) {
                Log.d("DecryptionEx:", exception.toString());
            }
        }
        return headers;
    }
    /**
     * Wraps the email in a "contact" array of one object with an empty old phone and the email
     * type code; login and person id are added only when prefs is available. Any exception leaves
     * a partly built body.
     */
    private JSONObject buildEmailContactBody(String value){
        JSONObject body = new JSONObject();
        try{
            JSONArray array  = new JSONArray();
            JSONObject object = new JSONObject();

            if(Build.VERSION.SDK_INT >= 27) {
                if(prefs!= null)
                    object.put("login", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                object.put("oldPh", "");
                object.put("indicator", "1");
                object.put("commVal", value);
                object.put("commTypCd", "49");
                if(prefs!= null)
                    object.put("pnsId", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID")));
                array.put(object);
                body.put("contact", array);
            } else {
                if(prefs!= null)
                    object.put("login", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                object.put("oldPh", "");
                object.put("indicator", "1");
                object.put("commVal", value);
                object.put("commTypCd", "49");
                if(prefs!= null)
                    object.put("pnsId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
                array.put(object);
                body.put("contact", array);
            }
        }
        catch (JSONException jsonEx){
            Log.d("JsonEx:", jsonEx.toString());
        } catch (Exception exception) {
            Log.d("DecryptionEx:", exception.toString());
        }

        return body;
    }
    /**
     * Same structure as the email body, but with the phone type code and oldPhone as the old
     * value.
     */
    private JSONObject buildPhoneContactBody(String value){
        JSONObject body = new JSONObject();
        try{
            JSONArray array  = new JSONArray();
            JSONObject object = new JSONObject();
            if(Build.VERSION.SDK_INT >= 27) {
                if(prefs!= null)
                    object.put("login", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                object.put("oldPh", oldPhone);
                object.put("indicator", "1");
                object.put("commVal", value);
                object.put("commTypCd", "46");
                if(prefs!= null)
                    object.put("pnsId", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID")));
                array.put(object);
                body.put("contact", array);
            }
            else {
                if(prefs!= null)
                    object.put("login", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                object.put("oldPh", oldPhone);
                object.put("indicator", "1");
                object.put("commVal", value);
                object.put("commTypCd", "46");
                if(prefs!= null)
                    object.put("pnsId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
                array.put(object);
                body.put("contact", array);
            }
        }
        catch (JSONException jsonEx){
            Log.d("JsonEx:", jsonEx.toString());
        } catch (Exception exception) {
            Log.d("DecryptionEx:", exception.toString());
        }

        return body;
    }

    /**
     * Checks the field for the given tag and updates its error label and underline. An empty email
     * shows the error and stays invalid; an unknown tag returns false without touching any view.
     */
    private boolean validateField(String field) {
        boolean valid = false;
        if (field.equalsIgnoreCase(EMAIL_TAG)) {
            if (alternateEmailField.getText().length() > 0) {
                if (isEmailValid()) {
                    valid = true;
                    alternateEmailError.setVisibility(View.GONE);
                    alternateEmailField.getBackground().setColorFilter(getResources().getColor(R.color.text_color_black,getActivity().getTheme()),PorterDuff.Mode.SRC_ATOP);
                } else {
                    valid = false;
                    alternateEmailField.getBackground().setColorFilter(getResources().getColor(R.color.color_text_error_red,getActivity().getTheme()),PorterDuff.Mode.SRC_ATOP);
                    alternateEmailError.setVisibility(View.VISIBLE);

                }
            } else {
                alternateEmailError.setVisibility(View.VISIBLE);
                alternateEmailField.getBackground().setColorFilter(getResources().getColor(R.color.color_text_error_red,getActivity().getTheme()),PorterDuff.Mode.SRC_ATOP);
            }
        }
        if (field.equalsIgnoreCase(PHONE_TAG)) {
            if (isPhoneValid()) {
                valid = true;
                alternatePhoneError.setVisibility(View.GONE);
                alternatePhoneField.getBackground().setColorFilter(getResources().getColor(R.color.text_color_black,getActivity().getTheme()),PorterDuff.Mode.SRC_ATOP);
            } else {
                valid = false;
                alternatePhoneError.setVisibility(View.VISIBLE);
                alternatePhoneField.getBackground().setColorFilter(getResources().getColor(R.color.color_text_error_red,getActivity().getTheme()),PorterDuff.Mode.SRC_ATOP);

            }
        }
        return valid;
    }
    /**
     * Counts only the characters left after removing dashes: "555-123-4567" has 10 and passes,
     * "555-123" has 6 and fails. The characters themselves are not checked.
     */
    private boolean isPhoneValid() {
        String target = alternatePhoneField.getText().toString();
        String newText = target.replace("-","");
        return newText.length() == 10;
    }
    private boolean isEmailValid() {
        boolean isValid = false;
        String expression = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        String target = alternateEmailField.getText().toString();
        if(TextUtils.isEmpty(target))
        {
            return isValid;
        }
        else {
           Pattern emailPattern = Pattern.compile(expression);
           CharSequence email = target;
            Matcher matcher = emailPattern.matcher(email);
            if (matcher.matches()) {
                isValid = true;
            }
        }
        return isValid;
    }

    @Override
    public void onClick(View view) {
        // One handler for every clickable view in this screen, chosen by view id.
        switch (view.getId()) {
            case R.id.tv_my_info_cancel_btn:
                cancelEdit();
                break;
            case R.id.tv_alternate_email_edit:
                enterEmailEdit();
                break;
            case R.id.tv_alternate_phone_edit:
                enterPhoneEdit();
                break;
            case R.id.tv_alternate_address_edit:
                // Opens the address editor first; the state at position 0 is then replaced with
                // the driver's original state when it is known.
                enterEditMode();
                // previousState is set only after the driver details arrive. Until then it is
                // null and the prompt is shown instead.
                if(previousState == null || previousState.isEmpty()){
                    stateSpinner.setPrompt(getResources().getString(R.string.select_state));
                }else{
                    stateCodes.set(0, previousState);
                }
                break;
            case R.id.btn_add_alternate:
                openPhoneEditor();
                break;
            case R.id.btn_submit_fields:
                submit();
                break;
        }
    }

    /**
     * Shows the address editor in place of the read-only address, greys and disables the other
     * edit links so only one edit runs at a time, and sets editMode to address.
     */
    private void enterEditMode() {
        editAddressLayout.setVisibility(View.VISIBLE);
        addAlternateButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.VISIBLE);
        addressEditView.setVisibility(View.GONE);
        editMode = ADDRESS_TAG;
        driverAddressView.setVisibility(View.GONE);
        cityStateZipLabel.setVisibility(View.GONE);
        driverCountyLabel.setVisibility(View.GONE);
        alternateEmailEdit.setTextColor(getResources().getColor(R.color.text_color_grey, getActivity().getTheme()));
        alternateEmailEdit.setEnabled(false);
        alternateEmailEdit.setTextColor(getResources().getColor(R.color.text_color_grey, getActivity().getTheme()));
        alternateEmailEdit.setEnabled(false);
        addressEditView.setEnabled(false);
        alternatePhoneEdit.setTextColor(getResources().getColor(R.color.text_color_grey,getActivity().getTheme()));
        alternatePhoneEdit.setEnabled(false);
        submitButtonLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Adds the add-contact fragment into the parent's child container and to the back stack, so
     * Back removes it. An old phone that is null, empty or "null" is passed as an empty string.
     */
    private void openPhoneEditor() {
        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
        Bundle arguments = new Bundle();
        if (oldPhone != null) {
            if (oldPhone.equalsIgnoreCase("") || oldPhone.equalsIgnoreCase("null")) {
                arguments.putString("oldPhone", "");
            } else {
                arguments.putString("oldPhone", oldPhone);
            }
        } else {
            arguments.putString("oldPhone", "");
        }
        AddAlternateContactFragment fragment = new AddAlternateContactFragment();
        fragment.setArguments(arguments);
        transaction.add(R.id.fl_fragment_my_info_profile, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }
    /**
     * Saves the current email for cancel, makes the field editable and focused with the cursor at
     * the end, and switches to email mode while the other edit links are disabled.
     */
    private void enterEmailEdit() {
        savedEmail = alternateEmailField.getText().toString();
        alternateEmailField.setEnabled(true);
        alternateEmailField.setFocusable(true);
        alternateEmailField.requestFocus();
        alternateEmailField.setFocusableInTouchMode(true);
        alternateEmailField.setGravity(4);
        alternateEmailField.setSelection(alternateEmailField.length());
        alternateEmailField.setTextColor(getResources().getColor(R.color.text_color_black, getActivity().getTheme()));
        // Pans the window so the soft keyboard does not cover the focused field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        alternateEmailEdit.setVisibility(View.GONE);
        alternatePhoneEdit.setTextColor(getResources().getColor(R.color.text_color_grey,getActivity().getTheme()));
        alternatePhoneEdit.setEnabled(false);
        addressEditView.setTextColor(getResources().getColor(R.color.text_color_grey,getActivity().getTheme()));
        addressEditView.setEnabled(false);
        submitButtonLayout.setVisibility(View.VISIBLE);
        addAlternateButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.VISIBLE);
        editMode =EMAIL_TAG;
    }

    /**
     * Undoes the current edit: the field for editMode is locked and restored from the saved or
     * original values, its error state is cleared, and all edit links return to blue and enabled.
     */
    private void cancelEdit() {
        if (editMode.equalsIgnoreCase(EMAIL_TAG)) {
            alternateEmailField.setEnabled(false);
            alternateEmailEdit.setTextColor(getResources().getColor(R.color.text_color_blue, getActivity().getTheme()));
            alternatePhoneEdit.setTextColor(getResources().getColor(R.color.text_color_blue, getActivity().getTheme()));
            addressEditView.setTextColor(getResources().getColor(R.color.text_color_blue, getActivity().getTheme()));
            alternatePhoneEdit.setEnabled(true);
            alternateEmailEdit.setEnabled(true);
            addressEditView.setEnabled(true);
            alternateEmailEdit.setVisibility(View.VISIBLE);
            alternateEmailField.setText(savedEmail);

            // The restored email is greyed when it is the literal "Not Available" text.
            if(alternateEmailField.getText().toString().equalsIgnoreCase("Not Available")) {
                alternateEmailField.setTextColor(getResources().getColor(R.color.neutral_lighter_grey, getActivity().getTheme()));
            }

            alternateEmailField.getBackground().setColorFilter(getResources().getColor(R.color.text_color_black, getActivity().getTheme()), PorterDuff.Mode.SRC_ATOP);
            alternateEmailError.setVisibility(View.GONE);
        }

        if (editMode.equalsIgnoreCase(PHONE_TAG)) {
            alternatePhoneField.setEnabled(false);
            alternateEmailEdit.setTextColor(getResources().getColor(R.color.text_color_blue, getActivity().getTheme()));
            alternatePhoneEdit.setTextColor(getResources().getColor(R.color.text_color_blue, getActivity().getTheme()));
            addressEditView.setTextColor(getResources().getColor(R.color.text_color_blue, getActivity().getTheme()));
            alternatePhoneEdit.setEnabled(true);
            alternateEmailEdit.setEnabled(true);
            addressEditView.setEnabled(true);
            alternatePhoneEdit.setVisibility(View.VISIBLE);
            // A restored placeholder needs the longer limit of 13 and grey text, as in
            // showContactInfo.
            if (savedPhone.equalsIgnoreCase(getResources().getString(R.string.notavailable))) {
                alternatePhoneField.setMaxEms(13);
                alternatePhoneField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
                alternatePhoneField.setTextColor(getResources().getColor(R.color.neutral_lighter_grey, getActivity().getTheme()));
            }
            alternatePhoneField.setText(savedPhone);

            alternatePhoneField.getBackground().setColorFilter(getResources().getColor(R.color.text_color_black, getActivity().getTheme()), PorterDuff.Mode.SRC_ATOP);
            alternatePhoneError.setVisibility(View.GONE);
        }

        // Restores the edit fields from the server values, points the spinner at position 0 and
        // clears every address error label and red underline.
        if (editMode.equalsIgnoreCase(ADDRESS_TAG)) {
            driverAddressView.setVisibility(View.VISIBLE);
            addressEditView.setTextColor(getResources().getColor(R.color.text_color_blue, getActivity().getTheme()));
            alternateEmailEdit.setTextColor(getResources().getColor(R.color.text_color_blue, getActivity().getTheme()));
            alternatePhoneEdit.setTextColor(getResources().getColor(R.color.text_color_blue, getActivity().getTheme()));
            alternatePhoneEdit.setEnabled(true);
            alternateEmailEdit.setEnabled(true);
            addressEditView.setEnabled(true);
            addressEditView.setVisibility(View.VISIBLE);
            editAddressLayout.setVisibility(View.GONE);
            addressLine1Field.setText(addressLine1);
            addressLine2Field.setText(addressLine2);
            countryField.setText(county);
            cityField.setText(city);
            // Position 0 is whatever was last put at the front of stateCodes, which may not be the
            // original state.
            stateSpinner.setSelection(0);
            zipField.setText(postalCode);
            cityStateZipLabel.setVisibility(View.VISIBLE);
            driverCountyLabel.setVisibility(View.VISIBLE);

            countyError.setVisibility(View.GONE);
            zipError.setVisibility(View.GONE);
            cityError.setVisibility(View.GONE);
            addressErrorView.setVisibility(View.GONE);

            addressLine1Field.getBackground().setColorFilter(getResources().getColor(R.color.color_black, getActivity().getTheme()),PorterDuff.Mode.SRC_ATOP);
            countryField.getBackground().setColorFilter(getResources().getColor(R.color.color_black, getActivity().getTheme()),PorterDuff.Mode.SRC_ATOP);
            stateSpinner.getBackground().setColorFilter(getResources().getColor(R.color.color_black, getActivity().getTheme()),PorterDuff.Mode.SRC_ATOP);
            cityField.getBackground().setColorFilter(getResources().getColor(R.color.color_black, getActivity().getTheme()),PorterDuff.Mode.SRC_ATOP);
            zipField.getBackground().setColorFilter(getResources().getColor(R.color.color_black, getActivity().getTheme()),PorterDuff.Mode.SRC_ATOP);
        }

        submitButtonLayout.setVisibility(View.GONE);
        addAlternateButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
    }
    /**
     * An invalid address stops here with the errors already shown; a valid one goes straight to
     * the scrub request. Contact edits are validated, their value is copied into pendingValue and
     * saveContactField sends it.
     */
    private void submit() {
        if(editMode.equalsIgnoreCase(ADDRESS_TAG)){
            boolean isValidAddress = isAddressValid();
            if(!isValidAddress){
                return;
            }
            ProgressDialogHelper.getInstance().show(getActivity());
            scrubAddress();
        }else{
            if (validateField(editMode)) {
                if(editMode.equalsIgnoreCase(EMAIL_TAG)){
                    pendingValue = alternateEmailField.getText().toString();
                }
                if(editMode.equalsIgnoreCase(PHONE_TAG)){
                    pendingValue = alternatePhoneField.getText().toString();
                    // "555-123-4567" is sent as "5551234567".
                    pendingValue = pendingValue.replace("-","");
                }
                saveContactField(editMode);
                alternatePhoneEdit.setTextColor(getResources().getColor(R.color.text_color_blue, getActivity().getTheme()));
                alternatePhoneEdit.setEnabled(true);
                alternateEmailEdit.setTextColor(getResources().getColor(R.color.text_color_blue, getActivity().getTheme()));
                alternateEmailEdit.setEnabled(true);
                addressEditView.setTextColor(getResources().getColor(R.color.text_color_blue, getActivity().getTheme()));
                addressEditView.setEnabled(true);
            }
        }
    }
    /**
     * savedPhone keeps the displayed text, placeholder included, for cancel. oldPhone is read
     * after the placeholder is cleared, so it is empty when no phone was stored.
     */
    private void enterPhoneEdit() {
        savedPhone = alternatePhoneField.getText().toString();
        alternatePhoneField.setEnabled(true);
        alternatePhoneField.setFocusable(true);
        alternatePhoneField.setFocusableInTouchMode(true);
        alternatePhoneField.requestFocus();
        alternatePhoneField.setSelection(alternatePhoneField.length());
        alternatePhoneField.setTextColor(getResources().getColor(R.color.text_color_black, getActivity().getTheme()));
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (savedPhone.equalsIgnoreCase(getResources().getString(R.string.notavailable))) {
            alternatePhoneField.setText("");
        }
        alternatePhoneEdit.setVisibility(View.GONE);
        alternateEmailEdit.setTextColor(getResources().getColor(R.color.text_color_grey,getActivity().getTheme()));
        alternateEmailEdit.setEnabled(false);
        addressEditView.setEnabled(false);
        addressEditView.setTextColor(getResources().getColor(R.color.text_color_grey,getActivity().getTheme()));
        submitButtonLayout.setVisibility(View.VISIBLE);
        addAlternateButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.VISIBLE);
        oldPhone = alternatePhoneField.getText().toString();
        editMode = PHONE_TAG;
    }
    /**
     * Opens the fingerprint dialog with this fragment as its callback; the result arrives in
     * onTouchIdSuccess or onTouchIdFailure.
     */
    public void promptTouchId() {
        DialogFragment fragment = TouchIdLoginFragment.newInstance(this);
        fragment.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");
        if (fragment.isVisible()) {
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    /**
     * Holds both results of validateAddress. errorCode stays -1 when nothing failed, becomes 1 for
     * an empty required field and 2 for an invalid zip, and only the first failure sets it.
     */
    public class ValidationResult {
        boolean valid = true;
        int errorCode = -1;

        ValidationResult() {
        }
    }

    @Override
    public void onTouchIdSuccess() {
        // The flag is set by the details-load error path; in that case the parent is told to
        // dismiss.
        if (BaseActivity.touchIdInProgress) {
            listener.onDismiss();
        }
        // Only failures that set touchIdRetry resend anything, and the resend goes through
        // saveContactField with the current editMode.
        if (touchIdRetry) {
            touchIdRetry = false;
            saveContactField(editMode);
        }
    }
    @Override
    public void onTouchIdFailure() {
        // On failure the flag is cleared, and the home fragment is added over this screen in the
        // parent's manager, on the back stack, with the home tab selected in the activity.
        if(ProgressDialogHelper.getInstance()!=null){
            ProgressDialogHelper.getInstance().dismiss();
        }
        BaseActivity.setTouchIdInProgress(false);
        HomeFragment homeFragment = new HomeFragment();
        FragmentTransaction transaction = getParentFragment().getFragmentManager().beginTransaction();
        transaction.add(R.id.activity_base_frame_for_fragments, homeFragment);
        transaction.addToBackStack(null);
        transaction.commit();
        ((BaseActivity) getActivity()).selectNavigationItem(R.id.action_home);
    }

    /**
     * Asks the policy endpoint whether this driver may change the address. For FA and CA, an
     * "addr_updt" policy of "Yes" enables the edit link, "No" disables it and shows the policy
     * comment, and any other value shows a contact-customer-care dialog. "No record found" also
     * disables editing.
     */
    private void checkAddressPolicy() {
        requester = new RequestHelper(REQUEST_TAG);

        try {
            requester.requestJsonObject(Request.Method.POST, CHECK_SC_POLICY_FOR_ADD_UPDATE,
                    buildPolicyCheckBody(), buildHeadersNoLt(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String data) {
                            try {
                                // Cleared first so a repeated check does not send policies from an
                                // earlier response in the scrub or save body.
                                policies.clear();

                                String policyName = "";
                                String policyStatus  = "";
                                String clientName ="";
                                String comment = "";
                                String value = "";
                                JSONObject object = new JSONObject(data);
                                message = object.optString("message");
                                if(message.equalsIgnoreCase("Success")){
                                    addressOverride = object.optString("addressOverride");
                                    JSONArray policyArray = object.getJSONArray("accountPolicyValueList");
                                    if(policyArray.length() != 0 ) {
                                        for (int i = 0; i < policyArray.length(); i++) {
                                            JSONObject policyObject = policyArray.getJSONObject(i);
                                            value = policyObject.optString("value");
                                            policyName = policyObject.optString("policyName");
                                            comment = policyObject.optString("comments");
                                            policyStatus = policyObject.optString("policyStatus");
                                            clientName = policyObject.optString("clientName");

                                            // Each policy is kept whatever its name or corp code,
                                            // because the scrub and save bodies send back the full
                                            // list.
                                            AccountPolicy itemToUse = new AccountPolicy(value, policyName, comment);
                                            policies.add(itemToUse);

                                            String corpCode = prefs.getString("corpCode", "corpCode");

                                            if (corpCode.equalsIgnoreCase("FA")) {
                                                if (policyName.equalsIgnoreCase("addr_updt")) {
                                                    if (value.equalsIgnoreCase("Yes")) {
                                                        addressUpdateAllowed = true;
                                                        addressEditView.setEnabled(true);
                                                    } else if (value.equalsIgnoreCase("No") || value.equalsIgnoreCase("null")) {
                                                        addressEditView.setEnabled(false);
                                                        addressEditView.setTextColor(getResources().getColor(R.color.text_color_grey, getActivity().getTheme()));
                                                        scPolicyLayout.setVisibility(View.VISIBLE);
                                                        String blankText = "";
                                                        // Newlines in the comment are removed and a "null"
                                                        // comment shows as empty text after the fixed policy
                                                        // line.
                                                        String textv = comment.replace("\n", "");
                                                        if (textv.equalsIgnoreCase("null")) {
                                                            textv = blankText;
                                                        }
                                                        scPolicyText.setText(getResources().getString(R.string.txt_scpolicy_address_update) + "\n" + textv);
                                                        editAddressLayout.setEnabled(false);
                                                    } else {
                                                        DialogHelper.showSimpleDialog(getContext(), "", getResources().getString(R.string.myinfo_contact_customercare), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog1, int id) {
                                                                dialog1.dismiss();
                                                            }
                                                        });
                                                    }
                                                }
                                            } else if (corpCode.equalsIgnoreCase("CA")) {
                                                if (policyName.equalsIgnoreCase("addr_updt")) {
                                                    if (value.equalsIgnoreCase("Yes")) {
                                                        addressEditView.setEnabled(true);
                                                        addressUpdateAllowed = true;
                                                    } else if (value.equalsIgnoreCase("No")) {
                                                        addressUpdateAllowed = false;
                                                        addressEditView.setEnabled(false);
                                                        addressEditView.setTextColor(getResources().getColor(R.color.text_color_grey, getActivity().getTheme()));
                                                        scPolicyLayout.setVisibility(View.VISIBLE);
                                                        editAddressLayout.setEnabled(false);
                                                        // The CA branch shows the comment as received,
                                                        // without removing newlines or "null".
                                                        scPolicyText.setText(getResources().getString(R.string.txt_scpolicy_address_update) + "\n" + comment);
                                                    } else {
                                                        addressEditView.setEnabled(false);
                                                        addressUpdateAllowed = false;
                                                        addressEditView.setTextColor(getResources().getColor(R.color.text_color_grey, getActivity().getTheme()));
                                                        DialogHelper.showSimpleDialog(getContext(), "", getResources().getString(R.string.myinfo_contact_customercare), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        }
                                    }

                                }else if(message.equalsIgnoreCase("No record found")){
                                    addressEditView.setEnabled(false);
                                    addressUpdateAllowed = false;
                                    addressEditView.setTextColor(getResources().getColor(R.color.text_color_grey,getActivity().getTheme()));
                                    scPolicyLayout.setVisibility(View.VISIBLE);
                                    editAddressLayout.setEnabled(false);

                                }

                            } catch (JSONException e) {
                                Log.d("JsonEx:", e.toString());
                            }
                        }

                        @Override
                        public void onErrorResponse(String data) {
                            ProgressDialogHelper.getInstance().dismiss();

                            // Any error shows the FA error dialog and disables address editing. An
                            // authentication error only marks touchIdRetry here and opens no
                            // fingerprint dialog.
                            NetworkUtils.showErrorDialog("FA",getActivity());
                            addressEditView.setEnabled(false);
                            addressUpdateAllowed = false;
                            if (data.contains("401") || data.contains(authErrorText)
                                    || stToken.equalsIgnoreCase(expiredToken)) {
                                touchIdRetry = true;
                            }
                        }

                        @Override
                        public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                    });
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
    }

    /**
     * Body for the policy check: decrypted person id, corp code, client number, and the breakdown
     * as displayed, so when none was returned it carries the "not available" text.
     */
    private JSONObject buildPolicyCheckBody() {
        JSONObject body = new JSONObject();
        try {
            if(prefs != null){
                if(Build.VERSION.SDK_INT >= 27) {
                    body.put("psnId", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID")));
                } else {
                    body.put("psnId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
                }
            }
            body.put("corpCode", prefs.getString("corpCode", ""));
            body.put("clientNo", prefs.getString("clientNumber", ""));
            body.put("breakdown", breakdownNumberView.getText().toString());
        } catch (Exception exception) {
            Log.d("DecryptionEx:", exception.toString());
        }
        return body;
    }

    /**
     * Scrub request: the address as typed, with zip dashes removed and the spinner's state, plus
     * the policy data from checkAddressPolicy, the original state and the person id.
     */
    private JSONObject buildScrubBody() {
        JSONObject body = new JSONObject();
        try {
            //scrubTheAddressCriteria
            JSONObject address  = new JSONObject();
            address.put("address1", addressLine1Field.getText().toString());
            address.put("address2", addressLine2Field.getText().toString());
            address.put("city", cityField.getText().toString());
            address.put("cnty", countryField.getText().toString());
            address.put("corpCode", prefs.getString("corpCode", ""));
            address.put("state", selectedState);
            address.put("zipcode", zipField.getText().toString().replace("-", "").trim());

            //clientPolicyDetails
            JSONObject clientPolicy  = new JSONObject();
            // The policy response's message, list and override are echoed back unchanged.
            clientPolicy.put("message", message);
            JSONArray accntPolcy = new JSONArray();
            for(int i=0;i<policies.size();i++)
            {
                JSONObject accntPolcyJSONObject = new JSONObject();
                try {
                    accntPolcyJSONObject.put("value", policies.get(i).getValue());
                    accntPolcyJSONObject.put("policyName", policies.get(i).getPolicyName());
                    accntPolcyJSONObject.put("comments", policies.get(i).getComments());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                accntPolcy.put(accntPolcyJSONObject);
            }
            clientPolicy.put("accountPolicyValueList", accntPolcy);
            clientPolicy.put("addressOverride", addressOverride);

            body.put("scrubTheAddressCriteria", address);
            body.put("clientPolicyDetails", clientPolicy);
            body.put("previousState", previousState);
            if(Build.VERSION.SDK_INT >= 27) {
                body.put("psnId", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID")));
            } else {
                body.put("psnId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
            }
        }
        catch (JSONException jsonEx){
            Log.d("JsonEx:", jsonEx.toString());
        } catch (Exception exception) {
            Log.d("DecryptionEx:", exception.toString());
        }
        return body;
    }

    /**
     * Body for the zip lookup: the corp code and the zip without dashes that the watcher stored.
     */
    private JSONObject buildZipSearchBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("activeCorpCode", prefs.getString("corpCode", ""));
            body.put("zipCode",  zipCode);
        } catch (Exception exception) {
            Log.d("DecryptionEx:", exception.toString());
        }
        return body;
    }

    /**
     * Sends the edited address to the scrub service. Errors produce a message dialog; warnings
     * need the same address to be submitted again before saving; a result with neither saves
     * directly or, when vehicles are returned, opens the vehicle-selection fragment.
     */
    private void scrubAddress() {
        requester = new RequestHelper(REQUEST_TAG);
        try {
            requester.requestJsonObject(Request.Method.POST, SCRUB_ADDRESS_URL,
                    buildScrubBody(), buildHeadersNoLt(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String data) {
                            try {
                                JSONObject returnObject = new JSONObject(data);
                                JSONObject scrubResultObject = returnObject.getJSONObject("scrubTheAddressResult");
                                JSONObject errorMessObject = scrubResultObject.getJSONObject("errorMessages");
                                JSONObject warningMessObject = scrubResultObject.getJSONObject("warningMessages");
                                // Errors take precedence over warnings; the bypass flag is reset
                                // so the next submit starts over.
                                if(errorMessObject.length() != 0){
                                    ProgressDialogHelper.getInstance().dismiss();
                                    MyInfoFragment2.codeByPass = false;
                                    // Only the first fatal code is shown. Each known code is
                                    // swapped for its message, for example "ErrorMessage3CA"
                                    // becomes the errormsg_3_ca text; the replaced text matches no
                                    // later code, and an unknown code is shown as received.
                                    String error1Numfield = errorMessObject.optString("Fatal_0");


                                    if(error1Numfield.equalsIgnoreCase("ErrorMessage10FA")||error1Numfield.equalsIgnoreCase("ErrorMessage10CA")){
                                        error1Numfield = getResources().getString(R.string.errormsg_10);
                                    }
                                    if(error1Numfield.equalsIgnoreCase("ErrorMessage9FA")){
                                        error1Numfield = getResources().getString(R.string.errormsg_9);
                                    }
                                    if(error1Numfield.equalsIgnoreCase("ErrorMessage9CA")){
                                        error1Numfield = getResources().getString(R.string.errormsg_9_ca);
                                    }
                                    if(error1Numfield.equalsIgnoreCase("ErrorMessage8FA")||error1Numfield.equalsIgnoreCase("ErrorMessage8CA")){
                                        error1Numfield = getResources().getString(R.string.errormsg_8);
                                    }
                                    if(error1Numfield.equalsIgnoreCase("ErrorMessage7FA")||error1Numfield.equalsIgnoreCase("ErrorMessage7CA")){
                                        error1Numfield = getResources().getString(R.string.errormsg_7);
                                    }
                                    if(error1Numfield.equalsIgnoreCase("ErrorMessage6FA")||error1Numfield.equalsIgnoreCase("ErrorMessage6CA")){
                                        error1Numfield = getResources().getString(R.string.errormsg_8);
                                    }
                                    if(error1Numfield.equalsIgnoreCase("ErrorMessage5FA")||error1Numfield.equalsIgnoreCase("ErrorMessage5CA")){
                                        error1Numfield = getResources().getString(R.string.errormsg_8);
                                    }
                                    if(error1Numfield.equalsIgnoreCase("ErrorMessage4FA")){
                                        error1Numfield = getResources().getString(R.string.errormsg_4);
                                    }
                                    if(error1Numfield.equalsIgnoreCase("ErrorMessage4CA")){
                                        // This code maps to an empty message, so the dialog starts
                                        // with just "." and the generic text.
                                        error1Numfield = "";
                                    }
                                    if(error1Numfield.equalsIgnoreCase("ErrorMessage3FA")){
                                        error1Numfield = getResources().getString(R.string.errormsg_3);
                                    }
                                    if(error1Numfield.equalsIgnoreCase("ErrorMessage3CA")){
                                        error1Numfield = getResources().getString(R.string.errormsg_3_ca);
                                    }
                                    if(error1Numfield.equalsIgnoreCase("ErrorMessage2FA")){
                                        error1Numfield = getResources().getString(R.string.errormsg_2);
                                    }
                                    if(error1Numfield.equalsIgnoreCase("ErrorMessage2CA")){
                                        error1Numfield = getResources().getString(R.string.errormsg_2_ca);
                                    }
                                    if(error1Numfield.equalsIgnoreCase("ErrorMessage1FA")){
                                        error1Numfield = getResources().getString(R.string.errormsg_1);
                                    }
                                    if(error1Numfield.equalsIgnoreCase("ErrorMessage1CA")){
                                        error1Numfield = getResources().getString(R.string.errormsg_1_ca);
                                    }

                                    // Message followed by ".", a newline and the generic text.
                                    DialogHelper.showSimpleDialog(getContext(), "", error1Numfield + "." + "\n" + getResources().getString(R.string.myinfo_generic_msg), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();

                                        }
                                    });

                                }
                                else if (warningMessObject.length() != 0)
                                {
                                    ProgressDialogHelper.getInstance().dismiss();

                                    // The warning code is only used when the dialog branch below
                                    // runs.
                                    String warningText = warningMessObject.optString("Warning_0");
                                    JSONObject corpaddObject = scrubResultObject.getJSONObject("struAddress");
                                    String addr1 = corpaddObject.optString("drivAddr1");
                                    SharedPreferences sharedPref = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                                    String prevAddress = sharedPref.getString("previousAddress", blankText);
                                    // A match means the user already saw the warning for this
                                    // address and submitted it again, so the address is accepted
                                    // with the bypass flag set.
                                    if (prevAddress.equalsIgnoreCase(addr1)) {
                                        String addr2 = corpaddObject.optString("drivAddr2").trim();
                                        String drivcity = corpaddObject.optString("drivCity");
                                        String drivZipcode = corpaddObject.optString("drivZipcode");
                                        String drivState = corpaddObject.optString("drivState");
                                        String drivCnty = corpaddObject.optString("drivCnty");

                                        String[] addressArray = {addr1, addr2, drivcity, drivZipcode, drivState, drivCnty};
                                        JSONObject provinceObject = scrubResultObject.getJSONObject("province");
                                        String provAbbr = provinceObject.optString("provAbbr");
                                        String provNm = provinceObject.optString("provNm");

                                        // optString returns the JSON text of an array, so an empty
                                        // array arrives as "[]".
                                        String vehiclerCoiresponOrNot = returnObject.optString("vehicleDetailsForAddressUpdate");
                                        // optString turns a JSON null into "null". An empty
                                        // array "[]" also means no vehicles, as in the
                                        // no-warning branch below.
                                        if (vehiclerCoiresponOrNot.equalsIgnoreCase("null")||vehiclerCoiresponOrNot.equalsIgnoreCase("[]")) {
                                            MyInfoFragment2.codeByPass = true;
                                            ProgressDialogHelper.getInstance().show(getActivity());
                                            saveDriverInfo();
                                        }
                                        else {
                                            MyInfoFragment2.codeByPass = true;
                                            // Each vehicle object becomes a MyInfoVehicle; its
                                            // postcode goes through formatPostal, which also
                                            // writes into the zip field until the scrubbed zip is
                                            // set below.
                                            JSONArray arrayVehicles = returnObject.getJSONArray("vehicleDetailsForAddressUpdate");
                                            List<MyInfoVehicle> mVehicles = new ArrayList<>();
                                            ProgressDialogHelper.getInstance().dismiss();

                                            for (int j = 0; j <= arrayVehicles.length() - 1; j++) {
                                                JSONObject objectVehicle = (JSONObject) arrayVehicles.get(j);
                                                MyInfoVehicle vehicle = new MyInfoVehicle();
                                                vehicle.setMake(objectVehicle.optString("make"));
                                                vehicle.setNewModelYr(objectVehicle.optString("newModelYr"));
                                                vehicle.setNewModel(objectVehicle.optString("newModel"));
                                                vehicle.setBkdn(objectVehicle.optString("bkdn"));
                                                vehicle.setTrdUnitNo(objectVehicle.optString("trdUnitNo"));
                                                vehicle.setGarageLocAddrLine1(objectVehicle.optString("garageLocAddrLine1"));
                                                vehicle.setGarageLocAddrLine2(objectVehicle.optString("garageLocAddrLine2"));
                                                vehicle.setGarageLocCityNm(objectVehicle.optString("garageLocCityNm"));
                                                vehicle.setGarageLocCntyNm(objectVehicle.optString("garageLocCntyNm"));
                                                vehicle.setGarageLocStProvAbbr(objectVehicle.optString("garageLocStProvAbbr"));
                                                vehicle.setGarageLocPostcode(formatPostal(objectVehicle.optString("garageLocPostcode")));
                                                vehicle.setGarageLocISOCntryCd(objectVehicle.optString("garageLocISOCntryCd"));

                                                mVehicles.add(vehicle);
                                            }

                                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                            // Replaces this fragment in its own manager with the
                                            // vehicle-selection fragment, passing the scrubbed
                                            // address, the original address, the policy data and
                                            // the bypass flag. The edit fields are refreshed
                                            // afterwards with the scrubbed values.
                                            transaction.replace(R.id.fl_fragment_my_info_profile, MultipleVehicleAddressFragment.newInstance((ArrayList<MyInfoVehicle>) mVehicles, addr1,addr2, drivState, drivcity, drivCnty, drivZipcode, policies, message, addressLine1, addressLine2, city, county, postalCode, previousState,breakdown,addressOverride,codeByPass));
                                            transaction.commit();

                                            addressLine1Field.setText(addr1);
                                            addressLine2Field.setText(addr2);
                                            cityField.setText(drivcity);
                                            countryField.setText(drivCnty);
                                            // The scrubbed state goes to position 0 so the spinner
                                            // shows it.
                                            stateCodes.add(0, drivState);
                                            stateSpinner.setSelection(0);
                                            zipField.setText(drivZipcode);

                                        }
                                    }
                                    else if (!MyInfoFragment2.codeByPass) {

                                        String errorMessage2 = "";
                                        // Each line overwrites the message only when its code
                                        // matches, so the last match wins; an unknown code leaves
                                        // it empty and the dialog starts with ". ".
                                        errorMessage2 = warningText.equalsIgnoreCase("WarningMessage7FA") ? getResources().getString(R.string.warningmsg_7) : errorMessage2;
                                        errorMessage2 = warningText.equalsIgnoreCase("WarningMessage7CA") ? getResources().getString(R.string.warningmsg_7_ca) : errorMessage2;
                                        errorMessage2 = warningText.equalsIgnoreCase("WarningMessage6CA") ? getResources().getString(R.string.warningmsg_6_ca) : errorMessage2;
                                        errorMessage2 = warningText.equalsIgnoreCase("WarningMessage6FA") ? getResources().getString(R.string.warningmsg_6_ca) : errorMessage2;
                                        errorMessage2 = warningText.equalsIgnoreCase("WarningMessage5FA") || warningText.equalsIgnoreCase("WarningMessage5CA") ? getResources().getString(R.string.warningmsg_5) : errorMessage2;
                                        errorMessage2 = warningText.equalsIgnoreCase("WarningMessage4FA") || warningText.equalsIgnoreCase("WarningMessage4CA") ? getResources().getString(R.string.warningmsg_4) : errorMessage2;
                                        errorMessage2 = warningText.equalsIgnoreCase("WarningMessage3FA") || warningText.equalsIgnoreCase("WarningMessage3CA") ? getResources().getString(R.string.warningmsg_3) : errorMessage2;
                                        errorMessage2 = warningText.equalsIgnoreCase("WarningMessage2FA") || warningText.equalsIgnoreCase("WarningMessage2CA") ? getResources().getString(R.string.warningmsg_2) : errorMessage2;
                                        errorMessage2 = warningText.equalsIgnoreCase("WarningMessage1FA") || warningText.equalsIgnoreCase("WarningMessage1CA") ? getResources().getString(R.string.warningmsg_1) : errorMessage2;

                                        DialogHelper.showSimpleDialog(getContext(), "", errorMessage2 + ". " + getResources().getString(R.string.myinfo_warning_msg), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                String textValue = addressLine1Field.getText().toString();
                                                SharedPreferences sharedPref = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = sharedPref.edit();
                                                editor.putString("previousAddress", textValue);
                                                editor.apply();
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                }

                                else{

                                    // No errors or warnings: the bypass flag is cleared, then the
                                    // same vehicle check as the warning path decides between
                                    // saving directly and opening the vehicle-selection fragment.
                                    codeByPass =false;
                                    JSONObject corpaddObject = scrubResultObject.getJSONObject("struAddress");
                                    String addr1 = corpaddObject.optString("drivAddr1");
                                    String addr2 = corpaddObject.optString("drivAddr2");
                                    String drivcity = corpaddObject.optString("drivCity");
                                    String drivZipcode = corpaddObject.optString("drivZipcode");
                                    String drivState = corpaddObject.optString("drivState");
                                    String drivCnty = corpaddObject.optString("drivCnty");

                                    String[] addressArray = {addr1, addr2, drivcity, drivZipcode, drivState, drivCnty};
                                    JSONObject provinceObject = scrubResultObject.getJSONObject("province");
                                    String provAbbr = provinceObject.optString("provAbbr");
                                    String provNm = provinceObject.optString("provNm");

                                    String vehiclerCoiresponOrNot = returnObject.optString("vehicleDetailsForAddressUpdate");
                                    if(vehiclerCoiresponOrNot.equalsIgnoreCase("null")||vehiclerCoiresponOrNot.equalsIgnoreCase("[]"))
                                    {
                                        // The progress dialog from submit is still open;
                                        // saveDriverInfo dismisses it in each callback.
                                        saveDriverInfo();
                                    }
                                    else {
                                        JSONArray arrayVehicles = returnObject.getJSONArray("vehicleDetailsForAddressUpdate");
                                        List<MyInfoVehicle> mVehicles = new ArrayList<>();
                                        ProgressDialogHelper.getInstance().dismiss();
                                        for (int j = 0; j <= arrayVehicles.length() - 1; j++) {
                                            JSONObject objectVehicle = (JSONObject) arrayVehicles.get(j);
                                            MyInfoVehicle vehicle = new MyInfoVehicle();
                                            vehicle.setMake(objectVehicle.optString("make"));
                                            vehicle.setNewModelYr(objectVehicle.optString("newModelYr"));
                                            vehicle.setNewModel(objectVehicle.optString("newModel"));
                                            vehicle.setBkdn(objectVehicle.optString("bkdn"));
                                            vehicle.setTrdUnitNo(objectVehicle.optString("trdUnitNo"));
                                            vehicle.setGarageLocAddrLine1(objectVehicle.optString("garageLocAddrLine1"));
                                            vehicle.setGarageLocAddrLine2(objectVehicle.optString("garageLocAddrLine2"));
                                            vehicle.setGarageLocCityNm(objectVehicle.optString("garageLocCityNm"));
                                            vehicle.setGarageLocCntyNm(objectVehicle.optString("garageLocCntyNm"));
                                            vehicle.setGarageLocStProvAbbr(objectVehicle.optString("garageLocStProvAbbr"));
                                            vehicle.setGarageLocPostcode(formatPostal(objectVehicle.optString("garageLocPostcode")));
                                            vehicle.setGarageLocISOCntryCd(objectVehicle.optString("garageLocISOCntryCd"));

                                            mVehicles.add(vehicle);
                                        }

                                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                        transaction.replace(R.id.fl_fragment_my_info_profile, MultipleVehicleAddressFragment.newInstance((ArrayList<MyInfoVehicle>) mVehicles, addr1,addr2, drivState, drivcity, drivCnty, drivZipcode, policies, message, addressLine1, addressLine2, city, county, postalCode, previousState,breakdown,addressOverride,codeByPass));
                                        transaction.commit();
                                        addressLine1Field.setText(addr1);
                                        addressLine2Field.setText(addr2);
                                        cityField.setText(drivcity);
                                        countryField.setText(drivCnty);
                                        stateCodes.add(0, drivState);
                                        stateSpinner.setSelection(0);
                                        zipField.setText(drivZipcode);

                                    }
                                }

                            } catch (JSONException e) {
                                Log.d("volley_1111", e.toString());
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onErrorResponse(String data) {
                            ProgressDialogHelper.getInstance().dismiss();
                            // An authentication failure marks a retry and opens the fingerprint
                            // dialog; a success re-runs saveContactField with the address mode,
                            // which starts this scrub again.
                            if (data.contains("401") || data.contains(authErrorText)
                                    || stToken.equalsIgnoreCase(expiredToken)) {
                                touchIdRetry = true;
                                promptTouchId();
                            }
                        }

                        @Override
                        public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                    });
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
    }

    //State
    private void loadStates() throws AuthFailureError {
        ProgressDialogHelper.getInstance().show(getActivity());
        RequestHelper requestHelper = new RequestHelper("");
        try {
            String corpCode = prefs.getString("corpCode", "corpCode");
            if (corpCode.equalsIgnoreCase("FA")) {
                // The state service is queried by country, so FA maps to US; other corp codes are
                // passed as they are.
                corpCode = COUNTRY_US;
            }
            requestHelper.requestString(Request.Method.GET, stateURL + corpCode, null, buildStateHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String data) {
                    try {
                        ProgressDialogHelper.getInstance().dismiss();
                        JSONArray array = new JSONArray(data);
                        Log.d("see", "onSuccess: " + data);
                        if (array.length() != 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                String state_cd = object.optString("stateCode");
                                String state_nm = object.optString("stateProvinceNm");
                                stateNames.add(state_nm);
                                stateCodes.add(state_cd);
                            }
                            // Fetched codes are appended after whatever is already in the list,
                            // then duplicates are dropped keeping first positions. With ["TX"] and
                            // a response of AL, TX, WA the list becomes TX, AL, WA, so the state
                            // put at position 0 stays first.
                            LinkedHashSet<String> hashSet = new LinkedHashSet<>(stateCodes);
                            stateCodes.clear();
                            stateCodes.addAll(hashSet);
                            // A new adapter is built over stateCodes itself on every successful
                            // load and replaces the previous one.
                            stateAdapter = new ArrayAdapter<String>(getContext(),R.layout.simple_spinner_item,stateCodes);
                            stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) ;
                            stateSpinner.setAdapter(stateAdapter);
                            stateAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception ex) {
                        Log.e("Exception", ex.getMessage());
                    }
                }

                @Override
                public void onErrorResponse(String data) {
                    Log.d("ServiceRequest Error::", data);
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onBadResponse() {
                    Log.d("", "");
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (Exception e) {
            Log.d("JsonEx:", e.toString());
        }
    }

    /**
     * Headers for the state list: long-term token, user and short-term token. Like the other
     * header builders, a decryption exception leaves the rest out.
     */
    private Map<String, String> buildStateHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        try {
            if (Build.VERSION.SDK_INT >= 27) {
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken")));
                headers.put("X-USER", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-ST", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "stToken"), "")));
            } else {
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
                headers.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "")));
            }
        } catch (Exception exception) {
            Log.d("DecryptionEx:", exception.toString());
        }
        return headers;
    }

    //zip parse
    private void searchZip() {
        requester = new RequestHelper(REQUEST_TAG);

        try {
            requester.requestJsonArray(Request.Method.POST, SEARCH_ON_ZIP_CODE, buildZipSearchBody(), buildHeadersNoLt(), new ResponseCallback() {
                @Override
                public void onSuccess(String data) {
                    parseZipResults(data);
                }

                @Override
                public void onErrorResponse(String data) {
                    ProgressDialogHelper.getInstance().dismiss();
                    if (data.contains("401") || data
                            .contains(authErrorText) || stToken.equalsIgnoreCase(expiredToken)) {
                        touchIdRetry = true;
                        promptTouchId();
                    }
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
    }
    /**
     * Rebuilds zipResults from the search response and notifies the adapter so the dropdown shows
     * the new suggestions. CA reads the state from a different key than other corp codes.
     */
    private void parseZipResults(String data) {
        zipResults.clear();
        try {
            JSONArray results = new JSONArray(data);
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                String city = result.optString("city_nm");
                String county = result.optString("cnty_prov_nm");

                String state = null;
                String corpCode = prefs.getString("corpCode", "corpCode");
                if (corpCode.equalsIgnoreCase("CA")) {
                    state = result.optString("drvr_st_prov_abbr");
                } else {
                    state = result.optString("st_abbr");
                }

                SearchItem item = new SearchItem(city, state,county);
                zipResults.add(item);
            }
            zipAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //zip format
    private String formatPostal(String zipcode) {
        String corpCode = prefs.getString("corpCode", "corpCode");
        String postal = zipcode;
        if (!nullToEmpty(zipcode).isEmpty() && zipcode.length() > 0) {
            if (!zipcode.contains("-")) {
                if (corpCode.equalsIgnoreCase("CA")) {
                    postal = zipcode.substring(0, 3) + "-" + zipcode.substring(3);
                } else {
                    if (zipcode.length() > 5) {
                        postal = zipcode.substring(0, 5) + "-" + zipcode.substring(5);
                    }
                }
            }
        }
        zipField.setText(postal);
        return postal;
    }
    /**
     * Returns "" for null and for any text containing "null", for example "null" or "nullable";
     * any other text is returned unchanged.
     */
    private String nullToEmpty(String text) {
        String literal = "null";
        if (text != null) {
            if (text.contains(literal)) {
                return "";
            }
            return text;
        }
        return "";
    }

    /**
     * Save request with two parts: an alternate-contact section made of two identical fixed
     * entries, and the address update with original "from" values, edited "to" values, policy
     * data, an empty unit list, the country code and the bypass flag.
     */
    private JSONObject buildSaveBody() {
        JSONObject body = new JSONObject();
        try {
            JSONObject contactObj = new JSONObject();
            JSONArray contactArr = new JSONArray();
            int iter=0;
            // Runs exactly twice, so the contact array always holds two entries carrying the same
            // fixed values and the decrypted ids.
            while(iter<2){
                JSONObject obj=new JSONObject();
                try {
                    obj.put("commTypCd","46");
                    obj.put("commVal","0000000000");
                    obj.put("indicator","1");
                    obj.put("oldPh","0000000098");
                    if(Build.VERSION.SDK_INT >= 27) {
                        obj.put("pnsId", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID")));
                        obj.put("login", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                    } else {
                        obj.put("pnsId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
                        obj.put("login", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                contactArr.put(obj);
                iter++;
            }
            contactObj.put("contact", contactArr);

            JSONObject addressObj = new JSONObject();

            addressObj.put("internalUser" ,"1");
            if(Build.VERSION.SDK_INT >= 27) {
                addressObj.put("login", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                addressObj.put("firstName", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "firstName"), "firstName")));
                addressObj.put("lastName", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "lastName"), "lastName")));
                addressObj.put("psnId", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID")));
            } else {
                addressObj.put("login", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                addressObj.put("firstName", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "firstName"), "firstName")));
                addressObj.put("lastName", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "lastName"), "lastName")));
                addressObj.put("psnId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
            }
            addressObj.put("corpCode", prefs.getString("corpCode","corpCode"));
            addressObj.put("clientNo", prefs.getString("clientNumber",""));
            addressObj.put("breakdown",  breakdownNumberView.getText().toString());

            //clientPolicyDetails
            JSONObject clientPolicy  = new JSONObject();
            clientPolicy.put("message", message);
            JSONArray accntPolcy = new JSONArray();
            for(int i=0;i<policies.size();i++)
            {
                JSONObject accntPolcyJSONObject = new JSONObject();
                try {
                    accntPolcyJSONObject.put("value", policies.get(i).getValue());
                    accntPolcyJSONObject.put("policyName", policies.get(i).getPolicyName());
                    accntPolcyJSONObject.put("comments", policies.get(i).getComments());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                accntPolcy.put(accntPolcyJSONObject);
            }
            clientPolicy.put("accountPolicyValueList", accntPolcy);
            clientPolicy.put("addressOverride", addressOverride);
            addressObj.put("clientPolicyDetails", clientPolicy);

            // Each "from" value comes from the server response stored in parseDriverDetails, and
            // each "to" value from the edit fields, with zip dashes removed.
            addressObj.put("addressLine1From",addressLine1);
            addressObj.put("addressLine1To",addressLine1Field.getText().toString());
            addressObj.put("addressLine2From",addressLine2);
            addressObj.put("addressLine2To",addressLine2Field.getText().toString());
            addressObj.put("stateFrom",previousState);
            addressObj.put("stateTo",selectedState);
            addressObj.put("countyFrom",county);
            addressObj.put("countyTo",countryField.getText().toString());
            addressObj.put("postcodeFrom",postalCode);
            addressObj.put("postcodeTo",zipField.getText().toString().replace("-","").trim());
            addressObj.put("cityFrom",city);
            addressObj.put("cityTo",cityField.getText().toString());

            // An empty array, so selectedUnits is always sent as [] from this screen.
            String[] myStringArray={};
            JSONArray array = new JSONArray();
            for(String i:myStringArray){
                array.put(i);
            }
            addressObj.put("selectedUnits", array);

            String corpCode = prefs.getString("corpCode","corpCode");
            // Both ISO country fields use the corp code, with FA sent as US.
            if (corpCode.equalsIgnoreCase("FA")) {
                corpCode = COUNTRY_US;
            }

            addressObj.put("isoCountryCodeFrom", corpCode);
            addressObj.put("isoCountryCodeTo", corpCode);
            addressObj.put("prefAddrIndFrom","0");
            addressObj.put("prefAddrIndTo","0");
            // True only when the address was accepted through the repeated-warning path.
            addressObj.put("codeByPass", codeByPass);
            //end address obj

            body.put("alternateContactRequest", contactObj);
            body.put("driverAddressForUpdate", addressObj);
        }
        catch (JSONException jsonEx){
            Log.d("JsonEx:", jsonEx.toString());
        } catch (Exception exception) {
            Log.d("DecryptionEx:", exception.toString());
        }

        return body;
    }

    /**
     * Posts the save body with the full headers. Most outcomes replace this fragment with a fresh
     * instance, which reloads the driver details, and show a success or contact-customer-care
     * dialog.
     */
    private void saveDriverInfo() {
        requester = new RequestHelper(REQUEST_TAG);
        try {
            requester.requestJsonObject(Request.Method.POST, ADDRESS_SAVE_URL,
                    buildSaveBody(), buildHeaders(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String data) {
                            ProgressDialogHelper.getInstance().dismiss();
                            // Any success response ends the bypass, so the next edit starts fresh.
                            MyInfoFragment2.codeByPass = false;
                            try {
                                JSONObject dataObj = new JSONObject(data);
                                String corpCode = prefs.getString("corpCode", "corpCode");
                                String driverTemplateResponse = dataObj.getString("driverTemplateResponse");

                                // A "null" template response means only the contact status decides
                                // the message. The getJSONObject call after this branch then
                                // throws on that null value, and the catch ends the handler.
                                if(driverTemplateResponse.equalsIgnoreCase("null")){
                                    JSONObject alternateContactResponse = dataObj.getJSONObject("alternateContactResponse");
                                    String status = alternateContactResponse.optString("status");

                                    if(status.equalsIgnoreCase("true")){
                                        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                                        transaction.replace(R.id.fl_fragment_my_info_profile, new MyInfoFragment2());
                                        transaction.commit();
                                        DialogHelper.showSimpleDialog(getContext(), "", getResources().getString(R.string.address_update_msg), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                    else{
                                        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                                        transaction.replace(R.id.fl_fragment_my_info_profile, new MyInfoFragment2());
                                        transaction.commit();
                                        DialogHelper.showSimpleDialog(getContext(), "", getResources().getString(R.string.myinfo_contact_customercare), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                }
                                JSONObject driverTemplateresponse = dataObj.getJSONObject("driverTemplateResponse");
                                if(driverTemplateresponse != null){
                                    if(driverTemplateresponse.length()>0)
                                    {
                                        String vehCountLimit = driverTemplateresponse.optString("vehCountLimit");
                                        String provinceError = driverTemplateresponse.optString("provinceError");
                                        String stcomment  = driverTemplateresponse.optString("stcomment");

                                        // Checks run in order: a vehicle count limit shows its own
                                        // message, a non-"null" state comment counts as success,
                                        // and without a province error the error list is examined.
                                        if(vehCountLimit.equalsIgnoreCase("true")){
                                            FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                                            transaction.replace(R.id.fl_fragment_my_info_profile, new MyInfoFragment2());
                                            transaction.commit();
                                            DialogHelper.showSimpleDialog(getContext(), "", getResources().getString(R.string.myinfo_morethan10veh_msg), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }

                                            });
                                        }
                                        else if (!(stcomment.equalsIgnoreCase("null")))
                                        {
                                            FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                                            transaction.replace(R.id.fl_fragment_my_info_profile, new MyInfoFragment2());
                                            transaction.commit();
                                            DialogHelper.showSimpleDialog(getContext(), "", getResources().getString(R.string.address_update_msg), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }

                                            });
                                        }
                                        else if (!(provinceError.equalsIgnoreCase("true")))
                                        {
                                            JSONArray errorArray = driverTemplateresponse.getJSONArray("errMsgs");
                                            if(errorArray.length() > 0)
                                            {
                                                for(int i=0;i<errorArray.length();i++)
                                                {
                                                    JSONObject errObject = errorArray.getJSONObject(i);
                                                    String field = errObject.optString("field");
                                                    String errorMsg = errObject.optString("errorMsg");
                                                    String errMsgType = errObject.optString("errMsgType");
                                                    // A fatal entry shows the customer-care dialog
                                                    // without reloading the screen; a warning or info
                                                    // entry reloads and reports success. Each entry is
                                                    // checked, so several entries can show several
                                                    // dialogs.
                                                    if(errMsgType.equalsIgnoreCase("FATAL"))
                                                    {
                                                        DialogHelper.showSimpleDialog(getContext(), "", getResources().getString(R.string.myinfo_contact_customercare), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.dismiss();
                                                            }

                                                        });
                                                    }
                                                    if(errMsgType.equalsIgnoreCase("WARNING")||(errMsgType.equalsIgnoreCase("INFO")))
                                                    {
                                                        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                                                        transaction.replace(R.id.fl_fragment_my_info_profile, new MyInfoFragment2());
                                                        transaction.commit();
                                                        DialogHelper.showSimpleDialog(getContext(), "", getResources().getString(R.string.address_update_msg), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.dismiss();
                                                            }

                                                        });
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                                                transaction.replace(R.id.fl_fragment_my_info_profile, new MyInfoFragment2());
                                                transaction.commit();
                                                DialogHelper.showSimpleDialog(getContext(), "", getResources().getString(R.string.address_update_msg), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }

                                                });
                                            }
                                        }
                                        else {
                                            // With a province error, CA reports contact customer
                                            // care while other corp codes report success; both
                                            // reload the screen.
                                            if(corpCode.equalsIgnoreCase("CA"))
                                            {
                                                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                                                transaction.replace(R.id.fl_fragment_my_info_profile, new MyInfoFragment2());
                                                transaction.commit();
                                                DialogHelper.showSimpleDialog(getContext(), "", getResources().getString(R.string.myinfo_contact_customercare), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }

                                                });
                                            }
                                            else {
                                                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                                                transaction.replace(R.id.fl_fragment_my_info_profile, new MyInfoFragment2());
                                                transaction.commit();
                                                DialogHelper.showSimpleDialog(getContext(), "", getResources().getString(R.string.address_update_msg), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }

                                                });
                                            }

                                        }
                                    }
                                }

                            } catch (JSONException e) {
                                Log.d("volley_1111", e.toString());
                            }
                        }

                        @Override
                        public void onErrorResponse(String data) {
                            // Save errors only close the progress dialog; unlike the other
                            // requests there is no authentication retry here.
                            ProgressDialogHelper.getInstance().dismiss();
                        }

                        @Override
                        public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                    });
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
    }

    private void validateAddress(ValidationResult result) {
        boolean valid = result.valid;
        int errorCode = result.errorCode;
        if (addressLine1Field.getText().toString().isEmpty()) {
            addressLine1Field.getBackground().setColorFilter(getResources().getColor(R.color.color_text_error_red, getActivity().getTheme()), PorterDuff.Mode.SRC_ATOP);
            addressErrorView.setVisibility(View.VISIBLE);
            if(errorCode == -1){
                errorCode = 1;
            }
            valid = false;
        }
        //not empty
        if (cityField.getText().toString().isEmpty()) {
            cityField.getBackground().setColorFilter(getResources().getColor(R.color.color_text_error_red, getActivity().getTheme()), PorterDuff.Mode.SRC_ATOP);
            cityError.setVisibility(View.VISIBLE);
            if(errorCode == -1){
                errorCode = 1;
            }
            valid = false;
        }
        //not empty
        if (countryField.getText().toString().isEmpty()) {
            countryField.getBackground().setColorFilter(getResources().getColor(R.color.color_text_error_red, getActivity().getTheme()), PorterDuff.Mode.SRC_ATOP);
            countyError.setVisibility(View.VISIBLE);
            if(errorCode == -1){
                errorCode = 1;
            }
            valid = false;
        }
        //not empty
        if (zipField.getText().toString().isEmpty()) {
            zipField.getBackground().setColorFilter(getResources().getColor(R.color.color_text_error_red, getActivity().getTheme()), PorterDuff.Mode.SRC_ATOP);
            zipError.setVisibility(View.VISIBLE);
            if(errorCode == -1){
                errorCode = 1;
            }
            valid = false;
        } else {

            if (!isZipValid(zipField.getText().toString())) {
                if(zipField.isEnabled()) {
                    zipField.getBackground().setColorFilter(getResources().getColor(R.color.color_text_error_red, getActivity().getTheme()), PorterDuff.Mode.SRC_ATOP);
                    zipError.setVisibility(View.VISIBLE);
                    // The zip error label's text is replaced here, so after a format failure it
                    // keeps the valid-zip message.
                    zipError.setText(getResources().getString(R.string.duplicate_registration_enter_valid_zip));
                    valid = false;
                    if(errorCode == -1){
                        errorCode = 2;
                    }
                }
            }
        }

        result.valid = valid;
        result.errorCode = errorCode;
    }

    /**
     * Only the valid flag is used; the error code is computed but not returned.
     */
    private boolean isAddressValid() {
        ValidationResult validationResult = new ValidationResult();
        validateAddress(validationResult);
        return validationResult.valid;
    }

    /**
     * Checks the zip after removing dashes. CA needs only letters and digits and at least five
     * characters, so "K1A-0B1" passes; other corp codes need a length from 5 to 9, so "78701-1234"
     * passes and "7870" fails, with no check that the characters are digits.
     */
    private boolean isZipValid(String zipCode){
        String corpCode = prefs.getString("corpCode","corpCode");
        String newZip = zipCode.replace("-","").trim();
        if(corpCode.equalsIgnoreCase("CA")) {
            if(newZip.matches("[a-zA-Z0-9]+") && newZip.length() >= 5){
                return true;
            } else {
                return false;
            }
        } else {
            if(newZip.length() >= 5 && newZip.length() <= 9){
                return true;
            } else {
                return false;
            }
        }
    }

}
