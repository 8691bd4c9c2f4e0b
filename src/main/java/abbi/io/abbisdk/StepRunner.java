/*
 * Runs one step at a time. It builds a Trigger for the step's type and posts it on
 * BackgroundExecutor after the trigger's delay. The trigger's outcome is then routed to the Host.
 * pendingStep both marks a step as in progress and is the runnable that is reposted on retry.
 * runStep ignores calls while it is set, and cancel clears it. The trigger's priority is the
 * attempt budget: each cancellation spends one and reposts the same runnable until none remain. A
 * result clears pendingStep and calls the Host method chosen by the step type.
 */
package abbi.io.abbisdk;

public class StepRunner {

    /**
     * Attempts remaining for the pending step; seeded from the trigger's priority, or 0 for type-6
     * steps.
     */
    private int retryCount;
    private int retryDelay;
    /**
     * Non-null while a step is scheduled or waiting for its trigger to report; it is the guard for
     * runStep and the runnable reposted on retry.
     */
    private Runnable pendingStep;
    /**
     * Screen recorded when the last result arrived; triggers read it through
     * StepCallback.currentScreen.
     */
    private String lastScreen = null;
    private Host host;

    public StepRunner(Host host) {
        this.host = host;
    }

    /**
     * Clearing the guard lets the next runStep start and stops onStepCancelled from reposting;
     * nothing is removed from the executor, so an already-posted runnable still runs.
     */
    public void cancel() {
        pendingStep = null;
    }

    public synchronized void runStep(final Promotion step) {
        // A step requested while another is pending is dropped, not queued.
        if (pendingStep != null) {
            return;
        }

        final Trigger trigger = TriggerFactory.createTrigger(step.getStepType());
        // Runs allowed are the priority or at least one: priority 40 gives 40 runs, because the
        // 40th cancellation brings the count to 0; priority 0 drops to -1 after the first run.
        retryCount = step.isStepType6()
                ? 0
                : trigger.getPriority();

        // The same delay spaces the first run and each retry, for example 500 ms for tooltip
        // steps; type-6 steps run with none.
        retryDelay = !step.isStepType6()
                ? trigger.getDelay()
                : 0;

        pendingStep = new Runnable() {
            @Override
            public void run() {
                try {
                    trigger.execute(step, new StepCallback() {
                        @Override
                        public void onStepCancelled() {
                            // try again while attempts remain
                            retryCount--;
                            boolean retry = retryCount > 0;
                            if (retry && pendingStep != null) {
                                BackgroundExecutor.postDelayed(pendingStep, retryDelay);
                            } else {
                                cancel();
                            }

                            // The host hears about every cancellation; true means attempts
                            // remained, false means the step ran out.
                            host.onWalkthroughEnd(retry);
                        }

                        @Override
                        public Promotion currentStep() {
                            // Returns the host's next step, not the step being run.
                            return host.getNextStep();
                        }

                        @Override
                        public String currentScreen() {
                            return lastScreen;
                        }

                        @Override
                        public void onStepResult(ActionResult action) {
                            // Captured before dispatch so currentScreen reports the screen on
                            // which this step completed.
                            lastScreen = AnalyticsManager.getInstance().getCurrentView();
                            // The guard is cleared before dispatch because host handlers can start
                            // the next step through runStep, which would otherwise be ignored.
                            cancel();
                            // Step types not listed here, such as 6, only clear the guard and
                            // record the screen.
                            switch (step.getStepType()) {
                                case 0:
                                case 1:
                                    host.onStepAction(action);
                                    break;
                                case 2:
                                    host.refreshStep();
                                    break;
                                case 3:
                                case 4:
                                    host.finishStep();
                                    break;
                                case 5:
                                    host.onStepDone(action);
                                    break;
                                case 7:
                                    host.onStepMessage();
                                    break;
                            }
                        }
                    });
                } catch (Exception e) {
                    // Only exceptions thrown synchronously by execute land here; the run is
                    // abandoned without notifying the host.
                    Logger.error(e.toString());
                    cancel();
                }
            }
        };

        BackgroundExecutor.postDelayed(pendingStep, retryDelay);
    }

    /**
     * Implemented by WalkthroughPlayer, which advances the flow from these callbacks.
     */
    public interface Host {
        void onStepAction(ActionResult action);

        void onWalkthroughEnd(boolean success);

        void onStepDone(ActionResult action);

        void refreshStep();

        void finishStep();

        void onStepMessage();

        Promotion getNextStep();
    }

    /**
     * Triggers report back through onStepResult or onStepCancelled; the other two methods give
     * them context.
     */
    public interface StepCallback {

        void onStepResult(ActionResult result);

        void onStepCancelled();

        Promotion currentStep();

        String currentScreen();
    }
}
