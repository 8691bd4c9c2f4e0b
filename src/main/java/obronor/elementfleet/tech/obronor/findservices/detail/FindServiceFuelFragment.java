/*
 * Shows a fuel search filter form and turns the chosen values into a JSON request handed to the
 * host through NotificationListener.onJsonReceived. The form has a radio list of fuel grades, a
 * WEX toggle, a price box that formats input as cents, and four look-back date radios. Apply saves
 * the WEX state and fuel position into fields, and the price is saved while the JSON is built.
 * restoreFilters writes those fields back into the views whenever the fragment is shown again, and
 * Clear resets the fields before restoring them. Inline mode, set by the constructor flag, skips
 * the host title updates and the Mexico check.
 */
package obronor.elementfleet.tech.obronor.findservices.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.elementfleet.obronor.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.findservices.adapters.FuelRadioAdapter;
import obronor.elementfleet.tech.obronor.home.NotificationListener;

public class FindServiceFuelFragment extends Fragment implements TextWatcher
{

    /**
     * Host callback, set in onAttach and cleared in onDetach; several lifecycle callbacks call it
     * directly for titles, messages and the request JSON.
     */
    private NotificationListener listener;
    private EditText priceEdit;
    /**
     * Display labels for the fuel list, built in onCreateView. A position in this array is the
     * index kept in selectedFuelIndex and used by the adapter.
     */
    private String[] fuelTypes;
    private ArrayList<String> fuelTypeNames;
    private FuelRadioAdapter fuelAdapter;
    private RadioButton wexRadio;

    /**
     * Saved fuel list position restored by restoreFilters; 1 is "Regular", which buildRequestJson
     * sends as "Unleaded".
     */
    private int selectedFuelIndex = 1;

    /**
     * appDate holds the request date as MM/dd/yyyy once updateAppDate runs. priceText is the last
     * price read or cleared, and restoreFilters pushes it back into the box.
     */
    String appDate, priceText;
    private double priceValue = 0.00;
    RadioButton last24HoursRadio, last48HoursRadio, lastWeekRadio, lastMonthRadio;
    /**
     * Saved WEX toggle state; only applyFilters and clearFilters change it.
     */
    private boolean wexChecked;

    /**
     * True only when built through the one-argument constructor with true; in that case isMexico
     * always stays false.
     */
    boolean isInline = false;
    boolean isMexico = false;

    public FindServiceFuelFragment()
    {

    }

    /**
     * The flag lives in a field rather than in arguments, so a fragment recreated by the system
     * through the empty constructor comes back with isInline false.
     */
    @SuppressLint("ValidFragment")
    public FindServiceFuelFragment(boolean inline)
    {
        isInline = inline;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Built here rather than in a field initialiser because getString needs the fragment
        // attached to a context.
        fuelTypes = new String[]{"E85", "Regular", getString(R.string.midgrade), "Premium", "Diesel"};

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_find_services_child_fuel, container, false);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Outside inline mode, every start sets the host title to the fuel heading with the flag
        // true. onHiddenChanged sends the same call when the fragment is shown, and the service
        // heading with false when it is hidden.
        if (!isInline)
        {
            listener.updateState(getString(R.string.find_fuel), true);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        if (!hidden)
        {
            if (!isInline)
            {
                listener.updateState(getString(R.string.find_fuel), true);
            }
            // When the fragment is shown again, unapplied changes to the WEX toggle, fuel choice
            // and price are overwritten by the saved fields.
            restoreFilters();

        }
        else
        {
            if (!isInline)
            {
                listener.updateState(getString(R.string.find_service), false);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (!isInline)
        {
            // check the corp code in case we have a mexico client
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
            // When nothing is stored the default "corpCode" is returned, which does not match
            // "MX", so a missing value counts as non-Mexico.
            String corpCode = sharedPreferences.getString("corpCode", "corpCode");
            isMexico = corpCode.equalsIgnoreCase("MX");
        }

        RecyclerView recycler = (RecyclerView) view.findViewById(R.id.fuel_listview);

        // add the fuel types to the array list
        fuelTypeNames = new ArrayList<>();
        // The list keeps the order of fuelTypes, so an adapter position indexes fuelTypeNames
        // directly in buildRequestJson.
        Collections.addAll(fuelTypeNames, fuelTypes);

        // create the adapter and set it on the recycler
        fuelAdapter = new FuelRadioAdapter(fuelTypeNames);
        recycler.setAdapter(fuelAdapter);
        // set the linear layout manager
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));

        // get the layouts and radio buttons
        RelativeLayout wexLayout = (RelativeLayout) view.findViewById(R.id.fragment_find_services_child_fuel_layout_wex);
        lastMonthRadio = (RadioButton) view.findViewById(R.id.radio_lastmonth);
        lastWeekRadio = (RadioButton) view.findViewById(R.id.radio_lastweek);
        last48HoursRadio = (RadioButton) view.findViewById(R.id.radio_last48);
        last24HoursRadio = (RadioButton) view.findViewById(R.id.radio_last24);
        wexRadio = (RadioButton) view.findViewById(R.id.fragment_find_services_child_fuel_iv_wex);

        // Mexico clients get no WEX row, but wexRadio stays in the view tree and is still read by
        // applyFilters and buildRequestJson.
        if (isMexico)
        {
            wexLayout.setVisibility(View.GONE);
        }
        else
        {
            wexRadio.setChecked(false);

            wexLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A tap anywhere on the row flips the radio, so it can be turned off as well
                    // as on.
                    wexRadio.setChecked(!wexRadio.isChecked());
                }
            });
        }

        priceEdit = (EditText) view.findViewById(R.id.fragment_find_services_child_fuel_edt_price);
        // The fragment is its own TextWatcher; onTextChanged reformats every edit as a cents
        // amount.
        priceEdit.addTextChangedListener(this);

        Button applyButton = (Button) view.findViewById(R.id.fragment_find_services_child_fuel_btn_apply);
        Button clearButton = (Button) view.findViewById(R.id.fragment_find_services_child_fuel_btn_clear);

        applyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                applyFilters();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Clear sets priceText to "0.0", and restoreFilters then writes it into the box.
                // onTextChanged reduces "0.0" to digits "00" and strips both zeros, so the box
                // ends up empty. No request is sent.
                clearFilters();
                restoreFilters();
            }
        });
    }

    private void applyFilters()
    {
        //store current
        wexChecked = wexRadio.isChecked();
        // Only the WEX state and fuel position are saved here. readPrice saves the price while the
        // JSON is built, and the date radios are never saved.
        selectedFuelIndex = fuelAdapter.getSelectedPosition();

        // build the json and pass it up to the activity
        try
        {
            // A JSONException is only logged, so no request reaches the host in that case.
            listener.onJsonReceived(buildRequestJson());
        }
        catch (JSONException ex)
        {
            Log.d("JsonEx", ex.toString());
        }
    }

    private void clearFilters()
    {
        wexChecked = false;
        selectedFuelIndex = 1;

        priceText = String.valueOf(0.00);

        // The other three date radios are unchecked explicitly so only the 24-hour option stays
        // on.
        last24HoursRadio.setChecked(true);
        last48HoursRadio.setChecked(false);
        lastWeekRadio.setChecked(false);
        lastMonthRadio.setChecked(false);
    }

    // push the stored filter values back into the views
    private void restoreFilters()
    {
        wexRadio.setChecked(wexChecked);

        fuelAdapter.setSelectedPosition(selectedFuelIndex);
        // Redraws every row so the radio marks match the restored position.
        fuelAdapter.notifyDataSetChanged();

        // Setting the text runs onTextChanged, which reformats it.
        priceEdit.setText(priceText == null ? "" : priceText);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        try
        {
            // The watcher detaches itself while rewriting, because setText would otherwise call
            // onTextChanged again from inside itself.
            priceEdit.removeTextChangedListener(this);
            String value = priceEdit.getText().toString();

            // Works from digits only, so any typed decimal point is dropped and the value is
            // rebuilt with two implied decimals.
            value = value.replaceAll("[^0-9]", "");

            if (value != null && !value.equals(""))
            {
                // Up to three leading zeros are removed, one per test, which drops those left over
                // from earlier formatting such as the "0.0" in "0.05".
                if (value.startsWith("0"))
                {
                    value = value.substring(1, value.length());
                }
                if (value.startsWith("0"))
                {
                    value = value.substring(1, value.length());
                }
                if (value.startsWith("0"))
                {
                    value = value.substring(1, value.length());
                }

                // "5" becomes "0.05", "45" becomes "0.45", "345" becomes "3.45" and "2345" becomes
                // "23.45"; five or more digits stay as bare digits. Typing 6 after "3.45" gives
                // digits "3456" and the text "34.56".
                if (value.length() == 1)
                    value = "0.0" + value;
                else
                {
                    if (value.length() == 2)
                        value = "0." + value;
                    else
                    {
                        if (value.length() == 3)
                            value = value.substring(0, 1) + "." + value
                                    .substring(1, 3);
                        else if (value.length() == 4)
                            value = value.substring(0, 2) + "." + value
                                    .substring(2, 4);
                    }
                }
                priceEdit.setText(value);
            }

            priceEdit.addTextChangedListener(this);
            // setText moves the cursor, so it is put back at the end and further typing appends.
            priceEdit.setSelection(priceEdit.getText().toString().length());
        }
        catch (Exception ex)
        {
            // On any failure the watcher is reattached so later edits are still formatted, and the
            // text is left as it was.
            priceEdit.addTextChangedListener(this);
        }
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }

    /**
     * Converts a day/month/year string into month/day/year in appDate; unpadded input such as
     * "4/3/<year>" comes out as "03/04/<year>". On a ParseException, appDate keeps whatever it
     * held before.
     */
    public void setAppDateFromString(String dateString)
    {
        DateFormat originalFormat = new SimpleDateFormat("dd/MM/yyyy");
        DateFormat targetFormat = new SimpleDateFormat("MM/dd/yyyy");
        Date date = null;

        try
        {
            date = originalFormat.parse(dateString);
            appDate = targetFormat.format(date);
        }
        catch (ParseException ex)
        {

        }
    }

    /**
     * Uses the first checked date radio to move the current time back one day, two days or seven
     * days, or to the first of the previous month. The result is formatted by formatDate and
     * converted by setAppDateFromString. If no radio is checked, appDate is unchanged, and it is
     * null before any run.
     */
    public void updateAppDate()
    {
        // store the date as a string
        if (last24HoursRadio.isChecked())
        {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, -1);
            appDate = formatDate(c);
            setAppDateFromString(appDate);
        }
        else if (last48HoursRadio.isChecked())
        {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, -2);
            appDate = formatDate(c);
            setAppDateFromString(appDate);
        }
        else if (lastWeekRadio.isChecked())
        {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, -7);
            appDate = formatDate(c);
            setAppDateFromString(appDate);
        }
        else if (lastMonthRadio.isChecked())
        {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MONTH, -1);
            c.set(Calendar.DATE, c.getActualMinimum(Calendar.DATE));
            // Both calls land on day 1, so "last month" means the first day of the month before
            // the current one.
            c.set(Calendar.DATE, 1);
            appDate = formatDate(c);
            setAppDateFromString(appDate);
        }
    }

    // fuel json
    private JSONObject buildRequestJson() throws JSONException
    {
        // Must run first so appDate reflects the current date radios.
        updateAppDate();
        JSONObject requestJson = new JSONObject();
        // Reads the adapter's live position, not the saved selectedFuelIndex.
        String fuelName = fuelTypeNames.get(fuelAdapter.getSelectedPosition());

        fuelName = mapFuelType(fuelName);

        requestJson.put("fuelType", fuelName);
        requestJson.put("wexFilter", String.valueOf(wexRadio.isChecked()));
        // readPrice also updates priceText and priceValue as a side effect.
        requestJson.put("price", String.valueOf(readPrice()));
        requestJson.put("appDate", appDate);

        return requestJson;
    }

    /**
     * Only "Regular" is renamed, to "Unleaded", ignoring case; every other label, including the
     * midgrade resource string, is sent as shown.
     */
    private String mapFuelType(String fuelType)
    {
        if (fuelType.equalsIgnoreCase("Regular"))
        {
            return "Unleaded";
        }
        else
        {
            return fuelType;
        }
    }

    private String readPrice()
    {
        priceText = priceEdit.getText().toString();

        if (priceText.isEmpty())
        {
            priceValue = 0.00;
        }
        else
        {
            // Parsed only to fill priceValue; the method returns the text itself, or "00.00" for
            // an empty box.
            priceValue = Double.valueOf(priceText);
        }

        if (priceText.equals("") || priceText.equalsIgnoreCase("null"))
        {
            return "00.00";
        }
        else
        {
            return priceText;
        }
    }

    /**
     * Builds day/month/year without zero padding, adding 1 because Calendar months start at 0;
     * MONTH 3 with day 4 gives "4/4/<year>".
     */
    public static String formatDate(Calendar myCal)
    {
        return (myCal.get(Calendar.DAY_OF_MONTH) + "/" + (myCal.get(Calendar.MONTH) + 1) + "/" + myCal.get(Calendar.YEAR));
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A context that does not implement NotificationListener is only logged, and listener
        // stays null.
        if (context instanceof NotificationListener)
        {
            listener = (NotificationListener) context;
        }
        else
        {
            Log.d("onAttach: ", " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Puts the host message back to the service heading when the view is torn down.
        listener.showMessage(getString(R.string.find_service));
    }
}
