/*
 * Sends power-mode analytics events to the stats server as JSON. It keeps one lazily created
 * instance and a single ServerConfig client. Each event starts from the session's JSON. It adds
 * the stored power-mode username when there is one, the login time, the session age and the bubble
 * position when known. Then it adds the event type and finally every key of the caller's
 * transferObject, and posts the result to the "pm_events" endpoint.
 */
package abbi.io.abbisdk;

import android.graphics.Point;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PowerModeEventTracker {
    private static PowerModeEventTracker instance = null;

    private ServerConfig apiClient;

    private PowerModeEventTracker() {
        apiClient = new ServerConfig();
    }

    public static PowerModeEventTracker getInstance() {
        // Created on first use. Every caller after that gets the same tracker and its
        // ServerConfig.
        if (instance == null) {
            instance = new PowerModeEventTracker();
        }

        return instance;
    }

    public void sendPowerModeEvent(String eventType, SdkContext sdkContext, JSONObject transferObject) {
        // The event is dropped only when a config exists and its extra-events list contains this
        // type. With no config, every event is sent.
        boolean shouldSkip = SdkCore.getInstance().getConfig() != null && SdkCore.getInstance().getExtraEvents().contains(eventType);
        if (shouldSkip) {
            return;
        }
        JSONObject data = SessionManager.getInstance().toJson();
        try {
            // Only when a power-mode username is stored is the "username" field filled, and it is
            // filled with that stored username.
            if (!TextUtils.isEmpty(SdkPreferences.getInstance().getDefaultString("WalkMeUser", "POWER_MODE_USERNAME"))) {
                data.put("username", SdkPreferences.getInstance().getDefaultString("WalkMeUser", "POWER_MODE_USERNAME"));
            }
            data.put("pm_login_ts", sdkContext.getStore().getLoginTime());
            data.put("pm_session_duration", sdkContext.getStore().getSessionAgeMillis());
            // Bubble coordinates are added only when the lazy component exists and reports a
            // position.
            Point bblPosition = sdkContext.getLazyComponent() != null ? sdkContext.getLazyComponent().getBubblePosition() : null;
            if (bblPosition != null) {
                data.put("pm_bbl_pos_x", bblPosition.x);
                data.put("pm_bbl_pos_y", bblPosition.y);
            }
            data.put("type", eventType);
            if (transferObject != null) {
                // The caller's keys are copied last and overwrite any field of the same name. For
                // example, a transferObject holding "type" replaces eventType.
                Iterator<String> keys = transferObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    data.put(key, transferObject.opt(key));
                }
            }
        } catch (Exception e) {
            // A failure part-way through is only logged. The partly filled object is still posted
            // below.
            Logger.error(e.toString());
        }

        apiClient.post2((Object) data, apiClient.getStatsUrl() + "pm_events", new FetchCallback() {

            @Override
            public void onResponse(JSONObject data, Map<String, List<String>> headers) {
                // Both callbacks only log, so a failed send is not retried.
                Logger.debug("PowerMode event sent successfully");
            }

            @Override
            public void onError(JSONObject data, Error error) {
                Logger.error("sendPowerModeEvent FAILED");
            }

        });
    }
}
