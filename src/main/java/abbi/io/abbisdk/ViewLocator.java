/*
 * Static, stateless helpers that read view geometry: the highest child elevation, whether a view's
 * position falls on the screen, window and screen coordinates, whether a view is attached, and
 * visible rectangles. The rectangle getters log any exception and return an empty Rect instead of
 * throwing.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class ViewLocator {

    /**
     * Looks only at direct children. Returns 0 when there are none or when no child is above 0, so
     * negative elevations never win.
     */
    public static float getMaxElevation(ViewGroup view) {
        float elevation = 0;
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (ViewCompat.getElevation(child) > elevation) {
                elevation = ViewCompat.getElevation(child);
            }
        }
        return elevation;
    }

    public static boolean isViewOnScreen(Context context, View view) {
        if (view == null) return false;
        Point displaySize   = new Point();
        if (context != null) {
            try {
                ((WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getSize(displaySize);
            } catch (Exception e) {
                // A failure reading the display makes the view count as off-screen.
                return false;
            }
        }
        int[] loca          = new int[2];
        view.getLocationOnScreen(loca);
        Point screenSize    = ViewUtils2.getRealScreenSize();
        // Only the top-left corner is checked against the real screen size. On a 1080x1920 screen,
        // a view at (-10, 300) is off-screen, while one at (1079, 0) counts as on-screen even
        // though almost all of it lies beyond the edge.
        return  ((loca[0]   >= 0)
                && (loca[0] <  screenSize.x)
                && (loca[1] >= 0)
                && (loca[1] <  screenSize.y));
    }

    public static int[] getWindowLocation(View view) {
        int[] view_window_loc = new int[2];
        view.getLocationInWindow(view_window_loc);
        return view_window_loc;
    }

    public  static int[]    getWindowLocationOf(WeakReference<? extends View> view) {
        if (view != null && view.get() != null) {
            return getWindowLocation(view.get());
        }
        // A null or cleared reference gives {0, 0}, which looks the same as a view at the window
        // origin.
        return new int[] {0, 0};
    }

    public static int[]     getScreenLocation(View view) {
        int[] view_screen_loc = new int[2];
        view.getLocationOnScreen(view_screen_loc);
        return view_screen_loc;
    }

    public static boolean   isViewAttached(View view) {
        if (view == null) {
            return false;
        }

        // Uses the platform call from KitKat on, and the compat version before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return view.isAttachedToWindow();
        } else {
            return ViewCompat.isAttachedToWindow(view);
        }
    }

    public static Rect getGlobalVisibleRect(View view) {
        Rect globalLayout = new Rect();
        try {
            // The boolean result is not returned, so callers cannot tell a hidden view from one
            // whose visible rectangle is empty.
            view.getGlobalVisibleRect(globalLayout);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return globalLayout;
    }

    public static Rect getWindowVisibleFrame(View view) {
        Rect windowLayout = new Rect();
        try {
            view.getWindowVisibleDisplayFrame(windowLayout);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return windowLayout;
    }
}
