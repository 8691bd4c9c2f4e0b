/*
 * Picks the widget class for one JSON widget object by its "type" and, for groups, its
 * "groupType", then constructs it with the promotion id; WidgetGroup calls back here for each
 * child, so nested groups recurse.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class WidgetFactory {
    public static MessageElement createWidget(JSONObject jsonObject, long promotionId) {
        MessageElement widget = null;
        String type = jsonObject.optString("type");
        // optString returns an empty string rather than null for a missing key, so a missing type
        // takes the default branch and builds a plain MessageElement.
        if (type != null) {
            switch (type) {
                case "input":
                    widget = new InputWidget(jsonObject, promotionId);
                    break;
                case "group":
                    String groupType = jsonObject.optString("groupType");
                    if (groupType != null) {
                        switch (groupType) {
                            case "onboarding-list-item":
                                widget = new OnboardingListItem(jsonObject, promotionId);
                                break;
                            case "survey-item":
                                widget = new SurveyWidget(jsonObject, promotionId);
                                break;
                            case "carousel":
                                widget = new CarouselWidget(jsonObject, promotionId);
                                break;
                            default:
                                // Unknown group types fall back to a plain group.
                                widget = new WidgetGroup(jsonObject, promotionId);
                                break;
                        }
                    }
                    break;
                default:
                    widget = new MessageElement(jsonObject, promotionId);
                    break;
            }
        }
        return widget;
    }
}
