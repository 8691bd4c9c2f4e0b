/*
 * Parses a safestart deep link, the Base64 JSON form built by launchTriggeredCampaign, into its
 * URL, promotion ID, step ID and optional internal package.
 */
package abbi.io.abbisdk;

import android.app.Application;

import org.json.JSONObject;

public class SafeStartDeepLink {

    private String url;
    private String promotionId;
    private int stepId;
    private String ctaInternalPackage;

    // Expected format: abbi://safestart/<encoded JSON>
    public SafeStartDeepLink(String json) {

        try {

            // Uses the segment after the first safestart/; input without that marker leaves the
            // strings null and stepId at 0.
            String[] params = json.split("safestart/");

            if (params.length > 1) {

                JSONObject data = ViewUtils.decodeBase64Json(params[1]);

                if (data != null) {

                    this.url = data.optString("url");
                    this.promotionId = data.optString("promotion_id");
                    // When the JSON has no step_id, stepId becomes -1.
                    this.stepId = data.optInt("step_id", -1);
                    this.ctaInternalPackage = "";


                    Application application = ABBI.getApp();
                    // The internal package stays empty unless the flag is true and an app is
                    // available; it then defaults to the app's own package name.
                    boolean isCtaInternalPackageEnabled = data.optBoolean("ctaInternalPackageEnabled", false);
                    if(isCtaInternalPackageEnabled && application != null)
                        this.ctaInternalPackage = data.optString("ctaInternalPackage", application.getPackageName());
                }
            }
        } catch (Exception ex) {

            // Decoding or parsing errors are logged, and fields keep whatever was set before the
            // failure.
            Logger.error("Error: %s", ex.getMessage());
        }
    }

    public String getUrl() {
        return url;
    }

    public String getPromotionId() {
        return promotionId;
    }

    int getStepId() {
        return stepId;
    }

    String getCtaInternalPackage() {
        return ctaInternalPackage;
    }
}
