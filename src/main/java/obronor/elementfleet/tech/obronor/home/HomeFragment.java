package obronor.elementfleet.tech.obronor.home;

import abbi.io.abbisdk.ABBI;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.elementfleet.obronor.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.OnClearFromRecentService;
import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.database.DatabaseAccessor;
import obronor.elementfleet.tech.obronor.database.DatabaseHelper;
import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.mileagereporting.triptracking.GPSTracker;
import obronor.elementfleet.tech.obronor.mileagereporting.triptracking.TripRecorder;
import obronor.elementfleet.tech.obronor.mileagereporting.triptracking.TripTrackerDialog;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.AppConstants;
import obronor.elementfleet.tech.obronor.utilities.DialogHelper;
import obronor.elementfleet.tech.obronor.utilities.ErrorLogger;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;
import obronor.elementfleet.tech.obronor.utilities.TableUris;

/**
 * Serves as the banner pager's page listener, as the click target that shows the pause snackbar,
 * and as the TripRecorder that TripTrackerDialog calls back through saveTrip and saveTripFlagged
 * with a trip's points.
 */
public class HomeFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener, TripRecorder {

    /**
     * Shared by the static trip helpers and the receiver, so it is reassigned from a Context by
     * onViewCreated, onLocationUpdate, showStartTripNotification, showTripInProgressNotification
     * and SwitchButtonListener; saveTripInProgress and the instance methods read it without a null
     * check, so one of these must have run first in the process.
     */
    private static SharedPreferences prefs;
    /**
     * Decrypted in onViewCreated from the encrypted preference entries and sent to the ABBI SDK as
     * the user id and goal data.
     */
    String realUserName, clientNumber;

    private ViewPager bannerPager;
    BannerPagerAdapter bannerAdapter;
    private LinearLayout indicatorLayout;
    private int indicatorCount;
    private ImageView[] indicatorDots;

    /**
     * Static so the static and receiver-driven paths reach the trip button of the most recently
     * created home view; each onViewCreated overwrites them.
     */
    static LinearLayout startTripLayout;
    static ImageView startTripImage;
    static TextView startTripText;

    /**
     * Host callbacks, assigned in onAttach only when the activity implements NotificationListener
     * and cleared in onDetach; onViewCreated, onHiddenChanged and refreshNotificationList call it
     * without a check, so the host must implement the interface.
     */
    private NotificationListener homeListener;
    private RelativeLayout noInfoLayout;
    private TextView notificationLabel;
    private View notificationView;

    /**
     * Left and right margin, in pixels, around each banner indicator dot.
     */
    private int indicatorMargin = 8;
    /**
     * Sum of the counts added by the module handlers; reset at the start of each successful
     * driver-home response and handed to setSelectedPage.
     */
    private int notificationCount = 0;

    /**
     * JSON keys shared by the module handlers; falseValue is both the default and the comparison
     * value for preference flags stored as the strings true or false.
     */
    private String violationCountKey = "violationCnt", moduleKey = "module", countKey = "count", responseDateTimeKey = "responseDateTime", orderKey = "order", falseValue = "false";

    RecyclerView notificationList;
    NotificationAdapter notificationAdapter;
    /**
     * Progress-dialog handshake between the premium-banner and driver-home requests: each request
     * clears its own flag, and each callback dismisses the dialog only if the other flag is
     * already true, so the later of the two closes it. premiumDataReady starts true so a
     * non-premium user's driver-home response dismisses it alone.
     */
    private boolean premiumDataReady = true, driverDataReady;

    /**
     * Created on the thread that builds the fragment, the main thread, so Timer callbacks can post
     * banner moves back to it.
     */
    final Handler uiHandler = new Handler();

    /**
     * One timer per fragment instance, cancelled in onDestroyView; a cancelled Timer rejects any
     * later schedule call.
     */
    final Timer bannerTimer = new Timer();
    /**
     * The current rotation task, kept so startBannerRotation can cancel it before scheduling a new
     * one.
     */
    private TimerTask bannerTask;

    private ArrayList<Banner> banners = new ArrayList<>();
    private ArrayList<Notification2> notificationItems = new ArrayList<>();

    /**
     * Next page for auto-rotation; onPageSelected overwrites it so rotation continues from a page
     * the user swiped to.
     */
    private int bannerIndex = 0;

    /**
     * Static so the receiver, the poll loop and TripTrackerDialog share one point list;
     * onLocationUpdate and restoreTripState replace the instance, and saveTripsToDb and startTrip
     * clear it.
     */
    protected static ArrayList<JSONObject> tripPoints = new ArrayList<>();
    NotificationManager notificationManager;
    /**
     * Static so SwitchButtonListener can end a trip from the notification; bindStartTripClicks and
     * startTripService replace it, and the receiver's End Trip path needs one of them to have run
     * in this process.
     */
    static TripTrackerDialog tripTrackerDialog;
    static DatabaseAccessor tripDbWriter;
    /**
     * Channel shared by every trip notification posted here; created on Android O and later before
     * each notify call, and creating an existing channel id again leaves that channel in place.
     */
    static String channelId = "xcelerate_channel";
    static String channelName = "xcelerate";
    static int channelImportance = NotificationManager.IMPORTANCE_HIGH;
    static SQLiteDatabase writableDb;
    static String tripEventKey = "trip_event";
    /**
     * True when a mileage report's period ends today or later; set by fetchMileageReports and read
     * by setupTripTracker to decide whether the trip button is shown.
     */
    public static boolean mileageEntryToday = false;
    /**
     * The location poll loop; a null handler tells the poller to stop re-posting itself.
     */
    static Handler locationHandler;
    static Runnable locationPoller;
    /**
     * registrationAssetId is the spinAssetId of the last registration entry and feeds the
     * vehicle-details query; assetId is the astId that query returns.
     */
    String registrationAssetId, assetId;
    /**
     * Unit numbers from delivery modules; the list lives as long as the fragment, so entries from
     * earlier fetches stay in it.
     */
    ArrayList<String> deliveryUnitNos = new ArrayList<>();

    /**
     * Count of consecutive polls without a reset; -1 when idle or just reset, 0 right after
     * startTrip.
     */
    static int autoEndCounter = -1;
    static DatabaseHelper tripDbHelper;
    /**
     * Static so resetStartTripButton can dismiss the snackbar that onClick showed.
     */
    static Snackbar pauseSnackbar;


    /**
     * Writes the in-progress flag that decides which trip notification is shown; apply updates the
     * in-memory value at once, so a getBoolean right after, as in showStartTripNotification,
     * already sees it.
     */
    public static void saveTripInProgress(Boolean tripInProgress) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(AppConstants.showEndTripFlagKey, tripInProgress);
        editor.apply();
    }

    /**
     * Stores a finished trip: point 0 becomes the header row in the trip tracker table and the
     * rest become way-point rows sharing one random trip id, then a classify-trip notification is
     * posted. Trips whose formatted distance is not above zero only get a toast.
     */
    private static void saveTripsToDb(List<JSONObject> tripLatLngPoints, String distance, Context context) {
        // distance arrives formatted with Locale.US, so it uses a dot separator that parseDouble
        // accepts; a raw 0.04 is formatted as 0.0 and takes the toast branch, storing nothing.
        if (Double.parseDouble(distance) > 0) {
            context.getResources().getString(R.string.trip_distance_msg_show);
            Toast.makeText(context, "Trip Distance:" + distance, Toast.LENGTH_LONG).show();
            // The helper and writable database are opened for each stored trip; rows are written
            // through a DatabaseAccessor on the content resolver.
            tripDbHelper = new DatabaseHelper(context);
            writableDb = tripDbHelper.getWritableDatabase();
            tripDbWriter = new DatabaseAccessor(context.getContentResolver());
            // tripId is drawn from 1 to Integer.MAX_VALUE and is shared by the header row and all
            // its way point rows.
            int tripId = new SecureRandom().nextInt(Integer.MAX_VALUE);
            tripId++;
            // Offset into the point list for way points, growing with the trip size
            int j = 0;
            // With 150 points j is 2; with 50 or fewer, or more than 1000, it stays 0 and every
            // way point reads its own index.
            if (tripLatLngPoints.size() > 50 && tripLatLngPoints.size() <= 100) {
                j = 1;
            } else if (tripLatLngPoints.size() > 100 && tripLatLngPoints.size() <= 200) {
                j = 2;
            } else if (tripLatLngPoints.size() > 200 && tripLatLngPoints.size() <= 300) {
                j = 3;
            } else if (tripLatLngPoints.size() > 300 && tripLatLngPoints.size() <= 400) {
                j = 4;
            } else if (tripLatLngPoints.size() > 400 && tripLatLngPoints.size() <= 500) {
                j = 5;
            } else if (tripLatLngPoints.size() > 500 && tripLatLngPoints.size() <= 600) {
                j = 6;
            } else if (tripLatLngPoints.size() > 600 && tripLatLngPoints.size() <= 700) {
                j = 7;
            } else if (tripLatLngPoints.size() > 700 && tripLatLngPoints.size() <= 800) {
                j = 8;
            } else if (tripLatLngPoints.size() > 800 && tripLatLngPoints.size() <= 900) {
                j = 9;
            } else if (tripLatLngPoints.size() > 900 && tripLatLngPoints.size() <= 1000) {
                j = 10;
            }

            // Each row is built from the point's JSON fields plus the shared distance and trip id;
            // a point missing any of the read keys throws JSONException and only that row is
            // skipped.
            for (int i = 0; i < tripLatLngPoints.size(); i++) {
                if (i == 0) {
                    ArrayList<String> columnValues = new ArrayList<>();
                    try {
                        JSONObject jsonObject = tripLatLngPoints.get(i);
                        String[] columnNames = {
                                "COL_TRIP_TRACKER_LATITUDE",
                                "COL_TRIP_TRACKER_LONGITUDE",
                                "COL_TRIP_TRIP_TRACKER_COUNTRY",
                                "COL_TRIP_TRACKER_CITY",
                                "COL_TRIP_TRACKER_ADDRESS_LINE",
                                "COL_TRIP_TRACKER_POSTALCODE",
                                "COL_TRIP_TRACKER_DISTANCE",
                                "COL_TRIP_TRACKER_TIMELINE",
                                "COL_TRIP_TRACKER_MONTH",
                                "COL_TRIP_TRACKER_IDENTIFIER",
                                "COL_TRIP_TRACKER_COUNTRY_CODE"};
                        columnValues.add(jsonObject.getString("latitude"));
                        columnValues.add(jsonObject.getString("longitude"));
                        columnValues.add(jsonObject.getString("country"));
                        columnValues.add(jsonObject.getString("city"));
                        columnValues.add(jsonObject.getString("addressLine"));
                        columnValues.add(jsonObject.getString("postalCode"));
                        // Every row, header and way point alike, carries the whole trip's distance
                        // rather than a per-point value.
                        columnValues.add(String.valueOf(distance));
                        columnValues.add(jsonObject.getString("timeline"));
                        columnValues.add(jsonObject.getString("tripMonth"));
                        columnValues.add(String.valueOf(tripId));
                        columnValues.add(jsonObject.getString("countryCode"));
                        // The header row goes to tripTrackerUri; every later point goes to
                        // wayPointsUri under the same identifier.
                        tripDbWriter.insertValues(columnNames, columnValues, TableUris.tripTrackerUri);
                        ErrorLogger.logError(context, "Trip Tracker", "Trip inserted into DB successfully \n");
                    } catch (JSONException e) {
                        // A header point missing a key is logged to ErrorLogger and the way points
                        // are still written under the same trip id.
                        ErrorLogger.logError(context, "Trip Tracker", "Trip inserted into DB" + e.toString() + "\n");
                        Log.d("JsonEx:", e.toString());
                    }
                } else {
                    ArrayList<String> columnValues1 = new ArrayList<>();
                    // Way point i reads point i + j, falling back to i when that runs past the
                    // end. With 150 points and j = 2, i = 1 reads index 3, i = 147 reads 149, and
                    // i = 148 and 149 read their own indices.
                    int pos = i + j;
                    try {
                        if (pos >= tripLatLngPoints.size()) {
                            pos = i;
                        }
                        JSONObject jsonObject = tripLatLngPoints.get(pos);
                        String[] columnNames = {
                                "COL_WAY_POINTS_LATITUDE",
                                "COL_WAY_POINTS_LONGITUDE",
                                "COL_WAY_POINTS_COUNTRY",
                                "COL_WAY_POINTS_CITY",
                                "COL_WAY_POINTS_ADDRESS_LINE",
                                "COL_WAY_POINTS_POSTALCODE",
                                "COL_WAY_POINTS_DISTANCE",
                                "COL_WAY_POINTS_TIMELINE",
                                "COL_WAY_POINTS_MONTH",
                                "COL_WAY_POINTS_IDENTIFIER",
                                "COL_WAY_POINTS_COUNTRY_CODE"};
                        columnValues1.add(jsonObject.getString("latitude"));
                        columnValues1.add(jsonObject.getString("longitude"));
                        columnValues1.add(jsonObject.getString("country"));
                        columnValues1.add(jsonObject.getString("city"));
                        columnValues1.add(jsonObject.getString("addressLine"));
                        columnValues1.add(jsonObject.getString("postalCode"));
                        columnValues1.add(String.valueOf(distance));
                        columnValues1.add(jsonObject.getString("timeline"));
                        columnValues1.add(jsonObject.getString("tripMonth"));
                        columnValues1.add(String.valueOf(tripId));
                        columnValues1.add(jsonObject.getString("countryCode"));
                        tripDbWriter.insertValues(columnNames, columnValues1, TableUris.wayPointsUri);

                    } catch (JSONException e) {
                        Log.d("JsonEx:", e.toString());
                    }
                }
            }

            // Posted once per stored trip, after all rows are inserted.
            showClassifyTripNotification(context);

        } else {
            // Trips of zero formatted distance are dropped with only this toast.
            Toast.makeText(context, context.getResources().getString(R.string.trip_distance_msg), Toast.LENGTH_LONG).show();
        }

        // Both branches empty the static list and reset the distance so the next trip starts from
        // nothing; when the caller passed tripPoints itself, that list is cleared here too.
        tripPoints.clear();
        AppConstants.latitude = 0.0;
    }

    /**
     * Runs from the poll loop set up by startTrip: reloads prefs, replaces tripPoints with the
     * list NetworkUtils.trackLocation returns for the corp code, and advances the auto-end
     * counter.
     */
    public static void onLocationUpdate(Context context) {
        prefs = context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        tripPoints = (ArrayList<JSONObject>) NetworkUtils.trackLocation(context, prefs.getString("corpCode", ""));
        // The trip ends by itself after 20 updates in a row without the value going above 300
        if (AppConstants.longitude > 300) {
            // Any poll whose value goes above 300 resets the counter, so the count starts again
            // from the next poll.
            autoEndCounter = -1;
        } else {
            // Starting from 0, the 20th poll without a reset ends the trip; with the first poll at
            // 5 s and then one every 10 s, that is about 195 s after startTrip. After a reset to
            // -1 it takes 21 polls.
            autoEndCounter++;
            if (autoEndCounter >= 20) {
                endTrip(context);
            }
        }
    }

    /**
     * Stops the GPS service and the poll loop, stores the trip if it has at least two points, then
     * clears the in-progress state and offers a new start notification. Any exception is only
     * logged, and the steps after it are skipped.
     */
    public static void endTrip(Context context) {
        Intent intent = new Intent(context, GPSTracker.class);
        intent.setAction("Trip in progress");
        context.stopService(intent);

        try {
            // endTrip can run from inside the poller itself, through onLocationUpdate;
            // removeCallbacks only drops queued runs, and nulling the handler makes the poller's
            // own check skip its next post.
            NetworkUtils.removeCallbacks(locationHandler, locationPoller);
            locationHandler = null;
            GPSTracker gpsTracker = new GPSTracker(context);
            gpsTracker.stopLocationUpdates();

            // Trips of zero or one point are not stored, and their points stay in tripPoints until
            // the next trip clears them.
            if (tripPoints.size() > 1)
                saveTripsToDb(tripPoints, String.format(Locale.US, "%.1f", AppConstants.latitude), context);

            autoEndCounter = -1;
            // The in-progress flag is cleared before showStartTripNotification, whose condition
            // requires it to be false.
            saveTripInProgress(false);
            showStartTripNotification(context);
        } catch (Exception ex) {
            Log.d("autoEndtrip", ex.getMessage());
        }
    }

    /**
     * Used by the end-trip notification button: stops polling and GPS updates, appends the current
     * location as the last point, re-offers the start notification, then stores the trip if it has
     * two or more points. The caller clears the in-progress flag first, which the start
     * notification needs.
     */
    public static void recordTripPoint(Context context) {
        try {
            NetworkUtils.removeCallbacks(locationHandler, locationPoller);
            locationHandler = null;
            GPSTracker gps = new GPSTracker(context);
            tripPoints.add(NetworkUtils.buildLocationJson(context));
            gps.stopLocationUpdates();
            showStartTripNotification(context);
            if (tripPoints.size() > 1) {
                saveTripsToDb(tripPoints, String.format(Locale.US, "%.1f", AppConstants.latitude), context);
            }
        } catch (Exception ex) {
            Log.d("insertIntoDB", ex.getMessage());
        }
    }

    /**
     * Starts a trip from the start notification when a location provider is available: starts the
     * GPS service, clears old points and distance, marks the trip in progress, swaps in the
     * end-trip notification and begins polling. Without a provider only a toast is shown.
     */
    public static void startTrip(Context context) {
        GPSTracker gpsTracker = new GPSTracker(context);
        if (gpsTracker.isProviderAvailable()) {
            Intent intent = new Intent(context, GPSTracker.class);
            intent.setAction(context.getString(R.string.trip_in_progress));
            context.startService(intent);
            tripPoints.add(NetworkUtils.buildLocationJson(context));
            try {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Assertions are normally off on the Android runtime, so this line doesn't stop a
                // null manager.
                assert locationManager != null;
                // A no-argument Handler binds to the calling thread's looper; broadcast receivers
                // run on the main thread, so the polls run there too.
                locationHandler = new android.os.Handler();
                // The flag is set before showEndTripNotification, and the point list, distance and
                // NetworkUtils location history are cleared so polling starts a fresh trip.
                saveTripInProgress(true);
                tripPoints.clear();
                AppConstants.latitude = 0.0;
                AppConstants.offlineMode = true;
                autoEndCounter = 0;
                NetworkUtils.locationHistory.clear();
                showEndTripNotification(context);
                // First poll after 5000 ms; each run re-posts itself every 10000 ms until endTrip
                // or recordTripPoint nulls locationHandler.
                locationHandler.postDelayed(
                        locationPoller = new Runnable() {
                            @Override
                            public void run() {
                                onLocationUpdate(context);
                                if (locationHandler != null && locationPoller != null) {
                                    locationHandler.postDelayed(this, 10000);
                                }
                            }
                        }
                        , 5000);
            } catch (Exception e) {
                Log.d("callGetLatLong", e.toString());
            }
        } else {
            Toast.makeText(context, "Please enable location to start trip.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted after a trip is stored; tapping it sends Classify Trip to SwitchButtonListener, whose
     * last branch cancels this notification by the same tag and id and relaunches the app.
     */
    public static void showClassifyTripNotification(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_for_classify_trip);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId).setSmallIcon(R.drawable.app_icon_status).setContent(remoteViews).setChannelId(channelId);
        Notification notification = new Notification();
        Intent intent = new Intent(context, BaseActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        notification.contentView = remoteViews;
        notification.contentIntent = pendingIntent;
        Notification notifiers = builder.build();
        Intent switchButtonIntent = new Intent(context, SwitchButtonListener.class);
        switchButtonIntent.putExtra(tripEventKey, "Classify Trip");
        // Each broadcast PendingIntent uses its own request code (1, 5, 7, 3); intents to the same
        // receiver differ only in extras, which PendingIntent matching ignores, so a shared code
        // would let FLAG_UPDATE_CURRENT overwrite one button's trip_event with another's.
        remoteViews.setOnClickPendingIntent(R.id.classify_notification_conteview, PendingIntent.getBroadcast(context, 1, switchButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, channelImportance);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Auto-cancel removes it when tapped; the start and end notifications use no-clear instead
        // so they survive a clear-all.
        notifiers.flags |= Notification.FLAG_AUTO_CANCEL;
        notifiers.defaults |= Notification.DEFAULT_SOUND;
        if (notificationManager != null) {
            notificationManager.notify("notification_tag", 1, notifiers);
        }
    }

    /**
     * Posted only when mileage entry and the trip-tracker switch are both true and no trip is in
     * progress; it replaces the end-trip notification through the shared tag and id, and its
     * button sends Start Trip.
     */
    public static void showStartTripNotification(Context context) {
        prefs = context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        if (prefs != null && prefs.getString("hasMileageEntry", "") != null && prefs.getString("hasMileageEntry", "").equalsIgnoreCase("true") && prefs.getString("tripTrackerSwitchFlag", "").equalsIgnoreCase("true") && !prefs.getBoolean(AppConstants.showEndTripFlagKey, false)) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification_for_start_trip);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Priority 1 is the high priority level, which applies on versions without channels.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId).setSmallIcon(R.drawable.app_icon_status).setContent(remoteViews).setAutoCancel(false).setPriority(1).setChannelId(channelId);
            Notification notification = new Notification();
            Intent intent = new Intent(context, BaseActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 4, intent, 0);
            builder.setContentIntent(pendingIntent);
            notification.contentView = remoteViews;
            notification.contentIntent = pendingIntent;
            Notification notifiers2 = builder.build();
            notifiers2.flags |= Notification.FLAG_NO_CLEAR;
            notifiers2.defaults |= Notification.DEFAULT_SOUND;
            Intent switchButtonIntent = new Intent(context, SwitchButtonListener.class);
            switchButtonIntent.putExtra(tripEventKey, "Start Trip");
            remoteViews.setOnClickPendingIntent(R.id.ll_start_trip, PendingIntent.getBroadcast(context, 5, switchButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, channelImportance);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            assert notificationManager != null;
            // Tag notification_start_tag with id 2 is also used by showEndTripNotification, so the
            // start and end notifications replace each other.
            notificationManager.notify("notification_start_tag", 2, notifiers2);
            SharedPreferences.Editor editor = context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE).edit();
            // Tells setupTripTracker the start notification is already up so it isn't posted
            // again; the end and in-progress notifications set it back to false.
            editor.putBoolean("notificationStartTripPushed", true);
            editor.apply();
        }

    }

    /**
     * Shown while a trip started from the notification is running; its button sends End Trip
     * Killed, which the receiver handles by recording the last point and storing the trip.
     */
    public static void showEndTripNotification(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification_for_end_trip);


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification from the app first, including the start notification and any
        // classify notification, before posting under the start notification's tag and id.
        notificationManager.cancelAll();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId).setSmallIcon(R.drawable.app_icon_status).setContent(remoteViews).setAutoCancel(false).setPriority(1).setChannelId(channelId);


        Notification notification = new Notification();
        Intent intent = new Intent(context, BaseActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 6, intent, 0);
        builder.setContentIntent(pendingIntent);

        notification.contentView = remoteViews;
        notification.contentIntent = pendingIntent;
        Notification notifiers3 = builder.build();
        notifiers3.flags |= Notification.FLAG_NO_CLEAR;
        // This one vibrates by default, where the start and in-progress notifications use the
        // default sound.
        notifiers3.defaults |= Notification.DEFAULT_VIBRATE;
        Intent switchButtonIntent = new Intent(context, SwitchButtonListener.class);
        switchButtonIntent.putExtra(tripEventKey, "End Trip Killed");

        remoteViews.setOnClickPendingIntent(R.id.ll_end_trip, PendingIntent.getBroadcast(context, 7, switchButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        assert notificationManager != null;
        notificationManager.notify("notification_start_tag", 2, notifiers3);
        SharedPreferences.Editor editor = context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE).edit();
        // Clearing the pushed flag lets the start notification be posted again once the trip ends.
        editor.putBoolean("notificationStartTripPushed", false);
        editor.apply();
    }

    /**
     * Binds the views, loads prefs and sends the user id and a goal event to the ABBI SDK. Any
     * failure, including a missing view or a decryption error, is only logged and skips the rest
     * of the block.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        homeListener.showMessage(getActivity().getResources().getString(R.string.menu_home));
        try {
            notificationList = view.findViewById(R.id.fragment_home_recyclerview_notifications);
            bannerPager = view.findViewById(R.id.fragment_home_viewpager_banner_cards);
            indicatorLayout = view.findViewById(R.id.fragment_home_layout_for_pager_indicator);
            noInfoLayout = view.findViewById(R.id.fragment_home_tv_no_info);
            notificationLabel = view.findViewById(R.id.label_notification);
            notificationView = view.findViewById(R.id.notification_view);
            startTripLayout = view.findViewById(R.id.startTripLinearLayout);
            startTripImage = view.findViewById(R.id.start_trip_imageview);
            startTripText = view.findViewById(R.id.start_trip_textview);
            prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);

            // API 27 and later use AesIvCipher, older versions AesKeyCipher; the same split is
            // repeated wherever an encrypted preference is read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
                // Preference names are stored encrypted, so the name is encrypted to find the
                // entry and the stored value is then decrypted; the lookup depends on
                // encryptString giving the same output for the same input.
                realUserName = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "realUserName"), ""));
                clientNumber = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "cliNo"), ""));
            }else {
                realUserName = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "realUserName"), ""));
                clientNumber = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "cliNo"), ""));
            }
            // corpCode is kept in plain text, unlike the user name and client number.
            String corpCode = prefs.getString("corpCode", "");

            ABBI.setUserId(realUserName);
            HashMap <String, String> s1 = new HashMap<>();
            s1.put("clientNumber", clientNumber);
            s1.put("corpCode", corpCode);
            ABBI.sendGoal("Android home", s1);

        } catch (Exception e) {
            Log.d("tag", e.toString());
        }

    }

    /**
     * Each flag is true when its feature is off: mileage entry false, trip-tracker switch false,
     * or driver status code 2. Any of them skips the mileage lookup; otherwise fetchMileageReports
     * decides mileageEntryToday and then calls setupTripTracker.
     */
    private void refreshTripState() throws JSONException {
        boolean mileageFlag = prefs.getString("hasMileageEntry", falseValue).equalsIgnoreCase(falseValue);
        boolean switchFlag = prefs.getString("tripTrackerSwitchFlag", falseValue).equalsIgnoreCase(falseValue);
        boolean statusFlag = prefs.getString("driverStatusCode", "1").equalsIgnoreCase("2");

        if ((mileageFlag) || (switchFlag) || (statusFlag)) {
            setupTripTracker();
            mileageEntryToday = false;
        } else {
            // The request is asynchronous, so the false below is set before its callback runs, and
            // the callback may then set it to true.
            fetchMileageReports();
            mileageEntryToday = false;
        }
    }

    /**
     * Re-evaluates trip state, and through it reloads home data, on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            refreshTripState();
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    /**
     * When the fragment is shown again it restores the home title and selects the home tab through
     * the host.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            homeListener.updateState(getString(R.string.menu_home), false);
            homeListener.selectTab(R.id.action_home);
        }
    }

    /**
     * Requests the content, then checks the app version. Both the success and error paths dismiss
     * the progress dialog.
     */
    private void fetchPersonalizedContent() throws JSONException {
        // Built with the home tag, which onDestroyView cancels.
        RequestHelper helper = new RequestHelper("home");
        ProgressDialogHelper.getInstance().show(getActivity());
        helper.requestJsonObject(0,
                "https://api.fleetdriver.example/v2.0/service/data/personalize/forceDownloadAndriodContent",
                null,
                buildRequestHeaders(),
                new ResponseCallback() {
                    @Override
                    public void onSuccess(String result) {
                        ProgressDialogHelper.getInstance().dismiss();
                        try {
                            // A malformed body only logs; the dialog has already been dismissed
                            // above.
                            checkAppVersion(result);
                        } catch (JSONException e) {
                            Log.d("JsonEx:", e.toString());
                        }
                    }

                    @Override
                    public void onErrorResponse(String result) {
                        Log.d("ServiceEx:", result);
                        ProgressDialogHelper.getInstance().dismiss();
                    }

                    @Override
                    public void onBadResponse() {

                    }
                });
    }

    /**
     * Parses the server's app_version and force_app_date. The date is read as dd-MM-yyyy; today is
     * reduced to a date the same way, and a prompt is only considered once today is after the
     * forced date or equal to it. The server version is compared part by part with the fixed
     * 4.8.1.
     */
    private void checkAppVersion(String data) throws JSONException {
        JSONObject obj = new JSONObject(data);
        String versionNo = obj.optString("app_version");
        String[] c_version = versionNo.split("\\.");
        String latest = ("4.8.1");
        String[] s_version = latest.split("\\.");
        String dateStr = obj.optString("force_app_date");

        Date newDate = null;

        SimpleDateFormat sdfamerica = new SimpleDateFormat("dd-MM-yyyy");

        try {
            // A missing or malformed date leaves newDate null after the stack trace is printed.
            newDate = sdfamerica.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Date currentTime = Calendar.getInstance().getTime();
        System.out.println("Current time => " + currentTime);


        // Formatting today and parsing it back drops the time of day, so the equals below compares
        // calendar dates.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        String formattedDate = sdf.format(currentTime);
        Date newDate1 = null;

        SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");
        try
        {
            newDate1 = sdf1.parse(formattedDate);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        // If force_app_date is missing or fails to parse, newDate stays null and no prompt is shown.
        if (newDate != null && newDate1.after(newDate)) {
            // For app_version 5.0.0 the major part 5 exceeds 4, the strings differ, and the
            // one-button dialog with no remind-later option is shown.
            if (Float.valueOf(c_version[0]) > Float.valueOf(s_version[0])) {
                if (!c_version[0].equalsIgnoreCase(s_version[0])) {
                    DialogHelper.showOneButtonDialog(getContext(), getResources().getString(R.string.app_name),
                            getString(R.string.msg_update), getString(R.string.update_now),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openPlayStore();
                                }
                            });
                } else if (!c_version[1].equalsIgnoreCase(s_version[1]) && Float.valueOf(c_version[1]) < Float.valueOf(s_version[1])) {
                    DialogHelper.showDialog(getContext(), getResources().getString(R.string.app_name),
                            getString(R.string.msg_update), getString(R.string.remind_later), getString(R.string.update_now),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openPlayStore();
                                }
                            });
                } else if (Float.valueOf(c_version[2]) > Float.valueOf(s_version[2]))
                    Toast.makeText(getContext(), "Update Available. Please Update from Play Store.", Toast.LENGTH_LONG).show();
            } else if (Float.valueOf(c_version[1]) > Float.valueOf(s_version[1])) {
                // For app_version 4.9.0 the majors match and 9 exceeds 8, so the two-button dialog
                // with remind later is shown. A version differing only in its third part, such as
                // 4.8.2, matches neither outer branch and shows nothing.
                if (!c_version[0].equalsIgnoreCase(s_version[0])) {
                    DialogHelper.showOneButtonDialog(getContext(), getResources().getString(R.string.app_name),
                            getString(R.string.msg_update), getString(R.string.update_now),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openPlayStore();
                                }
                            });
                } else if (!c_version[1].equalsIgnoreCase(s_version[1]) && Float.valueOf(c_version[1]) > Float.valueOf(s_version[1])) {
                    DialogHelper.showDialog(getContext(), getResources().getString(R.string.app_name),
                            getString(R.string.msg_update), getString(R.string.remind_later), getString(R.string.update_now),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openPlayStore();
                                }
                            });

                } else if (Float.valueOf(c_version[2]) > Float.valueOf(s_version[2]))
                    Toast.makeText(getContext(), "Update Available. Please Update from Play Store.", Toast.LENGTH_LONG).show();

            }
        } else if (newDate1.equals(newDate)) {
            // On the forced date itself the same comparisons run; equals is false when newDate is
            // null, so a missing date also shows nothing here.
            if (Float.valueOf(c_version[0]) > Float.valueOf(s_version[0])) {
                if (!c_version[0].equalsIgnoreCase(s_version[0])) {
                    DialogHelper.showOneButtonDialog(getContext(), getResources().getString(R.string.app_name),
                            getString(R.string.msg_update), getString(R.string.update_now),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openPlayStore();
                                }
                            });
                } else if (!c_version[1].equalsIgnoreCase(s_version[1]) && Float.valueOf(c_version[1]) < Float.valueOf(s_version[1])) {
                    DialogHelper.showDialog(getContext(), getResources().getString(R.string.app_name),
                            getString(R.string.msg_update), getString(R.string.remind_later), getString(R.string.update_now),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openPlayStore();
                                }
                            });
                } else if (Float.valueOf(c_version[2]) > Float.valueOf(s_version[2]))
                    Toast.makeText(getContext(), "Update Available. Please Update from Play Store.", Toast.LENGTH_LONG).show();
            } else if (Float.valueOf(c_version[1]) > Float.valueOf(s_version[1])) {
                if (!c_version[0].equalsIgnoreCase(s_version[0])) {
                    DialogHelper.showOneButtonDialog(getContext(), getResources().getString(R.string.app_name),
                            getString(R.string.msg_update), getString(R.string.update_now),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openPlayStore();
                                }
                            });
                } else if (!c_version[1].equalsIgnoreCase(s_version[1]) && Float.valueOf(c_version[1]) > Float.valueOf(s_version[1])) {
                    DialogHelper.showDialog(getContext(), getResources().getString(R.string.app_name),
                            getString(R.string.msg_update), getString(R.string.remind_later), getString(R.string.update_now),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openPlayStore();
                                }
                            });
                } else if (Float.valueOf(c_version[2]) > Float.valueOf(s_version[2]))
                    Toast.makeText(getContext(), "Update Available. Please Update from Play Store.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens the store app through the market scheme for a fixed package id; if no app handles
     * that, the web link built from the running package name is opened instead.
     */
    private void openPlayStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.fleetdriver")));
        } catch (ActivityNotFoundException anfe) {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/testing/" + getActivity().getPackageName())));
        }
    }

    /**
     * Premium users fetch banners when online; other users get the banner pager and dots hidden. A
     * decryption failure leaves the banner area unchanged.
     */
    private void applyUserTypeVisibility() {
        try {
            String userType;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
                userType = AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "userType"), "BASE"));
            }else {
                userType = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "userType"), "BASE"));
            }
            if (userType.equalsIgnoreCase("PREMIUM")) {
                // Cleared before the fetch so a driver-home response arriving first leaves the
                // progress dialog open for the banner response.
                premiumDataReady = false;
                if (XFDApplication.getInstance().isNetworkConnected(getContext()))
                    fetchPremiumHomeData();
            } else {
                try {
                    // getView() is null once the view is gone; the resulting exception is caught
                    // and logged.
                    getView().findViewById(R.id.fragment_home_layout_for_viewpager).setVisibility(View.GONE);
                    getView().findViewById(R.id.fragment_home_layout_for_pager_indicator).setVisibility(View.GONE);
                } catch (NullPointerException npe) {
                    Log.d("Null Views", npe.toString());
                }
            }
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
    }

    /**
     * Runs from both premium callbacks; with no banners the pager and dots are hidden, otherwise
     * the adapter, dots, page listener and rotation are rebuilt.
     */
    private void showBannerCards() {
        if (banners.isEmpty()) {
            getView().findViewById(R.id.fragment_home_layout_for_viewpager).setVisibility(View.GONE);
            getView().findViewById(R.id.fragment_home_layout_for_pager_indicator).setVisibility(View.GONE);
        } else {
            bannerAdapter = new BannerPagerAdapter(getContext(), banners);
            bannerPager.setAdapter(bannerAdapter);
            bannerAdapter.notifyDataSetChanged();
            updateIndicatorDots();
            // Each call replaces the earlier listener and rotation task on the same Timer.
            bannerPager.removeOnPageChangeListener(this);
            bannerPager.addOnPageChangeListener(this);
            startBannerRotation();
        }
    }

    /**
     * Requests the premium announcements; success parses them into banners, and both success and
     * error then show whatever banners the list holds.
     */
    private void fetchPremiumHomeData() throws JSONException {
        RequestHelper helper = new RequestHelper("home");
        ProgressDialogHelper.getInstance().show(getContext());
        premiumDataReady = false;
        helper.requestJsonObject(1, "https://api.fleetdriver.example/v2.0/service/data/premium/getPremiumHomeData",
                buildAnnouncementParams(),
                buildRequestHeaders(),
                new ResponseCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // The dialog closes here only if the driver-home response has already
                        // arrived.
                        premiumDataReady = true;
                        if (driverDataReady)
                            ProgressDialogHelper.getInstance().dismiss();
                        try {
                            parseAnnouncements(result);
                        } catch (JSONException e) {
                            Log.d("JsonEx:", e.toString());
                        }
                        showBannerCards();
                    }

                    @Override
                    public void onErrorResponse(String result) {
                        Log.d("AnnouncementReq Err: ", result);
                        premiumDataReady = true;
                        if (driverDataReady)
                            ProgressDialogHelper.getInstance().dismiss();
                        showBannerCards();
                    }

                    @Override
                    public void onBadResponse() {
                    }
                });
    }

    /**
     * banners is cleared first, so a response that fails midway leaves only the announcements read
     * before the failure. The announcements array is nested under an object with the same key.
     */
    private void parseAnnouncements(String data) throws JSONException {
        banners.clear();
        JSONObject obj = new JSONObject(data);
        JSONObject innerObj = obj.getJSONObject("annoucements");
        JSONArray annoucements = innerObj.getJSONArray("annoucements");

        for (int i = 0; i < annoucements.length(); i++) {
            JSONObject announcement = annoucements.getJSONObject(i);
            Banner banner = new Banner(announcement.optString("content"),
                    announcement.optString("resourceLinkText"),
                    announcement.optString("type"));
            banners.add(banner);
        }
    }

    /**
     * The client id here is read from the plain clientNumber entry, and the locale is fixed to en.
     */
    private JSONObject buildAnnouncementParams() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("corpCode", prefs.getString("corpCode", ""));
        params.put("clientId", prefs.getString("clientNumber", ""));
        params.put("locale", "en");
        return params;
    }

    /**
     * Driver-home data is fetched only when online and on API 26 or later; otherwise the list
     * keeps its previous adapter, or none.
     */
    private void setupNotificationList() throws JSONException {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        notificationList.setLayoutManager(layoutManager);
        notificationList.setItemAnimator(new DefaultItemAnimator());
        if (XFDApplication.getInstance().isNetworkConnected(getContext()))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                fetchDriverHomeData();
            }
    }

    /**
     * Passes the total count to the host, sorts the items with Notification2.comparator, and shows
     * the empty-state view or the list label and divider depending on whether any items exist.
     */
    private void refreshNotificationList() {
        homeListener.setSelectedPage(notificationCount);
        Collections.sort(notificationItems, Notification2.comparator);
        // A new adapter is built over the same item list on each refresh.
        notificationAdapter = new NotificationAdapter(getContext(), notificationItems, getActivity().getSupportFragmentManager(), homeListener);
        notificationList.setAdapter(notificationAdapter);
        notificationAdapter.notifyDataSetChanged();
        noInfoLayout.setVisibility(notificationItems.isEmpty() ? View.VISIBLE : View.GONE);
        notificationLabel.setVisibility(notificationItems.isEmpty() ? View.GONE : View.VISIBLE);
        notificationView.setVisibility(notificationItems.isEmpty() ? View.GONE : View.VISIBLE);

    }

    /**
     * Requests the driver's home modules and rebuilds the notification list from them; parsing and
     * the list refresh only happen on success, and an error keeps the current list.
     */
    private void fetchDriverHomeData() throws JSONException {
        RequestHelper helper = new RequestHelper("home");
        driverDataReady = false;
        ProgressDialogHelper.getInstance().show(getActivity());

        helper.requestJsonObject(1, "https://api.fleetdriver.example/v2.0/service/data/driver/home",
                buildDriverHomeParams(),
                buildRequestHeaders(),
                new ResponseCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // The total and the item list are reset per response so repeated fetches
                        // don't add up.
                        notificationCount = 0;
                        driverDataReady = true;
                        if (premiumDataReady)
                            ProgressDialogHelper.getInstance().dismiss();
                        try {
                            notificationItems.clear();
                            parseHomeModules(result);
                            refreshNotificationList();
                        } catch (JSONException e) {
                            Log.d("JsonEx:", e.toString());
                        }
                    }

                    @Override
                    public void onErrorResponse(String result) {
                        Log.d("ServiceRequest Error::", result);
                        driverDataReady = true;
                        if (premiumDataReady)
                            ProgressDialogHelper.getInstance().dismiss();
                    }

                    @Override
                    public void onBadResponse() {
                    }
                });
    }

    /**
     * Builds the driver-home body; both cipher branches send the same fields, with a date range
     * from 1 January of last year to today.
     */
    private JSONObject buildDriverHomeParams() {
        String typeCode = prefs.getString("phhDialectCd", "1");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        String endDate = dateFormat.format(new Date());

        Calendar calendar = Calendar.getInstance();
        // Going back a year, then setting January and day 1, gives a range start of 01-01 of the
        // previous year for any current date.
        calendar.add(Calendar.YEAR, -1);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        String startDate = dateFormat.format(calendar.getTime());

        JSONObject params = new JSONObject();
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                params.put("psnId", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "psnID"), "")));
                params.put("startDate", startDate);
                params.put("endDate", endDate);
                // The time zone is sent as the fixed text IST.
                params.put("timeZone", "IST");
                params.put("dialectCode", typeCode);
                params.put("clientNumber", prefs.getString("clientNumber", ""));
                params.put("orgID", prefs.getString("orgID", ""));
                params.put("corpCode", prefs.getString("corpCode", ""));
                params.put("bkdn", prefs.getString("bkdn", ""));
                params.put("login", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "login"), "")));
                params.put("userType", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "userType"), "")));
                params.put("hasMileageEntry", prefs.getString("hasMileageEntry", falseValue));
                params.put("hasMVR", prefs.getString("hasMVR", falseValue));
                params.put("hasInvoiceExpenses", prefs.getString("invoiceAccess", falseValue));
                params.put("appName", "Android app");
            } else {
                params.put("psnId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "")));
                params.put("startDate", startDate);
                params.put("endDate", endDate);
                params.put("timeZone", "IST");
                params.put("dialectCode", typeCode);
                params.put("clientNumber", prefs.getString("clientNumber", ""));
                params.put("orgID", prefs.getString("orgID", ""));
                params.put("corpCode", prefs.getString("corpCode", ""));
                params.put("bkdn", prefs.getString("bkdn", ""));
                params.put("login", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "")));
                params.put("userType", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "userType"), "")));
                params.put("hasMileageEntry", prefs.getString("hasMileageEntry", falseValue));
                params.put("hasMVR", prefs.getString("hasMVR", falseValue));
                params.put("hasInvoiceExpenses", prefs.getString("invoiceAccess", falseValue));
                params.put("appName", "Android app");
            }
        } catch (Exception e) {
            Log.d("JsonEx:", e.toString());
        }
        return params;
    }

    /**
     * Headers for the home requests; if a preference is absent, the literal default string is
     * passed to decrypt. If decryption throws, X-DEVICETYPE is skipped too, since it is added
     * inside the same try.
     */
    private HashMap<String, String> buildRequestHeaders() {
        SharedPreferences reference = getActivity().getBaseContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headers.put("X-USER", AesIvCipher.decryptString("", reference.getString(AesIvCipher.encryptString("", "login"), "login")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("", reference.getString(AesIvCipher.encryptString("", "ltToken"), "ltToken")));
            } else {
                headers.put("X-USER", AesKeyCipher.decryptString("AES", reference.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", reference.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
            }
            headers.put("X-DEVICETYPE", "ANDROID");
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return headers;
    }

    /**
     * Each top-level value is turned back into its own JSONObject and dispatched by its module
     * field; a value that isn't a JSON object throws, which stops the loop and skips the list
     * refresh in the caller. Key order doesn't matter because the list is sorted afterwards.
     */
    private void parseHomeModules(String data) throws JSONException {
        JSONObject obj = new JSONObject(data);
        if (obj.length() > 0) {
            Iterator keys = obj.keys();
            while (keys.hasNext()) {
                Object value = obj.get((String) keys.next());
                JSONObject moduleObj = new JSONObject(value.toString());
                dispatchModule(moduleObj);
            }
        }
    }

    /**
     * Routes one module to its handler; clientName only updates preferences, driverMVR and locator
     * are ignored, and unknown modules are logged.
     */
    private void dispatchModule(JSONObject moduleObj) {
        String moduleType = moduleObj.optString(this.moduleKey);
        switch (moduleType) {
            case "vehicleOrder":
                addVehicleOrderItem(moduleObj);
                break;
            case "clientName": {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("clientName", moduleObj.optString("clientName"));
                editor.putString("isClientMigrated", moduleObj.optString("isClientMigrated"));
                editor.apply();
                break;
            }
            case "maintenanceSurvey":
                addMaintenanceSurveyItem(moduleObj);
                break;
            case "driverMVR":
            case "locator":
                break;
            case "vehicle":
                addVehicleItem(moduleObj);
                break;
            case "tripTracker":
                addTripTrackerItem(moduleObj);
                break;
            case "feedback":
                addFeedbackItem(moduleObj);
                break;
            case "documentHome":
                addDocumentItem(moduleObj);
                break;
            case "driver":
                addDriverItem(moduleObj);
                break;
            case "invoiceResponse":
                addInvoiceItem(moduleObj);
                break;
            case "recallNotification":
                addRecallItem(moduleObj);
                break;
            case "pMForHome":
                addPmItem(moduleObj);
                break;
            case "mileage":
                addMileageItem(moduleObj);
                break;
            case "driverPolicyAck":
                addPolicyAckItem(moduleObj);
                break;
            case "driverTask":
                addDriverTaskItem(moduleObj);
                break;
            case "missingInfoUnitList":
                addMissingInfoItem(moduleObj);
                break;
            case "deliveryInfoList":
                addDeliveryItem(moduleObj);
                break;
            case "assetRegistrationDetails":
                addRegistrationItem(moduleObj);
                break;
            default:
                Log.d("Module not recognised", "Module not recognised");
                break;
        }
    }

    /**
     * Like most handlers below, adds an item only when its count is above zero and adds that count
     * to notificationCount; sort order, type and date come from the module.
     */
    private void addVehicleOrderItem(JSONObject moduleObj) {
        if (moduleObj.optInt("vehicleOrderCnt") > 0) {
            Notification2 notification = new Notification2();
            notification.setStatus(getResources().getString(R.string.vehicle_order));
            notification.setSortOrder(moduleObj.optInt(orderKey));
            notification.setType(moduleObj.optString(moduleKey));
            notification.setCount(moduleObj.optInt("vehicleOrderCnt"));
            notification.setDateString(moduleObj.optString(responseDateTimeKey));
            notification.setDescription(getResources().getString(R.string.you_have) + " " + notification.getCount() + " " + getResources().getString(R.string.new_vehicles_in_order));
            notificationCount += notification.getCount();
            notificationItems.add(notification);
        }
    }

    private void addMaintenanceSurveyItem(JSONObject moduleObj) {
        if (moduleObj.optInt(this.countKey) > 0) {
            Notification2 notification = new Notification2();
            notification.setStatus(getResources().getString(R.string.maintainance_survey));
            notification.setSortOrder(moduleObj.optInt(orderKey));
            notification.setCount(moduleObj.optInt(this.countKey));
            notification.setDateString(moduleObj.optString(this.responseDateTimeKey));
            notification.setType(moduleObj.optString(this.moduleKey));
            // The description is only the count as text.
            notification.setDescription(notification.getCount() + "");
            notificationCount += notification.getCount();
            notificationItems.add(notification);
        }
    }

    private void addInvoiceItem(JSONObject moduleObj) {
        if (moduleObj.optInt("invoiceCnt") > 0) {
            Notification2 notification = new Notification2();
            notification.setStatus(getResources().getString(R.string.review_invoice_expense));
            notification.setSortOrder(moduleObj.optInt(orderKey));
            notification.setCount(moduleObj.optInt("invoiceCnt"));
            notification.setDateString(moduleObj.optString(responseDateTimeKey));
            notification.setType(moduleObj.optString(moduleKey));
            // A count of 1 picks the singular invoice string.
            if (notification.getCount() == 1)
                notification.setDescription(getResources().getString(R.string.please_review) + " " + notification.getCount() + " " + getResources().getString(R.string.invoice_expense));
            else
                notification.setDescription(getResources().getString(R.string.please_review) + " " + notification.getCount() + " " + getResources().getString(R.string.invoice_expenses));
            notificationCount += notification.getCount();
            notificationItems.add(notification);
        }
    }

    /**
     * Vehicle violations get no description.
     */
    private void addVehicleItem(JSONObject moduleObj) {
        if (moduleObj.optInt(this.violationCountKey) > 0) {
            Notification2 notification = new Notification2();
            notification.setStatus(getResources().getString(R.string.vehicle));
            notification.setSortOrder(moduleObj.optInt(orderKey));
            notification.setCount(moduleObj.optInt(this.violationCountKey));
            notification.setDateString(moduleObj.optString(this.responseDateTimeKey));
            notification.setType(moduleObj.optString(this.moduleKey));
            notificationCount += notification.getCount();
            notificationItems.add(notification);
        }
    }

    /**
     * Driven by a boolean flag rather than a count; no count is set, so the total gains whatever
     * count a new Notification2 holds.
     */
    private void addFeedbackItem(JSONObject moduleObj) {
        if (moduleObj.optBoolean("flag", false)) {
            Notification2 notification = new Notification2();
            notification.setStatus(getResources().getString(R.string.feedback));
            notification.setDescription(getResources().getString(R.string.home_notification_feedback));
            notification.setSortOrder(moduleObj.optInt(orderKey));
            notification.setDateString(moduleObj.optString(this.responseDateTimeKey));
            notification.setType(moduleObj.optString(this.moduleKey));
            notificationCount += notification.getCount();
            notificationItems.add(notification);
        }
    }

    /**
     * The uncategorised-trip date is stored in AppConstants.pendingMessage and used as the item
     * date; no count is set.
     */
    private void addTripTrackerItem(JSONObject moduleObj) {
        if (moduleObj.optInt("unCategorizedTripCnt") > 0) {
            Notification2 notification = new Notification2();
            notification.setStatus(getString(R.string.trip_tracker));
            notification.setSortOrder(moduleObj.optInt(orderKey));
            AppConstants.pendingMessage = moduleObj.optString("unCatTripDt");
            notification.setDateString(moduleObj.optString("unCatTripDt"));
            notification.setType(moduleObj.optString(moduleKey));
            notification.setDescription(getResources().getString(R.string.you_have_trips_that_need_to_be_classified));
            notificationCount += notification.getCount();
            notificationItems.add(notification);
        }
    }

    /**
     * One document gets its own sentence; more get the count in front of a plural sentence.
     */
    private void addDocumentItem(JSONObject moduleObj) {
        int docCount = moduleObj.optInt("documentCnt");
        if (docCount > 0) {
            Notification2 notification = new Notification2();
            notification.setStatus(getResources().getString(R.string.document));
            notification.setSortOrder(moduleObj.optInt(orderKey));
            notification.setCount(moduleObj.optInt("documentCnt"));
            notification.setDateString(moduleObj.optString(responseDateTimeKey));
            if (docCount == 1)
                notification.setDescription(getResources().getString(R.string.one_new_document_have_been_uploaded));
            else
                notification.setDescription(String.valueOf(docCount) + " " + getResources().getString(R.string.new_document_have_been_uploaded));
            notification.setType(moduleObj.optString(moduleKey));
            notificationCount += notification.getCount();
            notificationItems.add(notification);
        }
    }

    private void addDriverItem(JSONObject moduleObj) {
        if (moduleObj.optInt(this.violationCountKey) > 0) {
            Notification2 notification = new Notification2();
            notification.setStatus(getResources().getString(R.string.driver));
            notification.setSortOrder(moduleObj.optInt(orderKey));
            notification.setCount(moduleObj.optInt(this.violationCountKey));
            notification.setDateString(moduleObj.optString(this.responseDateTimeKey));
            notification.setDescription(getResources().getString(R.string.task_to_cpmplet_driver_care_go_to_driver_care));
            notification.setType(moduleObj.optString(this.moduleKey));
            notificationCount += notification.getCount();
            notificationItems.add(notification);
        }
    }

    /**
     * Dated by recallNotificationDate instead of the response time.
     */
    private void addRecallItem(JSONObject moduleObj) {
        if (moduleObj.optInt("recallCount") > 0) {
            Notification2 notification = new Notification2();
            notification.setStatus(getResources().getString(R.string.recall));
            notification.setSortOrder(moduleObj.optInt(orderKey));
            notification.setCount(moduleObj.optInt("recallCount"));
            notification.setDateString(moduleObj.optString("recallNotificationDate"));
            notification.setDescription(getResources().getString(R.string.you_may_have) + " " + notification.getCount() + " " + getResources().getString(R.string.recall_outstanding_on_your_vehicle));
            notification.setType(moduleObj.optString(this.moduleKey));
            notificationCount += notification.getCount();
            notificationItems.add(notification);
        }
    }

    /**
     * Produces up to two items: a count item, and a separate item for ADHOC appointments that adds
     * 1 to the total.
     */
    private void addPmItem(JSONObject moduleObj) {
        try {
            Notification2 notification = new Notification2();
            if (moduleObj.optInt(this.countKey) > 0) {
                notification.setStatus(getResources().getString(R.string.preventive_maintenance));
                notification.setSortOrder(moduleObj.optInt(orderKey));
                notification.setCount(moduleObj.optInt(this.countKey));
                notification.setDateString(moduleObj.optString("dateRecorded"));
                notification.setDescription(getResources().getString(R.string.your_vehicle_is_due_for_preventing_maintenance1) + " " + moduleObj.optInt(this.countKey) + " " + getResources().getString(R.string.your_vehicle_is_due_for_preventing_maintenance2));
                notification.setType(moduleObj.optString(this.moduleKey));
                notificationItems.add(notification);
                notificationCount += notification.getCount();
            }

            List<AccountInfo> apptArray = new ArrayList<>();
            List<AccountInfo> adhocArray = new ArrayList<>();
            // A missing appointmentNotification field yields an empty string, which JSONArray
            // rejects; the catch then skips the appointment items, while a count item added above
            // stays.
            JSONArray appointmentNotification = new JSONArray(moduleObj.optString("appointmentNotification"));
            for (int i = 0; i < appointmentNotification.length(); i++) {
                // AccountInfo fields carry appointment data: code holds the date, url the
                // appointment id, icon the time, value the unit number, label the type.
                AccountInfo j = new AccountInfo();
                JSONObject item = appointmentNotification.getJSONObject(i);
                j.setCode(item.optString("date"));
                j.setUrl(item.optString("appointmentId"));
                j.setIcon(item.optString("time"));
                j.setValue(item.optString("unitNo"));
                j.setLabel(item.optString("appointmentType"));
                // The type is matched case-insensitively; anything not ADHOC is treated as a
                // regular appointment.
                if (item.optString("appointmentType").equalsIgnoreCase("ADHOC"))
                    adhocArray.add(j);
                else apptArray.add(j);
            }

            if (!adhocArray.isEmpty()) {
                Notification2 adhocNotif = new Notification2();
                adhocNotif.setStatus(getResources().getString(R.string.preventive_maintenance));
                adhocNotif.setSortOrder(moduleObj.optInt(orderKey));
                adhocNotif.setCount(moduleObj.optInt(this.countKey));
                adhocNotif.setDateString(moduleObj.optString("dateRecorded"));
                adhocNotif.setDescription(getResources().getString(R.string.your_vehicle_is_due_for_preventing_maintenance) + getString(R.string.link_find_repair_shop));
                adhocNotif.setType(moduleObj.optString(this.moduleKey));
                adhocNotif.setAppointments(adhocArray);
                // The ADHOC item counts as one however many ADHOC appointments it holds.
                notificationCount += 1;
                notificationItems.add(adhocNotif);
            }

            // The non-ADHOC appointments are attached to the count item; they reach the list only
            // if that item was added above.
            notification.setAppointments(apptArray);
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
    }

    /**
     * One pending report uses the one_word string, more use the count and the plural form.
     */
    private void addMileageItem(JSONObject moduleObj) {
        if (moduleObj.optInt("mileageReportCount") > 0) {
            Notification2 notification = new Notification2();
            notification.setStatus(getResources().getString(R.string.mileage));
            notification.setSortOrder(moduleObj.optInt(orderKey));
            notification.setDateString(moduleObj.optString(responseDateTimeKey));
            notification.setCount(moduleObj.optInt("mileageReportCount"));
            if (notification.getCount() == 1)
                notification.setDescription(getResources().getString(R.string.you_have) + " " + getString(R.string.one_word) + " " + getResources().getString(R.string.pending_milage_report));
            else
                notification.setDescription(getResources().getString(R.string.you_have) + " " + notification.getCount() + " " + getResources().getString(R.string.pending_milage_reports));
            notification.setType(moduleObj.optString(this.moduleKey));
            notificationCount += notification.getCount();
            notificationItems.add(notification);
        }
    }

    /**
     * Policy acknowledgements, driver tasks and missing-info units follow the same count-gated
     * pattern with fixed descriptions.
     */
    private void addPolicyAckItem(JSONObject moduleObj) {
        if (moduleObj.optInt("policyAckCount") > 0) {
            Notification2 notification = new Notification2();
            notification.setStatus(getResources().getString(R.string.driver));
            notification.setSortOrder(moduleObj.optInt(orderKey));
            notification.setCount(moduleObj.optInt("policyAckCount"));
            notification.setDateString(moduleObj.optString(this.responseDateTimeKey));
            notification.setDescription(getString(R.string.notification_desc_policy));
            notification.setType(moduleObj.optString(this.moduleKey));
            notificationCount += notification.getCount();
            notificationItems.add(notification);
        }
    }

    private void addDriverTaskItem(JSONObject moduleObj) {
        if (moduleObj.optInt("count") > 0) {
            Notification2 notification = new Notification2();
            notification.setStatus(getResources().getString(R.string.driver));
            notification.setSortOrder(moduleObj.optInt(orderKey));
            notification.setCount(moduleObj.optInt("count"));
            notification.setDateString(moduleObj.optString(this.responseDateTimeKey));
            notification.setDescription(getString(R.string.notification_desc_mvr_safety));
            notification.setType(moduleObj.optString(this.moduleKey));
            notificationCount += notification.getCount();
            notificationItems.add(notification);
        }
    }

    private void addMissingInfoItem(JSONObject moduleObj) {
        if (moduleObj.optInt("count") > 0) {
            Notification2 notification = new Notification2();
            notification.setStatus(getResources().getString(R.string.vehicle_tab_registration));
            notification.setSortOrder(moduleObj.optInt(orderKey));
            notification.setCount(moduleObj.optInt("count"));
            notification.setDateString(moduleObj.optString(this.responseDateTimeKey));
            notification.setDescription(getString(R.string.notification_missing_license_plate));
            notification.setType(moduleObj.optString(this.moduleKey));
            notificationCount += notification.getCount();
            notificationItems.add(notification);
        }
    }

    /**
     * Besides the item, saves the set of delivery unit numbers under the preference key named key;
     * the HashSet drops duplicates, including repeats carried over from earlier fetches in
     * deliveryUnitNos.
     */
    private void addDeliveryItem(JSONObject moduleObj) {
        if (moduleObj.optInt("count") > 0) {
            Notification2 notification = new Notification2();
            notification.setStatus(getResources().getString(R.string.title_vehicle));
            notification.setSortOrder(moduleObj.optInt(orderKey));
            notification.setCount(moduleObj.optInt("count"));
            moduleObj.optInt("count");
            JSONArray  registrationlist = null;
            try {
                registrationlist = moduleObj.getJSONArray("vehicleDeliveryInfo");

                for (int i = 0; i < registrationlist.length(); i++) {
                    JSONObject jsonObject = registrationlist.getJSONObject(i);

                    String deliveryAssetId = jsonObject.optString("astId");
                    String deliveryStatus = jsonObject.optString("status");
                    String deliveryUnitNo = jsonObject.optString("unitNo");

                    deliveryUnitNos.add(deliveryUnitNo);
                }
            }catch (JSONException e) {
                // A missing vehicleDeliveryInfo array is printed and the item is still added.
                e.printStackTrace();
            }
            Set<String> deliveryAddresses = new HashSet<String>();
            deliveryAddresses.addAll(deliveryUnitNos);

            SharedPreferences.Editor editor1 = getActivity().
                    getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE).edit();
            editor1.putStringSet("key",deliveryAddresses);
            editor1.apply();
            editor1.commit();

            notification.setDescription(getString(R.string.confirmDelivery));
            notification.setType(moduleObj.optString(this.moduleKey));
            notificationCount += notification.getCount();
            notificationItems.add(notification);
        }
    }

    /**
     * Keeps the expiry date and spinAssetId of the last registration entry, starts the
     * vehicle-details lookup with that id, saves the date, then adds the item and saves the
     * module's own spinAssetId under assetId.
     */
    private void addRegistrationItem(JSONObject moduleObj) {
        JSONObject jsonObject;
        if (moduleObj.optInt("count") > 0) {
            Notification2 notification = new Notification2();
            notification.setStatus(getResources().getString(R.string.title_vehicle));
            String date = "";
            JSONArray registrationList = null;
            try {
                registrationList = moduleObj.getJSONArray("registrationList");

                // Each pass overwrites date and registrationAssetId, so only the last entry's
                // values survive the loop.
                for (int i = 0; i <= registrationList.length() - 1; i++) {
                    jsonObject = registrationList.getJSONObject(i);
                    date = jsonObject.optString("regExpDate");
                    registrationAssetId = jsonObject.optString("spinAssetId");
                }
                try {
                    // Asynchronous: its success callback later overwrites the assetId preference
                    // saved below with the astId from the lookup.
                    fetchVehicleDetails();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                SharedPreferences.Editor editor1 = getActivity().
                        getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE).edit();
                editor1.putString("date", date);
                editor1.apply();
                editor1.commit();

            } catch (JSONException e) {
                e.printStackTrace();
            }
            notification.setSortOrder(moduleObj.optInt(orderKey));
            notification.setCount(moduleObj.optInt("count"));
            String spinId = moduleObj.optString("spinAssetId");
            notification.setDescription(getString(R.string.expire_vehiclereg));
            notification.setType(moduleObj.optString(this.moduleKey));
            notificationCount += notification.getCount();
            notificationItems.add(notification);

            SharedPreferences.Editor editor2 = getActivity().
                    getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE).edit();
            editor2.putString("assetId", spinId);
            editor2.apply();
        }
    }

    /**
     * Rebuilds one dot per adapter page with the first marked selected; with no pages the layout
     * is left empty.
     */
    private void updateIndicatorDots() {
        indicatorLayout.removeAllViews();
        indicatorCount = bannerAdapter.getCount();
        indicatorDots = new ImageView[indicatorCount];
        for (int i = 0; i < indicatorCount; i++) {
            indicatorDots[i] = new ImageView(getContext());
            indicatorDots[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(indicatorMargin, 0, indicatorMargin, 0);
            indicatorLayout.addView(indicatorDots[i], params);
        }

        if (indicatorCount > 0) {
            indicatorDots[0].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
        }
    }

    /**
     * Posts page changes from the timer thread to uiHandler, since ViewPager must be changed on
     * the main thread.
     */
    private void startBannerRotation() {
        final Runnable update = new Runnable() {
            public void run() {
                bannerPager.setCurrentItem(bannerIndex, true);
                // With 3 banners the index runs 0, 1, 2, 3 and back to 0; ViewPager clamps 3 to
                // the last page, so that page stays for one more tick.
                if (bannerIndex == bannerAdapter.getCount()) {
                    bannerIndex = 0;
                } else {
                    bannerIndex++;
                }
            }
        };

        if (bannerTask != null) {
            bannerTask.cancel();
        }
        bannerTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(update);
            }
        };
        // First move after 70000 ms, then every 7000 ms.
        bannerTimer.schedule(bannerTask, 70000, 7000);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    /**
     * Re-marks the dots and syncs bannerIndex with the page shown, whether the user swiped or the
     * timer moved it.
     */
    @Override
    public void onPageSelected(int i) {
        for (int j = 0; j < indicatorCount; j++) {
            indicatorDots[j].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
        }
        bannerIndex = i;
        indicatorDots[i].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Tells the server a notification type was dismissed, then refetches the list on success. An
     * error whose text contains 401 or AuthFailureError triggers a fingerprint login and a retry.
     */
    public void dismissNotification(String type) throws JSONException {
        RequestHelper helper = new RequestHelper("home");
        // Cleared so a premium callback arriving meanwhile leaves the dialog open for this
        // request.
        driverDataReady = false;
        ProgressDialogHelper.getInstance().show(getActivity());
        helper.requestJsonObject(1, "https://api.fleetdriver.example/v2.0/service/app/personalize/dismissNotification",
                buildDismissParams(type),
                buildDismissHeaders(),
                new ResponseCallback() {
                    @Override
                    public void onSuccess(String result) throws JSONException {
                        ProgressDialogHelper.getInstance().dismiss();
                        setupNotificationList();
                    }

                    @Override
                    public void onErrorResponse(String result) {
                        Log.d("ServiceRequest Error::", result);
                        ProgressDialogHelper.getInstance().dismiss();
                        if (result.contains("401") || result.contains("AuthFailureError")) {
                            ensureAuthAndDismiss(type);
                        }
                    }

                    @Override
                    public void onBadResponse() {
                    }
                });
    }

    /**
     * If psnId can't be decrypted the body is still sent without it.
     */
    private JSONObject buildDismissParams(String notificationType) throws JSONException {
        JSONObject params = new JSONObject();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                params.put("psnId", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "psnID"), "")));
            } else {
                params.put("psnId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "")));
            }
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        params.put("notificationType", notificationType);
        params.put("appType", "Native");
        return params;
    }

    /**
     * Like buildRequestHeaders, but also sends the short-term token and uses empty defaults for
     * absent entries.
     */
    private HashMap<String, String> buildDismissHeaders() {
        SharedPreferences reference = getActivity().getBaseContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headers.put("X-USER", AesIvCipher.decryptString("", reference.getString(AesIvCipher.encryptString("", "login"), "")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("", reference.getString(AesIvCipher.encryptString("", "ltToken"), "")));
                headers.put("X-AUTH-ST", AesIvCipher.decryptString("", reference.getString(AesIvCipher.encryptString("", "stToken"), "")));
            } else {
                headers.put("X-USER", AesKeyCipher.decryptString("AES", reference.getString(AesKeyCipher.encryptString("AES", "login"), "")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", reference.getString(AesKeyCipher.encryptString("AES", "ltToken"), "")));
                headers.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", reference.getString(AesKeyCipher.encryptString("AES", "stToken"), "")));
            }
            headers.put("X-DEVICETYPE", "ANDROID");
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return headers;
    }

    /**
     * Keeps the host as the listener only when it implements NotificationListener; otherwise only
     * a log line is written.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NotificationListener) {
            homeListener = (NotificationListener) context;
        } else {
            Log.d("onAttach: ", "must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        homeListener = null;
    }

    /**
     * Cancels requests under the home tag, the tag every RequestHelper here uses except the
     * mileage and vehicle-detail ones, drops queued banner moves, stops the timer and closes any
     * open progress dialog.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        XFDApplication.getInstance().cancelPendingRequests("home");
        uiHandler.removeCallbacksAndMessages(null);
        bannerTimer.cancel();
        ProgressDialogHelper.getInstance().dismiss();
    }

    /**
     * With no active session, a fingerprint login is shown and the dismiss is retried on success.
     * Otherwise a login is already in progress and is left to finish.
     */
    private void ensureAuthAndDismiss(String type) {
        if (!BaseActivity.touchIdInProgress) {
            // The flag is set before the dialog is shown so a second auth failure doesn't open
            // another; both callbacks clear it.
            BaseActivity.setTouchIdInProgress(true);
            ProgressDialogHelper.getInstance().show(getContext());
            DialogFragment dialogFragment = TouchIdLoginFragment.newInstance(new TouchIdListener() {
                @Override
                public void onTouchIdSuccess() {
                    BaseActivity.setTouchIdInProgress(false);
                    try {
                        // Success retries the same dismissal, which can lead back here if the
                        // server rejects it again.
                        dismissNotification(type);
                    } catch (JSONException je) {
                        Log.d("JsonEx:", je.toString());
                    }
                }

                @Override
                public void onTouchIdFailure() {
                    if (ProgressDialogHelper.getInstance() != null)
                        ProgressDialogHelper.getInstance().dismiss();
                    BaseActivity.setTouchIdInProgress(false);
                }
            });
            dialogFragment.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");
            if (dialogFragment.isVisible())
                ProgressDialogHelper.getInstance().dismiss();
        }
    }
    /**
     * Chooses the trip button state. With all three features on and a mileage entry for today, the
     * button shows; if no trip is running it offers Start and the start notification, otherwise it
     * restores the running trip. Without a mileage entry, or with any feature off, the button is
     * hidden and home data loads with the version check.
     */
    private void setupTripTracker() {
        try {
            if ((!prefs.getString("hasMileageEntry", falseValue).equalsIgnoreCase(falseValue)) && (!prefs.getString("tripTrackerSwitchFlag", falseValue).equalsIgnoreCase(falseValue)) && (!prefs.getString("driverStatusCode", "1").equalsIgnoreCase("2"))) {
                if (!mileageEntryToday) {
                    startTripLayout.setVisibility(View.GONE);
                    loadHomeServices(true);
                } else {
                    startTripLayout.setVisibility(View.VISIBLE);
                    if (!prefs.getBoolean(AppConstants.showEndTripFlagKey, false)) {
                        loadHomeServices(true);
                        bindStartTripClicks(true);
                        resetStartTripButton();
                        // The start notification is posted once until an end or in-progress
                        // notification resets the pushed flag, and only while notifications are
                        // enabled; location permission is requested first if neither fine nor
                        // coarse is granted.
                        if (!prefs.getBoolean("notificationStartTripPushed", false)) {
                            BaseActivity baseActivity = (BaseActivity) getActivity();
                            if (baseActivity != null && AppConstants.notificationsEnabled) {
                                if ((ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
                                else
                                    showStartTripNotification(getContext());
                            }
                        }
                    } else {
                        // A running trip reloads home data without the version check.
                        loadHomeServices(false);
                        // locationEnabled is set by the receiver's last branch; it is consumed
                        // here to open the trip dialog as a resume, keeping the existing points.
                        if (AppConstants.locationEnabled) {
                            AppConstants.locationEnabled = false;
                            bindStartTripClicks(false);
                            startTripService(false);
                        } else {
                            loadHomeServices(false);
                            // The pause snackbar is shown only when offlineMode is false, that is,
                            // not for a trip started from the notification.
                            showTripInProgressUi(!AppConstants.offlineMode);
                        }
                    }
                }
            } else {
                startTripLayout.setVisibility(View.GONE);
                loadHomeServices(true);
            }
        } catch (Exception ex) {
            Log.d("tripTrackerSetup", ex.toString());
        }
    }

    /**
     * shouldRefresh adds the personalised-content request and its app-version check.
     */
    private void loadHomeServices(Boolean shouldRefresh) {
        try {
            applyUserTypeVisibility();
            setupNotificationList();
            if (shouldRefresh)
                fetchPersonalizedContent();
        } catch (Exception ex) {
            Log.d("callHomeWebServices", ex.toString());
        }
    }

    /**
     * Puts the button in its red end-trip state, optionally shows the pause snackbar, binds the
     * views to end the trip, marks the trip in progress and stops GPS updates. The view changes
     * are skipped when the fragment is detached.
     */
    public void showTripInProgressUi(final Boolean showCheck) {
        try {
            applyUserTypeVisibility();
            setupNotificationList();
            if (getActivity() != null) {
                startTripImage.setImageResource(R.drawable.ic_trip_tracker_icons_set_stop);
                startTripText.setText(R.string.end_trip);
                startTripImage.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_text_error_red, getActivity().getTheme())));
                startTripLayout.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_text_error_red, getActivity().getTheme())));
                if (showCheck)
                    this.onClick(getView());
                bindStartTripClicks(false);
            }
            saveTripInProgress(true);
            GPSTracker gpsTracker = new GPSTracker(getContext());
            gpsTracker.stopLocationUpdates();
        } catch (Exception ex) {
            Log.d("tripTrackerSetup", ex.toString());
        }
    }

    public void bindStartTripClicks(final Boolean start) {
        // The flag is captured at bind time, so each change between start and end state must
        // rebind; the new dialog also becomes the one the receiver uses.
        tripTrackerDialog = TripTrackerDialog.newInstance(start, tripPoints, this);
        startTripLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleTrip(start);
            }
        });
        startTripText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleTrip(start);
            }
        });
        startTripImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleTrip(start);
            }
        });
    }

    /**
     * Start saves the start time under tripstartdate, then asks for location permission or checks
     * location settings before the trip service starts; end hands the points to the dialog and
     * rebinds the views for the next start.
     */
    private void toggleTrip(Boolean startOrCompletionFlag) {
        if (startOrCompletionFlag) {
            Calendar calendarnow = Calendar.getInstance();
            // The stored start time uses the default locale and the MM/dd/yyyy HH:mm:ss pattern.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            String tripDate = sdf.format(calendarnow.getTime());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("tripstartdate", tripDate);
            editor.apply();

            BaseActivity baseActivity = (BaseActivity) getActivity();

            if (baseActivity != null) {
                if ((ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
                else
                    requestLocationSettings(getContext());
            }
        } else {
            tripTrackerDialog.endTrip(getContext(), true, tripPoints);
            bindStartTripClicks(true);
        }
    }

    /**
     * Request code 7 is used by both permission prompts here. Results 0 and 1 are fine and coarse
     * location; the storage result is not checked. Both granted enables notifications and posts
     * the start notification, otherwise notifications are disabled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 7)
            if (grantResults.length > 0) {
                boolean fineLocation = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean coarseLocation = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (coarseLocation && fineLocation) {
                    AppConstants.notificationsEnabled = true;
                    showStartTripNotification(getContext());
                } else {
                    AppConstants.notificationsEnabled = false;
                }
            }
    }

    /**
     * Marks the trip in progress, clears all notifications and shows the trip dialog. true starts
     * a new trip by clearing points and distance; false resumes, keeping them.
     */
    public void startTripService(Boolean fetchCurrentLocation) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(AppConstants.showEndTripFlagKey, true);
        editor.apply();
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        if (fetchCurrentLocation) {
            tripPoints.clear();
            AppConstants.latitude = 0.0;
        }
        // OnClearFromRecentService is started alongside the dialog.
        getContext().startService(new Intent(getContext(), OnClearFromRecentService.class));
        tripTrackerDialog = TripTrackerDialog.newInstance(fetchCurrentLocation, tripPoints, this);
        tripTrackerDialog.show(getFragmentManager(), "trip tracker");
    }

    /**
     * Asks the location settings API whether high-accuracy location at a 1000 ms interval, 500 ms
     * fastest, can run. Only SUCCESS starts the trip here; RESOLUTION_REQUIRED shows the system
     * dialog with request code 1 and its result goes to the activity, and
     * SETTINGS_CHANGE_UNAVAILABLE is only logged.
     */
    private void requestLocationSettings(Context context) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(1000L);
        locationRequest.setFastestInterval(500L);
        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder()
                        .addLocationRequest(locationRequest);

        // setAlwaysShow(true) makes the settings dialog leave out its never option.
        builder.setAlwaysShow(true);
        // Checks the location settings; if they can be fixed, the user is shown a dialog to enable them
        PendingResult<LocationSettingsResult> mResult =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        mResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes
                            .SUCCESS:
                        Log.i("TAG", "All location settings are satisfied.");
                        startTripService(true);
                        break;
                    case LocationSettingsStatusCodes
                            .RESOLUTION_REQUIRED:
                        Log.i("TAG", "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                        try {
                            status.startResolutionForResult(getActivity(), 1);
                            status.hasResolution();
                        } catch (IntentSender.SendIntentException e) {
                            Log.i("TAG", "PendingIntent unable to execute request.");
                        }

                        break;
                    case LocationSettingsStatusCodes
                            .SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i("TAG", "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                }
            }
        });
    }

    /**
     * Callback from TripTrackerDialog with the trip's points so far; it restores the running-trip
     * state.
     */
    @Override
    public void saveTrip(Context context, List<JSONObject> roughPath) {
        restoreTripState(context, roughPath);
    }

    /**
     * Adopts the dialog's points as tripPoints, so the list passed in must be an ArrayList. Sets
     * the red end-trip state, shows the pause snackbar and binds end clicks when attached, then
     * marks the trip running, stops GPS updates, posts the in-progress notification and reloads
     * home data without the version check.
     */
    public void restoreTripState(Context context, List<JSONObject> points) {
        tripPoints = (ArrayList<JSONObject>) points;
        if (getActivity() != null) {
            startTripImage.setImageResource(R.drawable.ic_trip_tracker_icons_set_stop);
            startTripText.setText(R.string.end_trip);
            startTripImage.setBackgroundTintList(ColorStateList.valueOf(context.getColor(R.color.color_text_error_red)));
            startTripLayout.setBackgroundTintList(ColorStateList.valueOf(context.getColor(R.color.color_text_error_red)));
            this.onClick(getView());
            bindStartTripClicks(false);
        }
        saveTripInProgress(true);
        GPSTracker gpsTracker = new GPSTracker(context);
        gpsTracker.stopLocationUpdates();
        showTripInProgressNotification(context);

        loadHomeServices(false);
    }

    /**
     * Callback from TripTrackerDialog when a trip ends; flagged decides whether the Wi-Fi prompt
     * can be skipped.
     */
    @Override
    public void saveTripFlagged(Context context, List<JSONObject> roughPath, Boolean flagged) {
        finishTrip(context, roughPath, flagged);
    }

    /**
     * Ends a trip: clears the in-progress flag, stores trips of two or more points, resets the
     * button and re-offers the start notification.
     */
    public void finishTrip(Context context, List<JSONObject> tripPointsInner, Boolean skipWifiCheck) {
        saveTripInProgress(false);
        GPSTracker gpsTracker = new GPSTracker(context);
        // Formatted with Locale.US to one decimal so saveTripsToDb can parse it back.
        String distance = String.format(Locale.US, "%.1f", AppConstants.latitude);
        if (tripPointsInner.size() > 1) {
            // With skipWifiCheck and a positive distance the trip is stored at once. Otherwise,
            // when attached, a Wi-Fi connection asks first and any other network stores directly;
            // for example a flagged trip of 0.0 on mobile data reaches saveTripsToDb, which only
            // shows its toast.
            if (skipWifiCheck && Double.parseDouble(distance) > 0) {
                saveTripsToDb(tripPointsInner, distance, context);
            } else if (getActivity() != null) {
                String type = currentNetworkType();
                if (type.equalsIgnoreCase("Wifi"))
                    confirmWifiUpload(tripPointsInner, distance, context);
                else
                    saveTripsToDb(tripPointsInner, distance, context);
            } else
                saveTripsToDb(tripPointsInner, distance, context);
        }
        // Runs right after the store call, even while the Wi-Fi dialog is still open.
        resetStartTripButton();
        showStartTripNotification(context);
    }

    /**
     * Back to the green start state; the bottom margin returns to 50 after onClick raised it to
     * 200 above the snackbar.
     */
    public void resetStartTripButton() {
        if (getActivity() != null) {
            if (pauseSnackbar != null)
                pauseSnackbar.dismiss();
            bindStartTripClicks(true);
            startTripImage.setImageResource(R.drawable.trip_tracker_icon_white_play);
            startTripText.setText(getString(R.string.start_trip));
            startTripLayout.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.btn_green, getActivity().getTheme())));
            startTripImage.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.btn_green, getActivity().getTheme())));
            if (startTripLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) startTripLayout.getLayoutParams();
                mlp.setMargins(20, 0, 50, 50);
                startTripLayout.requestLayout();
            }
        }
    }

    /**
     * Returns Wifi, Mobile Network, or No Network, the last also for any other connection type.
     */
    public String currentNetworkType() {
        String activeNetWork = "No Network";
        ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = null;
        if (manager != null)
            ni = manager.getActiveNetworkInfo();
        if (ni != null) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI)
                activeNetWork = "Wifi";
            else if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
                activeNetWork = "Mobile Network";
        }
        return activeNetWork;
    }

    /**
     * Called directly with the fragment's root view to show the indefinite pause snackbar, so that
     * view must contain coordinatorLayout. Resume reopens the trip dialog without clearing points
     * and cancels all notifications.
     */
    @Override
    public void onClick(View v) {
        pauseSnackbar = Snackbar.make(v.findViewById(R.id.coordinatorLayout), R.string.pause_trip_snackbar_msg,
                Snackbar.LENGTH_INDEFINITE);
        pauseSnackbar.setAction(R.string.resume_trip, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTripService(false);
                notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            }
        });
        pauseSnackbar.setActionTextColor(getResources().getColor(R.color.btn_green, getActivity().getTheme()));
        pauseSnackbar.show();
        if (startTripLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) startTripLayout.getLayoutParams();
            // Lifts the button above the snackbar.
            mlp.setMargins(20, 0, 50, 200);
            startTripLayout.requestLayout();
        }
    }

    /**
     * Posted when a trip's points are restored; its button sends End Trip, which the receiver
     * passes to the static dialog.
     */
    public void showTripInProgressNotification(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification_for_trip_tracker);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId).setSmallIcon(R.drawable.app_icon_status).setContent(remoteViews).setChannelId(channelId);
        Notification notification = new Notification(R.drawable.app_icon_status, null, System.currentTimeMillis());
        Intent intent = new Intent(context, BaseActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, intent, 0);
        builder.setContentIntent(pendingIntent);
        notification.contentView = remoteViews;
        notification.contentIntent = pendingIntent;
        Notification notifiers = builder.build();
        notifiers.flags |= Notification.FLAG_NO_CLEAR;
        notifiers.defaults |= Notification.DEFAULT_SOUND;

        Intent switchButtonIntent = new Intent(context, SwitchButtonListener.class);
        switchButtonIntent.putExtra(tripEventKey, "End Trip");
        remoteViews.setOnClickPendingIntent(R.id.end_trip_button_linear_layout, PendingIntent.getBroadcast(context, 3, switchButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, channelImportance);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        assert notificationManager != null;
        // Posted untagged with id 1, a different notification from the classify one tagged with id
        // 1, since tag and id together identify it.
        notificationManager.notify(1, notifiers);
        prefs = context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("notificationStartTripPushed", false);
        editor.apply();
    }

    /**
     * Asks about the Wi-Fi trip upload; either answer stores the trip, the No button also cancels
     * the dialog, and back or outside taps can't close it.
     */
    private void confirmWifiUpload(final List<JSONObject> tripCoordinates, final String distance, final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.trip_wifi_zone_message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        saveTripsToDb(tripCoordinates, distance, context);
                    }
                });

        builder.setNegativeButton(getText(R.string.no_all_caps),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        saveTripsToDb(tripCoordinates, distance, context);
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Handles the notification buttons by their trip_event extra. It runs without the fragment, so
     * it sets the static prefs first and relies only on static state.
     */
    public static class SwitchButtonListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String message = (String) bundle.get(tripEventKey);
            prefs = context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
            if (message != null) {
                // End Trip uses the static dialog set by the last bind or trip start.
                if (message.equals("End Trip"))
                    tripTrackerDialog.endTrip(context, true, tripPoints);
                else if (message.equals("Start Trip"))
                    HomeFragment.startTrip(context);
                else if (message.equals("End Trip Killed")) {
                    // Clears the flag and stops the GPS service before recordTripPoint adds the
                    // final point, so the start notification it posts passes its in-progress
                    // check.
                    saveTripInProgress(false);
                    Intent tripIntent = new Intent(context, GPSTracker.class);
                    tripIntent.setAction(context.getString(R.string.trip_in_progress));
                    context.stopService(tripIntent);
                    AppConstants.offlineMode = false;
                    HomeFragment.recordTripPoint(context);
                } else {
                    // Any other value, such as Classify Trip, removes the classify notification,
                    // sets locationEnabled for setupTripTracker and brings the app forward with
                    // clear-top.
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel("notification_tag", 1);
                    AppConstants.locationEnabled = true;
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(launchIntent);
                }
            }
        }
    }

    /**
     * Looks up the unit for registrationAssetId and stores the first result's astId under assetId;
     * with an empty result the field's last value, possibly null, is stored.
     */
    private void fetchVehicleDetails() {
        ProgressDialogHelper.getInstance().show(getActivity());
        RequestHelper helper = new RequestHelper("");
        try {
            helper.requestString(0,
                    "https://api.fleetdriver.example/v2.0/service/data/vehicle/duplicate/registration/getUnitDetails?spinAssetId" + "=" + registrationAssetId,
                    null,
                    buildVehicleHeaders(),
                    new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                ProgressDialogHelper.getInstance().dismiss();
                                JSONArray assetDetailsArray = new JSONArray(response);
                                if (assetDetailsArray.length() > 0) {
                                    JSONObject positionObject = assetDetailsArray.getJSONObject(0);
                                    assetId = positionObject.optString("astId");
                                }
                                SharedPreferences.Editor editor = getActivity().
                                        getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE).edit();
                                editor.putString("assetId", assetId);
                                editor.apply();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onErrorResponse(String result) {
                            Log.d("ServiceRequest Error::", result);
                            ProgressDialogHelper.getInstance().dismiss();
                        }

                        @Override
                        public void onBadResponse() {
                            Log.d("", "");
                        }
                    });
        } catch (Exception e) {
            Log.d("JsonEx:", e.toString());
        }
    }

    /**
     * Sends the login, short-term token and corp code; corpCode and login fall back to their own
     * names as literal text.
     */
    private Map<String, String> buildVehicleHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headers.put("X-USER", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-ST", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "stToken"), "")));
                headers.put("X-CORPCD", prefs.getString("corpCode", "corpCode"));
            } else {
                headers.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "")));
                headers.put("X-CORPCD", prefs.getString("corpCode", "corpCode"));
            }
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        return headers;
    }

    /**
     * Reads all mileage reports up to yesterday and sets mileageEntryToday when any report period
     * ends today or later, then runs setupTripTracker. A parse error clears the flag and still
     * runs it; a service error or bad response shows an error dialog and skips it.
     */
    private void fetchMileageReports() throws JSONException {
        ProgressDialogHelper.getInstance().show(getContext());
        RequestHelper helper = new RequestHelper("mileage");
        helper.requestJsonObject(1, "https://api.fleetdriver.example/v2.0/service/data/mileage/allReportsForResponsive",
                buildMileageParams(),
                buildMileageHeaders(),
                new ResponseCallback() {
                    @Override
                    public void onSuccess(String reports) {
                        ErrorLogger.logError(getActivity(), "milage report success", reports + "\n");
                        try {
                            JSONObject driverMileageReports = new JSONObject(reports);
                            // Reports are grouped per person, each holding its own array of report
                            // periods.
                            JSONArray reportDetailsArray = driverMileageReports.getJSONArray("personMileageDetails");
                            for (int i = 0; i < reportDetailsArray.length(); i++) {
                                JSONObject reportObject = reportDetailsArray.getJSONObject(i);
                                JSONArray mileageDetailArray = reportObject.getJSONArray("personMileageReport");

                                for (int j = 0; j < mileageDetailArray.length(); j++) {
                                    JSONObject mileageDetail = mileageDetailArray.getJSONObject(j);
                                    String end = mileageDetail.getString("periodEndDt");

                                    String start = mileageDetail.getString("periodStartDt");
                                    SimpleDateFormat simpleDateFormat =
                                            new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                    Date currentDate = new Date();
                                    String formattedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(currentDate);

                                    // The period start value is replaced by the date part of
                                    // periodEndDt, the text before its first space; both this and
                                    // today are parsed as yyyy-MM-dd.
                                    start = end.substring(0, end.indexOf(' '));

                                    Date oldDate = null;
                                    Date newDate = null;

                                    SimpleDateFormat oldDf = new SimpleDateFormat("yyyy-MM-dd");

                                    try {
                                        oldDate = oldDf.parse(formattedDate);
                                        newDate = oldDf.parse(start);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    // A period ending today or later sets the flag; an earlier end
                                    // leaves it unchanged, so one current report is enough.
                                    if (!(newDate.before(oldDate))) {
                                        mileageEntryToday = true;
                                    }
                                }
                            }
                            // setupTripTracker runs only after every period has been checked, so
                            // it sees the final flag.
                            setupTripTracker();
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            mileageEntryToday = false;
                            setupTripTracker();
                        }
                    }

                    @Override
                    public void onErrorResponse(String reportError) {
                        NetworkUtils.showErrorDialog(prefs.getString("corpCode", "corpCode"), getContext());
                        ErrorLogger.logError(getActivity(), "milage report_error ", reportError);
                        ProgressDialogHelper.getInstance().dismiss();
                    }

                    @Override
                    public void onBadResponse() {
                        NetworkUtils.showErrorDialog(prefs.getString("corpCode", "corpCode"), getContext());
                        ProgressDialogHelper.getInstance().dismiss();
                        ErrorLogger.logError(getActivity(), "milage report_error", "error");
                    }
                });
    }

    private JSONObject buildMileageParams() {
        JSONObject reportParams = new JSONObject();
        // 1000 * 60 * 60 * 24 is 86,400,000 ms, within int range, so yesterday is exactly one day
        // before now.
        Date yesterday = new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 1);
        String endDate = new SimpleDateFormat("dd-MM-yyyy").format(yesterday);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                reportParams.put("psnId", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "psnID"), "psnID")));
            else
                reportParams.put("psnId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
            reportParams.put("endDate", endDate);
            // The time zone is sent as fixed text, independent of the device setting.
            reportParams.put("timeZone", "Eastern Daylight Time");
            reportParams.put("imageSize", "2");
            reportParams.put("reportStatus", "all");
            reportParams.put("rwdImage", "false");
        } catch (JSONException e) {
            Log.d("", "  JSONException:  " + e.toString());
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        // The full request body, including psnId, is written to ErrorLogger.
        ErrorLogger.logError(getActivity(), "milage report body", String.valueOf(reportParams));
        return reportParams;
    }

    private HashMap<String, String> buildMileageHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headers.put("X-USER", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "login"), "login")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "ltToken"), "ltToken")));
            } else {
                headers.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
            }
            headers.put("X-DEVICETYPE", "ANDROID");
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        // Only header names are logged, not their values.
        ErrorLogger.logError(getActivity(), " milage report_headers", String.valueOf(headers.keySet()));
        return headers;
    }
}
