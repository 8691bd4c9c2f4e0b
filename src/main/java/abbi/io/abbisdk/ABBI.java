/*
 * Static facade of the SDK: every method forwards its arguments unchanged to a static method of
 * AbbiSdkManager. The private constructor keeps the class from being instantiated.
 * WMCampaignInfoListener is the callback shape for a campaign being presented and then dismissed.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.info.WMCampaignInfo;

import android.app.Application;

import java.util.Map;

/**
 * Public entry points of the SDK; each call hands on to AbbiSdkManager.
 */
public class ABBI {

    /**
     * Told when a campaign is shown and when it is dismissed.
     */
    public interface WMCampaignInfoListener {
        void onCampaignPresented(WMCampaignInfo campaignInfo);

        void onCampaignDismissed(WMCampaignInfo campaignInfo);
    }

    private ABBI() {
    }

    /**
     * Returns whatever Application AbbiSdkManager.resolveApplication finds; this class keeps no
     * state of its own.
     */
    public static Application getApp() {
        return AbbiSdkManager.resolveApplication();
    }

    public static void setUserId(String userId) {
        AbbiSdkManager.setUserId(userId);
    }

    /**
     * Passes null as the third argument of AbbiSdkManager.sendGoal, and hands goalTypes on as a
     * raw Map.
     */
    public static void sendGoal(String goalName, Map goalTypes) {
        AbbiSdkManager.sendGoal(goalName, goalTypes, null);
    }

    public static void setUserAttribute(String key, Object value) {
        AbbiSdkManager.setUserAttribute(key, value);
    }

    public static void setUserAttributes(Map<String, Object> attributes) {
        AbbiSdkManager.setUserAttributes(attributes);
    }

    public static void setPrivateUserAttribute(String key, Object value) {
        AbbiSdkManager.setPrivateUserAttribute(key, value);
    }

    public static void setPrivateUserAttributes(Map<String, Object> attributes) {
        AbbiSdkManager.setPrivateUserAttributes(attributes);
    }

    public static void trigger(String key) {
        AbbiSdkManager.triggerCampaign(key);
    }

    /**
     * With a deep link the call goes to a separate manager method instead of triggerCampaign.
     */
    public static void trigger(String key, String deepLinkUrl) {
        AbbiSdkManager.triggerCampaignWithDeepLink(key, deepLinkUrl);
    }

    public static void setFlag(int flag) {
        AbbiSdkManager.applyDebugCode(flag);
    }
}
