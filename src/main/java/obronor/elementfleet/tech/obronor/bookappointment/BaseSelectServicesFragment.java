/*
 * Shows one service station and one vehicle, lets the user tick the services to book, and hands
 * the choice to the date and time step. onStart picks one of two paths from the isHomeFragment
 * argument, and a missing flag counts as true. The home path fills the header from the station and
 * vehicle arguments and posts a home request. The other path fills it from the combined
 * appointment data and posts an edit request. Both responses are split into popular and other
 * lists shown in two RecyclerViews. Ticks flow through selectionListener into two maps keyed by
 * service code and into a code buffer kept in shared preferences.
 */
package obronor.elementfleet.tech.obronor.bookappointment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
 * A simple  {@link Fragment} subclass.
 */
public class BaseSelectServicesFragment extends Fragment implements TouchIdListener {


    /**
     * Fields of class
     */
    private RequestHelper servicesRequest;
    /**
     * Set in onCreateView from the host's arguments. In parseHomeServices it is one of the three
     * conditions that give an item the "pm" time slot.
     */
    private boolean fromPreventiveMaintenance = false;

    /**
     * The station read by loadServiceItem on the home path. Its getImageUrl and getPostalCode
     * values go into the home request body as vendorLocationId and supplierId, and openSelection
     * forwards it. It stays null on the combined path.
     */
    private ServiceStation serviceItem;
    /**
     * Read by bindVehicleData on the home path. Its unit number goes into the home request body,
     * and openSelection forwards it.
     */
    private Vehicle vehicleData;
    /**
     * On the combined path this supplies the header views and the edit request body. Both
     * navigateBack and openSelection pass it on unchanged.
     */
    private AppointmentDetails appointmentInfo;
    /**
     * Comma-separated codes chosen before this screen opened. On the home path it is the saved
     * buffer followed by stringBufferOld; on the combined path it is the selectedServices
     * argument. Forwarded arguments append it after selectedBuffer.
     */
    private String selectedServices;
    /**
     * The codes split out of selectedServices. A parsed item whose code is in this list is shown
     * as ticked.
     */
    private ArrayList<String> selectedCodes = new ArrayList<>();
    private  ArrayList<ServiceItem> popularServices;
    private ArrayList<ServiceItem> otherServices;
    /**
     * Records which load to repeat after a successful Touch ID login: 0 for none, 1 for
     * loadHomeServices, 2 for loadPmServices. Only the two error callbacks set it.
     */
    private int retryAction = 0;

    /**
     * Writes to the "stringbuffercheck" file, the same file bufferPrefs reads. A buffer saved here
     * is read back by onStart under "stringBuffer" the next time the home path starts.
     */
    SharedPreferences.Editor prefsEditor;
    private TextView backText;
    private Button nextButton;
    private ImageButton callButton;
    private TextView phoneText;
    private ImageView businessImage;
    private TextView address1Text;
    private TextView address2Text;
    private ImageView vehicleImage;
    private TextView statusText;
    private TextView prodLineText;
    private TextView issueTagText;
    private TextView unitNumberText;

    private RecyclerView popularRecycler;
    private RecyclerView otherRecycler;
    /**
     * Both loads assign this field twice. After a load it holds the adapter of the other-services
     * list.
     */
    private ServiceAdapter adapter;

    private TextView lineText;
    private TextView contactInfoText;
    private TextView servicesText;
    private TextView dateTimeText;
    private TextView confirmationText;

    /**
     * Ticked items whose mandatory flag is set (the "popular" JSON field), keyed by service code.
     * Ticking the same code again replaces the entry instead of adding a second one. openSelection
     * moves on only when this map or otherSelected is non-empty.
     */
    private Map<String, ServiceItem> popularSelected = new HashMap<>();
    private Map<String, ServiceItem> otherSelected = new HashMap<>();
    /**
     * A single map reused by openSelection: it is cleared and refilled from both selection maps on
     * each press.
     */
    private Map<String, ServiceItem> selectedService = new HashMap<>();
    /**
     * Each ticked code followed by a comma. Ticking 12 and then 345 gives "12,345,". The whole
     * buffer is saved under "stringBuffer" after every change.
     */
    private StringBuilder selectedBuffer = new StringBuilder();

    private RelativeLayout rootLayout;
    private LinearLayout carNumberLayout;
    private ScrollView scrollView;
    private RelativeLayout numbersLayout;
    /**
     * The vertical distance in pixels between the tops of numbersLayout and scrollView. It is
     * measured once after the first layout and is 0 until then. It is the starting height of
     * numbersLayout, which scrolling then shrinks.
     */
    private int scrollOffset = 0;
    /**
     * The host activity, set by onAttach and cleared in onDetach. onCreateView and
     * buildHomeRequestBody call its getArguments without a null check, so the host has to
     * implement NotificationListener.
     */
    private NotificationListener homeListener;
    /**
     * The decrypted short-lived token read in onViewCreated. handleAuthError treats the value
     * "Expired" as an auth failure.
     */
    private String authToken;
    private SharedPreferences prefs;

    /**
     * Both adapters share this listener. A tick puts the item into popularSelected or
     * otherSelected according to its mandatory flag and appends its code and a comma to
     * selectedBuffer. An untick removes the item from the same map and cuts the code out of the
     * buffer. Each change ends by saving the buffer, and a null item is ignored.
     */
    ServiceAdapter.ServiceSelectionListener selectionListener = new ServiceAdapter.ServiceSelectionListener() {
        @Override
        public void onServiceChecked(ServiceItem service) {
            if (service != null) {
                if (service.isMandatory()) {
                    popularSelected.put(service.getCode(), service);
                    selectedBuffer.append(service.getCode()).append(",");
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so the next read through bufferPrefs already sees the new
                    // buffer.
                    prefsEditor.putString("stringBuffer", String.valueOf(selectedBuffer));
                    prefsEditor.apply();

                } else {
                    otherSelected.put(service.getCode(), service);
                    selectedBuffer.append(service.getCode()).append(",");

                    prefsEditor.putString("stringBuffer", String.valueOf(selectedBuffer));
                    prefsEditor.apply();

                }
            }
        }

        @Override
        public void onServiceUnchecked(ServiceItem service) {
            if (service != null) {
                if (service.isMandatory()) {
                    popularSelected.remove(service.getCode());
                    // This deletes the code where it stands whole in the buffer, together with
                    // the comma that follows it.
                    int index = ("," + selectedBuffer).indexOf("," + service.getCode() + ",");
                    if (index != -1) {
                        selectedBuffer.delete(index, index + service.getCode().length() + 1);
                    }
                    prefsEditor.putString("stringBuffer", String.valueOf(selectedBuffer));
                    prefsEditor.apply();
                } else {
                    otherSelected.remove(service.getCode());
                    // Example: the buffer is "12,345," and 345 is removed. The prefixed text is
                    // ",12,345,", where ",345," is found at 3, which is also where "345" starts in
                    // the buffer. delete(3, 7) then leaves "12,". Only the first whole match is
                    // removed. An absent code leaves the buffer as it is, but the buffer is still
                    // saved.
                    int i = ("," + selectedBuffer).indexOf("," + service.getCode() + ",");
                    if (i != -1) {
                        selectedBuffer.delete(i, i + service.getCode().length() + 1);
                    }
                    prefsEditor.putString("stringBuffer", String.valueOf(selectedBuffer));
                    prefsEditor.apply();
                }
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflates with the container's context, so this code expects a non-null container.
        View itemRow = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_baselect_services, container, false);
        bindViews(itemRow);

        // Positions are known only after layout, so the offset is measured on the first global
        // layout. The listener removes itself straight away, so later layout passes do not measure
        // again.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                 scrollOffset = (int) scrollView.getY() - (int) numbersLayout.getY();
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // appointmentInfo is read here and again by bindCombinedData on the combined path.
        if (getArguments() != null) {
            appointmentInfo = getArguments().getParcelable("combinedAppointmentPojo");

        }
        if (homeListener.getArguments() != null) {
            fromPreventiveMaintenance = homeListener.getArguments().getBoolean("fromPreventiveMaintenance");

        }
        // Holds encrypted values stored under encrypted key names. The token, the request headers
        // and the psnId of both request bodies are read from it.
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        prefsEditor = getActivity().getSharedPreferences("stringbuffercheck", Context.MODE_PRIVATE).edit();
        bufferPrefs = getActivity().getSharedPreferences("stringbuffercheck", Context.MODE_PRIVATE);
        // The "stringBufferForPm" entry of this file is read when the edit response arrives.
        // Nothing in this class writes it.
        pmPrefs = getActivity().getSharedPreferences("stringBufferForPm", Context.MODE_PRIVATE);
        // The lists are created here, before any load, so the parse methods can clear and refill
        // them.
        popularServices = new ArrayList<>();
        otherServices = new ArrayList<>();

        setupScrollListener();
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A missing isHomeFragment flag counts as true, and the flag is passed on as it
                // was read.
                if (getArguments() != null && getArguments().getBoolean("isHomeFragment", true)) {

                    openSelection(true);
                } else {
                    openSelection(false);
                }
            }
        });
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });


        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the dashes that formatPhoneNumber inserted, so "555-123-4567" is dialled
                // as "5551234567". ACTION_DIAL opens the dialer with the number filled in and does
                // not place the call.
                String phone = phoneText.getText().toString().replaceAll("-", "");
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                startActivity(callIntent);

            }
        });

        return itemRow;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // prefs is read again here because onViewCreated decrypts the token from it.
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);

        try {
            // Every encrypted read in this class uses AesIvCipher on API 27 (O_MR1) and newer, and
            // AesKeyCipher below that. The preference key is the encrypted form of the plain name,
            // and the stored value is then decrypted. If decryption throws, authToken keeps its
            // previous value.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                authToken = AesIvCipher.decryptString("",prefs.getString(AesIvCipher.encryptString("","stToken"),""));
            }
            else
                authToken = AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES","stToken"),""));
        } catch (Exception excep) {
            Log.d("DecryptionEx:", excep.toString());
        }
    }

    @Override
    public void onStart() {
        // onStart runs each time the fragment becomes visible, so the header is bound and the
        // services are requested again on every start.
        super.onStart();
        /**
         * Checking if selection comes from Home Fragment and Bind selected services from Home to Appointment.
         * If Details filled by user and then service filled then selected Services are present in "stringBufferOld".
         * And when selecting currently then selected services will be "stringBuffer"
         */
        if (getArguments() != null && getArguments().getBoolean("isHomeFragment", true)) {
            // readArguments and bindVehicleData have to run before loadHomeServices, because the
            // request body reads serviceItem and vehicleData.
            readArguments();
            bindVehicleData();
            // Joins the saved buffer with the earlier codes; for example "12," and "345," give
            // "12,345,".
            selectedServices = bufferPrefs.getString("stringBuffer", "") + getArguments().getString("stringBufferOld");
            selectedCodes = new ArrayList<>();

            // split drops trailing empty strings, so "12,345," yields the codes 12 and 345. Text
            // with no comma at all yields no codes.
            if (selectedServices.contains(",")) {
                String[] serviceCodes = selectedServices.split(",");
                selectedCodes.addAll(Arrays.asList(serviceCodes));
            }
            loadHomeServices();

        }
        /**
         * If Details filled by user and then services are selected then selectedServices is present in a string.
         */
        else {

            bindCombinedData();

        }
    }

    /**
     * Method that Navigates user to previous fragment
     */
    private void navigateBack() {
        // The home path returns by popping the back stack. The combined path instead opens a new
        // ContactInfoFragment that carries the current data.
        if (getArguments() != null && getArguments().getBoolean("isHomeFragment", true)) {
            ((BaseActivity) getActivity()).getSupportFragmentManager().popBackStack();
        } else {

            ContactInfoFragment contactInfoFragment = new ContactInfoFragment();
            Bundle args = new Bundle();

            if (getArguments() != null) {
                // These three checks copy sourceKey only when its value is "no", "yes" or
                // neverValue. Any other value, or a missing one, is not passed on.
                if (Objects.equals(getArguments().getString(sourceKey), "no"))
                    args.putString(sourceKey, "no");
            }
            if (getArguments() != null) {
                if (Objects.equals(getArguments().getString(sourceKey), "yes"))
                    args.putString(sourceKey, "yes");
            }
            if (getArguments() != null) {
                if (Objects.equals(getArguments().getString(sourceKey), neverValue))
                    args.putString(sourceKey, neverValue);
            }
            // The flag is written as false rather than left out, because a missing flag is read as
            // true in this class.
            args.putBoolean("isHomeFragment", false);
            args.putParcelable("combinedAppointmentPojo", appointmentInfo);
            // The buffer is followed by selectedServices (none when null) without changing the
            // buffer, so later presses pass the same codes.
            args.putString("selectedServices", String.valueOf(selectedBuffer) + Objects.toString(selectedServices, ""));
            contactInfoFragment.setArguments(args);
            ((BaseActivity) getActivity()).replaceFragment(contactInfoFragment);

        }
    }

    /**
     * The argument key, shared by both navigations, whose value says where the flow started.
     */
    private String sourceKey = "fromHome";
    private String neverValue = "never";

    /**
     * Tag for request Queue
     */
    private static final String API_REQUEST_TAG = "book_appointment_services";

    /**
     * This method loads services related to vehicle
     */
    private void loadHomeServices() {
        servicesRequest = new RequestHelper(API_REQUEST_TAG);
        // Each of the three callbacks below dismisses this progress dialog.
        ProgressDialogHelper.getInstance().show(getContext());

        try {
            // 1 is the POST request method
            servicesRequest.requestJsonObject(1, "https://api.fleet-booking.example/v2.0/service/data/location/retrieveSupplierProvidedServices", buildHomeRequestBody(), buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {			// Handle response

                    try {
                        ProgressDialogHelper.getInstance().dismiss();

                        // The lists are filled before the adapters are built over them. The home
                        // path passes an empty PM code list as the adapters' third argument.
                        parseHomeServices(response);
                        // setHasFixedSize tells the RecyclerView that its own size does not depend
                        // on the adapter's content.
                        popularRecycler.setHasFixedSize(true);
                        popularRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
                        adapter = new ServiceAdapter(popularServices, selectionListener, "");
                        popularRecycler.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                        otherRecycler.setHasFixedSize(true);
                        otherRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
                        adapter = new ServiceAdapter(otherServices, selectionListener, "");
                        otherRecycler.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    } catch (Exception err) {
                        Log.d("error", err.getMessage() + "");
                    }
                }

                @Override
                public void onErrorResponse(String error) {							// Handle error response
                    ProgressDialogHelper.getInstance().dismiss();
                    // Records that a successful login should repeat the home load.
                    retryAction = 1;
                    handleAuthError(error);

                }

                @Override
                public void onBadResponse() {						// Handle bad response
                    // A bad response only closes the progress dialog and records no retry.
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });

            } catch (JSONException err) {
            Log.d("getServicesResponse", err.getMessage() + "");
        }
    }

    /**
     * This method bind required parameter int JSON Object
     *
     * @return JSONObject
     */
    private JSONObject buildHomeRequestBody() {

        // If psnID is not stored, the plain default "psnID" is what gets passed to decrypt.
        JSONObject homeServiceObject = new JSONObject();
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                homeServiceObject.put("psnId",AesIvCipher.decryptString("",prefs.getString(AesIvCipher.encryptString("","psnID"),"psnID")));
            }
            else
            {
                homeServiceObject.put("psnId",AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES","psnID"),"psnID")));
            }
            // vendorLocationId and supplierId come from the station's getImageUrl and
            // getPostalCode values.
            homeServiceObject.put("vendorLocationId", serviceItem.getImageUrl());
            homeServiceObject.put("unitNo", vehicleData.getUnitNo());
            homeServiceObject.put("supplierId", serviceItem.getPostalCode());
            // pmArray stays null unless the host arguments set fromPreventiveMaintenance. org.json
            // removes a key that is put with a null value, so the body then has no serviceItems at
            // all.
            JSONArray pmArray = null;

            if (homeListener.getArguments() != null && homeListener.getArguments().getBoolean("fromPreventiveMaintenance")) {
                // If "serviceItems" is not a valid JSON array this throws. The catch below logs
                // it, and the fields put so far are still sent.
                pmArray = new JSONArray(homeListener.getArguments().getString("serviceItems"));
            }

            homeServiceObject.put("serviceItems", pmArray);

        } catch (JSONException err) {
            Log.d("getReqSupplierService", err.getMessage() + "");
        }
        catch (Exception excep){
            Log.d("DecryptionEx:", excep.toString());
        }
        // The object is returned even after an exception, so it can be partly filled.
        return homeServiceObject;
    }

    /**
     * @return map of string for setting headers in a request
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Content-Type", "application/json");
         try {
             if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                 params.put("X-USER",AesIvCipher.decryptString("",prefs.getString(AesIvCipher.encryptString("","login"),"login")));
                 params.put("X-AUTH-LT",AesIvCipher.decryptString("",prefs.getString(AesIvCipher.encryptString("","ltToken"),"ltToken")));
                 params.put("X-AUTH-ST",AesIvCipher.decryptString("",prefs.getString(AesIvCipher.encryptString("","stToken"),"stToken")));
             } else {
                 params.put("X-USER",AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES","login"),"login")));
                 params.put("X-AUTH-LT",AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES","ltToken"),"ltToken")));
                 params.put("X-AUTH-ST",AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES","stToken"),"stToken")));

             }
             // This line sits inside the try, so a decryption failure also leaves out the device
             // type header and any token headers not yet added.
             params.put("X-DEVICETYPE", "ANDROID");
         }
         catch (Exception excep) {
             Log.d("DecryptionEx:", excep.toString());
         }

        return params;
    }

    /**
     * @return map of string for setting headers in a request
     */
    private HashMap<String, String> buildPmHeaders() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Content-Type", "application/json");
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                params.put("X-USER",AesIvCipher.decryptString("",prefs.getString(AesIvCipher.encryptString("","login"),"login")));
                params.put("X-AUTH-LT",AesIvCipher.decryptString("",prefs.getString(AesIvCipher.encryptString("","ltToken"),"ltToken")));
                params.put("X-AUTH-ST",AesIvCipher.decryptString("",prefs.getString(AesIvCipher.encryptString("","stToken"),"stToken")));
            } else {
                params.put("X-USER",AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES","login"),"login")));
                params.put("X-AUTH-LT",AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES","ltToken"),"ltToken")));
                params.put("X-AUTH-ST",AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES","stToken"),"stToken")));

            }

            params.put("X-DEVICETYPE", "ANDROID");

        }
        catch (Exception excep) {
            Log.d("DecryptionEx:", excep.toString());
        }
        return params;
    }

    /**
     * Reads the "stringbuffercheck" file that prefsEditor writes.
     */
    SharedPreferences bufferPrefs;
    SharedPreferences pmPrefs;

    /**
     * This method loads services related to vehicle
     */
    private void loadPmServices() {
        // Mirrors loadHomeServices, but posts the edit body and passes the PM code list through to
        // parsing and to the adapters.
        servicesRequest = new RequestHelper(API_REQUEST_TAG);
        ProgressDialogHelper.getInstance().show(getContext());

        try {
            // 1 is the POST request method
            servicesRequest.requestJsonObject(1, "https://api.fleet-booking.example/v2.0/service/data/location/retrieveSupplierProvidedServices", buildPmRequestBody(), buildPmHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {			// Handle response

                    try {

                        ProgressDialogHelper.getInstance().dismiss();
                        // The PM code list is read when the response arrives. It is a
                        // newline-separated list of service codes, and classifyService uses it to
                        // set time slots.
                        String stringBufferString = pmPrefs.getString("stringBufferForPm", "");

                        parseServicesPm(response, stringBufferString);
                        popularRecycler.setHasFixedSize(true);
                        popularRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
                        adapter = new ServiceAdapter(popularServices, selectionListener, stringBufferString);
                        popularRecycler.setAdapter(adapter);

                        otherRecycler.setHasFixedSize(true);
                        otherRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
                        adapter = new ServiceAdapter(otherServices, selectionListener, stringBufferString);
                        otherRecycler.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    } catch (Exception err) {
                        Log.d("error", err.getMessage() + "");
                    }

                }

                @Override
                public void onErrorResponse(String error) {							// Handle error response
                    ProgressDialogHelper.getInstance().dismiss();
                    // Records that a successful login should repeat the edit load.
                    retryAction = 2;
                    handleAuthError(error);
                }

                @Override
                public void onBadResponse() {						// Handle bad response
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });

        } catch (JSONException err) {
            Log.d("getServiceResponseHome", err.getMessage() + "");
        }
    }
    /**
     * Builds the edit body from appointmentInfo and sets "edit" to true, with no serviceItems. If
     * appointmentInfo is null, the NullPointerException is caught by the generic catch, and the
     * body carries only psnId.
     */
    private JSONObject buildPmRequestBody() {
        JSONObject homeServiceObject = new JSONObject();
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                homeServiceObject.put("psnId", AesIvCipher.decryptString("",prefs.getString(AesIvCipher.encryptString("","psnID"),"psnID")));
            }
            else {
                homeServiceObject.put("psnId", AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES","psnID"),"psnID")));
            }
             {
                homeServiceObject.put("vendorLocationId", appointmentInfo.getLocationId());
                homeServiceObject.put("unitNo", appointmentInfo.getUnitNo());
                homeServiceObject.put("supplierId", appointmentInfo.getSupplierId());
                homeServiceObject.put("edit", true);
            }
        } catch (JSONException excep) {
            Log.d("JSONException", excep.getMessage() + "");
        }
        catch (Exception excep) {
            Log.d("DecryptionEx:", excep.toString());
        }
        return homeServiceObject;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host becomes homeListener only when it implements NotificationListener.
        if (context instanceof NotificationListener) {
            homeListener = (NotificationListener) context;
        } else {
            // This is only logged, and homeListener stays null.
            String error = context.toString() + " must implement OnFragmentInteractionListener";
            Log.d("", error);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (homeListener != null) {
            // Sets the host's title to the appointment string.
            homeListener.updateState(getString(R.string.appointment), false);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        homeListener = null;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending requests tagged with API_REQUEST_TAG through the application object.
        XFDApplication.getInstance().cancelPendingRequests(API_REQUEST_TAG);
    }

    private void showSelectError() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        builder.setMessage(getResources().getString(R.string.select_one_service));

        builder.setNegativeButton(getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Not cancelable, so only the OK button closes the dialog.
        builder.setCancelable(false);
        AlertDialog dialog_showMessage;
        dialog_showMessage = builder.create();
        dialog_showMessage.show();
        // The colour is set after show, because AlertDialog creates its buttons only once it is
        // shown.
        dialog_showMessage.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat
                .getColor(getContext(), R.color.text_color_blue));
    }

    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // With no arguments the station header is left unfilled and serviceItem stays as it
            // was.
            loadServiceItem(bundle);
        }
    }

    /**
     *
     * @param bundle fragment arguments holding the selected service station
     */
    @SuppressLint("SetTextI18n")
    private void loadServiceItem(Bundle bundle) {
        serviceItem = bundle.getParcelable("serviceItem");

        if (serviceItem != null) {

            String phone = serviceItem.getPhone();
            // Skips formatting when the phone is null or the literal text "null".
            if (phone != null && !phone.equalsIgnoreCase("null")) {
               formatPhoneNumber(phone);
            }

            // The city line is hidden when the city is null, the text "null" or empty.
            if (serviceItem.getCity() != null && !serviceItem.getCity().equals("null") && !serviceItem.getCity().equals("")) {
                address1Text.setText(FleetCodeMapper.getOrEmpty(serviceItem.getCity()));

            }else
                address1Text.setVisibility(View.GONE);

            // The second address line reads "state, zip country", each part passed through
            // FleetCodeMapper.getOrEmpty.
            address2Text.setText(FleetCodeMapper.getOrEmpty( serviceItem.getState()) + ", "
                    + FleetCodeMapper.getOrEmpty(serviceItem.getZip())+" "+FleetCodeMapper.getOrEmpty( serviceItem.getCountry()));
            if (serviceItem.getBrand() != null && !serviceItem.getBrand().equals("") && !serviceItem.getBrand().equalsIgnoreCase("null")) {
                // The brand value is used as an image URL and downloaded off the main thread.
                new ImageLoadTask(businessImage).execute(new String[]{serviceItem.getBrand()});
            }
        }
    }

    /**
     * Fragments need a public no-argument constructor, because the system recreates them by
     * reflection.
     */
    public BaseSelectServicesFragment() {
        // Required empty public constructor
    }
    @SuppressLint("SetTextI18n")
    private void bindVehicleData() {

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Reads the vehicle the previous screen passed in. A null value leaves the vehicle
            // views as they are.
            vehicleData = bundle.getParcelable("vehicleData");

            if (vehicleData != null) {

                BitmapDrawable drawable;
                Bitmap bitmap = decodeBase64Bitmap(vehicleData.getVehicleImage());
                if (bitmap != null) {
                    drawable = new BitmapDrawable(getContext().getResources(), bitmap);
                    // Clearing the background resource removes any placeholder, so only the
                    // decoded photo shows.
                    vehicleImage.setBackgroundResource(0);
                    vehicleImage.setImageDrawable(drawable);
                }

                statusText.setText(FleetCodeMapper.getOrEmpty(vehicleData.getStatus()));
                // Shows "model year, product line, nameplate", separated by single spaces.
                prodLineText.setText( FleetCodeMapper.getOrEmpty(vehicleData.getModYr())+" "+FleetCodeMapper.getOrEmpty(vehicleData.getProdLine())+" "+FleetCodeMapper.getOrEmpty(vehicleData.getNmpl()));

                String identifier = FleetCodeMapper.getOrEmpty(vehicleData.getTagIssStCd() ) + " - " + FleetCodeMapper.getOrEmpty(vehicleData.getTagNo());
                // The identifier is " - " only when both parts map to empty, and in that case the
                // tag text is cleared. Otherwise both parts are trimmed, and a null part maps to
                // empty.
                if (!identifier.equalsIgnoreCase(" - ")) {
                    identifier = FleetCodeMapper.getOrEmpty(vehicleData.getTagIssStCd() ).trim() + " - " + FleetCodeMapper.getOrEmpty(vehicleData.getTagNo()).trim();
                    issueTagText.setText(identifier);
                } else {
                    issueTagText.setText("");
                }

                unitNumberText.setText("#"+ FleetCodeMapper.getOrEmpty(vehicleData.getUnitNo()));
            }
        }
    }

    /**
     * Returns null for null input. Base64.decode throws IllegalArgumentException on malformed
     * text, and decodeByteArray returns null when the bytes are not an image, so callers keep the
     * current image when the result is null.
     */
    private Bitmap decodeBase64Bitmap(String base64Text) {

        if (base64Text != null) {

            byte[] img = Base64.decode(base64Text, Base64.DEFAULT);

            return BitmapFactory.decodeByteArray(img, 0, img.length);
        }
        return null;

    }

    /**
     * Called from onCreateView before any listener is attached, because every listener uses these
     * fields.
     */
    public void bindViews(View view) {
        nextButton = view.findViewById(R.id.btn_next);
        backText = view.findViewById(R.id.txtxview_back);

        popularRecycler=view.findViewById(R.id.baselect_services_rv_popular_services);
        otherRecycler=view.findViewById(R.id.baselect_services_rv_othr_maintenance);

        callButton = view.findViewById(R.id.imgView_call);
        phoneText = view.findViewById(R.id.txtview_phone_number);
        businessImage = view.findViewById(R.id.imgview_business_name);
        address1Text = view.findViewById(R.id.txtview_address_1);
        address2Text = view.findViewById(R.id.txtview_address_2);
        vehicleImage = view.findViewById(R.id.imgView_vehicle_img);
        statusText = view.findViewById(R.id.txtview_status);
        prodLineText = view.findViewById(R.id.txtview_car_prodline);
        issueTagText = view.findViewById(R.id.txtview_issid_tag_no);
        unitNumberText = view.findViewById(R.id.txtvie_unit_number);
        contactInfoText = view.findViewById(R.id.txtview_contact_info);
        servicesText = view.findViewById(R.id.txtview_services);
        dateTimeText = view.findViewById(R.id.txtview_date_time);
        confirmationText = view.findViewById(R.id.txtview_confirmation);
        lineText = view.findViewById(R.id.txtview_line);
        // The ScrollView's id comes from a different R class than the other views.
        scrollView = view.findViewById(abbi.io.abbisdk.R.id.scrollView);
        rootLayout = view.findViewById(R.id.fragment_baselect_services_root);
        carNumberLayout = view.findViewById(R.id.ll_car_number);
        cardView = view.findViewById(R.id.card_view);
        // The card starts full width and 270 pixels tall with 20-pixel margins. The first scroll
        // event replaces these with WRAP_CONTENT params.
        RelativeLayout.LayoutParams cardLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 270);
        cardLP.setMargins(20, 20, 20, 20);
        cardView.setLayoutParams(cardLP);
        numbersLayout = view.findViewById(R.id.fragment_baselect_services_rl_numbers_texts);
    }

    private CardView cardView;

    private void setupScrollListener() {
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (scrollView != null) {
                    // scrollY is the scroll position in pixels, which the steps below map to card
                    // margins and header height.
                    int scrollY = scrollView.getScrollY();

                    ViewGroup.LayoutParams layoutParams = numbersLayout.getLayoutParams();
                    // While scrollY is at most 40 the card margins shrink and the header keeps its
                    // full height. Past 40 the margins stay at 0 and the header shrinks.
                    if (scrollY <= 40) {
                        RelativeLayout.LayoutParams cardLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Integer division: scrollY 0 gives margins of 20, 30 gives 5 and 40 gives
                        // 0.
                        int marginValue = 20 - scrollY / 2;
                        cardLP.setMargins(marginValue, marginValue, marginValue, marginValue);
                        cardView.setLayoutParams(cardLP);
                        layoutParams.height = scrollOffset;
                    } else {
                        RelativeLayout.LayoutParams cardLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        cardLP.setMargins(0, 0, 0, 0);
                        cardView.setLayoutParams(cardLP);
                        // With scrollOffset 100: scrollY 40 gives height 100, which joins the
                        // branch above without a jump; 90 gives 50; and 140 or more gives 0.
                        if (scrollY <= scrollOffset+ 40 ) {
                            layoutParams.height = scrollOffset + 40 - scrollY;
                        } else {
                            layoutParams.height = 0;
                        }
                    }
                    // The params are set again because changing their height field alone does not
                    // trigger a new layout.
                    numbersLayout.setLayoutParams(layoutParams);
                }
            }

        });
    }

    @SuppressLint("StaticFieldLeak")
    private class ImageLoadTask extends AsyncTask {

        ImageView imageView;

        ImageLoadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        /**
         * Opens the URL stream and decodes it. Any failure is logged and null is returned.
         */
        protected Bitmap downloadBitmap(String... url) {
            String urlDisplay = url[0];
            Bitmap mIcon11 = null;
            try {

                InputStream in =
                        new URL(urlDisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);

            } catch (Exception e) {
                Log.d("Error", e.getMessage());
            }
            return mIcon11;
        }

        protected void showBitmap(Bitmap bitmap){
            // A failed download leaves the ImageView as it was.
            if (bitmap!=null) {
                imageView.setImageBitmap(bitmap);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return downloadBitmap((String[])objects);
        }

        @Override
        protected void onPostExecute(Object bitmap) {
            showBitmap((Bitmap) bitmap);
        }
    }

    /**
     * The parameter shadows the TextView field of the same name, so the field is reached through
     * this.
     */
    private void formatPhoneNumber(String phoneText){
        if (phoneText.length() > 0 && !phoneText.contains("-")) {

            // This inserts dashes after the third and sixth digits. For example, "5551234567"
            // becomes "555-123-4567". The input needs at least 7 characters. Text that already
            // contains a dash is shown as it is, and so is empty text.
            phoneText = phoneText.substring(0, 3) + "-" + phoneText.substring(3);
            phoneText = phoneText.substring(0, 7) + "-" + phoneText.substring(7);
        }
        this.phoneText.setText(phoneText);
    }

    /**
     * Moves on to AppointmentDateTimeFragment only when at least one service is ticked or
     * preselected; otherwise it shows the select-one error.
     */
    private void openSelection(boolean isHomeFragment) {
        if ((popularSelected != null && !popularSelected.isEmpty()) || (otherSelected != null && !otherSelected.isEmpty())) {
            AppointmentDateTimeFragment dateTimeFragment = new AppointmentDateTimeFragment();
            Bundle args = new Bundle();
            if (getArguments() != null) {
                if (Objects.equals(getArguments().getString(sourceKey), "no"))
                    args.putString(sourceKey, "no");
            }
            if (getArguments() != null) {
                if (Objects.equals(getArguments().getString(sourceKey), "yes"))
                    args.putString(sourceKey, "yes");
            }
            if (getArguments() != null) {
                if (Objects.equals(getArguments().getString(sourceKey) , neverValue))
                    args.putString(sourceKey, neverValue);
            }
            args.putBoolean("isHomeFragment", isHomeFragment);
            // Both maps are merged into one, emptied first so a service cleared since an earlier
            // press is not sent. If the same code appears in both, the entry from otherSelected
            // wins. The merged map is sent as the popular service map.
            selectedService.clear();
            selectedService.putAll(popularSelected);
            selectedService.putAll(otherSelected);
            // serviceItem and vehicleData are null on the combined path, so the next step gets
            // null values there.
            args.putParcelable("serviceItem", serviceItem);
            args.putParcelable("vehicleData", vehicleData);
            // The buffer is followed by selectedServices (none when null) without changing the
            // buffer, so later presses pass the same codes.
            args.putString("selectedServices", String.valueOf(selectedBuffer) + Objects.toString(selectedServices, ""));
            args.putParcelable("combinedAppointmentPojo", appointmentInfo);
            // HashMap implements Serializable, so the cast succeeds.
            args.putSerializable("popularServiceMap" , (Serializable) selectedService);
            dateTimeFragment.setArguments(args);
            ((BaseActivity) getActivity()).replaceFragment(dateTimeFragment);
        } else {
            showSelectError();
        }

    }
    @SuppressLint("SetTextI18n")
    private void bindCombinedData() {
        if (getArguments() != null) {
            appointmentInfo = getArguments().getParcelable("combinedAppointmentPojo");
            selectedServices = getArguments().getString("selectedServices");

        }
        selectedCodes = new ArrayList<>();
        // Codes built by selectedBuffer always end in a comma, so a single code still passes this
        // check; for example "345," yields 345.
        if (selectedServices != null && selectedServices.contains(",")) {
            String[] serviceCodes = selectedServices.split(",");
            selectedCodes.addAll(Arrays.asList(serviceCodes));
        }

        if (appointmentInfo != null) {

            String phone = appointmentInfo.getPhoneNumber();
            if (phone != null && !phone.equalsIgnoreCase("null")) {
                formatPhoneNumber(phone);
            }

            address1Text.setText(FleetCodeMapper.getOrEmpty(appointmentInfo.getAddress()));
            // The second address line reads "city, state zip".
            address2Text.setText(FleetCodeMapper.getOrEmpty(appointmentInfo.getCity()) + ", "
            + FleetCodeMapper.getOrEmpty(appointmentInfo.getState()) +" "+ FleetCodeMapper.getOrEmpty(appointmentInfo.getZipCode()));
            if (appointmentInfo.getBusinessImageUrl() != null && !appointmentInfo.getBusinessImageUrl().equals("") && !appointmentInfo.getBusinessImageUrl().equalsIgnoreCase("null")) {
                new ImageLoadTask(businessImage).execute(new String[]{appointmentInfo.getBusinessImageUrl()});
            }

            BitmapDrawable drawable;
            Bitmap bitmap = decodeBase64Bitmap(appointmentInfo.getVehicleImage());
            if (bitmap != null) {
                drawable = new BitmapDrawable(getContext().getResources(), bitmap);
                vehicleImage.setBackgroundResource(0);
                vehicleImage.setImageDrawable(drawable);
            }

            statusText.setText(FleetCodeMapper.getOrEmpty(appointmentInfo.getStatus()));
            prodLineText.setText( FleetCodeMapper.getOrEmpty(appointmentInfo.getModYr())+" "
                    +FleetCodeMapper.getOrEmpty(appointmentInfo.getProdLine())+" "
                    +FleetCodeMapper.getOrEmpty(appointmentInfo.getNmpl()));

            String identifier = FleetCodeMapper.getOrEmpty(appointmentInfo.getTagIssStCd() ) + " - "
                    + FleetCodeMapper.getOrEmpty(appointmentInfo.getTagNo());
            if (!identifier.equalsIgnoreCase(" - ")) {
                identifier = FleetCodeMapper.getOrEmpty(appointmentInfo.getTagIssStCd() ).trim() + " - "
                        + FleetCodeMapper.getOrEmpty(appointmentInfo.getTagNo()).trim();
                issueTagText.setText(identifier);
            } else {
                issueTagText.setText("");
            }

            unitNumberText.setText("#"+ FleetCodeMapper.getOrEmpty(appointmentInfo.getUnitNo()));
        }

        // Runs even when appointmentInfo is null; the edit body then carries only psnId.
        loadPmServices();
    }


    /**
     * Turns the home response into popular and other lists. An item is ticked when the server says
     * so or when its code is in selectedCodes.
     */
    private void parseHomeServices(String response) {

        try {

            JSONObject jsonResponse = new JSONObject(response);
            // A missing "serviceCodes" array throws before the lists are cleared, so the earlier
            // lists stay on screen.
            JSONArray jsonCodesArray = jsonResponse.getJSONArray("serviceCodes");
            // onStart loads again each time the screen starts, so the lists are refilled, not added to.
            popularServices.clear();
            otherServices.clear();
            for (int i = 0; i < jsonCodesArray.length(); i++) {
                JSONObject jsonCodeObject = jsonCodesArray.getJSONObject(i);
                ServiceItem serviceItem = new ServiceItem();
                serviceItem.setKey(jsonCodeObject.getString("ataCode"));
                serviceItem.setDescription(jsonCodeObject.getString("ataDescription"));
                // Entries are copied field for field into ServiceItem; ataSubcode and
                // ataSubcodeDescription are stored through setDuration and setPrice.
                serviceItem.setDuration(jsonCodeObject.getString("ataSubcode"));
                serviceItem.setPrice(jsonCodeObject.getString("ataSubcodeDescription"));
                serviceItem.setSelected(jsonCodeObject.getBoolean("selected"));
                serviceItem.setMandatory(jsonCodeObject.getBoolean("popular"));
                serviceItem.setCode(jsonCodeObject.getString("supplierServiceId"));
                serviceItem.setTitle(jsonCodeObject.getString("supplierServiceDescription"));
                serviceItem.setAvailable(jsonCodeObject.getBoolean("enabled"));
                serviceItem.setPeriod(jsonCodeObject.getString("itmNbr"));
                if (selectedCodes != null && selectedCodes.contains(serviceItem.getCode())) {
                    serviceItem.setSelected(true);
                }

                // Example: an item that came in from preventive maintenance, is disabled and is
                // ticked gets "pm". If any of the three conditions fails, for instance the item is
                // enabled, it gets "adhoc".
                if (fromPreventiveMaintenance && !serviceItem.isAvailable() && serviceItem.isSelected()) {
                    serviceItem.setTimeSlot("pm");
                }else {
                    serviceItem.setTimeSlot("adhoc");
                }
                serviceItem.setIdentifier(jsonCodeObject.getString("prbCd"));
               // A missing key in any entry throws, which ends the loop. The items added before it
               // stay in the lists.
               addServiceToLists(serviceItem);
            }
        } catch (JSONException exc) {
            Log.d("JSONException", exc.getMessage() + "");
        }

    }

    /**
     * Works like parseHomeServices, but the time slot comes from the PM code list rather than from
     * the enabled flag.
     */
    private void parseServicesPm(String response, String stringBufferForPm) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray jsonCodesArray = jsonResponse.getJSONArray("serviceCodes");
            // onStart loads again each time the screen starts, so the lists are refilled, not added to.
            popularServices.clear();
            otherServices.clear();
            for (int i = 0; i < jsonCodesArray.length(); i++) {
                JSONObject jsonCodeObject = jsonCodesArray.getJSONObject(i);
                ServiceItem serviceItem = new ServiceItem();
                serviceItem.setKey(jsonCodeObject.getString("ataCode"));
                serviceItem.setDescription(jsonCodeObject.getString("ataDescription"));
                serviceItem.setDuration(jsonCodeObject.getString("ataSubcode"));
                serviceItem.setPrice(jsonCodeObject.getString("ataSubcodeDescription"));
                serviceItem.setSelected(jsonCodeObject.getBoolean("selected"));
                serviceItem.setMandatory(jsonCodeObject.getBoolean("popular"));
                serviceItem.setCode(jsonCodeObject.getString("supplierServiceId"));
                serviceItem.setTitle(jsonCodeObject.getString("supplierServiceDescription"));
                serviceItem.setAvailable(jsonCodeObject.getBoolean("enabled"));
                serviceItem.setPeriod(jsonCodeObject.getString("itmNbr"));
                serviceItem.setIdentifier(jsonCodeObject.getString("prbCd"));
                // Previously chosen codes are marked only on the combined path, that is, when the
                // arguments exist and the flag is false.
                if (getArguments() != null && !getArguments().getBoolean("isHomeFragment", true)) {
                    markIfSelected(serviceItem);
                }
                classifyService(serviceItem, stringBufferForPm);

            }
        } catch (JSONException exc) {
            Log.d("exception", exc.getMessage() + "");
        }
    }

    private void markIfSelected(ServiceItem serviceItem) {
        if (selectedCodes != null && selectedCodes.contains(serviceItem.getCode())) {
            serviceItem.setSelected(true);
        }
    }

    /**
     * Gives the item the "pm" slot when its code is in the newline-separated PM list, otherwise
     * "adhoc". It then files the item into its list and, if ticked, into its selection map.
     */
    private void classifyService(ServiceItem serviceItem,String stringBufferForPm) {
        ArrayList<String> services;
        services = new ArrayList<>();

        if (stringBufferForPm != null && !stringBufferForPm.isEmpty()) {
            // The list is rebuilt for every item. For example, "101\n202" makes code 202 a "pm"
            // item.
            String[] serviceStrings = stringBufferForPm.split("\n");
            services.addAll(Arrays.asList(serviceStrings));
        }

        if (services.contains(serviceItem.getCode())) {
                serviceItem.setTimeSlot("pm");
        }else {
            serviceItem.setTimeSlot("adhoc");
        }

        // The mandatory flag decides which RecyclerView shows the item.
        if (serviceItem.isMandatory()) {
            if (serviceItem.isSelected()) {
                popularSelected.put(serviceItem.getCode(), serviceItem);

            }
           popularServices.add(serviceItem);
        } else {
            if (serviceItem.isSelected()) {
                otherSelected.put(serviceItem.getCode(), serviceItem);

            }
            otherServices.add(serviceItem);
        }
   }

    /**
     * Items that arrive ticked are put straight into a selection map, so openSelection accepts
     * them without a user tap. Only the maps receive them, not selectedBuffer.
     */
    private void addServiceToLists(ServiceItem serviceItem) {

        if (serviceItem.isMandatory()) {
            if (serviceItem.isSelected()) {
                popularSelected.put(serviceItem.getCode(), serviceItem);

            }
            popularServices.add(serviceItem);
        } else {
            if (serviceItem.isSelected()) {
                otherSelected.put(serviceItem.getCode(), serviceItem);

            }
            otherServices.add(serviceItem);
        }

    }


    @Override
    public void onTouchIdSuccess() {
        // Repeats the load that failed, as recorded in retryAction. With 0 nothing is reloaded.
        if (retryAction == 1) {
            loadHomeServices();
        } else if (retryAction == 2) {
            loadPmServices();
        }
    }

    @Override
    public void onTouchIdFailure() {

        // The progress dialog may still be showing from handleAuthError.
        if (ProgressDialogHelper.getInstance() != null) {
            ProgressDialogHelper.getInstance().dismiss();
        }
        HomeFragment fragment = new HomeFragment();
        // HomeFragment is added on top of this fragment rather than replacing it. The back stack
        // entry lets Back remove it again.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.activity_base_frame_for_fragments, fragment);
        transaction.addToBackStack((String) null);
        transaction.commit();
        ((BaseActivity) getActivity()).selectNavigationItem(R.id.action_home);
    }

    public void handleAuthError(String error) {
        // A response counts as an auth failure when its text contains "401" or "AuthFailureError",
        // or when the stored token is "Expired". Any other error ends with the progress dialog
        // already dismissed and nothing else shown.
        if(error.contains("401") || error.contains("AuthFailureError") ||"Expired".equalsIgnoreCase(authToken)) {

            ProgressDialogHelper.getInstance().show(getContext());
            // This fragment is the dialog's listener, so onTouchIdSuccess or onTouchIdFailure
            // receives the result.
            DialogFragment dialog = TouchIdLoginFragment.newInstance(this);
            dialog.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");
            if (dialog.isVisible()) {
                ProgressDialogHelper.getInstance().dismiss();
            }
        }
    }
}
