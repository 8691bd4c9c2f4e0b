/*
 * Seeds one enabled campaign whose card holds a single text widget, then follows main menu item 1
 * to the promotions screen. That screen is built by hand from the captured intent, because
 * Robolectric only records started activities. After a row is picked, the app's screen is resumed
 * through PowerModeStand.resume and the main looper is moved on. The check then looks for the
 * card's text in any shown window.
 */
package abbi.io.abbisdk.powermode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import abbi.io.abbisdk.SdkTestApp;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import obronor.elementfleet.tech.obronor.TestApp;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Preview from power mode's main menu: the app's campaigns come from the server's store and are listed in
 * the promotions screen (WMPromotionsActivity, preview state) for the author to pick; the picked card shows
 * on the app's screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class PowerModePreviewTest {

    @BeforeClass
    public static void seed() throws Exception {
        PowerModeStand.seed();
        // One promotion component sits on canvas 0, and its only widget carries the text the last
        // check looks for.
        JSONObject card = new JSONObject()
                .put("components", new JSONObject().put("0", new JSONObject().put("type", "promotion").put("canvasid", 0)))
                .put("canvas", new JSONObject().put("0", new JSONObject().put("style", new JSONObject().put("width", "300").put("height", "200"))
                        .put("widgets", new JSONObject().put("0", new JSONObject().put("type", "text").put("text", "Your fuel card").put("cta_id", 1)))))
                .put("version", 1);
        // The campaign's name is the row text the list check expects.
        Store.insert("sdkCampaigns", new JSONObject().put("_id", 301).put("name", "Fuel card tour").put("cls", "PROMOTION_BUILDER")
                .put("cap", 1).put("priority", 1).put("trigger", -1).put("enabled", true).put("revision_id", "1")
                .put("key", "fuel-tour").put("filter", "").put("content", card));
    }

    @Test
    public void previewListsTheAppsCampaignsAndShowsThePickedCard() throws Exception {
        Activity screen = PowerModeStand.launch();
        PowerModeStand.longPress(screen);
        PowerModeStand.signIn("author@example.com", "s3cret-pass");
        AlertDialog menu = PowerModeStand.dialog("What would you like to do?");

        shadowOf(menu).clickOnItem(1);
        TestApp.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(WMPromotionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("activity_state", 0));

        // setup() takes the activity through create, start and resume so its list can load.
        Activity promotions = Robolectric.buildActivity(WMPromotionsActivity.class, next).setup().get();
        // The list fills asynchronously. Waiting for exactly one row also shows that only the
        // seeded campaign was listed.
        TestApp.waitUntil(() -> PowerModeStand.list(promotions) != null && PowerModeStand.list(promotions).getCount() == 1);
        ListView list = PowerModeStand.list(promotions);
        assertNotNull(PowerModeStand.textIn(list, "Fuel card tour"));

        // The list is never laid out, so the row view is built from the adapter and clicked at
        // position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        PowerModeStand.resume(screen);
        // 600 ms on the main looper covers the preview's 500 ms wait that resume describes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestApp.waitUntil(() -> PowerModeStand.shownText("Your fuel card") != null);
    }
}
