/*
 * A ViewPager for a carousel widget that tracks the current page and how often each page has been
 * visited, and reports slides to a CtaListener. Navigation arrives in two ways:
 * NAVIGATE_BUTTON_PRESSED bus events move one page back or forward, and onPageScrolled catches a
 * scroll that settles on another page. Both paths report the transfer from the old page, update
 * the indicator dots, add a visit to the new page, and push the page to the widget and the
 * listener. Swiping can be disabled, an rtl layout is mirrored by rotation, and a dot TabLayout is
 * added to the parent RelativeLayout on attach.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PromotionPager extends ViewPager implements EventBus.BroadcastListener, CtaEvent, ViewPager.OnPageChangeListener {
    /**
     * A weak reference, so the pager does not keep the widget alive; it is checked for null before
     * each use.
     */
    private WeakReference<CarouselWidget> promotionRef;
    /**
     * -1 until the first navigation; it is passed to the listener as the origin page.
     */
    private Integer previousPage = -1;

    private Integer currentPage;
    private Boolean swipeEnabled;
    private String layoutDirection;
    private Boolean indicatorsEnabled;
    private TabLayout tabLayout;
    private Integer indicatorColor;
    private  CtaEvent.CtaListener listener;
    private int initialPage;

    /**
     * Visit count per page index, sized to the widget's child count.
     */
    private ArrayList<Integer> visitsArr;

    public PromotionPager(Context context, String layoutDirection, CarouselWidget radioWidget, CtaEvent.CtaListener listener) {
        super(context);

        this.promotionRef = new WeakReference<>(radioWidget);
        this.layoutDirection = layoutDirection;

        this.swipeEnabled = radioWidget.isSwipeEnabled();

        visitsArr = new ArrayList<>();
        if (radioWidget.getWidgets() != null) {
            for (int i=0; i < radioWidget.getWidgets().size(); i++)
                visitsArr.add(i, 0);
        }


        currentPage = 0;
        EventBus.getInstance().register(this,"walkme.sdk.NAVIGATE_BUTTON_PRESSED");
        // Page 0 starts with one visit when the widget has children; otherwise visitsArr is
        // empty and there is no page to count.
        if (!visitsArr.isEmpty()) {
            visitsArr.set(currentPage, 1);
        }
        indicatorsEnabled = radioWidget.isShowIndicators();
        indicatorColor = radioWidget.getIndicatorColor();
        initialPage = radioWidget.getCurrentPage();

        if (listener != null) {
            setCtaListener(listener);
        }

        // Reports the start state: page 0, previous page -1, visit count 1. With no children,
        // visitsArr is empty and the size check in notifyPageChanged skips the listener.
        notifyPageChanged();

    }

    private void notifyPageChanged() {
        if (this.promotionRef.get() != null) {
            this.promotionRef.get().setCurrentPage(currentPage);
        }
        if(listener != null && currentPage < visitsArr.size()) {
            // Passes the current page, the page left, and the current page's visit count, in that
            // order.
            listener.onSlideClicked(currentPage, previousPage , visitsArr.get(currentPage));
        }
    }

    private void highlightTab(int position) {

        try {
            if (this.indicatorsEnabled && this.tabLayout != null) {

                ViewGroup vg = (ViewGroup) this.tabLayout.getChildAt(0);

                for (int i = 0; i < vg.getChildCount(); i++) {
                    View cntChild = vg.getChildAt(i);
                    // The selected dot is fully opaque and the others are at 0.4 alpha.
                    cntChild.setAlpha((position == i) ? 1f : 0.4f);
                }
            }
        }
        catch(Exception e) {
            Logger.error("Cant update tab layout indicators");
        }

    }

    @Override
    public String getCta() {
        // The pager fills the CtaEvent contract with fixed values: an empty CTA and id 0.
        return "";
    }

    @Override
    public long getCtaId() {
        return 0;
    }

    public long getPromotionId() {
        return 0;
    }

    private void reportNavigation() {
        if(listener != null) {
            // Called before previousPage and currentPage change, so it reports the page being left
            // with that page's visit count. With an empty visitsArr the get throws; both callers
            // catch it.
            listener.onTransferSlide(currentPage, previousPage , visitsArr.get(currentPage));
        }
    }

    private void setTabLayoutIndicator(int positionSelected) {

        try {
            if (this.indicatorsEnabled && this.tabLayout != null) {
                // Both dots get the same color; the selected one differs only by its full alpha.
                ShapeDrawable pendingIndicator = new ShapeDrawable(new OvalShape());
                ShapeDrawable currentPageIndicator = new ShapeDrawable(new OvalShape());

                if (this.indicatorColor != null) {
                    pendingIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_ATOP);
                    currentPageIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_ATOP);
                }

                ViewGroup vg = (ViewGroup) this.tabLayout.getChildAt(0);

                for (int i = 0; i < vg.getChildCount(); i++) {
                    View cntChild = vg.getChildAt(i);

                    // Each tab child becomes an 8 dp dot with 4 dp margins on every side.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewUtils2.dpToPx(8), ViewUtils2.dpToPx(8));
                    layoutParams.setMargins(ViewUtils2.dpToPx(4), ViewUtils2.dpToPx(4), ViewUtils2.dpToPx(4), ViewUtils2.dpToPx(4));

                    cntChild.setLayoutParams(layoutParams);
                    if (positionSelected == i) {
                        cntChild.setAlpha(1f);
                        cntChild.setBackground(pendingIndicator);
                    } else {
                        cntChild.setAlpha(0.4f);
                        cntChild.setBackground(currentPageIndicator);
                    }
                }
            }
        }
        catch(Exception e) {
            Logger.error("Cant draw tab layout indicators");
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When swiping is disabled, both touch methods return false, so the pager neither
        // intercepts nor consumes drags and pages change only through setCurrentItem.
        if (swipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (swipeEnabled) {
            return super.onTouchEvent(ev);
        }
        return false;
    }


    @Override
    public void onEvent(String eventName, Bundle bundle) {

        try {
            if (eventName.equals("walkme.sdk.NAVIGATE_BUTTON_PRESSED")) {

                reportNavigation();

                previousPage = currentPage;
                // "Previous" moves back; any other value moves forward. A missing bundle or Slide
                // value throws, and the catch logs it.
                if (bundle.getString("Slide").equals("Previous")){
                    setCurrentItem(this.getCurrentItem() - 1);
                }
                else{
                    setCurrentItem(this.getCurrentItem() + 1);
                }

                // Read back from the pager because ViewPager clamps at the ends. Pressing Next on
                // the last page leaves currentPage unchanged, yet that page's visit count still
                // goes up by one.
                currentPage = this.getCurrentItem();

                //update tab layout selected indicator
                highlightTab(currentPage);

                //update user visits
                visitsArr.set(currentPage , visitsArr.get(currentPage) + 1);

                //notify that a new page is visited..
                notifyPageChanged();
            }

        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }

    }

    @Override
    public void onPageScrolled(final int i, float v, final int i1) {
        super.onPageScrolled(i, v, i1);

        try {

            //notify the page that is being visited only if is not the current page
            if (i != currentPage) {

                // An offset of 0 means the scroll has settled on page i. After a button move,
                // currentPage already equals i, so this branch is skipped and the visit is not
                // counted twice.
                if (v == 0) {

                    //update tab layout selected indicator
                    highlightTab(i);

                    reportNavigation();

                    previousPage = currentPage;

                    //set the current page(as we finished to navigate there)
                    currentPage = i;

                    //update user visits
                    visitsArr.set(currentPage, visitsArr.get(currentPage) + 1);

                    //notify that a new page is visited..
                    notifyPageChanged();

                }
            }

        } catch (Exception ex) {
            Logger.logException(ex);
        }

    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onPageSelected(int i) {
    }

    public void setCtaListener(CtaEvent.CtaListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        // Every attach jumps to the page the widget reported at construction, not to one set
        // later.
        super.onAttachedToWindow();

        //set initial page visit event
        setCurrentItem(initialPage);

        if(this.layoutDirection != null){
            if(this.layoutDirection.equals("rtl")){
                // A 180° Y rotation mirrors the pager horizontally; the tab strip is rotated the
                // same way below so the dots line up with it.
                setRotationY(180);
            }
        }

        try {
            if (this.indicatorsEnabled) {
                TabLayout layout = new TabLayout(this.getContext());

                layout.setTabGravity(TabLayout.GRAVITY_CENTER);
                // A zero-height tab indicator hides the underline; setTabLayoutIndicator draws
                // dots instead.
                layout.setSelectedTabIndicatorHeight(0);

                // The parent must be a RelativeLayout. Any other parent throws, the Throwable
                // catch logs it, and no dots are shown.
                RelativeLayout rl = (RelativeLayout) this.getParent();
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        ViewUtils2.dpToPx(18)
                );

                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                rl.addView(layout, lp);
                // Creates one tab per page and keeps the tabs in sync with the adapter.
                layout.setupWithViewPager(this, true);

                if (this.layoutDirection != null) {
                    if (this.layoutDirection.equals("rtl")) {
                        layout.setRotationY(180);
                    }
                }

                setTabLayout(layout);
            }
        } catch (Throwable t) {
            Logger.error(t.getMessage());
        }

    }

    public void setTabLayout(TabLayout tabLayout) {
        // The dots are first drawn with position 0 selected; later page changes only adjust their
        // alpha through highlightTab.
        this.tabLayout = tabLayout;

        //highlight tab
        setTabLayoutIndicator(0);
    }
}
