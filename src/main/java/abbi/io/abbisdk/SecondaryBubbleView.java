/*
 * A round white bubble showing one of two state images, centered with 10 dp padding. setState
 * picks the image for state 2 or 3 and reapplies the oval background, and isSecondaryActive
 * reports state 2.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SecondaryBubbleView extends RelativeLayout {
  private ImageView image;
  private int state;
  private GradientDrawable background;

  public SecondaryBubbleView(Context context, int size, int margin) {
    super(context);

    // Wraps its content, so the bubble's size comes from the image's size-dp square; margin dp
    // goes to the left and right.
    LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    parentParams.leftMargin = ViewUtils2.dpToPx(margin);
    parentParams.rightMargin = ViewUtils2.dpToPx(margin);

    setLayoutParams(parentParams);

    final int size_px = ViewUtils2.dpToPx(size);
    background = new GradientDrawable();
    background.setShape(GradientDrawable.OVAL);
    background.setSize(size_px, size_px);
    background.setColor(Color.WHITE);

    image = new ImageView(context);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size_px, size_px);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);

    // The image is inset by the padding and scaled down, if needed, to fit inside the padded area.
    image.setCropToPadding(true);
    image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    int p = ViewUtils2.dpToPx(10);
    image.setPadding(p, p, p, p);
    image.setLayoutParams(params);
    android.support.v4.view.ViewCompat.setElevation(image, 12);
    addView(image);
  }

  public boolean isSecondaryActive() {
    return state == 2;
  }

  public int getState() {
    return this.state;
  }

  public void setState(int state) {
    this.state = state;
    String img = null;
    switch (state) {
      case 2:
        img = ImageAssets.secondaryStateTwo;
        break;

      case 3:
        img = ImageAssets.secondaryStateThree;
        break;
    }
    // The oval background is applied on every call, including for unknown states.
    ViewUtils2.setViewBackground(image, background);
    // For any state other than 2 or 3, the error is logged and the previous image stays.
    if (img != null) ImageLoader.getInstance().loadImageInto(img, image);
    else Logger.error("Failed to load secondary bubble image");
  }
}
