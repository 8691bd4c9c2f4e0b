/*
 * Shows one submitted mileage report and lets the user edit, share or delete it, record
 * out-of-pocket expenses, or open its trip logs. onViewCreated reads the report objects from the
 * fragment arguments, decrypts session values from shared preferences, and fills the header and
 * summary texts. It then picks a button layout by country code, renders a pie chart in a WebView
 * and wires the click handlers. Deleting goes through a confirmation dialog; deleteReport then
 * posts headers and a JSON body, and an authentication error opens a Touch ID dialog whose success
 * callback calls deleteReport again. The reportDate field is shared: onViewCreated sets it from
 * the period start, the delete handler overwrites it, and the trip-logs handler reads the latest
 * value.
 */
package obronor.elementfleet.tech.obronor.mileagereporting.fragments.mileage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.addtrip.TripLogsFragment;
import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.mileagereporting.fragments.outofpocket.OutOfPocketFragment;
import obronor.elementfleet.tech.obronor.mileagereporting.fragments.outofpocket.OutOfPocketListener;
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
 * Implements TouchIdListener so that a delete rejected for authentication is retried after
 * re-login. It implements OutOfPocketListener to receive the expense values saved in the
 * out-of-pocket dialog.
 */
public class CompletedMileageReportFragment extends Fragment implements TouchIdListener, OutOfPocketListener {

    /**
     * Replaced in onViewCreated by the "mileageAll" argument. It is passed on to the edit screen
     * and the trip logs screen, and the trip logs button does nothing when it is null or empty.
     */
    ArrayList<MileageData> mileageList = new ArrayList<>();
    Button deleteButton, editButton, shareButton, outOfPocketButton, caEditButton, countryCodeButton, tripLogsButton;
    TextView monthYearText, noInfoText, submittedByText, submittedDateText, endOdometerText, totalText, daysVehicleText,carNameText, unitNumberText, registrationNumberText;
    PersonMileageReport personMileage;
    MileageData mileage;
    LinearLayout odometerLayout, submittedLayout;
    ImageView carImage;
    RequestHelper deleteRequest;
    /**
     * Expense strings are filled only by onSaveSuccess. month and year come from the report period
     * date, and corpCode is read from preferences while the pie chart is built.
     */
    String fuelExpense, fuelQuantity,oilExpense,oilQuantity,maintenanceExpense,parkingExpense,tollExpense,personalExpense,miscExpense,month,year,corpCode;
    String realUserName;
    private String login, stToken;
    WebView pieChartWebView;
    private NotificationListener notificationListener;
    private SharedPreferences sharedPreferences;
    /**
     * Holds only the date part of a report period. It is set in onViewCreated, overwritten by the
     * delete click handler, and read by the trip logs click handler.
     */
    String reportDate = "";
    /**
     * Shared by two steps: parsing the report entry date for the submitted-date text, and
     * formatting the current time as the audit date in the delete body. Both use the same pattern.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.getDefault());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.completedmileagereport, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // notificationListener is set only when the hosting context implements
        // NotificationListener, so hosts that don't implement it get no title update.
        if (notificationListener != null)
            notificationListener.updateState(getString(R.string.mileage_reporting_title), true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NotificationListener)
            notificationListener = (NotificationListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to an activity it has left.
        notificationListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the same tag that deleteReport gives its RequestHelper, so a delete still pending
        // when the fragment is destroyed is cancelled with it.
        XFDApplication.getInstance().cancelPendingRequests("mileage_complete");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run first: every later step in this method reads the view fields that bindViews
        // assigns.
        bindViews();
        // Must be set before configureCanadaLayout, configureUsLayout, loadPieChart and the delete
        // callbacks run, because all of them read preferences through this field.
        sharedPreferences = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);

        // The argument keys here match the ones the edit button writes when it opens
        // InsertMileageFragment, so the same objects travel between the two screens.
        personMileage = (PersonMileageReport) getArguments().getSerializable("personmileagepojo");
        mileage = (MileageData) getArguments().getSerializable("mileagepojo");
        mileageList = (ArrayList<MileageData>) getArguments().getSerializable("mileageAll");

        // If decryption throws, stToken, login and realUserName stay null. A null stToken is then
        // read as not expired in the delete error callback.
        try {
            // Each stored value is looked up under its encrypted key name and then decrypted.
            // AesIvCipher is used from API level O_MR1 upward, and AesKeyCipher on older devices.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                stToken = AesIvCipher.decryptString("", sharedPreferences.getString(AesIvCipher.encryptString("", "stToken"), ""));
                login = AesIvCipher.decryptString("", sharedPreferences.getString(AesIvCipher.encryptString("", "login"), "login"));
                realUserName = AesIvCipher.decryptString("", sharedPreferences.getString(AesIvCipher.encryptString("", "realUserName"), "realUserName"));
            }else {
                stToken = AesKeyCipher.decryptString("AES", sharedPreferences.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
                login = AesKeyCipher.decryptString("AES", sharedPreferences.getString(AesKeyCipher.encryptString("AES", "login"), "login"));
                realUserName = AesKeyCipher.decryptString("AES", sharedPreferences.getString(AesKeyCipher.encryptString("AES", "realUserName"), "realUserName"));
            }
        }catch (Exception ex){
            Log.d("DecryptionEx:",ex.toString());
        }

        //Fetch value from Person Mileage Pojo
        String periodType = personMileage.getFinancialYear();
        String submitBy = null;
        // Decrypts the same realUserName entry again for the "submitted by" line. If decryption
        // fails, submitBy stays null and the label is followed by the text "null".
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                submitBy = AesIvCipher.decryptString("", sharedPreferences.getString(AesIvCipher.encryptString("", "realUserName"), "realUserName"));
            }else {
                submitBy = AesKeyCipher.decryptString("AES", sharedPreferences.getString(AesKeyCipher.encryptString("AES", "realUserName"), "realUserName"));
            }
        } catch(Exception ex){
            Log.d("DecryptionEx:",ex.toString());
        }

        String submitDate = personMileage.getMileageRptEntryDt();
        // The odometer string is parsed as a float and rounded to a whole number. For example,
        // "45210.7" becomes 45211, which is shown later as "45,211".
        Integer endOdometer = (Math.round(Float.parseFloat(personMileage.getEndOdomReadingAmt())));
        String daysInVehicle = personMileage.getDaysInVeh();
        // Business and personal mileage are added before rounding. For example, 120.4 + 80.3 =
        // 200.7, which is shown as "Total: 201".
        float total = Float.parseFloat(personMileage.getBusMileageAmt()) + Float.parseFloat(personMileage.getPsnMileageAmt());
        String countryCode = mileage.getCountryCode();

        reportDate = personMileage.getPeriodStartDt();
        // When the period start is missing, the period end is used instead. Either value is cut at
        // its first space to keep only the yyyy-MM-dd part. A value with no space gives indexOf
        // -1, and substring then throws.
        if (!reportDate.equalsIgnoreCase("null") && !reportDate.equalsIgnoreCase("") && !reportDate.equalsIgnoreCase(null)) {
            reportDate = reportDate.substring(0,reportDate.indexOf(' '));
        }
        else {
            reportDate = personMileage.getPeriodEndDt();
            reportDate = reportDate.substring(0,reportDate.indexOf(' '));
        }


        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try{
            Date date =  parser.parse(reportDate);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            // month is the full month name and year the four-digit year, both in the device
            // locale. If parsing fails, both keep their previous values.
            month = new SimpleDateFormat("MMMM", Locale.getDefault()).format(cal.getTime());
            year = new SimpleDateFormat("yyyy", Locale.getDefault()).format(cal.getTime());
        } catch (ParseException ex){
            Log.d("", " Exception:" + ex.toString());
        }

        monthYearText.setText(month + " " + year);



        // Each part is trimmed and the three are joined with single spaces before FleetCodeMapper
        // is applied to the combined string.
        String carNamehead = mileage.getModelYear().trim() + " " + mileage.getMake().trim() + " " + mileage.getModel().trim();
        carNameText.setText(FleetCodeMapper.getOrNotAvailable(carNamehead));
        unitNumberText.setText("#" + FleetCodeMapper.getOrNotAvailable(mileage.getUnitNumber()));
        // The registration state and number are joined with a hyphen first, so the mapper sees the
        // combined string.
        registrationNumberText.setText(FleetCodeMapper.getOrNotAvailable(mileage.getRegistrationState() + "-" + mileage.getRegistrationNumber()));

        // The vehicle image arrives as a Base64 string, is decoded to a bitmap and is set as the
        // ImageView background rather than its source.
        Bitmap bm = NetworkUtils.decodeBase64Image(mileage.getVehicleImage());
        BitmapDrawable bmd = new BitmapDrawable(getContext().getResources(), bm);
        carImage.setBackground(bmd);

        // Hidden here by default. loadPieChart shows it again when both mileage amounts round to
        // zero.
        noInfoText.setVisibility(View.GONE);

        // A country code other than "FA" or "CA" runs neither method, and the buttons keep their
        // visibility from the layout file.
        if (countryCode.equalsIgnoreCase("FA")) {
            // United states
            configureUsLayout(periodType);
        } else if (countryCode.equalsIgnoreCase("CA")){
            // Canada
            configureCanadaLayout(periodType);
        }

        String subDate = "";
        // The submitted date is parsed with the full timestamp pattern and shown as
        // month/day/year.
        SimpleDateFormat toFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());

        try {
            // dateFormat uses HH, the 24-hour field. If the entry date does not match the pattern,
            // subDate stays empty and only the label is shown.
            Date formattedDate = dateFormat.parse(submitDate);
            subDate = toFormat.format(formattedDate);
        } catch (ParseException ex) {
            Log.d("", "Exception:  "+ ex.toString());
        }


        // Locale.US with this pattern groups thousands with commas and drops any fraction, so
        // 45211 becomes "45,211".
        DecimalFormat commaformat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        commaformat.applyPattern("###,###,###");

        submittedByText.setText(getResources().getString(R.string.submitted_by) + submitBy);
        submittedDateText.setText(getResources().getString(R.string.submit_date) + subDate);

        // The days-in-vehicle line appears only for "FA" reports. "FA" also selects the " mi"
        // label for the total; every other code gets " km".
        if (countryCode.equalsIgnoreCase("FA"))
            daysVehicleText.setText(getResources().getString(R.string.days_in_vehicle) + daysInVehicle);
        else
            daysVehicleText.setVisibility(View.GONE);

        endOdometerText.setText(getResources().getString(R.string.ending_odometer) + (commaformat.format(endOdometer)));
        String label = countryCode.equalsIgnoreCase("FA") ? " mi" : " km";
        totalText.setText("Total: " + commaformat.format(Math.round(total)) + label);

        // Runs after the summary texts are filled, because for zero mileage it hides the odometer
        // and submitted sections.
        loadPieChart(pieChartWebView);

        bindListeners();
    }

    /**
     * Sets up the buttons for a "CA" report. Delete is always hidden, and both edit buttons start
     * visible and are then hidden for a previous-year period unless previous-year editing is
     * allowed.
     */
    private void configureCanadaLayout(String periodType) {
        countryCodeButton.setText(R.string.complete_reports_canada_state);
        // The out-of-pocket button is hidden only when the stored flag equals "false", ignoring
        // case. A missing preference returns the key name as its default and leaves the button
        // visible.
        if (sharedPreferences.getString("hasOutOfPocketExpense","hasOutOfPocketExpense").equalsIgnoreCase("false")){
            outOfPocketButton.setVisibility(View.GONE);
        }else {
                outOfPocketButton.setVisibility(View.VISIBLE);
        }
        editButton.setBackground(getResources().getDrawable(R.drawable.mileagewhite,getActivity().getTheme()));
        caEditButton.setVisibility(View.VISIBLE);
        caEditButton.setEnabled(true);
        editButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);
        // With delete hidden, the share button is aligned to the parent's right edge.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                shareButton.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.LEFT_OF, R.id.mr_us_delete_report);
        shareButton.setLayoutParams(params);
        String previousYearRpt = personMileage.getPreviousYearEdit();

        try {
            // A null previousYearEdit throws here and is caught below, and an empty one only logs.
            // In both cases the edit buttons stay visible.
            if (!previousYearRpt.isEmpty()) {
                if (periodType.equalsIgnoreCase("previous") && !previousYearRpt.equalsIgnoreCase("YES")) {
                    caEditButton.setVisibility(View.GONE);
                    editButton.setVisibility(View.GONE);
                }
                // The two checks are mutually exclusive. For any period type other than
                // "previous", neither check matches and the edit buttons stay visible.
                if (periodType.equalsIgnoreCase("previous") && previousYearRpt.equalsIgnoreCase("YES")) {
                    caEditButton.setVisibility(View.VISIBLE);
                    editButton.setVisibility(View.VISIBLE);
                }
            } else {
                Log.e("error", "Error");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the buttons for an "FA" report. Out-of-pocket and the Canadian edit button are
     * always hidden. Delete and edit then depend on the period type and on either the report's
     * editable flag or a stored preference.
     */
    private void configureUsLayout(String periodType) {
        countryCodeButton.setText(R.string.complete_report_us_state);
        outOfPocketButton.setVisibility(View.GONE);
        caEditButton.setVisibility(View.GONE);

        // A previous-period report can be changed only when isEditable returns true. Otherwise
        // delete and edit are hidden and share moves to the right edge.
        if (periodType.equalsIgnoreCase("previous")) {
            if (mileage.isEditable()) {
                deleteButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                        shareButton.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.LEFT_OF, R.id.mr_us_delete_report);
                shareButton.setLayoutParams(params);
            }
        } else if (periodType.equalsIgnoreCase("current")) {
            // For the current period, only the stored value "false" (any case) hides delete and
            // edit. A missing preference returns the key name as its default, so the buttons stay
            // and edit is placed left of share.
            if (sharedPreferences.getString("hasAllowDMRupdate","hasAllowDMRupdate").equalsIgnoreCase("false")){
                deleteButton.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                        shareButton.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.LEFT_OF, R.id.mr_us_delete_report);
                shareButton.setLayoutParams(params);
            }else{
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                        editButton.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.mr_share_report);
                editButton.setLayoutParams(params);}
        }
    }

    private void bindViews() {
        // When getView returns null, every field stays unassigned even though onViewCreated goes
        // on to use them.
        if (getView() != null) {
            deleteButton = getView().findViewById(R.id.mr_us_delete_report);
            monthYearText = getView().findViewById(R.id.mr_completed_month_year);
            outOfPocketButton = getView().findViewById(R.id.mr_oop_report);
            countryCodeButton = getView().findViewById(R.id.mr_countryCode);
            odometerLayout = getView().findViewById(R.id.completed_odometer_linerlayout);
            submittedLayout = getView().findViewById(R.id.completed_submitted_linearlayout);
            noInfoText = getView().findViewById(R.id.completed_noinfo_textview);
            caEditButton = getView().findViewById(R.id.mr_ca_edit_report);
            editButton = getView().findViewById(R.id.mr_us_edit_report);
            shareButton = getView().findViewById(R.id.mr_share_report);
            submittedByText = getView().findViewById(R.id.mr_submittedby_textview);
            submittedDateText = getView().findViewById(R.id.mr_submitteddate_textview);
            endOdometerText = getView().findViewById(R.id.mr_endodometerReading_textview);
            totalText = getView().findViewById(R.id.mr_total_textview);
            daysVehicleText = getView().findViewById(R.id.mr_daysvehicle_textview);
            carNameText = getView().findViewById(R.id.completed_tv_carname);
            unitNumberText = getView().findViewById(R.id.completed_tv_unitnumber);
            registrationNumberText = getView().findViewById(R.id.completed_tv_registrationnumber);
            carImage = getView().findViewById(R.id.completed_iv_car);
            pieChartWebView = getView().findViewById(R.id.pie_chart_webview);
            tripLogsButton = getView().findViewById(R.id.btn_triplogs);

        }
    }

    private void bindListeners() {
        // Returning false does not consume the touch, so the WebView still handles it itself.
        pieChartWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the calculated period start, not the period start used in onViewCreated,
                // and stores it in reportDate. A later trip logs click therefore gets this value.
                reportDate = personMileage.getCalculatedPeriodStartDt();
                reportDate = reportDate.substring(0, reportDate.indexOf(' '));

                SimpleDateFormat parser = new SimpleDateFormat(
                        "yyyy-MM-dd", Locale.getDefault());
                try {
                    Date date = parser.parse(reportDate);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);

                    // "MMM" gives the short month name in the device locale, which is inserted
                    // into the confirmation text together with the trimmed unit number.
                    String monthDate = new SimpleDateFormat("MMM", Locale.getDefault()).format(cal
                            .getTime());

                    if (monthDate != null
                            && !mileage.getUnitNumber().trim().equalsIgnoreCase(null)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(getString(R.string.are_you_sure_want_to_delete_mileage_part1) + " " + monthDate + " " + getString(R.string.are_you_sure_want_to_delete_mileage_part2) + " " + mileage.getUnitNumber().trim() + " ?");
                        // The dialog cannot be dismissed by tapping outside it, so the user must
                        // choose OK, which starts the delete, or Cancel.
                        builder.setCancelable(false);

                        builder.setPositiveButton(R.string.OK,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteReport();
                                    }
                                });

                        builder.setNegativeButton(getText(R.string.CANCEL),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {

                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } catch (Exception e) {
                    Log.d("", "Exception: " + e.toString());
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same three objects this screen received, plus editFlag "true", so
                // InsertMileageFragment opens in edit mode.
                Bundle bundle = new Bundle();
                bundle.putSerializable("personmileagepojo", personMileage);
                bundle.putSerializable("mileagepojo", mileage);
                bundle.putSerializable("mileageAll", mileageList);
                bundle.putString("editFlag", "true");

                // The transaction is added to the back stack, so pressing back from the edit
                // screen returns here.
                FragmentTransaction fm = getFragmentManager().beginTransaction();
                fm.addToBackStack(null);
                InsertMileageFragment insertMileageFragment = new InsertMileageFragment();
                insertMileageFragment.setArguments(bundle);
                fm.replace(R.id.activity_base_frame_for_fragments, insertMileageFragment,"InsertMileageFragment");
                fm.commit();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the two report objects are passed to the share screen; the full mileage
                // list is not.
                Bundle bundle = new Bundle();
                bundle.putSerializable("personmileagepojo", personMileage);
                bundle.putSerializable("mileagepojo", mileage);
                FragmentTransaction ftm = getFragmentManager().beginTransaction();
                ShareReportFragment shareReportFragment = new ShareReportFragment();
                shareReportFragment.setArguments(bundle);
                ftm.addToBackStack(null);
                ftm.replace(R.id.activity_base_frame_for_fragments, shareReportFragment);
                ftm.commit();
            }
        });

        outOfPocketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOutOfPocketDialog();
            }
        });

        tripLogsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mileageList != null && !mileageList.isEmpty()) {
                    FragmentTransaction ftm = getFragmentManager().beginTransaction();
                    // The trip logs screen gets the whole list, the current reportDate and false
                    // as its third argument.
                    ftm.replace(R.id.activity_base_frame_for_fragments, TripLogsFragment.newInstance(mileageList, reportDate, false));
                    ftm.addToBackStack(null);
                    ftm.commit();
                }
            }
        });
    }

    /**
     * Shows the progress dialog, then posts buildDeleteBody with buildHeaders. Every outcome
     * callback dismisses the progress dialog, and a successful response goes to
     * handleDeleteResponse.
     */
    private void deleteReport() {
        ProgressDialogHelper.getInstance().show(getContext());

        // The tag links this request to the cancellation in onDestroy.
        deleteRequest = new RequestHelper("mileage_complete");
        try {
            deleteRequest.requestJsonObject(1, "https://api.mileage-service.example/v2.0/service/app/mileage/deleteMileageReport",buildDeleteBody(),buildHeaders(),new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    ProgressDialogHelper.getInstance().dismiss();
                    handleDeleteResponse(response);
                }

                @Override
                public void onErrorResponse(String response) {
                    // A response that mentions "401" or "AuthFailureError", or a stored token
                    // equal to "Expired" (any case), leads to re-authentication. After that,
                    // onTouchIdSuccess repeats the whole delete.
                    if (response.contains("401") || response.contains("AuthFailureError") || "Expired".equalsIgnoreCase(stToken)) {
                        ProgressDialogHelper.getInstance().dismiss();
                        showTouchIdDialog();
                    } else {
                        // Any other error shows the shared network error dialog for the stored
                        // corp code. If no corp code is stored, the key name is used as the
                        // default.
                        String corpCd = sharedPreferences.getString("corpCode","corpCode");
                        NetworkUtils.showErrorDialog(corpCd,getContext());
                        ProgressDialogHelper.getInstance().dismiss();
                    }
                }

                @Override
                public void onBadResponse() {
                    String corpCd = sharedPreferences.getString("corpCode","corpCode");
                    NetworkUtils.showErrorDialog(corpCd,getContext());
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        }catch (JSONException ex){
            Log.d("", " Exception: " +ex.toString());
        }


    }

    /**
     * Content-Type is always set. The user and token headers are decrypted in order, and
     * X-DEVICETYPE is added only if both decryptions succeed, because it sits after them inside
     * the same try block.
     */
    private HashMap<String, String>  buildHeaders() {
        HashMap<String, String> headerVal = new HashMap<>();
        headerVal.put("Content-Type", "application/json");
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headerVal.put("X-USER", AesIvCipher.decryptString("", sharedPreferences.getString(AesIvCipher.encryptString("", "login"), "login")));
                headerVal.put("X-AUTH-ST", AesIvCipher.decryptString("", sharedPreferences.getString(AesIvCipher.encryptString("", "stToken"), "")));
            }else {
                headerVal.put("X-USER", AesKeyCipher.decryptString("AES", sharedPreferences.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headerVal.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", sharedPreferences.getString(AesKeyCipher.encryptString("AES", "stToken"), "")));
            }
            headerVal.put("X-DEVICETYPE","ANDROID");
        }catch(Exception ex){
            Log.d("DecryptionEx:",ex.toString());
        }
        return headerVal;
    }

    /**
     * Field order matters here. psnId is decrypted and parsed first, so a decryption failure or a
     * non-numeric value stops the block, and the body is sent with none of the later fields.
     */
    private JSONObject buildDeleteBody() {
        JSONObject jsonObject = new JSONObject();
        Date date = new Date();
        try {
            // The audit timestamp uses the shared dateFormat pattern and the current time.
            String stringDate = dateFormat.format(date);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                jsonObject.put("psnId", Integer.valueOf(AesIvCipher.decryptString("", sharedPreferences.getString(AesIvCipher.encryptString("", "psnID"), "psnID"))));
            }else {
                jsonObject.put("psnId", Integer.valueOf(AesKeyCipher.decryptString("AES", sharedPreferences.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID"))));
            }
            jsonObject.put("corpCd", sharedPreferences.getString("corpCode","corpCode"));
            jsonObject.put("auditpdatPgm", "Android APP");
            // astId must parse as an integer. Otherwise the exception skips periodEndDt, the audit
            // date and the audit login.
            jsonObject.put("astId", Integer.valueOf(personMileage.getMilAstId()));
            jsonObject.put("periodEndDt", personMileage.getPeriodEndDt());
            jsonObject.put("auditpdatDt", stringDate);
            jsonObject.put("auditUpdateLogin", realUserName);

        }catch (Exception ex){
            Log.d("", " Exception: " +ex.toString());
        }

        return  jsonObject;

    }

    private void openOutOfPocketDialog() {
        // Passes this fragment as the listener, so saving in the dialog calls onSaveSuccess and
        // cancelling calls onSaveFailure.
        DialogFragment outOfPocketFragment = OutOfPocketFragment.newInstance(personMileage, mileage, "true", true, CompletedMileageReportFragment.this);
        outOfPocketFragment.show(getFragmentManager(),"out of pocket Dialog");
    }

    private void handleDeleteResponse(String response) {
        try {
            final JSONObject jsonObject = new JSONObject(response);

            // The delete counts as successful when Result is "true" or "success", ignoring case.
            // optString returns an empty string for a missing key, which leads to the failure
            // dialog.
            if (jsonObject.optString("Result").equalsIgnoreCase("true") || jsonObject.optString("Result").equalsIgnoreCase("success")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.mileage_reporting_is_deleted_successfully);
                builder.setCancelable(false);

                builder.setPositiveButton(R.string.OK,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Pops this screen off the back stack after a successful delete,
                                // so the user is not left on a report that no longer exists.
                                getFragmentManager().popBackStack();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.text_color_blue,getActivity().getTheme()));
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.unable_to_delete_mileage_report);
                builder.setCancelable(false);

                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        } catch (JSONException ex) {
            Log.d("", "Exception:" + ex.toString());
        }
    }

    /**
     * Rounds both mileage amounts and fills the chart data read from the document.json asset. It
     * then builds an HTML page that loads fusioncharts.js and loads it with the asset folder as
     * base URL, so the script resolves from the app's assets.
     */
    private void loadPieChart(WebView webView) {
        WebChromeClient client = new WebChromeClient();
        webView.setWebChromeClient(client);
        webView.getSettings().setJavaScriptEnabled(true);

        String businessMiles = getResources().getString(R.string.business_milage);
        String psnlMiles = getResources().getString(R.string.personal_milage);
        // Each amount is rounded to a whole number and kept as a float, so String.valueOf gives
        // text such as "1235.0" for an input of "1234.6".
        float bMiles = Float.valueOf(Math.round(Float.valueOf(personMileage.getBusMileageAmt())));
        float pMiles = Float.valueOf(Math.round(Float.valueOf(personMileage.getPsnMileageAmt())));

        // When both rounded amounts are zero, the chart is removed and the odometer and submitted
        // sections become invisible, keeping their space. Otherwise all are shown and the no-info
        // text is hidden.
        if ((bMiles == 0) && (pMiles == 0)) {
            noInfoText.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            odometerLayout.setVisibility(View.INVISIBLE);
            submittedLayout.setVisibility(View.INVISIBLE);
        } else {
            noInfoText.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            odometerLayout.setVisibility(View.VISIBLE);
            submittedLayout.setVisibility(View.VISIBLE);
        }


        String business = String.valueOf(bMiles);
        String personal = String.valueOf(pMiles);
        String unit = " mi";
        // Only "CA" switches the unit to " km". Every other code keeps " mi". This differs from
        // onViewCreated, where only "FA" gives " mi".
        if (mileage.getCountryCode().equalsIgnoreCase("CA")) {
            unit = " km";
        }
        String docText = "";
        InputStream iStream = null;
        AssetManager assets = getContext().getAssets();

        try {
            iStream = assets.open("document.json");

            if (iStream != null) {

                // The whole asset is read in one call into a buffer sized by available(). If
                // nothing is read, docText stays empty and the format below produces an empty
                // document.
                int size = iStream.available();
                byte[] buffer = new byte[size];
                int length = iStream.read(buffer);

                if (length > 0) {
                    docText = new String(buffer, "UTF-8");
                }
            }
        } catch (Exception e) {
            Log.d("", "Exception: " + e.getMessage());
        } finally {
            try {
                if (iStream != null) {
                    iStream.close();
                }
            } catch (IOException e1) {
                Log.d("", "   Exception: " + e1.toString());
            }
        }



        // The asset text is used as a format string that takes five arguments in this order: unit,
        // personal label, personal value, business label, business value.
        String document = String.format(docText, unit, psnlMiles, personal, businessMiles, business);

        //build the html page that hosts the chart
        String html = "<!DOCTYPE html><head>";
        html += "<script src='fusioncharts.js' type='text/javascript'></script>";
        html += "<script type='text/javascript'>";
        /*****************************************
         * Initialization of fusion charts
         *****************************************
         */
        html += "FusionCharts.ready(function () {";
        Float divisor = 330F;
        // The resource string is a format that takes the two chart sizes and the filled document.
        html += String.format(
                getString(R.string.completed_report_piechart_string),
                divisor, 130F, document);

        corpCode = sharedPreferences.getString("corpCode","corpCode");

        // String.format uses the default locale, so the sizes can come out with a decimal comma.
        // For "FA" or "CA" corp codes, those two exact values are turned back to dot form; other
        // corp codes keep whatever the locale produced.
        if(corpCode.equalsIgnoreCase("FA")) {
            html = html.replace("330,000000", "330.000000");
            html = html.replace("130,000000", "130.000000");
        } else if (corpCode.equalsIgnoreCase("CA")){
            html = html.replace("330,000000", "330.000000");
            html = html.replace("130,000000", "130.000000");
        }

        /*****************************************
         * END of Initialization of fusion charts
         *****************************************
         */
        //call the render method on the chart object to display it
        html += "myChart.render();";
        html += "});";
        //close the script tag
        html += "</script>";
        html += "</head>" + "<body><div id='chart-container'></div></body></html>";

        //load the html with the assets folder as base url
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
    }

    @Override
    public void onSaveSuccess(JSONObject oopJsonObject) {
        try {
            fuelExpense = oopJsonObject.getString("fuelexpense");
            fuelQuantity = oopJsonObject.getString("fuelQuantity");
            oilExpense = oopJsonObject.getString("oilExpense");
            oilQuantity = oopJsonObject.getString("oilQuantity");
            maintenanceExpense = oopJsonObject.getString("maintainenceExpense");
            parkingExpense = oopJsonObject.getString("parkingExpense");
            tollExpense = oopJsonObject.getString("tollExpense");
            personalExpense = oopJsonObject.getString("personalExpense");
            miscExpense = oopJsonObject.getString("miscExpense");

            // Only the fuel and oil values are written back to the report, with commas removed and
            // the fraction cut off. For example, "1,234.50" becomes "1234". The other expense
            // values stay in the fields only.
            personMileage.setFuelAmt(truncateDecimal(removeCommas(fuelExpense)));
            personMileage.setFuelQty(truncateDecimal(removeCommas(fuelQuantity)));
            personMileage.setOilAmt(truncateDecimal(removeCommas(oilExpense)));
            personMileage.setOilQty(truncateDecimal(removeCommas(oilQuantity)));

        } catch (JSONException ex) {
            Log.d("", " Exception:  " + ex.toString());
        }

    }
    private String removeCommas(String amount) {
        String decimalVal = amount.replaceAll(",", "");
        return decimalVal;
    }

    /**
     * Returns "0" for null, the text "null" in any case, or an empty string. Otherwise it returns
     * everything before the first dot without rounding, so "12.99" becomes "12".
     */
    private String truncateDecimal(String amount) {
        String val = amount;

        if (val != null && !val.equalsIgnoreCase("null")) {
            if (val.isEmpty() || val.equalsIgnoreCase("")) {
                val = "0";
            } else {
                if (val.contains(".")) {
                    val = val.substring(0, val.indexOf('.'));
                }
            }
        } else {
            val = "0";
        }
        return val;
    }

    @Override
    public void onSaveFailure(JSONObject oopJsonObject) {
        Log.d("Completed Reports","oopCancelClicked");
    }

    /**
     * The progress dialog is dismissed here only if the Touch ID dialog already reports visible.
     * Otherwise it stays up until a Touch ID callback leads to a dismiss.
     */
    public void showTouchIdDialog() {
        ProgressDialogHelper.getInstance().show(getContext());
        DialogFragment dialogFragment = TouchIdLoginFragment.newInstance(this);
        dialogFragment.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");
        if(dialogFragment.isVisible())
            ProgressDialogHelper.getInstance().dismiss();
    }

    @Override
    public void onTouchIdSuccess() {

        // Re-runs the whole delete, rebuilding headers and body from preferences, which now hold
        // the values stored by the new login.
        deleteReport();
    }

    @Override
    public void onTouchIdFailure() {
        Log.d("onTouchIdFailure","onTouchIdFailure");
        // Dismisses the progress dialog left open by showTouchIdDialog. The report is not deleted.
        if(ProgressDialogHelper.getInstance() != null)
            ProgressDialogHelper.getInstance().dismiss();
    }
}
