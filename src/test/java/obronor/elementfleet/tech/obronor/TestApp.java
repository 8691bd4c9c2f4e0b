package obronor.elementfleet.tech.obronor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the stand-in server and the app from its launcher, follows the activities the app
 * starts, and waits for server replies on the main looper.
 */
public final class TestApp {

    private TestApp() {
    }

    /**
     * Starts the manifest's launcher activity and returns the activity it hands on to (login or home), set up
     * and resumed.
     */
    public static Activity launch() throws Exception {
        // Started on every launch, so tests may call launch several times.
        StubServer.start();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first launcher activity in this package; get(0) throws when the manifest has none.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        return follow(start(main));
    }

    /** Starts the activity that the given one started last, or returns null when it started none. */
    public static Activity follow(Activity from) {
        ShadowActivity shadow = shadowOf(from);
        // getNextStartedActivity takes the intent off the queue, so a second follow from the same
        // activity returns null.
        Intent next = shadow.getNextStartedActivity();
        if (next == null) {
            return null;
        }
        return start(next);
    }

    /** Starts the activity the intent names, as the system would. */
    public static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            // One that finishes in onCreate (the launcher) is destroyed without being started, as on a device.
            return controller.create().get().isFinishing() ? controller.destroy().get()
                    : controller.start().postCreate(null).resume().visible().topActivityResumed(true).get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock limit: idle runs only the looper tasks already due, and the 20 ms sleep
        // lets server threads reply in between.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so one that holds at the last pass
            // still succeeds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
