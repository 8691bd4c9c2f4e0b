/*
 * Captures one element for editing. register hooks this controller into the lazy component as its
 * bubble and precise-capture listener. A chosen element arrives either through onElementReady or,
 * on onResume, from the component's capture result. Both paths reach captureElement, which builds
 * a CampaignItem, may take a screenshot and pushes a SaveChangesPresenter. With fromCampaign set,
 * the capture fills a copy of the stored form under campaignId as type 3 instead of a new item of
 * type 0. Pausing, or resuming with a popup in front, returns to PowerModeController.
 */
package abbi.io.abbisdk;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public class ElementCaptureController extends BasePowerModeController implements CaptureOverlay.CaptureListener, PreciseCaptureListener {

    private String campaignId;
    private CaptureOverlay captureHandler;
    /**
     * Screenshots are keyed by campaignId, or by "1" when there is none, and the map is handed
     * whole to SaveChangesPresenter.
     */
    private HashMap<String, byte[]> screenshots = new HashMap<>();
    private boolean fromCampaign = false;

    public ElementCaptureController(SdkContext sdk) {
        super(sdk);
        captureHandler = new ElementCaptureOverlay(this);

    }

    public ElementCaptureController(SdkContext sdk, String campaignId, boolean fromCampaign) {
        super(sdk);
        this.captureHandler = new ElementCaptureOverlay(this);
        this.campaignId = campaignId;
        this.fromCampaign = fromCampaign;
    }

    /**
     * Turns a captured element into a save screen. In campaign mode, a missing campaign or form
     * returns quietly without pushing anything. Exceptions are logged.
     */
    private void captureElement(ElementDescription elem, String elementLabel, RectF rect) {
        try {
            String label = elementLabel;
            int captureType = 0;
            CampaignItem formData = null;
            if (fromCampaign) {
                captureType = 3;
                ElementItem selected = DataStore.getInstance().findFormByKey(campaignId);
                // Both a null campaignId and a stored entry with no form end the capture with
                // nothing saved.
                if (campaignId == null || selected == null) {
                    return;
                }
                CampaignItem filteredForm = selected.getElement();
                if (filteredForm == null) {
                    return;
                }
                formData = new CampaignItem(filteredForm);
                formData.setData(elem);
                // In campaign mode, the form's existing name replaces the element label.
                label = formData.getName();
            } else {
                formData = new CampaignItem();
                formData.setData(elem);
            }
            AppDefinition config = SdkCore.getInstance().getConfig();
            if (config != null) {
                if (!config.getScreenshotMode().equals("off")) {
                    // For example, with campaignId null or empty, the screenshot is stored under
                    // "1". With "42", it is stored under "42" and replaces any earlier shot for
                    // that key.
                    screenshots.put(TextUtils.isEmpty(campaignId) ? "1" : campaignId, ViewUtils.takeScreenshot(rect));
                }
            }
            SaveChangesPresenter saveEditJSONData = new SaveChangesPresenter(sdk, elem.toJson().toString(), label, captureType, formData, screenshots);
            pushController(saveEditJSONData);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void register() {
        super.register();
        captureHandler.onCaptureDismissed();
        // Listeners and the preview state are set only when a lazy component exists. Without one,
        // this controller gets no bubble callbacks.
        if (isSdkAvailable()) {
            sdk.getLazyComponent().setBubbleActionListener(this);
            sdk.getLazyComponent().setPreciseCaptureListener2(this);
            dispatchEvent(PreviewStateEvents.build(false, "Capturing Element", true));
        }
    }

    @Override
    public void onElementReady(ElementDescription elem, View element) {
        if (elem == null) {
            return;
        }
        String elementLabel;
        // A web element's description takes precedence over the view's display text. A null label
        // becomes empty.
        if (elem.getWebElemDesc() != null) {
            elementLabel = elem.getWebElemDesc().getDesc();
        } else {
            elementLabel = ViewUtils2.getViewDisplayText(element);
        }
        if (elementLabel == null) {
            elementLabel = "";
        }
        RectF rect = ViewUtils2.getViewRectOnScreen(element);
        captureElement(elem, elementLabel, rect);
    }

    @Override
    public void onElementsLoaded(ArrayList<WalkthroughElement> elements, HashMap<String, byte[]> screenshots) {
    }

    @Override
    public void onVisibilityChanged2(boolean visible) {
        super.onVisibilityChanged2(visible);
        // Each visibility change is forwarded as preview state. Visible resumes the overlay, and
        // hidden dismisses it.
        dispatchEvent(PreviewStateEvents.build(visible));
        if (visible) {
            captureHandler.onResume();
        } else {
            captureHandler.onCaptureDismissed();
        }
    }

    @Override
    public void unregister() {
        super.unregister();
        // Detaching the listener stops the overlay from calling back into a controller that is no
        // longer active.
        captureHandler.onResume();
        captureHandler.setListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When a popup is in front, no capture is read and control returns to PowerModeController.
        if (ViewUtils2.isPopupFront()) {
            PowerModeController capture = new PowerModeController(sdk);
            pushController(capture);
        } else {
            StepNavigator captureResult = sdk.getLazyComponent().getCaptureResult();
            // Resume saves only when there is a current step and either a target view or a web
            // description.
            if (captureResult == null || captureResult.getCurrentStep() == null || (captureResult.getTarget() == null && !captureResult.getCurrentStep().hasWebElemDesc())) {
                return;
            }
            String elementLabel = "";
            RectF rect = new RectF();
            // The web description's text and frame win over the target view. Otherwise the view's
            // text and its on-screen rectangle are used.
            if (captureResult.getCurrentStep() != null && captureResult.getCurrentStep().getWebElemDesc() != null) {
                elementLabel = captureResult.getCurrentStep().getWebElemDesc().getDesc();
                rect = captureResult.getCurrentStep().getWebElemDesc().getFrame();
            } else {
                if (captureResult.getTarget() != null) {
                    elementLabel = ViewUtils2.getViewDisplayText(captureResult.getTarget());
                }
                if (captureResult.getTarget() != null) {
                    rect = ViewUtils2.getViewRectOnScreen(captureResult.getTarget());
                }
            }
            captureElement(captureResult.getCurrentStep(), elementLabel, rect);
        }
    }

    @Override
    public void onSelectionApproved() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing always abandons the capture and returns to PowerModeController.
        PowerModeController capture = new PowerModeController(sdk);
        pushController(capture);
    }

    @Override
    public void onCaptureStarted() {
        dispatchEvent(PreviewStateEvents.build(true, "Capturing Element", true));
    }

    @Override
    public void onCaptureCancelled() {
        dispatchEvent(PreviewStateEvents.build(false, "Couldn't Capture", false));
        // Shows "Couldn't Capture" for 1000 ms, then restores the capturing state. The restore is
        // posted to the caller's looper, so this must be called on a thread that has one.
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dispatchEvent(PreviewStateEvents.build(false, "Capturing Element", true));
            }
        }, 1000);
    }

    @Override public void onCaptureFinished() {
    }

    @Override public void onPreciseStarted() {

    }

    @Override public void onPreciseCanceled() {

    }
}
