/*
 * Stand-in for the implementation behind Google Play services' LocationServices.SettingsApi (the served
 * LocationServices makes it as this class, by this name): the served one sends the check to the Google Play services
 * app, which a device or test machine may lack, so its result never comes. This one answers from Android's own
 * LocationManager: the settings are satisfied when the GPS provider is enabled; otherwise they need the user to turn
 * it on, and the status carries the resolution that opens the location settings. Like a served result, the answer
 * reaches the ResultCallback through the main looper.
 */
package com.google.android.gms.internal.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsApi;

public final class zzbk implements SettingsApi {

    @Override
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        Context context = client.getContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Status status;
        // Unlike Play services, which checks what the request asks for, this ignores the request
        // and checks only GPS.
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            status = Status.RESULT_SUCCESS;
        } else {
            PendingIntent settings = PendingIntent.getActivity(context, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, settings);
        }
        return PendingResults.immediatePendingResult(new LocationSettingsResult(status));
    }
}
