/*
 * Seeds a card holding a two-slide carousel, launches the app, and finds the carousel's pager by
 * walking up from the first slide's text. The page dots are the first child of the TabLayout next
 * to the pager. Clicking the first slide's Next button must move the pager to page 1 and swap
 * which dot is lit (alpha 1 against 0.4). It must also send a step_clk event for campaign 811 with
 * sub_sequence_id 1.
 */
package abbi.io.abbisdk.display;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.PromotionPager;
import abbi.io.abbisdk.SdkTestApp;
import obronor.elementfleet.tech.obronor.TestApp;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * An onboarding carousel of two slides over the app's first screen: it shows its page dots with the first
 * lit; the first slide's button opens the second slide, the dots follow and the slide change is sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class CarouselTest {

    @BeforeClass
    public static void seed() throws Exception {
        DisplayStand.app();
        // Slides are keyed 0 and 1 in widgets, which sets their order. Each slide's text and
        // button get cta ids 100 and 200 above the slide's own, so the first slide uses 31, 131
        // and 231 and the second uses 32, 132 and 232.
        JSONObject carousel = new JSONObject().put("type", "group").put("groupType", "carousel").put("cta_id", 30)
                .put("style", new JSONObject().put("width", "280").put("height", "200")
                        .put("indicators", new JSONObject().put("show", true).put("color", "#00A132")))
                .put("widgets", new JSONObject()
                        .put("0", slide("Meet your driver app", "Next", "abbi://nextSlide", 31))
                        .put("1", slide("Book a service in two taps", "Done", "abbi://close", 32)));
        DisplayStand.campaign(811, "Tour carousel", "PROMOTION_BUILDER",
                DisplayStand.card(new JSONObject().put("width", "300").put("height", "300"), carousel));
    }

    private static JSONObject slide(String text, String button, String cta, int ctaId) throws Exception {
        return new JSONObject().put("type", "group").put("cta_id", ctaId)
                .put("style", new JSONObject().put("width", "280").put("height", "180"))
                .put("widgets", new JSONObject()
                        .put("0", new JSONObject().put("type", "text").put("text", text).put("cta_id", ctaId + 100))
                        .put("1", new JSONObject().put("type", "btn").put("text", button).put("cta", cta).put("cta_id", ctaId + 200)));
    }

    @Test
    public void carouselShowsProgressAndOpensTheNextSlide() throws Exception {
        TestApp.launch();
        // waitTicking moves the main looper's clock forward, which the SDK's delayed step runner
        // needs before the card appears.
        DisplayStand.waitTicking(() -> DisplayStand.text("Meet your driver app") != null);
        PromotionPager pager = pagerOf(DisplayStand.text("Meet your driver app"));
        assertNotNull(pager);
        ViewGroup dots = dots(pager);
        assertEquals(2, dots.getChildCount());
        assertEquals(1f, dots.getChildAt(0).getAlpha(), 0.01);
        assertEquals(0.4f, dots.getChildAt(1).getAlpha(), 0.01);

        DisplayStand.text("Next").performClick();
        DisplayStand.waitTicking(() -> pager.getCurrentItem() == 1);
        assertEquals(0.4f, dots.getChildAt(0).getAlpha(), 0.01);
        assertEquals(1f, dots.getChildAt(1).getAlpha(), 0.01);
        // The slide change is recognised by a step_clk event for 811 whose sub_sequence_id is 1,
        // matching the pager's new current item.
        DisplayStand.waitTicking(() -> Store.find("sdkEvents", e -> e.optString("type").equals("step_clk")
                && e.optLong("promotion_id") == 811 && e.optInt("sub_sequence_id", -1) == 1) != null);
    }

    /**
     * Climbs parent links until it reaches a PromotionPager, and returns null once it passes the
     * root, which the assertNotNull in the test catches.
     */
    private static PromotionPager pagerOf(View v) {
        while (v != null && !(v instanceof PromotionPager)) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return (PromotionPager) v;
    }

    /**
     * Looks only among the pager's siblings for a TabLayout and takes its first child, the strip
     * holding one dot view per page. It fails the test instead of returning null when no TabLayout
     * is there.
     */
    private static ViewGroup dots(PromotionPager pager) {
        ViewGroup parent = (ViewGroup) pager.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof TabLayout) {
                return (ViewGroup) ((TabLayout) parent.getChildAt(i)).getChildAt(0);
            }
        }
        throw new AssertionError("no page dots");
    }
}
