/*
 * Robolectric tests of glass repair reached from the More menu. The @Config line installs
 * PostRecordingWebView, whose postUrl stores the URL and body in static fields instead of loading
 * anything, so the test can inspect the form posted to the glass shop. The first test seeds a
 * vehicle, a service card and a glass option, checks the odometer check and the claim written to
 * glassClaims, then follows the confirmation into GlassRepairWebViewActivity. The second sends the
 * activity to the background while the card request is pending and expects the cards screen to
 * show after it resumes.
 */
package obronor.elementfleet.tech.obronor.vehicle;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.elementfleet.obronor.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

import androidx.test.platform.app.InstrumentationRegistry;
import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.myinformation.AccountSession;
import obronor.elementfleet.tech.obronor.windshieldrepair.GlassRepairWebViewActivity;
import obronor.elementfleet.tech.obronor.windshieldrepair.WindshieldRepairFragment;
import stubserver.Store;

import static obronor.elementfleet.tech.obronor.vehicle.VehicleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Glass repair from the More menu: problem, odometer, claim, and the claim form posted to the glass shop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlassRepairTest.PostRecordingWebView.class)
public class GlassRepairTest {

    @After
    public void tearDown() {
        restoreSpinners();
    }

    /** Records what a WebView is asked to post; the glass shop's site itself is outside the app. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Static, so the test can read the values without a handle on the shadow instance; nothing
         * here clears them between tests.
         */
        static String postedUrl;
        static byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    @Test
    public void aGlassClaimIsOpenedAndItsFormPostedToTheShop() throws Exception {
        seed("FA", vehicle("U100", "FORD", "F150", "2021", "ABC123", false, 0, 0));
        Store.insert("serviceCards", serviceCard("U100", "1234567890123456", "4321"));
        Store.insert("glassOptions", new JSONObject().put("clientNo", CLIENT).put("problemCd", "D5").put("optionCode", "10")
                .put("comments", "Repair at the nearest shop"));
        BaseActivity home = signIn();

        // The More menu shows the windshield tile to a glass-eligible client.
        AccountSession.openMore(home, R.string.winshield_txt);

        // One card: the glass screen opens on it directly.
        TestApp.waitUntil(() -> home.findViewById(R.id.accident_relativelayout) != null);
        // Later lookups go through the root view, so they reach every view in the window and not
        // just the tapped layout.
        View page = home.findViewById(R.id.accident_relativelayout).getRootView();
        page.findViewById(R.id.accident_relativelayout).performClick();
        TestApp.waitUntil(() -> page.findViewById(R.id.btn_apply).isShown());

        // The harmless mistake: no odometer, so nothing is sent.
        page.findViewById(R.id.btn_apply).performClick();
        // Applying without an odometer must show the error message and write no claim.
        assertEquals(View.VISIBLE, page.findViewById(R.id.error_message).getVisibility());
        assertEquals(0, Store.table("glassClaims").size());
        ((EditText) page.findViewById(R.id.odometer_edittextview)).setText("12345");
        page.findViewById(R.id.btn_apply).performClick();
        TestApp.waitUntil(() -> Store.table("glassClaims").size() == 1);
        JSONObject claim = Store.table("glassClaims").get(0);
        // The claim carries the typed odometer and the number of the service card seeded for U100.
        assertEquals("12345", claim.getString("enteredOdomReading"));
        assertEquals("1234567890123456", claim.getString("serviceCardNo"));

        confirmLatestDialog();
        // The activity started after the confirmation dialog must be the glass-repair WebView
        // screen.
        Activity web = TestApp.follow(home);
        assertTrue(web instanceof GlassRepairWebViewActivity);
        // The posted body is decoded as UTF-8 and must contain the claim's crNo and token as
        // stored in glassClaims, plus the unit number.
        String form = new String(PostRecordingWebView.postedData, StandardCharsets.UTF_8);
        assertTrue(PostRecordingWebView.postedUrl.startsWith("https://"));
        assertTrue(form.contains("CrNumber=" + claim.getString("crNo")));
        assertTrue(form.contains("UnitNumber=U100"));
        assertTrue(form.contains("Token=" + claim.getString("token")));
    }

    @Test
    public void theCardsScreenOpensWhenItsCardArrivesWhileTheAppIsInTheBackground() throws Exception {
        seed("FA", vehicle("U100", "FORD", "F150", "2021", "ABC123", false, 0, 0));
        Store.insert("serviceCards", serviceCard("U100", "1234567890123456", "4321"));
        BaseActivity home = signIn();

        // The More menu's glass repair entry: the card request goes out, then the app is sent to the background.
        home.onItemSelected(null, 12);
        // Pending transactions are run now so the screen is committed before the activity is
        // paused.
        home.getSupportFragmentManager().executePendingTransactions();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnStop(home);
        // Saving instance state makes later fragment commits illegal, so the card response arrives
        // while the activity cannot commit fragments normally.
        instrumentation.callActivityOnSaveInstanceState(home, new Bundle());
        // Even in the background, the windshield fragment must take the main frame once the card
        // arrives.
        TestApp.waitUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.activity_base_frame_for_fragments)
                instanceof WindshieldRepairFragment);

        instrumentation.callActivityOnRestart(home);
        instrumentation.callActivityOnStart(home);
        instrumentation.callActivityOnResume(home);
        // After restart, start and resume, the cards screen must be laid out and shown.
        TestApp.waitUntil(() -> home.findViewById(R.id.accident_relativelayout) != null
                && home.findViewById(R.id.accident_relativelayout).isShown());
    }
}
