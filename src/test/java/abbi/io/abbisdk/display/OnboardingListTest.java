/*
 * Seeds one promotion-builder campaign holding a group of two checklist items, each tied to a
 * completion goal, then launches the app, sends one of those goals and sets the user attribute the
 * campaign's filter asks for. The seed runs once before the class, so the campaign is stored
 * before the app starts. The test waits for the goal to be counted before setting the attribute,
 * so the goal is already recorded when the filter first matches.
 */
package abbi.io.abbisdk.display;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.GoalsManager;
import abbi.io.abbisdk.SdkTestApp;
import obronor.elementfleet.tech.obronor.TestApp;

import static org.junit.Assert.assertNotNull;

/**
 * An onboarding checklist of two items, each done when its goal has been reached: after the user reached
 * one of the goals, the list shows both items and its progress as 50% done.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class OnboardingListTest {

    @BeforeClass
    public static void seed() throws Exception {
        DisplayStand.app();
        // showText is on, which the test relies on when it looks for the "Completed 50%" text.
        JSONObject progress = new JSONObject().put("show", true).put("showText", true).put("bar_offset", 4)
                .put("background-color", "#C2EDD1").put("color", "#00A132").put("height", "8px")
                .put("textProperties", new JSONObject().put("color", "#333333").put("font-size", "14px").put("font-family", ""));
        // Widgets are keyed "0" and "1" as strings in a JSONObject, not a JSONArray; with one of
        // the two items' goals reached, the expected progress is 1 of 2, that is 50%.
        JSONObject list = new JSONObject().put("type", "group").put("groupType", "onboarding-list").put("cta_id", 20)
                .put("style", new JSONObject().put("progressBar", progress).put("width", "280").put("height", "200"))
                .put("widgets", new JSONObject()
                        .put("0", item("Add your vehicle", "added_vehicle", 21))
                        .put("1", item("Book a service", "booked_service", 22)));
        JSONObject content = DisplayStand.card(new JSONObject().put("width", "300").put("height", "300"), list);
        // The filter holds the campaign back until the user attribute plan equals 'fleet', which
        // the test sets only after the goal is counted.
        DisplayStand.campaign(801, "Getting started", "PROMOTION_BUILDER", content).put("filter", "APP(plan) == 'fleet'");
    }

    /**
     * Builds one checklist item: completionGoal names the goal that marks it done, the uuid comes
     * from ctaId (21 gives "item-21"), and its single button gets ctaId + 100 (121), so the
     * button's id differs from the item's.
     */
    private static JSONObject item(String text, String goal, int ctaId) throws Exception {
        return new JSONObject().put("type", "group").put("groupType", "onboarding-list-item").put("cta_id", ctaId)
                .put("uuid", "item-" + ctaId)
                .put("style", new JSONObject().put("completionGoal", goal))
                .put("widgets", new JSONObject().put("0", new JSONObject().put("type", "btn").put("text", text)
                        .put("cta", "abbi://none").put("cta_id", ctaId + 100)));
    }

    @Test
    public void checklistShowsProgressOfReachedGoals() throws Exception {
        TestApp.launch();
        ABBI.sendGoal("added_vehicle", new HashMap<>());
        // Waits until the goal event is recorded, so the attribute set next cannot get ahead of
        // the goal.
        TestApp.waitUntil(() -> GoalsManager.getInstance().countGoalEvents("added_vehicle") > 0);
        ABBI.setUserAttribute("plan", "fleet");
        // Keeps ticking until the progress text appears; 50% is one reached goal out of two items.
        DisplayStand.waitTicking(() -> DisplayStand.text("Completed 50%") != null);
        assertNotNull(DisplayStand.text("Add your vehicle"));
        // The second item still shows though its goal was never sent.
        TextView second = DisplayStand.text("Book a service");
        assertNotNull(second);
    }
}
