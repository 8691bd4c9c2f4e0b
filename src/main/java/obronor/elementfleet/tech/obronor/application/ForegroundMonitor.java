/*
 * Waits 100 seconds after scheduleCheck, then checks whether this app's own process is in the
 * foreground and, if it is, calls the listener. All calls share one static Timer: each new
 * schedule cancels the previous one, so only the latest request fires, and cancelCheck drops a
 * pending one. The check itself runs in an AsyncTask, and the timer thread blocks until that task
 * returns its result.
 */
package obronor.elementfleet.tech.obronor.application;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

public class ForegroundMonitor {

    static Timer timer;

    public static synchronized void scheduleCheck(final Context context, final ForegroundListener listener) {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Always true once the block above has run, so every call creates a fresh timer.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The task cancels its own timer and clears the static field, so a later
                    // scheduleCheck starts from an empty slot.
                    cancel();
                    timer = null;

                    try {
                        // get() blocks the timer thread until doInBackground returns.
                        Boolean result = new ForegroundCheckTask().execute(context).get();
                        if (result) {
                            listener.onForeground();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
            }, 100 * 1000);
        }
    }

    public static synchronized void cancelCheck() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    static class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Context... params) {
            // Uses the application context, so the lookups do not depend on the component that was
            // passed in.
            final Context context = params[0].getApplicationContext();
            return isAppInForeground(context);
        }

        private boolean isAppInForeground(Context context) {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
            // When no process list is available, the app is treated as not in the foreground.
            if (appProcesses == null) {
                return false;
            }
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // Both conditions must hold: a foreground process whose name differs from the
                // package name, such as one with a suffix, does not count.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }

    public interface ForegroundListener {
        void onForeground();
    }
}
