/*
 * Seeds one survey campaign whose only widget is a url, then launches the app and checks how it
 * shows. One test checks that the page is loaded in a WebView under a WebPromotionView and that
 * impression 701 is sent. The other checks that the back cover gets the seeded colour and opacity.
 * Both tests find the page with webView, a depth-first search over every root view.
 */
package abbi.io.abbisdk.display;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.ColorPromotionView;
import abbi.io.abbisdk.SdkTestApp;
import abbi.io.abbisdk.ViewUtils2;
import abbi.io.abbisdk.WebPromotionView;
import obronor.elementfleet.tech.obronor.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A web survey from the stand-in's store shows over the app's first screen as the survey page loaded in a
 * WebView, and its impression is sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class WebSurveyTest {

    @BeforeClass
    public static void seed() throws Exception {
        DisplayStand.app();
        // Seeded once for the class, so both tests see campaign 701.
        DisplayStand.campaign(701, "Service survey page", "SURVEY", DisplayStand.card(
                new JSONObject().put("width", "300").put("height", "400").put("backcover_color", "#FF0000").put("backcover_opacity", "0.5"),
                new JSONObject().put("type", "url").put("uri", "https://forms.example/service-survey").put("cta_id", 1)));
    }

    @Test
    public void surveyPageLoadsInAWebView() throws Exception {
        TestApp.launch();
        TestApp.waitUntil(() -> webView() != null);
        WebView page = webView();
        // The WebView may sit directly in the WebPromotionView or one level below it.
        assertTrue(page.getParent() instanceof WebPromotionView || page.getParent().getParent() instanceof WebPromotionView);
        assertEquals("https://forms.example/service-survey", shadowOf(page).getLastLoadedUrl());
        TestApp.waitUntil(() -> DisplayStand.sent("promo_imp", 701));
    }

    /** The survey's back cover is drawn in its configured colour at its configured opacity. */
    @Test
    public void backCoverHasConfiguredColour() throws Exception {
        TestApp.launch();
        TestApp.waitUntil(() -> webView() != null);
        View cover = webView();
        // Climbs parents until a ColorPromotionView is reached, so one must be an ancestor of the
        // page.
        while (!(cover instanceof ColorPromotionView)) {
            cover = (View) cover.getParent();
        }
        // Opacity 0.5 of 255 is 127.5, expected as alpha 128. #FF0000 gives red 255, green 0, blue
        // 0.
        assertEquals(Color.argb(128, 255, 0, 0), ((ColorDrawable) cover.getBackground()).getColor());
    }

    private static WebView webView() {
        // Returns the first match across all roots, in the order getAllRootViews lists them.
        for (View root : ViewUtils2.getAllRootViews()) {
            WebView w = find(root);
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    private static WebView find(View v) {
        // Only a WebView whose own and ancestors' visibility make it shown counts. Children are
        // still searched when a group is hidden, but a WebView found there fails isShown.
        if (v instanceof WebView && v.isShown()) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}
