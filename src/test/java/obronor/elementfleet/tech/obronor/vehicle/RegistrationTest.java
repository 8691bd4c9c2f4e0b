/*
 * Exercises the registration tab of the vehicle screen under Robolectric against stub tables in
 * Store. Each test seeds a vehicle, two states and one registration row, then opens the tab and
 * waits for the plate to appear. The tests cover editing the plate and expiry, listing a pending
 * renewal's prerequisites, asking for a document by the vehicle's dan, and requesting a duplicate
 * registration. After each user action the test waits for the matching Store table to gain a row,
 * checks the fields sent, and then checks what the page shows after the dialog is confirmed.
 */
package obronor.elementfleet.tech.obronor.vehicle;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.elementfleet.obronor.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.vehicle.vehicleinfo.VehicleChildRegistrationFragment;
import stubserver.Store;

import static obronor.elementfleet.tech.obronor.vehicle.VehicleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The registration tab: the record, a plate and expiry edit, and a duplicate registration request. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @After
    public void tearDown() {
        // Runs after every test so whatever restoreSpinners puts back is in place before the next
        // test starts.
        restoreSpinners();
    }

    private static void seedRegistration() throws Exception {
        // Two states are seeded so the duplicate-registration spinner has a different state to
        // pick than the record's Texas.
        seed("FA", vehicle("U100", "FORD", "F150", "2021", "ABC123", false, 0, 0));
        Store.insert("states", new JSONObject().put("countryCode", "US").put("stateCode", "TX")
                .put("stateDescription", "Texas").put("stateProvinceNm", "Texas"));
        Store.insert("states", new JSONObject().put("countryCode", "US").put("stateCode", "OK")
                .put("stateDescription", "Oklahoma").put("stateProvinceNm", "Oklahoma"));
        // The edit and duplicate flags are the strings "true", not booleans. The address, contact
        // and account fields are what the duplicate request later copies into its payload.
        Store.insert("registrations", new JSONObject().put("unitNo", "U100").put("tagNumber", "ABC123")
                .put("registrationState", "TX").put("registrationStateDesc", "Texas").put("expirationDate", "2026-05-31")
                .put("inProgram", "Yes").put("licencePlateEdit", "true").put("duplicateAllowed", "true")
                .put("statusCode", "ACTIVE").put("exteriorColor", "Blue").put("addrLine1", "12 Elm St").put("cityNm", "Austin")
                .put("postcode", "78701").put("stProvAbbr", "TX").put("odometer", "12000").put("phone", "5125550100")
                .put("email", "dana@example.com").put("firstNm", "Dana").put("lastNm", "Reyes").put("corpCd", "FA")
                .put("cliNo", CLIENT).put("orgId", "O1").put("bkdn", "B1").put("ttlOwn", "LESSOR").put("countryCode", "US"));
    }

    private static View openRegistration(BaseActivity home) throws Exception {
        // Opens tab index 1 and waits until the seeded plate is shown, so the record has loaded
        // before any edit starts.
        View page = openTab(home, 1, VehicleChildRegistrationFragment.class).getView();
        TestApp.waitUntil(() -> text(page, R.id.fragment_vehicle_child_registration_txt_license_plate_val).equals("ABC123"));
        return page;
    }

    @Test
    public void editedPlateAndExpiryAreWhatTheNextFetchShows() throws Exception {
        seedRegistration();
        BaseActivity home = openVehicles(1);
        View page = openRegistration(home);
        assertEquals("TX", text(page, R.id.fragment_vehicle_child_registration_txt_registration_state_val));

        // Switches the page into edit mode; the plate and expiry fields are looked up only after
        // this click.
        page.findViewById(R.id.txt_edit).performClick();
        EditText plate = page.findViewById(R.id.edtplate);
        EditText expiry = page.findViewById(R.id.edtexpiration_date);

        // The harmless mistake: an empty plate is refused on the phone and nothing is sent.
        plate.setText("");
        page.findViewById(R.id.btn_submit).performClick();
        TestApp.waitUntil(() -> true);
        assertEquals(View.VISIBLE, page.findViewById(R.id.txt_error_LicencePlate).getVisibility());
        // The empty plate is caught on the device; the licenceUpdates table stays empty, showing
        // no request was made.
        assertEquals(0, Store.table("licenceUpdates").size());

        plate.setText("NEW456");
        expiry.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so 6 is July and the field then reads "7/15/2027".
        picker.updateDate(2027, 6, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> expiry.getText().toString().equals("7/15/2027"));
        page.findViewById(R.id.btn_submit).performClick();
        // Also waits for a dialog other than the date picker, so that confirmLatestDialog acts on
        // the confirmation and not the picker.
        TestApp.waitUntil(() -> Store.table("licenceUpdates").size() == 1 && ShadowDialog.getLatestDialog() != picker);
        confirmLatestDialog();

        // After confirming, the page refreshes from the stub, which now holds the edited plate and
        // expiry.
        TestApp.waitUntil(() -> text(page, R.id.fragment_vehicle_child_registration_txt_license_plate_val).equals("NEW456"));
        assertEquals("7/15/2027", text(page, R.id.fragment_vehicle_child_registration_txt_registration_expiration_val));
    }

    /** A pending renewal (R77) with one pending and one completed prerequisite. */
    private static void seedPrerequisites() throws Exception {
        seedRegistration();
        // The renewal id R77 here is what both prerequisite rows point at, although the
        // prerequisites spell the key spinRenewalId.
        Store.table("registrations").get(0).put("regRenewalPending", "true").put("spinRenewalID", "R77");
        // An empty submitDt keeps this prerequisite pending. The next row has a date, which is why
        // only one pending row is expected.
        Store.insert("registrationPrerequisites", new JSONObject().put("spinRenewalId", "R77").put("preReqDesc", "Emissions test")
                .put("preReqLongDesc", "Take the vehicle to an emissions station").put("preReqType", "Verification").put("submitDt", ""));
        Store.insert("registrationPrerequisites", new JSONObject().put("spinRenewalId", "R77").put("preReqDesc", "Insurance proof")
                .put("preReqLongDesc", "Proof of insurance").put("preReqType", "Copy").put("submitDt", "2026-01-10"));
    }

    /** Opens the prerequisites of the registration page and returns the row of the pending one, once listed. */
    private static View pendingPrerequisite(View page) throws Exception {
        // The prerequisites section shows only for the pending renewal; the details link is
        // clicked once it is visible.
        TestApp.waitUntil(() -> page.findViewById(R.id.relpre_req).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.txtviewdetails).performClick();

        android.widget.ListView pending = page.findViewById(R.id.pending_list);
        // The wait needs the detail panel visible and exactly one pending row, the emissions test.
        TestApp.waitUntil(() -> page.findViewById(R.id.relative_pre_req).getVisibility() == View.VISIBLE
                && pending.getAdapter() != null && pending.getAdapter().getCount() == 1);
        // Row 0 is built straight from the adapter with no recycled view, so it does not depend on
        // the list having laid out children.
        return pending.getAdapter().getView(0, null, pending);
    }

    @Test
    public void thePendingRenewalsPrerequisitesAreListed() throws Exception {
        seedPrerequisites();
        BaseActivity home = openVehicles(1);
        View row = pendingPrerequisite(openRegistration(home));
        assertEquals("Emissions test", text(row, R.id.tv_pending_month));
        row.findViewById(R.id.btn_enter_mileage).performClick();
        // Tapping the row's button opens a dialog; its decor view holds the prerequisite's
        // description.
        assertEquals("Emissions test", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_showdname));
    }

    @Test
    public void continuingAVerificationAsksForTheVehiclesDocumentByItsDan() throws Exception {
        seedPrerequisites();
        // Adds a dan to the registration; the verification request is expected to carry exactly
        // this value.
        Store.table("registrations").get(0).put("dan", "D9001");
        BaseActivity home = openVehicles(1);
        pendingPrerequisite(openRegistration(home)).findViewById(R.id.btn_enter_mileage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
        TestApp.waitUntil(() -> Store.table("titleRequests").size() == 1);
        // A single titleRequests row shows one request was sent, and it carries the registration's
        // dan.
        assertEquals("D9001", Store.table("titleRequests").get(0).getString("dan"));
    }

    @Test
    public void duplicateRegistrationIsRequestedForTheChosenState() throws Exception {
        seedRegistration();
        BaseActivity home = openVehicles(1);
        View page = openRegistration(home);
        Button duplicate = page.findViewById(R.id.duplicate_registration_btn);
        // The button must be both visible and enabled before the click, since the seeded record
        // allows duplicates.
        TestApp.waitUntil(() -> duplicate.getVisibility() == View.VISIBLE && duplicate.isEnabled());
        duplicate.performClick();

        // The duplicate form replaces the page, so its views are looked up on the activity, not
        // the old page.
        TestApp.waitUntil(() -> home.findViewById(R.id.submit_btn) != null);
        View form = home.findViewById(R.id.scroll_view_duplicate_vehicle_registration);
        Spinner states = form.findViewById(R.id.fragment_vehicle_duplicate_registration_state_spinner);
        // The spinner holds three entries although only two states are seeded.
        TestApp.waitUntil(() -> states.getAdapter() != null && states.getAdapter().getCount() == 3);
        // The record's state (Texas) is preselected from the registration.
        assertEquals("Texas (TX)", states.getSelectedItem().toString());
        ((RadioButton) form.findViewById(R.id.registration_card)).setChecked(true);
        ((RadioButton) form.findViewById(R.id.first_class_mail)).setChecked(true);
        ((RadioButton) form.findViewById(R.id.primary_address)).setChecked(true);
        // Index 2 picks the Oklahoma entry, which the request sends as state "OK" and not the
        // preselected "TX".
        states.setSelection(2);
        form.findViewById(R.id.submit_btn).performClick();

        TestApp.waitUntil(() -> Store.table("duplicateRegistrations").size() == 1);
        JSONObject sent = Store.table("duplicateRegistrations").get(0);
        assertEquals("OK", sent.getString("state"));
        assertEquals("U100", sent.getString("unitNo"));
        // The unit number and address come from the registration record, not from the form.
        assertEquals("12 Elm St", sent.getString("addrLine1"));
        confirmLatestDialog();
        // After confirmation the duplicate button on the registration page is disabled.
        TestApp.waitUntil(() -> !duplicate.isEnabled());
        assertTrue(sent.getString("email").equals("dana@example.com"));
    }
}
