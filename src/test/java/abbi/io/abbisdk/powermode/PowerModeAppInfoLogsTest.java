/*
 * Walks power mode's app-info screen in one test: set a user attribute, open power mode by long
 * press and sign in, pick menu item 4 to get the intent for WMPromotionsActivity, and build that
 * activity from it twice. The first instance opens the User Attributes row, checks the attribute
 * and its value, goes back and taps Track Logs; the second, built from the same intent, taps Send
 * Logs. A stored pmLogs request to a path ending in /pm/logs with a non-empty auth ends the test.
 */
package abbi.io.abbisdk.powermode;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.SdkTestApp;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import obronor.elementfleet.tech.obronor.TestApp;
import stubserver.Store;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App info from power mode's main menu: the author sees the user attributes the app set, starts tracking the
 * SDK's logs, and on a later visit sends them; the log file reaches the author's app's log service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class PowerModeAppInfoLogsTest {

    @BeforeClass
    public static void seed() throws Exception {
        PowerModeStand.seed();
    }

    @Test
    public void userAttributesShownAndLogsSent() throws Exception {
        Activity screen = PowerModeStand.launch();
        // Set before power mode opens, so it is already among the user attributes the info screen
        // lists.
        ABBI.setUserAttribute("fleet_region", "north");
        PowerModeStand.longPress(screen);
        PowerModeStand.signIn("author@example.com", "s3cret-pass");
        shadowOf(PowerModeStand.dialog("What would you like to do?")).clickOnItem(4);
        // Robolectric records the start instead of launching it, so the activity is built by hand
        // from this intent below.
        Intent appInfo = shadowOf(screen).getNextStartedActivity();

        Activity info = Robolectric.buildActivity(WMPromotionsActivity.class, appInfo).setup().get();
        TestApp.waitUntil(() -> PowerModeStand.list(info) != null);
        ListView rows = PowerModeStand.list(info);
        // Rows are Pair items whose first is the row title; the loop clicks every row titled User
        // Attributes, not just the first.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if ("User Attributes".equals(((Pair<?, ?>) rows.getAdapter().getItem(i)).first)) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            }
        }
        TestApp.waitUntil(() -> PowerModeStand.list(info) != null && PowerModeStand.textIn(PowerModeStand.list(info), "fleet_region") != null);
        assertTrue(PowerModeStand.textIn(PowerModeStand.list(info), "north") != null);
        // Back returns from the attribute list to the info rows, where Track Logs is found.
        info.onBackPressed();
        TestApp.waitUntil(() -> PowerModeStand.textIn(PowerModeStand.list(info), "Track Logs") != null);
        PowerModeStand.textIn(PowerModeStand.list(info), "Track Logs").performClick();
        assertTrue(info.isFinishing());

        // A fresh activity from the same intent plays the later visit, where Send Logs is offered.
        Activity again = Robolectric.buildActivity(WMPromotionsActivity.class, appInfo).setup().get();
        TestApp.waitUntil(() -> PowerModeStand.list(again) != null);
        PowerModeStand.textIn(PowerModeStand.list(again), "Send Logs").performClick();
        // A stored request with a non-empty auth field is what the test accepts as the logs having
        // been sent.
        TestApp.waitUntil(() -> Store.find("pmLogs", l -> l.optString("path").endsWith("/pm/logs") && !l.optString("auth").isEmpty()) != null);
    }
}
