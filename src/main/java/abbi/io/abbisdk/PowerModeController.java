/*
 * Drives the idle power-mode menu. On resume in any activity other than WMPromotionsActivity it
 * either shows a six-item action dialog or, when power mode is active, a floating panel whose
 * clicks come back through the listener methods. Menu choices record a pm_action event and then
 * capture, preview, simulate, list captured items, open app info or exit. Preview and simulate
 * load promotions through PromotionRepository and store them in DataStore; simulate also loads
 * goals before WMPromotionsActivity opens, and captured items load segmentations for the element
 * picker. Repository failures are posted to the main thread as an OK dialog unless the error
 * message is the number 403. Bus events rebuild the panel, upload logs and resync the app.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PowerModeController extends BasePowerModeController implements EventBus.BroadcastListener, PowerModePanel.PowerModeListener {

    /**
     * Null when no activity existed at construction; onResume creates it lazily, and a
     * configuration change replaces it only when one already exists.
     */
    private WMBasePromotionView panel;

    public PowerModeController(SdkContext sdk) {
        super(sdk);
        Activity activity = SdkCore.getInstance().getCurrentActivity();
        if (activity != null){
            boolean isAllowedToEditOnWM = sdk.getStore().hasEditRights();
            this.panel = new PowerModePanel(activity, this, isAllowedToEditOnWM);
        } 
    }

    private void showActionDialog(final Context context){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, UiConstants.alertDialogTheme);
            builder.setTitle("What would you like to do?");

            // The click handler switches on the position in this array, so inserting or reordering
            // entries here must be mirrored in the cases below.
            String[] items = {"Capture",
                              "Preview",
                              "Simulate",
                              "Captured Items",
                              "App Info",
                              "Exit Power Mode"};

            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            Logger.debug("showSelectAdminActionDialog - Capture");
                            showCaptureMenu(context);
                            break;
                        // Type 1 loads promotions and then opens WMPromotionsActivity in state 1.
                        case 1:
                            sendPmAction("preview");
                            Logger.debug("showSelectAdminActionDialog - preview");
                            loadCampaigns(1);
                            break;
                        // Type 2 loads promotions, then goals, and opens WMPromotionsActivity in
                        // state 2.
                        case 2:
                            sendPmAction("simulate");
                            Logger.debug("showSelectAdminActionDialog - Simulate");
                            loadCampaigns(2);
                            break;
                        case 3:
                            Logger.debug("showSelectAdminActionDialog - Captured Items");
                            loadElementsAndScreens();
                            break;
                        // Same intent as onAppInfoClick: state 3 plus the current edit-rights
                        // flag.
                        case 4:
                            try {
                                sendPmAction("app_info");
                                Logger.debug("showSelectAdminActionDialog - App Info");
                                boolean isAllowedToEditOnWM = sdk.getStore().hasEditRights();
                                Intent intent = new Intent(context, WMPromotionsActivity.class);
                                intent.putExtra("activity_state", 3);
                                intent.putExtra("is_allow_to_edit", isAllowedToEditOnWM);
                                context.startActivity(intent);
                            } catch (Exception e){
                                Logger.error(e.getMessage());
                            }
                            break;
                        case 5:
                            Logger.debug("showSelectAdminActionDialog - Exit Power Mode");
                            exitPowerMode();
                            break;
                    }
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The origin value tells this cancel apart from the capture menu's cancel,
                        // which sends capture_type.
                        JSONObject properties = new JSONObject();
                        properties.put("action", "cancel_pm_menu");
                        properties.put("origin", "idle");
                        PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, properties);
                    } catch (Exception e){
                        Logger.error(e.getMessage());
                    }

                    dialog.dismiss();
                }
            });
    
            showDialog(builder);

        } catch (Exception ex){
            Logger.error(ex.toString());
        }
    }

    /**
     * Builds the dialog against whatever activity is current; any failure, including while showing
     * it, is only logged.
     */
    private void showMessage(String message){
        try {
            Activity activity = SdkCore.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);
            builder.setTitle(message);
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
    
            showDialog(builder);
        } catch (Exception e){
            Logger.error(e.getMessage());
        }
    }

    private void showElementPicker(List<CampaignItem> findRequestList, List<PathInfo> sequencesList){
        pushController(new PromotionsScreenPresenter(sdk, findRequestList, sequencesList));
    }

    /**
     * True only when the whole message parses as the integer 403: "403" gives true, while " 403"
     * or "Forbidden" throw NumberFormatException inside parseInt and give false.
     */
    private static boolean isForbiddenCode(String message){
        try {
            return Integer.parseInt(message) == 403;
        } catch (NumberFormatException e){
            return false;
        }
    }

    /**
     * Starts two independent requests: promotions, whose result drives the UI, and labels, which
     * are only stored in DataStore with errors ignored; nothing here orders their completion.
     */
    private void loadCampaigns(int type){
        if (sdk == null) return;
        PromotionRepository promotionRepository = new PromotionRepository();

        promotionRepository.getPromotions(null, sdk.getStore().getDeviceId(), sdk.getStore().getToken(), new PromotionRepository.PromotionsCallback() {
            @Override
            public void onError(Error error) {
                // A 403 error suppresses the message. A message that is not a number is not
                // treated as 403, so the failure dialog is shown. A null error or null message
                // still shows the failure dialog.
                if (error == null || error.getMessage() == null || !isForbiddenCode(error.getMessage())) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The message names goals too when the request was for simulate (type
                            // 2).
                            showMessage(type == 2 ? "Failed to get campaigns and goals list" : "Failed to get campaigns");
                        }
                    });
                }
            }

            @Override
            public void onPromotionsLoaded(ArrayList<WMPromotionObject> arrayList) {
                // Stored before the main-thread post, so the screen opened next can read the list
                // from DataStore.
                DataStore.getInstance().setPromotions(arrayList);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Simulate chains a goals request before anything opens; preview opens
                        // WMPromotionsActivity in state 1 straight away.
                        if (type == 2){
                            loadSimulatePromotions();
                        } else {
                            openPromotions(1);
                        }
                    }
                });
            }
        });

        promotionRepository.getLabels(sdk.getStore().getDeviceId(),
                                      sdk.getStore().getToken(),
                                      new PromotionRepository.LabelsCallback() {
            @Override
            public void onLabelsLoaded(ArrayList<CampaignLabel> r) {
                DataStore.getInstance().setEvents(r);
            }

            @Override
            public void onError() {
            }
        });
    }

    private void showCaptureMenu(final Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context, UiConstants.alertDialogTheme);
        builder.setTitle("Capture");
        // Built as a list so the click handler can look up the chosen item's text by position.
        final List<CharSequence> items = new ArrayList<>();
        items.add("Capture Screen");
        items.add("Capture Element");

        SdkCore.getInstance().getConfig();
        items.add("Capture Walk-Thru");
        items.add("Capture Smart Walk-Thru");

        builder.setItems(items.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                    if (sdk != null){
                        // Dispatches on the item text rather than its position, so each case label
                        // must match a string added above exactly; a text with no matching case
                        // does nothing.
                        switch ((String) items.get(which)) {
                            case "Capture Screen":
                                sendPmAction("capture_screen");
                                pushController(new SaveChangesPresenter(sdk, null, null, 2, null, null));
                                break;
                            case "Capture Element":
                                sendPmAction("capture_element");
                                pushController(new ElementCaptureController(sdk));
                                break;
                            case "Capture Walk-Thru":
                                sendPmAction("capture_wt");
                                pushController(new WalkThruCaptureController(sdk, false));
                                break;
                            case "Capture Smart Walk-Thru":
                                // Both walk-thru kinds send the same capture_wt action; only the
                                // boolean passed to WalkThruCaptureController tells them apart.
                                sendPmAction("capture_wt");
                                pushController(new WalkThruCaptureController(sdk, true));
                                break;
                        }
                    }
                } catch (Exception e){
                    Logger.error(e.getMessage());
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject properties = new JSONObject();
                    properties.put("action", "cancel_pm_menu");
                    properties.put("origin", "capture_type");
                    PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, properties);
                } catch (Exception e){
                    Logger.error(e.getMessage());
                }
                dialog.dismiss();
            }
        });

        showDialog(builder);
    }


    /**
     * Sends a pm_action event whose only property is the action; JSON or tracker failures are
     * logged and never reach the caller.
     */
    private void sendPmAction(String action){
        try {
            JSONObject properties = new JSONObject();
            properties.put("action", action);
            PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, properties);
        } catch (Exception e){
            Logger.error(e.getMessage());
        }
    }

    /**
     * Does nothing without a current activity; otherwise starts WMPromotionsActivity with the
     * given state and the edit flag, then pushes PromotionPreviewPresenter. This class passes
     * state 1 for preview and 2 for simulate.
     */
    private void openPromotions(int activityState) {
        Activity _activity = SdkCore.getInstance().getCurrentActivity();
        if (_activity != null){
            boolean isAllowedToEditOnWM = sdk.getStore().hasEditRights();
            Intent intent = new Intent(_activity, WMPromotionsActivity.class);
            intent.putExtra("activity_state", activityState);
            intent.putExtra("is_allow_to_edit", isAllowedToEditOnWM);
            _activity.startActivity(intent);
            pushController(new PromotionPreviewPresenter(sdk));
        }

    }

    private void loadElementsAndScreens(){
        if (sdk == null) return;
        PromotionRepository promotionRepository = new PromotionRepository();

        promotionRepository.getSegmentations(sdk.getStore().getDeviceId(),
                                             sdk.getStore().getToken(), 
                                             new PromotionRepository.SegmentsCallback() {
            @Override
            public void onSegmentsLoaded(List<CampaignItem> findRequestsList, List<PathInfo> sequencesList) {
                showElementPicker(findRequestsList, sequencesList);
            }

            @Override
            public void onError(Error e) {
                // The 403 rule is the same as in loadCampaigns: no message for 403, and a message
                // that is not a number shows the failure dialog.
                if (e == null || e.getMessage() == null || !isForbiddenCode(e.getMessage())) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showMessage("Failed to get elements and screens list");
                        }
                    });
                }
            }
        });
    }

    private void loadSimulatePromotions(){
        if (sdk == null) return;
        PromotionRepository promotionRepository = new PromotionRepository();

        // Without a device id no goals request is made and no dialog appears.
        if (sdk.getStore().getDeviceId() != null){
            promotionRepository.getGoals(sdk.getStore().getDeviceId(), sdk.getStore().getToken(), new PromotionRepository.GoalsCallback() {
                @Override
                public void onError(Error error) {
                    if (error == null || error.getMessage() == null || !isForbiddenCode(error.getMessage())) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showMessage("Failed to start Simulate");
                            }
                        });
                    }
                }
    
                @Override
                public void onGoalsLoaded(List<GoalJson> goalJsonList) {
                    // Goals are converted to screen list items and stored as steps before
                    // WMPromotionsActivity opens in state 2.
                    List<ScreenListItem> screenListItemList = ScreenListItem.fromGoals(goalJsonList);
                    DataStore.getInstance().setSteps(screenListItemList);
                    openPromotions(2);
                }
            });
        }
    }

    @Override
    public void register() {
        super.register();
        try {
            // All setup below is skipped when getPowerModeController() returns null.
            if (getPowerModeController() != null) {
                sdk.getLazyComponent().register(this);
                dispatchEvent(PreviewStateEvents.idle());

                // Clears any promotions kept from an earlier preview or simulate load, so the next
                // load starts empty.
                DataStore.getInstance().setPromotions((ArrayList<WMPromotionObject>) null);
                ElementStateManager.getInstance().reset();

                // Requests the four panel icons with no callback, so the loads are started ahead
                // of the panel being shown.
                ImageLoader.getInstance().loadImageCallback(ButtonStyles.CAPTURE_ICON, (BitmapHolder) null);
                ImageLoader.getInstance().loadImageCallback(ButtonStyles.PREVIEW_ICON, (BitmapHolder) null);
                ImageLoader.getInstance().loadImageCallback(ButtonStyles.APP_INFO_ICON, (BitmapHolder) null);
                ImageLoader.getInstance().loadImageCallback(ButtonStyles.SIMULATE_ICON, (BitmapHolder) null);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void onEvent(String type, Bundle data) {
        super.onEvent(type, data);
        switch (type) {
            case "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":
                try {
                    JSONObject properties = new JSONObject();
                    properties.put("action", "close_app_info");
                    PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, properties);
                } catch (Exception e){
                    Logger.error(e.getMessage());
                }
                break;
            case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                // Rebuilds the panel against the current activity only when one already existed;
                // the new panel replaces the old reference.
                if (panel != null) {
                    try {
                        Activity activity = SdkCore.getInstance().getCurrentActivity();
                        if (activity != null){
                            boolean isAllowedToEditOnWM = sdk.getStore().hasEditRights();
                            this.panel = new PowerModePanel(activity, this, isAllowedToEditOnWM);
                        }
                    } catch (Exception e){
                        Logger.error(e.getMessage());
                    }
                }
                break;
            case "walkme.sdk.KEY_SEND_LOGS":
                sendPmAction("send_logs");
                try {
                    String appUrl = sdk.getStore().getAppUrl();
                    // Returns from onEvent entirely; nothing else in this method follows the
                    // switch.
                    if (appUrl == null) {
                        Logger.error("No appUrl!");
                        return;
                    }
                    // The route placeholder becomes "logs"; each session JSON entry is then
                    // appended with only its value URL-encoded, so {"a":1,"b":"x y"} adds
                    // &a=1&b=x+y, in the JSONObject's key order.
                    appUrl = appUrl.replace("${ROUTE}", "logs");
                    StringBuilder stringBuilder = new StringBuilder(String.format("%s?auth=%s", appUrl, sdk.getStore().getToken()));
                    JSONObject jsonObject = SessionManager.getInstance().toJson();
                    Iterator<String> iterator = jsonObject.keys();
                    while(iterator.hasNext()){
                        String key = iterator.next();
                        stringBuilder.append(String.format("&%s=%s", key, URLEncoder.encode(jsonObject.get(key).toString(), "utf-8")));
                    }
                    // Uploads the log file to the built URL with the device id and token.
                    new PromotionRepository().uploadFile(stringBuilder.toString(), Logger.getLogFile(), sdk.getStore().getDeviceId(), sdk.getStore().getToken());
                } catch (Exception e){
                    Logger.error("Error on sending logs " + e.getMessage());
                }
                break;
            case "walkme.sdk.KEY_SYNC_APP":
                sendPmAction("sync_app_assets");

                try {
                    // After 1000 ms AppIntegration is pushed with a null config, so cancelling
                    // after a failed resync pushes a new PowerModeController.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pushController(new AppIntegration(sdk, sdk.getStore().getAppId(), null));
                        }
                    }, 1000);
                } catch (Exception e){
                    Logger.error(e.getMessage());
                }
                break;
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = SdkCore.getInstance().getCurrentActivity();
        // Nothing happens while WMPromotionsActivity is the current activity.
        if (activity != null && !(activity instanceof WMPromotionsActivity)) {
            // When inactive the action dialog is shown; when active the panel is shown, created
            // here if it was never built.
            if (!isPowerModeActive()) {
                showActionDialog(activity);
            } else {
                dispatchEvent(PreviewStateEvents.active());
                if (panel == null){
                    boolean isAllowedToEditOnWM = sdk.getStore().hasEditRights();
                    panel = new PowerModePanel(activity, this, isAllowedToEditOnWM);
                }
                panel.show();
            }
        }
    }

    @Override
    public void onAppInfoClick() {
        sendPmAction("app_info");
        Context ctx = SdkCore.getInstance().getCurrentActivity();
        if (ctx != null){
            boolean isAllowedToEditOnWM = sdk.getStore().hasEditRights();
            Intent intent = new Intent(ctx, WMPromotionsActivity.class);
            intent.putExtra("activity_state", 3);
            intent.putExtra("is_allow_to_edit", isAllowedToEditOnWM);
            ctx.startActivity(intent);
        }
    }

    @Override
    public void onExitPowerModeClick() {
        exitPowerMode();
    }

    @Override
    public void onDismiss2() {
        // Closing the panel returns the preview state to idle, mirroring the active state
        // dispatched in onResume.
        dispatchEvent(PreviewStateEvents.idle());
    }

    @Override
    public boolean onBackPressed() {
        // Back first hides a visible panel and consumes the press; otherwise the base class
        // decides.
        if (panel != null && panel.isShown()) {
            panel.hide(true);
            return true;
        } else return super.onBackPressed();
    }

    @Override
    public void onNewCaptureClick() {
        Activity activity = SdkCore.getInstance().getCurrentActivity();
        if (activity != null) {
            // Same capture menu as the dialog's Capture choice; the event is sent only once an
            // item is picked.
            showCaptureMenu(activity);
        }
    }

    @Override
    public void onCapturedItemsClick() {
        // Same path as the dialog's Captured Items choice, which also sends no pm_action event.
        loadElementsAndScreens();
    }

    @Override
    public void onPreviewClick() {
        sendPmAction("preview");
        loadCampaigns(1);
    }

    @Override
    public void onSimulateClick() {
        sendPmAction("simulate");
        // Panel counterpart of the dialog's Simulate choice, with the same event and the same type
        // 2 load.
        loadCampaigns(2);
    }

}
