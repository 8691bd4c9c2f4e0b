/*
 * Finds the target view of a tooltip step and reports the FindResult. When the view cannot be
 * found, it cancels so that StepRunner retries, normally up to 40 runs 500 ms apart. Elements that
 * carry a web element description are first resolved asynchronously by
 * ViewFinder.findElementAsync. The web description found there is copied into the campaign element
 * before the native view search. Other elements are searched directly in the current activity. The
 * callback is held weakly, and each report first checks that it is still reachable.
 */
package abbi.io.abbisdk;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class TooltipStep implements Trigger {

    /**
     * Replaced on every execute; each report checks both the reference and its referent before
     * calling it.
     */
    private WeakReference<StepRunner.StepCallback> callback;

    @Override
    public int getPriority() {
        return 40;
    }

    @Override
    public int getDelay() {
        return 500;
    }

    @Override
    public void execute(Promotion step, StepRunner.StepCallback callback) {
        this.callback = new WeakReference(callback);

        StepElement stepElement = step.getElement();
        // With no step element, neither a result nor a cancellation is reported, so the runner
        // keeps the step pending.
        if (stepElement != null) {
            ElementDescription element = stepElement.getData();
            if (element != null && element.hasWebElemDesc()) {
                showRemoteTooltip(step);
            } else {
                showTooltip(step);
            }
        }
    }

    private void showTooltip(Promotion step) {
        try {
            StepElement element = step.getElement();
            if (element != null) {
                WeakReference<Activity> currentActivity = new WeakReference(SdkCore.getInstance().getCurrentActivity());
                FindResult findResult = ViewFinder.findView(currentActivity, element, !step.isScroll(), true);
                // A null or not-found result both count as not found and cancel, spending one of
                // the runner's attempts.
                if (findResult != null && findResult.isFound()) {

                    if (callback != null && callback.get() != null) {
                        callback.get().onStepResult(findResult);
                    }

                } else {
                    // Tooltip step view not found
                    if (callback != null && callback.get() != null) {
                        callback.get().onStepCancelled();
                    }

                }
            }
        } catch (Exception ex) {
            // Exceptions are treated like a missing view, so they also lead to a retry.
            Logger.error(ex.toString());
            // Tooltip step view not found
            if (callback != null && callback.get() != null) {
                callback.get().onStepCancelled();
            }
        }
    }

    private void showRemoteTooltip(final Promotion step) {

        final CampaignItem campaign = step.getElement();

        // Returns without reporting a result or a cancellation.
        if (campaign == null) {
            return;
        }

        ViewFinder.findElementAsync(campaign, !step.isScroll(), new ViewFinder.FindCallback() {
            @Override
            public void onResult(FindResult localResult) {

                try {
                    if (localResult != null) {
                        if (localResult.isFound()) {

                            ElementDescription cElement = campaign.getData();
                            ElementDescription lElement = localResult.getCampaignItem().getData();

                            if (cElement != null && lElement != null) {
                                // Updates the campaign's element in place with the web description
                                // found on screen, before the native search below runs.
                                cElement.setWebElemDesc(lElement.getWebElemDesc());
                            }

                            StepElement stepElement = step.getElement();
                            if (stepElement != null) {
                                WeakReference<Activity> currentActivity = new WeakReference(SdkCore.getInstance().getCurrentActivity());
                                // This second search is passed on as the result without checking
                                // isFound, unlike showTooltip.
                                FindResult findResult = ViewFinder.findView(currentActivity, stepElement, !step.isScroll(), true);


                                if (callback != null && callback.get() != null) {
                                    callback.get().onStepResult(findResult);
                                }

                            }

                        } else {
                            // Tooltip step view not found
                            if (callback != null && callback.get() != null) {
                                callback.get().onStepCancelled();
                            }

                        }

                    } else {
                        // Tooltip step view not found
                        if (callback != null && callback.get() != null) {
                            // A null async result counts as not found and cancels, like the
                            // not-found branch above.
                            callback.get().onStepCancelled();
                        }
                    }
                } catch (Exception ex) {
                    // Tooltip step view not found
                    if (callback != null && callback.get() != null) {
                        callback.get().onStepCancelled();
                    }
                }
            }
        });
    }
}
