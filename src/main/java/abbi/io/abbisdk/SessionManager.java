/*
 * Collects device, app, user and session facts in one lazily created singleton and turns them into
 * the JSON object returned by toJson. The private constructor registers for configuration-change
 * events and calls startSession to capture per-session state such as network, biometrics,
 * notifications, timezone, orientation, permissions and accessibility. It then loads persisted
 * identity values from SdkPreferences, or creates them on a first run, including the installation
 * id and user creation time. Callers push session settings, index, weight, count and user class in
 * later through setters. If the constructor throws, the error is logged and every field not yet
 * assigned keeps its default.
 */
package abbi.io.abbisdk;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.view.accessibility.AccessibilityManager;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionManager implements EventBus.BroadcastListener {
    /**
     * Published through double-checked locking in getInstance. Because the field is volatile, a
     * thread that reads a non-null reference also sees the fully constructed object.
     */
    private static volatile SessionManager instance;
    private static final Object instanceLock = new Object();
    private AppDefinition session;
    private long sessionStartMillis;
    private long sessionSettingsMillis;
    private int sessionIndex;
    private double sessionWeight;
    private String sessionCount;
    private String deviceOrientation;
    private String locale;
    private String sessionId;
    /**
     * Sent as user_pdr by toJson and wrapped in single quotes by getQuotedUserPdr.
     */
    private volatile String userPdr = "STATIC";
    private String osVersion = "-1";
    private String appVersion = "NO VERSION";
    private String sdkVersion = "-1";
    private String userClass = "-1";
    private String isNewUser = "false";
    private String isPushEnabled = "false";
    private String timezone = "-1";
    private String network = "NA";
    /**
     * Starts as the Crc32Util.crc32 form of the placeholder, so it has the same shape as a hashed
     * Wi-Fi name set later by updateNetworkState.
     */
    private String ssid = Crc32Util.crc32("NA");
    private String carrierName = "NA";
    private String cameraEnabled = "false";
    private String contactsEnabled = "false";
    private String locationEnabled = "false";
    private String installationId = "-1";
    private String wmSdkOrg = "";
    private String accessibilityState = "unknown";
    private String biometricState = "not_supported";
    /**
     * Built together with this instance; its constructor reloads the stored public attributes.
     */
    private final UserAttributes userAttributes = new UserAttributes();
    private String appUserId;
    private String userId;
    private String appSessionId;
    private long userCreationTs;
    private String deviceModel;
    private String powerMode;
    private String bundleId;
    private String appName;
    private String language;

    private SessionManager() {
        try {
            // Only this configuration-changed key is handled in onEvent, where it refreshes the
            // orientation.
            EventBus.getInstance().register(this, "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED");
            // Runs before the installation checks so that sessionStartMillis is already set when
            // it is stored as user_creation_ts on a first run. Without an Application it returns
            // early, and sessionStartMillis stays 0.
            startSession();
            appUserId = SdkPreferences.getInstance().getUserIdValue();
            Application application = ABBI.getApp();
            Context applicationContext;
            if (application != null) {
                applicationContext = application.getApplicationContext();
            } else {
                // Falls back to the current activity when the SDK has no Application. If
                // applicationContext is still null, the version, bundle id and app name lookups
                // below are skipped.
                applicationContext = SdkCore.getInstance().getCurrentActivity();
            }
            userId = SdkPreferences.getInstance().getUserId();
            // A simulated device id from the default preferences overrides the stored user id.
            String simulatedDeviceId = getSimulatedDeviceId();
            if (simulatedDeviceId != null) {
                userId = simulatedDeviceId;
            }
            appSessionId = UUID.randomUUID().toString();
            SdkPreferences.getInstance().initialize();
            // A missing installation id marks a first run. A new random id and the session start
            // time are stored, and isNewUser is reported as true.
            if (SdkPreferences.getInstance().getStoredObject("WalkMeUser", "installation_id") == null) {
                isNewUser = "true";
                SdkPreferences.getInstance().putValue("WalkMeUser", "installation_id", UUID.randomUUID().toString());
                SdkPreferences.getInstance().putValue("WalkMeUser", "user_creation_ts", Long.valueOf(sessionStartMillis));
            }
            // Read back from storage rather than taken from the id just generated, so
            // installationId matches what was persisted. It stays -1 if nothing comes back.
            String storedInstallationId = (String) SdkPreferences.getInstance().getStoredObject("WalkMeUser", "installation_id");
            if (storedInstallationId != null) {
                installationId = storedInstallationId;
            }
            Object storedCreationTs = SdkPreferences.getInstance().getStoredObject("WalkMeUser", "user_creation_ts");
            // Any stored value that is not a Long, including null, gives 0. In that case
            // getMillisSinceUserCreation returns the full current epoch time.
            userCreationTs = storedCreationTs instanceof Long ? ((Long) storedCreationTs).longValue() : 0L;
            sdkVersion = "2.9.0";
            deviceModel = Build.MODEL;
            osVersion = Build.VERSION.RELEASE;
            if (applicationContext != null) {
                try {
                    // Any lookup failure falls back to NO VERSION.
                    appVersion = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
                } catch (Exception e) {
                    appVersion = "NO VERSION";
                }
            }
            // Null unless simulate ids are configured; toJson sends it as x-abbi-pmode only when
            // it is non-null.
            powerMode = loadPowerMode();
            if (applicationContext != null) {
                bundleId = applicationContext.getPackageName();
                this.appName = loadAppName(applicationContext);
            }
            // Restores the value persisted by setLanguage.
            language = (String) SdkPreferences.getInstance().getStoredObject("WalkMeUser", "language");
        } catch (Exception e) {
            Logger.debug("ABUserData error. message: %s", e.getMessage());
        }
    }

    /**
     * Reads the two comma-separated simulate id lists from the default preferences. If either list
     * exists and buildSimulatePayload succeeds, it applies two debug codes and returns the encoded
     * payload. If either list fails to parse, it returns null and applies no debug codes.
     */
    private String loadPowerMode() {
        Object promotionIds = SdkPreferences.getInstance().getDefaultObject("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
        Object goalIds = SdkPreferences.getInstance().getDefaultObject("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
        if (promotionIds != null || goalIds != null) {
            String payload = buildSimulatePayload(promotionIds != null ? promotionIds.toString() : "", goalIds != null ? goalIds.toString() : "");
            if (payload != null) {
                Logger.info("====================== SIMULATE  MODE power mode ====================");
                AbbiSdkManager.applyDebugCode(9999);
                AbbiSdkManager.applyDebugCode(1739);
                return payload;
            }
        }
        return null;
    }

    /**
     * Returns null when the lookup throws; setAppUserId treats null and empty alike through
     * TextUtils.isEmpty.
     */
    private String getSimulatedDeviceId() {
        try {
            return SdkPreferences.getInstance().getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return null;
        }
    }

    /**
     * The second read of instance inside the lock stops two threads that both saw null from each
     * building a SessionManager.
     */
    public static SessionManager getInstance() {
        SessionManager ins = instance;
        if (ins == null) {
            synchronized (instanceLock) {
                ins = instance;
                if (ins == null) {
                    instance = ins = new SessionManager();
                }
            }
        }
        return ins;
    }

    /**
     * Maps ContextCompat.checkSelfPermission results to strings: 0 (granted) gives approved and -1
     * (denied) gives not_approved. Any other result, or an exception, gives unknown.
     */
    private String getPermissionState(Context context, String permission) {
        try {
            int result = ContextCompat.checkSelfPermission(context, permission);
            if (result == 0) {
                return "approved";
            }
            if (result == -1) {
                return "not_approved";
            }
            return "unknown";
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return "unknown";
        }
    }

    /* builds the Base64 encoded JSON for simulate power mode from comma separated id lists */
    private String buildSimulatePayload(String promotionIds, String actionIds) {
        try {
            JSONObject object = new JSONObject();
            JSONArray promotionArray = new JSONArray();
            if (!TextUtils.isEmpty(promotionIds)) {
                // Each part must parse as a Long. For example, "12,34" gives [12,34], and a
                // trailing comma is dropped by split. A part with a space, or an empty middle part
                // as in "12,,34", throws NumberFormatException, which is caught below and makes
                // the method return null.
                String[] parts = promotionIds.split(",");
                Long[] values = new Long[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    values[i] = Long.valueOf(parts[i]);
                    promotionArray.put(values[i]);
                }
            }
            JSONArray actionArray = new JSONArray();
            if (!TextUtils.isEmpty(actionIds)) {
                String[] parts = actionIds.split(",");
                Long[] values = new Long[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    values[i] = Long.valueOf(parts[i]);
                    actionArray.put(values[i]);
                }
            }
            // The result looks like {"action_ids":[…],"promotion_ids":[12,34],"mode":"simulate"}
            // before it is encoded.
            object.put("action_ids", actionArray);
            object.put("promotion_ids", promotionArray);
            object.put("mode", "simulate");
            String result = object.toString();
            try {
                // NO_WRAP keeps the encoded payload free of newline characters. If UTF-8 encoding
                // fails, the plain JSON text is returned instead.
                result = Base64.encodeToString(result.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                Logger.logException(e);
            }
            return result;
        } catch (Exception e) {
            // Reached when either id list fails to parse; callers then get null.
            Logger.debug("parsing error. message: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Without ACCESS_NETWORK_STATE, network stays NA and ssid keeps its default.
     */
    private void checkNetworkState(Context context) {
        if (ViewUtils.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            updateNetworkState(context);
        }
    }

    /**
     * Drops the current instance and builds a new one at once. The new instance starts a fresh
     * session with a new app session id and reloads the persisted identity values.
     */
    public static void reinitialize() {
        instance = null;
        getInstance();
    }

    /**
     * Wi-Fi sets network to WIFI, mobile sets 3G and no active network sets OFFLINE. Any other
     * network type leaves the previous value. For Wi-Fi, the extra info is stripped of quotes and
     * hashed. If the stripped text is empty, ssid becomes that empty string unhashed. A null extra
     * info leaves ssid unchanged.
     */
    private void updateNetworkState(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                String type;
                if (netInfo != null) {
                    if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        network = "WIFI";
                        String extraInfo = netInfo.getExtraInfo();
                        if (extraInfo != null) {
                            ssid = extraInfo.replaceAll("\"", "");
                            if (!TextUtils.isEmpty(ssid)) {
                                ssid = Crc32Util.crc32(ssid);
                                return;
                            }
                        }
                        return;
                    }
                    if (netInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
                        return;
                    }
                    type = "3G";
                } else {
                    type = "OFFLINE";
                }
                network = type;
            }
        } catch (Exception e) {
            // A failure resets network to NA but leaves ssid as it was.
            network = "NA";
            Logger.error("Failed to Update Network State");
        }
    }

    /**
     * Unlike reinitialize, this does not build a new instance; the next getInstance call
     * constructs one.
     */
    public static void clearInstance() {
        instance = null;
    }

    private void checkBiometricState(Context context) {
        // Without either permission, biometricState keeps its not_supported default.
        if (ViewUtils.hasPermission(context, "android.permission.USE_FINGERPRINT") || ViewUtils.hasPermission(context, "android.permission.USE_BIOMETRIC")) {
            updateBiometricState(context);
        }
    }

    /**
     * Sets enabled when fingerprints are enrolled, and disabled when the hardware exists but
     * nothing is enrolled. With no hardware, below API 23, or with no FingerprintManager, the
     * previous value is kept.
     */
    @SuppressLint("MissingPermission")
    private void updateBiometricState(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                if (fingerprintManager != null) {
                    String state;
                    if (fingerprintManager.hasEnrolledFingerprints()) {
                        state = "enabled";
                    } else {
                        if (!fingerprintManager.isHardwareDetected()) {
                            return;
                        }
                        state = "disabled";
                    }
                    biometricState = state;
                }
            }
        } catch (Exception e) {
            Logger.error("Failed to check fingerprint state " + e.getMessage());
        }
    }

    /**
     * Returns unknown below API 19 or when the check throws. Otherwise it returns "true" or
     * "false" as strings, matching the other flags.
     */
    private String getNotificationsEnabled(Context context) {
        String enabled = "unknown";
        try {
            if (Build.VERSION.SDK_INT >= 19) {
                enabled = NotificationManagerCompat.from(context.getApplicationContext()).areNotificationsEnabled() ? "true" : "false";
            }
        } catch (Exception e) {
            Logger.error("failed to check if notifications enabled or disabled " + e.getMessage());
        }
        return enabled;
    }

    /**
     * Each flag becomes approved, not_approved or unknown. These flags are refreshed only in
     * startSession, so a permission changed mid-session shows up in the next session.
     */
    private void updatePermissions(Context context) {
        cameraEnabled = getPermissionState(context, "android.permission.CAMERA");
        contactsEnabled = getPermissionState(context, "android.permission.READ_CONTACTS");
        locationEnabled = getPermissionState(context, "android.permission.ACCESS_FINE_LOCATION");
    }

    /**
     * Sets enabled only when some enabled service id contains TalkBackService or
     * SelectToSpeakService. Other services are ignored, so a device running only other services
     * reports disabled. A null manager or service list throws and gives unknown.
     */
    private void updateAccessibilityState(Context context) {
        try {
            for (AccessibilityServiceInfo service : ((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE))
                    .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
                if (!service.getId().contains("TalkBackService") && !service.getId().contains("SelectToSpeakService")) {
                    continue;
                }
                accessibilityState = "enabled";
                return;
            }
            accessibilityState = "disabled";
        } catch (Exception e) {
            Logger.error("failed to check if accessibility is on");
            accessibilityState = "unknown";
        }
    }

    /**
     * Uses the label resource when one is set, otherwise the non-localized label. Any failure,
     * including a null nonLocalizedLabel, returns null, which leaves appn out of toJson.
     */
    private static String loadAppName(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
        } catch (Exception e) {
            return null;
        }
    }

    public AppDefinition getSession() {
        return session;
    }

    public long getSessionStartMillis() {
        return sessionStartMillis;
    }

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * False until setSession supplies settings, and false when those settings are not enabled.
     */
    public boolean isSessionEnabled() {
        AppDefinition settings = session;
        return settings != null && settings.isEnabled();
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getAppUserId() {
        return appUserId;
    }

    public String getCameraEnabled() {
        return cameraEnabled;
    }

    public String getContactsEnabled() {
        return contactsEnabled;
    }

    public String getLocationEnabled() {
        return locationEnabled;
    }

    /**
     * Unlike the other getters, this refreshes the accessibility state from the Application
     * context before returning. Without an Application it returns the last stored value.
     */
    public String getAccessibilityState() {
        Application application = ABBI.getApp();
        if (application != null) {
            Context applicationContext = application.getApplicationContext();
            if (applicationContext != null) {
                updateAccessibilityState(applicationContext);
            }
        }
        return accessibilityState;
    }

    public String getLanguage() {
        return language;
    }

    public void setSessionWeight(double sessionWeight) {
        this.sessionWeight = sessionWeight;
    }

    public void setSessionIndex(int sessionIndex) {
        this.sessionIndex = sessionIndex;
    }

    public void setSession(AppDefinition accountSettings) {
        // Stamps the time so getSecondsSinceSessionSet measures from the latest call.
        sessionSettingsMillis = System.currentTimeMillis();
        session = accountSettings;
    }

    public void setUserClass(String userClass) {
        this.userClass = userClass;
    }

    @Override
    public void onEvent(String key, Bundle bundle) {
        try {
            Logger.debug("onBroadcastEvent() called with key: %s", key);
            if (key.equals("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED")) {
                updateOrientation();
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public void setSessionCount(String sessionCount) {
        try {
            this.sessionCount = sessionCount;
            Logger.info("Current session count: " + this.sessionCount + ", Current session ID: " + sessionId);
        } catch (Exception e) {
            Logger.error("failed to set Session counter " + e.getMessage());
        }
    }

    public void setWmSdkOrg(String wmSdkOrg) {
        this.wmSdkOrg = wmSdkOrg;
    }

    public UserAttributes getUserAttributes() {
        return this.userAttributes;
    }

    public void setAppUserId(String appUserId) {
        // Ignored while a simulated device id is configured, or when the new id is empty or equal
        // to the current one. For example, going from "a" to "b" resets the user, while setting
        // "a" again does nothing. Otherwise the id replaces both appUserId and userId and is
        // persisted, and the user is treated as new. isNewUser becomes true, and the session start
        // and user creation time are reset to now. The installation id is written back unchanged.
        if (TextUtils.isEmpty(getSimulatedDeviceId()) && !TextUtils.isEmpty(appUserId) && !appUserId.equals(this.appUserId)) {
            this.appUserId = appUserId;
            userId = appUserId;
            SdkPreferences.getInstance().setUserId(appUserId);
            isNewUser = "true";
            SdkPreferences.getInstance().putValue("WalkMeUser", "installation_id", installationId);
            sessionStartMillis = System.currentTimeMillis();
            userCreationTs = sessionStartMillis;
            SdkPreferences.getInstance().putValue("WalkMeUser", "user_creation_ts", Long.valueOf(sessionStartMillis));
        }
    }

    /**
     * Builds a new object on each call. session_duration and client_ts are computed at call time,
     * while every other value comes from the fields as last refreshed. A null field leaves its key
     * out, because JSONObject.put with a null value removes the key.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("uid", userId);
            object.put("device_model", deviceModel);
            object.put("system_name", "Android");
            object.put("osid", osVersion);
            object.put("did", deviceModel);
            object.put("appvid", appVersion);
            object.put("appn", appName);
            object.put("dorien", deviceOrientation);
            object.put("locale", locale);
            object.put("sdk_ver", sdkVersion);
            object.put("user_cls", userClass);
            object.put("session_id", sessionId);
            object.put("app_session_id", appSessionId);
            object.put("is_new_user", isNewUser);
            object.put("is_push_enabled", isPushEnabled);
            // Concatenation sends the timestamp as a string, for example "0" when no creation time
            // was stored.
            object.put("user_creation_ts", "" + userCreationTs);
            object.put("api_ver", ApiConfig.VERSION);
            object.put("session_duration", String.valueOf(getSessionDuration()));
            object.put("network", network);
            object.put("ssid", getSsid());
            object.put("timezone", timezone);
            object.put("user_pdr", userPdr);
            object.put("bundle_id", bundleId);
            // Current epoch milliseconds; the UTC calendar does not change the value, because
            // epoch time has no zone.
            object.put("client_ts", Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
            object.put("is_camera_enabled", cameraEnabled);
            object.put("is_contacts_enabled", contactsEnabled);
            object.put("is_location_enabled", locationEnabled);
            object.put("installation_id", installationId);
            object.put("wmSDKOrg", wmSdkOrg);
            object.put("accessibility", accessibilityState);
            object.put("is_biometric_enabled", biometricState);
            if (!TextUtils.isEmpty(language)) {
                object.put("language", language);
            }
            // Sent only for a non-empty id that does not start with default_.
            if (!TextUtils.isEmpty(appUserId) && !appUserId.startsWith("default_")) {
                object.put("app_user_id", appUserId);
            }
            if (powerMode != null) {
                object.put("x-abbi-pmode", powerMode);
            }
            return object;
        } catch (Exception e) {
            Logger.debug("parsing error. message: %s", e.getMessage());
            return object;
        }
    }

    public void setLanguage(String language) {
        // Persisted so that the next instance's constructor restores it.
        this.language = language;
        SdkPreferences.getInstance().putValue("WalkMeUser", "language", this.language);
    }

    /* seconds since the account settings were set */
    public double getSecondsSinceSessionSet() {
        // Returns 0 when setSession was never called. For example, 2500 ms after setSession this
        // returns 2.5.
        return sessionSettingsMillis > 0L ? (System.currentTimeMillis() - sessionSettingsMillis) / 1000.0 : 0.0;
    }

    /* seconds since the session started */
    public double getSessionDuration() {
        // Returns 0 when startSession returned early; setAppUserId also restarts this clock.
        return sessionStartMillis > 0L ? (System.currentTimeMillis() - sessionStartMillis) / 1000.0 : 0.0;
    }

    public int getSessionIndex() {
        return sessionIndex;
    }

    public long getMillisSinceUserCreation() {
        // userCreationTs is 0 when no creation time was stored, so this then returns the full
        // epoch milliseconds.
        return System.currentTimeMillis() - userCreationTs;
    }

    public void updateOrientation() {
        Application application = ABBI.getApp();
        if (application == null) {
            return;
        }
        Context applicationContext = application.getApplicationContext();
        if (applicationContext != null) {
            // Orientation value 1 is Configuration.ORIENTATION_PORTRAIT and maps to PRT_REG; every
            // other value maps to LSL.
            deviceOrientation = applicationContext.getResources().getConfiguration().orientation == 1 ? "PRT_REG" : "LSL";
        }
    }

    /**
     * Does nothing without an Application or its context, which leaves the previous session values
     * in place. Otherwise it takes a new start time and session id, resets sessionIndex to 0, and
     * refreshes the device-state fields that toJson reports.
     */
    public void startSession() {
        Application application = ABBI.getApp();
        if (application == null) {
            return;
        }
        Context applicationContext = application.getApplicationContext();
        if (applicationContext == null) {
            return;
        }
        sessionStartMillis = System.currentTimeMillis();
        CtaTracker.getInstance().saveSessions();
        sessionId = UUID.randomUUID().toString();
        sessionIndex = 0;
        locale = Locale.getDefault().toString();
        checkNetworkState(applicationContext);
        checkBiometricState(applicationContext);
        isPushEnabled = getNotificationsEnabled(applicationContext);
        timezone = TimeZone.getDefault().getID();
        updateOrientation();
        updatePermissions(applicationContext);
        updateAccessibilityState(applicationContext);
    }

    public String getQuotedUserPdr() {
        // For example, 'STATIC' with the default value.
        return "'" + userPdr + "'";
    }

    public double getSessionWeight() {
        return sessionWeight;
    }

    public String getSessionCount() {
        return sessionCount;
    }

    public String getUserId() {
        return userId;
    }

    public String getAppName() {
        return appName;
    }

    public String getLocale() {
        return locale;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTimeZone() {
        return timezone;
    }

    public String getNetwork() {
        return network;
    }

    public String getOrientationName() {
        String orientation = this.deviceOrientation;
        // Any value other than PRT_REG, including null before the orientation is read, is reported
        // as landscape.
        return orientation != null && orientation.equals("PRT_REG") ? "portrait" : "landscape";
    }

    public String getSsid() {
        return ssid;
    }

    public String getQuotedCarrierName() {
        // No method here assigns carrierName, so this returns 'NA'.
        return "'" + carrierName + "'";
    }

    public String getIsPushEnabled() {
        return isPushEnabled;
    }

    public String getBiometricState() {
        return biometricState;
    }
}
