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

import abbi.io.abbisdk.BorderOverlayView;
import abbi.io.abbisdk.PreciseCaptureButtonsLayout;
import abbi.io.abbisdk.PreciseCaptureView;
import abbi.io.abbisdk.SdkTestApp;
import abbi.io.abbisdk.WalkMeBubbleLayout;
import obronor.elementfleet.tech.obronor.TestApp;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Precise capture while capturing a walk-thru: after a plain step the author turns precise capture on, picks the
 * next element through the capture layer, approves it with v, and the walk-thru is saved with both steps (the
 * taps on the layer are not steps of their own).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class PowerModePreciseCaptureTest {

    @BeforeClass
    public static void seed() throws Exception {
        PowerModeStand.seed();
    }

    @Test
    public void preciselyPickedStepIsSavedInTheWalkThru() throws Exception {
        Activity screen = PowerModeStand.launch();
        PowerModeStand.longPress(screen);
        PowerModeStand.signIn("author@example.com", "s3cret-pass");
        shadowOf(PowerModeStand.dialog("What would you like to do?")).clickOnItem(0);
        shadowOf(PowerModeStand.dialog("Capture")).clickOnItem(2);

        // The first, plain step is the name field, whose label is "Login".
        PowerModeCaptureElementTest.tap(screen, screen.findViewById(com.elementfleet.obronor.R.id.activity_login_tv_name));
        View decor = screen.getWindow().getDecorView();
        PreciseCaptureButtonsLayout buttons = PowerModeStand.find(decor, WalkMeBubbleLayout.class).getPreciseCaptureButtonsLayout();
        // Child 1 turns precise capture on and child 5 is the v button. The indices follow the
        // layout's child order.
        View startPrecise = buttons.getChildAt(1), v = buttons.getChildAt(5);
        TestApp.waitUntil(() -> startPrecise.isShown());
        startPrecise.performClick();
        PreciseCaptureView layer = PowerModeStand.find(decor, PreciseCaptureView.class);
        // The layer must be laid out (width above 0) before a tap can be hit-tested against it.
        TestApp.waitUntil(() -> layer.isShown() && layer.getWidth() > 0);

        // The finger is lifted once the layer has boxed the element its lookup found: the lookup reads the views'
        // screen places on the SDK's own thread, and the lift's hit test on the main thread must not run beside it.
        View forgot = screen.findViewById(com.elementfleet.obronor.R.id.activity_login_tv_forgot_user_name);
        PowerModeCaptureElementTest.tap(screen, forgot, () -> PowerModeStand.find(layer, BorderOverlayView.class) != null);
        TestApp.waitUntil(() -> v.isShown());
        // v approves the boxed element as the walk-thru's next step.
        v.performClick();
        TestApp.waitUntil(() -> !layer.isShown());
        // With the layer gone, a plain tap on the same view starts the next screen, which ends the
        // walk-thru.
        PowerModeCaptureElementTest.tap(screen, forgot);
        TestApp.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        TestApp.follow(screen);

        AlertDialog recorded = PowerModeStand.dialog("Walk-Thru Recorded");
        PowerModeStand.fields(recorded).get(0).setText("Precise tour");
        recorded.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestApp.waitUntil(() -> Store.find("pmSegments", s -> "walkthrough".equals(s.optString("category"))) != null);
        JSONObject saved = Store.find("pmSegments", s -> "walkthrough".equals(s.optString("category")));
        JSONArray steps = new JSONArray(new String(Base64.getMimeDecoder().decode(saved.optString("value")), StandardCharsets.UTF_8));
        // Two steps: the name field and the precisely picked view. The layer's own taps add none.
        assertEquals(2, steps.length());
        assertEquals("Login", steps.getJSONObject(0).optString("artifact_label"));
        assertEquals("Forgot username?", steps.getJSONObject(1).optString("artifact_label"));
    }
}
