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
import abbi.io.abbisdk.SdkTestApp;
import abbi.io.abbisdk.ViewUtils2;
import obronor.elementfleet.tech.obronor.TestApp;

import static org.junit.Assert.assertTrue;

/**
 * A walk-thru over the app's real first screen: its tooltip step finds its target (the login button, by id
 * and class) with the view finder, and the tooltip bubble shows its text pointing at that button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class WalkthroughTooltipTest {

    @BeforeClass
    public static void seed() throws Exception {
        DisplayStand.app();
        int target = com.elementfleet.obronor.R.id.activity_login_btn_login;
        JSONObject description = new JSONObject().put("version", 2).put("id", target)
                .put("class_name", "android.widget.Button").put("text", "Log in")
                .put("activity", "obronor.elementfleet.tech.obronor.login.LoginActivity");
        JSONObject step = DisplayStand.card(new JSONObject().put("width", "240").put("height", "80"),
                new JSONObject().put("type", "text").put("text", "Tap here to sign in").put("cta_id", 1))
                .put("step_uuid", 1).put("stepType", 1).put("elementid", 1).put("filter_view", "LoginActivity")
                .put("elements", new JSONObject().put("1", new JSONObject().put("data", description.toString())
                        .put("name", "Log in").put("action", "tap")));
        step.getJSONObject("components").getJSONObject("0").put("type", "tooltip");
        DisplayStand.campaign(601, "Login tour", "WALKTHROUGH", new JSONObject().put("steps", new JSONArray().put(step)));
    }

    @Test
    public void tooltipPointsAtItsTarget() throws Exception {
        TestApp.launch();
        DisplayStand.waitTicking(() -> DisplayStand.text("Tap here to sign in") != null);
        TextView tip = DisplayStand.text("Tap here to sign in");
        View bubble = tip;
        while (bubble != null && !(bubble instanceof Callout.Swipeable)) {
            bubble = bubble.getParent() instanceof View ? (View) bubble.getParent() : null;
        }
        assertTrue(bubble instanceof Callout.Swipeable);
        View button = DisplayStand.text("Log in");
        Rect target = ViewUtils2.getViewRect(button);
        Rect shown = new Rect();
        bubble.getGlobalVisibleRect(shown);
        assertTrue("bubble " + shown + " below target " + target, shown.top >= target.bottom - 1);
    }
}
