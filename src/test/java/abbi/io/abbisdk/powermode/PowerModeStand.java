package abbi.io.abbisdk.powermode;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import abbi.io.abbisdk.RealtimeManager;
import abbi.io.abbisdk.SdkCore;
import abbi.io.abbisdk.SdkStateManager;
import abbi.io.abbisdk.ViewUtils2;
import androidx.test.platform.app.InstrumentationRegistry;
import obronor.elementfleet.tech.obronor.TestApp;
import stubserver.PowerModeApi;
import stubserver.Store;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for power mode: seeds the stand-in SDK server with the app the app starts with (power mode on
 * a two-finger hold of one second) and an author who may sign in, enters power mode from the app's screen
 * with the long press, and works the dialogs power mode shows.
 */
final class PowerModeStand {

    /**
     * KEY and SECRET are the pair seeded into sdkApps; APP is the app the author and any goal
     * segment are filed under.
     */
    static final String KEY = "xfd-android-app";
    static final String SECRET = "xfd-guidance-secret";
    static final String APP = "pm-app-1";

    private PowerModeStand() {
    }

    static void seed() throws Exception {
        PowerModeApi.register();
        for (String t : new String[]{"sdkApps", "sdkCampaigns", "pmUsers", "pmSessions", "pmChallenges", "pmSegments",
                "pmEvents", "pmLogs", "pmSync", "pmScreenshots"}) {
            // The predicate is always true, so every row of the table goes.
            Store.remove(t, r -> true);
        }
        // interval 1 and num_of_taps 2 are the one-second, two-finger hold longPress performs;
        // launch waits for the taps limit of 2.
        JSONObject powerMode = new JSONObject().put("interval", 1).put("num_of_taps", 2);
        JSONObject caps = new JSONObject().put("max_session_imps", 10).put("max_session_static_imps", 3)
                .put("max_session_api_imps", 5).put("max_session_happy_moment_imps", 1).put("imps_delta", 0);
        JSONObject ctx = new JSONObject().put("caps", caps).put("power_mode", powerMode)
                .put("app", new JSONObject().put("type", 10).put("actions", new JSONArray())
                        .put("elements", new JSONObject()).put("power_mode", powerMode));
        Store.insert("sdkApps", new JSONObject().put("key", KEY).put("secret", SECRET).put("enabled", true).put("ctx", ctx));
        Store.insert("pmUsers", PowerModeApi.newAuthor("author@example.com", "s3cret-pass", APP));
    }

    /** Starts the app and waits until the SDK has its settings (power mode waits for the long press). */
    static Activity launch() throws Exception {
        // Drops SDK state left by an earlier launch, so the settings wait below sees the freshly
        // read ones.
        SdkStateManager.getInstance().stopState();
        Activity activity = TestApp.launch();
        // A taps limit of 2 shows the seeded settings have arrived; a current activity shows the
        // SDK is tracking the screen.
        TestApp.waitUntil(() -> SdkCore.getInstance().getTapsLimit() == 2 && SdkCore.getInstance().getCurrentActivity() != null);
        return activity;
    }

    /** Holds two fingers on the screen for the configured second. */
    static void longPress(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // Two finger pointers, ids 0 and 1, at x 100 and 180, both at y 300.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 80 * i;
            coords[i].y = 300;
        }
        // The DOWN carries only pointer 0 (count 1); the MOVE 10 ms later carries both.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // No ACTION_UP is sent, so both fingers stay down while the looper clock moves 1100 ms,
        // past the one-second hold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * The app's screen comes to the front again (the preview shows its menu there). Campaigns power mode had
     * the SDK close are closed first: the SDK's campaign thread takes 100 ms of real time for it, which the
     * preview's 500 ms wait covers on a device but not when a test moves the main looper's clock on.
     */
    static void resume(Activity screen) throws InterruptedException {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen));
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch closed = new CountDownLatch(1);
        // The latch task is posted after the closes, so counting down means those closes have run.
        RealtimeManager.getInstance().getDataStore().post(closed::countDown);
        // The await result is not checked: after 5 s the method returns anyway.
        closed.await(5, TimeUnit.SECONDS);
    }

    /** Waits for a dialog with this title to be the one on screen. */
    static AlertDialog dialog(String title) throws Exception {
        TestApp.waitUntil(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a missing title into "null", so a dialog without a title never
            // matches; trim drops padding around the title.
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()).trim());
        });
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The dialog's edit fields in depth-first view order; signIn relies on the username field
     * coming before the password field.
     */
    static List<EditText> fields(AlertDialog dialog) {
        List<EditText> out = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) {
            out.add((EditText) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The first list shown in the activity, or null. */
    static android.widget.ListView list(Activity activity) {
        return first(activity.getWindow().getDecorView(), android.widget.ListView.class);
    }

    /** The text view under the given view showing exactly this text (laid out or not), or null. */
    static android.widget.TextView textIn(View root, String text) {
        // A list's rows are made from its adapter, so rows not laid out are found too; each call
        // builds new row views.
        if (root instanceof android.widget.ListView) {
            android.widget.ListView list = (android.widget.ListView) root;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                android.widget.TextView t = textIn(list.getAdapter().getView(i, null, list), text);
                if (t != null) {
                    return t;
                }
            }
            return null;
        }
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) {
            return (android.widget.TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                android.widget.TextView t = textIn(((ViewGroup) root).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The text view showing exactly this text in any of the app's windows, shown, or null. */
    static android.widget.TextView shownText(String text) {
        // Checks every root window, not just the activity's, so cards drawn in their own windows
        // are found.
        for (View root : ViewUtils2.getAllRootViews()) {
            android.widget.TextView t = textIn(root, text);
            if (t != null && t.isShown()) {
                return t;
            }
        }
        return null;
    }

    /** The first view of this type under v, shown or not. */
    static <T extends View> T find(View v, Class<T> type) {
        // Unlike first, visibility is ignored.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Signs in through the login dialog power mode shows (its title sits in its view; its button says LOGIN). */
    static void signIn(String username, String password) throws Exception {
        TestApp.waitUntil(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // The login dialog is told apart by its positive button reading LOGIN, since its title
            // sits in its view.
            return d != null && d.isShowing() && d.getButton(AlertDialog.BUTTON_POSITIVE) != null
                    && "LOGIN".contentEquals(d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        });
        AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> f = fields(login);
        // Field 0 takes the username and field 1 the password.
        f.get(0).setText(username);
        f.get(1).setText(password);
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
