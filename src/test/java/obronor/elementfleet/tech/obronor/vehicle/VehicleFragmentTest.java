/*
 * Covers the vehicle tab. The number and titles of the child tabs depend on each vehicle's
 * maintenance flag and recall count. Choosing a card records its unit in shared preferences. The
 * info page shows the garaged address, the toll device and the assignment dates from seeded rows.
 * Each test calls seed before openVehicles, and the After method clears the spinner property that
 * seed sets.
 */
package obronor.elementfleet.tech.obronor.vehicle;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elementfleet.obronor.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.vehicle.vehicleinfo.childinfo.VehicleChildInfoFragment;
import stubserver.Store;

import static obronor.elementfleet.tech.obronor.vehicle.VehicleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The vehicle tab: the driver's vehicle cards, picking one, its tabs and its info page. */
@RunWith(RobolectricTestRunner.class)
public class VehicleFragmentTest {

    @After
    public void tearDown() {
        restoreSpinners();
    }

    @Test
    public void pickingTheSecondVehicleShowsItsTabsAndInfo() throws Exception {
        // The first vehicle has maintenance and recalls and the second has neither, so picking the
        // second must shrink the set of tabs.
        seed("FA", vehicle("U100", "FORD", "F150", "2021", "ABC123", true, 1, 1),
                vehicle("U200", "TOYOTA", "CAMRY", "2020", "XYZ789", false, 0, 0));
        Store.insert("garagedAddresses", new JSONObject().put("astId", "AU200").put("garageLocAddrLine1", "12 Elm St")
                .put("garageLocAddrLine2", " ").put("garageLocCityNm", "Austin").put("garageLocStProvAbbr", "TX")
                .put("garageLocPostcode", "787010001").put("garageLocCntyNm", "USA"));
        // The toll program is keyed by unit U200 and holds one device, whose number TX-998 the
        // info page must show.
        Store.insert("tollPrograms", new JSONObject().put("unitNumber", "U200").put("contractType", "T9")
                .put("unitProgramMaterialDetailsList", array(new JSONObject().put("tollsDeviceReqDt", "2022-01-05 00:00:00")
                        .put("deviceReqStaDesc", "SHIPPED").put("deviceTypDesc", "Transponder").put("tollsDeviceNumber", "TX-998")
                        .put("shipToPersonFirstNm", "Dana").put("shipToPersonLastNm", "Reyes").put("shipToAddressLine1", "12 Elm St")
                        .put("shipToAddressLine2", "").put("city", "Austin").put("stateOrProvince", "TX").put("postalCdeOrProvince", "78701"))));

        BaseActivity home = openVehicles(2);
        // Position 1 is the second card, U200.
        tapCard(home, 1);

        // The Toyota has no maintenance program and no recall: Info, Registration, Service Card, Insurance.
        ViewPager tabs = home.findViewById(R.id.fragment_vehicle_viewpager_vehicle_children);
        assertEquals(4, tabs.getAdapter().getCount());
        assertEquals("Insurance", tabs.getAdapter().getPageTitle(3).toString());
        // The selected unit is read from the app's preferences under selectedVehicleUnitNumber;
        // the empty default makes a missing key fail the equality instead of throwing.
        assertEquals("U200", home.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE)
                .getString("selectedVehicleUnitNumber", ""));

        VehicleChildInfoFragment info = openTab(home, 0, VehicleChildInfoFragment.class);
        View page = info.getView();
        // The address and the toll device come from two different seeded tables, so the wait
        // covers both before the fixed fields are checked.
        TestApp.waitUntil(() -> text(page, R.id.tv_vehicle_garaged_address).contains("12 Elm St")
                && text(page, R.id.tv_vehicle_info_toll_management_transponder_id).equals("TX-998"));
        assertEquals("U200", text(page, R.id.tv_vehicle_unit_number));
        // The text is built from the row's modYr, prodLine and model fields, in that order,
        // separated by single spaces.
        assertEquals("2020 TOYOTA CAMRY", text(page, R.id.tv_year_make_model));
        assertEquals(View.VISIBLE, page.findViewById(R.id.toll_management_card).getVisibility());
    }

    @Test
    public void aVehicleWithMaintenanceAndRecallsGetsSixTabs() throws Exception {
        // Maintenance true with two recalls gives six tabs: Maintenance at 4 and Recall at 5,
        // after the four common ones.
        seed("FA", vehicle("U100", "FORD", "F150", "2021", "ABC123", true, 2, 1));
        BaseActivity home = openVehicles(1);
        ViewPager tabs = home.findViewById(R.id.fragment_vehicle_viewpager_vehicle_children);
        TestApp.waitUntil(() -> tabs.getAdapter() != null && tabs.getAdapter().getCount() == 6);
        assertEquals("Maintenance", tabs.getAdapter().getPageTitle(4).toString());
        assertEquals("Recall", tabs.getAdapter().getPageTitle(5).toString());
        // vehicleArray stores the vehicle list as one string; finding U100 in it shows the loaded
        // list was saved.
        assertTrue(home.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE)
                .getString("vehicleArray", "").contains("U100"));
    }
    @Test
    public void assignDatesWithoutATimeStillShowOnTheInfoPage() throws Exception {
        // The assign dates are replaced with plain dates without a time part, unlike the default
        // asgnFromDate from vehicle(), which carries 00:00:00.
        seed("FA", vehicle("U100", "FORD", "F150", "2021", "ABC123", false, 0, 0)
                .put("asgnFromDate", "2021-03-04").put("asgnToDate", "2022-03-31"));
        Store.insert("garagedAddresses", new JSONObject().put("astId", "AU100").put("garageLocAddrLine1", "12 Elm St")
                .put("garageLocAddrLine2", " ").put("garageLocCityNm", "Austin").put("garageLocStProvAbbr", "TX")
                .put("garageLocPostcode", "787010001").put("garageLocCntyNm", "USA"));
        BaseActivity home = openVehicles(1);
        View page = openTab(home, 0, VehicleChildInfoFragment.class).getView();
        // The garaged address serves only as a sign that the info page has loaded.
        TestApp.waitUntil(() -> text(page, R.id.tv_vehicle_garaged_address).contains("12 Elm St"));
        // The page shows the day without its leading zero, then the short month name, then the
        // year: day 04 becomes 4 and month 03 becomes Mar.
        assertEquals("4 Mar 2021", text(page, R.id.tv_vehicle_assign_from_date));
        assertEquals("31 Mar 2022", text(page, R.id.tv_vehicle_assign_to_date));
    }
}
