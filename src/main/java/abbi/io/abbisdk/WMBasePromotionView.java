/*
 * Builds a full-screen horizontal panel: a translucent dark strip on the left holding an "X"
 * button, and a white column, weighted 6.5 against the strip's 1, made of a header (logo, title,
 * subtitle, hidden icon button, divider) above a content area that subclasses fill. The
 * constructor calls the two abstract hooks while building the header, so they run before any
 * subclass constructor body or field initialiser. show() detaches the view from any old parent,
 * slides it in from the right and adds it to the root content group below the action bar. hide()
 * slides it out, removes it and may notify the dismiss listener. The shown flag ties show, hide
 * and a detach listener together, so detaching a shown panel counts as a dismissal.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public abstract class WMBasePromotionView extends LinearLayout {

    /**
     * Value holder for one action button, with no setters: caption, image key handed to
     * ImageLoader, and the click listener. createActionsLayout turns a list of these into equally
     * weighted cells.
     */
    public static class ActionItem {
        private String title;
        private String iconKey;
        private OnClickListener clickListener;


        public ActionItem(String title, String iconKey, OnClickListener listener) {
            this.title = title;
            this.iconKey = iconKey;
            this.clickListener = listener;
        }

        public String getTitle() {
            return title;
        }

        public String getIconKey() {
            return iconKey;
        }

        public OnClickListener getClickListener() {
            return clickListener;
        }
    }

    /**
     * Called from hide(true) once the slide-out animation has ended and the view has been removed
     * from its parent; hide(false) skips it.
     */
    public interface DismissListener{
        void onDismiss2();
    }

    /**
     * May be null; hide checks it before calling.
     */
    private DismissListener dismissListener;
    protected RelativeLayout headerLayout;
    protected RelativeLayout contentLayout;
    protected LinearLayout actionsLayout;
    protected TextView titleView, subtitleView;
    protected ImageButton iconButton;
    private View dividerView;
    /**
     * Ids are handed out in construction order for RelativeLayout rules such as BELOW and
     * RIGHT_OF, so every view that needs one must take nextId++. Trace: createCloseBar runs first
     * and takes 1, then createHeader gives the header 2, the logo 3 and the title 4, leaving
     * nextId at 5 for subclasses.
     */
    protected int nextId = 1;
    /**
     * True from the middle of show() until hide() starts; the detach listener reads it to decide
     * whether a detach is a dismissal.
     */
    private boolean shown;
    private ImageView logoView;

    /**
     * Width greater than height of the screen size at construction or at the last
     * onOrientationChanged. It picks the header height, logo placement, icon margin and action row
     * shape.
     */
    protected boolean landscape;


    public WMBasePromotionView(Context context, DismissListener listener) {
        super(context);
        dismissListener = listener;

        setOrientation(HORIZONTAL);
        // LTR keeps the close strip on the left and the content on the right even under
        // right-to-left locales; setLayoutDirection exists only from API 17, hence the guard.
        if (Build.VERSION.SDK_INT >= 17) setLayoutDirection(LAYOUT_DIRECTION_LTR);
        setTag("WALKME_VIEW");

        // Any exception here is logged and swallowed, so the view may be half built;
        // setDividerVisible, onOrientationChanged and the subclass null-check headerLayout,
        // dividerView and contentLayout before use.
        try {
            Point size = ViewUtils2.getScreenSize();
            // Must be set before createHeader, which reads it for the header height and logo
            // rules.
            landscape = size.x>size.y;

            // LEFT for closing
            RelativeLayout left = createCloseBar(context);
            // Added before the content column, so it sits leftmost. With weight 1 against 6.5 it
            // gets 1/7.5, about 13% of the width.
            addView(left);


            //---CONTENT---
            headerLayout = createHeader(context);

            // divider
            dividerView = new View(context);
            dividerView.setBackgroundColor(Color.parseColor("#7f7f7f"));
            // Full header width and dpToPx(1) tall, pinned to the header's bottom edge with 15
            // inset on each side.
            RelativeLayout.LayoutParams dividerLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils2.dpToPx(1));
            dividerLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            dividerLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            dividerLp.leftMargin = ViewUtils2.dpToPx(15);//view padding
            dividerLp.rightMargin = ViewUtils2.dpToPx(15);// padding from right
            headerLayout.addView(dividerView, dividerLp);
            // A new divider is already VISIBLE, so this call hits the early return in
            // setDividerVisible: the header stays flat and the divider shows.
            setDividerVisible(false);

            RelativeLayout content = new RelativeLayout(context);
            content.setBackgroundColor(Color.WHITE);
            // Width 0 with weight 6.5 lets the LinearLayout share space by weight: 6.5/7.5, about
            // 87% of the width.
            LayoutParams contentlp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            contentlp.weight = 6.5f;
            addView(content, contentlp);
            content.addView(headerLayout);

            contentLayout = new RelativeLayout(context);
            contentLayout.setBackgroundColor(Color.WHITE);
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // BELOW uses the id createHeader gave the header. Together with ALIGN_PARENT_BOTTOM,
            // it stretches contentLayout from the header's bottom to one margin above the column's
            // bottom.
            rp.addRule(RelativeLayout.BELOW, headerLayout.getId());

            rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rp.leftMargin = ViewUtils2.dpToPx(0);
            rp.bottomMargin = ViewUtils2.dpToPx(1);

            content.addView(contentLayout, rp);

            setClickable(true);// block touches to the views behind
            // Baseline elevation; show() raises it above the highest elevation found in the root.
            ViewCompat.setElevation(this, 10f);

            addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {

                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // A detach while shown, for example when the host removes the root, runs
                    // hide(true), so the listener still hears of the dismissal once the animation
                    // ends.
                    if (shown) {
                        dismiss();
                    }

                }
            });
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Builds one action cell. The icon is 24x24, centred, 10 from the top. The caption is 14 tall
     * and 8 above the bottom. Width 0 with weight 1 makes N actions split the row equally; three
     * actions in the 240-wide landscape row get 80 each.
     */
    private RelativeLayout createActionButton(Context context, String caption, String iconKey, OnClickListener listener) {
        RelativeLayout cont = new RelativeLayout(context);

        TextView text = new TextView(context);
        text.setText(caption);
        text.setTextColor(Color.parseColor("#202225"));
        text.setTextSize(11);
        text.setGravity(Gravity.CENTER_HORIZONTAL);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils2.dpToPx(14));
        lp.bottomMargin = ViewUtils2.dpToPx(8);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        cont.addView(text, lp);

        ImageView image = new ImageView(context);
        RelativeLayout.LayoutParams ilp = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(24), ViewUtils2.dpToPx(24));
        ilp.topMargin = ViewUtils2.dpToPx(10);
        ilp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        cont.addView(image, ilp);
        ImageLoader.getInstance().loadImageInto(iconKey, image);

        // The listener sits on the container, so a tap anywhere in the cell, icon or caption,
        // triggers it.
        cont.setOnClickListener(listener);

        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        clp.weight = 1;
        cont.setLayoutParams(clp);

        return cont;
    }

    /**
     * Builds the left strip: black with its alpha scaled by 0.7, taking the first id. It holds a
     * full-width "X" button 34 from the top that calls hide(true).
     */
    private RelativeLayout createCloseBar(Context activity) {
        RelativeLayout left = new RelativeLayout(activity);
        LayoutParams clp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        clp.weight = 1;
        left.setLayoutParams(clp);
        left.setBackgroundColor(ViewUtils2.scaleColorAlpha(Color.BLACK, 0.7f));

        left.setId(nextId++);

        Button button = new Button(activity);
        button.setText("X");
        button.setTextColor(Color.parseColor("#aabed2"));
        button.setTextSize(20);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            button.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        }
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(true);
            }
        });

        RelativeLayout.LayoutParams textlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textlp.topMargin = ViewUtils2.dpToPx(34);
        left.addView(button, textlp);
        return left;
    }

    /**
     * Animates translationX over 300 ms: in=true runs from the screen width to 0, out runs from 0
     * to the width. On a 1080 px wide screen, sliding in starts fully off-screen at 1080. Any
     * exception gives null, which both callers check before start().
     */
    private ObjectAnimator createSlideAnimator(boolean in) {
        try {
            Point size = ViewUtils2.getScreenSize();

            PropertyValuesHolder valsHolder = PropertyValuesHolder.ofFloat(LinearLayout.TRANSLATION_X,
                    in ? size.x : 0f,
                    in ? 0f : size.x);
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this, valsHolder);
            animator.setDuration(300);
            animator.setInterpolator(new android.support.v4.view.animation.LinearOutSlowInInterpolator());
            return animator;
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return null;
    }


    /**
     * Create header view.
     *
     * @param context
     * @return The created view.
     */
    private RelativeLayout createHeader(Context context) {
        RelativeLayout header = new RelativeLayout(context);
        header.setId(nextId++);
        // 96 high in landscape, 200 in portrait; onOrientationChanged rewrites the same values.
        RelativeLayout.LayoutParams hlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils2.dpToPx(landscape?96:200));
        hlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        hlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        header.setLayoutParams(hlp);
        header.setBackgroundColor(Color.WHITE);


        // onOrientationChanged rebuilds these params with the same 64, 40 and 16 values, so a
        // change here must be repeated there.
        int logoSize = 64;
        // Abstract hook called from within the base constructor, so subclass fields are not yet
        // assigned when it runs.
        logoView = createLogoView(context);
        RelativeLayout.LayoutParams iLP= new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(logoSize), ViewUtils2.dpToPx(logoSize));
        if (landscape){
            iLP.addRule(RelativeLayout.CENTER_VERTICAL);
        }else {
            iLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            iLP.topMargin = ViewUtils2.dpToPx(40);
        }
        iLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iLP.leftMargin = ViewUtils2.dpToPx(16);
        // Tapping the logo behaves like the "X": it hides the panel and notifies the listener.
        logoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(true);
            }
        });
        logoView.setId(nextId++);
        header.addView(logoView, iLP);


        titleView = new TextView(context);
        titleView.setId(nextId++);
        titleView.setTextColor(Color.parseColor("#aabed2"));
        titleView.setTextSize(20);
        titleView.setText(getMainTitle());

        RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(200), ViewUtils2.dpToPx(24));
        // The title is a fixed 200x24 box right of the logo with tops aligned; the subtitle below
        // is laid out relative to its id.
        tlp.addRule(RelativeLayout.RIGHT_OF, logoView.getId());
        tlp.addRule(RelativeLayout.ALIGN_TOP, logoView.getId());
        tlp.leftMargin = ViewUtils2.dpToPx(5);
        header.addView(titleView, tlp);

        // The subtitle has no id, since no rule refers to it. It is one bold line, ellipsised at
        // the end, and WMPromotionListView fills it with the promotion name.
        subtitleView = new TextView(context);
        subtitleView.setTextColor(Color.BLACK);
        subtitleView.setTextSize(24);
        subtitleView.setTypeface(null, Typeface.BOLD);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setMaxLines(1);

        RelativeLayout.LayoutParams stlp = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(200), ViewUtils2.dpToPx(40));
        stlp.addRule(RelativeLayout.BELOW, titleView.getId());
        stlp.addRule(RelativeLayout.ALIGN_LEFT, titleView.getId());
        header.addView(subtitleView, stlp);

        //----icon
        iconButton = new ImageButton(context);
        // Starts GONE; this class never changes its visibility.
        iconButton.setVisibility(GONE);
        iconButton.setBackground(null);
        ImageLoader.getInstance().loadImageInto(ImageKeys.ICON_BUTTON, iconButton);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(66), ViewUtils2.dpToPx(66));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.topMargin = ViewUtils2.dpToPx(landscape?6:24);
        // The negative right margin pushes the 66-wide button 9 past the header's right edge.
        lp.rightMargin = ViewUtils2.dpToPx(-9);
        header.addView(iconButton, lp);


        return header;
    }

    protected abstract ImageView createLogoView(Context context);
    protected abstract String getMainTitle();

    /**
     * Builds one cell per ActionItem; an empty list gives an empty row. The result is neither
     * attached nor stored in actionsLayout, and onOrientationChanged re-lays out only what
     * actionsLayout holds.
     */
    protected LinearLayout createActionsLayout(Context context, List<ActionItem> actions) {
        LinearLayout actionsLay = new LinearLayout(context);
        actionsLay.setOrientation(HORIZONTAL);
        for (ActionItem action:actions){

            actionsLay.addView(createActionButton(context,action.getTitle(),action.getIconKey(),action.getClickListener()));
        }
        RelativeLayout.LayoutParams lp= null;
        // Landscape uses a fixed 240x64 box, vertically centred, 48 from the right. Portrait uses
        // a full-width row 72 high at the bottom. Both align right.
        if (landscape){
            lp = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(240), ViewUtils2.dpToPx(64));
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.rightMargin = ViewUtils2.dpToPx(48);
        }
        else{
            lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils2.dpToPx(72));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        actionsLay.setLayoutParams(lp);
        return actionsLay;

    }



    /**
     * Overrides View.isShown(), replacing its visibility check on the view and its ancestors with
     * the shown flag. It is true from show() until hide() starts, even before attachment.
     */
    public boolean isShown() {
        return shown;
    }

    /**
     * Hide this view.
     *
     * @param notifyListener if we should trigger the callback method.
     */
    public void hide(final boolean notifyListener) {
        // Cleared before animating, so the detach caused by removeView at the end of the animation
        // does not re-enter dismiss().
        shown = false;
        try {
            ObjectAnimator anim = createSlideAnimator(false);
            // If no animator could be built, the view stays attached and the listener is not
            // called.
            if (null != anim) {
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The parent can already be gone if the view was detached during the
                        // animation.
                        if (getParent() != null) {
                            ((ViewGroup) getParent()).removeView(WMBasePromotionView.this);
                        }
                        if (notifyListener && null != dismissListener) {
                            dismissListener.onDismiss2();
                        }
                    }
                });
                anim.start();
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Show view.
     */
    public void show() {
        try {
            // Cleared first so a detach caused by the removal below does not count as a dismissal.
            shown = false;
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            // Set before attaching, so any later detach of the shown panel is treated as a
            // dismissal.
            shown = true;


            // With no root nothing is attached, yet shown stays true.
            ViewGroup root = ViewUtils2.getRootContentGroup();
            if (null != root) {

                Activity activity = SdkCore.getInstance().getCurrentActivity();
                Point rootSize = ViewUtils2.getContentSize(root);
                int actionbarHeight = 0;
                // The action bar height becomes the top margin, placing the panel below the bar;
                // its size is the root's content size.
                if (ViewUtils.hasActionBar(activity)) {
                    actionbarHeight = ViewUtils2.getActionBarHeight(activity);
                }

                // Started before the view is added; attachment follows within this same call.
                ObjectAnimator animator = createSlideAnimator(true);
                if (null != animator) {
                    animator.start();
                }

                float rootElevation = ViewLocator.getMaxElevation(root);
                if (rootElevation > ViewCompat.getElevation(this)) {
                    // Only raises the elevation, never lowers it. If the highest elevation in the
                    // root is 12, this view gets 13; Math.min caps the sum at Float.MAX_VALUE.
                    ViewCompat.setElevation(this, Math.min(rootElevation + 1, Float.MAX_VALUE));
                }

                // A FrameLayout root on API 23 or lower gets FrameLayout params. Every other case
                // gets RelativeLayout params with ALIGN_PARENT_TOP, whatever the root's type.
                if (root instanceof FrameLayout && Build.VERSION.SDK_INT <= 23) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rootSize.x, rootSize.y);
                    params.topMargin = actionbarHeight;
                    root.addView(this, params);
                } else {
                    RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(rootSize.x, rootSize.y);
                    rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    rp.topMargin = actionbarHeight;

                    root.addView(this, rp);
                }

            }

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    // true hides the divider and raises the header, false shows the divider and flattens the header
    protected void setDividerVisible(boolean headerElevated){
        // Either can be null if the constructor failed before creating it.
        if (headerLayout==null || dividerView ==null){
            return;
        }
        try{
            // Returns early when the state already matches (an INVISIBLE divider means the header
            // is elevated), so repeated scroll callbacks do not reapply the same elevation.
            if (headerElevated == (dividerView.getVisibility()==View.INVISIBLE)){
                return;
            }
            dividerView.setVisibility(headerElevated? View.INVISIBLE: View.VISIBLE);

            ViewCompat.setElevation(headerLayout,headerElevated?20f:0f);
        }catch (Exception e){
            Logger.error(e.getMessage());
        }



    }

    /**
     * Same as hide(true); the detach listener calls it.
     */
    public void dismiss(){
        hide(true);
    }

    /**
     * Recomputes landscape and reapplies the size-dependent layout. The logo and actions get new
     * params through setLayoutParams, while the icon button and header params are edited in place.
     */
    public void onOrientationChanged(){
        Point size = ViewUtils2.getScreenSize();
        landscape = size.x>size.y;

        if(logoView!=null){
            RelativeLayout.LayoutParams iLP= new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(64), ViewUtils2.dpToPx(64));
            if (landscape){
                iLP.addRule(RelativeLayout.CENTER_VERTICAL);
            }else {
                iLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                iLP.topMargin = ViewUtils2.dpToPx(40);
            }
            iLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            iLP.leftMargin = ViewUtils2.dpToPx(16);

            logoView.setLayoutParams(iLP);
        }
        if (iconButton!=null){
            // The cast relies on the RelativeLayout params that createHeader attached.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iconButton.getLayoutParams();
            lp.topMargin = ViewUtils2.dpToPx(landscape?6:24);
        }
        if (headerLayout!=null){
            RelativeLayout.LayoutParams hlp = (RelativeLayout.LayoutParams) headerLayout.getLayoutParams();
            hlp.height = ViewUtils2.dpToPx(landscape?96:200);
        }
        if (actionsLayout!=null){
            RelativeLayout.LayoutParams lp= null;
            if (landscape){
                lp = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(240), ViewUtils2.dpToPx(64));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.rightMargin = ViewUtils2.dpToPx(48);
            }
            else{
                lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils2.dpToPx(72));
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            actionsLayout.setLayoutParams(lp);
        }

    }

}
