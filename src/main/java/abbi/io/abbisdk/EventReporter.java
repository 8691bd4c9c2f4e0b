/*
 * Builds analytics payloads for campaign steps, slides and whole promotions and hands them to
 * AnalyticsManager. For promotion impressions and clicks it also updates locally stored counters
 * and status. Step and slide events go through sendEvent. Promotion impressions and clicks by id
 * go through sendPromoEvent, which also adds content type, play count and user attributes;
 * sendPromoClick adds those itself and uses sendEvent. Both helpers add the promotion id, trigger
 * name, revision, sequence id and, for linked or triggered campaigns, the triggering campaign.
 * Each entry method catches and logs its own exceptions, so a reporting failure never reaches the
 * caller.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.Map;

import org.json.JSONObject;

public class EventReporter {
    /**
     * Maps the numeric step type to the content_type name sent with step events. A type outside 0
     * to 7 gives an empty string.
     */
    private static String stepTypeName(int stepType){
        String res = "";
        switch (stepType){
            case 0:
                res = "Spotlight";
                break;
            case 1:
                res = "Balloon";
                break;
            case 2:
                res = "popup-step";
                break;
            case 3:
                res = "wait";
                break;
            case 4:
                res = "wm-data";
                break;
            case 5:
                res = "split";
                break;
            case 6:
                res = "pending";
                break;
            case 7:
                res = "connected";
                break;
        }
        return res;
    }

    static void sendStepImpression(PromotionFlow promotion, Promotion currentStep, Promotion prevStep){
        try
        {
            // step_idx is the step uuid when one is set, otherwise the step's position in
            // promotion.getSteps().
            JSONObject data = new JSONObject();

            // current step uuid or index
            data.put("step_idx", currentStep.getStepUuid() != null ? currentStep.getStepUuid() :
                    promotion.getSteps().indexOf(currentStep));

            // prev step uuid or index
            if (prevStep != null) { // prevStep provided
                // For a step with a uuid, a prevStep that is the same object as currentStep is
                // reported as -1. A step without a uuid is reported by list position, which is -1
                // when the step is not in the flow.
                data.put("prev_step_idx", prevStep.getStepUuid() != null ? (prevStep != currentStep ? prevStep.getStepUuid() : -1) :
                        promotion.getSteps().indexOf(prevStep));
            }

            // content_type, play_reason and play_count come from the current step, not from the
            // flow.
            data.put("content_type", stepTypeName(currentStep.getStepType()));
            data.put("play_reason", currentStep.getPromotionEventsData().getPromptTypeName());
            data.put("play_count", currentStep.getPromotionEventsData().getStepCounter());

            sendEvent(promotion, data, AnalyticsManager.EventType.STEP_IMP);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    static void sendStepClick(PromotionFlow promotion, Promotion currentStep, Promotion prevStep, int clk_reason){
        // With no current step, no click event is sent at all.
        if(currentStep == null) {
            return;
        }

        try {
            JSONObject data = new JSONObject();

            // clk_type and cta_id are sent only when the step has an element.
            if (currentStep.getElement() != null) {
                data.put("clk_type", currentStep.getElement().getAction());
                // put cta_id - if avilable
                data.put("cta_id", currentStep.getElement().getCtaId());
            }

            // current step uuid or index
            data.put("step_idx", currentStep.getStepUuid() != null ? currentStep.getStepUuid() : promotion.getSteps().indexOf(currentStep));
            // Unlike sendStepImpression, a prevStep equal to currentStep is still reported by its
            // uuid here.
            if (prevStep != null) {       // prevStep provided
                // prev step uuid or index
                data.put("prev_step_idx", prevStep.getStepUuid() != null ? prevStep.getStepUuid() : promotion.getSteps().indexOf(prevStep));
            }
            data.put("clk_reason", clk_reason);

            data.put("content_type", stepTypeName(currentStep.getStepType()));
            data.put("play_reason", currentStep.getPromotionEventsData().getPromptTypeName());
            data.put("play_count", currentStep.getPromotionEventsData().getStepCounter());

            sendEvent(promotion, data, AnalyticsManager.EventType.STEP_CLK);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    static void sendPromoClick(PromotionFlow promotion, String clickType) {
        try {

            JSONObject data = new JSONObject();
            // User attributes are read before any field is put, so a failure there sends nothing.
            Map<String, Object> userAttributes = SessionManager.getInstance().getUserAttributes().getAttributes();

            data.put("clk_type", clickType);
            data.put("content_type", promotion.getCls() != null ? promotion.getCls().getDisplayName() : "");
            data.put("play_count", promotion.getPromotionCount());
            data.put("__attributes__", new JSONObject(userAttributes));

            // The event is reported before the local click status is updated. Because the type is
            // PROMO_CLK, sendEvent routes it through reportEvent.
            sendEvent(promotion, data, AnalyticsManager.EventType.PROMO_CLK);
            updateClickEvents((WMPromotionObject) promotion, clickType);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    static void sendPromoImpression(WMPromotionObject promotion){
        try {
            // The impression is reported first with only the common fields, and then the display
            // counter is updated.
            sendPromoEvent(promotion, new JSONObject(), AnalyticsManager.EventType.PROMO_IMP);
            updateImpressionCounter(promotion);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    static void sendPromoClickById(WMPromotionObject promotion, long ctaId, String ctaType){
        try {
            JSONObject data = new JSONObject();
            data.put("clk_type", ctaType);
            data.put("cta_id", ctaId);

            sendPromoEvent(promotion, data, AnalyticsManager.EventType.PROMO_CLK);
            updateClickEvents(promotion, ctaType);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    static void sendSlideImpression(WMPromotionObject promotion, Integer currStep, Integer prevStep, int currSubSeq, int prevSubSeq, int sessCounter){
        try {
            JSONObject data = new JSONObject();
            // current step uuid or index
            if (promotion.isWalkthrough()) {
                // Step indexes are sent only for walkthrough campaigns, with -1 for a missing
                // step. Sub-sequence ids and the session counter are always sent.
                int stepIdx = currStep != null ? currStep : -1;
                int prevStepIdx = prevStep != null ? prevStep : -1;
                data.put("step_idx", stepIdx);
                data.put("prev_step_idx", prevStepIdx);
            }
            data.put("sub_sequence_id", currSubSeq);
            data.put("prev_sub_sequence_id", prevSubSeq);
            data.put("content_type", "slide");
            data.put("play_count", sessCounter);

            // Slide impressions are reported as step impressions with content_type 'slide'.
            sendEvent(promotion, data, AnalyticsManager.EventType.STEP_IMP);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private static void updateClickEvents(WMPromotionObject promotion, String ctaType){
        try {


            // Local status is updated only for an organic showing: not a launcher, not in
            // connected mode, and neither linked nor triggered.
            if (!promotion.isLauncher() && !SdkStateManager.getInstance().isConnected() &&
                    !promotion.getPromotionEventsData().isLinked() &&
                    !promotion.getPromotionEventsData().isTriggered()
            ) {
                long promotionId = promotion.getPromotionId();
                if(ctaType.equals("abbi://maybe")) {
                    SdkPreferences.getInstance().decrementImpression(promotionId);
                }

                // Every CTA text, maybe or not, is stored as the promotion's status.
                SdkPreferences.getInstance().setPromoStatus(promotionId, ctaType);
            }
            else {
                Logger.debug("Don't updateEventPromotions (maybe,ok...)");
            }

        }
        catch (Exception e) {
            Logger.error("Click type Event update FAILED , err %s", e.getLocalizedMessage());
        }
    }

    private static void sendPromoEvent(WMPromotionObject promotion, JSONObject data, AnalyticsManager.EventType eventType){
        try {
            Map<String, Object> userAttributes = SessionManager.getInstance().getUserAttributes().getAttributes();
            data.put("promotion_id", promotion.getPromotionId());
            data.put("trigger", promotion.getPromotionEventsData().getPromptTypeName());

            // A linked or triggered campaign also names its source. For TRIGGER_API prompts that
            // is the API id, otherwise the source campaign id as a string, so 7 becomes '7'.
            if (promotion.getPromotionEventsData().isLinked()
                    || promotion.getPromotionEventsData().isTriggered()) {
                String sourcePromotionId = promotion.getPromotionEventsData().getPromptType() == PromptConfig.PromptType.TRIGGER_API?
                        promotion.getPromotionEventsData().getTriggeringApiId(): Long.toString(promotion.getPromotionEventsData().getTriggeringCampaignId());
                data.put("triggering_campaign_id", sourcePromotionId);

                String sourcePromotionType = promotion.getPromotionEventsData().getTriggeringCampaignType();
                data.put("triggering_campaign_type", sourcePromotionType);
            }

            data.put("content_type", promotion.getCls() != null ? promotion.getCls().getDisplayName() : "");
            data.put("play_count", promotion.getPromotionCount());
            data.put("promotion_revision_id", promotion.getPromotionRevisionId());
            data.put("sequence_id", promotion.getPromotionEventsData().getSequenceId());
            data.put("__attributes__", new JSONObject(userAttributes));
            // Promotion events always use reportEvent, whatever their type.
            AnalyticsManager.getInstance().reportEvent(eventType, data);

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private static void updateImpressionCounter(WMPromotionObject promotion){
        try {
            final long promotionId = promotion.getPromotionId();

            // linked, triggered, launcher and connected campaigns don't increment the counter
            if (!promotion.getPromotionEventsData().isLinked()
                    && !promotion.getPromotionEventsData().isTriggered()
                    && !promotion.isLauncher()
                    && !SdkStateManager.getInstance().isConnected()) {
                Logger.debug("sendPromotionImp: increment display count for promotion id = %s", promotionId);
                // Besides raising the stored impression count, the promotion is marked shown. When
                // it has a trigger, the impression is also recorded in RealtimeManager.
                SdkPreferences.getInstance().incrementImpression(promotionId);

                PromotionDataManager.getInstance().markPromotionShown(promotionId);

                if (promotion.getTrigger() != null) {
                    RealtimeManager.getInstance().recordImpression(promotionId, promotion.getTrigger());
                }
            }
        }
        catch (Exception e) {
            Logger.error("failed to update Promotion counter "  + e.getMessage());
        }
    }

    static void sendSlideClick(WMPromotionObject promotion, Integer currStep, Integer prevStep, int currSubSeq, int prevSubSeq, int sessCounter){
        try {
            JSONObject data = new JSONObject();
            // current step uuid or index
            if (promotion.isWalkthrough()) {
                int stepIdx = currStep != null ? currStep : -1;
                int prevStepIdx = prevStep != null ? prevStep : -1;
                data.put("step_idx", stepIdx);
                data.put("prev_step_idx", prevStepIdx);
            }

            data.put("sub_sequence_id", currSubSeq);
            data.put("prev_sub_sequence_id", prevSubSeq);
            data.put("clk_type", "abbi://SlideChanged");
            data.put("content_type", "slide");
            data.put("play_count", sessCounter);

            sendEvent(promotion, data, AnalyticsManager.EventType.STEP_CLK);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private static void sendEvent(WMPromotionObject promotion, JSONObject data, AnalyticsManager.EventType eventType){
        try {
            // Fields are added to the caller's JSON object and overwrite any keys of the same name
            // it already holds.
            data.put("promotion_id", promotion.getPromotionId());
            data.put("trigger", promotion.getPromotionEventsData().getPromptTypeName());
            if (promotion.getPromotionEventsData().isLinked()
                    || promotion.getPromotionEventsData().isTriggered()) {
                String sourcePromotionId = promotion.getPromotionEventsData().getPromptType() == PromptConfig.PromptType.TRIGGER_API?
                        promotion.getPromotionEventsData().getTriggeringApiId(): Long.toString(promotion.getPromotionEventsData().getTriggeringCampaignId());
                data.put("triggering_campaign_id",sourcePromotionId);

                String sourcePromotionType = promotion.getPromotionEventsData().getTriggeringCampaignType();
                data.put("triggering_campaign_type",sourcePromotionType);
            }
            data.put("promotion_revision_id", promotion.getPromotionRevisionId());
            data.put("sequence_id", promotion.getPromotionEventsData().getSequenceId());

            // Only PROMO_CLK goes through reportEvent. Step and slide impressions and clicks use
            // reportEventNow.
            if(eventType == AnalyticsManager.EventType.PROMO_CLK) {
                AnalyticsManager.getInstance().reportEvent(eventType, data);
            }
            else {
                AnalyticsManager.getInstance().reportEventNow(eventType, data);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
