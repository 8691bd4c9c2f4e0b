/*
 * Drives a PromotionFlow step by step through a StepRunner and reports progress to
 * WalkthroughListeners. In list mode steps are addressed by position. In SWT mode, chosen by
 * promotion.isSWT(), steps are addressed by id and linked by next-step ids. Starting picks a first
 * step and playStep hands each step to the runner, whose Host callbacks here advance, branch, stop
 * or message the listeners. currentIndex and targetIndex detect the first step's completion, which
 * sends onWalkthroughStart. resetState cancels the runner and clears the position but keeps the
 * promotion.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WalkthroughPlayer implements StepRunner.Host {

    /**
     * A list position in list mode and a step id in SWT mode.
     */
    private int currentIndex;
    /**
     * The starting index; a step result arriving while currentIndex still equals it sends
     * onWalkthroughStart.
     */
    private int targetIndex;
    private PromotionFlow promotion;
    private ArrayList<WalkthroughListener> listeners = new ArrayList();
    /**
     * Evaluators are only added here, which keeps each one referenced while its lookup is pending.
     */
    private ArrayList<StepExpressionEvaluator> pendingLookups = new ArrayList();
    /**
     * Set once onWalkthroughStart has gone out. Until then nextStep replays the current step, and
     * its value is passed to onWalkthroughStop as wtStarted.
     */
    private boolean listenersNotified = false;
    /**
     * Set when nextStep runs out of steps; resetState leaves it set, and only startWalkthroughAt
     * clears it.
     */
    private boolean finished = false;
    private boolean swtMode = false;

    /**
     * playStep moves the current step here before replacing it.
     */
    private Promotion previousStep;
    private Promotion currentStep;

    private StepRunner stepRunner;

    WalkthroughPlayer(WalkthroughListener listener) {
        listeners.add(listener);
        previousStep = null;
        currentStep = null;
        stepRunner = new StepRunner(this);
    }

    /**
     * In SWT mode this returns the initial step id. In list mode it returns the first index whose
     * step qualifies. A step qualifies when it has a start point (if nested steps are required),
     * when its filter view is the current screen, or when it is of type 2. It must also be
     * non-modal or have a screen mode matching the current one. For steps [A on another screen, B
     * filtered to the current screen and non-modal], the result is 1. It returns null when nothing
     * matches or on an exception.
     */
    static Integer findRelevantStepIndex(PromotionFlow promotion, boolean nestedStepRequired) {
        try {
            if (promotion.isSWT()) {
                return promotion.getInitialStepId();
            } else {
                for (int i = 0; i < promotion.getStepCount(); i++) {
                    Promotion step = promotion.getStep(i);
                    boolean hasNestedStep = step != null && step.hasStartPoint();
                    if (step != null && (nestedStepRequired && hasNestedStep || step.getFilterView() != null && AnalyticsManager.getInstance().isInScreen(step.getFilterView()) || step.isStepType2()) && (!step.isModal() || step.getElement() != null && step.getElement().getData() != null && ViewUtils2.getCurrentScreenMode() == step.getElement().getData().getScreenMode()))
                        return i;
                }
            }
        } catch (Exception ignored) {
            Logger.error(ignored.getMessage());
        }

        return null;
    }

    private void playStepAtIndex2(int index) {
        if (promotion == null) {
            Logger.error("playStepAtIndex() called with empty step object at index: " + index);
            return;
        }

        Promotion wtStepObject = null;
        if (swtMode) {
            // The index is a step id in SWT mode and a list position otherwise.
            wtStepObject = promotion.getStepById(index);
        } else {
            wtStepObject = promotion.getStep(index);
        }

        // If the step is not found or the promotion has no current step, nothing is played and no
        // listener is told.
        if (wtStepObject != null && promotion != null && promotion.getCurrentStep() != null) {
            // Sets the priority on the promotion's current step, the one being left, to SKIPPABLE
            // or DEFAULT according to its skippable flag.
            promotion.getCurrentStep().getPromotionEventsData().setPriority(promotion.getCurrentStep().getPromotionEventsData().isSkippable() ? PromptConfig.PromptPriority.SKIPPABLE : PromptConfig.PromptPriority.DEFAULT);
            currentIndex = index;
            // Keeps the promotion's current step id in line with the player, since getNextStep
            // reads it.
            promotion.setCurrentStepId(currentIndex);
            playStep(wtStepObject);
        }
    }

    /**
     * Forward in SWT mode follows the current step's next id, giving -1 when it has none. Backward
     * in SWT mode returns the current step's uuid and does not walk back. In list mode forward is
     * +1, so it can be past the end, and backward is the list position of the current step, or
     * one less than the index when that step is not in the list.
     */
    private int getAdjacentIndex(boolean moveForward) {
        int stepIndex = -1;
        if (swtMode) {
            if (moveForward && promotion != null && promotion.getCurrentStep() != null) {
                stepIndex = promotion.getCurrentStep().getNextStepId() != null ? promotion.getCurrentStep().getNextStepId() : -1;
            } else if (currentStep != null) {
                stepIndex = currentStep.getStepUuid();
            }
        } else {
            stepIndex = moveForward ? currentIndex + 1 : currentIndex - 1;
            for (int i = 0; !moveForward && promotion != null && i < promotion.getStepCount(); i++) {
                // Matches by identity, not equals.
                if (promotion.getStep(i) == currentStep) {
                    stepIndex = i;
                    break;
                }
            }
        }

        return stepIndex;
    }

    private void startWithRelevantStep(final PromotionFlow promotion) {
        try {
            if (promotion.isSWT()) {
                // SWT starts are posted to the background executor after 100 ms instead of running
                // on the caller's thread.
                BackgroundExecutor.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startFromStepId(promotion);
                    }
                }, 100);
            } else {
                final Integer relevantStepIndex = findRelevantStepIndex(promotion, true);
                // In list mode, when no step qualifies, nothing starts and no listener is
                // notified.
                if (relevantStepIndex != null) {
                    // The logged index is one-based.
                    Logger.info("Walkthrough will start from relevant step index (%s)", relevantStepIndex + 1);
                    // A start past the first step is marked RELEVANT: index 2 gets RELEVANT, index
                    // 0 gets DEFAULT.
                    promotion.getStep(relevantStepIndex).getPromotionEventsData().setPriority(relevantStepIndex > 0 ? PromptConfig.PromptPriority.RELEVANT : PromptConfig.PromptPriority.DEFAULT);
                    startWalkthroughAt(promotion, relevantStepIndex);
                }
            }
        } catch (Exception e) {
            Logger.error("failed to getStartStep " + e.getMessage());
        }
    }

    private void startFromStepId(final PromotionFlow promotion) {
        try {
            final HashMap<String, Boolean> results = new HashMap();

            final JSONObject startPoint = promotion.getStartPoint();
            if (startPoint != null) {
                // Builds the flow graph from the steps keyed by id, starting at the initial step;
                // its node ids give the order used below.
                FlowGrid flowGrid = new FlowGrid(promotion.getStepsById(), promotion.getInitialStepId(), 0, promotion.getPromotionEventsData().isRefreshDisabled());
                final List<Integer> nodeIds = flowGrid.getNodeIds();

                for (final Integer nodeId : nodeIds) {
                    String expressionField = startPoint.optString(String.valueOf(nodeId), null);
                    StepExpressionEvaluator evaluator = new StepExpressionEvaluator(expressionField, String.valueOf(nodeId), new StepExpressionEvaluator.ResultCallback() {
                        @Override
                        public void onResult(String expression, String stepId) {
                            Boolean jsResult = Boolean.parseBoolean(JsExpressionEvaluator.evaluate(expression));
                            results.put(stepId, jsResult);
                            // The start waits until every node has reported; results are keyed by
                            // the step id text.
                            if (results.size() == nodeIds.size()) {
                                // the last step whose start expression holds wins
                                for (int i = nodeIds.size() - 1; i >= 0; i--) {
                                    Boolean stepResult = results.get(String.valueOf(nodeIds.get(i)));
                                    if (stepResult != null && stepResult) {
                                        startWalkthroughAt(promotion, nodeIds.get(i));
                                        return;
                                    }
                                }

                                // With no true expression, the walkthrough starts at the initial
                                // step.
                                startWalkthroughAt(promotion, promotion.getInitialStepId());
                            }
                        }
                    });

                    pendingLookups.add(evaluator);
                    evaluator.evaluate(promotion.getPromotionId());
                }
            } else {
                startWalkthroughAt(promotion, promotion.getInitialStepId());
            }
        } catch (Exception e) {
            Logger.error("failed to getStartFromStepId " + e.getMessage());
            // Any exception while scheduling the lookups falls back to the initial step.
            startWalkthroughAt(promotion, promotion.getInitialStepId());
        }
    }

    public void addListener(WalkthroughListener listener) {
        // Null and already-registered listeners, compared with equals, are ignored.
        if (listener == null) {
            return;
        }

        if (listeners.contains(listener)) {
            return;
        }

        listeners.add(listener);
    }

    /**
     * Leaves the promotion, swtMode, finished and the listeners untouched.
     */
    private void resetState() {
        stepRunner.cancel();
        currentStep = null;
        previousStep = null;
        currentIndex = targetIndex = 0;
        listenersNotified = false;
    }

    public void startWalkthrough(PromotionFlow promotion) {
        // Reset runs first, so a start that finds no step still leaves the player cleared.
        resetState();

        if (promotion != null) {
            try {
                startWithRelevantStep(promotion);
            } catch (Exception e) {
                Logger.error("failed to start walkthrough " + e.getMessage());
            }
        } else {
            Logger.error("playWalkThrough() failed with wt promotion object == null!!");
        }
    }

    public void startWalkthroughAt(PromotionFlow promotion, Integer startIndex) {
        resetState();
        if (promotion != null) {
            swtMode = promotion.isSWT();
            finished = false;
            this.promotion = promotion;
            // startIndex is unboxed here, so it must be non-null.
            targetIndex = startIndex;
            currentIndex = targetIndex;

            this.currentStep = !swtMode ? promotion.getStep(startIndex) : promotion.getStepById(startIndex);
            promotion.setCurrentStepId(startIndex);
            // playStep copies currentStep into previousStep, and both hold this step here, so the
            // first transition reports the same step as start and end.
            playStep(currentStep);
        } else {
            Logger.error("playWalkThrough() failed with wt promotion object == null!!");
        }
    }

    /**
     * Runs for type 3 and 4 results. It notifies start if this is the first completion, sends the
     * click event, then advances.
     */
    private void completeWalkthrough() {
        if (promotion == null) {
            return;
        }

        if (currentIndex == targetIndex) {
            for (WalkthroughListener listener : listeners) {
                listener.onWalkthroughStart(promotion);
                // The flag is set inside the loop, so it changes only when at least one listener
                // is registered.
                listenersNotified = true;
            }
        }

        EventReporter.sendStepClick(promotion, currentStep, previousStep, 0);
        nextStep();
    }

    protected void playStep(Promotion step) {
        try {
            if (step != null && promotion != null) {
                previousStep = currentStep;
                currentStep = step;
                // Impressions are sent only for types 3, 4, 5 and 7.
                if (currentStep.getStepType() == 3 || currentStep.getStepType() == 4 || currentStep.getStepType() == 5 || currentStep.getStepType() == 7) {
                    EventReporter.sendStepImpression(promotion, currentStep, previousStep);
                }
                // The step fields have already moved even if the runner drops this step because
                // one is still pending.
                stepRunner.runStep(step);
                for (WalkthroughListener listener : listeners) {
                    // Sent each time a step is handed to the runner, right after scheduling, not
                    // when the flow ends.
                    listener.onWalkthroughFinish(promotion);
                }
            } else {
                Logger.error("PlayStep() called with empty step object or mWtPromotionObject is null");
            }
        } catch (Exception e) {
            Logger.error("failed to play step " + e.getMessage());
        }
    }

    @Override
    public void onStepAction(ActionResult action) {
        if (promotion == null) {
            return;
        }

        // Reached for type 0 and 1 results, and for type 2 through refreshStep.
        if (currentIndex == targetIndex) {
            for (WalkthroughListener listener : listeners) {
                listener.onWalkthroughStart(promotion);
                listenersNotified = true;
            }
        }

        for (WalkthroughListener listener : listeners) {
            if (previousStep != null && currentStep != null)
                listener.onStepTransition(promotion, previousStep, currentStep, (FindResult) action);
        }
    }

    void replayCurrentStep() {
        if (currentStep != null) {
            // playStep makes previousStep this same step too.
            playStep(currentStep);
        }
    }

    public void nextStep() {
        if (promotion == null || finished) {
            return;
        }

        // Until start listeners have been notified, advancing replays the current step instead.
        if (!listenersNotified && currentStep != null) {
            playStep(currentStep);
            return;
        }

        // In list mode with 3 steps, currentIndex 2 meets 2 >= 2 and the flow finishes. SWT mode
        // always takes this branch and finishes only when the current step has no next map and no
        // positive next id.
        if (swtMode || currentIndex >= (promotion.getStepCount() - 1)) {
            if (!swtMode || promotion.getCurrentStep() == null ||
                    (promotion.getCurrentStep().getNextStepMap() == null &&
                            (promotion.getCurrentStep().getNextStepId() == null || promotion.getCurrentStep().getNextStepId() <= 0))) {
                for (WalkthroughListener listener : listeners) {
                    // A null connected campaign tells listeners the flow has no further text step.
                    listener.onStepText(promotion, null);
                }

                finished = true;
                resetState();
                return;
            }
            // A step with a next-step map but no next id gets -1 here, and that id is passed on to
            // playStepAtIndex2.
            currentIndex = getAdjacentIndex(true);
        } else {
            currentIndex = currentIndex + 1;
        }

        playStepAtIndex2(currentIndex);
    }

    public void previousStep() {
        if (previousStep != null) {
            Promotion current = currentStep;
            // playStep later copies currentStep into previousStep, so after this call both refer
            // to the old previous step, and repeating the call replays it.
            currentStep = previousStep;
            previousStep = current;

            // Runs after the swap, so it looks up the old previous step: its list position, or its
            // uuid in SWT mode.
            Integer prevIndex = getAdjacentIndex(false);
            if (prevIndex != null) {
                currentIndex = prevIndex;
            }

            if (promotion != null) {
                promotion.setCurrentStepId(currentIndex);
            }
            playStep(currentStep);
        }
    }

    public void clear() {
        resetState();
    }

    public Promotion getCurrentStep() {
        return currentStep;
    }

    public Promotion getPreviousStep() {
        return previousStep;
    }

    public long getPromotionId() {
        // Returns -1 when no walkthrough has been started.
        return promotion == null ? -1 : promotion.getPromotionId();
    }

    @Override
    public void onWalkthroughEnd(boolean success) {
        if (promotion == null) {
            return;
        }

        for (WalkthroughListener listener : listeners) {
            if (currentStep != null)
                listener.onStepShown(promotion, currentStep);
        }

        if (!success) {
            for (WalkthroughListener listener : listeners) {
                listener.onWalkthroughStop(promotion, listenersNotified);
            }
            resetState();
        }
    }

    @Override
    public void onStepDone(ActionResult action) {
        if (promotion == null) {
            return;
        }

        if (currentIndex == targetIndex) {
            for (WalkthroughListener listener : listeners) {
                listener.onWalkthroughStart(promotion);
                listenersNotified = true;
            }
        }

        EventReporter.sendStepClick(promotion, currentStep, previousStep, 0);

        // A null action sends the click event but leaves the flow on the current step.
        if (action != null) {
            playStepAtIndex2(((YesNoOutcome) action).getNextStepId());
        }
    }

    @Override
    public Promotion getNextStep() {
        if (promotion == null) {
            return null;
        }

        if (!swtMode) {
            // The promotion's current step id is used as a position: at id 2 of 3 steps, index 3
            // is past the end and null is returned.
            int index = promotion.getCurrentStepId() + 1;
            if (index >= promotion.getStepCount()) {
                return null;
            }

            return promotion.getStep(index);
        }

        // This local reads the promotion's current step, not the player's currentStep field.
        Promotion currentStep = promotion.getCurrentStep();
        int nextStepId = -1;
        if (currentStep != null) {
            nextStepId = currentStep.getNextStepId() != null ? currentStep.getNextStepId() : -1;

            if (nextStepId > 0) {
                return promotion.getStepById(nextStepId);
            }
        }

        return null;
    }

    @Override
    public void refreshStep() {
        onStepAction(null);
    }

    @Override
    public void finishStep() {
        completeWalkthrough();
    }

    @Override
    public void onStepMessage() {
        // Reached for type 7 results; listeners get the current step's connected campaign, or null
        // when there is no step.
        if (promotion == null) {
            return;
        }

        String connectedCampaign = currentStep != null ? currentStep.getConnectedCampaign() : null;

        for (WalkthroughListener listener : listeners) {
            listener.onStepText(promotion, connectedCampaign);
        }
    }

    public interface WalkthroughListener {
        void onWalkthroughStart(PromotionFlow wm);

        void onStepShown(PromotionFlow wm, Promotion step);

        void onWalkthroughStop(PromotionFlow wm, boolean wtStarted);

        void onStepText(PromotionFlow wm, String connectedCampaign);

        void onStepTransition(PromotionFlow wm, Promotion startStep, Promotion endStep, FindResult findResult);

        void onWalkthroughFinish(PromotionFlow wm);
    }
}
