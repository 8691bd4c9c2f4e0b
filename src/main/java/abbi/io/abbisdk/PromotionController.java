/*
 * Runs one promotion's lifetime. show registers for back-button and stop-campaign bus events,
 * builds the promotion's views on the main thread, and tells the callback it was shown. destroy
 * hides and clears those views on the main thread, drops the callback, unregisters from the bus,
 * and broadcasts the promotion id as destroyed. In between, it acts as the CTA, action and dismiss
 * listener for the views: clicks and actions go to the PromotionCallback, and slide clicks and
 * impressions go to PromotionManager.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

public class PromotionController implements EventBus.BroadcastListener, CtaEvent.CtaListener, DismissListener {
    private PromotionCallback listener;
    private WMPromotionObject promotion;
    /**
     * Assigned only in the runnable posted by show, and cleared only in the runnable posted by
     * destroy. Both run on the main looper, so they never run at the same time.
     */
    private List<BasePromotionView> views;

    public PromotionController(WMPromotionObject promotion, PromotionCallback listener) {
        this.promotion = promotion;
        this.listener = listener;
    }

    private void reportAction(long componentId, String action) {
        try {
            // A null action is ignored. Exceptions thrown by the callback are swallowed, so a
            // failing callback does not break the view that reported the action.
            if (this.listener != null && action != null)
                this.listener.onPromotionAction(this.promotion, action, componentId);
        } catch (Exception e) {
        }
    }

    public void show() {
        // Registration happens before the views are posted, so a back press or stop request during
        // creation is already handled.
        EventBus.getInstance().register(this, "walkme.sdk.BACK_BUTTON_PRESSED", "walkme.sdk.BUS_KEY_STOP_CAMPAIGN");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    views = PromotionFactory.createViews(promotion, PromotionController.this, PromotionController.this);
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            }
        });
        // onShown runs at once, before the posted runnable has created the views.
        if (this.listener != null) this.listener.onShown();
    }

    @Override
    public void onEvent(String key, Bundle data) {
        try {
            Logger.debug("onBroadcastEvent() called with key: %s", key);
            switch (key) {
                case "walkme.sdk.BACK_BUTTON_PRESSED":
                case "walkme.sdk.BUS_KEY_STOP_CAMPAIGN":
                    // Launcher promotions ignore both events; any other promotion reports a cancel
                    // with component id -1.
                    if (!this.promotion.isLauncher()) reportAction(-1, "abbi://cancel");
                    break;
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public void destroy() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (views != null) {
                    for (BasePromotionView view : views) {
                        try {
                            AppDefinition config = SdkCore.getInstance().getConfig();
                            if (config != null) {
                                if (config.isAccessibilityEnabled() && SessionManager.getInstance()
                                    .getAccessibilityState()
                                    .equals("enabled")) {
                                    // The parent's first child is the view that gets accessibility
                                    // focus back. The focus event is sent 300 ms later, on a
                                    // separate posted runnable.
                                    final View v = ((ViewGroup) view.getParent()).getChildAt(0);
                                    v
                                        .setImportantForAccessibility(
                                        View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

                                    new Handler(Looper.getMainLooper())
                                        .postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    v.sendAccessibilityEvent(
                                                            AccessibilityEvent.TYPE_VIEW_FOCUSED);
                                                } catch (Exception e) {
                                                    Logger.error(
                                                            "failed to sendAccessibilityEvent "
                                                                    + e
                                                                    .getMessage());
                                                }
                                            }
                                    }, 300);
                                }
                            }
                        } catch (Exception e) {
                            Logger.error("failed to setImportantForAccessibility "
                                + e
                                .getMessage());
                        }
                        // onHide runs for every view, whether or not the accessibility step
                        // succeeded.
                        view.onHide();
                    }
                    views.clear();
                    views = null;
                }
            }
        });
        // These steps run synchronously, before the posted teardown. Actions and dismissals that
        // views report during their own hiding therefore reach no callback.
        this.listener = null;
        EventBus.getInstance().unregister(this);
        Bundle data = new Bundle();
        // The broadcast carries the id under promotion_id so that other bus listeners can tell
        // which promotion ended.
        data.putLong("promotion_id", this.promotion.getPromotionId());
        EventBus.getInstance().send("walkme.sdk.PROMOTION_DESTROYED", data);
    }

    @Override
    public void onCtaClicked(CtaEvent event) {
        reportAction(event.getCtaId(), event.getCta());
    }

    @Override
    public void onAction(long componentId, String action, long followupId) {
        reportAction(componentId, action);
    }

    @Override
    public void onSlideClicked(int state, Integer originId, int targetId) {
        try {
            PromotionManager.getInstance().reportSlideClick(this.promotion, state, originId, targetId);
        } catch (Exception e) {
            Logger.error("failed to send slide clicked " + e);
        }
    }

    @Override
    public void onTransferSlide(int currentState, Integer currentId, int destinationState) {
        try {
            PromotionManager.getInstance().reportSlideImpression(this.promotion, currentState, currentId, destinationState);
        } catch (Exception e) {
            Logger.error("failed to send transfer slide" + e);
        }
    }

    @Override
    public void onDismissed() {
        if (this.listener != null) this.listener.onDismissed();
    }

    /**
     * Calls onShow on each built view. Before show's runnable has created the views, it does
     * nothing.
     */
    public void hideViews() {
        try {
            if (views != null) {
                for (BasePromotionView view : views) {
                    view.onShow();
                }
            }
        } catch (Exception e) {
            Logger.error("" + e.getMessage());
        }
    }

    /**
     * Implemented by the owner of the promotion, which receives its shown, action and dismissed
     * notices.
     */
    public interface PromotionCallback {
        void onDismissed();

        void onPromotionAction(WMPromotionObject object, String action, long componentId);

        void onShown();
    }
}
