/*
 * Shows one vehicle's fuel-transaction odometer records for one person over a date range, with the
 * vehicle's image, name, registration and unit number above the list. Both models arrive as
 * serializable fragment arguments. onStart seeds the start and end strings from the report period
 * and fetches at once. Each date picked later is reformatted through the shared dateFormat,
 * checked so the start is not after the end, then fetched again. fetchOdometerHistory sends the
 * current startDate and endDate with login headers read from preferences. Its callbacks either
 * fill the RecyclerView with a fresh adapter or hide it behind an error dialog.
 */
package obronor.elementfleet.tech.obronor.mileagereporting.fragments.mileage;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.mileagereporting.model.FuelHelpModel;
import obronor.elementfleet.tech.obronor.mileagereporting.model.MileageData;
import obronor.elementfleet.tech.obronor.mileagereporting.model.PersonMileageReport;
import obronor.elementfleet.tech.obronor.mileagereporting.ui.FuelAdapter;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.FleetCodeMapper;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

public class MileageFuelTransactionFragment extends Fragment {
    RecyclerView historyList;
    TextView unitNumberText, registrationText, carNameText;
    ImageView carImage;
    EditText startDateInput;
    EditText endDateInput;
    /**
     * Supplies psnId and the report period that onStart uses as the initial date range.
     */
    PersonMileageReport personPojo;
    /**
     * Supplies every vehicle field shown on the card, plus unitNo and spinAssetId for the request
     * body.
     */
    MileageData mileagePojo;
    FuelAdapter adapter;
    /**
     * Request range in dateFormat's layout. buildRequestBody reads these when each request is
     * built, so a fetch always sends whatever onStart or the pickers last stored.
     */
    String startDate, endDate;
    /**
     * Picker defaults. They are reset to today before each dialog opens, so a picker never opens
     * on the date last chosen.
     */
    private int selectedYear, selectedMonth, selectedDay;
    /**
     * Pattern uses "HH" (24-hour clock), so a picked day's "00:00:00.0" stays midnight when it is
     * formatted back. Every date string in this class goes through this one instance, so the
     * start/end strings and the request body share its layout.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.getDefault());
    /**
     * Set only when the host activity implements NotificationListener and cleared in onDetach, so
     * title updates are skipped while no such host is attached.
     */
    private NotificationListener hostCallback;
    private SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fueltransaction, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getView() != null) {
            // The same preferences file also supplies corpCode, clientNumber and the encrypted
            // login values used by the request.
            preferences = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs",
                    Context.MODE_PRIVATE);
            personPojo = (PersonMileageReport) getArguments().getSerializable("personmileagepojo");
            mileagePojo = (MileageData) getArguments().getSerializable("mileagepojo");
            startDateInput = (EditText) getView().findViewById(R.id.et_startcalender_fueltransaction);
            endDateInput = (EditText) getView().findViewById(R.id.et_endcalender_fueltransaction);
            historyList = (RecyclerView) getView().findViewById(R.id.rv_fueltransactions);
            unitNumberText = (TextView) getView().findViewById(R.id.fuelTr_tmileage_tv_unitnumber);
            registrationText = (TextView) getView().findViewById(R.id.fuelTr_mileage_tv_registrationnumber);
            carNameText = (TextView) getView().findViewById(R.id.fuelTr_mileage_tv_carname);
            carImage = (ImageView) getView().findViewById(R.id.fuelTr_mileage_iv_car);
            LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.layout_vehicle_card);
            // LayoutParams heights are in pixels, so 270 is not scaled by screen density.
            linearLayout.getLayoutParams().height = 270;
        }

        Calendar cal = Calendar.getInstance();
        selectedYear = cal.get(Calendar.YEAR);
        selectedMonth = cal.get(Calendar.MONTH);
        selectedDay = cal.get(Calendar.DATE);
        // Trim drops the spaces left by empty outer parts; an empty model year gives " Make
        // Model", which becomes "Make Model".
        String carName = (mileagePojo.getModelYear() + " " + mileagePojo.getMake() + " " + mileagePojo.getModel()).trim();
        carNameText.setText(FleetCodeMapper.getOrNotAvailable(carName));

        Bitmap bitmap = NetworkUtils.decodeBase64Image(mileagePojo.getVehicleImage());
        BitmapDrawable d = new BitmapDrawable(getContext().getResources(), bitmap);
        // Clearing the background resource leaves only the decoded drawable visible in the image
        // view.
        carImage.setBackgroundResource(0);
        carImage.setImageDrawable(d);

        // When either part is null the view keeps its layout text rather than showing a half-built
        // value.
        if (mileagePojo.getRegistrationState() != null && mileagePojo.getRegistrationNumber() != null) {
            registrationText.setText(
                    FleetCodeMapper.getOrNotAvailable(mileagePojo.getRegistrationState() + "-" + mileagePojo.getRegistrationNumber())
            );
        }

        String unitNumber = mileagePojo.getUnitNumber();
        if (unitNumber != null) {
            unitNumberText.setText("#" + FleetCodeMapper.getOrNotAvailable(unitNumber));
        } else {
            unitNumberText.setText("");
        }

        setupDatePickers();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen resets both fields to the report period
        // and refetches, dropping dates the user had picked. Any failure, including a
        // JSONException from the fetch, is only logged.
        try {
            startDate = personPojo.getPeriodStartDt();
            endDate = personPojo.getPeriodEndDt();
            endDateInput.setText(toDisplayDate(endDate));
            startDateInput.setText(toDisplayDate(startDate));
            fetchOdometerHistory();
        } catch (Exception e) {
            Log.d("", "Exception:" + e.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the host's title to the fuel transaction header while this screen is in front.
        if (hostCallback != null) {
            hostCallback.updateState(getResources().getString(R.string.fuel_transaction_header_title), true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NotificationListener) {
            hostCallback = (NotificationListener) context;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands the host back the mileage reporting title as this screen is destroyed.
        if (hostCallback != null) {
            hostCallback.updateState(getResources().getString(R.string.mileage_reporting), true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostCallback = null;
    }

    /***
     * Sets listeners for pickers
     */
    private void setupDatePickers(){
        startDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                selectedYear = calendar.get(Calendar.YEAR);
                selectedMonth = calendar.get(Calendar.MONTH);
                selectedDay = calendar.get(Calendar.DATE);

                final DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), abbi.io.abbisdk.R.style.Theme_AppCompat_DayNight_Dialog, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePickerDialog months are zero-based, hence month + 1. Day and month
                        // are not zero-padded here; normalizeDate pads them afterwards.
                        startDate = year + "-" + (month + 1) + "-" + dayOfMonth + " 00:00:00.0";
                        startDateInput.setText(toDisplayDate(startDate));
                        // Reformatting after display turns the unpadded string into the padded
                        // form of dateFormat, for example "2024-3-5 00:00:00.0" becomes
                        // "2024-03-05 00:00:00.0". On a parse failure startDate becomes "", and
                        // validateDateRange then logs and skips the fetch.
                        startDate = normalizeDate(startDate);
                        validateDateRange(startDate, endDate);
                    }
                }, selectedYear, selectedMonth, selectedDay);
                // The dialog itself is the Cancel button's listener, so Cancel only closes it and
                // leaves startDate unchanged.
                datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.CANCEL), datePickerDialog);
                datePickerDialog.show();

            }
        });


        endDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                selectedYear = calendar.get(Calendar.YEAR);
                selectedMonth = calendar.get(Calendar.MONTH);
                selectedDay = calendar.get(Calendar.DATE);

                final DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), abbi.io.abbisdk.R.style.Theme_AppCompat_DayNight_Dialog, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Same steps as the start picker: build the unpadded string, show it,
                        // normalize it, then validate against the current start.
                        endDate = year + "-" + (month + 1) + "-" + (dayOfMonth) + " 00:00:00.0";
                        endDateInput.setText(toDisplayDate(endDate));
                        endDate = normalizeDate(endDate);
                        validateDateRange(startDate, endDate);
                    }
                }, selectedYear, selectedMonth, selectedDay);
                datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.CANCEL), datePickerDialog);
                datePickerDialog.show();
            }
        });
    }


    /**
     * Converts date to MM/dd/yyyy format
     */
    private String toDisplayDate(String inputDate) {
        String displayDate = "";
        try {
            // Parses with the shared pattern and formats month first; "2024-03-05 00:00:00.0"
            // becomes "03/05/2024". On a parse failure the field is set to "".
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            Date parsedDate = dateFormat.parse(inputDate);
            displayDate = format.format(parsedDate);
        } catch (ParseException e) {
            Log.d("", "Exception: " + e.toString());
        }

        return displayDate;
    }


    /**
     * Converts the date to the format API can understand
     */
    private String normalizeDate(String inputDate) {

        String parsedDate = "";
        try {
            // Parsing and formatting with one pattern means any input it accepts comes back in a
            // single zero-padded layout.
            Date date = dateFormat.parse(inputDate);
            parsedDate = dateFormat.format(date);
        } catch (ParseException ex) {
            Log.d("", " Exception :" + ex.toString());
        }

        return parsedDate;
    }


    /**
     * Validates date range - end date can't be earlier than start date
     */
    private void validateDateRange(String startDateStr, String endDateStr) {
        try {
            Date startDate = dateFormat.parse(startDateStr);
            Date endDate = dateFormat.parse(endDateStr);

            // Equal dates pass, so a one-day range still fetches. A start on the 5th with an end
            // on the 4th of the same month compares positive and shows the error dialog instead.
            if (startDate.compareTo(endDate) <= 0) {
                fetchOdometerHistory();
            } else {
                showErrorDialog(getString(R.string.end_date_should_not_less_than_start_date));
            }
        } catch (Exception e) {
            Log.d("", " Exception : " + e.toString());
        }
    }


    /***
     * Retrieves odometer historical data and updates view
     */
    private void fetchOdometerHistory() throws JSONException {
        // The shared progress dialog shown here is dismissed by the list, empty-result and error
        // paths below.
        ProgressDialogHelper.getInstance().show(getActivity());
        RequestHelper requestHelper = new RequestHelper("");
        // Body and headers are built at this moment from the current range. The reply is parsed as
        // a JSON array with one object per transaction.
        requestHelper.requestJsonArray(1, "https://api.mileage-service.example/v2.0/service/data/mileage/odometer/helpOdometer", buildRequestBody(), buildHeaders(), new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // The reply can arrive after the user has left this screen; then nothing is shown.
                if (!isAdded()) {
                    ProgressDialogHelper.getInstance().dismiss();
                    return;
                }
                try {
                    JSONArray responseArray = new JSONArray(response);
                    // An empty array is not an error from the server: it shows the no-records
                    // message, which also hides the list.
                    if (responseArray.length() > 0) {
                        ArrayList<FuelHelpModel> records = parseRecords(responseArray);
                        showRecords(records);
                    } else {
                        ProgressDialogHelper.getInstance().dismiss();
                        showErrorDialog(getString(R.string.no_records_found_for_this_year));
                    }
                } catch (JSONException e) {
                    Log.d("", "  Exception:" + e.toString());
                }
            }

            @Override
            public void onErrorResponse(String response) {
                if (!isAdded()) {
                    ProgressDialogHelper.getInstance().dismiss();
                    return;
                }
                // corpCode falls back to the literal "corpCode" when none is stored, and is passed
                // to NetworkUtils with the context to choose and show the error dialog.
                NetworkUtils.showErrorDialog(preferences.getString("corpCode", "corpCode"), getContext());
                ProgressDialogHelper.getInstance().dismiss();
            }

            @Override
            public void onBadResponse() {
                // Handled the same way as onErrorResponse, including the detached check.
                if (!isAdded()) {
                    ProgressDialogHelper.getInstance().dismiss();
                    return;
                }
                NetworkUtils.showErrorDialog(preferences.getString("corpCode", "corpCode"), getContext());
                ProgressDialogHelper.getInstance().dismiss();
            }
        });
    }

    private void showRecords(ArrayList<FuelHelpModel> records) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false);
        historyList.setVisibility(View.VISIBLE);
        historyList.setLayoutManager(layoutManager);
        // A fresh adapter replaces any earlier one, so each fetch shows only its own records.
        adapter = new FuelAdapter(getActivity(), records);
        historyList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        ProgressDialogHelper.getInstance().dismiss();
    }


    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json");
        headerMap.put("X-DEVICETYPE", "ANDROID");
        try {
            // Android 8.1 (O_MR1) and later use AesIvCipher, older releases AesKeyCipher. In each
            // branch the preference key is that cipher's encryption of the plain name, and the
            // value found is decrypted by the same cipher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headerMap.put("X-USER", AesIvCipher.decryptString("", preferences.getString(AesIvCipher.encryptString("", "login"), "login")));
                headerMap.put("X-AUTH-LT", AesIvCipher.decryptString("", preferences.getString(AesIvCipher.encryptString("", "ltToken"), "ltToken")));
            } else {
                headerMap.put("X-USER", AesKeyCipher.decryptString("AES", preferences.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headerMap.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", preferences.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
            }

        } catch (Exception e) {
            // Any cipher failure is only logged. A failure on X-USER leaves out both auth headers,
            // and one on X-AUTH-LT leaves out only that one. Content-Type and X-DEVICETYPE are
            // always present.
            Log.d("DecryptionEx:", e.toString());
        }

        return headerMap;
    }


    private JSONObject buildRequestBody() {
        JSONObject param = new JSONObject();
        try {
            // Key names are sent exactly as written. With org.json, putting a null value removes
            // the key, so a null start or end date is left out of the body rather than sent as
            // null.
            param.put("psnId", personPojo.getPsnId());
            param.put("unitNo", mileagePojo.getUnitNumber());
            param.put("corpCd", preferences.getString("corpCode", "corpCode"));
            param.put("endChrgDt", endDate);
            param.put("startChrgdt", startDate);
            param.put("spinAssetId", mileagePojo.getSpinAssetId());
            // Like corpCode, clientNumber falls back to its own name when nothing is stored.
            param.put("clientNo", preferences.getString("clientNumber", "clientNumber"));
            param.put("platForm", "Android app");
        } catch (JSONException e) {
            Log.d("", " Exception:" + e.toString());
        }
        return param;
    }

    private ArrayList<FuelHelpModel> parseRecords(JSONArray responseArray) {
        ArrayList<FuelHelpModel> records = new ArrayList<>();
        if (responseArray != null) {
            try {
                records.clear();
                for (int i = 0; i < responseArray.length(); i++) {
                    // getJSONObject throws if an element is not an object, and the catch then
                    // returns only the records read before it. optString yields "" for any missing
                    // field, so a record is never dropped for a missing field alone.
                    JSONObject jo = responseArray.getJSONObject(i);
                    FuelHelpModel fuelHelpModel = new FuelHelpModel();
                    fuelHelpModel.setChargedDate(jo.optString("chrgDt"));
                    fuelHelpModel.setChargedTime(jo.optString("chrgTm"));
                    fuelHelpModel.setOdometerReading(jo.optString("odometer"));
                    fuelHelpModel.setSupplierName(jo.optString("supplierNm"));
                    records.add(fuelHelpModel);
                }
            } catch (JSONException e) {
                Log.d("", " Exception:" + e.toString());
            }
        }

        return records;
    }


    public void showErrorDialog(String msg) {
        // Hides the list so an earlier result is not left under the message. It also dismisses the
        // progress dialog, so callers need not do that first.
        historyList.setVisibility(View.GONE);
        ProgressDialogHelper.getInstance().dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok_all_caps, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // Not cancelable: only the OK button, which just dismisses the dialog, closes it.
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.dismiss();
        alertDialog.show();
    }
}
