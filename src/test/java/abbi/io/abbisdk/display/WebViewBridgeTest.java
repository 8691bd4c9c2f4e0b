package abbi.io.abbisdk.display;

import android.app.Activity;
import android.webkit.WebMessage;
import android.webkit.WebView;

import com.elementfleet.obronor.R;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;

import abbi.io.abbisdk.SdkSettings2;
import abbi.io.abbisdk.SdkTestApp;
import abbi.io.abbisdk.WebViewBridge;
import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.login.SignInFixture;
import stubserver.Store;

import static org.robolectric.Shadows.shadowOf;

/**
 * In a hybrid app (app type 11) the WebView of the screen the user reaches (the terms a new Canadian driver
 * must accept) is bound to the SDK's JS bridge: once the page says the bridge is loaded, a screen change the
 * page reports through the message port is sent to the stats server as a view transition.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class WebViewBridgeTest {

    @BeforeClass
    public static void seed() throws Exception {
        SignInFixture.reset();
        SignInFixture.user("webdriver").put("corpCode", "CA");
        Store.insert("documents", new JSONObject().put("docType", "TNC").put("country", "Canada").put("data", "<p>Terms of use</p>"));
        DisplayStand.app();
        Store.find("sdkApps", r -> true).getJSONObject("ctx").getJSONObject("app").put("type", 11);
    }

    @AfterClass
    public static void clean() {
        WebViewBridge.getInstance().reset();
        SdkSettings2.setLoggingEnabled(false);
    }

    @Test
    public void pageScreenChangeIsSentAsViewTransition() throws Exception {
        Activity login = TestApp.launch();
        TestApp.waitUntil(SdkSettings2::isLoggingEnabled);
        Activity terms = SignInFixture.logIn(login, "webdriver", SignInFixture.PASSWORD);
        ShadowWebView page = shadowOf((WebView) terms.findViewById(R.id.activity_terms_condition_webview_terms_n_condition));

        // The bridge's poll asks the page whether the bridge script is there; the page says it is.
        TestApp.waitUntil(() -> String.valueOf(page.getLastEvaluatedJavascript()).contains("isBridgeLoaded"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        TestApp.waitUntil(() -> !page.getCreatedPorts().isEmpty());

        String url = "https://portal.example/fleet/page";
        page.getCreatedPorts().get(0)[1].postMessage(new WebMessage(
                new JSONObject().put("handler", "onScreenChange").put("data", url).toString()));
        String toView = "|www|" + URLEncoder.encode(url, "utf-8");
        TestApp.waitUntil(() -> Store.find("sdkEvents", e -> e.optString("type").equals("view_transition")
                && e.optString("to_view").endsWith(toView)) != null);
    }
}
