/*
 * Holds the signed-in session: token, account, role, SDK app settings and device id.
 * updateFromJson fills it from a login JSON reply, also sends the token to ServerConfig and
 * persists the whole reply, which loadSavedToken reads back and clearSavedToken deletes under the
 * same key. Later calls hold the user id and a parsed code-step challenge, and the role decides
 * hasEditRights.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import org.json.JSONObject;

public class SessionInfo {
    public enum UserRole {
        ADMIN("admin"),
        PUBLISHER("publisher"),
        CONTENT_EDITOR("contentEditor"),
        SUPER_ADMIN("superAdmin"),
        UNKNOWN("unknown");

        /**
         * Wire string for each role, matching the cases in parseRole.
         */
        private final String value;

        UserRole(String value) {
            this.value = value;
        }
    }

    private String deviceId;
    private String token;
    private String appId;
    private String captureUrl;
    private String accountId;
    private boolean powerModeEnabled = false;
    private String instanceId;
    private long loginTime;
    /**
     * SUPER_ADMIN until a login reply sets the role.
     */
    private UserRole role = UserRole.SUPER_ADMIN;
    /**
     * Wall-clock time of the last updateFromJson; 0 before it, so getSessionAgeMillis then returns
     * the whole current epoch time.
     */
    private long sessionStartMillis;
    private String appUrl;
    private String integrationUrl;

    private void saveToken(JSONObject jsonObject){
        try {
            String jsonString = jsonObject.toString();
            if(!TextUtils.isEmpty(jsonString))
                PersistentStorage.getInstance().saveSecuredString("POWER_MODE_TOKEN", jsonString);
        }
        catch (Exception ex){
            Logger.error(ex.getLocalizedMessage());
        }
    }

    /**
     * An empty string, which optString yields when the field is absent, counts as SUPER_ADMIN, and
     * any unlisted value as UNKNOWN.
     */
    private UserRole parseRole(String roleStr) {
        switch (roleStr) {
            case "superAdmin": return UserRole.SUPER_ADMIN;
            case "contentEditor": return UserRole.CONTENT_EDITOR;
            case "publisher": return UserRole.PUBLISHER;
            case "admin": return UserRole.ADMIN;
            case "": return UserRole.SUPER_ADMIN;
            default: return UserRole.UNKNOWN;
        }
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setDeviceId(String device_id){
        deviceId = device_id;
    }

    /**
     * Fields are set in order and the first failure stops the rest: a reply without "user" throws
     * at getJSONObject after the token is already set and sent to ServerConfig, leaving role,
     * URLs, login time and the saved copy unchanged. A missing token becomes an empty string.
     */
    public void updateFromJson(JSONObject jsonObject){
        try {
            token = jsonObject.optString("token");
            ServerConfig.setToken(token);

            accountId = jsonObject.getJSONObject("user").optString("account_id");

            JSONObject user = jsonObject.getJSONObject("user");
            if(user != null) {
                role = parseRole(user.optString("role"));

                JSONObject sdk = user.optJSONObject("sdk");
                if(sdk != null) {
                    captureUrl = sdk.optString("capture_url");
                    appId = sdk.optString("app_id");
                    // Absent URLs stay null here, unlike captureUrl and appId, which become empty
                    // strings.
                    appUrl = sdk.optString("app_url", null);
                    integrationUrl = sdk.optString("integration_url", null);
                }
            }

            // 0 when the reply has no login time.
            loginTime = jsonObject.optLong("login_time");
            this.sessionStartMillis = System.currentTimeMillis();

            saveToken(jsonObject);
        }
        catch (Exception ex){
            Logger.error(ex.getLocalizedMessage());
        }
    }

    public void setPowerModeEnabled(boolean powerModeEnabled) {
        this.powerModeEnabled = powerModeEnabled;
    }

    /**
     * Computed from the device info on the first read unless setDeviceId supplied a value, then
     * kept.
     */
    public String getDeviceId(){
        if(deviceId == null){
            deviceId = ViewUtils.encodeDeviceInfo();
        }
        return deviceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getToken() {
        return token;
    }

    public String getAppId() {
        return appId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getCaptureUrl() {
        return captureUrl;
    }

    public String getAppUrl() { return appUrl; }

    /**
     * Returns an empty string instead of null when the reply had no integration URL.
     */
    public String getIntegrationUrl() { return (integrationUrl == null) ? "" : integrationUrl; }

    public boolean isPowerModeEnabled() {
        return powerModeEnabled;
    }

    public JSONObject loadSavedToken(){
        try{
            return PersistentStorage.getInstance().getJsonFromFile("POWER_MODE_TOKEN");
        }
        catch(Exception ex){
            Logger.error(ex.getLocalizedMessage());
            return null;
        }
    }

    public void clearSavedToken(){
        try{
            PersistentStorage.getInstance().deleteSecuredString("POWER_MODE_TOKEN");
        }
        catch(Exception ex) {
            Logger.error(ex.getLocalizedMessage());
        }
    }

    public long getLoginTime() {
        return loginTime;
    }

    /**
     * Example: an update at 1,000,000 ms read at 1,060,000 ms gives 60,000.
     */
    public long getSessionAgeMillis() {
        return System.currentTimeMillis() - sessionStartMillis;
    }

    public UserRole getRole() {
        return role;
    }

    public boolean hasEditRights() {
        // The default role counts, so a session never updated from a reply has edit rights.
        return role.equals(UserRole.SUPER_ADMIN) || role.equals(UserRole.CONTENT_EDITOR);
    }

    private String userId;
    /**
     * Last challenge parsed by getStoredMap; null after a failed parse.
     */
    private JSONObject mfaChallenge;

    /**
     * The key the author's device signed in with; the code step of the sign-in sends it again.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserIdValue() {
        return userId;
    }

    /**
     * Keeps the code-step challenge the sign-in reply carried (a JSON text) and returns it.
     */
    public JSONObject getStoredMap(String challenge) {
        // A parse failure also drops any challenge stored before and returns null.
        try {
            mfaChallenge = new JSONObject(challenge);
        } catch (Exception e) {
            Logger.error(e.getMessage());
            mfaChallenge = null;
        }
        return mfaChallenge;
    }

    /**
     * Screenshots are uploaded with the device's key and the session token.
     */
    public String getUploadKey() {
        return getDeviceId();
    }

    public String getUploadToken() {
        return token;
    }
}
