package obronor.elementfleet.tech.obronor.vehicle;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A ViewPager that reports a tap on one of its pages: the listener gets the index of the page under the
 * finger (the current page, or a neighbour peeking in at the sides), while swipes still page as usual.
 */
public class ClickableViewPager extends ViewPager {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private OnItemClickListener onItemClickListener;
    private final GestureDetector tapDetector;

    public ClickableViewPager(Context context) {
        this(context, null);
    }

    public ClickableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // pageAt needs at least one page, hence the count check. Without a listener, taps
                // are ignored.
                if (onItemClickListener != null && getAdapter() != null && getAdapter().getCount() > 0) {
                    onItemClickListener.onItemClick(pageAt(e.getX()));
                }
                return true;
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event is fed to the detector, but its answer is ignored, so swiping and the pages'
        // own touch handling proceed as usual.
        tapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /** The page drawn under x: the current one unless x lies in the padding where a neighbour shows. */
    private int pageAt(float x) {
        int position = getCurrentItem();
        int last = getAdapter().getCount() - 1;
        // With a 40px left padding on page 2, a tap at x = 30 reports page 1. On page 0 the same
        // tap stays 0.
        if (x < getPaddingLeft() && position > 0) {
            return position - 1;
        }
        // The right side mirrors the left, capped at the last page.
        if (x > getWidth() - getPaddingRight() && position < last) {
            return position + 1;
        }
        return position;
    }
}
