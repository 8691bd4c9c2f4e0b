package obronor.elementfleet.tech.obronor.vehicle;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.elementfleet.obronor.R;

import org.json.JSONArray;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.login.LoginActivity;
import stubserver.LoginApi;
import stubserver.Store;
import stubserver.StubServer;

import static org.junit.Assert.assertTrue;

/**
 * Shared steps for the vehicle part's tests: the driver and vehicles they sign in with, the sign-in itself
 * (launcher, login, home) and the vehicle tab.
 */
final class VehicleTestSupport {

    /**
     * The user that seed stores and that signIn types at the login.
     */
    static final String USER = "driver.vehicle";
    static final String PASSWORD = "Passw0rd!";
    /**
     * PSN_ID ties the user, vehicles, service cards and card policies together.
     */
    static final String PSN_ID = "5150";
    static final String CLIENT = "C77";

    private VehicleTestSupport() {
    }

    /** A vehicle row as the vehicle list returns it. */
    static JSONObject vehicle(String unit, String make, String model, String year, String plate, boolean maintenance,
                              int recalls, int pms) throws Exception {
        // Other rows key on IDs derived from the unit. For example, "U100" gives astId "AU100",
        // spinAssetId "SU100" and vin "VINU100". Counts are sent as strings. The maintenance flag
        // sets both hasPMSchedule and vehicleProdCode.
        return new JSONObject().put("psnId", PSN_ID).put("unitNo", unit).put("astId", "A" + unit).put("spinAssetId", "S" + unit)
                .put("vin", "VIN" + unit).put("prodLine", make).put("model", model).put("nmpl", model).put("modYr", year)
                .put("tagIssStCd", "TX").put("tagNo", plate).put("status", "ACTIVE").put("agentStatus", "ACTIVE")
                .put("recallCount", String.valueOf(recalls)).put("pmCount", String.valueOf(pms))
                .put("hasPMSchedule", maintenance ? "true" : "false").put("vehicleProdCode", maintenance ? "true" : "false")
                .put("vehicleImage", "").put("vehicleImageGray", "").put("asgnFromDate", "2021-03-04 00:00:00")
                .put("asgnToDate", "").put("astCliId", CLIENT).put("astBkdn", "B1").put("addressChanged", "true");
    }

    /** A service card row (card and vehicle) for the driver, as the service card list returns it. */
    static JSONObject serviceCard(String unit, String cardNo, String pin) throws Exception {
        // The suffix is "0001" followed by cardNo from index 12 on. For a 16-digit card such as
        // 1234567890123456, that gives "00013456". A cardNo shorter than 12 characters throws.
        // defaultPin is the string "null", not JSON null. The vehicle details are the same for
        // every unit except unitNo, astId and vin.
        return new JSONObject().put("personID", PSN_ID).put("cardImage", "").put("cardBackImage", "").put("vehicleImage", "")
                .put("defaultPin", "null").put("cardLimit", "").put("serviceCall", "yes")
                .put("serviceCard", new JSONObject().put("svcCardNo", cardNo).put("svcCardSuffixNo", "0001" + cardNo.substring(12))
                        .put("spin_asset_id", "S" + unit).put("svcCardTypeCd", "F").put("svcCardImprintNm", "707105" + cardNo)
                        .put("spinSvcCardId", "9" + unit).put("svcCardExpirDt", "2027-08-31").put("svcCardEmpNo", "E1")
                        .put("serviceCardNumberIssueDate", "").put("serviceCardRequestDate", "").put("fleetAcctCardNo", "")
                        .put("vehicleCardNo", cardNo).put("fleetCardPin", pin).put("fleetAcctNo", "7071059876")
                        .put("serviceCardStatusDesc", "ACTIVE").put("serviceCardTypeDesc", "Fleet").put("serviceCardColorCode", "")
                        .put("fuelInd", "Y"))
                .put("vehicleDetail", new JSONObject().put("psnId", PSN_ID).put("corpCd", "FA").put("cliNo", CLIENT)
                        .put("unitNo", unit).put("astId", "A" + unit).put("status", "ACTIVE").put("vehicleType", "CAR")
                        .put("tag_no", "ABC123").put("tagNo", "ABC123").put("tagIssStCd", "TX").put("prodLine", "FORD")
                        .put("series", "XL").put("model", "F150").put("modCd", "F1").put("modYr", "2021").put("asgnFromDate", "")
                        .put("modelDescription", "").put("regDescription", "").put("vehSelectDesc", "").put("vehWorkflowdesc", "")
                        .put("statusCode", "A").put("prodLineCdShortDesc", "FORD").put("nmpl", "F150").put("vin", "VIN" + unit)
                        .put("serviceCardType", "F").put("orgId", "O1").put("person_first_name", "Dana")
                        .put("personFirstName", "Dana").put("person_last_name", "Reyes").put("personLastName", "Reyes")
                        .put("person_breakdown", "B1").put("person_employee_id", "E1").put("mid_nm", "").put("clientName", "Acme")
                        .put("otrDt", "").put("driverCompanyName", "Acme Fleet").put("personPhone", "5125550100").put("dan", ""));
    }

    /**
     * Clears the stand-in server, saves the driver (corporation corpCode, security answers given, client eligible
     * for glass repair) and the given vehicles.
     */
    static void seed(String corpCode, JSONObject... vehicles) throws Exception {
        // Spinners report a selection after layout, as on a device (Robolectric otherwise reports it at once).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Every test starts from an empty store, so rows from an earlier test never show.
        StubServer.start();
        Store.clear();
        JSONObject user = LoginApi.newUser(USER, PASSWORD, "Reyes", "dana@example.com");
        user.put("psnID", PSN_ID).put("corpCode", corpCode).put("cliNo", CLIENT).put("firstName", "Dana")
                .put("orgID", "O1").put("bkdn", "B1").put("driverStatusCode", "1");
        Store.insert("users", user);
        // Stores answers for questions 1 and 2.
        for (int i = 1; i <= 2; i++) {
            Store.insert("securityAnswers", new JSONObject().put("login", user.getString("login"))
                    .put("questionID", String.valueOf(i)).put("questionSEQNO", String.valueOf(i)).put("answer", "blue"));
        }
        // The client row for CLIENT is what marks the client as eligible for glass repair.
        Store.insert("safeliteClients", new JSONObject().put("clientNo", CLIENT));
        for (JSONObject v : vehicles) {
            Store.insert("personVehicles", v);
        }
    }

    /** Gives the JVM's other tests Robolectric's usual spinner behaviour back (see seed). */
    static void restoreSpinners() {
        // The property is JVM-wide, so each test class clears it in @After.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** From the launcher through the password login to the signed-in home. */
    static BaseActivity signIn() throws Exception {
        // The assertion message names the activity that was opened instead, if it is not the
        // login.
        Activity login = TestApp.launch();
        assertTrue(String.valueOf(login), login instanceof LoginActivity);
        ((EditText) login.findViewById(R.id.activity_login_edt_user_name)).setText(USER);
        ((EditText) login.findViewById(R.id.activity_login_edt_password)).setText(PASSWORD);
        login.findViewById(R.id.activity_login_btn_login).performClick();
        Activity[] next = new Activity[1];
        // The one-element array lets the lambda keep the activity that the login started. It polls
        // until the login has started one.
        TestApp.waitUntil(() -> (next[0] = TestApp.follow(login)) != null);
        assertTrue(String.valueOf(next[0]), next[0] instanceof BaseActivity);
        return (BaseActivity) next[0];
    }

    /** From the launcher through the login to the vehicle tab; returns once its vehicle cards are shown. */
    static BaseActivity openVehicles(int expectedCards) throws Exception {
        BaseActivity home = signIn();
        showVehicleTab(home, expectedCards);
        return home;
    }

    /** Taps the vehicle tab of the signed-in home and waits for its vehicle cards. */
    static void showVehicleTab(BaseActivity home, int expectedCards) throws Exception {
        // Setting the selected item runs the bottom navigation's handling as a tap would.
        home.bottomNavigationView.setSelectedItemId(R.id.action_vehicle);
        TestApp.waitUntil(() -> {
            ViewPager cards = home.findViewById(R.id.fragment_vehicle_viewpager_vehicles);
            return cards != null && cards.getAdapter() != null && cards.getAdapter().getCount() == expectedCards;
        });
    }

    /** Taps the vehicle card at the given position (paging to it first, as a swipe would). */
    static void tapCard(Activity activity, int position) throws Exception {
        ClickableViewPager cards = activity.findViewById(R.id.fragment_vehicle_viewpager_vehicles);
        // Pages without animation, then lets the page change settle before the tap.
        cards.setCurrentItem(position, false);
        TestApp.waitUntil(() -> true);
        // The tap goes to the centre of the pager as it is laid out.
        float x = cards.getWidth() / 2f;
        float y = cards.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A raw down and up pair, 50 ms apart, goes through the pager's touch handling like a
        // finger tap, which performClick would not.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        cards.dispatchTouchEvent(down);
        cards.dispatchTouchEvent(up);
        TestApp.waitUntil(() -> true);
    }

    /** Shows the vehicle's child tab at the given position and returns its page once the page has a view. */
    static <T extends Fragment> T openTab(BaseActivity activity, int position, Class<T> type) throws Exception {
        ViewPager tabs = activity.findViewById(R.id.fragment_vehicle_viewpager_vehicle_children);
        tabs.setCurrentItem(position, false);
        // Looks only at pages inside VehicleFragment. It requires a view and the user-visible
        // hint, so that an off-screen neighbour of the same type is never returned.
        Object[] found = new Object[1];
        TestApp.waitUntil(() -> {
            for (Fragment host : activity.getSupportFragmentManager().getFragments()) {
                if (host instanceof VehicleFragment) {
                    for (Fragment page : host.getChildFragmentManager().getFragments()) {
                        if (type.isInstance(page) && page.getView() != null && page.getUserVisibleHint()) {
                            found[0] = page;
                        }
                    }
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The text of a TextView under the given root. */
    static String text(View root, int id) {
        // Throws if the id is missing under root or is not a TextView.
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the positive button of the dialog shown last (framework or support AlertDialog). */
    static void confirmLatestDialog() throws Exception {
        tapLatestDialog(android.content.DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps the given button of the alert dialog shown last (framework or support AlertDialog), once it shows. */
    static void tapLatestDialog(int which) throws Exception {
        // Waits for a showing alert dialog of either kind. Callers that may still have another
        // AlertDialog on top must wait for a newer dialog first.
        TestApp.waitUntil(() -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d != null && d.isShowing()
                    && (d instanceof android.app.AlertDialog || d instanceof android.support.v7.app.AlertDialog);
        });
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The framework and support AlertDialog classes are unrelated types, hence the two casts.
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Lets the work started by the button run.
        TestApp.waitUntil(() -> true);
    }

    static JSONArray array(JSONObject... rows) {
        JSONArray out = new JSONArray();
        for (JSONObject row : rows) {
            out.put(row);
        }
        return out;
    }
}
