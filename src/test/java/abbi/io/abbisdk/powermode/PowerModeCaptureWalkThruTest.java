/*
 * Drives walk-thru capture end to end with the PowerModeStand helpers: seed the store once,
 * launch, long press, sign in, choose capture from the main menu and the Capture dialog, then tap
 * real views. Taps go through PowerModeCaptureElementTest.tap, so the SDK's touch handling sees
 * them. The result is read back from the store's pmSegments table rather than from the UI.
 */
package abbi.io.abbisdk.powermode;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import abbi.io.abbisdk.SdkTestApp;
import abbi.io.abbisdk.WalkMeBubbleLayout;
import obronor.elementfleet.tech.obronor.TestApp;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Capturing a walk-thru from power mode: the author taps through the app, each tap is a step (a tap on power
 * mode's bubble is not); when the next screen comes up the walk-thru is recorded, named and saved with its steps
 * to the author's app on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class PowerModeCaptureWalkThruTest {

    /**
     * Runs once for the class, so the test starts from the tables that seed() empties and refills.
     */
    @BeforeClass
    public static void seed() throws Exception {
        PowerModeStand.seed();
    }

    @Test
    public void tappedStepsAreSavedAsOneWalkThru() throws Exception {
        Activity screen = PowerModeStand.launch();
        PowerModeStand.longPress(screen);
        PowerModeStand.signIn("author@example.com", "s3cret-pass");
        // Main menu item 0 opens the Capture dialog, and its item 2 starts walk-thru capture;
        // dialog() waits on each title, which keeps the two clicks in order.
        shadowOf(PowerModeStand.dialog("What would you like to do?")).clickOnItem(0);
        shadowOf(PowerModeStand.dialog("Capture")).clickOnItem(2);

        PowerModeCaptureElementTest.tap(screen, screen.findViewById(com.elementfleet.obronor.R.id.activity_login_btn_login));
        // The secondary bubble is the stop control. The test waits until it is shown before
        // tapping it, and this tap must not add a step, because the step count below is exactly 2.
        View stop = PowerModeStand.find(screen.getWindow().getDecorView(), WalkMeBubbleLayout.class).getSecondaryBubbleView();
        TestApp.waitUntil(() -> stop.isShown());
        PowerModeCaptureElementTest.tap(screen, stop);
        PowerModeCaptureElementTest.tap(screen, screen.findViewById(com.elementfleet.obronor.R.id.activity_login_tv_forgot_password));
        // The forgot-password link starts a new activity. Once Robolectric has it queued, follow
        // brings it up, and that is when the Recorded dialog appears.
        TestApp.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        TestApp.follow(screen);

        AlertDialog recorded = PowerModeStand.dialog("Walk-Thru Recorded");
        PowerModeStand.fields(recorded).get(0).setText("Forgot password tour");
        recorded.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The save reaches the store asynchronously, so the test polls for the segment before
        // reading it.
        TestApp.waitUntil(() -> Store.find("pmSegments", s -> "walkthrough".equals(s.optString("category"))) != null);
        JSONObject saved = Store.find("pmSegments", s -> "walkthrough".equals(s.optString("category")));
        assertEquals("Forgot password tour", saved.optString("name"));
        assertEquals(3, saved.optInt("type"));
        // value holds MIME Base64 of a UTF-8 JSON array. Only the step count and each step's
        // artifact_label are checked, in tap order: the login button, then the link.
        JSONArray steps = new JSONArray(new String(Base64.getMimeDecoder().decode(saved.optString("value")), StandardCharsets.UTF_8));
        assertEquals(2, steps.length());
        assertEquals("Log in", steps.getJSONObject(0).optString("artifact_label"));
        assertEquals("Forgot password?", steps.getJSONObject(1).optString("artifact_label"));
    }
}
