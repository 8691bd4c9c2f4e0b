/*
 * Runs an editing session for a campaign flow in power mode: it starts playback at a chosen step,
 * listens to the walk-thru player's callbacks, and turns them into preview-state events, dialogs
 * and a touch-blocking spotlight overlay. The constructor builds an edit popup for SWT flows,
 * gathers linked promotions and action links for the flow, then binds the step, which resets the
 * attempt counter and registers this object as a walk-thru listener. Menu choices and popup
 * callbacks hand work to capture, save or preview presenters through pushController, each
 * receiving the same image cache map. The fields popup, overlayView and attemptCount are shared by
 * the callbacks: a shown popup makes most callbacks report an active state, and removeOverlay
 * detaches the spotlight from menu actions, item selection and unregister.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Acts both as a walk-thru player listener and as the listener for the edit popup's step selection
 * and save or discard actions.
 */
public class StepEditor extends BasePowerModeController implements WalkthroughPlayer.WalkthroughListener,
        EditPromotionView.EditListener {

    /**
     * The flow being edited; it stays null with the one-argument constructor, so each action that
     * pushes a presenter checks it first.
     */
    private PromotionFlow step = null;
    /**
     * The edit popup. When it is shown, several callbacks dispatch stateActive instead of their
     * own state so the popup is not overridden.
     */
    private WMBasePromotionView popup;
    /**
     * Number of onStepShown calls since the last bindStep or onStepTransition, used as the limit
     * for finding the current step.
     */
    private int attemptCount = 0;
    private PromotionManager promotionManager = PromotionManager.getInstance();
    /**
     * Spotlight added while a step's automation is paused; removeOverlay detaches it and sets it
     * back to null.
     */
    private SpotlightView overlayView = null;
    /**
     * The constructor replaces this default map with the caller's map, and that same reference is
     * passed to every CaptureStepPresenter and SaveChangesPresenter pushed from here.
     */
    private HashMap<String, byte[]> imageCache = new HashMap<>();

    /**
     * With only this constructor, step and popup stay null, so menu choices and callbacks push no
     * presenters.
     */
    public StepEditor(SdkContext sdk) {
        super(sdk);
    }

    public StepEditor(SdkContext sdk, PromotionFlow step, int stepIndex, boolean openEditMenu,
                      HashMap<String, byte[]> imageCache) {
        this(sdk);
        this.step = step;
        this.imageCache = imageCache;

        // The popup is only built when an activity is current; otherwise it stays null and
        // callbacks fall back to their non-popup states.
        Activity activity = SdkCore.getInstance().getCurrentActivity();
        if (activity != null) {
            if (step.isSWT() && this.step != null) {
                boolean showToolbar = this.sdk.getStore().hasEditRights();
                popup = new EditPromotionView(activity, this.step, this, showToolbar);
                // The flag only moves the popup to stepIndex; it does not open the edit dialog
                // menu.
                if (openEditMenu) {
                    ((EditPromotionView)popup).setCurrentStep(stepIndex);
                }
            }
        }

        // Linked promotions and action links are collected before bindStep starts playback.
        dispatchPromotion(step);
        bindStep(step, stepIndex);
    }

    /**
     * Resetting the counter gives a replayed or reselected step a full 20 attempts before the
     * can't-find dialog appears.
     */
    private void bindStep(PromotionFlow step, int stepIndex) {
        attemptCount = 0;
        PromotionManager.getInstance().startWalkthrough(step, stepIndex);
        PromotionManager.getInstance().addWalkthroughListener(this);
    }

    /**
     * The served-id set is seeded with the campaign's own id and passed to both collectors
     * together with the stored content JSON; nothing is collected when promo data is null.
     */
    private void dispatchPromotion(WMPromotionObject campaign) {
        Set<Long> servedIds = new HashSet<>();
        servedIds.add(campaign.getPromotionId());

        PromotionManager2 promoData = PromotionDataManager.getInstance().getPromoData();
        JSONObject content =
                PersistentStorage.getInstance().getJsonFromFile("PROMOTION_CONTENT");

        if (promoData != null) {
            promoData.collectLinkedPromotionsFor(campaign, servedIds, content);
            promoData.collectActionLinks(campaign, servedIds, content);
        }
    }

    private void showEditMenu(final Context context) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context, UiConstants.alertDialogTheme);

            // Step id of the manager's current promotion, or 0 when there is none; it is read once
            // here, so all menu actions use the step that was current when the menu opened.
            final int captured = promotionManager.getCurrentPromotion() != null ?
                    ((PromotionFlow) promotionManager.getCurrentPromotion()).getCurrentStepId() : 0;

            // The order of these labels matches switch cases 0 to 4 below.
            String[] options = {"Recapture step", "Add step before", "Add step after", "Save all edits",
                    "Discard all edits"};
            // Recapturing is only offered when the current step is a walk-thru step
            String[] items = promotionManager.getCurrentPromotion() != null &&
                    !promotionManager.getCurrentPromotion().isCurrentStepWT() ?
                    Arrays.copyOfRange(options, 1, options.length) : options;

            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    int option;

                    // Mirrors the trimming above so each position maps to the same action; the
                    // two conditions must be kept in step.
                    if (promotionManager.getCurrentPromotion() != null &&
                            !promotionManager.getCurrentPromotion().isCurrentStepWT()) {
                        // Example: when the current step is not a walk-thru step, the list starts
                        // at "Add step before", so tapping position 0 gives option 1, which adds a
                        // step before.
                        option = item + 1;
                    } else {
                        option = item;
                    }

                    switch (option) {
                        case 0:
                            Logger.debug("Recapture step");
                            trackAction("recapture_step");
                            if (step != null) {
                                // Recapture passes the captured id as both positions with mode 1,
                                // the same arguments as the pending-capture button and
                                // onItemDeselected.
                                pushController(new CaptureStepPresenter(sdk, step,captured,
                                        captured, 1, imageCache));
                            }
                            break;
                        case 1:
                            Logger.debug("Add step before");
                            trackAction("add_step_before");
                            if (step != null) {
                                pushController(new CaptureStepPresenter(sdk, step, captured, captured,
                                        2, imageCache));
                            }
                            break;
                        case 2:
                            Logger.debug("Add step after");
                            // Example: with captured 2, the new step goes at 3, while "Add step
                            // before" passes 2 for both ids.
                            int insertIdAfter = captured+1;
                            trackAction("add_step_after");
                            if (step != null) {
                                pushController(new CaptureStepPresenter(sdk, step, captured,
                                        insertIdAfter, 3,
                                        imageCache));
                            }
                            break;
                        case 3:
                            Logger.debug("Save all edits");
                            saveEdits();
                            dismissAllCampaigns();
                            break;
                        case 4:
                            Logger.debug("Discard all edits");
                            dismissAllCampaigns();
                            showUnsavedEditsDialog();
                            break;
                        default:
                            break;
                    }
                    // Runs after every option, including unknown ones, so the dialog closes,
                    // campaigns are dismissed and any overlay is removed whatever was chosen.
                    dialog.dismiss();
                    dismissAllCampaigns();
                    removeOverlay();
                }
            });

            // Cancel only reports a cancel event; it leaves campaigns and the overlay as they are.
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("action", "cancel_pm_menu");
                        json.put("origin", "edit");
                        PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, json);
                    } catch (Exception ex) {
                        Logger.error(ex.getMessage());
                    }

                    dialog.dismiss();
                }
            });

            // The dialog is posted to the main thread, and only shown when step is set, even
            // though the builder is already configured.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (step != null) {
                        showTitledDialog(builder, "Edit", buildTitle(step));
                    }
                }
            });
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    /**
     * Step fields are added only when a step is set. Failures are logged and not thrown, so
     * tracking never stops the action that called it.
     */
    private void trackAction(String action) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", action);

            if (step != null) {
                json.put("promotion_id", step.getPromotionId());

                if (step.getCls() != null) {
                    json.put("promotion_type", step.getCls().getValue());
                }

                json.put("promotion_revision_id", step.getPromotionRevisionId());
                json.put("step_idx", step.getCurrentStepId());
                json.put("num_of_edits", step.countEditedSteps());
            }

            PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, json);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Example: a walk-thru named Tour on step id 1 of 5 gives "\"Tour\" (2/5) ". For a campaign
     * that is not a walk-thru, only the opening quote is returned. After an exception, whatever
     * was already appended is returned.
     */
    private String buildTitle(WMPromotionObject campaign) {
        StringBuilder builder = new StringBuilder();
        builder.append("\"");
        try {
            if (campaign.isWalkthrough()) {
                PromotionFlow step = (PromotionFlow) campaign;
                builder.append(campaign.getName());
                builder.append("\"");
                builder.append(" (");
                builder.append(step.getCurrentStepId() + 1);
                builder.append("/");
                builder.append(step.getStepCount());
                builder.append(") ");
            }
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
        return builder.toString();
    }

    /**
     * Clearing the field makes further calls do nothing until a new overlay is created.
     */
    private void removeOverlay() {
        if (overlayView != null) {
            ViewUtils2.removeFromParent(overlayView);
            overlayView = null;
        }
    }

    /**
     * The save event is tracked even when no presenter is pushed; saving needs a step that has a
     * name.
     */
    private void saveEdits() {
        trackAction("save_edits");
        try {
            if (step != null && step.getName() != null) {
                pushController(new SaveChangesPresenter(sdk, step.getName(),
                        step.getPromotionId(), step, imageCache));
            }
        } catch (Exception ex) {
            Logger.error("Failed to save edits: %s", ex.getMessage());
        }
    }

    /**
     * Does nothing when no activity is current.
     */
    private void openEditMenu() {
        Activity activity = SdkCore.getInstance().getCurrentActivity();
        if (activity != null) {
            showEditMenu(activity);
        }
    }

    /**
     * Text and step id come from the manager's current promotion, but the Capture button passes
     * the field step to the presenter.
     */
    private void showPendingCaptureDialog() {
        final Activity activity = SdkCore.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);
        builder.setTitle("This Step is Pending Capture");

        // This local shadows the field step, so the message and id follow whatever promotion is
        // current now.
        PromotionFlow step = promotionManager.getCurrentPromotion() instanceof PromotionFlow ?
                (PromotionFlow) promotionManager.getCurrentPromotion() : null;
        Promotion currentStep = step != null ? step.getCurrentStep() : null;

        if (currentStep != null) {
            builder.setMessage("Capture an element for the step with text <<" +
                    currentStep.getText() + ">>");
        }

        final int captured = step != null ? step.getCurrentStepId() : 0;

        // Without edit rights, the dialog offers only Cancel.
        if (sdk.getStore().hasEditRights()) {

            builder.setPositiveButton("Capture",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (StepEditor.this.step != null) {
                                pushController(new CaptureStepPresenter(sdk, StepEditor.this.step,
                                        captured, captured,
                                        1, imageCache));
                            }
                            dismissAllCampaigns();
                        }
                    });
        }

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        showDialog(builder);
    }

    /**
     * Nothing is shown unless the current promotion is a PromotionFlow.
     */
    private void showCantFindStepDialog() {
        final Context context = SdkCore.getInstance().getCurrentActivity();

        if(context == null) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context,
                UiConstants.alertDialogTheme);
        PromotionFlow step = promotionManager.getCurrentPromotion() instanceof PromotionFlow ?
                (PromotionFlow) promotionManager.getCurrentPromotion() : null;

        if (step != null) {
            // The title is one-based: step id 3 shows as "Step - 4".
            builder.setTitle("Can't Find Step - " + (step.getCurrentStepId() + 1));

            Promotion currentStep = step.getCurrentStep();

            // The screen and text line is added only when the step has an element.
            if (currentStep != null && currentStep.getElement() != null) {
                builder.setMessage("Screen: " + currentStep.getFilterView() + "\nText: " +
                        currentStep.getElement().getName());
            }

            if (sdk.getStore().hasEditRights()) {
                builder.setPositiveButton("Edit Walk-thru",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the same edit menu as onResume, built with this dialog's
                                // context.
                                showEditMenu(context);
                            }
                        });
            }

            builder.setNegativeButton("ok, got it",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            showDialog(builder);
        }
    }

    /**
     * Save runs saveEdits. Discard tracks the action and pushes a preview presenter for the flow,
     * leaving the edits unsaved.
     */
    private void showUnsavedEditsDialog() {
        Activity activity = SdkCore.getInstance().getCurrentActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                UiConstants.alertDialogTheme);

        builder.setTitle("You Have Unsaved Edits");
        builder.setMessage("Save your changes before you go. Unsaved changes will be lost");

        builder.setPositiveButton("save edits",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveEdits();
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton("discard edits",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackAction("discard_edits");
                        if (step != null) {
                            pushController(new PromotionPreviewPresenter(sdk, step));
                        }

                        dialog.dismiss();
                    }
                });

        // As with the edit menu, display is posted to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(builder);
            }
        });
    }

    /**
     * Only runs when a parent power-mode controller exists, and sends no state while the
     * promotions list activity is current.
     */
    @Override
    public void register() {
        super.register();
        if (getPowerModeController() != null) {
            sdk.getLazyComponent().register(this);

            Activity activity = SdkCore.getInstance().getCurrentActivity();
            if (step != null && !(activity instanceof WMPromotionsActivity)) {
                WMPromotionObject campaign = PromotionManager.getInstance().getCurrentPromotion();
                // A capture item is built only for walk-thru campaigns; otherwise it is null.
                final CaptureItem curItem = campaign != null && campaign.isWalkthrough() ?
                        new CaptureItem((PromotionFlow) campaign, false, true, false) : null;

                final CaptureItem item;

                // When the edit popup is present, it is moved to the current step's uuid and the
                // item is dropped, so stateOf(null) is sent unless the popup is shown.
                if (popup != null && popup instanceof EditPromotionView && step != null &&
                        step.getCurrentStep() != null) {
                    ((EditPromotionView)popup).setCurrentStep(step.getCurrentStep().getStepUuid());
                    item = null;
                } else {
                    item = curItem;
                }

                dispatchEvent((popup != null && popup.isShown()) ? PreviewStateEvents.stateActive() :
                        PreviewStateEvents.stateOf(item));
            }
        }
    }

    @Override
    public void onWalkthroughStart(PromotionFlow step) {
    }

    @Override
    public void onStepShown(PromotionFlow step, Promotion currentStep) {
        // Counts the attempts to show the current step; it starts over when a step is found or
        // the walk-thru is played again.
        attemptCount++;

        if (isSdkAvailable()) {
            // Steps where isStepType3 or isStepType4 is true skip the pending-capture,
            // attempt-limit and popup checks and go straight to stateOf(true).
            if (!currentStep.isStepType3() && !currentStep.isStepType4()) {
                // Step type 6 posts the pending-capture dialog to the main thread 500 ms later.
                if (currentStep.getStepType() == 6) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPendingCaptureDialog();
                        }
                    }, 500);
                }

                // Example: calls 1 to 19 continue, call 20 reports an inactive state (unless the
                // popup is shown) and shows the can't-find dialog once, and call 21 onward returns
                // with no event until the counter is reset.
                if (attemptCount >= 20) {

                    if (attemptCount == 20) {
                        if (popup == null || !popup.isShown()) {
                            dispatchEvent(PreviewStateEvents.stateOf(false));
                        }

                        showCantFindStepDialog();
                    }

                    return;
                }

                // While the popup is shown, stateOf(true) is not sent so the popup's active state
                // stays in place.
                if (popup != null && popup.isShown()) {
                    return;
                }
            }

            dispatchEvent(PreviewStateEvents.stateOf(true));
        }
    }

    /**
     * A transition means the step was found, so the attempt count starts over.
     */
    @Override
    public void onStepTransition(PromotionFlow step, Promotion currentStep, Promotion nextStep, FindResult resultView) {
        attemptCount = 0;
        if (popup == null || !popup.isShown()) {
            dispatchEvent(PreviewStateEvents.stateOf(false));
        }

        try {
            // The overlay is only built when the next step has automation enabled and paused.
            if (nextStep.isAutomationEnabled() && nextStep.isAutomationPaused()) {
                final Activity activity = SdkCore.getInstance().getCurrentActivity();
                if (activity == null) {
                    return;
                }
                // The rect comes from a virtual element's rounded web frame or from the view's
                // global visible rect; it stays empty when neither is available.
                final Rect rect = new Rect();
                if (resultView != null) {
                    if (resultView.isVirtualElement()) {
                        if (resultView.getCampaignItem() != null && resultView.getCampaignItem().getData() != null &&
                                resultView.getCampaignItem().getData().getWebElemDesc() != null &&
                                resultView.getCampaignItem().getData().getWebElemDesc().getFrame() != null) {
                            resultView.getCampaignItem().getData().getWebElemDesc().getFrame().round(rect);
                        }
                    } else if (resultView.getView() != null) {
                        resultView.getView().getGlobalVisibleRect(rect);
                    }
                }
                ViewGroup viewGroup = null;
                // In window-overlay mode the rect is shifted by the target's window location so it
                // is relative to the target. Example: rect left 300 with the target at x 100
                // becomes 200.
                final boolean usesWindowOverlay = ViewUtils2.hasOffsetFrontView();
                if(usesWindowOverlay) {
                    if(resultView != null && resultView.getView() != null) {
                        viewGroup = (ViewGroup) ViewUtils2.getFrontRootView();
                        View targetView = ViewUtils2.findOverlayTarget(resultView.getView());
                        int[] viewCoord = new int[2];
                        targetView.getLocationInWindow(viewCoord);
                        rect.left -= viewCoord[0];
                        rect.right -= viewCoord[0];
                        rect.top -= viewCoord[1];
                        rect.bottom -= viewCoord[1];
                        // In this mode the spotlight is sized to the target, not to the whole
                        // window.
                        overlayView = new SpotlightView(activity, rect, targetView.getWidth(),
                                targetView.getHeight(), null, true);
                        overlayView.setLayoutParams(new RelativeLayout.LayoutParams(targetView.getWidth(), targetView.getHeight()));
                    }
                } else {
                    // Otherwise the spotlight covers the whole decor view and the rect keeps its
                    // screen coordinates.
                    viewGroup = ViewUtils2.getDecorView(activity);
                    if(viewGroup != null) {
                        overlayView = new SpotlightView(activity, rect, viewGroup.getWidth(),
                                viewGroup.getHeight(), null, true);
                    }
                }
                // The overlay is attached only when both a parent and an overlay were created.
                if (viewGroup != null && overlayView != null) {
                    viewGroup.addView(overlayView);
                }

                if (overlayView != null) {
                    overlayView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // A touch inside the rect removes the overlay, resumes the walk-thru
                            // and returns false so the touch is not consumed. Any other touch
                            // returns true and is consumed by the overlay.
                            if (rect.contains((int) event.getRawX(), (int) event.getRawY())
                                    || usesWindowOverlay && rect.contains((int) event.getX(), (int) event.getY())) {
                                removeOverlay();
                                PromotionManager.getInstance().resumeWalkthrough();
                                return false;
                            }
                            return true;
                        }
                    });
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Link and post actions run only while no step has been edited. Non-empty text goes to
     * handleLinkAction; empty text runs the current promotion's post actions.
     */
    @Override
    public void onStepText(PromotionFlow step, String text) {
        try {
            if (step.countEditedSteps() == 0) {
                if (!TextUtils.isEmpty(text)) {
                    PromotionManager.getInstance().handleLinkAction(text, step);
                } else {
                    PromotionManager.getInstance().runPostActions(promotionManager.getCurrentPromotion());
                }
            }
        } catch (Exception ex) {
            Logger.error("Failed to handle post actions: " + ex.getLocalizedMessage());
        }
    }

    @Override
    public void onWalkthroughStop(PromotionFlow step, boolean success) {
    }

    /**
     * Rebinds playback at the chosen index, which also resets the attempt count, then moves the
     * popup to that index.
     */
    @Override
    public void onItemSelected(Integer index) {
        dismissAllCampaigns();

        removeOverlay();
        if (step != null) {
            bindStep(step, index);
        }

        if (popup != null && popup instanceof EditPromotionView) {
            ((EditPromotionView)popup).setCurrentStep(index);
        }
    }

    @Override
    public void onEvent(final String name, Bundle data) {
        super.onEvent(name, data);
        switch (name) {
            // On a configuration change, a new popup is built for SWT flows with a current step
            // and set to that step's uuid, replacing the old reference.
            case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                try {

                    final Activity activity = SdkCore.getInstance().getCurrentActivity();
                    if(activity != null && step != null && step.getCls() == ModeTypes.ExperienceType.SWT &&
                            step.getCurrentStep() != null) {
                        boolean showToolbar = sdk.getStore().hasEditRights();
                        popup = new EditPromotionView(activity, step, this, showToolbar);
                        ((EditPromotionView) popup).setCurrentStep(step.getCurrentStep().getStepUuid());
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
                break;
            case "walkme.sdk.IS_APP_FOREGROUND":
                // The flag defaults to true when missing; going to the background dismisses a
                // shown popup.
                boolean isForeground = data.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
                if (!isForeground && popup != null && popup.isShown()) {
                    popup.dismiss();
                }
                break;
            default:
                //noop
        }
    }

    /**
     * Removes the overlay so the spotlight does not stay attached after this controller
     * unregisters.
     */
    @Override
    public void unregister() {
        super.unregister();
        removeOverlay();
    }

    /**
     * Mirrors the state logic in register, but always builds a capture item from the finished
     * flow.
     */
    @Override
    public void onWalkthroughFinish(PromotionFlow step) {
        final CaptureItem curItem = new CaptureItem(step, false, true, false);
        final CaptureItem item;
        if (popup != null && popup instanceof EditPromotionView &&
                step.getCurrentStep() != null) {
            ((EditPromotionView)popup).setCurrentStep(step.getCurrentStep().getStepUuid());
            item = null;
        } else {
            item = curItem;
        }
        dispatchEvent((popup != null && popup.isShown()) ? PreviewStateEvents.stateActive() :
                PreviewStateEvents.stateOf(item));
    }

    /**
     * Deselecting an item opens capture for that index, with the index as both positions and mode
     * 1.
     */
    @Override
    public void onItemDeselected(Integer index) {
        dismissAllCampaigns();
        removeOverlay();
        if (this.step != null) {
            pushController(new CaptureStepPresenter(sdk, this.step, index, index,
                    1, imageCache));
        }
    }

    /**
     * The popup is shown and marked active only when shouldShowOverlay allows it; in every other
     * case, including a null popup, the edit menu opens.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (popup != null && shouldShowOverlay()) {
            dispatchEvent(PreviewStateEvents.stateActive());
            popup.show();
        } else {
            openEditMenu();
        }
    }

    /**
     * Reports a step-info event, then sends a capture item whose level is the attempt count; for
     * example, after seven unfound shows the level is 7.
     */
    @Override
    public void onStepInfo() {
        super.onStepInfo();
        WMPromotionObject promotion = PromotionManager.getInstance().getCurrentPromotion();

        if (promotion != null && promotion.isWalkthrough()) {
            PromotionFlow walk = (PromotionFlow)promotion;

            try {
                JSONObject json = new JSONObject();
                json.put("action", "wt_step_info");
                json.put("promotion_id", promotion.getPromotionId());
                json.put("promotion_revision_id", promotion.getPromotionRevisionId());

                if (walk.getCurrentStep() != null) {
                    json.put("step_type", walk.getCurrentStep().getStepType());
                }

                json.put("step_idx", walk.getCurrentStepId());
                json.put("origin", "edit");
                PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, json);
            } catch (Exception ex) {
                Logger.error(ex.getMessage());
            }

            // The item carries a level only here; the other capture items are built without one.
            final CaptureItem curItem = new CaptureItem(walk, true, false, false);
            curItem.setLevel(attemptCount);
            dispatchEvent((popup != null && popup.isShown()) ? PreviewStateEvents.stateActive() :
                    PreviewStateEvents.stateOf(curItem));
        }
    }

    /**
     * Same sequence as the Discard menu option, started from the popup.
     */
    @Override
    public void onDiscardEdits() {
        dismissAllCampaigns();
        showUnsavedEditsDialog();
        removeOverlay();
    }

    /**
     * Same sequence as the Save menu option, started from the popup.
     */
    @Override
    public void onSaveEdits() {
        saveEdits();
        dismissAllCampaigns();
        removeOverlay();
    }

    /**
     * Clears the preview state when the popup is dismissed.
     */
    @Override
    public void onDismiss2() {
        dispatchEvent(PreviewStateEvents.stateOf(null));
    }

    /**
     * A shown popup is hidden and true is returned, so a call both checks and closes it; otherwise
     * the base class decides.
     */
    @Override
    public boolean isPowerModeActive() {
        if (popup != null && popup.isShown()) {
            popup.hide(true);
            return true;
        }
        return super.isPowerModeActive();
    }

}
