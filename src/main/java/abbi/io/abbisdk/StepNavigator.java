/*
 * Walks outward from a touched element one level at a time, so a capture can move to the element's
 * containers and back. For native views a level is the number of parent hops from the touched
 * view; for WebView content each level is an element from WebViewBridge, cached in steps so that
 * going back reuses it. startAt sets the starting point, next and previous change stepIndex and
 * report each new target to NavigatorCallback, and tryLoadStep turns the current target into
 * currentStep. pauseIndex records the level where the walk reached the top of the hierarchy.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StepNavigator {
    public interface NavigatorCallback {
        void onStepHighlight(WeakReference<View> target, RectF frame, boolean firstStep);
        void onNavigationEnd();
    }

    public interface StepListener {
        void onFinished();
        void onStepReady(ElementInfo element, boolean isStepBeforePause);
    }

    private NavigatorCallback callback;
    private WeakReference<View> targetRef;
    /**
     * Levels above the touched element; 0 is the element itself.
     */
    private int stepIndex;
    /**
     * -1 until the top is reached; levels from this index on are no longer before the pause.
     */
    private int pauseIndex = -1;
    /**
     * Web elements by level, filled by startAt when digValue is true and by advanceStep as it asks
     * the bridge for parents.
     */
    private List<ElementInfo> steps;
    private ElementDescription currentStep;

    public StepNavigator(NavigatorCallback callback) {
        this.callback = callback;
        steps = new ArrayList<>();
    }

    /**
     * Climbs stepIndex parents from the touched view, e.g. index 2 gives the grandparent, and
     * returns null if the chain ends first. When the result's parent is not a View, the top of the
     * view tree is reached and pauseIndex is set to this level. WebViews skip the climb and are
     * returned as they are. With updateView the callback is told even when the result is null.
     */
    private View resolveTarget(boolean updateView) {
        View target = null;

        if(targetRef != null)
            target = targetRef.get();

        if(target != null && !(target instanceof WebView)) {
            try {
                for (int i = 0; i < stepIndex; i++) {
                    if(target == null || target.getParent() == null)
                        return null;
                    ViewParent parent = target.getParent();
                    target = (View) parent;
                }
            }
            catch (Exception ex) {
                Logger.error(ex.getMessage());
            }

            boolean isRootOfNewLevel = false;
            if(target.getParent() != null)
                isRootOfNewLevel = target.getParent() instanceof View;

            if(!isRootOfNewLevel)
                pauseIndex = stepIndex;
        }

        if(updateView)
            callback.onStepHighlight(new WeakReference<View>(target), null, true);

        return target;
    }

    /**
     * Web counterpart of resolveTarget; it returns early if the touched view was collected. A
     * level already in steps is shown from the cache; a level at the end asks the bridge through
     * findParentElement and appends the result. Example: with digValue true, startAt stores level
     * 0, so next at index 1 fetches and stores steps[1]. A null bridge element is ignored, and
     * onFinished ends navigation.
     */
    private void advanceStep(){
        if(targetRef != null && targetRef.get() == null)
            return;
        if(stepIndex < 0) {
            stepIndex = 0;
            return;
        }
        if(stepIndex < steps.size()) {
            ElementInfo step = steps.get(stepIndex);
            // Same rule as isBeforePause.
            boolean isStepBeforePause = pauseIndex == -1 || stepIndex < pauseIndex;
            showStep(step, isStepBeforePause);

            RectF rect = step.getFrame();
            callback.onStepHighlight(new WeakReference<View>(null), rect, true);
        }
        else {
            WebViewBridge.getInstance().findParentElement(new StepListener() {
                @Override
                public void onFinished() {
                    callback.onNavigationEnd();
                }

                @Override
                public void onStepReady(ElementInfo element, boolean isStepBeforePause) {
                    if(element != null) {
                        showStep(element, isStepBeforePause);
                        steps.add(element);

                        RectF rect = element.getFrame();
                        callback.onStepHighlight(new WeakReference<View>(null), rect, true);
                    }
                }
            });
        }
    }

    /**
     * Makes webElem the current step, tagged with the current activity and analytics screen.
     * Passing false marks the current level as the pause point.
     */
    public void showStep(ElementInfo webElem, boolean isStepBeforePause){
        Activity currentActivity = SdkCore.getInstance().getCurrentActivity();
        currentStep = new ElementDescription();
        currentStep.setWebElemDesc(webElem);
        if(currentActivity != null)
            currentStep.setActivity(currentActivity.getClass().getCanonicalName());
        currentStep.setScreen(AnalyticsManager.getInstance().getCurrentView());
        if(!isStepBeforePause)
            pauseIndex = stepIndex;
    }

    /**
     * Resets to level 0 and reports the first target; pauseIndex and currentStep from an earlier
     * walk stay unless reset ran first. For a WebView the tap is converted to page coordinates by
     * subtracting the view's window location, e.g. a tap at (500, 900) on a WebView at (0, 200)
     * queries (500, 700). The found element becomes currentStep, and digValue decides whether
     * steps keeps it or is cleared. Exceptions are swallowed.
     */
    public void startAt(WeakReference<View> targetRef, int x, int y, boolean digValue) {
        this.targetRef = targetRef;
        stepIndex = 0;

        try{
            if(targetRef.get() instanceof WebView){
                int[] coords = ViewLocator.getWindowLocationOf(targetRef);
                int pageX = x - coords[0];
                int pageY = y - coords[1];
                WebViewBridge.getInstance().findElementAt(pageX, pageY, new WebViewBridge.ElementCallback() {
                    @Override
                    public void onNoElement() {
                        callback.onNavigationEnd();
                    }

                    @Override
                    public void onElementFound(CampaignItem request) {
                        try{
                            if(request == null || request.getData() == null)
                                return;
                            showStep(request.getData().getWebElemDesc(), true);
                            if(digValue)
                                steps.add(request.getData().getWebElemDesc());
                            else
                                steps.clear();

                            RectF rect = null;
                            if(request.getData().getWebElemDesc() != null)
                                rect = request.getData().getWebElemDesc().getFrame();

                            callback.onStepHighlight(new WeakReference<View>(null), rect, digValue);
                        }
                        catch(Exception ex){

                        }
                    }
                });
            }
            else{
                // A touched view whose parent is not a View is already the top, so the pause
                // starts at level 0.
                boolean isRootOfNewLevel = false;
                if(targetRef.get() != null && targetRef.get().getParent() != null)
                    isRootOfNewLevel = targetRef.get().getParent() instanceof View;

                if(!isRootOfNewLevel)
                    pauseIndex = stepIndex;

                callback.onStepHighlight(this.targetRef, null, digValue);
            }
        }
        catch(Exception ex){

        }
    }

    /**
     * False when the touched view is gone, when a WebView walk has no element from the bridge yet,
     * or when the climb or the describing fails. For native views it rebuilds currentStep from the
     * resolved target; for WebViews it leaves currentStep as the bridge callback set it.
     */
    public boolean tryLoadStep() {
        if(targetRef == null || targetRef.get() == null)
            return false;

        if(targetRef.get() instanceof WebView && currentStep == null)
            return false;

        View target = resolveTarget(false);
        if(target == null)
            return false;

        if(!(target instanceof WebView)) {
            try {
                currentStep = ViewElementDescriber.describeView(target, true);
            }
            catch (Exception ex) {
                Logger.error(ex.toString());
                return false;
            }
        }

        return true;
    }

    /**
     * Can also set pauseIndex, as a side effect of resolveTarget.
     */
    public View getTarget() {
        return resolveTarget(false);
    }

    public ElementDescription getCurrentStep() {
        return currentStep;
    }

    public void next() {
        // The index can go negative on previous(). With a negative index the parent loop does not
        // run, and advanceStep moves the index back to 0 before any list lookup.
        stepIndex++;

        // A web current step moves through bridge elements; otherwise the native parent chain is
        // resolved again and reported.
        if(currentStep != null && currentStep.hasWebElemDesc())
            advanceStep();
        else
            resolveTarget(true);
    }

    public void previous() {
        // On the native path the index stays at -1 after going back from 0, so getStepIndex
        // reports -1 until next.
        stepIndex--;

        if(currentStep != null && currentStep.hasWebElemDesc())
            advanceStep();
        else
            resolveTarget(true);
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public boolean isBeforePause() {
        // -1 means no top has been reached, so every level counts as before the pause.
        return pauseIndex == -1 || stepIndex < pauseIndex;
    }

    /**
     * Clears the walk, including the cached web elements; the callback is kept so the navigator
     * can be reused.
     */
    public void reset() {
        targetRef = null;
        currentStep = null;
        stepIndex = 0;
        pauseIndex = -1;
        steps.clear();
    }
}
