package obronor.elementfleet.tech.obronor.mileagereporting;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.login.LoginActivity;
import stubserver.LoginApi;
import stubserver.Store;

import static org.junit.Assert.assertTrue;

/**
 * Test helper for the mileage and trip screens: a driver who reports mileage, a vehicle and its months on the
 * stand-in server, the sign-in from the launcher, and small view helpers.
 */
public final class MileageFixture {

    /**
     * PSN and VEHICLE key the user, vehicle, month and trip rows to each other, so a change here
     * moves every stored row together.
     */
    public static final String PSN = "70016";
    public static final String VEHICLE = "4321";
    public static final String UNIT = "U77";
    private static final String USER = "mileagedriver";
    private static final String PASSWORD = "Miles#2024";

    private MileageFixture() {
    }

    /** A driver (with the mileage role) whose login goes straight to home, and one vehicle. */
    public static void storeDriver(String corpCode) throws Exception {
        // This name and password are the ones signIn types, so these lines and signIn must change
        // together.
        JSONObject user = LoginApi.newUser(USER, PASSWORD, "Driver", "mileagedriver@example.com");
        user.put("psnID", PSN).put("corpCode", corpCode).put("userType", "BASE").put("driverStatusCode", "1")
                .put("frequency", "1");
        // The role goes in as the string "true", not a boolean.
        user.getJSONObject("roles").put("hasMileageEntry", "true");
        Store.insert("users", user);
        // Answers for questions 1 and 2. Each uses the login read back from the stored record, so
        // it matches whatever newUser wrote there.
        for (int i = 1; i <= 2; i++) {
            Store.insert("securityAnswers", new JSONObject().put("login", user.getString("login"))
                    .put("questionID", String.valueOf(i)).put("questionSEQNO", String.valueOf(i)).put("answer", "blue"));
        }
        // The vehicle shares PSN and UNIT with the month rows. Its enterprise id is "E" + VEHICLE,
        // so "E4321".
        Store.insert("mileageVehicles", new JSONObject().put("psnId", PSN).put("astId", VEHICLE).put("unitNo", UNIT)
                .put("tagNo", "ABC123").put("tagIssStCd", "NY").put("modYr", "2021").put("nmpl", "Ford")
                .put("prodLine", "Escape").put("vehicleImage", "").put("vehicleImageGray", "").put("corpCd", corpCode)
                .put("editable", true).put("enterpriseAstId", "E" + VEHICLE).put("unitEntryDt", "2020-01-01 00:00:00"));
    }

    /** "yyyy-MM-dd 00:00:00.0" of the first (or last) day of the month this many months from now. */
    public static String monthDay(int monthsFromNow, boolean last) {
        // Moving from the 31st back a month first lands on the last day of the shorter month. The
        // day is then overwritten, so only the month matters.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, monthsFromNow);
        c.set(Calendar.DAY_OF_MONTH, last ? c.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
        // Locale.US keeps ASCII digits whatever the default locale is. The fixed " 00:00:00.0"
        // suffix must match the exact strings the tests search rows by.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime()) + " 00:00:00.0";
    }

    /** A month of the current tax year for the vehicle: to enter ("Insert") or completed ("Update"). */
    public static JSONObject storeMonth(int monthsFromNow, boolean completed) throws Exception {
        // Start and end are the first and last day of the same month. editFlag is always the first
        // day of the month eleven months back.
        JSONObject row = new JSONObject().put("psnId", PSN).put("milAstId", VEHICLE).put("unitNo", UNIT)
                .put("status", completed ? "Update" : "Insert").put("financialYear", "Current")
                .put("editFlag", monthDay(-11, false)).put("previousYearEdit", "NO")
                .put("calculatedPeriodStartDt", monthDay(monthsFromNow, false))
                .put("calculatedPeriodEndDt", monthDay(monthsFromNow, true))
                .put("periodStartDt", monthDay(monthsFromNow, false)).put("periodEndDt", monthDay(monthsFromNow, true))
                .put("calculateAvailableDays", "30").put("beginOdomReadingAmt", "1000");
        // The completed figures agree with each other: 1300 - 1000 = 300, which is 100 business
        // plus 200 personal.
        if (completed) {
            row.put("endOdomReadingAmt", "1300.0").put("totalMileageAmt", "300").put("busMileageAmt", "100.0")
                    .put("psnMileageAmt", "200.0").put("daysInVeh", "30").put("mileageRptEntryDt", monthDay(monthsFromNow, true));
        }
        // Returns the row as the store holds it after insert.
        return Store.insert("mileageReports", row);
    }

    /** Signs in from the launcher and returns the signed-in host. */
    public static BaseActivity signIn() throws Exception {
        Activity login = TestApp.launch();
        // The activity's toString is the failure message, so a failing run names what the launcher
        // actually opened.
        assertTrue(String.valueOf(login), login instanceof LoginActivity);
        ((EditText) login.findViewById(R.id.activity_login_edt_user_name)).setText(USER);
        ((EditText) login.findViewById(R.id.activity_login_edt_password)).setText(PASSWORD);
        login.findViewById(R.id.activity_login_btn_login).performClick();
        // A one-element array, because the lambda can only capture effectively final locals. It
        // keeps the value from the last poll.
        Activity[] next = new Activity[1];
        TestApp.waitUntil(() -> (next[0] = TestApp.follow(login)) != null);
        assertTrue(String.valueOf(next[0]), next[0] instanceof BaseActivity);
        return (BaseActivity) next[0];
    }

    public static Fragment current(BaseActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.activity_base_frame_for_fragments);
    }

    /** Waits until the screen shown is of the given type and has its view. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T waitFor(BaseActivity home, Class<T> type) throws Exception {
        // A matching type alone is not enough. The fragment can be added before its view exists,
        // and callers read getView() straight away.
        TestApp.waitUntil(() -> type.isInstance(current(home)) && current(home).getView() != null);
        return (T) current(home);
    }

    /** Lays the window out at phone size so lists bind their rows. */
    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Without an exact measure and layout, the RecyclerViews create no rows, and getChildAt
        // returns null.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The showing dialog whose message is the given text, or null. */
    public static Dialog dialogWith(String message) {
        // The shadow also lists dialogs that have since been dismissed, so only those still
        // showing count.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                TextView m = d.findViewById(android.R.id.message);
                // contentEquals compares the characters of any CharSequence, so styled message
                // text still matches.
                if (m != null && message.contentEquals(m.getText())) {
                    return d;
                }
            }
        }
        return null;
    }

    /** Waits for the dialog with the given message and presses its positive button. */
    public static void confirm(String message) throws Exception {
        TestApp.waitUntil(() -> dialogWith(message) != null);
        Dialog d = dialogWith(message);
        // Both the framework and the support AlertDialog are accepted. Any other dialog type with
        // this message throws ClassCastException.
        Button ok = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE);
        ok.performClick();
        // An always-true condition. These tests use it after a click to let its follow-up work
        // settle before the next check.
        TestApp.waitUntil(() -> true);
    }

    /** All views under the root whose text is the given one. */
    public static View withText(View root, String text) {
        // Returns only the first match, searching depth first. A hidden view is never returned,
        // though hidden groups are still searched.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
