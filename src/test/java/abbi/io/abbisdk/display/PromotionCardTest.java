package abbi.io.abbisdk.display;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.ButtonView;
import abbi.io.abbisdk.SdkTestApp;
import obronor.elementfleet.tech.obronor.TestApp;

import static org.junit.Assert.assertTrue;

/**
 * A promotion card from the stand-in's store shows over the app's first screen with its text and button;
 * the button's action (close) runs, the card goes, and the impression and the click are sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class PromotionCardTest {

    @BeforeClass
    public static void seed() throws Exception {
        DisplayStand.app();
        DisplayStand.campaign(201, "Welcome card", "PROMOTION_BUILDER", DisplayStand.card(
                new JSONObject().put("width", "300").put("height", "200").put("background-color", "#FFFFFF"),
                new JSONObject().put("type", "text").put("text", "Welcome aboard").put("cta_id", 1)
                        .put("style", new JSONObject().put("bottom", "20px")),
                new JSONObject().put("type", "btn").put("text", "Got it").put("cta", "abbi://close").put("cta_id", 7)));
    }

    @Test
    public void cardShowsAndItsButtonClosesIt() throws Exception {
        TestApp.launch();
        TestApp.waitUntil(() -> DisplayStand.text("Got it") != null);
        assertTrue(DisplayStand.text("Welcome aboard") != null);
        TestApp.waitUntil(() -> DisplayStand.sent("promo_imp", 201));

        TextView button = DisplayStand.text("Got it");
        assertTrue(button instanceof ButtonView);
        button.performClick();
        TestApp.waitUntil(() -> DisplayStand.text("Got it") == null);
        TestApp.waitUntil(() -> DisplayStand.sent("promo_clk", 201));
    }

    /** The text set 20px from the card's bottom edge sits above that edge, inside the card. */
    @Test
    public void bottomOffsetKeepsTextInsideCard() throws Exception {
        TestApp.launch();
        TestApp.waitUntil(() -> DisplayStand.text("Welcome aboard") != null && DisplayStand.text("Welcome aboard").getHeight() > 0);
        TextView text = DisplayStand.text("Welcome aboard");
        assertTrue(text.getBottom() + " of " + ((View) text.getParent()).getHeight(), text.getBottom() < ((View) text.getParent()).getHeight());
    }

    /** The screen turns while the card is up: the card is shown again on the turned screen. */
    @Test
    public void cardShowsAgainAfterRotation() throws Exception {
        TestApp.launch();
        TestApp.waitUntil(() -> DisplayStand.text("Got it") != null);
        TextView before = DisplayStand.text("Got it");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        DisplayStand.waitTicking(() -> DisplayStand.text("Got it") != null && DisplayStand.text("Got it") != before);
    }
}
