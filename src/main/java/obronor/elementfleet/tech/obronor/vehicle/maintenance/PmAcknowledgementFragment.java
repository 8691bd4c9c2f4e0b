/*
 * Lets a driver record that a preventive maintenance order was done: service date, supplier name
 * and phone, address and a note. When the view is created it parses the order JSON from the
 * listener's arguments and shows it as a one-row list. If the order's status code is "MA", it
 * fetches the stored acknowledgement from the server, fills the form from it and switches the
 * buttons to edit and mark-incomplete. Submit, update, remove and fetch each post a JSON body with
 * credential headers read from shared preferences. Each outcome is routed through
 * showConfirmDialog and the numeric action codes of handleNavigation. On back press, the fields
 * are compared against empty or the fetched copy, and the user is asked before leaving unless
 * bypassConfirm has been set.
 */
package obronor.elementfleet.tech.obronor.vehicle.maintenance;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.elementfleet.obronor.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.findservices.detail.FindServicesFragment;
import obronor.elementfleet.tech.obronor.findservices.model.ServiceStation;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;
import obronor.elementfleet.tech.obronor.vehicle.MaintenanceAdapter;
import obronor.elementfleet.tech.obronor.vehicle.VehicleFragment;

/**
 * Lint's fragment check is suppressed because the class also has a constructor taking a Context.
 * When the system re-creates the fragment it uses the no-argument constructor, and appContext is
 * then filled in onAttach instead.
 */
@SuppressLint("ValidFragment")
public class PmAcknowledgementFragment extends Fragment {
/**********************************PREVENTIVE MAINTENANCE ACKNOWLEDGEMENT***********************************/
/****************************************************************************************************/
    RecyclerView detailRecycler;
    ImageButton calendarButton;
    ImageButton supplierButton;
    Button submitCompletedButton;
    Button markIncompleteButton;
    Button submitEditButton;
    /**
     * These layouts are static, so they point at the views of whichever instance ran bindViews
     * most recently. fillFromServiceLocation and the watchers write through them.
     */
    public static TextInputLayout dateServiceInput;
    public static TextInputLayout phoneInput;
    public static TextInputLayout addressOneInput;
    public static TextInputLayout addressTwoInput;
    public static TextInputLayout cityInput;
    public static TextInputLayout stateInput;
    public static TextInputLayout zipInput;
    public static TextInputLayout commentsInput;
    public static TextInputLayout supplierNameInput;
    DatePickerDialog datePicker;
    /**
     * The order parsed from the "pmDetailFragment" argument. Its order number, order id and status
     * code feed the requests and the choice of mode.
     */
    JSONObject maintenanceOrder;
    /**
     * The server's reply from fetchAcknowledgement. It stays null until that reply arrives and
     * serves as the baseline hasUnsavedChanges compares against.
     */
    JSONObject acknowledgement;
    /**
     * Used both to validate the typed date and to seed the picker. SimpleDateFormat is lenient by
     * default, so out-of-range parts roll over; for example 02/30/2020 parses as March 1, 2020.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
    /**
     * Set to "true" only when the supplier search is opened from this screen.
     */
    public static String findServiceFlag;
    /**
     * Back stack depth captured when the order loads. handleBackPress only prompts while the stack
     * is no deeper than this, that is, when no screen such as the supplier search sits on top.
     */
    private int backStackCount;
    private NotificationListener listener;
    private SharedPreferences prefs;
    private RequestHelper requestHelper;
    private Context appContext;
    /**
     * True once the order's status was "MA". It selects the edit-mode buttons and makes
     * hasUnsavedChanges compare against the fetched copy instead of against empty fields.
     */
    private boolean alreadyAcknowledged;
    /**
     * Once true, handleBackPress lets back proceed without asking. It is set before deliberate
     * leaves and after request or parse errors, and nothing in this class clears it.
     */
    private boolean bypassConfirm;

    /**
     * Used when the system re-creates the fragment; appContext is then taken from onAttach.
     */
    public PmAcknowledgementFragment() {
    }

    /**
     * The given context is kept; onAttach only fills appContext when it is still null.
     */
    public PmAcknowledgementFragment(Context context) {
        appContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_work_acknowledge_layout, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // listener is assigned in onAttach, which runs before the view is created, so it is set
        // here.
        listener.updateState(appContext.getResources().getString(R.string.vehicle_pm_work_details), true);
        // Returns the status code, or null if the order JSON could not be read.
        // "MA".equalsIgnoreCase(null) is false, so a failed load stays in new-submission mode.
        String status = loadMaintenanceDetail();
        if ("MA".equalsIgnoreCase(status)) {
            // The fetch is asynchronous: the flag is set at once, and the fields are filled later
            // when the reply arrives.
            fetchAcknowledgement();
            alreadyAcknowledged = true;
        }
        // setupActionButtons reads alreadyAcknowledged, so it must run after the status check
        // above. applyStateHints needs prefs, which loadMaintenanceDetail assigns.
        applyStateHints();
        setupDateInput();
        setupFieldFilters();
        setupActionButtons();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Returns true to let back proceed, or false after showing the leave prompt. In that prompt,
     * "leave" is action 2, which sets bypassConfirm and presses back again so this check then
     * passes; "stay" is action 0, which does nothing.
     */
    public boolean handleBackPress() {
        // Three conditions must all hold to prompt: bypass is off, something changed, and no
        // pushed screen is on top.
        if (!bypassConfirm && hasUnsavedChanges() && getActivity().getSupportFragmentManager().getBackStackEntryCount() <= backStackCount) {
            showConfirmDialog(appContext.getResources().getString(R.string.vehicle_pm_confirmation_msg), appContext.getResources().getString(R.string.vehicle_pm_confirmation), appContext.getResources().getString(R.string.vehicle_pm_leave_page), 2, appContext.getResources().getString(R.string.vehicle_pm_stay_here), 0);
            return false;
        }
        return true;
    }

    private boolean hasUnsavedChanges() {
        if (alreadyAcknowledged) {
            try {
                // Edits to an existing acknowledgement are judged against the server copy from
                // fetchAcknowledgement, ignoring case. The phone field shows dashes but the server
                // stores digits only, so dashes are removed before comparing. If the copy has not
                // arrived, or it lacks a key and JSONException is thrown, this reports no changes,
                // so leaving is allowed.
                if (acknowledgement == null) {
                    return false;
                }
                // Fields are not trimmed here, while buildAcknowledgementBody trims them, so a
                // trailing space typed into any field counts as a change.
                return !(acknowledgement.getJSONObject("pmAcknowledgement").getString("maintenanceCompletionDate").equalsIgnoreCase(dateServiceInput.getEditText().getText().toString()) && acknowledgement.getJSONObject("pmAcknowledgement").getString("supplierName").equalsIgnoreCase(supplierNameInput.getEditText().getText().toString()) && acknowledgement.getJSONObject("pmAcknowledgement").getString("supplierPhoneNumber").equalsIgnoreCase(phoneInput.getEditText().getText().toString().replaceAll("-", "")) && acknowledgement.getJSONObject("pmAcknowledgement").getString("userNote").equalsIgnoreCase(commentsInput.getEditText().getText().toString()) && acknowledgement.getJSONObject("physicalAddress").getString("addressLine1").equalsIgnoreCase(addressOneInput.getEditText().getText().toString()) && acknowledgement.getJSONObject("physicalAddress").getString("addressLine2").equalsIgnoreCase(addressTwoInput.getEditText().getText().toString()) && acknowledgement.getJSONObject("physicalAddress").getString("cityName").equalsIgnoreCase(cityInput.getEditText().getText().toString()) && acknowledgement.getJSONObject("physicalAddress").getString("postCode").equalsIgnoreCase(zipInput.getEditText().getText().toString()) && acknowledgement.getJSONObject("physicalAddress").getString("stateAbbreviation").equalsIgnoreCase(stateInput.getEditText().getText().toString()));
            } catch (JSONException ex) {
                ex.printStackTrace();
                return false;
            }
        }
        // For a new acknowledgement, any non-empty field counts as unsaved; a field holding only
        // spaces counts too, since nothing is trimmed.
        return !(supplierNameInput.getEditText().getText().toString().isEmpty() && dateServiceInput.getEditText().getText().toString().isEmpty() && addressOneInput.getEditText().getText().toString().isEmpty() && addressTwoInput.getEditText().getText().toString().isEmpty() && cityInput.getEditText().getText().toString().isEmpty() && stateInput.getEditText().getText().toString().isEmpty() && zipInput.getEditText().getText().toString().isEmpty() && phoneInput.getEditText().getText().toString().isEmpty() && commentsInput.getEditText().getText().toString().isEmpty());
    }

    private void setupActionButtons() {
        try {
            // If the order lacks its number, the JSONException skips only the supplier button's
            // listener. The mode buttons below are still set up because the try ends before them.
            final String orderId = maintenanceOrder.getString("maintenanceOrderNumber");
            supplierButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findServiceFlag = "true";
                    FindServicesFragment.initialLoad = true;
                    FindServicesFragment servicesFragment = new FindServicesFragment(true, true);
                    Bundle args = new Bundle();
                    args.putBoolean("fromPreventiveMaintenance", true);
                    // The unit number comes from the same preferences file that
                    // loadMaintenanceDetail opens, and is empty when the key is absent.
                    args.putString("selectedVehicleUnitNumber", appContext.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE).getString("selectedVehicleUnitNumber", ""));
                    args.putString("serviceItems", maintenanceOrder.toString());
                    args.putString("FindService", "MaintanceTab");
                    args.putString("maintenanceOrderNumber", orderId);
                    // The same Bundle object goes to the listener and becomes the search
                    // fragment's arguments.
                    listener.openScreen(args);
                    servicesFragment.setArguments(args);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // Matching screens are hidden rather than replaced, so this form keeps its
                    // typed values and reappears when the search is popped; onHiddenChanged then
                    // restores the title.
                    for (Fragment fragm : getActivity().getSupportFragmentManager().getFragments()) {
                        if (fragm instanceof PmAcknowledgementFragment) {
                            transaction.hide(fragm);
                        }
                    }
                    transaction.add(R.id.activity_base_frame_for_fragments, servicesFragment);
                    // The back stack entry makes back return here, and it raises the depth above
                    // backStackCount so handleBackPress does not prompt while the search is shown.
                    transaction.addToBackStack((String) null);
                    // Allows the commit even after the activity has saved its state; the
                    // transaction can then be lost if that state is restored.
                    transaction.commitAllowingStateLoss();
                }
            });
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Edit mode: the submit button is hidden, and edit and mark-incomplete replace it.
        if (alreadyAcknowledged) {
            submitCompletedButton.setVisibility(View.GONE);
            submitEditButton.setVisibility(View.VISIBLE);
            markIncompleteButton.setVisibility(View.VISIBLE);
            submitEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (validateForm()) {
                        updateAcknowledgement();
                    }
                }
            });
            markIncompleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String message = appContext.getResources().getString(R.string.vehicle_pm_undone_message);
                    String title = appContext.getResources().getString(R.string.vehicle_pm_undone_title);
                    String leftButton = appContext.getResources().getString(R.string.vehicle_pm_undone_cancel);
                    String rightButton = appContext.getResources().getString(R.string.vehicle_pm_undone_yes);
                    // "Cancel" on the left maps to action 0, which does nothing; "Yes" on the
                    // right maps to action 3, which calls removeAcknowledgement.
                    showConfirmDialog(message, title, leftButton, 0, rightButton, 3);
                }
            });
        } else {
            submitCompletedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (validateForm()) {
                        // The progress dialog shown here is dismissed in the success and error
                        // callbacks of submitAcknowledgement.
                        ProgressDialogHelper.getInstance().show(getContext());
                        submitAcknowledgement();
                    }
                }
            });
        }
    }

    /**
     * Relabels the address fields by the corporate code stored in preferences. The default value
     * "corpCode" matches none of the three cases, so the layout's own hints stay.
     */
    private void applyStateHints() {
        String corpCode = prefs.getString("corpCode", "corpCode");
        if ("MX".equalsIgnoreCase(corpCode)) {
            addressOneInput.setHint(appContext.getResources().getString(R.string.vehicle_pm_street));
            addressTwoInput.setHint(appContext.getResources().getString(R.string.vehicle_pm_neighborhood));
            cityInput.setHint(appContext.getResources().getString(R.string.vehicle_pm_municipality));
        }
        if ("CA".equalsIgnoreCase(corpCode)) {
            stateInput.setHint(appContext.getResources().getString(R.string.vehicle_pm_province));
        }
        if ("FA".equalsIgnoreCase(corpCode)) {
            zipInput.setHint(appContext.getResources().getString(R.string.vehicle_pm_zip));
        }
    }

    private void setupFieldFilters() {
        // Rejects a whole inserted chunk if it contains '|': returning "" drops the entire
        // insertion, so pasting "a|b" inserts nothing. Returning null keeps the input unchanged.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if ('|' == source.charAt(i)) {
                        return "";
                    }
                }
                return null;
            }
        };

        // 12 fits a formatted phone number such as 555-123-4567 (10 digits and 2 dashes). The date
        // limit of 10 fits MM/dd/yyyy, and the state limit of 2 fits an abbreviation.
        phoneInput.getEditText().setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(12)});
        dateServiceInput.getEditText().setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(10)});
        addressOneInput.getEditText().setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(40)});
        addressTwoInput.getEditText().setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(40)});
        cityInput.getEditText().setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(40)});
        // Comments get only the '|' filter and no length limit.
        commentsInput.getEditText().setFilters(new InputFilter[]{filter});
        stateInput.getEditText().setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(2)});
        zipInput.getEditText().setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(10)});
        supplierNameInput.getEditText().setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(50)});

        // With requireNonEmpty false, these watchers never touch errors; their only effect is the
        // dash formatting that afterTextChanged applies to the phone layout.
        phoneInput.getEditText().addTextChangedListener(new FieldTextWatcher(phoneInput, "", false));
        dateServiceInput.getEditText().addTextChangedListener(new FieldTextWatcher(phoneInput, "", false));
        addressOneInput.getEditText().addTextChangedListener(new FieldTextWatcher(addressOneInput, "", false));
        addressTwoInput.getEditText().addTextChangedListener(new FieldTextWatcher(addressTwoInput, "", false));
        cityInput.getEditText().addTextChangedListener(new FieldTextWatcher(cityInput, "", false));
        commentsInput.getEditText().addTextChangedListener(new FieldTextWatcher(commentsInput, "", false));
        stateInput.getEditText().addTextChangedListener(new FieldTextWatcher(stateInput, "", false));
        zipInput.getEditText().addTextChangedListener(new FieldTextWatcher(zipInput, "", false));
        supplierNameInput.getEditText().addTextChangedListener(new FieldTextWatcher(supplierNameInput, "", false));
    }

    /**
     * Both checks always run, so both errors can show at once; focus ends on the phone field when
     * both fail. An empty phone passes, but a non-empty one must be exactly 12 characters after
     * trimming.
     */
    private boolean validateForm() {
        boolean success = true;
        if (dateServiceInput.getEditText().getText().toString().trim().length() == 0) {
            dateServiceInput.getEditText().requestFocus();
            dateServiceInput.setErrorEnabled(true);
            dateServiceInput.setError(appContext.getResources().getString(R.string.vehicle_pm_service_date_mandatory));
            // A new watcher is added on every failed check, so repeated failures stack watchers.
            // Each one clears or restores the same error as the text becomes non-empty or empty.
            dateServiceInput.getEditText().addTextChangedListener(new FieldTextWatcher(dateServiceInput, appContext.getResources().getString(R.string.vehicle_pm_service_date_mandatory), true));
            success = false;
        } else {
            try {
                // Only whether parsing throws matters here; the parsed date itself is discarded.
                dateFormat.parse(dateServiceInput.getEditText().getText().toString());
            } catch (Exception ex) {
                dateServiceInput.getEditText().requestFocus();
                dateServiceInput.setErrorEnabled(true);
                dateServiceInput.setError(appContext.getResources().getString(R.string.vehicle_pm_service_date_invalid));
                dateServiceInput.getEditText().addTextChangedListener(new FieldTextWatcher(dateServiceInput, appContext.getResources().getString(R.string.vehicle_pm_service_date_invalid), true));
                success = false;
            }
        }

        // 12 matches the length formatPhoneNumber produces for 10 digits, so "555-123-4567" passes
        // while "555-123-456" (11 characters) fails.
        if (phoneInput.getEditText().getText().toString().trim().length() != 0 && phoneInput.getEditText().getText().toString().trim().length() != 12) {
            phoneInput.getEditText().requestFocus();
            phoneInput.setErrorEnabled(true);
            phoneInput.setError(appContext.getResources().getString(R.string.vehicle_pm_phone_format));
            phoneInput.getEditText().addTextChangedListener(new FieldTextWatcher(phoneInput, appContext.getResources().getString(R.string.vehicle_pm_phone_format), true));
            success = false;
        }
        return success;
    }

    /**
     * Strips existing dashes, then inserts a dash after the 3rd digit, and another at index 7 if
     * the result is longer than 7. For "5551234567": "555-1234567" (11 characters) becomes
     * "555-123-4567". For "55512": "555-12". Extra digits stay in the last group, so
     * "555123456789" becomes "555-123-456789".
     */
    public static String formatPhoneNumber(String phone) {
        String cleaned = phone.replaceAll("-", "");
        if (cleaned.length() > 3) {
            cleaned = cleaned.substring(0, 3) + "-" + cleaned.substring(3);
            if (cleaned.length() > 7) {
                cleaned = cleaned.substring(0, 7) + "-" + cleaned.substring(7);
            }
        }
        return cleaned;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupDateInput() {
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        // The touch handler consumes every event so the keyboard never opens for the date field.
        // Dates come from the picker, typed only through other means.
        dateServiceInput.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Forwarding the event to the view's own handling keeps the click listener below
                // working even though this handler returns true.
                v.onTouchEvent(event);
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return true;
            }
        });
        dateServiceInput.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
    }

    /**
     * Posts a new acknowledgement with method code 1, the same code every request in this class
     * uses. The outcome is shown through showConfirmDialog.
     */
    private void submitAcknowledgement() {
        requestHelper = new RequestHelper(appContext);
        try {
            JSONObject body = buildAcknowledgementBody();
            requestHelper.requestJsonObject(1, "https://api.driver-services.example/v2.0/service/data/preventive/persistPMAcknowledgement", body, buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    // On success, a single-button dialog appears whose action 1 goes home.
                    showConfirmDialog(appContext.getResources().getString(R.string.vehicle_pm_thank_perform), appContext.getResources().getString(R.string.vehicle_pm_well_done), appContext.getResources().getString(R.string.vehicle_pm_leave_page), 1, null, 0);
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onErrorResponse(String error) {
                    // Setting bypass first means the Exit button's action 2 leaves without the
                    // unsaved-changes prompt.
                    bypassConfirm = true;
                    showConfirmDialog("Something has Occurred!", "ERROR", "Exit", 2, null, 0);
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onBadResponse() {
                    bypassConfirm = true;
                    showConfirmDialog("Something has Occurred!", "ERROR", "Exit", 2, null, 0);
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On success, any MaintenanceFragmentFactory child of VehicleFragment reloads its list so the
     * edit shows there, and then the screen leaves with action 2.
     */
    private void updateAcknowledgement() {
        requestHelper = new RequestHelper(appContext);
        try {
            JSONObject body = buildAcknowledgementBody();
            requestHelper.requestJsonObject(1, "https://api.driver-services.example/v2.0/service/data/preventive/updatePMAcknowledgement", body, buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    // Nothing to show once the screen has left its activity
                    if (getActivity() == null) {
                        return;
                    }
                    for (Fragment fragm : getActivity().getSupportFragmentManager().getFragments()) {
                        if (fragm instanceof VehicleFragment) {
                            for (Fragment fragme : fragm.getChildFragmentManager().getFragments()) {
                                if (fragme instanceof MaintenanceFragmentFactory) {
                                    ((MaintenanceFragmentFactory) fragme).loadMaintenance();
                                }
                            }
                        }
                    }
                    // Action 2 sets bypassConfirm before pressing back, so the edited fields do
                    // not trigger the prompt.
                    handleNavigation(2);
                }

                @Override
                public void onErrorResponse(String error) {
                    bypassConfirm = true;
                    showConfirmDialog("Something has Occurred!", "ERROR", "Exit", 2, null, 0);
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onBadResponse() {
                    bypassConfirm = true;
                    showConfirmDialog("Something has Occurred!", "ERROR", "Exit", 2, null, 0);
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the acknowledgement by order id; on success it goes home with action 1 instead of
     * returning to this form.
     */
    private void removeAcknowledgement() {
        requestHelper = new RequestHelper(appContext);
        try {
            // getInt fails with JSONException when the id is missing or not numeric, in which case
            // no request is sent.
            int orderId = maintenanceOrder.getInt("maintenanceOrderId");
            JSONObject body = buildRemovePayload(orderId);
            requestHelper.requestJsonObject(1, "https://api.driver-services.example/v2.0/service/data/preventive/removePMAcknowledgement", body, buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    // Nothing to show once the screen has left its activity
                    if (getActivity() == null) {
                        return;
                    }
                    handleNavigation(1);
                }

                @Override
                public void onErrorResponse(String error) {
                    bypassConfirm = true;
                    showConfirmDialog("Something has Occurred!", "ERROR", "Exit", 2, null, 0);
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onBadResponse() {
                    bypassConfirm = true;
                    showConfirmDialog("Something has Occurred!", "ERROR", "Exit", 2, null, 0);
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the body for both submit and update. Values are trimmed, the state is upper-cased and
     * the phone is stripped to digits, so "555-123-4567" is sent as "5551234567".
     */
    private JSONObject buildAcknowledgementBody() throws JSONException {
        JSONObject physicalAddress = new JSONObject();
        JSONObject acknowledgement = new JSONObject();
        JSONObject body = new JSONObject();
        physicalAddress.put("addressLine1", addressOneInput.getEditText().getText().toString().trim());
        physicalAddress.put("addressLine2", addressTwoInput.getEditText().getText().toString().trim());
        physicalAddress.put("cityName", cityInput.getEditText().getText().toString().trim());
        physicalAddress.put("postCode", zipInput.getEditText().getText().toString().trim());
        physicalAddress.put("stateAbbreviation", stateInput.getEditText().getText().toString().trim().toUpperCase());
        acknowledgement.put("maintenanceCompletionDate", dateServiceInput.getEditText().getText().toString().trim());
        acknowledgement.put("vmaMaintenanceOrderNumber", maintenanceOrder.getString("maintenanceOrderNumber"));
        // org.json's getString returns a numeric id in string form, so the id goes out as text
        // here, while buildRemovePayload sends it as an int.
        acknowledgement.put("spinMaintenanceOrderNumber", maintenanceOrder.getString("maintenanceOrderId"));
        acknowledgement.put("supplierName", supplierNameInput.getEditText().getText().toString().trim());
        acknowledgement.put("supplierPhoneNumber", phoneInput.getEditText().getText().toString().trim().replaceAll("-", ""));
        acknowledgement.put("userNote", commentsInput.getEditText().getText().toString().trim());
        body.put("physicalAddress", physicalAddress);
        body.put("pmAcknowledgement", acknowledgement);
        return body;
    }

    /**
     * Also used by fetchAcknowledgement as its request body.
     */
    private JSONObject buildRemovePayload(int orderId) throws JSONException {
        JSONObject payload = new JSONObject();
        JSONObject wrapper = new JSONObject();
        wrapper.put("spinMaintenanceOrderNumber", orderId);
        payload.put("pmAcknowledgement", wrapper);
        return payload;
    }

    /**
     * Builds the request headers. The three credential values are stored under key names that are
     * themselves encrypted, then decrypted on read, with the cipher helper chosen by SDK level. If
     * any step throws, the remaining headers are skipped and the map is still returned, holding at
     * least Content-Type.
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headers.put("X-USER", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "login"), "login")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "ltToken"), "ltToken")));
                headers.put("X-AUTH-ST", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "stToken"), "stToken")));
            } else {
                headers.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
                headers.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "stToken")));
            }
            // Falls back to the literal "corpCode" when no code is stored.
            headers.put("X-CORPCD", prefs.getString("corpCode", "corpCode"));
            headers.put("X-DEVICETYPE", "ANDROID");
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        return headers;
    }

    /**
     * Assigns prefs, which applyStateHints and buildHeaders read, so it must run before them. It
     * runs again on every onResume, which rebinds the list and re-captures backStackCount.
     */
    private String loadMaintenanceDetail() {
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        try {
            Bundle args = listener.getArguments();
            maintenanceOrder = new JSONObject(args.getString("pmDetailFragment"));
            JSONArray warnings = new JSONArray();
            JSONArray img = new JSONArray();
            // The adapter takes an array, so the single order is wrapped as a one-element list.
            warnings.put(maintenanceOrder);

            MaintenanceAdapter adapter = new MaintenanceAdapter(getContext(), null, listener, warnings, img, false);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            detailRecycler.setLayoutManager(layoutManager);
            detailRecycler.setAdapter(adapter);
            detailRecycler.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            // Captured here because this is when the detail has loaded with no screen pushed on
            // top.
            backStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
            return maintenanceOrder.getString("maintenanceStatusCode");
        } catch (JSONException ex) {
            ex.printStackTrace();
            // With bypass set, handleBackPress returns true without prompting, and later back
            // presses leave freely.
            bypassConfirm = true;
            handleBackPress();
            return null;
        }
    }

    /**
     * Writes a chosen service location into the static fields, that is, into the most recently
     * bound form. The second address line is left as it is.
     */
    public void fillFromServiceLocation(ServiceStation location) {
        addressOneInput.getEditText().setText(location.getStreet());
        cityInput.getEditText().setText(location.getCity());
        stateInput.getEditText().setText(location.getState());
        zipInput.getEditText().setText(location.getZip());
        // The phone watcher formats again on setText; that is harmless because formatPhoneNumber
        // strips dashes first.
        phoneInput.getEditText().setText(formatPhoneNumber(location.getPhone()));
        supplierNameInput.getEditText().setText(location.getName());
    }

    /**
     * Asks the server for the stored acknowledgement, using the same payload shape as removal. The
     * reply becomes the baseline for hasUnsavedChanges and fills every field. Each field that is
     * set fires its watcher, so the stored digits of the phone number reappear with dashes.
     */
    private void fetchAcknowledgement() {
        requestHelper = new RequestHelper(appContext);
        try {
            int orderId = maintenanceOrder.getInt("maintenanceOrderId");
            JSONObject body = buildRemovePayload(orderId);
            requestHelper.requestJsonObject(1, "https://api.driver-services.example/v2.0/service/data/preventive/retrievePMAcknowledgement", body, buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) throws JSONException {
                    acknowledgement = new JSONObject(response);
                    // An "ERROR" entry does not stop the method: the fields below are still filled
                    // from the reply. Any missing key throws JSONException out of onSuccess.
                    JSONArray errors = acknowledgement.getJSONArray("messagePairList");
                    for (int i = 0; i < errors.length(); i++) {
                        if (errors.getJSONObject(i).getString("messagePairTypeCode").contains("ERROR")) {
                            // Without a break, each message pair whose type code contains "ERROR"
                            // opens its own dialog; action 1 goes home.
                            showConfirmDialog("Something has Occurred!", "ERROR", "Exit", 1, null, 0);
                        }
                    }
                    JSONObject pmAck = acknowledgement.getJSONObject("pmAcknowledgement");
                    JSONObject physical = acknowledgement.getJSONObject("physicalAddress");
                    dateServiceInput.getEditText().setText(pmAck.getString("maintenanceCompletionDate"));
                    addressOneInput.getEditText().setText(physical.getString("addressLine1"));
                    addressTwoInput.getEditText().setText(physical.getString("addressLine2"));
                    cityInput.getEditText().setText(physical.getString("cityName"));
                    stateInput.getEditText().setText(physical.getString("stateAbbreviation"));
                    zipInput.getEditText().setText(physical.getString("postCode"));
                    commentsInput.getEditText().setText(pmAck.getString("userNote"));
                    phoneInput.getEditText().setText(pmAck.getString("supplierPhoneNumber"));
                    supplierNameInput.getEditText().setText(pmAck.getString("supplierName"));
                }

                @Override
                public void onErrorResponse(String error) {
                    bypassConfirm = true;
                    showConfirmDialog("Something has Occurred!", "ERROR", "Exit", 2, null, 0);
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onBadResponse() {
                    bypassConfirm = true;
                    showConfirmDialog("Something has Occurred!", "ERROR", "Exit", 2, null, 0);
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (JSONException ex) {
            // Reached when the order id cannot be read; this error dialog goes home instead of
            // back.
            showConfirmDialog("Something has Occurred!", "ERROR", "Exit", 1, null, 0);
        }
    }

    /**
     * A null label omits that button. Each button passes its action code to handleNavigation, and
     * codes other than 1, 2 and 3 do nothing.
     */
    private void showConfirmDialog(String message, String title, String leftLabel, final int leftAction, String rightLabel, final int rightAction) {
        // A reply that arrives after the screen has left its activity has nowhere to show.
        if (getActivity() == null) {
            return;
        }
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        builder.setTitle(title);
        builder.setMessage(message);
        if (leftLabel != null) {
            builder.setNegativeButton(leftLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleNavigation(leftAction);
                    dialog.cancel();
                }
            });
        }
        if (rightLabel != null) {
            builder.setPositiveButton(rightLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleNavigation(rightAction);
                    dialog.cancel();
                }
            });
        }
        // The user must pick a button; back or an outside tap cannot dismiss the dialog.
        builder.setCancelable(false);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
        // The buttons are looked up only after show(), since the dialog builds its button views
        // then.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(5, 20, 5, 0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.text_color_blue));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.text_color_blue));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setLayoutParams(params);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setLayoutParams(params);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setPadding(20, 0, 20, 0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setPadding(20, 0, 20, 0);
    }

    // 1: go home, 2: leave this screen, 3: remove the acknowledgement; anything else does nothing
    private void handleNavigation(int actionCode) {
        // Each case relies on the fragment still being attached, since it calls getActivity.
        switch (actionCode) {
            case 1:
                ((BaseActivity) getActivity()).selectNavigationItem(R.id.action_home);
                break;
            case 2:
                // Set before pressing back so handleBackPress passes instead of prompting again.
                bypassConfirm = true;
                getActivity().onBackPressed();
                break;
            case 3:
                // Runs the removal request; its callbacks then navigate home or show an error.
                removeAcknowledgement();
                break;
            default:
                break;
        }
    }

    /**
     * Seeds the picker from the field's date, falling back to today when the field is empty or
     * cannot be parsed.
     */
    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 0);
        if (!dateServiceInput.getEditText().getText().toString().trim().isEmpty()) {
            try {
                calendar.setTime(dateFormat.parse(dateServiceInput.getEditText().getText().toString()));
            } catch (ParseException ex) {
                ex.printStackTrace();
                calendar = Calendar.getInstance();
            }
        }
        datePicker = new DatePickerDialog(getActivity(), abbi.io.abbisdk.R.style.Theme_AppCompat_DayNight_Dialog, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based, so month < 9 covers January to September,
                // which get a leading zero. For example, year 2021, month 2, day 5 becomes
                // "03/05/2021".
                String day = dayOfMonth < 10 ? "0" + dayOfMonth : Integer.toString(dayOfMonth);
                String monthStr = month < 9 ? "0" + (month + 1) : Integer.toString(month + 1);
                dateServiceInput.getEditText().setText(monthStr + "/" + day + "/" + year);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Caps the picker at the current moment, so no future service date can be chosen.
        datePicker.getDatePicker().setMaxDate(new Date().getTime());
        datePicker.show();
    }

    @Override
    public void onResume() {
        // Reloads the order and rebinds the list each time the screen resumes; any exception is
        // logged and ignored.
        try {
            super.onResume();
            listener.updateState(getString(R.string.vehicle_pm_work_details), true);
            loadMaintenanceDetail();
        } catch (Exception e) {
            Log.d("JsonEx:", e.toString());
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            listener.updateState(getString(R.string.vehicle_pm_work_details), true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (appContext == null) {
            appContext = context;
        }
        if (context instanceof NotificationListener) {
            listener = (NotificationListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroyView() {
        // The listener is still set here because onDetach runs after onDestroyView.
        super.onDestroyView();
        listener.updateState(getString(R.string.title_vehicle), false);
    }

    /**
     * Rebinds every field, including the static ones, for this instance's new view.
     */
    private void bindViews(View rootView) {
        detailRecycler = (RecyclerView) rootView.findViewById(R.id.detail_work_acknowledge);
        calendarButton = (ImageButton) rootView.findViewById(R.id.calendar_button);
        supplierButton = (ImageButton) rootView.findViewById(R.id.supplier_button);
        submitCompletedButton = (Button) rootView.findViewById(R.id.submit_completed_work);
        submitEditButton = (Button) rootView.findViewById(R.id.submit_edit_work);
        markIncompleteButton = (Button) rootView.findViewById(R.id.mark_incomplete_work);
        dateServiceInput = (TextInputLayout) rootView.findViewById(R.id.label_date_service);
        phoneInput = (TextInputLayout) rootView.findViewById(R.id.label_phone);
        supplierNameInput = (TextInputLayout) rootView.findViewById(R.id.label_supplier_name);
        addressOneInput = (TextInputLayout) rootView.findViewById(R.id.label_address_one);
        addressTwoInput = (TextInputLayout) rootView.findViewById(R.id.label_address_two);
        cityInput = (TextInputLayout) rootView.findViewById(R.id.label_city);
        stateInput = (TextInputLayout) rootView.findViewById(R.id.label_state);
        zipInput = (TextInputLayout) rootView.findViewById(R.id.label_zip);
        commentsInput = (TextInputLayout) rootView.findViewById(R.id.label_comments);
    }

    /**
     * Clears or sets an error as text becomes non-empty or empty, when requireNonEmpty is true.
     * For the phone layout, identified by its view id, it also reformats with dashes after every
     * change.
     */
    public class FieldTextWatcher implements TextWatcher {
        private final TextInputLayout inputLayout;
        /**
         * Guards against recursion: setText below re-enters afterTextChanged, and this flag makes
         * that nested call skip the formatting.
         */
        private boolean isFormatting = false;
        private boolean requireNonEmpty;
        private String errorHint;

        FieldTextWatcher(TextInputLayout inputLayout, String errorHint, boolean requireNonEmpty) {
            this.inputLayout = inputLayout;
            this.errorHint = errorHint;
            this.requireNonEmpty = requireNonEmpty;
        }

        public void afterTextChanged(Editable s) {
            if (requireNonEmpty) {
                if (s.length() > 0) {
                    inputLayout.setError(null);
                    inputLayout.setErrorEnabled(false);
                } else {
                    inputLayout.setError(errorHint);
                    inputLayout.setErrorEnabled(true);
                }
            }
            if (inputLayout.getId() == R.id.label_phone && !isFormatting) {
                isFormatting = true;
                inputLayout.getEditText().setText(formatPhoneNumber(inputLayout.getEditText().getText().toString()));
                // Moves the cursor to the end, since replacing the text would otherwise reset it.
                inputLayout.getEditText().setSelection(inputLayout.getEditText().getText().toString().length());
                isFormatting = false;
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
