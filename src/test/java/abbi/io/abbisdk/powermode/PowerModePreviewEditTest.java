/*
 * Drives power mode's preview of a two-step walk-thru through its dialogs and checks what Store
 * records. seed switches on languages for the app, adds a Spanish entry and one translation, and
 * inserts campaign 401 at revision "1". preview signs in, opens the promotions screen and picks
 * that campaign. pick, confirm and position act on the latest AlertDialog after waiting until it
 * shows the wanted item or button. The tests then go to a step, change language, recapture or add
 * a step, and check the saved revision, the step count, or that Can't Find Step stays closed.
 */
package abbi.io.abbisdk.powermode;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import abbi.io.abbisdk.PromotionFlow;
import abbi.io.abbisdk.PromotionManager;
import abbi.io.abbisdk.SdkStateManager;
import abbi.io.abbisdk.SdkTestApp;
import abbi.io.abbisdk.WalkMeBubbleLayout;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import obronor.elementfleet.tech.obronor.TestApp;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Preview from power mode: the author picks a walk-thru, goes to its second step, switches the content
 * language (its translations are fetched) and, from the bubble's main button, edits the first step by
 * recapturing its element; the edits are saved to the server and the saved revision is the walk-thru previewed next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class PowerModePreviewEditTest {

    @BeforeClass
    public static void seed() throws Exception {
        // The base seed goes first; the lines below change or add to what it stored.
        PowerModeStand.seed();
        // The predicate matches any app, so the first stored app is changed.
        JSONObject app = Store.find("sdkApps", a -> true);
        app.getJSONObject("ctx").getJSONObject("app").put("account_settings", new JSONObject().put("multi_language_enabled", true));
        Store.insert("pmLanguages", new JSONObject().put("app", PowerModeStand.APP).put("name", "Español")
                .put("url", "https://rtapi.tourkit.example/api/translations?lang=es"));
        // Earlier translations and call records are cleared so that the wait for a translations
        // call only sees calls made in this run.
        Store.remove("sdkTranslations", r -> true);
        Store.remove("sdkCalls", r -> true);
        Store.insert("sdkTranslations", new JSONObject().put("key", PowerModeStand.KEY).put("map", new JSONObject().put("t1", "Toca aquí")));
        // Step 1 points at the login button and step 2 at the forgot-username label, both on the
        // login screen.
        JSONArray steps = new JSONArray()
                .put(step(1, com.elementfleet.obronor.R.id.activity_login_btn_login, "android.widget.Button", "Log in", "Tap here to sign in"))
                .put(step(2, com.elementfleet.obronor.R.id.activity_login_tv_forgot_user_name, "android.widget.TextView", "Forgot username?", "Lost your name?"));
        // Revision "1" lets the test detect the save that raises it to "2".
        Store.insert("sdkCampaigns", new JSONObject().put("_id", 401).put("name", "Sign-in tour").put("cls", "WALKTHROUGH")
                .put("cap", 1).put("priority", 1).put("trigger", -1).put("enabled", false).put("revision_id", "1")
                .put("filter", "").put("content", new JSONObject().put("version", 1).put("cls", "WALKTHROUGH").put("steps", steps)));
    }

    /**
     * The same id serves as step_uuid, elementid and the key in elements. The element description
     * is stored as a JSON string inside data.
     */
    private static JSONObject step(int id, int target, String cls, String text, String tip) throws Exception {
        JSONObject description = new JSONObject().put("version", 2).put("id", target).put("class_name", cls).put("text", text)
                .put("activity", "obronor.elementfleet.tech.obronor.login.LoginActivity");
        JSONObject step = new JSONObject()
                .put("components", new JSONObject().put("0", new JSONObject().put("type", "tooltip").put("canvasid", 0)))
                .put("canvas", new JSONObject().put("0", new JSONObject().put("style", new JSONObject().put("width", "240").put("height", "80"))
                        .put("widgets", new JSONObject().put("0", new JSONObject().put("type", "text").put("text", tip).put("cta_id", 1)))))
                .put("step_uuid", id).put("stepType", 1).put("elementid", id).put("filter_view", "LoginActivity")
                .put("elements", new JSONObject().put(String.valueOf(id), new JSONObject().put("data", description.toString())
                        .put("name", text).put("action", "tap")));
        // Only step 1 names a next step, so step 2 ends the walk-thru.
        if (id == 1) {
            step.put("next_step_id", 2);
        }
        return step;
    }

    /** Waits for the dialog on screen to list this item and picks it. */
    private static void pick(String item) throws Exception {
        TestApp.waitUntil(() -> position(item) >= 0);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // position is computed again, because the list may have changed since the wait ended.
        shadowOf(d).clickOnItem(position(item));
        // Advancing the main looper 600 ms lets work posted by the click run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static int position(String item) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Gives -1 while no dialog is showing or its list has no adapter yet, so waitUntil keeps
        // polling.
        if (d == null || !d.isShowing() || d.getListView() == null || d.getListView().getAdapter() == null) {
            return -1;
        }
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) {
            // Items are matched by String.valueOf, so an item counts only if its string form
            // equals the label.
            if (item.equals(String.valueOf(d.getListView().getAdapter().getItem(i)))) {
                return i;
            }
        }
        return -1;
    }

    private static void confirm(String button) throws Exception {
        TestApp.waitUntil(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // contentEquals is used because getText returns a CharSequence.
            return d != null && d.isShowing() && d.getButton(AlertDialog.BUTTON_POSITIVE) != null
                    && button.contentEquals(d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        });
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static PromotionFlow previewed() {
        // Null when no promotion is current or it is not a flow.
        return PromotionManager.getInstance().getCurrentPromotion() instanceof PromotionFlow
                ? (PromotionFlow) PromotionManager.getInstance().getCurrentPromotion() : null;
    }

    /** Signs in and previews the walk-thru from the promotions screen; gives the app's screen. */
    private static Activity preview() throws Exception {
        Activity screen = PowerModeStand.launch();
        PowerModeStand.longPress(screen);
        PowerModeStand.signIn("author@example.com", "s3cret-pass");
        // Item 1, the second entry, is the one that starts an activity; the next line waits for
        // it.
        shadowOf(PowerModeStand.dialog("What would you like to do?")).clickOnItem(1);
        TestApp.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // Robolectric records started activities without running them, so the promotions screen is
        // built from the captured intent.
        Activity promotions = Robolectric.buildActivity(WMPromotionsActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // A count of 1 means campaign 401 is the only entry listed.
        TestApp.waitUntil(() -> PowerModeStand.list(promotions) != null && PowerModeStand.list(promotions).getCount() == 1);
        ListView list = PowerModeStand.list(promotions);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The app's screen is resumed so the preview can show on it.
        PowerModeStand.resume(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestApp.waitUntil(() -> previewed() != null && previewed().getPromotionId() == 401);
        return screen;
    }

    /** Opens the bubble's edit menu and recaptures the first step on the name label, which opens the step editor. */
    private static void recaptureFirstStep(Activity screen) throws Exception {
        captureOnFirstStep(screen, "Recapture step");
    }

    /** Opens the bubble's edit menu on the first step, picks this item and captures the name label. */
    private static void captureOnFirstStep(Activity screen, String item) throws Exception {
        // The bubble's main button is tapped and its "Got it" prompt confirmed before the menu
        // appears.
        PowerModeCaptureElementTest.tap(screen, PowerModeStand.find(screen.getWindow().getDecorView(), WalkMeBubbleLayout.class).getMainBubbleView());
        confirm("Got it");
        // As on a device, the edit menu's window takes the app window's focus and gives it back as it closes.
        screen.getWindow().getDecorView().dispatchWindowFocusChanged(false);
        pick(item);
        screen.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        // The name label is targeted by neither seeded step, which makes the recapture visible in
        // the saved content.
        PowerModeCaptureElementTest.tap(screen, screen.findViewById(com.elementfleet.obronor.R.id.activity_login_tv_name));
    }

    @Test
    public void stepLanguageAndEditSavedThenPreviewed() throws Exception {
        Activity screen = preview();
        // The screen is resumed before each menu opens.
        PowerModeStand.resume(screen);
        pick("Go to Step");
        android.widget.NumberPicker picker = PowerModeStand.find(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getWindow().getDecorView(),
                android.widget.NumberPicker.class);
        picker.setValue(2);
        confirm("Ok");
        TestApp.waitUntil(() -> previewed() != null && previewed().getCurrentStepId() == 1);

        PowerModeStand.resume(screen);
        // The refresh item naming step 2 shows the move took effect.
        assertTrue(position("Refresh Campaign (step 2)") >= 0);
        pick("Change Language");
        // Kept so the wait below can tell when the language change replaces the previewed flow.
        PromotionFlow shown = previewed();
        pick("Español");
        // Requires the translations request to have reached the server.
        TestApp.waitUntil(() -> Store.find("sdkCalls", c -> c.optString("path").endsWith("/api/translations")) != null);
        TestApp.waitUntil(() -> previewed() != null && previewed() != shown);

        recaptureFirstStep(screen);
        pick("Save all edits");
        // The save is complete once Store holds revision "2" for campaign 401.
        TestApp.waitUntil(() -> "2".equals(Store.find("sdkCampaigns", c -> c.optLong("_id") == 401).optString("revision_id")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        TestApp.waitUntil(() -> previewed() != null && "2".equals(previewed().getCampaignRevisionId()));
        assertTrue(SdkStateManager.getInstance().isConnected());
        String saved = Store.find("sdkCampaigns", c -> c.optLong("_id") == 401).getJSONObject("content").toString();
        // The saved content must contain the name label's id, which only the recapture put there.
        assertTrue(saved, saved.contains(String.valueOf(com.elementfleet.obronor.R.id.activity_login_tv_name)));
    }

    /** A step added after the first one is put second, and the step editor opens on it. */
    @Test
    public void stepAddedAfterOpensInEditor() throws Exception {
        Activity screen = preview();
        captureOnFirstStep(screen, "Add step after");
        TestApp.waitUntil(() -> position("Save all edits") >= 0);
        // Two seeded steps plus the added one give 3.
        assertEquals(3, previewed().getSteps().size());
        assertEquals(1, previewed().getCurrentStepId());
    }

    /**
     * The step editor's menu covers the screen for 12 searches of the step; closed, the step is found. The menu is
     * opened again and the screen turns: "Can't Find Step" waits for 20 misses of this one showing.
     */
    @Test
    public void cantFindStepCountsOnlyTheCurrentShowing() throws Exception {
        Activity screen = preview();
        recaptureFirstStep(screen);
        TestApp.waitUntil(() -> position("Save all edits") >= 0);
        // The menu stays open for 6000 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        PowerModeStand.resume(screen);
        TestApp.waitUntil(() -> position("Save all edits") >= 0);
        // Sent as the rotation.
        screen.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_CONFIGURATION_CHANGED));
        // Runs for 6 s of real time. Each pass sleeps 20 ms so other threads can progress and
        // moves the looper clock 100 ms, giving up to about 300 passes.
        for (long end = SystemClock.uptimeMillis() + 6000; SystemClock.uptimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog must not be Can't Find Step.
        assertFalse(String.valueOf(shadowOf(d).getTitle()).startsWith("Can't Find Step"));
    }
}
