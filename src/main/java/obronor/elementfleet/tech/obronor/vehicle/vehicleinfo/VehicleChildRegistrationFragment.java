/*
 * Shows and edits a fleet vehicle's registration. It loads a state list and the registration
 * record from web services, then fills a read-only summary with plate, state, expiration, exterior
 * colour, renewal letter and a four-step progress bar. It also offers an edit form, a
 * duplicate-registration screen and a prerequisite list that can open an e-mail. Control starts in
 * onViewCreated, which either fetches states and then the registration, or, when opened from a
 * notification, fetches the registration and goes straight to the prerequisite details. The raw
 * reply kept in regresult is parsed again by several paths, and fields such as statecode,
 * tagNumber, spinRenewalId and danNO carry values from one request to the next. Shared preferences
 * supply identity, tokens and the corporation code that picks the country-specific branches.
 */
package obronor.elementfleet.tech.obronor.vehicle.vehicleinfo;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.elementfleet.obronor.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.home.NotificationAdapter;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;
import obronor.elementfleet.tech.obronor.vehicle.RegistrationUiCallback;
import obronor.elementfleet.tech.obronor.vehicle.StateInfo;
import obronor.elementfleet.tech.obronor.vehicle.VehicleDetails;
import obronor.elementfleet.tech.obronor.vehicle.VehicleDuplicateRegistrationFragment;

/**
 * Implements RegistrationUiCallback so that the duplicate-registration screen opened from here can
 * call reloadUIonSucessResponse on this instance and grey out the duplicate button.
 */
public class VehicleChildRegistrationFragment extends Fragment implements RegistrationUiCallback {
    /**
     * Set after the colour check from the stored registration text. It holds a leading placeholder
     * entry plus one StateInfo per stateDrop item, or null when that array is missing or empty.
     */
    List<StateInfo> stateList = null;
    EditText  edtplate;
    public static boolean ischeck;
    TextView txtspinneritem;
    TextView txtregstatus;
    TextView txtviewdetails;
    Spinner spinner_state;
    /**
     * Expiration date sent on submit. When the edit form opens it takes the summary text,
     * reformatted to MM/dd/yyyy when that text parses. The date picker instead writes
     * month/day/year without zero padding.
     */
    String expiryDate = "";
    EditText edtexpiration_date,edt_exterior_color;
    /**
     * Parallel lists filled by getStateResponse in server order. The name at index i in
     * arrstatelist belongs to the code at index i in arrstatecode, and this is how spinner
     * positions and state codes are mapped in both directions.
     */
    ArrayList<String> arrstatelist = new ArrayList<>();
    ArrayList<String> arrstatecode = new ArrayList<>();
    /**
     * Rows for the pending-prerequisite list. getregDocDetails appends to it, and the list adapter
     * reads this same list object.
     */
    ArrayList<CompletedReportsClass> completedReportsClassArrayList = new ArrayList<>();
    Button duplicateButton;
    DatePickerDialog datePickerDialog;
    ArrayAdapter adapter;
    TextView registrationStateTextView;
    TextView registrationExpirationTextView;
    TextView licensePlateTextView;
    String plateNumberValue = "";
    String stateValue = "";
    RelativeLayout parentRelativeLayout;
    TextView noInformationTextView;
    /**
     * Raw registration reply text. It is kept so that parseJsonData and parseStateJsonData can run
     * again from the colour-check and plate-update paths without a new request.
     */
    String regresult = "";
    RelativeLayout relpre_req,relative_missingplate,relativeeditinfo;
    private TextView txt_reason_not_renew;
    TextView txtok;
    /**
     * Current registration state code. It is set from registrationState whenever a registration is
     * parsed and replaced by the spinner selection. It is sent as plateState on submit and as
     * stateCd when prerequisite details are requested.
     */
    String statecode = "";
    /**
     * Raw registration reply handed to the duplicate-registration screen. It stays null until a
     * registration request succeeds, and gotoDuplicateRegistrationFragment returns early while it
     * is null.
     */
    private String jsonParameters;
    ListView pending_list, completed_list;
    LinearLayout linear111,linear_reason_notrenew;
    RelativeLayout relcompleted;
    RelativeLayout relpending;
    TextView txtpending;
    TextView txtcompleted;
    TextView txtdata;
    /**
     * Value of dan from the first spinID entry. It is used as a query parameter when title data
     * for the verification or copy e-mail is requested.
     */
    String danNO = "";
    /**
     * Taken from the first registrationInfo entry. spinRenewalId keys the prerequisite-details
     * request, and a tagNumber of a single space is treated as no plate on record.
     */
    String spinRenewalId;
    String tagNumber;
    /**
     * Submit date of the prerequisite row whose Verification or Copy dialog was continued.
     * getEmailTitleData reads it as regDate.
     */
    String submitDate = "";
    String url1234;
    /**
     * Index into the parallel state lists, found while decoding pending plate changes.
     */
    int stateposition;
    Button btn_submit,add_license_plate,btn_cancel;
    TextView soft_next,txt_vehiclestatus;
    TextView txtsoft;
    RelativeLayout duplicateButtonLayout,relative_pre_req,rel_dialog;
    LinearLayout linearinfo,linear_dilaog;
    TextView txt_exterior_color, tvClickEditToUpdate, txt_error_expirationdt, txt_error_LicencePlate, txtupdateinfo;
    private TextView txt_status;
    LinearLayout ll_submit_button;
    LinearLayout registrationStatusLinearLayout;
    /**
     * dateshow and datenew both receive regExpDate as yyyy-MM-dd from the first
     * registrationDetailList entry. datenew is rewritten in place for the pending-prerequisite
     * message. dateshow stays raw and is formatted for the e-mail subject.
     */
    String dateshow;
    String datenew;
    String expirationDate = "";
    String traditionalCheck;
    LinearLayout linear_error_msg, linear_missing_plate_error, linear_sentto_datesent_fields;
    private TextView txt_sentto;
    private TextView txt_datesent;
    /**
     * Text of licencePlateEdit from the reply. "false" hides the update link and, when there is no
     * plate, the summary too. "true" shows the link except for corporation code MX. An empty value
     * has its own branch in setValueOnRegistrationField.
     */
    String isPlateEdit;
    String bundleLanguageToLoad;
    private ImageView img_step_1_reg_renewal,img_step_2_last_communication,img_step_3_action,img_step_4_renewed;
    LinearLayout linear_datesent, linear_regdetails;
    private TextView txt_sequence_1,txt_last_communication,txt_sequence_2,txt_action,txt_seqence3,txt_renewed,txt_sequence_4,txt_reg_renewal;
    private RelativeLayout relative_progreebar;
    private View step_3_bar_full_green,step_3_bar_2,step_3_bar,step_2_bar,step_1_bar;
    SharedPreferences sharedPrefLanguage;
    private TextView txt_sequence_4_1,txt_seqence3_1,txt_sequence_2_1,txt_sequence_1_1;
    private View step_2_bar_notfill;
    private LinearLayout linear_notfill_1,linear_notfill_2,linear_2_inprogress,linear_3_inprogress;
    private LinearLayout linear_3;
    private View step_2_bar_1,step_3_bar_1,step_2_bar_2;
    TextView txt_permanatLicencePlate;
    /**
     * Last parsed record that setValueOnRegistrationField passed on to setNotAvailableIfNoData
     * when showing the summary.
     */
    VehicleDetails tempVariableInfo;
    private SharedPreferences mSharedPref;
    /**
     * Short-lived token decrypted at the end of onCreateView. It stays null if decryption fails.
     */
    private String mShortToken;
    /**
     * Controls the missing-plate banner. parseJsonData sets it from the registration reply.
     * checkSubmitRegistrationStatus overwrites it from the colour-check reply when a pending
     * trigger exists.
     */
    boolean showBanner = false;
    @Override
    public void onStart(){
        super.onStart();
        Log.d("duplicate registration","onresume");
    }
    @Override
    public void onResume(){
        Log.d("duplicate registration","onresume");
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView and onViewCreated, which read tokens, identity and the
        // corporation code from these preferences. The label code for the progress bar opens the
        // same file again to read the dialect setting.
        mSharedPref = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels only requests tagged vehicle_registration_request, which are the two
        // registration fetches. The state, submit, colour-check, document and title requests are
        // built with other tags.
        XFDApplication.getInstance().cancelPendingRequests("vehicle_registration_request");
    }

    /**
     * Inflates the layout, binds every view and wires the listeners for the summary links and the
     * edit form. The loading calls and the remaining listeners are set up in onViewCreated. The
     * method ends by decrypting the short token.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v;
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // High-density screens (560 dpi and up) get their own layout
        if (metrics.densityDpi >= 560) {
            // Both layouts must define every ID looked up below, because each lookup is cast and
            // then used without a null check.
            v = inflater.inflate(R.layout.fragment_vehicle_child_registration, container, false);
        } else {
            v = inflater.inflate(R.layout.fragment_vehicle_child_registration_1, container, false);
        }

        spinner_state = (Spinner) v.findViewById(R.id.spinner_state);
        edtplate = (EditText) v.findViewById(R.id.edtplate);
        txtregstatus = (TextView) v.findViewById(R.id.fragment_vehicle_child_registration_txt_registration_status_val);
        edtexpiration_date = (EditText) v.findViewById(R.id.edtexpiration_date);
        relative_missingplate = (RelativeLayout) v.findViewById(R.id.relative_missingplate);
        txtok= (TextView)v.findViewById(R.id.txtok);

        add_license_plate = (Button) v.findViewById(R.id.add_license_plate);
        registrationStatusLinearLayout = (LinearLayout)v.findViewById(R.id.fragment_vehicle_child_registration_txt_registration_status_linear_layout);

        txtupdateinfo = (TextView) v.findViewById(R.id.txt_edit);
        tvClickEditToUpdate = (TextView) v.findViewById(R.id.click_edit_to_update);
        registrationStateTextView = (TextView) v.findViewById(R.id.fragment_vehicle_child_registration_txt_registration_state_val);
        registrationExpirationTextView = (TextView) v.findViewById(R.id.fragment_vehicle_child_registration_txt_registration_expiration_val);
        licensePlateTextView = (TextView) v.findViewById(R.id.fragment_vehicle_child_registration_txt_license_plate_val);

        duplicateButton = (Button) v.findViewById(R.id.duplicate_registration_btn);
        relativeeditinfo = (RelativeLayout) v.findViewById(R.id.relativeeditinfo);
        linearinfo = (LinearLayout) v.findViewById(R.id.linearinfo);
        linear_dilaog = (LinearLayout) v.findViewById(R.id.linear_dilaog);

        parentRelativeLayout = (RelativeLayout) v.findViewById(R.id.vehicle_registration_parent_relative_layout);
        noInformationTextView = (TextView) v.findViewById(R.id.vehicle_registration_no_information_available);
        btn_submit = (Button) v.findViewById(R.id.btn_submit);
        btn_cancel = (Button) v.findViewById(R.id.btn_cancel);
        duplicateButtonLayout = (RelativeLayout) v.findViewById(R.id.registration_btn_layout);
        txtviewdetails = (TextView) v.findViewById(R.id.txtviewdetails);
        rel_dialog = (RelativeLayout) v.findViewById(R.id.rel_dialog);
        relpre_req = (RelativeLayout) v.findViewById(R.id.relpre_req);
        relative_pre_req = (RelativeLayout) v.findViewById(R.id.relative_pre_req);
        relpending = (RelativeLayout) v.findViewById(R.id.relpending);
        txtpending = (TextView) v.findViewById(R.id.txtpending);
        txtcompleted = (TextView) v.findViewById(R.id.txtcompleted);
        relcompleted = (RelativeLayout) v.findViewById(R.id.relativecompleted);
        pending_list = (ListView) v.findViewById(R.id.pending_list);
        txtdata= (TextView) v.findViewById(R.id.txtdata);
        completed_list = (ListView) v.findViewById(R.id.completed_list);
        linear111 =(LinearLayout) v.findViewById(R.id.linear111);
        txtsoft=(TextView)v.findViewById(R.id.txtsoft);
        soft_next=(TextView) v.findViewById(R.id.soft_next);
        // The duplicate button and its container start hidden.
        // setEnableDisableDuplicateRegistrationButton shows both again, while updateUIOnSuccess
        // shows only the container.
        duplicateButtonLayout.setVisibility(View.GONE);
        duplicateButton.setVisibility(View.GONE);
        txtspinneritem = (TextView)v.findViewById(R.id.txtspinneritem);
        txt_reg_renewal = (TextView)v.findViewById(R.id.txt_reg_renewal);
        txt_sequence_1 = (TextView) v.findViewById(R.id.txt_sequence_1);
        txt_last_communication = (TextView) v.findViewById(R.id.txt_last_communication);
        txt_sequence_2 = (TextView) v.findViewById(R.id.txt_sequence_2);
        txt_action = (TextView) v.findViewById(R.id.txt_action);
        txt_seqence3 = (TextView) v.findViewById(R.id.txt_seqence3);
        txt_renewed = (TextView) v.findViewById(R.id.txt_renewed);
        txt_sequence_4 = (TextView) v.findViewById(R.id.txt_sequence_4);
        img_step_1_reg_renewal = (ImageView) v.findViewById(R.id.img_step_1_reg_renewal);
        img_step_2_last_communication = (ImageView) v.findViewById(R.id.img_step_2_last_communication);
        img_step_3_action = (ImageView) v.findViewById(R.id.img_step_3_action);
        img_step_4_renewed = (ImageView) v.findViewById(R.id.img_step_4_renewed);
        relative_progreebar = (RelativeLayout) v.findViewById(R.id.relative_progreebar);
        step_3_bar_full_green = v.findViewById(R.id.step_3_bar_full_green);
        step_3_bar_2 = v.findViewById(R.id.step_3_bar_2);
        step_3_bar = v.findViewById(R.id.step_3_bar);
        step_3_bar_1 = v.findViewById(R.id.step_3_bar_1);
        txt_sequence_4_1 = (TextView) v.findViewById(R.id.txt_sequence_4_1);
        txt_seqence3_1 = (TextView) v.findViewById(R.id.txt_seqence3_1);
        txt_sequence_2_1 = (TextView) v.findViewById(R.id.txt_sequence_2_1);
        txt_sequence_1_1 = (TextView) v.findViewById(R.id.txt_sequence_1_1);
        step_2_bar = v.findViewById(R.id.step_2_bar);
        linear_notfill_1 = (LinearLayout) v.findViewById(R.id.linear_notfill_1);
        step_1_bar = v.findViewById(R.id.step_1_bar);
        linear_3_inprogress = (LinearLayout) v.findViewById(R.id.linear_3_inprogress);
        linear_2_inprogress = (LinearLayout) v.findViewById(R.id.linear_2_inprogress);
        step_2_bar_1 = v.findViewById(R.id.step_2_bar_1);
        step_2_bar_notfill = v.findViewById(R.id.step_2_bar_notfill);
        step_2_bar_2 = v.findViewById(R.id.step_2_bar_2);
        txt_sentto=(TextView) v.findViewById(R.id.txt_sentto);
        txt_datesent=(TextView) v.findViewById(R.id.txt_datesent);
        linear_sentto_datesent_fields = (LinearLayout) v.findViewById(R.id.linear_sentto_datesent_fields);
        linear_datesent = (LinearLayout) v.findViewById(R.id.linear_datesent);
        txt_vehiclestatus = (TextView) v.findViewById(R.id.txt_vehicletsatus);
        ll_submit_button = (LinearLayout) v.findViewById(R.id.ll_submit_button);
        txt_exterior_color = (TextView) v.findViewById(R.id.fragment_vehicle_child_registration_txt_exterrior_color);
        txt_error_expirationdt = (TextView) v.findViewById(R.id.txt_error_expirationdt);
        txt_error_LicencePlate = (TextView) v.findViewById(R.id.txt_error_LicencePlate);
        txt_status = (TextView) v.findViewById(R.id.txt_status);
        linear_error_msg = (LinearLayout) v.findViewById(R.id.linear_error_msg);
        linear_missing_plate_error = (LinearLayout) v.findViewById(R.id.linear_missing_plate_error);
        edt_exterior_color = (EditText) v.findViewById(R.id.edt_exterior_color);
        txt_permanatLicencePlate = (TextView) v.findViewById(R.id.txt_permanatLicencePlate);
        linear_reason_notrenew = (LinearLayout) v.findViewById(R.id.linear_reason_notrenew);
        txt_reason_not_renew = (TextView) v.findViewById(R.id.txt_reason_not_renew);
        linear_regdetails = (LinearLayout) v.findViewById(R.id.linear_regdetails);


        duplicateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoDuplicateRegistrationFragment();
            }
        });
        // Hides the summary, the dialog sections and the duplicate row before fetching
        // prerequisite details, so only the prerequisite panel revealed by getregDocDetails
        // remains on screen.
        txtviewdetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relpre_req.setVisibility(View.GONE);
                linearinfo.setVisibility(View.GONE);
                rel_dialog.setVisibility(View.GONE);
                linear_dilaog.setVisibility(View.GONE);
                duplicateButtonLayout.setVisibility(View.GONE);
                try {
                    getregDocDetails();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });



        // The 20-character length filter is installed on the first touch rather than at inflation,
        // so text set in code before any touch is not cut. Returning false lets the field go on
        // handling the touch normally.
        edt_exterior_color.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(20);
                edt_exterior_color.setFilters(filterArray);
                return false;
            }
        });
        edt_exterior_color.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Turns the orange tint, applied when no colour was on record, to black once the field
            // holds any text. Clearing the field afterwards leaves the black tint in place.
            @Override
            public void afterTextChanged(Editable s) {
                if (!edt_exterior_color.getText().toString().isEmpty()) {
                    edt_exterior_color.getBackground().setColorFilter
                            (getResources().getColor(R.color.color_black, getActivity().getTheme()),
                                    PorterDuff.Mode.SRC_ATOP);
                }
            }
        });


        // Switches from the summary to the edit form and pre-fills it from the summary text views.
        // The form therefore shows whatever the summary currently displays, placeholder texts
        // included, and the checks below detect those placeholders.
        txtupdateinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                linearinfo.setVisibility(View.GONE);
                linear_regdetails.setVisibility(View.GONE);
                relpre_req.setVisibility(View.GONE);
                relative_missingplate.setVisibility(View.GONE);
                ll_submit_button.setVisibility(View.VISIBLE);
                relativeeditinfo.setVisibility(View.VISIBLE);
                duplicateButton.setVisibility(View.GONE);
                linear_dilaog.setVisibility(View.GONE);
                rel_dialog.setVisibility(View.GONE);
                String plate =licensePlateTextView.getText().toString();
                edtplate.setText(licensePlateTextView.getText().toString());
                String expirrydate =registrationExpirationTextView.getText().toString();
                // expiryDate starts as the summary text, which setDateWithFormat writes as dd MMM
                // yyyy. A parsable value becomes MM/dd/yyyy, so day 05 of March becomes 03/05
                // followed by the year. If parsing fails, the unconverted text is kept and placed
                // in the field.
                expiryDate = registrationExpirationTextView.getText().toString();
                txt_status.setText(txtregstatus.getText().toString());
                // Asks for the soft keyboard on the expiration field. That field's touch listener
                // hides the keyboard again as soon as it is touched.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edtexpiration_date, 0);

                // The no_data placeholder means no expiration is known. Instead of parsing it, the
                // field is emptied, tinted red and its error text is shown.
                if (!expiryDate.equalsIgnoreCase(getString(R.string.no_data))) {
                    SimpleDateFormat inFormat = new SimpleDateFormat("dd MMM yyyy");
                    SimpleDateFormat outFormat = new SimpleDateFormat("MM/dd/yyyy");
                    String output = "";
                    try {
                        String goal = expiryDate;
                        Date date = inFormat.parse(goal);
                        output = outFormat.format(date);
                        expiryDate = output;
                    } catch (ParseException e) {
                        e.getMessage();
                        e.printStackTrace();
                    }
                    edtexpiration_date.setText(expiryDate);
                } else {
                    edtexpiration_date.setText("");
                    edtexpiration_date.getBackground().setColorFilter
                            (getResources().getColor(R.color.color_text_error_red,
                                    getActivity().getTheme()), PorterDuff.Mode.SRC_ATOP);
                    txt_error_expirationdt.setVisibility(View.VISIBLE);
                }
                // Copies the colour only when the summary shows a real value. A blank or no_data
                // value leaves the field empty with an orange tint, which afterTextChanged turns
                // black once text is typed.
                if (!txt_exterior_color.getText().toString().trim().isEmpty() && !txt_exterior_color.getText().toString().equalsIgnoreCase(getString(R.string.no_data))) {
                    edt_exterior_color.setText(txt_exterior_color.getText().toString().trim());
                } else {
                    edt_exterior_color.getBackground().setColorFilter
                            (getResources().getColor(R.color.color_orange,
                                    getActivity().getTheme()), PorterDuff.Mode.SRC_ATOP);
                }
                // A placeholder plate (no_data or the literal Not Available) is cleared so the
                // user must type one. setText("") runs before the red tint because the plate
                // watcher resets the tint to black and hides the error on every change.
                if ( plate.equalsIgnoreCase(getString(R.string.no_data)) ||  plate.equalsIgnoreCase("Not Available")) {
                    edtplate.setText("");
                    edtplate.getBackground().setColorFilter
                            (getResources().getColor(R.color.color_text_error_red,
                                    getActivity().getTheme()), PorterDuff.Mode.SRC_ATOP);
                    txt_error_LicencePlate.setVisibility(View.VISIBLE);
                    ((ViewGroup.MarginLayoutParams) txt_permanatLicencePlate.getLayoutParams()).leftMargin = 10;
                }

                // The shared error banner shows when the expiration, the plate or the state is
                // missing. expiryDate still holds summary-derived text here, so it is empty only
                // when the summary expiration text was empty.
                if (expiryDate.isEmpty() || edtplate.getText().toString().isEmpty() ||
                        registrationStateTextView.getText().toString().equalsIgnoreCase(getString(R.string.no_data))) {
                    linear_error_msg.setVisibility(View.VISIBLE);
                } else
                    linear_error_msg.setVisibility(View.GONE);




                // With no known state, the spinner is rebound to the full list. Otherwise the
                // spinner is moved to the entry matching the current state code.
                if (registrationStateTextView.getText().toString().isEmpty() ||
                        registrationStateTextView.getText().toString().equalsIgnoreCase(getString(R.string.no_data))) {
                    adapter = new ArrayAdapter(getContext(), R.layout.simple_spinner_item, arrstatelist);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner_state.setAdapter(adapter);
                } else {
                    // statecode came from the parsed registration. Its index in the code list is
                    // also the spinner position, because both lists share order. A code that is
                    // not in the list leaves the spinner where it was.
                    int position = arrstatecode.indexOf(statecode);
                    if (position != -1) {
                        spinner_state.setSelection(position);
                    }
                }

            }
        });

        // Second entry point to the edit form, with the same pre-fill as txtupdateinfo. It differs
        // in two ways: only the no_data placeholder clears the plate, and a known state is written
        // into the first slot of the name list instead of moving the spinner.
        tvClickEditToUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                linearinfo.setVisibility(View.GONE);
                linear_regdetails.setVisibility(View.GONE);
                relpre_req.setVisibility(View.GONE);
                relative_missingplate.setVisibility(View.GONE);
                ll_submit_button.setVisibility(View.VISIBLE);
                relativeeditinfo.setVisibility(View.VISIBLE);
                duplicateButton.setVisibility(View.GONE);
                linear_dilaog.setVisibility(View.GONE);
                rel_dialog.setVisibility(View.GONE);
                String plate =licensePlateTextView.getText().toString();
                edtplate.setText(licensePlateTextView.getText().toString());
                String expirrydate =registrationExpirationTextView.getText().toString();
                expiryDate = registrationExpirationTextView.getText().toString();
                txt_status.setText(txtregstatus.getText().toString());
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edtexpiration_date, 0);

                if (!expiryDate.equalsIgnoreCase(getString(R.string.no_data))) {
                    SimpleDateFormat inFormat = new SimpleDateFormat("dd MMM yyyy");
                    SimpleDateFormat outFormat = new SimpleDateFormat("MM/dd/yyyy");
                    String output = "";
                    try {
                        String goal = expiryDate;
                        Date date = inFormat.parse(goal);
                        output = outFormat.format(date);
                        expiryDate = output;
                    } catch (ParseException e) {
                        e.getMessage();
                        e.printStackTrace();
                    }
                    edtexpiration_date.setText(expiryDate);
                } else {
                    edtexpiration_date.setText("");
                    edtexpiration_date.getBackground().setColorFilter
                            (getResources().getColor(R.color.color_text_error_red,
                                    getActivity().getTheme()), PorterDuff.Mode.SRC_ATOP);
                    txt_error_expirationdt.setVisibility(View.VISIBLE);
                }
                if (!txt_exterior_color.getText().toString().trim().isEmpty() && !txt_exterior_color.getText().toString().equalsIgnoreCase(getString(R.string.no_data))) {
                    edt_exterior_color.setText(txt_exterior_color.getText().toString().trim());
                } else {
                    edt_exterior_color.getBackground().setColorFilter
                            (getResources().getColor(R.color.color_orange,
                                    getActivity().getTheme()), PorterDuff.Mode.SRC_ATOP);
                }
                if ( plate.equalsIgnoreCase(getString(R.string.no_data))) {
                    edtplate.setText("");
                    edtplate.getBackground().setColorFilter
                            (getResources().getColor(R.color.color_text_error_red,
                                    getActivity().getTheme()), PorterDuff.Mode.SRC_ATOP);
                    txt_error_LicencePlate.setVisibility(View.VISIBLE);
                    ((ViewGroup.MarginLayoutParams) txt_permanatLicencePlate.getLayoutParams()).leftMargin = 10;
                }

                if (expiryDate.isEmpty() || edtplate.getText().toString().isEmpty() ||
                        registrationStateTextView.getText().toString().equalsIgnoreCase(getString(R.string.no_data))) {
                    linear_error_msg.setVisibility(View.VISIBLE);
                } else
                    linear_error_msg.setVisibility(View.GONE);




                if (registrationStateTextView.getText().toString().isEmpty() ||
                        registrationStateTextView.getText().toString().equalsIgnoreCase(getString(R.string.no_data))) {
                    adapter = new ArrayAdapter(getContext(), R.layout.simple_spinner_item, arrstatelist);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner_state.setAdapter(adapter);
                } else {
                    // Replaces the name at index 0 of arrstatelist in place. arrstatecode is left
                    // as it was.
                    arrstatelist.set(0, registrationStateTextView.getText().toString());
                }

            }
        });


        // The stored token is looked up under an encrypted key name, so the lookup and the
        // decryption must use the same cipher helper that wrote it. Any failure is only logged and
        // leaves mShortToken null.
        try {

            // From API 27 on the stored values go through a different cipher helper
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                 mShortToken = AesIvCipher.decryptString("AES", mSharedPref.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
            } else {
                 mShortToken = AesKeyCipher.decryptString("AES", mSharedPref.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
            }
        } catch (Exception exc) {
            Log.d("DecryptionEx:", exc.toString());
        }

        return v;
    }

    /**
     * Adds the duplicate-registration screen in the activity-level container through the parent
     * fragment's manager. It passes the raw registration JSON and this fragment as the callback.
     * The fragment must be hosted as a child fragment, because getParentFragment() is
     * dereferenced. Back returns here because the transaction is put on the back stack.
     */
    void gotoDuplicateRegistrationFragment() {
        if(jsonParameters == null) {
            return;
        }

        FragmentManager fragmentManager = getParentFragment().getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.activity_base_frame_for_fragments,
                VehicleDuplicateRegistrationFragment.newInstance(jsonParameters, this));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // assetRegistrationOpened selects the notification entry path, which skips the state list
        // and opens prerequisite details directly. getregDocDetails clears the flag on success, so
        // the next view creation takes the normal path.
        if(NotificationAdapter.assetRegistrationOpened) {
            linearinfo.setVisibility(View.GONE);
            callVehicleRegistrationWebServicefornotifcation();
        } else {
            // Normal path: getStateResponse starts callVehicleRegistrationWebService from its
            // success, parse-failure and bad-response callbacks. Registration data is therefore
            // requested only after the state request has answered; an error response from that
            // request does not start it.
            try {
                getStateResponse();
            } catch (AuthFailureError authFailureError) {
                authFailureError.printStackTrace();
            }
        }

        // Keeps statecode in step with the spinner by indexing into arrstatecode with the selected
        // position. This relies on the spinner adapter being built from arrstatelist, whose order
        // matches arrstatecode.
        spinner_state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                statecode = arrstatecode.get(position);
                String test = statecode;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Any change to the plate resets its tint to black and hides its error, including
        // programmatic setText calls. That is why the edit-form code applies the red tint after
        // clearing the field, not before.
        edtplate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    edtplate.getBackground().setColorFilter
                            (getResources().getColor(R.color.color_black,
                                    getActivity().getTheme()), PorterDuff.Mode.SRC_ATOP);
                    txt_error_LicencePlate.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        // Passes the touch to the view's own handler so its click listener, the date picker, still
        // runs. It then hides the keyboard and consumes the event, which keeps the field from
        // being typed into.
        edtexpiration_date.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return true;
            }
        });

        // Same reset as for the plate: any text change, including the one from the date picker,
        // turns the tint black and hides the expiration error.
        edtexpiration_date.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    edtexpiration_date.getBackground().setColorFilter
                            (getResources().getColor(R.color.color_black,
                                    getActivity().getTheme()), PorterDuff.Mode.SRC_ATOP);
                    txt_error_expirationdt.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Clears focus from the plate field by turning its focusability off and back on, moves the
        // cursor to the end of the expiration text, and opens a date picker preset to today.
        edtexpiration_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                edtplate.setFocusableInTouchMode(false);
                edtplate.setFocusable(false);
                edtplate.setFocusableInTouchMode(true);
                edtplate.setFocusable(true);
                edtexpiration_date.setSelection(edtexpiration_date.getText().length());

                // The picker opens on today's date
                Calendar currentdate = Calendar.getInstance();
                currentdate.add(Calendar.DATE, 0);
                int day = currentdate.get(Calendar.DAY_OF_MONTH);
                int month = currentdate.get(Calendar.MONTH);
                int year = currentdate.get(Calendar.YEAR);

                datePickerDialog = new DatePickerDialog(getActivity(),
                        abbi.io.abbisdk.R.style.Theme_AppCompat_DayNight_Dialog,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // monthOfYear is zero-based, hence the +1. Values are not
                                // zero-padded, so month index 2 and day 5 give "3/5/" followed by
                                // the year, unlike the two-digit MM/dd/yyyy text set when the form
                                // opens. The same string is kept in expiryDate for the submit
                                // body.
                                edtexpiration_date.setText(monthOfYear + 1 + "/" + dayOfMonth + "/" + year);
                                expiryDate = monthOfYear + 1 + "/" + dayOfMonth + "/" + year;

                            }

                        }, year, month, day);

                datePickerDialog.show();
            }
        });
        txtok.setOnClickListener(new View.OnClickListener(){
           public void onClick(View v) {
           }
       });

        edtplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtplate.setSelection(edtplate.getText().length());
            }
        });
        // Submits only when checkValidations passes. The summary texts are cleared as soon as the
        // request is queued, before any reply. They are filled again when the OK button of the
        // result dialog reloads the registration.
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (checkValidations() == false) {
                    return;
                }
                getSubmitResponse();
                registrationStateTextView.setText("");
                registrationExpirationTextView.setText("");
                licensePlateTextView.setText("");
            }
        });
        // Discards the edit by reloading the registration from the server and returning from the
        // edit form to the details section.
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                callVehicleRegistrationWebService();
                duplicateButton.setVisibility(View.GONE);
                ll_submit_button.setVisibility(View.GONE);
                relativeeditinfo.setVisibility(View.GONE);
                linear_regdetails.setVisibility(View.VISIBLE);
            }
        });

        // Opens the empty edit form directly, without the pre-fill done by the two update links.
        add_license_plate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                linearinfo.setVisibility(View.GONE);
                relpre_req.setVisibility(View.GONE);
                ll_submit_button.setVisibility(View.VISIBLE);
                relativeeditinfo.setVisibility(View.VISIBLE);
                duplicateButton.setVisibility(View.GONE);
                relative_missingplate.setVisibility(View.GONE);

            }
        });
    }

    /**
     * POSTs the unit's identity and receives a JSON array. On success the raw text is kept in both
     * jsonParameters and regresult. parseJsonData then fills the shared fields and detail views,
     * and checkSubmitRegistrationStatus decides whether pending plate changes or the parsed record
     * fill the summary. Every failure callback hides the whole page and closes the progress
     * dialog.
     */
    private void callVehicleRegistrationWebService() {

        ProgressDialogHelper.getInstance().show(getActivity());

        RequestHelper requestHelper = new RequestHelper("vehicle_registration_request");
        String url = "https://api.vehicleportal.example/v2.0/service/data/vehicle/duplicate/registration/request";

        try {
            requestHelper.requestJsonArray(Request.Method.POST, url, getRequestBodyForRegistration(), getRequestHeadersForNotifications(), new ResponseCallback() {
                public void getError(VolleyError volleyError) {
                    parentRelativeLayout.setVisibility(View.GONE);
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onSuccess(String responseBody) {
                    ProgressDialogHelper.getInstance().dismiss();

                    jsonParameters = responseBody;
                    regresult = responseBody;
                    parentRelativeLayout.setVisibility(View.VISIBLE);
                    // parseJsonData is run here for the fields and views it sets.
                    // checkSubmitRegistrationStatus parses regresult again whenever it needs the
                    // record itself.
                    VehicleDetails info = parseJsonData(regresult);
                    checkSubmitRegistrationStatus();

                }

                @Override
                public void onErrorResponse(String errorMessage) {
                    parentRelativeLayout.setVisibility(View.GONE);
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onBadResponse() {
                    parentRelativeLayout.setVisibility(View.GONE);
                    ProgressDialogHelper.getInstance().dismiss();
                }

            });
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    /*
   * Parsing the Json info for Registration Details and Duplicate Registration Fields
   * */

    private VehicleDetails parseJsonData(String jsonParamater) {

        // Reads only the first array element. Fields and views are set as each key is reached. A
        // missing key or wrong type throws a JSONException that is caught at the end, so
        // everything after that point is skipped. info may therefore come back partly filled, or
        // null if the failure happens before it is created.
        VehicleDetails info = null;
        try {

            JSONArray jsonArray = new JSONArray(jsonParamater);
            JSONObject jsonObject = jsonArray.getJSONObject(0);

            traditionalCheck = jsonObject.optString("traditional");
            isPlateEdit = jsonObject.optString("licencePlateEdit");
            // optBoolean gives false when showBanner is absent, and that value decides the banner
            // at the end of this method.
            showBanner = jsonObject.optBoolean("showBanner");
            Log.e("showBanner1: ", showBanner + "");
            txtspinneritem.setVisibility(View.INVISIBLE);

            JSONArray regArray = jsonObject.getJSONArray("registrationInfo");
            JSONObject reginfoObject = regArray.getJSONObject(0);

            // VehicleDetails setters are used for other meanings here: vehicle id holds tagNumber,
            // unit number the state description, make the expiration date, status inProgram, model
            // statusCode and year status. Later code reads them back through the same getters; for
            // example, setDateWithFormat reads the expiration through getMake.
            info = new VehicleDetails();
            info.setVehicleId(reginfoObject.getString("tagNumber"));
            tagNumber = reginfoObject.getString("tagNumber");
            spinRenewalId = reginfoObject.getString("spinRenewalID");
            info.setUnitNumber(reginfoObject.getString("registrationStateDesc"));
            statecode = reginfoObject.getString("registrationState");
            info.setMake(reginfoObject.getString("expirationDate"));
            expirationDate = reginfoObject.getString("expirationDate");
            String inProgram = reginfoObject.getString("inProgram");
            info.setStatus(reginfoObject.getString("inProgram"));
            info.setModel(jsonObject.getString("statusCode"));
            info.setYear(jsonObject.getString("status"));


            JSONArray reqArray = jsonObject.getJSONArray("req");
            JSONObject reqInfoObject = reqArray.getJSONObject(0);
            // The first req entry fills the rest of the record in the same way.
            // getLastServiceDate, holding stCdShrtDesc, is what setNotAvailableIfNoData shows as
            // the state. getVin, holding tagNo, is read again below and stored in preferences.
            info.setVin(reqInfoObject.getString("tagNo"));
            reqInfoObject.getString("tagNo");
            info.setPlateNumber(reqInfoObject.getString("addrLine1"));
            info.setOdometer(reqInfoObject.getString("addrLine2"));
            info.setEngineHours(reqInfoObject.getString("tagIssStDesc"));
            info.setRegistrationState(reqInfoObject.getString("odometer"));
            info.setRegistrationExpiry(reqInfoObject.getString("cityNm"));
            info.setLastServiceDate(reqInfoObject.getString("stCdShrtDesc"));
            info.setOwnerName(reqInfoObject.getString("tagissStCd"));
            info.setOwnerPhone(reqInfoObject.getString("postcode"));

            JSONArray   regDetailArray = jsonObject.getJSONArray("registrationDetailList");
            // registrationDetailList may be empty. In that case datenew and dateshow keep whatever
            // a previous parse left in them.
            if(regDetailArray.length()>0) {
            JSONObject    regDetailObject = regDetailArray.getJSONObject(0);
                datenew=regDetailObject.optString("regExpDate");
                dateshow=regDetailObject.optString("regExpDate");
            }


            // A JSON null comes back from optString as the text "null", so this test detects an
            // explicit null letter and hides the sent-to and date-sent block.
            if (jsonObject.optString("reregRenewedLetter").equalsIgnoreCase("null")) {
                linear_sentto_datesent_fields.setVisibility(View.GONE);
            } else {

                JSONArray regRenwdLettArray = jsonObject.getJSONArray("reregRenewedLetter");
                JSONObject regRenwdLettObject = null;
                String mailToName = "", addressLine1 = "", addressLine2 = "", city = "", stateProvinceCode = "", postalCode = "", mailDate = "";
                String sentto = "";
                String name = "";
                if (regRenwdLettArray.length() > 0) {

                    regRenwdLettObject = regRenwdLettArray.getJSONObject(0);
                    // mailToDriverName must contain a comma; otherwise indexOf gives -1, substring
                    // throws and the rest of the parse is skipped. For "B,A" the displayed name is
                    // "A B".
                    mailToName = regRenwdLettObject.optString("mailToDriverName");
                    // The name arrives as "last,first" and is shown as "first last"
                    name = mailToName.substring(0, mailToName.indexOf(","));
                    String str1 = mailToName.substring(mailToName.indexOf(",") + 1, mailToName.length());
                    mailToName = str1 + " " + name;
                    addressLine1 = regRenwdLettObject.optString("addressLine1");
                    addressLine2 = regRenwdLettObject.optString("addressLine2");
                    city = regRenwdLettObject.optString("city");
                    stateProvinceCode = regRenwdLettObject.optString("stateProvinceCode");
                    postalCode = regRenwdLettObject.optString("postalCode");
                    mailDate = regRenwdLettObject.optString("mailDate");
                    String postCode = setZipCodeWithFomatForSetText(postalCode);
                    String date = NetworkUtils.formatDayMonthYear(mailDate);
                    // The sent-to text has four lines: name, first address line, "city, state
                    // code", and the postcode as formatted by setZipCodeWithFomatForSetText. The
                    // date comes from NetworkUtils.formatDayMonthYear.
                    sentto = mailToName.trim() + "\n" + addressLine1 + "\n" + city + ", " + stateProvinceCode + "\n" + postCode;
                    txt_sentto.setText(sentto);
                    txt_datesent.setText(date);
                } else {
                    linear_sentto_datesent_fields.setVisibility(View.GONE);
                }
            }

            // A non-empty stopDescription is shown as the reason the registration was not renewed,
            // unless the status text reads "Not Renewed - policy". That status text is the one
            // left from the previous load, because txtregstatus is only set further down in this
            // method.
            if (jsonObject.optString("reregRenewal").equalsIgnoreCase("null")) {
                linear_sentto_datesent_fields.setVisibility(View.GONE);
            } else {
                JSONArray regRenwdArray = jsonObject.getJSONArray("reregRenewal");
                JSONObject regRenwdObject = null;
                String regStatus = "";
                String stopDescription = "";
                if (regRenwdArray.length() > 0) {
                    regRenwdObject = regRenwdArray.getJSONObject(0);
                    stopDescription = regRenwdObject.optString("stopDescription");
                    stopDescription = stopDescription.trim();
                    if (stopDescription.equalsIgnoreCase("")) {
                        linear_reason_notrenew.setVisibility(View.GONE);

                    } else {
                        if (txtregstatus.getText().toString().equalsIgnoreCase("Not Renewed - policy"))
                        {
                            linear_reason_notrenew.setVisibility(View.GONE);
                        }
                        else
                        {
                        linear_reason_notrenew.setVisibility(View.VISIBLE);
                        txt_reason_not_renew.setText(stopDescription);
                        }
                    }
                }
            }

            // step1Text and the second lines of steps 3 and 4 start as null, so a missing subText
            // element can be told apart from an empty string in setValue and in the second-line
            // checks of setValue_3 and setValue_4.
            String step1Text = null, step1Status = "";
            String step2Text = "", step2Status = "";
            String step3Text = "", step3Status = "", step3Text_2 = null;
            String step4Text = "", step4Text_2 = null, step4Status = "";

            // The progressBar array is read by fixed position: entries 0 to 3 are steps 1 to 4.
            // Each entry has a subText array, whose first element is the label key, plus a second
            // line for steps 3 and 4, and a bubbleStatus. Fewer than four entries makes
            // getJSONObject throw, which ends the parse.
            if (jsonObject.optString("progressBar").equalsIgnoreCase("null")) {
                relative_progreebar.setVisibility(View.GONE);
            } else {
                JSONArray progressBarArray = jsonObject.getJSONArray("progressBar");
                if (progressBarArray != null) {
                    if (progressBarArray.length() > 0) {
                        JSONObject jsonObject_progreebar1 = progressBarArray.getJSONObject(0);
                        JSONArray m_jArry1 = jsonObject_progreebar1.getJSONArray("subText");
                        if (m_jArry1.length() > 0) {
                            step1Text = m_jArry1.get(0).toString();
                        }

                        step1Status = jsonObject_progreebar1.optString("bubbleStatus");

                        JSONObject jsonObject_progreebar2 = progressBarArray.getJSONObject(1);
                        // optString on an array gives its JSON text, such as "[]" when empty. That
                        // text is kept only when the array has no first element, which is why
                        // setValue_2 to setValue_4 test for "[]".
                        step2Text = jsonObject_progreebar2.optString("subText");
                        JSONArray m_jArry2 = jsonObject_progreebar2.getJSONArray("subText");
                        if (m_jArry2.length() > 0) {
                            step2Text = m_jArry2.get(0).toString();
                        }
                        step2Status = jsonObject_progreebar2.optString("bubbleStatus");

                        JSONObject jsonObject_progreebar3 = progressBarArray.getJSONObject(2);
                        step3Text = jsonObject_progreebar3.optString("subText");
                        JSONArray m_jArry3 = jsonObject_progreebar3.getJSONArray("subText");
                        if (m_jArry3.length() > 0) {
                            step3Text = m_jArry3.get(0).toString();
                        }
                        if (m_jArry3.length() > 1) {
                            step3Text_2 = m_jArry3.get(1).toString();
                        }
                        step3Status = jsonObject_progreebar3.optString("bubbleStatus");

                        JSONObject jsonObject_progreebar4 = progressBarArray.getJSONObject(3);
                        step4Text = jsonObject_progreebar4.optString("subText");
                        JSONArray m_jArry4 = jsonObject_progreebar4.getJSONArray("subText");
                        if (m_jArry4.length() > 0) {
                            step4Text = m_jArry4.get(0).toString();
                        }
                        if (m_jArry4.length() > 1) {
                            step4Text_2 = m_jArry4.get(1).toString();
                        }
                        step4Status = jsonObject_progreebar4.optString("bubbleStatus");
                    } else {
                        relative_progreebar.setVisibility(View.GONE);
                    }
                } else {
                    relative_progreebar.setVisibility(View.GONE);
                }

                if (progressBarArray.length() > 0) {
                    // When all four steps report Not_Started the bar is hidden. Otherwise each
                    // step is drawn by its own setValue method, in order.
                    if (step1Status.equalsIgnoreCase("Not_Started") && step2Status.equalsIgnoreCase("Not_Started") && step3Status.equalsIgnoreCase("Not_Started") && step4Status.equalsIgnoreCase("Not_Started")) {
                        relative_progreebar.setVisibility(View.GONE);
                    } else {

                        if (step1Text != null || !step1Status.isEmpty() || !step1Text.isEmpty()) {
                            setValue(step1Text, step1Status);
                        }

                        if (!step2Text.isEmpty() || !step2Status.isEmpty() || !step2Text.equalsIgnoreCase("null")) {
                            setValue_2(step2Text, step2Status);
                        }

                        if (!step3Text.isEmpty() || !step3Status.isEmpty() || !step3Text_2.isEmpty() || !step3Text.equalsIgnoreCase("null")) {
                            setValue_3(step3Text, step3Status, step3Text_2);
                        }

                        if (!step4Text.isEmpty() || !step4Status.isEmpty() || !step4Text_2.isEmpty() || !step4Text.equalsIgnoreCase("null")) {
                            setValue_4(step4Text, step4Status, step4Text_2);
                        }
                    }
                }

            }

            // Corporation code CA hides the progress bar after it has been drawn, whatever the
            // steps say.
            if(mSharedPref.getString("corpCode","").equalsIgnoreCase("CA"))
            {
                relative_progreebar.setVisibility(View.GONE);
            }

            // inProgram "No" shows the not-in-program text. Otherwise the regStatus text of the
            // first regStatus entry is shown, and an empty regStatus array falls back to the
            // in-program text. Both keys of that entry must be present, since getString throws
            // when one is missing.
            if (inProgram.equalsIgnoreCase("No")) {
                txtregstatus.setText(getResources().getString(R.string.not_program));
            } else {
                JSONArray jArry = jsonObject.getJSONArray("regStatus");
                if (jArry.length()>0){
                    JSONObject regStatus = jArry.getJSONObject(0);
                    String regStatusVal=regStatus.getString("regStatus");
                    String regStatusNotRenewed=regStatus.getString("renewalNotRenewedReason");

                    if (regStatusVal!=null){
                        txtregstatus.setText(regStatusVal);

                    }else if (regStatusNotRenewed!=null){
                        txtregstatus.setText(regStatusNotRenewed);
                    }
                }
                else {
                    txtregstatus.setText(getResources().getString(R.string.in_program));
                }
            }

            // dan comes from the first spinID entry. An empty array leaves danNO as it was.
            JSONArray spinArray = jsonObject.getJSONArray("spinID");
            JSONObject spinObject = null;
            if (spinArray.length() > 0) {
                spinObject = spinArray.getJSONObject(0);
                danNO = spinObject.optString("dan");

            }
            try{

                // regRenewalPending equal to "true", ignoring case, shows the relpre_req section;
                // any other value hides it. Errors here are caught locally, so they do not end the
                // parse.
                String reRegRenewalPenndingVal= jsonObject.optString("regRenewalPending");
                if(   reRegRenewalPenndingVal.equalsIgnoreCase("true")){
                    relpre_req.setVisibility(View.VISIBLE);

                }
                else
                {
                    relpre_req.setVisibility(View.GONE);
                }

            }catch (Exception e){  Log.e("Null","Null");}


            // A tagNumber of a single space together with inProgram Yes marks a vehicle in the
            // program with no plate. If plate editing is disallowed, all plate views are hidden;
            // otherwise the summary is shown.
            if (tagNumber.equalsIgnoreCase(" ") && inProgram.equalsIgnoreCase("Yes")) {

                if(isPlateEdit.equalsIgnoreCase("false")) {
                    relative_missingplate.setVisibility(View.GONE);
                    linearinfo.setVisibility(View.GONE);
                    linear_dilaog.setVisibility(View.GONE);
                    add_license_plate.setVisibility(View.GONE);
                }
                else
                {
                    linearinfo.setVisibility(View.VISIBLE);
                    linear_dilaog.setVisibility(View.GONE);
                }
            }
            // Only the exact texts "false" and "true", ignoring case, change the update link. Any
            // other value leaves its visibility as it was.
            if (isPlateEdit.equalsIgnoreCase("false")) {
                txtupdateinfo.setVisibility(View.GONE);

            } else {
                if (isPlateEdit.equalsIgnoreCase("true")) {
                    if (!mSharedPref.getString("corpCode", "").equalsIgnoreCase("MX")) {//Hiding Update info field for Mexico User.
                        txtupdateinfo.setVisibility(View.VISIBLE);
                    } else
                        txtupdateinfo.setVisibility(View.GONE);
                }
            }

            String Model = info.getModel();
            String valueForduplicate = info.getYear();


            // The duplicate button is offered only when status is "true" or "1" and the vehicle
            // status stored in preferences is ordered, active, traded or surplus. statusCode then
            // decides between an enabled button and a greyed-out one.
            if (valueForduplicate != null) {
                if (valueForduplicate.equals("true") || valueForduplicate.equals("1")) {

                    String selectedStatus = mSharedPref.getString("selectedVehicleStatus", "");
                    boolean isStatusOrdered = selectedStatus.equalsIgnoreCase("ordered");
                    boolean isStatusActive = selectedStatus.equalsIgnoreCase("active");
                    boolean isStatusTraded = selectedStatus.equalsIgnoreCase("traded");
                    boolean isStatusSurplus = selectedStatus.equalsIgnoreCase("surplus");
                    boolean isStatusValid = isStatusActive || isStatusTraded || isStatusSurplus || isStatusOrdered;


                    if (isStatusValid) {
                        setEnableDisableDuplicateRegistrationButton(Model);
                    }
                }
            }
            // tagNo from the first req entry is persisted in preferences under the key tagNo.
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putString("tagNo", reqInfoObject.getString("tagNo"));
            editor.apply();


            // An explicit null colour object, a blank colour or the text "null" all show no_data.
            // The errorMessages array must exist, because getJSONArray throws when it is missing
            // and the parse ends before the colour is shown.
            if (jsonObject.optString("vehicleColorInformation").equalsIgnoreCase("null")) {
                txt_exterior_color.setText(getActivity().getResources().getString(R.string.no_data));
            } else {
                JSONObject vehicleColorInformationObject = jsonObject.getJSONObject("vehicleColorInformation");
                int errorMessages = vehicleColorInformationObject.getJSONArray("errorMessages").length();
                String exteriorColor = vehicleColorInformationObject.optString("exteriorColor");
                exteriorColor = exteriorColor.trim();
                if (exteriorColor.equalsIgnoreCase("null") || exteriorColor.isEmpty() || exteriorColor.equalsIgnoreCase("")) {
                    exteriorColor = getActivity().getResources().getString(R.string.no_data);
                }
                String exteriorColorMandatoryInState = vehicleColorInformationObject.optString("exteriorColorMandatoryInState");

                txt_exterior_color.setText(exteriorColor);
            }

            // The banner follows the showBanner value read at the top of this method, so it is
            // decided only if parsing got this far.
            if (showBanner) {
                linear_missing_plate_error.setVisibility(View.VISIBLE);
            } else {
                linear_missing_plate_error.setVisibility(View.GONE);
            }


        } catch (Exception exc) {
            Log.d("Vehicle Registration", " parseJsonData:" + exc.getLocalizedMessage());
        }
        return info;
    }


    /**
     * Maps the step-1 label key from the server to a localized string; an unknown key is shown as
     * it is, and a null key hides the label. Two keys resize the step labels when dialect code 3
     * is stored. The status then picks the icon and connector: Completed shows the check and
     * filled bar, not_Started and started show the unfilled connector, and Failed shows the error
     * icon.
     */
    private void setValue(String step1Text, String step1Status) {
        if (step1Text != null ) {
            if (step1Text.equalsIgnoreCase("label_progressBar_registrationRenewal")) {
                txt_sequence_1.setText(getResources().getString(R.string.label_progressBar_registrationRenewal));
            } else if (step1Text.equalsIgnoreCase("label_progressBar_lastCommunication")) {
                txt_sequence_1.setText(getResources().getString(R.string.label_progressBar_lastCommunication));
            } else if (step1Text.equalsIgnoreCase("label_progressBar_renewalStatus")) {
                txt_sequence_1.setText(getResources().getString(R.string.label_progressBar_renewalStatus));
            } else if (step1Text.equalsIgnoreCase("label_progressBar_started")) {
                txt_sequence_1.setText(getResources().getString(R.string.label_progressBar_started));
            } else if (step1Text.equalsIgnoreCase("label_progressBar_inProgress")) {
                txt_sequence_1.setText(getResources().getString(R.string.label_progressBar_inProgress));
            } else if (step1Text.equalsIgnoreCase("label_progressBar_completed")) {
                txt_sequence_1.setText(getResources().getString(R.string.label_progressBar_completed));
            } else if (step1Text.equalsIgnoreCase("label_progressBar_clientActionReq")) {
                txt_sequence_1.setText(getResources().getString(R.string.label_progressBar_clientActionReq));
            } else if (step1Text.equalsIgnoreCase("label_progressBar_driverActionReq")) {
                sharedPrefLanguage  = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
                bundleLanguageToLoad = sharedPrefLanguage.getString("phhDialectCd", "1");
                if (bundleLanguageToLoad.equalsIgnoreCase("3")){
                    setTextViewHeight();
                }
                txt_sequence_1.setText(getResources().getString(R.string.label_progressBar_driverActionReq));
            } else if (step1Text.equalsIgnoreCase("label_progressBar_notRequired")) {
                txt_sequence_1.setText(getResources().getString(R.string.label_progressBar_notRequired));
            } else if (step1Text.equalsIgnoreCase("label_progressBar_renewed")) {
                txt_sequence_1.setText(getResources().getString(R.string.label_progressBar_renewed));
            }
            else if (step1Text.equalsIgnoreCase("label_progressBar_notRenewed")) {
                txt_sequence_1.setText(getResources().getString(R.string.label_progressBar_notRenewed));
            }
            else if (step1Text.equalsIgnoreCase("label_progressBar_renewedUnderClientPolicy")) {

                sharedPrefLanguage  = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
                bundleLanguageToLoad = sharedPrefLanguage.getString("phhDialectCd", "1");
                if (bundleLanguageToLoad.equalsIgnoreCase("3")){
                    setTextViewHeight();
                }
                txt_sequence_1.setText(getResources().getString(R.string.label_progressBar_renewedUnderClientPolicy));
            }else {
                txt_sequence_1.setText(step1Text);
            }
        } else {
            txt_sequence_1.setVisibility(View.GONE);
        }

        // Status texts are compared ignoring case. A value that matches none of them leaves the
        // icon and bars as the layout set them.
        if (step1Status.equalsIgnoreCase("Completed")) {
            img_step_1_reg_renewal.setImageDrawable(getResources().getDrawable(R.drawable.step_check_done));
            linear_notfill_1.setVisibility(View.GONE);
            step_1_bar.setVisibility(View.VISIBLE);
        } else if (step1Status.equalsIgnoreCase("in progress")) {
            img_step_1_reg_renewal.setImageDrawable(getResources().getDrawable(R.drawable.step_1_on));
        } else if (step1Status.equalsIgnoreCase("not_Started")) {
            img_step_1_reg_renewal.setImageDrawable(getResources().getDrawable(R.drawable.step_1_off));
            linear_notfill_1.setVisibility(View.VISIBLE);
            step_1_bar.setVisibility(View.INVISIBLE);
        } else if (step1Status.equalsIgnoreCase("started")) {
            img_step_1_reg_renewal.setImageDrawable(getResources().getDrawable(R.drawable.step_1_on));
            linear_notfill_1.setVisibility(View.VISIBLE);
            step_1_bar.setVisibility(View.INVISIBLE);
        }else if (step1Status.equalsIgnoreCase("Failed")) {
            img_step_1_reg_renewal.setImageDrawable(getResources().getDrawable(R.drawable.step_error));
        }

    }

    /**
     * Applies the same label mapping to step 2, where "[]", meaning an empty subText array, hides
     * the label. The status also chooses among four connector views. Only the "in progress" status
     * shows linear_2_inprogress.
     */
    private void setValue_2(String step2Text, String step2Status) {
        if (step2Text.equalsIgnoreCase("label_progressBar_registrationRenewal")) {
            txt_sequence_2.setText(getResources().getString(R.string.label_progressBar_registrationRenewal));
        } else if (step2Text.equalsIgnoreCase("label_progressBar_lastCommunication")) {
            txt_sequence_2.setText(getResources().getString(R.string.label_progressBar_lastCommunication));
        } else if (step2Text.equalsIgnoreCase("label_progressBar_renewalStatus")) {
            txt_sequence_2.setText(getResources().getString(R.string.label_progressBar_renewalStatus));
        } else if (step2Text.equalsIgnoreCase("label_progressBar_started")) {
            txt_sequence_2.setText(getResources().getString(R.string.label_progressBar_started));
        } else if (step2Text.equalsIgnoreCase("label_progressBar_inProgress")) {
            txt_sequence_2.setText(getResources().getString(R.string.label_progressBar_inProgress));
        } else if (step2Text.equalsIgnoreCase("label_progressBar_completed")) {
            txt_sequence_2.setText(getResources().getString(R.string.label_progressBar_completed));
        } else if (step2Text.equalsIgnoreCase("label_progressBar_clientActionReq")) {
            txt_sequence_2.setText(getResources().getString(R.string.label_progressBar_clientActionReq));
        } else if (step2Text.equalsIgnoreCase("label_progressBar_driverActionReq")) {
            txt_sequence_2.setText(getResources().getString(R.string.label_progressBar_driverActionReq));
        } else if (step2Text.equalsIgnoreCase("label_progressBar_notRequired")) {
            txt_sequence_2.setText(getResources().getString(R.string.label_progressBar_notRequired));
        }

      else if (step2Text.equalsIgnoreCase("label_progressBar_renewed")) {
            txt_sequence_2.setText(getResources().getString(R.string.label_progressBar_renewed));
        }
        else if (step2Text.equalsIgnoreCase("label_progressBar_notRenewed")) {
            txt_sequence_2.setText(getResources().getString(R.string.label_progressBar_notRenewed));
        }
        else if (step2Text.equalsIgnoreCase("label_progressBar_renewedUnderClientPolicy")) {

            sharedPrefLanguage  = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
            bundleLanguageToLoad = sharedPrefLanguage.getString("phhDialectCd", "1");
            if (bundleLanguageToLoad.equalsIgnoreCase("3")){
                setTextViewHeight();
            }
            txt_sequence_2.setText(getResources().getString(R.string.label_progressBar_renewedUnderClientPolicy));
        }

        else if (step2Text.equalsIgnoreCase("[]")){
            txt_sequence_2.setVisibility(View.GONE);
        }
        else {
            txt_sequence_2.setText(step2Text);
        }

        // Completed shows the filled bar and hides the three unfilled segments. not_Started and
        // started do the reverse.
        if (step2Status.equalsIgnoreCase("Completed")) {
            img_step_2_last_communication.setImageDrawable(getResources().getDrawable(R.drawable.step_check_done));
            step_2_bar.setVisibility(View.VISIBLE);
            step_2_bar_notfill.setVisibility(View.INVISIBLE);
            step_2_bar_1.setVisibility(View.INVISIBLE);
            step_2_bar_2.setVisibility(View.INVISIBLE);

        } else if (step2Status.equalsIgnoreCase("in progress")) {
            img_step_2_last_communication.setImageDrawable(getResources().getDrawable(R.drawable.step_2_on));
            linear_2_inprogress.setVisibility(View.VISIBLE);
            step_2_bar.setVisibility(View.GONE);
            step_2_bar_notfill.setVisibility(View.INVISIBLE);
            step_2_bar_1.setVisibility(View.INVISIBLE);
            step_2_bar_2.setVisibility(View.INVISIBLE);
        } else if (step2Status.equalsIgnoreCase("not_Started")) {
            img_step_2_last_communication.setImageDrawable(getResources().getDrawable(R.drawable.step_2_off));
            step_2_bar.setVisibility(View.INVISIBLE);
            step_2_bar_notfill.setVisibility(View.VISIBLE);
            step_2_bar_1.setVisibility(View.VISIBLE);
            step_2_bar_2.setVisibility(View.VISIBLE);
        } else if (step2Status.equalsIgnoreCase("started")) {
            img_step_2_last_communication.setImageDrawable(getResources().getDrawable(R.drawable.step_2_on));
            step_2_bar.setVisibility(View.INVISIBLE);
            step_2_bar_notfill.setVisibility(View.VISIBLE);
            step_2_bar_1.setVisibility(View.VISIBLE);
            step_2_bar_2.setVisibility(View.VISIBLE);
        }else if (step2Status.equalsIgnoreCase("Failed")) {
            img_step_2_last_communication.setImageDrawable(getResources().getDrawable(R.drawable.step_error));
        }

    }

    /**
     * Step 3 can carry a second label line, shown in txt_seqence3_1 when the server sent one. Its
     * in-progress status is matched as in_progress with an underscore, while steps 1, 2 and 4
     * match "in progress" with a space.
     */
    private void setValue_3(String step3Text, String step3Status, String step3Text_2) {

        if (step3Text.equalsIgnoreCase("[]")){
            txt_seqence3.setVisibility(View.GONE);
        }
        else if(step3Text.equalsIgnoreCase("label_progressBar_registrationRenewal")) {
            txt_seqence3.setText(getResources().getString(R.string.label_progressBar_registrationRenewal));
        } else if (step3Text.equalsIgnoreCase("label_progressBar_lastCommunication")) {
            txt_seqence3.setText(getResources().getString(R.string.label_progressBar_lastCommunication));
        } else if (step3Text.equalsIgnoreCase("label_progressBar_renewalStatus")) {
            txt_seqence3.setText(getResources().getString(R.string.label_progressBar_renewalStatus));
        } else if (step3Text.equalsIgnoreCase("label_progressBar_started")) {
            txt_seqence3.setText(getResources().getString(R.string.label_progressBar_started));
        } else if (step3Text.equalsIgnoreCase("label_progressBar_inProgress")) {
            txt_seqence3.setText(getResources().getString(R.string.label_progressBar_inProgress));
        } else if (step3Text.equalsIgnoreCase("label_progressBar_completed")) {
            txt_seqence3.setText(getResources().getString(R.string.label_progressBar_completed));
        } else if (step3Text.equalsIgnoreCase("label_progressBar_clientActionReq")) {
            txt_seqence3.setText(getResources().getString(R.string.label_progressBar_clientActionReq));
        } else if (step3Text.equalsIgnoreCase("label_progressBar_driverActionReq")) {
            txt_seqence3.setText(getResources().getString(R.string.label_progressBar_driverActionReq));
        } else if (step3Text.equalsIgnoreCase("label_progressBar_notRequired")) {
            txt_seqence3.setText(getResources().getString(R.string.label_progressBar_notRequired));
        }else if (step3Text.equalsIgnoreCase("label_progressBar_renewed")) {
            txt_seqence3.setText(getResources().getString(R.string.label_progressBar_renewed));
        }

        else if (step3Text.equalsIgnoreCase("label_progressBar_notRenewed")) {
            txt_seqence3.setText(getResources().getString(R.string.label_progressBar_notRenewed));
        }

        else if (step3Text.equalsIgnoreCase("label_progressBar_renewedUnderClientPolicy")) {

            sharedPrefLanguage  = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
            bundleLanguageToLoad = sharedPrefLanguage.getString("phhDialectCd", "1");
            if (bundleLanguageToLoad.equalsIgnoreCase("3")){
                setTextViewHeight();
            }
            txt_seqence3.setText(getResources().getString(R.string.label_progressBar_renewedUnderClientPolicy));
        }

        else {
            txt_seqence3.setText(step3Text);
        }


        if (step3Text_2 != null) {
            txt_seqence3_1.setVisibility(View.VISIBLE);
            if (step3Text_2.equalsIgnoreCase("label_progressBar_registrationRenewal")) {
                txt_seqence3_1.setText(getResources().getString(R.string.label_progressBar_registrationRenewal));
            } else if (step3Text_2.equalsIgnoreCase("label_progressBar_lastCommunication")) {
                txt_seqence3_1.setText(getResources().getString(R.string.label_progressBar_lastCommunication));
            } else if (step3Text_2.equalsIgnoreCase("label_progressBar_renewalStatus")) {
                txt_seqence3_1.setText(getResources().getString(R.string.label_progressBar_renewalStatus));
            } else if (step3Text_2.equalsIgnoreCase("label_progressBar_started")) {
                txt_seqence3_1.setText(getResources().getString(R.string.label_progressBar_started));
            } else if (step3Text_2.equalsIgnoreCase("label_progressBar_inProgress")) {
                txt_seqence3_1.setText(getResources().getString(R.string.label_progressBar_inProgress));
            } else if (step3Text_2.equalsIgnoreCase("label_progressBar_completed")) {
                txt_seqence3_1.setText(getResources().getString(R.string.label_progressBar_completed));
            } else if (step3Text_2.equalsIgnoreCase("label_progressBar_clientActionReq")) {
                txt_seqence3_1.setText(getResources().getString(R.string.label_progressBar_clientActionReq));
            } else if (step3Text_2.equalsIgnoreCase("label_progressBar_driverActionReq")) {
                txt_seqence3_1.setText(getResources().getString(R.string.label_progressBar_driverActionReq));
            } else if (step3Text_2.equalsIgnoreCase("label_progressBar_notRequired")) {
                txt_seqence3_1.setText(getResources().getString(R.string.label_progressBar_notRequired));
            }else if (step3Text_2.equalsIgnoreCase("label_progressBar_renewed")) {
                txt_seqence3_1.setText(getResources().getString(R.string.label_progressBar_renewed));
            }

            else if (step3Text_2.equalsIgnoreCase("label_progressBar_notRenewed")) {
                txt_seqence3_1.setText(getResources().getString(R.string.label_progressBar_notRenewed));
            }

            else if (step3Text_2.equalsIgnoreCase("label_progressBar_renewedUnderClientPolicy")) {

                sharedPrefLanguage  = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
                bundleLanguageToLoad = sharedPrefLanguage.getString("phhDialectCd", "1");
                if (bundleLanguageToLoad.equalsIgnoreCase("3")){
                    setTextViewHeight();
                }
                txt_seqence3_1.setText(getResources().getString(R.string.label_progressBar_renewedUnderClientPolicy));
            }

            else {

                txt_seqence3_1.setText(step3Text_2);
            }
        }
        // Completed swaps the segmented bar for the full green one. not_Started and started show
        // the three segments and hide the full bar.
        if (step3Status.equalsIgnoreCase("Completed")) {
            img_step_3_action.setImageDrawable(getResources().getDrawable(R.drawable.step_check_done));
            step_3_bar_full_green.setVisibility(View.VISIBLE);
            step_3_bar.setVisibility(View.INVISIBLE);
            step_3_bar_1.setVisibility(View.INVISIBLE);
            step_3_bar_2.setVisibility(View.INVISIBLE);
        } else if (step3Status.equalsIgnoreCase("in_progress")) {
            img_step_3_action.setImageDrawable(getResources().getDrawable(R.drawable.step_3_on));
            linear_3_inprogress.setVisibility(View.VISIBLE);
            step_3_bar.setVisibility(View.INVISIBLE);
            step_3_bar_1.setVisibility(View.INVISIBLE);
            step_3_bar_2.setVisibility(View.INVISIBLE);
        } else if (step3Status.equalsIgnoreCase("Not_Started")) {
            img_step_3_action.setImageDrawable(getResources().getDrawable(R.drawable.step_3_off));
            step_3_bar.setVisibility(View.VISIBLE);
            step_3_bar_1.setVisibility(View.VISIBLE);
            step_3_bar_2.setVisibility(View.VISIBLE);
            step_3_bar_full_green.setVisibility(View.INVISIBLE);
        } else if (step3Status.equalsIgnoreCase("started")) {
            img_step_3_action.setImageDrawable(getResources().getDrawable(R.drawable.step_3_on));
            step_3_bar.setVisibility(View.VISIBLE);
            step_3_bar_1.setVisibility(View.VISIBLE);
            step_3_bar_2.setVisibility(View.VISIBLE);
            step_3_bar_full_green.setVisibility(View.INVISIBLE);
        }else if (step3Status.equalsIgnoreCase("Failed")) {
            img_step_3_action.setImageDrawable(getResources().getDrawable(R.drawable.step_error));
        }

    }

    /**
     * For most recognized label keys, step 4 resets the label heights through
     * setTextViewHeight_english. For renewedUnderClientPolicy the height depends on the stored
     * dialect code: 3 uses setTextViewHeight, 1 uses setTextViewHeight_english, and any other code
     * uses setTextViewHeight_spanish.
     */
    private void setValue_4(String step4Text, String step4Status, String step4Text_2) {

        if (step4Text.equalsIgnoreCase("[]")){
            txt_sequence_4.setVisibility(View.GONE);
        }
       else  if (step4Text.equalsIgnoreCase("label_progressBar_registrationRenewal")) {
            txt_sequence_4.setText(getResources().getString(R.string.label_progressBar_registrationRenewal));
            setTextViewHeight_english();
        } else if (step4Text.equalsIgnoreCase("label_progressBar_lastCommunication")) {
            txt_sequence_4.setText(getResources().getString(R.string.label_progressBar_lastCommunication));
            setTextViewHeight_english();
        } else if (step4Text.equalsIgnoreCase("label_progressBar_renewalStatus")) {
            txt_sequence_4.setText(getResources().getString(R.string.label_progressBar_renewalStatus));
            setTextViewHeight_english();
        } else if (step4Text.equalsIgnoreCase("label_progressBar_started")) {
            txt_sequence_4.setText(getResources().getString(R.string.label_progressBar_started));
            setTextViewHeight_english();
        } else if (step4Text.equalsIgnoreCase("label_progressBar_inProgress")) {
            txt_sequence_4.setText(getResources().getString(R.string.label_progressBar_inProgress));
            setTextViewHeight_english();
        } else if (step4Text.equalsIgnoreCase("label_progressBar_completed")) {
            txt_sequence_4.setText(getResources().getString(R.string.label_progressBar_completed));
            setTextViewHeight_english();
        } else if (step4Text.equalsIgnoreCase("label_progressBar_clientActionReq")) {
            txt_sequence_4.setText(getResources().getString(R.string.label_progressBar_clientActionReq));
            setTextViewHeight_english();
        } else if (step4Text.equalsIgnoreCase("label_progressBar_driverActionReq")) {
            txt_sequence_4.setText(getResources().getString(R.string.label_progressBar_driverActionReq));
            setTextViewHeight_english();
        } else if (step4Text.equalsIgnoreCase("label_progressBar_notRequired")) {
            txt_sequence_4.setText(getResources().getString(R.string.label_progressBar_notRequired));
            setTextViewHeight_english();
        }else if (step4Text.equalsIgnoreCase("label_progressBar_renewed")) {
            txt_sequence_4.setText(getResources().getString(R.string.label_progressBar_renewed));

            sharedPrefLanguage  = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
            bundleLanguageToLoad = sharedPrefLanguage.getString("phhDialectCd", "1");
            setTextViewHeight_english();

        }

        else if (step4Text.equalsIgnoreCase("label_progressBar_notRenewed")) {
            txt_sequence_4.setText(getResources().getString(R.string.label_progressBar_notRenewed));

            sharedPrefLanguage  = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
            bundleLanguageToLoad = sharedPrefLanguage.getString("phhDialectCd", "1");
                setTextViewHeight_english();

        }

        else if (step4Text.equalsIgnoreCase("label_progressBar_renewedUnderClientPolicy")) {

            sharedPrefLanguage  = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
            bundleLanguageToLoad = sharedPrefLanguage.getString("phhDialectCd", "1");
            if (bundleLanguageToLoad.equalsIgnoreCase("3")){
                setTextViewHeight();
            }
            else if (bundleLanguageToLoad.equalsIgnoreCase("1"))
            {
                setTextViewHeight_english();
            }
            else {
                setTextViewHeight_spanish();
            }
            txt_sequence_4.setText(getResources().getString(R.string.label_progressBar_renewedUnderClientPolicy));
        }

        else {
            txt_sequence_4.setText(step4Text);
        }


        // The second line is made visible only when the server sent one. Otherwise it keeps its
        // layout visibility.
        if (step4Text_2 != null) {
            txt_sequence_4_1.setVisibility(View.VISIBLE);
            if (step4Text_2.equalsIgnoreCase("label_progressBar_registrationRenewal")) {
                txt_sequence_4_1.setText(getResources().getString(R.string.label_progressBar_registrationRenewal));
            } else if (step4Text_2.equalsIgnoreCase("label_progressBar_lastCommunication")) {
                txt_sequence_4_1.setText(getResources().getString(R.string.label_progressBar_lastCommunication));
            } else if (step4Text_2.equalsIgnoreCase("label_progressBar_renewalStatus")) {
                txt_sequence_4_1.setText(getResources().getString(R.string.label_progressBar_renewalStatus));
            } else if (step4Text_2.equalsIgnoreCase("label_progressBar_started")) {
                txt_sequence_4_1.setText(getResources().getString(R.string.label_progressBar_started));
            } else if (step4Text_2.equalsIgnoreCase("label_progressBar_inProgress")) {
                txt_sequence_4_1.setText(getResources().getString(R.string.label_progressBar_inProgress));
            } else if (step4Text_2.equalsIgnoreCase("label_progressBar_completed")) {
                txt_sequence_4_1.setText(getResources().getString(R.string.label_progressBar_completed));
            } else if (step4Text_2.equalsIgnoreCase("label_progressBar_clientActionReq")) {
                txt_sequence_4_1.setText(getResources().getString(R.string.label_progressBar_clientActionReq));
            } else if (step4Text_2.equalsIgnoreCase("label_progressBar_driverActionReq")) {
                txt_sequence_4_1.setText(getResources().getString(R.string.label_progressBar_driverActionReq));
            } else if (step4Text_2.equalsIgnoreCase("label_progressBar_notRequired")) {
                txt_sequence_4_1.setVisibility(View.VISIBLE);
                txt_sequence_4_1.setText(getResources().getString(R.string.label_progressBar_notRequired));
            } else if (step4Text_2.equalsIgnoreCase("label_progressBar_renewed")) {
                txt_sequence_4_1.setText(getResources().getString(R.string.label_progressBar_renewed));
            }
            else if (step4Text_2.equalsIgnoreCase("label_progressBar_notRenewed")) {
                txt_sequence_4_1.setText(getResources().getString(R.string.label_progressBar_notRenewed));
            }
            else if (step4Text_2.equalsIgnoreCase("label_progressBar_renewedUnderClientPolicy")) {

                sharedPrefLanguage  = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
                bundleLanguageToLoad = sharedPrefLanguage.getString("phhDialectCd", "1");
                if (bundleLanguageToLoad.equalsIgnoreCase("3")){
                    setTextViewHeight();
                }
                txt_sequence_4_1.setText(getResources().getString(R.string.label_progressBar_renewedUnderClientPolicy));
            }

            else {
                txt_sequence_4_1.setText(step4Text_2);
            }
        }
        // The step-4 status changes only the icon. This step has no connector bar after it to
        // update.
        if (step4Status.equalsIgnoreCase("Completed")) {
            img_step_4_renewed.setImageDrawable(getResources().getDrawable(R.drawable.step_check_done));
        } else if (step4Status.equalsIgnoreCase("in progress")) {
            img_step_4_renewed.setImageDrawable(getResources().getDrawable(R.drawable.step_4_on));
        } else if (step4Status.equalsIgnoreCase("not_Started")) {
            img_step_4_renewed.setImageDrawable(getResources().getDrawable(R.drawable.step_4_off));
        } else if (step4Status.equalsIgnoreCase("started")) {
            img_step_4_renewed.setImageDrawable(getResources().getDrawable(R.drawable.step_4_on));
        }else if (step4Status.equalsIgnoreCase("Failed")) {
            img_step_4_renewed.setImageDrawable(getResources().getDrawable(R.drawable.step_error));
        }

    }


    /**
     * Used with dialect code 3 for the longer label keys. It resizes the step labels with the
     * text_view_height dimension, and the two variants below follow the same steps with
     * text_view_height_1 and text_view_height_2.
     */
    private void setTextViewHeight() {
        ViewGroup.LayoutParams layoutParams = txt_sequence_1.getLayoutParams();
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.text_view_height);
        txt_sequence_1.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams layoutParams1 = txt_sequence_2.getLayoutParams();
        layoutParams1.height = getResources().getDimensionPixelSize(R.dimen.text_view_height);
        txt_sequence_2.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams layoutParams2 = txt_seqence3.getLayoutParams();
        layoutParams2.height = getResources().getDimensionPixelSize(R.dimen.text_view_height);
        txt_seqence3.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams layoutParams3 = txt_sequence_4.getLayoutParams();
        layoutParams3.height = getResources().getDimensionPixelSize(R.dimen.text_view_height);
        txt_sequence_4.setLayoutParams(layoutParams);

    }

    /**
     * Dimension variant text_view_height_1, used by most step-4 labels and by dialect code 1.
     */
    private void setTextViewHeight_english() {
        ViewGroup.LayoutParams layoutParams = txt_sequence_1.getLayoutParams();
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.text_view_height_1);
        txt_sequence_1.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams layoutParams1 = txt_sequence_2.getLayoutParams();
        layoutParams1.height = getResources().getDimensionPixelSize(R.dimen.text_view_height_1);
        txt_sequence_2.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams layoutParams2 = txt_seqence3.getLayoutParams();
        layoutParams2.height = getResources().getDimensionPixelSize(R.dimen.text_view_height_1);
        txt_seqence3.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams layoutParams3 = txt_sequence_4.getLayoutParams();
        layoutParams3.height = getResources().getDimensionPixelSize(R.dimen.text_view_height_1);
        txt_sequence_4.setLayoutParams(layoutParams);

    }

    /**
     * Dimension variant text_view_height_2, used for the client-policy step-4 label when the
     * dialect code is neither 1 nor 3.
     */
    private void setTextViewHeight_spanish() {
        ViewGroup.LayoutParams layoutParams = txt_sequence_1.getLayoutParams();
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.text_view_height_2);
        txt_sequence_1.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams layoutParams1 = txt_sequence_2.getLayoutParams();
        layoutParams1.height = getResources().getDimensionPixelSize(R.dimen.text_view_height_2);
        txt_sequence_2.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams layoutParams2 = txt_seqence3.getLayoutParams();
        layoutParams2.height = getResources().getDimensionPixelSize(R.dimen.text_view_height_2);
        txt_seqence3.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams layoutParams3 = txt_sequence_4.getLayoutParams();
        layoutParams3.height = getResources().getDimensionPixelSize(R.dimen.text_view_height_2);
        txt_sequence_4.setLayoutParams(layoutParams);

    }

    /*
     * Parsing the state info from json
    * */

    private List<StateInfo> parseStateJsonData(String jsonParamater) {

        // Builds the state list from the stateDrop array of the first reply element, beginning
        // with a blank placeholder labelled Select State. It returns null when the array is empty,
        // and also when stateDrop is missing, because that exception is only logged. If one entry
        // fails, the entries added before it are still returned.
        List<StateInfo> stateList = null;
        try {

            JSONArray jsonArray = new JSONArray(jsonParamater);
            JSONObject jsonObject = jsonArray.getJSONObject(0);

            JSONArray stateArray = jsonObject.getJSONArray("stateDrop");

            if (stateArray != null && stateArray.length() > 0) {
                stateList = new ArrayList<StateInfo>();
                stateList.add(new StateInfo("", "", "Select State", ""));
                for (int i = 0; i < stateArray.length(); i++) {

                    StateInfo pojoStateInfo = new StateInfo();
                    JSONObject stateObject = stateArray.getJSONObject(i);

                    pojoStateInfo.setCountryCode(stateObject.getString("countryCode"));
                    pojoStateInfo.setStateCode(stateObject.getString("stateCode"));
                    pojoStateInfo.setStateDescription(stateObject.getString("stateDescription"));
                    pojoStateInfo.setStateProvinceName(stateObject.getString("stateProvinceNm"));

                    stateList.add(pojoStateInfo);

                }
            }
        } catch (Exception exc) {
            Log.d("", "Exception:" + exc.toString());
        }
        return stateList;
    }

    /*
  * set value for registration fields
   * */

    private void setValueOnRegistrationField(VehicleDetails info) {
        // Decides which summary sections show for the parsed record; a null record leaves the
        // views untouched. For ACTIVE or ORDERED vehicles without a plate, the edit form is hidden
        // and placeholders are set, and isPlateEdit "false" also hides the summary. A real plate,
        // or any other vehicle status, shows the summary through setNotAvailableIfNoData and may
        // offer the duplicate button.
        String selectedStatus = mSharedPref.getString("selectedVehicleStatus", "");
        if (info != null) {

            if (selectedStatus.equalsIgnoreCase("ACTIVE")||selectedStatus.equalsIgnoreCase("ORDERED")) {
                final String vehicleID = info.getVehicleId();
                String vehicleRegistrationState = info.getVin();
                String vehicleRegistrationDate = info.getLastServiceDate();
                String vehicleRegistrationExpiry = info.getMake();


                // getVehicleId holds tagNumber, so a single space means no plate is on record.
                if (info.getVehicleId().equalsIgnoreCase(" ")) {
                    setDateWithFormat(info);
                    if (isPlateEdit.equalsIgnoreCase("false")) {
                        duplicateButton.setVisibility(View.GONE);
                        relative_missingplate.setVisibility(View.GONE);
                        linearinfo.setVisibility(View.GONE);
                        relpre_req.setVisibility(View.GONE);
                        add_license_plate.setVisibility(View.GONE);
                        relativeeditinfo.setVisibility(View.GONE);
                        setNotAvailableIfNoData(info);
                    } else {
                        // An empty isPlateEdit, inProgram No and any other inProgram value all
                        // lead to the same visible state: summary shown, edit form and plate
                        // buttons hidden.
                        if (isPlateEdit.equalsIgnoreCase("")) {
                            duplicateButton.setVisibility(View.GONE);
                            relative_missingplate.setVisibility(View.GONE);
                            linearinfo.setVisibility(View.VISIBLE);
                            relpre_req.setVisibility(View.GONE);
                            add_license_plate.setVisibility(View.GONE);
                            relativeeditinfo.setVisibility(View.GONE);
                            ll_submit_button.setVisibility(View.GONE);
                            setNotAvailableIfNoData(info);
                        } else {

                            if (info.getStatus().equalsIgnoreCase("No")) {
                                duplicateButton.setVisibility(View.GONE);
                                relative_missingplate.setVisibility(View.GONE);
                                linearinfo.setVisibility(View.VISIBLE);
                                relpre_req.setVisibility(View.GONE);
                                add_license_plate.setVisibility(View.GONE);
                                relativeeditinfo.setVisibility(View.GONE);
                                ll_submit_button.setVisibility(View.GONE);
                                setNotAvailableIfNoData(info);
                            } else {
                                duplicateButton.setVisibility(View.GONE);
                                relative_missingplate.setVisibility(View.GONE);
                                linearinfo.setVisibility(View.VISIBLE);
                                relpre_req.setVisibility(View.GONE);
                                add_license_plate.setVisibility(View.GONE);
                                relativeeditinfo.setVisibility(View.GONE);
                                ll_submit_button.setVisibility(View.GONE);
                                setNotAvailableIfNoData(info);
                            }

                        }
                    }
                } else {

                    relative_missingplate.setVisibility(View.GONE);
                    linearinfo.setVisibility(View.VISIBLE);
                    relativeeditinfo.setVisibility(View.GONE);
                    add_license_plate.setVisibility(View.GONE);

                    this.tempVariableInfo = info;

                    setNotAvailableIfNoData(this.tempVariableInfo);

                    setDateWithFormat(info);
                    String selectdStatus = mSharedPref.getString("selectedVehicleStatus", "");
                    boolean isStatusOrdered = selectdStatus.equalsIgnoreCase("ordered");
                    boolean isStatusActive = selectdStatus.equalsIgnoreCase("active");
                    boolean isStatusTraded = selectdStatus.equalsIgnoreCase("traded");
                    boolean isStatusSurplus = selectdStatus.equalsIgnoreCase("surplus");
                    boolean isStatusValid = isStatusActive || isStatusTraded || isStatusSurplus || isStatusOrdered;

                    String Model = info.getModel();
                    String valueForduplicate = info.getYear();
                    // The page is made visible and the no-information text hidden before the
                    // duplicate-button rules run. Each branch below that does not offer the button
                    // hides the add-plate button instead.
                    parentRelativeLayout.setVisibility(View.VISIBLE);
                    noInformationTextView.setVisibility(View.GONE);
                    if (valueForduplicate != null) {
                        if (valueForduplicate.equals("true") || valueForduplicate.equals("1")) {
                            if (isStatusValid) {
                                setEnableDisableDuplicateRegistrationButton(Model);
                            } else {
                                add_license_plate.setVisibility(View.GONE);
                            }
                        } else {
                            add_license_plate.setVisibility(View.GONE);

                        }
                    } else {
                        add_license_plate.setVisibility(View.GONE);

                    }
                    if (selectdStatus.equalsIgnoreCase("SOLD")) {
                        parentRelativeLayout.setVisibility(View.VISIBLE);
                        noInformationTextView.setVisibility(View.GONE);
                        relative_missingplate.setVisibility(View.GONE);
                    }
                }
            } else {
                // Vehicle statuses other than ACTIVE and ORDERED skip the missing-plate handling
                // and always show the summary with the duplicate-button rules.
                relative_missingplate.setVisibility(View.GONE);
                linearinfo.setVisibility(View.VISIBLE);
                relativeeditinfo.setVisibility(View.GONE);
                ll_submit_button.setVisibility(View.GONE);
                add_license_plate.setVisibility(View.GONE);
                this.tempVariableInfo = info;

                setNotAvailableIfNoData(this.tempVariableInfo);

                setDateWithFormat(info);
                String selectdStatus = mSharedPref.getString("selectedVehicleStatus", "");
                boolean isStatusOrdered = selectdStatus.equalsIgnoreCase("ordered");
                boolean isStatusActive = selectdStatus.equalsIgnoreCase("active");
                boolean isStatusTraded = selectdStatus.equalsIgnoreCase("traded");
                boolean isStatusSurplus = selectdStatus.equalsIgnoreCase("surplus");
                boolean isStatusValid = isStatusActive || isStatusTraded || isStatusSurplus || isStatusOrdered;

                String Model = info.getModel();
                String valueForduplicate = info.getYear();
                parentRelativeLayout.setVisibility(View.VISIBLE);
                noInformationTextView.setVisibility(View.GONE);
                if (valueForduplicate != null) {
                    if (valueForduplicate.equals("true") || valueForduplicate.equals("1")) {
                        if (isStatusValid) {
                            setEnableDisableDuplicateRegistrationButton(Model);
                        } else {
                            add_license_plate.setVisibility(View.GONE);
                        }
                    } else {
                        add_license_plate.setVisibility(View.GONE);

                    }
                } else {
                    add_license_plate.setVisibility(View.GONE);

                }
                // A SOLD vehicle keeps the page visible, with the missing-plate row hidden.
                if (selectdStatus.equalsIgnoreCase("SOLD")) {
                    parentRelativeLayout.setVisibility(View.VISIBLE);
                    noInformationTextView.setVisibility(View.GONE);
                    relative_missingplate.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * statusCode "1" or "3" shows the duplicate button disabled and grey, along with the
     * registration status row. Any other code shows the button enabled at full opacity. Both
     * branches hide the add-plate button.
     */
    private void setEnableDisableDuplicateRegistrationButton(String Model) {
        if (Model.equalsIgnoreCase("1") || Model.equalsIgnoreCase("3")) {
            duplicateButton.setVisibility(View.VISIBLE);
            duplicateButton.setEnabled(false);
            duplicateButton.setBackgroundColor(getResources().getColor(R.color.neutral_light_grey, getActivity().getTheme()));
            duplicateButtonLayout.setVisibility(View.VISIBLE);
            registrationStatusLinearLayout.setVisibility(View.VISIBLE);
            add_license_plate.setVisibility(View.GONE);

        } else {
            duplicateButton.setEnabled(true);
            duplicateButton.setEnabled(true);
            duplicateButton.setAlpha(1);
            duplicateButtonLayout.setVisibility(View.VISIBLE);
            duplicateButton.setVisibility(View.VISIBLE);
            add_license_plate.setVisibility(View.GONE);

        }
    }

    /**
     * Reads the expiration through getMake and cuts anything longer than 9 characters to its first
     * 10, so a timestamp like yyyy-MM-ddThh:mm:ss keeps only its date part. The result is shown as
     * dd MMM yyyy with US month names. Empty or unparsable text is only logged and leaves the view
     * as it was.
     */
    private void setDateWithFormat(VehicleDetails info) {
        String dateValue = info.getMake();
        dateValue = checkNullStringValue(dateValue);
        if (dateValue.length() > 9) {
            dateValue = dateValue.substring(0, 10);
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = simpleDateFormat.parse(dateValue);
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMM yyyy", Locale.US);
            String datev = sdf2.format(date);
            registrationExpirationTextView.setText(datev);

        } catch (ParseException exc) {
            Log.d("", "Exception: " + exc.toString());
        }
    }

    /**
     * Null input, or any text containing the substring "null", becomes empty. Other text is
     * returned untrimmed, and callers trim it themselves.
     */
    private String checkNullStringValue(String dateValue) {
        if (dateValue != null) {
            if (dateValue.contains("null")) {
                return "";
            } else
                return dateValue;
        } else {
            return "";
        }
    }

    /*
    * Request Body for parsing the registration information
    * */

    private JSONObject getRequestBodyForRegistration() throws JSONException {
        // Identity fields come from preferences. psnId and clintNo are stored encrypted and
        // decrypted with the helper that matches the API level. countryCode is US only for
        // corporation code FA and CA for every other code. A decryption failure is logged and
        // leaves out every key after the failing call.
        JSONObject jsonObject_obj = new JSONObject();
        String corporation;

        if (mSharedPref.getString("corpCode", "").equalsIgnoreCase("FA")) {
            corporation = "US";
        } else {
            corporation = "CA";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            jsonObject_obj.put("unitNo", mSharedPref.getString("selectedVehicleUnitNumber", ""));
            try {
                jsonObject_obj.put("psnId", AesIvCipher.decryptString("AES", mSharedPref.getString(AesIvCipher.encryptString("AES", "psnID"), "")));
                jsonObject_obj.put("clintNo", AesIvCipher.decryptString("AES", mSharedPref.getString(AesIvCipher.encryptString("AES", "cliNo"), "")));
                jsonObject_obj.put("countryCode", corporation);
                jsonObject_obj.put("bkdn", mSharedPref.getString("bkdn", ""));
                jsonObject_obj.put("edbAssetId", mSharedPref.getString("selectedVehicleAssetId", ""));
                jsonObject_obj.put("orgId", mSharedPref.getString("orgID", ""));
                jsonObject_obj.put("corpCode", mSharedPref.getString("corpCode", ""));

            } catch (Exception exc) {
                Log.d("DecryptionEx:", exc.toString());
            }
        } else {
            jsonObject_obj.put("unitNo", mSharedPref.getString("selectedVehicleUnitNumber", ""));
            try {
                jsonObject_obj.put("psnId", AesKeyCipher.decryptString("AES", mSharedPref.getString(AesKeyCipher.encryptString("AES", "psnID"), "")));
                jsonObject_obj.put("clintNo", AesKeyCipher.decryptString("AES", mSharedPref.getString(AesKeyCipher.encryptString("AES", "cliNo"), "")));
                jsonObject_obj.put("countryCode", corporation);
                jsonObject_obj.put("bkdn", mSharedPref.getString("bkdn", ""));
                jsonObject_obj.put("edbAssetId", mSharedPref.getString("selectedVehicleAssetId", ""));
                jsonObject_obj.put("orgId", mSharedPref.getString("orgID", ""));
                jsonObject_obj.put("corpCode", mSharedPref.getString("corpCode", ""));
            } catch (Exception exc) {
                Log.d("DecryptionEx:", exc.toString());
            }
        }
        return jsonObject_obj;
    }

    /*request Headers for getting the service call in proper format*/
    private HashMap<String, String> getRequestHeadersForNotifications() {
        // Each identity and token header is decrypted from preferences whose key names are
        // themselves encrypted. If decryption throws, the headers put before the failure stay and
        // the rest are missing.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headers.put("X-USER", AesIvCipher.decryptString("AES", mSharedPref.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("AES", mSharedPref.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken")));
                headers.put("X-AUTH-ST", AesIvCipher.decryptString("AES", mSharedPref.getString(AesIvCipher.encryptString("AES", "stToken"), "")));
            } else {
                headers.put("X-USER", AesKeyCipher.decryptString("AES", mSharedPref.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", mSharedPref.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
                headers.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", mSharedPref.getString(AesKeyCipher.encryptString("AES", "stToken"), "")));
            }
        } catch (Exception exc) {
            Log.d("DecryptionEx:", exc.toString());
        }
        return headers;
    }

    /*
   * setting Data for the fields
   * */
    private void setNotAvailableIfNoData(VehicleDetails info) {
        // Fills the summary's state, expiration and plate from the record, with placeholders for
        // empty values: no_data for state and expiration, notavailable for the plate. The state
        // shown is getLastServiceDate, which parseJsonData filled with stCdShrtDesc, and every
        // value is passed through checkNullStringValue and trimmed first.
        String vehicleRegistrationState = checkNullStringValue(info.getLastServiceDate());
        vehicleRegistrationState = vehicleRegistrationState.trim();
        registrationStateTextView.setText(vehicleRegistrationState);
        if (vehicleRegistrationState.isEmpty()) {
            vehicleRegistrationState = getString(R.string.no_data);
            registrationStateTextView.setText(vehicleRegistrationState);
            registrationStateTextView.setTextColor(getResources().getColor(R.color.text_color_black, getActivity().getTheme()));
        }
        String vehicleRegistrationExpiry = checkNullStringValue(info.getMake());
        vehicleRegistrationExpiry = vehicleRegistrationExpiry.trim();
        setDateWithFormat(info);
        registrationExpirationTextView.setText(vehicleRegistrationExpiry);
        registrationExpirationTextView.setTextColor(getResources().getColor(R.color.text_color_black, getActivity().getTheme()));
        if (vehicleRegistrationExpiry.isEmpty()) {
            vehicleRegistrationExpiry = getString(R.string.no_data);
            registrationExpirationTextView.setText(vehicleRegistrationExpiry);
            registrationExpirationTextView.setTextColor(getResources().getColor(R.color.text_color_black, getActivity().getTheme()));
        }
        // getVehicleId holds tagNumber. A single space trims to empty and therefore shows the
        // notavailable text.
        plateNumberValue = info.getVehicleId();

        plateNumberValue = checkNullStringValue(plateNumberValue);
        plateNumberValue = plateNumberValue.trim();


        licensePlateTextView.setText(plateNumberValue);
        licensePlateTextView.setTextColor(getResources().getColor(R.color.text_color_black, getActivity().getTheme()));
        if (plateNumberValue.isEmpty()) {
            licensePlateTextView.setText(getString(R.string.notavailable));
            licensePlateTextView.setTextColor(getResources().getColor(R.color.text_color_black, getActivity().getTheme()));
        }

    }

    /*disabling registration button*/
    public void updateUIOnSuccess() {
        // Disables the duplicate button, greys it out and shows its container and the status row.
        // It runs when the duplicate-registration screen calls reloadUIonSucessResponse on this
        // callback.
        duplicateButton.setEnabled(false);
        duplicateButton.setBackgroundColor(getResources().getColor(R.color.neutral_light_grey, getActivity().getTheme()));
        duplicateButtonLayout.setVisibility(View.VISIBLE);
        registrationStatusLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Callback entry reached from the screen opened by gotoDuplicateRegistrationFragment.
     */
    @Override
    public void reloadUIonSucessResponse() {
        updateUIOnSuccess();
    }

    /*GETTING STATE LIST*/

    private void getStateResponse() throws AuthFailureError {

        // Fetches the states for a country code: FA is mapped to US, other codes are sent as
        // stored, and "corpCode" is used when none is stored. On success it first starts the
        // registration request, then appends each stateProvinceNm and stateCode to the parallel
        // lists and rebinds the spinner.
        ProgressDialogHelper.getInstance().show(getActivity());

        RequestHelper requestHelper = new RequestHelper("");
        String url = "";
        try {
            String corpCode = mSharedPref.getString("corpCode", "corpCode");
            if (corpCode.equalsIgnoreCase("FA")) {
                corpCode = "US";
            } else {
                corpCode = corpCode;
            }
            url = "https://api.vehicleportal.example/v2.0/service/data/vehicle/duplicate/registration/getStateList?countryCod=" + corpCode;
            requestHelper.requestString(Request.Method.GET, url, null, getRequestHeadersForVehicles(), new ResponseCallback() {
                public void getError(VolleyError volleyError) {

                    Log.d("vollyerror", volleyError.getMessage());
                }

                @Override
                public void onSuccess(String responseBody) {
                    try {
                        ProgressDialogHelper.getInstance().dismiss();
                        callVehicleRegistrationWebService();

                        JSONArray jsonArray = new JSONArray(responseBody);
                        Log.d("see", "onSuccess: " + responseBody);
                        // An empty array leaves the spinner without a new adapter, and the lists
                        // stay as they were.
                        if (jsonArray.length() != 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject_obj = jsonArray.getJSONObject(i);
                                String stateCode = jsonObject_obj.optString("stateCode");
                                String stateName = jsonObject_obj.optString("stateProvinceNm");
                                arrstatelist.add(stateName);
                                arrstatecode.add(stateCode);

                            }
                            // The adapter wraps arrstatelist directly, so later in-place edits of
                            // that list, such as the one in the edit-to-update link, change the
                            // spinner's data.
                            adapter = new ArrayAdapter(getContext(), R.layout.simple_spinner_item, arrstatelist);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner_state.setAdapter(adapter);
                        }
                    } catch (Exception e) {
                        Log.e("Exception", e.getMessage());
                        callVehicleRegistrationWebService();
                    }
                }

                @Override
                public void onErrorResponse(String errorMessage) {
                    Log.d("ServiceRequest Error::", errorMessage);
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onBadResponse() {
                    Log.d("", "");
                    ProgressDialogHelper.getInstance().dismiss();
                    callVehicleRegistrationWebService();
                }
            });
        } catch (Exception exc) {
            Log.d("JsonEx:", exc.toString());
        }
    }

    private Map<String, String> getRequestHeadersForVehicles() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("AES", mSharedPref.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken")));
                headers.put("X-USER", AesIvCipher.decryptString("AES", mSharedPref.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-ST", AesIvCipher.decryptString("AES", mSharedPref.getString(AesIvCipher.encryptString("AES", "stToken"), "")));
            } else {
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", mSharedPref.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
                headers.put("X-USER", AesKeyCipher.decryptString("AES", mSharedPref.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", mSharedPref.getString(AesKeyCipher.encryptString("AES", "stToken"), "")));
            }
        } catch (Exception exc) {
            Log.d("DecryptionEx:", exc.toString());
        }
        return headers;
    }

    /**
     * POSTs the edited plate, state, expiration and colour; the edit fields are cleared as soon as
     * a reply arrives. An errors text containing the pending-deletion message shows the
     * not-submitted text, and one containing "Unit does not exist" is shown as it is. Any other
     * non-empty object counts as success and returns to the details view, and an empty object
     * shows not-submitted.
     */
    private void getSubmitResponse() {

        ProgressDialogHelper.getInstance().show(getContext());
        RequestHelper requestHelper = new RequestHelper("vehicles");

        String url;
        url = "https://api.vehicleportal.example/v2.0/service/data/vehicle/submitLicenceInfo";
        try {
            requestHelper.requestString(Request.Method.POST, url, getRequestBodyForEditRegistration(), getRequestHeadersForRegsitration(), new ResponseCallback() {
                public void getError(VolleyError volleyError) {
                    ProgressDialogHelper.getInstance().dismiss();

                }

                @Override
                public void onSuccess(String responseBody) {
                    ProgressDialogHelper.getInstance().dismiss();
                    try {
                        edtplate.setText("");
                        edtexpiration_date.setText("");
                        edt_exterior_color.setText("");
                        JSONObject jsonObject = new JSONObject(responseBody);

                        // A reply that is not a JSON object throws here and is only logged, so no
                        // message dialog is shown.
                        if (jsonObject.length() > 0) {
                            String error_message = jsonObject.optString("errors");
                            if (error_message.contains("Update is not allowed for status PENDING DELETION")) {
                                showSubmitMessage(getResources().getString(R.string.not_submitted_successfylly));
                            } else {
                                if (error_message.contains("Unit does not exist")) {
                                    showSubmitMessage(error_message);
                                } else {
                                    showSubmitMessage(getResources().getString(R.string.submitted_successfylly));
                                    linearinfo.setVisibility(View.VISIBLE);
                                    linear_regdetails.setVisibility(View.VISIBLE);
                                    ll_submit_button.setVisibility(View.GONE);
                                    relativeeditinfo.setVisibility(View.GONE);

                                }

                            }
                        } else {
                            showSubmitMessage(getResources().getString(R.string.not_submitted_successfylly));
                        }

                    } catch (Exception exc) {
                        Log.d("JsonEx", exc.toString());
                        ProgressDialogHelper.getInstance().dismiss();
                    }
                }

                @Override
                public void onErrorResponse(String errorMessage) {
                    Log.d("ServiceRequest Error::", errorMessage);
                    ProgressDialogHelper.getInstance().dismiss();
                    if (!errorMessage.contains("401") && !errorMessage.contains("AuthFailureError")) {
                        "Expired".equalsIgnoreCase(mShortToken);
                    }
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();

                }
            });
        } catch (AuthFailureError authFailureError) {
            authFailureError.printStackTrace();
        }
    }

    /**
     * plateState is the spinner's current statecode. expirationDate is expiryDate, which is
     * MM/dd/yyyy from the pre-fill or unpadded month/day/year from the picker. user is the
     * decrypted login. If decryption fails, filling stops, so tagNumber and every later key are
     * missing.
     */
    private JSONObject getRequestBodyForEditRegistration() {
        JSONObject jsonObject_obj = new JSONObject();

        try {
            String plate = edtplate.getText().toString();
            jsonObject_obj.put("corpCode", mSharedPref.getString("corpCode", "corpCode"));
            jsonObject_obj.put("clientNumber", mSharedPref.getString("clientNumber", "clientNumber"));
            jsonObject_obj.put("unitNumber", mSharedPref.getString("selectedVehicleUnitNumber", ""));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                jsonObject_obj.put("user", AesIvCipher.decryptString("AES", mSharedPref.getString(AesIvCipher.encryptString("AES", "login"), "login")));
            } else {
                jsonObject_obj.put("user", AesKeyCipher.decryptString("AES", mSharedPref.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
            }

            jsonObject_obj.put("tagNumber", plate);
            String statecode = this.statecode;
            jsonObject_obj.put("plateState", this.statecode);
            jsonObject_obj.put("expirationDate", expiryDate);
            jsonObject_obj.put("audit", "android");
            jsonObject_obj.put("exteriorColor", edt_exterior_color.getText().toString());

        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());

        } catch (Exception exc) {
            Log.d("DecryptionEx:", exc.toString());
        }
        return jsonObject_obj;
    }

    /**
     * Headers for the submit and colour-check requests, built in the same way as the other two
     * header helpers.
     */
    private Map<String, String> getRequestHeadersForRegsitration() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("AES", mSharedPref.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken")));
                headers.put("X-USER", AesIvCipher.decryptString("AES", mSharedPref.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-ST", AesIvCipher.decryptString("AES", mSharedPref.getString(AesIvCipher.encryptString("AES", "stToken"), "")));
            } else {
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", mSharedPref.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
                headers.put("X-USER", AesKeyCipher.decryptString("AES", mSharedPref.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", mSharedPref.getString(AesKeyCipher.encryptString("AES", "stToken"), "")));
            }
        } catch (Exception exc) {
            Log.d("DecryptionEx:", exc.toString());
        }
        return headers;
    }

    /**
     * Asks the colour-check service about the unit. If unitPendingTriggerList has a first entry,
     * its newValues text is decoded into the summary, and showBanner is taken from the reply. With
     * an empty trigger list, the stored registration text is parsed again and shown; with an empty
     * reply object, that happens only when no state code is known.
     */
    private void checkSubmitRegistrationStatus() {

        ProgressDialogHelper.getInstance().show(getContext());
        RequestHelper requestHelper = new RequestHelper("vehicles");

        String url;
        url = "https://api.vehicleportal.example/v2.0/service/data/vehicle/checkColor";
        try {
            requestHelper.requestString(Request.Method.POST, url, getRequestBodyForSubmitRegStatus(), getRequestHeadersForRegsitration(), new ResponseCallback() {
                public void getError(VolleyError volleyError) {
                    ProgressDialogHelper.getInstance().dismiss();

                }

                @Override
                public void onSuccess(String responseBody) {
                    ProgressDialogHelper.getInstance().dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);

                        if (jsonObject.length() > 0) {
                            final JSONArray UnitpendingTriggerArray = jsonObject.getJSONArray("unitPendingTriggerList");
                            if (UnitpendingTriggerArray.length() > 0) {
                                JSONObject UnitpendingTriggerObj = UnitpendingTriggerArray.getJSONObject(0);
                                if (UnitpendingTriggerObj != null) {

                                    String newValues = UnitpendingTriggerObj.optString("newValues");
                                    String changeDate = UnitpendingTriggerObj.optString("changeDate");
                                    boolean showBanner = jsonObject.optBoolean("showBanner");
                                    VehicleChildRegistrationFragment.this.showBanner = showBanner;
                                    Log.e("showBanner2: ", showBanner + "");
                                    if (showBanner) {
                                        linear_missing_plate_error.setVisibility(View.VISIBLE);
                                    } else {
                                        linear_missing_plate_error.setVisibility(View.GONE);
                                    }

                                    // Codes other than FA and CA, such as MX, get no summary
                                    // update from this branch.
                                    if (mSharedPref.getString("corpCode", "").equalsIgnoreCase("FA")) {
                                        updatePlateInformation(newValues, "", "", "");
                                    }

                                    if (mSharedPref.getString("corpCode", "").equalsIgnoreCase("CA")) {
                                        updatePlateInformationForCA(newValues, "", "", "");
                                    }

                                } else {
                                    // Falls back to the stored registration text, parsed for the
                                    // shared fields, the summary and the state list, without a new
                                    // request.
                                    VehicleDetails info = parseJsonData(regresult);
                                    setValueOnRegistrationField(info);
                                    stateList = parseStateJsonData(regresult);
                                }
                            } else {
                                VehicleDetails info = parseJsonData(regresult);
                                setValueOnRegistrationField(info);
                                stateList = parseStateJsonData(regresult);
                            }

                        } else {
                            // Stored data is shown when no state code is known, whether the
                            // empty value was assigned in code or came from JSON.
                            if (statecode.isEmpty()) {
                                VehicleDetails info = parseJsonData(regresult);
                                setValueOnRegistrationField(info);
                                stateList = parseStateJsonData(regresult);
                            }
                        }

                    } catch (Exception exc) {
                        Log.d("JsonEx", exc.toString());
                        String message = exc.getMessage();
                        ProgressDialogHelper.getInstance().dismiss();
                    }
                }

                @Override
                public void onErrorResponse(String errorMessage) {
                    Log.d("ServiceRequest Error::", errorMessage);
                    ProgressDialogHelper.getInstance().dismiss();
                    if (!errorMessage.contains("401") && !errorMessage.contains("AuthFailureError")) {
                        "Expired".equalsIgnoreCase(mShortToken);
                    }
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();

                }
            });
        } catch (AuthFailureError authFailureError) {
            authFailureError.printStackTrace();
            Log.e("authFailureError", "authFailureError: ");
        }
    }

    /*
    * Parsing the License and Expiration Date for US User
    * */
    private void updatePlateInformation(String newValues, String date, String state, String vin) {
        // Decodes a pending-change text for US units and writes plate, state and expiration into
        // the summary; text without the EXPIRATION DT: label falls back to the stored
        // registration. For "EXPIRATION DT: 12345678 PLATE NO: ABC123", the section after the
        // 15-character label starts at 12345678. firstTwo keeps its first 8 characters, and the
        // 10-character PLATE NO: label leaves ABC123 as the plate.
        String expirrationDate, plateNo, plateIssueState;
        if (newValues == null && newValues.equalsIgnoreCase("")) {

            VehicleDetails info = parseJsonData(regresult);
            setValueOnRegistrationField(info);
            stateList = parseStateJsonData(regresult);

        } else {
            String[] text_All = newValues.split(" ");
            // The dialog section and the summary are shown and the add-plate button hidden before
            // the text is checked, so the fallback path starts from this visible state.
            linear_dilaog.setVisibility(View.VISIBLE);
            linearinfo.setVisibility(View.VISIBLE);
            add_license_plate.setVisibility(View.GONE);
            boolean checkValidInputIfStringIsEmpty = newValues.contains("EXPIRATION DT:");
            if (!checkValidInputIfStringIsEmpty) {

                VehicleDetails info = parseJsonData(regresult);
                setValueOnRegistrationField(info);

                stateList = parseStateJsonData(regresult);
            } else {

                // Plate number and issue state are looked up in the text after the expiration date
                String expirationSection = newValues.substring(newValues.indexOf("EXPIRATION DT: ") + 15);
                expirrationDate = firstTwo(expirationSection).trim();
                // The plate is everything after the label up to the end of the section, trimmed.
                // Any text that follows the plate in the section stays part of it.
                plateNo = expirationSection.substring(expirationSection.indexOf("PLATE NO: ") + 10).trim();


                int p2 = expirationSection.indexOf("PLATE ISSUE STATE: ");
                String state2 = "";
                // For corporation code MX the state comes from statecode through the parallel
                // lists. statecode must be in arrstatecode here, because the index is used without
                // a -1 check.
                if (mSharedPref.getString("corpCode", "").equalsIgnoreCase("MX")) {
                    stateposition = arrstatecode.indexOf(statecode);
                    state2 = arrstatelist.get(stateposition);
                    registrationStateTextView.setText(state2);
                    registrationExpirationTextView.setTextColor(getResources().getColor(R.color.text_color_black, getActivity().getTheme()));
                } else {
                    // The state code is the text after the 19-character PLATE ISSUE STATE: label,
                    // up to the next </BR>. That marker must follow the label, because an index of
                    // -1 would make substring throw.
                    if (p2 != -1) {
                        state = expirationSection.substring(p2 + 19);
                        String p3 = "</BR>";
                        state = state.substring(0, state.indexOf(p3));

                    } else {
                        state = "";
                    }
                    if (state.isEmpty() && statecode == "") {
                        plateIssueState = getResources().getString(R.string.no_data);
                        registrationStateTextView.setText(plateIssueState);
                    }
                    // When the text has no usable state, the known statecode is looked up instead.
                    // A code missing from the list shows Canada for corporation code CA and
                    // no_data otherwise.
                    if (state.isEmpty() || state.equalsIgnoreCase("") || state.equalsIgnoreCase("  ") || statecode == "") {

                        if (statecode == "") {
                            plateIssueState = getResources().getString(R.string.no_data);
                            registrationStateTextView.setText(plateIssueState);
                        } else {
                            stateposition = arrstatecode.indexOf(statecode);
                            if (stateposition != -1) {
                                state2 = arrstatelist.get(stateposition);
                                registrationStateTextView.setText(state2);
                            } else {
                                if (mSharedPref.getString("corpCode", "").equalsIgnoreCase("CA")) {
                                    registrationStateTextView.setText("Canada");
                                } else {
                                    plateIssueState = getResources().getString(R.string.no_data);
                                    registrationStateTextView.setText(plateIssueState);
                                }
                            }
                        }
                    } else {
                        // A state code found in the text is mapped to its display name through the
                        // parallel lists, with the same Canada or no_data fallback when it is not
                        // listed.
                        stateposition = arrstatecode.indexOf(state);
                        if (stateposition != -1) {
                            state2 = arrstatelist.get(stateposition);
                            registrationStateTextView.setText(state2);

                        } else {

                            if (mSharedPref.getString("corpCode", "").equalsIgnoreCase("CA")) {
                                registrationStateTextView.setText("Canada");
                            } else {
                                plateIssueState = getResources().getString(R.string.no_data);
                                registrationStateTextView.setText(plateIssueState);
                            }
                        }
                    }

                    registrationExpirationTextView.setTextColor(getResources().getColor(R.color.text_color_black, getActivity().getTheme()));
                }

                // An empty plate shows no_data. Otherwise the trimmed plate is shown as it is,
                // with no check against the plate field's length filter.
                if (plateNo.equalsIgnoreCase("")) {
                    plateNo = getResources().getString(R.string.no_data);
                    licensePlateTextView.setText(plateNo);

                } else {
                    plateNo = plateNo.trim();
                    licensePlateTextView.setText(plateNo);

                }


                // The expiration is expected as eight digits in yyyyMMdd and is shown as dd MMM
                // yyyy with US month names. An empty value shows no_data.
                if (expirrationDate.equalsIgnoreCase("")) {
                    expirrationDate = getResources().getString(R.string.no_data);
                    registrationExpirationTextView.setText(expirrationDate);

                } else {
                    DateFormat originalFormat = new SimpleDateFormat("yyyyMMdd");
                    DateFormat targetFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
                    Date date1 = null;
                    try {
                        date1 = originalFormat.parse(expirrationDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    String formattedDate = targetFormat.format(date1);
                    registrationExpirationTextView.setText(formattedDate);
                }
            }
        }
    }

    /*
    * Parsing the License and Expiration Date for Canadian User
    * */

    private void updatePlateInformationForCA(String newValues, String date, String state, String vin) {
        // Canadian variant of updatePlateInformation. It requires VIN: in the text instead of
        // EXPIRATION DT:, but still cuts the date and plate after the EXPIRATION DT: and PLATE NO:
        // labels. A parsed state code that is not in the list shows no_data here, with no Canada
        // fallback in that branch.
        String expirrationDate, plateNo, plateIssueState;
        if (newValues == null && newValues.equalsIgnoreCase("")) {

            VehicleDetails info = parseJsonData(regresult);
            setValueOnRegistrationField(info);
            stateList = parseStateJsonData(regresult);

        } else {
            String[] text_All = newValues.split(" ");
            linear_dilaog.setVisibility(View.VISIBLE);
            linearinfo.setVisibility(View.VISIBLE);
            add_license_plate.setVisibility(View.GONE);
            // The presence of VIN: decides between decoding the text and falling back to the
            // stored registration; the decoding below never reads the VIN itself.
            boolean checkValidInputIfStringIsEmpty = newValues.contains("VIN:");
            if (!checkValidInputIfStringIsEmpty) {

                VehicleDetails info = parseJsonData(regresult);
                setValueOnRegistrationField(info);

                stateList = parseStateJsonData(regresult);
            } else {

                // Plate number and issue state are looked up in the text after the expiration date
                String expirationSection = newValues.substring(newValues.indexOf("EXPIRATION DT: ") + 15);
                expirrationDate = firstTwo(expirationSection).trim();
                plateNo = expirationSection.substring(expirationSection.indexOf("PLATE NO: ") + 10).trim();

                int p2 = expirationSection.indexOf("PLATE ISSUE STATE: ");
                String state2 = "";
                if (mSharedPref.getString("corpCode", "").equalsIgnoreCase("MX")) {
                    stateposition = arrstatecode.indexOf(statecode);
                    state2 = arrstatelist.get(stateposition);
                    registrationStateTextView.setText(state2);
                    registrationExpirationTextView.setTextColor(getResources().getColor(R.color.text_color_black, getActivity().getTheme()));
                } else {
                    // Same </BR>-terminated extraction as in the US variant. The marker must
                    // follow the label.
                    if (p2 != -1) {
                        state = expirationSection.substring(p2 + 19);
                        String p3 = "</BR>";
                        state = state.substring(0, state.indexOf(p3));

                    } else {
                        state = "";
                    }
                    if (state.isEmpty() && statecode == "") {
                        plateIssueState = getResources().getString(R.string.no_data);
                        registrationStateTextView.setText(plateIssueState);
                    }
                    if (state.isEmpty() || state.equalsIgnoreCase("") || state.equalsIgnoreCase("  ") || statecode == "") {

                        if (statecode == "") {
                            plateIssueState = getResources().getString(R.string.no_data);
                            registrationStateTextView.setText(plateIssueState);
                        } else {
                            stateposition = arrstatecode.indexOf(statecode);
                            if (stateposition != -1) {
                                state2 = arrstatelist.get(stateposition);
                                registrationStateTextView.setText(state2);
                            } else {
                                if (mSharedPref.getString("corpCode", "").equalsIgnoreCase("CA")) {
                                    registrationStateTextView.setText("Canada");
                                } else {
                                    plateIssueState = getResources().getString(R.string.no_data);
                                    registrationStateTextView.setText(plateIssueState);
                                }
                            }
                        }
                    } else {
                        stateposition = arrstatecode.indexOf(state);
                        if (stateposition != -1) {
                            state2 = arrstatelist.get(stateposition);
                            registrationStateTextView.setText(state2);

                        } else {
                            plateIssueState = getResources().getString(R.string.no_data);
                            registrationStateTextView.setText(plateIssueState);
                        }
                    }

                    registrationExpirationTextView.setTextColor(getResources().getColor(R.color.text_color_black, getActivity().getTheme()));
                }

                if (plateNo.equalsIgnoreCase("")) {
                    plateNo = getResources().getString(R.string.no_data);
                    licensePlateTextView.setText(plateNo);

                } else {
                    plateNo = plateNo.trim();
                    licensePlateTextView.setText(plateNo);

                }


                if (expirrationDate.equalsIgnoreCase("")) {
                    expirrationDate = getResources().getString(R.string.no_data);
                    registrationExpirationTextView.setText(expirrationDate);

                } else {
                    DateFormat originalFormat = new SimpleDateFormat("yyyyMMdd");
                    DateFormat targetFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
                    Date date1 = null;
                    try {
                        date1 = originalFormat.parse(expirrationDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    String formattedDate = targetFormat.format(date1);
                    registrationExpirationTextView.setText(formattedDate);
                }
            }
        }
    }


    /**
     * Returns the first two characters, or the whole text when it is shorter: "ABCD" gives "AB",
     * and "A" stays "A".
     */
    public String firstTwoState(String str) {
        return str.length() >= 2 ? str.substring(0, 2) : str;
    }


    /**
     * Returns up to the first eight characters, the length of a yyyyMMdd date: "12345678 PLATE"
     * gives "12345678", and shorter text is returned whole.
     */
    public String firstTwo(String str) {
        return str.length() >= 8 ? str.substring(0, 8) : str;
    }

    /**
     * Body for the colour check: corporation code, client number and unit number from preferences.
     * The key names themselves are sent as defaults when the first two are missing.
     */
    private JSONObject getRequestBodyForSubmitRegStatus() {
        JSONObject jsonObject_check = new JSONObject();

        try {
            jsonObject_check.put("corpCd", mSharedPref.getString("corpCode", "corpCode"));
            jsonObject_check.put("clientNumber", mSharedPref.getString("clientNumber", "clientNumber"));
            jsonObject_check.put("vehicleNumber", mSharedPref.getString("selectedVehicleUnitNumber", ""));

        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());

        } catch (Exception exc) {
            Log.d("DecryptionEx:", exc.toString());
        }
        return jsonObject_check;
    }

    /**
     * Shows a dialog that cannot be cancelled. Its OK reloads the registration and hides the edit
     * form, so each submit result ends on freshly loaded data. The one-element array lets the
     * click listener reach a dialog that is created after the listener.
     */
    public void showSubmitMessage(String error_message) {
        ProgressDialogHelper.getInstance().dismiss();

        final AlertDialog[] alert = new AlertDialog[1];
        AlertDialog.Builder alertPop = new AlertDialog.Builder(getContext());

        alertPop.setMessage(error_message);
        alertPop.setCancelable(false);

        alertPop.setPositiveButton(
                R.string.OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        alert[0].dismiss();
                        callVehicleRegistrationWebService();
                        relativeeditinfo.setVisibility(View.GONE);
                        ll_submit_button.setVisibility(View.GONE);

                    }
                });
        alert[0] = alertPop.create();
        alert[0].show();
        alert[0].getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.text_color_blue, getActivity().getTheme()));
    }

    /**
     * Same dialog without the reload; OK only closes it.
     */
    public void showAlertMessage(String error_message) {
        ProgressDialogHelper.getInstance().dismiss();

        final AlertDialog[] alert = new AlertDialog[1];
        AlertDialog.Builder alertPop = new AlertDialog.Builder(getContext());

        alertPop.setMessage(error_message);
        alertPop.setCancelable(false);

        alertPop.setPositiveButton(
                R.string.OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        alert[0].dismiss();

                    }
                });
        alert[0] = alertPop.create();
        alert[0].show();
        alert[0].getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.text_color_blue, getActivity().getTheme()));
    }

    /**
     * Requests prerequisite documents for spinRenewalId and statecode, both set by an earlier
     * registration parse. The reply carries completed and pending arrays. Each pending entry
     * becomes a list row; a Soft entry replaces the list with the soft-registration message, and
     * any other type shows the list with a message that includes the expiration date.
     */
    private void getregDocDetails() {

        ProgressDialogHelper.getInstance().show(getActivity());

        RequestHelper requestHelper = new RequestHelper("");
        String url = "";
        try {
            url = "https://api.vehicleportal.example/v2.0/service/data/vehicle/duplicate/registration/getRegistrationDocDetail?spinRenewalId=" + spinRenewalId + "&stateCd=" + statecode;
            requestHelper.requestString(Request.Method.GET, url, null, getRequestHeadersForVehicles(), new ResponseCallback() {
                public void getError(VolleyError volleyError) {
                    Log.d("vollyerror", volleyError.getMessage());
                }

                @Override
                public void onSuccess(String responseBody) {
                    try {
                        ProgressDialogHelper.getInstance().dismiss();
                        relative_pre_req.setVisibility(View.VISIBLE);
                        // Clearing the flag here makes the notification path run once. The next
                        // view creation takes the state-list path.
                        NotificationAdapter.assetRegistrationOpened = false;

                        JSONObject jsonObject = new JSONObject(responseBody);

                        JSONArray jsonArrayComplete = jsonObject.getJSONArray("completed");
                        if (jsonArrayComplete.length() > 0) {

                            for (int i = 0; i <= jsonArrayComplete.length() - 1; i++) {
                                JSONObject jsonObject_completed = jsonArrayComplete.getJSONObject(i);

                                if (jsonObject_completed != null) {
                                    String reportName = jsonObject_completed.optString("preReqDesc");
                                    String reportLongDesc = jsonObject_completed.optString("preReqLongDesc");
                                    String preReqType = jsonObject_completed.optString("preReqType");
                                    String submitDate = jsonObject_completed.optString("submitDt");

                                    CompletedReportsClass completedRepPojo = new CompletedReportsClass(reportName, reportLongDesc, preReqType, submitDate);
                                    completedReportsClassArrayList.add(completedRepPojo);
                                    completedReportsClassArrayList.clear();
                                }

                            }
                        } else {
                            // An empty completed array hides the completed header and its section.
                            txtcompleted.setVisibility(View.GONE);
                            relcompleted.setVisibility(View.GONE);
                        }

                        // The pending key must exist, because getJSONArray throws when it is
                        // missing, and the adapter is then not set.
                        JSONArray jsonArrayPending = jsonObject.getJSONArray("pending");
                        if (jsonArrayPending.length() > 0) {

                            for (int i = 0; i <= jsonArrayPending.length() - 1; i++) {
                                JSONObject jsonObject_pending = jsonArrayPending.getJSONObject(i);
                                if (jsonObject_pending != null) {
                                    String reportName = jsonObject_pending.optString("preReqDesc");
                                    String reportLongDesc = jsonObject_pending.optString("preReqLongDesc");
                                    String preReqType = jsonObject_pending.optString("preReqType");
                                    String submitDate = jsonObject_pending.optString("submitDt");

                                    // A Soft entry hides both lists and shows the
                                    // soft-registration message with its long description in a
                                    // fixed colour. The row is still added to the adapter's list
                                    // below.
                                    if (preReqType.equalsIgnoreCase("Soft")) {

                                        pending_list.setVisibility(View.GONE);
                                        completed_list.setVisibility(View.GONE);
                                        String softRegistrationMesg = getResources().getString(R.string.soft_registration);
                                        txtsoft.setText(softRegistrationMesg);
                                        soft_next.setText(reportLongDesc);
                                        txtsoft.setTextColor(Color.parseColor("#AB5673"));
                                        soft_next.setTextColor(Color.parseColor("#AB5673"));
                                        txtdata.setText(R.string.soft_pending);
                                        linear111.setVisibility(View.VISIBLE);

                                    } else {

                                        txtdata.setVisibility(View.VISIBLE);
                                        txtsoft.setVisibility(View.GONE);
                                        linear111.setVisibility(View.GONE);
                                        pending_list.setVisibility(View.VISIBLE);
                                        // datenew is expected as yyyy-MM-dd and is rewritten as dd
                                        // MMM yyyy for the message. If it does not parse, the
                                        // existing text is used as it is.
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                        Date newDate = null;
                                        try {
                                            newDate = simpleDateFormat.parse(datenew);
                                            SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMM yyyy", Locale.US);
                                            datenew = sdf2.format(newDate);
                                        } catch (ParseException e) {
                                            Log.d("", "Exception: " + e.toString());
                                        }
                                        String txt = getResources().getString(R.string.show_msg1) + " " + datenew + ". " + getResources().getString(R.string.show_msg23);
                                        txtdata.setText(txt);
                                    }

                                    // Every pending entry is added whatever its type, so the
                                    // adapter set below receives all of them.
                                    CompletedReportsClass completedRepPojo = new CompletedReportsClass(reportName, reportLongDesc, preReqType, submitDate);
                                    completedReportsClassArrayList.add(completedRepPojo);
                                }

                            }
                        }


                        else {
                            txtpending.setVisibility(View.GONE);
                            relpending.setVisibility(View.GONE);
                        }

                        // The adapter is built on the shared completedReportsClassArrayList, not
                        // on a copy.
                        VehiclePendingPrereqListAdapter maintenanceAlertsListAdapter = new VehiclePendingPrereqListAdapter(getActivity(), completedReportsClassArrayList);
                        pending_list.setAdapter(maintenanceAlertsListAdapter);

                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(String errorMessage) {
                    Log.d("ServiceRequest Error::", errorMessage);
                    ProgressDialogHelper.getInstance().dismiss();
                    relative_pre_req.setVisibility(View.VISIBLE);
                    pending_list.setVisibility(View.GONE);
                }

                @Override
                public void onBadResponse() {
                    Log.d("", "");
                }
            });
        } catch (Exception exc) {
            Log.d("JsonEx:", exc.toString());
            relative_pre_req.setVisibility(View.VISIBLE);
            pending_list.setVisibility(View.GONE);
        }
    }

    /**
     * Lists the prerequisite rows from the list passed in, keeping that list by reference. Each
     * row shows the report name and the type followed by the verification-required text, and its
     * button opens openSoftDialog for that row.
     */
    public class VehiclePendingPrereqListAdapter extends BaseAdapter {

        Context context;
        ArrayList<CompletedReportsClass> arrayList = new ArrayList<>();

        public VehiclePendingPrereqListAdapter(Context context, ArrayList<CompletedReportsClass> arrayList) {
            this.context = context;
            this.arrayList = arrayList;
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the index of the first element equal to the row at this position.
            return arrayList.indexOf(getItem(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;

            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Rows are inflated once and reused through the ViewHolder stored in the view's tag. A
            // new click listener is set on every bind, so a reused row opens the dialog for the
            // item it currently shows.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.pending_list, null);

                viewHolder = new ViewHolder();
                viewHolder.txtDesc = (TextView) convertView.findViewById(R.id.tv_pending_month);
                viewHolder.submit = (Button) convertView.findViewById(R.id.btn_enter_mileage);
                viewHolder.ll_completedreportview = (LinearLayout) convertView.findViewById(R.id.ll_completedreportview);
                viewHolder.mr_pending_report_cardview = (CardView) convertView.findViewById(R.id.mr_pending_report_cardview);
                viewHolder.txtrequired = (TextView) convertView.findViewById(R.id.txtrequired);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final CompletedReportsClass rowItem = (CompletedReportsClass) getItem(position);
            if (rowItem != null) {
                viewHolder.txtDesc.setText(rowItem.getReportName());

                String reqstRequired = getResources().getString(R.string.verification_required);
                String showtxt = rowItem.getPreReqType() + " " + reqstRequired;
                viewHolder.txtrequired.setText(showtxt);

                viewHolder.submit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String type = rowItem.getPreReqType();
                        String date = rowItem.getSubmitDate();
                        openSoftDialog(rowItem.getReportName(), rowItem.getReportLongDesc(), rowItem.getPreReqType(), rowItem.getSubmitDate());


                    }
                });
            }
            return convertView;
        }

        private class ViewHolder {
            TextView txtDesc,txtrequired;
            Button submit;
            LinearLayout ll_completedreportview;
            CardView mr_pending_report_cardview;
        }
    }

    /**
     * Shows a prerequisite dialog that cannot be cancelled, with the report name and long
     * description. Soft and Original only close it; Original hides cancel and shows fixed mailing
     * instructions. Verification and Copy store the row's submit date in the submitDate field and
     * request title data for an e-mail.
     */
    private void openSoftDialog(String reportName, String reportLongDesc, final String preReqType, final String submitDate) {
        final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.prereq_soft);
        dialog.setCancelable(false);

        TextView txt_showdetails;
        TextView txt_showdname;

        txt_showdname = (TextView) dialog.findViewById(R.id.txt_showdname);
        txt_showdname.setText(reportName);

        txt_showdetails = (TextView) dialog.findViewById(R.id.txt_showdetails);
        txt_showdetails.setText(reportLongDesc);

        Button btn_cancel;

        btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);


        Button btn_submit;

        btn_submit = (Button) dialog.findViewById(R.id.btn_submit);

        TextView txt_show_guidelines = (TextView) dialog.findViewById(R.id.txt_show_guidelines);
        TextView txt_show_guidelines_next = (TextView) dialog.findViewById(R.id.txt_show_guidelines_next);

        // The type checks are independent ifs, compared ignoring case. Exactly one of the four
        // known types sets up the buttons.
        if (preReqType.equalsIgnoreCase("Soft")) {

            txt_show_guidelines.setText(R.string.show_prereq);

            txt_show_guidelines_next.setText(R.string.show_prereq_next);
            btn_submit.setText(R.string.ok_all_caps);
            btn_submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                }
            });
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                }
            });
        }
        if (preReqType.equalsIgnoreCase("Original")) {
            txt_show_guidelines.setText(getResources().getString(R.string.show_prereq_original) + "\n\n");
            txt_show_guidelines_next.setText("Registration Office\n100 Example Rd\nMail Code:Re-reg\nSpringfield, ST 00000");

            btn_submit.setText(R.string.ok_all_caps);
            btn_cancel.setVisibility(View.GONE);
            btn_submit.setText(R.string.ok_all_caps);
            btn_submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                }
            });
        }
        if (preReqType.equalsIgnoreCase("Verification")) {
            btn_submit.setText(R.string.txt_continue);
            txt_show_guidelines_next.setVisibility(View.GONE);
            txt_show_guidelines.setText(R.string.show_verification_text);
            btn_submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Prepares the e-mail for the verification request

                    try {
                        VehicleChildRegistrationFragment.this.submitDate = submitDate;
                        getEmailTitleData();

                    } catch (AuthFailureError authFailureError) {
                        authFailureError.printStackTrace();
                    }

                }
            });
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                }
            });
        }
        if (preReqType.equalsIgnoreCase("Copy")) {
            btn_submit.setText(R.string.txt_continue);
            txt_show_guidelines_next.setVisibility(View.GONE);
            txt_show_guidelines.setText(R.string.show_verification_text);
            btn_submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Prepares the e-mail for the copy request

                    try {
                        VehicleChildRegistrationFragment.this.submitDate = submitDate;
                        getEmailTitleData();

                    } catch (AuthFailureError authFailureError) {
                        authFailureError.printStackTrace();
                    }

                }
            });
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                }
            });
        }
        dialog.show();

    }

    /**
     * Requests title data for danNO, the corporation code and submitDate, then opens a mail
     * chooser. The subject joins client number, unit number, the subject string and the expiration
     * from dateshow as MMM dd, yyyy. The body, after four blank lines, carries a
     * {{corpCode|clientNumber|unitNumber|requestId}} tag built from the first reply element.
     */
    private void getEmailTitleData() throws AuthFailureError {

        ProgressDialogHelper.getInstance().show(getActivity());

        RequestHelper requestHelper = new RequestHelper("");
        String url = "";
        try {
            String getdoc = "https://api.vehicleportal.example/v2.0/service/data/vehicle/duplicate/registration/getRegistrationDocDetail?dan=" + danNO + "&corpCd=" + mSharedPref.getString("corpCode", "corpCode") + "&regDate=" + submitDate;

            url = "https://api.vehicleportal.example/v2.0/service/data/vehicle/duplicate/registration/getTitleQuestData?dan=" + danNO + "&corpCd=" + mSharedPref.getString("corpCode", "corpCode") + "&regDate=" + submitDate;
            requestHelper.requestString(Request.Method.GET, url, null, getRequestHeadersForVehicles(), new ResponseCallback() {
                public void getError(VolleyError volleyError) {
                    Log.d("vollyerror", volleyError.getMessage());
                }

                @Override
                public void onSuccess(String responseBody) {
                    try {
                        ProgressDialogHelper.getInstance().dismiss();
                        // The first reply element must contain corpCd, dan, regDate and requestId;
                        // a missing key throws, is only logged, and no mail opens.
                        JSONArray jsonArray = new JSONArray(responseBody);
                        JSONObject jsonObject_reg = jsonArray.getJSONObject(0);

                        String corpCd = jsonObject_reg.getString("corpCd");
                        String dan = jsonObject_reg.getString("dan");
                        String regDate = jsonObject_reg.getString("regDate");
                        String requestId = jsonObject_reg.getString("requestId");
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("plain/text");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"registrations@vehicleportal.example"});
                        String datenew = getDate(dateshow);
                        i.putExtra(Intent.EXTRA_SUBJECT, mSharedPref.getString("clientNumber", "clientNumber") + " " + mSharedPref.getString("selectedVehicleUnitNumber", "") + " " + getResources().getString(R.string.email_subject) + datenew);
                        i.putExtra(Intent.EXTRA_TEXT, "\n"+"\n"+"\n"+"\n"+"{{" + mSharedPref.getString("corpCode", "corpCode") + "|" + mSharedPref.getString("clientNumber", "clientNumber") + "|" + mSharedPref.getString("selectedVehicleUnitNumber", "") + "|" + requestId + "}}");

                        getActivity().startActivity(Intent.createChooser(i, "Send mail..."));


                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(String errorMessage) {
                    Log.d("ServiceRequest Error::", errorMessage);
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onBadResponse() {
                    Log.d("", "");
                }
            });
        } catch (Exception exc) {
            Log.d("JsonEx:", exc.toString());
        }
    }

    /**
     * Notification entry path. It fetches the registration like callVehicleRegistrationWebService,
     * but instead of filling the summary it takes danNO, spinRenewalId, statecode, tagNumber and
     * the expiration dates from the reply and opens the prerequisite details. The first spinID and
     * registrationDetailList entries must exist, because getJSONObject(0) is used without a length
     * check.
     */
    private void callVehicleRegistrationWebServicefornotifcation() {

        ProgressDialogHelper.getInstance().show(getActivity());

        RequestHelper requestHelper = new RequestHelper("vehicle_registration_request");
        String url = "https://api.vehicleportal.example/v2.0/service/data/vehicle/duplicate/registration/request";

        try {
            requestHelper.requestJsonArray(Request.Method.POST, url, getRequestBodyForRegistration(), getRequestHeadersForNotifications(), new ResponseCallback() {
                public void getError(VolleyError volleyError) {
                    parentRelativeLayout.setVisibility(View.GONE);
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onSuccess(String responseBody) throws JSONException {
                    ProgressDialogHelper.getInstance().dismiss();

                    jsonParameters = responseBody;
                    regresult = responseBody;

                    JSONArray jsonArray = new JSONArray(regresult);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);


                    JSONArray jsonArray_spinId = jsonObject.getJSONArray("spinID");
                    JSONObject jsonObject_spinId = jsonArray_spinId.getJSONObject(0);
                    danNO = jsonObject_spinId.optString("dan");


                    JSONArray jsonArray_regDetail = jsonObject.getJSONArray("registrationInfo");
                    JSONObject jsonObject_regDetail = jsonArray_regDetail.getJSONObject(0);

                    spinRenewalId = jsonObject_regDetail.getString("spinRenewalID");
                    statecode = jsonObject_regDetail.getString("registrationState");
                    tagNumber = jsonObject_regDetail.getString("tagNumber");

                    JSONArray regDetailArray = jsonObject.getJSONArray("registrationDetailList");
                    JSONObject regDetailObject = regDetailArray.getJSONObject(0);
                    datenew = regDetailObject.optString("regExpDate");
                    dateshow = regDetailObject.optString("regExpDate");


                    // Hides the summary sections so that only the prerequisite panel opened by
                    // getregDocDetails is shown.
                    relpre_req.setVisibility(View.GONE);
                    linearinfo.setVisibility(View.GONE);
                    rel_dialog.setVisibility(View.GONE);
                    getregDocDetails();

                }

                @Override
                public void onErrorResponse(String errorMessage) {
                    parentRelativeLayout.setVisibility(View.GONE);
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onBadResponse() {
                    parentRelativeLayout.setVisibility(View.GONE);
                    ProgressDialogHelper.getInstance().dismiss();
                }

            });
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    /**
     * Turns yyyy-MM-dd into MMM dd, yyyy in the device locale. If the text does not parse, the
     * calendar keeps the current time, so today's date is returned.
     */
    public String getDate(String mydate) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar myCalendar = Calendar.getInstance();
        try {
            myCalendar.setTime(format.parse(mydate));
        } catch (ParseException e) {
            Log.d("ParseEx:", e.toString());
        }

        SimpleDateFormat date_format = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        return date_format.format(myCalendar.getTimeInMillis());
    }
    /*postal code formatting based on US or CA*/
    private String setZipCodeWithFomatForSetText(String mZipCode) {
        // Inserts a hyphen into postcodes that have none. For CA it goes after the third
        // character, so A1B2C3 becomes A1B-2C3. Otherwise it goes after the fifth, and only when
        // the code is longer than five, so 123456789 becomes 12345-6789 while 12345 stays as it
        // is. The CA branch needs at least three characters.
        String corpCode = mSharedPref.getString("corpCode", "corpCode");
        String zipcode = handleNullStringValue(mZipCode);
        if (!zipcode.isEmpty() && mZipCode.length() > 0) {
            if (!zipcode.contains("-")) {
                if (corpCode.equalsIgnoreCase("CA")) {
                    String firstString = mZipCode.substring(0, 3);
                    String secondString = mZipCode.substring(3);
                    mZipCode = firstString + "-" + secondString;
                } else {
                    if (mZipCode.length() > 5) {
                        String firstString = mZipCode.substring(0, 5);
                        String secondString = mZipCode.substring(5);
                        mZipCode = firstString + "-" + secondString;
                    }
                }
            }
        }
        return mZipCode;
    }

    /**
     * Like checkNullStringValue but trimming: null or any text containing "null" gives empty, and
     * any other text comes back trimmed.
     */
    private static String handleNullStringValue(String value) {
        if (value != null) {
            if ((value.contains("null"))) {
                value = "";
            } else {
                value = value.trim();
            }
        } else {
            value = "";
        }
        return value;
    }


    /**
     * Checks the expiration field first, and the plate only when the expiration is filled, so one
     * submit flags at most one field. A failure tints the field red, shows its error text and the
     * shared banner, sets status to false, and records position 1 if no position was set yet. The
     * result reaches the caller by being written back into groupValue.
     */
    private void checkValidationForAddress(GroupValue groupValue)
    {
        int scrollViewScrollAtPosition = groupValue.scrollViewScrollAtPosition;
        boolean status = groupValue.status;

        if (edtexpiration_date.getText().toString().isEmpty()) {
            edtexpiration_date.getBackground().setColorFilter
                    (getResources().getColor(R.color.color_text_error_red,
                            getActivity().getTheme()), PorterDuff.Mode.SRC_ATOP);
            txt_error_expirationdt.setVisibility(View.VISIBLE);

            linear_error_msg.setVisibility(View.VISIBLE);


            if (scrollViewScrollAtPosition == -1) {
                scrollViewScrollAtPosition = 1;
            }
            status = false;
        } else if (edtplate.getText().toString().isEmpty()) {
            edtplate.getBackground().setColorFilter
                    (getResources().getColor(R.color.color_text_error_red,
                            getActivity().getTheme()), PorterDuff.Mode.SRC_ATOP);
            txt_error_LicencePlate.setVisibility(View.VISIBLE);
            linear_error_msg.setVisibility(View.VISIBLE);
            ((ViewGroup.MarginLayoutParams) txt_permanatLicencePlate.getLayoutParams()).leftMargin = 10;
            if (scrollViewScrollAtPosition == -1) {
                scrollViewScrollAtPosition = 1;
            }
            status = false;

        }
        groupValue.status = status;
        groupValue.scrollViewScrollAtPosition = scrollViewScrollAtPosition;
    }

    /**
     * Runs the field checks on a fresh GroupValue and returns its status. The result is true only
     * when both the expiration and the plate are filled.
     */
    private boolean checkValidations()
    {
        GroupValue groupValue = new GroupValue();
        checkValidationForAddress(groupValue);
       return groupValue.status;
    }

    /**
     * Mutable holder that lets checkValidationForAddress return two values through its argument.
     * status starts true, and the scroll position starts at -1, meaning none set.
     */
    public class GroupValue {
        boolean status = true;
        int scrollViewScrollAtPosition = -1;

        GroupValue() {
        }
    }
}
