/*
 * Runs as a started service so that onTaskRemoved fires when the user removes the app's task from
 * the recents list. At that point it cancels notification 1. When not in offline mode, it also
 * resets the end-trip flag, shows the start-trip notification if none has been pushed, and stops
 * the GPSTracker trip service. Finally it overwrites the stored session-token entry with an
 * encrypted "Expired" marker, commits the change synchronously and stops itself.
 */
package obronor.elementfleet.tech.obronor.application;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.elementfleet.obronor.R;

import obronor.elementfleet.tech.obronor.home.HomeFragment;
import obronor.elementfleet.tech.obronor.mileagereporting.triptracking.GPSTracker;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.AppConstants;

public class OnClearFromRecentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e("onStartCommand: ", "APP Kill");


        SharedPreferences sharedPreferences = getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        NotificationManager notificationManager
                = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is cancelled on every call, before the offline-mode check.
        notificationManager.cancel(1);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Log.e("outside",""+AppConstants.offlineMode);
        if (!AppConstants.offlineMode) {
            editor.putBoolean(AppConstants.showEndTripFlagKey, false);
            Log.e("inside",""+AppConstants.offlineMode);
            boolean startTripNotificationPushed = false;

            // The default of false means the start-trip notification is shown when the key has
            // never been written.
            startTripNotificationPushed = sharedPreferences.getBoolean("notificationStartTripPushed", false);

            if (startTripNotificationPushed == false) {

                if (AppConstants.notificationsEnabled) {
                    // Clears every notification this app has posted before the start-trip one is
                    // posted again.
                    notificationManager.cancelAll();
                    HomeFragment.showStartTripNotification(getApplicationContext());
                }


            }
            Intent startTripService = new Intent(getApplicationContext(), GPSTracker.class);
            startTripService.setAction(getApplicationContext().getString(R.string.trip_in_progress));
            getApplicationContext().stopService(startTripService);
        }
        String encryptedSettedToken = "";
        try {
            if (android.os.Build.VERSION.SDK_INT >= 27) {
                // The plain key "stToken" is encrypted to locate the entry, and the value stored
                // is the encrypted "Expired" rather than plain text.
                encryptedSettedToken = AesIvCipher.encryptString("", "stToken");
                String encryptedToken = AesIvCipher.encryptString("", "Expired");
                editor.putString(encryptedSettedToken, encryptedToken);
            } else {
                encryptedSettedToken = AesKeyCipher.encryptString("AES", "stToken");
                String encryptedToken = AesKeyCipher.encryptString("AES", "Expired");
                editor.putString(encryptedSettedToken, encryptedToken);
            }

        }catch (Exception e){
            // If encryption fails, the token entry is left as it was, but the earlier edits are
            // still committed below.
            Log.d("DecryptionEx:",e.toString());
        }
        // commit blocks until the write finishes, so the changes are stored before stopSelf runs.
        editor.commit(); // commit changes
        stopSelf(); // Stop the Service

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The system will not recreate this service after killing it.
        return START_NOT_STICKY;
    }

}
