/*
 * Shows a form for requesting a duplicate vehicle registration and posts the edited form to a
 * remote service, pre-filling it from a JSON string passed in the fragment arguments. onCreate
 * parses that string into the state list and into the record values kept in fields. onCreateView
 * binds the views and fills them, and onViewCreated attaches the formatting watchers only after
 * that first fill. A radio choice switches the mailing address between the locked record address
 * and an editable one, which changes both the state spinner list and which checks validateForm
 * runs. Submission validates, builds headers and body, asks for re-login and retries on an
 * authentication error, and notifies the RegistrationUiCallback on success.
 */
package obronor.elementfleet.tech.obronor.vehicle;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.DialogHelper;
import obronor.elementfleet.tech.obronor.utilities.InputValidator;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * This displays vehicle duplicate registration details
 */

public class VehicleDuplicateRegistrationFragment  extends Fragment implements View.OnTouchListener,TouchIdListener {

    /**
     * Set only by newInstance and not stored in the arguments bundle, so an instance re-created by
     * the system has no listener; onDetach also clears it.
     */
    private RegistrationUiCallback reloadListener;
    private RadioButton primaryAddressRadio,alternateAddressRadio,registrationCardRadio,registrationCardStickersRadio,firstClassMailRadio,courierRadio;
    private EditText expirationDateField,plateNumberField,odometerField,address1Field, address2Field,cityField,stateField,zipField,phoneField,emailField;
    private Spinner stateSpinner;
    private TextInputLayout plateNumberLayout, expirationLayout, stateLayout,odometerLayout,address1Layout,address2Layout,cityLayout,zipLayout,phoneLayout,emailLayout;
    private TextView stateErrorText;
    /**
     * Sent as "duplicatedStickers"; the registration radio group sets it to "no" for card only and
     * "yes" for card with stickers.
     */
    private String duplicateStickers = "no";//default
    /**
     * Zip formatting parameters used by the zip watcher. The defaults fit the Canadian form
     * A1A-1B1 (dash after 3 characters, 7 in total); onViewCreated switches to 5 and 10 for the
     * 12345-6789 form.
     */
    private int zipDashIndex = 3;
    private int zipMaxLength = 7;
    /**
     * True while the record address is shown and locked. validateAddress returns early while this
     * is true, so address, city, state and zip are only checked for an alternate address.
     */
    private boolean addressFromRecord = true;
    /**
     * Record values copied out of the parsed registration info in onCreate. After a successful
     * parse each is trimmed and never null; they stay null if parsing failed before any
     * assignment.
     */
    private String odometer, expirationDate, address1,address2,stateDescription,tagNumber,cityName,
                    clientNumber, clientNo, tagStateCode,postCode,phoneNumber,email,firstName,lastName,ownershipType,organizationId,bkdnCode,corporateCode,sessionToken;


    /**
     * Shared between the date picker's opening values and onDateSet, so the picker reopens on the
     * last chosen day; it starts at the current time.
     */
    private final Calendar calendar = Calendar.getInstance();
    private SharedPreferences sharedPrefs;
    private NotificationListener mainScreenController;
    /**
     * The raw JSON array string from the arguments. parseStateList and parseRegistrationInfo both
     * read its first element.
     */
    private String requestParameters;
    /**
     * First entry is the prompt item added by parseStateList; null if the list could not be parsed
     * or was empty.
     */
    private List<StateInfo> stateItems;
    private ScrollView scrollView;
    /**
     * Original field backgrounds captured before any are replaced by the dotted style, so
     * switching to an alternate address can restore them.
     */
    Drawable address1Background, cityBackground, stateBackground, zipBackground, address2Background;
    /**
     * Text of the spinner's placeholder entry; validateAddress compares the selected item's text
     * with it to detect that no state was chosen.
     */
    private String selectStatePrompt;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameter.
     *
     * @param param1 parameter1
     * @param listener callback notified after a successful submission
     * @return A new instance of fragment VehicleDuplicateRegistrationFragment.
     */
    public static VehicleDuplicateRegistrationFragment newInstance(String param1  , RegistrationUiCallback listener) {
        // The parameters string goes into the arguments bundle and survives re-creation; the
        // listener is only assigned to the field.
        VehicleDuplicateRegistrationFragment fragment = new VehicleDuplicateRegistrationFragment();
        Bundle args = new Bundle();
        args.putString("parameters", param1);
        fragment.setArguments(args);
        fragment.reloadListener = listener;
        return fragment;
    }

    /**
     * Needs stateItems and stateDescription from onCreate and the views from onCreateView, so it
     * is called at the end of onCreateView.
     */
    public void setupStateSpinner(){
        // Adding hint feature to the first item of state spinner()
        setStateAdapter(stateItems);
            // Each selection clears the red error tint and message that validateAddress may have
            // set, so picking any state removes the state error.
            stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner's first child is the closed spinner's displayed view; its text
                    // is replaced with the selected entry's description.
                    StateInfo stateData = (StateInfo) parent.getItemAtPosition(position);
                    // The below code is to force the hint to set through the items in spinner
                    ((TextView) parent.getChildAt(0)).setText(stateData.getStateDescription());
                    stateSpinner.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.text_gray)));
                    stateErrorText.setVisibility(View.GONE);

                    // Position 0 is the prompt entry, drawn in gray so it reads as a hint rather
                    // than a value.
                    if (position == 0) {
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.text_gray));
                    }
                    refreshFieldFocus();
                }


                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Code to perform some action when nothing is selected
                    refreshFieldFocus();
                }
            });
        // Preselects the record's state by matching the text "description (code)", e.g. "Ontario
        // (ON)"; if nothing matches, position 0, the prompt, stays selected.
        if (stateDescription != null) {
            stateSpinner.setSelection(findStatePosition(stateSpinner, stateDescription + " (" + tagStateCode + ")"));
        }
        // The touch listener hides the keyboard before the spinner opens; see onTouch.
        stateSpinner.setOnTouchListener(this);
    }

    /**
     * Clearing the adapter first and installing a fresh one resets the selection to position 0;
     * callers then call setSelection if they want another entry.
     */
    private void setStateAdapter(List<StateInfo> stateItems){
        stateSpinner.setAdapter(null);
        ArrayAdapter<StateInfo> stateAdapter = new ArrayAdapter<StateInfo>(getContext(), R.layout.support_simple_spinner_dropdown_item, stateItems) {
            @Override
            public boolean isEnabled(int position) {
                // Disables position 0 so the prompt entry cannot be chosen from the dropdown.
                return position != 0;
            }
        };
        stateAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        stateSpinner.setAdapter(stateAdapter);

    }
    // Returns the position of the item whose text matches, or 0 if none does
    private int findStatePosition(Spinner spinner, String item) {
        // Matching uses each item's toString, compared case-insensitively; a missing or duplicate
        // match yields 0 or the first match respectively.
        int position = 0;
        int count = spinner.getCount();
        for (int x = 0; x < count; x++) {
            String text = spinner.getItemAtPosition(x).toString();
            if (text.equalsIgnoreCase(item)) {
                position = x;
                break;
            }
        }
        return position;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tells the host the screen is closing; the tag passed to cancelPendingRequests is the
        // same one given to RequestHelper in submitRequest, so an unfinished submission is
        // dropped.
        if (mainScreenController != null) {
            mainScreenController.updateState("Vehicle", false);
        }
        XFDApplication.getInstance().cancelPendingRequests("vehicle_duplicate_registration");

    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the host's title to this screen each time it becomes visible again.
        if (mainScreenController != null) {
            mainScreenController.updateState(getResources().getString(R.string.duplicate_registration), true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keep the host activity as listener if it implements the callback interface
        if (context instanceof NotificationListener) {
            mainScreenController = (NotificationListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainScreenController = null;
        reloadListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments requestParameters stays null, both parsers then fail inside their try
        // blocks, the state list is null and the record fields stay null.
        if (getArguments() != null) {
            requestParameters = getArguments().getString("parameters");

        }

        // Hint shown as the first item of the state spinner
        selectStatePrompt = getString(R.string.duplicate_registration_select_state);
        // The "corpCode" preference read from this store selects Canadian or US zip rules in
        // formatZip, isValidZip and onViewCreated.
        sharedPrefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        try {
            // On API levels from O_MR1 up the token is stored through AesIvCipher, otherwise
            // through AesKeyCipher; the preference key itself is the encrypted name. If decryption
            // fails, sessionToken stays null and is sent as such in the headers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                sessionToken = AesIvCipher.decryptString("AES", sharedPrefs.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
            }else sessionToken = AesKeyCipher.decryptString("AES", sharedPrefs.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        // selectStatePrompt must already be set here because parseStateList uses it for the
        // placeholder entry.
        stateItems = parseStateList(requestParameters);
        try {
            // parseRegistrationInfo can return a partly filled object; nullToEmpty then turns the
            // missing values into empty strings.
            VehicleDetails latestVehicleDetails = parseRegistrationInfo(requestParameters);
            if(latestVehicleDetails != null) {
                // To see which JSON key feeds a field, pair the getter here with the setter of the
                // same property in parseRegistrationInfo; for example odometer comes through
                // getRegistrationState, which is set from the "odometer" key, and expirationDate
                // through getMake, set from "expirationDate".
                odometer = nullToEmpty(latestVehicleDetails.getRegistrationState()).trim();
                expirationDate = nullToEmpty(latestVehicleDetails.getMake()).trim();
                address1 = nullToEmpty(latestVehicleDetails.getPlateNumber()).trim();
                address2 = nullToEmpty(latestVehicleDetails.getOdometer()).trim();
                stateDescription = nullToEmpty(latestVehicleDetails.getEngineHours()).trim();
                tagNumber = nullToEmpty(latestVehicleDetails.getVin()).trim();
                cityName = nullToEmpty(latestVehicleDetails.getRegistrationExpiry()).trim();
                clientNumber = nullToEmpty(latestVehicleDetails.getInsurancePolicy()).trim();
                tagStateCode = nullToEmpty(latestVehicleDetails.getOwnerName()).trim();
                postCode = nullToEmpty(latestVehicleDetails.getOwnerPhone()).trim();
                phoneNumber = nullToEmpty(latestVehicleDetails.getInsuranceCompany()).trim();
                // Email is lowercased in addition to being trimmed.
                email = nullToEmpty(latestVehicleDetails.getLastServiceDate()).trim().toLowerCase();
                clientNo = nullToEmpty(latestVehicleDetails.getDriverId()).trim();
                firstName = nullToEmpty(latestVehicleDetails.getDriverName()).trim();
                bkdnCode = nullToEmpty(latestVehicleDetails.getLocation()).trim();
                lastName = nullToEmpty(latestVehicleDetails.getDepartment()).trim();
                ownershipType = nullToEmpty(latestVehicleDetails.getColor()).trim();
                organizationId = nullToEmpty(latestVehicleDetails.getFuelType()).trim();
                corporateCode = nullToEmpty(latestVehicleDetails.getRegion()).trim();

            }
        } catch (Exception e) {
            Log.d("", "Exception:  ");
        }


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing "corpCode" preference reads as "corpCode", which is not "CA", so the US rules
        // apply by default.
        if (!sharedPrefs.getString("corpCode", "corpCode").equalsIgnoreCase("CA")) {
            // overriding zip field input type and length for non canada regions
            zipField.setInputType(InputType.TYPE_CLASS_NUMBER);
            // US zip: dash after 5 digits and at most 10 characters, e.g. 12345-6789.
            zipDashIndex = 5;
            zipMaxLength = 10;
        }
        // Watchers are attached only now, after onCreateView has set the initial texts, so the
        // record values are not reformatted a second time by the watchers.
        addTextWatchers();
        // Pan mode shifts the window instead of resizing it when the keyboard opens.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        refreshFieldFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vehicle_duplicate_registration, container, false);
        // Used by scrollToSection to bring the first error into view.
        scrollView = view.findViewById(R.id.scroll_view_duplicate_vehicle_registration);
        // view fields
        expirationDateField = view.findViewById(R.id.fragment_vehicle_duplicate_registration_expiration_date);
        stateSpinner = view.findViewById(R.id.fragment_vehicle_duplicate_registration_state_spinner);
        plateNumberField = view.findViewById(R.id.fragment_vehicle_duplicate_registration_plate_number);
        odometerField = view.findViewById(R.id.fragment_vehicle_duplicate_registration_odometer);
        address1Field = view.findViewById(R.id.fragment_vehicle_duplicate_registration_address_line1);
        address2Field = view.findViewById(R.id.fragment_vehicle_duplicate_registration_address_line2);
        cityField = view.findViewById(R.id.fragment_vehicle_duplicate_registration_city);
        stateField = view.findViewById(R.id.fragment_vehicle_duplicate_registration_state);
        zipField = view.findViewById(R.id.fragment_vehicle_duplicate_registration_zipcode);
        phoneField  = view.findViewById(R.id.fragment_vehicle_duplicate_registration_phoneno);
        emailField = view.findViewById(R.id.fragment_vehicle_duplicate_registration_email);
        RadioGroup duplicateRadioGroup = view.findViewById(R.id.duplicate_registration_radio_group);
        RadioGroup infoRadioGroup = view.findViewById(R.id.registration_information_radio_group);
        registrationCardRadio = view.findViewById(R.id.registration_card);
        registrationCardStickersRadio  = view.findViewById(R.id.registration_card_strickers);
        firstClassMailRadio  = view.findViewById(R.id.first_class_mail);
        courierRadio  = view.findViewById(R.id.courier);
        primaryAddressRadio  = view.findViewById(R.id.primary_address);
        alternateAddressRadio  = view.findViewById(R.id.alternat_address);

        // view layouts to show alert icon
        plateNumberLayout = view.findViewById(R.id.licence_plate_number_layout);
        expirationLayout = view.findViewById(R.id.expiration_date_layout);
        stateLayout = view.findViewById(R.id.state_layout);
        odometerLayout = view.findViewById(R.id.odometer_layout);
        address1Layout = view.findViewById(R.id.address1_layout);
        address2Layout = view.findViewById(R.id.address2_layout);
        cityLayout = view.findViewById(R.id.city_layout);
        zipLayout = view.findViewById(R.id.zipcode_layout);
        phoneLayout = view.findViewById(R.id.phone_layout);
        emailLayout = view.findViewById(R.id.email_layout);
        stateErrorText = view.findViewById(R.id.spinner_error_text_view);
        Button submitButton = view.findViewById(R.id.submit_btn);

        // initialize background fields
        address1Background = address1Field.getBackground();
        address2Background = address2Field.getBackground();
        cityBackground = cityField.getBackground();
        stateBackground = stateSpinner.getBackground();
        zipBackground = zipField.getBackground();


        // on click of submit
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // submitRequest validates first and returns without sending if any check fails.
                submitRequest();
            }
        });

        // listens for change on radio buttons
        duplicateRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each branch reads the buttons' checked state rather than checkedId, so any
                // change in the group recomputes both the sticker flag and the delivery choice.
                if (registrationCardRadio.isChecked()){
                    duplicateStickers = "no";
                }
                if (registrationCardStickersRadio.isChecked()){
                    duplicateStickers = "yes";
                }

                // The listener unchecks the other delivery option itself, keeping first-class mail
                // and courier exclusive whatever their layout grouping.
                if (firstClassMailRadio.isChecked()) {
                    courierRadio.setChecked(false);
                }
                if (courierRadio.isChecked()) {
                    firstClassMailRadio.setChecked(false);
                }

                refreshFieldFocus();
            }

        });

        infoRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching to primary reloads and locks the record address; switching to
                // alternate clears and unlocks the fields.
                if (primaryAddressRadio.isChecked()) {
                    alternateAddressRadio.setChecked(false);
                    setAddressFromRecord(true);
                }
                if (alternateAddressRadio.isChecked()) {
                    primaryAddressRadio.setChecked(false);
                    setAddressFromRecord(false);
                }
                refreshFieldFocus();
            }

        });

        // Disable editing in Expiration Date field , instead a date chooser is given to select a day from calendar
        expirationDateField.setInputType(InputType.TYPE_NULL);
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                // Writes the chosen day into the shared calendar so the next opening of the picker
                // starts on it.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Displays the date as abbreviated month, day and four-digit year, the same
                // pattern showExpirationDate produces; this display text is what buildSubmitBody
                // sends.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
                String date = sdf.format(calendar.getTime());
                expirationDateField.setText(date);
                // A picked date clears the missing-date error set by validatePlateAndDate.
                expirationLayout.setErrorEnabled(false);
                refreshFieldFocus();
            }

        };
        expirationDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DatePickerDialog alert = new DatePickerDialog(getContext(), R.style.Theme_AppCompat_DayNight_Dialog,
                        date, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                // Passing the dialog itself as the handler keeps DatePickerDialog's own click
                // handling, which reports the picked date to the listener on OK.
                alert.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", alert);
                alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", alert);

                alert.show();
                refreshFieldFocus();
            }
        });

        // Odometer and state fields are read-only
        odometerField.setEnabled(false);
        odometerLayout.setEnabled(false);
        stateField.setEnabled(false);
        stateLayout.setEnabled(false);

        // display Profile data
        plateNumberField.setText(tagNumber);
        // The record date only appears if it parses as yyyy-MM-dd; otherwise the field stays empty
        // and validation asks for a date.
        showExpirationDate(expirationDate);
        // stateField shows clientNumber, which parseRegistrationInfo took from the
        // "registrationState" key.
        stateField.setText(clientNumber);
        odometerField.setText(odometer);
        address1Field.setText(address1);
        address2Field.setText(address2);
        cityField.setText(cityName);
        setupStateSpinner();
        // formatZip and formatPhone set the texts directly; watchers are not attached yet.
        formatZip(postCode);
        formatPhone(phoneNumber);
        emailField.setText(email);
        // Starts in record-address mode, which also replaces the address spinner's adapter with
        // buildStateList's list.
        setAddressFromRecord(true);

        return view;
    }

    // Formatting date format
    private void showExpirationDate(String expirationDate) {
        // Keeps only the first 10 characters, so a timestamp such as a yyyy-MM-dd date followed by
        // a time part is reduced to the yyyy-MM-dd part before parsing.
        String result = nullToEmpty(expirationDate);
        if (result.length() > 9){
            result = result.substring(0, 10);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {

            Date date = sdf.parse(result);
            SimpleDateFormat sdf2 = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
            String result2 = sdf2.format(date);
            expirationDateField.setText(result2);
        } catch (ParseException e) {
            // On a parse failure, including an empty string, the field text is left unchanged.
            Log.d("", "Exception:  " + e.toString());
        }
    }

    // Formatting phone number format
    private void formatPhone(String phoneNo){
        // An empty record phone shows "--"; validatePhone strips dashes, so this still counts as
        // an empty phone number.
        if (phoneNo.isEmpty()) {
            phoneField.setText("--");
        } else {
        if(!nullToEmpty(phoneNo).isEmpty()) {
            int phoneNumberLength = phoneNo.length();

            // Check to prevent already formatted phone numbers from being reformatted.
            if (phoneNumberLength > 0 &&!phoneNo.contains("-")) {

                phoneNo = phoneNo.substring(0, 3) + "-" + phoneNo.substring(3);
                phoneNo = phoneNo.substring(0, 7) + "-" + phoneNo.substring(7);
            }
        }
            phoneField.setText(phoneNo);
        }

    }

    // Formatting zipcode format
    private void formatZip(String zip) {
        // Reads the same "corpCode" preference as onViewCreated, so the formatting here matches
        // the zip watcher's rules.
        String corporateCode= sharedPrefs.getString("corpCode", "corpCode");
        if(!nullToEmpty(zip).isEmpty()) {
            int zipLength = zip.length();

            // Check to prevent already formatted zip/postalcodes from being reformatted.
            if (zipLength > 0 && !zip.contains("-")) {
                // Canada: dash after the third character, e.g. K1A0B1 becomes K1A-0B1. Elsewhere a
                // dash is added after five characters only when more follow, so 12345 stays as is
                // and 123456789 becomes 12345-6789.
                if (corporateCode.equalsIgnoreCase("CA")) {
                    zip = zip.substring(0, 3) + "-" + zip.substring(3);
                } else if (zipLength > 5) {
                    zip = zip.substring(0, 5) + "-" + zip.substring(5);
                }
            }
        }
        // An empty or null zip sets empty text; with watchers attached this also runs the zip
        // watcher, which leaves empty text alone.
        zipField.setText(zip);
    }

    // Validating zipcode/postalCode based on corp code
    private boolean isValidZip(final String str){

        String corporateCode= sharedPrefs.getString("corpCode", "corpCode");
        // Dashes are removed before checking, so K1A-0B1 and K1A0B1 are both valid in Canada.
        String result = str.replace("-","").trim();
        if (corporateCode.equalsIgnoreCase("CA")){
            if(result.matches("[a-zA-Z0-9]+") && result.length() == 6) {
                return true;
            }
        } else{
            // Outside Canada only the length is checked: 5 or 9 characters after dash removal,
            // e.g. 12345 or 12345-6789; the numeric input type limits what can be typed.
            if (result.length() == 5 || result.length() == 9)
                return true;
        }
        return false;
    }

    /**
     * Turning focusable off makes a focused view give up focus, and turning
     * focusable-in-touch-mode back on makes it focusable again, so each call drops the current
     * focus while leaving every field tappable. It is called after selections, dialogs and
     * validation.
     */
    private void refreshFieldFocus(){
        plateNumberLayout.setFocusable(false);
        plateNumberLayout.setFocusableInTouchMode(true);
        expirationLayout.setFocusable(false);
        expirationLayout.setFocusableInTouchMode(true);
        stateLayout.setFocusable(false);
        stateLayout.setFocusableInTouchMode(true);
        odometerLayout.setFocusable(false);
        odometerLayout.setFocusableInTouchMode(true);
        address1Layout.setFocusable(false);
        address1Layout.setFocusableInTouchMode(true);
        address2Layout.setFocusable(false);
        address2Layout.setFocusableInTouchMode(true);
        cityLayout.setFocusable(false);
        cityLayout.setFocusableInTouchMode(true);
        zipLayout.setFocusable(false);
        zipLayout.setFocusableInTouchMode(true);
        phoneLayout.setFocusable(false);
        phoneLayout.setFocusableInTouchMode(true);
        emailLayout.setFocusable(false);
        emailLayout.setFocusableInTouchMode(true);

        plateNumberField.setFocusable(false);
        odometerField.setFocusable(false);
        stateField.setFocusable(false);
        address1Field.setFocusable(false);
        address2Field.setFocusable(false);
        cityField.setFocusable(false);
        zipField.setFocusable(false);
        phoneField.setFocusable(false);
        emailField.setFocusable(false);

        plateNumberField.setFocusableInTouchMode(true);
        odometerField.setFocusableInTouchMode(true);
        stateField.setFocusableInTouchMode(true);
        address1Field.setFocusableInTouchMode(true);
        address2Field.setFocusableInTouchMode(true);
        cityField.setFocusableInTouchMode(true);
        zipField.setFocusableInTouchMode(true);
        phoneField.setFocusableInTouchMode(true);
        emailField.setFocusableInTouchMode(true);


    }

    /**
     * The watchers only clear a field's error once it holds text; zip and phone also reformat as
     * the user types.
     */
    private void addTextWatchers(){
        addPlateWatcher();
        address1Field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.length() > 0) address1Layout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        cityField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.length() > 0) cityLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        addZipWatcher();
        addPhoneWatcher();
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.length() > 0) emailLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
    }

    private void addZipWatcher(){

        // Reformatting happens in onTextChanged with the watcher removed around setText, otherwise
        // setText would call the watcher again recursively.
        zipField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                try {
                    if (s.length() > 0) zipLayout.setErrorEnabled(false);
                    zipField.removeTextChangedListener(this);
                    String zipCode = zipField.getText().toString();
                    // The not-available placeholder text is left unformatted.
                    if (!zipCode.equalsIgnoreCase(getResources().getString(R.string.notavailable))) {
                        zipField.setMaxEms(zipMaxLength);
                        // The length limit depends on zipMaxLength, which onViewCreated may
                        // change, so it is re-applied on every change.
                        zipField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(zipMaxLength)});
                        String ss = zipCode.replaceAll("-", "");
                        if (ss != null && !ss.equals("")) {
                            // Dashes are stripped and one is inserted at zipDashIndex once the
                            // text is longer than that index; for the US, 123456 becomes 12345-6,
                            // and for Canada K1A0 becomes K1A-0.
                            if (ss.length() > zipDashIndex) {
                                StringBuilder newString = new StringBuilder(ss);
                                newString = newString.insert(zipDashIndex, "-");
                                ss = newString.toString();
                            }
                            zipField.setText(ss);
                        }
                    }
                    zipField.addTextChangedListener(this);
                    // Moving the cursor to the end keeps typing at the end after the text was
                    // replaced.
                    zipField.setSelection(zipField.getText().toString().length());
                } catch (Exception e) {
                    // A failure is only logged; if it happens between removing and re-adding the
                    // listener, the watcher stays detached.
                    Log.e("", "Zip Code Exception:" + e.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    private void addPhoneWatcher(){

        phoneField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                try {
                    if (s.length() > 0) phoneLayout.setErrorEnabled(false);
                    phoneField.removeTextChangedListener(this);
                    String phoneNumber = phoneField.getText().toString();
                    if (!phoneNumber.equalsIgnoreCase(getResources().getString(R.string.notavailable))) {
                        // 12 characters fit a 10-digit number with two dashes, 555-123-4567.
                        phoneField.setMaxEms(12);
                        int pinLimit = 12;
                        phoneField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pinLimit)});


                        String ss = phoneNumber.replaceAll("-", "");
                        if (ss != null && !ss.equals("")) {

                            // Dashes go after the 3rd and 6th digit: 5551234 becomes 555-1234 and
                            // then 555-123-4; with 4 to 6 digits only the first dash is added,
                            // e.g. 5551 becomes 555-1.
                            if (ss.length() > 6) {
                                StringBuilder newString = new StringBuilder(ss);
                                newString = newString.insert(3, "-");
                                newString = newString.insert(7, "-");
                                ss = newString.toString();

                            } else if (ss.length() > 3) {
                                StringBuilder newString = new StringBuilder(ss);
                                newString = newString.insert(3, "-");
                                ss = newString.toString();
                            }
                            phoneField.setText(ss);

                        }
                    }
                    phoneField.addTextChangedListener(this);
                    // Like the zip watcher, the cursor is placed at the end after the text is
                    // replaced.
                    phoneField.setSelection(phoneField.getText().toString().length());
                } catch (Exception e) {
                    Log.e("", "Phone Number Exception:" + e.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void addPlateWatcher(){
        plateNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Only clears the error; the plate text is not reformatted.
                if (s.length() > 0) plateNumberLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
    }

    /**
     * This function validates all the editable fields on the form.
     *
     * Return true if the form is ready for submission, otherwise return false.
     */
    private boolean validateForm(){
        // One ValidationState is passed through every check; each check clears or sets its own
        // field errors, so all errors show at once rather than only the first.
        ValidationState state = new ValidationState();

        // Checking for license plate number and expiration date
        validatePlateAndDate(state);

        // Checking for address, city, state and zip code/postal code
        validateAddress(state);

        // Checking for email validation
        validateEmail(state);

        // Checking for phone number validation
        validatePhone(state);

        // Scroll to the highest priority error
        scrollToSection(state.errorLevel);

        refreshFieldFocus();

        return state.valid;
    }

    /**
     * Dashes are stripped before checking, so "--" counts as empty and 555-123-4567 counts as 10
     * digits.
     */
    private void validatePhone(ValidationState data){
        boolean valid = data.valid;
        int errorLevel = data.errorLevel;

        String phone = phoneField.getText().toString().replace("-", "").trim();
        if(phone.isEmpty()){
            phoneLayout.setError(getString(R.string.duplicate_registration_enter_phone));
            valid = false;
            // Level 2 is assigned only if no earlier check found an error, so it never overrides a
            // higher-priority section.
            if(errorLevel == -1){
                errorLevel = 2;
            }
        } else if(phone.length() != 10){
            phoneLayout.setError(getString(R.string.duplicate_registration_enter_valid_phone));
            valid = false;
            if(errorLevel == -1){
                errorLevel = 2;
            }
        } else {
            phoneLayout.setErrorEnabled(false);
        }

        data.valid = valid;
        data.errorLevel = errorLevel;
    }

    /**
     * Empty text and text rejected by InputValidator.isValidEmail get different messages; both
     * mark the form invalid at level 2.
     */
    private void validateEmail(ValidationState data){
        boolean valid = data.valid;
        int errorLevel = data.errorLevel;

        if(emailField.getText().toString().isEmpty()){
            emailLayout.setError(getString(R.string.duplicate_registration_enter_email));
            valid = false;
            if(errorLevel == -1){
                errorLevel = 2;
            }
        } else if(!InputValidator.isValidEmail(emailField.getText().toString())){
            emailLayout.setError(getString(R.string.duplicate_registration_enter_valid_email));
            valid = false;
            if(errorLevel == -1){
                errorLevel = 2;
            }
        } else {
            emailLayout.setErrorEnabled(false);
        }

        data.valid = valid;
        data.errorLevel = errorLevel;
    }

    private void validateAddress(ValidationState data){
        // A locked record address is submitted as shown, so none of the address, state or zip
        // checks run.
        if(addressFromRecord){
            // Address is from the record. We don't need to validate it.
            return;
        }

        boolean valid = data.valid;
        int errorLevel = data.errorLevel;

        if(address1Field.getText().toString().isEmpty()){
            address1Layout.setError(getString(R.string.duplicate_registration_enter_address));
            valid = false;
            if(errorLevel == -1){
                errorLevel = 1;
            }
        } else {
            address1Layout.setErrorEnabled(false);
        }

        if(cityField.getText().toString().isEmpty()){
            cityLayout.setError(getString(R.string.duplicate_registration_enter_city));
            valid = false;
            if(errorLevel == -1){
                errorLevel = 1;
            }
        } else {
            cityLayout.setErrorEnabled(false);
        }

        // The state is missing when the selected item's text equals the prompt; this error shows
        // as a red tint and message, which the spinner's selection listener clears.
        if(stateSpinner.getSelectedItem().toString().equalsIgnoreCase(selectStatePrompt)){
            stateSpinner.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_text_error_red)));
            stateErrorText.setVisibility(View.VISIBLE);
            valid = false;
            if(errorLevel == -1){
                errorLevel = 1;
            }
        }

        data.valid = valid;
        data.errorLevel = errorLevel;

        // The zip check runs last and reads the state this method just wrote, so it keeps any
        // level set above.
        validateZip(data);
    }

    private void validateZip(ValidationState data){
        boolean valid = data.valid;
        int errorLevel = data.errorLevel;
        // Both branches also require the zip field to be enabled, so a disabled zip is never
        // flagged.
        if (zipField.getText().toString().isEmpty() && zipField.isEnabled()) {
            zipLayout.setError(getString(R.string.duplicate_registration_enter_zip));
            valid = false;
            if(errorLevel == -1){
                errorLevel = 2;
            }
        } else if (!isValidZip(zipField.getText().toString()) && zipField.isEnabled()) {
            zipLayout.setError(getString(R.string.duplicate_registration_enter_valid_zip));
            valid = false;
            if(errorLevel == -1){
                errorLevel = 2;
            }
        } else {
            zipLayout.setErrorEnabled(false);
        }

        data.valid = valid;
        data.errorLevel = errorLevel;
    }

    /**
     * Unlike the other checks this one always sets level 0, because it runs first and its fields
     * sit at the top of the form.
     */
    private void validatePlateAndDate(ValidationState data){
        boolean valid = data.valid;
        int errorLevel = data.errorLevel;

        if(plateNumberField.getText().toString().isEmpty()){
            plateNumberLayout.setError(getString(R.string.duplicate_registration_enter_icense_plate));
            valid = false;
            errorLevel = 0;
        } else {
            plateNumberLayout.setErrorEnabled(false);
        }

        if (expirationDateField.getText().toString().isEmpty()){
            expirationLayout.setError(getString(R.string.duplicate_registration_enter_expiration_date));
            valid = false;
            errorLevel = 0;
        } else {
            expirationLayout.setErrorEnabled(false);
        }

        data.valid = valid;
        data.errorLevel = errorLevel;
    }

    /**
     * Level 0 scrolls to the top, 1 to half of the ScrollView's bottom coordinate, and 2 or any
     * higher value to that coordinate; -1 leaves the scroll position unchanged.
     */
    private void scrollToSection(int sectionId){
        // No error was found.
        if(sectionId == -1){
            return;
        }

        if(sectionId == 0){ // top
            scrollView.scrollTo(0, 0);
        } else
        if(sectionId == 1){ // middle
            scrollView.scrollTo(0, scrollView.getBottom() / 2);
        } else { // bottom
            scrollView.scrollTo(0, scrollView.getBottom());
        }
    }

    // function for handling null cases
    private String nullToEmpty(String res){
        // Any value containing the substring "null" becomes empty, not only the exact text "null";
        // null becomes empty too, so callers can call trim safely.
        if(res != null){
            if (res.contains("null")){
              res = "";
            }
        } else {
            res = "";
        }
        return res;
    }

    /**
     * Error indicators for address, city, state and zip are cleared on every switch, since the
     * fields are refilled or emptied below.
     */
    private void setAddressFromRecord(boolean fromRecord) {
        addressFromRecord = fromRecord;
        stateField.setBackground(getResources().getDrawable(R.drawable.dotted_line_edit_text,getActivity().getTheme()));
        odometerField.setBackground(getResources().getDrawable(R.drawable.dotted_line_edit_text,getActivity().getTheme()));
        address1Layout.setErrorEnabled(false);
        stateErrorText.setVisibility(View.GONE);
        cityLayout.setErrorEnabled(false);
        zipLayout.setErrorEnabled(false);
        if (fromRecord) {
            address1Field.setText(address1);
            address2Field.setText(address2);
            cityField.setText(cityName);
            // The record's state may not be in the parsed list, so buildStateList adds it when
            // missing before the selection is looked up.
            setStateAdapter(buildStateList());
            if (stateDescription != null) {
                stateSpinner.setSelection(findStatePosition(stateSpinner, stateDescription + " (" + tagStateCode + ")"));
            }
            formatZip(postCode);
            // All record address fields, including the spinner, are disabled; validateZip skips
            // the zip field because it is disabled.
            address1Field.setEnabled(false);
            address2Field.setEnabled(false);
            cityField.setEnabled(false);
            stateSpinner.setEnabled(false);
            zipField.setEnabled(false);
            address1Field.setBackground(getResources().getDrawable(R.drawable.dotted_line_edit_text,getActivity().getTheme()));
            address2Field.setBackground(getResources().getDrawable(R.drawable.dotted_line_edit_text,getActivity().getTheme()));
            cityField.setBackground(getResources().getDrawable(R.drawable.dotted_line_edit_text,getActivity().getTheme()));
            zipField.setBackground(getResources().getDrawable(R.drawable.dotted_line_edit_text,getActivity().getTheme()));

        } else {
            address1Field.setText("");
            address2Field.setText("");
            cityField.setText("");
            // The editable mode shows the parsed list without the extra record entry.
            setStateAdapter(stateItems);
            if (stateDescription != null) {
                // Selects the prompt entry; a fresh adapter already starts there, so the null
                // check only decides whether setSelection is called.
                stateSpinner.setSelection(findStatePosition(stateSpinner,selectStatePrompt));
            }
            // Clears the zip text; the watcher leaves empty text unchanged.
            formatZip("");
            address2Field.setEnabled(true);
            cityField.setEnabled(true);
            stateSpinner.setEnabled(true);
            zipField.setEnabled(true);
            address1Field.setEnabled(true);
            // Restores the backgrounds saved in onCreateView; the spinner's background is restored
            // here even though the record branch does not replace it.
            address1Field.setBackground(address1Background);
            address2Field.setBackground(address2Background);
            cityField.setBackground(cityBackground);
            stateSpinner.setBackground(stateBackground);
            zipField.setBackground(zipBackground);
        }
    }

    /**
     * Copies stateItems and adds the record state, made from stateDescription and tagStateCode, at
     * the end when no entry matches both case-insensitively. stateItems must not be null here.
     */
    private List<StateInfo> buildStateList(){
       List<StateInfo> tempStateList= new ArrayList<>();
       boolean stateAdded =false;
       for(StateInfo state: stateItems){
           if(state.getStateDescription().equalsIgnoreCase(stateDescription) && state.getStateCode().equalsIgnoreCase(tagStateCode)
                   && !stateAdded){
               stateAdded=true;
           }
           tempStateList.add(state);

       }
        if(! stateAdded){
            StateInfo stateInfo = new StateInfo();
            stateInfo.setCountryCode("");
            stateInfo.setStateCode(tagStateCode);
            stateInfo.setStateDescription(stateDescription);
            stateInfo.setStateProvinceName("");
            tempStateList.add(stateInfo);
        }
        return tempStateList;

    }

    /**
     * Expects an array whose first object has a "stateDrop" array of objects with countryCode,
     * stateCode, stateDescription and stateProvinceNm. It returns null for an empty array or any
     * parse failure; a failure midway also returns null because the list is only returned at the
     * end.
     */
    private List<StateInfo> parseStateList(String stateResponse) {
        List<StateInfo> stateList=null;
        try {
            JSONArray jsonArray = new JSONArray(stateResponse);

            JSONArray stateArray = jsonArray.getJSONObject(0).getJSONArray("stateDrop");
            if (null != stateArray && stateArray.length()> 0) {
                stateList= new ArrayList<>();
                // The placeholder entry always comes first, matching the adapter that disables
                // position 0 and the prompt check in validateAddress.
                stateList.add(new StateInfo("","",selectStatePrompt,""));
                for (int j = 0; j < stateArray.length(); j++) {
                    StateInfo stateData = new StateInfo();
                    JSONObject stateObject = stateArray.getJSONObject(j);
                    stateData.setCountryCode(stateObject.getString("countryCode"));
                    stateData.setStateCode(stateObject.getString("stateCode"));
                    stateData.setStateDescription(stateObject.getString("stateDescription"));
                    stateData.setStateProvinceName(stateObject.getString("stateProvinceNm"));
                    stateList.add(stateData);
                    }
            }

        }catch (Exception e){
            Log.d("", " Exception:  "+e.toString());
        }
        return stateList;
    }


    /**
     * Reads the first array object's "registrationInfo", "req" and "personInfo" arrays, taking
     * element 0 of each, plus its own statusCode, phone and email. The object is created before
     * most reads, so a missing key after that point returns a partly filled object instead of
     * null.
     */
    private VehicleDetails parseRegistrationInfo(String registrationResponse) {
        VehicleDetails latestVehicleDetails = null;
        try {
            JSONArray jsonArray = new JSONArray(registrationResponse);
            JSONObject detailsObject = jsonArray.getJSONObject(0);
            JSONObject infoObject = detailsObject.getJSONArray("registrationInfo").getJSONObject(0);
            latestVehicleDetails = new VehicleDetails();
            latestVehicleDetails.setVehicleId(infoObject.getString("tagNumber"));
            latestVehicleDetails.setInsurancePolicy(infoObject.getString("registrationState"));
            latestVehicleDetails.setUnitNumber(infoObject.getString("registrationStateDesc"));
            latestVehicleDetails.setMake(infoObject.getString("expirationDate"));
            latestVehicleDetails.setStatus(detailsObject.getString("statusCode"));
            JSONObject stateInfo = detailsObject.getJSONArray("req").getJSONObject(0);
            latestVehicleDetails.setVin(stateInfo.getString("tagNo"));
            latestVehicleDetails.setPlateNumber(stateInfo.getString("addrLine1"));
            latestVehicleDetails.setOdometer(stateInfo.getString("addrLine2"));
            latestVehicleDetails.setEngineHours(stateInfo.getString("tagIssStDesc"));
            latestVehicleDetails.setRegistrationState(stateInfo.getString("odometer"));
            latestVehicleDetails.setRegistrationExpiry(stateInfo.getString("cityNm"));
            latestVehicleDetails.setOwnerName(stateInfo.getString("tagissStCd"));
            latestVehicleDetails.setOwnerPhone(stateInfo.getString("postcode"));
            latestVehicleDetails.setInsuranceCompany(detailsObject.getString("phone"));
            latestVehicleDetails.setLastServiceDate(detailsObject.getString("email"));
            // Reads the same first "req" element again for the ownership value.
            JSONObject ownerInfo = detailsObject.getJSONArray("req").getJSONObject(0);
            latestVehicleDetails.setColor(ownerInfo.getString("ttlOwn"));
            JSONObject personInfo = detailsObject.getJSONArray("personInfo").getJSONObject(0);
            latestVehicleDetails.setDriverName(personInfo.getString("firstNm"));
            latestVehicleDetails.setDepartment(personInfo.getString("lastNm"));
            latestVehicleDetails.setRegion(personInfo.getString("corpCd"));
            latestVehicleDetails.setLocation(personInfo.getString("bkdn"));
            latestVehicleDetails.setDriverId(personInfo.getString("cliNo"));
            latestVehicleDetails.setFuelType(personInfo.getString("orgId"));

        }catch (Exception e){
            Log.d("","  Exception:  "+e.toString());
        }
        return latestVehicleDetails;
    }


    // build request headers
    private HashMap<String, String> buildRequestHeaders() {
        // Content-Type and device type are always present; the user and auth headers depend on
        // decryption succeeding.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        try {
            // A missing preference falls back to the literal key name, which is then passed to
            // decryptString as the stored value.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                headers.put("X-USER", AesIvCipher.decryptString("AES", sharedPrefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("AES", sharedPrefs.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken")));
            }
            else {
                headers.put("X-USER", AesKeyCipher.decryptString("AES", sharedPrefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", sharedPrefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));

            }
            // If decryption above throws, this line is skipped and the request goes without
            // X-AUTH-ST.
            headers.put("X-AUTH-ST",sessionToken);
        }catch (Exception e){
            Log.d("JsonEx:", e.toString());
        }

        return headers;
    }

    /**
     * The data object is added to the outer object only after every field is written, so any
     * failure returns an empty object without a "data" entry.
     */
    private JSONObject buildSubmitBody(){
        JSONObject mainBody = new JSONObject();
        try {
            JSONObject dataObject = new JSONObject();
            dataObject.put("driverSetExpireDate",expirationDateField.getText().toString().trim());
            dataObject.put("odometer",odometerField.getText().toString().trim());
            dataObject.put("duplicatedStickers",duplicateStickers);
            dataObject.put("addrLine1",address1Field.getText().toString().trim());
            dataObject.put("addrLine2",address2Field.getText().toString().trim());
            // Sends the selected entry's state code.
            dataObject.put("state", ((StateInfo) stateSpinner.getSelectedItem()).getStateCode());
            dataObject.put("cityNM",cityField.getText().toString().trim());
            // Zip and phone are sent as digits and letters only, with the display dashes removed.
            dataObject.put("postCode",zipField.getText().toString().replace("-", "").trim());
            dataObject.put("email",emailField.getText().toString().trim());
            dataObject.put("phoneNumber", phoneField.getText().toString().replace("-", "").trim());
            dataObject.put("cliNo",clientNo);
            dataObject.put("personFirstName",firstName);
            dataObject.put("personLastName",lastName);
            dataObject.put("ttlOwn",ownershipType);
            dataObject.put("tagNo",tagNumber);
            dataObject.put("orgID",organizationId);
            dataObject.put("personOrgID",organizationId);
            // Vehicle identifiers come from preferences, read with an empty default.
            dataObject.put("unitNo",sharedPrefs.getString("selectedVehicleUnitNumber",""));
            dataObject.put("assestID",sharedPrefs.getString("selectedVehicleAssetId",""));
            dataObject.put("vin",sharedPrefs.getString("selectedVehicleVin",""));
            dataObject.put("corpCd",corporateCode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                dataObject.put("personId",AesIvCipher.decryptString("AES",sharedPrefs.getString(AesIvCipher.encryptString("AES", "psnID"),"psnID")));
            else
                dataObject.put("personId",AesKeyCipher.decryptString("AES",sharedPrefs.getString(AesKeyCipher.encryptString("AES", "psnID"),"psnID")));

            dataObject.put("bkdn",bkdnCode);
            mainBody.put("data",dataObject);
        } catch (Exception e) {
            Log.d("", " Exception:"+e.toString());
        }
        return mainBody;
    }

    /**
     * Also called from onTouchIdSuccess after re-authentication, so a retry validates and rebuilds
     * the body and headers from the current form.
     */
    private void submitRequest() {

        if (!validateForm()) {
            return;
        }
        // data prep
        JSONObject body = buildSubmitBody();
        // The tag given to RequestHelper is the same one onDestroy cancels.
        RequestHelper mRequestHelper = new RequestHelper("vehicle_duplicate_registration");
        try {
            String urlPath = "https://api.vehicle-service.example/v2.0/service/data/vehicle/duplicate/registration/submitDuplicateRegRequest";
            // The progress dialog is dismissed in each of the three callbacks.
            ProgressDialogHelper.getInstance().show(getContext());

            // 1 = POST
            mRequestHelper.requestJsonObject(1, urlPath, body, buildRequestHeaders(),  new ResponseCallback() {

                @Override
                public void onSuccess(String status) {
                    Log.d("response:", status);
                    ProgressDialogHelper.getInstance().dismiss();
                    handleSubmitResponse(status);
                }

                @Override
                public void onErrorResponse(String status){
                    Log.d("Vehicle Registration", "ServiceRequest Error:" + status);
                    ProgressDialogHelper.getInstance().dismiss();


                    // A status mentioning 401 or AuthFailureError, or a session token equal to
                    // "Expired", leads to the re-login prompt instead of an error message.
                    if ((status.contains("401") || status.contains("AuthFailureError")) || "Expired".equalsIgnoreCase(sessionToken)){
                        showTouchIdPrompt();
                    } else {
                        showMessageDialog(getResources().getString(R.string.request_failed));
                    }
                }

                @Override
                public void onBadResponse(){
                    // A bad response only dismisses the progress dialog; the user is shown no
                    // message.
                    Log.d("Vehicle Registration", "onBadResponse Error:");
                    ProgressDialogHelper.getInstance().dismiss();
                }

            });

        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());

        }
    }

    private void handleSubmitResponse(String response) {
        try {
            JSONObject registrationResponse = new JSONObject(response);
            // optBoolean returns false when "status" is missing, so a response without it is shown
            // as a failed request.
            boolean status = registrationResponse.optBoolean("status");
            if (status) {

                DialogHelper.showInfoDialog(getContext(), "", getString(R.string.your_request_has_been_submitted),  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Runs any pending fragment transactions before the listener reloads
                            // the UI.
                            getFragmentManager().executePendingTransactions();
                            if (reloadListener != null) {
                                reloadListener.reloadUIonSucessResponse();
                            }
                        }
                    }
                });
            } else {
                // A response that is not JSON throws instead and is only logged, with no message
                // shown.
                showMessageDialog(getResources().getString(R.string.request_failed));
            }
        }catch (Exception e){
            Log.d("","  Exception:" +e.toString());
        }
    }

    public void showTouchIdPrompt() {

        // This fragment is passed as the TouchIdListener, so the outcome comes back through
        // onTouchIdSuccess or onTouchIdFailure.
        TouchIdLoginFragment touchIdLoginFragment = TouchIdLoginFragment.newInstance(this);
        touchIdLoginFragment.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");
    }

    @Override
    public void onTouchIdSuccess() {
        // Re-submits the whole form once login succeeds.
        submitRequest();
    }

    @Override
    public void onTouchIdFailure() {
    }

    public void showMessageDialog(String message) {
        // Dismisses any progress dialog first so the message is not hidden behind it.
        ProgressDialogHelper.getInstance().dismiss();

        final AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.show();
        // The button is recoloured only after show(), because the dialog's button views are not
        // available before then.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.text_color_blue));
    }

    /**
     * Class to hold the state of the form that is passed to various validate
     * functions.
     */
    class ValidationState{

        // True if the form is valid. Otherwise false
        boolean valid;

        // The most important error level to look for. WARNING: This is NOT an
        // error level of a specific view. It is the most important error level that
        // was encountered so far in this state.
        int errorLevel;

        /**
         * Starts valid with errorLevel -1, meaning no error yet; scrollToSection does nothing when
         * the level is still -1.
         */
        ValidationState(){
            valid = true;

            errorLevel = -1;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            refreshFieldFocus();
            View inputView = getActivity().getCurrentFocus();
            if (inputView != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
            }
        } catch (Exception e){
            Log.e("","Exception   ");
        }
        return false;
    }
}
