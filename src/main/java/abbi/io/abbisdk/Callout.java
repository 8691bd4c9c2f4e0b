/*
 * Builds and places a tooltip bubble. A CalloutConfig collects text, colours, size, target and
 * listeners through chained setters, and Callout.show wraps it in a CalloutView tied to the
 * activity's content view. Swipeable.show then attaches that view, positions it and may fade it
 * in. Positioning takes a target rectangle, read once from the target view or copied from the
 * bounds, and puts the bubble on the side of the target opposite its arrow, clamped to the parent.
 * It then tells the fill drawable where the arrow tip goes. Listeners hear the open on show, the
 * close on detach, and every touch.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import abbi.io.abbisdk.model.WMPromotionObject;

/**
 * A tooltip bubble shown inside the view it is shown with, next to a target view (or a target rectangle),
 * with an arrow on one side pointing at the target, a title and a subtitle. Built from a
 * CalloutConfig and shown with Callout.show.
 */
public class Callout {

    /**
     * Side of the bubble the arrow sits on; the bubble is placed on the opposite side of the
     * target, so TOP puts it below the target and BOTTOM above.
     */
    public enum ArrowSide {
        LEFT, TOP, RIGHT, BOTTOM
    }

    /**
     * Told when the author or user taps around the bubble, and of every touch on it. TooltipView
     * takes onPromotionShow as its target going away (it runs the same check as for a detached
     * target), so this bubble, which never goes by itself, does not call it.
     */
    public interface CalloutListener {
        void onPromotionShow();

        void onPromotionBackgroundClick(View view);

        void onCalloutTouch(MotionEvent event);
    }

    /**
     * Told when the bubble opens and when it closes.
     */
    public interface CalloutDismissListener {
        void onCalloutOpened();

        void onCalloutClosed();
    }

    /**
     * The shown bubble: it can be animated in, moved to a new target rectangle and hidden.
     */
    public interface Swipeable {
        ArrowSide getArrowSide();

        void show(View anchor, Animation2 animation);

        void updateRect(Rect rect);

        void setVisibility(int visibility);
    }

    public static class CalloutAnimation {
        boolean fadeIn;
        boolean fadeOut;

        public CalloutAnimation setFade(boolean fadeIn, boolean fadeOut) {
            this.fadeIn = fadeIn;
            this.fadeOut = fadeOut;
            return this;
        }
    }

    /**
     * Mutable settings for one bubble; every setter returns this and build returns the same
     * instance. Fields that CalloutView reads after construction, such as dismissOnTap or
     * arrowSide, still reflect later setter calls.
     */
    public static class CalloutConfig {
        final int id;
        float cornerRadius = ViewUtils2.dpToPx(6);
        int fillColor = Color.WHITE;
        ViewStyle.GradientStyle gradient;
        ViewStyle.ShadowStyle shadow;
        /**
         * Width and height in pixels; zero or less means WRAP_CONTENT when the view is added.
         */
        int width;
        int height;
        View accessibilityFocusView;
        View target;
        /**
         * Defaults to TOP, and setTarget keeps the current side when passed a null side.
         */
        ArrowSide arrowSide = ArrowSide.TOP;
        Integer backgroundRes;
        Rect bounds;
        CalloutAnimation animation;
        long animationDelay;
        boolean dismissOnTap = true;
        WMPromotionObject promotion;
        String title;
        Typeface typeface;
        /**
         * Pixels added to the padding after the arrow size and capped at 24dp; zero or less falls
         * back to 8dp.
         */
        int margin;
        /**
         * Title size in sp; the subtitle uses 0.85 of it, and zero or less leaves the TextView
         * default.
         */
        double fontSize;
        String subtitle;
        Integer color;
        long duration;
        long exitDuration;
        boolean showOverlay;
        /**
         * Pixels added to the arrow tip's x after it is aimed at the target's centre.
         */
        int arrowOffset;
        CalloutDismissListener dismissListener;
        CalloutListener ctaListener;

        public CalloutConfig(int id) {
            this.id = id;
        }

        public CalloutConfig setAccessibilityFocusView(View view) {
            this.accessibilityFocusView = view;
            return this;
        }

        public CalloutConfig setTarget(View target, ArrowSide side, Integer backgroundRes) {
            this.target = target;
            if (side != null) {
                this.arrowSide = side;
            }
            this.backgroundRes = backgroundRes;
            return this;
        }

        public CalloutConfig setBounds(Rect bounds) {
            this.bounds = bounds;
            return this;
        }

        public CalloutConfig setAnimation(CalloutAnimation animation, long delay) {
            this.animation = animation;
            this.animationDelay = delay;
            return this;
        }

        public CalloutConfig setDismissOnTap(boolean dismissOnTap) {
            this.dismissOnTap = dismissOnTap;
            return this;
        }

        public CalloutConfig setPromotionObject(WMPromotionObject promotion) {
            this.promotion = promotion;
            return this;
        }

        public CalloutConfig setTitle(String title) {
            this.title = title;
            return this;
        }

        public CalloutConfig setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public CalloutConfig setMargin(int margin) {
            this.margin = margin;
            return this;
        }

        public CalloutConfig setFontSize(double fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public CalloutConfig setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public CalloutConfig setColor(Integer color) {
            this.color = color;
            return this;
        }

        public CalloutConfig setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public CalloutConfig setShowOverlay(boolean showOverlay) {
            this.showOverlay = showOverlay;
            return this;
        }

        public CalloutConfig setArrowOffset(int arrowOffset) {
            this.arrowOffset = arrowOffset;
            return this;
        }

        public CalloutConfig setExitDuration(long exitDuration) {
            this.exitDuration = exitDuration;
            return this;
        }

        public CalloutConfig setDismissListener(CalloutDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public CalloutConfig setCtaListener(CalloutListener listener) {
            this.ctaListener = listener;
            return this;
        }

        public CalloutConfig setGradient(ViewStyle.GradientStyle gradient) {
            this.gradient = gradient;
            return this;
        }

        public CalloutConfig setShadow(ViewStyle.ShadowStyle shadow) {
            this.shadow = shadow;
            return this;
        }

        public CalloutConfig setWidth(int width) {
            this.width = width;
            return this;
        }

        public CalloutConfig setHeight(int height) {
            this.height = height;
            return this;
        }

        public CalloutConfig build() {
            return this;
        }
    }

    /**
     * Builds the bubble for the activity; Swipeable.show adds it to the view it is shown with (or to
     * the activity's content), so it goes when that view goes.
     */
    public static Swipeable show(Activity activity, CalloutConfig config) {
        // Without a content view there is nothing to attach to, so null is returned and callers
        // have to check for it.
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return null;
        }
        return new CalloutView(activity, config, content);
    }

    static class CalloutView extends LinearLayout implements Swipeable {
        private final CalloutConfig config;
        private final CalloutDrawable fill;
        private final int arrowSize = ViewUtils2.dpToPx(10);
        private Rect targetRect;
        private final ViewGroup content;

        CalloutView(Context context, CalloutConfig config, ViewGroup content) {
            super(context);
            this.config = config;
            this.content = content;
            setId(config.id);
            setOrientation(VERTICAL);
            // Padding reserves room for the arrow on every side plus the margin. At density 2
            // arrowSize is 20px: margin 30 gives 20 + min(30, 48) = 50px, and margin 0 gives 20 +
            // 16 = 36px.
            int padding = arrowSize + (config.margin > 0 ? Math.min(config.margin, ViewUtils2.dpToPx(24)) : ViewUtils2.dpToPx(8));
            setPadding(padding, padding, padding, padding);
            fill = new CalloutDrawable(context, config);
            Drawable background = fill;
            // With a shadow the background becomes a two-layer drawable with TooltipBubbleDrawable
            // under the fill; without one the fill alone is the background.
            if (config.shadow != null) {
                background = new LayerDrawable(new Drawable[]{new TooltipBubbleDrawable(config), fill});
            }
            setBackground(background);
            if (config.title != null) {
                addView(createText(context, config.title, true));
            }
            // The subtitle is skipped when it is empty or equals the title, so the same text is
            // not shown twice.
            if (!TextUtils.isEmpty(config.subtitle) && !config.subtitle.equals(config.title)) {
                addView(createText(context, config.subtitle, false));
            }
            // Only a focus view without a parent is added, since addView rejects a view that
            // already has one.
            if (config.accessibilityFocusView != null && config.accessibilityFocusView.getParent() == null) {
                addView(config.accessibilityFocusView);
            }
            // The target's rectangle is read once here, so later moves of the target are seen only
            // through updateRect. Bounds are copied, so the caller's Rect is not shared.
            if (config.target != null) {
                targetRect = ViewUtils2.getViewRect(config.target);
            } else if (config.bounds != null) {
                targetRect = new Rect(config.bounds);
            }
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (CalloutView.this.config.ctaListener != null) {
                        CalloutView.this.config.ctaListener.onCalloutTouch(event);
                    }
                    // Returning true consumes the event; with dismissOnTap true this returns
                    // false, so the touch stays unconsumed after the listener has seen it.
                    return !CalloutView.this.config.dismissOnTap;
                }
            });
        }

        private TextView createText(Context context, String text, boolean title) {
            TextView tv = new TextView(context);
            tv.setText(text);
            tv.setTextColor(config.color != null ? config.color : Color.BLACK);
            if (config.fontSize > 0) {
                // Example: fontSize 20 gives a 20sp title and a 17sp subtitle.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) (title ? config.fontSize : config.fontSize * 0.85));
            }
            if (config.typeface != null) {
                tv.setTypeface(config.typeface, title ? Typeface.BOLD : Typeface.NORMAL);
            }
            return tv;
        }

        @Override
        public ArrowSide getArrowSide() {
            return config.arrowSide;
        }

        @Override
        public void show(View anchor, Animation2 animation) {
            // The bubble is added only on the first show, and later calls just reposition it. A
            // ViewGroup anchor becomes its parent; any other anchor falls back to the activity's
            // content.
            if (getParent() == null) {
                (anchor instanceof ViewGroup ? (ViewGroup) anchor : content).addView(this,
                        config.width > 0 ? config.width : ViewGroup.LayoutParams.WRAP_CONTENT,
                        config.height > 0 ? config.height : ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            position();
            setVisibility(View.VISIBLE);
            // A fade starts from alpha 0 and runs for config.duration after config.animationDelay;
            // without one the bubble appears at once.
            if (config.animation != null && config.animation.fadeIn) {
                setAlpha(0f);
                animate().alpha(1f).setStartDelay(config.animationDelay).setDuration(config.duration).start();
            }
            if (config.dismissListener != null) {
                config.dismissListener.onCalloutOpened();
            }
        }

        @Override
        public void updateRect(Rect rect) {
            targetRect = rect;
            position();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Closing is reported whenever the view leaves the window, including when its parent
            // is removed.
            super.onDetachedFromWindow();
            if (config.dismissListener != null) {
                config.dismissListener.onCalloutClosed();
            }
        }

        /**
         * Places the bubble on the arrow's far side of the target and points the arrow at the
         * target's centre.
         */
        private void position() {
            if (targetRect == null || getParent() == null) {
                return;
            }
            // Measured with the parent's size as an upper bound, so w and h are the wrapped size
            // limited to the parent.
            measure(MeasureSpec.makeMeasureSpec(((View) getParent()).getWidth(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(((View) getParent()).getHeight(), MeasureSpec.AT_MOST));
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            int cx = targetRect.centerX();
            int cy = targetRect.centerY();
            float x;
            float y;
            // Example with TOP: target (100, 200, 300, 260), w 150 and h 80 give cx 200, x = 200 -
            // 75 = 125 and y = 260, just under the target. BOTTOM would instead give y = 200 - 80
            // = 120.
            switch (config.arrowSide) {
                case BOTTOM:
                    x = cx - w / 2f;
                    y = targetRect.top - h;
                    break;
                case LEFT:
                    x = targetRect.right;
                    y = cy - h / 2f;
                    break;
                case RIGHT:
                    x = targetRect.left - w;
                    y = cy - h / 2f;
                    break;
                case TOP:
                default:
                    x = cx - w / 2f;
                    y = targetRect.bottom;
                    break;
            }
            // Horizontal clamp: with parent width 320 and w 150, an x of 250 becomes 170, and a
            // bubble wider than the parent ends up at x 0. A parent not yet laid out, with width
            // 0, is left unclamped.
            int parentWidth = ((View) getParent()).getWidth();
            if (parentWidth > 0) {
                x = Math.max(0, Math.min(x, parentWidth - w));
            }
            setX(x);
            // Only the top edge is clamped vertically, so a bubble can run past the parent's
            // bottom.
            setY(Math.max(0, y));
            // The arrow tip is given relative to the bubble: with cx 200 and x 170 its x is 30
            // plus arrowOffset, and its y is the target centre's distance from the bubble's top.
            fill.setArrow(config.arrowSide, arrowSize,
                    new Point((int) (cx - getX()) + config.arrowOffset, (int) (cy - getY())));
        }
    }
}
