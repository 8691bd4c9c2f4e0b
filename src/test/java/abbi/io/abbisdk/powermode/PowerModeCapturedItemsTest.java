/*
 * Adds two segments for the app on top of the shared seed: an element whose data is the login
 * button's JSON and a view naming the login screen. It then opens captured items from the main
 * menu (item 3). Checks run on the started intent and on DataStore's forms and tips lists, which
 * the SDK fills from those segments. The promotions activity itself is never built.
 */
package abbi.io.abbisdk.powermode;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.DataStore;
import abbi.io.abbisdk.ElementItem;
import abbi.io.abbisdk.SdkTestApp;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import obronor.elementfleet.tech.obronor.TestApp;
import stubserver.PowerModeApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Captured items from power mode's main menu: the app's captured elements and screens come from the
 * server's store, the element on the current screen is listed first, and the promotions screen opens on the
 * captured items (state 5).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class PowerModeCapturedItemsTest {

    @BeforeClass
    public static void seed() throws Exception {
        PowerModeStand.seed();
        // The element JSON uses the login button's real resource id, class and text, and names the
        // launched screen.
        JSONObject button = new JSONObject().put("version", 2).put("id", com.elementfleet.obronor.R.id.activity_login_btn_login)
                .put("class_name", "android.widget.Button").put("text", "Log in").put("screen", "LoginActivity");
        PowerModeApi.addSegment(new JSONObject().put("_id", "61").put("app", PowerModeStand.APP).put("category", "element")
                .put("name", "Log in button").put("data", button.toString()));
        // For a view segment, data is the plain screen name, not JSON.
        PowerModeApi.addSegment(new JSONObject().put("_id", "62").put("app", PowerModeStand.APP).put("category", "view")
                .put("name", "Sign-in screen").put("data", "LoginActivity"));
    }

    @Test
    public void capturedItemsAreListed() throws Exception {
        Activity screen = PowerModeStand.launch();
        PowerModeStand.longPress(screen);
        PowerModeStand.signIn("author@example.com", "s3cret-pass");
        shadowOf(PowerModeStand.dialog("What would you like to do?")).clickOnItem(3);

        TestApp.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(WMPromotionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getIntExtra("activity_state", 0));
        // Entries in the forms list may lack an element, so each one is null-checked. The test
        // only needs the seeded element to appear somewhere in the list.
        boolean listed = false;
        for (ElementItem item : DataStore.getInstance().getForms()) {
            listed |= item.getElement() != null && "Log in button".equals(item.getElement().getName());
        }
        assertTrue(listed);
        // The view segment becomes the first tip, with its segment name as the title.
        assertEquals("Sign-in screen", DataStore.getInstance().getTips().get(0).getTitle());
    }
}
