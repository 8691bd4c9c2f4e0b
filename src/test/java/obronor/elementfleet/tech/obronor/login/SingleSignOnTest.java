/*
 * A Robolectric test drives employer sign-in for an account marked sso. A malformed email is
 * rejected with a toast and no new screen, while a valid one opens the web view activity. Because
 * the web view fetches nothing, the test requests the loaded URL itself, copies every Set-Cookie
 * header into CookieManager and calls the web view client's onPageFinished. The flow then returns
 * through LoginActivity to BaseActivity, and the stored short token must map back to the same
 * login.
 */
package obronor.elementfleet.tech.obronor.login;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.elementfleet.obronor.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import stubserver.LoginApi;

import static obronor.elementfleet.tech.obronor.login.SignInFixture.click;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.next;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in with the employer's credentials: work email, the provider's page, its cookie, then home. */
@RunWith(RobolectricTestRunner.class)
public class SingleSignOnTest {

    @Before
    public void seed() throws Exception {
        SignInFixture.reset();
    }

    @Test
    public void employerSignInOpensHome() throws Exception {
        JSONObject user = SignInFixture.user("jdriver");
        user.put("sso", "true");
        Activity login = TestApp.launch();
        click(login, R.id.txtsso_login);
        Activity email = next(login);
        assertTrue(email instanceof Ssologin);
        // The address has no "@", so the email screen rejects it.
        type(email, R.id.activity_login_edt_sso_login, "jdriver at fleet");
        click(email, R.id.btn_next);
        assertEquals("Please enter valid emai", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(email).peekNextStartedActivity());
        type(email, R.id.activity_login_edt_sso_login, "jdriver@fleet.example");
        click(email, R.id.btn_next);
        Activity web = next(email);
        assertTrue(web instanceof Ssowebviewactivity);

        WebView view = web.findViewById(R.id.webview_sso);
        // The web view client only has a URL to hand over once the activity has asked the view to
        // load one.
        TestApp.waitUntil(() -> shadowOf(view).getLastLoadedUrl() != null);
        // Robolectric's WebView loads nothing: fetch the provider's page as the browser would and keep every
        // cookie it sets, in the order sent
        String page = shadowOf(view).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        assertEquals(200, connection.getResponseCode());
        // Index 0 is skipped because HttpURLConnection gives the status line there with a null
        // key, which would end the loop at once.
        for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
            if (connection.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                CookieManager.getInstance().setCookie(page, connection.getHeaderField(i));
            }
        }
        // Calling the client's handler by hand lets the activity react as if the page had finished
        // loading, with the cookies already in place.
        shadowOf(view).getWebViewClient().onPageFinished(view, page);

        Activity back = next(web);
        assertTrue(back instanceof LoginActivity);
        // Coming back from the web view, the login screen goes on to home with no typed
        // credentials.
        assertTrue(next(back) instanceof BaseActivity);
        assertEquals(user.getString("login"), LoginApi.loginForShortToken(SignInFixture.storedShortToken()));
    }
}
