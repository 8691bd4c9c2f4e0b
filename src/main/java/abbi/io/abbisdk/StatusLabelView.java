/*
 * A small pill label centered over a thin divider strip; setHighlighted switches both between the
 * accent color and gray, with gray meaning highlighted.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class StatusLabelView extends RelativeLayout {

    private View divider;
    private GradientDrawable background;
    private TextView label;

    public StatusLabelView(Context context) {
        super(context);

        // Height is 12 raw pixels, not dp.
        LayoutParams dividerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, 12);
        divider = new View(context);
        divider.setBackgroundColor(Color.parseColor(UiConstants.colorAccent));
        divider.setLayoutParams(dividerParams);

        background = new GradientDrawable();
        background.setCornerRadius(8);
        background.setColor(Color.parseColor(UiConstants.colorAccent));
        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // -1 is the value RelativeLayout treats as true for this rule.
        labelParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        label = new TextView(context);
        label.setLayoutParams(labelParams);
        ViewUtils2.setViewBackground(label, background);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(12);
        // Horizontal padding is 25 raw pixels.
        label.setPadding(25, 0, 25, 0);
        label.setClickable(false);
        label.setFocusableInTouchMode(false);
        label.setFocusable(false);

        // The divider is added first so the label draws on top of it.
        addView(divider);
        addView(label);
    }

    public void setHighlighted(boolean highlighted) {
        if (!highlighted) {
            divider.setBackgroundColor(Color.parseColor(UiConstants.colorAccent));
            background.setColor(Color.parseColor(UiConstants.colorAccent));
        } else {
            divider.setBackgroundColor(Color.GRAY);
            background.setColor(Color.GRAY);
        }
    }

    public void setText(String text) {
        label.setText(text);
    }
}
