/*
 * Runs a full-screen trip tracking screen. When its view is created it records a starting
 * location, starts the GPSTracker service and schedules a polling Runnable on a Handler that
 * refreshes the trip's location list, first after 5 seconds and then every 10 seconds. The Pause,
 * confirmed End and automatic-stop paths each cancel that poll and hand the collected locations to
 * the TripRecorder passed to newInstance, which must be set before any of them run. The handler
 * field doubles as the marker that polling is active: every stop path sets it to null, which also
 * keeps the Runnable from rescheduling itself.
 */
package obronor.elementfleet.tech.obronor.mileagereporting.triptracking;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.utilities.AppConstants;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;

public class TripTrackerDialog extends DialogFragment {
    ArrayList<JSONObject> tripLocations = new ArrayList<>();
    Button pauseTripButton, endTripButton;
    TripRecorder tripRecorder;
    SharedPreferences prefs;
    Boolean clearTripsOnStart;
    NotificationManager notificationManager;
    Handler handler;
    Runnable pollRunnable;
    /**
     * -1 means no poll has been counted since the last reset. pollLocation adds one per poll, so
     * from -1 the counter reaches the stop threshold of 30 on the 31st consecutive poll.
     */
    private int tickCount = -1;

    /**
     * Assigns the fields directly. currentTripLocations must be an ArrayList or null, otherwise
     * the cast throws ClassCastException, and the list object is shared with the caller rather
     * than copied.
     */
    public static TripTrackerDialog newInstance(Boolean clearTripsOnStart, List<JSONObject> currentTripLocations, TripRecorder parent) {
        TripTrackerDialog tripTrackerDialogFragment = new TripTrackerDialog();
        tripTrackerDialogFragment.tripRecorder = parent;
        tripTrackerDialogFragment.clearTripsOnStart = clearTripsOnStart;
        tripTrackerDialogFragment.tripLocations = (ArrayList<JSONObject>) currentTripLocations;

        return tripTrackerDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen theme with no title bar, set in onCreate so it applies before the dialog is
        // built.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.trip_tracker_dialog, container, false);

        AppConstants.offlineMode = false;
        setupButtons(view);
        configureDialog();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        //Setting offline as false
        AppConstants.offlineMode = false;

        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        // A missing key reads as false, so the dialog closes itself on every resume unless the
        // flag under showEndTripFlagKey has been stored as true.
        boolean isTripCancelled = prefs.getBoolean(AppConstants.showEndTripFlagKey, false);
        if (!isTripCancelled) {
            dismiss();
        }
    }

    public void pollLocation(Context context) {
        try {
            GPSTracker getLatLong = new GPSTracker(context);

            // check if GPS enabled
            if (getLatLong.isProviderAvailable()) {
                prefs = context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);

                // Replaces the whole list with the one NetworkUtils.trackLocation returns for the
                // stored corpCode, or an empty string when none is stored. A result that is not an
                // ArrayList throws here and is only logged by the catch below.
                tripLocations = (ArrayList<JSONObject>) NetworkUtils.trackLocation(context, prefs.getString("corpCode", ""));

                // Any AppConstants.longitude above 300 resets the counter, so the automatic stop
                // needs 31 consecutive polls at or below it. With the 10-second interval, that is
                // 300 seconds after the first of those polls.
                boolean signalsBothDroppedAndReturned = AppConstants.longitude > 300 ? true : false;

                if (signalsBothDroppedAndReturned) {
                    tickCount = -1;
                } else {
                    // end the trip automatically after 30 polls
                    tickCount++;
                    if (tickCount >= 30)
                        stopTrip(context);
                }
            } else {
                // can't get location
                // GPS or Network is not enabled
                // Ask user to enable GPS/network in settings
                getLatLong.checkLocationSettings(context);
            }
        } catch (Exception e) {
            // Exceptions are logged at debug level, including any thrown by stopTrip. Polling
            // carries on if the handler is still set.
            Log.d("getLatLong", e.toString());
        }
    }

    /**
     * Ends the trip automatically. It stops the GPSTracker service using the same action it was
     * started with and saves with the finalize flag true, whereas the confirmed End path passes
     * false.
     */
    private void stopTrip(Context context) {
        //Stop tracking
        Intent intent = new Intent(context, GPSTracker.class);
        intent.setAction("Trip in progress");
        context.stopService(intent);

        //Stop polling
        NetworkUtils.removeCallbacks(handler, pollRunnable);
        // Clearing handler here stops the currently running Runnable from posting itself again
        // once pollLocation returns.
        handler = null;
        tickCount = -1;

        //Cancel tracking manager
        new GPSTracker(context).stopLocationUpdates();

        tripRecorder.saveTripFlagged(getContext(), tripLocations, true);
        dismiss();
        //Allow screen sleep again
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Disable screen sleep while the trip tracker dialog is present
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Clearing happens only when clearTripsOnStart is true and the list exists. It also
        // empties the shared NetworkUtils.locationHistory and sets AppConstants.latitude to 0.0.
        if (clearTripsOnStart != null)
            if (tripLocations != null)
                if (clearTripsOnStart) {
                    NetworkUtils.locationHistory.clear();
                    tripLocations.clear();
                    AppConstants.latitude = 0.0;
                }

        // The first entry is the location at the moment the view appears. tripLocations must not
        // be null at this point.
        tripLocations.add(NetworkUtils.buildLocationJson(getContext()));

        startTracking(getContext());
    }

    @Override
    public void onDestroyView() {
        // Stop polling when the dialog goes away by any route
        if (handler != null)
            handler.removeCallbacks(pollRunnable);
        handler = null;
        super.onDestroyView();
    }

    public void setupButtons(View view) {
        pauseTripButton = (Button) view.findViewById(R.id.trip_tracker_pause_trip_button);
        endTripButton = (Button) view.findViewById(R.id.trip_tracker_end_trip_button);

        // set trip pause click event
        pauseTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /** Stopping location update **/
                tickCount = -1;

                // Pause saves what has been collected through saveTrip without stopping the
                // GPSTracker service or cancelling the notification, then closes the dialog if it
                // is visible.
                endTrip(getContext(), false, tripLocations);
            }
        });

        // set trip end click event
        endTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress indicator shown here is dismissed at once by
                // showEndTripConfirmation.
                ProgressDialogHelper.getInstance().show(getContext());
                showEndTripConfirmation();
            }
        });
    }

    /**
     * When finalizeTrip is true, this stops the service, saves with saveTripFlagged passing false,
     * and cancels notification id 1. When it is false, it only calls saveTrip. A null list skips
     * saving in both cases, but polling and location updates are still stopped. finalizeTrip must
     * be non-null because it is unboxed.
     */
    public void endTrip(Context context, Boolean finalizeTrip, List<JSONObject> locations) {
        //reset counter
        tickCount = -1;

        //Cancel tracking manager
        new GPSTracker(context).stopLocationUpdates();

            /** Stopping location update **/
        NetworkUtils.removeCallbacks(handler, pollRunnable);
        handler = null;

        if (finalizeTrip) {
            Intent intent = new Intent(context, GPSTracker.class);
            intent.setAction("Trip in progress");
            context.stopService(intent);

            if (locations != null) {
                try {
                    tripRecorder.saveTripFlagged(context, locations, false);
                }
                catch(Exception e)
                {
                    // A failing save is logged and the method continues, so the notification is
                    // still cancelled and the dialog closed.
                    Log.e("TripEndException", "tripendclickException");
                }
            }

            // cancel the notification
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            assert notificationManager != null;
            notificationManager.cancel(1);
        } else {
            if (locations != null)
                tripRecorder.saveTrip(context, locations);
        }

        // Dismissal and the keep-screen-on reset only run while the fragment is visible. A call
        // made while it is hidden still saves but leaves the window flags alone.
        if (isVisible())  {
            dismiss();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void startTracking(final Context context) {
        //Start the tracking service
        Intent intent = new Intent(context, GPSTracker.class);
        intent.setAction("Trip in progress");
        context.startService(intent);

        // here we set the pollRunnable action to be run every interval
        handler = new Handler();

        // The Runnable reads the handler and pollRunnable fields on each run. Clearing handler
        // from any stop path therefore ends the loop, and a Handler assigned later carries it on
        // again.
        handler.postDelayed(pollRunnable = new Runnable() {
            @Override
            public void run() {
                /**** method to get latitude and longitude ****/
                pollLocation(context);
                // set interval here
                if(handler != null && pollRunnable != null)
                    handler.postDelayed(this, 10000L);
            }
        }, 5000L);
    }

    public void configureDialog() {
        // Hide dialog on Touch outside/Back button pressed
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for the back key consumes it, so back never closes the dialog.
                // Every other key returns false and is handled normally.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    private void showEndTripConfirmation() {
        ProgressDialogHelper.getInstance().dismiss();
        // handler is null once polling has stopped, so a repeat tap while the confirmation is
        // open, or after an end, shows nothing.
        if (handler != null) {

            /** Stopping location update **/
            NetworkUtils.removeCallbacks(handler, pollRunnable);
            handler = null;
            tickCount = -1;

            // create dialog to get confirmation to end trip
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.end_trip_header);
            builder.setMessage(R.string.end_trip_message);
            builder.setCancelable(true);

            builder.setPositiveButton(R.string.confirm_caps, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Adds the location at the moment of confirmation as the last entry before the
                    // trip is finalized.
                    tripLocations.add(NetworkUtils.buildLocationJson(getContext()));
                    endTrip(getContext(), true, tripLocations);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    /** Let the end trip button work again **/
                    handler = new Handler();
                    // Reposting pollRunnable on a new Handler after 10 seconds makes the handler
                    // non-null again, which this method checks before showing the confirmation.
                    // tickCount was reset above, so the automatic-stop count starts over.
                    handler.postDelayed(pollRunnable, 10000L);
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = builder.create();
            // Overrides the builder's setCancelable(true), so only the two buttons close the
            // confirmation.
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }
}
