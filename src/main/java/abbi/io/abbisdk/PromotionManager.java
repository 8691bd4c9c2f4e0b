/*
 * Decides which in-app promotion (shoutout, launcher or multi-step walkthrough) to show, puts it
 * on screen through PromotionController runners, and reacts to user actions and SDK bus events.
 * Each decision pass, decide2, is reached through reloadPromotions and checks in a fixed order:
 * fetched data, the launcher slot, a deferred walkthrough, an API trigger stored by
 * setPendingTrigger, then static and finally dynamic candidates filtered by session caps. A
 * WalkthroughPlayer drives walkthroughs and calls back into onStepTransition to locate and
 * highlight each step, while one-screen promotions go straight to showPromotion. The shared
 * mutable state is two runner slots, the player, the pending-trigger fields and a few flags.
 * clearCurrent resets the walkthrough side but leaves the launcher slot alone.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.info.WMCampaignInfo;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Implements three callback interfaces so that the player, the event bus and every runner report
 * back to this one object, and all of them read and write the fields below.
 */
public class PromotionManager implements
        WalkthroughPlayer.WalkthroughListener,
        EventBus.BroadcastListener,
        PromotionController.PromotionCallback{


    /**
     * The active walkthrough player. While it is non-null, decide2 considers a walkthrough running
     * and picks nothing else, until clearCurrent or runPostActions releases it.
     */
    private WalkthroughPlayer walkthrough;
    /**
     * Runner for the non-launcher promotion or walkthrough step currently drawn. It is kept apart
     * from launcherRunner, so drawing a step never tears down a launcher and the reverse.
     */
    private PromotionController walkthroughRunner;
    private PromotionController launcherRunner;
    /**
     * The promotion last started through presentWithTrigger or startWalkthrough.
     * getCurrentPromotion exposes it, and setPendingTrigger reports a cancel click for it when it
     * is not a walkthrough.
     */
    private WMPromotionObject lastPromotion;

    /**
     * Requested step for the next walkthrough start, set by setPendingTrigger. Null or a negative
     * value means the player starts from the beginning (see selectStepAndPlay).
     */
    private Integer stepIndex = null;
    private PromptConfig.PromptType triggerType;
    private long triggerTime;
    private String triggerLabel;

    /**
     * Id of an API-triggered promotion waiting to be shown. The value 0 means none, which
     * hasPendingTrigger relies on. It is reset to 0 once tryPresentApiTriggered succeeds inside
     * decide2 or throws.
     */
    private long promotionId;
    /**
     * Id of the launcher shown by refreshActiveStep, re-evaluated on later passes to decide
     * whether that launcher stays on screen.
     */
    private long lastPromotionId;

    private ABBI.WMCampaignInfoListener campaignListener;

    /**
     * A walkthrough whose start startWalkthrough refused because a runner was on screen. decide2
     * retries it once walkthroughRunner is null.
     */
    private PromotionFlow pendingWalkthrough;

    /**
     * Set while a static non-walkthrough promotion is being presented. It is cleared by
     * onPromotionAction, clearCurrent and screen changes. While it is true, tryPresentStatic
     * refuses to present another promotion.
     */
    private boolean drawingPromotion = false;

    /**
     * Set by the configuration-changed event so that the next decide2 pass calls showPending once
     * and then clears it.
     */
    private boolean configChanged = false;
    /**
     * Stays true until the data-fetched event arrives, unless data already existed at
     * construction. decide2 does nothing while it is true. It is an AtomicBoolean, so the write
     * from onEvent is visible to decide2 on any thread.
     */
    private AtomicBoolean dataFetchPending = new AtomicBoolean(false);

    private static PromotionManager instance;
    private static final Object LOCK = new Object();

    // Singleton
    public static PromotionManager getInstance() {
        // Double-checked creation under LOCK. The first, unsynchronized check skips locking once
        // the instance exists, and the second check inside the lock stops two threads from each
        // creating an instance.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new PromotionManager();
                }
            }
        }
        return instance;
    }

    public PromotionManager() {
        // Registers for bus events, then reads the data state. If promotion data is already
        // present, the pending flag starts false, so decide2 can run without waiting for the
        // fetched event.
        registerBusEvents();
        dataFetchPending.set(PromotionDataManager.getInstance().getPromoData() == null);
    }

    public void onResume() {
    }

    /**
     * Plays a step anchored to a native view: it attaches a HighlightTarget built from the current
     * activity and the found view, applies the element's style, then shows the whole flow through
     * showPromotion. With no current activity, the style and show still happen without a target.
     * Any exception is logged and the step is not shown.
     */
    private void playStep(PromotionFlow walkthrough, FindResult result) {

        try {

            View view = result.getView();

            ElementDescription elementDescription = result.getCampaignItem().getData();

            Activity activity = SdkCore.getInstance().getCurrentActivity();

            if (activity != null && view!=null) {
                HighlightTarget target = new HighlightTarget(activity, view);
                walkthrough.setTarget(target);
            }

            walkthrough.applyStyle(elementDescription);
            showPromotion(walkthrough);

        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Variant for virtual elements. The highlight target combines the host view with the element's
     * frame from its web description, so the highlight covers a sub-rectangle of the view. If the
     * element description is null, no style or target is applied, but the flow is still shown.
     */
    private void playStepWithElement(final PromotionFlow flow,
                                     FindResult result) {

        try {
            Activity context = SdkCore.getInstance().getCurrentActivity();
            ElementDescription elementDescription = result.getCampaignItem().getData();

            if (elementDescription != null) {

                flow.applyStyle(elementDescription);
                ElementInfo elementInfo = elementDescription.getWebElemDesc();

                if ((elementInfo != null) && (context != null) && result.getView() != null) {
                    HighlightTarget target = new HighlightTarget(context, result.getView(), elementInfo.getFrame());
                    flow.setTarget(target);
                }
            }

            showPromotion(flow);

        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Puts a promotion on screen and records it. A launcher replaces the launcher slot; anything
     * else first destroys any current walkthrough runner, so each slot holds at most one runner.
     * After show(), a non-sticky promotion is removed from the promotion data so later passes skip
     * it. A started event carrying its id is broadcast, an impression is sent for non-walkthroughs
     * (walkthroughs report theirs in onWalkthroughStart), and the seen time is stored.
     */
    private void showPromotion(WMPromotionObject promotion) {

        PromotionController runner;

        if (promotion.isLauncher()) {
            dismissLauncher();
            this.launcherRunner = new PromotionController(promotion, this);
            runner = this.launcherRunner;

        } else {
            if (this.walkthroughRunner != null) {
                walkthroughRunner.destroy();
                this.walkthroughRunner = null;
            }

            this.walkthroughRunner = new PromotionController(promotion, this);
            runner = this.walkthroughRunner;
        }

        runner.show();

        PromotionManager2 cd = PromotionDataManager.getInstance().getPromoData();

        if (cd != null && !promotion.getPromotionEventsData().isSticky()) {
            cd.removePromotion(promotion.getPromotionId());
        }

        //notify other services

        Bundle args = new Bundle();
        args.putLong("walkme.sdk.PROMOTION_ID", promotion.getPromotionId());
        EventBus.getInstance().send("walkme.sdk.KEY_SHOUTOUT_STARTED", args);

        if (!promotion.isWalkthrough())
            sendImpression(promotion);

        recordSeenTimestamp(promotion);
    }

    /**
     * Automates a step instead of waiting for the user. After the step's automation delay, on the
     * main looper, it finds the element's center, optionally plays a ripple there, animates the
     * root view from that point, reports a step click and advances the player. If automation is
     * paused, nothing is scheduled here.
     */
    private void showStepHighlight(final PromotionFlow flow,
                                   final Promotion step,
                                   final FindResult result) {


        if (!step.isAutomationPaused()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {


                    try {

                        // The center defaults to (0,0) when no frame is found. A virtual element
                        // takes the center of its web frame. A native element uses the view's
                        // global visible rect: a rect of (100,200)-(300,260) gives the center
                        // (200,230).
                        float x = 0;
                        float y = 0;

                        if (result.isVirtualElement()) {

                            ElementDescription elementDescription = result.getCampaignItem().getData();

                            if (elementDescription != null) {
                                ElementInfo mElmInfo = elementDescription.getWebElemDesc();

                                if (mElmInfo != null) {
                                    RectF frame = mElmInfo.getFrame();
                                    if (frame != null) {
                                        x = frame.centerX();
                                        y = frame.centerY();
                                    }
                                }

                            }

                        } else {

                            Rect frame = new Rect();

                            if (result.getView() != null) {
                                result.getView().getGlobalVisibleRect(frame);
                            }

                            x = frame.centerX();
                            y = frame.centerY();
                        }


                        // Elements flagged as being on a dialog use the frontmost root view
                        // instead of the activity's decor view, so the animation and the ripple
                        // land on the dialog's root.
                        boolean isDialog = step.getElement() != null && step.getElement().getData() != null && step.getElement().getData().isOnDialog();

                        View rootView = !isDialog ? ViewUtils2.getRootDecorView(SdkCore.getInstance().getCurrentActivity()) : ViewUtils2.getFrontRootView();

                        if (rootView != null) {

                            if (step.isTapEffectEnabled()) {

                                final Activity context = SdkCore.getInstance().getCurrentActivity();

                                if (context != null) {

                                    final RippleView ripple = new RippleView(context, (int) x, (int) y);

                                    // the element is on a dialog, so the ripple is added to the dialog's root view

                                    if (isDialog && result.getView() != null) {

                                        // The center is in global coordinates, so it is shifted by
                                        // the anchor's window location. For example, center
                                        // (200,230) with the anchor at (40,80) puts the ripple at
                                        // (160,150) inside a layout the size of the anchor.
                                        ViewGroup rootView2 = (ViewGroup) ViewUtils2.getFrontRootView();

                                        View anchorView = ViewUtils2.getTopmostAncestor(result.getView());

                                        int[] location = new int[2];
                                        anchorView.getLocationInWindow(location);
                                        x = x - location[0];
                                        y = y - location[1];

                                        ripple.setCenter((int) x, (int) y);
                                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(anchorView.getWidth(), anchorView.getHeight());
                                        ripple.setLayoutParams(params);

                                        if (rootView2 != null) {
                                            rootView2.addView(ripple);
                                        }

                                    } else {

                                        ViewUtils2.addViewToDecor(context, ripple, true);
                                    }

                                    // The ripple starts at once. Everything after the click is
                                    // delayed by 600 ms in the inner runnable. finalX and finalY
                                    // capture the possibly shifted coordinates because the
                                    // anonymous class needs final values.
                                    ripple.startAnimation();

                                    final float finalX = x;
                                    final float finalY = y;

                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            //send post click event
                                            PromotionManager2 cd2 = PromotionDataManager.getInstance().getPromoData();

                                            // Besides the work the no-ripple branch also does,
                                            // this path drops a non-sticky flow from the promotion
                                            // data before removing the ripple.
                                            if (cd2 != null && !flow.getPromotionEventsData().isSticky()) {
                                                cd2.removePromotion(flow.getPromotionId());
                                            }

                                            ViewUtils2.removeFromParent(ripple);

                                            ViewAnimator.animateIn(rootView, finalX, finalY);

                                            // The walkthrough field is read when the delayed code
                                            // runs, because clearCurrent may have nulled it during
                                            // the 600 ms wait. Click type 5 is used on both
                                            // automated branches.
                                            if (walkthrough != null) {
                                                EventReporter.sendStepClick(flow, step, walkthrough.getPreviousStep(), 5);
                                                walkthrough.nextStep();
                                            }

                                        }
                                    }, 600);
                                }

                            } else {

                                ViewAnimator.animateIn(rootView, x, y);
                                if (walkthrough != null) {
                                    EventReporter.sendStepClick(flow, step, walkthrough.getPreviousStep(), 5);
                                    walkthrough.nextStep();
                                }
                            }
                        }

                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }

                }


            }, step.getAutomationDelay());
        }
    }

    /**
     * Tries the single dynamic candidate. In order, it must pass the session caps, the
     * recent-activity check on the sampling state's two timestamps, at most one view root counted
     * by SdkCore, the promotion filter, a minimum time since the user was created (unless sampling
     * is bypassed), and no visible keyboard. Only then is it presented as HAPPY_MOMENT and true
     * returned. Any exception yields false.
     */
    private boolean tryPresentDynamic(RealtimeManager.SamplingState state) {

        try {

            WMPromotionObject p = PromotionDataManager.getInstance().getDynamicPromotion();

            if (p == null) {
                return false;
            }

            boolean isLessThenMaxSessionImplementations =
                    isWithinSessionLimits(p, state);

            if (!isLessThenMaxSessionImplementations) {
                Logger.verbose("tryPresentingDynamicCampaigns() stopped. isLessThenMaxPromotionsAllowedInSession()='false'. pass conditions but exceeded position decide limit.");
                return false;
            }

            boolean hadLatestUserEvidence = hasRecentActivity(state.getLastEvaluationTime(), state.getNextAllowedTime());

            if (!hadLatestUserEvidence) {
                Logger.verbose("tryPresentingDynamicCampaigns() stopped. hadNoActivityAtAll=%s.", hadLatestUserEvidence);
                return false;
            }

            int count = SdkCore.getInstance().countViewRoots();

            if (count > 1) {
                Logger.verbose("tryPresentingDynamicCampaigns() stopped. viewRootCount=%s. max allowed is %s", count, 1);
                return false;
            }

            boolean success = PromotionEvaluator.getInstance().evalPromotionFilter2( p.getPromotionId()
            );

            if (!success) {
                Logger.verbose("tryPresentingDynamicCampaigns() stopped. unsuccessful result.");
                return false;

            }

            //didUserSpentEnoughTimeInApp
            boolean isThereMinimumTimeForSampling = SessionManager.getInstance().getMillisSinceUserCreation() > RealtimeManager.SAMPLING_INTERVAL_MILLIS;

            if (!isThereMinimumTimeForSampling && !RealtimeManager.getInstance().isBypassed()) {
                Logger.debug("startSampling() stopped before sampling. didUserSpentEnoughTimeInApp='false' && mShouldBypassAlgo='false'.");
                return false;
            }

            // A keyboard height above zero is taken as the keyboard being on screen, which blocks
            // presentation.
            boolean keyboardVisible = PromotionDismisser.getKeyboardHeight() > 0;

            if (keyboardVisible)
                return false;

            presentWithTrigger(p, PromptConfig.PromptType.HAPPY_MOMENT);

            return true;

        } catch (Exception e) {
            Logger.error("tryPresentingDynamicCampaigns() error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Scans the static promotions in list order and presents the first that fits. A candidate over
     * its session cap or failing the filter is skipped. Once one passes, an active runner, a
     * visible keyboard or a presentation in progress ends the whole scan with false instead of
     * trying later items. Non-walkthroughs are presented at once; walkthroughs only when they have
     * steps and a relevant step is found. Exceptions are logged and give false.
     */
    private boolean tryPresentStatic() {

        try {

            PromotionManager2 cd = PromotionDataManager.getInstance().getPromoData();

            if (cd == null) {

                return false;
            }

            List<WMPromotionObject> promotions = cd.getStaticPromotions();

            if (promotions.isEmpty()) {
                return false;
            }

            for (int i = 0; i < promotions.size(); i++) {

                WMPromotionObject p = promotions.get(i);

                boolean isLessThenMaxPromotionsAllowedInSession = isWithinSessionLimits(p, RealtimeManager.getInstance().getState());

                if (!isLessThenMaxPromotionsAllowedInSession) {
                    Logger.verbose("tryPresentingStaticCampaigns() skip mPromotion. isLessThenMaxPromotionsAllowedInSession()='false'. pass conditions but exceeded position decide limit.");
                    continue;
                }

                boolean success = PromotionEvaluator.getInstance().evalPromotionFilter2(p.getPromotionId());

                if (!success) {
                    Logger.debug("tryPresentingStaticCampaigns() stopped. unsuccessful result.");
                    continue;
                }

                boolean keyboardVisible = PromotionDismisser.getKeyboardHeight() > 0;

                if (this.walkthroughRunner != null ||
                        keyboardVisible ||
                        drawingPromotion) {

                    Logger.debug("decide() stopped. %s is set to true.", "ABPromotionFragment.isRunning() || " +
                            "mIsKeyboardVisible = " + keyboardVisible +
                            " || mIsInProcessOfDrawingPromotion = " + drawingPromotion);

                    return false;
                }

                if (!p.isWalkthrough()) {

                    // drawingPromotion is set before presenting, so a second pass running before
                    // the user acts on this promotion stops at the check above.
                    drawingPromotion = true;
                    presentWithTrigger(p, PromptConfig.PromptType.STATIC);
                    return true;
                }


                // A walkthrough with zero steps skips this block and the loop moves on. The index
                // found below only gates playback: selectStepAndPlay starts from the stored
                // stepIndex field, not from that index.
                PromotionFlow wt = (PromotionFlow) p;

                if (wt.getStepCount() > 0) {
                    // play the walkthrough only if it has a relevant step
                    Integer selectedStepIndex = WalkthroughPlayer.findRelevantStepIndex(wt, false);

                    if (selectedStepIndex != null) {

                        if (selectStepAndPlay(wt)) {
                            return true;
                        }

                    }

                    continue;
                }

            }

        } catch (Exception e) {
            Logger.error("tryPresentingStaticCampaigns() error: " + e.getMessage());
        }

        return false;
    }

    /**
     * A pending promotion counts as active only while connected, so a pending entry does not block
     * normal launcher handling when disconnected.
     */
    private boolean isSwtLauncherActive() {
        return PromotionDataManager.getInstance().getPendingPromotion() != null && SdkStateManager.getInstance().isConnected();
    }

    /**
     * Keeps the launcher slot in step with the filters. With no launcher shown, a pending
     * promotion wins while connected; otherwise the first launcher that passes the filter is
     * presented and its id is remembered. With a launcher shown, its filter is re-evaluated, and a
     * failure hides the launcher and marks it deferred. Exceptions are swallowed so that decide2
     * continues.
     */
    private void refreshActiveStep() {

        try {

            PromotionManager2 cd = PromotionDataManager.getInstance().getPromoData();

            if (cd == null) {
                return;
            }

            List<WMPromotionObject> promotions = cd.getLauncherPromotions();

            // The method returns early only when there are no launchers and the SDK is not
            // connected. When connected, an empty list still reaches the pending-promotion check
            // below.
            if (promotions.isEmpty() && !SdkStateManager.getInstance().isConnected()) {
                return;
            }

            // show the launcher
            if (this.launcherRunner == null) {

                if (isSwtLauncherActive()) {
                    WMPromotionObject pendingPromotion = PromotionDataManager.getInstance().getPendingPromotion();
                    // The pending promotion is re-presented with the prompt type it was first
                    // given, not as STATIC.
                    if (pendingPromotion != null)
                        presentWithTrigger(pendingPromotion, pendingPromotion.getPromotionEventsData().getPromptType());
                    return;
                }

                for (int i = 0; i < promotions.size(); i++) {

                    WMPromotionObject l = promotions.get(i);

                    boolean success = PromotionEvaluator.getInstance().evalPromotionFilter2(l.getPromotionId());

                    if (success) {

                        this.lastPromotionId = l.getPromotionId();

                        presentWithTrigger(l, PromptConfig.PromptType.STATIC);

                        return;
                    }
                }
            } else {

                // While a connected pending promotion exists, the shown launcher is left alone
                // without re-evaluation.
                if (isSwtLauncherActive())
                    return;

                boolean success = PromotionEvaluator.getInstance().evalPromotionFilter2(this.lastPromotionId);

                if (!success) {

                    // hide the launcher and mark it as deferred
                    PromotionDataManager.getInstance().setDeferredShown(true);

                    dismissLauncher();
                }
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Starts a walkthrough unless something is already on screen. With a runner active, it clears
     * the current promotion, stores the flow as pendingWalkthrough and returns false, and decide2
     * retries it later. With a player already present, it returns false and changes nothing.
     * Otherwise it creates the player, starts at stepIndex or at the beginning, records the flow
     * as current and returns true.
     */
    public boolean startWalkthrough(PromotionFlow promotion, Integer stepIndex) {

        try {

            if (walkthroughRunner != null) {
                clearCurrent();
                this.pendingWalkthrough = promotion;
                return false;
            }

            if (walkthrough == null) {

                walkthrough = new WalkthroughPlayer(this);

                if (stepIndex == null)
                    walkthrough.startWalkthrough(promotion);
                else
                    walkthrough.startWalkthroughAt(promotion, stepIndex);

                lastPromotion = promotion;

                return true;
            }

        } catch (Exception e) {
            Logger.error(" failed to start at step : " + stepIndex + " with error: " + e.getMessage());
        }

        return false;
    }

    /**
     * Applies the stored stepIndex when it is non-negative. SWT flows look the step up by id,
     * other flows by position, and the chosen step's priority becomes SELECTED_STEP before the
     * player starts there. For example, stepIndex 2 on a non-SWT flow marks the third step and
     * starts at index 2. The method returns true on every path, whatever startWalkthrough
     * returned.
     */
    private boolean selectStepAndPlay(PromotionFlow promotion) {
        Integer i = null;
        if (this.stepIndex != null && this.stepIndex >= 0) {

            if (promotion.isSWT()) {

                Promotion step = promotion.getStepById(this.stepIndex);

                if (step!=null ) {
                    step.getPromotionEventsData().setPriority(PromptConfig.PromptPriority.SELECTED_STEP);
                }

            } else {

                Promotion step = promotion.getStep(this.stepIndex);
                if (step!=null) {
                    step.getPromotionEventsData().setPriority(PromptConfig.PromptPriority.SELECTED_STEP);
                }
            }


            i = this.stepIndex;
        }

        startWalkthrough(promotion, i);

        return true;
    }

    /**
     * Returns true only when both timestamps are non-zero and the current time is at least 1.5
     * past each, in currentTimeMillis units. For example, now 1002, latestEvidence 1000 and
     * evalTime 900 give differences of 2 and 102, so the result is true. A zero in either
     * timestamp gives false.
     */
    private boolean hasRecentActivity(long evalTime, long latestEvidence) {

        long time = System.currentTimeMillis();

        return 0L != latestEvidence && 0L != evalTime && ((double) (time - latestEvidence) >= 1.5)
                && ((double) (time - evalTime) >= 1.5);
    }

    /**
     * Checks the session caps for a promotion. The counter is the session's static or happy-moment
     * count, depending on the trigger. The impression count is this promotion's own count in the
     * sampling state, or 0 if absent. A missing config returns false.
     */
    public boolean isWithinSessionLimits(WMPromotionObject promo, RealtimeManager.SamplingState state) {

        ModeTypes.TriggerMode type = promo.getTrigger();
        PromptConfig.PromptType source = promo.getPromotionEventsData().getPromptType();
        long counter = 0L;
        int impressionCount = 0;

        try {

            if (type == ModeTypes.TriggerMode.STATIC) {
                counter = state.getStaticCount();
            } else if (type == ModeTypes.TriggerMode.HAPPY_MOMENT)
                counter = state.getHappyCount();

            if (state.getImpressionCounts().containsKey(promo.getPromotionId())) {

                Integer i = state.getImpressionCounts().get(promo.getPromotionId());

                if (i != null)
                    impressionCount = i.intValue();
            }

            AppDefinition mConfig = SdkCore.getInstance().getConfig();

            if (mConfig == null)
                return false;

            JSONObject caps = mConfig.getCaps();

            // The per-promotion impression limit defaults to 1. API-triggered promotions read
            // max_session_api_imps instead (default 100000). Static triggers then overwrite it
            // with their static cap.
            long maxApiImpressions = 1;
            if (source == PromptConfig.PromptType.TRIGGER_API) {
                maxApiImpressions = caps.optInt("max_session_api_imps", 100000);
            }

            long maxCapacity = 1;

            if (type == ModeTypes.TriggerMode.STATIC) {
                maxCapacity = caps.optInt("max_session_static_imps", 3);
                maxApiImpressions = maxCapacity;
            } else if (type == ModeTypes.TriggerMode.HAPPY_MOMENT) {
                maxCapacity = caps.optInt("max_session_happy_moment_imps", 1);
            }

            // Example: a static promotion with max_session_static_imps 3, a static count of 2 and
            // 3 earlier impressions passes (2 < 3, and 3 is not above 3); a static count of 3
            // fails. With default caps, a happy-moment promotion fails once one happy moment was
            // counted. Other trigger types keep counter 0 against cap 1. An exception, such as one
            // from null caps, is logged and the method returns true.
            if (counter >= maxCapacity || impressionCount > maxApiImpressions) {
                return false;
            }
        } catch (Exception e) {
            Logger.error("error for mPromotion type: %s. error: %s",
                    promo.getCls(),
                    e.getMessage());
        }

        return true;
    }

    /**
     * Walkthroughs and launchers send their impression once per object, guarded by the
     * impression-sent flag. Other promotions report on every call. Failures are swallowed.
     */
    private void sendImpression(WMPromotionObject promotion) {
       try{

        if (promotion.isWalkthrough() || promotion.isLauncher()) {
            if (promotion.wasImpressionSent())
                return;
            promotion.setImpressionSent();
        }

        EventReporter.sendPromoImpression(promotion);
       }catch (Exception e){}
    }

    /**
     * Stores the current time under the promotion's id in the seen-timestamps preference group.
     * Each show overwrites the earlier value.
     */
    private void recordSeenTimestamp(WMPromotionObject promotion) {
        long timestamp = System.currentTimeMillis();
        SdkPreferences.getInstance()
                .putValue("ABBI_SDK_PROMOS_SEEN_TIMESTAMP",
                        String.valueOf(promotion.getPromotionId()), timestamp);
    }

    /**
     * Tells the host listener that a campaign closed. This happens only when a listener is set,
     * session user data exists and a CTA was recorded. Both attribute maps are copied into new
     * HashMaps, so the listener receives its own instances.
     */
    private void notifyDismissed(WMPromotionObject promotion) {
        if (campaignListener != null) {
            JSONObject userData = SessionManager.getInstance().toJson();
            if (userData != null && promotion.getLastCta() != null) {
                //we need to send a JSONObject with user Info, ctaSelected, promoId, and user attributes.
                WMCampaignInfo wmCampaignInfo = new WMCampaignInfo(userData, promotion.getLastCta(),
                        String.valueOf(promotion.getLastCtaId()), String.valueOf(promotion.getPromotionId()),
                        new HashMap<>(SessionManager.getInstance().getUserAttributes().getAttributes()),
                        new HashMap<>(SessionManager.getInstance().getUserAttributes().getExtraAttributes()));
                campaignListener.onCampaignDismissed(wmCampaignInfo);
            }
        }
    }

    /**
     * Unlike notifyDismissed, this fires whenever a listener is set, and it passes null for the
     * CTA fields.
     */
    private void notifyPresented(WMPromotionObject promotion) {
        //send back user data, promotion id, user attributes and tags
        if (campaignListener != null) {
            JSONObject userData = SessionManager.getInstance().toJson();

            WMCampaignInfo wmCampaignInfo = new WMCampaignInfo(userData, null, null, String.valueOf(promotion.getPromotionId()),
                    new HashMap<>(SessionManager.getInstance().getUserAttributes().getAttributes()),
                    new HashMap<>(SessionManager.getInstance().getUserAttributes().getExtraAttributes()));
            campaignListener.onCampaignPresented(wmCampaignInfo);
        }
    }

    /**
     * Resets interactive widget state after an action, so a promotion shown again starts fresh:
     * the widgets of a single promotion, or the widgets of every step of a flow.
     */
    private void cleanWidgetsOf(WMPromotionObject promotion) {

        try {

            if (promotion instanceof Promotion) {

                List<MessageElement> widgets = ((Promotion) promotion).getPromotionWidgets();

                cleanWidgetStates(widgets);

            } else if (promotion instanceof PromotionFlow) {

                PromotionFlow flow = (PromotionFlow) promotion;

                for (int i = 0; i < flow.getSteps().size(); i++) {
                    List<MessageElement> widgets = flow.getSteps().get(i).getPromotionWidgets();
                    cleanWidgetStates(widgets);
                }
            }

        } catch (Exception e) {
            Logger.error("failed to getPromotion widgets " + e.getMessage());
        }
    }

    /**
     * Carousels return to page 0 and inputs are emptied. Widgets whose type is group are walked
     * recursively. An exception stops the rest of the list and is only logged.
     */
    private void cleanWidgetStates(List<MessageElement> widgets) {

        if (widgets != null) {

            try {
                for (MessageElement widget : widgets) {

                    if (widget instanceof CarouselWidget) {
                        ((CarouselWidget) widget).setCurrentPage(0);
                    }

                    if (widget instanceof InputWidget) {
                        ((InputWidget) widget).setValue("");
                    }

                    if (widget.getType().equals("group"))
                        cleanWidgetStates(((WidgetGroup) widget).getWidgets());
                }

            } catch (Exception e) {
                Logger.error("failed to clean Widget State " + e.getMessage());
            }
        }
    }

    /**
     * This key list must match the cases in onEvent. An added key needs a case there, or it only
     * reaches the logging default branch.
     */
    private void registerBusEvents() {
        // register for specific events only
        EventBus.getInstance().register(
                this,
                "walkme.sdk.DATA_FETCHED",
                "walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED",
                "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED",
                "walkme.sdk.SCREEN_CHANGED",
                "walkme.sdk.DESTROY_ALL_CAMPAIGNS",
                "walkme.sdk.PROMOTION_DESTROYED",
                "walkme.sdk.PROMOTION_CALL_DISMISS"
        );
    }

    /**
     * Destroys and forgets the launcher runner. It does nothing when no launcher is shown.
     */
    private void dismissLauncher() {
        if (launcherRunner != null) {
            launcherRunner.destroy();
            launcherRunner = null;
        }
    }

    private boolean isWalkthroughRunning() {
        return walkthrough != null;
    }

    /**
     * 0 is the no-trigger value that decide2 and tryPresentApiTriggered write back.
     */
    private boolean hasPendingTrigger() {
        return promotionId != 0;
    }

    /**
     * Stores an API or linked trigger for the next decide2 pass. When the trigger is API and the
     * current promotion is not a walkthrough, a cancel click with CTA id -1 is reported for it.
     * clearCurrent then removes the current runner and player, so the new promotion is not
     * blocked.
     */
    public void setPendingTrigger(long promoId, PromptConfig.PromptType source, long time, String triggerLabel, Integer stepIndex) {
        this.promotionId = promoId;
        this.triggerType = source;
        this.triggerTime = time;
        this.triggerLabel = triggerLabel;
        this.stepIndex = stepIndex;

        if (source == PromptConfig.PromptType.TRIGGER_API && lastPromotion!=null && !lastPromotion.isWalkthrough()) {
            EventReporter.sendPromoClickById(lastPromotion, -1L, "abbi://cancel");
        }

        clearCurrent();
    }

    /**
     * Presents the promotion stored by setPendingTrigger. It looks the promotion up in
     * PromotionDataManager, but while connected uses the DataStore lookup instead. A null
     * promotion or trigger type gives false. The trigger time and label are copied onto the
     * promotion before presentWithTrigger runs. An exception resets the trigger, the drawing flag
     * and the step index.
     */
    private boolean tryPresentApiTriggered() {
        try {

            if (this.promotionId != 0) {

                WMPromotionObject promo = PromotionDataManager.getInstance().getPromotion(this.promotionId);

                if (SdkStateManager.getInstance().isConnected()) {
                    promo = DataStore.getInstance().findPromotionById(this.promotionId);
                }

                if (promo != null && triggerType != null) {
                    promo.getPromotionEventsData().setTriggerTime(this.triggerTime);
                    promo.getPromotionEventsData().setTriggerLabel(this.triggerLabel);
                    return presentWithTrigger(promo, triggerType);
                }
            }

        } catch (Exception e) {
            Logger.error("Error: " + e.getMessage());
            this.promotionId = 0;
            this.drawingPromotion = false;
            this.stepIndex = null;
        }

        return false;
    }

    /**
     * One decision pass. It stops until data has been fetched, refreshes the launcher, and then
     * handles only the first applicable case: a deferred walkthrough, a running walkthrough
     * (nothing is done), an API trigger, and otherwise static and then dynamic candidates. The
     * configuration-changed flag is consumed along the way.
     */
    private void decide2(RealtimeManager.SamplingState state) {

        if (dataFetchPending.get()) {
            Logger.verbose("decide() stopped. data wasn't fetched yet.");
            return;
        }

        refreshActiveStep();

        // A deferred walkthrough takes the whole pass. It is retried first, and nothing else is
        // considered on this pass, whether or not it started.
        if (this.pendingWalkthrough != null && this.walkthroughRunner == null) {
            if (selectStepAndPlay(this.pendingWalkthrough)) {
                this.pendingWalkthrough = null;
            }
            return;
        }

        boolean isWalkthroughRunning = isWalkthroughRunning();

        if (isWalkthroughRunning) {
            Logger.verbose("decide() stopped. walkthrough running.");
            return;
        }

        // The API trigger is cleared only on success. A failed presentation leaves promotionId
        // set, so the next pass tries again.
        if (this.walkthroughRunner == null &&
                hasPendingTrigger()) {

            if (tryPresentApiTriggered()) {

                promotionId = 0;
                stepIndex = null;
                return;
            }
        }

        if(configChanged){
            PromotionDataManager.getInstance().showPending();
            configChanged = false;
        }

        // Static candidates take priority. The dynamic candidate is tried only when no static
        // promotion was presented.
        if (this.walkthroughRunner == null) {
            if (!tryPresentStatic()) {
                if (tryPresentDynamic(state)) {
                    Logger.verbose("Dynamic mPromotion shown");
                }
            }
        }
    }

    //WalkthroughListener

    @Override
    public void onWalkthroughStart(PromotionFlow flow) {
        // The walkthrough impression is sent here because showPromotion skips impressions for
        // walkthroughs. The presented callback goes to the host only while not connected.
        sendImpression(flow);
        if(!SdkStateManager.getInstance().isConnected())
            notifyPresented(flow);
    }


    @Override
    public void onWalkthroughFinish(PromotionFlow flow) {
        // Finishing only logs. Cleanup happens through onWalkthroughStop and runPostActions.
        Logger.info("WT onTryPlayingStep");
    }

    @Override
    public void onStepShown(PromotionFlow flow, Promotion step) {

    }

    /**
     * Plays the next step once the player has located it. Automated steps get AUTOMATE_STEP
     * priority and the delayed highlight. Virtual elements are played 300 ms later with their
     * frame. Native views play at once, and a missing view is only logged.
     */
    @Override
    public void onStepTransition(PromotionFlow flow,
                                 Promotion previous,
                                 Promotion next,
                                 FindResult result) {

        if (result != null) {

            if (next.isAutomationEnabled()) {
                next.getPromotionEventsData().setPriority(PromptConfig.PromptPriority.AUTOMATE_STEP);
                showStepHighlight(flow, next, result);

            } else {

                if (result.isVirtualElement()) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playStepWithElement(flow, result);
                        }
                    }, 300);
                } else {
                    if (result.getView() != null) {
                        playStep(flow, result);
                    } else {
                        Logger.error("onMoveFromStepToStepWithElement(): failed to play step !!!");
                    }
                }
            }

            // The step counter and the step impression are updated for every found step, automated
            // or not, even before a delayed play has run.
            next.getPromotionEventsData().setStepCounter(next.getPromotionEventsData().getStepCounter()+1);

            EventReporter.sendStepImpression(flow, next, previous);

        } else {

            // Without a found element, only step type 2 is shown, as the whole flow with no
            // highlight target. Other step types get no impression here.
            if (next.getStepType() == 2) {
                //send event
                EventReporter.sendStepImpression(flow, next, previous);

                showPromotion(flow);

                return;

            }

        }
    }

    /**
     * While not connected, this reports the dismissal and then either follows the link or, when
     * the link is empty, runs the post actions. The OK click is reported in every case, even if
     * that handling threw.
     */
    @Override
    public void onStepText(PromotionFlow flow, String link) {

        try {

            if (!SdkStateManager.getInstance().isConnected()) {

                notifyDismissed(flow);

                if (!TextUtils.isEmpty(link)) {
                    handleLinkAction(link, flow);
                } else {
                    runPostActions(flow);
                }
            }

        } catch (Exception e) {

            Logger.error("Failed to handle post actions: " + e.getLocalizedMessage());
        }

        EventReporter.sendPromoClick(flow, "abbi://ok");
    }

    @Override
    public void onWalkthroughStop(PromotionFlow flow, boolean finished) {
        // Clears only while not connected; when connected, nothing is cleared here.
        if(!SdkStateManager.getInstance().isConnected())
            clearCurrent();
    }

    /**
     * After 500 ms on the BackgroundExecutor, this runs each action whose type is post_action and
     * whose action is SAFE_START with a non-null URL through handleLinkAction. Other actions are
     * ignored.
     */
    public void runPostActions(final WMPromotionObject promotionEvent) {

        BackgroundExecutor.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    if (promotionEvent != null) {
                        for (int i = 0; i < promotionEvent.getPromotionActions().size(); i++) {

                            PromotionAction promotionAction = promotionEvent.getPromotionActions().get(i);

                            if (promotionAction.getType() != null && promotionAction.getType().equals("post_action")) {

                                long promotionId = promotionEvent.getPromotionId();

                                String action = promotionAction.getAction();

                                if (action != null && action.equals("SAFE_START")) {

                                    String link = promotionAction.getUrl();
                                    Logger.info("Campaign %s has post action CTA %s", promotionId, link);

                                    if (link != null) {
                                        handleLinkAction(link, promotionEvent);
                                    }
                                }
                            }
                        }

                        // After the post actions, the player is released if it belongs to this
                        // walkthrough, which lets decide2 pick new promotions again.
                        if (walkthrough != null && promotionEvent.isWalkthrough() && promotionEvent.getPromotionId() == walkthrough.getPromotionId()) {
                            walkthrough = null;
                        }
                    }

                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            }

        }, 500);
    }

    // PromotionController.PromotionCallback

    public void reportSlideImpression(WMPromotionObject promotion,
                                      int slideIndex,
                                      int slideCount,
                                      int childCount) {

        // Step positions come from indexOf on the flow's step list, so a step missing from the
        // list gives -1. Both stay null for non-walkthroughs or when no player exists.
        Integer currentStep = null;
        Integer previousStep = null;

        if (promotion.isWalkthrough()) {
            PromotionFlow wt = (PromotionFlow) promotion;

            if(walkthrough != null){
                currentStep = wt.getSteps().indexOf(walkthrough.getCurrentStep());
                previousStep = wt.getSteps().indexOf(walkthrough.getPreviousStep());
            }
        }

        EventReporter.sendSlideImpression( promotion, currentStep, previousStep, slideIndex, slideCount, childCount
        );
    }

    public void reportSlideClick(WMPromotionObject promotion,
                                 int slideIndex,
                                 int slideCount,
                                 int childCount) {

        // Computed the same way as in reportSlideImpression, so slide clicks and slide impressions
        // carry matching step indices.
        Integer currentStep = null;
        Integer previousStep = null;

        if (promotion.isWalkthrough()) {
            PromotionFlow wt = (PromotionFlow) promotion;

            if(walkthrough != null){
                currentStep = wt.getSteps().indexOf(walkthrough.getCurrentStep());
                previousStep = wt.getSteps().indexOf(walkthrough.getPreviousStep());
            }
        }

        EventReporter.sendSlideClick( promotion, currentStep, previousStep, slideIndex, slideCount, childCount
        );
    }

    @Override
    public void onShown() {


    }

    /**
     * Entry point for every CTA on a shown promotion. It clears the drawing flag and resets widget
     * state. CtaClickHandler then classifies the link and calls one of the four handlers below,
     * each capturing promotion and ctaId.
     */
    @Override
    public void onPromotionAction(final WMPromotionObject promotion,
                                  final String link,
                                  final long ctaId) {

        this.drawingPromotion = false;

        //clean widgets
        cleanWidgetsOf(promotion);

        CtaClickHandler.
                handleClick(ctaId,
                        link,
                        promotion,
                        new CtaClickHandler.CtaListener() {
                            @Override
                            public void onPrevStep() {

                                // Reports the click with type 0, destroys the current runner so
                                // the previous step can draw its own, then steps the player back.
                                // Non-walkthroughs ignore this callback.
                                if (promotion.isWalkthrough()) {

                                    try {
                                        if(walkthrough != null)
                                            EventReporter.sendStepClick((PromotionFlow) promotion,
                                                    walkthrough.getCurrentStep(),
                                                    walkthrough.getPreviousStep(),
                                                    0);

                                    }catch (Exception e){}


                                    if (walkthroughRunner != null) {
                                        walkthroughRunner.destroy();
                                        walkthroughRunner = null;
                                    }

                                    if(walkthrough != null)
                                        walkthrough.previousStep();
                                }
                            }

                            @Override
                            public void onLinkedPromotion(String promotionLabel) {

                                try {
                                    if (promotion.isWalkthrough()) {

                                        if(walkthrough != null)
                                            EventReporter.sendStepClick((PromotionFlow) promotion, walkthrough.getCurrentStep(), walkthrough.getPreviousStep(), 0);
                                    }

                                } catch (Exception e) {
                                    Logger.error("Failed to send Step Clk " + e.getMessage());
                                }

                                // For a linked promotion, this reports the click with the label
                                // and removes only the walkthrough runner. The player and the
                                // launcher stay as they are, and dismissal is announced only for
                                // shoutouts, native surveys and launchers.
                                EventReporter.sendPromoClickById(promotion, ctaId, promotionLabel);

                                if (walkthroughRunner != null) {
                                    walkthroughRunner.destroy();
                                    walkthroughRunner = null;
                                }

                                if (campaignListener != null && (promotion.isShoutout() || promotion.isNativeSurvey() || promotion.isLauncher()))
                                    notifyDismissed(promotion);
                            }

                            @Override
                            public void onNextStep() {

                                if (promotion.isWalkthrough()) {

                                    try {
                                        if(walkthrough != null) {
                                            PromotionFlow wt = (PromotionFlow) promotion;
                                            Promotion currentStep = walkthrough.getCurrentStep();
                                            if (currentStep!=null) {
                                                // The click type is 1 when the current step
                                                // auto-advances, and 0 otherwise.
                                                boolean isAutoAdvance = currentStep.getPromotionEventsData().isAutoAdvance();
                                                int clickTye = isAutoAdvance ? 1 : 0;
                                                EventReporter.sendStepClick(wt, currentStep, walkthrough.getPreviousStep(), clickTye);
                                            }
                                        }

                                    } catch (Exception e) {
                                    }

                                    if (walkthroughRunner != null) {
                                        walkthroughRunner.destroy();
                                        walkthroughRunner = null;
                                    }

                                    if(walkthrough != null) {
                                        walkthrough.nextStep();
                                    }
                                }
                            }

                            @Override
                            public void onClickHandled(String cta) {
                                try {

                                    if (promotion.isWalkthrough() && walkthrough!=null) {

                                        EventReporter.sendStepClick((PromotionFlow) promotion, walkthrough.getCurrentStep(), walkthrough.getPreviousStep(), 0);

                                    }

                                } catch (Exception e) {
                                    Logger.error("Failed to send Step Clk " + e.getMessage());
                                }

                                // The launcher close is handled before clearCurrent, because
                                // clearCurrent never touches the launcher slot.
                                if (launcherRunner != null) {
                                    handleLauncherAction(cta, promotion);
                                }

                                clearCurrent();

                                EventReporter.sendPromoClickById(promotion, ctaId, cta);

                                PromotionManager2 cd = PromotionDataManager.getInstance().getPromoData();

                                // Removal here applies only to the never and maybe CTAs on
                                // non-sticky promotions.
                                if (cd != null && !promotion.getPromotionEventsData().isSticky() &&
                                        (cta.equals("abbi://never") ||
                                        cta.equals("abbi://maybe"))) {
                                    cd.removePromotion(promotion.getPromotionId());
                                }

                                if (campaignListener != null && (promotion.isShoutout() || promotion.isNativeSurvey() || promotion.isLauncher()))
                                    notifyDismissed(promotion);
                            }
                        });
    }

    /**
     * Follows a CTA link. A promotion link clears the current promotion and opens the linked one
     * as CONNECT_TO_CAMPAIGN, but only when the source has an experience type. A safe-start link
     * clears and opens it under the SWT display name. Any other link does nothing here.
     */
    public void handleLinkAction(String link, WMPromotionObject promotion) {

        if (CtaClickHandler.isPromotionLink(link)) {

            clearCurrent();

            ModeTypes.ExperienceType cls = promotion.getCls();

            if (cls != null) {
                CtaClickHandler.openLinkedPromotion(
                        link,
                        PromptConfig.PromptType.CONNECT_TO_CAMPAIGN,
                        promotion.getPromotionId(),
                        cls.getDisplayName()
                );
            }

        } else if (CtaClickHandler.isSafeStart(link)) {

            clearCurrent();

            CtaClickHandler.openSafeStart(
                    link,
                    PromptConfig.PromptType.CONNECT_TO_CAMPAIGN,
                    promotion.getPromotionId(),
                    ModeTypes.ExperienceType.SWT.getDisplayName()
            );
        }
    }

    /**
     * A dismissed step is redrawn: the runner is destroyed and the player, if any, replays its
     * current step.
     */
    @Override
    public void onDismissed() {

        // nullify the runner
        if (walkthroughRunner != null) {
            walkthroughRunner.destroy();
            this.walkthroughRunner = null;
        }

        if (walkthrough != null) {
            walkthrough.replayCurrentStep();
        }
    }

    // EventBus.BroadcastListener

    @Override
    public void onEvent(final String eventName, final Bundle args) {

        // Handling is posted through RealtimeManager's data store, the same path reloadPromotions
        // uses for decide2, instead of running on the caller's thread.
        RealtimeManager.getInstance().getDataStore().post(new Runnable() {
            @Override
            public void run() {
                Logger.debug("onBroadcastEvent() run() = called with key: %s", eventName);

                switch (eventName) {
                    case "walkme.sdk.PROMOTION_CALL_DISMISS":
                        clearCurrent();
                        break;

                    case "walkme.sdk.DATA_FETCHED":
                        dataFetchPending.set(false);
                        break;

                    case "walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED":
                        Logger.debug("onBroadcastEvent() called with event: Events.BUS_KEY_SAFE_START_URL_EXECUTED");
                        break;
                    // Tears down both runners. A running walkthrough replays its step, and
                    // otherwise the pending flags are reset. configChanged makes the next decide2
                    // pass call showPending.
                    case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":

                        Logger.debug("onBroadcastEvent() called with event: Events.BUS_KEY_CONFIGURATION_CHANGE");
                        configChanged = true;

                        if (walkthroughRunner != null) {
                            walkthroughRunner.destroy();
                            walkthroughRunner = null;
                        }

                        dismissLauncher();

                        if(walkthrough != null) {
                            walkthrough.replayCurrentStep();
                        }
                        else{
                            PromotionDataManager.getInstance().resetPendingFlags();
                        }
                        break;

                    case "walkme.sdk.SCREEN_CHANGED":

                        // A screen change hides and destroys the step runner and the launcher and
                        // clears the drawing flag. The player is not cleared.
                        Logger.debug("onBroadcastEvent() called with event: Events.BUS_KEY_SCREEN_CHANGED");

                        if (walkthroughRunner != null) {

                            walkthroughRunner.hideViews();

                            if (walkthroughRunner != null) {
                                walkthroughRunner.destroy();
                            }

                            walkthroughRunner = null;

                            drawingPromotion = false;
                        }

                        dismissLauncher();

                        break;
                    case "walkme.sdk.DESTROY_ALL_CAMPAIGNS":

                        // Waits 100 ms on the handling thread before destroying the step runner,
                        // every pooled web view and the launcher.
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }

                        if (walkthroughRunner != null) {
                            walkthroughRunner.destroy();
                            walkthroughRunner = null;
                        }

                        WebViewPool.getInstance().destroyAll();

                        dismissLauncher();

                        break;
                    case "walkme.sdk.PROMOTION_DESTROYED":

                        break;
                    default:
                        Logger.debug("onBroadcastEvent() called with event: Events.DEFAULT");
                        break;
                }
            }
        });
    }

    //UTILS

    public void clearCurrent() {

        // Resets the walkthrough side: the runner, the current promotion, the drawing flag and the
        // player. The launcher, pendingWalkthrough and any pending API trigger are kept.
        if (this.walkthroughRunner != null) {
            walkthroughRunner.destroy();
            walkthroughRunner = null;
        }

        lastPromotion = null;

        drawingPromotion = false;

        if(this.walkthrough != null ){
            walkthrough.clear();
            this.walkthrough = null;
        }
    }

    public void clearPendingWalkthrough() {
        this.pendingWalkthrough = null;
    }

    public void resumeWalkthrough() {
        // Advances the stored player one step. It does nothing without a player.
        if (walkthrough != null) {
            walkthrough.nextStep();
        }
    }

    public WMPromotionObject getCurrentPromotion() {
        return lastPromotion;
    }

    public void reloadPromotions() {
        // Queues a decision pass through the data store, using the current sampling state. This is
        // the only path to decide2 in this class.
        RealtimeManager.getInstance().getDataStore().post(new Runnable() {
            @Override
            public void run() {
                decide2(RealtimeManager.getInstance().getState());
            }
        });
    }

    public void setCampaignListener(ABBI.WMCampaignInfoListener campaignListener) {
        this.campaignListener = campaignListener;
    }

    /**
     * Presents a promotion under a prompt type, which is recorded first so that events carry it.
     * Walkthroughs go through selectStepAndPlay, with a start from step 0 as a fallback for sticky
     * ones if that reports failure. Other promotions are registered as pending, announced to the
     * host while not connected, and shown.
     */
    public boolean presentWithTrigger(WMPromotionObject promotion, PromptConfig.PromptType source) {


        promotion.getPromotionEventsData().setPromptType(source);

        if (promotion.isWalkthrough()) {

            boolean success = selectStepAndPlay((PromotionFlow) promotion);

            if (!success) {

                if (promotion.getPromotionEventsData().isSticky()) {
                    success = startWalkthrough((PromotionFlow) promotion, 0);
                }
            }

            return success;
        }

        // A launcher becomes the pending promotion read by isSwtLauncherActive and
        // refreshActiveStep. Any other promotion goes to the pending launcher slot and becomes the
        // current promotion.
        if (promotion.isLauncher()) {
            PromotionDataManager.getInstance().setPendingPromotion(promotion);
        } else {
            PromotionDataManager.getInstance().setPendingLauncherPromotion(promotion);
            lastPromotion = promotion;
        }

        if(!SdkStateManager.getInstance().isConnected())
            notifyPresented(promotion);

        showPromotion(promotion);

        return true;
    }

    public boolean isRunnerActive() {
        return walkthroughRunner != null;
    }

    public boolean isLauncherActive(){
        return launcherRunner != null;
    }

    private void handleLauncherAction(String link, WMPromotionObject promotion) {
        try {

            if (launcherRunner != null) {
                boolean shouldCloseLauncher = link.equals("abbi://close");

                if (shouldCloseLauncher) {

                    PromotionManager2 cd = PromotionDataManager.getInstance().getPromoData();

                    if (cd != null) {
                        cd.removeLaunchPromotion(promotion.getPromotionId());
                    }

                    PromotionDataManager.getInstance().clearPendingPromotion();

                    dismissLauncher();
                }
            }

        } catch (Exception e) {
            Logger.error("Can't check If Need To Dismiss Launcher, error is: " + e.getMessage());
        }
    }

    public void addWalkthroughListener(WalkthroughPlayer.WalkthroughListener listener ){
        // Listeners attach only to a player that already exists. A call made before a walkthrough
        // starts is dropped.
        if(walkthrough != null){
            walkthrough.addListener(listener);
        }
    }
}
