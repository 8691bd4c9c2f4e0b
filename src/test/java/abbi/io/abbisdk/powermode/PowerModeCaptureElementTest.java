package abbi.io.abbisdk.powermode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import abbi.io.abbisdk.SdkTestApp;
import obronor.elementfleet.tech.obronor.TestApp;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Capturing an element of the app's screen from power mode: the author taps it (the tap is the capture's, the
 * app does not act on it), the save dialog offers its text as the name, and the element is saved to the
 * author's app on the server; power mode's menu comes back.
 * Leaving the app while capturing ends the capture and brings the menu back too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class PowerModeCaptureElementTest {

    @BeforeClass
    public static void seed() throws Exception {
        PowerModeStand.seed();
    }

    @Test
    public void tappedElementIsSavedUnderItsText() throws Exception {
        Activity screen = PowerModeStand.launch();
        PowerModeStand.longPress(screen);
        PowerModeStand.signIn("author@example.com", "s3cret-pass");
        shadowOf(PowerModeStand.dialog("What would you like to do?")).clickOnItem(0);
        // In the Capture menu, 0 is screen, 1 is element and 2 is walk-thru.
        shadowOf(PowerModeStand.dialog("Capture")).clickOnItem(1);

        tap(screen, screen.findViewById(com.elementfleet.obronor.R.id.activity_login_tv_forgot_password));
        AlertDialog saved = PowerModeStand.dialog("Element Captured");
        // If the app had acted on the tap, the forgot-password link would have started another
        // activity. No started activity shows that the capture took the tap.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The first field of the save dialog is prefilled with the element's text.
        assertEquals("Forgot password?", PowerModeStand.fields(saved).get(0).getText().toString());
        saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestApp.waitUntil(() -> Store.find("pmSegments", s -> "element".equals(s.optString("category"))) != null);
        JSONObject element = Store.find("pmSegments", s -> "element".equals(s.optString("category")));
        assertEquals("Forgot password?", element.optString("name"));
        assertEquals(PowerModeStand.APP, element.optString("app"));
        // The menu comes back after a delay, so the main looper is advanced 1100 ms before looking
        // for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        PowerModeStand.dialog("What would you like to do?");
    }

    @Test
    public void leavingTheAppEndsTheCapture() throws Exception {
        Activity screen = PowerModeStand.launch();
        PowerModeStand.longPress(screen);
        PowerModeStand.signIn("author@example.com", "s3cret-pass");
        shadowOf(PowerModeStand.dialog("What would you like to do?")).clickOnItem(0);
        shadowOf(PowerModeStand.dialog("Capture")).clickOnItem(1);

        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // Pause and then stop, the order in which a device leaves the app.
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnStop(screen);
        PowerModeStand.dialog("What would you like to do?");
    }

    /** A finger's tap on the view (near its left edge, clear of power mode's bubble), through the activity's window. */
    static void tap(Activity activity, View view) throws InterruptedException {
        tap(activity, view, null);
    }

    /** The same tap; given held, the finger is lifted once the app has reached that state. */
    static void tap(Activity activity, View view, BooleanSupplier held) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The x offset is half the width but at most 12 px. A 200 px wide view is tapped 12 px
        // from its left edge, an 18 px one at 9 px.
        float x = at[0] + Math.min(view.getWidth() / 2f, 12);
        float y = at[1] + view.getHeight() / 2f;
        // Both events share down time t. The lift comes 50 ms later, so it reads as a short tap
        // and not a long press.
        long t = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        // Sending the touch through the decor view lets window-level overlays see it first, as a
        // real touch would.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (held != null) {
            // The finger stays down until held is true, so the app can reach a state before the
            // lift is hit-tested.
            TestApp.waitUntil(held);
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
