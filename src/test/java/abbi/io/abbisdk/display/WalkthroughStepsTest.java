/*
 * Seeds a six-step smart walk-thru and runs it through: step 1 sets tour, step 2 waits for ready,
 * step 3 branches on tour, step 4 shows a card whose Next button leads to step 5, after which the
 * flow is no longer current. Step 6's "Wrong way" card is reached only from the conditional's no
 * branch, so its absence checks the branch taken. The second test replaces the stored campaigns
 * with a single-step one and reseeds in a finally block, so later tests in the class find campaign
 * 611 again.
 */
package abbi.io.abbisdk.display;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.PromotionManager;
import abbi.io.abbisdk.SdkTestApp;
import abbi.io.abbisdk.SessionManager;
import obronor.elementfleet.tech.obronor.TestApp;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A smart walk-thru of the step kinds TriggerFactory builds: set-attribute (sets "tour"), wait-for (holds until
 * the user attribute "ready" is "yes"), conditional (branches on "tour"), continue (shows its card, whose button
 * goes on) and skip (ends the walk-thru).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class WalkthroughStepsTest {

    @BeforeClass
    public static void seed() throws Exception {
        DisplayStand.app();
        // Step types as seeded: 4 set-attribute, 3 wait-for, 5 conditional, 2 card, 6 the step
        // after the card; next_step_map sends yes to 4 and no to 6.
        JSONArray steps = new JSONArray()
                .put(new JSONObject().put("step_uuid", 1).put("stepType", 4).put("next_step_id", 2)
                        .put("step_actions", new JSONArray().put(new JSONObject().put("type", "set_user_attribute")
                                .put("attributes", new JSONObject().put("tour", "seen")))))
                .put(new JSONObject().put("step_uuid", 2).put("stepType", 3).put("filter_id", "w").put("next_step_id", 3))
                .put(new JSONObject().put("step_uuid", 3).put("stepType", 5).put("filter_id", "c")
                        .put("next_step_map", new JSONObject().put("yes", 4).put("no", 6)))
                .put(card("You're all set").put("step_uuid", 4).put("stepType", 2).put("next_step_id", 5))
                .put(new JSONObject().put("step_uuid", 5).put("stepType", 6).put("next_step_id", 6))
                .put(card("Wrong way").put("step_uuid", 6).put("stepType", 2));
        // Filter w gates the wait-for and filter c the conditional; both read user attributes
        // through APP(...).
        DisplayStand.campaign(611, "Smart tour", "SWT", new JSONObject().put("steps", steps).put("initial_step_id", 1)
                .put("steps_filter", new JSONObject().put("w", "APP(ready) == 'yes'").put("c", "APP(tour) == 'seen'")));
    }

    /**
     * Builds a card step with the given text and a Next button whose cta moves the walk-thru on;
     * the caller adds the step fields.
     */
    private static JSONObject card(String text) throws Exception {
        return DisplayStand.card(new JSONObject().put("width", "300").put("height", "200"),
                new JSONObject().put("type", "text").put("text", text).put("cta_id", 1),
                new JSONObject().put("type", "btn").put("text", "Next").put("cta", "abbi://wt/step/next").put("cta_id", 2));
    }

    @Test
    public void stepsRunAsBuilt() throws Exception {
        TestApp.launch();
        // Step 1 has run once tour reads seen in the session's user attributes.
        DisplayStand.waitTicking(() -> "seen".equals(SessionManager.getInstance().getUserAttributes().getAttribute("tour")));
        // Twenty empty waits, so the walk-thru has time to pass step 2 if the wait-for did not
        // hold.
        for (int i = 0; i < 20; i++) {
            DisplayStand.waitTicking(() -> true);
        }
        assertNull("wait-for holds", DisplayStand.text("You're all set"));
        // Meets filter w; with tour already seen, the conditional takes yes and step 4's card
        // shows.
        ABBI.setUserAttribute("ready", "yes");
        DisplayStand.waitTicking(() -> DisplayStand.text("You're all set") != null);
        assertNull(DisplayStand.text("Wrong way"));
        // Checks that the card belongs to this campaign (611).
        assertEquals(611, PromotionManager.getInstance().getCurrentPromotion().getPromotionId());
        DisplayStand.text("Next").performClick();
        // After Next, step 5 runs and the current promotion is cleared.
        DisplayStand.waitTicking(() -> PromotionManager.getInstance().getCurrentPromotion() == null);
        assertNull(DisplayStand.text("Wrong way"));
    }

    /** A start point asking about a step that has no element (a card) counts it as not visible and starts the walk-thru. */
    @Test
    public void startPointOnAStepWithoutElementStarts() throws Exception {
        // Removes every stored campaign, 611 included, so only the start-point campaign below can
        // run.
        Store.remove("sdkCampaigns", c -> true);
        DisplayStand.campaign(612, "Start tour", "SWT", new JSONObject().put("initial_step_id", 1)
                .put("steps", new JSONArray().put(card("Welcome aboard").put("step_uuid", 1).put("stepType", 2)))
                .put("start_point", new JSONObject().put("1", "STEP_ELEMENT_VISIBLE(1)")));
        // The finally calls seed() even when the wait fails, putting 611 back for the tests that
        // follow.
        try {
            TestApp.launch();
            DisplayStand.waitTicking(() -> DisplayStand.text("Welcome aboard") != null);
        } finally {
            seed();
        }
    }
}
