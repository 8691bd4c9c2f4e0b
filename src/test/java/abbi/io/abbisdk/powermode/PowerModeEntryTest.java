/*
 * Signs in twice in one test, first with a wrong password and then the right one. It checks each
 * outcome both in the dialogs and in the store's pmSessions table, where a session row appears
 * only after the accepted sign-in.
 */
package abbi.io.abbisdk.powermode;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.SdkTestApp;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Entering power mode from the app's screen: the two-finger long press opens the author's sign-in, a wrong
 * password is refused by the sign-in service, the right one opens power mode's main menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class PowerModeEntryTest {

    @BeforeClass
    public static void seed() throws Exception {
        PowerModeStand.seed();
    }

    @Test
    public void longPressSignInReachesMainMenu() throws Exception {
        Activity screen = PowerModeStand.launch();
        PowerModeStand.longPress(screen);

        PowerModeStand.signIn("author@example.com", "wrong-pass");
        AlertDialog failed = PowerModeStand.dialog("Failed to Login");
        // An empty pmSessions table shows the refused sign-in left no session.
        assertNull(Store.find("pmSessions", s -> true));
        // The failure dialog must be closed first, because signIn waits for the latest dialog to
        // be a showing one with a LOGIN button.
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        PowerModeStand.signIn("author@example.com", "s3cret-pass");
        AlertDialog menu = PowerModeStand.dialog("What would you like to do?");
        assertNotNull(Store.find("pmSessions", s -> s.optString("username").equals("author@example.com")));
        ListView items = menu.getListView();
        // The menu has six entries, indexed 0 to 5, with exit last. The other tests click items by
        // these indices.
        assertEquals(6, items.getAdapter().getCount());
        assertEquals("Exit Power Mode", String.valueOf(items.getAdapter().getItem(5)));
    }
}
