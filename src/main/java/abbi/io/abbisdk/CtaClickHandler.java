package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import org.json.JSONObject;

public class CtaClickHandler {

    /**
     * Handles the click event.
     *
     * @param clickType the click type of the CTA
     */
    public static void handleClick(long ctaId, final String clickType, final WMPromotionObject promotion, final CtaListener listener) {
        if (!SdkStateManager.getInstance().isConnected()) {
            // mark for session counter
            CtaTracker.getInstance().markTriggered(promotion.getPromotionId(), clickType);
        }

        try {
            // The pending launcher promotion is cleared for every CTA type, including the ones
            // that return early below.
            PromotionDataManager.getInstance().setPendingLauncherPromotion(null);

            final long promotionId = promotion.getPromotionId();

            // The last CTA text and id are set on the promotion before dispatch, so they are
            // stored even by branches that return without calling onClickHandled.
            promotion.setLastCta(clickType);
            promotion.setLastCtaId(ctaId);

            // Prefixes are tested in order with startsWith and the first match wins. A string that
            // matches none falls through to the URL branch at the end.
            if (isSettings(clickType)) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                Application app = ABBI.getApp();
                if (app != null) {
                    // Without an Application the intent gets no package URI, so the settings
                    // screen opens with no target app.
                    intent.setData(Uri.parse("package:" + app.getPackageName()));
                }

                // startActivityForResult with request code 0 needs a live Activity. With no
                // current activity nothing is launched, but onClickHandled is still called.
                Activity activity = SdkCore.getInstance().getCurrentActivity();
                if (activity != null) {
                    activity.startActivityForResult(intent,0);
                }
            } else if (isPromotionLink(clickType)) { // if this is  a promotion link. for example: "abbi://promotion/4"
                // campaigns started by a launcher keep the launcher prompt type
                PromptConfig.PromptType promptType = promotion.isLauncher() ?
                        PromptConfig.PromptType.LAUNCHER : PromptConfig.PromptType.LINKED_PROMOTION;

                // The listener hears about the link before the new campaign opens. This branch
                // returns without onClickHandled.
                listener.onLinkedPromotion(clickType);
                // The source campaign's class value becomes the linked campaign's triggering type,
                // or an empty string when the promotion has no class.
                String triggeredById = promotion.getCls() != null ? promotion.getCls().getValue() : "";
                openLinkedPromotion(clickType, promptType, promotionId, triggeredById);
                return;
            } else if (isNextSlide(clickType)) { // if slide link. for example "abbi://nextSlide"
                Bundle data = new Bundle();
                data.putString("Slide", "Next");
                // A slide button only posts NAVIGATE_BUTTON_PRESSED with Slide set to Next and
                // returns; no listener callback runs.
                EventBus.getInstance().send("walkme.sdk.NAVIGATE_BUTTON_PRESSED", data);
                return;
            } else if (isPreviousSlide(clickType)) {  // if slide link. for example "abbi://previousSlide"
                Bundle data = new Bundle();
                data.putString("Slide", "Previous");
                EventBus.getInstance().send("walkme.sdk.NAVIGATE_BUTTON_PRESSED", data);
                return;
            } else if (isSafeStart(clickType)) {
                String triggeredById = promotion.getCls() != null ? promotion.getCls().getValue() : "";
                // Safe start opens its URL and queues the target campaign instead of showing it
                // now. Unlike a linked promotion, it falls through to onClickHandled.
                openSafeStart(clickType,PromptConfig.PromptType.SAFE_START, promotionId,triggeredById);
            } else if (isPrevStep(clickType)) {
                listener.onPrevStep();
                return;
            } else if (isWtStep(clickType)) { // if this is walkthrough step open next step. for example: "abbi://wt/step/4"
                listener.onNextStep();
                return;
            } else if (isSubmit(clickType)) {
                // no-op
            } else if (isClose(clickType)) { // if "abbi://close" dismiss
                // Close dismisses the running campaign and then reports the click. Submit, above,
                // does nothing except report it.
                AbbiSdkManager.dismissCampaign();
            } else if (isNone(clickType)) { // "abbi://none" is not handled
                // Returning here also skips onClickHandled.
                return;
            } else if (isCustom(clickType)) {
                // handle custom ctas
                handleCustom(clickType); // process custom type
            } else {
                // The lowercased copy is used only for this parse check. openUrl gets the original
                // clickType, so case in the path and query is kept.
                Uri parsedUrl = Uri.parse(clickType.toLowerCase());
                if (parsedUrl == null) {
                    return;
                }

                openUrl(clickType, null);
            }

            // Reached only from the settings, safe start, submit, close, custom and URL branches.
            listener.onClickHandled(clickType);
        } catch (Exception e) {
            // Any exception from the branches above is logged here and onClickHandled is skipped.
            // This includes one thrown by openUrl's fallback start.
            Logger.error("Could not process clk. error: %s", e.getMessage());
        }
    }

    /**
     * Opens linked promotion in abbi promotion deep link passed
     * Promotion link example abbi://promotion/4. This will open promotion with id 4
     *
     * @param clickType clickType that provides data about promotion to display
     */
    public static void openLinkedPromotion(String clickType, PromptConfig.PromptType promptType, long promotionSeqId, String triggeredById) {
        // In linked state the link is ignored and the current campaign is not dismissed.
        if(SdkStateManager.getInstance().isLinkedState()) {
            Logger.debug("Do not handle linked promotion in edit state");
            return;
        }

        try {
            String[] urlParts = clickType.split("promotion/");
            if (urlParts.length > 1) {
                long promotionId = Long.valueOf(urlParts[1]);
                WMPromotionObject promotion = PromotionDataManager.getInstance().getPromotion(promotionId);

                // In connected mode the promotion is looked up in DataStore instead, and that
                // result replaces the one from PromotionDataManager.
                if(SdkStateManager.getInstance().isConnected()) {
                    promotion = DataStore.getInstance().findPromotionById(promotionId);
                }

                if(promotion == null) {
                    Logger.error("Couldn't find promotion by id for linked promotion. click-type: %s", clickType);
                    return;
                }

                Logger.info("Campaign %s was linked from campaign %s", promotionId, promotionSeqId);

                // The target records its source campaign id and type. EventReporter reads these
                // for triggering_campaign_id and triggering_campaign_type.
                promotion.getPromotionEventsData().setTriggeringCampaignId(promotionSeqId);
                promotion.getPromotionEventsData().setTriggeringCampaignType(triggeredById);

                // increment promotion sequence id
                promotion.getPromotionEventsData().setSequenceId(promotion.getPromotionEventsData().getSequenceId() + 1);
                // The sequence id grows by one per hop, so 2 becomes 3. The current campaign is
                // dismissed, then the flow is cleared and the launcher unsuppressed, and only then
                // is the target presented.
                AbbiSdkManager.dismissCampaign();

                // start new flow
                PromotionManager manager = PromotionManager.getInstance();
                manager.clearCurrent();
                PromotionDataManager.getInstance().setLauncherSuppressed(false);
                // The prompt type comes from the caller: LAUNCHER or LINKED_PROMOTION when called
                // from handleClick.
                manager.presentWithTrigger(promotion,promptType);
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * it opens url in new intent
     * @param url - urls to open
     *
     */
    private static void openUrl(final String url, String packageName) {
        // Null or empty URLs are ignored. handleCustom relies on this when its JSON has no url,
        // because optString then returns an empty string.
        if(TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // Application context, not from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A non-empty package limits the intent to that app. Null or empty leaves the choice
            // to the system.
            if(packageName != null && !packageName.isEmpty()) {
                // open in this package only
                intent.setPackage(packageName);
            }
            Application app = ABBI.getApp();
            if (app != null) {
                app.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Logger.debug("ActivityNotFoundException. message: %s. stacktrace: %s", e.getMessage(), e.getStackTrace());

            if (url.startsWith("market://")) {

                String marketUserUrl = !url.startsWith("market://details") ? url :
                        url.replace("market://", "http://play.google.com/store/apps/");

                String finalUrlToOpen = !marketUserUrl.startsWith("market://search") ? marketUserUrl :
                        marketUserUrl.replace("market://", "http://play.google.com/store/");

                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse(finalUrlToOpen));
                // The fallback intent has no package restriction and no CLEAR_TOP. If it also
                // fails, the exception is not caught here and goes to the caller's catch block.
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Application app = ABBI.getApp();
                if (app != null) {
                    app.startActivity(webIntent);
                }
            }
        }
    }



    public static boolean isPromotionLink(String clickType) {
        return clickType.startsWith("abbi://promotion");
    }

    public static void openSafeStart(final String ctaType, final PromptConfig.PromptType promptType, final long sourcePromotionSeqId, final String triggeredById) {
        try {

            SafeStartDeepLink deepLink = new SafeStartDeepLink(ctaType);

            // SafeStartDeepLink parses the CTA string. Without a promotion id the link is dropped
            // before any event or navigation.
            if (deepLink.getPromotionId() == null) {
                return;
            }

            // The bus event is sent before the URL opens, and it is sent even when the link has no
            // URL.
            EventBus.getInstance().send("walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED", null);

            String ctaUrl = deepLink.getUrl();
            String packageName = deepLink.getCtaInternalPackage();

            if (!TextUtils.isEmpty(ctaUrl)) {
                // The URL may be limited to the package named in the link. With no URL, only the
                // pending trigger is set.
                openUrl(ctaUrl, packageName);
            }

            Logger.info("Campaign %s was linked from campaign %s with deep link %s", deepLink.getPromotionId(), sourcePromotionSeqId, deepLink.getUrl());
            // The target campaign is not presented here; PromotionManager stores it as a pending
            // trigger with its source and step id. A non-numeric id makes parseLong throw after
            // the event and URL have already gone out, and no trigger is set.
            PromotionManager.getInstance().setPendingTrigger(Long.parseLong(deepLink.getPromotionId()), promptType, sourcePromotionSeqId, triggeredById, deepLink.getStepId());

        } catch (Exception e) {
            Logger.debug("ERR handlePendingPromotionAction. message: %s. stacktrace: %s", e.getMessage(), e.getStackTrace());
        }
    }

    public static boolean isSafeStart(String clickType) {
        return clickType.startsWith("abbi://safestart");
    }

    static boolean isNextSlide(String clickType) {
        return clickType.startsWith("abbi://nextSlide");
    }

    static boolean isPreviousSlide(String clickType) {
        return clickType.startsWith("abbi://previousSlide");
    }

    static boolean isCustom(String clickType) {
        return clickType.startsWith("abbi://custom");
    }

    private static boolean isNone(String clickType) {
        return clickType.startsWith("abbi://none");
    }

    private static boolean isClose(String clickType) {
        return clickType.startsWith("abbi://close");
    }

    private static boolean isSettings(String clickType) {
        return clickType.startsWith("abbi://settings");
    }

    private static boolean isPrevStep(String clickType) {
        return clickType.startsWith("abbi://wt/step/prev");
    }

    private static boolean isWtStep(String clickType) {
        return clickType.startsWith("abbi://wt/step");
    }

    private static boolean isSubmit(String clickType) {
        return clickType.startsWith("abbi://submit");
    }

    private static void handleCustom(String clickType) {
        try {
            String[] urlParts = clickType.split("custom/");
            if (urlParts.length > 1) {
                String base64Url = urlParts[1];
                JSONObject json = ViewUtils.decodeBase64Json(base64Url);

                if (json != null) {
                    String packageName = "";
                    // When ctaInternalPackageEnabled is true, the URL is limited to
                    // ctaInternalPackage, or to the host app when that key is missing or empty.
                    // Otherwise packageName stays empty and openUrl places no package limit. It
                    // also stays empty when there is no Application.
                    if (json.optBoolean("ctaInternalPackageEnabled", false)) {
                        Application app = ABBI.getApp();
                        if (app != null) {
                            packageName = json.optString("ctaInternalPackage", app.getPackageName());
                            if (packageName.isEmpty()) {
                                packageName = app.getPackageName();
                            }
                        }
                    }
                    openUrl(json.optString("url"), packageName);
                }
            }
        } catch (Exception e) {
            Logger.error("Error: %s", e.getMessage());
        }
    }

    /**
     * handleClick calls onLinkedPromotion for promotion links, onNextStep and onPrevStep for
     * walkthrough steps, and onClickHandled after the other handled branches.
     */
    public interface CtaListener {
        void onClickHandled(String clickType);
        void onNextStep();
        void onPrevStep();

        void onLinkedPromotion(String link);
    }
}
