/*
 * Keeps which CTAs were clicked, per campaign, in the current session and in earlier sessions, as
 * 'campaignId,cta' strings stored under CTA_MANAGER in SdkPreferences. markTriggered adds to the
 * current set and saves it at once. saveSessions moves the current set into the previous one and
 * saves both. getClickedCtas and wasTriggeredPreviousSession read only the previous set. The
 * singleton loads both sets from preferences when first created.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CtaTracker {
    public static String STORE_NAME = "CTA_MANAGER";

    private static CtaTracker instance;

    private static String sessionPreviousKey = "CTA_TRIGGERED_PREVIOUS_SESSION";
    private static String sessionCurrentKey = "CTA_TRIGGERED_CURRENT_SESSION";

    private CtaTracker() {
        try {
            // Field initializers run before this body, so the stored sets replace the empty
            // defaults. If loading throws, the sets keep their current values and the error is
            // logged.
            Object value = SdkPreferences.getInstance().getStoredObject(STORE_NAME, sessionPreviousKey);
            if (value != null) {
                triggeredPreviousSession = parseSet(value);
            }
            Object currentValue = SdkPreferences.getInstance().getStoredObject(STORE_NAME, sessionCurrentKey);
            if (currentValue != null) {
                triggeredCurrentSession = parseSet(currentValue);
            }
        }
        catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public static CtaTracker getInstance() {
        if (instance == null) {
            instance = new CtaTracker();
        }
        return instance;
    }

    private Set<String> triggeredPreviousSession = new HashSet<>();
    private Set<String> triggeredCurrentSession = new HashSet<>();

    private HashSet<String> parseSet(Object obj) {
        try {
            String strObj = obj.toString().substring(1, obj.toString().length() - 1);
            if (!TextUtils.isEmpty(strObj)) {
                String[] arr = strObj.split(", ");
                List<String> list = Arrays.asList(arr);
                return new HashSet<>(list);
            }
        } catch (Exception e) {
            Logger.error("failed to convert Object to hashSet " + e.getMessage());
        }
        return new HashSet<>();
    }

    public ArrayList<String> getClickedCtas(long campaignId) {

        ArrayList<String> res = new ArrayList<>();
        for (String campaignCta : triggeredPreviousSession)
        {
            // The trailing comma keeps campaign 1 from matching entries of campaign 12.
            if (campaignCta.startsWith(campaignId + ",")){
                String[] pair = campaignCta.split(",");
                if (pair.length > 1 && !pair[1].equals("ANY")){
                    res.add(pair[1]);
                }
            }
        }
        return res;
    }

    public void markTriggered(long campaignId, String cta) {
        try {
            String ctaUuid = String.format("%d,%s", campaignId, cta);
            String anyUuid = String.format("%d,%s", campaignId, "ANY");
            triggeredCurrentSession.add(ctaUuid);
            triggeredCurrentSession.add(anyUuid);
            SdkPreferences.getInstance().putValue(STORE_NAME, sessionCurrentKey, triggeredCurrentSession);
        }
        catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public boolean isTriggeredThisSession(String ctaUuid) {
        return triggeredCurrentSession != null && triggeredCurrentSession.contains(ctaUuid);
    }

    public boolean wasTriggeredPreviousSession(String ctaUuid) {
        return triggeredPreviousSession != null && triggeredPreviousSession.contains(ctaUuid);
    }

    public void saveSessions(){
        if (triggeredCurrentSession != null){
            // The current session is merged into the previous set and then emptied. Both sets are
            // saved even when nothing changed.
            triggeredPreviousSession.addAll(triggeredCurrentSession);
            triggeredCurrentSession.clear();
        }
        SdkPreferences.getInstance().putValue(STORE_NAME, sessionCurrentKey, triggeredCurrentSession);
        SdkPreferences.getInstance().putValue(STORE_NAME, sessionPreviousKey, triggeredPreviousSession);
    }

}
