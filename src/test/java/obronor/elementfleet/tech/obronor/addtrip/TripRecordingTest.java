/*
 * Runs trip recording and trip upload against the server's Store, with Geocoder replaced by
 * StreetGeocoder so every lookup returns the addresses a test sets. The main test grants location
 * and signs in. It starts a trip and runs GPSTracker from the service intent recorded for it. It
 * then feeds three fixes, ends the trip, and sees one new local row, which the trip log uploads
 * and clears. Other tests cover a tracked point's address fields, the country and state sent for
 * both ends of a trip, an upload whose places have no address, and the prompt to turn location on
 * when GPS is off.
 */
package obronor.elementfleet.tech.obronor.addtrip;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elementfleet.obronor.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.home.HomeFragment;
import obronor.elementfleet.tech.obronor.mileagereporting.fragments.mileage.MileageFragment;
import obronor.elementfleet.tech.obronor.mileagereporting.triptracking.GPSTracker;
import obronor.elementfleet.tech.obronor.mileagereporting.triptracking.TripSyncTask;
import obronor.elementfleet.tech.obronor.mileagereporting.triptracking.TripTrackerDialog;
import obronor.elementfleet.tech.obronor.utilities.AppConstants;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.TableUris;
import stubserver.StubServer;
import stubserver.Store;

import static obronor.elementfleet.tech.obronor.mileagereporting.MileageFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording a trip with the GPS, then the trip log uploading it; run from the launcher through a login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TripRecordingTest.StreetGeocoder.class)
public class TripRecordingTest {

    /** The device's geocoder: every place is the one street the test gives. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * Static and shared by all tests, so each test that needs addresses sets it. Empty by
         * default.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates and maxResults are ignored, so every lookup gets the whole list.
            return addresses;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The server is started and its data cleared before every test.
        StubServer.start();
        Store.clear();
        // a fresh process: no trip left running by an earlier test in this sandbox
        NetworkUtils.locationHistory.clear();
        AppConstants.latitude = 0.0;
    }

    private static int localTrips() {
        // A null cursor counts as 0 rows, and a non-null one is closed after counting.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(TableUris.tripTrackerUri, null, null, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    @Test
    public void aTripRecordedWithTheGpsIsUploadedByTheTripLogAndComesBackInIt() throws Exception {
        storeDriver("FA");
        storeMonth(0, false);
        Context app = RuntimeEnvironment.getApplication();
        // Both permissions are granted so starting a trip does not ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider on, the location settings are satisfied.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Address street = new Address(Locale.US);
        street.setAddressLine(0, "1 Main St");
        street.setLocality("Springfield");
        street.setSubAdminArea("Hampden");
        street.setPostalCode("01101");
        street.setCountryCode("US");
        // One address for every lookup, so the trip's start and end both resolve to "1 Main St".
        StreetGeocoder.addresses = Collections.singletonList(street);
        BaseActivity home = signIn();
        HomeFragment homeScreen = waitFor(home, HomeFragment.class);

        // Home → Start trip: the location settings are satisfied, so the trip tracker opens.
        startTrip(homeScreen);
        TestApp.waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("trip tracker") != null);
        TripTrackerDialog tracker = (TripTrackerDialog) home.getSupportFragmentManager().findFragmentByTag("trip tracker");
        // The system starts the tracking service the dialog asked for.
        Intent service = null;
        // Drains every recorded service start and keeps the last one for GPSTracker; others are
        // skipped.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (GPSTracker.class.getName().equals(next.getComponent().getClassName())) {
                service = next;
            }
        }
        assertTrue(service != null);
        // Robolectric does not run started services, so the tracker is created and started by hand
        // with start id 1.
        Robolectric.buildService(GPSTracker.class, service).create().startCommand(0, 1);

        // Counting first keeps the check independent of rows already in the table.
        int before = localTrips();
        // The fixes are 0.01° of latitude apart. From 40.70 to 40.72 is 0.02°, about 2.2 km or
        // about 1.38 miles, which fits the 1.4 checked later.
        for (double latitude : new double[]{40.7000, 40.7100, 40.7200}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(-74.0);
            fix.setTime(System.currentTimeMillis());
            shadowOf(gps).simulateLocation(fix);
            // Ten seconds of looper time pass after each fix so the tracker handles it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        tracker.getView().findViewById(R.id.trip_tracker_end_trip_button).performClick();
        confirm(home.getString(R.string.end_trip_message));
        // Ending the trip must store exactly one new local row.
        TestApp.waitUntil(() -> localTrips() == before + 1);

        home.selectNavigationItem(R.id.action_mileage);
        waitFor(home, MileageFragment.class).getView().findViewById(R.id.mileage_trip_logs_button).performClick();
        TripLogsFragment logs = waitFor(home, TripLogsFragment.class);
        // Opening the trip log uploads the trip, and the local table is empty afterwards.
        TestApp.waitUntil(() -> !Store.table("trips").isEmpty() && localTrips() == 0);
        JSONObject uploaded = Store.table("trips").get(0);
        assertEquals(VEHICLE, uploaded.getString("astId"));
        assertEquals("1.4", uploaded.getString("tripDistAmt"));

        RecyclerView list = logs.getView().findViewById(R.id.triplogrecycler);
        TestApp.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Lays out the views so the list's children exist before getChildAt is used.
        layout(home);
        // Only the start is compared, so text after the number does not matter.
        assertTrue(text(list.getChildAt(0), R.id.tripDistanceTextView).startsWith("1.4"));
        assertEquals("1 Main St", text(list.getChildAt(0), R.id.startTripLocationTextView).trim());
        assertEquals("1 Main St", text(list.getChildAt(0), R.id.endTripLocationTextView).trim());
    }

    @Test
    public void aTrackedPointKeepsThePlaceItWasRecordedAt() throws Exception {
        Address street = new Address(Locale.US);
        street.setAddressLine(0, "1 Main St");
        street.setLocality("Springfield");
        street.setPostalCode("01101");
        street.setCountryName("United States");
        street.setCountryCode("US");
        StreetGeocoder.addresses = Collections.singletonList(street);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7);
        fix.setLongitude(-74.0);
        // The last location is set directly, without running the tracker service.
        NetworkUtils.setLastLocation(fix);

        JSONObject point = NetworkUtils.trackLocation(RuntimeEnvironment.getApplication(), "FA").get(0);
        assertEquals("United States", point.getString("country"));
        assertEquals("Springfield", point.getString("city"));
        assertEquals("1 Main St", point.getString("addressLine"));
        assertEquals("01101", point.getString("postalCode"));
        assertEquals("US", point.getString("countryCode"));
    }

    @Test
    public void anUploadedTripNamesTheStateItStartedIn() throws Exception {
        storeDriver("FA");
        BaseActivity home = signIn();
        Address street = new Address(Locale.US);
        street.setAddressLine(0, "1 Main St");
        street.setAdminArea("Massachusetts");
        street.setCountryCode("US");
        StreetGeocoder.addresses = Collections.singletonList(street);
        // The two points of the trip give two logger entries.
        JSONArray ends = uploadTwoPointTrip(home, "trip-01").getJSONArray("tripLocLoggerList");
        assertEquals(2, ends.length());
        for (int i = 0; i < ends.length(); i++) {
            assertEquals("US", ends.getJSONObject(i).getString("locCntryCd"));
            // The address's admin area is what is sent as the state.
            assertEquals("Massachusetts", ends.getJSONObject(i).getString("locStProvCd"));
        }
    }

    @Test
    public void aTripWhosePlacesHaveNoAddressIsStillUploaded() throws Exception {
        storeDriver("FA");
        BaseActivity home = signIn();
        // No address for any place; the distance must still be uploaded.
        StreetGeocoder.addresses = Collections.emptyList();
        assertEquals("1.4", uploadTwoPointTrip(home, "trip-02").getString("tripDistAmt"));
    }

    /** Uploads a two-point trip of 1.4 through TripSyncTask and returns the trip the server stored. */
    private static JSONObject uploadTwoPointTrip(BaseActivity home, String tripId) throws Exception {
        ArrayList<JSONObject> trip = new ArrayList<>();
        for (String latitude : new String[]{"40.7000", "40.7200"}) {
            trip.add(new JSONObject().put("latitude", latitude).put("longitude", "-74.0").put("tripIdentifier", tripId)
                    .put("distance", "1.4").put("timeline", "2024-03-05 09:30:00 +0000"));
        }

        // The array's single element is the whole list of points for one trip.
        new TripSyncTask(home, new JSONArray().put(trip), VEHICLE, null).upload();
        TestApp.waitUntil(() -> !Store.table("trips").isEmpty());
        return Store.table("trips").get(0);
    }

    /** Waits for the home screen's Start trip button and taps it. */
    private static void startTrip(HomeFragment homeScreen) throws Exception {
        View start = homeScreen.getView().findViewById(R.id.startTripLinearLayout);
        // The button is tapped only after it becomes visible.
        TestApp.waitUntil(() -> start.getVisibility() == View.VISIBLE);
        start.performClick();
    }

    @Test
    public void startingATripWithTheGpsOffAsksToTurnOnLocation() throws Exception {
        storeDriver("FA");
        storeMonth(0, false);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // GPS off makes starting a trip ask for location settings instead.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        BaseActivity home = signIn();

        startTrip(waitFor(home, HomeFragment.class));
        // The shadow records the settings resolution as an intent-sender request.
        TestApp.waitUntil(() -> shadowOf(home).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest resolution = shadowOf(home).getLastIntentSenderRequest();
        assertEquals(1, resolution.requestCode);
        // Sending it must open the system location settings screen.
        resolution.send();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        // The trip tracker must not have opened.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("trip tracker"));
    }
}
