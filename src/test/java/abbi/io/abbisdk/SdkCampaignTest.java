package abbi.io.abbisdk;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import obronor.elementfleet.tech.obronor.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Campaigns are fetched and evaluated: the one whose filter matches the user's attribute, and the one whose
 * goal was reached, are shown; one whose filter does not match, and one at its impression cap, are not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class SdkCampaignTest {

    @BeforeClass
    public static void seed() throws Exception {
        SdkStand.app(true);
        // The arguments are id, name, filter, cap, trigger and key. Campaign 103 has cap 0, so it
        // is at its cap before any showing. Campaigns 101 and 102 differ only in the plan they ask
        // for.
        SdkStand.campaign(101, "Gold offer", "APP(plan) == 'gold'", 1, 1, null);
        SdkStand.campaign(102, "Silver offer", "APP(plan) == 'silver'", 1, 1, null);
        SdkStand.campaign(103, "Used up", "", 0, 1, null);
        SdkStand.campaign(104, "After checkout", "GOAL_COUNT(Checkout) > 0", 1, 1, null);
    }

    @AfterClass
    public static void clean() throws Exception {
        SdkStand.finish();
    }

    @Test
    public void matchingCampaignIsShownOthersAreNot() throws Exception {
        TestApp.launch();
        SdkStand.started();
        SdkStand.await(() -> SdkStand.calls("/api/promotions/101") == 1);
        // The capped campaign's own promotion is never fetched, while 101's is fetched once.
        assertEquals(0, SdkStand.calls("/api/promotions/103"));
        ABBI.setUserAttribute("plan", "gold");
        SdkStand.await(() -> SdkStand.shown(101));
        // Campaign 104 waits for a Checkout goal, which has not been sent yet.
        assertFalse(SdkStand.shown(104));
        // Within the session's caps the gold offer may show again while it matches; the user moves on.
        ABBI.setUserAttribute("plan", "bronze");
        SdkStand.await(() -> "bronze".equals(SessionManager.getInstance().getUserAttributes().getAttribute("plan")));
        // This dismisses the shown gold offer so that no campaign is up when the Checkout goal
        // arrives.
        AbbiSdkManager.dismissCampaign();
        ABBI.sendGoal("Checkout", null);
        SdkStand.await(() -> SdkStand.shown(104));
        // The decisions get more than one of their once-a-second ticks before the checks that 102
        // and 103 stayed unshown.
        SdkStand.settle(1200);
        assertFalse(SdkStand.shown(102));
        assertFalse(SdkStand.shown(103));
    }
}
