package abbi.io.abbisdk.display;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.Callout;
import abbi.io.abbisdk.PromotionManager;
import abbi.io.abbisdk.SdkTestApp;
import abbi.io.abbisdk.ViewUtils2;
import obronor.elementfleet.tech.obronor.TestApp;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A walk-thru over the app's real first screen: its tooltip step finds its target (the login button, by id
 * and class) with the view finder, and the tooltip bubble shows its text pointing at that button. Tapping a
 * step's target moves the walk-thru on to its next step (the screen's title), and the last one's ends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class WalkthroughTooltipTest {

    /**
     * These are the login screen's real view ids. Each serves both as a step's target and as the
     * way the test finds the view to tap.
     */
    private static final int LOG_IN = com.elementfleet.obronor.R.id.activity_login_btn_login;
    private static final int TITLE = com.elementfleet.obronor.R.id.activity_login_tv_name;

    @BeforeClass
    public static void seed() throws Exception {
        DisplayStand.app();
        DisplayStand.campaign(601, "Login tour", "WALKTHROUGH", new JSONObject().put("steps", new JSONArray()
                .put(step(1, LOG_IN, "android.widget.Button", "Log in", "Tap here to sign in"))
                .put(step(2, TITLE, "android.widget.TextView", "Login", "This is the title"))));
    }

    private static JSONObject step(int uuid, int target, String cls, String text, String tip) throws Exception {
        // The view finder matches the target on these fields: id, class, text and activity. The
        // description is stored as a string under "data".
        JSONObject description = new JSONObject().put("version", 2).put("id", target)
                .put("class_name", cls).put("text", text)
                .put("activity", "obronor.elementfleet.tech.obronor.login.LoginActivity");
        // stepType 1 with elementid 1 points at key "1" of elements. Its action "tap" means
        // tapping the target moves the walk-thru on.
        JSONObject step = DisplayStand.card(new JSONObject().put("width", "240").put("height", "80"),
                new JSONObject().put("type", "text").put("text", tip).put("cta_id", 1))
                .put("step_uuid", uuid).put("stepType", 1).put("elementid", 1).put("filter_view", "LoginActivity")
                .put("elements", new JSONObject().put("1", new JSONObject().put("data", description.toString())
                        .put("name", text).put("action", "tap")));
        // The component at key "0" of the card from DisplayStand.card is switched to type
        // "tooltip", so the step shows as a bubble.
        step.getJSONObject("components").getJSONObject("0").put("type", "tooltip");
        return step;
    }

    @Test
    public void tooltipPointsAtItsTarget() throws Exception {
        TestApp.launch();
        DisplayStand.waitTicking(() -> DisplayStand.text("Tap here to sign in") != null);
        TextView tip = DisplayStand.text("Tap here to sign in");
        View bubble = tip;
        // Climbs from the tip's text to the nearest Callout.Swipeable, and ends on null at the
        // window root.
        while (bubble != null && !(bubble instanceof Callout.Swipeable)) {
            bubble = bubble.getParent() instanceof View ? (View) bubble.getParent() : null;
        }
        assertTrue(bubble instanceof Callout.Swipeable);
        View button = DisplayStand.text("Log in");
        Rect target = ViewUtils2.getViewRect(button);
        Rect shown = new Rect();
        bubble.getGlobalVisibleRect(shown);
        // The bubble's top must be at or below the button's bottom. The -1 allows for one pixel of
        // rounding between the two rects.
        assertTrue("bubble " + shown + " below target " + target, shown.top >= target.bottom - 1);
    }

    /**
     * One bubble at a time, one step_imp per step shown (while each stays up), a step_clk per tap, and the
     * last tap ends the walk-thru: its bubble goes and the server gets the walk-thru's closing promo_clk.
     * The flow stays PromotionManager's current promotion after that, as the SDK's own end of a walk-thru
     * leaves it (only clearCurrent drops it).
     */
    @Test
    public void tappedTargetsMoveTheStepsOn() throws Exception {
        // Events are cleared so the counts below cover only this test. The other test in this
        // class also shows walk-thru 601.
        Store.remove("sdkEvents", e -> true);
        TestApp.launch();
        DisplayStand.waitTicking(() -> DisplayStand.text("Tap here to sign in") != null);
        // Ids are looked up from the app screen's root, so the taps go to the real targets.
        View screen = DisplayStand.text("Log in").getRootView();
        DisplayStand.tap(screen.findViewById(LOG_IN));
        DisplayStand.waitTicking(() -> DisplayStand.text("This is the title") != null);
        assertNull("the first step's bubble goes", DisplayStand.text("Tap here to sign in"));
        // Twenty ticks with the second bubble up give a repeated step_imp time to arrive, which
        // would break the count of exactly one.
        for (int i = 0; i < 20; i++) {
            DisplayStand.waitTicking(() -> true);
        }
        DisplayStand.tap(screen.findViewById(TITLE));
        DisplayStand.waitTicking(() -> Store.find("sdkEvents", e -> e.optString("clk_type").equals("abbi://ok")) != null);
        assertNull(DisplayStand.text("This is the title"));
        assertFalse(PromotionManager.getInstance().isRunnerActive());
        for (int step = 1; step <= 2; step++) {
            assertEquals("step_imp " + step, 1, events("step_imp", step));
            assertEquals("step_clk " + step, 1, events("step_clk", step));
        }
    }

    private static int events(String type, int step) {
        // optLong and optInt give 0 when a field is missing, so such events never match promotion
        // 601 or step 1 or 2.
        return Store.findAll("sdkEvents", e -> e.optString("type").equals(type) && e.optLong("promotion_id") == 601
                && e.optInt("step_idx") == step).size();
    }
}
