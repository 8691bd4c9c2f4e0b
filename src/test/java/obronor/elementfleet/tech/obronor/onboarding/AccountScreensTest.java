/*
 * Robolectric tests that sign a seeded driver in through the launcher, open entries of the
 * settings dialog on BaseActivity, and drive the screens those entries show: change password,
 * security questions, privacy statement and tutorial. Before each test, seed resets SignInFixture
 * and builds the user record. Each test then calls home() to log in and open() to pick a settings
 * entry by its list position and wait for that fragment to resume. Results are checked by polling
 * the user object, Store tables, the WebView shadow and the dialogs Robolectric records.
 */
package obronor.elementfleet.tech.obronor.onboarding;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.login.SignInFixture;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import stubserver.Store;

import static obronor.elementfleet.tech.obronor.login.SignInFixture.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screens a signed-in driver opens from BaseActivity's settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * User record built in seed; the password tests poll its "password" field, so a change made
     * after the screen submits must show up in this same object.
     */
    private JSONObject user;

    @Before
    public void seed() throws Exception {
        // The fixture is reset before the user and answers are created, so they are built on the
        // cleared fixture rather than on what an earlier test left.
        SignInFixture.reset();
        user = SignInFixture.user("jdriver");
        SignInFixture.answer(user, "13", "3", "Beetle");
    }

    /** Logs in from the launcher and opens settings entry {@code which}; returns the screen shown. */
    private static Fragment open(BaseActivity home, Class<? extends Fragment> type, int which) throws Exception {
        // Position 5 of the navigation list is the one that brings up the settings AlertDialog
        // waited for below.
        home.onItemSelected(null, 5);
        TestApp.waitUntil(() -> SignInFixture.dialog() instanceof AlertDialog);
        AlertDialog settings = (AlertDialog) SignInFixture.dialog();
        // The entry position is passed as both position and id; the tests rely on 0 being change
        // password, 1 security questions, 2 privacy statement and 3 the tutorial.
        settings.getListView().performItemClick(null, which, which);
        // The lambda can only report that the fragment exists, so it is looked up once more to
        // return it.
        TestApp.waitUntil(() -> current(home, type) != null);
        return current(home, type);
    }

    private static Fragment current(AppCompatActivity host, Class<? extends Fragment> type) {
        // Returns the first fragment of the given type that is resumed, or null; a paused or
        // removed screen counts as absent, which lets tests assert that a screen has closed.
        List<Fragment> fragments = host.getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (type.isInstance(f) && f.isResumed()) {
                return f;
            }
        }
        return null;
    }

    private static BaseActivity home() throws Exception {
        // If the landing activity is not BaseActivity, the assertion fails instead of the cast
        // below throwing ClassCastException.
        Activity home = SignInFixture.logIn(TestApp.launch(), "jdriver", PASSWORD);
        assertTrue(home instanceof BaseActivity);
        return (BaseActivity) home;
    }

    /**
     * Sets the text directly, with no key events; a view with this id that is not an EditText
     * throws ClassCastException.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void changePasswordScreenChangesThePassword() throws Exception {
        BaseActivity home = home();
        View screen = open(home, ChangePasswordFragment.class, 0).getView();

        type(screen, R.id.setting_edt_change_pass_current_password, PASSWORD);
        type(screen, R.id.setting_change_pass_edt_new_password, "Changed2025");
        // The confirmation has two digits swapped relative to the new password, so the
        // confirm-password error must appear and nothing is sent.
        type(screen, R.id.setting_change_pass_edt_confirm_password, "Changed2052");
        screen.findViewById(R.id.setting_change_pass_btn_chnage_pass).performClick();
        assertEquals(home.getString(R.string.error_msg_confirm_password),
                ((android.support.design.widget.TextInputLayout) screen.findViewById(R.id.setting_change_pass_input_confirm_password)).getError());

        type(screen, R.id.setting_change_pass_edt_confirm_password, "Changed2025");
        screen.findViewById(R.id.setting_change_pass_btn_chnage_pass).performClick();
        // Succeeds only once the new password has reached the user record; the negative button
        // then dismisses the dialog shown after the change, and the screen must no longer be
        // resumed.
        TestApp.waitUntil(() -> "Changed2025".equals(user.optString("password")));
        SignInFixture.press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(current(home, ChangePasswordFragment.class));
    }

    @Test
    public void changePasswordScreenTakesAPasswordWithASpecialCharacter() throws Exception {
        View screen = open(home(), ChangePasswordFragment.class, 0).getView();
        type(screen, R.id.setting_edt_change_pass_current_password, PASSWORD);
        type(screen, R.id.setting_change_pass_edt_new_password, "Changed2025!");
        type(screen, R.id.setting_change_pass_edt_confirm_password, "Changed2025!");
        screen.findViewById(R.id.setting_change_pass_btn_chnage_pass).performClick();
        TestApp.waitUntil(() -> "Changed2025!".equals(user.optString("password")));
    }

    @Test
    public void securityQuestionScreenReauthenticatesAndSavesAnswers() throws Exception {
        BaseActivity home = home();
        // the short-term token has expired: the catalogue call is refused and the re-auth dialog opens
        Store.remove("sessions", r -> r.optString("type").equals("st"));
        Fragment screen = open(home, UpdateSecurityQuestionFragment.class, 1);
        // The re-authentication dialog is found only by this tag, so renaming the tag in the app
        // breaks the lookup.
        TestApp.waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("TouchID Fragment") != null);
        DialogFragment reauth = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("TouchID Fragment");
        View dialog = reauth.getView();
        // Logging in with an empty password must keep the dialog open and show the choose-password
        // error.
        dialog.findViewById(R.id.activity_touch_id_btn_login).performClick();
        assertEquals(home.getString(R.string.error_msg_choose_password), SignInFixture.text(dialog, R.id.tv_error_msg_prompt));
        type(dialog, R.id.activity_touch_id_edt_password, PASSWORD);
        dialog.findViewById(R.id.activity_touch_id_btn_login).performClick();

        // the screen goes on: the catalogue and the saved answers are loaded
        View view = screen.getView();
        // Waits, with layout passes, until the question spinner has entries and the first saved
        // answer has been loaded into its field.
        SignInFixture.waitWithLayout(() -> ((Spinner) view.findViewById(R.id.security_question_sp_select_option_one)).getCount() > 0
                && "Rex".equals(SignInFixture.text(view, R.id.security_question_edt_answer_first)));
        // After a successful re-login the dialog is either being removed or already detached.
        assertTrue(reauth.isRemoving() || !reauth.isAdded());

        type(view, R.id.security_question_edt_answer_second, "Paris");
        // An empty third answer must be refused with the answer error on its input layout before
        // anything is saved.
        type(view, R.id.security_question_edt_answer_third, "");
        view.findViewById(R.id.activity_security_btn_submit).performClick();
        assertEquals(home.getString(R.string.error_msg_answer),
                ((android.support.design.widget.TextInputLayout) view.findViewById(R.id.security_question_tv_answer_third)).getError());
        type(view, R.id.security_question_edt_answer_third, "Mustang");
        view.findViewById(R.id.activity_security_btn_submit).performClick();
        // The saved answers land in the securityAnswers table; the test passes once a record holds
        // the corrected third answer.
        TestApp.waitUntil(() -> Store.find("securityAnswers", r -> r.optString("answer").equals("Mustang")) != null);
    }

    @Test
    public void privacyStatementShowsThePolicy() throws Exception {
        // A Policy document whose HTML the privacy screen is expected to hand to its WebView.
        Store.insert("documents", new JSONObject().put("docType", "Policy").put("data", "<p>We keep your data safe.</p>"));
        BaseActivity home = home();
        View view = open(home, PrivacyStatementFragment.class, 2).getView();
        WebView web = view.findViewById(R.id.activity_terms_condition_webview_terms_n_condition);
        // The shadow records the last loadDataWithBaseURL call, so the test waits for it and
        // checks that the policy text is in the loaded data.
        TestApp.waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("We keep your data safe."));
    }

    @Test
    public void privacyStatementThatCannotBeRequestedSaysSoAndStopsTheSpinner() throws Exception {
        BaseActivity home = home();
        // the stored login no longer decrypts, so the request body has no corp code
        home.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", 0).edit()
                .remove(AesIvCipher.encryptString("AES", "login")).commit();
        open(home, PrivacyStatementFragment.class, 2);
        TestApp.waitUntil(() -> SignInFixture.dialog() != null);
        assertEquals(home.getString(R.string.tnc_error_loading_agreement),
                ((TextView) SignInFixture.dialog().findViewById(android.R.id.message)).getText().toString());
        // Every dialog Robolectric saw shown must be the error AlertDialog or already dismissed,
        // so a loading dialog still showing fails the test.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertTrue(d instanceof AlertDialog || !d.isShowing());
        }
    }

    @Test
    public void privacyStatementLeftBeforeItsRequestFailsLeavesQuietly() throws Exception {
        BaseActivity home = home();
        // the short-term token has expired, so the statement request is refused
        Store.remove("sessions", r -> r.optString("type").equals("st"));
        Fragment screen = open(home, PrivacyStatementFragment.class, 2);
        // A one-element array lets the listener lambda set a flag the test can read.
        boolean[] finished = new boolean[1];
        // The flag is OR-ed, so once the TNCPolicy request has finished it stays true even as
        // later requests finish.
        XFDApplication.getInstance().getRequestQueue().addRequestFinishedListener(r -> finished[0] |= r.getUrl().endsWith("TNCPolicy"));
        // Back before the refusal is let through the main looper
        home.onBackPressed();
        // The refusal is handled only after the screen was left; once that request has finished,
        // the fragment must not be added again.
        TestApp.waitUntil(() -> finished[0]);
        assertFalse(screen.isAdded());
    }

    @Test
    public void tutorialPagesThroughAndCloses() throws Exception {
        BaseActivity home = home();
        View view = open(home, InteractionTutorialFragment.class, 3).getView();
        ViewPager pager = view.findViewById(R.id.activity_terms_condition_view_pager);
        // The tutorial has four pages; Next moves from page 0 to 1, and Skip must close the
        // screen.
        assertEquals(4, pager.getAdapter().getCount());
        view.findViewById(R.id.activity_terms_condition_btn_next).performClick();
        assertEquals(1, pager.getCurrentItem());
        view.findViewById(R.id.activity_terms_condition_btn_skip).performClick();
        TestApp.waitUntil(() -> current(home, InteractionTutorialFragment.class) == null);
    }
}
