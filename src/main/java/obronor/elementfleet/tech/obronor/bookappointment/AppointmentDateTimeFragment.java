/*
 * Lets the user pick a date and a time for a service appointment, either for a new booking or to
 * reschedule a saved one; the "isHomeFragment" argument (default true) chooses the mode.
 * onCreateView binds the views and wires the buttons. onStart fills in the station and vehicle
 * details for a new booking, or the saved appointment's details when editing. Tapping the date
 * field opens a calendar dialog: each month shown sends an openSlots request whose "availableDays"
 * go to CalendarAdapter, and picking a day sends an availableTimeSlots request that fills the time
 * spinner. Choices are written to the "date_time_info" preferences through the shared prefsEditor,
 * and Next hands a bundle to BookAppointmentConfirmationFragment.
 */
package obronor.elementfleet.tech.obronor.bookappointment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.findservices.model.ServiceStation;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.home.HomeFragment;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.FleetCodeMapper;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * Implements TouchIdListener so that the TouchIdLoginFragment created in handleError can call back
 * into onTouchIdSuccess, which repeats the failed request, or onTouchIdFailure, which returns to
 * the home screen.
 */
public class AppointmentDateTimeFragment extends android.support.v4.app.Fragment implements TouchIdListener {
    /**
     * Replaced by a new RequestHelper before every request. Each one is created with the tag
     * "book_appointment_date_time", the same tag onDestroy passes to cancelPendingRequests.
     */
    private RequestHelper apiRequest;
    private Button nextButton;
    private TextView backText;
    private TextView phoneText;
    private TextView addressLine1;
    private TextView addressLine2;
    /**
     * Set only by bindServiceDetails, in new-booking mode. The new-booking request bodies read it,
     * so onStart must have run before any of those requests is built.
     */
    private ServiceStation serviceItem;
    private ImageButton callButton;
    private RadioGroup dropOffGroup;
    private EditText commentsEdit;
    private ImageView businessLogo;
    private ImageView vehicleImage;
    private TextView statusText;
    private TextView vehicleProdLineText;
    private TextView issidTagText;
    private TextView unitNumberText;
    /**
     * Set only by bindVehicleDetails, in new-booking mode. The new-booking request bodies read its
     * unit number.
     */
    private Vehicle vehicleData;
    private TextView contactInfoText;
    private TextView servicesText;
    private TextView dateTimeText;
    private TextView confirmationText;
    private TextView lineText;
    private TextView spinnerPrompt;
    /**
     * Created again each time the calendar dialog opens. Open-slot responses write their days into
     * whichever adapter is current when they arrive.
     */
    private CalendarAdapter calendarAdapter;
    private ScrollView scrollView;
    private LinearLayout carNumberLayout;
    private RelativeLayout numbersLayout;
    /**
     * The host activity when it implements NotificationListener, otherwise null. It is cleared in
     * onDetach, so onResume checks it before use.
     */
    private NotificationListener listener;
    private TextView monthTitle;
    /**
     * The month shown in the calendar dialog. showCalendarDialog resets it to today, and nextMonth
     * and previousMonth move it.
     */
    private Calendar calendar;
    /**
     * Days returned by the last openSlots response for the displayed month. Each request starts it
     * as a new empty list before the response fills it.
     */
    private ArrayList<String> availableDays;
    /**
     * Backs the time spinner's adapter. Once a response arrives, index 0 holds the local "Set
     * Time" placeholder and the server slots follow it.
     */
    private ArrayList<String> timeSlots;
    private EditText calendarEdit;
    private CardView cardView;
    private RelativeLayout rootLayout;
    /**
     * Start and end of the displayed month as yyyyMMdd strings. refreshCalendar and
     * getReqBodyEditAvailableTime overwrite both fields.
     */
    private String startDate = "";
    private String endDate = "";
    /**
     * Chosen day in yyyy-MM-dd form. It stays null until a day is tapped, OK is pressed without a
     * tap, or bindEditDetails loads the saved date; proceedToConfirm and proceedToReschedule
     * refuse to go on while it is empty or the text "null".
     */
    private String selectedDate = null;
    /**
     * Chosen time slot text. The spinner listener writes it, and an empty value blocks proceeding.
     */
    private String selectedTime = "";
    private Spinner timeSpinner;
    /**
     * Editor on the "date_time_info" preferences. onCreateView creates it only when arguments
     * exist, and the spinner listener replaces it on every selection; click, radio and onStart
     * handlers all write through it without a null check, so the fragment relies on being given
     * arguments.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * selectedDate with its hyphens removed (yyyyMMdd). It is used as both bounds of the
     * new-booking time-slot request.
     */
    String compactDate = "";
    /**
     * The app-wide preferences that hold encrypted login values. Request headers and bodies read
     * from it.
     */
    private SharedPreferences prefs;
    /**
     * Services chosen on the previous screen, passed in as a Serializable. buildServiceCodesArray
     * turns it into "serviceCodes", and it is forwarded to the next fragment.
     */
    private Map<String,ServiceItem> popularServiceMap;
    /**
     * The appointment being rescheduled. In edit mode it supplies the request fields and the
     * displayed details.
     */
    private AppointmentDetails combinedAppointment;
    /**
     * Titles of the services, rebuilt on each buildServiceCodesArray call. It therefore matches
     * the most recently built request body when it is forwarded.
     */
    private ArrayList<String> storeList;
    private String selectedServicesText = "";
    /**
     * Records which request last failed so onTouchIdSuccess can repeat it: 1 is open slots, 2 is
     * time slots, 3 is edit open slots and 4 is edit time slots. 0 means nothing to repeat.
     */
    private int errorType = 0;
    /**
     * Month bounds used by the last refreshCalendar. They are kept so that a retry after
     * re-authentication asks for the same month.
     */
    private String openSlotsStart = "";
    private String openSlotsEnd = "";
    /**
     * Argument key whose value is copied forward only when it is "no", "yes" or defaultSource; any
     * other value is dropped.
     */
    private String sourceKey = "fromHome";
    private String defaultSource = "never";
    /**
     * Height that numbersLayout returns to near the top of the scroll. It is measured once, after
     * the first layout pass.
     */
    private int scrollOffset = 0;
    /**
     * Decrypted short-term token status. handleError starts re-authentication when it equals
     * "Expired", ignoring case.
     */
    private String authStatus = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates with the container's context, so container must not be null. bindViews must run
        // before any of the listeners below touch the views.
        View rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_badate_time, container, false);
        bindViews(rootView);

        // Positions are only known after layout, so this listener measures them on the first
        // global layout and then removes itself so it runs once.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int scrollViewPosition = (int) scrollView.getY();
                int numbersLayoutPosition = (int) numbersLayout.getY();
                // For example, a scroll view at y 300 and a numbers layout at y 100 give an offset
                // of 200, the full height setupScrollListener restores at the top of the scroll.
                scrollOffset = scrollViewPosition - numbersLayoutPosition;
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        if (getArguments() != null) {
            // In new-booking mode the spinner starts with a single "Set Time" entry and is made
            // non-clickable; loadAvailableTimeSlots later replaces this adapter with the real
            // slots.
            if (getArguments().getBoolean("isHomeFragment", true)){
                final String[] data = {"Set Time"};
                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        getActivity(), android.R.layout.simple_spinner_item, data);
                timeSpinner.setAdapter(adapter);
                timeSpinner.setClickable(false);
            }
        }

        // The map comes back through an unchecked cast from getSerializable. Any of these three
        // values is null when its key is absent.
        if(getArguments() != null) {
            combinedAppointment = getArguments().getParcelable("combinedAppointmentPojo");
            popularServiceMap = (Map<String, ServiceItem>) getArguments().getSerializable("popularServiceMap");
            selectedServicesText =  getArguments().getString("selectedServices");
        }

        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);

        // Must run after bindViews, because the listener reads scrollView, numbersLayout and
        // cardView.
        setupScrollListener();

        // Each time the view is created, "dropOff" is reset to true, the leave-vehicle choice. In
        // edit mode bindEditDetails switches it to false when the saved appointment says "0".
        if(getArguments() != null){
            prefsEditor = getActivity().getSharedPreferences(
                    "date_time_info", Context.MODE_PRIVATE).edit();
            prefsEditor.putBoolean("dropOff", true);
            prefsEditor.apply();
        }
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment is saved again when Next is tapped, because onStart only stored what
                // the field held when the fragment started.
                String comment = commentsEdit.getText().toString().trim();
                prefsEditor.putString("mCommentsVal", comment);
                prefsEditor.apply();
                // New bookings go to the confirmation screen with station and vehicle data. Edits
                // go with the appointment and a reschedule flag.
                if(getArguments() != null && getArguments().getBoolean("isHomeFragment", true)){
                    proceedToConfirm();
                } else {
                    proceedToReschedule();
                }
            }
        });

        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new booking returns by popping the back stack. An edit instead opens the
                // service selection screen again with the appointment still attached.
                if(getArguments() != null && getArguments().getBoolean("isHomeFragment", true)){
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    openServiceFragment();
                }
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the hyphens that formatPhoneNumber inserted, so "555-123-4567" dials as
                // "5551234567".
                String phone = phoneText.getText().toString().replaceAll("-", "");
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                startActivity(intent);
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        try {
            // The preference key is stored in encrypted form, so the lookup uses the encrypted
            // "stToken" name and then decrypts the stored value. API 27 (O_MR1) and later use
            // AesIvCipher, older versions AesKeyCipher. Any exception is only logged, which leaves
            // authStatus empty, and handleError does not treat an empty status as expired.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                String initialisationValue = "";
                String pullLoginElemFromPrefs = prefs.getString(AesIvCipher.encryptString(initialisationValue, "stToken") , "" );
                authStatus = AesIvCipher.decryptString(initialisationValue, pullLoginElemFromPrefs);
            }
            else {
                String pullLoginElemFromPrefs = prefs.getString(AesKeyCipher.encryptString("AES", "stToken") , "" );
                authStatus = AesKeyCipher.decryptString("AES", pullLoginElemFromPrefs);
            }
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onStart() {
        super.onStart();
        // The bind methods must run before any new-booking request, because those request bodies
        // read serviceItem and vehicleData.
        if (getArguments() != null && getArguments().getBoolean("isHomeFragment", true)) {
            bindServiceDetails();
            bindVehicleDetails();
        } else {
            bindEditDetails();
            spinnerPrompt.setVisibility(View.VISIBLE);
            // In edit mode the saved time is shown over the spinner. loadEditAvailableTimeSlots
            // then selects the slot whose text matches it, and the first spinner selection hides
            // the prompt again.
            spinnerPrompt.setText(combinedAppointment.getAppointmentTime());
            loadEditAvailableTimeSlots();
        }
        // The date field never raises the keyboard. Tapping it opens the calendar dialog instead.
        calendarEdit.setShowSoftInputOnFocus(false);
        calendarEdit.requestFocus();
        calendarEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCalendarDialog();
            }
        });

        dropOffGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = group.findViewById(checkedId);
                // Only the leave-vehicle button stores true; any other checked button stores
                // false.
                if (radioButton.getId() == R.id.badate_time_radio_leave_vehical){
                    prefsEditor.putBoolean("dropOff", true);
                } else {
                    prefsEditor.putBoolean("dropOff", false);
                }
                prefsEditor.apply();
            }
        });

        // Both branches store the trimmed comment; an empty field simply stores "".
        if(commentsEdit.getText().toString().trim().length() != 0){
            String comment = commentsEdit.getText().toString().trim();
            prefsEditor.putString("mCommentsVal", comment);
            prefsEditor.apply();
        } else {
            prefsEditor.putString("mCommentsVal", "");
            prefsEditor.apply();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates the host's title and state each time the fragment resumes, when a listener is
        // attached.
        if (listener != null) {
            listener.updateState(getString(R.string.appointment), false);
        }
    }

    /**
     * Sends an edit back to service selection. isHomeFragment is false so the next screen stays in
     * the edit flow, and the appointment and the services text travel with it.
     */
    private void openServiceFragment() {
        BaseSelectServicesFragment fragment = new BaseSelectServicesFragment();
        Bundle bundle = new Bundle();

        if(getArguments() != null && Objects.equals(getArguments().getString(sourceKey), "no")){
            bundle.putString(sourceKey, "no");
        }

        if(getArguments() != null && Objects.equals(getArguments().getString(sourceKey), "yes")){
            bundle.putString(sourceKey, "yes");
        }

        if(getArguments() != null && Objects.equals(getArguments().getString(sourceKey), defaultSource)){
            bundle.putString(sourceKey, defaultSource);
        }
        bundle.putBoolean("isHomeFragment", false);
        bundle.putParcelable("combinedAppointmentPojo", combinedAppointment);
        bundle.putString("selectedServices", selectedServicesText);
        fragment.setArguments(bundle);

        ((BaseActivity) getActivity()).replaceFragment(fragment);
    }

    /**
     * Requests the open days between the two yyyyMMdd bounds for a new booking. A progress dialog
     * stays up until one of the three callbacks dismisses it.
     */
    private void loadOpenSlots(String monthsFirstDate, String monthsLastDate) {
        availableDays = new ArrayList<>();
        apiRequest = new RequestHelper("book_appointment_date_time");
        ProgressDialogHelper.getInstance().show(getContext());
        final String URL = "https://api.appointments.example/v2.0/service/data/location/openSlots";
        JSONObject reqBody = getReqBodyForOpenSlots(monthsFirstDate, monthsLastDate);
        HashMap<String, String> headers = getOpenSlotsHeaders();

        try {
            apiRequest.requestJsonObject(1, URL, reqBody, headers, new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.d("XXXXXXXXXXYUYU", response);
                    try {
                        ProgressDialogHelper.getInstance().dismiss();
                        JSONObject jsonObject = new JSONObject(response);
                        // A response without "availableDays" throws here; the catch below logs it
                        // and leaves the adapter unchanged. The progress dialog is already gone,
                        // because dismissing it is the first step of the try.
                        JSONArray responseArray = jsonObject.getJSONArray("availableDays");
                        for (int i = 0; i < responseArray.length(); i++) {
                            String responseString = responseArray.get(i).toString();
                            availableDays.add(responseString);
                        }
                        // The returned days are handed to the adapter, and the grid redraws with
                        // them.
                        calendarAdapter.setBlockedDates(availableDays);
                        calendarAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        Log.d("getOpenSlots", "" + e.getMessage());
                    }
                }

                @Override
                public void onErrorResponse(String response) {
                    ProgressDialogHelper.getInstance().dismiss();
                    // Stores the retry case before handleError possibly starts re-authentication.
                    errorType = 1;
                    handleError(response);
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (JSONException e) {
            Log.d("getOpenSlotsMessage", "" + e.getMessage());
        }
    }

    /**
     * Builds the openSlots body from the station parcel and the vehicle. If decrypting psnId
     * throws, every later put is skipped and a partly filled body is returned.
     */
    private JSONObject getReqBodyForOpenSlots(String startDate, String endDate) {
        JSONObject jsonObject = new JSONObject();
        JSONObject obj = new JSONObject();

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                String initialisationValue = "";
                // When the key is missing, getString returns the literal "psnID", which is then
                // passed to decryptString like any stored value.
                String pullLoginElemFromPrefs = prefs.getString(AesIvCipher.encryptString(initialisationValue, "psnID") , "psnID" );
                jsonObject.put("psnId", AesIvCipher.decryptString(initialisationValue, pullLoginElemFromPrefs));
            }
            else {
                String pullLoginElemFromPrefs = prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID");
                jsonObject.put("psnId", AesKeyCipher.decryptString("AES", pullLoginElemFromPrefs));
            }
            // locationId, supplierId and storeNo are read through the station's getImageUrl,
            // getPostalCode and getThumbnailUrl getters, as the same getters are used in
            // getReqBodyAvailableTime.
            jsonObject.put("unitNo", vehicleData.getUnitNo());
            jsonObject.put("locationId", serviceItem.getImageUrl());
            jsonObject.put("beginningDate", startDate);
            jsonObject.put("supplierId", serviceItem.getPostalCode());
            jsonObject.put("storeNo", serviceItem.getThumbnailUrl());
            jsonObject.put("endingDate", endDate);
            // "edit" is false on every new-booking request and true on every reschedule request.
            jsonObject.put("edit", false);
            obj.put("serviceCodes", buildServiceCodesArray(popularServiceMap));
            jsonObject.put("appointmentServices", obj);
        } catch (JSONException e) {
            Log.d("getReqBodyForOpenSlots", ""+ e.getMessage());
        } catch(Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        return jsonObject;
    }

    /**
     * Content-Type is put before the try, so it is always present. X-DEVICETYPE follows the three
     * decryptions inside the try, so it is absent whenever one of them throws.
     */
    private HashMap<String, String> getOpenSlotsHeaders() {
        HashMap<String, String> headersMap = new HashMap<>();
        headersMap.put("Content-Type", "application/json");

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                String initialisationValue = "";

                String pullLoginElemFromPrefs = prefs.getString(AesIvCipher.encryptString(initialisationValue, "login") , "login");
                String pullLtTokenElemFromPrefs = prefs.getString(AesIvCipher.encryptString(initialisationValue, "ltToken") , "ltToken");
                String pullStTokenElemFromPrefs = prefs.getString(AesIvCipher.encryptString(initialisationValue, "stToken") , "stToken" );

                headersMap.put("X-USER", AesIvCipher.decryptString(initialisationValue, pullLoginElemFromPrefs));
                headersMap.put("X-AUTH-LT", AesIvCipher.decryptString(initialisationValue, pullLtTokenElemFromPrefs));
                headersMap.put("X-AUTH-ST", AesIvCipher.decryptString(initialisationValue, pullStTokenElemFromPrefs));
            }
            else {
                String pullLoginElemFromPrefs = prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login");
                String pullLtTokenElemFromPrefs = prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken");
                String pullStTokenElemFromPrefs = prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "stToken");
                headersMap.put("X-USER", AesKeyCipher.decryptString("AES", pullLoginElemFromPrefs));
                headersMap.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", pullLtTokenElemFromPrefs));
                headersMap.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", pullStTokenElemFromPrefs));
            }
            headersMap.put("X-DEVICETYPE", "ANDROID");
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        return headersMap;
    }

    /**
     * Same flow as loadOpenSlots, but the body comes from the saved appointment, and a failure
     * records errorType 3.
     */
    private void loadEditOpenSlots(String monthsFirstDate, String monthsLastDate) {
        availableDays = new ArrayList<>();
        apiRequest = new RequestHelper("book_appointment_date_time");
        ProgressDialogHelper.getInstance().show(getContext());
        final String URL = "https://api.appointments.example/v2.0/service/data/location/openSlots";
        JSONObject reqBody = getReqBodyForEditOpenSlots(monthsFirstDate, monthsLastDate);
        HashMap<String, String> headers = getEditOpenSlotsHeaders();

        try {
            apiRequest.requestJsonObject(1, URL, reqBody, headers, new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.d("XXXXXXXXXXYUYU", response);
                    try {
                        ProgressDialogHelper.getInstance().dismiss();
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray responseArray = jsonObject.getJSONArray("availableDays");
                        for (int i = 0; i < responseArray.length(); i++) {
                            String responseString = responseArray.get(i).toString();
                            availableDays.add(responseString);
                        }
                        calendarAdapter.setBlockedDates(availableDays);
                        calendarAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        Log.d("getOpenSlotsHome", "" + e.getMessage());
                    }
                }

                @Override
                public void onErrorResponse(String response) {
                    ProgressDialogHelper.getInstance().dismiss();
                    errorType = 3;
                    handleError(response);
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (JSONException e) {
            Log.d("getOpenSlotsHome", "" + e.getMessage());
        }
    }

    /**
     * Same fields as getReqBodyForOpenSlots, but the location, supplier, store and unit come from
     * combinedAppointment, and "edit" is true.
     */
    private JSONObject getReqBodyForEditOpenSlots(String startDate, String endDate) {
        JSONObject jsonObject = new JSONObject();
        JSONObject obj = new JSONObject();

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                String initialisationValue = "";
                String pullLoginElemFromPrefs = prefs.getString(AesIvCipher.encryptString(initialisationValue, "psnID") , "psnID" );
                jsonObject.put("psnId", AesIvCipher.decryptString(initialisationValue, pullLoginElemFromPrefs));
            }
            else {
                String pullLoginElemFromPrefs = prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID");
                jsonObject.put("psnId", AesKeyCipher.decryptString("AES", pullLoginElemFromPrefs));
            }
            jsonObject.put("unitNo", combinedAppointment.getUnitNo());
            jsonObject.put("locationId", combinedAppointment.getLocationId());
            jsonObject.put("beginningDate", startDate);
            jsonObject.put("supplierId", combinedAppointment.getSupplierId());
            jsonObject.put("storeNo", combinedAppointment.getStoreNo());
            jsonObject.put("endingDate", endDate);
            jsonObject.put("edit", true);
            obj.put("serviceCodes", buildServiceCodesArray(popularServiceMap));
            jsonObject.put("appointmentServices", obj);
        } catch (JSONException e) {
            Log.d("getReqBodyForOpenSlot", ""+ e.getMessage());
        } catch(Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        return jsonObject;
    }

    /**
     * Builds the same headers as getOpenSlotsHeaders: the decrypted login and the two tokens, plus
     * the device type.
     */
    private HashMap<String, String> getEditOpenSlotsHeaders() {
        HashMap<String, String> headersMap = new HashMap<>();
        headersMap.put("Content-Type", "application/json");

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                String initialisationValue = "";
                String pullLoginElemFromPrefs = prefs.getString(AesIvCipher.encryptString(initialisationValue, "login") , "login");
                String pullLtTokenElemFromPrefs = prefs.getString(AesIvCipher.encryptString(initialisationValue, "ltToken") , "ltToken");
                String pullStTokenElemFromPrefs = prefs.getString(AesIvCipher.encryptString(initialisationValue, "stToken") , "stToken" );

                headersMap.put("X-USER", AesIvCipher.decryptString(initialisationValue, pullLoginElemFromPrefs));
                headersMap.put("X-AUTH-LT", AesIvCipher.decryptString(initialisationValue, pullLtTokenElemFromPrefs));
                headersMap.put("X-AUTH-ST", AesIvCipher.decryptString(initialisationValue, pullStTokenElemFromPrefs));
            }
            else {
                String pullLoginElemFromPrefs = prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login");
                String pullLtTokenElemFromPrefs = prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken");
                String pullStTokenElemFromPrefs = prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "stToken");
                headersMap.put("X-USER", AesKeyCipher.decryptString("AES", pullLoginElemFromPrefs));
                headersMap.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", pullLtTokenElemFromPrefs));
                headersMap.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", pullStTokenElemFromPrefs));
            }
            headersMap.put("X-DEVICETYPE", "ANDROID");
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        return headersMap;
    }

    /**
     * Loads the time slots for the day in compactDate. It is called after a day is tapped or OK is
     * pressed, and again by onTouchIdSuccess when errorType is 2.
     */
    private void loadAvailableTimeSlots() {
        timeSlots = new ArrayList<>();
        apiRequest = new RequestHelper("book_appointment_date_time");
        ProgressDialogHelper.getInstance().show(getContext());

        final String URL = "https://api.appointments.example/v2.0/service/data/location/availableTimeSlots";
        JSONObject reqBody = getReqBodyAvailableTime();
        HashMap<String, String> headers = getAvailableTimeSlotsHeaders();

        try {
            apiRequest.requestJsonObject(1, URL, reqBody, headers, new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.d("XXXXAvailableTimeSlots", response);
                    try {
                        // The placeholder is added before parsing, so it takes index 0 even when
                        // the server returns no slots.
                        timeSlots.add("Set Time");
                        ProgressDialogHelper.getInstance().dismiss();
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray responseArray = jsonObject.getJSONArray("slots");
                        // Every entry of "slots" is shown. Index 0 of timeSlots is the "Set Time"
                        // placeholder added above, not a server slot.
                        for (int i = 0; i < responseArray.length(); i++) {
                            String responseString = responseArray.get(i).toString();
                            timeSlots.add(responseString);
                        }

                        // The drop-down hides row 0, so "Set Time" appears only as the closed
                        // spinner's text and cannot be picked from the list.
                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>
                                (getActivity(), android.R.layout.simple_spinner_item, timeSlots) {
                            @Override
                            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                View dropDownView = super.getDropDownView(position, convertView, parent);
                                TextView tv = (TextView) dropDownView;
                                if (position == 0) {
                                    tv.setVisibility(View.GONE);
                                } else {
                                    tv.setVisibility(View.VISIBLE);
                                }
                                return dropDownView;
                            }
                        };

                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        // Reads Spinner's private "mPopup" field by reflection to cap the
                        // drop-down at 650 pixels. If the lookup throws, the catch below logs it,
                        // and the new adapter is not set.
                        Field field = Spinner.class.getDeclaredField("mPopup");
                        field.setAccessible(true);
                        ListPopupWindow popupWindow = (ListPopupWindow) field.get(timeSpinner);
                        popupWindow.setHeight(650);
                        timeSpinner.setAdapter(spinnerArrayAdapter);
                        spinnerArrayAdapter.notifyDataSetChanged();

                        // When the prompt holds an earlier time, the matching slot is selected,
                        // ignoring case. For example, prompt "10:00 AM" with slots ["Set Time",
                        // "9:00 AM", "10:00 AM"] selects index 2; if several entries match, the
                        // last one wins.
                        String spinnerTime = spinnerPrompt.getText().toString();
                        if(!spinnerTime.equalsIgnoreCase("Set Time")){
                            for (int i = 0; i< timeSlots.size(); i++){
                                if(spinnerTime.equalsIgnoreCase(timeSlots.get(i))){
                                    timeSpinner.setSelection(i);
                                }
                            }
                        }
                    } catch (JSONException | IllegalAccessException | NoSuchFieldException e) {
                        Log.d("getAvailableTimeSlots", "" + e.getMessage());
                    }
                }

                @Override
                public void onErrorResponse(String response) {
                    ProgressDialogHelper.getInstance().dismiss();
                    // Stores the retry case for onTouchIdSuccess.
                    errorType = 2;
                    handleError(response);
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (JSONException e) {
            Log.d("getAvailableTimeSlots", "" + e.getMessage());
        }
    }

    /**
     * Both beginningDate and endingDate are compactDate, so the request covers exactly the one
     * chosen day.
     */
    private JSONObject getReqBodyAvailableTime() {
        JSONObject jsonObject = new JSONObject();
        JSONObject obj = new JSONObject();

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                String initialisationValue = "";
                String pullLoginElemFromPrefs = prefs.getString(AesIvCipher.encryptString(initialisationValue, "psnID"), "psnID");
                jsonObject.put("psnId", AesIvCipher.decryptString(initialisationValue, pullLoginElemFromPrefs));
            } else {
                String pullLoginElemFromPrefs = prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID");
                jsonObject.put("psnId", AesKeyCipher.decryptString("AES", pullLoginElemFromPrefs));
            }
            jsonObject.put("unitNo", vehicleData.getUnitNo());
            jsonObject.put("locationId", serviceItem.getImageUrl());
            jsonObject.put("beginningDate", compactDate);
            jsonObject.put("supplierId", serviceItem.getPostalCode());
            jsonObject.put("storeNo", serviceItem.getThumbnailUrl());
            jsonObject.put("endingDate", compactDate);
            jsonObject.put("edit", false);
            obj.put("serviceCodes", buildServiceCodesArray(popularServiceMap));
            jsonObject.put("appointmentServices", obj);
        } catch (JSONException e) {
            Log.d("getReqBodyAvailableTime", "" + e.getMessage());
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        return jsonObject;
    }

    /**
     * Builds the same headers as the open-slots requests, with the same rule that X-DEVICETYPE is
     * added only when decryption succeeds.
     */
    private HashMap<String, String> getAvailableTimeSlotsHeaders() {
        HashMap<String, String> headersMap = new HashMap<>();
        headersMap.put("Content-Type", "application/json");

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                String initialisationValue = "";
                String pullLoginElemFromPrefs = prefs.getString(AesIvCipher.encryptString(initialisationValue, "login"), "login");
                String pullLtTokenElemFromPrefs = prefs.getString(AesIvCipher.encryptString(initialisationValue, "ltToken"), "ltToken");
                String pullStTokenElemFromPrefs = prefs.getString(AesIvCipher.encryptString(initialisationValue, "stToken"), "stToken");
                headersMap.put("X-USER", AesIvCipher.decryptString(initialisationValue, pullLoginElemFromPrefs));
                headersMap.put("X-AUTH-LT", AesIvCipher.decryptString(initialisationValue, pullLtTokenElemFromPrefs));
                headersMap.put("X-AUTH-ST", AesIvCipher.decryptString(initialisationValue, pullStTokenElemFromPrefs));
            } else {
                String pullLoginElemFromPrefs = prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login");
                String pullLtTokenElemFromPrefs = prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken");
                String pullStTokenElemFromPrefs = prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "stToken");
                headersMap.put("X-USER", AesKeyCipher.decryptString("AES", pullLoginElemFromPrefs));
                headersMap.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", pullLtTokenElemFromPrefs));
                headersMap.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", pullStTokenElemFromPrefs));
            }
            headersMap.put("X-DEVICETYPE", "ANDROID");
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        return headersMap;
    }

    /**
     * Edit-mode version of loadAvailableTimeSlots. It is called from onStart, from day selection
     * and from the retry path with errorType 4.
     */
    private void loadEditAvailableTimeSlots() {
        timeSlots = new ArrayList<>();
        apiRequest = new RequestHelper("book_appointment_date_time");
        ProgressDialogHelper.getInstance().show(getContext());

        final String URL = "https://api.appointments.example/v2.0/service/data/location/availableTimeSlots";
        JSONObject reqBody = getReqBodyEditAvailableTime();
        HashMap<String, String> headers = getEditAvailableTimeSlotsHeaders();

        try {
            apiRequest.requestJsonObject(1, URL, reqBody, headers, new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.d("XXXXAvailableTimeSlots", response);
                    try {
                        timeSlots.add("Set Time");
                        ProgressDialogHelper.getInstance().dismiss();
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray responseArray = jsonObject.getJSONArray("slots");
                        // Same parsing as loadAvailableTimeSlots: every server slot is shown and the
                        // local placeholder takes index 0.
                        for (int i = 0; i < responseArray.length(); i++) {
                            String responseString = responseArray.get(i).toString();
                            timeSlots.add(responseString);
                        }

                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>
                                (getActivity(), android.R.layout.simple_spinner_item, timeSlots) {
                            @Override
                            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                View dropDownView = super.getDropDownView(position, convertView, parent);
                                TextView tv = (TextView) dropDownView;
                                if (position == 0) {
                                    tv.setVisibility(View.GONE);
                                } else {
                                    tv.setVisibility(View.VISIBLE);
                                }
                                return dropDownView;
                            }
                        };

                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        Field field = Spinner.class.getDeclaredField("mPopup");
                        field.setAccessible(true);
                        ListPopupWindow popupWindow = (ListPopupWindow) field.get(timeSpinner);
                        popupWindow.setHeight(650);
                        timeSpinner.setAdapter(spinnerArrayAdapter);
                        spinnerArrayAdapter.notifyDataSetChanged();

                        String spinnerTime = spinnerPrompt.getText().toString();
                        if(!spinnerTime.equalsIgnoreCase("Set Time")){
                            for (int i = 0; i< timeSlots.size(); i++){
                                if(spinnerTime.equalsIgnoreCase(timeSlots.get(i))){
                                    timeSpinner.setSelection(i);
                                }
                            }
                        }

                    } catch (JSONException | IllegalAccessException | NoSuchFieldException e) {
                        Log.d("getAvailableTime", "" + e.getMessage());
                    }
                }

                @Override
                public void onErrorResponse(String response) {
                    ProgressDialogHelper.getInstance().dismiss();
                    errorType = 4;
                    handleError(response);
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (JSONException e) {
            Log.d("getAvailableTime", "" + e.getMessage());
        }
    }

    /**
     * Both bounds are the appointment's stored date with its hyphens removed, so the request
     * covers that one day. For example, a yyyy-MM-dd value becomes yyyyMMdd.
     */
    private JSONObject getReqBodyEditAvailableTime() {
        JSONObject jsonObject = new JSONObject();
        JSONObject obj = new JSONObject();

        try {
            String compDate = combinedAppointment.getAppointmentDate().replaceAll("-", "");

            // This overwrites the startDate and endDate fields with the current month's bounds,
            // taken from a local calendar so the dialog's calendar keeps its month.
            Calendar calendar = Calendar.getInstance();
            startDate = calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.getActualMinimum(Calendar.DAY_OF_MONTH);
            endDate = calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            SimpleDateFormat inFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
            SimpleDateFormat outFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            Date date = inFormat.parse(startDate);
            Date date2 = inFormat.parse(endDate);
            startDate = outFormat.format(date);
            endDate = outFormat.format(date2);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                String initialisationValue = "";
                String pullLoginElemFromPrefs = prefs.getString(AesIvCipher.encryptString(initialisationValue, "psnID"), "psnID");
                jsonObject.put("psnId", AesIvCipher.decryptString(initialisationValue, pullLoginElemFromPrefs));
            } else {
                String pullLoginElemFromPrefs = prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID");
                jsonObject.put("psnId", AesKeyCipher.decryptString("AES", pullLoginElemFromPrefs));
            }
            jsonObject.put("unitNo", combinedAppointment.getUnitNo());
            jsonObject.put("locationId", combinedAppointment.getLocationId());
            jsonObject.put("beginningDate", compDate);
            jsonObject.put("supplierId", combinedAppointment.getSupplierId());
            jsonObject.put("storeNo", combinedAppointment.getStoreNo());
            jsonObject.put("endingDate", compDate);
            jsonObject.put("edit", true);
            obj.put("serviceCodes", buildServiceCodesArray(popularServiceMap));
            jsonObject.put("appointmentServices", obj);
        } catch (JSONException | ParseException e) {
            Log.d("getReqBodyAvailableTime", "" + e.getMessage());
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        return jsonObject;
    }

    /**
     * Builds the same headers as the other requests. The result is recomputed on every call, so it
     * always reflects the current preferences.
     */
    private HashMap<String, String> getEditAvailableTimeSlotsHeaders() {
        HashMap<String, String> headersMap = new HashMap<>();
        headersMap.put("Content-Type", "application/json");

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                String initialisationValue = "";
                String pullLoginElemFromPrefs = prefs.getString(AesIvCipher.encryptString(initialisationValue, "login"), "login");
                String pullLtTokenElemFromPrefs = prefs.getString(AesIvCipher.encryptString(initialisationValue, "ltToken"), "ltToken");
                String pullStTokenElemFromPrefs = prefs.getString(AesIvCipher.encryptString(initialisationValue, "stToken"), "stToken");
                headersMap.put("X-USER", AesIvCipher.decryptString(initialisationValue, pullLoginElemFromPrefs));
                headersMap.put("X-AUTH-LT", AesIvCipher.decryptString(initialisationValue, pullLtTokenElemFromPrefs));
                headersMap.put("X-AUTH-ST", AesIvCipher.decryptString(initialisationValue, pullStTokenElemFromPrefs));
            } else {
                String pullLoginElemFromPrefs = prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login");
                String pullLtTokenElemFromPrefs = prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken");
                String pullStTokenElemFromPrefs = prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "stToken");
                headersMap.put("X-USER", AesKeyCipher.decryptString("AES", pullLoginElemFromPrefs));
                headersMap.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", pullLtTokenElemFromPrefs));
                headersMap.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", pullStTokenElemFromPrefs));
            }
            headersMap.put("X-DEVICETYPE", "ANDROID");
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        return headersMap;
    }

    protected void nextMonth() {
        // At the last month the calendar moves to the first month of the next year and day 1.
        // Otherwise the month moves by one, with the day clamped to the new month's length.
        if (calendar.get(Calendar.MONTH) == calendar.getActualMaximum(Calendar.MONTH)) {
            calendar.set((calendar.get(Calendar.YEAR) + 1), calendar.getActualMinimum(Calendar.MONTH), 1);
        } else {
            calendar.add(Calendar.MONTH, 1);
        }
    }

    /**
     * At the first month the calendar moves to the last month of the previous year, on day 1.
     * Otherwise add rolls the month back by one and clamps the day, so a 31st moving into a 30-day
     * month becomes the 30th.
     */
    protected void previousMonth() {
        if (calendar.get(Calendar.MONTH) == calendar.getActualMinimum(Calendar.MONTH)) {
            calendar.set((calendar.get(Calendar.YEAR) - 1), calendar.getActualMaximum(Calendar.MONTH), 1);
        } else {
            calendar.add(Calendar.MONTH, -1);
        }
    }

    /**
     * Builds the strings year/month/1 and year/month/last-day, with the month unpadded, parses
     * them with yyyy/MM/dd and reformats them to yyyyMMdd. For example, a 31-day third month gives
     * start ...0301 and end ...0331.
     */
    public void refreshCalendar() {
        monthTitle.setText(android.text.format.DateFormat.format("MMMM yyyy", calendar));
        startDate = calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.getActualMinimum(Calendar.DAY_OF_MONTH);
        endDate = calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        SimpleDateFormat inFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        try {
            Date date = inFormat.parse(startDate);
            Date date2 = inFormat.parse(endDate);

            startDate = outFormat.format(date);
            endDate = outFormat.format(date2);
            // Kept separately so that onTouchIdSuccess can repeat the open-slots request for the
            // same month.
            openSlotsStart = startDate;
            openSlotsEnd = endDate;

            if (getArguments().getBoolean("isHomeFragment", true)
                ) {
                loadOpenSlots(openSlotsStart, openSlotsEnd);
            } else {
                loadEditOpenSlots(openSlotsStart, openSlotsEnd);
            }

            // The grid is rebuilt right away, while the open-slots request is still running. When
            // the days arrive, the response handler calls notifyDataSetChanged again.
            calendarAdapter.populateDates();
            calendarAdapter.notifyDataSetChanged();
        } catch (ParseException e) {
            Log.d("refreshCalendar", "" + e.getMessage());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement NotificationListener is only logged. onResume then skips
        // the title update.
        if (context instanceof NotificationListener) {
            listener = (NotificationListener) context;
        } else {
            Log.d("", context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels requests tagged with the string every RequestHelper in this fragment is created
        // with.
        XFDApplication.getInstance().cancelPendingRequests("book_appointment_date_time");
    }

    /**
     * Turns each selected service into an object with its title, key and description, in the map's
     * iteration order. A null map returns null and leaves storeList empty. A service whose put
     * throws is left out of both the array and storeList.
     */
    private JSONArray buildServiceCodesArray(Map<String,ServiceItem> map) {
        JSONObject jsonObject;
        storeList = new ArrayList<>();
        JSONArray jsonArray = null;
        if(map != null) {
            jsonArray = new JSONArray();
            for (Map.Entry<String, ServiceItem> entry : map.entrySet()) {
                ServiceItem storeObject = entry.getValue();
                jsonObject = new JSONObject();
                try {
                    jsonObject.put("supplierServiceDescription", storeObject.getTitle());
                    jsonObject.put("ataCode", storeObject.getKey());
                    jsonObject.put("ataDescription", storeObject.getDescription());
                    storeList.add(storeObject.getTitle());
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    Log.d("getServiceCodeArr", "" + e.getMessage());
                }
            }
        }
        return jsonArray;
    }

    /**
     * Shows a message with a single OK button that closes it. setCancelable(false) stops back
     * presses and outside taps from closing it.
     */
    private void showDialog(String message) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        builder.setMessage(message);
        builder.setNegativeButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setCancelable(false);
        android.support.v7.app.AlertDialog c = builder.create();
        c.show();

        // getButton returns the button only after the dialog has been shown, so the colour is set
        // after show().
        c.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.text_color_blue));
    }

    /**
     * Fills the station details for a new booking from the "serviceItem" parcel. Values that are
     * null, empty or the text "null" are skipped, or their view is hidden.
     */
    @SuppressLint("SetTextI18n")
    private void bindServiceDetails() {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            serviceItem = bundle.getParcelable("serviceItem");

            assert serviceItem != null;
            String phNo = serviceItem.getPhone();
            if(phNo != null && !phNo.equalsIgnoreCase("null"))       { formatPhoneNumber(phNo); }
            if((serviceItem.getCity()    != null && !serviceItem.getCity().equals("null"))    && (!serviceItem.getCity().equals("")))    { addressLine1.setText(FleetCodeMapper.getOrEmpty(serviceItem.getCity()));                 }
            else                                                        { addressLine1.setVisibility(View.GONE);                                                    }
            // Produces "state, zip country" from the three values passed through
            // FleetCodeMapper.getOrEmpty.
            addressLine2.setText(FleetCodeMapper.getOrEmpty(serviceItem.getState())     + ", "
                    + FleetCodeMapper.getOrEmpty(serviceItem.getZip())       + " "
                    + FleetCodeMapper.getOrEmpty(serviceItem.getCountry()));
            // The logo is downloaded off the UI thread from the brand value, treated as a URL,
            // when that value is non-empty and not "null".
            if((serviceItem.getBrand() != null && !serviceItem.getBrand().equals(""))         && (!serviceItem.getBrand().equalsIgnoreCase("null")))                { new BitmapLoadTask(businessLogo).execute(serviceItem.getBrand()); }
        }
    }

    /**
     * Fills the vehicle card for a new booking from the "vehicleData" parcel, and decodes the
     * Base64 vehicle image when there is one.
     */
    @SuppressLint("SetTextI18n")
    private void bindVehicleDetails() {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            vehicleData = bundle.getParcelable("vehicleData");

            assert vehicleData != null;
            String vehicleImgStr     = vehicleData.getVehicleImage();
            Bitmap bitmap            = decodeBase64Bitmap(vehicleImgStr);
            if(bitmap != null)       {
                BitmapDrawable b     = new BitmapDrawable(getContext().getResources(), bitmap);
                // Clears the placeholder background so the decoded image is not drawn over it.
                // This happens only when decoding succeeds.
                vehicleImage.setBackgroundResource(0);
                vehicleImage.setImageDrawable(b);
            }
            statusText.setText(FleetCodeMapper.getOrEmpty(vehicleData.getStatus()));
            vehicleProdLineText.setText(FleetCodeMapper.getOrEmpty(vehicleData.getModYr())       + " "
                    + FleetCodeMapper.getOrEmpty(vehicleData.getProdLine())   + " "
                    + FleetCodeMapper.getOrEmpty(vehicleData.getNmpl()));
            String issuedAndTagNo    = FleetCodeMapper.getOrEmpty(vehicleData.getTagIssStCd())  + " - "
                    + FleetCodeMapper.getOrEmpty(vehicleData.getTagNo());

            // When both parts come back empty, the joined text is exactly " - ", and the line is
            // cleared instead. For example, "CA" with an empty tag still shows "CA - ".
            if(!issuedAndTagNo.equalsIgnoreCase(" - ")) {
                issidTagText.setText(FleetCodeMapper.getOrEmpty(vehicleData.getTagIssStCd()).trim()      + " - "
                        + FleetCodeMapper.getOrEmpty(vehicleData.getTagNo()).trim());
            } else {
                issidTagText.setText("");
            }

            unitNumberText.setText("#"
                    + FleetCodeMapper.getOrEmpty(vehicleData.getUnitNo()));
        }
    }

    /**
     * Null input returns null. BitmapFactory also returns null when the decoded bytes are not an
     * image, and Base64.decode throws IllegalArgumentException on malformed input.
     */
    private Bitmap decodeBase64Bitmap(String b64) {
        if (b64 != null) {
            byte[] decodedByteArray = Base64.decode(b64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.length);
        }
        return null;
    }

    /**
     * Looks up every view this fragment uses, and must run before any listener is attached.
     */
    public void bindViews(View rootView){
        nextButton           = rootView.findViewById(R.id.btn_next);
        backText             = rootView.findViewById(R.id.txtview_back);
        timeSpinner          = rootView.findViewById(R.id.badate_time_spinner_set_time_val);
        callButton           = rootView.findViewById(R.id.imgView_call);
        phoneText            = rootView.findViewById(R.id.txtview_phone_number);
        dropOffGroup         = rootView.findViewById(R.id.badate_time_radio_grp_info);
        commentsEdit         = rootView.findViewById(R.id.badate_time_edittxt_comments_val);
        businessLogo         = rootView.findViewById(R.id.imgview_business_name);
        addressLine1         = rootView.findViewById(R.id.txtview_address_1);
        addressLine2         = rootView.findViewById(R.id.txtview_address_2);
        vehicleImage         = rootView.findViewById(R.id.imgView_vehicle_img);
        statusText           = rootView.findViewById(R.id.txtview_status);
        vehicleProdLineText  = rootView.findViewById(R.id.txtview_car_prodline);
        issidTagText         = rootView.findViewById(R.id.txtview_issid_tag_no);
        unitNumberText       = rootView.findViewById(R.id.txtvie_unit_number);
        contactInfoText      = rootView.findViewById(R.id.txtview_contact_info);
        servicesText         = rootView.findViewById(R.id.txtview_services);
        dateTimeText         = rootView.findViewById(R.id.txtview_date_time);
        confirmationText     = rootView.findViewById(R.id.txtview_confirmation);
        lineText             = rootView.findViewById(R.id.txtview_line);
        spinnerPrompt        = rootView.findViewById(R.id.txtView_spinner_prompt);
        scrollView           = rootView.findViewById(abbi.io.abbisdk.R.id.scrollView);
        carNumberLayout      = rootView.findViewById(R.id.ll_car_number);
        calendarEdit         = rootView.findViewById(R.id.txtview_calender);
        cardView             = rootView.findViewById(R.id.card_view);
        rootLayout           = rootView.findViewById(R.id.fragment_badate_time_root);
        // The card starts at 270 pixels high with 20-pixel margins; setupScrollListener replaces
        // these params with WRAP_CONTENT ones on the first scroll.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 270);
        layoutParams.setMargins(20, 20, 20, 20);
        cardView.setLayoutParams(layoutParams);

        numbersLayout    = rootView.findViewById(R.id.fragment_badate_time_rl_numbers_texts);

        // The prompt stays hidden until edit mode or a month change shows it. Any spinner
        // selection hides it again.
        spinnerPrompt.setVisibility(View.GONE);
        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinnerPrompt.setVisibility(View.GONE);
                // Position 0 is the placeholder. A new booking stores "" so proceedToConfirm
                // blocks, while edit mode stores "Set Time", which proceedToReschedule rejects by
                // name.
                if(position == 0) {
                    if (getArguments() != null && getArguments().getBoolean("isHomeFragment", true)) {
                        selectedTime = "";
                    } else {
                        selectedTime = parent.getItemAtPosition(position).toString();
                    }
                } else {
                    selectedTime = parent.getItemAtPosition(position).toString();
                }
                // A new editor is made on every selection and replaces the shared prefsEditor
                // field, which later writes also use.
                prefsEditor = getActivity().getSharedPreferences(
                        "date_time_info", Context.MODE_PRIVATE).edit();
                prefsEditor.putString("selectedTime", selectedTime);
                prefsEditor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.d("", "");
            }
        });
    }

    private void formatPhoneNumber(String phNo) {
        // This expects a bare number of at least 7 characters, typically 10 digits. "5551234567"
        // becomes "555-123-4567". Numbers that already contain a hyphen are shown as they are.
        if (phNo.length() > 0 && !phNo.contains("-")) {
            StringBuilder newStr = new StringBuilder(phNo);
            String phone1        = newStr.substring(0, 3) + "-" + newStr.substring(3);
            newStr               = new StringBuilder(phone1);
            String phone2        = newStr.substring(0, 7) + "-" + newStr.substring(7);
            phoneText.setText(phone2);
        } else {
            phoneText.setText(phNo);
        }
    }

    private void setupScrollListener() {
        // Collapses the header as the user scrolls. Card margins shrink over the first 40 pixels,
        // and after that the numbers layout's height shrinks from scrollOffset down to 0.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if(scrollView != null) {
                    int scrollY = scrollView.getScrollY();
                    ViewGroup.LayoutParams layoutParams = numbersLayout.getLayoutParams();
                    if (scrollY <= 40) {
                        //shrink all card margins as the view scrolls
                        //scrollY 0 - 40
                        //margin 20 - 0
                        RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                        // Integer division halves the scroll. For example, scrollY 15 gives 20 - 7
                        // = 13, and scrollY 40 gives 0.
                        int margin = 20 - (scrollY/2);

                        cardParams.setMargins(margin, margin, margin, margin);
                        cardView.setLayoutParams(cardParams);

                        //full height for the numbers layout
                        layoutParams.height = scrollOffset;
                    } else {
                        //set margins to 0
                        RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        cardParams.setMargins(0, 0, 0, 0);
                        cardView.setLayoutParams(cardParams);
                        // With scrollOffset 200, scrollY 100 gives a height of 140, and any
                        // scrollY above 240 gives 0.
                        if (scrollY <= scrollOffset + 40) {
                            //shrink the numbers layout height
                            layoutParams.height = scrollOffset + 40 - scrollY;
                        } else  {
                            layoutParams.height = 0;
                        }
                    }

                    // Applied on every scroll event, whichever branch ran, so the height always
                    // follows the current position.
                    numbersLayout.setLayoutParams(layoutParams);
                }
            }
        });
    }

    /**
     * Blocks Next until both a date and a time are present. Empty values and the text "null" count
     * as missing, and the repeated checks reduce to those cases. The new-booking bundle carries
     * the station, the vehicle and the services forward.
     */
    private void proceedToConfirm(){
        if(TextUtils.isEmpty(selectedDate) || (selectedDate.length() == 0) || selectedDate.equalsIgnoreCase("null")
                || selectedDate.isEmpty() || selectedDate.equalsIgnoreCase("") || selectedDate.trim().equals("null")){
            showDialog(getResources().getString(R.string.select_a_date));
        } else if (TextUtils.isEmpty(selectedTime) || (selectedTime.length() == 0) || selectedTime.equalsIgnoreCase("null")
                || selectedTime.isEmpty() || selectedTime.equalsIgnoreCase("") || selectedTime.trim().equals("null")) {
            showDialog(getResources().getString(R.string.select_a_time));
        } else {
            BookAppointmentConfirmationFragment fragment = new BookAppointmentConfirmationFragment();
            Bundle bundle = new Bundle();

            if(getArguments() != null && Objects.equals(getArguments().getString(sourceKey), "no")){
                bundle.putString(sourceKey, "no");
            }

            if(getArguments() != null && Objects.equals(getArguments().getString(sourceKey), "yes")){
                bundle.putString(sourceKey, "yes");
            }

            if(getArguments() != null && Objects.equals(getArguments().getString(sourceKey), defaultSource)){
                bundle.putString(sourceKey, defaultSource);
            }
            // storeList comes from the most recent buildServiceCodesArray call, which happens
            // while a request body is built. It is therefore empty if no request has been built
            // since the view opened.
            bundle.putSerializable("storeArrayList", storeList);
            bundle.putSerializable("popularServiceMap", (Serializable) popularServiceMap);
            bundle.putParcelable("serviceItem", serviceItem);
            bundle.putParcelable("vehicleData", vehicleData);
            fragment.setArguments(bundle);

            ((BaseActivity) getActivity()).replaceFragment(fragment);
        }
    }

    /**
     * Same checks as proceedToConfirm, and the time also may not be the "Set Time" placeholder
     * that edit mode stores at position 0. The bundle carries the appointment and the
     * "isRechedule" marker instead of station and vehicle data.
     */
    private void proceedToReschedule(){
        if(TextUtils.isEmpty(selectedDate) || (selectedDate.length() == 0) || selectedDate.equalsIgnoreCase("null")
                || selectedDate.isEmpty() || selectedDate.equalsIgnoreCase("") || selectedDate.trim().equals("null")){
            showDialog(getResources().getString(R.string.select_a_date));
        } else if (TextUtils.isEmpty(selectedTime) || (selectedTime.length() == 0) || selectedTime.equalsIgnoreCase("null")
                || selectedTime.isEmpty() || selectedTime.equalsIgnoreCase("") || selectedTime.trim().equals("null")
                || selectedTime.trim().equals("Set Time")) {
            showDialog(getResources().getString(R.string.select_a_time));
        } else {
            BookAppointmentConfirmationFragment fragment = new BookAppointmentConfirmationFragment();
            Bundle bundle = new Bundle();

            if(getArguments() != null && Objects.equals(getArguments().getString(sourceKey), "no")){
                bundle.putString(sourceKey, "no");
            }

            if(getArguments() != null && Objects.equals(getArguments().getString(sourceKey), "yes")){
                bundle.putString(sourceKey, "yes");
            }

            if(getArguments() != null && Objects.equals(getArguments().getString(sourceKey), defaultSource)){
                bundle.putString(sourceKey, defaultSource);
            }

            bundle.putBoolean("isHomeFragment", false);
            bundle.putParcelable("combinedAppointmentPojo", combinedAppointment);
            bundle.putString("isRechedule", "isRechedule");
            bundle.putSerializable("storeArrayList", storeList);
            bundle.putSerializable("popularServiceMap", (Serializable) popularServiceMap);
            fragment.setArguments(bundle);

            ((BaseActivity) getActivity()).replaceFragment(fragment);
        }
    }

    /**
     * Moves the highlight from the previously selected cell to the tapped one. It reads the date
     * from CalendarAdapter's static dates list at the tapped position, stores it and its compact
     * form, then loads that day's slots.
     */
    private void onDateSelected(AdapterView<?> view, int position, View clickedView) {
        CalendarAdapter adapter = ((CalendarAdapter) view.getAdapter());
        View selectedGridDate = adapter.getSelectedView();
        selectedGridDate.findViewById(R.id.date).setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.text_white));
        adapter.setSelectedView(clickedView);
        // The tapped position indexes CalendarAdapter.dates directly, so this relies on the grid
        // and that list holding the same cells in the same order.
        selectedDate = CalendarAdapter.dates.get(position);
        String compDate = selectedDate.replaceAll("-", "");
        compactDate = compDate;
        prefsEditor.putString("selectedGridDate", selectedDate);
        prefsEditor.apply();
        clickedView.findViewById(R.id.date).setBackgroundResource(R.drawable.rounded_corner_green_clr);
        if (getArguments() != null && getArguments().getBoolean("isHomeFragment", true)) {
            try {
                loadAvailableTimeSlots();
            } catch (NullPointerException npe) {
                Log.d("nullpointerexception", npe.getMessage());
            }
        } else {
            try {
                loadEditAvailableTimeSlots();
            } catch (NullPointerException npe) {
                Log.d("exception", npe.getMessage());
            }
        }
    }

    /**
     * Fills the screen from the saved appointment in edit mode: address, vehicle, comments and
     * logo, the drop-off choice and the date.
     */
    @SuppressLint("SetTextI18n")
    private void bindEditDetails() {
        if(combinedAppointment != null) {
            setPhoneNumber(combinedAppointment.getPhoneNumber());
            addressLine1.setText(FleetCodeMapper.getOrEmpty(combinedAppointment.getAddress()));
            addressLine2.setText(FleetCodeMapper.getOrEmpty(combinedAppointment.getCity())                    + ", "
                    + FleetCodeMapper.getOrEmpty(combinedAppointment.getState())                            + " "
                    + FleetCodeMapper.getOrEmpty(combinedAppointment.getZipCode()));
            String vehicleImgStr = combinedAppointment.getVehicleImage();
            Bitmap bitmap = decodeBase64Bitmap(vehicleImgStr);
            if (bitmap != null) {
                BitmapDrawable b = new BitmapDrawable(getContext().getResources(), bitmap);
                vehicleImage.setBackgroundResource(0);
                vehicleImage.setImageDrawable(b);
            }
            statusText.setText(FleetCodeMapper.getOrEmpty(combinedAppointment.getStatus()));
            vehicleProdLineText.setText(FleetCodeMapper.getOrEmpty(combinedAppointment.getModYr())        + " "
                    + FleetCodeMapper.getOrEmpty(combinedAppointment.getProdLine())       + " "
                    + FleetCodeMapper.getOrEmpty(combinedAppointment.getNmpl()));
            String issuedAndTagNo = FleetCodeMapper.getOrEmpty(combinedAppointment.getTagIssStCd())             + " - "
                    + FleetCodeMapper.getOrEmpty(combinedAppointment.getTagNo());
            if (!issuedAndTagNo.equalsIgnoreCase(" - ")) {
                issidTagText.setText(FleetCodeMapper.getOrEmpty(combinedAppointment.getTagIssStCd())        + " - "
                        + FleetCodeMapper.getOrEmpty(combinedAppointment.getTagNo()));
            } else {
                issidTagText.setText("");
            }
            unitNumberText.setText("#"
                    + FleetCodeMapper.getOrEmpty(combinedAppointment.getUnitNo()));
            commentsEdit.setText(FleetCodeMapper.getOrEmpty(combinedAppointment.getComments()));
            if (combinedAppointment.getBusinessImageUrl() != null && !combinedAppointment.getBusinessImageUrl().equals("") && !combinedAppointment.getBusinessImageUrl().equalsIgnoreCase("null")) {
                new BitmapLoadTask(businessLogo).execute(combinedAppointment.getBusinessImageUrl());
            }

            // Only the value "0" selects the second radio button and stores false; any other value
            // keeps the true written in onCreateView.
            if (combinedAppointment.getDropOff().equals("0")){
                RadioButton radioButton = (RadioButton) dropOffGroup.getChildAt(1);
                radioButton.setChecked(true);
                prefsEditor.putBoolean("dropOff", false); prefsEditor.apply();
            }

            // The saved date is stored as the current choice, so Next works without reopening the
            // calendar.
            selectedDate = combinedAppointment.getAppointmentDate();

            prefsEditor.putString("selectedGridDate", selectedDate);
            prefsEditor.apply();
            // Converts yyyy-MM-dd into a long form such as "March 5, " followed by the year, shown
            // with a trailing space.
            SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat outFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
            Date date = null;
            try {
                date = inFormat.parse(selectedDate);
            } catch (ParseException e) {
                Log.d("Exception", ""+ e.getMessage());
            }
            String goal = outFormat.format(date);
            calendarEdit.setShowSoftInputOnFocus(false);
            calendarEdit.setText(goal + " ");
        }
    }

    /**
     * Skips a null number or the text "null"; any other value goes through formatPhoneNumber.
     */
    private void setPhoneNumber(String phNo) {
        if(phNo != null && !phNo.equalsIgnoreCase("null"))       { formatPhoneNumber(phNo); }
    }

    @Override
    public void onTouchIdSuccess() {
        // Repeats the request that failed, according to errorType. The open-slots retries reuse
        // the month stored by refreshCalendar, and errorType 0 repeats nothing.
        if(errorType == 1 && (openSlotsStart != null && openSlotsEnd != null)){
            loadOpenSlots(openSlotsStart, openSlotsEnd);
        } else if(errorType == 2){
            loadAvailableTimeSlots();
        } else if(errorType == 3 && (openSlotsStart != null && openSlotsEnd != null)){
            loadEditOpenSlots(openSlotsStart, openSlotsEnd);
        } else if(errorType == 4){
            loadEditAvailableTimeSlots();
        }
    }

    /**
     * On failed re-authentication, dismisses any progress dialog and adds HomeFragment on top of
     * the current fragment, on the back stack. It then selects the home item in the navigation.
     */
    @Override
    public void onTouchIdFailure() {
        if(ProgressDialogHelper.getInstance() != null) {
            ProgressDialogHelper.getInstance().dismiss();
        }
        HomeFragment fragment = new HomeFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.activity_base_frame_for_fragments, fragment);
        transaction.addToBackStack((String) null);
        transaction.commit();
        ((BaseActivity) getActivity()).selectNavigationItem(R.id.action_home);
    }

    public void handleError(String error) {
        String timeout = "401";
        // Re-authentication starts when the error text contains "401" or "AuthFailureError", or
        // when the stored token status is "Expired". Any other error only gets the progress
        // dismissal the caller already did.
        if(error.contains(timeout) || error.contains("AuthFailureError") || authStatus.equalsIgnoreCase("Expired")) {
            ProgressDialogHelper.getInstance().show(getContext());
            final android.support.v4.app.DialogFragment fragment = TouchIdLoginFragment.newInstance(this);
            fragment.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");
            if (fragment.isVisible()) {
                ProgressDialogHelper.getInstance().dismiss();
            }
        }
    }

    /**
     * Builds the month picker. Each opening resets the calendar to today, creates a new adapter
     * and requests the open days for the current month through refreshCalendar.
     */
    private void showCalendarDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater      = getActivity().getLayoutInflater();
        final View dialogLayout      = inflater.inflate(R.layout.calendar_view, null);
        builder.setView(dialogLayout);
        final ExpandableHeightGridView gridView      = dialogLayout.findViewById(R.id.gridview);
        final RelativeLayout previous                = dialogLayout.findViewById(R.id.previous);
        final RelativeLayout next                    = dialogLayout.findViewById(R.id.next);
        final TextView okText                        = dialogLayout.findViewById(R.id.txtview_ok);
        final TextView cancelText                    = dialogLayout.findViewById(R.id.txtview_cancel);
        final TextView yearText                      = dialogLayout.findViewById(R.id.txtView_year);
        final TextView dateText                      = dialogLayout.findViewById(R.id.txtView_date);
        monthTitle                                   = dialogLayout.findViewById(abbi.io.abbisdk.R.id.title);
        // True until a day is tapped. OK uses it to choose between taking today's date and keeping
        // the tapped day.
        final boolean[] itemClicked                  = {true};

        calendar                                     = Calendar.getInstance();
        availableDays                                = new ArrayList<>();
        timeSlots                                    = new ArrayList<>();
        calendarAdapter                              = new CalendarAdapter(getActivity(), calendar);

        gridView.setExpanded(true);
        gridView.setAdapter(calendarAdapter);                     // set Adapter to GridView
        monthTitle.setText(android.text.format.DateFormat.format("MMMM yyyy", calendar));
        refreshCalendar();
        yearText.setText(android.text.format.DateFormat.format("yyyy", calendar));

        // The header shows today's date in "EEE, MMM d" form, formatted with US English names.
        GregorianCalendar date = (GregorianCalendar) Calendar.getInstance().clone();
        String day = new SimpleDateFormat("EEE, MMM d", Locale.US).format(date.getTime());
        dateText.setText(day);

        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // decrement month
                previousMonth();
                refreshCalendar();
                gridView.setAdapter(calendarAdapter);
                // Changing month empties the time list and gives the spinner an empty adapter, so
                // no slots appear until a day in the new month is picked.
                timeSlots.clear();
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_spinner_item, timeSlots);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                timeSpinner.setAdapter(adapter);
                spinnerPrompt.setVisibility(View.VISIBLE);
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // increment month
                nextMonth();
                refreshCalendar();
                gridView.setAdapter(calendarAdapter);
                timeSlots.clear();
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_spinner_item, timeSlots);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                timeSpinner.setAdapter(adapter);
                spinnerPrompt.setVisibility(View.VISIBLE);
            }
        });

        // The dialog must exist before the grid click and OK handlers below, since they close it
        // through this reference.
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.setCancelable(false);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onDateSelected(parent, position, v);
                SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                SimpleDateFormat outFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
                Date date = null;
                try {
                    // Turns the chosen yyyy-MM-dd date into "MMMM d, yyyy" for the date field and
                    // "EEE, MMM d" for the dialog header. A date that fails to parse leaves date
                    // null, and the header then uses the other text.
                    date = inFormat.parse(selectedDate);
                } catch (ParseException e) {
                    Log.d("parse error", "" + e.getMessage());
                }
                String outText = null;
                if (date != null) {
                    outText = outFormat.format(date);
                }
                String dial = outText;
                calendarEdit.setShowSoftInputOnFocus(false);
                calendarEdit.setText(dial + " ");
                yearText.setText(android.text.format.DateFormat.format("yyyy", calendar));
                String dayFormat = "EEE, MMM d";
                SimpleDateFormat sdf = new SimpleDateFormat(dayFormat, Locale.getDefault());
                try {
                    date = inFormat.parse(selectedDate);
                } catch (ParseException e) {
                    Log.d("Exception", ""+ e.getMessage());
                }
                if (date != null) {
                    String goalDate = sdf.format(date);
                    dateText.setText(goalDate);
                } else {
                    dateText.setText(outText);
                }
                // Marks that a day was tapped, so OK just closes the dialog; onDateSelected has
                // already requested the slots.
                itemClicked[0] = false;
            }
        });

        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no day tapped, OK takes today. It formats today for the field, stores it as
                // selectedDate and compactDate, and loads today's slots before closing.
                if (itemClicked[0]) {
                    GregorianCalendar date = (GregorianCalendar) Calendar.getInstance().clone();
                    java.text.DateFormat dial = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
                    java.text.DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    String day = dial.format(date.getTime());
                    calendarEdit.setText(day);
                    selectedDate = format.format(date.getTime());
                    String compDate = selectedDate.replaceAll("-", "");
                    compactDate = compDate;
                    prefsEditor.putString("selectedGridDate", selectedDate);
                    prefsEditor.apply();
                    reloadTimeSlots();
                    dialog.cancel();
                } else {
                    dialog.cancel();
                }
            }
        });

        // Cancel closes without changing any selection. A day tapped before Cancel has already
        // been stored by onDateSelected.
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
    }

    /**
     * Loads the slots for the current compactDate in new-booking mode, or for the saved
     * appointment's date in edit mode.
     */
    private void reloadTimeSlots() {
        if (getArguments() != null && getArguments().getBoolean("isHomeFragment", true)) {
            try {
                loadAvailableTimeSlots();
            } catch (NullPointerException npe) {
                Log.d("nullpointerexception", npe.getMessage());
            }
        } else {
            try {
                loadEditAvailableTimeSlots();
            } catch (NullPointerException npe) {
                Log.d("exception", npe.getMessage());
            }
        }
    }

    /**
     * Downloads an image from a URL on a background thread and sets it on the UI thread. A failed
     * download is logged, and the view keeps its current image.
     */
    @SuppressLint("StaticFieldLeak")
    private class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            setBitmap(result);
        }

        private BitmapLoadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        protected Bitmap downloadBitmap(String... params) {
            String urlString = params[0];
            Bitmap bitmap = null;
            try {
                // Opens the URL with the standard java.net stream and decodes the bytes as they
                // arrive. Any exception is logged and leaves the result null.
                InputStream ist = new java.net.URL(urlString).openStream();
                bitmap = BitmapFactory.decodeStream(ist);
            } catch (Exception e) {
                Log.d("Error", e.getMessage());
            }
            return bitmap;
        }

        protected void setBitmap(Bitmap bitmap) {
            // A null result, from a failed download or undecodable data, leaves the view
            // unchanged.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
