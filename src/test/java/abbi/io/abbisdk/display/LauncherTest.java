/*
 * Seeds two campaigns: a launcher card (401) with a Need help? button whose cta opens campaign
 * 402, and an API-triggered offer (402, trigger -1, key fuel-offer). After launch the test checks
 * that the launcher sits inside a ShadowPromotionView, clicks it, and waits for the offer's text
 * and its promo_imp event.
 */
package abbi.io.abbisdk.display;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.ShadowPromotionView;
import abbi.io.abbisdk.SdkTestApp;
import obronor.elementfleet.tech.obronor.TestApp;

import static org.junit.Assert.assertTrue;

/**
 * A floating launcher from the stand-in's store shows over the app's first screen; tapping it opens the
 * campaign it links to, which then shows and is reported.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class LauncherTest {

    @BeforeClass
    public static void seed() throws Exception {
        DisplayStand.app();
        // style and position are set on the card object itself, next to components and canvas,
        // giving a 120 by 60 launcher at 80,80 with showBackCover false.
        DisplayStand.campaign(401, "Help launcher", "LAUNCHER", DisplayStand.card(
                new JSONObject().put("width", "120").put("height", "60"),
                new JSONObject().put("type", "btn").put("text", "Need help?").put("cta", "abbi://promotion/402").put("cta_id", 3))
                .put("style", new JSONObject().put("width", "120").put("height", "60").put("showBackCover", "false"))
                .put("position", new JSONObject().put("x", 80).put("y", 80)));
        // The trigger and key put after campaign() overwrite the static trigger it stored, so this
        // offer is API-triggered and relies on the launcher's cta to appear.
        DisplayStand.campaign(402, "Fuel card offer", "PROMOTION_BUILDER", DisplayStand.card(
                new JSONObject().put("width", "300").put("height", "200"),
                new JSONObject().put("type", "text").put("text", "Order your fuel card").put("cta_id", 1),
                new JSONObject().put("type", "btn").put("text", "Close").put("cta", "abbi://close").put("cta_id", 2)))
                .put("trigger", -1).put("key", "fuel-offer");
    }

    @Test
    public void launcherOpensItsCampaign() throws Exception {
        TestApp.launch();
        TestApp.waitUntil(() -> DisplayStand.text("Need help?") != null);
        TextView launcher = DisplayStand.text("Need help?");
        View parent = launcher;
        // Walks up parent links from the button's text view. The loop ends at null if no
        // ShadowPromotionView encloses it, which fails the assertion below.
        while (parent != null && !(parent instanceof ShadowPromotionView)) {
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        assertTrue(parent instanceof ShadowPromotionView);

        launcher.performClick();
        TestApp.waitUntil(() -> DisplayStand.text("Order your fuel card") != null);
        TestApp.waitUntil(() -> DisplayStand.sent("promo_imp", 402));
    }
}
