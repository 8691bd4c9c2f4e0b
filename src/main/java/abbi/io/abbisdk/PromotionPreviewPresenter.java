/*
 * Runs the in-app preview of one campaign during a power-mode session. It fetches or refreshes a
 * promotion through PromotionRepository and starts it through PromotionManager, either as a
 * walkthrough or as a triggered promotion. It then turns walkthrough callbacks, bus broadcasts and
 * preview-panel actions into preview state events and dialogs. The `promotion` field is the
 * campaign being previewed. It is replaced when a refresh returns the same id or when a campaign
 * is picked from the list. Menu actions lead to step editing through CaptureStepPresenter, step
 * jumps, language changes, simulation, or a return to PowerModeController. register loads
 * previewState from the SDK config; the language and edit-permission checks read it.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Implements the walkthrough, bus and preview-panel listener interfaces, so progress callbacks,
 * broadcasts and panel buttons all reach one object and act on the shared fields below.
 */
public class PromotionPreviewPresenter extends BasePowerModeController implements WalkthroughPlayer.WalkthroughListener, EventBus.BroadcastListener, PreviewPanel.PreviewListener {

    /**
     * Campaign under preview. It stays null in the single-argument constructor until a
     * BUS_KEY_PROMOTION_CHOSEN event fills it, so most actions null-check it before use.
     */
    private WMPromotionObject promotion = null;
    /**
     * Held as a field, but several checks read its current promotion rather than `promotion`, and
     * the two can differ; onRefreshCampaign compares them.
     */
    private PromotionManager promotionManager = PromotionManager.getInstance();
    /**
     * Set only for SWT promotions. Whenever it is shown, state dispatches send hiddenState instead
     * of captureState, and the step-search events are skipped.
     */
    private WMBasePromotionView overlay;
    /**
     * Spotlight that onStepTransition adds over a paused automated step. releaseHighlight detaches
     * it and clears the reference.
     */
    private SpotlightView highlightView = null;
    /**
     * Zero-based step index to start from; null means start normally. The picker stores value
     * minus one and the menu label adds one back, so picking 3 stores 2 and the menu reads "(step
     * 3)".
     */
    private Integer startingStep = null;
    /**
     * Chosen in the AutoSteps dialog. showPromotion copies it onto every automated step, and
     * onStepTransition waits for a tap on steps that are paused.
     */
    private boolean autoPauseEnabled = false;
    /**
     * Kept as a field because the menu click handler maps the tapped index back to its label; each
     * label must match a case string in that switch.
     */
    private String[] menuItems;
    /**
     * Display name to language code, as returned by the languages request; the language dialog
     * lists its keys.
     */
    private HashMap<String, String> languageMap;
    /**
     * Seeded from the config in register and overwritten by the language dialog. A non-empty code
     * makes fetchLanguageThenReload load translations first.
     */
    private String selectedLanguage, selectedLanguageCode;
    /**
     * Config read in register. While it is null, the multi-language menu items are hidden and both
     * edit checks return false.
     */
    private AppDefinition previewState;
    /**
     * Counts onStepShown calls since the last transition or showPromotion. The 20th call reports
     * the step as not found, and onStepInfo passes the count as the capture level.
     */
    private int stepEventCount;

    /**
     * Starts with no promotion. showCampaignList pushes this form, which waits for a
     * BUS_KEY_PROMOTION_CHOSEN event to pick one.
     */
    public PromotionPreviewPresenter(SdkContext sdk) {
        super(sdk);
    }

    /**
     * Shows the loading state, then fetches a fresh copy of the flow. The reload's true argument
     * lets the AutoSteps prompt appear if the campaign has automated steps.
     */
    public PromotionPreviewPresenter(SdkContext sdk, PromotionFlow promotion) {
        super(sdk);
        this.promotion = promotion;
        this.dispatchEvent(PreviewStateEvents.loadingState());
        reloadCampaign(true);
    }

    /**
     * Starts the given flow directly at startingStep without a network refresh. An SWT flow gets
     * its preview panel here, sized by the live-edit check.
     */
    public PromotionPreviewPresenter(SdkContext sdk, PromotionFlow promotion, int startingStep) {
        this(sdk);
        this.promotion = promotion;
        Activity activity = SdkCore.getInstance().getCurrentActivity();
        if (promotion.isSWT() && this.promotion != null && activity != null) {
            overlay = new PreviewPanel(activity, this.promotion, this, canEditLive());
        }
        notifyPromotionChanged(promotion);
        // Starts the walkthrough at the index at once; the startingStep field itself is left
        // unchanged.
        setStartingStep(promotion, startingStep);
    }

    /**
     * Refreshes the campaign, loading translations first when multi-language is on and a language
     * code is set. Every branch, including request errors and thrown exceptions, ends in
     * reloadCampaign(true), so a failed language fetch still refreshes the campaign.
     */
    private void fetchLanguageThenReload() {
        try {
            if (previewState != null && previewState.isMultiLanguageEnabled() && !TextUtils.isEmpty(selectedLanguageCode)) {
                AnalyticsManager.getInstance().getAppLanguages(selectedLanguageCode, new FetchCallback() {
                    @Override
                    public void onError(JSONObject response, Error error) {
                        Logger.error("Fetching multi language map - httpCallCompletedWithError");
                        // Translations stay as they were, but the refresh still runs.
                        reloadCampaign(true);
                    }

                    @Override
                    public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                        Logger.debug("Fetching multi language map - httpCallCompletedWithOk");
                        if (response != null) {
                            // Translations are loaded before the reload starts, so the reloaded
                            // campaign is shown with the fetched language data in place.
                            LanguageManager.getInstance().loadTranslations(response);
                        }
                        reloadCampaign(true);
                    }
                });
            } else {
                reloadCampaign(true);
            }
        } catch (Exception e) {
            Logger.error("failed to get language anf refresh campaign");
            reloadCampaign(true);
        }
    }

    /**
     * Offers a one-based step picker for flow promotions only; confirming sets startingStep and
     * reloads without the AutoSteps prompt.
     */
    private void showGoToStepDialog() {
        try {
            if (promotion instanceof PromotionFlow) {
                Activity activity = SdkCore.getInstance().getCurrentActivity();
                if (activity == null) {
                    return;
                }
                // The picker covers 1 to the flow's step count. For a 5-step flow the user sees
                // 1..5, and Ok stores 0..4.
                final NumberPicker picker = new NumberPicker(activity);
                picker.setMaxValue(((PromotionFlow) promotion).getStepCount());
                picker.setMinValue(1);
                // With wrap off, the wheel stops at the ends instead of cycling from the last step
                // back to the first.
                picker.setWrapSelectorWheel(false);
                // Blocks focus on the picker's inner text field, so values change only by
                // scrolling the wheel.
                picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                styleNumberPicker(picker);


                FrameLayout layout = new FrameLayout(activity);

                // The picker is centered in a frame at a fixed parsed width, and its height wraps
                // its content.
                FrameLayout.LayoutParams pickerFrameParams = new FrameLayout.LayoutParams(ViewUtils.parseDimension("width", "200px", 1), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                layout.addView(picker, pickerFrameParams);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);
                builder.setView(layout);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Converts the one-based picker value to a zero-based index: choosing
                            // 1 gives 0. The reload passes false, so the AutoSteps mode prompt is
                            // skipped.
                            startingStep = picker.getValue() - 1;
                            reloadCampaign(false);
                            dialog.dismiss();
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                showTitledDialog(builder, "Go to Step", null);
            }
        } catch (Exception e) {
            Logger.error("failed to createStartingStepDialog " + e.getMessage());
        }
    }

    /**
     * Requests the language list, then builds the chooser on the main thread, because the callback
     * may arrive on another thread. Picking an entry fetches that language's translations and then
     * reloads the campaign.
     */
    private void showChangeLanguageDialog() {
        try {
            final Activity activity = SdkCore.getInstance().getCurrentActivity();
            // The builder is created here with the activity current at call time, and the
            // main-thread callback fills it later.
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);
            new PromotionRepository().getLanguages(sdk.getStore().getDeviceId(), sdk.getStore().getToken(), new PromotionRepository.LanguagesCallback() {
                @Override
                public void onLanguagesLoaded(HashMap<String, String> languages) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            languageMap = languages;
                            // Entries follow the HashMap's key order, so they are unsorted. Taps
                            // are resolved through this same array, not by walking the keys again.
                            final SpannableString[] languageArray = new SpannableString[languageMap.size()];
                            int j = 0;
                            for (String key : languageMap.keySet()) {
                                languageArray[j] = new SpannableString(key);
                                // The language already selected is drawn in the primary color, so
                                // the user can see the current choice.
                                if (key.equals(selectedLanguage)) {
                                    languageArray[j].setSpan(new ForegroundColorSpan(Color.parseColor(UiConstants.colorPrimary)), 0, languageArray[j].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                j++;
                            }

                            builder.setItems(languageArray, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        if (languageMap != null) {
                                            // The code is looked up by the tapped display name; a
                                            // name missing from the map yields null, and the fetch
                                            // is skipped.
                                            selectedLanguageCode = languageMap.get(languageArray[which].toString());
                                            selectedLanguage = languageArray[which].toString();

                                            if (selectedLanguageCode != null)
                                                AnalyticsManager.getInstance().getAppLanguages(selectedLanguageCode, new FetchCallback() {
                                                    @Override
                                                    public void onError(JSONObject response, Error error) {
                                                        Logger.error("Fetching multi language map - httpCallCompletedWithError");
                                                    }

                                                    @Override
                                                    public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                                                        Logger.debug("Fetching multi language map - httpCallCompletedWithOk");
                                                        if (response != null) {
                                                            LanguageManager.getInstance().loadTranslations(response);
                                                        }
                                                        // Reloads with false, so changing language never
                                                        // reopens the AutoSteps prompt.
                                                        reloadCampaign(false);
                                                    }
                                                });
                                        }

                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        Logger.error(e.getMessage());
                                    }

                                }
                            });

                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            showTitledDialog(builder, "Change Language", null);
                        }
                    });

                }

                @Override
                public void onError(Error error) {
                    // An error whose message is exactly "403" is silent. A null error, a null
                    // message or any other text shows the failure dialog.
                    if (error == null || error.getMessage() == null || !"403".equals(error.getMessage())) {
                        showErrorDialog("Failed to get languages");
                    }
                }
            });
        } catch (Exception e) {
            Logger.error("");
        }

    }

    /**
     * Offers two ways to start simulation. Both log an analytics action and then restart the app;
     * Cancel clears the stored simulation selections and returns to PowerModeController.
     */
    private void showSimulateDialog() {
        try {
            Activity activity = SdkCore.getInstance().getCurrentActivity();
            AlertDialog.Builder builderSimulate = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);
            builderSimulate.setItems(new String[]{"Simulate as new user", "Simulate my past activity"}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: {
                            try {
                                JSONObject eventData = new JSONObject();
                                eventData.put("action", "simulate_as_new_user");
                                PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, eventData);
                            } catch (Exception e) {
                                Logger.error(e.getMessage());
                            }
                            Logger.debug("Simulate as new user");
                            // A fresh random id with a "simulate_" prefix is stored under the
                            // simulate device-id key, so the restarted app can run as a new user.
                            String simulateDeviceId = "simulate_" + UUID.randomUUID().toString();
                            SdkPreferences.getInstance().putDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID", simulateDeviceId);
                            // Waits 150 ms on the calling thread's looper, then reads the current
                            // activity at run time and restarts the app.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    resetAppForSimulate(SdkCore.getInstance().getCurrentActivity());
                                }
                            }, 150);
                            break;
                        }
                        case 1: {
                            try {
                                JSONObject eventData = new JSONObject();
                                eventData.put("action", "simulate_past_activity");
                                PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, eventData);
                            } catch (Exception e) {
                                Logger.error(e.getMessage());
                            }
                            Logger.debug("Simulate my past activity");
                            // Restarts immediately and writes no new simulated device id, unlike
                            // the new-user option.
                            resetAppForSimulate(SdkCore.getInstance().getCurrentActivity());
                            break;
                        }
                    }

                    dialog.dismiss();

                }
            });

            builderSimulate.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        JSONObject eventData = new JSONObject();
                        eventData.put("action", "cancel_simulate");
                        PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, eventData);
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                    // Removes the promotion and goal id lists saved by the simulate branch of
                    // onEvent, along with the goal names, so no simulation selection survives a
                    // cancel.
                    SdkPreferences.getInstance().removeDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
                    SdkPreferences.getInstance().removeDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
                    SdkPreferences.getInstance().removeGoalNames();
                    dialog.dismiss();
                    pushController(new PowerModeController(sdk));
                }
            });

            // The second argument is the notice shown under the title, which tells the user how to
            // leave simulate mode.
            showTitledDialog(builderSimulate, "Simulate", "Notice: The mode will be on until you select \"Stop Simulate\" from the menu.");


        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Gates editing in three tiers. A published walkthrough shows a warning first; when power mode
     * is not yet enabled, a caution dialog turns it on; otherwise the step edit options open at
     * once. Without an SDK context, it goes straight to the options.
     */
    public void openEditor() {
        Activity activity = SdkCore.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        if (sdk != null) {
            if (isPromotionActive()) {
                showPublishedWarning(activity);
            } else if (!sdk.getStore().isPowerModeEnabled()) {
                showEditCautionDialog(activity);
            } else {
                showStepEditOptions(activity);
            }
        } else {
            showStepEditOptions(activity);
        }
    }

    /**
     * Reports that the current step of the running flow was not found. When edits are allowed it
     * offers an Edit button, and it logs a step_cant_be_found analytics event.
     */
    private void showStepNotFoundDialog() {
        final Context context = SdkCore.getInstance().getCurrentActivity();
        if (context == null)
            return;
        if (promotionManager.getCurrentPromotion() instanceof PromotionFlow) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, UiConstants.alertDialogTheme);
            // The title shows a one-based step number: current step id 4 appears as "Can't Find
            // Step - 5".
            builder.setTitle("Can't Find Step - " + (((PromotionFlow) promotionManager.getCurrentPromotion()).getCurrentStepId() + 1));
            Promotion currentStep = ((PromotionFlow) promotionManager.getCurrentPromotion()).getCurrentStep();
            // The screen and element text are added only when the step has an element; otherwise
            // the dialog has a title alone.
            if (currentStep != null && currentStep.getElement() != null) {
                builder.setMessage("Screen: " + currentStep.getFilterView() + "\nText: " + currentStep.getElement().getName());
            }
            try {
                JSONObject eventData = new JSONObject();
                eventData.put("action", "step_cant_be_found");
                if (promotion != null) {
                    eventData.put("promotion_id", promotion.getPromotionId());
                    eventData.put("promotion_type", promotion.getCls() != null ? promotion.getCls().getValue() : "");
                    eventData.put("promotion_revision_id", promotion.getPromotionRevisionId());
                    // The event records whether editing is offered, which matches the check that
                    // adds the Edit button below.
                    eventData.put("wt_edit_available", canEditWalkthrough());
                }
                PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, eventData);
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }

            // The Edit button repeats openEditor's three-tier gate, but it uses the context
            // captured when this dialog was built instead of fetching the current activity again.
            if (canEditWalkthrough()) {
                builder.setPositiveButton("Edit Walk-thru", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            JSONObject eventData = new JSONObject();
                            eventData.put("action", "edit_wt");
                            if (promotion != null && promotion.isWalkthrough()) {
                                PromotionFlow item = (PromotionFlow) promotion;
                                eventData.put("promotion_id", item.getPromotionId());
                                eventData.put("promotion_revision_id", item.getPromotionRevisionId());
                                eventData.put("step_idx", item.getCurrentStepId());
                                eventData.put("origin", "cant_find_step_dialog");
                            }
                            PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, eventData);
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                        if (sdk != null) {
                            if (isPromotionActive()) {
                                showPublishedWarning(context);
                            } else if (!sdk.getStore().isPowerModeEnabled()) {
                                showEditCautionDialog(context);
                            } else {
                                showStepEditOptions(context);
                            }
                        } else {
                            showStepEditOptions(context);
                        }
                    }
                });
            }

            // The empty handler just closes the dialog, since an AlertDialog button dismisses it
            // by default.
            builder.setNegativeButton("ok, got it", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            showDialog(builder);
        }
    }

    /**
     * Shown 500 ms after a step of type 6 appears. It names the step's text and, when editing is
     * allowed, offers to capture an element for it.
     */
    private void showPendingCaptureDialog() {
        final Activity activity = SdkCore.getInstance().getCurrentActivity();
        if (activity == null)
            return;
        if (promotionManager.getCurrentPromotion() instanceof PromotionFlow) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);
            builder.setTitle("This Step is Pending Capture");
            Promotion currentStep = ((PromotionFlow) promotionManager.getCurrentPromotion()).getCurrentStep();
            if (currentStep != null) {
                builder.setMessage("Capture an element for the step with text <<" + currentStep.getText() + ">>");
            }
            if (canEditWalkthrough()) {
                // The index is captured when the dialog is built, so Capture targets the step that
                // was current then, even if the flow moves on.
                final int stepIndex = ((PromotionFlow) promotionManager.getCurrentPromotion()).getCurrentStepId();

                // Capture needs edit rights in addition to canEditWalkthrough; without them, only
                // Cancel is offered.
                if (sdk.getStore().hasEditRights()) {
                    builder.setPositiveButton("Capture", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (promotion != null) {
                                // Passes the same index twice with action 1, the same code
                                // showStepEditOptions uses for "Recapture step". The running
                                // campaigns are dismissed after the capture presenter is pushed.
                                pushController(new CaptureStepPresenter(sdk, (PromotionFlow) promotion, stepIndex, stepIndex, 1, null));
                                dismissAllCampaigns();
                            }
                        }
                    });
                }
            }

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            showDialog(builder);
        }
    }

    /**
     * Runs two independent requests: all promotions (a null id) and the campaign labels. The
     * promotions result opens the campaign list screen, and the labels just fill DataStore.
     */
    private void showCampaignList() {

        if (sdk == null) {
            return;
        }
        PromotionRepository promotionRepo = new PromotionRepository();
        promotionRepo.getPromotions(null, sdk.getStore().getDeviceId(), sdk.getStore().getToken(), new PromotionRepository.PromotionsCallback() {

            @Override
            public void onPromotionsLoaded(ArrayList<WMPromotionObject> promotions) {
                // The list is stored before the screen opens, so WMPromotionsActivity and the
                // later promotion-chosen handler can find promotions by id in DataStore.
                DataStore.getInstance().setPromotions(promotions);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Context context = SdkCore.getInstance().getCurrentActivity();
                        boolean isAllowToEdit = sdk.getStore().hasEditRights();
                        Intent intent = new Intent(context, WMPromotionsActivity.class);
                        // activity_state 1 opens the list in preview mode; when that screen
                        // closes, onEvent reports state 1 as preview_screen_exit.
                        intent.putExtra("activity_state", 1);
                        intent.putExtra("is_allow_to_edit", isAllowToEdit);

                        if (context != null) {
                            context.startActivity(intent);
                        }

                        // Pushes a fresh presenter with no promotion, which waits for the user's
                        // choice through BUS_KEY_PROMOTION_CHOSEN.
                        pushController(new PromotionPreviewPresenter(sdk));
                    }
                });
            }

            @Override
            public void onError(Error error) {
                // The same rule as the other callbacks: only a message of exactly "403" suppresses
                // the error dialog, which is posted to the main thread.
                if (error == null || error.getMessage() == null || !"403".equals(error.getMessage())) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog("Failed to get campaigns");
                        }
                    });
                }
            }

        });

        // Labels go into DataStore through setEvents; a failed label request is ignored and does
        // not block the promotion list.
        promotionRepo.getLabels(sdk.getStore().getDeviceId(), sdk.getStore().getToken(), new PromotionRepository.LabelsCallback() {
            @Override
            public void onLabelsLoaded(ArrayList<CampaignLabel> labels) {
                DataStore.getInstance().setEvents(labels);
            }

            @Override
            public void onError() {

            }
        });


    }


    /**
     * Builds the dialog subtitle: the quoted name and, for walkthroughs, the one-based progress. A
     * flow named Tour at step id 1 of 4 gives "Tour" (2/4), with a trailing space. If an exception
     * is thrown partway, the partial text built so far is returned.
     */
    private String describePromotion(WMPromotionObject promotion) {
        StringBuilder message = new StringBuilder();
        message.append("\"");
        try {
            String promotionName = promotion.getName();
            message.append(promotionName);
            message.append("\"");
            if (promotion.isWalkthrough()) {
                PromotionFlow flow = (PromotionFlow) promotion;
                message.append(" (").append(flow.getCurrentStepId() + 1).append("/").append(flow.getStepCount()).append(") ");
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return message.toString();
    }

    /**
     * Starts the flow at the given index through the shared PromotionManager instead of storing it
     * in the startingStep field.
     */
    private void setStartingStep(PromotionFlow promotion, int startingStep) {
        PromotionManager.getInstance().startWalkthrough(promotion, Integer.valueOf(startingStep));
    }

    /**
     * Central start routine. It builds the SWT panel, resets the step counter, applies the
     * auto-pause choice, starts the promotion, registers for walkthrough callbacks and dispatches
     * the resulting preview state.
     */
    private void showPromotion(WMPromotionObject promotion, boolean isNewSession) {
        Activity activity = SdkCore.getInstance().getCurrentActivity();
        // Whether a panel is built depends on the class of the `promotion` field, while the panel
        // itself is built from the argument. Callers in this class pass the field.
        if (activity != null && this.promotion != null && this.promotion.getCls() == ModeTypes.ExperienceType.SWT) {
            try {
                overlay = new PreviewPanel(activity, promotion, this, canEditLive());
                // A pending step jump is handed to the panel, so its step list matches where the
                // walkthrough starts.
                if (startingStep != null) {
                    ((PreviewPanel) overlay).setCurrentStep(startingStep);
                }
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }
        // Resetting here makes the not-found threshold in onStepShown count only from this start.
        stepEventCount = 0;
        notifyPromotionChanged(promotion);
        if (promotion instanceof PromotionFlow) {
            PromotionFlow flow = (PromotionFlow) this.promotion;
            if (flow != null) {
                // Every automated step inherits the AutoSteps choice, so with auto pause on,
                // onStepTransition stops at each of them until the highlight is tapped.
                for (Promotion step : flow.getSteps()) {
                    if (step.isAutomationEnabled()) {
                        step.setAutomationPaused(autoPauseEnabled);
                    }
                }
            }
        }
        // Because && binds tighter than ||, a flow starts as a walkthrough when it is SWT or when
        // a startingStep is set. Anything else goes through presentWithTrigger with its prompt
        // type.
        boolean walkthroughStarted = promotion instanceof PromotionFlow && promotion.isSWT()
                || (promotion instanceof PromotionFlow && startingStep != null) ?
                PromotionManager.getInstance().startWalkthrough((PromotionFlow) promotion, startingStep) :
                PromotionManager.getInstance().presentWithTrigger(promotion, promotion.getPromotionEventsData().getPromptType());

        CaptureItem captureItem = null;
        if (promotion.isWalkthrough() && promotion instanceof PromotionFlow) {
            PromotionFlow flow = (PromotionFlow) promotion;
            // If the first call returns false, the flow is started again explicitly: an SWT flow
            // from its initial step id, a classic flow from index 0.
            if (!walkthroughStarted) {
                if (flow.isSWT()) {
                    PromotionManager.getInstance().startWalkthrough(flow, flow.getInitialStepId());
                } else {
                    PromotionManager.getInstance().startWalkthrough(flow, 0);
                }

            }
            // The capture item carries isNewSession through to the capture state. The listener
            // registration makes onStepShown and the other walkthrough callbacks reach this
            // presenter.
            captureItem = new CaptureItem(flow, false, isClassicWalkthrough(flow), isNewSession);
            PromotionManager.getInstance().addWalkthroughListener(this);
        }

        // Non-walkthrough promotions reach this line with a null capture item.
        dispatchEvent(overlay != null && overlay.isShown() ? PreviewStateEvents.hiddenState() : PreviewStateEvents.captureState(captureItem));
    }

    /**
     * Relaunches the app so a simulation starts fresh. It wraps the launch intent in a
     * PendingIntent, then finishes the activity and exits the process, so nothing after this call
     * runs in the current process. Any failure is logged and the app keeps running.
     */
    private void resetAppForSimulate(Activity activity) {
        if (activity != null) {
            try {
                PackageManager packageManager = activity.getPackageManager();

                if (packageManager != null) {
                    Intent intent = packageManager.getLaunchIntentForPackage(activity.getPackageName());
                    if (intent != null) {
                        // CLEAR_TOP makes the relaunched launcher activity clear any activities
                        // above it in its task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // FLAG_CANCEL_CURRENT replaces a pending intent left by an earlier
                        // simulation that used the same request code.
                        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 223344, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        // On API 29 and above, the relaunch waits for the user to tap a
                        // notification. On lower levels, an RTC alarm fires the intent 100 ms
                        // after exit.
                        if (Build.VERSION.SDK_INT > 28) {
                            createSimulateNotificationChannel(activity);
                            // The icon falls back to 0 when no Application can be resolved.
                            int smallIcon = 0;
                            Application app = AbbiSdkManager.resolveApplication();
                            if (app != null) {
                                smallIcon = app.getApplicationInfo().icon;
                            }
                            // The channel id here must equal NOTIFICATION_CHANNEL_ID in
                            // createSimulateNotificationChannel, or the notification has no
                            // channel to post to.
                            android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(activity, "WalkMeSDK")
                                    .setSmallIcon(smallIcon)
                                    .setContentTitle("Start Simulate")
                                    .setContentText("Tap to open the app in Simulate mode")
                                    .setContentIntent(pendingIntent)
                                    .setPriority(1);
                            // The notification id is random in the range 0 to 999, so repeated
                            // simulations usually post separate notifications.
                            android.support.v4.app.NotificationManagerCompat.from(activity).notify((int) (Math.random() * 1000), builder.build());
                        } else {
                            AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                            if (mgr != null) {
                                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                            }
                        }
                        // The activity finishes before the process exits; the pending intent is
                        // the only way back into the app.
                        activity.finish();
                        Runtime.getRuntime().exit(0);
                    }
                }
            } catch (Exception e) {
                Logger.error("Error reset app for simulate: " + e.getMessage());
            }
        }
    }

    /**
     * Shown the first time someone edits while power mode is off. "Got it" turns power mode on in
     * the store, so later edit attempts skip this dialog, and then opens the step options. The
     * dialog is posted to the main thread because callers may run elsewhere.
     */
    private void showEditCautionDialog(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, UiConstants.alertDialogTheme);
        builder.setTitle("Edit with Caution!");
        builder.setMessage("To avoid conflicts, review this Walk-Thru in the console as you edit.");
        builder.setPositiveButton("Got it", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    sdk.getStore().setPowerModeEnabled(true);
                    dialog.dismiss();
                    showStepEditOptions(context);
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            }
        });

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(builder);
            }
        });
    }

    /**
     * Colors the picker's selection divider by setting the private mSelectionDivider field through
     * reflection. If the field is absent or inaccessible, the error is logged and the default
     * divider stays.
     */
    private void styleNumberPicker(NumberPicker picker) {
        final int count = picker.getChildCount();
        for (int i = 0; i < count; i++) {
            try {
                Field dividerField = picker.getClass().getDeclaredField("mSelectionDivider");
                dividerField.setAccessible(true);
                ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(UiConstants.colorPrimary));
                dividerField.set(picker, colorDrawable);
                picker.invalidate();
            } catch (Exception e) {
                Logger.error("Error while trying to access mSelectionDivider via Reflection. error: %s", e.getMessage());
            }
        }
    }

    /**
     * Stores the comma-terminated id list built in onEvent; ids 5 and 9 are saved as "5,9,". The
     * Cancel option of the simulate dialog removes this key.
     */
    private void saveSimulatedPromotions(String promotions) {
        SdkPreferences.getInstance().putDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS", promotions);
    }

    /**
     * The SWT edit path. It dismisses the running campaigns, then pushes a capture presenter with
     * action 1 at the given index; `promotion` must be a flow, because it is cast.
     */
    private void startStepAction(int option) {
        if (promotion != null) {
            dismissAllCampaigns();
            pushController(new CaptureStepPresenter(sdk, (PromotionFlow) promotion, option, option, 1, null));
        }
    }

    /**
     * Starts a set with the promotion's own id and asks the promo data manager to add linked and
     * action-linked ids, using the persisted PROMOTION_CONTENT json. It does nothing more when no
     * manager is available.
     */
    private void notifyPromotionChanged(WMPromotionObject promotion) {
        Set<Long> linkedPromotions = new HashSet<>();
        linkedPromotions.add(promotion.getPromotionId());
        PromotionManager2 manager = PromotionDataManager.getInstance().getPromoData();
        JSONObject jsonObject = PersistentStorage.getInstance().getJsonFromFile("PROMOTION_CONTENT");
        if (manager != null) {
            manager.collectLinkedPromotionsFor(promotion, linkedPromotions, jsonObject);
            manager.collectActionLinks(promotion, linkedPromotions, jsonObject);
        }
    }

    /**
     * Registers a high-importance channel for the simulate notification; the check limits it to
     * API 26, where channels exist.
     */
    private void createSimulateNotificationChannel(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String NOTIFICATION_CHANNEL_ID = "WalkMeSDK";
            String channelName = "WMSimulate";
            String description = "walkMe start simulate mode";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Warns that edits to a published walkthrough go live when saved. OK continues to the step
     * options, and Cancel stops there.
     */
    private void showPublishedWarning(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, UiConstants.alertDialogTheme);
        builder.setTitle("This Walk-Thru is published.");
        builder.setMessage("Any edits you make to it will be available to end users as soon as you save them here.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                    showStepEditOptions(context);
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(builder);
            }
        });
    }

    /**
     * Goal ids use the same comma-terminated format as the promotion ids and are cleared by the
     * same Cancel handler.
     */
    private void saveSimulatedGoals(String goals) {
        SdkPreferences.getInstance().putDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS", goals);
    }

    /**
     * Works on PromotionManager's current promotion, cast to a flow. An SWT promotion goes
     * straight to capture at the current step; a classic one gets a list of recapture or insert
     * actions.
     */
    private void showStepEditOptions(final Context context) {
        if (promotionManager.getCurrentPromotion() == null) {
            return;
        }
        // The index is read once, and every option in the list is measured from it.
        final int stepIndex = ((PromotionFlow) promotionManager.getCurrentPromotion()).getCurrentStepId();
        if (promotionManager.getCurrentPromotion().isSWT()) {
            startStepAction(stepIndex);
        } else {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(context, UiConstants.alertDialogTheme);

            String[] array = new String[]{"Recapture step", "Add step before", "Add step after"};
            // When the current step is not a WT step, "Recapture step" is dropped and the list
            // starts at "Add step before".
            builderSingle.setItems(!promotionManager.getCurrentPromotion().isCurrentStepWT() ? Arrays.copyOfRange(array, 1, array.length) : array, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Action codes passed to the capture presenter: 1 recapture, 2 add before,
                        // 3 add after. option is the target index. With stepIndex 3, "Add step
                        // after" sends option 4 and action 3, while "Add step before" keeps option
                        // 3.
                        int action = 0;
                        int option = stepIndex;
                        WMPromotionObject promotion = promotionManager.getCurrentPromotion();
                        if (promotion != null) {
                            // Without a recapture entry the list starts at "Add step before".
                            if (!promotion.isCurrentStepWT()) {
                                // With the two-item list, tapping "Add step after" reports 1, and
                                // the shift makes it 2 so the switch treats it the same as in the
                                // full list.
                                which += 1;
                            }
                            switch (which) {
                                case 0: {
                                    Logger.debug("Recapture step");
                                    action = 1;
                                    break;
                                }
                                case 1: {
                                    Logger.debug("Add step before");
                                    action = 2;
                                    break;
                                }

                                case 2: {
                                    Logger.debug("Add step after");
                                    action = 3;
                                    option += 1;
                                    break;
                                }
                            }
                        }

                        dialog.dismiss();
                        if (PromotionPreviewPresenter.this.promotion != null) {
                            // If the current promotion has become SWT by now, the choice is
                            // ignored and a plain recapture of the step is pushed instead.
                            if (promotionManager.getCurrentPromotion() != null && promotionManager.getCurrentPromotion().isSWT()) {
                                pushController(new CaptureStepPresenter(sdk, (PromotionFlow) PromotionPreviewPresenter.this.promotion, stepIndex, stepIndex, 1, null));
                            } else {
                                pushController(new CaptureStepPresenter(sdk, (PromotionFlow) PromotionPreviewPresenter.this.promotion, stepIndex, option, action, null));
                            }
                            // Campaigns are dismissed after the capture presenter is pushed, in
                            // the same order as showPendingCaptureDialog.
                            dismissAllCampaigns();
                        }
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                }
            });
            builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The title uses the `promotion` field for its description, even though the actions
            // above are taken from PromotionManager's current promotion.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showTitledDialog(builderSingle, "Edit", promotion != null ? describePromotion(promotion) : "");

                }
            });
        }
    }

    /**
     * Shows an error title with only an OK button, built on whichever activity is current when it
     * is called.
     */
    private void showErrorDialog(String errMsg) {

        Activity activity = SdkCore.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);
        builder.setTitle(errMsg);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        showDialog(builder);
    }

    /**
     * Refreshes the previewed campaign. It logs the action, dismisses running campaigns and the
     * highlight, shows a loader, and fetches by id (or all promotions when none is set). The first
     * fresh copy with a matching id replaces both the field and the DataStore entry. The argument
     * decides whether the AutoSteps prompt may open before the promotion is shown again.
     */
    private void reloadCampaign(final boolean showAutoStepsOption) {

        try {
            JSONObject eventData = new JSONObject();
            eventData.put("action", "refresh_campaign");
            if (promotion != null) {
                eventData.put("promotion_id", promotion.getPromotionId());
                eventData.put("promotion_type", promotion.getCls() != null ? promotion.getCls().getValue() : "");
                eventData.put("promotion_revision_id", promotion.getPromotionRevisionId());
            }
            PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, eventData);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        // Running campaigns and the highlight are cleared before the request, so the old copy is
        // not left on screen while the new one starts.
        dismissAllCampaigns();
        releaseHighlight();

        PromotionRepository promotionRepo = new PromotionRepository();

        PromotionRepository.PromotionsCallback callback = new PromotionRepository.PromotionsCallback() {
            @Override
            public void onPromotionsLoaded(final ArrayList<WMPromotionObject> promotions) {
                removeLoaderFragment();
                // If no returned promotion matches the current id, the field keeps the old object
                // and that object is shown again.
                for (WMPromotionObject promotion : promotions) {
                    if (PromotionPreviewPresenter.this.promotion != null && promotion.getPromotionId() == PromotionPreviewPresenter.this.promotion.getPromotionId()) {
                        DataStore.getInstance().updatePromotion(promotion);
                        PromotionPreviewPresenter.this.promotion = promotion;
                        break;
                    }
                }
                // Showing a promotion builds views, so it is posted to the main thread instead of
                // running in the repository callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (promotion != null) {
                            if (promotion.isCampaignHasAutoSteps() && showAutoStepsOption) {
                                showAutoStepsModeDialog(true);
                            } else {
                                showPromotion(promotion, true);
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(Error error) {
                // The loader is removed in both callbacks, matching the single addLoaderFragment
                // call below.
                removeLoaderFragment();
                // A 403 error message skips both the toast and the fallback showing; any other
                // message, numeric or not, gets both.
                if (error == null || error.getMessage() == null || !"403".equals(error.getMessage())) {
                    Activity activity = SdkCore.getInstance().getCurrentActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(AbbiSdkManager.resolveApplication(), "Failed to refresh campaign", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    // On a failed refresh, the cached promotion is shown again, so the preview
                    // continues with the data it already had.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (promotion != null) {
                                if (promotion.isCampaignHasAutoSteps() && showAutoStepsOption) {
                                    showAutoStepsModeDialog(true);
                                } else {
                                    showPromotion(promotion, true);
                                }
                            }
                        }
                    });
                }

            }
        };

        // The loader is added just before the request; removing it is left to the callbacks.
        addLoaderFragment();
        promotionRepo.getPromotions(promotion != null ? String.valueOf(promotion.getPromotionId()) : null, sdk.getStore().getDeviceId(), sdk.getStore().getToken(), callback);

    }


    /**
     * True only when the argument exists and is not SWT, and the field is either null or also not
     * SWT. A classic flow while the field holds an SWT promotion gives false.
     */
    private boolean isClassicWalkthrough(PromotionFlow promotion) {
        return (promotion != null && promotion.getCls() != ModeTypes.ExperienceType.SWT)
                && (this.promotion == null || this.promotion.getCls() != ModeTypes.ExperienceType.SWT);
    }

    /**
     * Lets the user choose whether automated steps play through or pause. The flag also becomes
     * showPromotion's isNewSession value. Selection from the campaign list passes false, so there
     * is no Cancel and the user must choose a mode.
     */
    private void showAutoStepsModeDialog(final boolean allowCancel) {
        try {
            final Activity activity = SdkCore.getInstance().getCurrentActivity();
            AlertDialog.Builder builderAutoSteps = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);
            builderAutoSteps.setItems(new String[]{"AutoSteps mode: Play automatically", "AutoSteps mode: Auto pause"}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: {
                            autoPauseEnabled = false;
                            break;
                        }
                        case 1: {
                            autoPauseEnabled = true;
                            break;
                        }
                    }
                    try {
                        JSONObject eventData = new JSONObject();
                        // The analytics action records the resulting flag value, not the tapped
                        // index.
                        eventData.put("action", autoPauseEnabled ? "preview_auto_step_pause" : "preview_auto_step_dont_pause");
                        if (promotion != null) {
                            eventData.put("promotion_id", promotion.getPromotionId());
                        }
                        PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, eventData);
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                    dialog.dismiss();

                    // The promotion starts only after a mode is chosen; Cancel leaves it
                    // unstarted.
                    if (promotion != null) {
                        showPromotion(promotion, allowCancel);
                    }
                }
            });

            if (allowCancel) {
                builderAutoSteps.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }

            showTitledDialog(builderAutoSteps, "Choose AutoSteps preview mode", "");

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Safe to call repeatedly: once the reference is cleared, later calls do nothing.
     */
    private void releaseHighlight() {
        if (highlightView != null) {
            ViewUtils2.removeFromParent(highlightView);
            highlightView = null;
        }
    }

    /**
     * Checks PromotionManager's current promotion. Editing requires edit rights, a walkthrough
     * that is not a connected promotion, and a loaded config. It is then refused only when the
     * account requires approval or the user is a content editor, and the walkthrough is published.
     * For example, a content editor may edit an unpublished walkthrough but not a published one.
     */
    private boolean canEditWalkthrough() {
        boolean canEdit = false;
        try {
            WMPromotionObject promotion = promotionManager.getCurrentPromotion();
            if (sdk.getStore().hasEditRights() && promotion != null && promotion.isWalkthrough() && !((PromotionFlow) promotion).getPromotionEventsData().isConnectedPromotion() && previewState != null) {
                canEdit = !((previewState.isAccountApprovalEnabled()
                        || sdk.getStore().getRole().equals(SessionInfo.UserRole.CONTENT_EDITOR)) && isPromotionActive());
            }
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
        return canEdit;
    }

    /**
     * The same rule as canEditWalkthrough, applied to the `promotion` field and its own active
     * flag; the result decides the panel's live-edit mode.
     */
    private boolean canEditLive() {
        boolean canEdit = false;
        try {
            if (sdk.getStore().hasEditRights() && promotion != null && promotion.isWalkthrough() && !promotion.getPromotionEventsData().isConnectedPromotion() && previewState != null) {
                canEdit = !((previewState.isAccountApprovalEnabled()
                        || sdk.getStore().getRole().equals(SessionInfo.UserRole.CONTENT_EDITOR)) && isCurrentPromotionActive());
            }
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
        return canEdit;
    }


    /**
     * Reports on PromotionManager's current promotion. Non-walkthroughs and any exception count as
     * not active.
     */
    private boolean isPromotionActive() {
        boolean isActive = false;
        try {
            WMPromotionObject promo = promotionManager.getCurrentPromotion();
            isActive = (promo != null && promo.isWalkthrough() && promo.isActive());
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
        return isActive;
    }

    /**
     * The counterpart for the `promotion` field, used only by canEditLive.
     */
    private boolean isCurrentPromotionActive() {
        boolean isActive = false;
        try {
            isActive = (promotion != null && promotion.isWalkthrough() && promotion.isActive());
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
        return isActive;
    }

    /**
     * Logs the menu opening, then builds one of four label sets depending on multi-language
     * support and edit permission. Items are dispatched by label text, so the sets can differ in
     * length and order.
     */
    private void showPreviewMenu() {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("action", "open_preview_menu");
            if (promotion != null) {
                eventData.put("promotion_type", promotion.getCls() != null ? promotion.getCls().getValue() : "");
                if (promotion.isWalkthrough()) {
                    eventData.put("wt_edit_available", canEditWalkthrough());
                }
            }
            PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, eventData);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        try {

            final Activity activity = SdkCore.getInstance().getCurrentActivity();
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);

            if (previewState != null && previewState.isMultiLanguageEnabled()) {
                // A pending step jump appears in the refresh label: startingStep 2 shows "Refresh
                // Campaign (step 3)".
                menuItems = new String[]{"Edit Walk-Thru", "Refresh Campaign" + (startingStep != null ? " (step " + (startingStep + 1) + ")" : ""),
                        "Go to Step", "Change Language", "Preview Another Campaign",
                        "Stop Preview"};
            } else {
                menuItems = new String[]{"Edit Walk-Thru", "Refresh Campaign" + (startingStep != null ? " (step " + (startingStep + 1) + ")" : ""),
                        "Go to Step", "Preview Another Campaign",
                        "Stop Preview"};
            }

            // Without edit permission, "Edit Walk-Thru" and "Go to Step" are removed, and the
            // earlier arrays are replaced.
            if (!canEditWalkthrough()) {
                if (previewState != null && previewState.isMultiLanguageEnabled()) {
                    menuItems = new String[]{"Refresh Campaign" + (startingStep != null ? " (step " + (startingStep + 1) + ")" : ""),
                           "Change Language",
                            "Preview Another Campaign",
                            "Stop Preview"};
                } else {
                    menuItems = new String[]{"Refresh Campaign" + (startingStep != null ? " (step " + (startingStep + 1) + ")" : ""),
                            "Preview Another Campaign",
                            "Stop Preview"};
                }
            }


            builderSingle.setItems(menuItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (menuItems != null) {
                            // The label, not the position, picks the action, so an index from one
                            // layout cannot trigger a different item in another.
                            String selectedItem = menuItems[which];
                            switch (selectedItem) {
                                case "Edit Walk-Thru":
                                    try {
                                        JSONObject eventData = new JSONObject();
                                        eventData.put("action", "edit_wt");
                                        if (promotion != null && promotion.isWalkthrough()) {
                                            PromotionFlow item = (PromotionFlow) promotion;
                                            eventData.put("promotion_id", item.getPromotionId());
                                            eventData.put("promotion_revision_id", item.getPromotionRevisionId());
                                            eventData.put("step_idx", item.getCurrentStepId());
                                            eventData.put("origin", "preview_menu");
                                        }
                                        PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, eventData);
                                    } catch (Exception e) {
                                        Logger.error(e.getMessage());
                                    }
                                    openEditor();
                                    break;
                                case "Go to Step":
                                    showGoToStepDialog();
                                    break;
                                case "Change Language":
                                    Logger.debug("Change Language");
                                    showChangeLanguageDialog();
                                    break;
                                case "Stop Preview":
                                    stopPreview();
                                    break;
                                case "Preview Another Campaign":
                                    Logger.debug("showSelectAdminActionDialog - Back to Campaigns");
                                    showPromotionList();
                                    break;
                                default:
                                    // The refresh label carries a variable step suffix, so it is
                                    // matched by prefix in the default branch instead of by an
                                    // exact case.
                                    if (selectedItem.startsWith("Refresh Campaign")) {
                                        Logger.debug("showSelectAdminActionDialog - Refresh campaign");
                                        // This refresh path passes true to the reload, so the
                                        // AutoSteps prompt can open, unlike the Go to Step and
                                        // language paths.
                                        fetchLanguageThenReload();
                                    }
                            }
                        }
                        dialog.dismiss();
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                }
            });
            builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            showTitledDialog(builderSingle, "Preview", promotion != null ? describePromotion(promotion) : "");

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Clears running campaigns and dispatches the list state before the list requests start.
     */
    private void showPromotionList() {
        dismissAllCampaigns();
        dispatchEvent(PreviewStateEvents.campaignListState());
        showCampaignList();
    }

    /**
     * Logs the stop with the promotion's identifiers, dismisses campaigns and pushes
     * PowerModeController.
     */
    private void stopPreview() {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("action", "stop_preview");
            if (promotion != null) {
                eventData.put("promotion_id", promotion.getPromotionId());
                eventData.put("promotion_type", promotion.getCls() != null ? promotion.getCls().getValue() : "");
                eventData.put("promotion_revision_id", promotion.getPromotionRevisionId());
            }
            PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, eventData);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        Logger.debug("Stop preview");
        dismissAllCampaigns();
        pushController(new PowerModeController(sdk));
    }

    @Override
    public void register() {
        // The parent registration runs first; the lazy component registration and the capture
        // state are done only when a power-mode controller exists.
        super.register();
        if (getPowerModeController() != null) {
            sdk.getLazyComponent().register(this);
            final Activity activity = SdkCore.getInstance().getCurrentActivity();
            // While the campaign list activity is in front, no capture state is sent for a
            // previewed promotion.
            if (promotion != null && !(activity instanceof WMPromotionsActivity)) {
                dispatchEvent(PreviewStateEvents.captureState(null));
            }
        }
        // update selected language according to the last configurations.
        previewState = SdkCore.getInstance().getConfig();
        if (previewState != null) {
            selectedLanguage = previewState.getMultilangName();
            selectedLanguageCode = previewState.getMultilangUrl();
        }

    }

    @Override
    public void onWalkthroughStart(PromotionFlow promotion) {
    }

    /**
     * Classifies each report of a shown step. Types 3 and 4 always show searching; type 6 opens
     * the pending-capture dialog after 500 ms. Other types count toward the not-found limit, and
     * step-search events are skipped while the panel is shown.
     */
    @Override
    public void onStepShown(PromotionFlow promotion, Promotion step) {
        // The counter goes up for every type, including 3, 4 and 6, so onStepInfo sees all calls.
        stepEventCount++;
        if (isSdkAvailable()) {
            if (step.isStepType3() || step.isStepType4()) {
                if (overlay == null || !overlay.isShown()) {
                    dispatchEvent(PreviewStateEvents.stepSearchState(true));
                }
            } else if (step.getStepType() == 6) {
                // The dialog opens 500 ms later on the main thread and reads the current step
                // then, not the step passed here.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPendingCaptureDialog();
                    }
                }, 500);
            } else if (stepEventCount >= 20) {
                // The step is reported as missing once, on the 20th attempt.
                if (stepEventCount == 20) {
                    if (overlay == null || !overlay.isShown()) {
                        dispatchEvent(PreviewStateEvents.stepSearchState(false));
                    }
                    showStepNotFoundDialog();
                }
            } else {
                // Until the limit is reached, other step types keep reporting an active search.
                if (overlay == null || !overlay.isShown()) {
                    dispatchEvent(PreviewStateEvents.stepSearchState(true));
                }
            }
        }
    }

    /**
     * Resets the not-found counter on each transition. When the next step is automated and paused,
     * it draws a spotlight over the found element and waits for a tap inside it to resume. Without
     * a find result or a current activity, only the counter is reset.
     */
    @Override
    public void onStepTransition(PromotionFlow promotion, Promotion currentStep, Promotion nextStep, FindResult result) {
        Activity activity = SdkCore.getInstance().getCurrentActivity();
        stepEventCount = 0;
        if (result != null && activity != null) {
            try {
                if (nextStep.isAutomationEnabled() && nextStep.isAutomationPaused()) {
                    Rect rect = new Rect();
                    // For a virtual element, the rect comes from the rounded frame in its web
                    // element description. Otherwise it is the view's visible rect in global
                    // screen coordinates.
                    if (result.isVirtualElement()) {
                        CampaignItem request = result.getCampaignItem();
                        if (request != null) {
                            ElementDescription description = request.getData();
                            if (description != null) {
                                ElementInfo bounds = description.getWebElemDesc();
                                if (bounds != null) {
                                    bounds.getFrame().round(rect);
                                }
                            }
                        }
                    } else {
                        if (result.getView() != null) {
                            result.getView().getGlobalVisibleRect(rect);
                        }
                    }

                    ViewGroup container;
                    // With a frontmost view in place, the spotlight goes into that root, and the
                    // rect is shifted into the coordinates of the element's topmost ancestor. A
                    // left edge at 300 with the ancestor at x 100 becomes 200.
                    final boolean useRoot = ViewUtils2.hasFrontmostView();
                    if (useRoot && result.getView() != null) {
                        container = (ViewGroup) ViewUtils2.getFrontRootView();
                        View view = ViewUtils2.getTopmostAncestor(result.getView());
                        int[] location = new int[2];
                        view.getLocationInWindow(location);
                        rect.left -= location[0];
                        rect.right -= location[0];
                        rect.top -= location[1];
                        rect.bottom -= location[1];
                        highlightView = new SpotlightView(activity, rect, view.getWidth(), view.getHeight(), null, true);
                        highlightView.setLayoutParams(new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight()));
                    } else {
                        // Otherwise the spotlight covers the activity's decor view at its full
                        // size, and the rect stays in screen coordinates.
                        container = ViewUtils2.getDecorView(activity);
                        if (container != null) {
                            highlightView = new SpotlightView(activity, rect, container.getWidth(), container.getHeight(), null, true);
                        }
                    }
                    // The view is added on the main thread; if no container was found, the
                    // spotlight is built but never added.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (container != null) {
                                    container.addView(highlightView);
                                }
                            } catch (Exception e) {
                                Logger.error("failed to add view " + e.getMessage());
                            }
                        }
                    });
                    if (highlightView != null) {
                        highlightView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // A tap inside the rect counts, whether in raw screen coordinates
                                // or, in the root case, in coordinates local to the spotlight. It
                                // removes the spotlight, resumes the walkthrough and returns false
                                // so the touch reaches the element; touches elsewhere are
                                // consumed.
                                if (rect.contains((int) event.getRawX(), (int) event.getRawY())
                                        || (useRoot && rect.contains((int) event.getX(), (int) event.getY()))) {
                                    releaseHighlight();
                                    PromotionManager.getInstance().resumeWalkthrough();
                                    return false;
                                } else {
                                    return true;
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }
    }

    /**
     * Runs a step's follow-up only while the flow has no edited steps. Non-empty text is handled
     * as a link action, and empty text runs the post actions.
     */
    @Override
    public void onStepText(PromotionFlow promotion, String text) {
        try {
            if (promotion.countEditedSteps() == 0) {
                if (!TextUtils.isEmpty(text)) {
                    PromotionManager.getInstance().handleLinkAction(text, promotion);
                } else {
                    PromotionManager.getInstance().runPostActions(promotion);
                }
            }
        } catch (Exception ex) {
            Logger.error("Failed to handle post actions: " + ex.getLocalizedMessage());
        }
    }

    @Override
    public void onWalkthroughStop(PromotionFlow promotion, boolean complete) {

    }

    /**
     * A step tapped in the panel becomes the start index and triggers a full refresh, which may
     * show the AutoSteps prompt.
     */
    @Override
    public void onItemSelected(Integer stepId) {
        startingStep = stepId;
        fetchLanguageThenReload();
    }

    @Override
    public void onEvent(String key, Bundle data) {
        // The parent handles the event first; every key is then matched here inside a single catch
        // that logs failures.
        super.onEvent(key, data);
        try {
            switch (key) {
                case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                    try {
                        // Only an SWT promotion's panel is told about orientation changes.
                        if (overlay != null && this.promotion != null && this.promotion.getCls() == ModeTypes.ExperienceType.SWT) {
                            overlay.onOrientationChanged();
                        }
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                    break;

                case "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":
                    try {
                        // State 1 is reported as leaving the preview list and any other value as
                        // leaving simulate; both return to PowerModeController.
                        int state = data.getInt("state");
                        JSONObject eventData = new JSONObject();
                        eventData.put("action", state == 1 ? "preview_screen_exit" : "simulate_screen_exit");
                        PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, eventData);
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                    pushController(new PowerModeController(sdk));
                    break;
                case "walkme.sdk.IS_APP_FOREGROUND":
                    // A missing key defaults to true, so only an explicit background report hides
                    // a shown panel.
                    boolean isAppInForeground = data.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
                    if (!isAppInForeground && overlay != null && overlay.isShown()) {
                        overlay.dismiss();
                    }
                    break;
                case "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN":
                    // State 1 previews a chosen campaign, and state 2 starts a simulation with the
                    // chosen promotions and goals.
                    final long[] promotionIds = data.getLongArray("promotions");
                    final long[] goalIds = data.getLongArray("goals");
                    switch (data.getInt("state")) {
                        case 1: {
                            // Preview proceeds only for exactly one chosen id and only after
                            // showCampaignList has stored the promotions; otherwise the event is
                            // ignored.
                            if (promotionIds != null && promotionIds.length == 1 && DataStore.getInstance().getPromotions() != null) {
                                dispatchEvent(PreviewStateEvents.loadingState());
                                // After 500 ms on the main thread, the chosen promotion replaces
                                // the field, is logged, and starts through the AutoSteps dialog
                                // without Cancel or directly with isNewSession false.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        promotion = DataStore.getInstance().findPromotionById(promotionIds[0]);
                                        try {
                                            JSONObject eventData = new JSONObject();
                                            eventData.put("action", "preview_selected");
                                            if (promotion != null) {
                                                eventData.put("promotion_id", promotion.getPromotionId());
                                                eventData.put("promotion_type", promotion.getCls() != null ? promotion.getCls().getValue() : "");
                                                eventData.put("promotion_revision_id", promotion.getPromotionRevisionId());
                                            }
                                            PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, eventData);
                                        } catch (Exception e) {
                                            Logger.error(e.getMessage());
                                        }

                                        if (promotion != null) {
                                            if (promotion.isCampaignHasAutoSteps()) {
                                                showAutoStepsModeDialog(false);
                                            } else {
                                                showPromotion(promotion, false);
                                            }
                                        }
                                    }
                                }, 500);
                            }
                            break;
                        }
                        case 2: {

                            // The 500 ms delay runs on the calling thread's looper. It logs chosen
                            // and available counts, saves both id lists in comma-terminated form
                            // and then opens the simulate dialog.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    try {
                                        ArrayList<WMPromotionObject> promotionList = DataStore.getInstance().getPromotions();
                                        JSONObject eventData = new JSONObject();
                                        eventData.put("action", "start_simulate");
                                        // The available count falls back to 0 when DataStore holds
                                        // no list; the chosen counts are added only when those
                                        // arrays exist.
                                        eventData.put("num_of_available_promotions", promotionList != null ? promotionList.size() : 0);
                                        if (promotionIds != null) {
                                            eventData.put("num_of_promotions", promotionIds.length);
                                        }
                                        if (goalIds != null) {
                                            eventData.put("num_of_goals", goalIds.length);
                                        }

                                        List<ScreenListItem> allGoals = DataStore.getInstance().getSteps();
                                        if (allGoals != null) {
                                            eventData.put("num_of_available_goals", allGoals.size());
                                        }

                                        PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, eventData);
                                    } catch (Exception e) {
                                        Logger.error(e.getMessage());
                                    }

                                    StringBuilder promotionStringBuilder = new StringBuilder();
                                    if (promotionIds != null) {
                                        for (long id : promotionIds) {
                                            promotionStringBuilder.append(id).append(",");
                                        }
                                    }
                                    saveSimulatedPromotions(promotionStringBuilder.toString());

                                    StringBuilder goalStringBuilder = new StringBuilder();
                                    if (goalIds != null) {
                                        for (long id : goalIds) {
                                            goalStringBuilder.append(id).append(",");
                                        }
                                    }
                                    saveSimulatedGoals(goalStringBuilder.toString());
                                    showSimulateDialog();
                                }
                            }, 500);
                            break;
                        }
                    }
                    break;
                case "walkme.sdk.KEY_SHOUTOUT_STARTED":
                    // Syncs the preview with a promotion started by the SDK itself. An id of 0 is
                    // ignored.
                    long pid = data.getLong("walkme.sdk.PROMOTION_ID");
                    PreviewEvent previewEvent;

                    if (pid != 0) {
                        WMPromotionObject shoutoutPromotion = DataStore.getInstance().findPromotionById(pid);
                        if (shoutoutPromotion != null && shoutoutPromotion.isWalkthrough()) {
                            // For a walkthrough, the panel is moved to the promotion's current
                            // step by uuid, and this presenter registers for its callbacks.
                            if (overlay != null && overlay instanceof PreviewPanel) {
                                if (shoutoutPromotion instanceof PromotionFlow) {
                                    Promotion currentStep = ((PromotionFlow) shoutoutPromotion).getCurrentStep();
                                    if (currentStep != null) {
                                        ((PreviewPanel) overlay).setCurrentStep(currentStep.getStepUuid());
                                    }
                                }
                            }
                            PromotionManager.getInstance().addWalkthroughListener(this);
                            PromotionFlow flow = (PromotionFlow) shoutoutPromotion;
                            CaptureItem captureItem = new CaptureItem(flow, false, isClassicWalkthrough(flow), true);
                            // The state logic of showPromotion applies: hidden while the panel is
                            // shown, otherwise capture, with a null item for non-walkthroughs.
                            previewEvent = overlay != null && overlay.isShown() ? PreviewStateEvents.hiddenState() : PreviewStateEvents.captureState(captureItem);
                        } else {
                            previewEvent = overlay != null && overlay.isShown() ? PreviewStateEvents.hiddenState() : PreviewStateEvents.captureState(null);
                        }
                        dispatchEvent(previewEvent);
                        // A connected promotion is passed on to the panel after the state
                        // dispatch.
                        if (shoutoutPromotion != null && shoutoutPromotion.getPromotionEventsData().isConnectedPromotion() && overlay != null && overlay instanceof PreviewPanel) {
                            ((PreviewPanel) overlay).setConnectedPromotion(shoutoutPromotion);
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void unregister() {
        // After the parent cleanup, the spotlight is removed, and translations are reloaded from
        // the persisted TRANSLATION_DATA file, replacing any set loaded for a preview language.
        super.unregister();
        releaseHighlight();
        JSONObject data = PersistentStorage.getInstance().getJsonFromFile("TRANSLATION_DATA");
        if (data != null) {
            LanguageManager.getInstance().loadTranslations(data);
        }
    }

    /**
     * Syncs the panel to the final step, ends the step search when the panel is hidden, then posts
     * the hidden or capture state to the main thread with a non-info capture item.
     */
    @Override
    public void onWalkthroughFinish(final PromotionFlow promotion) {
        final CaptureItem captureItem = new CaptureItem(promotion, false, isClassicWalkthrough(promotion), false);
        if (overlay != null && overlay instanceof PreviewPanel) {
            Promotion currentStep = promotion.getCurrentStep();
            if (currentStep != null) {
                ((PreviewPanel) overlay).setCurrentStep(currentStep.getStepUuid());
            }
        }
        if (overlay == null || !overlay.isShown()) {
            dispatchEvent(PreviewStateEvents.stepSearchState(false));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dispatchEvent(overlay != null && overlay.isShown() ? PreviewStateEvents.hiddenState() : PreviewStateEvents.captureState(captureItem));
            }
        });
    }

    /**
     * Deselecting a step in the panel opens the editor gate.
     */
    @Override
    public void onItemDeselected(Integer stepId) {
        openEditor();
    }

    /**
     * Outside the campaign list, an SWT promotion whose panel should show gets the panel, with the
     * bar hidden. Every other case, including no promotion, opens the preview menu.
     */
    @Override
    public void onResume() {
        super.onResume();
        final Activity activity = SdkCore.getInstance().getCurrentActivity();
        if (!(activity instanceof WMPromotionsActivity) && activity != null) {
            if (promotion != null && promotion.getCls() == ModeTypes.ExperienceType.SWT && shouldShowOverlay()) {
                dispatchEvent(PreviewStateEvents.hiddenState());
                // A panel created here uses plain edit rights, not the live-edit rule the
                // constructors use.
                if (overlay == null) {
                    boolean canEdit = sdk.getStore().hasEditRights();
                    overlay = new PreviewPanel(activity, promotion, this, canEdit);
                }
                overlay.show();
            } else {
                showPreviewMenu();
            }
        }
    }

    /**
     * Sends an info capture state for the current walkthrough step. Its level is the step-shown
     * count since the last transition, so it shows how many searches have run.
     */
    @Override
    public void onStepInfo() {
        super.onStepInfo();
        WMPromotionObject currentPromo = PromotionManager.getInstance().getCurrentPromotion();
        if (currentPromo != null && currentPromo.isWalkthrough()) {
            PromotionFlow promotion = (PromotionFlow) currentPromo;

            try {
                JSONObject eventData = new JSONObject();
                eventData.put("action", "wt_step_info");
                eventData.put("promotion_id", currentPromo.getPromotionId());
                eventData.put("promotion_revision_id", currentPromo.getPromotionRevisionId());
                if (promotion.getCurrentStep() != null) {
                    eventData.put("step_type", promotion.getCurrentStep().getStepType());
                }
                eventData.put("step_idx", promotion.getCurrentStepId());
                eventData.put("origin", "preview");
                PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, eventData);

            } catch (Exception e) {
                Logger.error(e.getMessage());
            }

            CaptureItem captureItem = new CaptureItem(promotion, true, isClassicWalkthrough(promotion), false);
            captureItem.setLevel(stepEventCount);
            dispatchEvent(PreviewStateEvents.captureState(captureItem));
        }
    }

    @Override
    public void onRefreshCampaign() {
        // A jump index is dropped when PromotionManager is running a different promotion from the
        // one previewed, so it is not applied to the wrong campaign.
        WMPromotionObject promotion = PromotionManager.getInstance().getCurrentPromotion();
        if (this.promotion != null && promotion != null && this.promotion.getPromotionId() != promotion.getPromotionId()) {
            startingStep = null;
        }
        fetchLanguageThenReload();
    }

    @Override
    public void onStopPreview() {
        stopPreview();
    }

    /**
     * Restores the bar in capture state with no item, unless the panel is still shown.
     */
    @Override
    public void onDismiss2() {
        dispatchEvent(overlay != null && overlay.isShown() ? PreviewStateEvents.hiddenState() : PreviewStateEvents.captureState(null));
    }

    /**
     * While the panel is shown, the call hides it and returns true without asking the parent;
     * otherwise the parent decides.
     */
    @Override
    public boolean isPowerModeActive() {
        if (overlay != null && overlay.isShown()) {
            overlay.hide(true);
            return true;
        }
        return super.isPowerModeActive();
    }

    /**
     * Returns the bar to its state first, then opens the language chooser.
     */
    @Override
    public void onChangeLanguage() {
        onDismiss2();
        showChangeLanguageDialog();
    }

    /**
     * The panel's "preview another" action shares the menu's list path.
     */
    @Override
    public void onPreviewAnother() {
        showPromotionList();
    }
}
