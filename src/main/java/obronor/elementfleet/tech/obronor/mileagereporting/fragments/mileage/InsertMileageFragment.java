/*
 * Screen where a driver enters start and end odometer readings for a period and splits the
 * distance into business and personal mileage, then hands the figures to a confirmation fragment.
 * onViewCreated binds the views and attaches text watchers. It then reads the report objects from
 * the arguments, optionally restores saved values, and finally populates units and dates, which
 * starts a trip-log fetch and a fee request. Edits to the odometer fields recompute total and
 * personal distance and clear business distance, while an input filter on the business field caps
 * it at the total and writes the remainder into personal. Imported trip totals arrive through
 * onTotalsReady and are kept in two fields, so submission can tell whether the entered split still
 * matches them.
 */
package obronor.elementfleet.tech.obronor.mileagereporting.fragments.mileage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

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

import obronor.elementfleet.tech.obronor.addtrip.TripLogFetcher;
import obronor.elementfleet.tech.obronor.addtrip.TripTotalsListener;
import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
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
 * Implements TripTotalsListener so the TripLogFetcher started in populateUnitsAndDates can deliver
 * personal and business trip totals back through onTotalsReady.
 */
public class InsertMileageFragment extends Fragment implements TripTotalsListener {

    ArrayList<MileageData> mileageList = new ArrayList<>();
    /**
     * personMileage is the report being entered, read from the "personmileagepojo" argument;
     * savedPersonMileage is read from that same key when an edit is restored.
     */
    PersonMileageReport personMileage, savedPersonMileage;
    /**
     * requestStartDate and requestEndDate are built in populateUnitsAndDates as yyyy-MM-dd text
     * and must be set before buildFeeBody reads them; editFlag holds the "editFlag" argument as
     * text or null.
     */
    String startDate, endDate, requestStartDate, requestEndDate, editFlag;
    /**
     * Fee from the last fee response, in whole units; stays 0 until parseFees sets it and is
     * passed to the confirmation step only when positive.
     */
    Integer taxFee = 0;
    MileageData mileageRecord;

    private SharedPreferences prefs;
    private NotificationListener host;

    ImageView infoIcon;
    ImageView carImage;
    LinearLayout daysInVehicleLayout, vehicleLayout, feeLayout;
    RequestHelper feeRequest;
    Button submitButton;
    View startSeparator, businessSeparator, endSeparator;
    TextView daysInVehicleText, monthYearText, feeText, registrationText, carNameText, unitNumberText, errorText, endOdometerTitle, startOdometerTitle, dateRangeText,
            odometerReportText, totalMilesText, personalMilesText, businessMileageTitle, endMilesText, startMilesText;
    TextView businessMilesText;
    EditText startOdometerEdit, endOdometerEdit, businessMileageEdit, personalMileageEdit, totalMileageEdit;
    String monthName, yearText, dayText;

    /**
     * -1 means no imported trip totals are pending. onTotalsReady stores the delivered values, the
     * No button of its dialog resets both to -1, and validateAndSubmit compares against them only
     * when both differ from -1.
     */
    int importedPersonalMiles = -1;
    int importedBusinessMiles = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used as a one-shot flag: onTotalsReady acts only while it is true and clears it after
        // the first delivery, so the import prompt appears at most once per fragment instance.
        setUserVisibleHint(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_insertmileage, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // host stays null when the attached context does not implement NotificationListener, and
        // again after onDetach, so the title update is skipped then.
        if (host != null)
            host.updateState(getResources().getString(R.string.mileage_reporting), true);
    }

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
        // Guarded because the view fields are bound only once onViewCreated has run.
        if (errorText != null)
            errorText.setVisibility(View.GONE);
    }

    /**
     * Drops everything from the first dot onward, so "1234.56" gives "1234" and text without a dot
     * comes back unchanged. Decimal amounts from the report and the fee response pass through here
     * before integer parsing.
     */
    public String stripFraction(String input) {
        String fraction = input;
        if (input.contains(".")) {
            int index = input.indexOf('.');
            fraction = input.substring(0, index);
        }
        return fraction;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //create and listen to all EditTexts' objects
        findViews();

        // Every input gets its own watcher for thousands-separator formatting; only the start and
        // end watchers also recompute the split (see afterTextChanged). findViews must have run
        // first, since every listener here uses the bound fields.
        startOdometerEdit.addTextChangedListener(new MileageTextWatcher(startOdometerEdit));
        endOdometerEdit.addTextChangedListener(new MileageTextWatcher(endOdometerEdit));
        totalMileageEdit.addTextChangedListener(new MileageTextWatcher(totalMileageEdit));
        businessMileageEdit.addTextChangedListener(new MileageTextWatcher(businessMileageEdit));
        personalMileageEdit.addTextChangedListener(new MileageTextWatcher(personalMileageEdit));
        // parseFees only stores the fee in taxFee and never touches this row.
        feeLayout.setVisibility(View.GONE);

        // Done on these three fields hides the keyboard and runs checkOdometerRange.
        setImeDoneAction(endOdometerEdit);
        setImeDoneAction(startOdometerEdit);
        setImeDoneAction(businessMileageEdit);

        // The total is still empty here, so the business field starts capped at 0..0 and accepts
        // only a zero.
        updateBusinessFilter();

        //get data from arguments & assign values
        Bundle args = getArguments();
        personMileage = (PersonMileageReport) args.getSerializable("personmileagepojo");
        mileageRecord = (MileageData) args.getSerializable("mileagepojo");
        mileageList = (ArrayList<MileageData>) args.getSerializable("mileageAll");
        // Preferences supply corpCode for the unit choice and the encrypted login values for the
        // fee request, so they must be loaded before populateUnitsAndDates and requestFees run.
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);

        // The end reading gets initial focus.
        endOdometerEdit.requestFocus();

        //setText on EditTexts if that Mileage is in edit mode
        editFlag = (String) getArguments().getSerializable("editFlag");
        // Any non-null flag goes through restoreSavedMileage, which separates the "true" edit case
        // from the other case.
        if (editFlag != null) {
            restoreSavedMileage();
        }

        bindTouchListeners();

        //Submit OnClickListener
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stripCommas(endOdometerEdit.getText().toString()).equalsIgnoreCase("0")) {
                    if (stripCommas(endOdometerEdit.getText().toString()).equalsIgnoreCase("")) {
                        if (stripCommas(endOdometerEdit.getText().toString()) != null) {
                            endOdometerEdit.setFocusable(true);
                            errorText.setVisibility(View.VISIBLE);
                            endSeparator.setBackgroundColor(getResources().getColor(R.color.color_text_error_red, getActivity().getTheme()));
                            return;
                        }
                    }
                }
                // The checks on the entered readings and imported totals are made in
                // validateAndSubmit.
                validateAndSubmit();
            }
        });

        //Fuel / odometer report
        odometerReportText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report fragment is added on top of this one and recorded on the back stack,
                // so Back returns to this screen with its fields as they were.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putSerializable("personmileagepojo", personMileage);
                bundle.putSerializable("mileagepojo", mileageRecord);
                FuelOdometerReportFragment reportFragment = new FuelOdometerReportFragment();
                transaction.add(R.id.activity_base_frame_for_fragments, reportFragment);
                reportFragment.setArguments(bundle);
                transaction.addToBackStack((String) null);
                transaction.commit();
            }
        });

        //Info Icon
        infoIcon.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            showInfoDialog();
                                        }
        });

        //populate some fields with values depending on country (US/CAN)
        populateUnitsAndDates();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops fee requests still in flight; the "mileage" tag matches the one given to
        // RequestHelper in requestFees.
        XFDApplication.getInstance().cancelPendingRequests("mileage");
    }

    /**
     * Decides how submission proceeds from the entered numbers, after stripping commas and reading
     * empty text as 0. Both readings at zero asks whether to go on in prefill mode. A negative
     * distance flags the end reading. A split that differs from stored imported totals opens the
     * out-of-sync dialog. Otherwise it goes straight to confirmation.
     */
    private void validateAndSubmit() {
        int endValue = Integer.valueOf(defaultZero(stripCommas(endOdometerEdit.getText().toString())));
        int startValue = Integer.valueOf(defaultZero(stripCommas(startOdometerEdit.getText().toString())));
        int difference = endValue - startValue;
        // Example: start and end both empty count as 0 and 0, so the no-end-odometer dialog shows
        // before the difference is even considered.
        if ((Integer.valueOf(defaultZero(stripCommas(endOdometerEdit.getText().toString()))) == 0 && Integer.valueOf(defaultZero(stripCommas(startOdometerEdit.getText().toString()))) == 0)) {
            showConfirmDialog(getString(R.string.no_endometer_msg), true);
            return;
        }
        if (difference >= 0) {
            int personalValue = Integer.valueOf(defaultZero(stripCommas(personalMileageEdit.getText().toString())));
            int businessValue = Integer.valueOf(defaultZero(stripCommas(businessMileageEdit.getText().toString())));
            if (importedBusinessMiles != -1 && importedPersonalMiles != -1) {
                // Example: imported personal 40 and business 60, with the fields still reading 40
                // and 60, skip the dialog; changing either field opens it.
                if (importedPersonalMiles - personalValue == 0 && importedBusinessMiles - businessValue == 0) {
                    goToConfirmation();
                    return;
                }
                showConfirmDialog(getString(R.string.outofsync_msg), false);
            } else goToConfirmation();
        } else {
            endOdometerEdit.requestFocus();
            errorText.setVisibility(View.VISIBLE);
            endSeparator.setBackgroundColor(getResources().getColor(R.color.color_text_error_red, getActivity().getTheme()));
        }
    }

    /**
     * With editFlag "true" all five fields are refilled from the saved report. For any other
     * non-null flag only the start reading is prefilled from the report, or left blank with a 0
     * hint when the report has none.
     */
    private void restoreSavedMileage() {
        if (editFlag.equalsIgnoreCase("true")) {
            Bundle args = getArguments();
            savedPersonMileage = (PersonMileageReport) args.getSerializable("personmileagepojo");
            if (savedPersonMileage != null) {
                // Start and end go first because their watchers recompute total and personal and
                // clear business; the later calls then overwrite those derived values with the
                // saved ones.
                setValueOrHint(startOdometerEdit, stripFraction(savedPersonMileage.getBeginOdomReadingAmt()));
                setValueOrHint(endOdometerEdit, stripFraction(savedPersonMileage.getEndOdomReadingAmt()));
                setValueOrHint(totalMileageEdit, stripFraction(savedPersonMileage.getTotalMileageAmt()));
                // Input filters also apply to setText, so the business cap must be raised to the
                // restored total before the business value is set, or the 0..0 cap would reject
                // it.
                updateBusinessFilter();
                setValueOrHint(personalMileageEdit, stripFraction(savedPersonMileage.getPsnMileageAmt()));
                setValueOrHint(businessMileageEdit, stripFraction(savedPersonMileage.getBusMileageAmt()));
            }
        } else if (personMileage.getBeginOdomReadingAmt() == null || personMileage.getBeginOdomReadingAmt().equalsIgnoreCase("null")) {
            startOdometerEdit.setText("");
            startOdometerEdit.setHint("0");
        } else startOdometerEdit.setText(stripFraction(personMileage.getBeginOdomReadingAmt()));
    }

    /**
     * Writes positive amounts as text. Zero, empty, null or "null" leave the field empty with a
     * black 0 hint, so later reads still see empty text, which defaultZero turns back into 0.
     */
    private void setValueOrHint(EditText editText, String value) {
        if (Integer.valueOf(defaultZero(value)) > 0) {
            editText.setText(value);
        } else {
            editText.setHint("0");
            editText.setHintTextColor(getResources().getColor(R.color.text_black, getActivity().getTheme()));
        }
    }

    /**
     * Each touch makes its field focusable again, undoing checkOdometerRange, which removes
     * focusability after a valid Done. The touched field's title and separator turn black while
     * the other two are greyed. Every listener returns false, so the EditText still handles the
     * touch itself and shows the keyboard.
     */
    private void bindTouchListeners() {
        startOdometerEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                startOdometerEdit.setFocusableInTouchMode(true);
                startOdometerEdit.setFocusable(true);
                getActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                businessMileageTitle.setTextColor(getResources().getColor(R.color.text_gray, getActivity().getTheme()));
                businessSeparator.setBackgroundColor(getResources().getColor(R.color.light_gray, getActivity().getTheme()));
                endOdometerTitle.setTextColor(getResources().getColor(R.color.text_gray, getActivity().getTheme()));
                endSeparator.setBackgroundColor(getResources().getColor(R.color.light_gray, getActivity().getTheme()));
                startOdometerTitle.setTextColor(getResources().getColor(R.color.text_color_black, getActivity().getTheme()));
                startSeparator.setBackgroundColor(getResources().getColor(R.color.text_color_black, getActivity().getTheme()));
                return false;
            }
        });

        endOdometerEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                endOdometerEdit.setFocusableInTouchMode(true);
                endOdometerEdit.setFocusable(true);
                // Touching the end reading also hides the range error so it can be corrected.
                errorText.setVisibility(View.GONE);
                getActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                businessMileageTitle.setTextColor(getResources().getColor(R.color.text_gray, getActivity().getTheme()));
                businessSeparator.setBackgroundColor(getResources().getColor(R.color.light_gray, getActivity().getTheme()));
                startOdometerTitle.setTextColor(getResources().getColor(R.color.text_gray, getActivity().getTheme()));
                startSeparator.setBackgroundColor(getResources().getColor(R.color.light_gray, getActivity().getTheme()));
                endOdometerTitle.setTextColor(getResources().getColor(R.color.text_color_black, getActivity().getTheme()));
                endSeparator.setBackgroundColor(getResources().getColor(R.color.text_color_black, getActivity().getTheme()));
                return false;
            }
        });

        businessMileageEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                businessMileageEdit.setFocusableInTouchMode(true);
                businessMileageEdit.setFocusable(true);
                // Refreshes the cap from the current total before anything is typed, since
                // odometer edits may have changed the total since the cap was last set.
                updateBusinessFilter();

                getActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                startOdometerTitle.setTextColor(getResources().getColor(R.color.text_gray, getActivity().getTheme()));
                startSeparator.setBackgroundColor(getResources().getColor(R.color.light_gray, getActivity().getTheme()));
                endOdometerTitle.setTextColor(getResources().getColor(R.color.text_gray, getActivity().getTheme()));
                endSeparator.setBackgroundColor(getResources().getColor(R.color.light_gray, getActivity().getTheme()));
                businessMileageTitle.setTextColor(getResources().getColor(R.color.text_color_black, getActivity().getTheme()));
                businessSeparator.setBackgroundColor(getResources().getColor(R.color.text_color_black, getActivity().getTheme()));
                return false;
            }
        });

        businessMileageEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Keeps the cursor at the end, matching how MileageInputFilter builds its
                // candidate by appending new characters after the whole existing text.
                int length = businessMileageEdit.getText().toString().length();
                businessMileageEdit.setSelection(length);

                return false;
            }

        });

        endOdometerEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Recomputes the split on key events as well as through the text watcher. A
                // non-negative distance fills total and personal with it and clears business; a
                // negative one clears all three.
                if (stripCommas(endOdometerEdit.getText().toString()).length() != 0) {
                    Integer endodo = Integer.valueOf(defaultZero(stripCommas(endOdometerEdit.getText().toString())));
                    Integer startodo = Integer.valueOf(defaultZero(stripCommas(startOdometerEdit.getText().toString())));
                    Integer result = endodo - startodo;
                    if (result >= 0) {
                        endSeparator.setBackgroundColor(getResources().getColor(R.color.text_color_black, getActivity().getTheme()));
                        updateBusinessFilter();
                        businessMileageEdit.setText("");
                        personalMileageEdit.setText(result.toString());
                        totalMileageEdit.setText(result.toString());
                        businessMileageEdit.setEnabled(true);
                    } else {
                        businessMileageEdit.setText("");
                        personalMileageEdit.setText("");
                        totalMileageEdit.setText("");
                    }
                }
                return false;

            }
        });
    }

    /**
     * Sets unit labels and country-specific visibility from corpCode. It then derives the
     * displayed period, days in vehicle and request dates from the report, starts the trip-log
     * fetch and the fee request, and fills the vehicle description. A missing corpCode falls back
     * to the text "corpCode", which takes the non-CA branch.
     */
    private void populateUnitsAndDates() {
        errorText.setVisibility(View.GONE);
        endSeparator.setBackgroundColor(getResources().getColor(R.color.light_gray, getActivity().getTheme()));
        if (prefs.getString("corpCode", "corpCode").equalsIgnoreCase("CA")) {
            businessMilesText.setText(R.string.mileage_canada_unit_km);
            personalMilesText.setText(R.string.mileage_canada_unit_km);
            totalMilesText.setText(R.string.mileage_canada_unit_km);
            endMilesText.setText(R.string.mileage_canada_unit_km);
            startMilesText.setText(R.string.mileage_canada_unit_km);
            personMileage.getBeginOdomReadingAmt();
            personMileage.getPeriodStartDt();

            // For CA, the period start, period end and the record's entry date are each parsed
            // from "yyyy-MM-dd HH:mm:ss" text and shifted back one month before they are compared.
            String periodStartFromService = personMileage.getPeriodStartDt();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date periodStart = null;
            try {
                periodStart = sdf.parse(periodStartFromService);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(periodStart);
            cal1.add(Calendar.MONTH, -1); //subtracting one month
            Date prevMonth = cal1.getTime();
            String day = prevMonth.toString();

            String periodEndServiceString = personMileage.getPeriodEndDt(); //period End
            SimpleDateFormat endPeriod = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date periodEndDateObj = null;
            try {
                periodEndDateObj = endPeriod.parse(periodEndServiceString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar cal3 = Calendar.getInstance();
            cal3.setTime(periodEndDateObj);
            cal3.add(Calendar.MONTH, -1); //subtracting one month
            Date prevMonthEnd = cal3.getTime();
            day = prevMonthEnd.toString();


            String paymentDateFromServer = mileageRecord.getEntryDate();
            SimpleDateFormat unitEntryDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date entryDate = null;
            try {
                entryDate = unitEntryDate.parse(paymentDateFromServer);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(entryDate);
            cal2.add(Calendar.MONTH, -1); //subtracting one month
            Date prevMonth2 = cal2.getTime();


            // The start reading is editable when the shifted entry date is after the shifted
            // period start, or equals it while the period end is later, or equals the shifted
            // period end; otherwise it is locked.
            if (prevMonth2.after(prevMonth) || (prevMonth2.equals(prevMonth) && prevMonthEnd.after(prevMonth2))
                    || prevMonthEnd.equals(prevMonth2)) {
                startOdometerEdit.setEnabled(true);
            } else {
                startOdometerEdit.setEnabled(false);
            }

            daysInVehicleLayout.setVisibility(View.GONE);
            odometerReportText.setVisibility(View.GONE);
        } else {
            endMilesText.setText(R.string.mileage_us_unit_miles);
            startMilesText.setText(R.string.mileage_us_unit_miles);
            businessMilesText.setText(R.string.mileage_us_unit_miles);
            personalMilesText.setText(R.string.mileage_us_unit_miles);
            totalMilesText.setText(R.string.mileage_us_unit_miles);
            startOdometerEdit.setEnabled(true);
            daysInVehicleLayout.setVisibility(View.VISIBLE);
            odometerReportText.setVisibility(View.VISIBLE);
        }

        //Date for vehicle assignment period
        try {
            startDate = personMileage.getCalculatedPeriodStartDt();
            endDate = personMileage.getCalculatedPeriodEndDt();
            // Keeps only the date part before the first space of the "yyyy-MM-dd HH:mm:ss" text; a
            // missing space or null value is only logged.
            startDate = startDate.substring(0, startDate.indexOf(' '));
            endDate = endDate.substring(0, endDate.indexOf(' '));
        } catch (Exception e) {
            Log.e("Exception", e.getMessage());
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date startDateFormated = null, endDateFormated = null;
        Date todayDateFormated = null;
        try {
            startDateFormated = dateFormat.parse(startDate);
            Calendar cal = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            Calendar cal3 = Calendar.getInstance();
            Calendar startCal = Calendar.getInstance();
            // startCal is today moved to the first of the month, so startDateText is always "01";
            // the day of the report's start date is not used.
            startCal.set(Calendar.DAY_OF_MONTH, 1);
            cal.setTime(startDateFormated);
            SimpleDateFormat monthDateFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
            String month = monthDateFormat.format(cal.getTime());
            SimpleDateFormat year = new SimpleDateFormat("yyyy", Locale.getDefault());
            String years = year.format(cal.getTime());
            SimpleDateFormat dd = new SimpleDateFormat("dd", Locale.getDefault());
            String startDateText = dd.format(startCal.getTime());

            endDateFormated = dateFormat.parse(endDate);
            Date todayDateString = new Date();
            String todayDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(todayDateString);
            todayDateFormated = dateFormat.parse(todayDateFormat);

            // Period still running: the shown end is today, and days in vehicle is today's day of
            // month with its leading zero dropped ("07" becomes "7"). That value is also written
            // into personMileage for the confirmation step.
            if (todayDateFormated.before(endDateFormated)) {
                cal3.setTime(todayDateFormated);
                monthName = new SimpleDateFormat("MMMM", Locale.getDefault()).format(cal3.getTime());
                yearText = new SimpleDateFormat("yyyy", Locale.getDefault()).format(cal3.getTime());
                dayText = new SimpleDateFormat("dd", Locale.getDefault()).format(cal3.getTime());
                if (dayText.startsWith("0")) {
                    dayText = dayText.substring(1);
                }
                //days in vehicle is today's day of the month
                daysInVehicleText.setText(dayText);
                personMileage.setDaysInVeh(dayText);

            } else {
                // Period over: days in vehicle comes from the report, and the shown end is the
                // period end date, whose day text keeps its leading zero.
                daysInVehicleText.setText(personMileage.getCalculateAvailableDays());
                cal2.setTime(endDateFormated);
                monthName = new SimpleDateFormat("MMMM", Locale.getDefault()).format(cal2.getTime());
                yearText = new SimpleDateFormat("yyyy", Locale.getDefault()).format(cal2.getTime());
                dayText = new SimpleDateFormat("dd", Locale.getDefault()).format(cal2.getTime());
            }

            dateRangeText.setText("( " + getString(R.string.vehicle_assigned_from_part1) + " " + month + " " + startDateText + ", "
                    + years + " " + getString(R.string.vehicle_assigned_from_part2) + " " + monthName + " " + dayText + ", " + yearText + ")");
            monthYearText.setText(month + " " + years);

            String formattedMonthStart = new SimpleDateFormat("MM", Locale.getDefault()).format(cal.getTime());
            // cal2 receives the end date only in the finished-period branch; otherwise it still
            // holds now, so the end month agrees with today's day and year used for
            // requestEndDate.
            String formattedMonthEnd = new SimpleDateFormat("MM", Locale.getDefault()).format(cal2.getTime());

            // The fetch covers the first of the start month up to the trimmed end date and reports
            // its totals to onTotalsReady on this fragment.
            TripLogFetcher tripLogFetcher = new TripLogFetcher(getContext(), years + "-" + formattedMonthStart + "-" + startDateText, endDate, mileageRecord.getVehicleId(), "asdf");
            tripLogFetcher.setListener(this);
            tripLogFetcher.fetchTripLog();

            // requestStartDate is always the first of the start month; requestEndDate is today in
            // a running period and the period end otherwise. Both must be set here, before
            // requestFees builds its body.
            requestStartDate = years + "-" + formattedMonthStart + "-" + startDateText;
            requestEndDate = yearText + "-" + formattedMonthEnd + "-" + dayText;

            //Request to get Fees
            requestFees();

            //Description
            String carNameString = mileageRecord.getModelYear() + " " + mileageRecord.getMake() + " " + mileageRecord.getModel();
            carNameText.setText(FleetCodeMapper.getOrNotAvailable(carNameString.trim()));
            // The vehicle image text is decoded by NetworkUtils into a bitmap; the background
            // resource is cleared so only the drawable shows.
            Bitmap carNetworkBitmap = NetworkUtils.decodeBase64Image(mileageRecord.getVehicleImage());
            BitmapDrawable remoteDrawable = new BitmapDrawable(getContext().getResources(), carNetworkBitmap);
            carImage.setBackgroundResource(0);
            carImage.setImageDrawable(remoteDrawable);
            //set registration number
            if (mileageRecord.getRegistrationState() != null && mileageRecord.getRegistrationNumber() != null) {
                // Written only when state and number both exist; otherwise the layout's text
                // stays.
                registrationText.setText(FleetCodeMapper.getOrNotAvailable(mileageRecord.getRegistrationState() + "-" + mileageRecord.getRegistrationNumber()));
            }
            //  UnitNumber / AssetNumber
            String assetNumber = "";
            assetNumber = mileageRecord.getUnitNumber();

            if (assetNumber != null) {
                unitNumberText.setText("#" + FleetCodeMapper.getOrNotAvailable(assetNumber));
            } else {
                unitNumberText.setText("");
            }
        } catch (ParseException e) {
            Log.d("", "Exception: " + e.toString());
        }
    }

    /**
     * Binds every view field from the fragment's root view and does nothing if getView() is null.
     * The vehicle block height is then set in raw pixels: 320 on screens at least 2500 pixels
     * tall, 270 otherwise.
     */
    private void findViews() {
        if (getView() != null) {
            businessMilesText = (TextView) getView().findViewById(R.id.insert_mileage_business_miles);
            personalMilesText = (TextView) getView().findViewById(R.id.insert_mileage_personal_miles);
            totalMilesText = (TextView) getView().findViewById(R.id.insert_mileage_total_miles);
            businessMileageTitle = (TextView) getView().findViewById(R.id.et_business_mileage_title);
            endOdometerTitle = (TextView) getView().findViewById(R.id.et_endodometerreading_title);
            startOdometerTitle = (TextView) getView().findViewById(R.id.et_startodometerreading_title);
            businessSeparator = getView().findViewById(R.id.et_business_mileage_separator);
            endSeparator = getView().findViewById(R.id.et_endodometerreading_separator);
            startSeparator = getView().findViewById(R.id.et_startodometerreading_separator);
            submitButton = (Button) getView().findViewById(R.id.btn_submit);
            infoIcon = (ImageView) getView().findViewById(R.id.iv_infoicon);
            daysInVehicleText = (TextView) getView().findViewById(R.id.tv_daysinvehicle);
            feeText = (TextView) getView().findViewById(R.id.insert_mileage_fee_textview);
            dateRangeText = (TextView) getView().findViewById(R.id.tv_stdateenddate);
            odometerReportText = (TextView) getView().findViewById(R.id.tv_fuel_odometer_report);
            startOdometerEdit = (EditText) getView().findViewById(R.id.et_startodometerreading);
            endOdometerEdit = (EditText) getView().findViewById(R.id.et_endodometerreading);
            businessMileageEdit = (EditText) getView().findViewById(R.id.et_business_mileage);
            personalMileageEdit = (EditText) getView().findViewById(R.id.et_personal_mileage);
            totalMileageEdit = (EditText) getView().findViewById(R.id.et_total_mileage);
            feeLayout = (LinearLayout) getView().findViewById(R.id.insert_mileage_fee_linearlayout);
            carNameText = (TextView) getView().findViewById(R.id.insertmileage_tv_carname);
            registrationText = (TextView) getView().findViewById(R.id.insertmileage_tv_registrationnumber);
            unitNumberText = (TextView) getView().findViewById(R.id.insertmileage_tv_unitnumber);
            carImage = (ImageView) getView().findViewById(R.id.insertmileage_iv_car);
            endMilesText = (TextView) getView().findViewById(R.id.insert_mileage_end_miles);
            startMilesText = (TextView) getView().findViewById(R.id.insert_mileage_start_miles);
            daysInVehicleLayout = (LinearLayout) getView().findViewById(R.id.days_in_vehicle_linear_layout_insert_fragment);
            errorText = (TextView) getView().findViewById(R.id.tv_error_msg);
            monthYearText = (TextView) getView().findViewById(R.id.month_year);
            vehicleLayout = (LinearLayout) getView().findViewById(R.id.layout_vehicle);
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int heightInPixels = metrics.heightPixels;
            if (heightInPixels >= 2500) {
                vehicleLayout.getLayoutParams().height =320;
            }else {
                vehicleLayout.getLayoutParams().height = 270;
            }
        }
    }


    /**
     * Packs both report objects and the five entered amounts, with commas stripped and blanks as
     * "0". It adds days in vehicle and editFlag, plus the fee when positive, then replaces this
     * fragment with the confirmation holder without adding a back-stack entry.
     */
    private void goToConfirmation() {
        //Go to the confirmation fragment
        Bundle bundle = new Bundle();
        bundle.putSerializable("personmileagepojo", personMileage);
        bundle.putSerializable("mileagepojo", mileageRecord);

        String startOdometer = defaultZero(stripCommas(startOdometerEdit.getText().toString()));
        String endOdometer = defaultZero(stripCommas(endOdometerEdit.getText().toString()));
        String business = defaultZero(stripCommas(businessMileageEdit.getText().toString()));
        String personal = defaultZero(stripCommas(personalMileageEdit.getText().toString()));
        String total = defaultZero(stripCommas(totalMileageEdit.getText().toString()));

        bundle.putString("startodometer", startOdometer);
        bundle.putString("endodometer", endOdometer);
        bundle.putString("business", business);
        bundle.putString("personal", personal);
        bundle.putString("total", total);

        String daysInVeh = personMileage.getDaysInVeh();
        bundle.putString("daysinveh", daysInVeh);
        // Without a positive fee the "taxfee" key is absent rather than "0".
        if (taxFee > 0) {
            bundle.putString("taxfee", taxFee.toString());
        }
        FragmentManager fragMan = getFragmentManager();
        bundle.putString("editFlag", editFlag);

        FragmentTransaction transaction = fragMan.beginTransaction();
        MileageConfirmFragmentHolder confirmationFrag = new MileageConfirmFragmentHolder();
        confirmationFrag.setArguments(bundle);
        transaction.replace(R.id.activity_base_frame_for_fragments, confirmationFrag);

        transaction.commit();
    }

    /**
     * Returning true marks every editor action on these fields as handled, whether Done or not.
     */
    private void setImeDoneAction(final EditText currentEditText) {
        currentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(currentEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    checkOdometerRange();
                }
                return true;
            }
        });
    }

    /**
     * Runs after Done. A negative distance shows the error, clears the derived fields and sends
     * focus back to the end reading. Otherwise it clears the error and refreshes the business cap.
     * It also makes the three inputs non-focusable to drop focus and reset highlighting, which the
     * touch listeners undo on the next touch.
     */
    private void checkOdometerRange() {
        Integer endodo = Integer.valueOf(defaultZero(stripCommas(endOdometerEdit.getText().toString())));
        Integer startodo = Integer.valueOf(defaultZero(stripCommas(startOdometerEdit.getText().toString())));
        Integer result = endodo - startodo;
        if (result < 0) {
            errorText.setVisibility(View.VISIBLE);
            endSeparator.setBackgroundColor(getResources().getColor(R.color.color_text_error_red, getActivity().getTheme()));
            businessMileageEdit.setText("");
            totalMileageEdit.setText("");
            personalMileageEdit.setText("");
            endOdometerEdit.requestFocus();
        } else {
            endSeparator.setBackgroundColor(getResources().getColor(R.color.light_gray, getActivity().getTheme()));
            errorText.setVisibility(View.GONE);
            updateBusinessFilter();
            startOdometerEdit.setFocusable(false);
            endOdometerEdit.setFocusable(false);
            businessMileageEdit.setFocusable(false);
            businessMileageTitle.setTextColor(getResources().getColor(R.color.text_gray, getActivity().getTheme()));
            businessSeparator.setBackgroundColor(getResources().getColor(R.color.light_gray, getActivity().getTheme()));
            endOdometerTitle.setTextColor(getResources().getColor(R.color.text_gray, getActivity().getTheme()));
            startOdometerTitle.setTextColor(getResources().getColor(R.color.text_gray, getActivity().getTheme()));
            startSeparator.setBackgroundColor(getResources().getColor(R.color.light_gray, getActivity().getTheme()));

        }
    }

    /**
     * Replaces the business field's filters with one allowing 0 up to the current total; commas
     * from formatting are stripped first because the filter parses the bound. Example: total
     * "1,250" gives a 0..1250 cap, and an empty total gives 0..0.
     */
    private void updateBusinessFilter() {
        if (stripCommas(totalMileageEdit.getText().toString()).equalsIgnoreCase("")) {
            businessMileageEdit.setFilters(new InputFilter[]{new MileageInputFilter("0", "0")});
        } else {
            // A non-empty total also re-enables the business field, which applyImportedTrip
            // disables in its all-zero case.
            businessMileageEdit.setEnabled(true);
            businessMileageEdit.setFilters(new InputFilter[]{new MileageInputFilter("0", stripCommas(totalMileageEdit.getText().toString()))});
        }
    }

    /**
     * Shows the info layout as an untitled dialog that back and outside touches cannot close; only
     * its close text dismisses it.
     */
    private void showInfoDialog() {
        final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.personal_dialog);
        dialog.setCancelable(false);

        TextView txt = (TextView) dialog.findViewById(R.id.tv_infodialogclose);
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    //Method to Request Fees
    public void requestFees() {
        // Each of the three callbacks below dismisses this progress dialog.
        ProgressDialogHelper.getInstance().show(getContext());
        // The "mileage" tag lets onDestroyView cancel this request.
        feeRequest = new RequestHelper("mileage");
        try {
            feeRequest.requestJsonObject(1, "https://api.fleet.example/v2.0/service/data/driver/driverPayFee", buildFeeBody(), buildFeeHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.d("reso", response);
                    // parseFees updates taxFee only; nothing on screen changes.
                    parseFees(response);
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onErrorResponse(String errorResponse) {
                    Log.d("onErrorResponse", errorResponse);
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                    Log.d("InsetMileageFragment", "onBadResponse");
                }
            });
        } catch (JSONException e) {
            Log.d("", "Exception:" + e.toString());
        }
    }

    /**
     * Builds the JSON content headers plus the user and token headers. The preference keys are
     * stored encrypted, so each key name is encrypted to look it up and the stored value is
     * decrypted. Which cipher helper is used depends on the SDK level, so values must have been
     * stored by the same helper. A failure is logged, and any header not yet put is left out.
     */
    private HashMap<String, String> buildFeeHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headers.put("X-USER", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "login"), "login")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "ltToken"), "ltToken")));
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
     * The body holds the person id, found and decrypted the same way as in buildFeeHeaders, and
     * the request date range; a failure is logged and whatever was put so far is returned.
     */
    private JSONObject buildFeeBody() {
        JSONObject bodyJson = new JSONObject();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                bodyJson.put("psnId", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "psnID"), "psnID")));
                bodyJson.put("startDate", requestStartDate);
                bodyJson.put("endDate", requestEndDate);
            } else {
                bodyJson.put("psnId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
                bodyJson.put("startDate", requestStartDate);
                bodyJson.put("endDate", requestEndDate);
            }
        } catch (JSONException e) {
            Log.d("", "  Exception:" + e.toString());
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return bodyJson;
    }

    /**
     * Reads "fees" and keeps only its whole part: "12.75" sets taxFee to 12, while "0", empty, or
     * a JSON null (which getString returns as "null") set 0. A missing key throws JSONException,
     * which leaves taxFee unchanged.
     */
    private void parseFees(String response) {
        try {
            JSONObject feeJsonObj = new JSONObject(response);
            if (defaultZero(feeJsonObj.getString("fees")).equalsIgnoreCase("0")) {
                taxFee = 0;
            } else
                taxFee = Integer.parseInt(stripFraction(feeJsonObj.optString("fees")));
        } catch (JSONException e) {
            Log.d("", " Exception:" + e.toString());
        }
    }

    /**
     * Removes the grouping commas the text watcher inserts so field text can be parsed; "12,345"
     * gives "12345".
     */
    private String stripCommas(String value) {
        return value.replaceAll(",", "");
    }

    //null, "null" and empty values become "0"
    private String defaultZero(String value) {
        if (value != null && !value.equalsIgnoreCase("null")) {
            if (value.isEmpty() || value.equalsIgnoreCase("")) {
                value = "0";
            }
        } else {
            value = "0";
        }
        return value;
    }

    /**
     * Accepts an edit only when the candidate text, with commas removed, parses to a value within
     * the bounds; as a side effect it writes bound-minus-value into the personal field. Example
     * with bounds 0..120: typing "0" after "10" checks 100, accepts it and sets personal to 20.
     */
    private class MileageInputFilter implements InputFilter {

        private int minValue;
        private int maxValue;

        MileageInputFilter(String min, String max) {
            this.minValue = Integer.parseInt(min);
            this.maxValue = Integer.parseInt(max);
        }

        private String stripCommas(String value) {
            return value.replaceAll(",", "");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The candidate is the old text followed by the new characters; dstart and dend
                // are not consulted.
                String inputString = dest.toString() + source.toString();
                String stripInputString = stripCommas(inputString);
                int input = Integer.parseInt(stripInputString);
                if (isInRange(minValue, maxValue, input)) {
                    Integer value = maxValue - input;
                    if (value >= 0)
                        personalMileageEdit.setText(value.toString());
                    else personalMileageEdit.setText(String.valueOf(maxValue));
                    // Returning null keeps the edit as typed; the empty string returned below
                    // discards it, also when the candidate does not parse.
                    return null;
                }
            } catch (NumberFormatException nfe) {
                Log.d("", "Exception:" + nfe.toString());
            }
            return "";
        }

        private boolean isInRange(int a, int b, int c) {
            // Bounds may come in either order, and both ends are inclusive.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }

    /**
     * Reformats its field with US thousands separators on every change and, for the start and end
     * readings, recomputes the split once the change is complete.
     */
    public class MileageTextWatcher implements TextWatcher {
        private final EditText editText;

        MileageTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (editText == startOdometerEdit) {
                if (!s.toString().equalsIgnoreCase(null))
                    onStartOdometerChanged(s);
            }

            if (editText == endOdometerEdit) {
                if (!s.toString().equalsIgnoreCase(null))
                    onEndOdometerChanged(s);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d("Insert Mileage Fragment", "beforeTextChanged");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The watcher removes itself while rewriting the text so its own setText does not
            // re-enter onTextChanged, then adds itself back at the end.
            editText.removeTextChangedListener(this);
            if (s == null || s.toString().isEmpty()) {
                // Emptying any of the five fields copies the total's text into the personal field.
                personalMileageEdit.setText(totalMileageEdit.getText().toString());
            } else {
                try {
                    String inputString = s.toString();
                    if (inputString.contains(",")) {
                        inputString = inputString.replaceAll(",", "");
                    }
                    // Long parsing also accepts readings beyond int range; "1234567" becomes
                    // "1,234,567" with the cursor moved to the end. Non-digit text is logged and
                    // left unformatted.
                    Long longval = Long.parseLong(inputString);
                    DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                    formatter.applyPattern("###,###,###");
                    String formattedString = formatter.format(longval);

                    editText.setText(formattedString);
                    editText.setSelection(editText.getText().length());
                } catch (NumberFormatException nfe) {
                    Log.d("", "Exception:  " + nfe.toString());
                }
            }
            editText.addTextChangedListener(this);
        }
    }

    /**
     * Handles trip-log totals only while the visible-hint flag set in onCreate is still true, then
     * clears it. When either total is positive, both are stored as imported values and a
     * non-cancellable dialog asks whether to import them. Yes fills the fields through
     * applyImportedTrip, and No resets the stored values to -1.
     */
    @Override
    public void onTotalsReady(Integer personalMiles, Integer businessMiles) {
        final Integer personalToImport = personalMiles;
        final Integer businessToImport = businessMiles;
        if (getUserVisibleHint()) {
            if (personalMiles > 0 || businessMiles > 0) {
                importedBusinessMiles = businessMiles;
                importedPersonalMiles = personalMiles;
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
                builder1.setMessage(R.string.import_trip_message);
                builder1.setCancelable(false);

                builder1.setPositiveButton(
                        R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                applyImportedTrip(personalToImport, businessToImport);
                            }
                        });

                builder1.setNegativeButton(
                        R.string.no_all_caps,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                importedBusinessMiles = -1;
                                importedPersonalMiles = -1;
                                dialog.cancel();
                            }
                        });

                final android.app.AlertDialog alert11 = builder1.create();
                alert11.setCancelable(false);
                alert11.show();
            }
            setUserVisibleHint(false);
        }
    }

    /**
     * Rebuilds all fields from the report's start reading plus the given split; example: start
     * 10000, personal 40, business 60 gives end 10100 and total 100. Setting the end first lets
     * its watcher compute the total, and the cap is raised before business is set so the filter
     * accepts it. The explicit total, business and personal calls then fix the final values.
     */
    private void applyImportedTrip(Integer personalMiles, Integer businessMiles) {

        Integer startOdometerValue = Integer.parseInt(stripFraction(defaultZero(personMileage.getBeginOdomReadingAmt())));
        startOdometerEdit.setText(String.valueOf(startOdometerValue));


        // For an editFlag of "false" with no stored imported totals, every field is zeroed and
        // business input is disabled.
        if ("false".equalsIgnoreCase(editFlag) &&
                (importedBusinessMiles == -1 || importedPersonalMiles == -1)) {
            endOdometerEdit.setText("0");
            totalMileageEdit.setText("0");
            businessMileageEdit.setText("0");
            personalMileageEdit.setText("0");
            businessMileageEdit.setEnabled(false);
            return;
        }
        endOdometerEdit.setText(String.valueOf(startOdometerValue + personalMiles + businessMiles));
        updateBusinessFilter();
        totalMileageEdit.setText(String.valueOf(personalMiles + businessMiles));
        businessMileageEdit.setText(String.valueOf(businessMiles));
        personalMileageEdit.setText(String.valueOf(personalMiles));
        businessMileageEdit.setEnabled(true);
    }

    /**
     * Yes goes on to confirmation with the fields as they are, and No refills them instead. With
     * prefill, they come from the imported totals if both are stored, else from the report's
     * personal and business amounts. Without prefill they come from the imported totals, and
     * validateAndSubmit only reaches that case when both are set.
     */
    private void showConfirmDialog(String message, final Boolean prefill) {
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(
                R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        goToConfirmation();
                    }
                });
        builder.setNegativeButton(
                R.string.no_all_caps,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (prefill) {
                            if (importedBusinessMiles != -1 && importedPersonalMiles != -1)
                                applyImportedTrip(importedPersonalMiles, importedBusinessMiles);
                            else
                                applyImportedTrip(Integer.valueOf(stripFraction(defaultZero(personMileage.getPsnMileageAmt()))),
                                        Integer.valueOf(stripFraction(defaultZero(personMileage.getBusMileageAmt()))));
                        } else applyImportedTrip(importedPersonalMiles, importedBusinessMiles);
                        dialog.cancel();
                    }
                });
        android.app.AlertDialog alertBox = builder.create();
        alertBox.setCancelable(false);
        alertBox.show();
    }

    /**
     * Called after every end-reading change. A non-negative distance clears the error, writes the
     * distance into total and personal, and clears business for a fresh split; a negative one
     * clears all three. Example: start 12,000 and end 12,150 give total and personal 150.
     */
    private void onEndOdometerChanged(Editable s) {
        if (!s.toString().equals("")) {
            Integer endodo = Integer.valueOf(defaultZero(stripCommas(endOdometerEdit.getText().toString())));
            Integer startodo = Integer.valueOf(defaultZero(stripCommas(startOdometerEdit.getText().toString())));
            Integer result = endodo - startodo;
            // This cap refresh reads the total before it is rewritten below, so the new total
            // reaches the cap on the next updateBusinessFilter call, such as touching the business
            // field.
            updateBusinessFilter();
            if (result >= 0) {
                errorText.setVisibility(View.GONE);
                endSeparator.setBackgroundColor(getResources().getColor(R.color.light_gray, getActivity().getTheme()));
                businessMileageEdit.setText("");
                personalMileageEdit.setText(result.toString());
                totalMileageEdit.setText(result.toString());
                businessMileageEdit.setEnabled(true);
            } else {
                businessMileageEdit.setText("");
                personalMileageEdit.setText("");
                totalMileageEdit.setText("");
            }
        } else if (s.toString().equals("")) {
            // An emptied reading becomes "0", which fires the watchers again with non-empty text
            // and recomputes from zero.
            s.append("0");
        }
    }

    /**
     * Same recomputation as onEndOdometerChanged, triggered by changes to the start reading.
     */
    private void onStartOdometerChanged(Editable s) {
        if (!s.toString().equals("")) {
            Integer endodo = Integer.valueOf(defaultZero(stripCommas(endOdometerEdit.getText().toString())));
            Integer startodo = Integer.valueOf(defaultZero(stripCommas(startOdometerEdit.getText().toString())));
            Integer result = endodo - startodo;
            updateBusinessFilter();
            if (result >= 0) {
                errorText.setVisibility(View.GONE);
                businessMileageEdit.setText("");
                endSeparator.setBackgroundColor(getResources().getColor(R.color.light_gray, getActivity().getTheme()));
                personalMileageEdit.setText(result.toString());
                totalMileageEdit.setText(result.toString());
                businessMileageEdit.setEnabled(true);
            } else {
                businessMileageEdit.setText("");
                personalMileageEdit.setText("");
                totalMileageEdit.setText("");
            }
        } else if (s.toString().equals("")) {
            s.append("0");
        }
    }
}
