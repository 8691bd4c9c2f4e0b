package obronor.elementfleet.tech.obronor.home;

import android.widget.EditText;

import com.elementfleet.obronor.R;

import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.login.LoginActivity;
import stubserver.LoginApi;
import stubserver.Store;

/** Test helper: a driver the sign-in stand-in accepts, and the login form filled in for it. */
final class HomeLogin {

    /**
     * Every driver uses this login. Call storeDriver once per cleared Store, or a second user with
     * the same login is inserted.
     */
    static final String USER = "homedriver";
    static final String PASSWORD = "Drive#2024";

    private HomeLogin() {
    }

    /** A signed-up driver with both security answers saved, so the login goes straight to home. */
    static void storeDriver(String psnId, String corpCode, String userType, boolean mileage) throws Exception {
        JSONObject user = LoginApi.newUser(USER, PASSWORD, "Driver", "homedriver@example.com");
        user.put("psnID", psnId).put("corpCode", corpCode).put("userType", userType).put("driverStatusCode", "1")
                .put("loginPref", new JSONObject().put("iso_lang_cd", "en"));
        // Roles hold the strings "true" and "false". The mileage flag decides whether the trip and
        // mileage features appear.
        user.getJSONObject("roles").put("hasMileageEntry", String.valueOf(mileage)).put("invoiceAccess", "true");
        Store.insert("users", user);
        // Both answers are stored so the login skips the security-question setup.
        for (int i = 1; i <= 2; i++) {
            Store.insert("securityAnswers", new JSONObject().put("login", user.getString("login"))
                    .put("questionID", String.valueOf(i)).put("questionSEQNO", String.valueOf(i)).put("answer", "blue"));
        }
    }

    /** A mileage period of the driver (still to enter) ending on the given "yyyy-MM-dd HH:mm:ss.S" date. */
    static void storeMileagePeriod(String psnId, String periodEnd) throws Exception {
        Store.insert("mileageReports", new JSONObject().put("psnId", psnId).put("milAstId", "9001").put("unitNo", "U1")
                .put("status", "Insert").put("financialYear", "Current")
                .put("periodStartDt", periodEnd).put("periodEndDt", periodEnd));
    }

    static void submit(LoginActivity login) {
        ((EditText) login.findViewById(R.id.activity_login_edt_user_name)).setText(USER);
        ((EditText) login.findViewById(R.id.activity_login_edt_password)).setText(PASSWORD);
        login.findViewById(R.id.activity_login_btn_login).performClick();
    }
}
