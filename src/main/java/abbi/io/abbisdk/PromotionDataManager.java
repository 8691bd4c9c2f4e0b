/*
 * Holds one shared copy of the promotion data: the raw JSON, the PromotionManager2 parsed from it,
 * and that parser's AppConfig. It also tracks when a pending launcher promotion and a pending
 * interstitial promotion may be shown. setPromoData2 parses and stores the data, and
 * refreshDynamicList hands it to the PromotionSelector that getDynamicPromotion picks from. Both
 * pending flags start true, which blocks showing. resetPendingFlags lowers them, and showLauncher
 * or showInterstitial then launches once and raises the flag again.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import org.json.JSONObject;

public class PromotionDataManager {
    private static final PromotionDataManager instance = new PromotionDataManager();

    private JSONObject promoJson = new JSONObject();
    private PromotionManager2 promoData;
    private AppConfig promoConfig;

    private WMPromotionObject pendingPromotion;
    private WMPromotionObject pendingLauncherPromotion;
    private boolean launcherSuppressed = false;
    /**
     * True blocks the launcher, and showLauncher acts only while it is false. Because showing sets
     * it back to true, each reset allows at most one launch.
     */
    private boolean launcherPending = true;
    private boolean deferredShown = false;
    private boolean interstitialPending = true;
    private PromotionSelector dynamicList = new PromotionSelector();

    private PromotionDataManager() {

    }

    public static PromotionDataManager getInstance() {
        return instance;
    }

    private void launchPromotion(WMPromotionObject promotion) {

        if (promotion != null) {
            // Launcher promotions are skipped while a launcher is already active, and
            // non-launchers pass straight on. Both kinds must also fit the session limits for the
            // current realtime state.
            if (!promotion.isLauncher() || !PromotionManager.getInstance().isLauncherActive()) {
                if (PromotionManager.getInstance().isWithinSessionLimits(promotion, RealtimeManager.getInstance().getState())) {
                    PromotionManager.getInstance().presentWithTrigger(promotion, promotion.getPromotionEventsData().getPromptType());
                }
            }
        }
    }

    public void refreshDynamicList() {
        RealtimeManager.getInstance().startSampling2();
        refreshDynamicList2();
    }

    public WMPromotionObject getPromotion(long promotionId) {
        if (promoData != null)
            return promoData.getPromotionById(promotionId);

        return null;
    }

    public void applyConfig(AppConfig appConfig) {

        PromotionEvaluator.getInstance().setPromotionContext(appConfig);

        Logger.info("====================== DEFAULT  MODE ====================");
        if (SdkStateManager.getInstance().isErrorState()) {
            Logger.info("====================== SIMULATE  MODE ====================");
        }

        // The evaluator context is set before the selector is refilled, and DATA_FETCHED is sent
        // only after that refill.
        refreshDynamicList();

        EventBus.getInstance().send("walkme.sdk.DATA_FETCHED", null);
    }

    public void setLauncherSuppressed(boolean launcherSuppressed) {
        this.launcherSuppressed = launcherSuppressed;
    }

    public void markPromotionShown(long promotionID) {
        if (promoData != null)
            promoData.markDisplayed(promotionID);
    }

    public void setPendingLauncherPromotion(WMPromotionObject promotion) {
        pendingLauncherPromotion = promotion;
    }

    private boolean isLauncherPending() {
        return launcherPending;
    }

    private boolean isLauncherSuppressed() {
        return launcherSuppressed;
    }

    private boolean isInterstitialPending() {
        return interstitialPending;
    }

    private boolean isDeferredShown() {
        return deferredShown;
    }

    public void setPendingPromotion(WMPromotionObject promotion) {
        // Passing null clears the pending promotion rather than storing null directly.
        if (promotion == null)
            clearPendingPromotion();
        else
            pendingPromotion = promotion;
    }

    public void setDeferredShown(boolean deferredShown) {
        this.deferredShown = deferredShown;
    }

    public void clearPendingPromotion() {
        pendingPromotion = null;
    }

    public void clearPendingLauncherPromotion() {
        pendingLauncherPromotion = null;
    }

    public WMPromotionObject getPendingPromotion() {
        return pendingPromotion;
    }

    public void showPending() {

        // Each promotion is shown only if resetPendingFlags has lowered its flag since it was last
        // shown.
        if (!isLauncherPending())
            showLauncher();

        if (!isInterstitialPending())
            showInterstitial();
    }

    public void resetPendingFlags() {

        // While the launcher is suppressed, its flag stays true, so showLauncher does nothing.
        // Likewise, a deferred-shown state keeps the interstitial blocked.
        if (!isLauncherSuppressed())
            launcherPending = false;

        if (!isDeferredShown())
            interstitialPending = false;
    }

    public void showLauncher() {
        if (!launcherPending) {
            launchPromotion(pendingLauncherPromotion);
            launcherPending = true;
        }
    }

    /**
     * This shares the instance lock with refreshDynamicList2, so the selector is not fed while
     * promoData is being replaced. If parsing throws, promoJson already holds the new JSON while
     * promoData and promoConfig keep their previous values.
     */
    public synchronized void setPromoData2(JSONObject json, boolean online) {
        try {
            promoJson = json;
            promoData = new PromotionManager2(json, online);
            promoConfig = promoData.getContext();

            // The JSON is saved to secured storage only when the SDK is not in its error state.
            if (!SdkStateManager.getInstance().isErrorState()) {
                PersistentStorage.getInstance().saveSecuredString("PROMOTION_DATA", json.toString());
            }

        } catch (Exception ex) {
            Logger.error("setPromoData() crashed. error: " + ex.getMessage());
        }
    }

    public boolean hasPromoData() {
        return promoData != null;
    }

    public void clearDynamicList() {

        // After this, refreshDynamicList2 only logs and getDynamicPromotion returns null, since
        // nothing in this class creates a new selector.
        dynamicList = null;
    }

    public PromotionManager2 getPromoData() {
        return promoData;
    }


    /**
     * This clears only the data fields; the pending promotions, flags and dynamic list are left as
     * they are.
     */
    public void reset() {
        promoJson = new JSONObject();
        promoData = null;
        promoConfig = null;
    }

    public AppConfig getPromoConfig() {
        return promoConfig;
    }

    public synchronized void refreshDynamicList2() {
        if (dynamicList != null && promoData != null)
            dynamicList.setDynamicPromotions(promoData);
        else
            Logger.verbose("==WARN setDynamicPromotionsList  : " + dynamicList + " , " + promoData);
    }

    public void showInterstitial() {
        if (!interstitialPending) {
            launchPromotion(pendingPromotion);
            interstitialPending = true;
        }
    }

    /**
     * Rebuilds the parser from the last stored JSON with online set to false. promoConfig is not
     * updated from the new parser.
     */
    public void restartPromoData2() {
        try {

            promoData = new PromotionManager2(promoJson, false);

        } catch (Exception ex) {
            Logger.error("restartPromoData() crashed. error: " + ex.getMessage());
        }
    }

    public WMPromotionObject getDynamicPromotion() {
        if (dynamicList != null) {
            // The choice of promotion is left to PromotionSelector.pickPromotion.
            return dynamicList.pickPromotion();
        } else {
            return null;
        }
    }
}
