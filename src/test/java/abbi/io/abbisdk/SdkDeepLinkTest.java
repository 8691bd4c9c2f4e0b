package abbi.io.abbisdk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import obronor.elementfleet.tech.obronor.SplashScreenActivity;
import obronor.elementfleet.tech.obronor.TestApp;

import static org.junit.Assert.assertEquals;

/**
 * Deep links to the app carry SDK commands: the scheme names the SDK and the app's key, the first path
 * segment the command. Each command DeepLinkHandler takes is sent as another app sends a link: the system
 * resolves it to the app's launcher, which hands it on; the first link starts the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class SdkDeepLinkTest {

    @BeforeClass
    public static void seed() throws Exception {
        SdkStand.app(true);
        // This is an API-triggered campaign (trigger -1) under key "spring-sale", the key the
        // trigger_campaign link names.
        SdkStand.campaign(201, "Linked offer", "", -1, -1, "spring-sale");
    }

    @AfterClass
    public static void clean() throws Exception {
        SdkStand.finish();
    }

    private static void open(String command) {
        // The scheme is "com.walkme." plus the app key, the host is "sdk" and the path is the
        // command. BROWSABLE marks it as a link opened from outside the app.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.walkme." + SdkStand.KEY + "://sdk/" + command))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // MATCH_DEFAULT_ONLY resolves as the system does for a link, so the manifest's intent
        // filter is part of what is tested.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        assertEquals(SplashScreenActivity.class.getName(), target.name);
        // The intent is sent to the resolved activity, which must hand the link on to the SDK.
        TestApp.follow(TestApp.start(link.setClassName(target.packageName, target.name)));
    }

    @Test
    public void everyDeepLinkCommandTakesEffect() throws Exception {
        // This first link is what starts the app, so started() is awaited only after it.
        open("set_user_attribute?color=blue");
        SdkStand.started();
        UserAttributes attributes = SessionManager.getInstance().getUserAttributes();
        SdkStand.await(() -> "blue".equals(attributes.getAttribute("color")));

        open("set_private_user_attribute?tier=gold");
        SdkStand.await(() -> "gold".equals(attributes.getExtraAttributes().get("tier")));

        // The segment after the command is its argument.
        open("set_user_id/driver42");
        SdkStand.await(() -> "driver42".equals(SessionManager.getInstance().toJson().optString("uid")));

        // Query parameters become the goal's attributes, checked below as "from".
        open("send_goal/LinkGoal?from=link");
        SdkStand.await(() -> SdkStand.goal("LinkGoal") != null);
        assertEquals("link", SdkStand.goal("LinkGoal").getJSONObject("__attributes__").optString("from"));

        open("trigger_campaign/spring-sale");
        SdkStand.await(() -> SdkStand.shown(201));

        // A restart asked for in the app's first minute is refused: the app is not loaded again.
        open("restart_sdk");
        // The refused restart gets a second in which any new apps call would show.
        SdkStand.settle(1000);
        assertEquals(1, SdkStand.calls("/api/apps"));
    }
}
