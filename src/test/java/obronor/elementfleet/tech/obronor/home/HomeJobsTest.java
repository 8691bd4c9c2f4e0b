/*
 * Drives the home area of the app end to end under Robolectric, starting each test from the
 * launcher. Each test seeds tables in an in-process stub server through Store, signs in through
 * HomeLogin, then clicks views and polls with TestApp.waitUntil until the expected fragment,
 * dialog, notification or row count appears. Assertions read back both the screen and what reached
 * the server's tables or the app's content provider. The helpers find the fragment in the host's
 * main frame and force a fixed-size layout so list and pager children exist. They also locate
 * dialogs by their message text, so tests never depend on which dialog was shown last.
 */
package obronor.elementfleet.tech.obronor.home;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.elementfleet.obronor.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import obronor.elementfleet.tech.obronor.DeliveryConfirmFragment;
import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.addtrip.TripLogsFragment;
import obronor.elementfleet.tech.obronor.application.OnClearFromRecentService;
import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.data.ContactUsFragment;
import obronor.elementfleet.tech.obronor.data.FeedbackFragment;
import obronor.elementfleet.tech.obronor.data.UserDetailsFragment;
import obronor.elementfleet.tech.obronor.details.MaintenanceSurveyFragment;
import obronor.elementfleet.tech.obronor.document.DocumentFragment;
import obronor.elementfleet.tech.obronor.invoice.InvoiceListFragment;
import obronor.elementfleet.tech.obronor.login.LoginActivity;
import obronor.elementfleet.tech.obronor.myinformation.MyInfoFragment;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.SessionManager;
import obronor.elementfleet.tech.obronor.utilities.TableUris;
import obronor.elementfleet.tech.obronor.vehicle.VehicleFragment;
import stubserver.StubServer;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home part's jobs, each run from the launcher through a password login. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Seeded rows are keyed to the signed-in driver by these values: notification, vehicle and
     * survey rows match on psnId, announcement and contact rows on corpCode, and a row with
     * another psnId is expected to be left out of the home list.
     */
    private static final String PSN = "70011";
    private static final String CORP = "FA";

    @Before
    public void setUp() throws Exception {
        // The server is started and its store cleared before every test, because the tests assert
        // exact counts such as one feedback row or an empty survey answer table.
        StubServer.start();
        Store.clear();
    }

    // ---- helpers -------------------------------------------------------------------------------------------

    private static JSONObject row(Object... keysAndValues) throws Exception {
        // Pairs up alternating key/value arguments, so row("a", 1, "b", 2) yields {"a":1,"b":2};
        // keys must be Strings at even positions, and an odd-length argument list throws on the
        // last key's missing value.
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    /** Stores a driver the login stand-in accepts, then signs in from the launcher and returns the home host. */
    private static BaseActivity signIn(String userType, boolean mileage) throws Exception {
        // The driver must be in the store before launch so the login request finds it; userType
        // and mileage decide which tiles and trip controls the home screens later show.
        HomeLogin.storeDriver(PSN, CORP, userType, mileage);
        Activity login = TestApp.launch();
        assertTrue(login instanceof LoginActivity);
        HomeLogin.submit((LoginActivity) login);
        // A one-element array lets the polling lambda hand back the activity that follow()
        // returns, since a lambda can only capture effectively final locals.
        Activity[] next = new Activity[1];
        TestApp.waitUntil(() -> (next[0] = TestApp.follow(login)) != null);
        // The activity itself is the failure message, so a wrong screen after login is named in
        // the report.
        assertTrue(String.valueOf(next[0]), next[0] instanceof BaseActivity);
        return (BaseActivity) next[0];
    }

    /** Signs in as a base driver and opens Help (Contact Us) from the More tiles, once its number has loaded. */
    private static BaseActivity openContactUs() throws Exception {
        BaseActivity home = signIn("BASE", false);
        TestApp.waitUntil(() -> current(home) instanceof HomeFragment);
        tapTile(home, home.getString(R.string.more_string_help_tittle));
        // Waiting for the formatted number as well as the fragment means the contacts request has
        // finished, so callers can inspect the screen without racing the load; the stored ten
        // digits are expected back grouped with brackets and a hyphen.
        TestApp.waitUntil(() -> current(home) instanceof ContactUsFragment
                && "(555) 123-4567".equals(text(current(home).getView(), R.id.contactno_textview)));
        return home;
    }

    /** Three five-choice questions and two free-text ones, as the feedback screen lays them out. */
    private static void storeFeedbackQuestions() throws Exception {
        // Questions 1 to 5 are stored, but the inner loop's q <= 3 test fails at once for
        // questions 4 and 5, so they get an empty answer list and become free-text; answer ids
        // follow q<question>a<answer>, so question 1's fifth answer is "q1a5".
        for (int q = 1; q <= 5; q++) {
            JSONArray answers = new JSONArray();
            for (int a = 1; q <= 3 && a <= 5; a++) {
                answers.put(row("answerId", "q" + q + "a" + a, "answerText", "Answer " + a));
            }
            Store.insert("feedbackQuestions", row("questionId", "Q" + q, "questionText", "Question number " + q,
                    "feedbackAnswersList", answers));
        }
    }

    private static Fragment current(BaseActivity home) {
        // Only fragments placed in the base frame are found here; the More menu is looked up by
        // its tag in openMore instead.
        return home.getSupportFragmentManager().findFragmentById(R.id.activity_base_frame_for_fragments);
    }

    private static void layout(Activity activity) {
        // Measures and lays out the whole window at exactly 1080x1920 so RecyclerView and
        // ViewPager bind their child views before tests call getChildAt.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private static String text(View parent, int id) {
        // Throws if the id is missing from parent or is not a TextView, which makes a wrong layout
        // fail loudly.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static RecyclerView waitForRows(BaseActivity home, int count) throws Exception {
        // The home fragment's view must exist before its list can be looked up; asking earlier
        // would throw on a null view.
        TestApp.waitUntil(() -> current(home) instanceof HomeFragment && current(home).getView() != null);
        RecyclerView list = current(home).getView().findViewById(R.id.fragment_home_recyclerview_notifications);
        // Waits for the exact count, not a minimum, so a row that should have been filtered out or
        // deleted makes the test time out.
        TestApp.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        // Layout runs only after the adapter holds all rows, so the tests can treat child i as row
        // i.
        layout(home);
        return list;
    }

    /** The shown support AlertDialog whose message is the given text, or null. */
    private static AlertDialog dialogWith(String message) {
        // Every dialog shown so far is scanned, skipping closed ones and anything but a support
        // AlertDialog, and the first whose message matches is returned.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                TextView m = d.findViewById(android.R.id.message);
                // contentEquals compares the CharSequence, which may be styled text, without
                // relying on its String form.
                if (m != null && message.contentEquals(m.getText())) {
                    return (AlertDialog) d;
                }
            }
        }
        return null;
    }

    private static MoreFragment openMore(BaseActivity home) throws Exception {
        // Selecting the bottom navigation item is what shows the More menu, which is then found by
        // its "more" tag rather than through current().
        home.bottomNavigationView.setSelectedItemId(R.id.action_more);
        TestApp.waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("more") instanceof MoreFragment);
        MoreFragment more = (MoreFragment) home.getSupportFragmentManager().findFragmentByTag("more");
        // tiles() reads from the fragment's view, so it must have been created first.
        TestApp.waitUntil(() -> more.getView() != null);
        return more;
    }

    /** The visible tiles of the More menu, by their label. */
    private static List<View> tiles(MoreFragment more, String label) {
        // The three row layouts are scanned and only VISIBLE tiles count, so a tile hidden for the
        // signed-in user type is never matched.
        List<View> out = new ArrayList<>();
        for (int rowId : new int[]{R.id.first_linear_layout, R.id.second_linear_layout, R.id.third_linear_layout}) {
            ViewGroup row = more.getView().findViewById(rowId);
            for (int i = 0; i < row.getChildCount(); i++) {
                View tile = row.getChildAt(i);
                if (tile.getVisibility() == View.VISIBLE && label.equals(text(tile, R.id.more_icon_image_text))) {
                    out.add(tile);
                }
            }
        }
        return out;
    }

    private static void tapTile(BaseActivity home, String label) throws Exception {
        MoreFragment more = openMore(home);
        List<View> found = tiles(more, label);
        // Exactly one visible tile must carry the label; none or duplicates fail with the label as
        // the message.
        assertEquals(label, 1, found.size());
        found.get(0).performClick();
        // Waiting until the More menu is no longer added means the tapped entry has replaced it
        // before the caller checks the frame.
        TestApp.waitUntil(() -> !more.isAdded());
    }

    private static int count(android.net.Uri uri) {
        // try-with-resources closes the cursor; a null cursor counts as zero rows.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    // ---- jobs ----------------------------------------------------------------------------------------------

    @Test
    public void homeListsStoredNotificationsInOrderWithBannersAndUpdatePrompt() throws Exception {
        // Three rows belong to the driver with order values 2, 1 and 3, so the list is expected as
        // feedback, documents, survey; the row for another psnId must not appear, giving three
        // rows.
        Store.insert("notifications", row("psnId", PSN, "module", "documentHome", "documentCnt", 2, "order", 2,
                "responseDateTime", "2024-01-05 10:00:00.000"));
        Store.insert("notifications", row("psnId", PSN, "module", "feedback", "flag", true, "order", 1,
                "responseDateTime", "2024-01-04 10:00:00.000"));
        Store.insert("notifications", row("psnId", PSN, "module", "maintenanceSurvey", "count", 1, "order", 3));
        Store.insert("notifications", row("psnId", "other", "module", "invoiceResponse", "invoiceCnt", 3, "order", 3));
        // The banner text holds HTML tags, which the card is expected to show stripped to plain
        // text.
        Store.insert("announcements", row("corpCode", CORP, "content", "<b>Winter</b> tyres are due",
                "resourceLinkText", "Book now", "type", "banner"));
        // This stored version row is what leads to the update prompt waited for at the end.
        Store.insert("appVersions", row("app_version", "5.0.0", "force_app_date", "01-01-2020"));

        BaseActivity home = signIn("PREMIUM", false);
        RecyclerView list = waitForRows(home, 3);

        assertEquals(home.getString(R.string.feedback), text(list.getChildAt(0), R.id.rowview_notifications_tv_title));
        // The documents row's description is documentCnt, a space and the uploaded-documents
        // message, e.g. "2 " followed by that string.
        assertEquals("2 " + home.getString(R.string.new_document_have_been_uploaded),
                text(list.getChildAt(1), R.id.rowview_notifications_tv_description));
        assertEquals(home.getString(R.string.maintainance_survey), text(list.getChildAt(2), R.id.rowview_notifications_tv_title));
        ViewPager pager = current(home).getView().findViewById(R.id.fragment_home_viewpager_banner_cards);
        // The pager fills after the list, so it gets its own wait and a second layout pass before
        // its card is read.
        TestApp.waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);
        layout(home);
        assertEquals("Winter tyres are due", text(pager.getChildAt(0), R.id.cardview_banners_desc));
        TestApp.waitUntil(() -> dialogWith(home.getString(R.string.msg_update)) != null);
    }

    @Test
    public void eachNotificationRowOpensItsScreenAndDeleteDismissesItOnTheServer() throws Exception {
        // modules and screens are parallel arrays: the row for modules[i] must open screens[i],
        // and the seeded order values 1 to 7 put each module at that same position in the list.
        String[] modules = {"feedback", "documentHome", "invoiceResponse", "driver", "recallNotification",
                "tripTracker", "deliveryInfoList"};
        Class<?>[] screens = {FeedbackFragment.class, DocumentFragment.class, InvoiceListFragment.class,
                MyInfoFragment.class, VehicleFragment.class, TripLogsFragment.class, DeliveryConfirmFragment.class};
        Store.insert("notifications", row("psnId", PSN, "module", "feedback", "flag", true, "order", 1));
        Store.insert("notifications", row("psnId", PSN, "module", "documentHome", "documentCnt", 1, "order", 2));
        Store.insert("notifications", row("psnId", PSN, "module", "invoiceResponse", "invoiceCnt", 1, "order", 3));
        Store.insert("notifications", row("psnId", PSN, "module", "driver", "violationCnt", 1, "order", 4));
        Store.insert("notifications", row("psnId", PSN, "module", "recallNotification", "recallCount", 1, "order", 5));
        Store.insert("notifications", row("psnId", PSN, "module", "tripTracker", "unCategorizedTripCnt", 2, "order", 6,
                "unCatTripDt", "2024-01-05 10:00:00.000"));
        Store.insert("notifications", row("psnId", PSN, "module", "deliveryInfoList", "count", 1, "order", 7,
                "vehicleDeliveryInfo", new JSONArray().put(row("astId", "9001", "status", "Pending", "unitNo", "U1"))));
        // Questions are stored so the feedback screen opened from its row has content to load.
        storeFeedbackQuestions();
        BaseActivity home = signIn("BASE", false);

        for (int i = 0; i < modules.length; i++) {
            // The list is fetched again on each pass because returning home shows a fresh home
            // fragment with its own list.
            RecyclerView list = waitForRows(home, modules.length);
            list.getChildAt(i).findViewById(R.id.rowview_notifications_layout).performClick();
            Class<?> screen = screens[i];
            TestApp.waitUntil(() -> screen.isInstance(current(home)));
            home.selectNavigationItem(R.id.action_home);
        }

        RecyclerView list = waitForRows(home, modules.length);
        // Child 0 is the feedback row (order 1); its delete icon asks for confirmation, and only
        // the positive button removes it.
        list.getChildAt(0).findViewById(R.id.iv_delete_notification).performClick();
        TestApp.waitUntil(() -> dialogWith(home.getString(R.string.notification_delete_msg)) != null);
        dialogWith(home.getString(R.string.notification_delete_msg)).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The list must shrink by exactly one, and the assertion after it checks the row is gone
        // from the server too.
        waitForRows(home, modules.length - 1);
        assertTrue(Store.findAll("notifications", r -> "feedback".equals(r.optString("module"))).isEmpty());
    }

    @Test
    public void moreMenuReachesItsEntriesAndLogsOut() throws Exception {
        BaseActivity home = signIn("BASE", false);
        TestApp.waitUntil(() -> current(home) instanceof HomeFragment);

        // Each tapTile reopens the More menu itself, so the entries can be visited one after
        // another without returning home.
        tapTile(home, home.getString(R.string.more_fragment_myinfo_titile));
        TestApp.waitUntil(() -> current(home) instanceof MyInfoFragment);
        tapTile(home, home.getString(R.string.more_fragment_document_titile));
        TestApp.waitUntil(() -> current(home) instanceof DocumentFragment);
        tapTile(home, home.getString(R.string.more_fragment_invoice_titile));
        TestApp.waitUntil(() -> current(home) instanceof InvoiceListFragment);
        tapTile(home, home.getString(R.string.more_string_help_tittle));
        TestApp.waitUntil(() -> current(home) instanceof ContactUsFragment);

        tapTile(home, home.getString(R.string.more_string_logout_tittle));
        assertTrue(home.isFinishing());
        // A new SessionManager reads the stored session, so this checks the logout persisted and
        // not just an in-memory flag.
        assertFalse(new SessionManager(home).isLoggedIn());
    }

    @Test
    public void tripStartedAndEndedFromTheNotificationIsStoredLocallyAndSwipingAwayExpiresTheSession() throws Exception {
        // Locale.US keeps the date digits in the yyyy-MM-dd form the mileage period expects
        // whatever the device locale is.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        HomeLogin.storeMileagePeriod(PSN, today + " 00:00:00.0");
        // Location permissions are granted before sign-in so trip tracking can read fixes once the
        // trip starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The mileage flag together with a mileage period that began today is what the test
        // expects to make the start-trip control visible.
        BaseActivity home = signIn("BASE", true);
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        TestApp.waitUntil(() -> current(home) instanceof HomeFragment && current(home).getView() != null
                && current(home).getView().findViewById(R.id.startTripLinearLayout).getVisibility() == View.VISIBLE);
        // The start-trip notification (tag and id 2) must be posted before its action is simulated
        // below.
        TestApp.waitUntil(() -> shadowOf(notifications).getNotification("notification_start_tag", 2) != null);

        int tripsBefore = count(TableUris.tripTrackerUri);
        // Sending the broadcast straight to SwitchButtonListener stands for tapping the
        // notification's start action; the stored showEndTripFlag turning true confirms the trip
        // began.
        app.sendBroadcast(new Intent(app, HomeFragment.SwitchButtonListener.class).putExtra("trip_event", "Start Trip"));
        TestApp.waitUntil(() -> app.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE)
                .getBoolean("showEndTripFlag", false));
        // Two fixes 0.01 degree of latitude apart are fed in, with ten seconds of main-looper time
        // after each so timed work can pick it up; 0.01 degree is about 1.11 km, about 0.69 miles,
        // which rounds to the "0.7" asserted below.
        for (double lat : new double[]{40.7000, 40.7100}) {
            Location fix = new Location("gps");
            fix.setLatitude(lat);
            fix.setLongitude(-74.0);
            NetworkUtils.setLastLocation(fix);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        app.sendBroadcast(new Intent(app, HomeFragment.SwitchButtonListener.class).putExtra("trip_event", "End Trip Killed"));
        // Ending with "End Trip Killed" must add exactly one trip row, counted against the total
        // taken before the start.
        TestApp.waitUntil(() -> count(TableUris.tripTrackerUri) == tripsBefore + 1);

        try (Cursor c = app.getContentResolver().query(TableUris.tripTrackerUri, null, null, null, null)) {
            assertTrue(c.moveToLast());
            assertEquals("0.7", c.getString(c.getColumnIndex("COL_TRIP_TRACKER_DISTANCE")));
        }
        // At least one waypoint per fix is expected, so two or more rows.
        assertTrue(count(TableUris.wayPointsUri) >= 2);
        // After the trip ends the notification with tag and id 1 is expected to be showing.
        assertNotNull(shadowOf(notifications).getNotification("notification_tag", 1));

        // onTaskRemoved on a freshly created service simulates swiping the app away from recents;
        // the next launch must land on login because the session has expired.
        OnClearFromRecentService service = Robolectric.buildService(OnClearFromRecentService.class).create().get();
        service.onTaskRemoved(new Intent());
        assertTrue(TestApp.launch() instanceof LoginActivity);
    }

    @Test
    public void contactUsShowsNumberAndCarsOpensUserDetailsAndSendsFeedback() throws Exception {
        // One contact row and one vehicle row, both keyed to the driver, feed the number and the
        // car list on Help.
        Store.insert("contacts", row("corpCode", CORP, "generalContactInfo1", "Questions? Call us:",
                "generalContactNumber1", "5551234567"));
        Store.insert("vehicles", row("psnId", PSN, "assetId", "A1", "clientNumber", "C1", "make", "Ford",
                "model", "Escape", "nmpl", "SE", "modelYear", "2022", "unitNo", "U42"));
        storeFeedbackQuestions();
        BaseActivity home = openContactUs();
        layout(home);
        RecyclerView cars = current(home).getView().findViewById(R.id.contactus_rv_cardetails);
        assertEquals(1, cars.getAdapter().getItemCount());
        // The car name joins make, model and nmpl with spaces, and the unit number is shown with a
        // leading "#".
        assertEquals("Ford Escape SE", text(cars.getChildAt(0), R.id.mileage_tv_carname));
        assertEquals("#U42", text(cars.getChildAt(0), R.id.mileage_tv_unitnumber));

        current(home).getView().findViewById(R.id.header).performClick();
        TestApp.waitUntil(() -> current(home) instanceof UserDetailsFragment && current(home).getView() != null);
        // The user details screen shows the same number as stored, without the grouping Help
        // applies.
        assertEquals("5551234567", text(current(home).getView(), R.id.contactno_textview));
        home.onBackPressed();
        TestApp.waitUntil(() -> current(home) instanceof ContactUsFragment && current(home).getView() != null);

        current(home).getView().findViewById(R.id.givefeedback_button).performClick();
        TestApp.waitUntil(() -> current(home) instanceof FeedbackFragment && current(home).getView() != null
                && "Question number 1".equals(text(current(home).getView(), R.id.ques_first)));
        View form = current(home).getView();
        // Submitting with nothing answered must raise the validation dialog and send nothing to
        // the server.
        form.findViewById(R.id.fragment_feedback_btn_submit).performClick();
        TestApp.waitUntil(() -> dialogWith(home.getString(R.string.feedback_validation_msg)) != null);
        assertTrue(Store.table("feedback").isEmpty());

        ((RadioButton) form.findViewById(R.id.ques_first_ans1)).setChecked(true);
        ((EditText) form.findViewById(R.id.ans_fourth)).setText("Great app");
        form.findViewById(R.id.fragment_feedback_btn_submit).performClick();
        TestApp.waitUntil(() -> Store.table("feedback").size() == 1);
        // Checking the first radio button of question 1 is expected to send the fifth stored
        // answer id, q1a5, alongside the typed text.
        String sent = Store.table("feedback").get(0).getJSONArray("feedbackQueAnsIdList").toString();
        assertTrue(sent, sent.contains("\"q1a5\"") && sent.contains("Great app"));
        TestApp.waitUntil(() -> dialogWith(home.getString(R.string.feedback_submitted)) != null);
    }

    @Test
    public void feedbackSentAgainAfterARefusalCarriesEachAnswerOnce() throws Exception {
        Store.insert("notifications", row("psnId", PSN, "module", "feedback", "flag", true, "order", 1));
        storeFeedbackQuestions();
        BaseActivity home = signIn("BASE", false);
        waitForRows(home, 1).getChildAt(0).findViewById(R.id.rowview_notifications_layout).performClick();
        TestApp.waitUntil(() -> current(home) instanceof FeedbackFragment && current(home).getView() != null
                && "Question number 1".equals(text(current(home).getView(), R.id.ques_first)));
        View form = current(home).getView();
        // "null" is sent as empty text, so the server refuses the form as unanswered
        ((EditText) form.findViewById(R.id.ans_fourth)).setText("null");
        form.findViewById(R.id.fragment_feedback_btn_submit).performClick();
        // The refused submit is reported with the generic error dialog, leaving the form open for
        // a retry.
        TestApp.waitUntil(() -> dialogWith(home.getString(R.string.something_went_wrong)) != null);

        ((EditText) form.findViewById(R.id.ans_fourth)).setText("Great app");
        form.findViewById(R.id.fragment_feedback_btn_submit).performClick();
        TestApp.waitUntil(() -> Store.table("feedback").size() == 1);
        // After the retry the sent list must hold exactly two entries, so answers from the refused
        // attempt are not appended again.
        assertEquals(2, Store.table("feedback").get(0).getJSONArray("feedbackQueAnsIdList").length());
    }

    @Test
    public void feedbackLeftBeforeItsSubmitIsAnsweredIsStillStoredAndLeavesQuietly() throws Exception {
        Store.insert("contacts", row("corpCode", CORP, "generalContactInfo1", "Questions? Call us:",
                "generalContactNumber1", "5551234567"));
        storeFeedbackQuestions();
        BaseActivity home = openContactUs();
        current(home).getView().findViewById(R.id.givefeedback_button).performClick();
        TestApp.waitUntil(() -> current(home) instanceof FeedbackFragment && current(home).getView() != null
                && "Question number 1".equals(text(current(home).getView(), R.id.ques_first)));
        Fragment screen = current(home);
        ((EditText) screen.getView().findViewById(R.id.ans_fourth)).setText("Great app");
        // The Volley queue is stopped so the submit request waits until the screen has been left,
        // and a finished-listener records when the request whose URL ends in the feedback-store
        // path completes.
        RequestQueue queue = XFDApplication.getInstance().getRequestQueue();
        boolean[] finished = new boolean[1];
        // The |= keeps the flag true once that request has been seen, even if other requests
        // finish afterwards.
        queue.addRequestFinishedListener(r -> finished[0] |= r.getUrl().endsWith("/storeFeeedback"));
        // the submit is held until Back is done
        queue.stop();
        screen.getView().findViewById(R.id.fragment_feedback_btn_submit).performClick();
        home.onBackPressed();
        // The queue restarts only once the fragment is removed, so the response arrives with no
        // screen attached; one feedback row must still be stored and Help must stay shown.
        TestApp.waitUntil(() -> !screen.isAdded());
        queue.start();
        TestApp.waitUntil(() -> finished[0]);
        assertEquals(1, Store.table("feedback").size());
        assertTrue(current(home) instanceof ContactUsFragment);
    }

    @Test
    public void feedbackOpenedOfflineTakesAChoiceWithoutCrashing() throws Exception {
        Store.insert("notifications", row("psnId", PSN, "module", "feedback", "flag", true, "order", 1));
        BaseActivity home = signIn("BASE", false);
        RecyclerView list = waitForRows(home, 1);
        // The network is removed only after the home list has loaded, so just the feedback
        // screen's own request meets the offline state.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.getChildAt(0).findViewById(R.id.rowview_notifications_layout).performClick();
        TestApp.waitUntil(() -> current(home) instanceof FeedbackFragment && dialogWith(home.getString(R.string.server_issue)) != null);
        // After the server-issue dialog is dismissed, the form must still accept a choice without
        // crashing.
        dialogWith(home.getString(R.string.server_issue)).getButton(Dialog.BUTTON_POSITIVE).performClick();
        RadioButton choice = current(home).getView().findViewById(R.id.ques_first_ans1);
        choice.performClick();
        assertTrue(choice.isChecked());
    }

    @Test
    public void feedbackWithNoQuestionsOnTheServerKeepsTheScreen() throws Exception {
        Store.insert("notifications", row("psnId", PSN, "module", "feedback", "flag", true, "order", 1));
        BaseActivity home = signIn("BASE", false);
        // No questions are stored in this test, so the server returns none for the feedback
        // screen.
        waitForRows(home, 1).getChildAt(0).findViewById(R.id.rowview_notifications_layout).performClick();
        TestApp.waitUntil(() -> current(home) instanceof FeedbackFragment && current(home).getView() != null);
        // The latest dialog is taken as the loading dialog; once it closes the request has
        // finished.
        Dialog loading = ShadowDialog.getLatestDialog();
        TestApp.waitUntil(() -> !loading.isShowing());
        // The screen keeps its own label, "Question 1", not a stored text such as "Question number
        // 1", showing the empty reply left the layout as it was.
        assertEquals("Question 1", text(current(home).getView(), R.id.ques_first));
    }

    @Test
    public void maintenanceSurveyNeedsACommentForALowRatingAndIsStoredBeforeHome() throws Exception {
        // A survey row for the driver makes the survey screen appear straight after sign-in,
        // before home.
        Store.insert("maintenanceSurveys", row("psnId", PSN, "dealerId", "D7", "shopName", "Main St Auto",
                "visitDate", "2024-03-05", "latitude", "40.7", "longitude", "-74.0", "edbAstId", "AST9",
                "vmamaintOrdNo", "MO-1"));
        BaseActivity home = signIn("BASE", false);
        TestApp.waitUntil(() -> current(home) instanceof MaintenanceSurveyFragment && current(home).getView() != null
                && current(home).getView().getVisibility() == View.VISIBLE);
        View survey = current(home).getView();
        RatingBar rating = survey.findViewById(R.id.ratingBar);

        // A rating of 2 must show the comment error and store nothing until a comment is given.
        rating.setRating(2f);
        survey.findViewById(R.id.btn_submit).performClick();
        TestApp.waitUntil(() -> true);
        assertEquals(home.getString(R.string.survey_comment_error),
                String.valueOf(((android.support.design.widget.TextInputLayout) survey.findViewById(R.id.tnl_rating_comment)).getError()));
        assertTrue(Store.table("surveyAnswers").isEmpty());

        // A rating of 5 is accepted with no comment; submitting must store one answer carrying the
        // maintenance order number, remove the survey from the server and return to home.
        rating.setRating(5f);
        survey.findViewById(R.id.btn_submit).performClick();
        TestApp.waitUntil(() -> current(home) instanceof HomeFragment);
        assertEquals(1, Store.table("surveyAnswers").size());
        assertEquals("MO-1", Store.table("surveyAnswers").get(0).getString("vmamaintOrdNo"));
        assertTrue(Store.table("maintenanceSurveys").isEmpty());
    }

    @Test
    public void aMaintenanceSurveyWithoutCoordinatesIsShownAndSubmitted() throws Exception {
        // The same survey with latitude and longitude left out must still be shown and accepted.
        Store.insert("maintenanceSurveys", row("psnId", PSN, "dealerId", "D7", "shopName", "Main St Auto",
                "visitDate", "2024-03-05", "edbAstId", "AST9", "vmamaintOrdNo", "MO-2"));
        BaseActivity home = signIn("BASE", false);
        TestApp.waitUntil(() -> current(home) instanceof MaintenanceSurveyFragment && current(home).getView() != null
                && current(home).getView().getVisibility() == View.VISIBLE);
        View survey = current(home).getView();
        // The shop name is expected in the tv_username view, confirming the survey loaded without
        // coordinates.
        assertEquals("Main St Auto", ((TextView) survey.findViewById(R.id.tv_username)).getText().toString());

        ((RatingBar) survey.findViewById(R.id.ratingBar)).setRating(5f);
        survey.findViewById(R.id.btn_submit).performClick();
        TestApp.waitUntil(() -> current(home) instanceof HomeFragment);
        assertEquals("MO-2", Store.table("surveyAnswers").get(0).getString("vmamaintOrdNo"));
    }
}
