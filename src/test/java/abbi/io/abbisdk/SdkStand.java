package abbi.io.abbisdk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.function.BooleanSupplier;

import obronor.elementfleet.tech.obronor.TestApp;
import stubserver.Store;

/**
 * Test helper: seeds the SDK's stand-in server (stubserver.SdkApi) with the app the app starts with (the key
 * and secret of res/values/sdk.xml) and its campaigns, and reads back what the SDK sent.
 */
final class SdkStand {

    /**
     * These must equal the key and secret in res/values/sdk.xml; SdkStartTest checks the key.
     */
    static final String KEY = "xfd-android-app";
    static final String SECRET = "xfd-guidance-secret";

    private SdkStand() {
    }

    /** Forgets every SDK table and stores the app, enabled or not. */
    static JSONObject app(boolean enabled) throws Exception {
        // sdkOutage and sdkCalls are cleared too, so an outage or call count left by an earlier
        // test cannot leak in.
        for (String t : new String[]{"sdkApps", "sdkCampaigns", "sdkEvents", "sdkUsers", "sdkLogs", "sdkOutage", "sdkCalls"}) {
            Store.remove(t, r -> true);
        }
        // Per session there are at most 10 impressions: 3 static, 5 API-triggered and 1
        // happy-moment.
        JSONObject caps = new JSONObject().put("max_session_imps", 10).put("max_session_static_imps", 3)
                .put("max_session_api_imps", 5).put("max_session_happy_moment_imps", 1).put("imps_delta", 0);
        JSONObject ctx = new JSONObject().put("caps", caps)
                .put("app", new JSONObject().put("type", 10).put("actions", new JSONArray()).put("elements", new JSONObject())
                        .put("runtime_config", new JSONObject().put("events", new JSONObject().put("enabled", true))
                                .put("error_handling", new JSONObject().put("enabled", false))));
        return Store.insert("sdkApps", new JSONObject().put("key", KEY).put("secret", SECRET)
                .put("enabled", enabled).put("ctx", ctx));
    }

    /** Leaves the stand-in with the app disabled and the SDK of these tests stopped, so later tests' apps start clean. */
    static void finish() throws Exception {
        app(false);
        // Sampling is stopped while the instance still holds its state; freshProcess then resets
        // it.
        RealtimeManager.getInstance().stopSampling2();
        SdkTestApp.freshProcess();
    }

    /**
     * A campaign shown when its filter expression holds: a static one (trigger 1) by itself, an API-triggered
     * one (trigger -1) when its key is triggered.
     */
    static JSONObject campaign(long id, String name, String filter, int cap, int trigger, String key) throws Exception {
        // cap is the impression cap, and 0 means the campaign is already used up. All campaigns
        // share priority 1.
        JSONObject c = new JSONObject().put("_id", id).put("name", name).put("cls", "PROMOTION_BUILDER")
                .put("cap", cap).put("priority", 1).put("trigger", trigger).put("enabled", true).put("revision_id", "1")
                .put("filter", filter).put("content", new JSONObject().put("version", 1));
        // Only API-triggered campaigns need a key.
        if (key != null) {
            c.put("key", key);
        }
        return Store.insert("sdkCampaigns", c);
    }

    static List<JSONObject> events(String type) {
        return Store.findAll("sdkEvents", e -> e.optString("type").equals(type));
    }

    static JSONObject goal(String name) {
        return Store.find("sdkEvents", e -> e.optString("type").equals("goal") && e.optString("goal_id").equals(name));
    }

    static boolean shown(long campaignId) {
        return Store.find("sdkEvents", e -> e.optString("type").equals("promo_imp")
                && e.optLong("promotion_id") == campaignId) != null;
    }

    /**
     * Matching is by path suffix: "/api/promotions" counts list calls only, not
     * "/api/promotions/101".
     */
    static int calls(String pathEnd) {
        return Store.findAll("sdkCalls", c -> c.optString("path").endsWith(pathEnd)).size();
    }

    /**
     * Runs the main looper until the condition holds; the SDK's campaign decisions tick once a second, so this
     * allows thirty seconds.
     */
    static void await(BooleanSupplier condition) throws Exception {
        // Each TestApp.waitUntil round throws AssertionError when its own wait runs out, and the
        // loop retries until 30 seconds of wall time have passed.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            try {
                TestApp.waitUntil(condition);
                return;
            } catch (AssertionError notYet) {
                // waited ten seconds; go on until the thirty are over
            }
        }
        // One last round after the deadline lets a condition met at the edge still pass. A failure
        // then lists each event's type, goal and promotion id to show what the SDK did send.
        try {
            TestApp.waitUntil(condition);
        } catch (AssertionError e) {
            StringBuilder seen = new StringBuilder("timed out; events at the stand-in:");
            for (JSONObject event : Store.table("sdkEvents")) {
                seen.append(' ').append(event.optString("type")).append('/').append(event.optString("goal_id"))
                        .append(event.optString("promotion_id"));
            }
            throw new AssertionError(seen.toString(), e);
        }
    }

    /** Lets the SDK work for a while (main looper and its threads), for checks that something did not happen. */
    static void settle(int millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // An always-true condition drives the looper once per round, and the sleep lets the
            // SDK's own threads run.
            TestApp.waitUntil(() -> true);
            Thread.sleep(20);
        }
    }

    /** Waits until the SDK has loaded the app's campaigns (its first campaign fetch is over). */
    static void started() throws Exception {
        // Both conditions are needed because a list call having been made does not mean its
        // response has been loaded.
        await(() -> calls("/api/promotions") > 0 && PromotionDataManager.getInstance().hasPromoData());
    }
}
