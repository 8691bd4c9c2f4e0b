/*
 * Shows the figures of one monthly mileage entry, taken from the fragment arguments, and on submit
 * POSTs them to the save endpoint as a one-element "data" array. When a fee string is present and
 * the entry is not an edit, it first opens ChasePaymentFragment with itself as the
 * FuelEntryListener, and the save then runs only from onEntryAdded; otherwise it saves at once.
 * The result appears in a dialog that cannot be cancelled. On success, its OK button clears the
 * whole back stack and puts a fresh MileageFragment in the base frame. Every request carries
 * REQUEST_TAG, so onDestroyView can cancel saves still in flight.
 */
package obronor.elementfleet.tech.obronor.mileagereporting.fragments.mileage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.elementfleet.obronor.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.mileagereporting.fragments.dialogs.ChasePaymentFragment;
import obronor.elementfleet.tech.obronor.mileagereporting.fragments.dialogs.FuelEntryListener;
import obronor.elementfleet.tech.obronor.mileagereporting.model.MileageData;
import obronor.elementfleet.tech.obronor.mileagereporting.model.PersonMileageReport;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.DateFormatter;
import obronor.elementfleet.tech.obronor.utilities.FleetCodeMapper;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * The confirm step of a monthly mileage entry: shows what InsertMileageFragment passed on and,
 * on submit, saves the report (app/mileage/saveMileageReport). A new report with a mileage fee
 * ("taxfee") is paid first through ChasePaymentFragment; the report is saved once the payment
 * completes. After saving, the mileage home is shown again.
 */
public class MileageConfirmFragmentHolder extends Fragment implements FuelEntryListener {

    /**
     * Tag put on every save request; onDestroyView cancels pending requests by this same tag.
     */
    private static final String REQUEST_TAG = "mileage_confirm";

    private PersonMileageReport report;
    private MileageData vehicle;
    /**
     * Raw argument strings, shown and sent as they stand. A null taxFee means no fee row and no
     * payment step. An editFlag of "true", in any case, turns the save into an update and skips
     * payment.
     */
    private String startOdometer, endOdometer, business, personal, total, daysInVehicle, taxFee, editFlag;
    /**
     * Assigned in onViewCreated; the submit button, the callbacks and the builders read it later,
     * so they rely on onViewCreated having run first.
     */
    private SharedPreferences prefs;
    /**
     * Stays null when the activity does not implement NotificationListener; onResume checks before
     * using it.
     */
    private NotificationListener host;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NotificationListener)
            host = (NotificationListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mileage_confirm, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Same preferences file MileageFragment reads: corpCode and phhDialectCd in plain form,
        // and login and ltToken under encrypted key names.
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        Bundle args = getArguments();
        // The arguments must exist and hold both serialized models, because the binding below
        // dereferences report and vehicle without null checks.
        report = (PersonMileageReport) args.getSerializable("personmileagepojo");
        vehicle = (MileageData) args.getSerializable("mileagepojo");
        startOdometer = args.getString("startodometer");
        endOdometer = args.getString("endodometer");
        business = args.getString("business");
        personal = args.getString("personal");
        total = args.getString("total");
        daysInVehicle = args.getString("daysinveh");
        taxFee = args.getString("taxfee");
        editFlag = args.getString("editFlag");

        // Only a corpCode equal to "CA", in any case, gives " km". Any other code, or a missing
        // one (which falls back to the literal "corpCode"), gives " mi".
        String unit = "CA".equalsIgnoreCase(prefs.getString("corpCode", "corpCode")) ? " km" : " mi";
        ((TextView) view.findViewById(R.id.confirm_mileage_month_text)).setText(
                getString(R.string.confirm_mileage) + " " + DateFormatter.getMonthYear(report.getCalculatedPeriodStartDt()));
        ((TextView) view.findViewById(R.id.confirm_mileage_tv_carname)).setText(FleetCodeMapper.getOrNotAvailable(
                (vehicle.getModelYear() + " " + vehicle.getMake() + " " + vehicle.getModel()).trim()));
        ((TextView) view.findViewById(R.id.confirm_mileage_tv_unitnumber)).setText("#" + FleetCodeMapper.getOrNotAvailable(vehicle.getUnitNumber()));
        ((ImageView) view.findViewById(R.id.confirm_mileage_iv_car)).setImageDrawable(
                new BitmapDrawable(getResources(), NetworkUtils.decodeBase64Image(vehicle.getVehicleImage())));
        ((TextView) view.findViewById(R.id.confirm_mileage_start_odometer)).setText(startOdometer + unit);
        ((TextView) view.findViewById(R.id.confirm_mileage_end_odometer)).setText(endOdometer + unit);
        ((TextView) view.findViewById(R.id.confirm_mileage_total)).setText(total + unit);
        ((TextView) view.findViewById(R.id.confirm_mileage_business)).setText(business + unit);
        ((TextView) view.findViewById(R.id.confirm_mileage_personal)).setText(personal + unit);
        ((TextView) view.findViewById(R.id.confirm_mileage_days)).setText(daysInVehicle);
        // The fee row is visible only when a fee argument exists; an empty string still shows the
        // row with just "$".
        if (taxFee != null) {
            view.findViewById(R.id.confirm_mileage_fee_layout).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.confirm_mileage_fee)).setText("$" + taxFee);
        }

        view.findViewById(R.id.confirm_mileage_submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Payment is taken only for a new report with a fee. An edit with a fee, or any
                // report without one, goes straight to saveReport. The payment fragment's outcome
                // comes back through the three FuelEntryListener methods below.
                if (taxFee != null && !"true".equalsIgnoreCase(editFlag)) {
                    ChasePaymentFragment.newInstance(taxFee, report.getCalculatedPeriodStartDt(), report.getCalculatedPeriodEndDt(),
                            report.getPsnId(), prefs.getString("corpCode", "corpCode"), prefs.getString("phhDialectCd", "phhDialectCd"),
                            MileageConfirmFragmentHolder.this).show(getFragmentManager(), "ChasePaymentFragment");
                } else {
                    saveReport();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (host != null)
            host.updateState(getString(R.string.mileage_reporting_title), true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels by the shared tag, so a save started from this screen is dropped once its view
        // is gone.
        XFDApplication.getInstance().cancelPendingRequests(REQUEST_TAG);
    }

    /** The mileage fee was paid: the report can now be saved. */
    @Override
    public void onEntryAdded(ChasePaymentFragment fragment) {
        // The payment dialog is closed before saveReport shows its progress dialog, so the two are
        // never up together.
        fragment.dismiss();
        saveReport();
    }

    /** The payment failed; the payment page shows why and stays open for another try. */
    @Override
    public void onEntryUpdated(ChasePaymentFragment fragment) {
        // Nothing is dismissed here, so the payment fragment stays on screen and no save is
        // started.
        Log.d("MileageConfirm", "payment failed");
    }

    /** The driver cancelled the payment: nothing is saved. */
    @Override
    public void onEntryRemoved(ChasePaymentFragment fragment) {
        // Only the payment dialog closes; the confirm screen stays, and submitting again reopens
        // payment.
        fragment.dismiss();
    }

    private void saveReport() {
        // Each callback path, and a throw while building or sending, dismisses this progress
        // dialog.
        ProgressDialogHelper.getInstance().show(getContext());
        try {
            new RequestHelper(REQUEST_TAG).requestJsonObject(Request.Method.POST,
                    "https://api.fleetapp.example/v2.0/service/app/mileage/saveMileageReport",
                    buildRequestBody(), buildHeaders(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            ProgressDialogHelper.getInstance().dismiss();
                            boolean saved = false;
                            try {
                                // Only a "Result" field equal to "true", in any case, counts as
                                // saved. A missing field reads as "", and a body that is not JSON
                                // is logged; both lead to the failure message.
                                saved = new JSONObject(response).optString("Result").equalsIgnoreCase("true");
                            } catch (Exception e) {
                                Log.d("MileageConfirm", e.toString());
                            }
                            showResult(saved);
                        }

                        @Override
                        public void onErrorResponse(String error) {
                            ProgressDialogHelper.getInstance().dismiss();
                            // Error and bad-response paths show the same error dialog and leave
                            // the confirm screen as it is, with the submit button still active.
                            NetworkUtils.showErrorDialog(prefs.getString("corpCode", "corpCode"), getContext());
                        }

                        @Override
                        public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();
                            NetworkUtils.showErrorDialog(prefs.getString("corpCode", "corpCode"), getContext());
                        }
                    });
        } catch (Exception e) {
            ProgressDialogHelper.getInstance().dismiss();
            Log.d("MileageConfirmFragmentHolder", e.toString());
        }
    }

    private void showResult(boolean saved) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Success shows the updated message; any other outcome reaches here as false and shows the
        // help-line message.
        builder.setMessage(saved ? R.string.mileage_report_updated : R.string.error_help_line_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only a successful save navigates. The manager check covers the fragment having
                // been detached while the dialog was open.
                if (saved && getFragmentManager() != null) {
                    FragmentManager fragmentManager = getFragmentManager();
                    // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, so
                    // Back from the new mileage home does not return to the entry or confirm
                    // screens.
                    fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fragmentManager.beginTransaction()
                            .replace(R.id.activity_base_frame_for_fragments, new MileageFragment())
                            .commit();
                }
            }
        });
        builder.create().show();
    }

    private JSONObject buildRequestBody() {
        JSONObject body = new JSONObject();
        JSONObject reportObject = new JSONObject();
        try {
            reportObject.put("psnId", report.getPsnId());
            reportObject.put("astId", vehicle.getVehicleId());
            // editFlag "true" gives "update"; anything else, null included, gives "insert". This
            // is the same test the submit button uses to skip payment.
            reportObject.put("action", "true".equalsIgnoreCase(editFlag) ? "update" : "insert");
            reportObject.put("periodStartDate", report.getCalculatedPeriodStartDt());
            reportObject.put("periodEndDate", report.getCalculatedPeriodEndDt());
            reportObject.put("beginOdomRedingAmt", startOdometer);
            reportObject.put("endOdomRedingAmt", endOdometer);
            reportObject.put("totalMileageAmt", total);
            reportObject.put("busMileageAmt", business);
            reportObject.put("psnMileageAmt", personal);
            reportObject.put("daysInVeh", daysInVehicle);
            reportObject.put("rptPeriodTypCd", 1);
            // The device's current local time in the default locale. A single "S" prints
            // milliseconds unpadded, so 45 ms gives "45" and 7 ms gives "7".
            reportObject.put("mileageReportEntryDate",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.getDefault()).format(new Date()));
            reportObject.put("enterpriseAstId", vehicle.getEnterpriseAssetId());
            reportObject.put("auditInsrtPgm", "Android APP");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // The login is stored under the encrypted form of its key name and is decrypted on
                // read. API level O_MR1 and above uses AesIvCipher, lower levels use AesKeyCipher,
                // and buildHeaders splits the same way. A missing entry passes the fallback text
                // to decryptString.
                reportObject.put("usrlogin", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
            } else {
                reportObject.put("usrlogin", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
            }
        } catch (Exception e) {
            Log.d("MileageConfirm", e.toString());
        }
        try {
            // The server takes an array of reports; this screen always sends exactly one.
            body.put("data", new JSONArray().put(reportObject));
        } catch (Exception e) {
            Log.d("MileageConfirm", e.toString());
        }
        return body;
    }

    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // X-USER carries the decrypted login and X-AUTH-LT the decrypted ltToken. If
                // decryption throws, the exception is logged and the headers put so far are still
                // returned.
                headers.put("X-USER", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken")));
            } else {
                headers.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return headers;
    }
}
