/*
 * Drives a sign-in for a Canadian-corporation user against seeded terms and privacy documents.
 * Refusing the terms must only raise a dialog. The user then accepts both documents in order and
 * lands on the home activity. seed must run before the test so both document rows exist before
 * login. Afterwards the test checks the acceptance records in the store and in the local agreement
 * table.
 */
package obronor.elementfleet.tech.obronor.termscondition;

import android.app.Activity;
import android.database.Cursor;
import android.webkit.WebView;

import com.elementfleet.obronor.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.database.DatabaseHelper;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.login.SignInFixture;
import stubserver.Store;

import static obronor.elementfleet.tech.obronor.login.SignInFixture.PASSWORD;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.click;
import static obronor.elementfleet.tech.obronor.login.SignInFixture.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A Canadian driver accepts the terms and then the privacy policy, and goes home. */
@RunWith(RobolectricTestRunner.class)
public class TermsAndConditionActivityTest {

    @Before
    public void seed() throws Exception {
        // The reset comes before the inserts; reversed, anything the reset clears would take the
        // two documents with it.
        SignInFixture.reset();
        // Both rows are for Canada, in line with the corpCode CA the test sets; their data bodies
        // are the text that shown() is later searched for.
        Store.insert("documents", new JSONObject().put("docType", "TNC").put("country", "Canada").put("data", "<p>Terms of use</p>"));
        Store.insert("documents", new JSONObject().put("docType", "Policy").put("country", "Canada").put("data", "<p>Privacy policy</p>"));
    }

    /**
     * Returns the HTML last passed to the WebView through loadDataWithBaseURL, or an empty string
     * before any load, so the wait conditions can call contains() without a null check.
     */
    private static String shown(Activity terms) {
        WebView web = terms.findViewById(R.id.activity_terms_condition_webview_terms_n_condition);
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void termsThenPrivacyPolicyAreAcceptedAndStored() throws Exception {
        JSONObject user = SignInFixture.user("jdriver");
        user.put("corpCode", "CA");
        Activity terms = SignInFixture.logIn(TestApp.launch(), "jdriver", PASSWORD);
        assertTrue(terms instanceof TermsAndConditionActivity);
        // The page may load after the activity appears, so the test waits for the content rather
        // than checking it at once.
        TestApp.waitUntil(() -> shown(terms).contains("Terms of use"));

        // Disagree must not leave the screen; the dialog it raises is dismissed so the same
        // activity can go on to agree.
        click(terms, R.id.activity_terms_condition_btn_disagree);
        assertNotNull(SignInFixture.dialog());
        SignInFixture.dialog().dismiss();

        // The first agree replaces the WebView content with the privacy policy in the same
        // activity; only the second agree, on the same button, moves on to the home activity.
        click(terms, R.id.activity_terms_condition_btn_agree);
        TestApp.waitUntil(() -> shown(terms).contains("Privacy policy"));
        click(terms, R.id.activity_terms_condition_btn_agree);
        assertTrue(next(terms) instanceof BaseActivity);

        String login = user.getString("login");
        // One acceptance per document is expected in the store for this login, while the local
        // agreement table holds a single row.
        assertEquals(2, Store.findAll("acceptances", r -> r.optString("login").equals(login)).size());
        try (Cursor rows = new DatabaseHelper(terms).getReadableDatabase()
                .rawQuery("SELECT USERNAME FROM TERMS_CONDITION_AGREEMENT_DETAIL", null)) {
            assertEquals(1, rows.getCount());
        }
    }
}
