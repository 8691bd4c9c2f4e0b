/*
 * Seeds a smart walk-thru whose first step is a wait-for on the filter named "i", then checks that
 * the second step's card shows only after the launched screen reports losing window focus. The
 * test first waits for the campaign to become current and lets ten more ticks pass, so the card's
 * absence is checked after the wait-for has had time to act.
 */
package abbi.io.abbisdk.display;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.PromotionManager;
import abbi.io.abbisdk.SdkTestApp;
import obronor.elementfleet.tech.obronor.TestApp;

import static org.junit.Assert.assertNull;

/**
 * A walk-thru whose wait-for step holds until the user interacts with the screen: the app's window losing
 * focus (a system dialog coming up) counts, and the next step's card shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class WaitForInteractionTest {

    @BeforeClass
    public static void seed() throws Exception {
        DisplayStand.app();
        JSONObject card = DisplayStand.card(new JSONObject().put("width", "300").put("height", "200"),
                new JSONObject().put("type", "text").put("text", "Thanks for looking").put("cta_id", 1));
        // Step 1 (stepType 3) waits on filter "i" and then goes to step 2; step 2 is the card
        // object itself, with the step fields added onto it.
        JSONArray steps = new JSONArray()
                .put(new JSONObject().put("step_uuid", 1).put("stepType", 3).put("filter_id", "i").put("next_step_id", 2))
                .put(card.put("step_uuid", 2).put("stepType", 2));
        DisplayStand.campaign(612, "Look around", "SWT", new JSONObject().put("steps", steps).put("initial_step_id", 1)
                .put("steps_filter", new JSONObject().put("i", "SCREEN_WAS_INTERACTED()")));
    }

    @Test
    public void losingWindowFocusCountsAsInteraction() throws Exception {
        Activity screen = TestApp.launch();
        DisplayStand.waitTicking(() -> PromotionManager.getInstance().getCurrentPromotion() != null);
        // Ten empty waits give the walk-thru time to run on, so a wait-for that let through too
        // early would show the card by now.
        for (int i = 0; i < 10; i++) {
            DisplayStand.waitTicking(() -> true);
        }
        assertNull("wait-for holds", DisplayStand.text("Thanks for looking"));
        // Calls the window callback directly, as the system does when a dialog takes focus.
        screen.getWindow().getCallback().onWindowFocusChanged(false);
        DisplayStand.waitTicking(() -> DisplayStand.text("Thanks for looking") != null);
    }
}
