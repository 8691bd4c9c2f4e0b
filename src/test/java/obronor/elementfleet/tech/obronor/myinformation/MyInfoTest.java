/*
 * Signs in through AccountSession, seeds records into the stub server's Store, and drives the My
 * Information screens (profile, address edit, alternate contact, vehicle move, MVR, policies,
 * violations) through their views. Seed helpers insert JSON rows and return them; several tests
 * hold the returned row and read it later to see what the server saved. Screen changes and server
 * replies arrive asynchronously, so nearly every step waits with TestApp.waitUntil on a view or on
 * the Store. Some tests also check StubServer.LOG to see which requests were sent. The address
 * tests must call seedAddressData before sign-in so the zip suggestion for 60601 and the
 * address-update policy exist.
 */
package obronor.elementfleet.tech.obronor.myinformation;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elementfleet.obronor.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.application.XFDApplication;
import stubserver.Store;
import stubserver.StubServer;

import static obronor.elementfleet.tech.obronor.myinformation.AccountSession.click;
import static obronor.elementfleet.tech.obronor.myinformation.AccountSession.shown;
import static obronor.elementfleet.tech.obronor.myinformation.AccountSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My Information: profile, address change, alternate contact, vehicles, MVR, policies and violations. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class MyInfoTest {

    /**
     * withContacts false leaves alternate email and phone empty, which is what makes the profile
     * offer the add-alternate button; the row is returned so callers can watch fields the server
     * rewrites.
     */
    private static JSONObject seedDriver(String psnId, boolean withContacts) throws Exception {
        return Store.insert("drivers", new JSONObject().put("psnId", psnId).put("firstName", "Pat").put("lastName", "Lee")
                .put("emailAddress", "pat.lee@fleet.example").put("alternateAddress", withContacts ? "pat@home.example" : "")
                .put("phoneNumber", withContacts ? "5551234567" : "").put("addrLine1", "10 Oak St").put("addrLine2", "")
                .put("city", "Springfield").put("state", "IL").put("county", "Sangamon").put("postalCode", "62701")
                .put("clientNumber", "4410").put("recordNumber", "R-77").put("breakdown", "1").put("bkdnNm", "Sales")
                .put("driverAddrUpdateFeature", "true"));
    }

    /** Stores the driver and one policy with one statement and its file name; returns the policy's id. */
    private static String seedPolicy(AccountSession s) throws Exception {
        seedDriver(s.psnId(), true);
        // Deriving the id from psnId gives each signed-in session its own policy name and file
        // name, so rows from other tests cannot match the lookups.
        String policyId = "P" + s.psnId();
        Store.insert("policies", new JSONObject().put("corpCode", "FA").put("policyId", policyId).put("policyName", "Safe driving " + policyId)
                .put("title", "Safe driving").put("publishingDate", "2024-01-02").put("disclaimer", "Read carefully")
                .put("policyDescription", "How we drive").put("policyStatements", new JSONArray().put("I drive safely"))
                .put("filePath", "/policies").put("fileName", policyId + ".pdf").put("policyType", "DRIVER").put("serviceName", "policy"));
        return policyId;
    }

    private static void seedAddressData() throws Exception {
        // Checking for the 60601 row first means a second call against the same Store adds no
        // duplicate zip, state or account-policy rows.
        if (Store.find("zipCodes", r -> r.optString("zipCode").equals("60601")) == null) {
            Store.insert("zipCodes", new JSONObject().put("zipCode", "60601").put("city_nm", "Chicago")
                    .put("cnty_prov_nm", "Cook").put("st_abbr", "IL").put("drvr_st_prov_abbr", "IL"));
            Store.insert("states", new JSONObject().put("countryCode", "US").put("stateCode", "IL").put("stateProvinceNm", "Illinois"));
            Store.insert("accountPolicies", new JSONObject().put("corpCode", "FA").put("clientNo", "4410")
                    .put("policyName", "addr_updt").put("value", "Yes").put("comments", "").put("addressOverride", "N"));
        }
    }

    private static MyInfoFragment2 openProfile(AccountSession s) throws Exception {
        s.openMore(R.string.more_fragment_myinfo_titile);
        MyInfoFragment2 profile = s.fragment(MyInfoFragment2.class);
        // The profile fills in only after the driver record comes back; waiting for a non-empty
        // client number keeps callers from reading blank fields.
        TestApp.waitUntil(() -> text(profile.getView(), R.id.tv_client_number).length() > 0);
        return profile;
    }

    /** Types the new address, takes the zip suggestion and submits. */
    private static void enterAddress(AccountSession s, View v, String line1) throws Exception {
        ((EditText) v.findViewById(R.id.edt_address_line_1)).setText(line1);
        ((EditText) v.findViewById(R.id.edt_city)).setText("Chicago");
        MyAutoCompleteTextView zip = v.findViewById(R.id.autoCompleteTextView1);
        zip.setText("60601");
        // The zip suggestions load asynchronously, so the adapter is given time to fill before
        // item 0 is chosen; choosing it is what fills the rest of the address from the zip row.
        TestApp.waitUntil(() -> zip.getAdapter().getCount() > 0);
        zip.getOnItemClickListener().onItemClick(null, null, 0, 0);
        s.idle();
        // Idling before submit lets the suggestion's effects on the other fields finish first; the
        // idle after lets the submit handler run.
        click(v, R.id.btn_submit_fields);
        s.idle();
    }

    @Test
    public void profileShowsDriverDetailsAndHeader() throws Exception {
        AccountSession s = AccountSession.signIn("DRIVER");
        seedDriver(s.psnId(), true);
        MyInfoFragment2 profile = openProfile(s);
        View v = profile.getView();
        assertEquals("4410", text(v, R.id.tv_client_number));
        assertEquals("R-77", text(v, R.id.tv_record_number));
        assertEquals("pat@home.example", text(v, R.id.edt_alternate_email));
        // The ten stored digits are shown grouped 3-3-4 with hyphens.
        assertEquals("555-123-4567", text(v, R.id.edt_alternate_phone));
        View header = s.fragment(MyInfoFragment.class).getView();
        assertEquals("Pat Lee", text(header, R.id.tv_my_info_driver_name));
        assertEquals("10 Oak St", text(header, R.id.tv_my_info_driver_address));
    }

    @Test
    public void addressChangeRefusesBlankLineThenSavesAndShowsNewAddress() throws Exception {
        seedAddressData();
        AccountSession s = AccountSession.signIn("DRIVER");
        JSONObject driver = seedDriver(s.psnId(), true);
        View v = openProfile(s).getView();
        // The edit link is tapped only after the server log shows the
        // checkSCPolicyForAddressUpdate request, so that request is made before the edit starts.
        TestApp.waitUntil(() -> StubServer.LOG.stream().anyMatch(l -> l.endsWith("checkSCPolicyForAddressUpdate")));
        click(v, R.id.tv_alternate_address_edit);
        ((EditText) v.findViewById(R.id.edt_address_line_1)).setText("");
        // Recording the log size here lets the check below look only at requests sent by this
        // submit.
        int sent = StubServer.LOG.size();
        click(v, R.id.btn_submit_fields);
        s.idle();
        assertTrue("a blank first line is refused", shown(v, R.id.tv_address_error_1));
        // A refused form must not send the address scrub request at all.
        assertFalse(StubServer.LOG.subList(sent, StubServer.LOG.size()).stream().anyMatch(l -> l.endsWith("addressScrubAndCheckVehPrompt")));

        enterAddress(s, v, "200 Main St");
        // The driver row is the one the server updates, so its new line, zip and city show what
        // was saved.
        TestApp.waitUntil(() -> driver.optString("addrLine1").equals("200 Main St"));
        assertEquals("60601", driver.optString("postalCode"));
        assertEquals("Chicago", driver.optString("city"));
        TestApp.waitUntil(() -> {
            // The fragment or its view may be missing while the screen is being replaced;
            // returning false keeps waiting instead of failing.
            try {
                return text(s.fragment(MyInfoFragment2.class).getView(), R.id.tv_driver_address).equals("200 Main St");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void addressTheScrubRejectsShowsItsMessageAndIsNotSaved() throws Exception {
        seedAddressData();
        AccountSession s = AccountSession.signIn("DRIVER");
        JSONObject driver = seedDriver(s.psnId(), true);
        View v = openProfile(s).getView();
        TestApp.waitUntil(() -> StubServer.LOG.stream().anyMatch(l -> l.endsWith("checkSCPolicyForAddressUpdate")));
        click(v, R.id.tv_alternate_address_edit);
        ((EditText) v.findViewById(R.id.edt_address_line_1)).setText("1 Nowhere Rd");
        ((EditText) v.findViewById(R.id.autoCompleteTextView1)).setText("99999");
        s.idle();
        click(v, R.id.btn_submit_fields);
        // Waiting for a message with a line break skips any earlier one-line dialog and stops on
        // the two-line scrub refusal.
        TestApp.waitUntil(() -> AccountSession.lastDialogMessage().contains("\n"));
        assertEquals("The address could not be verified.\nPlease check the address and try again.", AccountSession.lastDialogMessage());
        // After the refusal the stored driver still has the seeded first line.
        assertEquals("10 Oak St", driver.optString("addrLine1"));
    }

    @Test
    public void alternateContactIsSavedAndShownNext() throws Exception {
        AccountSession s = AccountSession.signIn("DRIVER");
        JSONObject driver = seedDriver(s.psnId(), false);
        View v = openProfile(s).getView();
        // The add button is checked because the driver was seeded without contacts.
        assertTrue(shown(v, R.id.btn_add_alternate));
        click(v, R.id.btn_add_alternate);
        View add = s.fragment(AddAlternateContactFragment.class).getView();
        ((EditText) add.findViewById(R.id.edt_add_alternate_email)).setText("pat.alt@home.example");
        click(add, R.id.btn_add_alternate_submit);
        TestApp.waitUntil(() -> driver.optString("alternateAddress").equals("pat.alt@home.example"));
        // ProgressDialog extends AlertDialog, so the extra check keeps this from stopping on a
        // progress spinner; only a showing confirmation dialog is clicked.
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        s.idle();
        TestApp.waitUntil(() -> {
            try {
                // The new email must appear on the profile once the confirmation is dismissed.
                return text(s.fragment(MyInfoFragment2.class).getView(), R.id.edt_alternate_email).equals("pat.alt@home.example");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void alternateContactRefusesAnInvalidEmail() throws Exception {
        AccountSession s = AccountSession.signIn("DRIVER");
        JSONObject driver = seedDriver(s.psnId(), false);
        click(openProfile(s).getView(), R.id.btn_add_alternate);
        View add = s.fragment(AddAlternateContactFragment.class).getView();
        ((EditText) add.findViewById(R.id.edt_add_alternate_email)).setText("pat.alt@home");
        click(add, R.id.btn_add_alternate_submit);
        s.idle();
        assertEquals("Please enter a valid email address.", String.valueOf(((TextInputLayout) add.findViewById(R.id.til_add_alternate_email)).getError()));
        // No save went through, so the field stays empty as seeded.
        assertEquals("", driver.optString("alternateAddress"));
    }

    @Test
    public void newAddressMovesTheChosenVehicle() throws Exception {
        seedAddressData();
        AccountSession s = AccountSession.signIn("DRIVER");
        JSONObject driver = seedDriver(s.psnId(), true);
        // One vehicle garaged at the driver's old address, so the vehicle list after the address
        // change has exactly one row to choose.
        JSONObject vehicle = Store.insert("driverVehicles", new JSONObject().put("psnId", s.psnId()).put("trdUnitNo", "U-9")
                .put("make", "Ford").put("newModel", "Escape").put("newModelYr", "2022").put("bkdn", "1")
                .put("garageLocAddrLine1", "10 Oak St").put("garageLocAddrLine2", "").put("garageLocCityNm", "Springfield")
                .put("garageLocCntyNm", "Sangamon").put("garageLocStProvAbbr", "IL").put("garageLocPostcode", "62701")
                .put("garageLocISOCntryCd", "US"));
        View v = openProfile(s).getView();
        TestApp.waitUntil(() -> StubServer.LOG.stream().anyMatch(l -> l.endsWith("checkSCPolicyForAddressUpdate")));
        click(v, R.id.tv_alternate_address_edit);
        enterAddress(s, v, "5 Lake Dr");
        View list = s.fragment(MultipleVehicleAddressFragment.class).getView();
        RecyclerView vehicles = list.findViewById(R.id.list_vehicle);
        // One child matches the single seeded vehicle; the row is checked before submit so that
        // vehicle is moved.
        TestApp.waitUntil(() -> vehicles.getChildCount() == 1);
        ((CheckBox) vehicles.getChildAt(0).findViewById(R.id.cb_vehicle_select)).setChecked(true);
        click(list, R.id.btn_submit_fields);
        // wait for the reply (it puts the profile back), else it lands in the next test
        TestApp.waitUntil(() -> !list.isAttachedToWindow());
        View profile = s.fragment(MyInfoFragment2.class).getView();
        TestApp.waitUntil(() -> text(profile, R.id.tv_driver_address).equals("5 Lake Dr"));
        // The chosen vehicle takes both the typed first line and the zip from the suggestion.
        assertEquals("5 Lake Dr", vehicle.optString("garageLocAddrLine1"));
        assertEquals("5 Lake Dr", driver.optString("addrLine1"));
        assertEquals("60601", vehicle.optString("garageLocPostcode"));
    }

    /**
     * Page titles are CharSequence, hence contentEquals; setCurrentItem without smooth scroll
     * switches at once, and a missing title fails the test with its name.
     */
    private static void showTab(AccountSession s, String title) throws Exception {
        ViewPager pager = s.fragment(MyInfoFragment.class).getView().findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (title.contentEquals(pager.getAdapter().getPageTitle(i))) {
                pager.setCurrentItem(i, false);
                s.idle();
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    @Test
    public void mvrTabSignsOnToTheDriverPortal() throws Exception {
        AccountSession s = AccountSession.signIn("DRIVER");
        // A clientName notification marked as migrated; visiting home is what writes
        // isClientMigrated into shared preferences, and the test waits for that before the MVR tab
        // uses it.
        Store.insert("notifications", new JSONObject().put("psnId", s.psnId()).put("module", "clientName")
                .put("clientName", "Sample Fleet").put("isClientMigrated", "true"));
        seedDriver(s.psnId(), true);
        s.home.selectNavigationItem(R.id.action_home);
        TestApp.waitUntil(() -> "true".equals(s.home.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", 0)
                .getString("isClientMigrated", "")));
        openProfile(s);
        showTab(s, s.home.getString(R.string.my_info_mvr_safety));
        click(s.fragment(MvrSafetyFragment.class).getView(), R.id.btn_mvr_gotodrivercare);
        // A one-element array lets the lambda store the intent, since captured locals must be
        // effectively final.
        final Intent[] browser = new Intent[1];
        TestApp.waitUntil(() -> (browser[0] = shadowOf(s.home).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        assertTrue(browser[0].getDataString().startsWith("https://portal.example/web/driver/"));
        // The portal address carries the driver's psnId followed by FA as path segments.
        assertTrue(browser[0].getDataString().contains("/" + s.psnId() + "/FA/"));
        // A stored driverCareLogins row shows the sign-on request reached the server before the
        // browser opened.
        assertFalse(Store.findAll("driverCareLogins", r -> true).isEmpty());
    }

    @Test
    public void policyIsAcknowledgedThenItsFileOpens() throws Exception {
        AccountSession s = AccountSession.signIn("PREMIUM");
        String policyId = seedPolicy(s);
        // The file content is stored Base64 with NO_WRAP; the test later compares the decoded
        // bytes written to disk.
        Store.insert("files", new JSONObject().put("fileName", policyId + ".pdf")
                .put("fileContent", Base64.encodeToString("%PDF-1.4 policy".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        // Storage permissions are granted up front so the download path does not stop at a
        // permission check.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        openProfile(s);
        showTab(s, s.home.getString(R.string.my_info_policy));
        View list = s.fragment(PolicyFragment.class).getView();
        TestApp.waitUntil(() -> AccountSession.findText(list, "Safe driving " + policyId) != null);
        AccountSession.findText(list, "Safe driving " + policyId).performClick();
        View detail = s.fragment(MyInfoPolicyFragment.class).getView();
        // Acknowledge stays disabled until the policy's one statement checkbox is ticked.
        assertFalse(detail.findViewById(R.id.btn_policy_acknowledge).isEnabled());
        ((CheckBox) ((LinearLayout) detail.findViewById(R.id.ll_policy_detail_statements)).getChildAt(0)).setChecked(true);
        click(detail, R.id.btn_policy_acknowledge);
        TestApp.waitUntil(() -> Store.find("policyAcks", r -> r.optString("policyId").equals(policyId)) != null);
        // The download icon appears in the list only once the acknowledgement is stored.
        TestApp.waitUntil(() -> shown(list.findViewById(R.id.rv_policy_recycler), R.id.iv_policydownload));
        click(list.findViewById(R.id.rv_policy_recycler), R.id.iv_policydownload);
        final Intent[] viewer = new Intent[1];
        TestApp.waitUntil(() -> (viewer[0] = shadowOf(s.home).getNextStartedActivity()) != null);
        assertEquals("application/pdf", viewer[0].getType());
        // a file:// address in the intent is refused from Android 7 on (targetSdk 34)
        assertEquals("content", viewer[0].getData().getScheme());
        assertTrue((viewer[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The download is expected under the app's external Downloads folder with the policy's
        // file name.
        File saved = new File(s.home.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), policyId + ".pdf");
        assertEquals("%PDF-1.4 policy", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void policyLeftBeforeItsAcknowledgementRepliesLeavesQuietly() throws Exception {
        AccountSession s = AccountSession.signIn("PREMIUM");
        String policyId = seedPolicy(s);
        openProfile(s);
        showTab(s, s.home.getString(R.string.my_info_policy));
        View list = s.fragment(PolicyFragment.class).getView();
        TestApp.waitUntil(() -> AccountSession.findText(list, "Safe driving " + policyId) != null);
        AccountSession.findText(list, "Safe driving " + policyId).performClick();
        MyInfoPolicyFragment detail = s.fragment(MyInfoPolicyFragment.class);
        ((CheckBox) ((LinearLayout) detail.getView().findViewById(R.id.ll_policy_detail_statements)).getChildAt(0)).setChecked(true);
        // The listener flags the savePolicyAck request when it finishes; |= keeps the flag set
        // once later requests finish.
        boolean[] finished = new boolean[1];
        XFDApplication.getInstance().getRequestQueue().addRequestFinishedListener(r -> finished[0] |= r.getUrl().endsWith("savePolicyAck"));
        click(detail.getView(), R.id.btn_policy_acknowledge);
        // the stand-in has the acknowledgement, its reply waits on the main looper until Back is done
        for (int i = 0; i < 500 && Store.find("policyAcks", r -> r.optString("policyId").equals(policyId)) == null; i++) {
            Thread.sleep(20);
        }
        s.home.onBackPressed();
        TestApp.waitUntil(() -> finished[0]);
        // Once the late reply is handled, the detail has been removed and is not brought back.
        assertFalse(detail.isAdded());
        TestApp.waitUntil(() -> shown(list.findViewById(R.id.rv_policy_recycler), R.id.iv_policydownload));
    }

    @Test
    public void violationsListOpensTheViolationDetail() throws Exception {
        AccountSession s = AccountSession.signIn("DRIVER");
        seedDriver(s.psnId(), true);
        Store.insert("violations", new JSONObject().put("psnId", s.psnId()).put("violationNumber", "V-100")
                .put("vioDt", "2024-03-07 10:15:00").put("vioAmt", "75.5").put("vioType", "Parking").put("statusType", "Open")
                .put("vioCityNm", "Chicago").put("tagNo", "ABC123").put("firstNm", "Pat").put("lastNm", "Lee")
                .put("vendorWEB", "pay.example").put("docNm", "ticket.pdf").put("docPathFileNm", "/v/ticket.pdf"));
        openProfile(s);
        showTab(s, s.home.getString(R.string.my_info_violation));
        View list = s.fragment(ViolationsFragment.class).getView();
        RecyclerView rows = list.findViewById(R.id.rv_violations_recycler);
        // Waits for an adapter holding exactly the one seeded violation before tapping its row.
        TestApp.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        s.tapRow(rows, 0);
        View detail = s.fragment(ViolationDetailFragment.class).getView();
        assertEquals("V-100", text(detail, R.id.tv_violation_detail_number));
        // The stored amount 75.5 is shown with a dollar sign and two decimals.
        assertEquals("$75.50", text(detail, R.id.tv_violation_detail_amount));
        assertEquals("Parking", text(detail, R.id.tv_violation_detail_type));
    }
}
