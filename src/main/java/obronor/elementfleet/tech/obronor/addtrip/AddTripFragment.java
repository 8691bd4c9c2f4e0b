/*
 * Shows a form for a trip's type, day, distance, note, vehicle and start and end places, prefilled
 * from a given trip or blank for a new one. Save validates the form, then posts either an update
 * body or an insert body. The choice depends on whether the trip already has a server id and is
 * not flagged as selected. Headers and user fields come from values decrypted out of the shared
 * preferences, with the cipher class chosen by API level. On success, close pops this screen,
 * drops a selected trip's local copy by its label and tells the trip logs underneath to refresh.
 */
package obronor.elementfleet.tech.obronor.addtrip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.elementfleet.obronor.R;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import obronor.elementfleet.tech.obronor.mileagereporting.model.MileageData;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * Adds a trip by hand, or edits (classifies) a trip from the trip logs. Drawn over TripLogsFragment,
 * which opens it with the trip to edit (null for a new trip), the driver's vehicles and their
 * mileage data. A trip already on the server is updated (data/triptracker/updateTripTrackLog); a
 * new trip, or one recorded on this device and not yet uploaded, is stored
 * (data/triptracker/storeTripTrackLog). The trip logs are refreshed when this screen closes.
 */
public class AddTripFragment extends Fragment {

    /**
     * Argument keys; the three lists are stored as Serializable so they survive the fragment being
     * recreated.
     */
    private static final String ARG_TRIPS = "add_trip_trips";
    private static final String ARG_VEHICLES = "add_trip_vehicles";
    private static final String ARG_REPORTS = "add_trip_reports";
    private static final String REQUEST_TAG = "add_trip";
    /**
     * Trip type codes; they are compared with the trip's type code when prefilling and sent back
     * as astTripTypCd.
     */
    private static final String PERSONAL = "2";
    private static final String BUSINESS = "3";

    /**
     * Null means a new trip is being added.
     */
    private Trip trip;
    private ArrayList<TripRecord> vehicles;
    private ArrayList<MileageData> reports;
    /**
     * Index into reports, not vehicles; it is kept equal to the adapter's highlighted position.
     */
    private int selectedVehicle = 0;
    /**
     * Set only when the user picks a suggestion; while null, the insert body falls back to the
     * trip's stored coordinates.
     */
    private Place startPlace, endPlace;
    private AddressAutocompleteFragment startLocation, endLocation;
    private RadioButton personalRadio, businessRadio;
    private EditText dateEdit, distanceEdit, noteEdit;
    private TextView errorText;
    private MileageCarAdapter carAdapter;
    private SharedPreferences prefs;

    public static AddTripFragment newInstance(ArrayList<Trip> trips, ArrayList<TripRecord> vehicles, ArrayList<MileageData> reports) {
        AddTripFragment fragment = new AddTripFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TRIPS, trips);
        args.putSerializable(ARG_VEHICLES, vehicles);
        args.putSerializable(ARG_REPORTS, reports);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<Trip> trips = (ArrayList<Trip>) getArguments().getSerializable(ARG_TRIPS);
        // Only the first trip of the list is used.
        trip = (trips == null || trips.isEmpty()) ? null : trips.get(0);
        vehicles = (ArrayList<TripRecord>) getArguments().getSerializable(ARG_VEHICLES);
        reports = (ArrayList<MileageData>) getArguments().getSerializable(ARG_REPORTS);
        // A missing list becomes empty, so the prefill loop, the adapter and assetId need no null
        // checks.
        if (reports == null)
            reports = new ArrayList<>();
        // The same preferences file the launcher reads the session token from; it also holds
        // login, psnID, ltToken, deviceId and corpCode.
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_trip, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.add_trip_title_text)).setText(trip == null ? R.string.add_trip_title : R.string.edit_trip_title);
        personalRadio = view.findViewById(R.id.add_trip_personal_radio);
        businessRadio = view.findViewById(R.id.add_trip_business_radio);
        dateEdit = view.findViewById(R.id.add_trip_date_edit);
        distanceEdit = view.findViewById(R.id.add_trip_distance_edit);
        noteEdit = view.findViewById(R.id.add_trip_note_edit);
        errorText = view.findViewById(R.id.add_trip_error_text);

        if (trip != null) {
            // A trip whose type is neither code leaves both buttons unchecked, so validate rejects
            // it until a type is picked.
            personalRadio.setChecked(PERSONAL.equals(trip.getTripTypeCode()));
            businessRadio.setChecked(BUSINESS.equals(trip.getTripTypeCode()));
            dateEdit.setText(trip.getStartDatePart());
            distanceEdit.setText(trip.getDistance());
            // Any note that contains the text "null" is shown as empty.
            noteEdit.setText(trip.getNote() == null || trip.getNote().contains("null") ? "" : trip.getNote());
            // The last report whose vehicle id matches the trip's asset wins; with no match, the
            // first vehicle stays selected.
            for (int i = 0; i < reports.size(); i++) {
                if (reports.get(i).getVehicleId() != null && reports.get(i).getVehicleId().equals(trip.getAssetId()))
                    selectedVehicle = i;
            }
        } else {
            // Today in the same pattern that parseDate accepts.
            dateEdit.setText(NetworkUtils.getFormattedDate("yyyy-MM-dd"));
        }

        RecyclerView vehicleRecycler = view.findViewById(R.id.add_trip_vehicle_recycler);
        vehicleRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        carAdapter = new MileageCarAdapter(getActivity(), reports);
        carAdapter.setSelectedPosition(selectedVehicle);
        vehicleRecycler.setAdapter(carAdapter);
        // Click handling is attached to each child as it attaches and removed as it detaches, so a
        // recycled view always carries the current listener.
        vehicleRecycler.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View child) {
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A child that is being removed has no adapter position and yields a
                        // negative value, which the guard ignores.
                        int position = ((RecyclerView) v.getParent()).getChildAdapterPosition(v);
                        if (position >= 0) {
                            selectedVehicle = position;
                            carAdapter.setSelectedPosition(position);
                            // Rebinds every card so the highlight moves from the old vehicle to
                            // the new one.
                            carAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View child) {
                child.setOnClickListener(null);
            }
        });

        // On a fresh start the two address fields are created; after recreation the child fragment
        // manager has already restored them, so they are looked up by container instead of being
        // added twice.
        if (savedInstanceState == null) {
            startLocation = AddressAutocompleteFragment.newInstance(getString(R.string.add_trip_start_hint),
                    trip == null ? "" : NetworkUtils.buildAddressLines(trip)[0]);
            endLocation = AddressAutocompleteFragment.newInstance(getString(R.string.add_trip_end_hint),
                    trip == null ? "" : NetworkUtils.buildAddressLines(trip)[1]);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.add_trip_start_container, startLocation)
                    .add(R.id.add_trip_end_container, endLocation)
                    .commit();
        } else {
            startLocation = (AddressAutocompleteFragment) getChildFragmentManager().findFragmentById(R.id.add_trip_start_container);
            endLocation = (AddressAutocompleteFragment) getChildFragmentManager().findFragmentById(R.id.add_trip_end_container);
        }
        // Listeners are set in both branches because restored child fragments still need a
        // reference back to this instance.
        startLocation.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                startPlace = place;
                startLocation.setInputText(place.getName());
            }

            @Override
            public void onError(Status status) {
                Log.d("AddTripFragment", String.valueOf(status));
            }
        });
        endLocation.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                endPlace = place;
                endLocation.setInputText(place.getName());
            }

            @Override
            public void onError(Status status) {
                Log.d("AddTripFragment", String.valueOf(status));
            }
        });

        view.findViewById(R.id.add_trip_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(false);
            }
        });
        view.findViewById(R.id.add_trip_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /** Checks the form; shows the first problem and returns false when the trip can't be saved. */
    private boolean validate() {
        // 0 means no error; the checks run in order (type, date, distance), and only the first
        // failure is shown.
        int error = 0;
        if (!personalRadio.isChecked() && !businessRadio.isChecked()) {
            error = R.string.add_trip_type_error;
        } else if (parseDate(dateEdit.getText().toString()) == null) {
            error = R.string.add_trip_date_error;
        } else {
            try {
                // "0" or "-3" fails, "abc" fails through the exception, and "12.5" passes.
                if (Double.parseDouble(distanceEdit.getText().toString().trim()) <= 0)
                    error = R.string.add_trip_distance_error;
            } catch (NumberFormatException e) {
                error = R.string.add_trip_distance_error;
            }
        }
        if (error != 0) {
            errorText.setText(error);
            errorText.setVisibility(View.VISIBLE);
            return false;
        }
        errorText.setVisibility(View.GONE);
        return true;
    }

    private static java.util.Date parseDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Strict parsing rejects a day past the month's end instead of rolling it into the next
        // month.
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    private void save() {
        if (!validate())
            return;
        // An update needs a trip with a non-empty id that is not flagged as selected; a new trip
        // and a selected trip are both sent as an insert.
        boolean onServer = trip != null && !trip.isSelected() && trip.getTripId() != null && !trip.getTripId().isEmpty();
        String url = onServer ? "https://api.tripservice.example/v2.0/service/data/triptracker/updateTripTrackLog"
                : "https://api.tripservice.example/v2.0/service/data/triptracker/storeTripTrackLog";
        JSONObject body = onServer ? buildUpdateBody() : buildInsertBody();
        // The dialog is shown before the request, and each result path below dismisses it.
        ProgressDialogHelper.getInstance().show(getContext());
        try {
            new RequestHelper(REQUEST_TAG).requestJsonObject(Request.Method.POST, url, body, buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    ProgressDialogHelper.getInstance().dismiss();
                    boolean stored = false;
                    try {
                        // A body that cannot be parsed, or that lacks a true Status, counts as a
                        // failure and keeps the user on the form.
                        stored = new JSONObject(response).optBoolean("Status");
                    } catch (Exception e) {
                        Log.d("AddTripFragment", e.toString());
                    }
                    if (stored) {
                        close(true);
                    } else {
                        // The error dialog uses the stored corpCode, or the text "corpCode" when
                        // none is stored.
                        NetworkUtils.showErrorDialog(prefs.getString("corpCode", "corpCode"), getContext());
                    }
                }

                @Override
                public void onErrorResponse(String error) {
                    ProgressDialogHelper.getInstance().dismiss();
                    NetworkUtils.showErrorDialog(prefs.getString("corpCode", "corpCode"), getContext());
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                    NetworkUtils.showErrorDialog(prefs.getString("corpCode", "corpCode"), getContext());
                }
            });
        } catch (Exception e) {
            // If building or sending the request throws, the dialog is closed and the form stays
            // open without a message.
            ProgressDialogHelper.getInstance().dismiss();
            Log.d("AddTripFragment", e.toString());
        }
    }

    private String typeCode() {
        // validate has already made sure one button is checked, so anything but business is
        // personal.
        return businessRadio.isChecked() ? BUSINESS : PERSONAL;
    }

    private String assetId() {
        // Fallback order: the selected report's vehicle, then the first vehicle, then the trip's
        // asset, then an empty string.
        if (selectedVehicle < reports.size())
            return reports.get(selectedVehicle).getVehicleId();
        if (vehicles != null && !vehicles.isEmpty())
            return vehicles.get(0).getVehicleId();
        return trip == null ? "" : trip.getAssetId();
    }

    private String login() {
        try {
            // Preference keys are stored encrypted too, so the key name is encrypted before the
            // lookup; API 27 (O_MR1) and up use AesIvCipher, as the launcher does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                return AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login"));
            return AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login"));
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
            // An empty login is used when decryption fails.
            return "";
        }
    }

    private String encodeBase64(String text) {
        // Encodes with the platform's default charset; NO_WRAP keeps the result on one line inside
        // the JSON.
        return android.util.Base64.encodeToString(text.getBytes(), android.util.Base64.NO_WRAP);
    }

    private JSONObject buildUpdateBody() {
        JSONObject body = new JSONObject();
        try {
            JSONObject update = new JSONObject();
            // The id, subtype and device id are kept from the trip; only the type, vehicle, note
            // and distance come from the form.
            update.put("tripId", trip.getTripId());
            update.put("astId", assetId());
            update.put("astTripTypCd", typeCode());
            update.put("astTripSubtypCd", trip.getTripSubtypeCode());
            update.put("tripNote", encodeBase64(noteEdit.getText().toString()));
            update.put("tripDistAmt", distanceEdit.getText().toString().trim());
            update.put("rowDelInd", "0");
            update.put("deviceId", trip.getDeviceId());
            update.put("auditUpdatePgm", "Android App");
            update.put("auditUsername", login());
            // The server takes a list of update criteria; this screen always sends exactly one.
            body.put("tripTrackerUpdateCriteria", new JSONArray().put(update));
        } catch (Exception e) {
            // A JSON failure is logged and the body built so far is still returned and sent.
            Log.d("AddTripFragment", e.toString());
        }
        return body;
    }

    private JSONObject location(double latitude, double longitude, String address, int type) throws org.json.JSONException {
        JSONObject location = new JSONObject();
        // Four decimals in the US locale, so the separator is always a dot: 45.123456 becomes
        // "45.1235".
        location.put("locLatitudeVal", String.format(Locale.US, "%.4f", latitude));
        location.put("locLongitudeVal", String.format(Locale.US, "%.4f", longitude));
        location.put("locAddrLine1", encodeBase64(address));
        location.put("locAddrLine2", "");
        // type is 1 for the start and 2 for the end, used as both the location type and its
        // sequence number.
        location.put("astTripLocTypCd", type);
        location.put("locSeqNo", type);
        return location;
    }

    private JSONObject buildInsertBody() {
        JSONObject body = new JSONObject();
        try {
            // The start and end both become the chosen day at 00:00:00, since the form has no time
            // of day.
            String date = dateEdit.getText().toString().trim() + " 00:00:00";
            JSONObject insert = new JSONObject();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // The person id is read and decrypted the same way as the login.
                insert.put("psnId", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID")));
            } else {
                insert.put("psnId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
            }
            insert.put("astId", assetId());
            insert.put("action", "Insert");
            insert.put("astTripTypCd", typeCode());
            insert.put("astTripSubtypCd", "0");
            insert.put("tripDistAmt", distanceEdit.getText().toString().trim());
            insert.put("tripDurationAmt", "0");
            insert.put("tripNote", encodeBase64(noteEdit.getText().toString()));
            insert.put("tripStartDt", date);
            insert.put("tripEndDt", date);
            insert.put("rowDelInd", 0);
            // Read as stored under a plain key, unlike the encrypted values.
            insert.put("deviceId", prefs.getString("deviceId", "deviceId"));
            insert.put("userNm", login());
            insert.put("tripTrackingAutoInd", "1");
            insert.put("auditInsertPgm", "Android App");
            if (trip != null && trip.getLabel() != null)
                insert.put("tripIdentifier", trip.getLabel());
            JSONArray locations = new JSONArray();
            // Each end prefers a picked place, then the trip's stored coordinates; with neither,
            // that end is left out and the list may be empty.
            if (startPlace != null && startPlace.getLatLng() != null) {
                locations.put(location(startPlace.getLatLng().latitude, startPlace.getLatLng().longitude, startLocation.getText(), 1));
            } else if (trip != null && trip.getLatitude() != null && !trip.getLatitude().isEmpty()) {
                locations.put(location(Double.parseDouble(trip.getLatitude()), Double.parseDouble(trip.getLongitude()), startLocation.getText(), 1));
            }
            if (endPlace != null && endPlace.getLatLng() != null) {
                locations.put(location(endPlace.getLatLng().latitude, endPlace.getLatLng().longitude, endLocation.getText(), 2));
            } else if (trip != null && trip.getLatitudeSecond() != null && !trip.getLatitudeSecond().isEmpty()) {
                locations.put(location(Double.parseDouble(trip.getLatitudeSecond()), Double.parseDouble(trip.getLongitudeSecond()), endLocation.getText(), 2));
            }
            insert.put("assetTripLocationList", locations);
            body.put("tripTrackerInsertCriteria", new JSONArray().put(insert));
        } catch (Exception e) {
            Log.d("AddTripFragment", e.toString());
        }
        return body;
    }

    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        headers.put("X-USER", login());
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken")));
            else
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return headers;
    }

    /**
     * Leaves this screen. After a save, a trip recorded on this device is dropped from the local
     * tables (the server has it now) and the trip logs are fetched again.
     */
    private void close(boolean saved) {
        FragmentManager fragmentManager = getFragmentManager();
        // A fragment that is already detached has no manager, so nothing is done.
        if (fragmentManager == null)
            return;
        // Removes this screen synchronously, so the fragment list below already shows what lies
        // underneath.
        fragmentManager.popBackStackImmediate();
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof TripLogsFragment) {
                // The local copy is deleted only after a successful save of a selected trip with a
                // label; the refresh is told whether a save happened.
                if (saved && trip != null && trip.isSelected() && trip.getLabel() != null)
                    ((TripLogsFragment) fragment).deleteTripData(trip.getLabel());
                ((TripLogsFragment) fragment).refresh(saved);
            }
        }
    }
}
