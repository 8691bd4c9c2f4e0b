/*
 * Controller that is active while power mode simulates campaigns. On register it hooks itself into
 * the SDK's lazy component and dispatches simulateStarted, provided a power-mode controller
 * exists. Touches forwarded to onDispatchedTouch feed a LongPressDetector, and a completed long
 * press pushes PowerModeLogin. The editor menu either stops simulating, clearing stored simulate
 * data and pushing PowerModeSimulateController, or exits power mode. Bus events show a
 * segmentation error dialog or a goal-reached toast.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

public class PowerModeSimulator extends BasePowerModeController implements LongPressDetector.LongPressListener {

    /**
     * Loaded once in the constructor. If loading throws, this stays null and no goal toast is ever
     * shown.
     */
    private HashMap<Long, String> goalNames = null;
    private LongPressDetector touchDetector;

    public PowerModeSimulator(SdkContext sdk) {
        super(sdk);

        // The detector takes its delay and pointer count from SdkCore when it is created here, so
        // later changes to those settings do not reach this controller.
        touchDetector = new LongPressDetector(this);

        try {
            goalNames = SdkPreferences.getInstance().getGoalNames();
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    @Override
    public void register() {
        super.register();

        // Without a power-mode controller, neither the lazy-component registration nor the
        // simulateStarted event happens.
        if (getPowerModeController() != null) {
            sdk.getLazyComponent().register(this);
            dispatchEvent(PreviewStateEvents.simulateStarted());
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    @Override
    public void openEditor() {
        super.openEditor();

        showSimulateMenu();
    }

    @Override
    public void onLongPress() {
        pushController(new PowerModeLogin(sdk));
    }

    @Override
    public void onDispatchedTouch(MotionEvent event) {
        // A move with the configured pointer count starts the detector's timer; lifting the finger
        // or changing the count cancels it.
        touchDetector.handleTouchEvent(event);
    }

    private void showGoalReachedToast(final String goalName) {
        // Only non-empty names that match a stored goal name are shown, so events for unknown
        // goals are ignored.
        if (!TextUtils.isEmpty(goalName) &&
                goalNames != null && goalNames.containsValue(goalName)) {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Activity activity = SdkCore.getInstance().getCurrentActivity();

                        if (activity != null) {
                            Toast toast = Toast.makeText(activity, "Reached Goal " + goalName, Toast.LENGTH_SHORT);
                            // The toast is raised by a sixth of the screen height; for example, a
                            // 1920-pixel-tall screen gives a y offset of -320.
                            toast.setGravity(Gravity.CENTER, 0, -(ViewUtils2.getScreenSize().y / 6));
                            toast.show();
                        }
                    } catch (Exception ex) {
                        Logger.error(ex.getMessage());
                    }
                }
            });
        }
    }

    private void showSimulateMenu() {

        final Activity activity = SdkCore.getInstance().getCurrentActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);

        builder.setTitle("Simulate");

        final String[] options = {"Stop simulate", "Exit Power Mode"};

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    // Both menu items clear the simulate state and dismiss campaigns before the
                    // chosen action runs.
                    clearSimulateState();
                    dismissAllCampaigns();

                    switch (which) {
                        case 0: {
                            try {
                                JSONObject eventData = new JSONObject();
                                eventData.put("action", "stop_simulate");

                                PowerModeEventTracker.getInstance().sendPowerModeEvent(
                                        "pm_action", sdk, eventData);
                            } catch (Exception ex) {
                                Logger.error(ex.getMessage());
                            }

                            Logger.debug("showSelectAdminActionDialog - Stop Simulate");
                            pushController(new PowerModeSimulateController(sdk));
                        }
                        break;
                        case 1: {
                            Logger.debug("showSelectAdminActionDialog - Exit Power Mode");
                            exitPowerMode();
                        }
                        break;
                    }

                    dialog.dismiss();

                } catch (Exception ex) {
                    Logger.error(ex.toString());
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        showDialog(builder);
    }

    /**
     * Clears in-memory promotions first, then the stored simulate data. clearSimulateData runs
     * only when a simulate device id is stored, while the three keys and the goal names are
     * removed in every case.
     */
    private void clearSimulateState() {
        PromotionManager2 promoData = PromotionDataManager.getInstance().getPromoData();
        if (promoData != null) {
            promoData.clearPromotions();
        }

        final String email = SdkPreferences.getInstance().getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");

        if (email != null) {
            SdkPreferences.getInstance().clearSimulateData();
        }

        SdkPreferences.getInstance().removeDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
        SdkPreferences.getInstance().removeDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
        SdkPreferences.getInstance().removeDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
        SdkPreferences.getInstance().removeGoalNames();
    }

    /**
     * Posted to the main looper so it can be called from the event bus on any thread.
     */
    public void showSimulateError(String message) {

        final Activity activity = SdkCore.getInstance().getCurrentActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);

        builder.setTitle("Campaign Segmentation Failed");
        builder.setMessage(message);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        Logger.debug("### simulate dialog show");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(builder);
            }
        });
    }

    // --- Bus Handling ---

    @Override
    public void onEvent(String key, Bundle bundle) {
        // super.onEvent runs first. The bundle is expected to carry "message" for the error key
        // and "goalName" for the goal key.
        super.onEvent(key, bundle);

        if ("walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE".equals(key)) {

            showSimulateError(bundle.getString("message"));
        } else if ("walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE".equals(key)) {
            showGoalReachedToast(bundle.getString("goalName"));
        }
    }
}
