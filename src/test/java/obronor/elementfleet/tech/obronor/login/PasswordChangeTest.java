/*
 * Two Robolectric tests reach ChangePasswordActivity from a login and finish on the home screen.
 * In the forced case, changePwdInd is set on the stored row after a first login, so only the
 * second login is sent to the change screen. In the expired case, passwordExpired makes the login
 * show a dialog first. Each test makes one rejected attempt (a wrong current password, or reusing
 * the current one) and checks the error prompt before making a valid change.
 */
package obronor.elementfleet.tech.obronor.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.elementfleet.obronor.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.home.BaseActivity;

import static obronor.elementfleet.tech.obronor.login.SignInFixture.PASSWORD;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.click;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.logIn;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.next;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.text;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The forced and the expired password change reached from a login. */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest {

    @Before
    public void seed() throws Exception {
        SignInFixture.reset();
    }

    /**
     * The same value goes into the new and confirm fields, so only the server-side checks can
     * reject the change.
     */
    private static void change(Activity screen, String current, String password) throws Exception {
        type(screen, R.id.activity_edt_change_pass_current_password, current);
        type(screen, R.id.activity_change_pass_edt_new_password, password);
        type(screen, R.id.activity_change_pass_edt_confirm_password, password);
        click(screen, R.id.activity_change_password_change_pass_btn_chnage_pass);
    }

    @Test
    public void forcedChangeChecksTheCurrentPasswordThenGoesHome() throws Exception {
        JSONObject user = SignInFixture.user("jdriver");
        // a driver who agreed to the terms on this device before is told to change the password
        Activity login = TestApp.launch();
        // The key is built from the row's login field, not the typed user name.
        login.getSharedPreferences("DeviceIdSharedPre", Context.MODE_PRIVATE).edit()
                .putString("showTNC_" + user.getString("login"), "false").commit();
        // The first login, before the flag is set, has to land on home.
        assertTrue(logIn(login, "jdriver", PASSWORD) instanceof BaseActivity);
        // The flag is set on the live stored row between the two logins, so only the second login
        // sees it.
        user.put("changePwdInd", "true");
        // A new LoginActivity is built and set up for the second attempt.
        Activity screen = logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "jdriver", PASSWORD);
        assertTrue(screen instanceof ChangePasswordActivity);

        // "Guess2024" is not PASSWORD, so the current-password check fails.
        change(screen, "Guess2024", "Changed2025");
        String incorrect = screen.getString(R.string.current_pwd_incorrect);
        TestApp.waitUntil(() -> incorrect.equals(text(screen, R.id.tv_error_msg_prompt)));
        // The rejected attempt must leave the stored password as it was.
        assertEquals(PASSWORD, user.getString("password"));

        change(screen, PASSWORD, "Changed2025");
        assertTrue(next(screen) instanceof BaseActivity);
        assertEquals("Changed2025", user.getString("password"));
        // After a successful change the row's password is updated and changePwdInd is set back to
        // "false".
        assertEquals("false", user.getString("changePwdInd"));
    }

    @Test
    public void expiredPasswordIsChangedAndTheUserLoggedInWithIt() throws Exception {
        JSONObject user = SignInFixture.user("jdriver");
        user.put("passwordExpired", "true");
        Activity login = TestApp.launch();
        type(login, R.id.activity_login_edt_user_name, "jdriver");
        type(login, R.id.activity_login_edt_password, PASSWORD);
        click(login, R.id.activity_login_btn_login);
        // The expired login shows a dialog first; pressing its positive button is what opens the
        // change screen.
        SignInFixture.press(DialogInterface.BUTTON_POSITIVE);
        Activity screen = next(login);
        assertTrue(screen instanceof ChangePasswordActivity);

        // Reusing the current password as the new one is expected to give the used-password error.
        change(screen, PASSWORD, PASSWORD);
        String used = screen.getString(R.string.error_msg_used_password);
        TestApp.waitUntil(() -> used.equals(text(screen, R.id.tv_error_msg_prompt)));

        change(screen, PASSWORD, "Changed2025");
        assertTrue(next(screen) instanceof BaseActivity);
        // The short token the app stored is decrypted, and LoginApi maps it back to a login,
        // showing the app signed in with the new password.
        assertEquals(user.getString("login"), stubserver.LoginApi.loginForShortToken(SignInFixture.storedShortToken()));
    }
}
