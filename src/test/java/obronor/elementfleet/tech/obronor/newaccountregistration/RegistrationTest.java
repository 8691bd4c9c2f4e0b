/*
 * Walks a new driver through registration using the real screens: login, register, credentials,
 * security questions and then terms, plus the request to resend the invitation. Before each test
 * the Store holds one employee and a terms document. The first test types that employee's last
 * name, client number and record number. The resend test submits that employee's e-mail address.
 * Each test starts at the launcher through registerScreen and moves from screen to screen with
 * SignInFixture's click, type and next helpers. Mail is checked by kind through
 * SignInFixture.mail.
 */
package obronor.elementfleet.tech.obronor.newaccountregistration;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Spinner;

import com.elementfleet.obronor.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.login.SignInFixture;
import obronor.elementfleet.tech.obronor.securityquestion.SecurityQuestionActivity;
import obronor.elementfleet.tech.obronor.termscondition.TermsAndConditionActivity;
import stubserver.Store;

import java.time.Duration;

import static obronor.elementfleet.tech.obronor.login.SignInFixture.click;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.error;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.mail;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.next;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new driver registers from the login screen, or asks for the invitation again. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Runs before each test. The two inserts come after the reset call, so they are in the Store
     * when the test starts.
     */
    @Before
    public void seed() throws Exception {
        SignInFixture.reset();
        // Both tests depend on these fields: lastNm, cliNo and psnId must match what the first
        // test types, and emailAddress is the known address in the resend test; registered is
        // false.
        Store.insert("employees", new JSONObject().put("psnId", "880012").put("cliNo", "4410").put("lastNm", "Okafor")
                .put("firstName", "Ada").put("corpCd", "FA").put("phhDialectCd", "1")
                .put("emailAddress", "ada.okafor@fleet.example").put("registered", false));
        // The TNC document is there because the first test expects the terms screen to open once
        // registration is finished.
        Store.insert("documents", new JSONObject().put("docType", "TNC").put("data", "<p>Terms</p>"));
    }

    /**
     * Starts at the launcher and taps the new-account button. It then asserts that the screen that
     * opens is RegisterActivity, which both tests need as their first step.
     */
    private static Activity registerScreen() throws Exception {
        Activity login = TestApp.launch();
        click(login, R.id.activity_login_btn_new_account);
        Activity register = next(login);
        assertTrue(register instanceof RegisterActivity);
        return register;
    }

    /** Picks the given entry in a spinner and lets its listener run. */
    private static void pick(Activity activity, int spinnerId, int position) throws Exception {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // A spinner delivers its selection to the listener through the main looper. Idling 50 ms
        // lets that listener run before the next pick or typed answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Covers the register path in order: a blank form, valid employee details, passwords that do
     * not match, then matching passwords, three security questions and the terms screen.
     */
    @Test
    public void newDriverRegistersSetsQuestionsAndIsSignedIn() throws Exception {
        Activity register = registerScreen();
        // Pressing next with every field blank shows the last-name error on its input layout, so
        // no other screen opens yet.
        click(register, R.id.activity_register_btn_next);
        assertEquals(register.getString(R.string.register_error_msg_last_name), error(register, R.id.activity_register_input_last_name));

        type(register, R.id.activity_register_edt_last_name, "Okafor");
        type(register, R.id.activity_register_edt_clientnumber, "4410");
        type(register, R.id.activity_register_edt_record_number, "880012");
        click(register, R.id.activity_register_btn_next);
        Activity credentials = next(register);
        assertTrue(credentials instanceof RegisterCredentialsActivity);

        type(credentials, R.id.activity_register_credentials_edt_choose_login, "ada.okafor");
        type(credentials, R.id.activity_register_credentials_edt_choose_password, "Secret2024");
        // The confirmation is Secret2042 and the password is Secret2024. The digits are swapped on
        // purpose, so the confirm-password error appears and the test stays on the credentials
        // screen.
        type(credentials, R.id.activity_register_credentials_edt_confirm_password, "Secret2042");
        click(credentials, R.id.activity_register_credentials_btn_register);
        assertEquals(credentials.getString(R.string.error_msg_confirm_password),
                error(credentials, R.id.activity_register_credentials_input_confirm_password));

        type(credentials, R.id.activity_register_credentials_edt_confirm_password, "Secret2024");
        click(credentials, R.id.activity_register_credentials_btn_register);
        Activity questions = next(credentials);
        assertTrue(questions instanceof SecurityQuestionActivity);
        // When the credentials are accepted, exactly one mail of kind "registered" is sent. The
        // test waits for it while the questions screen loads.
        TestApp.waitUntil(() -> mail("registered").size() == 1);

        // The question lists fill in asynchronously. The test waits until the first list has more
        // than one entry so that position 1 exists to pick.
        TestApp.waitUntil(() -> ((Spinner) questions.findViewById(R.id.security_question_sp_select_option_one)).getCount() > 1);
        pick(questions, R.id.security_question_sp_select_option_one, 1);
        pick(questions, R.id.security_question_sp_select_option_second, 1);
        pick(questions, R.id.security_question_sp_select_option_third, 1);
        type(questions, R.id.security_question_edt_answer_first, "Rex");
        type(questions, R.id.security_question_edt_answer_second, "Paris");
        type(questions, R.id.security_question_edt_answer_third, "Beetle");
        click(questions, R.id.activity_security_btn_submit);

        // signed in with the new account, the driver is shown the terms that are due
        assertTrue(next(questions) instanceof TermsAndConditionActivity);
        // The three answers are stored under the login SYB880012, which ends in the record number
        // 880012, and not under the chosen name ada.okafor.
        assertEquals(3, Store.findAll("securityAnswers", r -> r.optString("login").equals("SYB880012")).size());
    }

    /**
     * First submits an address that matches no employee and expects the error prompt. Then it
     * submits the seeded employee's address, expects one invitation mail, and confirms the dialog,
     * which closes the resend screen.
     */
    @Test
    public void resendInvitationMailsTheDriver() throws Exception {
        Activity register = registerScreen();
        click(register, R.id.activity_register_btn_resend_invitation);
        Activity resend = next(register);
        assertTrue(resend instanceof RegisterResendActivity);

        type(resend, R.id.activity_register_resend_edt_send_username_to_email, "nobody@fleet.example");
        click(resend, R.id.activity_register_resend_btn_submit);
        String unknown = resend.getString(R.string.error_invalid_email_on_response);
        // The error text arrives after the request returns, so the test polls the prompt instead
        // of asserting at once.
        TestApp.waitUntil(() -> unknown.equals(SignInFixture.text(resend, R.id.tv_error_msg_prompt)));

        type(resend, R.id.activity_register_resend_edt_send_username_to_email, "ada.okafor@fleet.example");
        click(resend, R.id.activity_register_resend_btn_submit);
        TestApp.waitUntil(() -> mail("invitation").size() == 1);
        // Presses the positive button of the dialog shown after the invitation is sent. The
        // assertion on the next line checks that this finishes the resend activity.
        SignInFixture.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(resend.isFinishing());
    }
}
