/*
 * Shows a pager of vehicle cards for the unit numbers saved in shared preferences, lets the user
 * pick one vehicle and a past pickup date, and posts that date to the server. onCreateView reads
 * the session token and wires the cancel, confirm, date and pager handlers; onViewCreated then
 * calls loadVehicles, whose response fills vehicles before setupPager builds the adapter.
 * currentIndex, set by pager clicks, decides which vehicle both the date picker and
 * buildDeliveryBody use, and dealerDate, set by the picker, is the date that is submitted. An auth
 * failure while loading opens the fingerprint login dialog, whose success callback reloads the
 * vehicles and whose failure returns to the home screen.
 */
package obronor.elementfleet.tech.obronor;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.home.HomeFragment;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.vehicle.ClickableViewPager;
import obronor.elementfleet.tech.obronor.vehicle.Vehicle;
import obronor.elementfleet.tech.obronor.vehicle.VehicleCardPagerAdapter;

/**
 * Implements TouchIdListener so the login dialog opened by reauthenticate can report back through
 * onTouchIdSuccess and onTouchIdFailure.
 */
public class DeliveryConfirmFragment extends Fragment implements TouchIdListener {

    /**
     * Filled from the preference string set in onCreateView; buildVehicleRequestBody joins these
     * into the unitNo request field.
     */
    ArrayList<String> unitNumbers = new ArrayList<>();
    /**
     * Vehicles appended from the load response in response order; pager positions and currentIndex
     * both index into this list.
     */
    ArrayList<Vehicle> vehicles = new ArrayList<>();
    /**
     * Starts at 0, matching the card that setupPager highlights, and changes only when a pager
     * card is clicked.
     */
    int currentIndex = 0;
    Button confirmButton;
    TextView cancelText;
    /**
     * Rebuilt on every tap of the date field, so each opening gets the current vehicle's minimum
     * date.
     */
    DatePickerDialog datePicker;
    VehicleCardPagerAdapter adapter;
    private ClickableViewPager vehiclePager;
    ArrayList<Vehicle> vehicleCache = new ArrayList<>();
    private SharedPreferences prefs;
    /**
     * Zero-padded yyyyMMdd string built in onDateSet and sent as dealerDate; it stays null until
     * the user picks a date.
     */
    String dealerDate;
    EditText pickupDateInput;
    /**
     * MM/dd/yyyy text that becomes the picker's minimum date; it keeps an earlier vehicle's value
     * when the current vehicle has none.
     */
    String earliestDate;
    /**
     * Decrypted session token read once per view; loadVehicles' error handler also treats the
     * value "Expired" as a reason to reauthenticate.
     */
    String stToken;
    /**
     * Host activity when it implements NotificationListener; set in onAttach and cleared in
     * onDetach.
     */
    private NotificationListener listener;

    /**
     * Opens the private preference file here so prefs is ready before onCreateView and the request
     * builders read from it.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_confirm_delivery, container, false);
        vehiclePager = (ClickableViewPager) view.findViewById(R.id.fragment_vehicle_viewpager_vehicles);

        // Guarded because onAttach leaves listener null when the host does not implement
        // NotificationListener.
        if (listener != null) {
            listener.showMessage(getContext().getString(R.string.title_confirmdelivery));
        }
        // Preference keys and values are stored encrypted; the cipher depends on the OS version.
        try {
            // API 27 and later use AesIvCipher, older versions AesKeyCipher; buildHeaders and
            // buildVehicleRequestBody repeat this split. Any failure is only logged, so stToken
            // stays null.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                stToken =
                    AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES",
                        "stToken"), ""));
            } else {
                stToken =
                    AesKeyCipher.decryptString("AES",
                        prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }

        cancelText = (TextView) view.findViewById(R.id.txtcancel);
        // Cancel replaces this fragment in the base activity's frame with a new HomeFragment.
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Fragment homeFragment = new HomeFragment();
                fragmentManager.beginTransaction().replace(R.id.activity_base_frame_for_fragments, homeFragment).commit();
            }
        });

        // Same preference file as the prefs field, read through the activity; this local shadows
        // the field for the rest of the method.
        SharedPreferences prefs =
            getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", android.content.Context.MODE_PRIVATE);
        // The unit numbers come from the string set stored under "key"; a set carries no order, so
        // neither does unitNumbers nor the quoted list built from it.
        Set<String> set = prefs.getStringSet("key", null);

        unitNumbers.addAll(set);

        confirmButton = (Button) view.findViewById(R.id.btnconfirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                submitDelivery();
            }
        });

        pickupDateInput = (EditText) view.findViewById(R.id.edtpickupdate);

        // Records the clicked position in currentIndex and highlights that card, so the picker and
        // the submitted body follow the last clicked vehicle.
        vehiclePager.setOnItemClickListener(new ClickableViewPager.OnItemClickListener() {
            @Override public void onItemClick(int position) {
                currentIndex = position;
                selectVehicle(position);
            }
        });

        pickupDateInput.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                pickupDateInput.setFocusableInTouchMode(false);
                pickupDateInput.setFocusable(false);
                pickupDateInput.setFocusableInTouchMode(true);
                pickupDateInput.setFocusable(true);
                pickupDateInput.setSelection(pickupDateInput.getText().length());

                // Adding zero days leaves today, so the picker opens on today's year, 0-based
                // month and day.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, 0);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DATE);

                // Opens no picker while vehicles has no entry at currentIndex, for example before
                // the load response arrives or when it returned an empty array.
                if (currentIndex >= vehicles.size()) {
                    return;
                }

                // Only a non-null earliest date replaces earliestDate, so a vehicle without one
                // reuses the previous vehicle's value.
                if (vehicles.get(currentIndex).getEarliestDate() != null) {
                    earliestDate = vehicles.get(currentIndex).getEarliestDate();
                }

                datePicker = new DatePickerDialog(getActivity(), abbi.io.abbisdk.R.style.Theme_AppCompat_DayNight_Dialog,
                    new DatePickerDialog.OnDateSetListener() {

                        // monthOfYear arrives 0-based and is shifted by one. With month index 2,
                        // day 5 and year Y, dealerDate becomes Y0305 while the field shows the
                        // unpadded 3/5/Y.
                        @Override public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            String yearDate = String.valueOf(year);
                            monthOfYear = monthOfYear + 1;
                            String month = String.valueOf(monthOfYear);
                            String day = String.valueOf(dayOfMonth);
                            dealerDate = yearDate + (monthOfYear < 10 ? "0" : "") + month
                                + (dayOfMonth < 10 ? "0" : "") + day;
                            pickupDateInput.setText(monthOfYear + "/" + dayOfMonth + "/" + year);
                        }
                    }, year, month, day);

                // earliestDate is parsed as MM/dd/yyyy in the US locale and set as the minimum; a
                // parse failure only prints the trace and sets no minimum.
                DateFormat simpl = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                try {
                    Date date = simpl.parse(earliestDate);
                    datePicker.getDatePicker().setMinDate(date.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // With the maximum at the current time, only dates from the earliest date up to
                // today can be chosen.
                datePicker.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePicker.show();
            }
        });

        // Forwards the touch to the field itself so its click handler still opens the picker, then
        // hides the soft keyboard; returning true marks the touch as consumed.
        pickupDateInput.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return true;
            }
        });
        return view;
    }

    /**
     * Each time the fragment is shown again after being hidden, the host's title is set back to
     * the confirm-delivery title.
     */
    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden == false) {
            listener.updateState(getString(R.string.title_confirmdelivery), false);
        }
    }

    /**
     * The host becomes the listener only if it implements NotificationListener; otherwise the
     * mismatch is logged and listener stays null.
     */
    @Override public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof NotificationListener) {
            listener = (NotificationListener) context;
        } else {
            Log.d("onAttach: ", "must implement OnFragmentInteractionListener");
        }
    }

    @Override public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Loading starts after onCreateView has set vehiclePager, which setupPager needs when the
     * response arrives.
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadVehicles();
    }

    /**
     * Shows the progress dialog, then posts buildDeliveryBody with buildHeaders as a
     * "confirmDelivery" request; each of the three callbacks dismisses the progress dialog, and
     * only a success status leads to showConfirmDialog.
     */
    private void submitDelivery() {
        obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper.getInstance().show(getContext());
        obronor.elementfleet.tech.obronor.utilities.RequestHelper service =
            new obronor.elementfleet.tech.obronor.utilities.RequestHelper("confirmDelivery");

        // The outer catch only prints exceptions thrown while the request is built or sent.
        try {
            service.requestString(1, "https://api.driver-portal.example/v2.0/service/data/vehicle/submitDealrDateInfo",
                buildDeliveryBody(), buildHeaders(),
                new obronor.elementfleet.tech.obronor.network.ResponseCallback() {
                    @Override public void onSuccess(String response) {
                        obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper.getInstance().dismiss();
                        JSONObject object = null;
                        try {
                            // A body that is not a JSON object only prints the trace; the progress
                            // dialog has already been dismissed above.
                            object = new JSONObject(response);
                            String result = object.optString("status");
                            // Only a "success" status is confirmed; any other status leaves the
                            // screen as it was, as the error callbacks do.
                            if ("success".equalsIgnoreCase(result)) {
                                showConfirmDialog();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override public void onErrorResponse(String error) {
                        Log.d("ServiceRequest Error::", error);
                        obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper.getInstance().dismiss();
                    }

                    @Override public void onBadResponse() {
                        obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper.getInstance().dismiss();
                    }
                });
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Takes the unit number and dealer assignment number from vehicles at currentIndex, plus
     * dealerDate and the stored corp and client codes, each code defaulting to its own key name
     * when absent. The general catch logs any other exception, such as a currentIndex past the
     * list, and the fields put so far are still returned.
     */
    private JSONObject buildDeliveryBody() {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("corpCd", prefs.getString("corpCode", "corpCode"));
            parameters.put("cliNo", prefs.getString("clientNumber", "clientNumber"));
            parameters.put("unitNo", vehicles.get(currentIndex).getUnitNo());
            parameters.put("dealerDate", dealerDate);
            parameters.put("dlrAsgnNo", vehicles.get(currentIndex).getDealerAssignNo());
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        return parameters;
    }

    /**
     * Not cancelable, so only the OK button closes it; OK dismisses the dialog and replaces this
     * fragment with a new HomeFragment.
     */
    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_delivery);
        dialog.setCancelable(false);

        Button okButton = (Button) dialog.findViewById(R.id.btnok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                dialog.dismiss();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Fragment homeFragment = new HomeFragment();
                fragmentManager.beginTransaction().replace(R.id.activity_base_frame_for_fragments, homeFragment).commit();
            }
        });
        dialog.show();
    }

    /**
     * Posts buildVehicleRequestBody with buildHeaders, expects a JSON array of vehicle objects,
     * appends one Vehicle per element to vehicles and then shows the pager. optString turns
     * missing fields into empty strings, and dlrAsnNo is trimmed.
     */
    private void loadVehicles() {
        obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper.getInstance().show(getContext());
        obronor.elementfleet.tech.obronor.utilities.RequestHelper service =
            new obronor.elementfleet.tech.obronor.utilities.RequestHelper("confirmDelivery");
        try {
            service.requestString(1, "https://api.driver-portal.example/v2.0/service/data/vehicle/vehicalDetails",
                buildVehicleRequestBody(), buildHeaders(),
                new obronor.elementfleet.tech.obronor.network.ResponseCallback() {
                    @Override public void onSuccess(String response) {
                        obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper.getInstance().dismiss();
                        try {
                            JSONObject vehicleObject = null;
                            // A response that is not an array, or an element that is not an
                            // object, ends in the catch below, which logs and dismisses the
                            // progress dialog without building the pager.
                            JSONArray jsonArray = new JSONArray(response);
                            // An empty array adds no vehicles but still reaches showVehicles,
                            // which builds an adapter over the empty list.
                            for (int i = 0; i <= jsonArray.length() - 1; i++) {
                                vehicleObject = jsonArray.getJSONObject(i);
                                String psnId = vehicleObject.optString("psnId");
                                String unitNo = vehicleObject.optString("unitNo");
                                String enterprisePsnId = vehicleObject.optString("enterprisePsnId");
                                String iajVehicleAstId = vehicleObject.optString("astId");
                                String iajVehilceModel = vehicleObject.optString("model");
                                String iajVehicleStatus = vehicleObject.optString("status");
                                String rwdVehicleImg = vehicleObject.optString("vehicleImage");
                                String vmodYr = vehicleObject.optString("modYr");
                                String vTagNo = vehicleObject.optString("tagNo");
                                String productLine = vehicleObject.optString("prodLine");
                                String nmpl = vehicleObject.optString("nmpl");
                                String vTagIssStCd = vehicleObject.optString("tagIssStCd");
                                String dealerAssignNo = vehicleObject.optString("dlrAsnNo").trim();
                                String eePurchaseReqDt = vehicleObject.optString("dealerDlvDate");
                                Vehicle vehicle =
                                    new Vehicle(unitNo, iajVehilceModel, productLine, vmodYr, nmpl, vTagIssStCd, vTagNo,
                                        rwdVehicleImg, iajVehicleStatus, dealerAssignNo, eePurchaseReqDt, "");
                                vehicles.add(vehicle);
                            }
                            showVehicles();
                        } catch (Exception e) {
                            Log.d("JsonEx", e.toString());
                            e.getMessage();
                            obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper.getInstance()
                                .dismiss();
                        }
                    }

                    @Override public void onErrorResponse(String error) {
                        Log.d("ServiceRequest Error::", error);
                        // Reauthenticates when the error text contains "401" or
                        // "AuthFailureError", or when the token read at view creation equals
                        // "Expired" ignoring case. reauthenticate shows the progress dialog again,
                        // and the dismiss that follows closes it whichever branch ran.
                        if (error.contains("401") || error.contains("AuthFailureError")
                            || "Expired".equalsIgnoreCase(stToken)) {
                            reauthenticate();
                        }
                        obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper.getInstance().dismiss();
                    }

                    @Override public void onBadResponse() {
                        obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper.getInstance().dismiss();
                    }
                });
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {

            }
        }
    }

    /**
     * When BaseActivity.touchIdInProgress is false, BaseActivity.setTouchIdInProgress(true) is called before the fingerprint login
     * dialog is shown, with this fragment as its listener. Otherwise the progress dialog is
     * dismissed and the login already in progress is left to finish.
     */
    private void reauthenticate() {
        // The progress dialog covers the time until the login dialog appears.
        ProgressDialogHelper.getInstance().show(getContext());
        // touchIdInProgress is static on BaseActivity, so the flag is shared with any other code
        // that checks it, and a second failure while it is set opens no further login dialog.
        if (!BaseActivity.touchIdInProgress) {
            BaseActivity.setTouchIdInProgress(true);
            DialogFragment newFragment = TouchIdLoginFragment.newInstance(this);
            newFragment.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");
            if (newFragment.isVisible()) {
                ProgressDialogHelper.getInstance().dismiss();
            }
        } else {
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    /**
     * Clears the shared flag so a later auth failure can open the login dialog again, then repeats
     * the vehicle request with the fresh credentials; a failure to start it is only logged.
     */
    @Override public void onTouchIdSuccess() {
        BaseActivity.setTouchIdInProgress(false);
        try {
            loadVehicles();
        } catch (Exception e) {
            Log.d("ServiceEx:", e.toString());
        }
    }

    /**
     * Dismisses the progress dialog, clears the shared flag, replaces this fragment with a new
     * HomeFragment and selects the home tab through the host listener.
     */
    @Override public void onTouchIdFailure() {
        if (ProgressDialogHelper.getInstance() != null) {
            ProgressDialogHelper.getInstance().dismiss();
        }
        BaseActivity.setTouchIdInProgress(false);
        Fragment fragment = new HomeFragment();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_base_frame_for_fragments, fragment);
        transaction.commit();

        listener.selectTab(R.id.action_home);
    }

    /**
     * Passes the field list straight to setupPager.
     */
    private void showVehicles() {
        setupPager(vehicles);
    }

    /**
     * Starts with the fixed JSON content type and Android device type, then adds X-USER and
     * X-AUTH-ST decrypted from prefs (defaults "login" and "") and X-CORPCD read in plain text. A
     * decryption failure is logged and the headers put so far are returned; if X-USER fails, that
     * is only the two fixed headers.
     */
    private Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                headers.put("X-USER", AesIvCipher.decryptString("AES", prefs.getString(
                    AesIvCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-ST", AesIvCipher.decryptString("AES",
                    prefs.getString(AesIvCipher.encryptString("AES", "stToken"), "")));
                headers.put("X-CORPCD", prefs.getString("corpCode", "corpCode"));
            } else {
                headers.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(
                    AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-ST", AesKeyCipher.decryptString("AES",
                    prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "")));
                headers.put("X-CORPCD", prefs.getString("corpCode", "corpCode"));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return headers;
    }

    /**
     * Combines the fixed imageSize "2", rwdImage "true" and dialectCd 1 with the stored org, corp
     * and client values, each defaulting to its own key name, and the decrypted person ID. Any
     * failure is logged and the fields put so far are returned.
     */
    private JSONObject buildVehicleRequestBody() {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("imageSize", "2");
            parameters.put("orgId", prefs.getString("orgID", "orgID"));
            parameters.put("corpCd", prefs.getString("corpCode", "corpCode"));
            parameters.put("rwdImage", "true");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                parameters.put("enterprisePsnId", AesIvCipher.decryptString("AES",
                    prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID")));
            } else {
                parameters.put("enterprisePsnId", AesKeyCipher.decryptString("AES",
                    prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
            }
            parameters.put("cliNo", prefs.getString("clientNumber", "clientNumber"));
            parameters.put("dialectCd", 1);

            // Unit numbers are sent as a quoted, comma-separated list.
            String str = "";
            // For units A, B and C, unitNo ends as 'A','B','C'; one unit gives 'A', and an empty
            // list leaves unitNo unset.
            for (int i = 0; i < unitNumbers.size(); i++) {
                if (i == 0) {
                    str = "'" + unitNumbers.get(i) + "'";
                    parameters.put("unitNo", str);
                }
                if (i > 0) {
                    str = str + "," + "'" + unitNumbers.get(i) + "'";
                    parameters.put("unitNo", str);
                }
            }
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        return parameters;
    }

    /**
     * Builds a new adapter on each call, passing null as the third argument and the host listener.
     * Padding is removed only when there is exactly one card; either way card 0 is highlighted,
     * while currentIndex is not changed here.
     */
    private void setupPager(ArrayList<Vehicle> vehicles) {
        adapter = new VehicleCardPagerAdapter(vehicles, getContext(), null, listener);
        vehiclePager.setAdapter(adapter);
        if (vehicles.size() == 1) {
            vehiclePager.setPadding(0, 0, 0, 0);
            selectVehicle(0);
        } else {
            selectVehicle(0);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Marks the given position as selected in the adapter and redraws the cards so the highlight
     * moves.
     */
    private void selectVehicle(int pos) {
        adapter.setSelectedPosition(pos);
        adapter.notifyDataSetChanged();
    }
}
