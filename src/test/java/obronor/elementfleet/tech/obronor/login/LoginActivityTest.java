/*
 * Runs the login screen under Robolectric against a stub login service seeded through
 * SignInFixture and Store, with the fixture reset before each test. Each test launches the app,
 * signs in through the fixture helpers and checks where the reply leads: home, password change,
 * security questions or terms. It also checks the stored session token, the encrypted role flags,
 * the field and password errors, and the login language that is remembered in shared preferences.
 */
package obronor.elementfleet.tech.obronor.login;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.database.DatabaseHelper;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.securityquestion.SecurityQuestionActivity;
import obronor.elementfleet.tech.obronor.termscondition.TermsAndConditionActivity;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import stubserver.LoginApi;
import stubserver.Store;

import static obronor.elementfleet.tech.obronor.login.SignInFixture.PASSWORD;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.click;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.error;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.logIn;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.text;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Resets the fixture so that each test seeds only its own users.
     */
    @Before
    public void seed() throws Exception {
        SignInFixture.reset();
    }

    /**
     * A correct password lands on BaseActivity and stores a short token that the stub maps back to
     * the user's login.
     */
    @Test
    public void passwordLoginStoresTheSessionAndOpensHome() throws Exception {
        JSONObject user = SignInFixture.user("jdriver");
        Activity login = TestApp.launch();

        Activity home = logIn(login, "jdriver", PASSWORD);

        assertTrue(home instanceof BaseActivity);
        assertEquals(user.getString("login"), LoginApi.loginForShortToken(SignInFixture.storedShortToken()));
        // the next screen is opened once, after the eligibility reply
        long end = System.currentTimeMillis() + 1000;
        // Waits a full second of wall time for any further reply handling, then checks that no
        // other activity was started; a second start would mean the next screen opened twice.
        TestApp.waitUntil(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * Setting only hasMVR to true must show up in HASMVR. Each role column holds an encrypted
     * value, so it is decrypted with AesIvCipher before comparing.
     */
    @Test
    public void loginStoresEachRoleFlagInItsOwnColumn() throws Exception {
        SignInFixture.user("jdriver").getJSONObject("roles").put("hasMVR", "true");
        Activity home = logIn(TestApp.launch(), "jdriver", PASSWORD);
        try (Cursor row = new DatabaseHelper(home).getReadableDatabase()
                .rawQuery("SELECT HASMVR, HASDIBASE, HASACCIDENTS FROM ROLES_DETAIL", null)) {
            // Login has written a row to the roles table.
            assertTrue(row.moveToFirst());
            assertEquals("true", AesIvCipher.decryptString("AES", row.getString(0)));
            // HASDIBASE is expected true and HASACCIDENTS false from the user's other role values,
            // showing that each flag goes to its own column.
            assertEquals("true", AesIvCipher.decryptString("AES", row.getString(1)));
            assertEquals("false", AesIvCipher.decryptString("AES", row.getString(2)));
        }
    }

    /**
     * Pressing login with both fields empty sets an error on each input layout; a wrong password
     * then shows the attempt count before the message.
     */
    @Test
    public void emptyFieldsAndWrongPasswordShowTheirErrors() throws Exception {
        SignInFixture.user("jdriver");
        Activity login = TestApp.launch();

        click(login, R.id.activity_login_btn_login);
        assertEquals(login.getString(R.string.error_msg_choose_username), error(login, R.id.activity_login_input_user_name));
        assertEquals(login.getString(R.string.error_msg_choose_password), error(login, R.id.activity_login_input_password));

        type(login, R.id.activity_login_edt_user_name, "jdriver");
        type(login, R.id.activity_login_edt_password, "Wrong2024");
        click(login, R.id.activity_login_btn_login);
        // The prefix (1/5) marks this as the first counted failed attempt.
        String expected = "(1/5)" + login.getString(R.string.error_username_or_password);
        TestApp.waitUntil(() -> expected.equals(text(login, R.id.tv_error_msg_prompt)));
    }

    /**
     * Seeds three users whose replies lead away from home: a forced password change, no security
     * answers, and pending terms. Each one signs in from a fresh login activity.
     */
    @Test
    public void replyRoutesToPasswordChangeSecurityQuestionsOrTerms() throws Exception {
        JSONObject forced = SignInFixture.user("forced");
        forced.put("changePwdInd", "true");
        // This user is inserted directly with LoginApi.newUser rather than through the fixture,
        // and its login is expected to go to SecurityQuestionActivity.
        Store.insert("users", LoginApi.newUser("noanswers", PASSWORD, "Rivera", "noanswers@fleet.example"));
        SignInFixture.user("newterms");
        // A TNC document makes the terms screen come up for the newterms user; it is removed at
        // the end of the test.
        Store.insert("documents", new JSONObject().put("docType", "TNC").put("data", "<p>Terms</p>"));

        assertTrue(logIn(TestApp.launch(), "forced", PASSWORD) instanceof ChangePasswordActivity);
        // Builds a new login activity for each sign-in, since the previous one has already moved
        // on.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(logIn(login, "noanswers", PASSWORD) instanceof SecurityQuestionActivity);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(logIn(login, "newterms", PASSWORD) instanceof TermsAndConditionActivity);
        Store.remove("documents", d -> "TNC".equals(d.optString("docType")));
    }

    /**
     * Choosing a language swaps the screen texts, turns the link into an English link, saves a
     * dialect code, and carries over to a newly built login activity. Tapping the same link again
     * returns to English.
     */
    @Test
    public void languageLinksSwitchTheLoginScreenAndAreRemembered() throws Exception {
        Activity login = TestApp.launch();

        // The English texts are captured first so the round trip can be compared with them.
        List<String> english = texts(login);
        click(login, R.id.activity_login_tv_french_lang_selection);
        assertEquals("Carburant", text(login, R.id.txtfuel));
        assertEquals(Arrays.asList("Connexion", "Nom d'utilisateur", "Mot de passe", "Nom d'utilisateur oubli\u00e9?",
                "Mot de passe oubli\u00e9?", "Se connecter", "Nouveau compte"), texts(login));
        assertEquals(login.getString(R.string.english), text(login, R.id.activity_login_tv_french_lang_selection));
        // French is saved as dialect code 3 under phhDialectCd.
        assertEquals("3", login.getSharedPreferences("Login_Language_Selected", Context.MODE_PRIVATE)
                .getString("phhDialectCd", ""));
        // A newly built activity reads the saved choice and starts in French.
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Carburant", ((TextView) again.findViewById(R.id.txtfuel)).getText().toString());
        assertEquals(texts(login), texts(again));

        // From French, the Spanish link switches straight to Spanish.
        click(login, R.id.activity_login_tv_spanish_lang_selection);
        assertEquals("Gasolinera", text(login, R.id.txtfuel));
        assertEquals(Arrays.asList("Inicio de sesi\u00f3n", "Nombre de usuario", "Contrase\u00f1a",
                "\u00bfOlvid\u00f3 su nombre de usuario?", "\u00bfOlvid\u00f3 su contrase\u00f1a?", "Iniciar sesi\u00f3n",
                "Nueva cuenta"), texts(login));
        assertEquals(login.getString(R.string.english), text(login, R.id.activity_login_tv_spanish_lang_selection));

        // Tapping the Spanish link again, while it reads English, restores English and saves code
        // 1.
        click(login, R.id.activity_login_tv_spanish_lang_selection);
        assertEquals("Fuel", text(login, R.id.txtfuel));
        assertEquals(english, texts(login));
        assertEquals("1", login.getSharedPreferences("Login_Language_Selected", Context.MODE_PRIVATE)
                .getString("phhDialectCd", ""));
    }

    /** The login screen's texts read from resources: title, the two hints, both links and both buttons. */
    private static List<String> texts(Activity login) {
        // The two hints are read from the TextInputLayouts, not from the EditTexts inside them.
        return Arrays.asList(text(login, R.id.activity_login_tv_name),
                ((TextInputLayout) login.findViewById(R.id.activity_login_input_user_name)).getHint().toString(),
                ((TextInputLayout) login.findViewById(R.id.activity_login_input_password)).getHint().toString(),
                text(login, R.id.activity_login_tv_forgot_user_name), text(login, R.id.activity_login_tv_forgot_password),
                text(login, R.id.activity_login_btn_login), text(login, R.id.activity_login_btn_new_account));
    }
}
