/*
 * Collects fused location fixes for trip tracking and forwards each one to
 * NetworkUtils.setLastLocation. It can run either as a plain object built with a Context, which
 * starts tracking at once, or as a started service, where onStartCommand first posts a foreground
 * notification and then tracks with the service itself as context. In both cases checkProviders
 * records which system providers are enabled, then builds the fused client, callback and request,
 * checks location settings, and subscribes only if that check succeeds. context must be set before
 * checkProviders runs. checkLocationSettings is a separate path that only checks settings and may
 * show a resolution dialog; it never starts updates.
 */
package obronor.elementfleet.tech.obronor.mileagereporting.triptracking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.elementfleet.obronor.R;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;

/**
 * Foreground service for trip tracking. When built with a context, or started as the trip's
 * service, it checks the providers and starts fused location updates. Each fix is passed to
 * NetworkUtils.setLastLocation.
 */
public class GPSTracker extends Service {

    private static String TAG = GPSTracker.class.getName();
    /**
     * Filled by checkProviders. gpsEnabled and networkEnabled are refreshed on every call, but
     * locationAvailable is only ever set to true, so once true it stays true for this instance.
     */
    protected LocationManager locationManager;
    private Context context;
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    boolean locationAvailable = false;
    /**
     * Used for startForeground on both SDK branches. A foreground notification id must not be 0.
     */
    int notificationId = 1;
    /**
     * Both builders post under this channel id. On Android O and later, the channel must be
     * registered with the NotificationManager for the notification to appear.
     */
    String channelId = "xcelerate_channel";

    private FusedLocationProviderClient fusedLocationClient;
    private SettingsClient settingsClient;
    private LocationRequest locationRequest;
    private LocationSettingsRequest locationSettingsRequest;
    /**
     * removeLocationUpdates matches subscriptions by callback instance. stopLocationUpdates
     * therefore has to be called while this field still holds the callback that was registered.
     */
    private LocationCallback locationCallback;

    /**
     * The most recent fix, republished to NetworkUtils after every settings check, whether it
     * succeeds or fails.
     */
    private Location lastLocation;

    public GPSTracker() {
    }

    /**
     * Tracking starts inside the constructor with the caller's context. No foreground notification
     * is posted on this path, because onStartCommand never runs for an instance built this way.
     */
    public GPSTracker(Context contextA) {
        context = contextA;
        checkProviders();
    }

    private void startForegroundNotification() {
        // Oreo notification set-up.
        NotificationCompat.Builder notificationBuilder = null;
        Notification notification = null;
        Notification.Builder builder = null;
        // Notification.Builder(Context, String) exists only from API 26. Older devices go through
        // NotificationCompat. Both branches post the same id, so a later start replaces the
        // notification instead of adding one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, channelId)
                    .setSmallIcon(R.drawable.app_icon_status)
                    .setContentText(getText(R.string.trip_in_progress))
                    .setContentTitle(getText(R.string.trip_in_progress))
                    .setAutoCancel(true);
            notification = builder.build();

            startForeground(notificationId, notification);
        }
        else {
            notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.app_icon_status)
                    .setContentText(getText(R.string.trip_in_progress))
                    .setContentTitle(getText(R.string.trip_in_progress))
                    .setAutoCancel(true);
            notification = notificationBuilder.build();
            startForeground(notificationId, notification);
        }
    }

    /**
     * Any exception from the LocationManager lookup is only logged. initLocationComponents runs
     * after the try block in every case, so fused tracking is attempted whatever the provider
     * flags say.
     */
    public void checkProviders() {
        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (gpsEnabled) {
                locationAvailable = true;
                Log.d(TAG, "Application use GPS Service");
            }
            if (networkEnabled) {
                locationAvailable = true;
                Log.d(TAG, "Application use Network State to get GPS coordinates");
            }
        } catch (Exception exception) {
            Log.d(TAG, "Impossible to connect to LocationManager", exception);
        }
        initLocationComponents();
    }

    private void initLocationComponents() {
        // Each call creates a new client and a new callback and overwrites the fields. This is why
        // onStartCommand removes the old subscription before calling checkProviders again.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        settingsClient = LocationServices.getSettingsClient(context);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                lastLocation = locationResult.getLastLocation();
                NetworkUtils.setLastLocation(lastLocation);
            }
        };
        locationRequest = new LocationRequest();

        // Updates are wanted every 10000 ms and accepted as often as every 5000 ms, so fixes
        // arrive at most once every 5 seconds, at high accuracy.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();

        requestLocationUpdates();
    }

    private void requestLocationUpdates() {
        // The settings check is asynchronous. Updates are requested only in the success listener,
        // so nothing is tracked until that check passes.
        settingsClient.checkLocationSettings(locationSettingsRequest).addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @SuppressLint("MissingPermission")
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // Task listeners added without an executor run on the main thread, so
                // Looper.myLooper() here is the main looper, and location callbacks are delivered
                // there.
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                // On the first start lastLocation is still null, so nothing is pushed until the
                // callback delivers a fix.
                if (lastLocation != null) {
                    NetworkUtils.setLastLocation(lastLocation);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    // No dialog is shown on this path and no updates are requested. Tracking stays
                    // off until the settings change and the subscription is set up again.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied, but this can be
                        // fixed by showing the user a dialog.
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        String errorMessage = "Location settings are inadequate, and cannot be "
                                + "fixed here. Fix in Settings.";
                        Log.d("Tag", errorMessage);
                }
                // Even when settings fail, the last fix from an earlier subscription of this
                // instance is pushed again, so NetworkUtils keeps a position.
                if (lastLocation != null) {
                    NetworkUtils.setLastLocation(lastLocation);
                }
            }
        });
    }

    /**
     * Returns true if the GPS or network provider was enabled at any earlier checkProviders call
     * on this instance.
     */
    public boolean isProviderAvailable() {
        return locationAvailable;
    }

    /**
     * Requires initLocationComponents to have run; callers guard with a null check on
     * fusedLocationClient. The removal is asynchronous and its completion is only logged.
     */
    public void stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Log.d("onComplete: ", "Stop Gps");
            }
        });
    }

    // Check with Google Play services whether the location settings are satisfied.
    public void checkLocationSettings(Context contextA) {
        // Replaces the shared context field, which later checkProviders calls then use.
        context = contextA;
        GoogleApiClient mGoogleApiClient =
                new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
        mGoogleApiClient.connect();
        final LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(10000); // 10 seconds
        mLocationRequest.setFastestInterval(5000);  // 5 seconds

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        // setAlwaysShow(true) asks Play services to show the resolution dialog without a "never"
        // choice.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                // SUCCESS and SETTINGS_CHANGE_UNAVAILABLE only log. Only RESOLUTION_REQUIRED acts,
                // by asking the user to change settings.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.i(TAG, "All location settings are satisfied.");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to " +
                                "upgrade location settings ");

                        // The context must be an Activity for the resolution dialog. Its answer
                        // reaches that activity's onActivityResult with request code 1.
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            // in onActivityResult().
                            status.startResolutionForResult((Activity) context, 1);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. " +
                                "Dialog not created.");
                        break;
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started in the foreground on Android O and later must call startForeground
        // soon after starting, so the notification is posted before any location work.
        startForegroundNotification();
        // The started service tracks the trip itself, so its updates run while the trip runs.
        context = this;
        // On a repeated start the previous callback is unsubscribed before checkProviders replaces
        // it. Otherwise the old subscription would keep running with no remaining reference to
        // remove it.
        if (fusedLocationClient != null)
            stopLocationUpdates();
        checkProviders();
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until it is started again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a service destroyed before any client was created.
        if (fusedLocationClient != null)
            stopLocationUpdates();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only used by starting it.
        return null;
    }
}
