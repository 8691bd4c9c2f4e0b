/*
 * Base class for full-screen promotion overlays that are centred in their parent and hold an
 * optional content view and shadow view. Subclasses build contentView and shadowView, add them,
 * then call applyAnimation to run the entry animators on the root, content and shadow. onHide runs
 * exit animators, and each one detaches this whole overlay from its parent when it ends. The
 * Animation2 given to applyAnimation is kept in animation so that onHide can reverse it on the
 * content.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

@SuppressLint("ViewConstructor")
public class BasePromotionView extends RelativeLayout {
    /**
     * The same params object passed to the constructor, kept so subclasses can size the shadow
     * from it.
     */
    protected RelativeLayout.LayoutParams layoutParams;
    protected DismissListener listener;
    protected AccessibilityFocusView contentView;
    /**
     * Set by applyAnimation and read again by onHide for the content's exit animation.
     */
    protected Animation2 animation;
    protected FrameLayout shadowView;

    public BasePromotionView(Context context, RelativeLayout.LayoutParams layoutParams) {
        super(context);
        setLayoutParams(layoutParams);
        // -1 is RelativeLayout.TRUE, and the object was already handed to setLayoutParams, so the
        // rule still takes effect on the next layout.
        layoutParams.addRule(CENTER_IN_PARENT, -1);
        this.layoutParams = layoutParams;
        this.setTag("WALKME_VIEW");
    }

    /**
     * Exceptions are logged and swallowed; a second call after the view is already detached finds
     * no parent and does nothing.
     */
    private void removeFromParent() {
        try {
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(BasePromotionView.this);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Runs an exit animator and detaches the overlay when it ends; a null animator or any
     * exception detaches at once, so the view is removed even if it cannot animate.
     */
    private void animateOutView(View view, Animation2 mAnimation) {

        try {
            ObjectAnimator animator = PanelAnimator.createAnimator(view, mAnimation, false);
            if (animator != null) {
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        removeFromParent();
                    }
                });
                animator.start();
            } else {
                removeFromParent();
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
            removeFromParent();
        }
    }

    protected void applyAnimation(Animation2 anim) {
        animation = anim;

        // The root gets a null animation while the content and shadow get the real one; the shadow
        // is animated only when content exists.
        animateView(this, null);

        if (contentView != null) {
            animateView(contentView, anim);
            if (shadowView != null) {
                animateView(shadowView, anim);
            }
        }
    }

    protected void animateView(View view, Animation2 mAnimation) {
        try {
            // The true flag marks an entry animator, while animateOutView passes false; a null
            // animator is skipped silently.
            ObjectAnimator animator = PanelAnimator.createAnimator(view, mAnimation, true);
            if (animator != null) {
                animator.start();
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public void onShow() {

    }

    public void onHide() {

        if (contentView != null) {
            // Both exit paths end in removeFromParent; whichever finishes first detaches the
            // overlay.
            animateOutView(contentView, animation);
        }

        animateOutView(this, null);

    }

    public void setListener(DismissListener listener) {
        this.listener = listener;
    }

}
