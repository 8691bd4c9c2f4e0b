package abbi.io.abbisdk;

import android.content.Intent;
import android.net.Uri;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import obronor.elementfleet.tech.obronor.login.LoginActivity;

import static org.junit.Assert.assertEquals;

/**
 * Deep links to the app carry SDK commands: the scheme names the SDK and the app's key, the first path
 * segment the command. Each command DeepLinkHandler takes is opened as the app would be opened by a link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class SdkDeepLinkTest {

    @BeforeClass
    public static void seed() throws Exception {
        SdkStand.app(true);
        SdkStand.campaign(201, "Linked offer", "", -1, -1, "spring-sale");
    }

    @AfterClass
    public static void clean() throws Exception {
        SdkStand.finish();
    }

    private static void open(String command) {
        Uri link = Uri.parse("com.walkme." + SdkStand.KEY + "://sdk/" + command);
        Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
    }

    @Test
    public void everyDeepLinkCommandTakesEffect() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup();
        SdkStand.started();
        UserAttributes attributes = SessionManager.getInstance().getUserAttributes();

        open("set_user_attribute?color=blue");
        SdkStand.await(() -> "blue".equals(attributes.getAttribute("color")));

        open("set_private_user_attribute?tier=gold");
        SdkStand.await(() -> "gold".equals(attributes.getExtraAttributes().get("tier")));

        open("set_user_id/driver42");
        SdkStand.await(() -> "driver42".equals(SessionManager.getInstance().toJson().optString("uid")));

        open("send_goal/LinkGoal?from=link");
        SdkStand.await(() -> SdkStand.goal("LinkGoal") != null);
        assertEquals("link", SdkStand.goal("LinkGoal").getJSONObject("__attributes__").optString("from"));

        open("trigger_campaign/spring-sale");
        SdkStand.await(() -> SdkStand.shown(201));

        // A restart asked for in the app's first minute is refused: the app is not loaded again.
        open("restart_sdk");
        SdkStand.settle(1000);
        assertEquals(1, SdkStand.calls("/api/apps"));
    }
}
