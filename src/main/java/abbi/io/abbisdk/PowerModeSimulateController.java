/*
 * Entry controller for simulate mode. On register it looks in preferences for stored simulate
 * promotions or goal ids; if either exists it pushes PowerModeSimulator at once, otherwise it
 * sends the saved token to a who-am-i check and passes itself as the callback. A long press,
 * detected from dispatched touches, pushes PowerModeLogin, and onFinish releases the lazy
 * component and clears the saved token.
 */
package abbi.io.abbisdk;

import android.view.MotionEvent;

import org.json.JSONObject;

public class PowerModeSimulateController extends BasePowerModeController implements PromotionRepository.WhoAmICallback, LongPressDetector.LongPressListener {

    /**
     * Receives every touch through onDispatchedTouch and reports long presses back to this
     * controller.
     */
    private LongPressDetector touchHandler;
    
    public PowerModeSimulateController(SdkContext sdk) {
        super(sdk);
        touchHandler = new LongPressDetector(this);
    }

    /**
     * Sends the token of the stored linked promotions to the who-am-i check.
     * Without linked promotions, the callback's onFinish() is called instead.
     *
     * @param callback The callback to be called with the result.
     */
    private void fetchWithToken(PromotionRepository.WhoAmICallback callback) {
        if (sdk == null) return;
        JSONObject linkedPromotions = sdk.getStore().loadSavedToken();
        if (linkedPromotions != null){
            PromotionRepository promotionRepository = new PromotionRepository();
            promotionRepository.checkWhoAmI(callback, linkedPromotions.optString("token"));
        } else {
            if (callback != null) callback.onFinish();
        }
    }

    @Override
    public void register() {
        super.register();
        try {
            if (sdk != null){
                Object storedPromotions = SdkPreferences.getInstance().getDefaultObject("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
                Object storedLabels = SdkPreferences.getInstance().getDefaultObject("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");

                // The token check runs only when both keys are missing; either one alone is enough
                // to go straight to the simulator.
                if (storedPromotions == null && storedLabels == null){
                    fetchWithToken(PowerModeSimulateController.this);
                } else {
                    pushController(new PowerModeSimulator(sdk));
                }
            }
        } catch (Exception e){
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void onDispatchedTouch(MotionEvent event) {
        touchHandler.handleTouchEvent(event);
    }

    @Override
    public void onRefresh() {
        if (sdk != null) {
            // Passes the saved token object to handleLinkedPromotions again.
            handleLinkedPromotions(sdk.getStore().loadSavedToken());
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    @Override
    public void onFinish() {
        if (sdk != null) {
            // The lazy component is released before the saved token is cleared; both are skipped
            // when there is no context.
            sdk.releaseLazyComponent();
            sdk.getStore().clearSavedToken();
        }
    }

    @Override
    public void onLongPress() {
        pushController(new PowerModeLogin(sdk));
    }

}
