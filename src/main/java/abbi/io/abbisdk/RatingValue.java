/*
 * Shared contract for rating views: an integer value and a change listener.
 */
package abbi.io.abbisdk;

import android.widget.RatingBar;

public interface RatingValue {
    int getValue();

    void setListener(RatingBar.OnRatingBarChangeListener ratingBarChangeListener);

    void setValue(int value);
}
