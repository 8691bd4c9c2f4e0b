package abbi.io.abbisdk.powermode;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.SdkTestApp;
import obronor.elementfleet.tech.obronor.TestApp;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Leaving power mode from its main menu: the exit is reported to the server under the author's name, and
 * power mode waits for the long press again (the next long press asks for the sign-in again).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class PowerModeExitTest {

    @BeforeClass
    public static void seed() throws Exception {
        PowerModeStand.seed();
    }

    @Test
    public void exitReportsAndWaitsForLongPressAgain() throws Exception {
        Activity screen = PowerModeStand.launch();
        PowerModeStand.longPress(screen);
        PowerModeStand.signIn("author@example.com", "s3cret-pass");
        AlertDialog menu = PowerModeStand.dialog("What would you like to do?");

        // Item 5 of the main menu is "Exit Power Mode".
        shadowOf(menu).clickOnItem(5);
        // The exit event reaches the server asynchronously, so the store is polled.
        TestApp.waitUntil(() -> Store.find("pmEvents", e -> e.optString("type").equals("pm_exit")) != null);
        assertEquals("the event names the signed-in author", "author@example.com",
                Store.find("pmEvents", e -> e.optString("type").equals("pm_exit")).optString("username"));

        // A long press on the same screen must ask for sign-in again before the menu shows.
        PowerModeStand.longPress(screen);
        PowerModeStand.signIn("author@example.com", "s3cret-pass");
        PowerModeStand.dialog("What would you like to do?");
    }
}
