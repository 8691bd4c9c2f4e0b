/*
 * Holds everything needed to start the SDK. The key and secret are fixed when the object is built.
 * The constructor used decides whether an Application or an Activity is carried. Every other
 * option stays at its default until its setter is called: null for the object and boxed types,
 * false for the self-signed flag.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;

import java.util.List;

/**
 * Everything AbbiSdkManager.startWithOptions reads to start the SDK. The key, the secret and the
 * application (or an activity) are required; every other option stays null, and is then skipped,
 * unless set.
 */
public class WMStartOptions {

    /**
     * Environment the SDK is started against; the value is handed to AbbiSdkManager.applyDebugCode.
     */
    public enum ApplicationType {
        /**
         * Each constant carries a fixed int code, read through getValue; the codes are not ordinal
         * positions, so reordering the constants does not change them.
         */
        QA(0), STAGING(1111);

        private final int value;

        ApplicationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Final and without setters, so key and secret can only be given through a constructor.
     */
    private final String appKey;
    private final String appSecret;
    /**
     * Only one of app and activity is assigned, by the constructor that was used; the other stays
     * null for the object's lifetime because neither has a setter.
     */
    private Application app;
    private Activity activity;
    private ApplicationType applicationType;
    private ABBI.WMCampaignInfoListener campaignInfoListener;
    private List<String> eventFilters;
    private String selfHostedURL;
    /**
     * A primitive, so unlike the options around it this one cannot be unset: it reads false until
     * setAcceptSelfSignedCertificate(true) is called.
     */
    private boolean acceptSelfSignedCertificate;
    private String proxyGatewayURL;
    /**
     * Boxed types, so null means "not given", which is kept apart from an explicit false or zero.
     */
    private Boolean automationEnabled;
    private Boolean powerModeEnabled;
    private Long sessionTimeout;
    private String language;
    private String userId;

    /**
     * Leaves activity null; getActivity returns null for objects built here.
     */
    public WMStartOptions(String appKey, String appSecret, Application app) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.app = app;
    }

    /**
     * Leaves app null; getApp returns null for objects built here.
     */
    public WMStartOptions(String appKey, String appSecret, Activity activity) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.activity = activity;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public Application getApp() {
        return app;
    }

    public Activity getActivity() {
        return activity;
    }

    public ApplicationType getApplicationType() {
        return applicationType;
    }

    public ABBI.WMCampaignInfoListener getCampaignInfoListener() {
        return campaignInfoListener;
    }

    public List<String> getEventFilters() {
        return eventFilters;
    }

    public String getSelfHostedURL() {
        return selfHostedURL;
    }

    public boolean shouldAcceptSelfSignedCertificate() {
        return acceptSelfSignedCertificate;
    }

    public String getProxyGatewayURL() {
        return proxyGatewayURL;
    }

    public Boolean getAutomationEnabled() {
        return automationEnabled;
    }

    /**
     * Returns the boxed value, so a caller that unboxes it in a condition gets a
     * NullPointerException when the option was never set.
     */
    public Boolean isPowerModeEnabled() {
        return powerModeEnabled;
    }

    public Long getSessionTimeout() {
        return sessionTimeout;
    }

    public String getLanguage() {
        return language;
    }

    public String getUserId() {
        return userId;
    }

    public void setApplicationType(ApplicationType applicationType) {
        this.applicationType = applicationType;
    }

    public void setCampaignInfoListener(ABBI.WMCampaignInfoListener campaignInfoListener) {
        this.campaignInfoListener = campaignInfoListener;
    }

    /**
     * Stores the caller's list reference as given; later changes the caller makes to that list are
     * seen through getEventFilters.
     */
    public void setEventFilters(List<String> eventFilters) {
        this.eventFilters = eventFilters;
    }

    public void setSelfHostedURL(String selfHostedURL) {
        this.selfHostedURL = selfHostedURL;
    }

    public void setAcceptSelfSignedCertificate(boolean acceptSelfSignedCertificate) {
        this.acceptSelfSignedCertificate = acceptSelfSignedCertificate;
    }

    public void setProxyGatewayURL(String proxyGatewayURL) {
        this.proxyGatewayURL = proxyGatewayURL;
    }

    public void setAutomationEnabled(Boolean automationEnabled) {
        this.automationEnabled = automationEnabled;
    }

    public void setPowerModeEnabled(Boolean powerModeEnabled) {
        this.powerModeEnabled = powerModeEnabled;
    }

    /**
     * Null leaves the timeout unset; any Long, zero included, counts as set.
     */
    public void setSessionTimeout(Long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
