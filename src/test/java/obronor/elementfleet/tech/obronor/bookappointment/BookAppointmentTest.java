/*
 * Walks the in-app booking of a repair appointment, from the repair search through contact
 * details, service choice, date and time to the confirmation, and also the rescheduling of an
 * existing appointment reached from a vehicle's maintenance order. setUp fills the server-side
 * tables through Store, so every test starts with one driver, one shop at location L1, one vehicle
 * U100 with its contact row, two supplier services and two open times today. Tests reach each step
 * through shared static helpers that poll view state with TestApp.waitUntil instead of assuming
 * that loads finish at once. Outcomes are checked on screen, in Store's tables, and by posting to
 * the availableTimeSlots endpoint directly.
 */
package obronor.elementfleet.tech.obronor.bookappointment;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.findservices.KnownPlaces;
import obronor.elementfleet.tech.obronor.findservices.detail.FindServicesFragment;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.home.HomeFragment;
import stubserver.Store;

import static obronor.elementfleet.tech.obronor.findservices.ServicesFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Booking an appointment at a repair shop: vehicle, contact details, services, date and time, confirm. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KnownPlaces.class)
public class BookAppointmentTest {

    /**
     * Computed once when the class loads, in the yyyy-MM-dd form that the timeSlots and
     * appointments rows carry; the slots requests strip the dashes to get yyyyMMdd, and chooseTime
     * looks this same string up in CalendarAdapter.dates to find today's grid cell.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    /**
     * Set afresh in each setUp from driver(); signInWithAppointment needs it to tie the stored
     * appointment to the signed-in driver, which is why that one helper is an instance method
     * while the others are static.
     */
    private String psnId;

    @After
    public void tearDown() {
        done();
    }

    @Before
    public void setUp() throws Exception {
        reset();
        psnId = driver();
        // The service card row is keyed by the same id that driver() returned, so it belongs to
        // the driver who signs in.
        Store.insert("serviceCards", new JSONObject().put("personID", psnId));
        repairShop("Quick Lube", "L1", 3, "LUB", "CAR", true);
        // The unitNo U100 links this vehicle to the mxContacts row below and to the booked
        // appointment the main test reads back; its spinAssetId 7100 is the key that
        // signInWithAppointment uses for the schedule and maintenance order rows.
        Store.insert("personVehicles", new JSONObject().put("psnId", psnId).put("enterprisePsnId", psnId)
                .put("unitNo", "U100").put("astId", "AU100").put("tagIssStCd", "TX").put("tagNo", "ABC123").put("model", "F150")
                .put("vin", "VINU100").put("modYr", "2021").put("prodLine", "FORD").put("nmpl", "F150")
                .put("vehicleImage", "").put("vehicleImageGray", "").put("status", "ACTIVE").put("agentStatus", "ACTIVE")
                .put("spinAssetId", "7100").put("recallCount", "0").put("pmCount", "1").put("hasPMSchedule", "true")
                .put("vehicleProdCode", "true").put("asgnFromDate", "2021-03-04 00:00:00").put("asgnToDate", "")
                .put("astCliId", "4410").put("astBkdn", "1").put("addressChanged", "true"));
        // The contact step fills its fields from this row; the phone is stored as ten bare digits
        // and the step must show it split 3-3-4 with dashes, while this odometer value is not what
        // a booking stores, since the tests type their own reading.
        Store.insert("mxContacts", new JSONObject().put("unitNo", "U100").put("firstName", "Pat").put("lastName", "Reyes")
                .put("emailId", "pat@example.com").put("phoneNumber", "5125550199").put("odometerReading", "42000"));
        // Both services belong to L1; with popular true, S1 is the only row of the popular list
        // and S2 the only row of the other list, which is why the helpers wait for an item count
        // of 1.
        Store.insert("supplierServices", new JSONObject().put("vendorLocationId", "L1").put("supplierServiceId", "S1")
                .put("supplierServiceDescription", "Oil change").put("ataCode", "OIL").put("popular", true));
        Store.insert("supplierServices", new JSONObject().put("vendorLocationId", "L1").put("supplierServiceId", "S2")
                .put("supplierServiceDescription", "Tire rotation").put("ataCode", "TIR").put("popular", false));
        // Two open times today at L1; the main test lets another driver take one and books the
        // other itself, so the slots endpoint must end with none open.
        for (String time : new String[]{"09:00 AM", "10:00 AM"}) {
            Store.insert("timeSlots", new JSONObject().put("vendorLocationId", "L1").put("date", TODAY).put("time", time));
        }
    }

    @Test
    public void bookFromAStationThroughConfirm() throws Exception {
        BaseActivity home = signIn();

        // Contact details, filled from the server; the odometer must be typed: Next without it is refused.
        ContactInfoFragment contact = openBooking(home);
        EditText odometer = contact.getView().findViewById(R.id.edittxt_odometer);
        EditText firstName = contact.getView().findViewById(R.id.edittxt_first_name);
        // Waits for the first name because the fields fill from a server answer; reading the phone
        // before that could find an empty field.
        TestApp.waitUntil(() -> "Pat".equals(firstName.getText().toString()));
        assertEquals("512-555-0199", ((EditText) contact.getView().findViewById(R.id.edittxt_phone)).getText().toString());
        contact.getView().findViewById(R.id.btn_next).performClick();
        // The condition is true at once, so this call only lets the refused Next be handled before
        // the odometer layout's error is read.
        TestApp.waitUntil(() -> true);
        assertNotNull(((TextInputLayout) contact.getView().findViewById(R.id.input_odometer)).getError());
        odometer.setText("42100");
        contact.getView().findViewById(R.id.btn_next).performClick();

        // Services.
        BaseSelectServicesFragment services = fragment(home, BaseSelectServicesFragment.class);
        RecyclerView popular = services.getView().findViewById(R.id.baselect_services_rv_popular_services);
        // One popular row means S1 alone has arrived.
        TestApp.waitUntil(() -> popular.getAdapter() != null && popular.getAdapter().getItemCount() == 1);
        // Ticks the check box of row 0, the only popular service, Oil change.
        clickRow(popular, 0, R.id.row_book_service_check);
        services.getView().findViewById(R.id.btn_next).performClick();

        // Date and time.
        chooseTime(fragment(home, AppointmentDateTimeFragment.class), "09:00 AM", "09:00 AM", "10:00 AM");

        // Confirm, while someone else has just taken 09:00: refused, nothing stored for this driver.
        BookAppointmentConfirmationFragment confirm = fragment(home, BookAppointmentConfirmationFragment.class);
        // The station block must open with the shop name, its street line and its city line, each
        // on its own line.
        assertTrue(text(confirm.getView(), R.id.book_confirm_station).startsWith("Quick Lube\n2 Quick Lube St\nAustin, TX 78702"));
        assertTrue(text(confirm.getView(), R.id.book_confirm_services).contains("Oil change"));
        assertTrue(text(confirm.getView(), R.id.book_confirm_date_time).contains("09:00 AM"));
        // Another driver (psnId 999, unit U999) takes 09:00 after the date step offered it, so the
        // refusal has to come from the server at confirm time, not from the screen.
        Store.insert("appointments", new JSONObject().put("appointmentId", "APT1").put("psnId", "999").put("unitNo", "U999")
                .put("locationId", "L1").put("appointmentDate", TODAY).put("appointmentTime", "09:00 AM"));
        confirm.getView().findViewById(R.id.book_confirm_btn_confirm).performClick();
        TestApp.waitUntil(() -> latestDialogMessage() != null && latestDialogMessage().contains("no longer open"));
        // Still one row: the refused confirm stored nothing, and the competing appointment is the
        // only one.
        assertEquals(1, Store.table("appointments").size());

        // Back to the time, 10:00 instead: the appointment is stored and no time is open any more.
        ShadowDialog.getLatestDialog().dismiss();
        // Back on the confirmation returns to the date and time step, where 09:00 is no longer
        // offered, so chooseTime is given only 10:00.
        confirm.getView().findViewById(R.id.book_confirm_back).performClick();
        TestApp.waitUntil(() -> true);
        chooseTime(fragment(home, AppointmentDateTimeFragment.class), "10:00 AM", "10:00 AM");
        // Back and Next can leave more than one confirmation fragment in the manager, so the test
        // waits until a visible one shows 10:00 before fetching it.
        TestApp.waitUntil(() -> fragmentShows(home, "10:00 AM"));
        BookAppointmentConfirmationFragment second = fragment(home, BookAppointmentConfirmationFragment.class);
        second.getView().findViewById(R.id.book_confirm_btn_confirm).performClick();
        // Index 1 is the new row, because index 0 is the competing appointment inserted before the
        // first attempt.
        TestApp.waitUntil(() -> Store.table("appointments").size() == 2);
        JSONObject booked = Store.table("appointments").get(1);
        assertEquals("U100", booked.getString("unitNo"));
        assertEquals(TODAY, booked.getString("appointmentDate"));
        assertEquals("10:00 AM", booked.getString("appointmentTime"));
        // The typed reading 42100, not the 42000 on the contact row, must reach the stored
        // booking.
        assertEquals("42100", booked.getString("odometerReading"));
        // Asks the slots endpoint directly with the dashless date; both times are now taken, one
        // by each appointment, so the list must be empty.
        JSONArray open = post("availableTimeSlots", new JSONObject().put("locationId", "L1")
                .put("beginningDate", TODAY.replace("-", ""))).getJSONArray("slots");
        assertEquals(0, open.length());

        // OK on the booked message: home, and nothing the screens left behind answers into them.
        TestApp.waitUntil(() -> latestDialogMessage() != null && latestDialogMessage().startsWith("Your appointment is booked"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        fragment(home, HomeFragment.class);
        // The sleep gives delayed work from the closed booking screens time to fire, and the
        // waitUntil after it lets anything queued run before the selected tab is read.
        Thread.sleep(500);
        TestApp.waitUntil(() -> true);
        // Home must still be the selected tab; a late answer that reopened a booking screen would
        // have moved it.
        assertEquals(R.id.action_home, home.bottomNavigationView.getSelectedItemId());
    }

    /** The app leaves the screen and comes back to the services step: each service is listed once. */
    @Test
    public void servicesListedOnceAfterComingBack() throws Exception {
        BaseActivity home = signIn();
        BaseSelectServicesFragment services = openServices(home);
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Pause and stop as when the user leaves the app while the services step is on screen.
        system.callActivityOnPause(home);
        system.callActivityOnStop(home);
        // The restart sequence runs inside andWaitFor, so the counts below are read only after the
        // services request named here has been made again.
        andWaitFor("retrieveSupplierProvidedServices", () -> {
            system.callActivityOnRestart(home);
            system.callActivityOnStart(home);
            system.callActivityOnResume(home);
        });
        RecyclerView popular = services.getView().findViewById(R.id.baselect_services_rv_popular_services);
        RecyclerView other = services.getView().findViewById(R.id.baselect_services_rv_othr_maintenance);
        // With S1 popular and S2 not, each list holds one row; a reload that added to the old rows
        // would show two.
        assertEquals(1, popular.getAdapter().getItemCount());
        assertEquals(1, other.getAdapter().getItemCount());
    }

    /** A service whose code is part of another's is ticked and cleared: the other stays chosen on coming back. */
    @Test
    public void clearingAServiceKeepsTheOneWhoseCodeHoldsIt() throws Exception {
        // S12 is not popular, so the other list now holds two rows; its id contains S1's id, and
        // S1 is the service ticked and cleared below.
        Store.insert("supplierServices", new JSONObject().put("vendorLocationId", "L1").put("supplierServiceId", "S12")
                .put("supplierServiceDescription", "Brake check").put("ataCode", "BRK").put("popular", false));
        BaseActivity home = signIn();
        BaseSelectServicesFragment services = openServices(home);
        // Ticks row 1 of the other list, then ticks and clears row 0 of the popular list; clearing
        // that one must not drop the other from the saved choice.
        clickRow(services.getView().findViewById(R.id.baselect_services_rv_othr_maintenance), 1, R.id.row_book_service_check);
        clickRow(services.getView().findViewById(R.id.baselect_services_rv_popular_services), 0, R.id.row_book_service_check);
        clickRow(services.getView().findViewById(R.id.baselect_services_rv_popular_services), 0, R.id.row_book_service_check);
        // A round trip through the date step rebuilds both lists from the saved choice, which the
        // two checks then read.
        nextAndBack(home, services);
        assertFalse(checked(services.getView().findViewById(R.id.baselect_services_rv_popular_services), 0));
        assertTrue(checked(services.getView().findViewById(R.id.baselect_services_rv_othr_maintenance), 1));
    }

    /** A service chosen, Next and back twice, then cleared and another chosen: on coming back only the other is ticked. */
    @Test
    public void clearedServiceStaysClearedAfterGoingOnTwice() throws Exception {
        BaseActivity home = signIn();
        BaseSelectServicesFragment services = openServices(home);
        clickRow(services.getView().findViewById(R.id.baselect_services_rv_popular_services), 0, R.id.row_book_service_check);
        // Two round trips in a row, so the saved choice is restored twice before it is changed.
        nextAndBack(home, services);
        nextAndBack(home, services);
        // Clears the popular row and ticks row 0 of the other list instead.
        clickRow(services.getView().findViewById(R.id.baselect_services_rv_popular_services), 0, R.id.row_book_service_check);
        clickRow(services.getView().findViewById(R.id.baselect_services_rv_othr_maintenance), 0, R.id.row_book_service_check);
        nextAndBack(home, services);
        assertFalse(checked(services.getView().findViewById(R.id.baselect_services_rv_popular_services), 0));
        assertTrue(checked(services.getView().findViewById(R.id.baselect_services_rv_othr_maintenance), 0));
    }

    /** A service chosen, Next and back, then cleared and another chosen: only the other goes on to the booking. */
    @Test
    public void clearedServiceIsNotBooked() throws Exception {
        BaseActivity home = signIn();
        BaseSelectServicesFragment services = openServices(home);
        clickRow(services.getView().findViewById(R.id.baselect_services_rv_popular_services), 0, R.id.row_book_service_check);
        nextAndBack(home, services);
        clickRow(services.getView().findViewById(R.id.baselect_services_rv_popular_services), 0, R.id.row_book_service_check);
        clickRow(services.getView().findViewById(R.id.baselect_services_rv_othr_maintenance), 0, R.id.row_book_service_check);
        // Next without another round trip, so the changed choice goes on straight from the
        // services step.
        services.getView().findViewById(R.id.btn_next).performClick();
        // Both times are offered here, since nothing has taken either.
        chooseTime(fragment(home, AppointmentDateTimeFragment.class), "09:00 AM", "09:00 AM", "10:00 AM");
        BookAppointmentConfirmationFragment confirm = fragment(home, BookAppointmentConfirmationFragment.class);
        // Tire rotation is the non-popular S2; Oil change is the cleared S1.
        assertTrue(text(confirm.getView(), R.id.book_confirm_services).contains("Tire rotation"));
        assertFalse(text(confirm.getView(), R.id.book_confirm_services).contains("Oil change"));
    }

    /** A station whose phone number already has its dashes: each step of moving its appointment shows it as it is. */
    @Test
    public void dashedStationPhoneShownOnEachStep() throws Exception {
        // A predicate that matches every row finds a station row, which gets a dlrPhone that
        // already has its dashes; each step must show it unchanged rather than dashing it again.
        Store.find("serviceStations", row -> true).put("dlrPhone", "512-555-0122");
        BaseActivity home = signInWithAppointment();
        // Reschedule opens the booking steps again for the stored 09:00 appointment.
        openAppointment(home).getView().findViewById(R.id.book_confirm_btn_reschedule).performClick();
        ContactInfoFragment contact = fragment(home, ContactInfoFragment.class);
        assertEquals("512-555-0122", text(contact.getView(), R.id.txtview_phone_number));
        ((EditText) contact.getView().findViewById(R.id.edittxt_odometer)).setText("43000");
        contact.getView().findViewById(R.id.btn_next).performClick();
        BaseSelectServicesFragment services = fragment(home, BaseSelectServicesFragment.class);
        RecyclerView popular = services.getView().findViewById(R.id.baselect_services_rv_popular_services);
        TestApp.waitUntil(() -> popular.getAdapter() != null && popular.getAdapter().getItemCount() == 1);
        // The services step must show the same phone, not only the contact step.
        assertEquals("512-555-0122", text(services.getView(), R.id.txtview_phone_number));
        clickRow(popular, 0, R.id.row_book_service_check);
        services.getView().findViewById(R.id.btn_next).performClick();
        // The date and time step as well.
        assertEquals("512-555-0122", text(fragment(home, AppointmentDateTimeFragment.class).getView(), R.id.txtview_phone_number));
    }

    /** From home through the repair search and the vehicle to the contact step of a booking at Quick Lube. */
    private static ContactInfoFragment openBooking(BaseActivity home) throws Exception {
        // Switching the bottom navigation tab opens the search screen.
        home.bottomNavigationView.setSelectedItemId(R.id.action_find_services);
        FindServicesFragment search = fragment(home, FindServicesFragment.class);
        search.getView().findViewById(R.id.linearrepair).performClick();
        // Waits for the single repair row; the fixture holds only the one shop.
        rows(search.getView(), R.id.recycler_view, R.id.name_textview, 1);
        // Clicks the row's booking control, not the row body, which opens the station's detail
        // instead.
        clickRow(search.getView().findViewById(R.id.recycler_view), 0, R.id.txtappoinment1);

        // Vehicle: the driver's only one, which the step opens by itself. (A tap as well opened a second
        // contact step; answered late, it lay over the services step and cleared its saved choice on each return.)
        MultipleVehicleFragment vehicles = fragment(home, MultipleVehicleFragment.class);
        RecyclerView cards = vehicles.getView().findViewById(R.id.vehicle_rv_cardetails);
        // Waiting for the one card gives the vehicle step time to open the contact step by itself.
        TestApp.waitUntil(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() == 1);
        return fragment(home, ContactInfoFragment.class);
    }

    /** On from the contact step, odometer typed, to the services step once it lists its services. */
    private static BaseSelectServicesFragment openServices(BaseActivity home) throws Exception {
        // Built on openBooking, so every test using it also passes through the search and vehicle
        // steps.
        ContactInfoFragment contact = openBooking(home);
        EditText firstName = contact.getView().findViewById(R.id.edittxt_first_name);
        // The odometer is typed only once the step's own fill has finished.
        TestApp.waitUntil(() -> "Pat".equals(firstName.getText().toString()));
        ((EditText) contact.getView().findViewById(R.id.edittxt_odometer)).setText("42100");
        contact.getView().findViewById(R.id.btn_next).performClick();
        BaseSelectServicesFragment services = fragment(home, BaseSelectServicesFragment.class);
        RecyclerView popular = services.getView().findViewById(R.id.baselect_services_rv_popular_services);
        // Returns only once the popular list has its one row, so callers can click row 0 at once.
        TestApp.waitUntil(() -> popular.getAdapter() != null && popular.getAdapter().getItemCount() == 1);
        return services;
    }

    /** Next on the services step, then Back on the date and time step, until the services step lists its services again. */
    private static void nextAndBack(BaseActivity home, BaseSelectServicesFragment services) throws Exception {
        services.getView().findViewById(R.id.btn_next).performClick();
        // Back on the date step returns to the same services fragment, whose view is rebuilt;
        // waiting for the other list's adapter makes the lists ready before callers read rows.
        fragment(home, AppointmentDateTimeFragment.class).getView().findViewById(R.id.txtview_back).performClick();
        TestApp.waitUntil(() -> services.getView() != null && ((RecyclerView) services.getView()
                .findViewById(R.id.baselect_services_rv_othr_maintenance)).getAdapter() != null);
    }

    /** Whether the service at the position of a services list is ticked. */
    private static boolean checked(RecyclerView list, int position) throws Exception {
        // A RecyclerView has no view holder for a position until it has been laid out, so without
        // this the lookup below could stay null.
        layout(list);
        TestApp.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return ((CheckBox) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_book_service_check)).isChecked();
    }

    /** Picks today in the date dialog, checks the open times offered, picks one and goes on. */
    private static void chooseTime(AppointmentDateTimeFragment dateTime, String pick, String... offered) throws Exception {
        // Opens the calendar dialog, which ShadowDialog then reports as the latest dialog.
        dateTime.getView().findViewById(R.id.txtview_calender).performClick();
        Dialog calendar = ShadowDialog.getLatestDialog();
        GridView grid = calendar.findViewById(R.id.gridview);
        // Today's cell is its index in CalendarAdapter.dates; the wait holds until the adapter
        // enables that cell.
        int today = CalendarAdapter.dates.indexOf(TODAY);
        TestApp.waitUntil(() -> grid.getAdapter().isEnabled(today));
        layout(grid);
        // The child at the same index is passed as the clicked view, which holds while the grid
        // lays out its cells from position 0.
        grid.performItemClick(grid.getChildAt(today), today, today);
        Spinner times = dateTime.getView().findViewById(R.id.badate_time_spinner_set_time_val);
        // The spinner holds one entry ahead of the times, so with 09:00 and 10:00 offered the
        // count must be 3 and the times sit at positions 1 and 2.
        TestApp.waitUntil(() -> times.getAdapter() != null && times.getAdapter().getCount() == offered.length + 1);
        for (int i = 0; i < offered.length; i++) {
            assertEquals(offered[i], times.getAdapter().getItem(i + 1));
        }
        // The dialog is closed through its cancel control once the times are read; the day picked
        // stays in effect, as the spinner already lists its times.
        calendar.findViewById(R.id.txtview_cancel).performClick();
        // Position is the pick's index in offered plus one: 09:00 from 09:00 and 10:00 gives 0 + 1
        // = 1, and 10:00 when only 10:00 is offered also gives 1; a pick not in offered gives -1 +
        // 1 = 0, the leading entry.
        times.setSelection(java.util.Arrays.asList(offered).indexOf(pick) + 1);
        TestApp.waitUntil(() -> true);
        dateTime.getView().findViewById(R.id.btn_next).performClick();
    }

    /** True once a shown confirmation screen lists the given time. */
    private static boolean fragmentShows(BaseActivity home, String time) {
        // Scans every fragment because Back and Next can leave several confirmation screens; one
        // that is hidden or has no view does not count.
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof BookAppointmentConfirmationFragment && f.getView() != null && !f.isHidden()
                    && text(f.getView(), R.id.book_confirm_date_time).contains(time)) {
                return true;
            }
        }
        return false;
    }

    /** The appointment screen that maintenance opens (vehicle tab, maintenance), and its reschedule step. */
    @Test
    public void viewAnAppointmentAndMoveIt() throws Exception {
        BaseActivity home = signInWithAppointment();
        BookAppointmentConfirmationFragment view = openAppointment(home);
        // The stored 09:00 time shows on the appointment's own screen.
        assertTrue(text(view.getView(), R.id.book_confirm_date_time).contains("09:00 AM"));
        view.getView().findViewById(R.id.book_confirm_btn_reschedule).performClick();

        // The booking steps again, filled from the appointment; another time is picked and confirmed.
        ContactInfoFragment contact = fragment(home, ContactInfoFragment.class);
        assertEquals("Pat", ((EditText) contact.getView().findViewById(R.id.edittxt_first_name)).getText().toString());
        ((EditText) contact.getView().findViewById(R.id.edittxt_odometer)).setText("43000");
        contact.getView().findViewById(R.id.btn_next).performClick();
        BaseSelectServicesFragment services = fragment(home, BaseSelectServicesFragment.class);
        RecyclerView popular = services.getView().findViewById(R.id.baselect_services_rv_popular_services);
        TestApp.waitUntil(() -> popular.getAdapter() != null && popular.getAdapter().getItemCount() == 1);
        clickRow(popular, 0, R.id.row_book_service_check);
        services.getView().findViewById(R.id.btn_next).performClick();
        AppointmentDateTimeFragment dateTime = fragment(home, AppointmentDateTimeFragment.class);
        Spinner times = dateTime.getView().findViewById(R.id.badate_time_spinner_set_time_val);
        // No calendar pick on this path; the spinner must reach two entries, the leading one and
        // 10:00, as 09:00 is held by this appointment itself.
        TestApp.waitUntil(() -> times.getAdapter() != null && times.getAdapter().getCount() == 2);
        assertEquals("10:00 AM", times.getAdapter().getItem(1));
        times.setSelection(1);
        TestApp.waitUntil(() -> true);
        dateTime.getView().findViewById(R.id.btn_next).performClick();
        BookAppointmentConfirmationFragment confirm = fragment(home, BookAppointmentConfirmationFragment.class);
        confirm.getView().findViewById(R.id.book_confirm_btn_confirm).performClick();
        // Polls row 0, the rescheduled appointment, until its time reads 10:00.
        TestApp.waitUntil(() -> "10:00 AM".equals(Store.table("appointments").get(0).optString("appointmentTime")));
        JSONArray open = post("availableTimeSlots", new JSONObject().put("locationId", "L1")
                .put("beginningDate", TODAY.replace("-", ""))).getJSONArray("slots");
        // Moving the appointment frees 09:00, so it is the one open time left.
        assertEquals("09:00 AM", open.getString(0));
        assertEquals(1, open.length());
    }

    /** The driver's appointment at Quick Lube today at 09:00, tied to a maintenance order of the vehicle; signed in. */
    private BaseActivity signInWithAppointment() throws Exception {
        // Same psnId and unit as setUp's vehicle, with an empty services array.
        Store.insert("appointments", new JSONObject().put("appointmentId", "APT7").put("psnId", psnId).put("unitNo", "U100")
                .put("locationId", "L1").put("appointmentDate", TODAY).put("appointmentTime", "09:00 AM").put("dropOff", "1")
                .put("firstName", "Pat").put("lastName", "Reyes").put("emailId", "pat@example.com")
                .put("phoneNumber", "5125550199").put("services", new JSONArray()));
        // The schedule and order rows match the vehicle through spinAssetId 7100, which is how the
        // order appears under the vehicle tab.
        Store.insert("pmSchedules", new JSONObject().put("spinAssetId", "7100").put("unitNo", "U100")
                .put("scheduleName", "Standard service").put("estimatedOdometer", "15000"));
        // The order's orderAppointment points at APT7 with today in MM/dd/yyyy, a different
        // pattern from TODAY's yyyy-MM-dd.
        Store.insert("pmOrders", new JSONObject().put("spinAssetId", "7100").put("maintenanceOrderId", 31)
                .put("maintenanceOrderNumber", "PM-31").put("maintenanceStatusCode", "MD").put("dueDate", "12/01/2026")
                .put("orderAppointment", new JSONObject().put("appointmentId", "APT7")
                        .put("appointmentDate", new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date())))
                .put("lineItems", new JSONArray().put(new JSONObject().put("componentDescription", "Oil change"))));
        return signIn();
    }

    /** From home through the vehicle tab's maintenance order to its appointment, once that shows its station. */
    private static BookAppointmentConfirmationFragment openAppointment(BaseActivity home) throws Exception {
        home.bottomNavigationView.setSelectedItemId(R.id.action_vehicle);
        TestApp.waitUntil(() -> home.findViewById(R.id.fragment_vehicle_viewpager_vehicle_children) != null
                && ((ViewPager) home.findViewById(R.id.fragment_vehicle_viewpager_vehicle_children)).getAdapter() != null);
        ViewPager children = home.findViewById(R.id.fragment_vehicle_viewpager_vehicle_children);
        // Page 4 of the vehicle tab's pager, jumped to without smooth scrolling so no animation
        // has to finish.
        children.setCurrentItem(4, false);
        TestApp.waitUntil(() -> {
            RecyclerView orders = home.findViewById(R.id.fragment_maintenance_currentdueDetails_recyclerview);
            // Exactly one order row, the PM-31 order.
            return orders != null && orders.getChildCount() == 1;
        });
        RecyclerView orders = home.findViewById(R.id.fragment_maintenance_currentdueDetails_recyclerview);
        // Clicking the order's cr_text_view opens its appointment screen.
        orders.getChildAt(0).findViewById(R.id.cr_text_view).performClick();
        BookAppointmentConfirmationFragment view = fragment(home, BookAppointmentConfirmationFragment.class);
        // The screen counts as ready only once its station text names the shop.
        TestApp.waitUntil(() -> view.getView() != null && text(view.getView(), R.id.book_confirm_station).contains("Quick Lube"));
        return view;
    }

    private static String text(View root, int id) {
        // A view that is not a TextView fails here with a ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A request straight to the stand-in server, as the app sends it. */
    private static JSONObject post(String path, JSONObject body) throws Exception {
        // Integer.getInteger reads the named system property and falls back to 443 when it is
        // missing or not a number.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.appointments.example:" + Integer.getInteger("stub.port", 443) + "/v2.0/service/data/location/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // try-with-resources closes the request stream before the response is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // readAllBytes takes the whole answer at once; a non-2xx status makes getInputStream throw
        // an IOException, which fails the test.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
