/*
 * Shows a range of numbers as circular buttons in one or two rows, and keeps the tapped number as
 * the rating value. layoutButtons must run first to build the buttons. After that, onClick and
 * setValue restyle them through setSelectedNumber, which walks either the direct Button children
 * or the Buttons inside the two row layouts. A tap reports to the listener with a null RatingBar,
 * which RatingWidget's onRatingChanged counts as answered. The value stays -1 until a number is
 * chosen.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;

public class NumericRatingView extends LinearLayout implements RatingValue, View.OnClickListener {
    private RatingBar.OnRatingBarChangeListener listener;
    /**
     * -1 until a button is tapped or setValue runs; afterwards it holds the chosen button's
     * number.
     */
    private int value = -1;
    /**
     * -1 is opaque white as an ARGB int, and the scheme's off colour replaces it. It outlines
     * unselected buttons and colours the text of the selected one.
     */
    private int selectedColor = -1;
    private int textColor = Color.BLUE;
    /**
     * Outline width for every circle, drawn by createBackground.
     */
    private int strokeWidth = ViewUtils2.dpToPx(1);

    public NumericRatingView(Context context, ViewStyle config) {
        super(context);

        // Color.parseColor throws IllegalArgumentException on an unknown colour string, and a null
        // config throws here too; the catch logs it and keeps whichever defaults were not yet
        // replaced.
        try {
            if (config.getAnimation() != null) {
                ColorScheme scheme = config.getAnimation();
                if (!TextUtils.isEmpty(scheme.getOffColor())) {
                    selectedColor = Color.parseColor(scheme.getOffColor());
                }
                if (!TextUtils.isEmpty(scheme.getOnColor())) {
                    textColor = Color.parseColor(scheme.getOnColor());
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    private Drawable createBackground(
            int fillColor,
            int strokeColor
    ) {
        GradientDrawable background = new GradientDrawable();
        // An oval on a square button, since buttons are sized buttonSize by buttonSize, so each
        // number sits in a circle.
        background.setShape(GradientDrawable.OVAL);
        background.setColor(fillColor);
        background.setStroke(strokeWidth, strokeColor);

        return background;
    }

    /**
     * Add a button for each number in the range
     *
     * @param start      the first button number
     * @param end        the last button number
     * @param buttonSize the size to make each button
     * @param margin     the outer margin for each button
     * @param layout     layout to add buttons to
     */
    private void addNumberButtons(int start, int end, int buttonSize, int margin, LinearLayout layout) {
        for (int i = start; i <= end; i++) {
            Button button = new Button(getContext());
            button.setText(String.valueOf(i));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSize, buttonSize);
            params.setMargins(margin, margin, margin, margin);
            // The tag holds the number as an Integer; onClick and updateButtonStyle cast it back
            // to compare with the value.
            button.setTag(i);
            button.setOnClickListener(this);

            button.setTextColor(textColor);
            // Lets the number text shrink to fit the circle, between 10 and the button's starting
            // text size, in steps of 1.
            android.support.v4.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(button, 10, (int) button.getTextSize(), 1, 1);
            // Every button starts in the unselected look: clear fill, selectedColor outline,
            // textColor text.
            ViewUtils2.setViewBackground(
                    button,
                    createBackground(Color.TRANSPARENT, selectedColor)
            );

            layout.addView(button, params);
        }
    }

    private void updateButtonStyle(Button button, int value) {
        // Selected and unselected swap colours: with value 3, button 3 gets textColor fill and
        // outline with selectedColor text, and button 4 keeps a clear fill, a selectedColor
        // outline and textColor text.
        button.setTextColor((int) button.getTag() != value ? textColor : selectedColor);
        ViewUtils2.setViewBackground(
                button,
                createBackground((int) button.getTag() != value ? Color.TRANSPARENT : textColor, (int) button.getTag() != value ? selectedColor : textColor)
        );
    }

    /**
     * The casts assume each child is a Button (one row) or a LinearLayout of Buttons (two rows),
     * matching what layoutButtons builds. A value outside the range leaves every button
     * unselected.
     */
    private void setSelectedNumber(int value) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Button) {
                updateButtonStyle((Button) getChildAt(i), value);
            } else {
                LinearLayout layout = (LinearLayout) getChildAt(i);
                for (int j = 0; j < layout.getChildCount(); j++) {
                    updateButtonStyle((Button) layout.getChildAt(j), value);
                }
            }
        }
    }

    /**
     * Arrange the number buttons and add them to the layout
     *
     * @param start  the first number in the range
     * @param end    the last number in the range
     * @param width  space available for the button and margins
     * @param height space available for the button and margins
     */
    public void layoutButtons(int start, int end, int width, int height) {
        try {
            int buttonSize;
            int margin = ViewUtils2.dpToPx(4);
            // Both ends are inclusive, so 0 to 10 gives 11 buttons.
            int range = (end - start) + 1;

            // Fewer than 7 numbers fit in one row; 7 or more are split into two rows.
            if (range < 7) {
                setOrientation(LinearLayout.HORIZONTAL);
                setGravity(Gravity.CENTER);
                // space available for each button
                buttonSize = width / range;
                // The slot width loses the margins on both sides. For example, with width 600,
                // range 5 and a 12px margin, each slot is 120 and the button is 96.
                buttonSize -= (margin * 2);
                // button can only be as tall as the container
                if (buttonSize > height) {
                    // The check uses the full height, but when it trips the margins are taken off,
                    // so the circle plus its margins fits the container height.
                    buttonSize = height - (margin * 2);
                }
                addNumberButtons(start, end, buttonSize, margin, this);
            } else {
                // two rows of buttons
                setOrientation(LinearLayout.VERTICAL);

                LinearLayout topLayout = new LinearLayout(getContext());
                topLayout.setOrientation(LinearLayout.HORIZONTAL);
                topLayout.setGravity(Gravity.CENTER);
                topLayout.setLayoutParams(new LinearLayout.LayoutParams(width, height / 2));
                // The top row gets the larger half: 11 numbers give 6 on top and 5 below.
                int count = range % 2 == 0 ? (range / 2) : (range / 2) + 1;
                // Width is shared by the top row's count, so both rows use the same button size
                // even when the bottom row has one fewer.
                buttonSize = width / count;
                buttonSize -= (margin * 2);
                // button can only be as tall as the row
                if (buttonSize > (height / 2)) {
                    buttonSize = (height / 2) - (margin * 2);
                }
                // For 0 to 10 with count 6, the top row holds 0 to 5 and the bottom row holds 6 to
                // 10.
                addNumberButtons(start, (start + count - 1), buttonSize, margin, topLayout);
                addView(topLayout);

                LinearLayout bottomLayout = new LinearLayout(getContext());
                bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
                bottomLayout.setGravity(Gravity.CENTER);
                bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(width, height / 2));
                addNumberButtons(start + count, end, buttonSize, margin, bottomLayout);
                addView(bottomLayout);
            }

        } catch (Exception e) {
            // With end equal to start - 1 the range is 0 and width / range throws
            // ArithmeticException, which is logged here, leaving no buttons.
            Logger.error(e.getMessage());
        }
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public void onClick(View v) {
        try {
            // The tapped number becomes the value first, so the listener, which reads getValue
            // through RatingWidget, sees the new number.
            value = (int) v.getTag();
            setSelectedNumber(value);

            if (listener != null) {
                // Passes a null RatingBar with fromUser false. RatingWidget treats the null as
                // answered, whatever the number.
                listener.onRatingChanged(null, value, false);
            }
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
        // Restyles the buttons without calling the listener, so restoring a value does not count
        // as a user change here.
        this.value = value;
        setSelectedNumber(value);
    }
}
