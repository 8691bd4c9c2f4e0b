/*
 * Reads the data URI of an incoming intent and, on a background executor, runs one SDK command
 * named by the URI's first path segment. The URI's scheme must contain a fixed marker and the
 * current user id. Query parameters become a name-to-value map for the attribute and goal
 * commands. Any failure inside the task, such as a missing path segment, is caught and logged, so
 * a bad link never reaches the caller.
 */
package abbi.io.abbisdk;

import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;

import java.util.HashMap;
import java.util.List;

public class DeepLinkHandler {

    public static void handleDeepLink(final Intent intent) {
        try {
            // The URI is read on the calling thread and captured for the task. A null intent
            // throws here and is logged by the outer catch.
            final Uri data = intent.getData();
            BackgroundExecutor.executeParallel(new Runnable() {
                @Override
                public void run() {
                    String scheme;
                    try {
                        // Both checks are substring tests, so the marker and the user id may sit
                        // anywhere in the scheme. If getUserId returns null, String.contains
                        // throws and the catch below logs it.
                        if (data != null && (scheme = data.getScheme()) != null && scheme.contains("com.walkme") && scheme.contains(SdkSettings2.getUserId())) {
                            List<String> pathSegments = data.getPathSegments();
                            HashMap<String, Object> hashMap = new HashMap<>();
                            List<UrlQuerySanitizer.ParameterValuePair> list = null;
                            if (data.getQuery() != null) {
                                // The whole data string is parsed again to get the pairs in order.
                                // In the map a repeated name keeps its last value, so "?a=1&a=2"
                                // gives a=2, while the list keeps both pairs.
                                list = new UrlQuerySanitizer(intent.getDataString()).getParameterList();
                                for (int i = 0; i < list.size(); i++) {
                                    hashMap.put(list.get(i).mParameter, list.get(i).mValue);
                                }
                            }
                            // A URI with no path segments makes get(0) throw, which is logged and
                            // ignored. Commands that read get(1) fail the same way when the second
                            // segment is missing.
                            String command = pathSegments.get(0);
                            switch (command) {
                                case "set_user_attribute":
                                    Logger.info("WMDeepLink - set_user_attribute");
                                    ABBI.setUserAttributes(hashMap);
                                    return;
                                case "set_private_user_attribute":
                                    Logger.info("WMDeepLink - set_private_user_attribute");
                                    ABBI.setPrivateUserAttributes(hashMap);
                                    return;
                                case "set_user_id":
                                    Logger.info("WMDeepLink - set_user_id");
                                    ABBI.setUserId(pathSegments.get(1));
                                    return;
                                case "restart_sdk":
                                    Logger.info("WMDeepLink - restart_sdk");
                                    AbbiSdkManager.restart(true);
                                    return;
                                case "send_goal":
                                    Logger.info("WMDeepLink - send_goal");
                                    AbbiSdkManager.sendGoal(pathSegments.get(1), hashMap, "API");
                                    return;
                                case "trigger_campaign":
                                    Logger.info("WMDeepLink - trigger_campaign");
                                    String campaignId = pathSegments.get(1);
                                    // Only the value of the first query pair is passed, whatever
                                    // its name: ".../trigger_campaign/42?x=abc" calls
                                    // trigger("42", "abc").
                                    if (list == null) {
                                        ABBI.trigger(campaignId);
                                        return;
                                    } else {
                                        ABBI.trigger(campaignId, list.get(0).mValue);
                                        return;
                                    }
                                default:
                                    return;
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            // Only failures before the task is scheduled reach this catch.
            Logger.error("Can't initialized deep link " + e);
        }
    }
}
