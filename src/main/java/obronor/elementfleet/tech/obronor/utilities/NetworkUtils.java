/*
 * Static helpers shared across the app: a connectivity check, date and timestamp formatting,
 * SQLite row deletion, small form-error helpers, storage of a login response, reverse geocoding
 * and location tracking. The main path is saveUserDetails: it clears USER_DETAIL, copies the
 * response into a LoginDetails, encrypts every value with AesIvCipher on API level O_MR1 or newer
 * (AesKeyCipher below that) and inserts one row, then hands the nested "roles" object to saveRoles
 * and saveRoleFlags. saveSessionDetails separately writes session values into two
 * SharedPreferences files. For location, setLastLocation stores a fix in a static field that
 * trackLocation and buildLocationJson read. trackLocation also appends to the shared static
 * locationHistory and updates AppConstants totals. All state is static, so every caller in the
 * process shares it; only getUniqueDeviceId is synchronized.
 */
package obronor.elementfleet.tech.obronor.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.addtrip.Trip;
import obronor.elementfleet.tech.obronor.database.DatabaseAccessor;
import obronor.elementfleet.tech.obronor.database.DatabaseHelper;
import obronor.elementfleet.tech.obronor.invoice.InvoiceListPojo;
import obronor.elementfleet.tech.obronor.login.LoginDetails;
import obronor.elementfleet.tech.obronor.mileagereporting.triptracking.GPSTracker;

/**
 * Has no instance state; every field and method is static, so values written here (clientName,
 * lastLocation, locationHistory, appPrefs, deviceUniqueId) are visible to every caller in the
 * process for as long as it lives.
 */
public class NetworkUtils {
    /**
     * Only the pre-O_MR1 branch of saveSessionDetails assigns this, from optString("clientName"),
     * so it becomes "" when the key is missing. On O_MR1 and newer that method leaves the field as
     * it was and writes the name to the "CliName" preference instead.
     */
    public static String clientName;
    /**
     * Most recent non-null fix passed to setLastLocation. trackLocation and buildLocationJson
     * dereference it without a null check; before the first fix, their catch blocks absorb the
     * resulting NullPointerException, so trackLocation returns the history unchanged and
     * buildLocationJson returns an empty object.
     */
    private static Location lastLocation;
    /**
     * Accepted track points in arrival order; trackLocation appends to it and returns this same
     * list object, so callers that change the returned list change the shared history. Its last
     * element is the reference point for the next distance check, and it is never cleared here.
     */
    public static ArrayList<JSONObject> locationHistory = new ArrayList<JSONObject>();
    /**
     * Text written for touchIdFlag and tripTrackerSwitchFlag whenever the stored value isn't
     * "true" in any case, so those flags are always saved as exactly "true" or "false".
     */
    private static String falseString = "false";
    /**
     * Reassigned on every saveRoleFlags and saveSessionDetails call to the same private
     * preferences file, so it holds whichever Context made the last call.
     */
    private static SharedPreferences appPrefs;
    /**
     * In-memory cache filled by the first getUniqueDeviceId call; afterwards that method returns
     * it without touching SharedPreferences.
     */
    private static String deviceUniqueId;

    //This method is used to check network connected to device or not

    public static boolean isNetworkAvailable(Context context) {

        // Starts as false, so a missing ConnectivityManager, no active network, or an active
        // network of any type other than Wi-Fi or mobile all report false.
        boolean connected = false;
        // getSystemService can return null, hence the guard before getActiveNetworkInfo;
        // getActiveNetworkInfo itself returns null when no network is active.
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connMgr != null) {
            activeNetworkInfo = connMgr.getActiveNetworkInfo();
        }
        if (activeNetworkInfo != null) {
            // Only the two listed types set the flag; any other type (Ethernet, Bluetooth, VPN and
            // so on) has no case and leaves the result false.
            switch (activeNetworkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    connected = true;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    connected = true;
                    break;
            }
        }
        return connected;
    }

    /**
     * The table name is spliced into the statement text, because a table name can't be a bound
     * parameter; callers pass fixed names such as USER_DETAIL and ROLES_DETAIL. With no WHERE
     * clause every row goes, and the table itself is kept.
     */
    public static void deleteAllRows(String tableName, SQLiteDatabase db) {
        db.execSQL("delete from " + tableName);
    }

    /**
     * Only the value is bound through "?"; table and column are spliced as text, so both must be
     * fixed identifiers. For example, deleteWhere("T", db, "7", "C") runs "delete from T where C =
     * ?" with "7" bound, removing every row whose C equals 7, or none when nothing matches.
     */
    public static void deleteWhere(String tableName, SQLiteDatabase db, String whereValue, String whereParam) {
        db.execSQL("delete from " + tableName + " where " + whereParam + " = ?", new Object[]{whereValue});
    }

    /**
     * Formats the current instant in the device's default time zone as four-digit year, month and
     * day separated by hyphens. The digits follow Locale.getDefault(), which getAddressLine and
     * getCountryName switch to en-US for the whole process.
     */
    public static String getCurrentDate() {
        Date todaysDate = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return simpleDateFormat.format(todaysDate);
    }

    /**
     * The caller supplies the SimpleDateFormat pattern; an invalid pattern throws
     * IllegalArgumentException from the constructor, which this method doesn't catch. The current
     * device time and default locale are used.
     */
    public static String getFormattedDate(String pattern) {
        Date todaysDate = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        return simpleDateFormat.format(todaysDate);
    }

    /**
     * Base64.DEFAULT accepts standard-alphabet text, with or without line breaks; malformed input
     * throws IllegalArgumentException. decodeByteArray returns null when the bytes are not a
     * decodable image, so callers must handle a null Bitmap.
     */
    public static Bitmap decodeBase64Image(String base64Image) {
        byte[] b = Base64.decode(base64Image, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    //This method is used to get device id
    public synchronized static String getUniqueDeviceId(Context context) {
        // Lazily creates one identifier per installation: memory cache first, then the private
        // preferences file, and only when both are empty a new random UUID. synchronized keeps two
        // first-time callers from generating different UUIDs in the same process.
        if (deviceUniqueId == null) {
            // The file name and key both contain the leading space exactly as written; a reader
            // using the name without it would find an empty file and no stored id.
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    " PREF_UNIQUE_ID", Context.MODE_PRIVATE);

            deviceUniqueId = sharedPrefs.getString(" PREF_UNIQUE_ID", null);
            if (deviceUniqueId == null) {
                // Random (version 4) UUID, unrelated to hardware; clearing app data removes the
                // stored copy, and the next call after that produces a different id.
                deviceUniqueId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(" PREF_UNIQUE_ID", deviceUniqueId);
                // apply() writes to disk asynchronously; the field was assigned first, so later
                // calls in this process already see the value even before the write finishes.
                editor.apply();
            }
        }
        return deviceUniqueId;
    }

    //This method shows the error dialog for FA and Traditional customers
    public static void showErrorDialog(String productType, Context context) {
        // One-element array so the anonymous click listener can reach the dialog that is created
        // only after the listener; a local variable would have to be final and couldn't be
        // assigned later.
        final AlertDialog[] dialog = new AlertDialog[1];
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Case-insensitive match on "FA" picks the longer message listing two support lines; every
        // other value, including "", gets the single-number message. A null productType throws
        // NullPointerException here, before any dialog exists.
        if (productType.equalsIgnoreCase("FA")) {
            builder.setMessage("A error has occured.Please try again later, or if the problem persists call FAS : 1-800-555-0101 / Traditional: 1-800-555-0102 to report the problem.");
        } else {
            builder.setMessage("A error has occured.Please try again later, or if the problem persists call  1-800-555-0103 to report the problem.");
        }
        // Lets back-press or an outside tap dismiss the dialog as well as the OK button.
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface,
                                        int which) {
                        dialog[0].dismiss();
                    }
                });
        // create() must precede show(), and the listener above reads dialog[0] only when clicked,
        // by which point this assignment has happened.
        dialog[0] = builder.create();
        dialog[0].show();
        // AlertDialog.getButton returns the button only once the dialog is shown, so the
        // recolouring must stay after show(); moved before it, yesBtn would be null.
        Button yesBtn = dialog[0].getButton(AlertDialog.BUTTON_POSITIVE);
        // Resources.getColor(int, Theme) exists from API 23, so this call needs at least that API
        // level.
        yesBtn.setTextColor(context.getResources().getColor(R.color.text_color_blue, context.getTheme()));
    }

    //This method is used to format date in MONTH/YEAR format
    public static String formatMonthYear(String dateTime) {
        // Keeps the text before the first space, parses it as yyyy-MM-dd, and returns the full
        // month name, two spaces and the four-digit year; in an English locale month 03 gives
        // "March" plus two spaces plus the year. A parse failure returns "".
        String dateString = "";
        // indexOf returns -1 when there is no space, and substring(0, -1) then throws
        // StringIndexOutOfBoundsException, which the ParseException catch below doesn't cover, so
        // inputs must contain a space after the date.
        String formattedTime = dateTime.substring(0, dateTime.indexOf(' '));
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            Date date = simpleDate.parse(formattedTime);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            SimpleDateFormat format = new SimpleDateFormat("MMMM", Locale.getDefault());
            String month_name = format.format(calendar.getTime());
            SimpleDateFormat dtfm3 = new SimpleDateFormat("yyyy", Locale.getDefault());
            String yearValue = dtfm3.format(calendar.getTime());
            // Two spaces between month and year here, unlike the single space used by
            // formatMonthYearShort and formatDayMonthYear; screens comparing these strings must
            // use the same method.
            dateString = month_name + "  " + yearValue;
        } catch (ParseException pe) {
            Log.d("Exception:", pe.toString());
        }
        return dateString;

    }

    //This method is used to get date in DAY/MONTH/YEAR format
    public static String formatDayMonthYear(String dateTime) {
        // Same parsing rule as formatMonthYear (date part before the first space, yyyy-MM-dd), but
        // output is two-digit day, abbreviated month and year separated by single spaces, for
        // example day 07 of month 03 in English becomes "07 Mar" and the year.
        String dateString = "";
        // No space in the input makes this substring throw StringIndexOutOfBoundsException, which
        // escapes the method; only ParseException is caught and turned into "".
        String formattedTime = dateTime.substring(0, dateTime.indexOf(' '));
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            Date date = simpleDate.parse(formattedTime);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            SimpleDateFormat format = new SimpleDateFormat("dd", Locale.getDefault());
            String dayName = format.format(calendar.getTime());
            // The formatter is reused with a new pattern; the month text follows the default
            // locale, so it may not be English unless getAddressLine or getCountryName has already
            // set en-US.
            format = new SimpleDateFormat("MMM", Locale.getDefault());
            String monthName = format.format(calendar.getTime());
            SimpleDateFormat dtfm3 = new SimpleDateFormat("yyyy", Locale.getDefault());
            String yearValue = dtfm3.format(calendar.getTime());
            dateString = dayName + " " + monthName + " " + yearValue;
        } catch (ParseException pe) {
            Log.d("ParseException:", pe.toString());
        }
        return dateString;

    }

    //This method is used to format date in MONTH/YEAR format
    private static String formatMonthYearShort(String dateTime) {
        // Used by trackLocation and buildLocationJson on getTimestampWithZone output to fill
        // "tripMonth". Output is abbreviated month, one space, year, for example month 11 in
        // English gives "Nov" and the year; on parse failure the result is "".
        String dateString = "";
        // Text without a space throws StringIndexOutOfBoundsException here; the track-point
        // builders catch it only through their own general catch blocks.
        String formattedTime = dateTime.substring(0, dateTime.indexOf(' '));
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            Date date = simpleDate.parse(formattedTime);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            SimpleDateFormat format = new SimpleDateFormat("MMM", Locale.getDefault());
            String month_name = format.format(calendar.getTime());
            SimpleDateFormat dtfm3 = new SimpleDateFormat("yyyy", Locale.getDefault());
            String yearValue = dtfm3.format(calendar.getTime());
            dateString = month_name + " " + yearValue;
        } catch (ParseException pe) {
            Log.d("ParseException:", pe.toString());
        }
        return dateString;
    }

    //This method is used to sort Invoices by status
    public static void sortInvoices(List<InvoiceListPojo> sortUnassignedList) {
        // Sorts the given list in place, descending by review status text, because compare
        // receives the arguments swapped; statuses "A", "C", "B" end up as "C", "B", "A".
        // Collections.sort is stable, so invoices with equal statuses keep their previous order.
        Collections.sort(sortUnassignedList, new Comparator() {
            public int compare(Object o1, Object o2) {
                // Raw Comparator, so the casts are needed; the list must hold only InvoiceListPojo
                // or a ClassCastException is thrown during sorting.
                return compareInvoices((InvoiceListPojo) o1, (InvoiceListPojo) o2);
            }

            int compareInvoices(InvoiceListPojo f1, InvoiceListPojo f2) {

                // String.compareTo is case-sensitive and orders by UTF-16 code unit, so uppercase
                // statuses sort after lowercase ones in this descending order; a null status on
                // either side throws NullPointerException.
                return f2.getReviewStatusCdShortDesc().compareTo(f1.getReviewStatusCdShortDesc());

            }

        });
    }

    //This method is used to mask all the characters except the last six characters
    public static String maskAllButLastSix(String content) {
        // Copies the text into a mutable builder; a null argument throws NullPointerException
        // here.
        StringBuilder builder = new StringBuilder(content);
        // Loop bound is length minus six, so only positions before the last six change:
        // "1234567890" (10 chars) masks indexes 0 to 3 and gives "XXXX567890". Input of six or
        // fewer characters makes the bound zero or negative and comes back unchanged.
        for (int i = 0; i < builder.length() - 6; i++) {
            // Always true inside this loop, because the builder's length never changes and i stays
            // below length minus six.
            if (builder.length() > i) {
                builder.setCharAt(i, 'X');
            }

        }
        return builder.toString();
    }

    //This method is used to clear the error from an input field
    public static void clearError(TextInputLayout tiErrorLayout, EditText etName, TextView tvEmailBottomMessage) {
        // Reverses showError: removes the error state, and setFocusableInTouchMode(true) also
        // makes the field focusable again, undoing setFocusable(false). It also hides the separate
        // bottom message shown by showMessage.
        tiErrorLayout.setErrorEnabled(false);
        etName.setFocusableInTouchMode(true);
        tvEmailBottomMessage.setVisibility(View.GONE);
    }

    //This mthod is used to handler Editor Action for Done button
    public static void handleEditorAction(int actionId, EditText etVehicleId,
                                          Context context) {
        // Any IME action other than Done is ignored, so Next or Search leave the keyboard and
        // focus as they are.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // getSystemService can return null, so the keyboard is hidden only when a manager is
            // available; the focus change below happens either way.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // HIDE_NOT_ALWAYS hides a keyboard opened implicitly, but not one the user forced
                // open.
                imm.hideSoftInputFromWindow(etVehicleId.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            // After this the field can't take focus until something restores it, such as
            // clearError calling setFocusableInTouchMode(true).
            etVehicleId.setFocusable(false);
        }
    }

    //This method is used to show message on edittext
    public static void showMessage(TextView msg, String errorMsg) {
        // Shows the message view, which clearError hides with GONE, and sets its text; a null
        // errorMsg shows an empty view.
        msg.setVisibility(View.VISIBLE);
        msg.setText(errorMsg);
    }

    //This method is used to show error on Textinputlayout
    public static void showError(TextInputLayout tvVehicleIdError, EditText etVehicleId, String errorMsg) {
        // Puts the message on the layout's error line and removes focusability, so the user can't
        // type into the field until clearError runs.
        tvVehicleIdError.setError(errorMsg);
        etVehicleId.setFocusable(false);
    }

    //This method is used to show errors on two Textinputlayouts
    public static void showErrorOnBoth(TextInputLayout tvVehicleIdError,
                                       TextInputLayout tvEdbNumError, EditText etVehicleId, EditText etEdbNum,
                                       String errorMsg) {
        // Shows the same message on both layouts; unlike showError this only clears
        // focus-in-touch-mode, leaving the fields focusable by keyboard or D-pad.
        tvVehicleIdError.setError(errorMsg);
        tvEdbNumError.setError(errorMsg);
        etVehicleId.setFocusableInTouchMode(false);
        etEdbNum.setFocusableInTouchMode(false);
    }

    //This method is used to save user details
    public static void saveUserDetails(JSONObject response, Context mContext) {
        // A fresh helper and writable database each call; the old row is deleted before parsing,
        // so if anything below fails USER_DETAIL ends empty rather than keeping the previous user.
        DatabaseHelper openHelper = new DatabaseHelper(mContext);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        // Insertion goes through the ContentResolver-based DatabaseAccessor, while the delete
        // above goes straight to SQLite.
        DatabaseAccessor dbAccessor = new DatabaseAccessor(mContext.getContentResolver());
        deleteAllRows("USER_DETAIL", db);
        try {
            // Re-parses the object from its JSON text, giving a separate copy to read from; the
            // caller's object isn't modified.
            JSONObject responseObject = new JSONObject(response.toString());
            // An empty response skips everything below, leaving USER_DETAIL empty and the role
            // table and role flags untouched.
            if (responseObject.length() > 0) {
               LoginDetails loginDetails = new LoginDetails();
                // optString returns "" for a missing key, and the text "null" for a JSON null, so
                // the scalar fields never abort the save; only the nested objects below can.
                String login = responseObject.optString("login");
                loginDetails.setLogin(login);
                loginDetails.setRealUserName(responseObject.optString("realUserName"));
                loginDetails.setFirstName(responseObject
                        .optString("firstName"));
                loginDetails.setLastName(responseObject
                        .optString("lastName"));
                loginDetails.setMotherMaidenName(responseObject
                        .optString("motherMaidenName"));
                loginDetails.setSsn(responseObject
                        .optString("ssn"));
                loginDetails.setAllCoAcsInd(responseObject
                        .optString("allCoAcsInd"));
                loginDetails.setTimeOutValue(responseObject
                        .optString("timeOutValue"));
                loginDetails.setTimeOut(responseObject
                        .optString("timeOut"));
                loginDetails.setCbsLicAgrDate(responseObject
                        .optString("cbsLicAgrDate"));
                loginDetails.setPhhiLicAgrDate(responseObject
                        .optString("phhiLicAgrDate"));
                loginDetails.setNts(responseObject
                        .optString("nts"));
                loginDetails.setMiddleName(responseObject
                        .optString("middleName"));
                loginDetails.setEmplrName(responseObject
                        .optString("emplrName"));
                loginDetails.setSsoEnabled(responseObject
                        .optString("ssoEnabled"));
                loginDetails.setPhhDialectCd(responseObject
                        .optString("phhDialectCd"));
                loginDetails.setShowCharts(responseObject
                        .optString("showCharts"));
                loginDetails.setInternalUser(responseObject
                        .optString("internalUser"));
                loginDetails.setLanguage(responseObject
                        .optString("language"));
                loginDetails.setAuxFunctionCd(responseObject
                        .optString("auxFunctionCd"));
                loginDetails.setAuxLogin(responseObject
                        .optString("auxLogin"));
                loginDetails.setAuxPassword(responseObject
                        .optString("auxPassword"));
                loginDetails.setCorpCode(responseObject
                        .optString("corpCode"));
                loginDetails.setActiveOnly(responseObject
                        .optString("activeOnly"));
                loginDetails.setAssetKey(responseObject
                        .optString("assetKey"));
                loginDetails.setCachingIsDisabled(responseObject
                        .optString("cachingIsDisabled"));
                loginDetails.setQuestionCount(responseObject
                        .optString("questionCount"));
                loginDetails.setUserPwd(responseObject
                        .optString("userPwd"));
                loginDetails.setFinancialYearStartMM(responseObject
                        .optString("financialYearStartMM"));
                loginDetails.setTokenType(responseObject
                        .optString("tokenType"));
                loginDetails.setStToken(responseObject
                        .optString("stToken"));
                loginDetails.setLtToken(responseObject
                        .optString("ltToken"));
                loginDetails.setForgeRockToken(responseObject
                        .optString("forgeRockToken"));
                loginDetails.setToken(responseObject
                        .optString("token"));
                loginDetails.setStatus(responseObject
                        .optString("status"));
                loginDetails.setPsnId(responseObject
                        .optString("psnID"));
                loginDetails.setLoginCreationTime(responseObject
                        .optString("loginCreationTime"));
                loginDetails.setAccountstatus(responseObject
                        .optString("accountstatus"));
                loginDetails.setPasswordExpired(responseObject
                        .optString("passwordExpired"));
                loginDetails.setAccountDisabled(responseObject.optString(
                        "accountDisabled"));
                loginDetails.setInvalidLoginCount(responseObject.optString(
                        "invalidLoginCount"));
                loginDetails.setNetworkStatus(responseObject.optString(
                        "networkStatus"));
                loginDetails.setOrgId(responseObject.optString(
                        "orgID"));
                loginDetails.setCliNo(responseObject.optString(
                        "cliNo"));
                loginDetails.setDeviceId(responseObject.optString(
                        "deviceId"));
                loginDetails.setBkdn(responseObject.optString(
                        "bkdn"));
                loginDetails.setFrequency(responseObject.optString(
                        "frequency"));

                loginDetails.setChangePwdInd(responseObject.optString(
                        "changePwdInd"));
                loginDetails.setUserType(responseObject.optString(
                        "userType"));
                loginDetails.setAtsLink(responseObject.optString(
                        "atsLink"));
                loginDetails.setCeiLink(responseObject.optString(
                        "ceiLink"));
                loginDetails.setUserValidMsg(responseObject.optString(
                        "userValidMsg"));
                loginDetails.setTokenStatus(responseObject.optString(
                        "tokenStatus"));
                loginDetails.setSsoMsg(responseObject.optString(
                        "ssoMsg"));
                loginDetails.setSsocheck(responseObject.optString(
                        "ssocheck"));
                loginDetails.setClientName(responseObject.optString(
                        "clientName"));
                // optJSONObject returns null when "contact" is absent or not an object; the next
                // line then throws NullPointerException, caught at the end, so no row is inserted
                // and roles aren't saved. The same holds for "address", "activeClientBkdn" and
                // "loginPref".
                JSONObject contactObject = responseObject.optJSONObject("contact");
                loginDetails.setEmailAddress(contactObject.optString("emailAddress"));
                JSONObject addressObject = contactObject.optJSONObject("address");
                loginDetails.setCityName(addressObject.optString("cityName"));
                loginDetails.setAddress1(addressObject.optString("address1"));
                loginDetails.setStProvAbbr(addressObject.optString("stProvAbbr"));
                loginDetails.setZip(addressObject.optString("zip"));
                loginDetails.setCntryAbbr(addressObject.optString("cntryAbbr"));
                JSONObject bkdNObject = responseObject.optJSONObject("activeClientBkdn");
                loginDetails.setEdbOrgId(bkdNObject.optString("edbOrgId"));
                JSONObject loginPrefObject = responseObject.optJSONObject("loginPref");
                loginDetails.setIsoLangCd(loginPrefObject.optString("iso_lang_cd"));

                // Values are added in exactly the order of the column array at the insert below;
                // the two lists pair by index, so adding, removing or reordering a field means
                // changing both places identically.
                ArrayList<String> userDetailsList = new ArrayList<String>();
                // API level 27 (O_MR1) and newer use AesIvCipher, older devices AesKeyCipher;
                // readers of USER_DETAIL must decrypt with the class matching the device's API
                // level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    // 64 values from here to the end of this branch, one per column in the array
                    // below; the else branch adds the same 64 getters in the same order.
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getLogin()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getRealUserName()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getFirstName()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getLastName()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getMotherMaidenName()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getSsn()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getAllCoAcsInd()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getTimeOutValue()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getTimeOut()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getCbsLicAgrDate()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getPhhiLicAgrDate()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getNts()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getMiddleName()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getEmplrName()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getSsoEnabled()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getPhhDialectCd()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getShowCharts()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getInternalUser()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getLanguage()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getAuxFunctionCd()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getAuxLogin()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getAuxPassword()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getCorpCode()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getActiveOnly()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getAssetKey()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getCachingIsDisabled()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getQuestionCount()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getUserPwd()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getFinancialYearStartMM()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getTokenType()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getStToken()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getLtToken()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getForgeRockToken()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getToken()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getStatus()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getPsnId()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getLoginCreationTime()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getAccountstatus()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getPasswordExpired()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getAccountDisabled()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getInvalidLoginCount()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getNetworkStatus()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getOrgId()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getCliNo()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getDeviceId()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getBkdn()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getFrequency()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getChangePwdInd()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getUserType()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getAtsLink()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getCeiLink()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getUserValidMsg()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getTokenStatus()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getSsoMsg()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getSsocheck()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getClientName()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getEmailAddress()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getCityName()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getAddress1()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getStProvAbbr()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getZip()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getCntryAbbr()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getEdbOrgId()));
                    userDetailsList.add(AesIvCipher.encryptString("AES", loginDetails.getIsoLangCd()));
                }else{
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getLogin()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getRealUserName()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getFirstName()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getLastName()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getMotherMaidenName()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getSsn()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getAllCoAcsInd()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getTimeOutValue()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getTimeOut()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getCbsLicAgrDate()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getPhhiLicAgrDate()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getNts()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getMiddleName()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getEmplrName()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getSsoEnabled()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getPhhDialectCd()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getShowCharts()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getInternalUser()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getLanguage()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getAuxFunctionCd()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getAuxLogin()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getAuxPassword()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getCorpCode()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getActiveOnly()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getAssetKey()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getCachingIsDisabled()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getQuestionCount()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getUserPwd()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getFinancialYearStartMM()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getTokenType()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getStToken()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getLtToken()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getForgeRockToken()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getToken()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getStatus()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getPsnId()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getLoginCreationTime()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getAccountstatus()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getPasswordExpired()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getAccountDisabled()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getInvalidLoginCount()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getNetworkStatus()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getOrgId()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getCliNo()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getDeviceId()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getBkdn()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getFrequency()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getChangePwdInd()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getUserType()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getAtsLink()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getCeiLink()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getUserValidMsg()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getTokenStatus()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getSsoMsg()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getSsocheck()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getClientName()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getEmailAddress()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getCityName()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getAddress1()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getStProvAbbr()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getZip()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getCntryAbbr()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getEdbOrgId()));
                    userDetailsList.add(AesKeyCipher.encryptString("AES", loginDetails.getIsoLangCd()));
                }
                // The 64 column names are listed in the same order as the values; some differ from
                // their JSON keys, for example stToken goes to SHORT_TERM_TOKEN and emplrName to
                // EMP_R_NAME. Names are spelled as written, such as SSO_ENEABLED, and must match
                // the table behind AppConstants.userDetailUri.
                dbAccessor.insertValues(new String[]{"LOGIN", "REAL_USER_NAME", "FIRST_NAME",
                                "LAST_NAME", "MOTHER_MAIDEN_NAME",
                                "SSN", "ALL_COACS_IND", "TIMEOUT_VALUE",
                                "TIME_OUT", "CBSLICAGRDATE", "PHHILICAGRDATE",
                                "NTS", "MIDDLE_NAME", "EMP_R_NAME", "SSO_ENEABLED", "PHH_DIALECT_CODE",
                                "SHOW_CHARTS", "INTERNAL_USER", "LANGUAGE", "AUX_FUNCTION_CD", "AUX_LOGIN",
                                "AUX_PASSWORD", "CORP_CODE", "ACTIVE_ONLY", "ASSET_KEY", "CACHING_IS_DISABLED",
                                "QUESTION_COUNT", "USER_PWD", "FINANCIAL_YEAR_START_MM", "TOKEN_TYPE", "SHORT_TERM_TOKEN",
                                "LONG_TERM_TOKEN", "FORGE_ROCK_TOKEN", "TOKEN", "STATUS", "PSNID", "LOGIN_CREATION_TIME",
                                "ACCOUNT_STATUS", "PASSWORD_EXPIRED", "ACCOUNT_DISABLED", "INVALID_LOGIN_COUNT",
                                "NETWORK_STATUS", "ORG_ID", "CLI_NO", "DEVICE_ID", "BKDN", "FREQUENCY", "CHANGE_PWD_IND", "USER_TYPE", "ATS_LINK",
                                "CEI_LINK", "USER_VALID_MESSAGE", "TOKEN_STATUS", "SSO_MSG",
                                "SSO_CHECK", "CLIENT_NAME", "EMAIL_ADDRESS", "CITY_NAME",
                                "ADDRESS", "STATE_PROV_ABBR", "ZIP", "COUNTRY_ABBR", "EDB_ORG_ID", "LANGUAGE_CODE"},
                        userDetailsList, AppConstants.userDetailUri);
                // optJSONObject gives null when "roles" is missing; saveRoles then fails after
                // emptying ROLES_DETAIL, and saveRoleFlags writes nothing, both absorbing the
                // exception in their own catch blocks.
                JSONObject jsonObject = responseObject.optJSONObject("roles");
                saveRoles(jsonObject, mContext);
                // Runs after saveRoles, so the SQLite copy is written first and the eight flags
                // most screens check end up in SharedPreferences.
                saveRoleFlags(jsonObject, mContext);

            }

        } catch (Exception e) {
            // Any failure, including JSON errors, cipher errors and missing nested objects, is
            // only logged; the caller gets no signal, and USER_DETAIL may already have been
            // emptied.
            Log.d("onErrorResponse", e.toString());
        }
    }

    //This method is used to save Roles
    private static void saveRoles(JSONObject response, Context mContext) {
        // Clears ROLES_DETAIL before parsing, so a failed parse leaves no role row rather than the
        // previous user's roles.
        DatabaseHelper openHelper = new DatabaseHelper(mContext);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        DatabaseAccessor dbAccessor = new DatabaseAccessor(mContext.getContentResolver());
        deleteAllRows("ROLES_DETAIL", db);
        try {
            // getString, unlike the optString calls in saveUserDetails, throws JSONException when
            // a key is missing; one absent flag among the 117 aborts the whole insert, and the
            // catch leaves the table empty.
            String hasMVRInitiateRequest = response.getString("hasMVRInitiateRequest");
            String hasVehicleReloc = response.getString("hasVehicleReloc");
            String hasUnitU = response.getString("hasUnitU");
            String hasMVRReportIncidents = response.getString("hasMVRReportIncidents");
            String hasPINTermReactivate = response.getString("hasPINTermReactivate");
            String hasMVRExtInvNoRes = response.getString("hasMVRExtInvNoRes");
            String hasReRegService = response.getString("hasReRegService");
            String hasPinAdd = response.getString("hasPinAdd");
            String hasOrderingInsuranceRights = response.getString("hasOrderingInsuranceRights");
            String hasVehicleUpload = response.getString("hasVehicleUpload");
            String hasBrioPortal = response.getString("hasBrioPortal");
            String hasMileageEntry = response.getString("hasMileageEntry");
            String hasPM3MapATACodes = response.getString("hasPM3MapATACodes");
            String hasVoyagerAccount = response.getString("hasVoyagerAccount");
            String hasUnitA = response.getString("hasUnitA");
            String hasBilling = response.getString("hasBilling");
            String hasPmScheduleAdmin = response.getString("hasPmScheduleAdmin");
            String hasGameUtilitiesAdmin = response.getString("hasGameUtilitiesAdmin");
            String hasCrfDriverInfoUpdate = response.getString("hasCrfDriverInfoUpdate");
            String hasVinDod = response.getString("hasVinDod");
            String hasTempTagAccess = response.getString("hasTempTagAccess");
            String hasFindAReportAdmin = response.getString("hasFindAReportAdmin");
            String hasViewBlackBookData = response.getString("hasViewBlackBookData");
            String hasVDCostAnalysis = response.getString("hasVDCostAnalysis");
            String hasDecodeVin = response.getString("hasDecodeVin");
            String invoiceAccess = response.getString("invoiceAccess");
            String hasDIDriverLookup = response.getString("hasDIDriverLookup");
            String hasVDOrdering = response.getString("hasVDOrdering");
            String hasOdomUpload = response.getString("hasOdomUpload");
            String hasInventory = response.getString("hasInventory");
            String hasBrioPortalCanada = response.getString("hasBrioPortalCanada");
            String hasPMScheduleView = response.getString("hasPMScheduleView");
            String hasMVRDriverEdit = response.getString("hasMVRDriverEdit");
            String hasAllClientAccess = response.getString("hasAllClientAccess");
            String hasClientRequestFormsAdmin = response.getString("hasClientRequestFormsAdmin");
            String hasBulkMileageEntry = response.getString("hasBulkMileageEntry");
            String hasReReg = response.getString("hasReReg");
            String hasGameAdmin = response.getString("hasGameAdmin");
            String hasAddNewUnit = response.getString("hasAddNewUnit");
            String hasCrfVehicleReassignment = response.getString("hasCrfVehicleReassignment");
            String hasMonthlyInvoiceDownloadRights = response.getString("hasMonthlyInvoiceDownloadRights");
            String hasServiceCardApprove = response.getString("hasServiceCardApprove");
            String hasMVRViewRequests = response.getString("hasMVRViewRequests");
            String hasmotionToolsAccess = response.getString("hasmotionToolsAccess");
            String hasAllowDMRupdate = response.getString("hasAllowDMRupdate");
            String hasPHHRcmdPctReport = response.getString("hasPHHRcmdPctReport");
            String hasMultipleCorpCodes = response.getString("hasMultipleCorpCodes");
            String hasCustomReportingAdmin = response.getString("hasCustomReportingAdmin");
            String hasOrderingFreeFormRights = response.getString("hasOrderingFreeFormRights");
            String hasBulkPCP = response.getString("hasBulkPCP");
            String hasRequestCenter = response.getString("hasRequestCenter");
            String hasMVRUpdates = response.getString("hasMVRUpdates");
            String hasPMMapATACodes = response.getString("hasPMMapATACodes");
            String hasVDAccidents = response.getString("hasVDAccidents");
            String hasPM3ScheduleView = response.getString("hasPM3ScheduleView");
            String hasMVRManageResults = response.getString("hasMVRManageResults");
            String hasSafetyDriverEdit = response.getString("hasSafetyDriverEdit");
            String hasOrdering = response.getString("hasOrdering");
            String hasPM3AssignUnitsToSchedule = response.getString("hasPM3AssignUnitsToSchedule");
            String hasCrfRequestVehicle = response.getString("hasCrfRequestVehicle");
            String hasPmSchedule = response.getString("hasPmSchedule");
            String hasServiceCardCreate = response.getString("hasServiceCardCreate");
            String hasOutOfPocketExpense = response.getString("hasOutOfPocketExpense");
            String hasMvrApproveBulkRequests = response.getString("hasMvrApproveBulkRequests");
            String hasUnitChange = response.getString("hasUnitChange");
            String hasCustomReportingTableMaintenance = response.getString("hasCustomReportingTableMaintenance");
            String hasMVREnterResults = response.getString("hasMVREnterResults");
            // This key is read with a capital S, unlike the other keys; both the JSON key and
            // saveRoleFlags use that exact spelling.
            String showIRSStatement = response.getString("ShowIRSStatement");
            String hasMVRSendToStateManual = response.getString("hasMVRSendToStateManual");
            String hasPUTBReport = response.getString("hasPUTBReport");
            String hasWexProfile = response.getString("hasWexProfile");
            String hasOrderingDriverRights = response.getString("hasOrderingDriverRights");
            String hasComdataCards = response.getString("hasComdataCards");
            String hasVDInventory = response.getString("hasVDInventory");
            String hasVehicleSalesRequest = response.getString("hasVehicleSalesRequest");
            String hasServiceCard = response.getString("hasServiceCard");
            String hasMVRViewResults = response.getString("hasMVRViewResults");
            String hasPMScheduleMaintenance = response.getString("hasPMScheduleMaintenance");
            String hasPM3DefaultScheduleMaintenance = response.getString("hasPM3DefaultScheduleMaintenance");
            String hasPinView = response.getString("hasPinView");
            String hasPinUpdate = response.getString("hasPinUpdate");
            String hasAssignUnitsToPMSchedule = response.getString("hasAssignUnitsToPMSchedule");
            String hasFuelAnalysis = response.getString("hasFuelAnalysis");
            String hasDIBase = response.getString("hasDIBase");
            String hasWexCards = response.getString("hasWexCards");
            String hasMVRReleaseOnHold = response.getString("hasMVRReleaseOnHold");
            String hasPMDefaultScheduleMaintenance = response.getString("hasPMDefaultScheduleMaintenance");
            String hasObtainFairMarketValue = response.getString("hasObtainFairMarketValue");
            String hasVDFuel = response.getString("hasVDFuel");
            String hasDriverInvoiceReview = response.getString("hasDriverInvoiceReview");
            String hasPUTBUpload = response.getString("hasPUTBUpload");
            String hasVDMaintenance = response.getString("hasVDMaintenance");
            String hasDriverPolicyAdmin = response.getString("hasDriverPolicyAdmin");
            String hasVDTelematics = response.getString("hasVDTelematics");
            String hasLoadnewFile = response.getString("hasLoadnewFile");
            String hasAnyPinMaintenance = response.getString("hasAnyPinMaintenance");
            String hasServiceCardUpdate = response.getString("hasServiceCardUpdate");
            String hasMVRPrepareBulkRequests = response.getString("hasMVRPrepareBulkRequests");
            String hasmotioncontextswitch = response.getString("hasmotioncontextswitch");
            String hasViewUploads = response.getString("hasViewUploads");
            String hasOrderingCA = response.getString("hasOrderingCA");
            String hasDashboard = response.getString("hasDashboard");
            String hasSmartCard = response.getString("hasSmartCard");
            String hasComdataAccount = response.getString("hasComdataAccount");
            String hasAccidents = response.getString("hasAccidents");
            String hasPM3ScheduleMaintenance = response.getString("hasPM3ScheduleMaintenance");
            String hasMVRReceivePaperwork = response.getString("hasMVRReceivePaperwork");
            String hasOrderingTitleRegRights = response.getString("hasOrderingTitleRegRights");
            String hasPinMaintenance = response.getString("hasPinMaintenance");
            String hasMVR = response.getString("hasMVR");
            String hasVDUsedVehicles = response.getString("hasVDUsedVehicles");
            String hasVoyagerCards = response.getString("hasVoyagerCards");
            String hasMVRUpdateStatus = response.getString("hasMVRUpdateStatus");
            String hasMonthlyInvoiceViewRights = response.getString("hasMonthlyInvoiceViewRights");
            String hasMaintenance = response.getString("hasMaintenance");
            String hasCardlockXRef = response.getString("hasCardlockXRef");
            String hasCrfVehiclePickUp = response.getString("hasCrfVehiclePickUp");

            // The 117 role values are added in the order they were read above, and the column
            // array at the insert lists names in that same order; both branches must stay aligned
            // with it.
            ArrayList<String> userRolesList = new ArrayList<String>();
            // Same API-level split as saveUserDetails: AesIvCipher from O_MR1, AesKeyCipher below,
            // so readers must pick the matching cipher to decode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                userRolesList.add(AesIvCipher.encryptString("AES", hasMVRInitiateRequest));
                userRolesList.add(AesIvCipher.encryptString("AES", hasVehicleReloc));
                userRolesList.add(AesIvCipher.encryptString("AES", hasUnitU));
                userRolesList.add(AesIvCipher.encryptString("AES", hasMVRReportIncidents));
                userRolesList.add(AesIvCipher.encryptString("AES", hasPINTermReactivate));
                userRolesList.add(AesIvCipher.encryptString("AES", hasMVRExtInvNoRes));
                userRolesList.add(AesIvCipher.encryptString("AES", hasReRegService));
                userRolesList.add(AesIvCipher.encryptString("AES", hasPinAdd));
                userRolesList.add(AesIvCipher.encryptString("AES", hasOrderingInsuranceRights));
                userRolesList.add(AesIvCipher.encryptString("AES", hasVehicleUpload));
                userRolesList.add(AesIvCipher.encryptString("AES", hasBrioPortal));
                userRolesList.add(AesIvCipher.encryptString("AES", hasMileageEntry));
                userRolesList.add(AesIvCipher.encryptString("AES", hasPM3MapATACodes));
                userRolesList.add(AesIvCipher.encryptString("AES", hasVoyagerAccount));
                userRolesList.add(AesIvCipher.encryptString("AES", hasUnitA));
                userRolesList.add(AesIvCipher.encryptString("AES", hasBilling));
                userRolesList.add(AesIvCipher.encryptString("AES", hasPmScheduleAdmin));
                userRolesList.add(AesIvCipher.encryptString("AES", hasGameUtilitiesAdmin));
                userRolesList.add(AesIvCipher.encryptString("AES", hasCrfDriverInfoUpdate));
                userRolesList.add(AesIvCipher.encryptString("AES", hasVinDod));
                userRolesList.add(AesIvCipher.encryptString("AES", hasTempTagAccess));
                userRolesList.add(AesIvCipher.encryptString("AES", hasFindAReportAdmin));
                userRolesList.add(AesIvCipher.encryptString("AES", hasViewBlackBookData));
                userRolesList.add(AesIvCipher.encryptString("AES", hasVDCostAnalysis));
                userRolesList.add(AesIvCipher.encryptString("AES", hasDecodeVin));
                userRolesList.add(AesIvCipher.encryptString("AES", invoiceAccess));
                userRolesList.add(AesIvCipher.encryptString("AES", hasDIDriverLookup));
                userRolesList.add(AesIvCipher.encryptString("AES", hasVDOrdering));
                userRolesList.add(AesIvCipher.encryptString("AES", hasOdomUpload));
                userRolesList.add(AesIvCipher.encryptString("AES", hasInventory));
                userRolesList.add(AesIvCipher.encryptString("AES", hasBrioPortalCanada));
                userRolesList.add(AesIvCipher.encryptString("AES", hasPMScheduleView));
                userRolesList.add(AesIvCipher.encryptString("AES", hasMVRDriverEdit));
                userRolesList.add(AesIvCipher.encryptString("AES", hasAllClientAccess));
                userRolesList.add(AesIvCipher.encryptString("AES", hasClientRequestFormsAdmin));
                userRolesList.add(AesIvCipher.encryptString("AES", hasBulkMileageEntry));
                userRolesList.add(AesIvCipher.encryptString("AES", hasReReg));
                userRolesList.add(AesIvCipher.encryptString("AES", hasGameAdmin));
                userRolesList.add(AesIvCipher.encryptString("AES", hasAddNewUnit));
                userRolesList.add(AesIvCipher.encryptString("AES", hasCrfVehicleReassignment));
                userRolesList.add(AesIvCipher.encryptString("AES", hasMonthlyInvoiceDownloadRights));
                userRolesList.add(AesIvCipher.encryptString("AES", hasServiceCardApprove));
                userRolesList.add(AesIvCipher.encryptString("AES", hasMVRViewRequests));
                userRolesList.add(AesIvCipher.encryptString("AES", hasmotionToolsAccess));
                userRolesList.add(AesIvCipher.encryptString("AES", hasAllowDMRupdate));
                userRolesList.add(AesIvCipher.encryptString("AES", hasPHHRcmdPctReport));
                userRolesList.add(AesIvCipher.encryptString("AES", hasMultipleCorpCodes));
                userRolesList.add(AesIvCipher.encryptString("AES", hasCustomReportingAdmin));
                userRolesList.add(AesIvCipher.encryptString("AES", hasOrderingFreeFormRights));
                userRolesList.add(AesIvCipher.encryptString("AES", hasBulkPCP));
                userRolesList.add(AesIvCipher.encryptString("AES", hasRequestCenter));
                userRolesList.add(AesIvCipher.encryptString("AES", hasMVRUpdates));
                userRolesList.add(AesIvCipher.encryptString("AES", hasPMMapATACodes));
                userRolesList.add(AesIvCipher.encryptString("AES", hasVDAccidents));
                userRolesList.add(AesIvCipher.encryptString("AES", hasPM3ScheduleView));
                userRolesList.add(AesIvCipher.encryptString("AES", hasMVRManageResults));
                userRolesList.add(AesIvCipher.encryptString("AES", hasSafetyDriverEdit));
                userRolesList.add(AesIvCipher.encryptString("AES", hasOrdering));
                userRolesList.add(AesIvCipher.encryptString("AES", hasPM3AssignUnitsToSchedule));
                userRolesList.add(AesIvCipher.encryptString("AES", hasCrfRequestVehicle));
                userRolesList.add(AesIvCipher.encryptString("AES", hasPmSchedule));
                userRolesList.add(AesIvCipher.encryptString("AES", hasServiceCardCreate));
                userRolesList.add(AesIvCipher.encryptString("AES", hasOutOfPocketExpense));
                userRolesList.add(AesIvCipher.encryptString("AES", hasMvrApproveBulkRequests));
                userRolesList.add(AesIvCipher.encryptString("AES", hasUnitChange));
                userRolesList.add(AesIvCipher.encryptString("AES", hasCustomReportingTableMaintenance));
                userRolesList.add(AesIvCipher.encryptString("AES", hasMVREnterResults));
                userRolesList.add(AesIvCipher.encryptString("AES", showIRSStatement));
                userRolesList.add(AesIvCipher.encryptString("AES", hasMVRSendToStateManual));
                userRolesList.add(AesIvCipher.encryptString("AES", hasPUTBReport));
                userRolesList.add(AesIvCipher.encryptString("AES", hasWexProfile));
                userRolesList.add(AesIvCipher.encryptString("AES", hasOrderingDriverRights));
                userRolesList.add(AesIvCipher.encryptString("AES", hasComdataCards));
                userRolesList.add(AesIvCipher.encryptString("AES", hasVDInventory));
                userRolesList.add(AesIvCipher.encryptString("AES", hasVehicleSalesRequest));
                userRolesList.add(AesIvCipher.encryptString("AES", hasServiceCard));
                userRolesList.add(AesIvCipher.encryptString("AES", hasMVRViewResults));
                userRolesList.add(AesIvCipher.encryptString("AES", hasPMScheduleMaintenance));
                userRolesList.add(AesIvCipher.encryptString("AES", hasPM3DefaultScheduleMaintenance));
                userRolesList.add(AesIvCipher.encryptString("AES", hasPinView));
                userRolesList.add(AesIvCipher.encryptString("AES", hasPinUpdate));
                userRolesList.add(AesIvCipher.encryptString("AES", hasAssignUnitsToPMSchedule));
                userRolesList.add(AesIvCipher.encryptString("AES", hasFuelAnalysis));
                userRolesList.add(AesIvCipher.encryptString("AES", hasDIBase));
                userRolesList.add(AesIvCipher.encryptString("AES", hasWexCards));
                userRolesList.add(AesIvCipher.encryptString("AES", hasMVRReleaseOnHold));
                userRolesList.add(AesIvCipher.encryptString("AES", hasPMDefaultScheduleMaintenance));
                userRolesList.add(AesIvCipher.encryptString("AES", hasObtainFairMarketValue));
                userRolesList.add(AesIvCipher.encryptString("AES", hasVDFuel));
                userRolesList.add(AesIvCipher.encryptString("AES", hasDriverInvoiceReview));
                userRolesList.add(AesIvCipher.encryptString("AES", hasPUTBUpload));
                userRolesList.add(AesIvCipher.encryptString("AES", hasVDMaintenance));
                userRolesList.add(AesIvCipher.encryptString("AES", hasDriverPolicyAdmin));
                userRolesList.add(AesIvCipher.encryptString("AES", hasVDTelematics));
                userRolesList.add(AesIvCipher.encryptString("AES", hasLoadnewFile));
                userRolesList.add(AesIvCipher.encryptString("AES", hasAnyPinMaintenance));
                userRolesList.add(AesIvCipher.encryptString("AES", hasServiceCardUpdate));
                userRolesList.add(AesIvCipher.encryptString("AES", hasMVRPrepareBulkRequests));
                userRolesList.add(AesIvCipher.encryptString("AES", hasmotioncontextswitch));
                userRolesList.add(AesIvCipher.encryptString("AES", hasViewUploads));
                userRolesList.add(AesIvCipher.encryptString("AES", hasOrderingCA));
                userRolesList.add(AesIvCipher.encryptString("AES", hasDashboard));
                userRolesList.add(AesIvCipher.encryptString("AES", hasSmartCard));
                userRolesList.add(AesIvCipher.encryptString("AES", hasComdataAccount));
                userRolesList.add(AesIvCipher.encryptString("AES", hasAccidents));
                userRolesList.add(AesIvCipher.encryptString("AES", hasPM3ScheduleMaintenance));
                userRolesList.add(AesIvCipher.encryptString("AES", hasMVRReceivePaperwork));
                userRolesList.add(AesIvCipher.encryptString("AES", hasOrderingTitleRegRights));
                userRolesList.add(AesIvCipher.encryptString("AES", hasPinMaintenance));
                userRolesList.add(AesIvCipher.encryptString("AES", hasMVR));
                userRolesList.add(AesIvCipher.encryptString("AES", hasVDUsedVehicles));
                userRolesList.add(AesIvCipher.encryptString("AES", hasVoyagerCards));
                userRolesList.add(AesIvCipher.encryptString("AES", hasMVRUpdateStatus));
                userRolesList.add(AesIvCipher.encryptString("AES", hasMonthlyInvoiceViewRights));
                userRolesList.add(AesIvCipher.encryptString("AES", hasMaintenance));
                userRolesList.add(AesIvCipher.encryptString("AES", hasCardlockXRef));
                userRolesList.add(AesIvCipher.encryptString("AES", hasCrfVehiclePickUp));
            }else{
                userRolesList.add(AesKeyCipher.encryptString("AES", hasMVRInitiateRequest));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasVehicleReloc));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasUnitU));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasMVRReportIncidents));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasPINTermReactivate));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasMVRExtInvNoRes));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasReRegService));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasPinAdd));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasOrderingInsuranceRights));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasVehicleUpload));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasBrioPortal));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasMileageEntry));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasPM3MapATACodes));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasVoyagerAccount));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasUnitA));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasBilling));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasPmScheduleAdmin));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasGameUtilitiesAdmin));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasCrfDriverInfoUpdate));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasVinDod));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasTempTagAccess));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasFindAReportAdmin));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasViewBlackBookData));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasVDCostAnalysis));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasDecodeVin));
                userRolesList.add(AesKeyCipher.encryptString("AES", invoiceAccess));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasDIDriverLookup));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasVDOrdering));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasOdomUpload));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasInventory));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasBrioPortalCanada));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasPMScheduleView));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasMVRDriverEdit));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasAllClientAccess));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasClientRequestFormsAdmin));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasBulkMileageEntry));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasReReg));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasGameAdmin));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasAddNewUnit));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasCrfVehicleReassignment));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasMonthlyInvoiceDownloadRights));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasServiceCardApprove));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasMVRViewRequests));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasmotionToolsAccess));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasAllowDMRupdate));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasPHHRcmdPctReport));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasMultipleCorpCodes));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasCustomReportingAdmin));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasOrderingFreeFormRights));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasBulkPCP));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasRequestCenter));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasMVRUpdates));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasPMMapATACodes));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasVDAccidents));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasPM3ScheduleView));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasMVRManageResults));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasSafetyDriverEdit));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasOrdering));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasPM3AssignUnitsToSchedule));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasCrfRequestVehicle));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasPmSchedule));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasServiceCardCreate));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasOutOfPocketExpense));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasMvrApproveBulkRequests));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasUnitChange));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasCustomReportingTableMaintenance));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasMVREnterResults));
                userRolesList.add(AesKeyCipher.encryptString("AES", showIRSStatement));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasMVRSendToStateManual));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasPUTBReport));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasWexProfile));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasOrderingDriverRights));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasComdataCards));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasVDInventory));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasVehicleSalesRequest));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasServiceCard));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasMVRViewResults));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasPMScheduleMaintenance));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasPM3DefaultScheduleMaintenance));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasPinView));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasPinUpdate));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasAssignUnitsToPMSchedule));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasFuelAnalysis));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasDIBase));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasWexCards));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasMVRReleaseOnHold));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasPMDefaultScheduleMaintenance));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasObtainFairMarketValue));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasVDFuel));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasDriverInvoiceReview));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasPUTBUpload));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasVDMaintenance));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasDriverPolicyAdmin));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasVDTelematics));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasLoadnewFile));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasAnyPinMaintenance));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasServiceCardUpdate));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasMVRPrepareBulkRequests));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasmotioncontextswitch));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasViewUploads));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasOrderingCA));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasDashboard));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasSmartCard));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasComdataAccount));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasAccidents));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasPM3ScheduleMaintenance));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasMVRReceivePaperwork));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasOrderingTitleRegRights));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasPinMaintenance));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasMVR));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasVDUsedVehicles));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasVoyagerCards));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasMVRUpdateStatus));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasMonthlyInvoiceViewRights));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasMaintenance));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasCardlockXRef));
                userRolesList.add(AesKeyCipher.encryptString("AES", hasCrfVehiclePickUp));
            }
            // Column names are the JSON keys upper-cased, with invoiceAccess as INVOICEACCESS and
            // ShowIRSStatement as SHOWIRSSTATEMENT; a role added here needs a value added at the
            // same position in both cipher branches.
            dbAccessor.insertValues(new String[]{"HASMVRINITIATEREQUEST", "HASVEHICLERELOC", "HASUNITU", "HASMVRREPORTINCIDENTS", "HASPINTERMREACTIVATE", "HASMVREXTINVNORES",
                            "HASREREGSERVICE", "HASPINADD", "HASORDERINGINSURANCERIGHTS", "HASVEHICLEUPLOAD", "HASBRIOPORTAL", "HASMILEAGEENTRY",
                            "HASPM3MAPATACODES", "HASVOYAGERACCOUNT", "HASUNITA", "HASBILLING", "HASPMSCHEDULEADMIN", "HASGAMEUTILITIESADMIN",
                            "HASCRFDRIVERINFOUPDATE", "HASVINDOD", "HASTEMPTAGACCESS", "HASFINDAREPORTADMIN", "HASVIEWBLACKBOOKDATA", "HASVDCOSTANALYSIS",
                            "HASDECODEVIN", "INVOICEACCESS", "HASDIDRIVERLOOKUP", "HASVDORDERING", "HASODOMUPLOAD", "HASINVENTORY", "HASBRIOPORTALCANADA",
                            "HASPMSCHEDULEVIEW", "HASMVRDRIVEREDIT", "HASALLCLIENTACCESS", "HASCLIENTREQUESTFORMSADMIN", "HASBULKMILEAGEENTRY",
                            "HASREREG", "HASGAMEADMIN", "HASADDNEWUNIT", "HASCRFVEHICLEREASSIGNMENT", "HASMONTHLYINVOICEDOWNLOADRIGHTS", "HASSERVICECARDAPPROVE",
                            "HASMVRVIEWREQUESTS", "HASMOTIONTOOLSACCESS", "HASALLOWDMRUPDATE", "HASPHHRCMDPCTREPORT", "HASMULTIPLECORPCODES",
                            "HASCUSTOMREPORTINGADMIN", "HASORDERINGFREEFORMRIGHTS", "HASBULKPCP", "HASREQUESTCENTER", "HASMVRUPDATES", "HASPMMAPATACODES",
                            "HASVDACCIDENTS", "HASPM3SCHEDULEVIEW", "HASMVRMANAGERESULTS", "HASSAFETYDRIVEREDIT", "HASORDERING", "HASPM3ASSIGNUNITSTOSCHEDULE",
                            "HASCRFREQUESTVEHICLE", "HASPMSCHEDULE", "HASSERVICECARDCREATE", "HASOUTOFPOCKETEXPENSE", "HASMVRAPPROVEBULKREQUESTS",
                            "HASUNITCHANGE", "HASCUSTOMREPORTINGTABLEMAINTENANCE", "HASMVRENTERRESULTS", "SHOWIRSSTATEMENT", "HASMVRSENDTOSTATEMANUAL",
                            "HASPUTBREPORT", "HASWEXPROFILE", "HASORDERINGDRIVERRIGHTS", "HASCOMDATACARDS", "HASVDINVENTORY", "HASVEHICLESALESREQUEST",
                            "HASSERVICECARD", "HASMVRVIEWRESULTS", "HASPMSCHEDULEMAINTENANCE", "HASPM3DEFAULTSCHEDULEMAINTENANCE", "HASPINVIEW",
                            "HASPINUPDATE", "HASASSIGNUNITSTOPMSCHEDULE", "HASFUELANALYSIS", "HASDIBASE", "HASWEXCARDS", "HASMVRRELEASEONHOLD",
                            "HASPMDEFAULTSCHEDULEMAINTENANCE", "HASOBTAINFAIRMARKETVALUE", "HASVDFUEL", "HASDRIVERINVOICEREVIEW", "HASPUTBUPLOAD",
                            "HASVDMAINTENANCE", "HASDRIVERPOLICYADMIN", "HASVDTELEMATICS", "HASLOADNEWFILE", "HASANYPINMAINTENANCE", "HASSERVICECARDUPDATE",
                            "HASMVRPREPAREBULKREQUESTS", "HASMOTIONCONTEXTSWITCH", "HASVIEWUPLOADS", "HASORDERINGCA", "HASDASHBOARD", "HASSMARTCARD",
                            "HASCOMDATAACCOUNT", "HASACCIDENTS", "HASPM3SCHEDULEMAINTENANCE", "HASMVRRECEIVEPAPERWORK", "HASORDERINGTITLEREGRIGHTS",
                            "HASPINMAINTENANCE", "HASMVR", "HASVDUSEDVEHICLES", "HASVOYAGERCARDS", "HASMVRUPDATESTATUS", "HASMONTHLYINVOICEVIEWRIGHTS",
                            "HASMAINTENANCE", "HASCARDLOCKXREF", "HASCRFVEHICLEPICKUP"}
                    , userRolesList, AppConstants.rolesDetailUri);
        } catch (Exception e) {
            // Logs and returns; a JSON or cipher failure after the delete leaves ROLES_DETAIL
            // empty.
            Log.d("onErrorResponse", e.toString());
        }
    }

    //Save the RoleFlags values to sharedpreferences
    private static void saveRoleFlags(JSONObject response, Context mContext) {
        // Keeps unencrypted copies of eight role values in the app's main preferences file, under
        // their JSON names, so later checks can read them without decrypting the database row.
        appPrefs = mContext.getSharedPreferences("com.element.xceleratedrivers.sharedprefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = appPrefs.edit();
        try {
            // Re-parsing a null roles object throws NullPointerException here, caught below, and
            // the editor then commits nothing.
            JSONObject jsonObject = new JSONObject(response.toString());
            // optString stores "" for a missing key instead of throwing, so a single absent flag
            // doesn't stop the others from being saved.
            prefsEditor.putString("hasOutOfPocketExpense", jsonObject.optString("hasOutOfPocketExpense"));
            prefsEditor.putString("hasMileageEntry", jsonObject.optString("hasMileageEntry"));
            prefsEditor.putString("hasMVR", jsonObject.optString("hasMVR"));
            prefsEditor.putString("hasAllClientAccess", jsonObject.optString("hasAllClientAccess"));
            // hasInvoiceExpenses receives the same invoiceAccess value as the next line; both
            // preference keys always hold identical text after this method.
            prefsEditor.putString("hasInvoiceExpenses", jsonObject.optString("invoiceAccess"));
            prefsEditor.putString("invoiceAccess", jsonObject.optString("invoiceAccess"));
            prefsEditor.putString("hasAllowDMRupdate", jsonObject.optString("hasAllowDMRupdate"));
            prefsEditor.putString("ShowIRSStatement", jsonObject.optString("ShowIRSStatement"));
        } catch (Exception e) {
            Log.d("onErrorResponse", e.toString());
        }
        // apply() sits outside the try, so any values put before an exception are still committed
        // asynchronously.
        prefsEditor.apply();
    }

    //This method is used to save session details
    public static void saveSessionDetails(JSONObject response, Context mContext) {
        // Writes session values to two files: the main preferences file and "DeviceIdSharedPre",
        // which gets phhDialectCd and touchIdFlag. Identity fields and tokens are stored with both
        // key name and value encrypted; codes, links and flags are stored as plain text.
        appPrefs = mContext.getSharedPreferences("com.element.xceleratedrivers.sharedprefs",
                Context.MODE_PRIVATE);
        SharedPreferences mobilceEiInfo = mContext.getSharedPreferences("DeviceIdSharedPre", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = appPrefs.edit();
        // A second editor for "DeviceIdSharedPre"; it is applied separately from prefsEditor, so
        // the two files are never updated atomically together.
        SharedPreferences.Editor editor = mobilceEiInfo.edit();
        try {
            // Branches on API level 27 (O_MR1): newer devices encrypt with AesIvCipher and store
            // the client name under "CliName", older ones use AesKeyCipher, also set the static
            // clientName, and store it under "clientName".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                JSONObject jsonObject = new JSONObject(response.toString());
                // getJSONObject and getString throw JSONException for missing keys, unlike
                // optString; the catch then skips everything after the failing key, but the final
                // apply still commits whatever was put before it.
                JSONObject jsonObjectOfClientNumber = jsonObject.getJSONObject("activeClientBkdn");
                // Key and value are both passed through the cipher, so this entry is stored under
                // the cipher's output for "psnID" rather than under "psnID"; lookups must go
                // through the same cipher class.
                prefsEditor.putString(AesIvCipher.encryptString("AES", "psnID"), AesIvCipher.encryptString("AES", jsonObject.getString(
                        "psnID")));
                prefsEditor.putString(AesIvCipher.encryptString("AES", "cliNo"), AesIvCipher.encryptString("AES", jsonObject.getString(
                        "cliNo")));
                prefsEditor.putString(AesIvCipher.encryptString("AES", "firstName"), AesIvCipher.encryptString("AES", jsonObject.getString(
                        "firstName")));
                prefsEditor.putString(AesIvCipher.encryptString("AES", "lastName"), AesIvCipher.encryptString("AES", jsonObject.getString(
                        "lastName")));
                prefsEditor.putString(AesIvCipher.encryptString("AES", "realUserName"), AesIvCipher.encryptString("AES", jsonObject.getString(
                        "realUserName")));
                // Full name is first name, one space, last name, encrypted as one value; an empty
                // first name yields a leading space.
                prefsEditor.putString(AesIvCipher.encryptString("AES", "completeUserName"), AesIvCipher.encryptString("AES", jsonObject.getString(
                        "firstName") + " " + jsonObject.getString("lastName")));
                prefsEditor.putString(AesIvCipher.encryptString("AES", "stToken"), AesIvCipher.encryptString("AES", jsonObject.getString(
                        "stToken")));
                prefsEditor.putString(AesIvCipher.encryptString("AES", "ltToken"), AesIvCipher.encryptString("AES", jsonObject.getString(
                        "ltToken")));
                prefsEditor.putString("clientNumber", jsonObjectOfClientNumber.getString("clientNumber"));
                prefsEditor.putString("phhDialectCd", jsonObject.getString("phhDialectCd"));
                // Also copied into the device-id file, whose editor is applied right away and
                // again after the flag logic below.
                editor.putString("phhDialectCd", jsonObject.getString("phhDialectCd"));
                editor.apply();
                prefsEditor.putString("orgID", jsonObject.getString("orgID"));
                String corpCode = jsonObject.getString("corpCode");
                // getString never returns null, so this replaces only an empty corpCode with the
                // default "CA"; the equalsIgnoreCase and isEmpty checks test the same case.
                if (corpCode == null || corpCode.equalsIgnoreCase("") || TextUtils.isEmpty(corpCode)) {
                    corpCode = "CA";
                }
                prefsEditor.putString("corpCode", corpCode);
                prefsEditor.putString("bkdn", jsonObject.getString("bkdn"));
                prefsEditor.putString(AesIvCipher.encryptString("AES", "login"), AesIvCipher.encryptString("AES", jsonObject.getString(
                        "login")));
                prefsEditor.putString(AesIvCipher.encryptString("AES", "userType"), AesIvCipher.encryptString("AES", jsonObject.getString(
                        "userType")));
                prefsEditor.putString("changePwdInd", jsonObject.getString(
                        "changePwdInd"));
                // optJSONObject returns null when "contact" is missing; the optString on the next
                // line then throws NullPointerException, and the catch leaves every later key
                // unwritten.
                JSONObject contactObject = jsonObject.optJSONObject("contact");
                String email = contactObject.optString("emailAddress");
                prefsEditor.putString(AesIvCipher.encryptString("AES", "emailAddress"), AesIvCipher.encryptString("AES", email));
                JSONObject addressObject = contactObject.optJSONObject("address");
                String city = addressObject.optString("cityName");
                String add = addressObject.optString("address1");
                String state = addressObject.optString("stProvAbbr");
                String zip = addressObject.optString("zip");
                String country = addressObject.optString("cntryAbbr");
                // Joins the parts as "address1 , city , state , country - zip"; empty parts stay
                // in place, so an empty city gives two consecutive separators.
                String fullAddress = add + " , " + city + " , " + state + " , " + country + " - " + zip;
                prefsEditor.putString("completeAddress", fullAddress);
                prefsEditor.putString(AesIvCipher.encryptString("AES", "emailAddress"), AesIvCipher.encryptString("AES", email));
                prefsEditor.putString("frequency", jsonObject.getString("frequency"));
                prefsEditor.putString("questionCount", jsonObject.getString(
                        "questionCount"));
                prefsEditor.putString("forgeRockToken", jsonObject.getString(
                        "forgeRockToken"));
                prefsEditor.putString("deviceId", jsonObject.getString(
                        "deviceId"));
                // A second encrypted copy of stToken under its own key, written alongside the
                // plain stToken entry.
                prefsEditor.putString(AesIvCipher.encryptString("AES", "shortTokenTouchId"), AesIvCipher.encryptString("AES", jsonObject.getString(
                        "stToken")));
                prefsEditor.putString("isceilink", jsonObject.optString(
                        "ceiLink"));
                prefsEditor.putString("isatslink", jsonObject.optString(
                        "atsLink"));
                prefsEditor.putString("deviceId", jsonObject.getString(
                        "deviceId"));
                prefsEditor.putString("driverStatusCode", jsonObject.getString(
                        "driverStatusCode"));
                prefsEditor.putString("CliName", jsonObject.optString(
                        "clientName"));
                // The default equals the key name, so an absent key never matches "YES" and falls
                // to the else branch that sets both flags to "true".
                String checkForTouchIdOrNot = appPrefs.getString("FromTouchIdForTouchButton",
                        "FromTouchIdForTouchButton");
                // When the stored marker is "YES", the existing touchIdFlag from the device-id
                // file and the existing tripTrackerSwitchFlag from the main file are kept,
                // normalised to "true" or "false"; otherwise both are forced to "true".
                if (checkForTouchIdOrNot.equalsIgnoreCase("YES")) {
                    String touchIdFlag = mContext.getSharedPreferences("DeviceIdSharedPre", Context.MODE_PRIVATE).getString
                            ("touchIdFlag", "touchIdFlag");
                    String tripTrackerSwitchFlag = appPrefs.getString
                            ("tripTrackerSwitchFlag", "tripTrackerSwitchFlag");
                    // Case-insensitive, so "TRUE" is saved as "true"; any other text, including
                    // the key-name default, is saved as falseString. The result goes to both files
                    // so they agree.
                    if (touchIdFlag.equalsIgnoreCase("true")) {
                        prefsEditor.putString("touchIdFlag", "true");
                        editor.putString("touchIdFlag", "true");
                    } else {
                        prefsEditor.putString("touchIdFlag", falseString);
                        editor.putString("touchIdFlag", falseString);

                    }
                    // Only the main file holds tripTrackerSwitchFlag; the device-id file isn't
                    // given this flag.
                    if (tripTrackerSwitchFlag.equalsIgnoreCase("true")) {

                        prefsEditor.putString("tripTrackerSwitchFlag", "true");
                    } else {
                        prefsEditor.putString("tripTrackerSwitchFlag", falseString);
                    }

                } else {
                    // In this branch the device-id file gets touchIdFlag only, while the main file
                    // gets both flags set to "true".
                    prefsEditor.putString("touchIdFlag", "true");
                    prefsEditor.putString("tripTrackerSwitchFlag", "true");

                    editor.putString("touchIdFlag", "true");
                }
                // Commits the touchIdFlag written to the device-id file; phhDialectCd was already
                // applied above, so this second apply carries only the flag.
                editor.apply();
            } else {
            // Same sequence of keys as the O_MR1 branch, but with AesKeyCipher, so values written
            // on older devices can't be read with AesIvCipher.
            JSONObject jsonObject = new JSONObject(response.toString());
            JSONObject jsonObjectOfClientNumber = jsonObject.getJSONObject("activeClientBkdn");
            clientName = jsonObject.optString("clientName");
            prefsEditor.putString(AesKeyCipher.encryptString("AES", "psnID"), AesKeyCipher.encryptString("AES", jsonObject.getString(
                    "psnID")));
            prefsEditor.putString(AesKeyCipher.encryptString("AES", "cliNo"), AesKeyCipher.encryptString("AES", jsonObject.getString(
                    "cliNo")));
            prefsEditor.putString(AesKeyCipher.encryptString("AES", "firstName"), AesKeyCipher.encryptString("AES", jsonObject.getString(
                    "firstName")));
            prefsEditor.putString(AesKeyCipher.encryptString("AES", "lastName"), AesKeyCipher.encryptString("AES", jsonObject.getString(
                    "lastName")));
            prefsEditor.putString(AesKeyCipher.encryptString("AES", "realUserName"), AesKeyCipher.encryptString("AES", jsonObject.getString(
                    "realUserName")));
            prefsEditor.putString(AesKeyCipher.encryptString("AES", "completeUserName"), AesKeyCipher.encryptString("AES", jsonObject.getString(
                    "firstName") + " " + jsonObject.getString("lastName")));
            prefsEditor.putString(AesKeyCipher.encryptString("AES", "stToken"), AesKeyCipher.encryptString("AES", jsonObject.getString(
                    "stToken")));
            prefsEditor.putString(AesKeyCipher.encryptString("AES", "ltToken"), AesKeyCipher.encryptString("AES", jsonObject.getString(
                    "ltToken")));
            // Unencrypted client number taken from the nested activeClientBkdn object that
            // getJSONObject required above.
            prefsEditor.putString("clientNumber", jsonObjectOfClientNumber.getString("clientNumber"));
            prefsEditor.putString("phhDialectCd", jsonObject.getString("phhDialectCd"));
            editor.putString("phhDialectCd", jsonObject.getString("phhDialectCd"));
            editor.apply();
            prefsEditor.putString("orgID", jsonObject.getString("orgID"));
            String corpCode = jsonObject.getString("corpCode");
            // Empty corpCode becomes "CA", matching the other branch.
            if (corpCode == null || corpCode.equalsIgnoreCase("") || TextUtils.isEmpty(corpCode)) {
                corpCode = "CA";
            }
            prefsEditor.putString("corpCode", corpCode);
            prefsEditor.putString("bkdn", jsonObject.getString("bkdn"));
            prefsEditor.putString(AesKeyCipher.encryptString("AES", "login"), AesKeyCipher.encryptString("AES", jsonObject.getString(
                    "login")));
            prefsEditor.putString(AesKeyCipher.encryptString("AES", "userType"), AesKeyCipher.encryptString("AES", jsonObject.getString(
                    "userType")));
            prefsEditor.putString("changePwdInd", jsonObject.getString(
                    "changePwdInd"));
            // A missing "contact" or "address" object throws NullPointerException on its first
            // use, stopping the writes below; keys already put are still applied at the end.
            JSONObject contactObject = jsonObject.optJSONObject("contact");
            String email = contactObject.optString("emailAddress");
            prefsEditor.putString(AesKeyCipher.encryptString("AES", "emailAddress"), AesKeyCipher.encryptString("AES", email));
            JSONObject addressObject = contactObject.optJSONObject("address");
            String city = addressObject.optString("cityName");
            String add = addressObject.optString("address1");
            String state = addressObject.optString("stProvAbbr");
            String zip = addressObject.optString("zip");
            String country = addressObject.optString("cntryAbbr");
            // Same address layout as the other branch, with the same handling of empty parts.
            String fullAddress = add + " , " + city + " , " + state + " , " + country + " - " + zip;
            prefsEditor.putString("completeAddress", fullAddress);
            prefsEditor.putString(AesKeyCipher.encryptString("AES", "emailAddress"), AesKeyCipher.encryptString("AES", email));
            prefsEditor.putString("frequency", jsonObject.getString("frequency"));
            prefsEditor.putString("questionCount", jsonObject.getString(
                    "questionCount"));
            prefsEditor.putString("forgeRockToken", jsonObject.getString(
                    "forgeRockToken"));
            prefsEditor.putString("deviceId", jsonObject.getString(
                    "deviceId"));
            prefsEditor.putString(AesKeyCipher.encryptString("AES", "shortTokenTouchId"), AesKeyCipher.encryptString("AES", jsonObject.getString(
                    "stToken")));
            prefsEditor.putString("isceilink", jsonObject.optString(
                    "ceiLink"));
            prefsEditor.putString("isatslink", jsonObject.optString(
                    "atsLink"));
            prefsEditor.putString("deviceId", jsonObject.getString(
                    "deviceId"));
            prefsEditor.putString("driverStatusCode", jsonObject.getString(
                    "driverStatusCode"));
            // Writes the name under "clientName", while the O_MR1 branch uses "CliName"; readers
            // must use the key that matches the API level.
            prefsEditor.putString("clientName", jsonObject.getString("clientName"));
            String checkForTouchIdOrNot = appPrefs.getString("FromTouchIdForTouchButton",
                    "FromTouchIdForTouchButton");
            // Same flag rule as the other branch: "YES" keeps and normalises the existing flags,
            // anything else forces both to "true".
            if (checkForTouchIdOrNot.equalsIgnoreCase("YES")) {
                String touchIdFlag = mContext.getSharedPreferences("DeviceIdSharedPre", Context.MODE_PRIVATE).getString
                        ("touchIdFlag", "touchIdFlag");
                String tripTrackerSwitchFlag = appPrefs.getString
                        ("tripTrackerSwitchFlag", "tripTrackerSwitchFlag");
                // Anything other than "true" in any case, including the default returned for a
                // missing key, is stored as falseString.
                if (touchIdFlag.equalsIgnoreCase("true")) {
                    prefsEditor.putString("touchIdFlag", "true");
                    editor.putString("touchIdFlag", "true");
                } else {
                    prefsEditor.putString("touchIdFlag", falseString);
                    editor.putString("touchIdFlag", falseString);

                }
                if (tripTrackerSwitchFlag.equalsIgnoreCase("true")) {

                    prefsEditor.putString("tripTrackerSwitchFlag", "true");
                } else {
                    prefsEditor.putString("tripTrackerSwitchFlag", falseString);
                }

            } else {
                // The main file gets both flags as "true"; the device-id file gets only
                // touchIdFlag.
                prefsEditor.putString("touchIdFlag", "true");
                prefsEditor.putString("tripTrackerSwitchFlag", "true");

                editor.putString("touchIdFlag", "true");
            }
            editor.apply();
        }
        } catch (Exception e) {
            // Failure in either branch is only logged; the caller can't tell whether the session
            // was fully stored.
            Log.d("onErrorResponse", e.toString());
        }
        // Outside the try so the keys already put are committed even after an exception; because
        // apply() is asynchronous, a read straight after this call in the same process still sees
        // the new values through the in-memory copy.
        prefsEditor.apply();
    }

    /**
     * Current time with milliseconds; "hh" gives hours 01 to 12 and the pattern has no AM/PM
     * field. Digits follow the default locale.
     */
    public static String getTimestamp() {
        String mobileTime = "";
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS", Locale.getDefault());
        mobileTime = formatter.format(currentTime);
        return mobileTime;
    }

    /**
     * Called twice per track point, once for "timeline" and once for "tripMonth", so the two
     * fields can straddle a second boundary.
     */
    public static String getTimestampWithZone() {
        String mobileTime = "";
        // Generate a timestamp object
        Date currentTime = new Date();
        // 24-hour clock, followed by the RFC 822 zone offset, such as "+0530". There is a space
        // after the date part, which formatMonthYearShort relies on.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
        mobileTime = formatter.format(currentTime);
        return mobileTime;
    }

    /**
     * Returns the distance in metres between two points via Location.distanceTo, which measures
     * along the WGS84 ellipsoid; the float result is widened to double. Two points 0.01 degrees of
     * latitude apart are about 1,110 metres apart. Null arguments throw NullPointerException on
     * unboxing.
     */
    public static double calculateDistance(Double lat1, Double lon1, Double lat2, Double lon2) {
        // The provider names are labels only; they don't affect the computed distance.
        Location loc1 = new Location("Start");
        loc1.setLatitude(lat1);
        loc1.setLongitude(lon1);
        Location loc2 = new Location("End");
        loc2.setLatitude(lat2);
        loc2.setLongitude(lon2);

        return loc1.distanceTo(loc2);
    }

    public static void setLastLocation(Location location) {

        // A null fix is ignored, so the last good location is kept.
        if (location != null)
            lastLocation = location;
    }

    /**
     * Reverse-geocodes at most one address for the point. It returns an immutable empty list when
     * location is null or the lookup fails with IOException, so callers must not add to the
     * result. Geocoder.getFromLocation blocks until the lookup completes.
     */
    public static List<Address> getAddressList(Context context, Location location) {

        List<Address> addresses = Collections.emptyList();
        if (location != null) {
            // Uses Locale.getDefault() at call time, which getAddressLine and getCountryName set
            // to en-US, so results come back in English after either has run.
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());


            try {
                // Requests a single result; the platform may still return null or an empty list,
                // which every caller checks before reading index 0.
                addresses = geocoder.getFromLocation(
                        location.getLatitude(),
                        location.getLongitude(),
                        1);
            } catch (IOException ioException) {
                // A network or backend failure is logged and the empty list is returned; invalid
                // coordinates throw IllegalArgumentException, which isn't caught here.
                Log.d("gecoderException", "Impossible to connect to Geocoder", ioException);
            }
        }


        return addresses;
    }

    /**
     * Returns the first address line of the first result, or null when there is none.
     */
    public static String getAddressLine(Context context, Location location) {
        String addressLine = null;
        Locale locale = new Locale("en", "US");
        // Changes the JVM default locale for the whole process, not just this call; afterwards
        // date formatting and geocoding elsewhere use en-US until something sets it again.
        Locale.setDefault(locale);

        List<Address> addresses = getAddressList(context, location);
        if (addresses != null && !addresses.isEmpty()) {
            Address address = addresses.get(0);
            addressLine = address.getAddressLine(0);
        }
        return addressLine;
    }

    /**
     * Each of these helpers runs its own geocoding lookup; the five used per track point mean five
     * separate lookups for one location.
     */
    public static String getLocality(Context context, Location location) {
        String locality = null;
        List<Address> addresses = getAddressList(context, location);
        if (addresses != null && !addresses.isEmpty()) {
            Address address = addresses.get(0);
            locality = address.getLocality();
        }
        return locality;
    }

    /**
     * Reads the sub-admin area of the first result, the level below the state or province, and
     * returns null when no address is found or the field is empty.
     */
    public static String getCounty(Context context, Location location) {
        String county = null;
        List<Address> addresses = getAddressList(context, location);
        if (addresses != null && !addresses.isEmpty()) {
            Address address = addresses.get(0);
            county = address.getSubAdminArea();
        }
        return county;
    }

    /**
     * State, province or equivalent of the first result, null when nothing is found.
     */
    public static String getAdminArea(Context context, Location location) {
        String adminArea = null;
        List<Address> addresses = getAddressList(context, location);
        if (addresses != null && !addresses.isEmpty()) {
            Address address = addresses.get(0);
            adminArea = address.getAdminArea();
        }
        return adminArea;
    }

    /**
     * Postal code of the first result or null; sanitize turns null into "" when building track
     * points.
     */
    public static String getPostalCode(Context context, Location location) {
        String postalCode = null;
        List<Address> addresses = getAddressList(context, location);
        if (addresses != null && !addresses.isEmpty()) {
            Address address = addresses.get(0);
            postalCode = address.getPostalCode();
        }
        return postalCode;
    }

    /**
     * Same process-wide switch to en-US as getAddressLine, made before the lookup, so the country
     * name is returned in English.
     */
    public static String getCountryName(Context context, Location location) {

        String countryName = null;

        Locale locale = new Locale("en", "US");
        Locale.setDefault(locale);

        List<Address> addresses = getAddressList(context, location);
        if (addresses != null && !addresses.isEmpty()) {
            Address address = addresses.get(0);
            countryName = address.getCountryName();
        }
        return countryName;
    }

    /**
     * Country code of the first result, the short code form rather than a display name, or null.
     */
    public static String getCountryCode(Context context, Location location) {
        String countryCode = null;
        List<Address> addresses = getAddressList(context, location);
        if (addresses != null && !addresses.isEmpty()) {
            Address address = addresses.get(0);
            countryCode = address.getCountryCode();
        }
        return countryCode;
    }

    /**
     * Builds a point from lastLocation, appends it to locationHistory only when it is more than
     * 300 metres from the last stored point, and adds that distance to AppConstants.latitude in
     * miles for "FA" or kilometres otherwise. It always returns the shared history list, changed
     * or not.
     */
    public static List<JSONObject> trackLocation(Context context, String productType) {

        try {

            // Throws NullPointerException if setLastLocation hasn't supplied a fix yet; the catch
            // at the end returns the history unchanged.
            String latitude = String.valueOf(lastLocation.getLatitude());
            String longitude = String.valueOf(lastLocation.getLongitude());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            // getCountryName runs first and sets the default locale to en-US, so the lookups after
            // it return English names too.
            jsonObject.put("country", sanitize(getCountryName(context, lastLocation)));
            jsonObject.put("city", sanitize(getLocality(context, lastLocation)));
            jsonObject.put("addressLine", sanitize(getAddressLine(context, lastLocation)));
            jsonObject.put("postalCode", sanitize(getPostalCode(context, lastLocation)));
            jsonObject.put("countryCode", sanitize(getCountryCode(context, lastLocation)));
            jsonObject.put("timeline", NetworkUtils.getTimestampWithZone());
            // The timestamp always contains a space after the date, so formatMonthYearShort gets a
            // parseable date part and produces month and year.
            jsonObject.put("tripMonth", formatMonthYearShort(NetworkUtils.getTimestampWithZone()));

            if (!locationHistory.isEmpty()) {
                // The reference is the last accepted point, not the last fix seen, so slow
                // movement adds up until it exceeds 300 metres from that point.
                JSONObject prevObject = locationHistory.get(locationHistory.size() - 1); //Get the lastdata in the list
                Double lat = Double.valueOf(prevObject.getString("latitude"));
                Double longi = Double.valueOf(prevObject.getString("longitude"));

                // Distance in metres from the last accepted point to the current fix.
                Double fare = calculateDistance(lat, longi, Double.valueOf(latitude), Double.valueOf(longitude));
                // Fixes within 300 metres are dropped and add nothing to the total. An accepted
                // 500-metre step adds 500 / 1609.34 ≈ 0.311 to AppConstants.latitude for "FA" and
                // 500 / 1000 = 0.5 otherwise; a null productType throws here and the point isn't
                // stored.
                if (fare > 300) {
                    if (productType.equalsIgnoreCase("FA"))
                        AppConstants.latitude += fare / 1609.34;
                    else
                        AppConstants.latitude += fare / 1000;

                    // Stored only after the total is updated, so the next call measures from this
                    // point.
                    locationHistory.add(jsonObject);

                }
                // Receives the latest raw distance in metres whether or not the point passed the
                // 300-metre check.
                AppConstants.longitude = fare;
            } else {
                // The first fix is stored unconditionally and adds nothing to the total, since
                // there is no earlier point.
                locationHistory.add(jsonObject);
            }
        } catch (Exception e) {
            // Any failure, such as a missing fix, a bad stored coordinate or a JSON error, is
            // logged and leaves history and totals as they were before the failing step.
            Log.d("getlatlong", String.valueOf(e.getMessage()));
        }
        return locationHistory;
    }

    /**
     * Builds a single point with the same fields as trackLocation, without touching
     * locationHistory or the AppConstants totals. Keys are added one by one, so a failure midway
     * returns an object holding only the keys already put; with no fix yet it returns an empty
     * object.
     */
    public static JSONObject buildLocationJson(Context context) {
        new GPSTracker(context);
        JSONObject jsonObject = new JSONObject();
        try {
            String latitude = String.valueOf(lastLocation.getLatitude());
            String longitude = String.valueOf(lastLocation.getLongitude());
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("country", sanitize(getCountryName(context, lastLocation)));
            jsonObject.put("city", sanitize(getLocality(context, lastLocation)));
            jsonObject.put("addressLine", sanitize(getAddressLine(context, lastLocation)));
            jsonObject.put("postalCode", sanitize(getPostalCode(context, lastLocation)));
            jsonObject.put("countryCode", sanitize(getCountryCode(context, lastLocation)));
            jsonObject.put("timeline", NetworkUtils.getTimestampWithZone());
            jsonObject.put("tripMonth", formatMonthYearShort(NetworkUtils.getTimestampWithZone()));

        } catch (Exception e) {
            Log.d("JsonEx:", e.toString());
        }
        return jsonObject;
    }

    /**
     * Maps null, the text "null" in any case, "" and a single space to ""; other whitespace-only
     * strings such as two spaces pass through unchanged.
     */
    private static String sanitize(String param) {
        String sanitizedParam = "";
        if (param != null && !param.equalsIgnoreCase("null") && !param.isEmpty() && !param.equalsIgnoreCase(" ")) {
            sanitizedParam = param;
        }
        return sanitizedParam;
    }

    /**
     * Null-safe wrapper: does nothing if either the handler or the runnable is missing, otherwise
     * removes every pending post of that runnable from the handler's queue.
     */
    public static void removeCallbacks(Handler mHandler, Runnable runnable) {
        if (mHandler != null && runnable != null) {
            mHandler.removeCallbacks(runnable);
        }
    }

    public static String[] buildAddressLines(Trip trip) {
        String[] tripPlans = new String[2];
        String startAddessLine = cleanValue(trip.getAddressLine1());
        String place1 = cleanValue(trip.getAddressLine2());
        String startAddressCity = cleanValue(trip.getCity());
        String stateStatr = cleanValue(trip.getCounty());
        String startAdd = "";
        if (!startAddessLine.isEmpty())
            startAdd = startAddessLine.concat(" " + place1);

        tripPlans[0] = startAdd;


        String endAddressLine = cleanValue(trip.getAddressLine1Second());
        String address2 = cleanValue(trip.getAddressLine2Second());
        String enastrAddressCity = cleanValue(trip.getCitySecond());
        String stateEnd = cleanValue(trip.getCountySecond());
        String endAdd = "";
        if (!endAddressLine.isEmpty())
            endAdd = endAddressLine.concat(" " + address2);

        // When the end address is empty the start address is repeated, so index 1 is empty only
        // when both are.
        tripPlans[1] = (endAdd.isEmpty()) ? startAdd : endAdd;

        return tripPlans;

    }

    /**
     * Null becomes "", any value containing the lowercase text "null" anywhere, even inside a
     * longer word, becomes "", and everything else is trimmed. The check is case-sensitive, so
     * "NULL" survives.
     */
    private static String cleanValue(String addessLine) {
        String cleanedValue = "";
        if (addessLine != null) {
            if (addessLine.contains("null"))
                cleanedValue = "";
            else
                cleanedValue = addessLine.trim();
        }
        return cleanedValue;
    }
    /**
     * Converts text such as a database timestamp (date, 24-hour time, seconds and fraction) into
     * two-digit day, English abbreviated month and year. It returns null when parsing fails, and a
     * null input throws NullPointerException.
     */
    public static String reformatDateTime(String inputDateStr) {
        // No locale is given, so parsing uses the default locale; parse reads only as much of the
        // text as the pattern needs, so trailing characters after the fraction are ignored.
        SimpleDateFormat inputFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        Date date = null;
        String outputDateStr=null;

        // Locale.ENGLISH fixes the month abbreviation regardless of the device language, so month
        // 03 always prints as "Mar".
        SimpleDateFormat outputFormat1 = new SimpleDateFormat("dd MMM yyyy",Locale.ENGLISH);
        try {
            date = inputFormat1.parse(inputDateStr);
            outputDateStr = outputFormat1.format(date);
        } catch (ParseException e) {
            // The failure is printed and outputDateStr stays null, which callers must handle.
            e.printStackTrace();
        }
        return outputDateStr;
    }


}
