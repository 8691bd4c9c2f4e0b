/*
 * Checks where the launcher hands on to. With no stored session it goes to login, and with a
 * stored token plus the logged-in flag it goes to home. It goes to login again when the token is
 * "Expired" or the login preferences are cleared.
 */
package obronor.elementfleet.tech.obronor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.login.LoginActivity;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * Writes a session the way the app reads it: both the token key and the token value pass
     * through AesIvCipher after loadEncryptionKey has run on the application. commit writes
     * synchronously, so the next launch sees them.
     */
    private static void storeSession(String token) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SplashScreenActivity.loadEncryptionKey(context);
        SharedPreferences prefs = context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        prefs.edit().putString(AesIvCipher.encryptString("AES", "stToken"), AesIvCipher.encryptString("AES", token)).commit();
        new SessionManager(context).setLoggedIn();
    }

    @Test
    public void startWithoutSessionOpensLoginAndStoresDeviceId() throws Exception {
        Activity next = TestApp.launch();
        assertTrue(next instanceof LoginActivity);
        // The launch is expected to have saved a non-empty device id; the empty default makes a
        // missing entry fail the assertion.
        String deviceId = next.getSharedPreferences("DeviceIdSharedPre", Context.MODE_PRIVATE).getString("deviceId", "");
        assertFalse(deviceId.isEmpty());
    }

    @Test
    public void startWithLiveSessionGoesPastLogin() throws Exception {
        storeSession("live-token");
        assertTrue(TestApp.launch() instanceof BaseActivity);
    }

    @Test
    public void expiredTokenOrLoggedOutFlagOpensLogin() throws Exception {
        storeSession("Expired");
        assertTrue(TestApp.launch() instanceof LoginActivity);
        // The second launch reuses the stored state: the live token overwrites the expired one,
        // and clearing Login_Pref is expected to undo setLoggedIn, which alone must send the app
        // back to login.
        storeSession("live-token");
        RuntimeEnvironment.getApplication().getSharedPreferences("Login_Pref", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals(LoginActivity.class, TestApp.launch().getClass());
    }
}
