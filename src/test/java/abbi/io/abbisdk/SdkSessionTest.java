/*
 * Drives one session through the app's lifecycle against the stub server. It waits for the first
 * campaign load and a session_started event, then makes the stats host fail while a goal is sent
 * so that the goal is held back. It backgrounds and foregrounds the login screen, clears the
 * outage, and reports a finished campaign fetch so the held goal is sent with offline set to 1.
 * The outage row must be in place before sendGoal and removed before the restart.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;

import obronor.elementfleet.tech.obronor.login.LoginActivity;
import stubserver.Store;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Sessions: a session starts with the SDK, leaving and coming back to the app are reported, and events the
 * stats server could not take are kept and sent with the next campaign fetch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class SdkSessionTest {

    @BeforeClass
    public static void seed() throws Exception {
        SdkStand.app(true);
    }

    @AfterClass
    public static void clean() throws Exception {
        SdkStand.finish();
    }

    @Test
    public void foregroundBackgroundAndOfflineEvents() throws Exception {
        SdkStand.started();
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        SdkStand.await(() -> !SdkStand.events("session_started").isEmpty());

        Store.insert("sdkOutage", new JSONObject().put("host", "stats"));
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("where", "offline");
        // The log size is taken before sending, so the wait below looks only at requests made
        // after this point and not at earlier event posts.
        int posts = StubServer.LOG.size();
        ABBI.sendGoal("Offline goal", attributes);
        SdkStand.await(() -> {
            ArrayList<String> log = new ArrayList<>(StubServer.LOG);
            return log.subList(posts, log.size()).contains("POST /api/events");
        });
        Thread.sleep(200);
        screen.pause().stop();
        SdkStand.settle(1000);
        assertNull(SdkStand.goal("Offline goal"));

        Store.remove("sdkOutage", r -> true);
        screen.restart().resume();
        SdkStand.await(() -> !SdkStand.events("app_entered_fg").isEmpty());
        // Marking the campaign data as fetched is the moment kept events are sent, so it is called
        // here instead of waiting for the SDK's own next fetch.
        PromotionDataManager.getInstance().getPromoData().notifyDataFetched();
        SdkStand.await(() -> SdkStand.goal("Offline goal") != null);
        assertEquals("1", SdkStand.goal("Offline goal").optString("offline"));
        SdkStand.await(() -> !SdkStand.events("app_entered_bg").isEmpty());
    }
}
