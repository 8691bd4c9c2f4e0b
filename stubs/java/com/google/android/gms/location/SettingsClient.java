/*
 * Stand-in for Google Play services' SettingsClient: the served one asks the Google Play services app, which a
 * device or test machine may lack. This one answers from Android's own LocationManager: the location settings are
 * satisfied when the GPS or the network provider is enabled, and otherwise need the user to turn location on.
 * The served LocationServices.getSettingsClient makes it through its constructors.
 */
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {

    private final LocationManager locationManager;

    public SettingsClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public SettingsClient(Activity activity) {
        this((Context) activity);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        boolean enabled = locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        if (!enabled) {
            // Unlike Play services, this status carries no resolution, and the request's own needs
            // are ignored.
            return Tasks.forException(new ResolvableApiException(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED)));
        }
        LocationSettingsResponse response = new LocationSettingsResponse();
        response.setResult(new LocationSettingsResult(Status.RESULT_SUCCESS));
        return Tasks.forResult(response);
    }
}
