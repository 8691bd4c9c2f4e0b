/*
 * Row of smiley images in which a tap picks one face and swaps it to its selected image. Any scale
 * other than 2 gives five faces tagged 1 to 5, sharing the width equally. Scale 2 gives two faces,
 * tagged 2 and 4 so that they match those smiley images, while getValue and setValue use 1 and 2.
 * Images are looked up by keys made from ImageKeys formats and the tag.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

public class SmileyRatingView extends LinearLayout implements RatingValue, View.OnClickListener {
    private RatingBar.OnRatingBarChangeListener listener;
    /**
     * Only the value 2 changes behaviour; any other number gives the five-face layout.
     */
    private int scale;
    private int value = -1;

    public SmileyRatingView(Context context, int scale) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        this.scale = scale;
        int min = 1;
        int max = 5;
        int step = 1;

        // With step 2 the loop visits only 2 and 4, the outer two of the five faces being dropped
        // along with the middle one.
        if (this.scale == 2) {
            setGravity(Gravity.CENTER_HORIZONTAL);
            min = 2;
            max = 4;
            step = 2;
        }

        for (int i = min; i <= max; i += step) {
            ImageView smiley = new ImageView(context);
            // i / step gives 1 to 5 normally, or 1 and 2 for scale 2, matching what getValue
            // reports.
            smiley.setContentDescription(Integer.toString(i / step));

            String key = String.format(ImageKeys.SMILEY_IMAGE_FORMAT, i);
            ImageLoader.getInstance().loadImageInto(key, smiley);

            // Zero width with weight 1 gives each of the five faces an equal share of the row.
            LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            params.setMargins(5, 5, 5, 5);
            if (this.scale == 2) {
                // The two faces keep their natural size and are spaced 16dp apart on each side
                // instead of stretching.
                params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(ViewUtils2.dpToPx(16), 0, ViewUtils2.dpToPx(16), 0);
            }
            smiley.setTag(i);
            smiley.setOnClickListener(this);
            addView(smiley, params);

            key = String.format(ImageKeys.SMILEY_SELECTED_IMAGE_FORMAT, i);
            ImageLoader.getInstance().loadImageInto(key, (ImageView) null);
        }
    }

    private void setSelectedImage(int value) {
        for (int i = 0; i < getChildCount(); i++) {
            ImageView child = (ImageView) getChildAt(i);
            String key;
            // Tags are the raw loop values, so value must be in the same units: 2 or 4 when scale
            // is 2.
            int tag = (int) child.getTag();
            if (tag == value) {
                key = String.format(ImageKeys.SMILEY_SELECTED_IMAGE_FORMAT, tag);
            } else {
                key = String.format(ImageKeys.SMILEY_IMAGE_FORMAT, tag);
            }
            ImageLoader.getInstance().loadImageInto(key, child);
        }
    }

    @Override
    public int getValue() {
        if (scale == 2 && value != -1) {
            // Maps the stored tag back to the reported rating: 4 becomes 2 and 2 becomes 1.
            return value / 2;
        }
        return value;
    }

    @Override
    public void onClick(View v) {
        try {
            // The listener gets the raw tag, for example 4, but RatingWidget reads getValue, which
            // reports 2 for the two-face layout.
            value = (int) v.getTag();
            if (listener != null) {
                listener.onRatingChanged(null, value, false);
            }
            setSelectedImage(value);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void setListener(RatingBar.OnRatingBarChangeListener ratingBarChangeListener) {
        listener = ratingBarChangeListener;
    }

    @Override
    public void setValue(int value) {
        this.value = value;
        if (scale == 2) {
            // setValue(2) stores 4 and selects the second face. setValue(-1) stores -2, which
            // matches no face, and getValue gives -2 / 2 = -1.
            this.value = value * 2;
        }
        setSelectedImage(this.value);
    }
}
