/*
 * Runs the trip tracking service under Robolectric against a shadow location manager with GPS
 * switched on, then checks which position and time the trip recorder takes. Each test starts the
 * service with the "Trip in progress" action and pushes simulated fixes through the main looper.
 * It then reads back the first point that NetworkUtils.trackLocation returns.
 * NetworkUtils.locationHistory is static and shared, so it is cleared before each reading. The
 * tests check that a fix after destroy never changes the recorded latitude, including when the
 * service got two start commands.
 */
package obronor.elementfleet.tech.obronor.mileagereporting.triptracking;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trip tracking service itself follows the GPS while it runs, and stops when the trip ends. */
@RunWith(RobolectricTestRunner.class)
public class GPSTrackerTest {

    /**
     * Only the latitude varies, so tests can tell two fixes apart by it alone; idling the main
     * looper delivers the fix to listeners registered there before the caller reads anything back.
     */
    private static void fix(LocationManager gps, double latitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(-74.0);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The GPS provider, switched on. */
    private static LocationManager gps() {
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return gps;
    }

    /** The trip tracking service, created and started as a trip starts it. */
    private static ServiceController<GPSTracker> startTracking() {
        Context app = RuntimeEnvironment.getApplication();
        // Start flags 0 and start id 1 stand for the first start of a trip; the idle after it runs
        // whatever create and startCommand posted, so the service is already listening when the
        // first fix arrives.
        ServiceController<GPSTracker> service = Robolectric.buildService(GPSTracker.class,
                new Intent(app, GPSTracker.class).setAction("Trip in progress")).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** The position the trip recorder would take now. */
    private static double recordedLatitude() throws Exception {
        // Without the clear, get(0) could be an older point left by an earlier reading or test
        // instead of the one taken now.
        NetworkUtils.locationHistory.clear();
        List<JSONObject> points = NetworkUtils.trackLocation(RuntimeEnvironment.getApplication(), "FA");
        return Double.parseDouble(points.get(0).getString("latitude"));
    }

    @Test
    public void theStartedServiceFollowsTheGpsUntilItIsStopped() throws Exception {
        LocationManager gps = gps();
        ServiceController<GPSTracker> service = startTracking();

        fix(gps, 41.5);
        assertEquals(41.5, recordedLatitude(), 1e-9);

        // After destroy the 42.5 fix must not reach the recorder, so the reading below still
        // returns the last fix seen while running.
        service.destroy();
        fix(gps, 42.5);
        assertEquals(41.5, recordedLatitude(), 1e-9);
    }

    @Test
    public void aPointRecordedInTheAfternoonKeepsItsAfternoonTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // a zone where it is now three in the afternoon
        int offset = (15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
        // Worked numbers: at 09 UTC the offset is (15-9+24)%24 = 6, giving GMT+06:00; at 20 UTC it
        // is (15-20+24)%24 = 19, above 12, so 19-24 = -5 gives GMT-05:00; either way local time is
        // 15:xx.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
        try {
            LocationManager gps = gps();
            startTracking();
            fix(gps, 41.5);
            NetworkUtils.locationHistory.clear();
            String timeline = NetworkUtils.trackLocation(RuntimeEnvironment.getApplication(), "FA").get(0).getString("timeline");
            // The pattern includes the zone offset Z, so the parsed instant is absolute and can be
            // compared directly with the current epoch time.
            long recorded = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).parse(timeline).getTime();
            // An hour misread by twelve would put the parsed time hours away, far outside the
            // one-minute window; the timeline string is the failure message.
            assertTrue(timeline, Math.abs(recorded - System.currentTimeMillis()) < 60 * 1000);
        } finally {
            // The default zone is JVM-wide, so it is restored in finally even when the assertion
            // fails, keeping later tests on the original zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aSecondStartCommandStillStopsFollowingTheGpsWhenTheServiceStops() throws Exception {
        LocationManager gps = gps();
        ServiceController<GPSTracker> service = startTracking();
        // A second start on the same instance with start id 2; the test expects destroy to stop
        // all GPS listening even after repeated starts.
        service.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        fix(gps, 41.5);
        assertEquals(41.5, recordedLatitude(), 1e-9);

        service.destroy();
        // a fix past the 10 s update interval, so a listener left behind would take it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Location later = new Location(LocationManager.GPS_PROVIDER);
        later.setLatitude(42.5);
        later.setLongitude(-74.0);
        later.setTime(System.currentTimeMillis());
        // Unlike fix(), this stamps the fix with the current elapsed realtime as well, which the
        // 11 s advance above has moved forward.
        later.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(later);
        shadowOf(Looper.getMainLooper()).idle();
        // Still 41.5 means no listener from either start command took the later fix.
        assertEquals(41.5, recordedLatitude(), 1e-9);
    }
}
