/*
 * Handles the step-capture screen of a walkthrough editor. The capture overlay reports a chosen
 * view through onElementReady, or onResume picks up a stored capture result. captureView wraps
 * that view in a WalkthroughElement and writes a new Promotion built from it. For flows where
 * isSWT is true the step goes into the id-keyed step map (applyStepToMap); otherwise it goes into
 * the ordered step list (applyStepToList). captureMode chooses the edit: 1 replaces a step, while
 * 2 and 3 insert one in the list path. A StepEditor for the resulting step is then pushed,
 * carrying the shared screenshot map.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CaptureStepPresenter extends BasePowerModeController implements CaptureOverlay.CaptureListener, BubbleActionListener, PreciseCaptureListener {

    /**
     * captureMode chooses replace (1) or insert (2, 3). stepIndex picks the template step, and in
     * the map path it is also the map key and the screenshot key. insertIndex is the list position
     * handed to applyStepToList.
     */
    private int captureMode, stepIndex, insertIndex;
    private PromotionFlow walkthrough;
    private CaptureOverlay captureHelper;
    /**
     * The constructor replaces this empty default with the caller's map when one is given.
     * Screenshots taken here are added to that map and passed on to StepEditor.
     */
    private HashMap<String, byte[]> screenshots = new HashMap<>();


    public CaptureStepPresenter(final SdkContext sdkContext, final PromotionFlow wtFlow,
                                final int stepIndex, final int insertIndex, final int captureMode,
                                final HashMap<String, byte[]> screenshots) {
        super(sdkContext);
        captureHelper = new ElementCaptureOverlay(this);

        this.stepIndex = stepIndex;
        this.insertIndex = insertIndex;
        this.captureMode = captureMode;
        this.walkthrough = wtFlow;
        if (screenshots != null) {
            this.screenshots = screenshots;
        }
    }

    /**
     * Builds a new Promotion from a template step and the captured element, writes it at stepNo,
     * and returns the index the StepEditor should open. Any exception, such as an index out of
     * range, is logged, and the current stepNo is returned as it stands.
     */
    private int applyStepToList(final WalkthroughElement walkthroughElement, int stepNo,
                                final int captureMode, final String pendingName) {
        try {
            List<Promotion> steps = walkthrough.getSteps();
            Promotion oldStep = steps.get(stepIndex);
            // Fall back to the first modal step of the list
            if (!oldStep.isModal()) {
                // If no step in the list is modal, the non-modal step at stepIndex stays the
                // template.
                for (Promotion step :
                        steps) {
                    if (step.isModal()) {
                        oldStep = step;
                        break;
                    }
                }
            }

            // In replace mode the old step's swipe and action settings are copied into the
            // captured element first, so the Promotion constructor receives them.
            if (captureMode == 1) {
                copyStepData(walkthroughElement, oldStep);
            }
            Promotion step = new Promotion(oldStep, walkthroughElement, pendingName, captureMode);
            step.setState(captureMode);
            String toast = null;
            switch (captureMode) {
                case 1:
                    // The settings are then applied again to the new step's element. If either
                    // element is null, the list is left as it was, toast stays null and nothing is
                    // shown.
                    if (oldStep.getElement() != null && step.getElement() != null) {
                        if (oldStep.getElement().isSwipeAction()) {
                            step.getElement().setSwipeDirection(oldStep.getElement().getSwipeDirection());
                            step.getElement().setScrollDirection(oldStep.getElement().getScrollDirection());
                        }

                        // A "pending" action is not carried over, so the captured element keeps
                        // its own action.
                        if (!"pending".equals(oldStep.getElement().getAction())) {
                            step.getElement().setAction(oldStep.getElement().getAction());
                        }
                        step.getElement().setSwipeSensitivity(oldStep.getElement().getSwipeSensitivity());
                        step.getElement().setDismissOnAnyTap(oldStep.getElement().isDismissOnAnyTap());
                        // The step is replaced at stepNo (the insert index), not at stepIndex, so
                        // the list size does not change.
                        steps.set(stepNo, step);
                        toast = "Step Modified";
                    }
                    break;
                // Insert mode 2 clamps negative positions to the front. For example, stepNo -1
                // becomes 0 and the step is inserted first.
                case 2: {
                    step.setAutomationEnabled(false);
                    if (stepNo < 0) {
                        stepNo = 0;
                    }
                    steps.add(stepNo, step);

                    toast = "Step Added";
                    break;
                }
                case 3: {
                    step.setAutomationEnabled(false);
                    // A position past the end appends. A position equal to the size also appends,
                    // through add(index).
                    if (stepNo > steps.size()) {
                        steps.add(step);
                    } else {
                        steps.add(stepNo, step);
                    }

                    // The returned index is where the new step now sits, so the editor opens on
                    // it. For example, inserting at 3 puts the new step at 3 and returns 3.
                    stepNo = steps.indexOf(step);
                    toast = "Step Added";
                    break;
                }
            }
            // When toast is null, showToast does nothing, so a skipped replacement or an unlisted
            // mode shows no message.
            showToast(toast);

        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
        return stepNo;
    }

    /**
     * Copies edit settings from the old step into the captured element: swipe and scroll direction
     * only when the old step is a swipe, the action unless it is null or "pending", and always the
     * swipe sensitivity and the dismiss-on-any-tap flag. It does nothing when either argument or
     * the old element is null.
     */
    private void copyStepData(WalkthroughElement walkthroughElement, Promotion
            oldStep) {

        if (walkthroughElement == null || oldStep == null) {
            return;
        }

        if (oldStep.getElement() != null) {
            if (oldStep.getElement().isSwipeAction()) {
                walkthroughElement.setSwipeDirection(oldStep.getElement().getSwipeDirection());
                walkthroughElement.setScrollDirection(oldStep.getElement().getScrollDirection());
            }

            if (oldStep.getElement().getAction() != null && !oldStep.getElement().getAction().equals("pending")) {
                walkthroughElement.setAction(oldStep.getElement().getAction());
            }

            walkthroughElement.setSwipeSensitivity(oldStep.getElement().getSwipeSensitivity());
            walkthroughElement.setDismissOnAnyTap(oldStep.getElement().isDismissOnAnyTap());

        }
    }

    /**
     * The toast is centred and raised by a sixth of the screen height. For example, on a screen
     * 1920 pixels high the y offset is -320.
     */
    private void showToast(String text) {
        if (text != null) {
            Activity activity = SdkCore.getInstance().getCurrentActivity();
            Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, -ViewUtils2.getScreenSize().y / 6);
            toast.show();
        }
    }


    /**
     * Map counterpart of applyStepToList, used for isSWT flows; the template is looked up under
     * the stepIndex key. Only captureMode 1 stores anything. Other modes build the step, store
     * nothing and return false. The result is true only when a PENDING step was turned into a
     * promotion, and the caller uses it as the isSegmented flag for StepEditor.
     */
    private boolean applyStepToMap(final WalkthroughElement walkthroughElement, final Integer
            stepNo, final int captureMode, final String pendingName) {
        boolean stepAdded = false;
        try {
            HashMap<Integer, Promotion> stepList = walkthrough.getStepsById();
            Promotion oldStep = stepList.get(stepIndex);
            // A missing key returns false with no toast and no change.
            if (oldStep == null) {
                return false;
            }
            if (captureMode == 1) {
                copyStepData(walkthroughElement, oldStep);
            }
            Promotion step = new Promotion(oldStep, walkthroughElement, pendingName, captureMode);
            step.setState(captureMode);
            String toast = null;
            switch (captureMode) {
                case 1: {
                    if (oldStep.getElement() != null && step.getElement() != null) {
                        if (oldStep.getElement().isSwipeAction()) {
                            step.getElement().setSwipeDirection(oldStep.getElement().getSwipeDirection());
                            step.getElement().setScrollDirection(oldStep.getElement().getScrollDirection());
                        }

                        if (!"pending".equals(oldStep.getElement().getAction())) {
                            step.getElement().setAction(oldStep.getElement().getAction());
                        }

                        step.getElement().setSwipeSensitivity(oldStep.getElement().getSwipeSensitivity());
                        step.getElement().setDismissOnAnyTap(oldStep.getElement().isDismissOnAnyTap());
                        // The caller passes stepIndex here, so the template's own entry is
                        // replaced.
                        stepList.put(stepNo, step);
                        // A step that was only pending becomes a full promotion. Its step type is
                        // set to 1 if it is actionable and to 0 if not.
                        if (step.getCls() == ModeTypes.ExperienceType.PENDING) {
                            step.setCls(ModeTypes.ExperienceType.PROMOTION);
                            step.setStepType(step.isActionable() ? 1 : 0);
                            toast = "Step captured";
                            stepAdded = true;
                        } else
                            toast = "Step Modified";
                    }
                    break;
                }
            }

            showToast(toast);
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
        return stepAdded;
    }

    /**
     * Creates the element and applies it, then moves to the editor. It returns silently when there
     * is no current activity, or for a WebView without a step or a web element description. Every
     * exception is logged and nothing is pushed.
     */
    private void captureView(ElementDescription step, final View view) {
        try {
            final Activity activity = SdkCore.getInstance().getCurrentActivity();
            if (activity == null) {
                return;
            }
            WalkthroughElement walkthroughElement = null;
            ElementInfo elementInfo = null;
            boolean isSegmented = false;
            if (view instanceof WebView) {
                if (step == null) {
                    return;
                }
                elementInfo = step.getWebElemDesc();
                if (elementInfo == null) {
                    return;
                }
                walkthroughElement = new WalkthroughElement((WebView) view, activity, elementInfo, elementInfo.getType(), elementInfo.getLabel());
            } else {
                walkthroughElement = new WalkthroughElement(view, activity);
            }
            // A null or empty view name is stored as an empty string.
            String pendingName = ViewUtils2.getViewName(view);
            if (TextUtils.isEmpty(pendingName)) {
                pendingName = "";
            }

            StepEditor nextEvent;
            // In the map path a screenshot of the view's screen rectangle is taken unless the
            // screenshot mode is "off". It is stored under stepIndex as text; for example, step 2
            // is stored under "2", and a later capture of the same step overwrites it.
            if (walkthrough.isSWT()) {
                AppDefinition appDefinition = SdkCore.getInstance().getConfig();
                if (appDefinition != null && !appDefinition.getScreenshotMode().equals("off")) {
                    byte[] byteArray = ViewUtils.takeScreenshot(ViewUtils2.getViewRectOnScreen(view));
                    if (byteArray != null)
                        screenshots.put(String.valueOf(stepIndex), byteArray);
                }

                isSegmented = applyStepToMap(walkthroughElement, stepIndex, captureMode, pendingName);
                nextEvent = new StepEditor(sdk, walkthrough, stepIndex, isSegmented, screenshots);
            } else {
                // The list path inserts at insertIndex and opens the editor on the returned index,
                // so isSegmented stays false.
                int stepNo = applyStepToList(walkthroughElement, insertIndex, captureMode, pendingName);
                nextEvent = new StepEditor(sdk, walkthrough, stepNo, isSegmented, screenshots);
            }
            pushController(nextEvent);
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
    }

    /**
     * super.register runs first. The capture overlay is then dismissed, and this object is
     * installed as the bubble and precise-capture listener only when the SDK is available, along
     * with the "Capture step" prompt.
     */
    @Override
    public void register() {
        super.register();
        captureHelper.onCaptureDismissed();

        if (isSdkAvailable()) {
            sdk.getLazyComponent().setBubbleActionListener((BubbleActionListener) this);
            sdk.getLazyComponent().setPreciseCaptureListener2((PreciseCaptureListener) this);
            dispatchEvent(PreviewStateEvents.message(false, "Capture step", true));
        }
    }

    /**
     * For a WebView that has a description, the highlight uses the web element's frame; otherwise
     * it uses the view's rectangle on screen. The highlight's removal is scheduled 100 ms later,
     * and the capture runs at once without waiting for it.
     */
    @Override
    public void onElementReady(final ElementDescription step, final View view) {

        showOverlay(view instanceof WebView && step != null && step.getWebElemDesc() != null
                ? step.getWebElemDesc().getFrame() : ViewUtils2.getViewRectOnScreen(view));
        removeOverlayDelayed(100);

        captureView(step, view);
    }

    @Override
    public void onElementsLoaded(ArrayList<WalkthroughElement> elements, HashMap<String, byte[]> screenShots) {
    }

    /**
     * The foreground state is forwarded as an event, and the capture overlay is resumed or
     * dismissed to match.
     */
    @Override
    public void onForegroundChanged(boolean foreground) {
        super.onForegroundChanged(foreground);
        if (foreground) {
            dispatchEvent(PreviewStateEvents.foreground(true));
            captureHelper.onResume();
        } else {
            dispatchEvent(PreviewStateEvents.foreground(false));
            captureHelper.onCaptureDismissed();
        }
    }

    @Override
    public void unregister() {
        super.unregister();
        captureHelper.onResume();
        captureHelper.setListener(null);

    }

    /**
     * If an overlay is showing, control returns to PowerModeController. Otherwise a capture result
     * waiting in the lazy component is applied, but only when it has both a current step and a
     * target view.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (ViewUtils2.isOverlayShowing()) {
            pushController(new PowerModeController(sdk));
        } else {
            StepNavigator navigator = sdk.getLazyComponent().getCaptureResult();
            if (navigator != null && navigator.getCurrentStep() != null && navigator.getTarget() != null) {
                captureView(navigator.getCurrentStep(), navigator.getTarget());
            }
        }
    }


    @Override
    public void onBubbleDismissed() {
    }

    /**
     * A non-empty steps filter reopens the StepEditor on stepIndex with isSegmented false.
     * Otherwise the walkthrough preview is shown at stepIndex.
     */
    @Override
    public void openEditor() {
        super.openEditor();
        pushController(walkthrough.getStepsFilter() != null && walkthrough.getStepsFilter().length() > 0
                ? new StepEditor(sdk, walkthrough, stepIndex, false, screenshots)
                : new PromotionPreviewPresenter(sdk, walkthrough, stepIndex));
    }

    @Override
    public void onCapturing() {
        dispatchEvent(PreviewStateEvents.message(true, "Capturing Element", true));

    }

    @Override
    public void onCaptureStarted() {
    }

    @Override
    public void onCaptureFinished() {
    }

    /**
     * Shows the failure message, then restores the "Capture step" prompt 1000 ms later. The
     * Handler uses the calling thread's looper, so this must run on a thread that has one.
     */
    @Override
    public void onCaptureCancelled() {
        dispatchEvent(PreviewStateEvents.message(false, "Couldn't Capture", false));
        Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dispatchEvent(PreviewStateEvents.message(false, "Capture step", true));
            }
        }, 1000);

    }

    @Override
    public void onCaptureStopped() {
    }
}
