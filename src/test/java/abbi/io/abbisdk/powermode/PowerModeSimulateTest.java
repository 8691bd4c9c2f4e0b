/*
 * Covers simulation in one test. It seeds a disabled campaign and a rule-based goal, picks both in
 * the simulate screen, and checks that their ids reach SdkPreferences before the restart choice. A
 * temporary SecurityManager catches the process exit the SDK asks for. A new process is then
 * imitated by destroying the old activities, stopping the SDK state, relaunching and calling
 * AbbiSdkManager.restart. Simulation is proven by the campaign's text and the goal toast. Stopping
 * it from the bubble must clear both preference keys and the goal names.
 */
package abbi.io.abbisdk.powermode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.List;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.AbbiSdkManager;
import abbi.io.abbisdk.CampaignPagerAdapter;
import abbi.io.abbisdk.DataStore;
import abbi.io.abbisdk.R;
import abbi.io.abbisdk.ScreenListItem;
import abbi.io.abbisdk.SdkPreferences;
import abbi.io.abbisdk.SdkStateManager;
import abbi.io.abbisdk.SdkTestApp;
import abbi.io.abbisdk.SelectableListFragment;
import abbi.io.abbisdk.WalkMeBubbleLayout;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import obronor.elementfleet.tech.obronor.TestApp;
import stubserver.PowerModeApi;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Simulate from power mode's main menu: the author picks an unpublished campaign and a goal in the simulate
 * screen and starts; the app restarts (from the notification the SDK posts) in simulation, where the campaign
 * shows on the app's screen and reaching the goal shows a toast, until the bubble's Simulate menu stops it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class PowerModeSimulateTest {

    @BeforeClass
    public static void seed() throws Exception {
        // Every table is reset first, so the single campaign and goal below are the only ones
        // listed.
        PowerModeStand.seed();
        JSONObject card = new JSONObject()
                .put("components", new JSONObject().put("0", new JSONObject().put("type", "promotion").put("canvasid", 0)))
                .put("canvas", new JSONObject().put("0", new JSONObject().put("style", new JSONObject().put("width", "300").put("height", "200"))
                        .put("widgets", new JSONObject().put("0", new JSONObject().put("type", "text").put("text", "Report your mileage").put("cta_id", 1)))))
                .put("version", 1);
        // enabled is false, so the card may only show once simulation runs; the null check before
        // the pick confirms it is absent at first.
        Store.insert("sdkCampaigns", new JSONObject().put("_id", 311).put("name", "Mileage reminder").put("cls", "PROMOTION_BUILDER")
                .put("cap", 1).put("priority", 1).put("trigger", 1).put("enabled", false).put("revision_id", "1")
                .put("filter", "").put("content", card));
        // The goal's type RBG comes back from DataStore as "Rule Based Goal", as asserted below.
        PowerModeApi.addSegment(new JSONObject().put("_id", "51").put("app", PowerModeStand.APP).put("category", "goal")
                .put("name", "Booked a service").put("type", "RBG").put("enabled", true));
    }

    @Test
    public void simulatePickedCampaignAndGoalUntilStopped() throws Exception {
        Activity screen = PowerModeStand.launch();
        PowerModeStand.longPress(screen);
        PowerModeStand.signIn("author@example.com", "s3cret-pass");
        AlertDialog menu = PowerModeStand.dialog("What would you like to do?");

        shadowOf(menu).clickOnItem(2);
        TestApp.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(WMPromotionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("activity_state", 0));
        // The goals are already in DataStore's steps list before the simulate activity is built.
        List<ScreenListItem> goals = DataStore.getInstance().getSteps();
        assertEquals("Booked a service", goals.get(0).getTitle());
        assertEquals("Rule Based Goal", goals.get(0).getType());
        // The card must not show before simulation starts.
        assertNull(PowerModeStand.shownText("Report your mileage"));

        // Picks the campaign on the first tab and the goal on the second, then starts from the toolbar.
        Activity simulate = Robolectric.buildActivity(WMPromotionsActivity.class, next).setup().get();
        // The campaign list fills asynchronously; the wait for one row matches the single seeded
        // campaign.
        TestApp.waitUntil(() -> PowerModeStand.list(simulate) != null && PowerModeStand.list(simulate).getCount() == 1);
        assertNotNull(PowerModeStand.textIn(PowerModeStand.list(simulate), "Mileage reminder"));
        tapRow(PowerModeStand.list(simulate));
        ViewPager pager = simulate.findViewById(R.id.abbi_walk_power_mode_view_pager);
        pager.setCurrentItem(1);
        // instantiateItem on the pager's own adapter yields tab 1's fragment. Its view can still
        // be null right after, hence the wait.
        SelectableListFragment goalTab = (SelectableListFragment) ((CampaignPagerAdapter) pager.getAdapter()).instantiateItem(pager, 1);
        TestApp.waitUntil(() -> goalTab.getView() != null);
        tapRow(first(goalTab.getView(), ListView.class));
        // The toolbar icon starts simulation, and idling 600 ms lets the choice dialog appear.
        shadowOf(simulate).clickMenuItem(R.id.abbi_walk_power_mode_simulate_toolbar_icon);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));

        // "Simulate my past activity" schedules the app's restart and ends the process (kept alive here).
        TestApp.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null
                && "Simulate my past activity".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1]));
        // Each picked id is stored with a trailing comma, so one campaign gives "311," and one
        // goal gives "51,".
        assertEquals("311,", SdkPreferences.getInstance().getDefaultObject("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS"));
        assertEquals("51,", SdkPreferences.getInstance().getDefaultObject("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS"));
        // A one-element array lets the anonymous SecurityManager count exit attempts.
        int[] exits = {0};
        // checkPermission is left empty so nothing but exit is refused. checkExit throws, which
        // keeps the test JVM running while recording the call.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits[0]++;
                throw new SecurityException("process exit");
            }
        });
        // finally removes the manager even if the click throws, so no later code runs under it.
        try {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setSecurityManager(null);
        }
        // Exactly one exit attempt came from choosing the past-activity option.
        assertEquals(1, exits[0]);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // A single notification was posted, and the next steps use it to reopen the app.
        assertEquals(1, posted.size());

        // The new process: the old one's screens are gone, power mode and the SDK start afresh, and the
        // notification opens the app.
        for (Activity old : new Activity[]{simulate, screen}) {
            // Both old activities are destroyed, as they would be with the process gone.
            ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(old);
        }
        // The SDK's state is stopped so the restart below begins from scratch.
        SdkStateManager.getInstance().stopState();
        Intent reopen = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        // The notification's saved intent targets the app's own package.
        assertEquals(next.getComponent().getPackageName(), reopen.getComponent().getPackageName());
        Activity reopened = TestApp.launch();
        // The SDK starts again on the relaunched screen, with the simulate preferences still set
        // from above.
        AbbiSdkManager.restart(false);
        // The SDK reports this state while simulating; it must be false again after the stop
        // below.
        TestApp.waitUntil(() -> SdkStateManager.getInstance().isErrorState());
        TestApp.waitUntil(() -> PowerModeStand.shownText("Report your mileage") != null);

        // Sending the seeded goal by name should produce the toast "Reached Goal " followed by
        // that name.
        ABBI.sendGoal("Booked a service", null);
        TestApp.waitUntil(() -> "Reached Goal Booked a service".equals(ShadowToast.getTextOfLatestToast()));

        // The bubble's main button opens the Simulate menu, whose "Stop simulate" ends simulation and clears it.
        PowerModeCaptureElementTest.tap(reopened, PowerModeStand.find(reopened.getWindow().getDecorView(), WalkMeBubbleLayout.class).getMainBubbleView());
        shadowOf(PowerModeStand.dialog("Simulate")).clickOnItem(0);
        // The stop must undo every part: the state, both id keys and the saved goal names.
        assertFalse(SdkStateManager.getInstance().isErrorState());
        assertNull(SdkPreferences.getInstance().getDefaultObject("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS"));
        assertNull(SdkPreferences.getInstance().getDefaultObject("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS"));
        assertTrue(SdkPreferences.getInstance().getGoalNames().isEmpty());
        // The card's text disappears once simulation has stopped.
        TestApp.waitUntil(() -> PowerModeStand.shownText("Report your mileage") == null);
    }

    /**
     * Taps the first row of a list that is never laid out.
     */
    private static void tapRow(ListView list) {
        // The row is built from the adapter, because the list has no laid-out children to click.
        View row = list.getAdapter().getView(0, null, list);
        // The click carries the adapter's real id for row 0, matching a genuine tap on that row.
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
    }

    /**
     * Depth-first search for the first shown view of the given type. isShown also checks
     * ancestors, so nothing under a hidden group can match.
     */
    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) {
            return type.cast(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = first(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        // Returns null when nothing matches; callers wait on it or pass it to a search.
        return null;
    }
}
