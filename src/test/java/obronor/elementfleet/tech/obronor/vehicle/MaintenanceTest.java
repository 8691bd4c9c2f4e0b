/*
 * Exercises the vehicle maintenance tab under Robolectric against in-memory stub tables reached
 * through Store. The tables are seeded before the app opens and read back after each action. Each
 * test seeds one vehicle, a schedule and a single due order, opens home through the shared vehicle
 * helpers, waits for the order card or schedule list to fill, then clicks through the screens. It
 * checks both the rendered text and the rows the stub now holds. Requests finish asynchronously,
 * so every check that follows a click is wrapped in TestApp.waitUntil instead of being asserted at
 * once.
 */
package obronor.elementfleet.tech.obronor.vehicle;

import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;

import com.elementfleet.obronor.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.myinformation.AccountSession;
import obronor.elementfleet.tech.obronor.vehicle.maintenance.MaintenanceFragmentFactory;
import obronor.elementfleet.tech.obronor.vehicle.maintenance.MaintenanceItem;
import obronor.elementfleet.tech.obronor.vehicle.maintenance.PmAcknowledgementFragment;
import stubserver.Store;

import static obronor.elementfleet.tech.obronor.vehicle.VehicleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The maintenance tab: due orders, acknowledging the work (persist, retrieve, update, remove), the schedule. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    @After
    public void tearDown() {
        // Runs after every test, passed or failed, so whatever restoreSpinners puts back is in
        // place before the next test starts.
        restoreSpinners();
    }

    private static void seedMaintenance() throws Exception {
        // Later steps read pmOrders row 0 and expect exactly one order card, so this must stay the
        // only order. The schedule and the order both carry spinAssetId SU100.
        seed("FA", vehicle("U100", "FORD", "F150", "2021", "ABC123", true, 0, 1));
        Store.insert("pmSchedules", new JSONObject().put("spinAssetId", "SU100").put("unitNo", "U100")
                .put("scheduleName", "Standard service").put("estimatedOdometer", "15000"));
        // The appointment is the string "null", not JSON null. The numeric id 31 is what
        // acknowledgement rows point at through spinMaintenanceOrderNumber "31" in the tests
        // below.
        Store.insert("pmOrders", new JSONObject().put("spinAssetId", "SU100").put("maintenanceOrderId", 31)
                .put("maintenanceOrderNumber", "PM-31").put("maintenanceStatusCode", "MD").put("dueDate", "12/01/2026")
                .put("orderAppointment", "null").put("lineItems", array(new JSONObject().put("componentDescription", "Oil change"))));
    }

    /** The maintenance tab's order card (waits for it), in the vehicle tab of a freshly opened home. */
    private static View orderCard(BaseActivity home) throws Exception {
        // Opens tab index 4 and expects its fragment to be a MaintenanceFragmentFactory. The
        // returned fragment's view is the page searched below.
        View page = openTab(home, 4, MaintenanceFragmentFactory.class).getView();
        RecyclerView orders = page.findViewById(R.id.fragment_maintenance_currentdueDetails_recyclerview);
        // The wait passes only once the adapter is set and exactly one row is laid out, matching
        // the single seeded order. With more orders it would never pass.
        TestApp.waitUntil(() -> orders.getAdapter() != null && orders.getChildCount() == 1);
        return orders.getChildAt(0);
    }

    private static PmAcknowledgementFragment acknowledgementScreen(BaseActivity home) throws Exception {
        Fragment[] found = new Fragment[1];
        // Polls the activity's fragment manager until an acknowledgement fragment whose view is
        // created exists. The one-element array lets the lambda hand the match out, and if several
        // match, the last one listed wins.
        TestApp.waitUntil(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (f instanceof PmAcknowledgementFragment && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return (PmAcknowledgementFragment) found[0];
    }

    /**
     * The id must belong to a TextInputLayout, or the cast fails. The text goes into the EditText
     * that the layout wraps.
     */
    private static void type(View root, int layoutId, String text) {
        ((TextInputLayout) root.findViewById(layoutId)).getEditText().setText(text);
    }

    @Test
    public void workIsAcknowledgedEditedAndUndone() throws Exception {
        seedMaintenance();
        BaseActivity home = openVehicles(1);
        View card = orderCard(home);
        assertEquals("PM-31", text(card, R.id.maintenance_recycler_refNumber_textView_ci));
        // The seeded due date "12/01/2026" is read as month/day/year and shown as "Dec 01, 2026".
        assertEquals("Dec 01, 2026", text(card, R.id.cr_text_one));

        card.findViewById(R.id.maintenance_recycler_workCompletedButton_button).performClick();
        View form = acknowledgementScreen(home).getView();
        // The harmless mistake: no service date, so nothing is sent.
        form.findViewById(R.id.submit_completed_work).performClick();
        // Submitting with no service date only flags the date field. The empty pmAcknowledgements
        // table shows no request went out.
        assertEquals(true, ((TextInputLayout) form.findViewById(R.id.label_date_service)).isErrorEnabled());
        assertEquals(0, Store.table("pmAcknowledgements").size());
        type(form, R.id.label_date_service, "06/01/2026");
        type(form, R.id.label_supplier_name, "Quick Lube");
        type(form, R.id.label_phone, "512-555-0100");
        type(form, R.id.label_comments, "Synthetic oil");
        form.findViewById(R.id.submit_completed_work).performClick();
        // Waits for the stub to store the acknowledgement. The same submit also moves the order
        // from MD to MA, as checked next.
        TestApp.waitUntil(() -> Store.table("pmAcknowledgements").size() == 1);
        assertEquals("MA", Store.table("pmOrders").get(0).getString("maintenanceStatusCode"));
        // Dismisses the confirmation dialog with its negative button so the vehicle tab can be
        // shown again.
        tapLatestDialog(android.content.DialogInterface.BUTTON_NEGATIVE);

        // Edit: the saved acknowledgement is retrieved into the form, changed and saved again.
        showVehicleTab(home, 1);
        // The tab was shown again, so the card is looked up afresh; the earlier reference belongs
        // to the old list.
        card = orderCard(home);
        card.findViewById(R.id.maintenance_recycler_editWorkButton_button).performClick();
        PmAcknowledgementFragment editScreen = acknowledgementScreen(home);
        View edit = editScreen.getView();
        // Waits until the saved supplier name has loaded into the form. Typing before the
        // retrieved data arrives could be overwritten when it fills the fields.
        TestApp.waitUntil(() -> ((TextInputLayout) edit.findViewById(R.id.label_supplier_name)).getEditText().getText().toString().equals("Quick Lube"));
        type(edit, R.id.label_comments, "Synthetic oil and filter");
        edit.findViewById(R.id.submit_edit_work).performClick();
        // Saving either closes the edit screen or finishes the activity; either ends the wait.
        TestApp.waitUntil(() -> home.isFinishing() || !editScreen.isResumed());
        // The edited comment is stored as userNote inside the nested pmAcknowledgement object.
        assertEquals("Synthetic oil and filter", Store.table("pmAcknowledgements").get(0).optJSONObject("pmAcknowledgement")
                .optString("userNote"));

        // Not yet done: the acknowledgement goes and the order is due again.
        showVehicleTab(home, 1);
        card = orderCard(home);
        card.findViewById(R.id.maintenance_recycler_notYetDoneButton_button).performClick();
        confirmLatestDialog();
        // Confirming not-yet-done deletes the acknowledgement row and puts the order status back
        // to MD.
        TestApp.waitUntil(() -> Store.table("pmAcknowledgements").isEmpty());
        assertEquals("MD", Store.table("pmOrders").get(0).getString("maintenanceStatusCode"));
    }

    @Test
    public void aRefusedAcknowledgementIsReportedAndTheScreenLeft() throws Exception {
        seedMaintenance();
        BaseActivity home = openVehicles(1);
        orderCard(home).findViewById(R.id.maintenance_recycler_workCompletedButton_button).performClick();
        PmAcknowledgementFragment screen = acknowledgementScreen(home);
        View form = screen.getView();
        // Meanwhile the work was acknowledged elsewhere, so the server refuses this one.
        Store.insert("pmAcknowledgements", new JSONObject().put("spinMaintenanceOrderNumber", "31")
                .put("pmAcknowledgement", new JSONObject()).put("physicalAddress", new JSONObject()));
        type(form, R.id.label_date_service, "06/01/2026");
        form.findViewById(R.id.submit_completed_work).performClick();
        // The refusal surfaces as a dialog whose message is read through AccountSession. Waiting
        // on its exact text ties the test to that wording.
        TestApp.waitUntil(() -> AccountSession.lastDialogMessage().equals("Something has Occurred!"));
        tapLatestDialog(android.content.DialogInterface.BUTTON_NEGATIVE);
        // After the dialog is dismissed, the acknowledgement screen removes itself from the
        // activity.
        TestApp.waitUntil(() -> !screen.isAdded());
    }

    @Test
    public void backBeforeTheEditsReplyLeavesQuietly() throws Exception {
        seedMaintenance();
        // The order starts already acknowledged (MA), so its card offers the edit button rather
        // than work-completed.
        Store.table("pmOrders").get(0).put("maintenanceStatusCode", "MA").put("acknowledgedDate", "06/01/2026");
        // Every address and phone field is present as an empty string, so the edit form has a full
        // saved acknowledgement to load.
        Store.insert("pmAcknowledgements", new JSONObject().put("spinMaintenanceOrderNumber", "31")
                .put("pmAcknowledgement", new JSONObject().put("maintenanceCompletionDate", "06/01/2026")
                        .put("supplierName", "Quick Lube").put("supplierPhoneNumber", "").put("userNote", ""))
                .put("physicalAddress", new JSONObject().put("addressLine1", "").put("addressLine2", "").put("cityName", "")
                        .put("stateAbbreviation", "").put("postCode", "")));
        BaseActivity home = openVehicles(1);
        orderCard(home).findViewById(R.id.maintenance_recycler_editWorkButton_button).performClick();
        PmAcknowledgementFragment screen = acknowledgementScreen(home);
        View edit = screen.getView();
        TestApp.waitUntil(() -> ((TextInputLayout) edit.findViewById(R.id.label_supplier_name)).getEditText().getText().toString().equals("Quick Lube"));
        type(edit, R.id.label_comments, "Synthetic oil");
        boolean[] finished = new boolean[1];
        // Flags the update request once it finishes. The |= keeps the flag true even if other
        // requests finish afterwards.
        XFDApplication.getInstance().getRequestQueue().addRequestFinishedListener(r -> finished[0] |= r.getUrl().endsWith("updatePMAcknowledgement"));
        edit.findViewById(R.id.submit_edit_work).performClick();
        // the stand-in has the edit, its reply waits on the main looper until Back is done
        JSONObject saved = Store.table("pmAcknowledgements").get(0);
        // Polls at most 500 times, 20 ms apart, about ten seconds, until the stub row shows the
        // new note. That proves the server side handled the update while its reply is still
        // undelivered.
        for (int i = 0; i < 500 && !saved.getJSONObject("pmAcknowledgement").optString("userNote").equals("Synthetic oil"); i++) {
            Thread.sleep(20);
            saved = Store.table("pmAcknowledgements").get(0);
        }
        // Back is pressed while the update's reply is still pending, so the reply arrives after
        // the screen has been left.
        home.onBackPressed();
        TestApp.waitUntil(() -> finished[0]);
        // Once the late reply is handled, the screen must still be gone, not re-added or shown
        // again.
        assertFalse(screen.isAdded());
    }

    @Test
    public void theScheduleListsEachIntervalsServices() throws Exception {
        seedMaintenance();
        // Intervals are matched by the field spelled unitNu here, unlike unitNo elsewhere.
        Store.insert("maintenanceIntervals", new JSONObject().put("unitNu", "U100").put("intervalDetailedName", "5,000 miles")
                .put("maintainanceServiceDescription", array(new JSONObject().put("componentDescription", "Oil change")
                        .put("isRequired", "Y").put("maintenanceTypeDesc", "Service").put("dependentComponentDesc", ""))));
        Store.insert("maintenanceIntervals", new JSONObject().put("unitNu", "U100").put("intervalDetailedName", "30,000 miles")
                .put("maintainanceServiceDescription", array(new JSONObject().put("componentDescription", "Air filter")
                        .put("isRequired", "N").put("maintenanceTypeDesc", "Replace").put("dependentComponentDesc", ""))));
        BaseActivity home = openVehicles(1);
        View page = openTab(home, 4, MaintenanceFragmentFactory.class).getView();
        // The schedule name shown comes from the seeded pmSchedules row. Waiting on it means the
        // tab's data has loaded before the calendar button is used.
        TestApp.waitUntil(() -> text(page, R.id.fragment_vehicle_maintenance_odometerName_textview).equals("Standard service"));
        page.findViewById(R.id.fragment_vehicle_maintenance_calendar_iamgebutton).performClick();
        ExpandableListView[] list = new ExpandableListView[1];
        // Two groups are expected, one per inserted interval; the list is looked up on the
        // activity because the schedule opens outside the tab's page.
        TestApp.waitUntil(() -> {
            list[0] = home.findViewById(R.id.Schedule_Expandableview);
            return list[0] != null && list[0].getExpandableListAdapter() != null
                    && list[0].getExpandableListAdapter().getGroupCount() == 2;
        });
        // Group 1 is the second inserted interval. Its detailed name "30,000 miles" is shown with
        // "Every " in front.
        assertEquals("Every 30,000 miles", ((MaintenanceItem) list[0].getExpandableListAdapter().getGroup(1)).getTitle());
    }
}
