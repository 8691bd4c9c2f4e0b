package abbi.io.abbisdk.display;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import abbi.io.abbisdk.ViewUtils2;
import stubserver.Store;

/**
 * Test helper for the SDK's campaign views: seeds the stand-in SDK server with the app the app starts with
 * and the campaigns to show, reads back the events the SDK sent, and finds the SDK's views on screen.
 */
final class DisplayStand {

    /**
     * These are the same values as SdkStand's and must match the app's res/values/sdk.xml.
     */
    static final String KEY = "xfd-android-app";
    static final String SECRET = "xfd-guidance-secret";

    private DisplayStand() {
    }

    static void app() throws Exception {
        // Unlike SdkStand.app, this leaves sdkLogs, sdkOutage and sdkCalls as they are.
        for (String t : new String[]{"sdkApps", "sdkCampaigns", "sdkEvents", "sdkUsers"}) {
            Store.remove(t, r -> true);
        }
        // The caps are the same as SdkStand's, so campaigns are held to the same session limits.
        JSONObject caps = new JSONObject().put("max_session_imps", 10).put("max_session_static_imps", 3)
                .put("max_session_api_imps", 5).put("max_session_happy_moment_imps", 1).put("imps_delta", 0);
        JSONObject ctx = new JSONObject().put("caps", caps)
                .put("app", new JSONObject().put("type", 10).put("actions", new JSONArray()).put("elements", new JSONObject())
                        .put("runtime_config", new JSONObject().put("events", new JSONObject().put("enabled", true))
                                // The SDK's crash handler would outlive the test in this JVM.
                                .put("error_handling", new JSONObject().put("enabled", false))));
        Store.insert("sdkApps", new JSONObject().put("key", KEY).put("secret", SECRET).put("enabled", true).put("ctx", ctx));
    }

    /** A campaign shown by itself (static trigger, no filter), once, with the given body. */
    static JSONObject campaign(long id, String name, String cls, JSONObject content) throws Exception {
        // The caller's content object itself is changed: version 1 is put into it.
        return Store.insert("sdkCampaigns", new JSONObject().put("_id", id).put("name", name).put("cls", cls)
                .put("cap", 1).put("priority", 1).put("trigger", 1).put("enabled", true).put("revision_id", "1")
                .put("filter", "").put("content", content.put("version", 1)));
    }

    /** One canvas (0) shown as the campaign's card, holding the given widgets in order. */
    static JSONObject card(JSONObject style, JSONObject... widgets) throws Exception {
        JSONObject w = new JSONObject();
        for (int i = 0; i < widgets.length; i++) {
            w.put(String.valueOf(i), widgets[i]);
        }
        // Component 0 points at canvas 0 through canvasid. The widgets are keyed "0", "1" and so
        // on in argument order.
        return new JSONObject()
                .put("components", new JSONObject().put("0", new JSONObject().put("type", "promotion").put("canvasid", 0)))
                .put("canvas", new JSONObject().put("0", new JSONObject().put("style", style).put("widgets", w)));
    }

    /**
     * Runs the main looper, letting the app's clock move on 100 ms at a time (the SDK's step runner works
     * with delays), until the condition holds; fails after 200 rounds.
     */
    static void waitTicking(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Over 200 rounds of 100 ms, the app's clock moves at most 20 seconds. Wall time adds 20
        // ms per round.
        for (int i = 0; i < 200; i++) {
            // idleFor moves the looper's clock forward, so delayed posts due within the 100 ms
            // run.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            // The pause gives the SDK's background threads a chance to post their results.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    /** A tap (down and up) at the middle of the view, dispatched to its window as a finger's would be. */
    static void tap(View view) {
        Rect r = new Rect();
        // The tap lands in the middle of the visible part of the view, which differs from the
        // view's middle when the view is partly clipped.
        view.getGlobalVisibleRect(r);
        long t = SystemClock.uptimeMillis();
        // Both events share down time t. The up follows 50 ms later, so it reads as a tap, not a
        // long press.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        // Dispatching from the root sends the touch through every parent, as a finger's would go,
        // so interception is included.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
    }

    static boolean sent(String type, long campaignId) {
        return Store.find("sdkEvents", e -> e.optString("type").equals(type) && e.optLong("promotion_id") == campaignId) != null;
    }

    /** The view on any of the app's windows showing exactly this text, or null. */
    static TextView text(String text) {
        // The roots are searched in the order ViewUtils2 gives them, and the first match wins.
        for (View root : ViewUtils2.getAllRootViews()) {
            TextView found = find(root, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first text field the SDK shows on any of the app's windows, or null. */
    static android.widget.EditText input() {
        for (View root : ViewUtils2.getAllRootViews()) {
            android.widget.EditText found = firstInput(root);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static android.widget.EditText firstInput(View v) {
        // Only EditTexts whose class is in an "abbi." package count, so the app's own fields, such
        // as login inputs, are skipped.
        if (v instanceof android.widget.EditText && v.getClass().getName().startsWith("abbi.")) {
            return (android.widget.EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.widget.EditText e = firstInput(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    private static TextView find(View v, String text) {
        // The text must match exactly and the view must be shown, so hidden copies of the same
        // text are passed over. The search is depth first.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
