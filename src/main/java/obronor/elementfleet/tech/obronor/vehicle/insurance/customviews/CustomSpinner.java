/*
 * Spinner that reports its own opening and closing to an optional OnSpinnerEventListener.
 * performClick marks the spinner as opened and fires onSpinnerOpened before the popup is shown.
 * When the window later regains focus while that mark is set, this counts as the popup closing:
 * the mark is cleared and onSpinnerClosed fires. Both events are skipped while no listener is set.
 */
package obronor.elementfleet.tech.obronor.vehicle.insurance.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

@SuppressLint("AppCompatCustomView")
public class CustomSpinner extends Spinner {
    private OnSpinnerEventListener mListener;
    private boolean spinnerOpenInitiated;

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, int mode) {
        super(context, mode);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode, int popupTheme) {
        super(context, attrs, defStyleAttr, mode, popupTheme);
    }


    public void setSpinnerEventListener(OnSpinnerEventListener l) {
        mListener = l;
    }

    /**
     * Public so callers can force the close event. Clearing the flag first means a later focus
     * gain does not report a second close.
     */
    public void performClosedEvent() {
        spinnerOpenInitiated = false;
        if (mListener != null) {
            mListener.onSpinnerClosed(this);
        }
    }

    public boolean hasBeenOpened() {
        return spinnerOpenInitiated;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Without the opened check, any ordinary regain of window focus, such as returning from
        // another app, would report a close that never matched an open.
        if (hasBeenOpened() && hasFocus) {
            performClosedEvent();
        }
    }

    @Override
    public boolean performClick() {
        // Set before super.performClick, so the flag is already true by the time the popup takes
        // focus away from the window.
        spinnerOpenInitiated = true;
        if (mListener != null) {
            mListener.onSpinnerOpened(this);
        }
        return super.performClick();
    }

    public static interface OnSpinnerEventListener {

        public void onSpinnerOpened(Spinner spin);

        public void onSpinnerClosed(Spinner spin);

    }
}
