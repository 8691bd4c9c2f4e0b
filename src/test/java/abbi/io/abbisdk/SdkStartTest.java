/*
 * Seeds an enabled app and checks that the key the app reads from its string resources is the
 * seeded one. The SDK must then start its inspector after exactly one apps call and go on to fetch
 * campaigns.
 */
package abbi.io.abbisdk;

import com.elementfleet.obronor.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The SDK starts with the app: its apps call decides whether it runs and fetches campaigns. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class SdkStartTest {

    @BeforeClass
    public static void seed() throws Exception {
        SdkStand.app(true);
    }

    @AfterClass
    public static void clean() throws Exception {
        SdkStand.finish();
    }

    @Test
    public void enabledAppStartsTheSdkWithTheAppsKey() throws Exception {
        assertEquals(SdkStand.KEY, RuntimeEnvironment.getApplication().getString(R.string.abbi_app_key));
        SdkStand.await(() -> SdkCore.getInstance().isInspectorStarted());
        assertEquals(1, SdkStand.calls("/api/apps"));
        SdkStand.started();
        // started waits only for the first fetch to end, so just a lower bound on the fetch count
        // is checked.
        assertTrue(SdkStand.calls("/api/promotions") >= 1);
    }
}
