/*
 * Signs into power mode, picks menu item 4 and checks the intent it starts: WMPromotionsActivity
 * with activity_state 3. Building that activity shows a list with User Attributes and Track Logs
 * rows. Tapping Sync finishes it, and after the main looper runs 1.1 seconds forward, a pmSync
 * request for app pm-app-1 must reach the store.
 */
package abbi.io.abbisdk.powermode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App info from power mode's main menu: the promotions screen opens on the app's info (user attributes, SDK
 * logs, sync), and "Sync" integrates the app: its id, fonts and icon are uploaded to the integration service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class PowerModeAppInfoTest {

    @BeforeClass
    public static void seed() throws Exception {
        PowerModeStand.seed();
    }

    @Test
    public void appInfoSyncsTheApp() throws Exception {
        Activity screen = PowerModeStand.launch();
        PowerModeStand.longPress(screen);
        PowerModeStand.signIn("author@example.com", "s3cret-pass");
        AlertDialog menu = PowerModeStand.dialog("What would you like to do?");

        // Item 4 is app info in this menu, the same index the logs test uses.
        shadowOf(menu).clickOnItem(4);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(WMPromotionsActivity.class.getName(), next.getComponent().getClassName());
        // Read with a default of 0, so a missing extra fails here instead of passing.
        assertEquals(3, next.getIntExtra("activity_state", 0));
        Activity info = Robolectric.buildActivity(WMPromotionsActivity.class, next).setup().get();
        TestApp.waitUntil(() -> PowerModeStand.list(info) != null);
        ListView list = PowerModeStand.list(info);
        assertNotNull(PowerModeStand.textIn(list, "User Attributes"));
        assertNotNull(PowerModeStand.textIn(list, "Track Logs"));

        TextView sync = PowerModeStand.textIn(list, "Sync");
        sync.performClick();
        assertTrue(info.isFinishing());
        // Advances the main looper by 1100 ms so main-thread work posted with a delay up to that
        // runs before the store is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Matches on the query's app value, which must equal pm-app-1.
        TestApp.waitUntil(() -> Store.find("pmSync", s -> "pm-app-1".equals(s.optJSONObject("query").optString("app"))) != null);
    }
}
