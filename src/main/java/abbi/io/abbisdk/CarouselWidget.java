/*
 * Reads carousel settings from a group widget's JSON: whether indicators show, their color, and
 * whether swiping is on, all from the optional "style" object, plus a current page index the
 * caller keeps up to date.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class CarouselWidget extends WidgetGroup {
    private boolean showIndicators;
    private String indicatorColor;
    private int currentPage = 0;
    private boolean enableSwipe;

    public CarouselWidget(JSONObject jsonObject, long promotionId) {
        super(jsonObject, promotionId);
        try {
            JSONObject style = jsonObject.optJSONObject("style");
            if (style != null) {
                JSONObject indicators = style.optJSONObject("indicators");
                if (indicators != null) {
                    showIndicators = indicators.optBoolean("show");
                    indicatorColor = indicators.optString("color");
                }
                // Swipe defaults to true when the key is absent, but the field stays false when
                // there is no "style" object at all.
                enableSwipe = style.optBoolean("enableSwipe", true);
            }
        } catch (Exception ignored) {
            Logger.error(ignored.getMessage());
        }
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public boolean isShowIndicators() {
        return showIndicators;
    }

    public boolean isSwipeEnabled() {
        return enableSwipe;
    }

    /**
     * The stored string is parsed at scale 1.0 on every call; the result is null only when no
     * indicators object was read.
     */
    public Integer getIndicatorColor() {
        return indicatorColor != null ? ViewUtils2.parseScaledColor(indicatorColor.trim(), 1.0F) : null;
    }

    public int getCurrentPage() {
        return currentPage;
    }
}
