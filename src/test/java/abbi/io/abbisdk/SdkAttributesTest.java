/*
 * Sets a public and a private user attribute, then sends a goal. It checks that the session keeps
 * both attributes and that the public one is stored in SdkPreferences and reaches a stored user
 * record. It also checks that the private value appears in no stored user or event record.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** User attributes are kept, stored and sent with the next event; private attributes are kept, never sent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class SdkAttributesTest {

    @BeforeClass
    public static void seed() throws Exception {
        SdkStand.app(true);
    }

    @AfterClass
    public static void clean() throws Exception {
        SdkStand.finish();
    }

    @Test
    public void attributesAreStoredAndOnlyPublicOnesSent() throws Exception {
        SdkStand.started();
        ABBI.setUserAttribute("plan", "gold");
        ABBI.setPrivateUserAttribute("badge", "vip-badge");
        // The goal is sent only once the session holds the plan, so the user record it produces
        // can carry it.
        SdkStand.await(() -> "gold".equals(SessionManager.getInstance().getUserAttributes().getAttribute("plan")));
        ABBI.sendGoal("Attributes set", null);
        // Waits for a stored sdkUsers record whose __attributes__ has plan "gold", showing the
        // public attribute was sent.
        SdkStand.await(() -> Store.find("sdkUsers", u -> u.optJSONObject("__attributes__") != null
                && "gold".equals(u.optJSONObject("__attributes__").optString("plan"))) != null);

        UserAttributes attributes = SessionManager.getInstance().getUserAttributes();
        assertEquals("gold", attributes.getAttribute("plan"));
        assertEquals("gold", SdkPreferences.getInstance().getStoredMap(UserAttributes.PUBLIC_ATTRIBUTE_KEY).get("plan"));
        assertEquals("vip-badge", attributes.getExtraAttributes().get("badge"));
        // Searches each record's whole JSON text, so the private value is caught under any key.
        for (JSONObject sent : Store.table("sdkUsers")) {
            assertFalse(sent.toString().contains("vip-badge"));
        }
        for (JSONObject sent : Store.table("sdkEvents")) {
            assertFalse(sent.toString().contains("vip-badge"));
        }
    }
}
