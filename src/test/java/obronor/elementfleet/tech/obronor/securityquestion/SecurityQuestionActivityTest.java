/*
 * A driver with no stored security answers is sent to SecurityQuestionActivity after logging in.
 * The first test checks each validation message in turn and then the saved answers. The second
 * test checks that nothing is saved while the first list is still unchosen. Each test starts from
 * SignInFixture.reset, inserts its own user and logs in from the launcher. The lists are filled
 * asynchronously, so both tests wait for five entries before picking.
 */
package obronor.elementfleet.tech.obronor.securityquestion;

import android.app.Activity;
import android.os.Looper;
import android.widget.Spinner;

import com.elementfleet.obronor.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.login.SignInFixture;
import stubserver.LoginApi;
import stubserver.Store;

import static obronor.elementfleet.tech.obronor.login.SignInFixture.PASSWORD;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.click;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.next;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.text;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A driver without security questions sets them after logging in, then goes home. */
@RunWith(RobolectricTestRunner.class)
public class SecurityQuestionActivityTest {

    /**
     * Runs before each test, so each one inserts its own jdriver user.
     */
    @Before
    public void seed() throws Exception {
        SignInFixture.reset();
    }

    /**
     * Spinner selections reach their listener through the main looper. Idling 50 ms lets the other
     * lists update before anything is asserted.
     */
    private static void pick(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void questionsAreChosenAnsweredAndSaved() throws Exception {
        // The user is inserted with no securityAnswers rows, which is why the login stops at the
        // questions screen.
        JSONObject user = Store.insert("users", LoginApi.newUser("jdriver", PASSWORD, "Rivera", "jdriver@fleet.example"));
        Activity screen = SignInFixture.logIn(TestApp.launch(), "jdriver", PASSWORD);
        assertTrue(screen instanceof SecurityQuestionActivity);
        TestApp.waitUntil(() -> ((Spinner) screen.findViewById(R.id.security_question_sp_select_option_one)).getCount() == 5);

        // Submitting before any pick shows the select-question prompt in the shared error text
        // view.
        click(screen, R.id.activity_security_btn_submit);
        assertEquals(screen.getString(R.string.select_seq_question), text(screen, R.id.tv_error_msg_prompt));

        // The first list picks position 2 and the second picks position 1, so the two picks differ
        // once the lists have shrunk.
        pick(screen, R.id.security_question_sp_select_option_one, 2);
        pick(screen, R.id.security_question_sp_select_option_second, 1);
        // the second list no longer offers the first choice, the third offers neither
        assertEquals(4, ((Spinner) screen.findViewById(R.id.security_question_sp_select_option_second)).getCount());
        assertEquals(3, ((Spinner) screen.findViewById(R.id.security_question_sp_select_option_third)).getCount());
        pick(screen, R.id.security_question_sp_select_option_third, 1);
        type(screen, R.id.security_question_edt_answer_first, "Paris");
        type(screen, R.id.security_question_edt_answer_second, "Rex");
        click(screen, R.id.activity_security_btn_submit);
        // Three questions are chosen but only two answers are given. The error appears on the
        // third answer's TextInputLayout, not in the shared prompt.
        assertEquals(screen.getString(R.string.error_msg_answer),
                String.valueOf(((android.support.design.widget.TextInputLayout) screen.findViewById(R.id.security_question_tv_answer_third)).getError()));

        type(screen, R.id.security_question_edt_answer_third, "Beetle");
        click(screen, R.id.activity_security_btn_submit);
        assertTrue(next(screen) instanceof BaseActivity);
        // The row with sequence 1 is the first list's pick. Its question id is checked as "12" and
        // its answer as Paris.
        JSONObject first = Store.find("securityAnswers", r -> r.optString("questionSEQNO").equals("1"));
        assertEquals("12", first.getString("questionID"));
        assertEquals("Paris", first.getString("answer"));
        // One row per question, all stored under the new user's login.
        assertEquals(3, Store.findAll("securityAnswers", r -> r.optString("login").equals(user.optString("login"))).size());
    }
    @Test
    public void questionsAreNotSavedWhileTheFirstIsUnchosen() throws Exception {
        Store.insert("users", LoginApi.newUser("jdriver", PASSWORD, "Rivera", "jdriver@fleet.example"));
        Activity screen = SignInFixture.logIn(TestApp.launch(), "jdriver", PASSWORD);
        TestApp.waitUntil(() -> ((Spinner) screen.findViewById(R.id.security_question_sp_select_option_one)).getCount() == 5);

        // The second and third lists are picked and all answers typed, but the first list keeps
        // its initial entry.
        pick(screen, R.id.security_question_sp_select_option_second, 1);
        pick(screen, R.id.security_question_sp_select_option_third, 1);
        type(screen, R.id.security_question_edt_answer_first, "Paris");
        type(screen, R.id.security_question_edt_answer_second, "Rex");
        type(screen, R.id.security_question_edt_answer_third, "Beetle");
        click(screen, R.id.activity_security_btn_submit);
        assertEquals(screen.getString(R.string.select_seq_question), text(screen, R.id.tv_error_msg_prompt));
        // The securityAnswers table stays empty, so the failed submit wrote nothing.
        assertEquals(0, Store.table("securityAnswers").size());
    }
}
