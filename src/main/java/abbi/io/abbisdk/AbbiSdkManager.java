/*
 * Coordinates the SDK's public entry points: start, stop, restart, goals, user attributes,
 * campaign triggers and language. A start reads device restrictions on a background thread,
 * creates the single instance, which subscribes to the data-fetched broadcast, and requests the
 * app definition. If that request fails without an error body, a stored copy is used instead.
 * handleAppData applies the definition: it updates resources and debug flags, then either starts
 * the inspector and applies the config or shuts the core down. A static stopped flag, shared
 * across threads, makes most calls return early after stop() until the next start.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one instance exists only to receive the data-fetched broadcast; all other state is static
 * and shared by the main thread and the background tasks.
 */
public class AbbiSdkManager implements EventBus.BroadcastListener {
    /**
     * Guards the lazy lookup of the application in resolveApplication so that only one thread runs
     * the reflective fetch.
     */
    private static final Object initLock = new Object();

    /**
     * Non-null once a start with a non-empty key and secret has run; restart and stop refuse to
     * act while it is null, and a start replaces it when it is null or stopped.
     */
    private static AbbiSdkManager sdkInstance;

    // Application
    private static volatile Application application;

    /**
     * Created by the first start only; it is set back to null when the definition arrives
     * disabled, so that a later start builds a fresh relay.
     */
    private static LifecycleCallbackRelay lifecycleTracker;

    /**
     * Set by stop() and cleared by startWithOptions and by a successful start; most public calls
     * check it and return early.
     */
    private static boolean stopped = false;

    /**
     * Holds the last trigger requested before promotion data existed, and its URL below; a newer
     * request overwrites an older one, and onEvent replays it once data is fetched.
     */
    private static String pendingTriggerKey;

    private static String pendingTriggerUrl;


    /**
     * Records the application, stores the key and secret in SdkSettings2, and subscribes this
     * instance to the data-fetched event that replays a pending trigger.
     */
    public AbbiSdkManager(String appKey, String appSecretKey, Application app) {

        application = app;

        Log.i(ABBI.class.getName(), "ABBI_SDK | Started with SDK (v" + SessionManager.getInstance().getSdkVersion() + ")" +
                " with app " + SessionManager.getInstance().getAppName() + " (v" + SessionManager.getInstance().getAppVersion() + ")" +
                " with app key " + appKey);

        SdkSettings2.setIds(appKey, appSecretKey);

        EventBus.getInstance().register(this, "walkme.sdk.DATA_FETCHED");
    }


    /**
     * Uses double-checked locking on the volatile field, falling back to the reflective
     * ActivityThread lookup; any failure is only logged, and the method then returns null.
     */
    public static Application resolveApplication() {
        // Store currentApplication context
        if (application == null) {
            try {
                synchronized (initLock) {
                    if (application == null) {
                        application = fetchCurrentApplication();
                    }
                }
            } catch (Exception e) {
                Logger.info("Failed get APP from Reflection..");
            }
        }
        return application;
    }

    /**
     * Codes not listed below are ignored, and no code has any effect after stop().
     */
    public static void applyDebugCode(int debugCode) {
        if (stopped) {
            return;
        }
        /**
         * Debug codes:
         * 9999 Enable the happy moment flag
         * 1111 Set target environment to Staging
         */
        switch (debugCode) {
            // Besides the codes documented above, 8888 stops tracking, 0 selects the QA
            // environment, 1578 marks the app as hybrid, and 1739 turns on Logger output.
            case 8888: {
                SdkCore.getInstance().stopTracking();
                break;
            }
            case 9999: {
                Logger.info("ABBI_SDK | Happy moment flag enabled");
                RealtimeManager.getInstance().enableBypass();
                break;
            }
            case 1111: {
                ServerConfig.setEnvironment("STAGING");
                break;
            }
            case 0: {
                ServerConfig.setEnvironment("QA");
                break;
            }
            case 1578: {
                SdkSettings2.setHybridApp(true);
                break;
            }
            case 1739: {
                Logger.enabled = true;
                Logger.info("ABBI_SDK | Logs enabled");
                break;
            }
        }
    }


    /**
     * The stopped check runs on the background thread when the task executes, not when the
     * listener is passed in.
     */
    static void setCampaignInfoListener(ABBI.WMCampaignInfoListener listener) {
        BackgroundExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }
                Logger.info("ABBI_SDK | Campaign info delegate was set");
                PromotionManager.getInstance().setCampaignListener(listener);
            }
        });
    }


    /**
     * Both trigger entry points share launchTriggeredCampaign; this one passes no deep link URL.
     */
    public static void triggerCampaign(final String trigger) {
        if (stopped) {
            return;
        }
        launchTriggeredCampaign(trigger, null);
    }

    /**
     * No stopped check, so attributes set while stopped still reach the session's attribute store.
     */
    static void setUserAttribute(final String key, final Object value) {
        BackgroundExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {
                Logger.info("ABBI_SDK | User attribute was set\nKey = " + key + "\nValue = " + (value != null ? value.toString() : "null"));
                SessionManager.getInstance().getUserAttributes().setAttribute(key, value);
            }
        });
    }

    public static void triggerCampaignWithDeepLink(final String trigger, final String url) {
        if (stopped) {
            return;
        }
        launchTriggeredCampaign(trigger, url);
    }

    /**
     * Clears stopped first so that the option setters below, which check the flag inside their own
     * tasks, are not skipped after an earlier stop().
     */
    public static void startWithOptions(final WMStartOptions startOptions) {

        stopped = false;

        // The Runnable is run directly, on the calling thread; the setters it calls queue their
        // own background work.
        new Runnable() {
            @Override
            public void run() {

                if (startOptions.getApplicationType() != null) {
                    applyDebugCode(startOptions.getApplicationType().getValue());
                }

                if (startOptions.getCampaignInfoListener() != null) {
                    setCampaignInfoListener(startOptions.getCampaignInfoListener());
                }

                if (startOptions.getEventFilters() != null) {
                    setEventFilters(startOptions.getEventFilters());
                }

                // A self-hosted URL takes precedence over a proxy gateway, and the certificate
                // option is only considered together with a self-hosted URL.
                if (startOptions.getSelfHostedURL() != null) {
                    if (startOptions.shouldAcceptSelfSignedCertificate()) {
                        TrustAllCertificates.trustAllCertificates();
                    }
                    ServerConfig.useSelfHosted(startOptions.getSelfHostedURL());
                } else if (startOptions.getProxyGatewayURL() != null) {
                    ServerConfig.setProxyGateway(startOptions.getProxyGatewayURL());
                }

                if (startOptions.getAutomationEnabled() != null) {
                    SdkSettings2.setAutomationEnabled(startOptions.getAutomationEnabled());
                }

                if (startOptions.isPowerModeEnabled() != null) {
                    SdkCore.getInstance().setAutoStart(startOptions.isPowerModeEnabled());
                }

                if (startOptions.getSessionTimeout() != null) {
                    SdkSettings2.setSessionTimeout(startOptions.getSessionTimeout());
                }

                if (!TextUtils.isEmpty(startOptions.getLanguage()))
                    AbbiSdkManager.setLanguage(startOptions.getLanguage());

                if (!TextUtils.isEmpty(startOptions.getUserId()))
                    setUserId(startOptions.getUserId());
            }
        }.run();

        // The Application takes precedence over the Activity; if neither is given, the options are
        // applied but nothing is started.
        if (startOptions.getApp() != null) {
            startWithApplication(startOptions.getAppKey(), startOptions.getAppSecret(), startOptions.getApp());
        } else if (startOptions.getActivity() != null) {
            startWithActivity(startOptions.getAppKey(), startOptions.getAppSecret(), startOptions.getActivity());
        }

    }

    /**
     * The context must itself be an Application, or the cast throws ClassCastException.
     */
    public static synchronized void setApplicationContext(Context context) {
        application = (Application) context;
    }

    /**
     * Records the activity as the current one before the start, which uses the activity's
     * Application.
     */
    public static void startWithActivity(String appKey, String appSecretKey, Activity activity) {
        SdkCore.getInstance().setCurrentActivity(activity);
        startWithApplication(appKey, appSecretKey, activity.getApplication());
    }

    /**
     * The lifecycle relay is created synchronously on the first call; everything else runs on a
     * background thread.
     */
    public static void startWithApplication(final String applicationKey, final String applicationSecret,
                                            final Application app) {

        if (lifecycleTracker == null) {
            lifecycleTracker = new LifecycleCallbackRelay(app);
        }

        BackgroundExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {

                // The restrictions service needs Lollipop or later. A managed policy with
                // wmSDKDisabled set to true returns before any instance is created, and an org
                // value is stored both as a user attribute and on the session. Any exception is
                // logged, and the start continues.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        RestrictionsManager restrictionsManager =
                                (RestrictionsManager) app.getApplicationContext().getSystemService(Context.RESTRICTIONS_SERVICE);

                        Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
                        if (appRestrictions.getBoolean("wmSDKDisabled", false)) {
                            return;
                        }

                        String wmOrg = appRestrictions.getString("wmSDKOrg", null);
                        if (!TextUtils.isEmpty(wmOrg)) {
                            setUserAttribute("wmSDKOrg", wmOrg);
                            SessionManager.getInstance().setWmSdkOrg(wmOrg);
                        }

                    } catch (Exception ex) {

                        Logger.error(ex.getMessage());
                    }
                }

                // A second start while running does nothing; a start after stop() builds a new
                // instance. A null key or secret would throw from isEmpty inside this task.
                if (sdkInstance == null || stopped) {
                    if (!applicationKey.isEmpty() && !applicationSecret.isEmpty()) {
                        sdkInstance = new AbbiSdkManager(applicationKey, applicationSecret, app);
                        loadAppData();
                        // Cleared only after loadAppData has queued the definition request.
                        stopped = false;
                    } else {
                        Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't start SDK with empty app key or secret");
                    }
                }
            }
        });
    }

    /**
     * Uses the deep link URL as the self-hosted server base before starting normally.
     */
    public static void startWithDeepLink(String applicationKey, String applicationSecret, String deepLinkUrl, Application app) {
        ServerConfig.useSelfHosted(deepLinkUrl);
        startWithApplication(applicationKey, applicationSecret, app);
    }

    /**
     * A null goalTypes map is replaced with an empty HashMap; an empty or null name is logged to
     * both logcat and Logger and then dropped.
     */
    public static void sendGoal(final String goalName, final Map goalTypes, final String goalValue) {
        BackgroundExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }

                if (goalName == null || goalName.isEmpty()) {
                    Log.e(ABBI.class.getName(), "ABBI_SDK | Error | Can't send empty goal");
                    Logger.info("ABBI_SDK | Error | Can't send empty goal");
                    return;
                }

                Logger.info("ABBI_SDK | Send goal with name: " + goalName);
                GoalsManager.getInstance().addGoalEvent(goalName, goalTypes != null ? goalTypes : new HashMap(), goalValue);
            }
        });
    }

    /**
     * addExtraEvents runs before the stopped check, so the filters are recorded even while the SDK
     * is stopped.
     */
    static void setEventFilters(final List<String> events) {
        BackgroundExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {

                Logger.info("ABBI_SDK | setEventsFilter : " + events);

                SdkCore.getInstance().addExtraEvents(events);

                if (stopped) {
                    return;
                }

                Logger.info("ABBI_SDK | setEventsFilter : " + events);

                SdkCore.getInstance().addExtraEvents(events);
            }
        });
    }


    /**
     * A null map is only logged; nothing is stored.
     */
    static void setUserAttributes(final Map<String, Object> attributes) {
        BackgroundExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {
                Logger.info("ABBI_SDK | User attributes were set\nAttributes = " + (attributes != null ? attributes.toString() : "null"));
                if (attributes != null) {
                    SessionManager.getInstance().getUserAttributes().setAttributes(attributes);
                }
            }
        });
    }

    /**
     * Checks run in order: stopped, no instance, a developer restart within 60 s of the session
     * being set, then busy but not in error. For example, a developer restart 30 s after the
     * session was set is refused, while restart(false), as used by setLanguage, skips the time
     * check.
     */
    public static void restart(final boolean isDeveloperRestart) {
        BackgroundExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {

                try {

                    if (stopped) {
                        return;
                    }

                    if (sdkInstance == null) {
                        Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't restart because SDK is not enabled yet");
                        return;
                    }

                    double secondsFromLastActivity = SessionManager.getInstance().getSecondsSinceSessionSet();

                    if (secondsFromLastActivity < 60 && isDeveloperRestart) {
                        Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Restart SDK is possible only after 60 seconds from app start");
                        return;
                    }

                    if (SdkStateManager.getInstance().isBusy() && !SdkStateManager.getInstance().isErrorState()) {
                        Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't restart SDK when power mode is on");
                        return;
                    }

                    Log.i(ABBI.class.getName(), "ABBI_SDK | Restarting SDK");

                    // Sampling, campaigns and tracking are halted before the managers they read
                    // from are reset; the definition is then reloaded, and realtime state is reset
                    // last.
                    RealtimeManager.getInstance().stopSampling2();
                    SdkCore.getInstance().pauseCampaigns();
                    SdkCore.getInstance().stopTracking();

                    SessionManager.reinitialize();
                    AnalyticsManager.reset();
                    GoalsManager.reset();
                    PromotionDataManager.getInstance().reset();

                    SdkStateManager.getInstance().stopState();

                    // The web view bridge is reset only in hybrid mode, which debug code 1578
                    // enables.
                    if (SdkSettings2.isHybridApp()) {
                        WebViewBridge.getInstance().reset();
                    }

                    ElementStateManager.reset();
                    loadAppData();
                    RealtimeManager.getInstance().resetState();
                } catch (Exception e) {
                    Logger.error("failed to restart abbi " + e.getMessage());
                }
            }
        });
    }


    public static Application getApplication() {
        return application;
    }

    /**
     * currentApplication is static, so it is invoked with a null receiver; every exception
     * propagates to resolveApplication.
     */
    private static Application fetchCurrentApplication() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        Class<?> activityThread = Class.forName("android.app.ActivityThread");

        Method method = activityThread.getMethod("currentApplication");

        return (Application) method.invoke(null, (Object[]) null);
    }

    /**
     * A response is handled as fresh data; an error loads the stored copy only when no error body
     * came back, and with a body the failure is just logged.
     */
    private static void loadAppData() {

        try {

            AnalyticsManager.getInstance().getIsSdkEnabled(new FetchCallback() {
                @Override
                public void onResponse(final JSONObject result, Map<String, List<String>> headers) {

                    handleAppData(result, headers, false);
                }

                @Override
                public void onError(JSONObject error, Error err) {
                    Logger.error("Offline mode, loading app data from file");

                    if (error == null)
                        loadOfflineAppData();
                }
            });
        } catch (Exception ex) {
            Logger.error("Failed. error: %s", ex.getMessage());
        }

    }

    /**
     * Reads the JSON that applyAppDefinition saved under APP_DEF; a missing or unreadable file
     * leaves nothing applied.
     */
    private static void loadOfflineAppData() {

        JSONObject appConfig = null;

        try {
            appConfig = PersistentStorage.getInstance().getJsonFromFile("APP_DEF");
        } catch (Exception ex) {
            Logger.error(ex.getLocalizedMessage());
        }

        if (appConfig != null) {
            handleAppData(appConfig, null, true);
        }
    }

    /**
     * The session is set first so that later steps see the new definition; the resource and header
     * steps each have their own try, so a failure there does not block enabling or disabling.
     */
    private static void handleAppData(final JSONObject result, Map<String, List<String>> headers, final boolean isFromCache) {

        try {

            final AppDefinition appDefinition = new AppDefinition(result);
            SessionManager.getInstance().setSession(appDefinition);

            try {

                Application currentApplication = resolveApplication();
                if (currentApplication != null) {
                    // getJSONObject throws JSONException when __ctx__ is absent, which the catch
                    // below logs; optJSONObject may pass null resources on.
                    JSONObject resources = result.getJSONObject("__ctx__").optJSONObject("resources");
                    ResourceLoader.updateConfigs(currentApplication, resources);
                }

            } catch (JSONException e) {

                Logger.logException(e);
                Logger.error("Failed to parse resources: %s", e.getMessage());
            }


            try {

                // Any x-abbi-debug header, whatever its value, enables codes 9999 and 1739.
                String debugCode = HeaderUtils.getFirstHeader(headers, "x-abbi-debug");
                String ucls = HeaderUtils.getFirstHeader(headers, "x-abbi-ucls");

                if (ucls != null)
                    SessionManager.getInstance().setUserClass(ucls);

                if (debugCode != null) {
                    applyDebugCode(9999);
                    applyDebugCode(1739);
                }


                // A stored debug preference enables logging even without the header.
                Boolean isDebugCode = (Boolean) SdkPreferences.getInstance().getDefaultObject("WalkMeUser", "debug_from_pm");
                if (isDebugCode != null && isDebugCode)
                    applyDebugCode(1739);


            } catch (Exception e) {

                Logger.logException(e);
                Logger.error("Failed to parse resources: %s", e.getMessage());
            }


            // When enabled, the relay forwards lifecycle callbacks to SdkCore and the inspector
            // starts, but only if an Application can be resolved.
            if (appDefinition.isEnabled()) {

                Application currentApplication = resolveApplication();

                if (currentApplication != null) {
                    if (lifecycleTracker != null) {
                        // Set current listener
                        lifecycleTracker.setDelegate(SdkCore.getInstance());
                    }
                    SdkCore.getInstance().startInspector(currentApplication);
                }

                Logger.info("SDK is enabled. Start gathering data..");
                // Send pending user attribute changes, if any

                if (!SessionManager.getInstance().getUserAttributes().hasNoPendingChanges() &&
                        !SdkCore.getInstance().getExtraEvents().contains("users")) {

                    // Pending attribute changes are sent first, unless users is among the extra
                    // events; both callbacks apply the definition, so the config is applied
                    // whether the send succeeds or fails.
                    FetchCallback usersCallback = new FetchCallback() {
                        @Override
                        public void onResponse(JSONObject json, Map<String, List<String>> responseMap) {
                            applyAppDefinition(appDefinition, isFromCache, result);
                        }

                        @Override
                        public void onError(JSONObject json, Error error) {
                            applyAppDefinition(appDefinition, isFromCache, result);
                        }
                    };

                    AnalyticsManager.getInstance().sendUsers(usersCallback);

                } else {

                    applyAppDefinition(appDefinition, isFromCache, result);
                }
            } else {

                // A disabled definition shuts the core down and unregisters the relay; nulling it
                // lets the next start create a new one, but only when the application is known.
                SdkCore.getInstance().shutdown();
                if (application != null) {
                    application.unregisterActivityLifecycleCallbacks(lifecycleTracker);
                    lifecycleTracker = null;
                }

                // getJSONObject throws when __ctx__ is missing; the outer catch then logs the
                // failure instead of this message.
                if (result.getJSONObject("__ctx__") != null) {
                    Log.i(ABBI.class.getName(), "ABBI_SDK | Error | Can't get data because SDK is disabled");
                    Logger.error("ABBI_SDK | Error | Can't get data because SDK is disabled");
                }
            }
        } catch (Exception ex) {
            Logger.error("Failed. error: %s", ex.getMessage());
        }
    }

    /**
     * Runs synchronously on the caller, unlike restart. It is refused within 60 s of the session
     * being set, and whenever the state is busy, even in the error state that restart accepts.
     * stopped is set last, so a failure partway through leaves the flag false.
     */
    public static void stop() {

        if (sdkInstance == null) {
            Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't stop because SDK is not enabled yet");
            return;
        }

        double secondsFromLastActivity = SessionManager.getInstance().getSecondsSinceSessionSet();
        if (secondsFromLastActivity < 60) {
            Log.d(ABBI.class.getName(), "ABBI_SDK | Error | stop SDK is possible only after 60 seconds from app start");
            return;
        }

        try {

            if (SdkStateManager.getInstance().isBusy()) {
                Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't stop SDK when power mode is on");
                return;
            }

            Log.i(ABBI.class.getName(), "ABBI_SDK | Stopping SDK");
            AnalyticsManager.getInstance().onSessionStopped();

            // Campaigns are destroyed through the bus before the session they belong to is
            // cleared.
            EventBus.getInstance().send("walkme.sdk.DESTROY_ALL_CAMPAIGNS", null);
            SessionManager.clearInstance();

            SdkStateManager.getInstance().stopState();
            ElementStateManager.destroy();
            RealtimeManager.getInstance().resetState();

            SdkCore.getInstance().shutdown();
            if (lifecycleTracker != null) {
                lifecycleTracker.setDelegate(null);
            }

            stopped = true;
            // Logging stays off until code 1739 or a debug header turns it on again.
            Logger.enabled = false;
        } catch (Exception ex) {
            Logger.error("ABBI_SDK | Failed to stop SDK " + ex.getMessage());
        }
    }


    /**
     * Persists the raw JSON under APP_DEF after applying it, including when it came from the
     * cache, which feeds loadOfflineAppData.
     */
    private static void applyAppDefinition(AppDefinition definition,
                                           boolean isFromCache, JSONObject result) {

        SdkCore.getInstance().applyConfig(definition, isFromCache);
        PersistentStorage.getInstance().saveSecuredString("APP_DEF", result.toString());
    }

    /**
     * The screen ID is handed to AnalyticsManager as a view change; the call is skipped while
     * stopped.
     */
    static void setScreenId(final String screenId) {
        BackgroundExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }
                Logger.info("ABBI_SDK | setScreenID : " + screenId);
                AnalyticsManager.getInstance().onViewChanged(screenId);
            }
        });
    }

    /**
     * No stopped check; failures while clearing are logged and swallowed.
     */
    static void clearPrivateAttributes() {
        BackgroundExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {
                try {
                    SessionManager.getInstance().getUserAttributes().getExtraAttributes().clear();
                } catch (Exception ex) {
                    Logger.error("Can't clearPrivateAttributes, err " + ex.getLocalizedMessage());
                }
            }
        });
    }

    static void setUserId(final String userId) {
        BackgroundExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {
                Logger.info("ABBI_SDK | User ID was set to: " + userId);
                SessionManager.getInstance().setAppUserId(userId);
            }
        });
    }

    /**
     * Runs synchronously and only broadcasts the stop event; whoever receives it does the actual
     * dismissal.
     */
    static void dismissCampaign() {
        if (stopped) {
            return;
        }
        Logger.info("ABBI_SDK | dismissCampaign");
        EventBus.getInstance().send("walkme.sdk.BUS_KEY_STOP_CAMPAIGN", null);
    }

    /**
     * Writes straight into the extra-attributes map, with no logging of the value and no stopped
     * check.
     */
    static void setPrivateUserAttribute(final String key, final Object value) {
        BackgroundExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {
                SessionManager.getInstance().getUserAttributes().getExtraAttributes().put(key, value);
            }
        });
    }

    /**
     * Without promotion data, the trigger is parked for onEvent to replay. Otherwise only the
     * first promotion mapped to the trigger is used. For example, if trigger x maps to [P1, P2],
     * P1 is shown. With a URL, promotion_id and url are Base64-encoded into a safestart link, the
     * format SafeStartDeepLink parses; without one, the promotion becomes a pending trigger.
     */
    private static void launchTriggeredCampaign(final String trigger, final String url) {

        BackgroundExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {
                Logger.info("ABBI_SDK | Triggered campaign with key: " + trigger);
                try {
                    if (!PromotionDataManager.getInstance().hasPromoData()) {
                        Logger.debug("Downloading Promotions, Can't show promotion yet");
                        pendingTriggerKey = trigger;
                        pendingTriggerUrl = url;
                        return;
                    }

                    PromotionManager2 promoData = PromotionDataManager.getInstance().getPromoData();

                    // The request is rejected with this error when the trigger is empty, or when
                    // the state is busy and not in error.
                    if (!TextUtils.isEmpty(trigger)
                        && (!SdkStateManager.getInstance().isBusy() || SdkStateManager.getInstance().isErrorState())) {
                        if (promoData != null && promoData.getPromotionsByEvent().containsKey(trigger)) {
                            List<WMPromotionObject> promotionObjects = promoData.getPromotionsByEvent().get(trigger);
                            if (promotionObjects != null && promotionObjects.size() > 0) {
                                if (!TextUtils.isEmpty(url)) {
                                    Logger.info("Campaign %s triggered with key %s with deep link %s", promotionObjects.get(0).getPromotionId(), trigger, url);
                                    JSONObject json = new JSONObject().put("promotion_id", promotionObjects.get(0).getPromotionId()).put("url", url);
                                    CtaClickHandler.openSafeStart("abbi://safestart/" + ViewUtils.base64Encode(json.toString()), PromptConfig.PromptType.TRIGGER_API, 0, "");
                                } else {
                                    Logger.info("Campaign %s triggered with key %s", promotionObjects.get(0).getPromotionId(), trigger);
                                    PromotionManager.getInstance().setPendingTrigger(promotionObjects.get(0).getPromotionId(), PromptConfig.PromptType.TRIGGER_API, 0, "", null);
                                }
                            }
                        } else {
                            Logger.error("ABBI_SDK | Error | Can't show campaign with key " + trigger + " because key does not exist");
                        }
                    } else {
                        Logger.error("ABBI_SDK | Error | Can't show campaign with empty trigger");
                    }

                } catch (Exception ex) {

                    Logger.info("ABBI_SDK | Error | Failed to launch trigger API campaign with key " + trigger);
                }
            }
        });
    }

    /**
     * Queues one background task per entry; a null map throws inside the try and is only logged.
     */
    static void setPrivateUserAttributes(final Map<String, Object> privateAttributes) {
        try {
            for (String key : privateAttributes.keySet()) {
                AbbiSdkManager.setPrivateUserAttribute(key, privateAttributes.get(key));
            }

        } catch (Exception ex) {
            Logger.error("Failed to setPrivateUserAttributes  , err " + ex.getLocalizedMessage());
        }
    }

    /**
     * Returns when both values are empty or they are equal; for example, a current "en" with a
     * requested "en" is ignored, while "fr" is stored and triggers restart(false), which bypasses
     * the 60 s limit.
     */
    static void setLanguage(final String language) {
        BackgroundExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }
                Logger.info("ABBI_SDK | setLanguage : " + language);

                String currentLanguage = SessionManager.getInstance().getLanguage();
                if ((TextUtils.isEmpty(language) && TextUtils.isEmpty(currentLanguage)) ||
                        (currentLanguage != null && currentLanguage.equals(language))) {
                    Logger.debug("setLanguage was called with the same language " + language);
                    return;
                }
                SessionManager.getInstance().setLanguage(language);
                restart(false);
            }
        });
    }

    /**
     * The pending values are passed as arguments before the fields are cleared, so the queued
     * launch keeps them.
     */
    @Override
    public void onEvent(String event, Bundle extras) {

        try {
            if (event.equals("walkme.sdk.DATA_FETCHED") && pendingTriggerKey != null) {
                launchTriggeredCampaign(pendingTriggerKey, pendingTriggerUrl);
                pendingTriggerKey = null;
                pendingTriggerUrl = null;
            }
        } catch (Exception e) {
            Logger.error("error handle broadcast Event " + e);
        }
    }

}
