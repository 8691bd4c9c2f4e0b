/*
 * Exercises finding fuel stations and repair shops, as a guest from the login screen and as a
 * signed-in driver from the home screen's search tab. setUp puts three fuel stations and two
 * repair shops into the server's data through the shared fixture, and tests add drivers, vehicle
 * classes, known places and maintenance orders where they need them. Each test drives the screens
 * by clicks, waits for lists through rows and for server calls through andWaitFor, and checks the
 * names listed, the map markers and the intents handed to other apps. Several tests recreate the
 * activity to check that search screens and the search hub survive a rotation without duplicates
 * or lost state.
 */
package obronor.elementfleet.tech.obronor.findservices;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.elementfleet.obronor.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.bookappointment.MultipleVehicleFragment;
import obronor.elementfleet.tech.obronor.findservices.detail.FindServiceFuelFragment;
import obronor.elementfleet.tech.obronor.findservices.detail.FindServiceMapFragment;
import obronor.elementfleet.tech.obronor.findservices.detail.FindServicesFragment;
import obronor.elementfleet.tech.obronor.findservices.detail.RepairServicesFragment;
import obronor.elementfleet.tech.obronor.findservices.detail.SearchFilterFragment;
import obronor.elementfleet.tech.obronor.findservices.detail.ServiceDetailFragment;
import obronor.elementfleet.tech.obronor.findservices.model.FuelPrice;
import obronor.elementfleet.tech.obronor.findservices.model.ServiceStation;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.login.FindServiceActivity;
import obronor.elementfleet.tech.obronor.login.LoginActivity;
import obronor.elementfleet.tech.obronor.vehicle.maintenance.PmAcknowledgementFragment;
import stubserver.Store;
import stubserver.StubServer;

import static obronor.elementfleet.tech.obronor.findservices.ServicesFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding fuel and repair near a place, filtering, and opening a station, from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KnownPlaces.class)
public class FindServicesTest {

    @After
    public void tearDown() {
        done();
    }

    @Before
    public void setUp() throws Exception {
        reset();
        // Two stations sell Unleaded, the fuel picked at first, and one sells only Diesel; the
        // comment below places the 40 one outside the radius.
        fuelStation("North Fuel", 2, "Unleaded", "3.10", true);
        fuelStation("Diesel Depot", 4, "Diesel", "3.90", false);
        fuelStation("Far Fuel", 40, "Unleaded", "2.50", true);
        // The L1 shop serves CAR and offers LUB, the L2 shop serves TRH and offers BRA; the filter
        // test depends on these codes.
        repairShop("Quick Lube", "L1", 3, "LUB", "CAR", true);
        repairShop("Truck Works", "L2", 5, "BRA", "TRH", false);
    }

    /** Guest mode: find fuel, then find repair, from the login screen: the list and the map show what is near. */
    @Test
    public void guestFindsFuelAndRepairNearby() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.imgfindfuel).performClick();
        // TestApp.follow yields the activity that the click started.
        FindServiceActivity fuel = (FindServiceActivity) TestApp.follow(login);
        FindServicesFragment fuelScreen = fragment(fuel, FindServicesFragment.class);
        // Regular (unleaded) is the fuel picked at first; Far Fuel is outside the 10 mile radius.
        List<String> stations = rows(fuelScreen.getView(), R.id.recycler_view, R.id.name_textview, 1);
        assertEquals(Collections.singletonList("North Fuel"), stations);
        // Every marker except the device's own location is counted, leaving the one station
        // listed.
        assertEquals(1, markers((ViewGroup) fuelScreen.getView().findViewById(R.id.mapView)).stream()
                .filter(m -> !m.equals("Current Location")).count());

        login.findViewById(R.id.imgfindrepair).performClick();
        FindServiceActivity repair = (FindServiceActivity) TestApp.follow(login);
        FindServicesFragment repairScreen = fragment(repair, FindServicesFragment.class);
        // Both repair shops are near, so both are listed in this order.
        assertEquals(Arrays.asList("Quick Lube", "Truck Works"),
                rows(repairScreen.getView(), R.id.recycler_view, R.id.name_textview, 2));
    }

    /** Guest mode: turning the device keeps one guest search screen, which still lists what is near. */
    @Test
    public void guestFindServiceScreenOutlastsARotation() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.imgfindfuel).performClick();
        // Built from the intent the login click started, through an ActivityController so that
        // recreate can rotate it.
        ActivityController<FindServiceActivity> fuel = Robolectric.buildActivity(FindServiceActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        fragment(fuel.get(), FindServicesFragment.class);
        // recreate destroys and rebuilds the activity with its saved state, as a rotation does.
        fuel.recreate();
        FindServicesFragment screen = fragment(fuel.get(), FindServicesFragment.class);
        // Exactly one search fragment after the rebuild: the restored one must not be joined by a
        // fresh copy.
        assertEquals(1, fuel.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FindServicesFragment).count());
        assertEquals(Collections.singletonList("North Fuel"), rows(screen.getView(), R.id.recycler_view, R.id.name_textview, 1));
    }

    /** Signed in: stations near the device, then near an address picked in the search box. */
    @Test
    public void signedInFindsNearHereAndNearASearchedAddress() throws Exception {
        driver();
        // This station is absent from the first list, which shows three rows, and listed alone
        // after the second known place is picked.
        fuelStation("Round Rock Fuel", 20, "Unleaded", "3.00", false);
        // The place search knows two addresses; the second is HERE_LAT plus 20 / 69.0 degrees of
        // latitude.
        knownPlaces(address("Congress Ave", "Austin", "78701", HERE_LAT, HERE_LNG),
                address("Main St", "Round Rock", "78664", HERE_LAT + 20 / 69.0, HERE_LNG));
        BaseActivity home = signIn();
        home.bottomNavigationView.setSelectedItemId(R.id.action_find_services);
        FindServicesFragment screen = fragment(home, FindServicesFragment.class);
        // View all: unleaded fuel (the fuel picked at first) and the repair shops within 10 miles.
        assertEquals(Arrays.asList("North Fuel", "Quick Lube", "Truck Works"),
                rows(screen.getView(), R.id.recycler_view, R.id.name_textview, 3));

        EditText search = screen.getView().findViewById(R.id.places_autocomplete_search_input);
        search.setText("Round Rock");
        // The predictions list is the second child of the search box's parent.
        ListView predictions = (ListView) ((ViewGroup) search.getParent()).getChildAt(1);
        TestApp.waitUntil(() -> predictions.getAdapter() != null && predictions.getAdapter().getCount() == 1);
        predictions.performItemClick(null, 0, 0);
        // Waits until the log holds at least two /getSuppliers requests, counting the one made
        // when the screen opened, so the list read next follows the picked address.
        TestApp.waitUntil(() -> StubServer.LOG.stream().filter(l -> l.endsWith("/getSuppliers")).count() >= 2);
        List<String> near = rows(screen.getView(), R.id.recycler_view, R.id.name_textview, 1);
        assertEquals(Collections.singletonList("Round Rock Fuel"), near);
    }

    /** Filters: the fleet's vehicle class at first, then a fuel type, then another vehicle class and a repair, narrow the list. */
    @Test
    public void filtersNarrowTheResults() throws Exception {
        String psnId = driver();
        // The driver's vehicle class TRH is what the repair filter starts with, which leaves out
        // the CAR shops at L1 and L3.
        Store.insert("vehicleTypes", new JSONObject().put("psnId", psnId).put("prodClasCd", "TRH"));
        Store.insert("serviceCards", new JSONObject().put("personID", psnId));
        // The L3 shop serves CAR but offers only BRA, so the later service filter drops it.
        repairShop("Brake Barn", "L3", 6, "BRA", "CAR", true);
        BaseActivity home = signIn();
        home.bottomNavigationView.setSelectedItemId(R.id.action_find_services);
        FindServicesFragment screen = fragment(home, FindServicesFragment.class);
        View root = screen.getView();
        // The fleet's class (heavy trucks) is picked at first, so only the truck shop is listed.
        assertEquals(Arrays.asList("North Fuel", "Truck Works"), rows(root, R.id.recycler_view, R.id.name_textview, 2));

        // Fuel tab, diesel only.
        andWaitFor("/getSuppliers", () -> root.findViewById(R.id.linearfuel).performClick());
        root.findViewById(R.id.imgfilter).performClick();
        // One row tapped in the fuel list; Done must then send /getFuelSuppliers.
        tapRow(root, R.id.fuel_listview, 4);
        andWaitFor("/getFuelSuppliers", () -> root.findViewById(R.id.txt_done).performClick());
        assertEquals(Collections.singletonList("Diesel Depot"), rows(root, R.id.recycler_view, R.id.name_textview, 1));

        // Repair tab: cars instead of heavy trucks, and oil change: the brakes-only shop goes; the shop left can be booked.
        andWaitFor("/getSuppliers", () -> root.findViewById(R.id.linearrepair).performClick());
        // Back on repair the TRH class still holds, so only the truck shop returns.
        assertEquals(Collections.singletonList("Truck Works"), rows(root, R.id.recycler_view, R.id.name_textview, 1));
        root.findViewById(R.id.imgfilter).performClick();
        // Two taps on the vehicle class list and one on the service list, then Done, which must
        // send the request named below.
        tapRow(root, R.id.fragment_find_services_child_repair_list_vehicle_serviced, 4);
        tapRow(root, R.id.fragment_find_services_child_repair_list_vehicle_serviced, 1);
        tapRow(root, R.id.fragment_find_services_child_repair_list_service_available, 0);
        andWaitFor("/getMaintanceSuppliers", () -> root.findViewById(R.id.txt_done).performClick());
        assertEquals(Collections.singletonList("Quick Lube"), rows(root, R.id.recycler_view, R.id.name_textview, 1));
        RecyclerView list = root.findViewById(R.id.recycler_view);
        // The booking control shows on the one row left.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtappoinment1).getVisibility());
    }

    /** A station's detail: call and directions hand over to the phone and maps; booking opens the vehicle step. */
    @Test
    public void stationDetailCallsDirectsAndBooks() throws Exception {
        String psnId = driver();
        Store.insert("serviceCards", new JSONObject().put("personID", psnId));
        BaseActivity home = signIn();
        home.bottomNavigationView.setSelectedItemId(R.id.action_find_services);
        FindServicesFragment screen = fragment(home, FindServicesFragment.class);
        View root = screen.getView();
        root.findViewById(R.id.linearrepair).performClick();
        rows(root, R.id.recycler_view, R.id.name_textview, 2);
        // Clicking the row body, not its booking control, opens the station's detail.
        clickRow((RecyclerView) root.findViewById(R.id.recycler_view), 0, R.id.rowview_find_services);

        ServiceDetailFragment detail = fragment(home, ServiceDetailFragment.class);
        assertEquals("Quick Lube", ((android.widget.TextView) detail.getView().findViewById(R.id.fragment_find_services_child_item_tv_title)).getText().toString());
        detail.getView().findViewById(R.id.linear_call).performClick();
        Intent call = shadowOf(home).getNextStartedActivity();
        // The call intent carries the phone as bare digits after tel:.
        assertEquals("tel:5125550122", call.getDataString());
        detail.getView().findViewById(R.id.linear_directions).performClick();
        Intent directions = shadowOf(home).getNextStartedActivity();
        // The expected latitude is joined with Java's double-to-string form, so contains matches
        // only if the app writes the destination the same way.
        assertTrue(directions.getDataString().contains("daddr=" + (HERE_LAT + 3 / 69.0)));
        detail.getView().findViewById(R.id.linear_scheduleappt).performClick();
        // Booking from the detail opens the vehicle step.
        fragment(home, MultipleVehicleFragment.class);
    }

    /** From the vehicle tab's maintenance order, the work acknowledgement's supplier search: a shop is picked into the form. */
    @Test
    public void pickAShopForAWorkAcknowledgement() throws Exception {
        String psnId = driver();
        // The vehicle row carries spinAssetId 7100, which ties it to the schedule and order rows
        // below.
        Store.insert("personVehicles", new JSONObject().put("psnId", psnId).put("enterprisePsnId", psnId)
                .put("unitNo", "U100").put("astId", "AU100").put("tagIssStCd", "TX").put("tagNo", "ABC123").put("model", "F150")
                .put("vin", "VINU100").put("modYr", "2021").put("prodLine", "FORD").put("nmpl", "F150")
                .put("vehicleImage", "").put("vehicleImageGray", "").put("status", "ACTIVE").put("agentStatus", "ACTIVE")
                .put("spinAssetId", "7100").put("recallCount", "0").put("pmCount", "1").put("hasPMSchedule", "true")
                .put("vehicleProdCode", "true").put("asgnFromDate", "2021-03-04 00:00:00").put("asgnToDate", ""));
        Store.insert("pmSchedules", new JSONObject().put("spinAssetId", "7100").put("unitNo", "U100")
                .put("scheduleName", "Standard service").put("estimatedOdometer", "15000"));
        // orderAppointment is the four-letter string null, not JSONObject.NULL or an object.
        Store.insert("pmOrders", new JSONObject().put("spinAssetId", "7100").put("maintenanceOrderId", 31)
                .put("maintenanceOrderNumber", "PM-31").put("maintenanceStatusCode", "MD").put("dueDate", "12/01/2026")
                .put("orderAppointment", "null").put("lineItems", new org.json.JSONArray()
                        .put(new JSONObject().put("componentDescription", "Oil change"))));
        BaseActivity home = signIn();
        home.bottomNavigationView.setSelectedItemId(R.id.action_vehicle);
        TestApp.waitUntil(() -> home.findViewById(R.id.fragment_vehicle_viewpager_vehicle_children) != null
                && ((android.support.v4.view.ViewPager) home.findViewById(R.id.fragment_vehicle_viewpager_vehicle_children)).getAdapter() != null);
        ((android.support.v4.view.ViewPager) home.findViewById(R.id.fragment_vehicle_viewpager_vehicle_children)).setCurrentItem(4, false);
        // Waits for one order row after page 4 of the pager is shown.
        TestApp.waitUntil(() -> {
            RecyclerView orders = home.findViewById(R.id.fragment_maintenance_currentdueDetails_recyclerview);
            return orders != null && orders.getChildCount() == 1;
        });
        RecyclerView orders = home.findViewById(R.id.fragment_maintenance_currentdueDetails_recyclerview);
        // The work-completed button opens the acknowledgement form.
        orders.getChildAt(0).findViewById(R.id.maintenance_recycler_workCompletedButton_button).performClick();
        PmAcknowledgementFragment form = fragment(home, PmAcknowledgementFragment.class);
        // Its supplier button opens the search screen, which must list both shops.
        form.getView().findViewById(R.id.supplier_button).performClick();

        FindServicesFragment search = fragment(home, FindServicesFragment.class);
        assertEquals(Arrays.asList("Quick Lube", "Truck Works"), rows(search.getView(), R.id.recycler_view, R.id.name_textview, 2));
        // Tapping the icon of row 1 picks the truck shop; the form is fetched again after the
        // pick.
        clickRow((RecyclerView) search.getView().findViewById(R.id.recycler_view), 1, R.id.findplaces_rowview_icon);
        PmAcknowledgementFragment filled = fragment(home, PmAcknowledgementFragment.class);
        // The shop's phone fills the phone field in its dashed form, and the shop's name fills the
        // first address line.
        assertEquals("512-555-0122", ((android.support.design.widget.TextInputLayout) filled.getView().findViewById(R.id.label_phone))
                .getEditText().getText().toString());
        assertEquals("Truck Works", ((android.support.design.widget.TextInputLayout) filled.getView().findViewById(R.id.label_address_one))
                .getEditText().getText().toString());
    }

    /** A fuel station's own map: the station is its one marker and its one row. */
    @Test
    public void stationMapShowsTheStation() throws Exception {
        driver();
        BaseActivity home = signIn();
        // A station built by hand, without the server: setStreet carries the name the row shows,
        // and the coordinates go in as strings through setWebsite and setHours.
        ServiceStation station = new ServiceStation(true);
        station.setStreet("North Fuel");
        station.setWebsite(String.valueOf(HERE_LAT));
        station.setHours(String.valueOf(HERE_LNG));
        station.setDistance("0");
        station.setRating("0");
        FuelPrice price = new FuelPrice();
        price.setPrice("3.10");
        station.getFuelPrices().add(price);
        // Added to the base frame with a back stack entry, outside any search screen.
        home.getSupportFragmentManager().beginTransaction().add(R.id.activity_base_frame_for_fragments,
                FindServiceMapFragment.newInstance(station)).addToBackStack(null).commit();
        View root = fragment(home, FindServiceMapFragment.class).getView();
        assertEquals(Collections.singletonList("North Fuel"), rows(root, R.id.fragment_find_service_child_marker_recycler, R.id.name_textview, 1));
        // Exactly one marker on this map.
        assertEquals(1, markers((ViewGroup) root.findViewById(R.id.fragment_find_service_child_marker_map)).size());
    }

    /** The search hub: after it showed an open fuel screen, Back, then repair opens a repair screen. */
    @Test
    public void searchHubOpensRepairAfterShowingFuel() throws Exception {
        driver();
        BaseActivity home = signIn();
        home.bottomNavigationView.setSelectedItemId(R.id.action_find_services);
        fragment(home, FindServicesFragment.class);
        // Empty texts and false give the hub with its buttons shown, which the clicks below need.
        SearchFilterFragment hub = SearchFilterFragment.newInstance("", "", false);
        // The fuel screen and the hub go into the same frame in one transaction; commitNow
        // attaches both before the hub's view is used.
        home.getSupportFragmentManager().beginTransaction().add(R.id.activity_base_frame_for_fragments, new FindServiceFuelFragment())
                .add(R.id.activity_base_frame_for_fragments, hub).commitNow();
        hub.getView().findViewById(R.id.button_fuel_filter).performClick();
        // The fuel button shows the fuel screen by hiding the hub.
        TestApp.waitUntil(() -> hub.isHidden());
        // Back must bring the hub out again, and its repair button must then open a repair screen
        // rather than the fuel one it showed before.
        home.onBackPressed();
        TestApp.waitUntil(() -> !hub.isHidden());
        hub.getView().findViewById(R.id.button_repair_filter).performClick();
        fragment(home, RepairServicesFragment.class);
    }

    /** The search hub after a rotation: an address picked in its search box moves the search there. */
    @Test
    public void searchHubPicksAnAddressAfterARotation() throws Exception {
        fuelStation("Round Rock Fuel", 20, "Unleaded", "3.00", false);
        knownPlaces(address("Congress Ave", "Austin", "78701", HERE_LAT, HERE_LNG),
                address("Main St", "Round Rock", "78664", HERE_LAT + 20 / 69.0, HERE_LNG));
        // A guest hub, rotated before the test types into it.
        FindServiceActivity guest = hubAfterARotation(SearchFilterFragment.newInstance("", "", false));
        EditText search = fragment(guest, SearchFilterFragment.class).getView().findViewById(R.id.places_autocomplete_search_input);
        search.setText("Round Rock");
        ListView predictions = (ListView) ((ViewGroup) search.getParent()).getChildAt(1);
        TestApp.waitUntil(() -> predictions.getAdapter() != null && predictions.getAdapter().getCount() == 1);
        // Picking the prediction must run a new /getSuppliers search around that place.
        andWaitFor("/getSuppliers", () -> predictions.performItemClick(null, 0, 0));
        FindServicesFragment screen = fragment(guest, FindServicesFragment.class);
        assertEquals(Collections.singletonList("Round Rock Fuel"), rows(screen.getView(), R.id.recycler_view, R.id.name_textview, 1));
    }

    /** A compact search hub keeps its address text and hidden buttons after a rotation. */
    @Test
    public void compactSearchHubOutlastsARotation() throws Exception {
        // true gives the compact hub; after the rotation its address text and its hidden button
        // row must both be restored.
        View hub = fragment(hubAfterARotation(SearchFilterFragment.newInstance("Search", "Near Congress Ave", true)),
                SearchFilterFragment.class).getView();
        assertEquals("Near Congress Ave", ((android.widget.TextView) hub.findViewById(R.id.fragment_find_services_child_search_filter_tv_address)).getText().toString());
        assertEquals(View.GONE, hub.findViewById(R.id.searchfilter_LinearLayout).getVisibility());
    }

    /** Guest fuel search with the search hub shown over its tabs, after the device turned. */
    private static FindServiceActivity hubAfterARotation(SearchFilterFragment hub) throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.imgfindfuel).performClick();
        ActivityController<FindServiceActivity> guest = Robolectric.buildActivity(FindServiceActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        fragment(guest.get(), FindServicesFragment.class);
        // commitNow puts the hub in the fragment manager before recreate saves the state.
        guest.get().getSupportFragmentManager().beginTransaction().add(R.id.tabs_buttons_find_service, hub).commitNow();
        guest.recreate();
        // Waits for the restored hub in the rebuilt activity before returning the activity.
        fragment(guest.get(), SearchFilterFragment.class);
        return guest.get();
    }

    private static void tapRow(View root, int listId, int position) throws Exception {
        RecyclerView list = root.findViewById(listId);
        // Clicks the e_relativelayout inside the row at the given position, the tap target for
        // each filter list row.
        clickRow(list, position, R.id.e_relativelayout);
    }
}
