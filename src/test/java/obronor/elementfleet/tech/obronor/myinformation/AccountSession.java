package obronor.elementfleet.tech.obronor.myinformation;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.login.LoginActivity;
import stubserver.LoginApi;
import stubserver.Store;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the account part: signs a new driver in from the launcher (password login) and opens
 * screens the way the app does (the More menu).
 */
public final class AccountSession {

    public final JSONObject user;
    public final BaseActivity home;

    private AccountSession(JSONObject user, BaseActivity home) {
        this.user = user;
        this.home = home;
    }

    public String psnId() {
        return user.optString("psnID");
    }

    /** Stores a new user of the given type ("DRIVER" or "PREMIUM"), starts the launcher and logs in. */
    public static AccountSession signIn(String userType) throws Exception {
        // nanoTime makes every name distinct, so several sign-ins in one run never clash in the
        // users table.
        String name = "driver" + System.nanoTime();
        // The roles object is replaced outright, with exactly these two roles.
        JSONObject user = LoginApi.newUser(name, "Secret#2024", "Lee", name + "@fleet.example").put("userType", userType)
                .put("driverStatusCode", "1").put("roles", new JSONObject().put("hasDIBase", "true").put("invoiceAccess", "true"));
        Store.insert("users", user);
        for (int i = 1; i <= 2; i++) {
            Store.insert("securityAnswers", new JSONObject().put("login", user.optString("login"))
                    .put("questionID", String.valueOf(i)).put("questionSEQNO", String.valueOf(i)).put("answer", "blue"));
        }
        // FileProvider keeps the roots of the first app it served; each test has its own app folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Activity first = TestApp.launch();
        assertTrue("the launcher opens the login screen", first instanceof LoginActivity);
        ((EditText) first.findViewById(com.elementfleet.obronor.R.id.activity_login_edt_user_name)).setText(name);
        ((EditText) first.findViewById(com.elementfleet.obronor.R.id.activity_login_edt_password)).setText("Secret#2024");
        first.findViewById(com.elementfleet.obronor.R.id.activity_login_btn_login).performClick();
        final Activity[] next = new Activity[1];
        // A one-element array, because the lambda needs an effectively final local.
        TestApp.waitUntil(() -> (next[0] = TestApp.follow(first)) != null);
        assertTrue("login goes home", next[0] instanceof BaseActivity);
        return new AccountSession(user, (BaseActivity) next[0]);
    }

    /** Opens the More menu and taps the entry showing the given text. */
    public void openMore(int titleRes) throws Exception {
        openMore(home, titleRes);
    }

    /** Opens the More menu of the given home screen and taps the entry showing the given text. */
    public static void openMore(BaseActivity home, int titleRes) throws Exception {
        String title = home.getString(titleRes);
        home.bottomNavigationView.findViewById(com.elementfleet.obronor.R.id.action_more).performClick();
        final View[] tile = new View[1];
        TestApp.waitUntil(() -> {
            Fragment more = home.getSupportFragmentManager().findFragmentByTag("more");
            // getDialog() is null until the menu has been shown. The cast fails if "more" is not a
            // DialogFragment.
            if (more == null || ((DialogFragment) more).getDialog() == null) {
                return false;
            }
            tile[0] = findText(((DialogFragment) more).getDialog().getWindow().getDecorView(), title);
            return tile[0] != null;
        });
        View v = tile[0];
        // Climbs from the text to the nearest ancestor that has a click listener. It fails with an
        // exception if none up to the root has one.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        TestApp.waitUntil(() -> true);
    }

    public void idle() throws Exception {
        TestApp.waitUntil(() -> true);
    }

    /** The visible fragment of the given type anywhere in the activity (child managers included). */
    public <T extends Fragment> T fragment(Class<T> type) throws Exception {
        // The list is rebuilt on every poll, and the last match in traversal order is returned.
        final List<T> found = new ArrayList<>();
        TestApp.waitUntil(() -> {
            found.clear();
            collect(home.getSupportFragmentManager(), type, found);
            return !found.isEmpty();
        });
        return found.get(found.size() - 1);
    }

    private static <T extends Fragment> void collect(FragmentManager fm, Class<T> type, List<T> out) {
        for (Fragment f : fm.getFragments()) {
            // The support fragment list can hold null entries, so they are skipped.
            if (f == null) {
                continue;
            }
            // Only fragments that are added and have a view count. Child managers are searched
            // either way.
            if (type.isInstance(f) && f.isAdded() && f.getView() != null) {
                out.add(type.cast(f));
            }
            collect(f.getChildFragmentManager(), type, out);
        }
    }

    /** The first visible view under root showing exactly this text. */
    public static View findText(View root, String text) {
        // Checks the visibility of each view down from root, so a hidden subtree is skipped whole.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static void click(View root, int id) {
        ((View) root.findViewById(id)).performClick();
    }

    public static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a list row the way a finger does (down and up on it), for lists that listen to touches. */
    public void tapRow(RecyclerView list, int position) throws Exception {
        // Waits until the layout manager has a view at that position.
        TestApp.waitUntil(() -> list.getLayoutManager() != null && list.getLayoutManager().findViewByPosition(position) != null);
        // a pause since the last tap, so two taps are not read as one double tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View row = list.getLayoutManager().findViewByPosition(position);
        // getLeft and getTop are relative to the list, so this is the row's centre in the list's
        // own coordinates.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up share one down time and come 10 ms apart, so they read as a single tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The message of the dialog shown last, or "" when none shows. */
    public static String lastDialogMessage() {
        // Gives "" when there is no dialog, it is not showing, or it has no message view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }
}
