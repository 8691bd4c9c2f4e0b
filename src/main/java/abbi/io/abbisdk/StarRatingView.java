package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

/**
 * Row of clickable stars; clicking star n fills stars 1 through n.
 */
public class StarRatingView extends LinearLayout implements RatingValue, View.OnClickListener {
    private RatingBar.OnRatingBarChangeListener listener;
    private int color;
    private int value = -1;

    public StarRatingView(Context context, ViewStyle config) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);

        try {
            if (config.getAnimation() != null) {
                ColorScheme scheme = config.getAnimation();
                if (!TextUtils.isEmpty(scheme.getOnColor())) {
                    color = Color.parseColor(scheme.getOnColor());
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    private void updateStars() {
        // Unset rating leaves all stars as built, outlined.
        if (value == -1) {
            return;
        }

        for (int i = 0; i < getChildCount(); i++) {
            StarView child = (StarView) getChildAt(i);
            child.setIsFilled((int) child.getTag() <= value);
        }
    }

    /**
     * Build a star view for each rating number up to the number of stars
     *
     * @param numStars the number of stars to make, also used as the max rating
     * @param width    the total width available for the stars + margins
     * @param height   the total height available for the stars + margins
     */
    public void buildStars(int numStars, int width, int height) {
        int margin = ViewUtils2.dpToPx(4);
        setGravity(Gravity.CENTER);
        // Each star gets an equal share of the width less margins, capped by height.
        int starSize = width / numStars;
        starSize -= (margin * 2);

        // star can only be as tall as the container
        if (starSize > height) {
            starSize = height - (margin * 2);
        }

        for (int i = 1; i <= numStars; i++) {
            StarView star = new StarView(getContext(), color);
            star.setContentDescription(Integer.toString(i));
            LayoutParams params = new LayoutParams(starSize, starSize);
            params.setMargins(margin, margin, margin, margin);
            // Tag is the 1-based rating used to fill stars up to and including it.
            star.setTag(i);
            star.setOnClickListener(this);
            addView(star, params);
        }
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public void onClick(View v) {
        value = (int) v.getTag();
        updateStars();
        if (listener != null) {
            // Reported with fromUser true, unlike the numeric and smiley views.
            listener.onRatingChanged(null, value, true);
        }
    }

    @Override
    public void setListener(RatingBar.OnRatingBarChangeListener ratingBarChangeListener) {
        listener = ratingBarChangeListener;
    }

    @Override
    public void setValue(int value) {
        this.value = value;
        updateStars();
    }
}
