/*
 * Shows a full-screen dialog in which a driver enters or views out-of-pocket vehicle expenses for
 * one mileage report period, then hands the amounts back as JSON to a listener. newInstance stores
 * the report, vehicle and flags in the arguments. onCreate reads them, and onCreateView binds the
 * views, fills the vehicle header and, when the read-only flag is "true", prefills the fields from
 * the report. On submit without the touch-ID flag, the field texts go straight to onSaveSuccess;
 * with the flag, submitReport posts them using tokens from shared preferences and tells the
 * listener only after the server confirms. An authentication error opens a touch-ID login whose
 * success callback calls submitReport again, and cancel sends all-zero amounts to onSaveFailure.
 */
package obronor.elementfleet.tech.obronor.mileagereporting.fragments.outofpocket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.mileagereporting.model.MileageData;
import obronor.elementfleet.tech.obronor.mileagereporting.model.PersonMileageReport;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.FleetCodeMapper;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * Implements TouchIdListener so that the touch-ID login dialog opened by showTouchIdPrompt can
 * report back through onTouchIdSuccess or onTouchIdFailure.
 */
public class OutOfPocketFragment extends DialogFragment implements TouchIdListener{
    ImageView carImage;
    private TextView carNameText, unitNumberText, registrationText, cancelButton, submitButton, headerText;
    private EditText fuelExpenseEdit, fuelQuantityEdit, oilExpenseEdit, oilQuantityEdit, maintenanceEdit,
            parkingEdit, tollEdit, personalEdit, miscEdit;
    /**
     * Receives the expense JSON. newInstance sets it directly, or onAttach restores it from the
     * target fragment, and it may stay null; the cancel and submit handlers dismiss the dialog
     * only inside their null check.
     */
    OutOfPocketListener listener;
    /**
     * One object reused for every save: cancel and submit both put the same nine keys into it, so
     * it holds whatever values were put last.
     */
    JSONObject expenseJson = new JSONObject();
    /**
     * String copies of the nine amounts. populateVehicle starts each at "0.0", the load methods
     * replace them with report values, and the submit handler replaces them with field texts
     * before buildRequestBody reads them.
     */
    private String fuelExpense, fuelQuantity, oilExpense, oilQuantity, maintenanceExpense, parkingExpense, tollExpense, personalExpense, miscExpense;
    private TextInputLayout fuelQuantityLayout, oilQuantityLayout;
    /**
     * setupForm calls equalsIgnoreCase on this value, so the argument must not be null.
     */
    private String readOnly;
    /**
     * When true, submit goes through submitReport and the server; when false, the values go
     * straight to the listener.
     */
    private Boolean requireTouchId = false;
    MileageData vehicle;
    PersonMileageReport report;
    LinearLayout vehicleLayout;
    private SharedPreferences prefs;
    /**
     * Decrypted short-term token, read once in bindViews. Only onErrorResponse reads this field;
     * buildHeaders decrypts its own local copy.
     */
    private String stToken;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; every
     * input comes from the arguments instead.
     */
    public OutOfPocketFragment() {
    }

    /**
     * touchId is unboxed by putBoolean, so it must not be null. A listener that is not a Fragment
     * is kept only in the field and is not set as the target fragment.
     */
    public static OutOfPocketFragment newInstance(PersonMileageReport report, MileageData vic,
                                                  String readOnly, Boolean touchId, OutOfPocketListener listener) {
        OutOfPocketFragment frag = new OutOfPocketFragment();
        // The report, vehicle and flags go into the arguments, and a fragment listener is set as
        // the target fragment, so a recreated dialog takes them again in onCreate and onAttach.
        Bundle args = new Bundle();
        args.putString("readOnly", readOnly);
        args.putSerializable("vehicle", vic);
        args.putSerializable("report", report);
        args.putBoolean("requireTouchId", touchId);
        frag.setArguments(args);
        frag.listener = listener;
        if (listener instanceof android.support.v4.app.Fragment) {
            frag.setTargetFragment((android.support.v4.app.Fragment) listener, 0);
        }
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 with a full-screen, no-title theme makes the dialog cover the whole screen.
        setStyle(0, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // The arguments are read here, before onCreateView, because setupForm and populateVehicle
        // use readOnly, report and vehicle.
        readOnly = getArguments().getString("readOnly");
        vehicle = (MileageData) getArguments().getSerializable("vehicle");
        report = (PersonMileageReport) getArguments().getSerializable("report");
        requireTouchId = getArguments().getBoolean("requireTouchId");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Restores the listener only when the field is empty, as happens after the framework
        // recreates the fragment; a listener set by newInstance is kept.
        if (listener == null && getTargetFragment() instanceof OutOfPocketListener) {
            listener = (OutOfPocketListener) getTargetFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_out_of_pocket, container, false);
        // bindViews must run before setupForm, because setupForm and everything it calls use the
        // bound views.
        bindViews(view);
        setupForm();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
     /**
      * Looks up every view by id, gives each money field an initial tag of three spaces, fixes the
      * vehicle band height, and reads the stored short-term token.
      */
     public void bindViews(View view) {
        carImage = (ImageView) view.findViewById(R.id.oop_iv_car);
        carNameText = (TextView) view.findViewById(R.id.oop_tv_carname);
        unitNumberText = (TextView) view.findViewById(R.id.oop_tv_unitnumber);
        registrationText = (TextView) view.findViewById(R.id.oop_tv_registrationnumber);
        fuelExpenseEdit = (EditText) view.findViewById(R.id.fuel_expence_edittext);
        fuelQuantityEdit = (EditText) view.findViewById(R.id.fuel_quantity_edittext);
        oilExpenseEdit = (EditText) view.findViewById(R.id.oil_expence_edittext);
        oilQuantityEdit = (EditText) view.findViewById(R.id.oil_quantity_edittext);
        maintenanceEdit = (EditText) view.findViewById(R.id.maintaince_expence_edittext);
        parkingEdit = (EditText) view.findViewById(R.id.parking_edittext);
        tollEdit = (EditText) view.findViewById(R.id.tolls_edittext);
        personalEdit = (EditText) view.findViewById(R.id.personal_edittext);
        miscEdit = (EditText) view.findViewById(R.id.miscellaneous_edittext);
         // Only the seven money fields get a tag here; the two quantity fields get theirs when
         // they first gain focus.
         fuelExpenseEdit.setTag("   ");
         oilExpenseEdit.setTag("   ");
         maintenanceEdit.setTag("   ");
         parkingEdit.setTag("   ");
         tollEdit.setTag("   ");
         personalEdit.setTag("   ");
         miscEdit.setTag("   ");
        fuelQuantityLayout = (TextInputLayout) view.findViewById(R.id.fuel_quantity_textinput);
        oilQuantityLayout = (TextInputLayout) view.findViewById(R.id.oil_quantity_textinput);
        cancelButton = (TextView) view.findViewById(R.id.cancel_button);
        submitButton = (TextView) view.findViewById(R.id.submit_button);
        headerText = (TextView) view.findViewById(R.id.header_textview);
        vehicleLayout = (LinearLayout) view.findViewById(R.id.layout_vehicle);
        // Layout params heights are in pixels, so the band is 270 pixels tall whatever the screen
        // density.
        vehicleLayout.getLayoutParams().height = 270;

         prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
         try {
             // Devices at API 27 (O_MR1) or higher use AesIvCipher, and older ones use
             // AesKeyCipher. buildHeaders and buildRequestBody make the same choice, so every read
             // on one device goes through one cipher.
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                 // The preference key is the encrypted form of "stToken", and the stored value is
                 // decrypted with the same cipher; when there is no entry, the default empty
                 // string is passed to decryptString.
                 stToken = AesIvCipher.decryptString("AES", this.prefs.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
             } else {
                 stToken = AesKeyCipher.decryptString("AES", this.prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
             }
         }catch (Exception e){
             // A decryption failure is only logged and leaves stToken null; onErrorResponse then
             // compares "Expired" with null, which gives false.
             Log.d("DecryptionEx:",e.toString());
         }
    }

    /**
     * Fills the vehicle header first, then either locks the form or attaches the watchers,
     * optionally prefills the fields, and finally installs the focus, cancel and submit handlers.
     */
    public void setupForm(){
        populateVehicle();
        // The form is locked only when the report is for the "previous" financial year and the
        // read-only flag is also set. In every other case the fields stay editable and get
        // hint-colour watchers.
        if(report.getFinancialYear().equalsIgnoreCase("previous") &&
                readOnly.equalsIgnoreCase("true")) {
            fuelExpenseEdit.setEnabled(false);
            fuelQuantityEdit.setEnabled(false);
            oilExpenseEdit.setEnabled(false);
            oilQuantityEdit.setEnabled(false);
            miscEdit.setEnabled(false);
            parkingEdit.setEnabled(false);
            maintenanceEdit.setEnabled(false);
            personalEdit.setEnabled(false);
            tollEdit.setEnabled(false);
            submitButton.setVisibility(View.GONE);
            // With submit hidden, cancel is pinned to the right edge of its RelativeLayout parent.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)cancelButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            cancelButton.setLayoutParams(layoutParams);
        }else {
            fuelExpenseEdit.addTextChangedListener(new HintColorWatcher(fuelExpenseEdit));
            fuelQuantityEdit.addTextChangedListener(new HintColorWatcher(fuelQuantityEdit));
            oilExpenseEdit.addTextChangedListener(new HintColorWatcher(oilExpenseEdit));
            oilQuantityEdit.addTextChangedListener(new HintColorWatcher(oilQuantityEdit));
            maintenanceEdit.addTextChangedListener(new HintColorWatcher(maintenanceEdit));
            parkingEdit.addTextChangedListener(new HintColorWatcher(parkingEdit));
            tollEdit.addTextChangedListener(new HintColorWatcher(tollEdit));
            personalEdit.addTextChangedListener(new HintColorWatcher(personalEdit));
            miscEdit.addTextChangedListener(new HintColorWatcher(miscEdit));
        }
        // Fields are prefilled whenever readOnly is "true", even when a current-year report leaves
        // them editable. In that case the watchers are already attached, so the setText calls in
        // populateFields fire them.
        if(readOnly.equalsIgnoreCase("true")) {
            populateFields();
        }
        // setTollFocusListeners calls setMaintenanceFocusListeners, which calls
        // setFuelFocusListeners, which calls setOilFocusListeners. This one call therefore
        // installs focus listeners on all nine fields.
        setTollFocusListeners();
        setCancelListener();
        setSubmitListener();
    }

    private void setCancelListener() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel ignores the typed texts and resets all nine amounts to "0.0".
                // formatAmount then cuts each at the dot, so every key in expenseJson holds "0".
                fuelExpense = "0.0";
                fuelQuantity = "0.0";
                oilExpense = "0.0";
                oilQuantity = "0.0";
                maintenanceExpense = "0.0";
                parkingExpense = "0.0";
                tollExpense = "0.0";
                personalExpense = "0.0";
                miscExpense = "0.0";
                try{
                    expenseJson.put("fuelexpense", formatAmount(fuelExpense));
                    expenseJson.put("fuelQuantity", formatAmount(fuelQuantity));
                    expenseJson.put("oilExpense", formatAmount(oilExpense));
                    expenseJson.put("oilQuantity", formatAmount(oilQuantity));
                    expenseJson.put("maintainenceExpense", formatAmount(maintenanceExpense));
                    expenseJson.put("parkingExpense", formatAmount(parkingExpense));
                    expenseJson.put("tollExpense", formatAmount(tollExpense));
                    expenseJson.put("personalExpense", formatAmount(personalExpense));
                    expenseJson.put("miscExpense", formatAmount(miscExpense));
                }catch (JSONException e){
                    Log.d("","Exception: "+e.toString());
                }

                // Without a listener the dialog stays open, because dismiss is called only inside
                // this check.
                if(listener != null){
                    listener.onSaveFailure(expenseJson);
                    dismiss();
                }
            }
        });
    }

    private void setSubmitListener() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field texts are taken raw, so a "$" or comma typed by the user stays in
                // these strings and in expenseJson; formatAmount below only cuts at the first dot,
                // turning "1,200.50" into "1,200".
                if(validateInputs()) {
                    fuelExpense = fuelExpenseEdit.getText().toString();
                    fuelQuantity = fuelQuantityEdit.getText().toString();
                    oilExpense = oilExpenseEdit.getText().toString();
                    oilQuantity = oilQuantityEdit.getText().toString();
                    maintenanceExpense = maintenanceEdit.getText().toString();
                    parkingExpense = parkingEdit.getText().toString();
                    tollExpense = tollEdit.getText().toString();
                    personalExpense = personalEdit.getText().toString();
                    miscExpense = miscEdit.getText().toString();

                    try {
                        // These keys match the cancel path's keys one for one, so the listener
                        // reads the same nine names on either path.
                        expenseJson.put("fuelexpense", formatAmount(fuelExpense));
                        expenseJson.put("fuelQuantity", formatAmount(fuelQuantity));
                        expenseJson.put("oilExpense", formatAmount(oilExpense));
                        expenseJson.put("oilQuantity", formatAmount(oilQuantity));
                        expenseJson.put("maintainenceExpense", formatAmount(maintenanceExpense));
                        expenseJson.put("parkingExpense", formatAmount(parkingExpense));
                        expenseJson.put("tollExpense", formatAmount(tollExpense));
                        expenseJson.put("personalExpense", formatAmount(personalExpense));
                        expenseJson.put("miscExpense", formatAmount(miscExpense));
                    } catch (JSONException e) {
                        Log.d("", " Exception: " + e.toString());
                    }
                    // With touch ID required, the listener is not called here; submitReport calls
                    // onSaveSuccess only from the OK button of its success alert.
                    if(requireTouchId){
                        submitReport();
                    }else {
                        if(listener != null) {
                            listener.onSaveSuccess(expenseJson);
                            dismiss();
                        }
                    }
                }
            }
        });
    }

    private void setTollFocusListeners() {
        setMaintenanceFocusListeners();
        // Each money field switches its tag to "$ " when it gains focus. On losing focus it falls
        // back to a single space only if it is empty, so a filled field keeps "$ ".
        tollEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    tollEdit.setTag("$ ");
                } else {
                    if(tollEdit.getText().length() <= 0){
                        tollEdit.setTag(" ");
                    }
                }
            }
        });
        personalEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    personalEdit.setTag("$ ");
                } else {
                    if(personalEdit.getText().length() <= 0){
                        personalEdit.setTag(" ");
                    }
                }
            }
        });
        miscEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    miscEdit.setTag("$ ");
                } else {
                    if(miscEdit.getText().length() <= 0){
                        miscEdit.setTag(" ");
                    }
                }
            }
        });
        // Quantity fields never take the "$ " tag, only a single space on focus. Losing focus here
        // turns off the error display of the fuel quantity layout.
        fuelQuantityEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    fuelQuantityEdit.setTag(" ");
                } else {
                    fuelQuantityLayout.setErrorEnabled(false);
                }
            }
        });
        oilQuantityEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    oilQuantityEdit.setTag(" ");
                } else {
                    fuelQuantityLayout.setErrorEnabled(false);
                }
            }
        });
    }

    /**
     * Runs setFuelFocusListeners first, which also installs the oil listener, and then covers the
     * maintenance and parking fields.
     */
    private void setMaintenanceFocusListeners() {
        setFuelFocusListeners();
        maintenanceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    maintenanceEdit.setTag("$ ");
                } else {
                    if(maintenanceEdit.getText().length() <= 0){
                        maintenanceEdit.setTag(" ");
                    }
                }
            }
        });
        parkingEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    parkingEdit.setTag("$ ");
                }else {
                    if(parkingEdit.getText().length() <= 0){
                        parkingEdit.setTag(" ");
                    }
                }
            }
        });
    }

    private void setFuelFocusListeners() {
        fuelExpenseEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    fuelExpenseEdit.setTag("$ ");
                    // On focus, the current text is reduced to a whole number. For example,
                    // "$1,250.75" loses the "$" and the comma, and formatAmount cuts the fraction,
                    // which gives 1250; an empty field leaves expense at 0.
                    int expense = 0;
                    if (!fuelExpenseEdit.getText().toString().equals(""))
                        expense = Integer.parseInt(formatAmount(stripCommas(fuelExpenseEdit.getText().toString().replace("$", ""))));
                    if (!oilExpenseEdit.getText().toString().isEmpty() && oilExpenseEdit.getText().toString().equalsIgnoreCase("") && expense > 0) {
                        Drawable oilDrawable = DrawableCompat.wrap(fuelQuantityEdit.getBackground());
                        DrawableCompat.setTint(oilDrawable.mutate(), getResources().getColor(R.color.color_text_error_red, getActivity().getTheme()));
                        fuelQuantityEdit.setBackground(oilDrawable);
                        fuelQuantityEdit.setTextColor(getResources().getColor(R.color.color_text_error_red, getActivity().getTheme()));
                        setFocusedLabelColor((getResources().getColor(R.color.color_text_error_red, getActivity().getTheme())), fuelQuantityLayout);
                    }
                } else {
                    if(fuelExpenseEdit.getText().length() <= 0){
                        fuelExpenseEdit.setTag(" ");
                    }
                }
            }
        });
        // The oil expense listener is installed here, after the fuel one, as the last step of the
        // chain that starts in setTollFocusListeners.
        setOilFocusListeners();
    }

    private void setOilFocusListeners() {
        oilExpenseEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    oilExpenseEdit.setTag("$ ");
                    // Same whole-number reduction as the fuel listener, applied to the oil expense
                    // text.
                    int expense = 0;
                    if (!oilExpenseEdit.getText().toString().equals(""))
                        expense = Integer.parseInt(formatAmount(stripCommas(oilExpenseEdit.getText().toString().replace("$", ""))));
                    if (!oilExpenseEdit.getText().toString().isEmpty() &&
                            oilExpenseEdit.getText().toString().equalsIgnoreCase("") && expense > 0) {
                        Drawable oilDrawable = DrawableCompat.wrap(oilQuantityEdit.getBackground());
                        DrawableCompat.setTint(oilDrawable.mutate(),
                                getResources().getColor(R.color.color_text_error_red, getActivity().getTheme()));
                        oilQuantityEdit.setBackground(oilDrawable);
                        oilQuantityEdit.setTextColor(getResources().getColor(R.color.color_text_error_red, getActivity().getTheme()));
                        setFocusedLabelColor((getResources().getColor(R.color.color_text_error_red, getActivity().getTheme())), oilQuantityLayout);
                    }
                } else {
                    if(oilExpenseEdit.getText().length() <= 0){
                        oilExpenseEdit.setTag(" ");
                    }
                }
            }
        });
    }

    /**
     * The three load methods first fill the amount strings from the report. Every money field then
     * gets the "$ " tag before its text is set, and the two quantities are read straight from the
     * report.
     */
    private void populateFields(){
        loadFuelOil();
        loadMaintenanceMisc();
        loadParkingTollPersonal();
        fuelExpenseEdit.setTag("$ ");
        oilExpenseEdit.setTag("$ ");
        miscEdit.setTag("$ ");
        parkingEdit.setTag("$ ");
        maintenanceEdit.setTag("$ ");
        personalEdit.setTag("$ ");
        tollEdit.setTag("$ ");
        fuelExpenseEdit.setText(fuelExpense);
        // Quantities go through formatAmount, so a report value of "12.5" shows as "12", and a
        // null value or "null" shows as "0".
        fuelQuantityEdit.setText(formatAmount(report.getFuelQty()));
        oilExpenseEdit.setText(oilExpense);
        oilQuantityEdit.setText(formatAmount(report.getOilQty()));
        miscEdit.setText(miscExpense);
        parkingEdit.setText(parkingExpense);
        maintenanceEdit.setText(maintenanceExpense);
        personalEdit.setText(personalExpense);
        tollEdit.setText(tollExpense);
    }

    private void loadParkingTollPersonal(){
        // Each amount becomes "0" when FleetCodeMapper.getOrNotAvailable returns an empty string
        // for it; otherwise it keeps the part before the first dot, so "35.90" gives "35". Unlike
        // formatAmount, a value such as ".50" gives an empty string here.
        if(FleetCodeMapper.getOrNotAvailable(report.getParkWashAmt()).equalsIgnoreCase("")){
            parkingExpense = "0";
        }else {
            if (report.getParkWashAmt().contains(".")) {
                parkingExpense = report.getParkWashAmt().substring(0, report.getParkWashAmt().indexOf('.'));
            } else {
                parkingExpense = report.getParkWashAmt();
            }
        }
        if(FleetCodeMapper.getOrNotAvailable(report.getPersUseAmt()).equalsIgnoreCase("")){
            personalExpense = "0";
        }else {
            if (report.getPersUseAmt().contains(".")) {
                personalExpense = report.getPersUseAmt().substring(0, report.getPersUseAmt().indexOf('.'));
            } else {
                personalExpense = report.getPersUseAmt();
            }
        }
        if(FleetCodeMapper.getOrNotAvailable(report.getTollAmt()).equalsIgnoreCase("")){
            tollExpense = "0";
        }else {
            if (report.getTollAmt().contains(".")) {
                tollExpense = report.getTollAmt().substring(0, report.getTollAmt().indexOf('.'));
            } else {
                tollExpense = report.getTollAmt();
            }
        }
    }

    /**
     * Applies the same rule as loadParkingTollPersonal to the miscellaneous and maintenance
     * amounts.
     */
    private void loadMaintenanceMisc(){
        if(FleetCodeMapper.getOrNotAvailable(report.getMiscAmt()).equalsIgnoreCase("")){
            miscExpense = "0";
        }else {
            if (report.getMiscAmt().contains(".")) {
                miscExpense = report.getMiscAmt().substring(0, report.getMiscAmt().indexOf('.'));
            } else {
                miscExpense = report.getMiscAmt();
            }
        }
        if(FleetCodeMapper.getOrNotAvailable(report.getMaintAmt()).equalsIgnoreCase("")){
            maintenanceExpense = "0";
        }else {
            if (report.getMaintAmt().contains(".")) {
                maintenanceExpense = report.getMaintAmt().substring(0, report.getMaintAmt().indexOf('.'));
            } else {
                maintenanceExpense = report.getMaintAmt();
            }
        }
    }

    /**
     * Applies the same rule to the fuel and oil amounts; the quantities are handled in
     * populateFields instead.
     */
    private void loadFuelOil(){
        if(FleetCodeMapper.getOrNotAvailable(report.getFuelAmt()).equalsIgnoreCase("")){
            fuelExpense = "0";
        }else {
            if (report.getFuelAmt().contains(".")) {
                fuelExpense = report.getFuelAmt().substring(0, report.getFuelAmt().indexOf('.'));
            } else {
                fuelExpense = report.getFuelAmt();
            }
        }
        if(FleetCodeMapper.getOrNotAvailable(report.getOilAmt()).equalsIgnoreCase("")){
            oilExpense = "0";
        }else {
            if (report.getOilAmt().contains(".")) {
                oilExpense = report.getOilAmt().substring(0, report.getOilAmt().indexOf('.'));
            } else {
                oilExpense = report.getOilAmt();
            }
        }
    }

    private void populateVehicle(){
        // Every amount starts at "0.0", so the strings are set even when populateFields never
        // runs.
        fuelExpense = "0.0";
        fuelQuantity = "0.0";
        oilExpense = "0.0";
        oilQuantity = "0.0";
        maintenanceExpense = "0.0";
        parkingExpense = "0.0";
        tollExpense = "0.0";
        personalExpense = "0.0";
        miscExpense = "0.0";
        // The vehicle image is a base64 string turned into a bitmap. The view's background
        // resource is cleared before the decoded drawable is set as its image.
        Bitmap bitmap = NetworkUtils.decodeBase64Image(vehicle.getVehicleImage());

        Drawable drawable = new BitmapDrawable(this.getContext().getResources(), bitmap);
        carImage.setBackgroundResource(0);
        carImage.setImageDrawable(drawable);

        // Model year, make and model are each trimmed and joined with single spaces, so none of
        // the three getters may return null.
        String carName =vehicle.getModelYear().trim() + " " +vehicle.getMake().trim() + " " +vehicle.getModel().trim();
        carNameText.setText(FleetCodeMapper.getOrNotAvailable(carName.trim()));

        String unitNumber = vehicle.getUnitNumber();
        // A null unit number shows as an empty text; otherwise the mapped value is shown with a
        // "#" prefix.
        if (unitNumber != null) {
            unitNumberText.setText("#" + FleetCodeMapper.getOrNotAvailable(unitNumber));
        } else {
            unitNumberText.setText("");
        }
        // The registration is written as state, a hyphen, then number, and only when both parts
        // are non-null. Otherwise the view keeps its layout text.
        if (vehicle.getRegistrationState() != null && vehicle.getRegistrationNumber() != null) {
            registrationText.setText(FleetCodeMapper.getOrNotAvailable(vehicle.getRegistrationState() +
                    "-" + vehicle.getRegistrationNumber()));
        }
        String startDate = report.getCalculatedPeriodStartDt();
        // The start date text must contain a space, because indexOf returning -1 makes substring
        // throw. Only the part before the space is parsed as yyyy-MM-dd.
        startDate =  startDate.substring(0, startDate.indexOf(' '));
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try{
            Date date = parser.parse(startDate);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // The header is the confirm-mileage text followed by the full month name in the
            // default locale and the four-digit year.
            SimpleDateFormat monthformat = new SimpleDateFormat("MMMM", Locale.getDefault());
            String month_name = monthformat.format(c.getTime());
            SimpleDateFormat yearformat = new SimpleDateFormat("yyyy", Locale.getDefault());
            String year = yearformat.format(c.getTime());
            headerText.setText(getString(R.string.confirm_mileage) + " " + month_name + " " + year);
        }catch (ParseException e){
            // A date that fails to parse is only logged, and the header keeps its layout text.
            Log.d("","Exception:  "+e.toString());
        }
    }

    /**
     * Changes a TextInputLayout's focused label colour through reflection. It writes one
     * ColorStateList into the private field mFocusedTextColor and into the field named "H", then
     * calls the private updateLabelState(true) so the label is redrawn. The steps run in order, so
     * a missing first field skips the rest, and any failure is only logged.
     */
    private void setFocusedLabelColor(int color, TextInputLayout session_timeout_layout) {
        try {
            Field titleColorField = session_timeout_layout.getClass().getDeclaredField("mFocusedTextColor");
            titleColorField.setAccessible(true);
            // One empty state array matches every view state, so the single colour applies
            // whatever state the label is in.
            int[][] states = new int[1][0];
            int[] mFocusedTextColor = new int[1];
            mFocusedTextColor[0] = color;
            ColorStateList mFocusedTextColorList = new ColorStateList(states, mFocusedTextColor);
            titleColorField.set(session_timeout_layout, mFocusedTextColorList);
            // This lookup uses TextInputLayout.class, while the first one used the runtime class
            // of the argument.
            Field mFocusedTextColorField = TextInputLayout.class.getDeclaredField("H");
            mFocusedTextColorField.setAccessible(true);
            mFocusedTextColorField.set(session_timeout_layout, mFocusedTextColorList);
            Method method = session_timeout_layout.getClass().getDeclaredMethod(
                    "updateLabelState", boolean.class);
            method.setAccessible(true);
            method.invoke(session_timeout_layout, true);
        } catch (Exception e) {
            Log.d("", " Exception: " + e.toString());
        }
    }

    // Every combination is currently accepted.
    private boolean validateInputs(){
        // Each text keeps only digits and dots, and formatAmount then cuts at the first dot, so
        // "$1,250.75" becomes "1250.75" and then "1250". Digits beyond the int range make parseInt
        // throw NumberFormatException, which this method does not catch.
        String fuelAmount = formatAmount(fuelQuantityEdit.getText().toString().trim().replaceAll("[^0-9.]", ""));
        String fuelExpense = formatAmount(fuelExpenseEdit.getText().toString().trim().replaceAll("[^0-9.]", ""));
        String oilAmount = formatAmount(oilQuantityEdit.getText().toString().trim().replaceAll("[^0-9.]", ""));
        String oilExpense = formatAmount(oilExpenseEdit.getText().toString().trim().replaceAll("[^0-9.]", ""));
        // Only whole numbers parse here; everything but digits and dots is removed first, and
        // formatAmount drops any fraction.
        if((Integer.parseInt(fuelExpense) == 0) && (Integer.parseInt(fuelAmount) == 0)){
            if((Integer.parseInt(oilExpense) == 0) && (Integer.parseInt(oilAmount) == 0))
                return true;
        }else if((Integer.parseInt(fuelExpense) > 0) && (Integer.parseInt(fuelAmount) == 0)) {
            return true;
        }
        if((Integer.parseInt(oilExpense) == 0) && (Integer.parseInt(oilAmount) == 0)) {
            return true;
        }else if((Integer.parseInt(oilExpense) > 0)&& (Integer.parseInt(oilAmount) == 0)) {
            return true;
        }else {
           return true;
        }
    }

    /**
     * Normalizes an amount string to its whole-number part: null or the text "null" gives "0",
     * empty gives "0", "12.75" gives "12" and ".75" gives "0". Commas and currency symbols are
     * kept, so "1,200.50" becomes "1,200".
     */
    private String formatAmount(String toFormat){
        // The text "null" is matched without regard to case, so "NULL" also gives "0".
        if(toFormat == null || toFormat.equalsIgnoreCase("null")){
            toFormat = "0";
            return toFormat;
        }
        if(toFormat.isEmpty() || toFormat.equalsIgnoreCase("")){
            toFormat = "0";
            return toFormat;
        }
        if(toFormat.contains(".")){
            toFormat = toFormat.substring(0, toFormat.indexOf('.'));
            return toFormat.isEmpty() ? "0" : toFormat;
        }else {
            return toFormat;
        }
    }

    private void submitReport(){
        // Show a progress dialog while the report is sent.
        ProgressDialogHelper.getInstance().show(getActivity());
        // A new helper is made for every submission, tagged "oop_update".
        RequestHelper requestHelper = new RequestHelper("oop_update");
            try {
                // The body and headers are rebuilt on each call. A retry from onTouchIdSuccess
                // therefore reads the current preference tokens and the amounts saved by the
                // submit handler.
                requestHelper.requestJsonObject(1,
                        "https://api.fleetapp.example/v2.0/service/app/mileage/saveMileageReport",
                        buildRequestBody(), buildHeaders(), new ResponseCallback() {
                    @Override
                        public void onSuccess(String json) {
                        try {
                            final JSONObject result = new JSONObject(json);
                            // The one-element array lets the click handler below reach the
                            // AlertDialog, which is only created after the handler.
                            final AlertDialog[] dialog = new AlertDialog[1];
                            // The Result value is compared through its string form, so both a
                            // boolean true and the string "true" count as success. A response
                            // without Result throws JSONException, which is only logged, and the
                            // progress dialog then stays up.
                            if(result.get("Result").toString().equalsIgnoreCase("true")){
                                //Show success.

                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setMessage(getString(R.string.mileage_report_updated));
                                builder.setCancelable(false);
                                builder.setPositiveButton(
                                        R.string.OK,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                // On success the progress dialog stays up until OK
                                                // is pressed. Only then is the listener told and
                                                // this dialog dismissed.
                                                ProgressDialogHelper.getInstance().dismiss();
                                                if (listener !=null){
                                                    listener.onSaveSuccess(expenseJson);
                                                    dismiss();
                                                }
                                            }
                                        });
                                AlertDialog alert11 = builder.create();
                                alert11.show();
                                // AlertDialog buttons exist only once the dialog is shown, so the
                                // button colour is set after show.
                                Button defaultButton = alert11.getButton(DialogInterface.BUTTON_POSITIVE);
                                defaultButton.setTextColor(getResources().getColor(R.color.text_color_blue, getActivity().getTheme()));
                            }else {
                                // On a false Result the progress dialog is closed first, the error
                                // alert is shown, and the form stays open so the user can try
                                // again.
                                ProgressDialogHelper.getInstance().dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setMessage(R.string.error_help_line_message);
                                builder.setCancelable(false);
                                builder.setPositiveButton(
                                        R.string.OK,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int id) {
                                                dialog[0].dismiss();
                                            }
                                        });
                                dialog[0] = builder.create();
                                dialog[0].show();
                                Button defaultButton = dialog[0].getButton(DialogInterface.BUTTON_POSITIVE);
                                defaultButton.setTextColor(getResources().getColor(R.color.text_color_blue, getActivity().getTheme()));
                            }
                        }catch (JSONException e) {
                            Log.d("", "Exception:" + e.toString());
                        }
                        }

                        @Override
                        public void onErrorResponse(String err) {
                            ProgressDialogHelper.getInstance().dismiss();
                            //If the error code shows up then go to touchid login.
                            if (err.contains("401") || err.contains("AuthFailureError")
                                    || "Expired".equalsIgnoreCase(stToken)) {
                                showTouchIdPrompt();
                            } else {
                                NetworkUtils.showErrorDialog(prefs.getString("corpCode", "corpCode"),getContext());
                            }
                        }

                        @Override
                        public void onBadResponse() {
                            // A bad response gets the same general error dialog as a
                            // non-authentication error.
                            ProgressDialogHelper.getInstance().dismiss();
                            NetworkUtils.showErrorDialog(prefs.getString("corpCode", "corpCode"),getContext());
                        }
                    });
            } catch (JSONException e) {
                // A JSONException thrown by the request call is only logged, and the progress
                // dialog shown at the top stays open.
                Log.d("", "  Exception:" + e.toString());
            }
    }

    /**
     * Builds the headers anew on every request: JSON content type, device type, and the decrypted
     * login, short-term token and long-term token. If decryption throws, the map keeps only the
     * entries added before the failure, so it can lack the user or token headers.
     */
    private HashMap<String,String> buildHeaders() {
        HashMap<String, String> headermap = new HashMap<String, String>();
        headermap.put("Content-Type", "application/json");
        headermap.put("X-DEVICETYPE", "ANDROID");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // This local variable shadows the field, so the stToken field read in bindViews is
                // not updated here.
                String stToken = AesIvCipher.decryptString("AES", this.prefs.getString(AesIvCipher.encryptString("AES", "stToken"),""));
                // A short-term token stored as "expired", in any case, is sent as an empty
                // X-AUTH-ST header.
                if(stToken.equalsIgnoreCase("expired")){
                    stToken = "";
                }
                headermap.put("X-USER", AesIvCipher.decryptString("AES",this.prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                headermap.put("X-AUTH-ST", stToken);
                headermap.put("X-AUTH-LT", AesIvCipher.decryptString("AES",this.prefs.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken")));
            } else {
                String stToken = AesKeyCipher.decryptString("AES", this.prefs.getString(AesKeyCipher.encryptString("AES", "stToken"),""));
                if(stToken.equalsIgnoreCase("expired")){
                    stToken = "";
                }
                headermap.put("X-USER", AesKeyCipher.decryptString("AES",this.prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headermap.put("X-AUTH-ST", stToken);
                headermap.put("X-AUTH-LT", AesKeyCipher.decryptString("AES",this.prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
            }
        }catch (Exception e){
            Log.d("DecryptionEx:",e.toString());
        }
        return headermap;
    }

    /**
     * Returns a body of the form {"data":[report]} holding one report object. If any step inside
     * the try throws, "data" is never added and the body stays an empty object.
     */
    private JSONObject buildRequestBody(){
        JSONObject reportObject = new JSONObject();
        JSONObject body = new JSONObject();
        // Create a new date object and format to yyyy-MM-dd HH:mm:ss.S
        Date now = new Date();
        String dateNow = "";
        SimpleDateFormat parser = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.getDefault());
        // "HH" is the 24-hour clock, so 14:05 formats as "2024-01-01 14:05:00.0".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.getDefault());
        try {
            parser.parse(now.toString());
            // Formats the current time in the default time zone.
            dateNow = formatter.format(now);
        }catch (ParseException e){
            Log.d("","  Exception:"+e.toString());
        }
        try{
            reportObject.put("psnId", report.getPsnId());
            reportObject.put("totalMileageAmt", report.getTotalMileageAmt());
            reportObject.put("auditUpdatePgm", "Android APP");
            reportObject.put("endOdomRedingAmt", report.getEndOdomReadingAmt());
            reportObject.put("daysInVeh", report.getCalculateAvailableDays());
            reportObject.put("periodStartDate", report.getPeriodStartDt());
            reportObject.put("psnMileageAmt", report.getPsnMileageAmt());
            reportObject.put("beginOdomRedingAmt", report.getBeginOdomReadingAmt());
            // The stored frequency must be an integer string. With no entry, the default
            // "frequency" fails to parse, the NumberFormatException lands in the generic catch,
            // and the rest of the object and the data array are skipped.
            reportObject.put("frequency", Integer.parseInt(this.prefs.getString("frequency", "frequency")));
            reportObject.put("busMileageAmt", report.getBusMileageAmt());
            reportObject.put("auditInsrtPgm", "Android APP");
            reportObject.put("periodEndDate", report.getPeriodEndDt());
            reportObject.put("mileageReportEntryDate", report.getMileageRptEntryDt());
            reportObject.put("action", "update");
            reportObject.put("auditUpdateDate", dateNow);
            reportObject.put("rptPeriodTypCd", 1);
            reportObject.put("repairAmt", 0);
            // The login is decrypted with the same API-level cipher choice used in bindViews and
            // buildHeaders.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                reportObject.put("usrlogin", AesIvCipher.decryptString("AES", this.prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
            }else {
                reportObject.put("usrlogin", AesKeyCipher.decryptString("AES", this.prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
            }

            //Set report values for all fields and form the values for the request.
            report.setFuelAmt(formatAmount(stripCommas(fuelExpense)));
            // The fragment's report is given the same whole-number values that are sent below; for
            // example, "1,250.75" loses its comma and fraction and becomes "1250".
            report.setFuelQty(formatAmount(stripCommas(fuelQuantity)));
            report.setOilAmt(formatAmount(stripCommas(oilExpense)));
            report.setOilQty(formatAmount(stripCommas(oilQuantity)));

            report.setTollAmt(formatAmount(stripCommas(tollExpense)));
            report.setParkWashAmt(formatAmount(stripCommas(parkingExpense)));
            report.setPersUseAmt(formatAmount(stripCommas(personalExpense)));
            report.setMiscAmt(formatAmount(stripCommas(miscExpense)));
            report.setMaintAmt(formatAmount(stripCommas(maintenanceExpense)));

            reportObject.put("fuelAmt", formatAmount(stripCommas(fuelExpense)));
            reportObject.put("fuelQty", formatAmount(stripCommas(fuelQuantity)));
            reportObject.put("oilAmt", formatAmount(stripCommas(oilExpense)));
            reportObject.put("oilQty", formatAmount(stripCommas(oilQuantity)));
            reportObject.put("parkWashAmt", formatAmount(stripCommas(parkingExpense)));
            reportObject.put("tollAmt", formatAmount(stripCommas(tollExpense)));
            reportObject.put("maintAmt", formatAmount(stripCommas(maintenanceExpense)));
            reportObject.put("persUseAmt", formatAmount(stripCommas(personalExpense)));
            reportObject.put("miscAmt", formatAmount(stripCommas(miscExpense)));
            // JSONObject.put replaces the numeric 0 stored earlier under this key, so the request
            // sends the string "0.0".
            reportObject.put("repairAmt", "0.0");
            // The single report object is wrapped in a JSONArray under "data".
            reportObject.put("enterpriseAstId",vehicle.getEnterpriseAssetId());
            JSONArray items = new JSONArray();
            items.put(reportObject);
            body.put("data", items);
        }catch (JSONException e){
            Log.d("", "Exception:  " + e.toString());
        }catch (Exception e){
            Log.d("DecryptionEx:",e.toString());
        }
        return body;
    }

    public void showTouchIdPrompt(){
        // Shows the progress dialog, then the touch-ID login with this fragment as its listener.
        // DialogFragment.show commits a transaction, so isVisible right afterwards is normally
        // still false and the progress dialog stays until a callback closes it.
        ProgressDialogHelper.getInstance().show(getContext());
        DialogFragment touchIdFragment = TouchIdLoginFragment.newInstance(this);
        touchIdFragment.show( getActivity().getSupportFragmentManager(),"TouchID Fragment");
        if(touchIdFragment.isVisible()) {
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    private String stripCommas(String toFormat){
        // Removes every comma, so "1,250" becomes "1250"; a null argument throws
        // NullPointerException.
        toFormat = toFormat.replaceAll(",","");
        return toFormat;
    }

    @Override
    public void onTouchIdSuccess() {
        // Resubmits the report; buildHeaders reads the tokens from preferences again on this call.
        submitReport();
    }

    @Override
    public void onTouchIdFailure() {
        Log.d("onTouchIdFailure", "onTouchIdFailure");
        // On failure the progress dialog left by showTouchIdPrompt is closed, and nothing is
        // resubmitted.
        if(ProgressDialogHelper.getInstance() != null) {
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    /**
     * Attached to all nine editable fields, but it only acts for the fuel expense and fuel
     * quantity ids: any text change there sets the hint colour to the error red, both during and
     * after the change. For every field, beforeTextChanged only logs.
     */
    public class HintColorWatcher implements TextWatcher{
        private View hostView;
        private HintColorWatcher(View hostView) {
            // The view whose id picks the switch branch; the colour is then set on the matching
            // field of the enclosing fragment.
            this.hostView = hostView;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            Log.d("OutOfPocketDialog","beforeTextChanged");
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            try {
                // getResources and getActivity need the fragment to be attached. A failure here is
                // caught and logged, but afterTextChanged below has no such catch.
                switch (hostView.getId()) {
                    case R.id.fuel_expence_edittext:
                        fuelExpenseEdit.setHintTextColor(getResources().getColor(R.color.color_text_error_red, getActivity().getTheme()));
                        break;
                    case R.id.fuel_quantity_edittext:
                        fuelQuantityEdit.setHintTextColor(getResources().getColor(R.color.color_text_error_red, getActivity().getTheme()));
                        break;
                }
            }catch (Exception e){
                Log.d("","Exception: "+e.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (hostView.getId()) {
                case R.id.fuel_expence_edittext:
                    fuelExpenseEdit.setHintTextColor(getResources().getColor(R.color.color_text_error_red, getActivity().getTheme()));
                    break;
                case R.id.fuel_quantity_edittext:
                    fuelQuantityEdit.setHintTextColor(getResources().getColor(R.color.color_text_error_red, getActivity().getTheme()));
                    break;
            }
        }
    };
}
