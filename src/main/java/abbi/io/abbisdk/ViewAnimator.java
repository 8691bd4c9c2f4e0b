package abbi.io.abbisdk;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * Plays a tap on a view at a point, as an automated walk-thru step does on its element.
 */
public class ViewAnimator {

    private ViewAnimator() {
    }

    /**
     * Sends a down and an up touch at (x, y), in the view's coordinates.
     */
    public static void animateIn(View rootView, float x, float y) {
        // Both events use the same down time, so the receiver treats them as one gesture.
        long downTime = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        rootView.dispatchTouchEvent(down);
        // The up follows at once with no delay, so the view sees a tap, not a long press.
        rootView.dispatchTouchEvent(up);
        // Recycled after dispatch. Neither event may be used past this point.
        down.recycle();
        up.recycle();
    }
}
