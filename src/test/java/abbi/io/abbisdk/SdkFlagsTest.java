/*
 * Sets three debug flags one after another through ABBI.setFlag and checks each one's effect right
 * after it is set. The effects pile up, so the @After hook puts the environment, server hosts and
 * logging back for any later test in the class.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Debug flags set through ABBI.setFlag: logs on, happy-moment bypass, server environment. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class SdkFlagsTest {

    @BeforeClass
    public static void seed() throws Exception {
        SdkStand.app(false);
    }

    @After
    public void backToProduction() throws Exception {
        ServerConfig.setEnvironment("PRODUCTION");
        // The host names are applied again after the environment switch, so URLs that ServerConfig
        // builds later use these production hosts.
        ServerConfig.applyServerConfig(new JSONObject().put("stats_server", "stats.tourkit.example")
                .put("api_server", "rtapi.tourkit.example").put("app_server", "dtapi.tourkit.example")
                .put("assets", "assets.tourkit.example"));
        Logger.enabled = false;
    }

    @AfterClass
    public static void clean() throws Exception {
        SdkStand.finish();
    }

    @Test
    public void flagsSwitchLogsBypassAndEnvironment() {
        ABBI.setFlag(1739);
        assertTrue(Logger.enabled);
        ABBI.setFlag(9999);
        assertTrue(RealtimeManager.getInstance().isBypassed());
        ABBI.setFlag(1111);
        assertEquals("STAGING", ServerConfig.getEnvironment());
        // A new ServerConfig builds its API URL from the current environment, so the switch to
        // staging shows up in a fresh instance.
        assertEquals("https://staging-rtapi.tourkit.example/api/", new ServerConfig().getApiUrl());
    }
}
