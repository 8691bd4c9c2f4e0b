/*
 * Logs a seeded user in through the real login screen. It then waits for the SDK's server to
 * receive a goal named Android home with the user's corpCode among its attributes, and an event
 * tagged with the user's id.
 */
package abbi.io.abbisdk;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.login.SignInFixture;
import stubserver.Store;

import static org.junit.Assert.assertEquals;

/** After login, home names the user to the SDK and sends its goal; both reach the SDK's server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class SdkHomeGoalTest {

    @BeforeClass
    public static void seed() throws Exception {
        SignInFixture.reset();
        SdkStand.app(true);
        // The corpCode is put on the user the fixture stores, and the goal check below expects
        // exactly this value, C77, under the goal's __attributes__.
        SignInFixture.user("sdkdriver").put("corpCode", "C77");
    }

    @AfterClass
    public static void clean() throws Exception {
        SdkStand.finish();
    }

    @Test
    public void homeSendsUserIdAndGoal() throws Exception {
        Activity login = TestApp.launch();
        SignInFixture.logIn(login, "sdkdriver", SignInFixture.PASSWORD);
        SdkStand.await(() -> SdkStand.goal("Android home") != null);
        JSONObject goal = SdkStand.goal("Android home");
        assertEquals("C77", goal.getJSONObject("__attributes__").optString("corpCode"));
        // No assertion follows because await itself throws, listing the events seen, if no event
        // with uid sdkdriver arrives within thirty seconds.
        SdkStand.await(() -> Store.find("sdkEvents", e -> e.optString("uid").equals("sdkdriver")) != null);
    }
}
