package obronor.elementfleet.tech.obronor.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import stubserver.LoginApi;
import stubserver.Store;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the sign-in screens: seeds the stand-in server's store, types, clicks, and follows the
 * screens the app opens.
 */
public final class SignInFixture {

    /**
     * Every account seeded by user() gets this password.
     */
    public static final String PASSWORD = "Secret2024";

    private SignInFixture() {
    }

    /** Empties the stand-in server's store and seeds the security question catalogue. */
    public static void reset() throws Exception {
        Store.clear();
        String[] questions = {"Name of your first pet?", "City you were born in?", "Your first car?", "Your best friend?"};
        for (int i = 0; i < questions.length; i++) {
            // The IDs run 11 to 14: i = 0 gives "11" for the pet question and i = 1 gives "12" for
            // the city question. user() answers exactly those two.
            Store.insert("securityQuestions", new JSONObject().put("questionID", String.valueOf(11 + i))
                    .put("question", questions[i]));
        }
    }

    /** Stores an account (with two saved security answers: "Rex" and "Paris") and returns its row. */
    public static JSONObject user(String realUserName) throws Exception {
        // The last name is always "Rivera", and the mail address is the user name plus
        // "@fleet.example".
        JSONObject user = Store.insert("users", LoginApi.newUser(realUserName, PASSWORD, "Rivera",
                realUserName + "@fleet.example"));
        // The sequence numbers "1" and "2" fix which question is asked first.
        answer(user, "11", "1", "Rex");
        answer(user, "12", "2", "Paris");
        return user;
    }

    public static void answer(JSONObject user, String questionId, String seq, String answer) throws Exception {
        Store.insert("securityAnswers", new JSONObject().put("login", user.getString("login"))
                .put("questionID", questionId).put("questionSEQNO", seq).put("answer", answer));
    }

    public static List<JSONObject> mail(String kind) {
        // optString returns "" when the kind is absent, so such rows never match a non-empty kind.
        return Store.findAll("outbox", r -> r.optString("kind").equals(kind));
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        TestApp.waitUntil(() -> true);
    }

    public static CharSequence error(Activity activity, int layoutId) {
        return ((TextInputLayout) activity.findViewById(layoutId)).getError();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Like TestApp.waitUntil, but also moves the clock on, so that layout passes (which deliver spinner
     * selections) run too.
     */
    public static void waitWithLayout(java.util.function.BooleanSupplier condition) throws InterruptedException {
        TestApp.waitUntil(() -> {
            // Advances the main looper by 20 ms on each poll.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** Waits until the activity starts another one, then starts that one and returns it. */
    public static Activity next(Activity from) throws Exception {
        // peek leaves the intent queued so that follow can start it.
        TestApp.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return TestApp.follow(from);
    }

    /** Types the credentials on the login screen and logs in; returns the screen the app opens. */
    public static Activity logIn(Activity login, String userName, String password) throws Exception {
        type(login, com.elementfleet.obronor.R.id.activity_login_edt_user_name, userName);
        type(login, com.elementfleet.obronor.R.id.activity_login_edt_password, password);
        click(login, com.elementfleet.obronor.R.id.activity_login_btn_login);
        return next(login);
    }

    /** The newest alert dialog on screen (not the progress spinner), or null. */
    public static Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Newest first. Dismissed dialogs, and dialogs that are not alert dialogs, such as the
        // progress spinner, are skipped.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d.isShowing() && (d instanceof android.support.v7.app.AlertDialog || d instanceof android.app.AlertDialog)) {
                return d;
            }
        }
        return null;
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the newest alert dialog. */
    public static void press(int which) throws Exception {
        // Waits until a dialog is showing, then looks it up again to press it.
        TestApp.waitUntil(() -> dialog() != null);
        Dialog d = dialog();
        // The app shows both support-library and platform alert dialogs.
        if (d instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        }
        TestApp.waitUntil(() -> true);
    }

    /** The short-term token the app stored at its last login. */
    public static String storedShortToken() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        // The preference key is stored encrypted, so the key is encrypted before lookup. A missing
        // entry yields "".
        return AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
    }
}
