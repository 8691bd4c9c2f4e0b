/*
 * Runs the trip-log screens end to end against StubServer. Each test seeds Store through
 * storeDriver, storeMonth and trip, signs in, and opens last month's completed report and then its
 * trip log. It then acts through the views and checks both the list shown and the rows Store
 * holds. Helpers poll adapters through waitUntil and lay the home screen out so RecyclerViews bind
 * rows before a child is tapped. A business save is expected to write trip type code "3", and a
 * personal save to write "2".
 */
package obronor.elementfleet.tech.obronor.addtrip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.elementfleet.obronor.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.mileagereporting.fragments.mileage.CompletedMileageReportFragment;
import obronor.elementfleet.tech.obronor.mileagereporting.fragments.mileage.MileageFragment;
import stubserver.StubServer;
import stubserver.Store;

import static obronor.elementfleet.tech.obronor.mileagereporting.MileageFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trip log jobs, each run from the launcher through a password login, the mileage tab and a report. */
@RunWith(RobolectricTestRunner.class)
public class TripLogsJobsTest {

    @Before
    public void setUp() throws Exception {
        // Store is cleared before each test, so rows inserted by one test never reach the next.
        StubServer.start();
        Store.clear();
    }

    /**
     * Builds two location rows 0.05 degrees apart, the start with location type code 1 and the end
     * with 2; the end's address line is the place name plus " end".
     */
    private static JSONObject trip(String id, int monthsFromNow, String type, String distance, String place) throws Exception {
        JSONArray ends = new JSONArray()
                .put(new JSONObject().put("locLatitudeVal", "40.7000").put("locLongitudeVal", "-74.0000")
                        .put("locAddrLine1", place).put("astTripLocTypCd", "1"))
                .put(new JSONObject().put("locLatitudeVal", "40.7500").put("locLongitudeVal", "-74.0500")
                        .put("locAddrLine1", place + " end").put("astTripLocTypCd", "2"));
        // Dates the trip at 08:30 by replacing the midnight time in monthDay's text. Distance and
        // type stay strings, and rowDelInd starts at "0", which the delete test later expects to
        // become "1".
        return Store.insert("trips", new JSONObject().put("psnId", PSN).put("tripId", id).put("astId", VEHICLE)
                .put("astTripTypCd", type).put("tripStartDt", monthDay(monthsFromNow, false).replace(" 00:00:00.0", " 08:30:00.0"))
                .put("tripDistAmt", distance).put("tripNote", "").put("rowDelInd", "0").put("tripLocLoggerList", ends));
    }

    private static JSONObject storedTrip(String id) {
        return Store.find("trips", r -> r.optString("tripId").equals(id));
    }

    /** Signs in and opens the trip logs of last month from its completed report. */
    private static TripLogsFragment openLastMonthsTripLog(BaseActivity home) throws Exception {
        home.selectNavigationItem(R.id.action_mileage);
        MileageFragment mileage = waitFor(home, MileageFragment.class);
        RecyclerView reports = mileage.getView().findViewById(R.id.mileage_report_recycler);
        // Waits for at least one report row, then lays the screen out so row 0 exists as a child
        // before its completed-report view is clicked; the first row is relied on to be last
        // month's report.
        TestApp.waitUntil(() -> reports.getAdapter() != null && reports.getAdapter().getItemCount() > 0);
        layout(home);
        reports.getChildAt(0).findViewById(R.id.ll_completedreportview).performClick();
        waitFor(home, CompletedMileageReportFragment.class).getView().findViewById(R.id.btn_triplogs).performClick();
        return waitFor(home, TripLogsFragment.class);
    }

    /** Waits until the trip list shows the given number of trips (the list adds a footer row). */
    private static RecyclerView waitForTrips(BaseActivity home, TripLogsFragment logs, int trips) throws Exception {
        RecyclerView list = logs.getView().findViewById(R.id.triplogrecycler);
        TestApp.waitUntil(() -> {
            RecyclerView.Adapter<?> a = list.getAdapter();
            // Zero trips means an empty adapter. Otherwise the count includes one footer row, so
            // two trips means waiting for 3 items. The layout afterwards makes the rows children,
            // so getChildAt works.
            return a != null && (trips == 0 ? a.getItemCount() == 0 : a.getItemCount() == trips + 1);
        });
        layout(home);
        return list;
    }

    @Test
    public void aMonthsTripsAreListedAndClassifyingAnUnclassifiedTripMakesItBusiness() throws Exception {
        storeDriver("FA");
        storeMonth(-1, true);
        // Trip 801 is seeded with type 1 and 8 miles, and 802 with type 2 and 5 miles. Only one
        // trip shows at first, and the personal total reads 5 mi.
        trip("801", -1, "1", "8", "Depot");
        trip("802", -1, "2", "5", "Home");
        BaseActivity home = signIn();
        TripLogsFragment logs = openLastMonthsTripLog(home);
        waitForTrips(home, logs, 1);
        assertEquals("5 mi", text(logs.getView(), R.id.fragment_trip_logs_personal_textView));

        // The unclassified list shows one trip, 801, which the row tap opens in the editor.
        logs.getView().findViewById(R.id.un_classified_relative_layout).performClick();
        RecyclerView list = waitForTrips(home, logs, 1);
        list.getChildAt(0).findViewById(R.id.layout_trip).performClick();
        AddTripFragment editor = waitFor(home, AddTripFragment.class);
        View form = editor.getView();
        ((RadioButton) form.findViewById(R.id.add_trip_business_radio)).setChecked(true);
        ((EditText) form.findViewById(R.id.add_trip_distance_edit)).setText("");
        // With business checked but the distance emptied, saving must show the distance error, and
        // 801 must still be stored with type 1, so nothing was written.
        form.findViewById(R.id.add_trip_save_button).performClick();
        assertEquals(home.getString(R.string.add_trip_distance_error), text(form, R.id.add_trip_error_text));
        assertEquals("1", storedTrip("801").optString("astTripTypCd"));

        ((EditText) form.findViewById(R.id.add_trip_distance_edit)).setText("8");
        form.findViewById(R.id.add_trip_save_button).performClick();
        // Once the distance is put back to 8, saving writes type 3 to 801 and the screen returns
        // to the trip log.
        TestApp.waitUntil(() -> "3".equals(storedTrip("801").optString("astTripTypCd")));
        TestApp.waitUntil(() -> current(home) instanceof TripLogsFragment);
        // The unclassified list is now empty; the classified list holds both trips and shows a
        // business total of 8 mi.
        waitForTrips(home, logs, 0);
        logs.getView().findViewById(R.id.classified_relative_layout).performClick();
        waitForTrips(home, logs, 2);
        assertEquals("8 mi", text(logs.getView(), R.id.fragment_trip_logs_business_textView));
    }

    @Test
    public void deletingATripRemovesItFromTheLog() throws Exception {
        storeDriver("FA");
        storeMonth(-1, true);
        trip("811", -1, "2", "5", "Home");
        BaseActivity home = signIn();
        TripLogsFragment logs = openLastMonthsTripLog(home);
        RecyclerView list = waitForTrips(home, logs, 1);

        // The trash icon asks for confirmation with the want_to_delete_trip text before anything
        // is stored.
        list.getChildAt(0).findViewById(R.id.tripTrashImageView).performClick();
        confirm(home.getString(R.string.want_to_delete_trip));

        // Deleting marks the row with rowDelInd 1 instead of removing it; the list then drops to
        // zero items and the empty layout is shown.
        TestApp.waitUntil(() -> storedTrip("811").optString("rowDelInd").equals("1"));
        waitForTrips(home, logs, 0);
        assertEquals(View.VISIBLE, logs.getView().findViewById(R.id.trip_logs_empty_data_layout).getVisibility());
    }

    @Test
    public void pickingAnotherMonthShowsThatMonthsTrips() throws Exception {
        storeDriver("FA");
        storeMonth(-1, true);
        storeMonth(-2, true);
        trip("821", -1, "2", "5", "Home");
        trip("822", -2, "3", "9", "Client");
        trip("823", -2, "3", "4", "Office");
        BaseActivity home = signIn();
        TripLogsFragment logs = openLastMonthsTripLog(home);
        waitForTrips(home, logs, 1);

        // Month selection appears as a child fragment in its container; the test waits for it,
        // then lays out so the month rows can be found by text.
        logs.getView().findViewById(R.id.fragment_trip_logs_month_selection_text_view).performClick();
        TestApp.waitUntil(() -> logs.getChildFragmentManager().findFragmentById(R.id.trip_month_selection_framgnet_container) != null);
        layout(home);
        // The expected label is built the way the list should show it: parse with yyyy-MM-dd reads
        // only the leading date of monthDay(-2, false), which is then formatted as MMM yyyy in the
        // default locale.
        String label = new java.text.SimpleDateFormat("MMM yyyy", java.util.Locale.getDefault())
                .format(new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).parse(monthDay(-2, false)));
        View row = withText(logs.getView().findViewById(R.id.trip_month_selection_framgnet_container), label);
        assertNotNull(label, row);
        row.performClick();

        // Two months back, the business trips of 9 and 4 miles give 13 mi, and the month text
        // shows the picked label.
        waitForTrips(home, logs, 2);
        assertEquals("13 mi", text(logs.getView(), R.id.fragment_trip_logs_business_textView));
        assertEquals(label, text(logs.getView(), R.id.fragment_trip_logs_month_selection_text_view));
    }

    @Test
    public void aTripAddedByHandWithASearchedStartIsStoredAndListed() throws Exception {
        storeDriver("FA");
        storeMonth(-1, true);
        BaseActivity home = signIn();
        TripLogsFragment logs = openLastMonthsTripLog(home);
        waitForTrips(home, logs, 0);

        logs.getView().findViewById(R.id.trip_logs_add_trip_fab).performClick();
        AddTripFragment editor = waitFor(home, AddTripFragment.class);
        View form = editor.getView();
        ((EditText) form.findViewById(R.id.add_trip_distance_edit)).setText("14");
        form.findViewById(R.id.add_trip_save_button).performClick();
        // Saving a hand-entered trip with only a distance must first show the type error.
        assertEquals(home.getString(R.string.add_trip_type_error), text(form, R.id.add_trip_error_text));

        ((RadioButton) form.findViewById(R.id.add_trip_personal_radio)).setChecked(true);
        ((EditText) form.findViewById(R.id.add_trip_date_edit)).setText(monthDay(-1, false).substring(0, 10));
        ((EditText) form.findViewById(R.id.add_trip_note_edit)).setText("Parts run");
        // Tapping the start location starts a search for a result; the test answers it with a
        // built Place, and the field then shows that place's name.
        form.findViewById(R.id.add_trip_start_container).findViewById(R.id.editWorkLocation).performClick();
        ShadowActivity.IntentForResult search = shadowOf(home).getNextStartedActivityForResult();
        assertNotNull(search);
        Place place = Place.builder().setId("p1").setName("Main Street Garage").setLatLng(new LatLng(40.71, -74.01)).build();
        shadowOf(home).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("places/place", place));
        assertEquals("Main Street Garage",
                text(form.findViewById(R.id.add_trip_start_container), R.id.editWorkLocation));
        form.findViewById(R.id.add_trip_save_button).performClick();

        // Store starts empty, so get(0) is the new trip. Its latitude of 40.71 is expected back
        // with four decimals as 40.7100, and the personal choice as type 2.
        TestApp.waitUntil(() -> !Store.table("trips").isEmpty());
        JSONObject stored = Store.table("trips").get(0);
        assertEquals("2", stored.getString("astTripTypCd"));
        assertEquals("14", stored.getString("tripDistAmt"));
        assertEquals("40.7100", stored.getJSONArray("tripLocLoggerList").getJSONObject(0).getString("locLatitudeVal"));
        // The new trip is listed as one trip plus its footer, the personal total reads 14 mi, and
        // the trip reopens in the editor with its note.
        RecyclerView list = waitForTrips(home, logs, 1);
        assertEquals("14 mi", text(logs.getView(), R.id.fragment_trip_logs_personal_textView));
        assertEquals("Main Street Garage", text(list.getChildAt(0), R.id.startTripLocationTextView).trim());
        list.getChildAt(0).findViewById(R.id.layout_trip).performClick();
        assertEquals("Parts run", text(waitFor(home, AddTripFragment.class).getView(), R.id.add_trip_note_edit));
    }
}
