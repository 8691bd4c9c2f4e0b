package abbi.io.abbisdk.display;

import android.webkit.WebMessage;
import android.webkit.WebView;

import com.elementfleet.obronor.R;

import org.json.JSONArray;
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
import obronor.elementfleet.tech.obronor.myinformation.AccountSession;
import obronor.elementfleet.tech.obronor.resources2.ArticleFragment;
import obronor.elementfleet.tech.obronor.resources2.ResourceDetailFragment;
import obronor.elementfleet.tech.obronor.resources2.ResourceListFragment;
import obronor.elementfleet.tech.obronor.resources2.ResourceListFragment2;
import stubserver.Store;

import static org.robolectric.Shadows.shadowOf;

/**
 * In a hybrid app (app type 11) the WebView a screen's fragment shows (a resource article, opened after signing
 * in) is bound to the SDK's JS bridge: once the page says the bridge is loaded, a screen change the page reports
 * through the message port is sent to the stats server as a view transition.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class, qualifiers = "w411dp-h1600dp")
public class WebViewBridgeTest {

    @BeforeClass
    public static void seed() throws Exception {
        // The resource categories are replaced with one category holding one article. That way
        // each tapRow(..., 0) below lands on it.
        Store.remove("resourceCategories", r -> true);
        Store.insert("resourceCategories", new JSONObject().put("corpCode", "FA").put("name", "Safety").put("resourceItemList",
                new JSONArray().put(new JSONObject().put("type", "article").put("link", "a1").put("article", new JSONObject()
                        .put("section", new JSONArray().put(new JSONObject().put("title", "Winter driving").put("content", "<p>Slow down</p>")))))));
        DisplayStand.app();
        // This must follow DisplayStand.app(), which creates the app record. Type 11 makes the app
        // hybrid, and the test waits for that to take effect.
        Store.find("sdkApps", r -> true).getJSONObject("ctx").getJSONObject("app").put("type", 11);
    }

    @AfterClass
    public static void clean() {
        // The bridge singleton and the hybrid flag are reset so they do not carry into other test
        // classes.
        WebViewBridge.getInstance().reset();
        SdkSettings2.setHybridApp(false);
    }

    @Test
    public void pageScreenChangeIsSentAsViewTransition() throws Exception {
        AccountSession s = AccountSession.signIn("PREMIUM");
        TestApp.waitUntil(SdkSettings2::isHybridApp);
        // The path goes from More to the resource lists, then the category, the detail and finally
        // the article's WebView.
        s.openMore(R.string.more_fragment_resources_titile);
        s.tapRow(s.fragment(ResourceListFragment2.class).getView().findViewById(R.id.resource_recycler_view), 0);
        s.tapRow(s.fragment(ResourceListFragment.class).getView().findViewById(R.id.resource_recycler_view), 0);
        s.tapRow(s.fragment(ResourceDetailFragment.class).getView().findViewById(R.id.resource_recycler_view), 0);
        ShadowWebView page = shadowOf((WebView) s.fragment(ArticleFragment.class).getView().findViewById(R.id.webview));

        // The bridge's poll asks the page whether the bridge script is there; the page says it is.
        TestApp.waitUntil(() -> String.valueOf(page.getLastEvaluatedJavascript()).contains("isBridgeLoaded"));
        // Answering the bridge's evaluate callback with "true" reports the bridge script as
        // loaded.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // The message channel is created only after the bridge counts as loaded.
        TestApp.waitUntil(() -> !page.getCreatedPorts().isEmpty());

        String url = "https://portal.example/fleet/page";
        // Posting on the second port of the first channel plays the page's side of the channel.
        page.getCreatedPorts().get(0)[1].postMessage(new WebMessage(
                new JSONObject().put("handler", "onScreenChange").put("data", url).toString()));
        // The expected to_view ends with "|www|" and the URL-encoded page address, for example
        // "|www|https%3A%2F%2Fportal.example%2Ffleet%2Fpage".
        String toView = "|www|" + URLEncoder.encode(url, "utf-8");
        TestApp.waitUntil(() -> Store.find("sdkEvents", e -> e.optString("type").equals("view_transition")
                && e.optString("to_view").endsWith(toView)) != null);
    }
}
