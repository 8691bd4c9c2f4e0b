/*
 * Seeds a native survey card with a question, a mandatory text input and a Send button whose cta
 * is submit. It checks that Send starts disabled, becomes enabled once text is typed, and that
 * clicking it stores the typed answer as a user attribute in SessionManager.
 */
package abbi.io.abbisdk.display;

import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.SdkTestApp;
import abbi.io.abbisdk.SessionManager;
import abbi.io.abbisdk.TextInputWidget;
import obronor.elementfleet.tech.obronor.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A native survey with a required text answer: its submit button refuses (is off) while the answer is
 * empty, and once answered the submit stores the answer as the user's attribute.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class NativeSurveyTest {

    @BeforeClass
    public static void seed() throws Exception {
        DisplayStand.app();
        DisplayStand.campaign(501, "Service survey", "NATIVE_SURVEY", DisplayStand.card(
                new JSONObject().put("width", "300").put("height", "300"),
                new JSONObject().put("type", "text").put("text", "How was your service visit?").put("cta_id", 10),
                new JSONObject().put("type", "input").put("inputType", "text").put("mandatory", true)
                        .put("hint", "Your answer").put("cta_id", 11),
                new JSONObject().put("type", "btn").put("text", "Send").put("cta", "abbi://submit").put("cta_id", 12)));
    }

    @Test
    public void requiredAnswerGatesSubmitAndBecomesAttribute() throws Exception {
        TestApp.launch();
        TestApp.waitUntil(() -> DisplayStand.text("Send") != null);
        TextView send = DisplayStand.text("Send");
        EditText answer = DisplayStand.input();
        // DisplayStand.input returns the first EditText whose class is in an abbi package, so this
        // checks that it is the SDK's own input widget and not an app field.
        assertTrue(answer instanceof TextInputWidget);
        assertFalse(send.isEnabled());

        answer.setText("Quick and friendly");
        // waitUntil runs the main looper until Send is enabled, so the change does not have to
        // take effect inside setText itself.
        TestApp.waitUntil(send::isEnabled);
        send.performClick();

        // The key's parts match campaign id 501, the input's cta_id 11 and its inputType text.
        String key = "survey_501_11_text";
        TestApp.waitUntil(() -> "Quick and friendly".equals(SessionManager.getInstance().getUserAttributes().getAttribute(key)));
        assertEquals("Quick and friendly", SessionManager.getInstance().getUserAttributes().getAttribute(key));
    }
}
