package obronor.elementfleet.tech.obronor.findservices;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.home.HomeFragment;
import obronor.elementfleet.tech.obronor.login.LoginActivity;
import stubserver.LoginApi;
import stubserver.Store;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the find services and booking screens: a driver, stations around a place, the device's
 * position and the places its geocoder knows, the way in from the launcher, and small view look-ups.
 */
public final class ServicesFixture {

    /**
     * The login and password that driver() stores and signIn() types.
     */
    public static final String USER = "services.driver";
    public static final String PASSWORD = "Fleet#2024";
    /** Where the device is: downtown Austin. */
    public static final double HERE_LAT = 30.2672;
    public static final double HERE_LNG = -97.7431;

    private ServicesFixture() {
    }

    /** An empty store, the device at HERE with location allowed, and a geocoder that knows where HERE is. */
    public static void reset() throws Exception {
        // Spinners fire their listener only when the selection changes, as on a device (the screens call
        // setSelection from their own listener).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The server is started before the store is cleared.
        StubServer.start();
        Store.clear();
        Context app = RuntimeEnvironment.getApplication();
        // Location permissions are granted, so the screens read the position below instead of
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(HERE_LAT);
        here.setLongitude(HERE_LNG);
        // The fix carries the current time rather than zero.
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Without this, a reverse look-up of HERE finds no address.
        knownPlaces(address("Congress Ave", "Austin", "78701", HERE_LAT, HERE_LNG));
    }

    /** Puts back what reset changed outside the store. */
    public static void done() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The addresses the device's geocoder answers with (for reverse look-ups and place searches). */
    public static void knownPlaces(Address... addresses) {
        KnownPlaces.PLACES.clear();
        Collections.addAll(KnownPlaces.PLACES, addresses);
    }

    public static Address address(String street, String city, String zip, double lat, double lng) {
        Address a = new Address(Locale.US);
        a.setFeatureName(street);
        // The first address line is what place searches match. For example, "Main St, Round Rock,
        // TX 78664" matches "Round Rock".
        a.setAddressLine(0, street + ", " + city + ", TX " + zip);
        a.setLocality(city);
        a.setPostalCode(zip);
        a.setCountryCode("US");
        a.setCountryName("United States");
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    /** A fuel station north of HERE by the given miles, selling the given fuel at the given price. */
    public static JSONObject fuelStation(String name, double milesNorth, String fuel, String price, boolean fuelCard) throws Exception {
        // Miles are turned into latitude at 69 miles a degree: 2 miles is HERE_LAT + 0.029 ≈
        // 30.2962. The price is dated today, and wexStationFlag is 1 only for a fuel-card station.
        return Store.insert("serviceStations", new JSONObject().put("kind", "fuel").put("name", name)
                .put("streetAddress", "1 " + name + " Rd").put("city", "Austin").put("stateProvince", "TX")
                .put("postalCode", "78701").put("phoneNumber", "5125550111")
                .put("latitude", String.valueOf(HERE_LAT + milesNorth / 69.0)).put("longitude", String.valueOf(HERE_LNG))
                .put("serviceTypes", "").put("brands", new JSONArray().put(name)).put("smallLogoUrl", "")
                .put("wexStationFlag", fuelCard ? 1 : 0).put("lowPrice", "false").put("updatedDate", "")
                .put("fuelPrices", new JSONArray().put(new JSONObject().put("type", fuel).put("price", price)
                        .put("date", new java.text.SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new java.util.Date()))
                        .put("time", "08:00"))));
    }

    /** A repair shop north of HERE by the given miles, at the given latitude offset. */
    public static JSONObject repairShop(String name, String locationId, double milesNorth, String services, String vehicleClasses,
                                        boolean bookable) throws Exception {
        // Ids derive from locationId: "L1" gives dlrId "DL1", spinSupplierId "SUPL1" and
        // vendorStoreNo "STL1". bookable is stored as the string "true" or "false".
        return Store.insert("serviceStations", new JSONObject().put("kind", "maintenance").put("dlrId", "D" + locationId)
                .put("dlrNam", name).put("dlrAddr1", "2 " + name + " St").put("dlrAddr2", "").put("dlrCity", "Austin")
                .put("dlrSt", "TX").put("dlrZip", "78702").put("dlrPhone", "5125550122")
                .put("latitude", String.valueOf(HERE_LAT + milesNorth / 69.0)).put("longitude", String.valueOf(HERE_LNG))
                .put("typesServiced", vehicleClasses).put("serviceType", services).put("supplierType", "IND")
                .put("vehicleMakes", "FORD").put("preferred", "false").put("prohibited", "false")
                .put("appointmentOption", String.valueOf(bookable)).put("spinSupplierId", "SUP" + locationId)
                .put("vendorLocationId", locationId).put("vendorStoreNo", "ST" + locationId).put("privacyPolicyUrl", "")
                .put("bigLogoUrl", "").put("smallLogoUrl", "").put("nntlAcctSplrNm", ""));
    }

    /** A driver who signs in straight to home (security answers saved); returns the driver's psnId. */
    public static String driver() throws Exception {
        // driverStatusCode "1" and two saved security answers let the login go straight to home.
        JSONObject user = LoginApi.newUser(USER, PASSWORD, "Reyes", "services.driver@example.com");
        user.put("driverStatusCode", "1");
        Store.insert("users", user);
        for (int i = 1; i <= 2; i++) {
            Store.insert("securityAnswers", new JSONObject().put("login", user.getString("login"))
                    .put("questionID", String.valueOf(i)).put("questionSEQNO", String.valueOf(i)).put("answer", "blue"));
        }
        return user.getString("psnID");
    }

    /** From the launcher to the login screen. */
    public static LoginActivity loginScreen() throws Exception {
        // The cast fails if the launcher opens any screen other than the login.
        Activity first = TestApp.launch();
        return (LoginActivity) first;
    }

    /** From the launcher through the login to the signed-in home. */
    public static BaseActivity signIn() throws Exception {
        LoginActivity login = loginScreen();
        ((EditText) login.findViewById(R.id.activity_login_edt_user_name)).setText(USER);
        ((EditText) login.findViewById(R.id.activity_login_edt_password)).setText(PASSWORD);
        login.findViewById(R.id.activity_login_btn_login).performClick();
        Activity[] next = new Activity[1];
        // follow is polled until the next activity has started.
        TestApp.waitUntil(() -> (next[0] = TestApp.follow(login)) != null);
        // Home is shown once the maintenance survey has handed on to it (a later hand-on would replace the next screen).
        fragment((BaseActivity) next[0], HomeFragment.class);
        return (BaseActivity) next[0];
    }

    /** The shown fragment of the given type, once it has a view. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) throws Exception {
        // A one-element array lets the lambda hand the fragment out.
        Object[] found = new Object[1];
        TestApp.waitUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // Hidden fragments and ones without a view are skipped. If several match, the last
                // one in the manager's list is returned.
                if (type.isInstance(f) && f.getView() != null && !f.isHidden()) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** How many requests to paths ending with the suffix the stand-in server has had. */
    public static long calls(String suffix) {
        // Holds the log's lock while counting, so requests logged meanwhile do not disturb the
        // stream.
        synchronized (StubServer.LOG) {
            return StubServer.LOG.stream().filter(l -> l.endsWith(suffix)).count();
        }
    }

    /** Runs the action, then waits until the server has had one more request to the path and the app has its answer. */
    public static void andWaitFor(String suffix, Runnable action) throws Exception {
        // The count is taken before the action, so requests made earlier do not satisfy the wait.
        long before = calls(suffix);
        action.run();
        TestApp.waitUntil(() -> calls(suffix) > before);
        // A logged request does not mean its answer has arrived. The pause and the last wait give
        // the app time to receive and show it.
        Thread.sleep(200);
        TestApp.waitUntil(() -> true);
    }

    /** The texts of the rows a list shows, once it shows the given number of rows. */
    public static List<String> rows(View root, int listId, int nameId, int expected) throws Exception {
        RecyclerView list = root.findViewById(listId);
        try {
            TestApp.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == expected);
        } catch (AssertionError e) {
            throw new AssertionError("list shows " + (list.getAdapter() == null ? "nothing" : list.getAdapter().getItemCount() + " rows")
                    + "; server calls: " + StubServer.LOG, e);
        }
        // The list makes row views only once laid out. Only rows that fit 1920 pixels are read, so
        // a larger expected count returns fewer names.
        layout(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(nameId)).getText().toString());
        }
        return names;
    }

    /** Taps the row at the position of a list (or the view with the given id inside it, when not 0). */
    public static void clickRow(RecyclerView list, int position, int childId) throws Exception {
        layout(list);
        try {
            TestApp.waitUntil(() -> {
                // Layout is repeated on each poll, because the adapter can change between polls.
                layout(list);
                return list.findViewHolderForAdapterPosition(position) != null;
            });
        } catch (AssertionError e) {
            StringBuilder shown = new StringBuilder();
            // Walks up the parents, giving each one's size and visibility, to find a hidden or
            // zero-size ancestor that keeps the row from being made.
            for (View v = list; v instanceof View; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                shown.append(v.getClass().getSimpleName()).append(v.getVisibility() == View.VISIBLE ? "" : "(hidden)")
                        .append(" ").append(v.getWidth()).append("x").append(v.getHeight()).append(" / ");
            }
            throw new AssertionError("row " + position + " of " + (list.getAdapter() == null ? "no adapter" : list.getAdapter().getItemCount())
                    + " not made; " + shown, e);
        }
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (childId != 0 ? row.findViewById(childId) : row).performClick();
        // Lets the work queued by the click run before returning.
        TestApp.waitUntil(() -> true);
    }

    /** Lays a view out at a phone's size, so lists make their rows. */
    public static void layout(View view) {
        View root = view.getRootView();
        // Exact 1080 × 1920 pixels, whatever the view asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The descriptions of the markers a map view shows. */
    public static List<String> markers(ViewGroup mapView) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            CharSequence d = mapView.getChildAt(i).getContentDescription();
            // A marker without a description is listed as "".
            out.add(d == null ? "" : d.toString());
        }
        return out;
    }

    /** The message of the dialog shown last, or null. */
    public static String latestDialogMessage() {
        // Null when no dialog has been shown; also null below when the dialog has no standard
        // message view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message != null ? message.getText().toString() : null;
    }
}
