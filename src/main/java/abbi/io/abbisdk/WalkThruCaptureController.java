/*
 * Records a walk-thru, smart or plain, as a sequence of steps through a CaptureMapper overlay.
 * onElementReady stores the step's label and, until a selection is approved, briefly flashes a
 * border and shows a selection state. onSelectionApproved reads the lazy component's capture
 * result, computes the tap point relative to a WebView, and passes the target to the overlay.
 * onCaptureFinished clears the approval for the next step. onElementsLoaded pushes either a save
 * screen with all steps or PowerModeController. Every preview state carries capturing, which is
 * first set true by onElementReady or onSelectionApproved and never reset here.
 */
package abbi.io.abbisdk;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalkThruCaptureController extends BasePowerModeController implements CaptureOverlay.CaptureListener, BubbleActionListener, PreciseCaptureListener {

    private CaptureOverlay captureHandler;
    private boolean capturing = false;
    private String elementLabel = "";
    /**
     * While true, element picks update only the label, with no border flash or state change.
     * onCaptureFinished resets it.
     */
    private boolean selectionApproved = false;
    /**
     * Holds the last visibility flag, so it is true while visible. onResume finishes the capture
     * only while it is false.
     */
    private boolean paused = false;
    /**
     * Selects the "Smart" title in the preview states and save type 6 instead of 1.
     */
    private boolean smartWalkThru = false;

    public WalkThruCaptureController(SdkContext sdk, boolean smartWalkThru) {
        super(sdk);
        captureHandler = new CaptureMapper(this);
        this.smartWalkThru = smartWalkThru;
    }

    @Override
    public void register() {
        super.register();
        captureHandler.onCaptureDismissed();
        // Listeners and the initial state are set only when a lazy component exists.
        if (isSdkAvailable()) {
            sdk.getLazyComponent().setBubbleActionListener(this);
            sdk.getLazyComponent().setPreciseCaptureListener2(this);
            dispatchEvent(PreviewStateEvents.build(capturing, false, smartWalkThru ? "Capturing Smart Walk-Thru" : "Capturing Walk-Thru", 9, true));
        }
    }

    @Override
    public void onElementReady(ElementDescription elem, View element) {
        try {
            JSONObject data = new JSONObject();
            data.put("action", "capture_step_simple");
            PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, data);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        capturing = true;
        if (elem != null && elem.hasWebElemDesc()) {
            this.elementLabel = elem.getText();
        } else {
            this.elementLabel = ViewUtils2.getViewDisplayText(element);
        }
        if (elementLabel == null) {
            elementLabel = "";
        }
        if (!selectionApproved) {
            RectF rect;
            // The web description's frame is used only for WebView targets. Any other view uses
            // its on-screen rectangle.
            if (element instanceof WebView && elem != null && elem.getWebElemDesc() != null) {
                rect = elem.getWebElemDesc().getFrame();
            } else {
                rect = ViewUtils2.getViewRectOnScreen(element);
            }
            showOverlay(rect);
            // showOverlay posts at once and the removal follows 50 ms later, so the border only
            // flashes.
            removeOverlayDelayed(50);
            dispatchEvent(PreviewStateEvents.build(capturing, true, elementLabel, 8, true));
        }
    }

    @Override
    public void onElementsLoaded(ArrayList<WalkthroughElement> elements, HashMap<String, byte[]> screenshots) {
        BasePowerModeController controller;
        // A null or empty step list saves nothing and goes back to PowerModeController.
        if (elements != null && elements.size() != 0) {
            JSONArray buffer = new JSONArray();
            for (WalkthroughElement object : elements) {
                try {
                    // A step whose toJson throws is logged and left out, so the saved array can be
                    // shorter than the step list.
                    buffer.put(object.toJson());
                } catch (Exception e) {
                    Logger.error(e.toString());
                }
            }

            // The save type is 6 for a smart walk-thru and 1 otherwise. No label or form is
            // passed.
            controller = new SaveChangesPresenter(sdk, buffer, null, smartWalkThru ? 6 : 1, null, screenshots);

        } else {
            controller = new PowerModeController(sdk);
        }
        pushController(controller);
    }

    @Override
    public void onVisibilityChanged2(boolean visible) {
        super.onVisibilityChanged2(visible);
        paused = visible;
        if (visible) {
            dispatchEvent(PreviewStateEvents.buildSelection());
            // Becoming visible shows the selection state and resumes the overlay. Becoming hidden
            // restores the capture title and dismisses the overlay.
            captureHandler.onResume();
        } else {
            dispatchEvent(PreviewStateEvents.build(capturing, false, smartWalkThru ? "Capturing Smart Walk-Thru" : "Capturing Walk-Thru", 9, true));
            captureHandler.onCaptureDismissed();
        }
    }

    @Override
    public void unregister() {
        super.unregister();
        // Detaching the listener stops the mapper from calling back into a controller that is no
        // longer active.
        captureHandler.onResume();
        captureHandler.setListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!paused) {
            // Resuming while not visible tells the mapper that capture has finished.
            captureHandler.notifyFinished();
        }
    }

    @Override
    public void onSelectionApproved() {
        try {
            JSONObject data = new JSONObject();
            data.put("action", "approve_selection");
            PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, data);
            capturing = true;
            StepNavigator capture = sdk.getLazyComponent().getCaptureResult();
            // The tap offsets stay 0 unless the target is a WebView whose current step has a web
            // description.
            int tapRelativeX = 0, tapRelativeY = 0;
            if (capture != null) {
                if (capture.getTarget() instanceof WebView) {
                    WebView webView = (WebView) capture.getTarget();
                    int[] viewRectOnScreen = new int[2];
                    webView.getLocationOnScreen(viewRectOnScreen);
                    ElementInfo currentWebStep = null;
                    if (capture.getCurrentStep() != null && capture.getCurrentStep().getWebElemDesc() != null) {
                        currentWebStep = capture.getCurrentStep().getWebElemDesc();
                    }
                    if (currentWebStep != null) {
                        // The tap point is the frame's centre minus the WebView's screen position.
                        // For example, a centre of (300, 500) with the WebView at (0, 200) gives
                        // (300, 300).
                        tapRelativeX = (int) currentWebStep.getFrame().centerX() - viewRectOnScreen[0];
                        tapRelativeY = (int) currentWebStep.getFrame().centerY() - viewRectOnScreen[1];
                    }
                }
            }
            // From here until onCaptureFinished, new element picks no longer flash a border.
            selectionApproved = true;
            dispatchEvent(PreviewStateEvents.build(capturing, true, "Interact within selection to continue", 10, true));
            if (capture != null) {
                if (capture.getTarget() != null) {
                    // A missing target skips the capture, but the approved state and prompt stay
                    // in place.
                    captureHandler.onElementCaptured(capture.getTarget(), capture.getCurrentStep(), tapRelativeX, tapRelativeY, false);
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing always leaves the capture and returns to PowerModeController.
        PowerModeController capture = new PowerModeController(sdk);
        pushController(capture);
    }

    @Override
    public void onCaptureCancelled() {
        dispatchEvent(PreviewStateEvents.build(capturing, true, "Couldn't Capture", 8, false));
        // Shows "Couldn't Capture" for 1000 ms, then restores the title on the caller's looper.
        // The delayed state reads capturing when it runs, not when it was scheduled.
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dispatchEvent(PreviewStateEvents.build(capturing, true, smartWalkThru ? "Capturing Smart Walk-Thru" : "Capturing Walk-Thru", 8, true));
            }
        }, 1000);
    }

    @Override
    public void onCaptureStarted() {
        dispatchEvent(PreviewStateEvents.build(capturing, false, smartWalkThru ? "Capturing Smart Walk-Thru" : "Capturing Walk-Thru", 11, true));
    }

    @Override
    public void onCaptureFinished() {
        selectionApproved = false;
        // Clearing the approval lets the next picked element flash and show selection again.
        dispatchEvent(PreviewStateEvents.build(capturing, false, smartWalkThru ? "Capturing Smart Walk-Thru" : "Capturing Walk-Thru", 9, true));
    }

    @Override
    public void onPreciseStarted() {
        try {
            JSONObject data = new JSONObject();
            data.put("action", "precise_started");
            // A tracking failure is only logged, and the state still updates.
            PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, data);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        dispatchEvent(PreviewStateEvents.build(capturing, false, smartWalkThru ? "Capturing Smart Walk-Thru" : "Capturing Walk-Thru", 9, true));
    }

    @Override
    public void onPreciseCanceled() {
        try {
            JSONObject data = new JSONObject();
            data.put("action", "precise_canceled");
            PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, data);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        // Cancelling precise mode returns to the selection-style state with code 8.
        dispatchEvent(PreviewStateEvents.build(capturing, true, smartWalkThru ? "Capturing Smart Walk-Thru" : "Capturing Walk-Thru", 8, true));
    }
}
