/*
 * Seeds the SDK's server with a disabled app, then checks that the SDK the app starts stops after
 * its apps call, with no inspector and no campaign fetch.
 */
package abbi.io.abbisdk;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** An app its server reports disabled keeps the SDK off: no inspector, no campaign fetch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class SdkDisabledAppTest {

    @BeforeClass
    public static void seed() throws Exception {
        SdkStand.app(false);
    }

    @AfterClass
    public static void clean() throws Exception {
        SdkStand.finish();
    }

    @Test
    public void disabledAppStaysOff() throws Exception {
        SdkStand.await(() -> SdkStand.calls("/api/apps") == 1);
        // Waiting for the apps call alone is not enough, since a campaign fetch would come after
        // it; this pause gives such a fetch time to show up before the zero count is checked.
        SdkStand.settle(1000);
        assertFalse(SdkCore.getInstance().isInspectorStarted());
        assertEquals(0, SdkStand.calls("/api/promotions"));
    }
}
