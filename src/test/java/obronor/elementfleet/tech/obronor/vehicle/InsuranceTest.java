/*
 * Checks the insurance tab of the second of two vehicles. The insurance profile and garaged
 * address are seeded under asset AU200, and the tab must show that email and address. A postal
 * request without a country is refused before anything is sent. An email request then reaches the
 * store, and its work request number appears in the confirmation text. seed runs before
 * openVehicles, and the After method undoes the spinner property seed sets.
 */
package obronor.elementfleet.tech.obronor.vehicle;

import android.view.View;

import com.elementfleet.obronor.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.vehicle.insurance.InsuranceFragment;
import stubserver.Store;

import static obronor.elementfleet.tech.obronor.vehicle.VehicleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The insurance tab: requesting an insurance card gives a work request number. */
@RunWith(RobolectricTestRunner.class)
public class InsuranceTest {

    @After
    public void tearDown() {
        // seed turns on robolectric.useRealSpinnerSelection for the whole JVM; clearing it after
        // each test keeps later tests on the default spinner behaviour even when this one fails.
        restoreSpinners();
    }

    @Test
    public void anInsuranceCardRequestGetsAWorkRequestNumber() throws Exception {
        // vehicle() builds astId by prefixing A to the unit, so U200 becomes AU200, the key that
        // the profile and garaged address rows below use.
        seed("FA", vehicle("U100", "FORD", "F150", "2021", "ABC123", false, 0, 0),
                vehicle("U200", "TOYOTA", "CAMRY", "2020", "XYZ789", false, 0, 0));
        JSONObject address = new JSONObject().put("addrLine1", "12 Elm St").put("addrLine2", " ").put("cityNm", "Austin")
                .put("stProvAbbr", "TX").put("postcode", "787010001");
        Store.insert("insuranceProfiles", new JSONObject().put("astId", "AU200").put("email", "dana@example.com")
                .put("phone", "5125550100").put("eligibleInfo", array(address))
                .put("regInfo", array(new JSONObject().put("odometer", "12000").put("regExprtnDt", "2026-05-31").put("ttlOwn", "LESSOR"))));
        Store.insert("garagedAddresses", new JSONObject().put("astId", "AU200").put("garageLocAddrLine1", "12 Elm St")
                .put("garageLocAddrLine2", " ").put("garageLocCityNm", "Austin").put("garageLocStProvAbbr", "TX")
                .put("garageLocPostcode", "787010001").put("garageLocCntyNm", "USA").put("newUnitNo", 200));

        // openVehicles(2) waits for both cards, and tapCard(home, 1) selects U200. Index 3 is
        // Insurance for a vehicle without maintenance or recalls.
        BaseActivity home = openVehicles(2);
        tapCard(home, 1);
        View page = openTab(home, 3, InsuranceFragment.class).getView();
        // Both fields are filled from the seeded rows, so nothing is pressed until each shows its
        // value.
        TestApp.waitUntil(() -> text(page, R.id.tv_userEmail).equals("dana@example.com")
                && text(page, R.id.et_addressline_1).equals("12 Elm St"));

        // The harmless mistake: postal mail without a country shows the country error and sends nothing.
        page.findViewById(R.id.postalRadioBtn).performClick();
        page.findViewById(R.id.btn_requestCard).performClick();
        // The visible country error together with an empty insuranceRequests table shows that the
        // check runs before any request is made.
        assertEquals(View.VISIBLE, page.findViewById(R.id.spinner_error_text_view).getVisibility());
        assertEquals(0, Store.table("insuranceRequests").size());

        // Switching to email drops the country requirement, so the same button now sends the
        // request.
        page.findViewById(R.id.emailRadioBtn).performClick();
        page.findViewById(R.id.btn_requestCard).performClick();
        TestApp.waitUntil(() -> page.findViewById(R.id.rl_confirmationText).getVisibility() == View.VISIBLE);
        JSONObject sent = Store.table("insuranceRequests").get(0);
        assertEquals("U200", sent.getString("unitNo"));
        // mail is no because email delivery was chosen.
        assertEquals("no", sent.getString("mail"));
        // The confirmation is matched against the number the store recorded rather than a fixed
        // value.
        assertTrue(text(page, R.id.tv_confirmationText).contains(sent.getString("workRequestNumber")));
    }
}
