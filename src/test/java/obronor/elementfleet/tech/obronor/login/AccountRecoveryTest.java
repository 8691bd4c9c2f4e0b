/*
 * Robolectric tests drive account recovery from the login screen against the stubserver store,
 * which is cleared and reseeded before each test. Forgot username is checked for its empty-email
 * error, then for mailing the user name. Forgot password goes from the user-info screen to the
 * security-answer screen to the new-password screen, and the test then logs in with the new
 * password. A second round of wrong answers mails a reset link instead. The answerScreen and
 * answer helpers rely on SignInFixture.user, which stores the last name "Rivera" and the answers
 * "Rex" (question 11) and "Paris" (question 12).
 */
package obronor.elementfleet.tech.obronor.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;

import com.elementfleet.obronor.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import stubserver.Store;

import static obronor.elementfleet.tech.obronor.login.SignInFixture.click;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.error;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.logIn;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.mail;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.next;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.text;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Forgot username and forgot password, each started from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountRecoveryTest {

    @Before
    public void seed() throws Exception {
        // The store is emptied before each test, so counts such as mail("username").size() == 1
        // only see mail sent in that test.
        SignInFixture.reset();
    }

    @Test
    public void forgotUsernameMailsTheUserName() throws Exception {
        SignInFixture.user("jdriver");
        Activity login = TestApp.launch();
        click(login, R.id.activity_login_tv_forgot_user_name);
        Activity forgot = next(login);
        assertTrue(forgot instanceof ForgotUsernameActivity);

        // Submitting with no address first checks that the email field's TextInputLayout shows the
        // mail error.
        click(forgot, R.id.activity_forgot_username_btn_submit);
        assertEquals(forgot.getString(R.string.error_msg__mail),
                error(forgot, R.id.activity_forgot_username_input_send_username_to_email));

        type(forgot, R.id.activity_forgot_username_edt_send_username_to_email, "jdriver@fleet.example");
        click(forgot, R.id.activity_forgot_username_btn_submit);
        // The outbox row appears only after the request completes, so the test waits for it, then
        // checks that the body holds the user name and not the address.
        TestApp.waitUntil(() -> mail("username").size() == 1);
        assertEquals("jdriver", mail("username").get(0).optString("body"));
        // Pressing the dialog's positive button is what finishes the forgot-username screen.
        SignInFixture.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(forgot.isFinishing());
    }

    /** Opens the answer screen for jdriver from the login screen. */
    private static Activity answerScreen(Activity login) throws Exception {
        click(login, R.id.activity_login_tv_forgot_password);
        Activity info = next(login);
        assertTrue(info instanceof ForgotPasswordUserInfoActivity);
        click(info, R.id.activity_forgot_pass_user_btn_next);
        // Clicking next with both fields empty is expected to put the last-name-required error on
        // the last-name layout.
        assertEquals(info.getString(R.string.last_name_req), error(info, R.id.activity_forgot_pass_user_input_last_name));
        type(info, R.id.activity_forgot_pass_user_edt_user_name, "jdriver");
        // "Rivera" matches the last name that SignInFixture.user stores for every account.
        type(info, R.id.activity_forgot_pass_user_edt_last_name, "Rivera");
        click(info, R.id.activity_forgot_pass_user_btn_next);
        Activity answers = next(info);
        assertTrue(answers instanceof ForgotPasswordValidationActivity);
        return answers;
    }

    private static void answer(Activity answers, String first, String second) throws Exception {
        type(answers, R.id.activity_change_pass_validation_edt_question_one, first);
        type(answers, R.id.activity_forgot_pass_user_edt_question_second, second);
        click(answers, R.id.activity_change_pass_validation_btn_next);
    }

    @Test
    public void forgotPasswordSetsANewPasswordThatLogsIn() throws Exception {
        JSONObject user = SignInFixture.user("jdriver");
        Activity answers = answerScreen(TestApp.launch());
        // the stored questions are the ones asked
        assertTrue(((TextInputLayout) answers.findViewById(R.id.activity_change_pass_validation_input_question_one))
                .getHint().toString().contains("Name of your first pet?"));

        // "Rex" is right but "London" is wrong, so the answer screen shows the incorrect-response
        // prompt and stays open.
        answer(answers, "Rex", "London");
        String wrong = answers.getString(R.string.error_answer_entered_incorrect_response);
        TestApp.waitUntil(() -> wrong.equals(text(answers, R.id.tv_error_msg_prompt)));

        // "rex" differs from the stored "Rex" only in case, and the test expects this pair to pass
        // to the change screen.
        answer(answers, "rex", "Paris");
        Activity change = next(answers);
        assertTrue(change instanceof ForgotPasswordChangePwdActivity);
        type(change, R.id.activity_forgot_pass_change_pass_edt_enter_new_password, "Renewed2025");
        // The confirmation differs from the new password by one digit, so the confirm layout gets
        // the mismatch error.
        type(change, R.id.activity_forgot_password_change_pass_edt_confirm_password, "Renewed2026");
        click(change, R.id.activity_forgot_password_change_pass_btn_chnage_pass);
        assertEquals(change.getString(R.string.error_msg_confirm_password),
                error(change, R.id.activity_forgot_password_change_pass_input_confirm_password));

        type(change, R.id.activity_forgot_password_change_pass_edt_confirm_password, "Renewed2025");
        click(change, R.id.activity_forgot_password_change_pass_btn_chnage_pass);
        // The row returned by SignInFixture.user is polled until its password field holds the
        // value the app sent.
        TestApp.waitUntil(() -> "Renewed2025".equals(user.optString("password")));
        SignInFixture.press(DialogInterface.BUTTON_POSITIVE);
        // TestApp.follow starts the activity the change screen launched after the dialog closed.
        Activity login = TestApp.follow(change);
        assertTrue(login instanceof LoginActivity);
        assertTrue(logIn(login, "jdriver", "Renewed2025") instanceof BaseActivity);
    }

    @Test
    public void secondWrongAnswerMailsAResetLink() throws Exception {
        SignInFixture.user("jdriver");
        Activity answers = answerScreen(TestApp.launch());

        answer(answers, "Tom", "Rome");
        // After one fully wrong round the outbox must still be empty and only the error prompt
        // shows.
        TestApp.waitUntil(() -> Store.table("outbox").isEmpty()
                && answers.getString(R.string.error_answer_entered_incorrect_response)
                .equals(text(answers, R.id.tv_error_msg_prompt)));
        answer(answers, "Tom", "Rome");
        // The second wrong round, with the same answers, is expected to queue exactly one
        // resetLink mail.
        TestApp.waitUntil(() -> mail("resetLink").size() == 1);
        SignInFixture.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(next(answers) instanceof LoginActivity);
    }
}
