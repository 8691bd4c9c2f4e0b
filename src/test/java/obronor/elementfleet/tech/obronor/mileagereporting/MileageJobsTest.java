/*
 * Exercises the mileage reporting jobs end to end under Robolectric. Each test starts a stub
 * server, clears the store, seeds a driver and monthly reports through MileageFixture, signs in
 * and opens the mileage tab. It then drives the insert, edit, delete, fuel history, fee payment,
 * out-of-pocket and share screens. Results are checked on the store's records, found per month
 * through month(), and on the dialogs shown. Replies come back through the app's request queue, so
 * most steps wait with TestApp.waitUntil, and some tests pause that queue or add finished
 * listeners to control or observe when replies land.
 */
package obronor.elementfleet.tech.obronor.mileagereporting;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonRequest;
import com.elementfleet.obronor.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.mileagereporting.fragments.dialogs.ChasePaymentFragment;
import obronor.elementfleet.tech.obronor.mileagereporting.fragments.mileage.CompletedMileageReportFragment;
import obronor.elementfleet.tech.obronor.mileagereporting.fragments.mileage.FuelOdometerReportFragment;
import obronor.elementfleet.tech.obronor.mileagereporting.fragments.mileage.InsertMileageFragment;
import obronor.elementfleet.tech.obronor.mileagereporting.fragments.mileage.MileageConfirmFragmentHolder;
import obronor.elementfleet.tech.obronor.mileagereporting.fragments.mileage.MileageFragment;
import obronor.elementfleet.tech.obronor.mileagereporting.fragments.mileage.ShareReportFragment;
import obronor.elementfleet.tech.obronor.mileagereporting.fragments.outofpocket.OutOfPocketFragment;
import stubserver.StubServer;
import stubserver.Store;

import static obronor.elementfleet.tech.obronor.mileagereporting.MileageFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mileage jobs, each run from the launcher through a password login and the mileage tab. */
@RunWith(RobolectricTestRunner.class)
public class MileageJobsTest {

    /**
     * Starts a fresh stub server and empties the store for each test, so seeded months, payments
     * and mail do not carry across tests.
     */
    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Store.clear();
    }

    /** Signs in, opens the mileage tab and waits until its report list has the given number of rows. */
    private static RecyclerView openMileage(BaseActivity home, int rows) throws Exception {
        home.selectNavigationItem(R.id.action_mileage);
        MileageFragment mileage = waitFor(home, MileageFragment.class);
        RecyclerView list = mileage.getView().findViewById(R.id.mileage_report_recycler);
        // The wait is on the adapter's item count rather than on child views, since rows may not
        // be laid out yet; layout(home) then lays them out so that getChildAt works.
        TestApp.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        layout(home);
        return list;
    }

    /**
     * Finds the stored report whose period start equals monthDay(monthsFromNow, false), so
     * month(-2) returns the report seeded with storeMonth(-2, ...).
     */
    private static JSONObject month(int monthsFromNow) {
        return Store.find("mileageReports", r -> r.optString("calculatedPeriodStartDt").equals(monthDay(monthsFromNow, false)));
    }

    /**
     * One pending and one completed month. The pending row shows its card with an enabled enter
     * button, the completed row shows its completed view, and the vehicle strip shows a count of 1
     * and the unit number.
     */
    @Test
    public void mileageHomeListsTheVehiclesPendingAndCompletedMonths() throws Exception {
        storeDriver("FA");
        storeMonth(-1, false);
        storeMonth(-2, true);
        BaseActivity home = signIn();
        RecyclerView list = openMileage(home, 2);

        View pending = list.getChildAt(0);
        assertEquals(View.VISIBLE, pending.findViewById(R.id.mr_pending_report_cardview).getVisibility());
        assertTrue(pending.findViewById(R.id.btn_enter_mileage).isEnabled());
        View completed = list.getChildAt(1);
        assertEquals(View.VISIBLE, completed.findViewById(R.id.ll_completedreportview).getVisibility());
        RecyclerView cars = current(home).getView().findViewById(R.id.mileage_vehicle_recycler);
        assertEquals("1", text(cars.getChildAt(0), R.id.mileage_tv_count));
        assertEquals("# " + UNIT, text(cars.getChildAt(0), R.id.mileage_tv_unitnumber));
    }

    /**
     * An end reading below the start shows an error and keeps the form. A valid end plus business
     * miles produces the personal miles, and the month is saved as Update.
     */
    @Test
    public void enteringAMonthRefusesAnEndBelowTheStartThenSavesItAsCompleted() throws Exception {
        storeDriver("FA");
        storeMonth(-1, false);
        BaseActivity home = signIn();
        openMileage(home, 1).getChildAt(0).findViewById(R.id.btn_enter_mileage).performClick();
        InsertMileageFragment insert = waitFor(home, InsertMileageFragment.class);
        // Waits for the driverPayFee request so the fee lookup has run before the form is used.
        TestApp.waitUntil(() -> StubServer.LOG.stream().anyMatch(l -> l.endsWith("/driverPayFee")));
        View form = insert.getView();

        ((EditText) form.findViewById(R.id.et_startodometerreading)).setText("1000");
        ((EditText) form.findViewById(R.id.et_endodometerreading)).setText("900");
        form.findViewById(R.id.btn_submit).performClick();
        TestApp.waitUntil(() -> true);
        // 900 is below the start of 1000, so the error text shows and the insert form stays
        // current.
        assertEquals(View.VISIBLE, form.findViewById(R.id.tv_error_msg).getVisibility());
        assertTrue(current(home) instanceof InsertMileageFragment);

        ((EditText) form.findViewById(R.id.et_endodometerreading)).setText("1500");
        // Touching the business field sets its limit to the new total, as for a driver typing in it.
        form.findViewById(R.id.et_business_mileage).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ((EditText) form.findViewById(R.id.et_business_mileage)).setText("200");
        // Personal miles are the total minus business: 1500 - 1000 gives a 500 total, and 500 less
        // 200 business gives 300.
        assertEquals("300", text(form, R.id.et_personal_mileage));
        form.findViewById(R.id.btn_submit).performClick();
        MileageConfirmFragmentHolder confirm = waitFor(home, MileageConfirmFragmentHolder.class);
        confirm.getView().findViewById(R.id.confirm_mileage_submit_button).performClick();
        // The success message shows that the month was saved.
        confirm(home.getString(R.string.mileage_report_updated));

        // The stored record now reads Update and carries the entered end reading and business
        // miles.
        JSONObject saved = month(-1);
        assertEquals("Update", saved.optString("status"));
        assertEquals("1500", saved.optString("endOdomReadingAmt"));
        assertEquals("200", saved.optString("busMileageAmt"));
        // The reloaded list still has one row, now shown in its completed view.
        RecyclerView list = openMileage(home, 1);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ll_completedreportview).getVisibility());
    }

    /**
     * Deleting a completed month asks first, then resets the record to Insert and removes its end
     * reading.
     */
    @Test
    public void deletingACompletedMonthMakesItDueAgain() throws Exception {
        storeDriver("FA");
        storeMonth(-2, true);
        BaseActivity home = signIn();
        openMileage(home, 1).getChildAt(0).findViewById(R.id.ll_completedreportview).performClick();
        CompletedMileageReportFragment report = waitFor(home, CompletedMileageReportFragment.class);
        // The completed screen shows the end reading with a thousands separator, as 1,300.
        assertEquals(home.getString(R.string.ending_odometer) + "1,300", text(report.getView(), R.id.mr_endodometerReading_textview));

        report.getView().findViewById(R.id.mr_us_delete_report).performClick();
        TestApp.waitUntil(() -> true);
        // Accepts the delete question; only then is the success message shown.
        confirmFirstDialog();
        confirm(home.getString(R.string.mileage_reporting_is_deleted_successfully));

        assertEquals("Insert", month(-2).optString("status"));
        // The end reading key is removed from the record, not just emptied.
        assertTrue(!month(-2).has("endOdomReadingAmt"));
    }

    /**
     * The edit form opens filled with the stored figures, and a raised end reading is saved with
     * the personal miles worked out again.
     */
    @Test
    public void editingACompletedMonthSavesTheNewFigures() throws Exception {
        storeDriver("FA");
        storeMonth(-2, true);
        BaseActivity home = signIn();
        openMileage(home, 1).getChildAt(0).findViewById(R.id.ll_completedreportview).performClick();
        waitFor(home, CompletedMileageReportFragment.class).getView().findViewById(R.id.mr_us_edit_report).performClick();
        InsertMileageFragment insert = waitFor(home, InsertMileageFragment.class);
        View form = insert.getView();
        assertEquals("1,300", text(form, R.id.et_endodometerreading));
        assertEquals("100", text(form, R.id.et_business_mileage));

        ((EditText) form.findViewById(R.id.et_endodometerreading)).setText("1400");
        form.findViewById(R.id.btn_submit).performClick();
        waitFor(home, MileageConfirmFragmentHolder.class).getView().findViewById(R.id.confirm_mileage_submit_button).performClick();
        confirm(home.getString(R.string.mileage_report_updated));

        assertEquals("1400", month(-2).optString("endOdomReadingAmt"));
        // With business miles left at 100, 400 personal miles means a 500-mile total between the
        // seeded start and the new end of 1400.
        assertEquals("400", month(-2).optString("psnMileageAmt"));
        assertEquals("Update", month(-2).optString("status"));
    }

    /** Presses OK on the newest dialog (the delete question names the month and unit). */
    private static void confirmFirstDialog() throws Exception {
        // The delete question is a framework android.app.AlertDialog, so it is found through
        // ShadowAlertDialog.
        android.app.AlertDialog question = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question.isShowing());
        question.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> true);
    }
    /**
     * Only the month's purchases are listed, two of the three seeded. Choosing an end date before
     * the start shows an error without sending another history request.
     */
    @Test
    public void odometerHistoryShowsTheMonthsFuelPurchasesAndRefusesAnEndBeforeTheStart() throws Exception {
        storeDriver("FA");
        storeMonth(-1, false);
        // Keeps the first ten characters, the date part of the month's start, to use as a purchase
        // day inside the month.
        String inMonth = monthDay(-1, false).substring(0, 10);
        Store.insert("odometerHistory", new JSONObject().put("unitNo", UNIT).put("chrgDt", inMonth + " 00:00:00.0")
                .put("chrgTm", "08:10").put("odometer", "1200").put("supplierNm", "Corner Fuel"));
        Store.insert("odometerHistory", new JSONObject().put("unitNo", UNIT).put("chrgDt", monthDay(-1, true))
                .put("chrgTm", "17:45").put("odometer", "1450").put("supplierNm", "Highway Fuel"));
        // A purchase four months back lies outside the period and must not be listed.
        Store.insert("odometerHistory", new JSONObject().put("unitNo", UNIT).put("chrgDt", monthDay(-4, false))
                .put("chrgTm", "09:00").put("odometer", "400").put("supplierNm", "Old Fuel"));
        BaseActivity home = signIn();
        openMileage(home, 1).getChildAt(0).findViewById(R.id.btn_enter_mileage).performClick();
        InsertMileageFragment insert = waitFor(home, InsertMileageFragment.class);
        insert.getView().findViewById(R.id.tv_fuel_odometer_report).performClick();

        FuelOdometerReportFragment report = waitFor(home, FuelOdometerReportFragment.class);
        TestApp.waitUntil(() -> report.getView().findViewById(R.id.rv_fueltransactions) != null);
        RecyclerView history = report.getView().findViewById(R.id.rv_fueltransactions);
        // Two rows for the two purchases inside the month, with the earliest one first.
        TestApp.waitUntil(() -> history.getAdapter() != null && history.getAdapter().getItemCount() == 2);
        layout(home);
        assertEquals("Corner Fuel", text(history.getChildAt(0), R.id.tv_supplierfuel));

        // Counts the history requests sent so far, so the test can show that the bad date sends
        // none.
        long requests = StubServer.LOG.stream().filter(l -> l.endsWith("/helpOdometer")).count();
        report.getView().findViewById(R.id.et_endcalender_fueltransaction).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picked end date lies years before the period start.
        picker.updateDate(2000, 0, 1);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> dialogWith(home.getString(R.string.end_date_should_not_less_than_start_date)) != null);
        // The request count is unchanged, so the refused date was never sent.
        assertEquals(requests, StubServer.LOG.stream().filter(l -> l.endsWith("/helpOdometer")).count());
    }

    /**
     * Pressing Back while the history request is held must leave the insert form current once the
     * reply finally arrives.
     */
    @Test
    public void leavingTheOdometerHistoryBeforeItsReplyLeavesQuietly() throws Exception {
        storeDriver("FA");
        storeMonth(-1, false);
        BaseActivity home = signIn();
        openMileage(home, 1).getChildAt(0).findViewById(R.id.btn_enter_mileage).performClick();
        RequestQueue queue = XFDApplication.getInstance().getRequestQueue();
        boolean[] finished = new boolean[1];
        queue.addRequestFinishedListener(r -> finished[0] |= r.getUrl().endsWith("/helpOdometer"));
        // the history's request (there are no fuel purchases) is held until Back is done
        queue.stop();
        waitFor(home, InsertMileageFragment.class).getView().findViewById(R.id.tv_fuel_odometer_report).performClick();
        // Waits until the history screen also has a child fragment, so Back is pressed only after
        // its content is set up.
        TestApp.waitUntil(() -> current(home) instanceof FuelOdometerReportFragment
                && !current(home).getChildFragmentManager().getFragments().isEmpty());
        home.onBackPressed();
        queue.start();
        TestApp.waitUntil(() -> finished[0]);
        assertTrue(current(home) instanceof InsertMileageFragment);
    }

    /**
     * Picking the 2nd of the month as the start date sends startChrgdt with that day's midnight
     * time.
     */
    @Test
    public void aPickedStartDayIsAskedForFromItsMidnight() throws Exception {
        storeDriver("FA");
        storeMonth(-1, false);
        BaseActivity home = signIn();
        openMileage(home, 1).getChildAt(0).findViewById(R.id.btn_enter_mileage).performClick();
        waitFor(home, InsertMileageFragment.class).getView().findViewById(R.id.tv_fuel_odometer_report).performClick();
        FuelOdometerReportFragment report = waitFor(home, FuelOdometerReportFragment.class);
        TestApp.waitUntil(() -> report.getView().findViewById(R.id.et_startcalender_fueltransaction) != null);
        List<String> asked = new ArrayList<>();
        XFDApplication.getInstance().getRequestQueue().addRequestFinishedListener(r -> {
            if (r.getUrl().endsWith("/helpOdometer")) asked.add(new String(((JsonRequest<?>) r).getBody()));
        });
        report.getView().findViewById(R.id.et_startcalender_fueltransaction).performClick();
        // The first eight characters of the month start are the year, month and dashes (yyyy-MM-),
        // and 02 is appended to make the 2nd.
        String second = monthDay(-1, false).substring(0, 8) + "02";
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so the month text is reduced by one: a month of 03 is
        // passed as 2.
        picker.updateDate(Integer.parseInt(second.substring(0, 4)), Integer.parseInt(second.substring(5, 7)) - 1, 2);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Waits for any history request carrying this start date, then checks that it carries
        // 00:00:00.0 as the time.
        TestApp.waitUntil(() -> asked.stream().anyMatch(b -> b.contains("\"startChrgdt\":\"" + second)));
        assertTrue(asked.stream().anyMatch(b -> b.contains("\"startChrgdt\":\"" + second + " 00:00:00.0\"")));
    }

    /**
     * A fee of 25 shows on the confirm screen. The month stays Insert while the payment page is
     * open and becomes Update only after the page's bridge reports completion.
     */
    @Test
    public void aMonthWithAFeeIsSavedOnlyOnceThePaymentPageReportsItPaid() throws Exception {
        storeDriver("FA");
        storeMonth(-1, false);
        Store.insert("mileageFees", new JSONObject().put("psnId", PSN).put("fees", "25"));
        BaseActivity home = signIn();
        openMileage(home, 1).getChildAt(0).findViewById(R.id.btn_enter_mileage).performClick();
        InsertMileageFragment insert = waitFor(home, InsertMileageFragment.class);
        // taxFee is private, so it is read by reflection; the test waits until the fee reply has
        // set it to 25 before submitting.
        java.lang.reflect.Field fee = InsertMileageFragment.class.getDeclaredField("taxFee");
        fee.setAccessible(true);
        TestApp.waitUntil(() -> {
            try {
                // The comparison is made on an Integer, so a field that is still null reads as not
                // ready yet.
                return Integer.valueOf(25).equals(fee.get(insert));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        ((EditText) insert.getView().findViewById(R.id.et_endodometerreading)).setText("1250");
        insert.getView().findViewById(R.id.btn_submit).performClick();
        MileageConfirmFragmentHolder confirm = waitFor(home, MileageConfirmFragmentHolder.class);
        assertEquals("$25", text(confirm.getView(), R.id.confirm_mileage_fee));
        confirm.getView().findViewById(R.id.confirm_mileage_submit_button).performClick();

        // Waits for both the payment fragment and a stored payment session, whose uID the page
        // address carries.
        TestApp.waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("ChasePaymentFragment") != null
                && !Store.table("paymentSessions").isEmpty());
        ChasePaymentFragment payment = (ChasePaymentFragment) home.getSupportFragmentManager().findFragmentByTag("ChasePaymentFragment");
        WebView page = payment.getView().findViewById(R.id.webview);
        String uid = Store.table("paymentSessions").get(0).getString("uID");
        // The hosted page is loaded with the session's uID as its query parameter.
        TestApp.waitUntil(() -> ("https://payments.example/hostedpay?uID=" + uid).equals(shadowOf(page).getLastLoadedUrl()));
        // Before payment nothing is saved: the month is still Insert and no payment record exists.
        assertEquals("Insert", month(-1).optString("status"));
        assertTrue(Store.table("payments").isEmpty());

        // The page's JavaScript bridge, registered as messageHandlers, is called directly with a
        // completed message for this uID.
        ChasePaymentFragment.JsBridge bridge = (ChasePaymentFragment.JsBridge) shadowOf(page).getJavascriptInterface("messageHandlers");
        bridge.callbackHandler(new JSONObject().put("complete", true).put("message", "Approved").put("uID", uid).toString());
        confirm(home.getString(R.string.mileage_report_updated));
        TestApp.waitUntil(() -> !Store.table("payments").isEmpty());

        // The payment is stored with the fee of 25 as its charge amount, and the month is saved
        // with its end reading.
        assertEquals("25", Store.table("payments").get(0).getString("chargeAmt"));
        assertEquals("Update", month(-1).optString("status"));
        assertEquals("1250", month(-1).optString("endOdomReadingAmt"));
    }

    /**
     * For a CA driver the completed month hides delete and offers out-of-pocket expenses, which
     * are saved onto the month's record.
     */
    @Test
    public void outOfPocketExpensesOfACanadianMonthAreSaved() throws Exception {
        storeDriver("CA");
        storeMonth(-2, true);
        BaseActivity home = signIn();
        openMileage(home, 1).getChildAt(0).findViewById(R.id.ll_completedreportview).performClick();
        CompletedMileageReportFragment report = waitFor(home, CompletedMileageReportFragment.class);
        assertEquals(View.GONE, report.getView().findViewById(R.id.mr_us_delete_report).getVisibility());
        report.getView().findViewById(R.id.mr_oop_report).performClick();
        // The expenses dialog is found by its tag, and its view is waited for because the dialog
        // fragment attaches only after the transaction runs.
        TestApp.waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("out of pocket Dialog") != null);
        OutOfPocketFragment expenses = (OutOfPocketFragment) home.getSupportFragmentManager().findFragmentByTag("out of pocket Dialog");
        TestApp.waitUntil(() -> expenses.getView() != null);

        ((EditText) expenses.getView().findViewById(R.id.fuel_expence_edittext)).setText("45");
        ((EditText) expenses.getView().findViewById(R.id.tolls_edittext)).setText("12");
        expenses.getView().findViewById(R.id.submit_button).performClick();
        confirm(home.getString(R.string.mileage_report_updated));

        assertEquals("45", month(-2).optString("fuelAmt"));
        assertEquals("12", month(-2).optString("tollAmt"));
        assertEquals("Update", month(-2).optString("status"));
    }

    /**
     * Recreating the activity while the expenses dialog is open restores the dialog in the new
     * activity; a toll entered there is still saved and the dialog closes.
     */
    @Test
    public void outOfPocketExpensesOutlastARotation() throws Exception {
        storeDriver("CA");
        storeMonth(-2, true);
        BaseActivity home = signIn();
        openMileage(home, 1).getChildAt(0).findViewById(R.id.ll_completedreportview).performClick();
        waitFor(home, CompletedMileageReportFragment.class).getView().findViewById(R.id.mr_oop_report).performClick();
        TestApp.waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("out of pocket Dialog") != null);
        // Reads Robolectric's controller for this activity from the shadow, so the activity can be
        // recreated.
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(home), "controller");
        screen.recreate();
        // After recreate, the new activity's fragment manager must be used, because the old one
        // belongs to the destroyed activity.
        FragmentManager fragments = ((BaseActivity) screen.get()).getSupportFragmentManager();
        TestApp.waitUntil(() -> fragments.findFragmentByTag("out of pocket Dialog") != null
                && fragments.findFragmentByTag("out of pocket Dialog").getView() != null);
        View expenses = fragments.findFragmentByTag("out of pocket Dialog").getView();
        ((EditText) expenses.findViewById(R.id.tolls_edittext)).setText("12");
        expenses.findViewById(R.id.submit_button).performClick();
        confirm(home.getString(R.string.mileage_report_updated));
        assertEquals("12", month(-2).optString("tollAmt"));
        // Submitting dismisses the restored dialog.
        assertNull(fragments.findFragmentByTag("out of pocket Dialog"));
    }

    /**
     * Exporting writes a PDF and starts a viewer for it; emailing sends the trip log to the
     * driver's stored address.
     */
    @Test
    public void aCompletedMonthsTripLogIsExportedAsPdfAndEmailed() throws Exception {
        storeDriver("FA");
        storeMonth(-2, true);
        Store.insert("trips", new JSONObject().put("psnId", PSN).put("tripId", "901").put("astId", VEHICLE)
                .put("astTripTypCd", "3").put("tripStartDt", monthDay(-2, false)).put("tripDistAmt", "12.5").put("rowDelInd", "0"));
        Store.insert("drivers", new JSONObject().put("psnId", PSN).put("emailAddress", "pat@example.com"));
        // Storage permissions are granted up front so the export is not stopped by a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        BaseActivity home = signIn();
        openMileage(home, 1).getChildAt(0).findViewById(R.id.ll_completedreportview).performClick();
        waitFor(home, CompletedMileageReportFragment.class).getView().findViewById(R.id.mr_share_report).performClick();
        ShareReportFragment share = waitFor(home, ShareReportFragment.class);

        share.getView().findViewById(R.id.share_trip_export_button).performClick();
        Intent[] opened = new Intent[1];
        TestApp.waitUntil(() -> {
            // Drains every started activity and keeps the one with the PDF type, since other
            // intents may have been started before it.
            for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) {
                if ("application/pdf".equals(next.getType())) {
                    opened[0] = next;
                }
            }
            return opened[0] != null;
        });
        assertEquals("application/pdf", opened[0].getType());
        byte[] pdf = Files.readAllBytes(new File(opened[0].getData().getPath()).toPath());
        // A PDF file begins with the bytes %PDF; ISO-8859-1 turns each byte into one char for the
        // check.
        assertTrue(new String(pdf, StandardCharsets.ISO_8859_1).startsWith("%PDF"));

        share.getView().findViewById(R.id.share_trip_email_button).performClick();
        // The email is recorded in the store's outbox table, addressed to the driver record seeded
        // above.
        TestApp.waitUntil(() -> !Store.table("outbox").isEmpty());
        assertEquals("pat@example.com", Store.table("outbox").get(0).getString("to"));
        TestApp.waitUntil(() -> dialogWith(home.getString(R.string.email_sent_successfully_mileage)) != null);
    }
}
