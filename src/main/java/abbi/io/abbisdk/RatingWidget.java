/*
 * Form input that hosts one rating view, picked by the scale string, and forwards that view's
 * changes to the form. setupView must run before getValue or setValue do anything: until then
 * getValue returns null and setValue only updates answered. Each child view reports taps through
 * onRatingChanged with a null RatingBar. This widget then updates answered and notifies the
 * WidgetBinder and InputWidget, which are both held weakly.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import java.lang.ref.WeakReference;

public class RatingWidget extends LinearLayout implements FormWidget, RatingBar.OnRatingBarChangeListener {
    private RatingValue ratingView;
    private boolean mandatory = false;
    private boolean answered = false;
    private long ctaId;
    private WeakReference<WidgetBinder> listenerRef;
    private WeakReference<InputWidget> widgetRef;

    public RatingWidget(Context context) {
        super(context);
    }

    /**
     * Stars always number 5 and ignore min and max; smileys use max as their scale; numeric uses
     * min to max. An unknown scale adds nothing and leaves ratingView null.
     */
    public void setupView(String scale, int min, int max, int width, int height, ViewStyle config) {
        switch (scale) {
            case "stars":
                StarRatingView starView = new StarRatingView(getContext(), config);
                starView.buildStars(5, width, height);
                ratingView = starView;
                addView((View) ratingView);
                break;
            case "smileys":
                ratingView = new SmileyRatingView(getContext(), max);
                addView((View) ratingView, new android.support.v7.widget.LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                break;
            case "numeric":
                NumericRatingView numericView = new NumericRatingView(getContext(), config);
                ratingView = numericView;
                addView((View) ratingView, new android.support.v7.widget.LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                // Buttons are laid out after the view is added, and they use the width and height
                // passed in here, not a measured size.
                numericView.layoutButtons(min, max, width, height);
                break;
        }
        if (ratingView != null) {
            // Registers this widget as the child's listener, so every tap on any scale reaches
            // onRatingChanged.
            ratingView.setListener(this);
        }
    }

    @Override
    public boolean isValid() {
        return !mandatory || answered;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    @Override
    public String getType() {
        return "rate";
    }

    @Override
    public Object getValue() {
        if (ratingView != null) {
            // Boxes the child's int value. For two-face smileys this is already halved to 1 or 2.
            return ratingView.getValue();
        }
        return null;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // A null RatingBar, which all three child views pass, always counts as answered; a real
        // RatingBar needs a rating above 0.
        answered = ratingBar == null || rating > 0;
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onFormValueChanged(this);
        }

        if (widgetRef != null && widgetRef.get() != null) {
            // getValue is read after the child has stored the tapped value, so the InputWidget
            // gets the new rating.
            widgetRef.get().onValueChanged(getValue());
        }
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    @Override
    public void setListener(WidgetBinder clickListener) {
        listenerRef = new WeakReference<>(clickListener);
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public void setValue(Object value) {
        if (value == null) {
            return;
        }

        try {
            int rating = Integer.parseInt(value.toString());
            // -1 means no rating, so restoring it makes a mandatory widget invalid again; no
            // listener is notified by setValue.
            answered = rating != -1;
            if (ratingView != null) {
                ratingView.setValue(rating);
            }
        } catch (Exception e) {
            // Non-numeric text throws NumberFormatException from parseInt and is logged here,
            // leaving the rating unchanged.
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void setWidget(InputWidget widget) {
        widgetRef = new WeakReference<>(widget);
    }
}
