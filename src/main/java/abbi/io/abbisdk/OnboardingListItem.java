/*
 * Extends a widget group with an optional done-state style parsed from the "doneStyle" object;
 * getDoneStyle returns null when that object is missing or parsing fails.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class OnboardingListItem extends WidgetGroup {
    private ViewStyle doneStyle;

    public OnboardingListItem(JSONObject jsonObject, long promotionId) {
        super(jsonObject, promotionId);

        try {
            JSONObject textJson = jsonObject.optJSONObject("doneStyle");
            if (textJson != null) {
                this.doneStyle = ViewStyleParser.parseViewStyle(textJson);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public ViewStyle getDoneStyle() {
        return doneStyle;
    }
}
