package abbi.io.abbisdk.powermode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import abbi.io.abbisdk.DataStore;
import abbi.io.abbisdk.ScreenListItem;
import abbi.io.abbisdk.SdkTestApp;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import obronor.elementfleet.tech.obronor.TestApp;
import stubserver.PowerModeApi;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Simulate from power mode's main menu: the app's campaigns and its goals come from the server's store, and
 * the promotions screen opens in its simulate state (campaigns and goals tabs) with both listed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class PowerModeSimulateTest {

    @BeforeClass
    public static void seed() throws Exception {
        PowerModeStand.seed();
        Store.insert("sdkCampaigns", new JSONObject().put("_id", 311).put("name", "Mileage reminder").put("cls", "PROMOTION_BUILDER")
                .put("cap", 1).put("priority", 1).put("trigger", 1).put("enabled", true).put("revision_id", "1")
                .put("filter", "").put("content", new JSONObject().put("version", 1)));
        PowerModeApi.addSegment(new JSONObject().put("_id", "51").put("app", PowerModeStand.APP).put("category", "goal")
                .put("name", "Booked a service").put("type", "RBG").put("enabled", true));
    }

    @Test
    public void simulateListsCampaignsAndGoals() throws Exception {
        Activity screen = PowerModeStand.launch();
        PowerModeStand.longPress(screen);
        PowerModeStand.signIn("author@example.com", "s3cret-pass");
        AlertDialog menu = PowerModeStand.dialog("What would you like to do?");

        shadowOf(menu).clickOnItem(2);
        TestApp.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(WMPromotionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("activity_state", 0));
        List<ScreenListItem> goals = DataStore.getInstance().getSteps();
        assertEquals(1, goals.size());
        assertEquals("Booked a service", goals.get(0).getTitle());
        assertEquals("Rule Based Goal", goals.get(0).getType());

        Activity simulate = Robolectric.buildActivity(WMPromotionsActivity.class, next).setup().get();
        TestApp.waitUntil(() -> PowerModeStand.list(simulate) != null && PowerModeStand.list(simulate).getCount() == 1);
        assertNotNull(PowerModeStand.textIn(PowerModeStand.list(simulate), "Mileage reminder"));
    }
}
