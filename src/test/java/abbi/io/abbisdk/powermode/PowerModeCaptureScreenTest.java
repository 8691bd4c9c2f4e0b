/*
 * Opens power mode's capture menu, picks item 0 (the screen) and drives the naming dialog: its
 * positive button is disabled while the field is empty and enabled once text is entered. Clicking
 * it must store a pmSegments entry with category view, the typed name and PowerModeStand.APP as
 * app, and close the dialog.
 */
package abbi.io.abbisdk.powermode;

import android.app.AlertDialog;
import android.app.Activity;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import abbi.io.abbisdk.SdkTestApp;
import obronor.elementfleet.tech.obronor.TestApp;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Capturing the app's current screen from power mode: the author names it (an empty name cannot be added),
 * and the screen is saved to the author's app on the server as a captured screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class PowerModeCaptureScreenTest {

    @BeforeClass
    public static void seed() throws Exception {
        PowerModeStand.seed();
    }

    @Test
    public void capturedScreenIsSavedUnderItsName() throws Exception {
        Activity screen = PowerModeStand.launch();
        PowerModeStand.longPress(screen);
        PowerModeStand.signIn("author@example.com", "s3cret-pass");
        shadowOf(PowerModeStand.dialog("What would you like to do?")).clickOnItem(0);
        // Item 0 of Capture is the screen; item 1, which the element test picks, captures a tapped
        // element.
        shadowOf(PowerModeStand.dialog("Capture")).clickOnItem(0);

        AlertDialog name = PowerModeStand.dialog("Enter your screen name");
        // Waits for the button to be disabled, as it is while the field is empty.
        TestApp.waitUntil(() -> !name.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        EditText field = PowerModeStand.fields(name).get(0);
        field.setText("Sign-in screen");
        // Waits instead of asserting, since the button's state may update after the text change.
        TestApp.waitUntil(() -> name.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestApp.waitUntil(() -> Store.find("pmSegments", s -> "view".equals(s.optString("category"))) != null);
        JSONObject saved = Store.find("pmSegments", s -> "view".equals(s.optString("category")));
        assertEquals("Sign-in screen", saved.optString("name"));
        assertEquals(PowerModeStand.APP, saved.optString("app"));
        // The name dialog is closed once the screen is saved.
        assertFalse(name.isShowing());
    }
}
