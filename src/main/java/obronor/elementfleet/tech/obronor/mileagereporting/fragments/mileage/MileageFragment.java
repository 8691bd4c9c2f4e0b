/*
 * Loads all mileage reports of the stored person in one POST, groups them per vehicle into
 * MileageData objects, and shows two lists: a horizontal row of vehicle cards and, below it, the
 * selected vehicle's reports under section headers. fetchReports runs from onViewCreated.
 * parseReports rebuilds vehicles, sorts them by pending count and calls showVehicles, which
 * selects the first vehicle. selectVehicle copies that vehicle's already ordered reports into
 * shownReports, which both the report adapter and the header decoration read. A report counts as
 * pending exactly when its status is "insert".
 */
package obronor.elementfleet.tech.obronor.mileagereporting.fragments.mileage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.elementfleet.obronor.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import obronor.elementfleet.tech.obronor.addtrip.TripLogsFragment;
import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.mileagereporting.MileageCallback;
import obronor.elementfleet.tech.obronor.mileagereporting.model.MileageData;
import obronor.elementfleet.tech.obronor.mileagereporting.model.PersonMileageReport;
import obronor.elementfleet.tech.obronor.mileagereporting.ui.HeaderDecoration;
import obronor.elementfleet.tech.obronor.mileagereporting.ui.MileageCarAdapter;
import obronor.elementfleet.tech.obronor.mileagereporting.ui.PendingMileageAdapter;
import obronor.elementfleet.tech.obronor.network.ItemSelectionProvider;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * The mileage home: one card per vehicle the driver reports mileage for, and below it the selected
 * vehicle's monthly reports, the pending ones (to enter) first and the completed ones (to view)
 * after them. Reached from BaseActivity's mileage tab and from the trip logs menu.
 */
public class MileageFragment extends Fragment implements MileageCallback {

    /**
     * Tag on the load request; onDestroyView cancels by it.
     */
    private static final String REQUEST_TAG = "mileage_home";

    /**
     * One list instance shared with MileageCarAdapter, TripLogsFragment and each
     * PendingMileageAdapter. parseReports clears and refills it in place so the car adapter keeps
     * seeing the same list.
     */
    private final ArrayList<MileageData> vehicles = new ArrayList<>();
    /**
     * Same instance for every PendingMileageAdapter and for the header decoration, so adapter
     * positions and header positions always match.
     */
    private final ArrayList<PersonMileageReport> shownReports = new ArrayList<>();
    private RecyclerView vehicleRecycler, reportRecycler;
    private TextView noReportsText;
    private MileageCarAdapter carAdapter;
    private NotificationListener host;
    /**
     * Assigned in onViewCreated; the request builders and callbacks read it afterwards.
     */
    private SharedPreferences prefs;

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
        return inflater.inflate(R.layout.fragment_mileage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        vehicleRecycler = view.findViewById(R.id.mileage_vehicle_recycler);
        reportRecycler = view.findViewById(R.id.mileage_report_recycler);
        noReportsText = view.findViewById(R.id.mileage_no_reports_text);
        Button tripLogsButton = view.findViewById(R.id.mileage_trip_logs_button);

        vehicleRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        carAdapter = new MileageCarAdapter(getActivity(), vehicles, this);
        // Cards are compact only when there is more than one vehicle; showVehicles recomputes this
        // after each load.
        carAdapter.setCompact(vehicles.size() > 1);
        vehicleRecycler.setAdapter(carAdapter);
        // Tapping a vehicle card shows that vehicle's reports.
        vehicleRecycler.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(final View child) {
                // A listener is set as each card attaches and cleared as it detaches, so recycled
                // views hold no stale listener. The position is looked up at click time.
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getChildAdapterPosition returns -1 for a view without a position, and
                        // selectVehicle ignores any out-of-range position.
                        selectVehicle(vehicleRecycler.getChildAdapterPosition(v));
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View child) {
                child.setOnClickListener(null);
            }
        });

        reportRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        reportRecycler.addItemDecoration(new HeaderDecoration(
                getResources().getDimensionPixelSize(R.dimen.mileage_header_height), false, new ItemSelectionProvider() {
            @Override
            public boolean isItemSelectable(int position) {
                // A header goes above position 0 and wherever the pending state differs from the
                // previous report. Because orderReports puts all pending reports first, at most
                // two headers appear. For example, statuses insert, insert, update give headers at
                // 0 and 2.
                return position == 0 || (position > 0 && position < shownReports.size()
                        && isPending(shownReports.get(position)) != isPending(shownReports.get(position - 1)));
            }

            @Override
            public CharSequence getItemLabel(int position) {
                // Out-of-range positions get an empty label instead of throwing.
                if (position < 0 || position >= shownReports.size())
                    return "";
                // The label follows the report at the position: the pending title for "insert"
                // reports, the completed title for all others.
                return isPending(shownReports.get(position)) ? getString(R.string.pending_milage_reports)
                        : getString(R.string.completed_mileage_reports);
            }
        }));

        tripLogsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trip logs replace this screen with the current vehicle list and go on the back
                // stack, so Back returns here and the view is rebuilt.
                getFragmentManager().beginTransaction()
                        .replace(R.id.activity_base_frame_for_fragments, TripLogsFragment.newInstance(vehicles, "", true))
                        .addToBackStack(null).commit();
            }
        });

        // Runs on every view creation, including a return from the back stack, so the lists are
        // reloaded each time.
        fetchReports();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (host != null)
            host.updateState(getString(R.string.mileage_reporting_title), false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load still in flight when the view is destroyed is cancelled by tag.
        XFDApplication.getInstance().cancelPendingRequests(REQUEST_TAG);
        // The progress dialog shown by fetchReports is dismissed here as well as in its callbacks,
        // so leaving mid-load does not leave it on screen.
        ProgressDialogHelper.getInstance().dismiss();
    }

    private static boolean isPending(PersonMileageReport report) {
        // Only status "insert", in any case, is pending; every other value, including "", counts
        // as completed.
        return "insert".equalsIgnoreCase(report.getStatus());
    }

    private void fetchReports() {
        ProgressDialogHelper.getInstance().show(getContext());
        try {
            new RequestHelper(REQUEST_TAG).requestJsonObject(Request.Method.POST,
                    "https://api.mileage-service.example/v2.0/service/data/mileage/allReportsForResponsive",
                    buildRequestBody(), buildHeaders(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            ProgressDialogHelper.getInstance().dismiss();
                            parseReports(response);
                        }

                        @Override
                        public void onErrorResponse(String error) {
                            ProgressDialogHelper.getInstance().dismiss();
                            // On failure, showVehicles draws whatever vehicles already holds:
                            // empty on a first load, the earlier list after a return. Only the
                            // error path adds the error dialog.
                            showVehicles();
                            NetworkUtils.showErrorDialog(prefs.getString("corpCode", "corpCode"), getContext());
                        }

                        @Override
                        public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();
                            showVehicles();
                        }
                    });
        } catch (Exception e) {
            // If building or sending throws, nothing is redrawn and the lists keep their current
            // contents.
            ProgressDialogHelper.getInstance().dismiss();
            Log.d("MileageFragment", e.toString());
        }
    }

    private JSONObject buildRequestBody() {
        JSONObject body = new JSONObject();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // psnId is read the same way as the login: under the encrypted key name, decrypted
                // with the cipher chosen by API level.
                body.put("psnId", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID")));
            } else {
                body.put("psnId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
            }
            // Fixed request options follow; reportStatus "all" asks for pending and completed
            // reports together, which orderReports later splits.
            body.put("endDate", NetworkUtils.getFormattedDate("dd-MM-yyyy"));
            body.put("timeZone", "GMT");
            body.put("imageSize", "2");
            body.put("reportStatus", "all");
            body.put("rwdImage", false);
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return body;
    }

    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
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

    /**
     * One MileageData per entry of "personMileageDetails", holding that vehicle's reports; the
     * vehicles with the most months still to report come first.
     */
    private void parseReports(String response) {
        // Cleared before parsing, so a response without "personMileageDetails" ends with no
        // vehicles and showVehicles shows the no-reports text.
        vehicles.clear();
        try {
            JSONArray vehicleList = new JSONObject(response).getJSONArray("personMileageDetails");
            for (int i = 0; i < vehicleList.length(); i++) {
                JSONObject vehicleJson = vehicleList.getJSONObject(i);
                MileageData vehicle = new MileageData();
                vehicle.setVehicleId(vehicleJson.optString("astId"));
                vehicle.setSpinAssetId(vehicleJson.optString("spinAstId"));
                vehicle.setEnterpriseAssetId(vehicleJson.optString("enterpriseAstId"));
                vehicle.setUnitNumber(vehicleJson.optString("unitNo"));
                vehicle.setRegistrationNumber(vehicleJson.optString("tagNo"));
                vehicle.setRegistrationState(vehicleJson.optString("tagIssStCd"));
                vehicle.setModelYear(vehicleJson.optString("modYr"));
                vehicle.setMake(vehicleJson.optString("nmpl"));
                vehicle.setModel(vehicleJson.optString("prodLine"));
                vehicle.setVehicleImage(vehicleJson.optString("vehicleImage"));
                vehicle.setVehicleImageGray(vehicleJson.optString("vehicleImageGray"));
                vehicle.setEntryDate(vehicleJson.optString("unitEntryDt"));
                // Falls back to the stored corpCode when the vehicle has no "corpCd".
                vehicle.setCountryCode(vehicleJson.optString("corpCd", prefs.getString("corpCode", "corpCode")));
                vehicle.setEditable(vehicleJson.optBoolean("editable"));
                // isNull is true for both a JSON null and a missing key, and either case stores
                // Java null.
                vehicle.setAssignmentInfo(vehicleJson.isNull("unassignedDt") ? null : vehicleJson.optString("unassignedDt"));

                ArrayList<PersonMileageReport> reports = new ArrayList<>();
                JSONArray reportList = vehicleJson.optJSONArray("personMileageReport");
                int pending = 0;
                // A vehicle without a "personMileageReport" array gets an empty list and zero
                // pending, so it is marked up to date.
                for (int j = 0; reportList != null && j < reportList.length(); j++) {
                    PersonMileageReport report = parseReport(reportList.getJSONObject(j));
                    if (isPending(report))
                        pending++;
                    reports.add(report);
                }
                vehicle.setReports(orderReports(reports));
                // The pending count is stored as text; the comparator below parses it back to an
                // int.
                vehicle.setInsertCount(String.valueOf(pending));
                vehicle.setStatus(pending > 0 ? getString(R.string.pending_milage_reports) : getString(R.string.mileage_up_to_date));
                vehicles.add(vehicle);
            }
            // Sorts by pending count, highest first: counts 0, 3, 1 become 3, 1, 0.
            // Collections.sort is stable, so vehicles with equal counts keep server order.
            java.util.Collections.sort(vehicles, new java.util.Comparator<MileageData>() {
                @Override
                public int compare(MileageData o1, MileageData o2) {
                    return Integer.parseInt(o2.getInsertCount()) - Integer.parseInt(o1.getInsertCount());
                }
            });
        } catch (Exception e) {
            // Vehicles parsed before a failure stay in the list, unsorted if the failure came
            // inside the loop, and showVehicles still runs.
            Log.d("MileageFragment", "Exception: " + e.toString());
        }
        showVehicles();
    }

    private PersonMileageReport parseReport(JSONObject json) {
        PersonMileageReport report = new PersonMileageReport();
        // optString returns "" for a missing key, so every field read here is a non-null string.
        report.setPsnId(json.optString("psnId"));
        report.setMilAstId(json.optString("milAstId"));
        report.setUnitNo(json.optString("unitNo"));
        report.setStatus(json.optString("status"));
        report.setFinancialYear(json.optString("financialYear"));
        report.setEditFlag(json.optString("editFlag"));
        report.setPreviousYearEdit(json.optString("previousYearEdit"));
        report.setCalculatedPeriodStartDt(json.optString("calculatedPeriodStartDt"));
        report.setCalculatedPeriodEndDt(json.optString("calculatedPeriodEndDt"));
        report.setCalculateAvailableDays(json.optString("calculateAvailableDays"));
        report.setPeriodStartDt(json.optString("periodStartDt"));
        report.setPeriodEndDt(json.optString("periodEndDt"));
        report.setDaysInVeh(json.optString("daysInVeh"));
        report.setBeginOdomReadingAmt(json.optString("beginOdomReadingAmt"));
        report.setEndOdomReadingAmt(json.optString("endOdomReadingAmt"));
        report.setBusMileageAmt(json.optString("busMileageAmt"));
        report.setPsnMileageAmt(json.optString("psnMileageAmt"));
        report.setTotalMileageAmt(json.optString("totalMileageAmt"));
        report.setMileageRptEntryDt(json.optString("mileageRptEntryDt"));
        report.setReportedBy(json.optString("reportedBy"));
        report.setFuelAmt(json.optString("fuelAmt"));
        report.setFuelQty(json.optString("fuelQty"));
        report.setOilAmt(json.optString("oilAmt"));
        report.setOilQty(json.optString("oilQty"));
        report.setMaintAmt(json.optString("maintAmt"));
        report.setMiscAmt(json.optString("miscAmt"));
        report.setParkWashAmt(json.optString("parkWashAmt"));
        report.setTollAmt(json.optString("tollAmt"));
        report.setPersUseAmt(json.optString("persUseAmt"));
        return report;
    }

    /**
     * The order PendingMileageAdapter draws in: previous tax year months to enter, then current
     * tax year months to enter, then the completed months.
     */
    private static ArrayList<PersonMileageReport> orderReports(ArrayList<PersonMileageReport> reports) {
        // Three passes keep server order inside each group. For example, server order A(done),
        // B(pending, previous), C(pending, current), D(pending, previous) becomes B, D, C, A.
        ArrayList<PersonMileageReport> ordered = new ArrayList<>();
        for (PersonMileageReport report : reports)
            if (isPending(report) && "previous".equalsIgnoreCase(report.getFinancialYear()))
                ordered.add(report);
        for (PersonMileageReport report : reports)
            if (isPending(report) && !"previous".equalsIgnoreCase(report.getFinancialYear()))
                ordered.add(report);
        for (PersonMileageReport report : reports)
            if (!isPending(report))
                ordered.add(report);
        return ordered;
    }

    private void showVehicles() {
        // The response can arrive after the view is destroyed; with no view, nothing is drawn.
        if (getView() == null)
            return;
        carAdapter.setCompact(vehicles.size() > 1);
        carAdapter.notifyDataSetChanged();
        if (vehicles.isEmpty()) {
            noReportsText.setVisibility(View.VISIBLE);
            reportRecycler.setVisibility(View.GONE);
        } else {
            noReportsText.setVisibility(View.GONE);
            reportRecycler.setVisibility(View.VISIBLE);
            // After each load the first vehicle is selected, which after sorting is the one with
            // the most pending months.
            selectVehicle(0);
        }
    }

    private void selectVehicle(int position) {
        if (position < 0 || position >= vehicles.size())
            return;
        // With a single vehicle no card is marked, since -1 is passed as the selected position.
        carAdapter.setSelectedPosition(vehicles.size() > 1 ? position : -1);
        carAdapter.notifyDataSetChanged();
        MileageData vehicle = vehicles.get(position);
        shownReports.clear();
        // Reports arrive already ordered by orderReports, so the header rule above sees pending
        // before completed.
        shownReports.addAll(vehicle.getReports());
        // A new adapter is made for each selection and gets the whole vehicle list along with the
        // chosen vehicle.
        reportRecycler.setAdapter(new PendingMileageAdapter(getActivity(), shownReports, vehicles, vehicle));
    }
}
