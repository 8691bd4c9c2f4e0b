package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * A survey item group ("groupType": "survey-item"): a question and its input widgets, laid out
 * together by PromotionViewFactory2.
 */
public class SurveyWidget extends WidgetGroup {
    /**
     * All parsing is done by WidgetGroup. This type adds nothing but its own type.
     */
    public SurveyWidget(JSONObject jsonObject, long promotionId) {
        super(jsonObject, promotionId);
    }
}
