/*
 * A circular colored bubble with a centered icon, sized and spaced from dp arguments. setState
 * picks the bubble color and icon image for states 2, 3 and 4; the oval drawable becomes the
 * icon's background in setState, so nothing is colored before the first call.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SecondaryBubbleView2 extends RelativeLayout {

    private int state;
    private ImageView icon;
    private GradientDrawable bubbleDrawable;

    public SecondaryBubbleView2(Context context, int dpSize, int dpMargin) {
        super(context);
        // LinearLayout parameters, so the view expects a LinearLayout parent; the margins apply
        // left and right only.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = ViewUtils2.dpToPx(dpMargin);
        params.rightMargin = ViewUtils2.dpToPx(dpMargin);
        setLayoutParams(params);

        int pxSize = ViewUtils2.dpToPx(dpSize);

        bubbleDrawable = new GradientDrawable();
        bubbleDrawable.setShape(GradientDrawable.OVAL);
        bubbleDrawable.setSize(pxSize, pxSize);

        icon = new ImageView(context);
        // The icon is exactly the bubble size and centered in this layout.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(pxSize, pxSize);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        icon.setLayoutParams(lp);
        android.support.v4.view.ViewCompat.setElevation(icon, 12.0F);
        addView(icon);
    }

    public int getState() {
        return state;
    }

    /**
     * States 3 and 4 share the padded icon with 5dp left and 7dp other padding, and the padding is
     * not cleared for state 2. Any other state loads no image and logs an error, but still applies
     * the background with its previous color.
     */
    public void setState(int state) {
        this.state = state;

        String imgKey = null;

        switch (state) {
            case 2:
                imgKey = ImageKeys.RED_BUBBLE_ICON;
                bubbleDrawable.setColor(Color.parseColor(UiConstants.colorRed));
                break;
            case 3:
                imgKey = ImageKeys.PADDED_BUBBLE_ICON;
                int iconPadding = ViewUtils2.dpToPx(7);
                icon.setPadding(ViewUtils2.dpToPx(5), iconPadding, iconPadding, iconPadding);
                bubbleDrawable.setColor(Color.parseColor(UiConstants.colorGreen));
                break;
            case 4:
                imgKey = ImageKeys.PADDED_BUBBLE_ICON;
                int iconPadding2 = ViewUtils2.dpToPx(7);
                icon.setPadding(ViewUtils2.dpToPx(5), iconPadding2, iconPadding2, iconPadding2);
                bubbleDrawable.setColor(Color.parseColor(UiConstants.colorRose));
                break;
        }

        ViewUtils2.setViewBackground(icon, bubbleDrawable);

        if (imgKey != null) {
            ImageLoader.getInstance().loadImageInto(imgKey, icon);
        } else {
            Logger.error("Failed to load secondary bubble image");
        }
    }
}
