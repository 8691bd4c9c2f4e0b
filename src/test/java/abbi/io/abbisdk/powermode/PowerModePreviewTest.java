package abbi.io.abbisdk.powermode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.SdkTestApp;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import obronor.elementfleet.tech.obronor.TestApp;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Preview from power mode's main menu: the app's campaigns come from the server's store and are listed in
 * the promotions screen (WMPromotionsActivity, preview state) for the author to pick.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class PowerModePreviewTest {

    @BeforeClass
    public static void seed() throws Exception {
        PowerModeStand.seed();
        Store.insert("sdkCampaigns", new JSONObject().put("_id", 301).put("name", "Fuel card tour").put("cls", "PROMOTION_BUILDER")
                .put("cap", 1).put("priority", 1).put("trigger", -1).put("enabled", true).put("revision_id", "1")
                .put("key", "fuel-tour").put("filter", "").put("content", new JSONObject().put("version", 1)));
    }

    @Test
    public void previewListsTheAppsCampaigns() throws Exception {
        Activity screen = PowerModeStand.launch();
        PowerModeStand.longPress(screen);
        PowerModeStand.signIn("author@example.com", "s3cret-pass");
        AlertDialog menu = PowerModeStand.dialog("What would you like to do?");

        shadowOf(menu).clickOnItem(1);
        TestApp.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(WMPromotionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("activity_state", 0));

        Activity promotions = Robolectric.buildActivity(WMPromotionsActivity.class, next).setup().get();
        TestApp.waitUntil(() -> PowerModeStand.list(promotions) != null && PowerModeStand.list(promotions).getCount() == 1);
        ListView list = PowerModeStand.list(promotions);
        assertNotNull(PowerModeStand.textIn(list, "Fuel card tour"));
    }
}
