/*
 * Shows the last booking screen, or one stored appointment, and sends the booking, the move or the
 * detail lookup as JSON requests. onViewCreated reads the arguments and picks one of three paths:
 * showBooking, showAppointment for a reschedule, or loadAppointment, which then calls
 * showAppointment in viewing mode. Both Confirm handlers build a body with putSchedule and hand it
 * to submit; every request takes its headers from buildHeaders. readSecret, and so every request,
 * depends on prefs, which onViewCreated sets before any of these run. Replies and failures come
 * back as a modal dialog from showMessage.
 */
package obronor.elementfleet.tech.obronor.bookappointment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.findservices.model.ServiceStation;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.FleetCodeMapper;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * The booking's last step and the appointment screen.
 * <ul>
 * <li>Booking (no "isHomeFragment" false): shows the station, vehicle, contact details, services,
 * day and time chosen on the earlier steps and, on Confirm, books them
 * (location/createAppointment).</li>
 * <li>Reschedule ("isRechedule" = "isRechedule", with "combinedAppointmentPojo"): shows the
 * appointment with the newly chosen day and time and, on Confirm, moves it
 * (location/updateAppointment).</li>
 * <li>Viewing ("isRechedule" = "notscheduled", with "appointmentId"; opened from notifications
 * and maintenance): loads the appointment (location/getAppointmentDetails) and offers to
 * reschedule it, which walks the booking screens again in edit mode.</li>
 * </ul>
 * The contact details come from the preferences ContactInfoFragment saved; the day, time,
 * drop-off choice and comments from the "date_time_info" preferences AppointmentDateTimeFragment
 * saved.
 */
public class BookAppointmentConfirmationFragment extends Fragment {

    /**
     * Tags every request this fragment makes, so onDestroy can cancel them by the same tag.
     */
    private static final String TAG = "book_appointment_confirmation";
    private static final String BASE_URL = "https://api.appointments.example/v2.0/service/data/location/";

    private TextView titleText;
    private TextView stationText;
    private TextView vehicleText;
    private TextView contactText;
    private TextView servicesText;
    private TextView dateTimeText;
    private TextView notesText;
    private Button confirmButton;
    private Button rescheduleButton;
    private NotificationListener listener;
    private SharedPreferences prefs;
    /**
     * The appointment being rescheduled or viewed; it stays null on the booking path.
     */
    private AppointmentDetails appointment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_appointment_confirmation, container, false);
        titleText = view.findViewById(R.id.book_confirm_title);
        stationText = view.findViewById(R.id.book_confirm_station);
        vehicleText = view.findViewById(R.id.book_confirm_vehicle);
        contactText = view.findViewById(R.id.book_confirm_contact);
        servicesText = view.findViewById(R.id.book_confirm_services);
        dateTimeText = view.findViewById(R.id.book_confirm_date_time);
        notesText = view.findViewById(R.id.book_confirm_notes);
        confirmButton = view.findViewById(R.id.book_confirm_btn_confirm);
        rescheduleButton = view.findViewById(R.id.book_confirm_btn_reschedule);
        view.findViewById(R.id.book_confirm_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns to the previous booking step by popping the back stack, not by
                // finishing the activity.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be set before any readSecret or buildHeaders call, because the encrypted contact,
        // ids and tokens are read from this file.
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        // With no arguments, an empty bundle is used, and that takes the booking branch because
        // isHomeFragment defaults to true there.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // Viewing mode hides both buttons until the record arrives; showAppointment shows
        // Reschedule again once loading succeeds.
        if ("notscheduled".equals(args.getString("isRechedule"))) {
            titleText.setText(R.string.appointment);
            confirmButton.setVisibility(View.GONE);
            rescheduleButton.setVisibility(View.GONE);
            loadAppointment(args.getString("appointmentId"));
        } else if (args.getBoolean("isHomeFragment", true)) {
            titleText.setText(R.string.book_confirm_title);
            rescheduleButton.setVisibility(View.GONE);
            showBooking(args);
        } else {
            titleText.setText(R.string.book_confirm_title);
            rescheduleButton.setVisibility(View.GONE);
            // If the parcelable is missing, showAppointment returns at once and the screen keeps
            // its layout defaults.
            appointment = args.getParcelable("combinedAppointmentPojo");
            showAppointment(appointment, false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // listener stays null when the host activity does not implement NotificationListener, so
        // onResume skips the state update.
        if (context instanceof NotificationListener) {
            listener = (NotificationListener) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) {
            listener.updateState(getString(R.string.appointment), false);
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
        // Requests still waiting when the fragment is destroyed are cancelled through the tag
        // given to each RequestHelper.
        XFDApplication.getInstance().cancelPendingRequests(TAG);
    }

    /** Booking: everything comes from the arguments and the saved preferences. */
    private void showBooking(Bundle args) {
        final ServiceStation station = args.getParcelable("serviceItem");
        final Vehicle vehicle = args.getParcelable("vehicleData");
        ArrayList<String> services = args.getStringArrayList("storeArrayList");
        // The day, time, drop-off choice and comments are read once when the screen opens, and the
        // Confirm handler sends the same captured values.
        SharedPreferences dateTime = getActivity().getSharedPreferences("date_time_info", Context.MODE_PRIVATE);
        final String date = dateTime.getString("selectedGridDate", "");
        final String time = dateTime.getString("selectedTime", "");
        // A missing choice counts as drop-off, and missing comments count as empty text.
        final boolean dropOff = dateTime.getBoolean("dropOff", true);
        final String comments = dateTime.getString("mCommentsVal", "");
        final String[] contact = readContact();

        if (station != null) {
            // A repair shop as FindServicesFragment keeps it and its detail screen shows it: the name in street, the
            // address in city, then city, state and zip in state, zip and country.
            stationText.setText(join("\n", station.getStreet(), station.getCity(),
                    join(" ", FleetCodeMapper.getOrEmpty(station.getState()) + ",", FleetCodeMapper.getOrEmpty(station.getZip()),
                            FleetCodeMapper.getOrEmpty(station.getCountry())),
                    station.getPhone()));
        }
        if (vehicle != null) {
            vehicleText.setText(join(" ", FleetCodeMapper.getOrEmpty(vehicle.getModYr()), FleetCodeMapper.getOrEmpty(vehicle.getProdLine()),
                    FleetCodeMapper.getOrEmpty(vehicle.getNmpl())) + "\n#" + FleetCodeMapper.getOrEmpty(vehicle.getUnitNo()));
        }
        // Missing contact values are read as "", so the name line can be just " ", which join
        // trims away and skips.
        contactText.setText(join("\n", contact[0] + " " + contact[1], contact[2], contact[3]));
        servicesText.setText(services != null ? TextUtils.join(", ", services) : "");
        dateTimeText.setText(date + " " + time);
        // The comments go on their own line only when they are not empty.
        notesText.setText(getString(dropOff ? R.string.book_drop_off : R.string.book_wait) + (comments.isEmpty() ? "" : "\n" + comments));

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject body = new JSONObject();
                try {
                    // If no psnID is stored, or decryption fails, the literal fallback "psnID" is
                    // sent.
                    body.put("psnId", readSecret("psnID", "psnID"));
                    body.put("unitNo", vehicle != null ? vehicle.getUnitNo() : "");
                    // The station's location, supplier and store ids, as the slot requests send them.
                    body.put("locationId", station != null ? station.getImageUrl() : "");
                    body.put("supplierId", station != null ? station.getPostalCode() : "");
                    body.put("storeNo", station != null ? station.getThumbnailUrl() : "");
                    body.put("vendorName", station != null ? station.getStreet() : "");
                    body.put("firstName", contact[0]);
                    body.put("lastName", contact[1]);
                    body.put("emailId", contact[2]);
                    body.put("phoneNumber", contact[3]);
                    body.put("odometerReading", prefs.getString("mOdometer", ""));
                    putSchedule(body, date, time, dropOff, comments);
                } catch (JSONException e) {
                    Log.d("JSONException", e.getMessage() + "");
                }
                // Runs whether or not a JSONException cut the body short, since the catch only
                // logs.
                submit("createAppointment", body, R.string.appointment_booked);
            }
        });
    }

    /** Viewing and rescheduling: the appointment record, with the newly chosen day and time when rescheduling. */
    private void showAppointment(final AppointmentDetails details, boolean viewing) {
        // Nothing is filled in for a null record, and no Confirm listener is set either.
        if (details == null) {
            return;
        }
        // Unlike the booking path, the record has separate vendor, address, city, state and zip
        // fields. join drops the empty ones, so a record with no address gives just the vendor,
        // the city line and the phone.
        stationText.setText(join("\n", details.getVendorName(), details.getAddress(),
                join(" ", FleetCodeMapper.getOrEmpty(details.getCity()), FleetCodeMapper.getOrEmpty(details.getState()),
                        FleetCodeMapper.getOrEmpty(details.getZipCode())), details.getPhoneNumber()));
        vehicleText.setText(join(" ", FleetCodeMapper.getOrEmpty(details.getModYr()), FleetCodeMapper.getOrEmpty(details.getProdLine()),
                FleetCodeMapper.getOrEmpty(details.getNmpl())) + "\n#" + FleetCodeMapper.getOrEmpty(details.getUnitNo()));
        contactText.setText(join("\n", details.getFirstName() + " " + details.getLastName(), details.getEmailId(),
                details.getDriverPhoneNumber()));
        ArrayList<String> services = getArguments() != null ? getArguments().getStringArrayList("storeArrayList") : null;
        // Rescheduling shows the services passed in the arguments when there are any. Viewing
        // always shows the record's own service names.
        servicesText.setText(services != null && !viewing ? TextUtils.join(", ", services) : FleetCodeMapper.getOrEmpty(details.getServiceNames()));
        if (viewing) {
            dateTimeText.setText(details.getAppointmentDate() + " " + details.getAppointmentTime());
            // "0" means the driver waits. Any other value, including a missing one, is shown as
            // drop-off. This matches putSchedule, which sends "1" or "0".
            notesText.setText(getString("0".equals(details.getDropOff()) ? R.string.book_wait : R.string.book_drop_off)
                    + (TextUtils.isEmpty(details.getComments()) || "null".equals(details.getComments()) ? "" : "\n" + details.getComments()));
            rescheduleButton.setVisibility(View.VISIBLE);
            rescheduleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReschedule(details);
                }
            });
            // Viewing stops here, so only the reschedule path reads date_time_info and wires
            // Confirm.
            return;
        }
        SharedPreferences dateTime = getActivity().getSharedPreferences("date_time_info", Context.MODE_PRIVATE);
        final String date = dateTime.getString("selectedGridDate", "");
        final String time = dateTime.getString("selectedTime", "");
        final boolean dropOff = dateTime.getBoolean("dropOff", true);
        final String comments = dateTime.getString("mCommentsVal", "");
        dateTimeText.setText(date + " " + time);
        notesText.setText(getString(dropOff ? R.string.book_drop_off : R.string.book_wait) + (comments.isEmpty() ? "" : "\n" + comments));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject body = new JSONObject();
                try {
                    body.put("psnId", readSecret("psnID", "psnID"));
                    // Only the id and the new schedule are sent; the station, vehicle and contact
                    // stay as stored.
                    body.put("appointmentId", details.getAppointmentId());
                    putSchedule(body, date, time, dropOff, comments);
                } catch (JSONException e) {
                    Log.d("JSONException", e.getMessage() + "");
                }
                submit("updateAppointment", body, R.string.appointment_rescheduled);
            }
        });
    }

    /** The day, time, drop-off choice, comments and chosen services of a booking request. */
    private void putSchedule(JSONObject body, String date, String time, boolean dropOff, String comments) throws JSONException {
        body.put("appointmentDate", date);
        body.put("appointmentTime", time);
        // Sent as the strings "1" and "0", not as a JSON boolean.
        body.put("dropOff", dropOff ? "1" : "0");
        body.put("comments", comments);
        JSONArray codes = new JSONArray();
        // The chosen services come from the arguments' popularServiceMap, in the map's own
        // iteration order.
        Map<String, ServiceItem> chosen = getArguments() != null
                ? (Map<String, ServiceItem>) getArguments().getSerializable("popularServiceMap") : null;
        if (chosen != null) {
            for (ServiceItem item : chosen.values()) {
                codes.put(new JSONObject().put("supplierServiceId", item.getCode())
                        .put("supplierServiceDescription", item.getTitle())
                        .put("ataCode", item.getKey())
                        .put("ataDescription", item.getDescription()));
            }
        }
        // Even with no map, an empty serviceCodes array is sent inside appointmentServices, for
        // example {"serviceCodes":[]}.
        body.put("appointmentServices", new JSONObject().put("serviceCodes", codes));
    }

    /**
     * Sends the booking or the move. The server answers with the stored appointment, or with
     * "booked" false and a message when the time is no longer open; the message is shown and the
     * user can go back and pick another time.
     */
    private void submit(String path, JSONObject body, final int doneMessage) {
        ProgressDialogHelper.getInstance().show(getContext());
        try {
            new RequestHelper(TAG).requestJsonObject(1, BASE_URL + path, body, buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) throws JSONException {
                    // Each callback dismisses the progress dialog first, so it never outlives the
                    // request.
                    ProgressDialogHelper.getInstance().dismiss();
                    JSONObject result = new JSONObject(response);
                    // A reply without a booked field counts as booked.
                    // {"booked":false,"message":"Slot taken"} shows "Slot taken" and stays on this
                    // screen, while a success fills the date and time into doneMessage.
                    if (result.optBoolean("booked", true)) {
                        showMessage(getString(doneMessage, result.optString("appointmentDate"), result.optString("appointmentTime")), true);
                    } else {
                        showMessage(result.optString("message"), false);
                    }
                }

                @Override
                public void onErrorResponse(String error) {
                    ProgressDialogHelper.getInstance().dismiss();
                    showMessage(getString(R.string.book_failed), false);
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (Exception e) {
            ProgressDialogHelper.getInstance().dismiss();
            Log.d(TAG, e.toString());
        }
    }

    private void loadAppointment(String appointmentId) {
        ProgressDialogHelper.getInstance().show(getContext());
        try {
            JSONObject body = new JSONObject().put("appointmentId", appointmentId);
            new RequestHelper(TAG).requestJsonObject(1, BASE_URL + "getAppointmentDetails", body, buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) throws JSONException {
                    ProgressDialogHelper.getInstance().dismiss();
                    // Kept in the field as well, so the loaded record outlives this callback.
                    appointment = new AppointmentDetails(new JSONObject(response));
                    showAppointment(appointment, true);
                }

                @Override
                public void onErrorResponse(String error) {
                    ProgressDialogHelper.getInstance().dismiss();
                    // A failed lookup leaves the buttons hidden, so the user can only read the
                    // error and go back.
                    showMessage(getString(R.string.book_failed), false);
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (JSONException e) {
            ProgressDialogHelper.getInstance().dismiss();
            Log.d(TAG, e.toString());
        }
    }

    /** The reschedule entry: the contact step in edit mode, with the appointment. */
    private void openReschedule(AppointmentDetails details) {
        ContactInfoFragment fragment = new ContactInfoFragment();
        Bundle args = new Bundle();
        // fromHome is passed on only when this screen received it, so the flow keeps track of
        // where it started.
        String fromHome = getArguments() != null ? getArguments().getString("fromHome") : null;
        if (fromHome != null) {
            args.putString("fromHome", fromHome);
        }
        // These are the same keys onViewCreated's reschedule branch reads: isHomeFragment false
        // together with combinedAppointmentPojo.
        args.putBoolean("isHomeFragment", false);
        args.putParcelable("combinedAppointmentPojo", details);
        fragment.setArguments(args);
        ((BaseActivity) getActivity()).replaceFragment(fragment);
    }

    private void showMessage(String message, final boolean done) {
        // Replies can arrive after the fragment has left its activity; the dialog is then skipped
        // instead of being built without a context.
        if (getActivity() == null) {
            return;
        }
        // It cannot be cancelled, so the user must press OK, and for a finished booking that is
        // the step that leads home.
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Only a successful booking or move sends the user to the home tab;
                        // failures leave them on this screen to choose again.
                        if (done && getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).selectNavigationItem(R.id.action_home);
                        }
                    }
                })
                .create();
        dialog.show();
    }

    /** First name, last name, e-mail and phone as ContactInfoFragment saved them. */
    private String[] readContact() {
        // Each value falls back to "" when missing or unreadable, so the array always holds four
        // strings.
        return new String[]{readSecret("firstName", ""), readSecret("lastName", ""), readSecret("mEmailStr", ""),
                readSecret("mPhoneNumber", "")};
    }

    /** A preference stored under an encrypted key with an encrypted value (the cipher by API level). */
    private String readSecret(String key, String fallback) {
        try {
            // The API level picks the cipher for both the key lookup and the decryption, so a
            // value can only be read by the same cipher that wrote it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // The preference name is the encrypted form of key, so lookups work only if
                // encryption gives the same output for the same key each time.
                String stored = prefs.getString(AesIvCipher.encryptString("", key), null);
                return stored == null ? fallback : AesIvCipher.decryptString("", stored);
            }
            String stored = prefs.getString(AesKeyCipher.encryptString("AES", key), null);
            return stored == null ? fallback : AesKeyCipher.decryptString("AES", stored);
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
            return fallback;
        }
    }

    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // Each header falls back to its own key name when nothing is stored, so the headers are
        // never null.
        headers.put("X-USER", readSecret("login", "login"));
        headers.put("X-AUTH-LT", readSecret("ltToken", "ltToken"));
        headers.put("X-AUTH-ST", readSecret("stToken", "stToken"));
        headers.put("X-DEVICETYPE", "ANDROID");
        return headers;
    }

    /** The non-empty parts, joined. */
    private static String join(String separator, String... parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            // Null, blank and the text "null" are dropped, and kept parts are trimmed. For
            // example, join("\n", " A ", null, "null", "B") gives "A\nB".
            if (part != null && !part.trim().isEmpty() && !"null".equals(part)) {
                // The separator goes only between kept parts, so there is never a leading or
                // trailing separator.
                out.append(out.length() > 0 ? separator : "").append(part.trim());
            }
        }
        return out.toString();
    }
}
