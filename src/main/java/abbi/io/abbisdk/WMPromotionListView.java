/*
 * Shows a promotion's steps as a grid of cells in a RecyclerView inside the base panel's content
 * area, and turns taps into selection callbacks. The constructor builds a FlowGrid model and
 * FlowGridAdapter from the promotion, cast to PromotionFlow; createGridView then builds the list
 * with a fixed-column layout manager, wrapped in a SwipeRefreshLayout for layout type 0.
 * onStepClick receives taps from the adapter, which holds this view as its step-click listener,
 * and from short taps on the list. A first tap on a live cell goes to the subclass hook; a second
 * tap on it hides the panel and reports through PromotionListener. setCurrentStep, updateItem and
 * show change the model and refresh the adapter.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.sideViews.graph.WMFixedGridLayoutManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * Ties the base panel to a step grid; the two abstract hooks decide the layout variant and how a
 * first tap is presented.
 */
public abstract class WMPromotionListView extends WMBasePromotionView implements CampaignStepView.OnStepClickListener {


    /**
     * The same object is passed to the base as its DismissListener, so it gets onDismiss2 from
     * hide(true) as well as the item callbacks, which carry the cell's group id.
     */
    public interface PromotionListener extends DismissListener {
        void onItemSelected(Integer id);
        void onItemDeselected(Integer id);
    }


    private RecyclerView recyclerView;
    private PromotionListener listener;
    private WMPromotionObject promotion;
    /**
     * Passed to the adapter, and one of the conditions for taking the deselect branch in
     * onStepClick.
     */
    private boolean selectable;
    /**
     * The last live cell tapped; a tap on nothing live, or show(), resets it to null.
     */
    private CampaignStep selectedCell;
    private FlowGrid gridModel;
    private FlowGridAdapter adapter;
    private Point touchDownPoint;
    /**
     * Time and point of the last ACTION_DOWN on the list, used to tell a short tap from a scroll.
     */
    private long lastTouchTime;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Starts at a layout-dependent offset and accumulates vertical scroll; compared against a
     * threshold to raise the header.
     */
    private int scrollOffset;

    /**
     * 0 selects the refresh wrapper, a 40 starting offset, an 80 threshold and a 70 pull-up; any
     * other value gives a 108 pull-up and 0 for both.
     */
    protected abstract int getLayoutType();

    /**
     * Receives -1 and a null label when the tap hit nothing live.
     */
    protected abstract void onItemSelected(int stepIndex, String stepLabel);




    /**
     * The base constructor has already built the header by now; subtitleView is null only if that
     * failed.
     */
    public WMPromotionListView(Context context, WMPromotionObject promo, PromotionListener listener, boolean selectable) {
        super(context, listener);
        this.listener = listener;
        this.selectable = selectable;

        if (subtitleView != null) {
            subtitleView.setText(promo.getName());
        }

        preloadImages();
        setupPromotion(context, promo);

    }



    /**
     * Any exception, including a failing PromotionFlow cast, is logged and no grid is built;
     * promotion is assigned before the cast either way.
     */
    @SuppressLint("ClickableViewAccessibility") private void setupPromotion(Context context, WMPromotionObject promo) {
        try {
            promotion = promo;
            PromotionFlow flow = (PromotionFlow)promo;
            gridModel =new FlowGrid( flow.getStepsById(), flow.getInitialStepId(), getLayoutType(), flow.getPromotionEventsData().isRefreshDisabled());

            gridModel.setSelectedId( flow.getCurrentStepId());
            adapter = new FlowGridAdapter(context, gridModel, this, selectable);

           // Reads promotion, gridModel and adapter, so it must follow the lines above.
           createGridView(context);

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    private void loadImage(String file, ImageView img) {
        ImageLoader.getInstance().loadImageInto(file, img);
    }

    /**
     * Starts by emptying contentLayout, so the grid replaces everything the content area held.
     * Returns early with no promotion.
     */
    private void createGridView(Context context) {
        try {
            clearConnectedViews();


            if (promotion == null) {
                return;
            }

            WMFixedGridLayoutManager gridLayoutManager = new WMFixedGridLayoutManager();

            if (gridModel!=null){
                // Without a model, the layout manager keeps its own default column count.
                gridLayoutManager.setColumnCount(gridModel.getColumns());
            }
            recyclerView = new RecyclerView(context);
            recyclerView.setAdapter(adapter);
            recyclerView.setHasFixedSize(true);
            recyclerView.setBackgroundColor(Color.TRANSPARENT);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.addItemDecoration(new WalkThruDecoration(promotion!=null?promotion.getCampaignRevisionId():""));
            recyclerView.setOverScrollMode(OVER_SCROLL_NEVER);

            // For type 0 the offset starts at 40 against a threshold of 80, so the header rises
            // once the content has scrolled up by more than another 40.
            scrollOffset =ViewUtils2.dpToPx(getLayoutType() == 0?40:0);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

            ViewGroup container = recyclerView;
            // Applied as a negative top margin at the end: the list is pulled up by this amount,
            // over the bottom of the header above contentLayout.
            int topMargin = ViewUtils2.dpToPx(getLayoutType() == 0 ? 70 : 108);

            if (getLayoutType() == 0) {
                // The pull-to-refresh wrapper exists only when the promotion's events data does
                // not disable refresh.
                if (!promotion.getPromotionEventsData().isRefreshDisabled()) {
                    refreshLayout = new SwipeRefreshLayout(context);
                    refreshLayout.addView(recyclerView, lp);
                    try {
                        // Reflectively reads SwipeRefreshLayout's private mCircleView and makes it
                        // fully transparent, hiding the spinner. If the field is absent, the error
                        // is logged and the spinner stays.
                        Field field = refreshLayout.getClass().getDeclaredField("mCircleView");
                        field.setAccessible(true);
                        ImageView circleView = (ImageView) field.get(refreshLayout);
                        circleView.setAlpha(0f);
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }

                    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // resetRefresh disables the layout, so the pull gesture works once per
                            // built grid.
                            resetRefresh();
                        }
                    });

                    container = refreshLayout;
                }

                // A fresh params object, because the previous one now belongs to the list inside
                // the refresh layout; the pull-up stays 70.
                lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                topMargin = ViewUtils2.dpToPx(70);
            }
            lp.topMargin = -topMargin;

            if (null != contentLayout) {
                contentLayout.addView(container, lp);
            }


            updatePadding();

            // A down and an up within 500 ms and under 100 px apart on each axis count as a tap on
            // the list and clear the selection. For example, down at (200,300) and up at (260,350)
            // after 300 ms is a tap. Returning false leaves scrolling to the RecyclerView.
            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        lastTouchTime = System.currentTimeMillis();
                        touchDownPoint = new Point((int) event.getX(), (int) event.getY());
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (System.currentTimeMillis() - lastTouchTime < 500) {
                            if (touchDownPoint != null && Math.abs((int) event.getX() - touchDownPoint.x) < 100 && Math.abs((int) event.getY() - touchDownPoint.y) < 100) {
                                onStepClick(null);
                            }
                        }
                    }
                    return false;
                }
            });

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    scrollOffset += dy;
                    // The header is raised and the divider hidden while the offset is above the
                    // threshold; dy is positive as content moves up.
                    setDividerVisible(scrollOffset> ViewUtils2.dpToPx(getLayoutType()==0? 80:0));
                }
            });
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Adds a banner to contentLayout: a 160 image 100 from the top, and green text 6 from the top
     * naming the campaign. The icon depends on the experience type, and a null type leaves the
     * image empty. WALKTHROUGH also adds a step line; SWT hides the text.
     */
    private void showConnectedCampaign(Context context, WMPromotionObject promo) {
        if (null != contentLayout) {
            ImageView imgPowermode = new ImageView(context);
            imgPowermode.setId(nextId++);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(160), ViewUtils2.dpToPx(160));
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.topMargin = ViewUtils2.dpToPx(100);

            contentLayout.addView(imgPowermode, lp);

            TextView txtPowermode = new TextView(context);
            txtPowermode.setGravity(Gravity.CENTER_HORIZONTAL);
            txtPowermode.setTextColor(Color.parseColor("#01b768"));
            txtPowermode.setTextSize(14);
            txtPowermode.setText(String.format("CONNECTED CAMPAIGN:\n%s", promo.getName()));

            lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.topMargin = ViewUtils2.dpToPx(6);
            contentLayout.addView(txtPowermode, lp);


            //image
            ModeTypes.ExperienceType type = promo.getCls();
            if (type != null) {
                switch (type) {
                    case WALKTHROUGH:
                        loadImage(ImageKeys.WALKTHROUGH_ICON, imgPowermode);

                        //Step
                        PromotionFlow flow = (PromotionFlow) promo;
                        TextView txtStep = new TextView(context);
                        // The step id is shown one-based: current step id 2 with 5 steps gives
                        // "STEP 3 of 5".
                        txtStep.setText(String.format("STEP %d of %d", Integer.valueOf(flow.getCurrentStepId() + 1), Integer.valueOf(flow.getStepCount())));
                        txtStep.setTextColor(Color.parseColor("#202225"));
                        txtStep.setTextSize(15);
                        txtStep.setGravity(Gravity.CENTER_HORIZONTAL);

                        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils2.dpToPx(24));
                        lp.addRule(RelativeLayout.BELOW, imgPowermode.getId());
                        lp.topMargin = ViewUtils2.dpToPx(24);
                        contentLayout.addView(txtStep, lp);
                        break;

                    case LAUNCHER:
                        loadImage(ImageKeys.LAUNCHER_ICON, imgPowermode);
                        break;

                    case PROMOTION:
                        loadImage(ImageKeys.PROMOTION_ICON, imgPowermode);
                        break;

                    case SURVEY:
                    case NATIVE_SURVEY:
                        loadImage(ImageKeys.SURVEY_ICON, imgPowermode);
                        break;

                    case SWT:
                        loadImage(ImageKeys.SWT_ICON, imgPowermode);
                        txtPowermode.setVisibility(GONE);
                        break;
                }
            }
        }
    }


    private void scrollToPoint(Point point) {
        if (point != null && null != recyclerView && null != gridModel) {
            // Row-major index: with 3 columns, point (x=1, y=2) gives 2*3+1 = 7.
            int itemPos = point.y * gridModel.getColumns() + point.x;
            recyclerView.smoothScrollToPosition(itemPos);
        }
    }

    /**
     * Centres the grid: the width is dpToPx(152 * columns). If it is under 86% of the screen
     * width, each side gets half the gap; otherwise 15 each. A 600 px grid on a 1000 px screen has
     * a target of 860, so (860-600)/2 = 130 on each side.
     */
    private void updatePadding() {
        if (recyclerView != null&&null!=gridModel) {
            Point size = ViewUtils2.getScreenSize();
            int width = ViewUtils2.dpToPx(152 * gridModel.getColumns());
            float expect = size.x * 0.86f;
            int diff = 0;
            if (width < expect) {
                diff = ((int) expect - width) / 2;
            } else {
                diff = ViewUtils2.dpToPx(15);
            }
            recyclerView.setPadding(diff, 0, diff, 0);
        }
    }

    /**
     * Each animation frame sets the wrapper's top margin to -30. Refreshing is stopped and the
     * layout disabled, so no further pulls trigger it.
     */
    private void resetRefresh() {
        if (refreshLayout != null) {
            try {
                Animation anim = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (null != refreshLayout) {
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
                            lp.topMargin = -ViewUtils2.dpToPx(30);
                            refreshLayout.setLayoutParams(lp);
                        }
                    }
                };
                anim.setDuration(200);
                refreshLayout.setAnimation(anim);
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(false);
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }
    }

    private void clearConnectedViews() {
        if (contentLayout != null && contentLayout.getChildCount() > 0) {
            contentLayout.removeAllViews();
        }

        // Nulling these makes scrollToPoint, updatePadding and resetRefresh skip until
        // createGridView builds new views.
        refreshLayout = null;
        recyclerView = null;
    }

    private void preloadImages() {
        //preload flow images
        ImageLoader.getInstance().loadImageInto(ImageKeys.FLOW_IMAGE_1, (ImageView) null);
        ImageLoader.getInstance().loadImageInto(ImageKeys.FLOW_IMAGE_2, (ImageView) null);
        ImageLoader.getInstance().loadImageInto(ImageKeys.FLOW_IMAGE_3, (ImageView) null);
        ImageLoader.getInstance().loadImageInto(ImageKeys.FLOW_IMAGE_4, (ImageView) null);
        ImageLoader.getInstance().loadImageInto(ImageKeys.FLOW_IMAGE_5, (ImageView) null);
        ImageLoader.getInstance().loadImageInto(ImageKeys.FLOW_IMAGE_6, (ImageView) null);
        ImageLoader.getInstance().loadImageInto(ImageKeys.FLOW_IMAGE_8, (ImageView) null);
        ImageLoader.getInstance().loadImageInto(ImageKeys.FLOW_IMAGE_7, (ImageView) null);
        ImageLoader.getInstance().loadImageInto(ImageKeys.FLOW_IMAGE_9, (ImageView) null);
        ImageLoader.getInstance().loadImageInto(ImageKeys.FLOW_IMAGE_10, (ImageView) null);
    }

    @Override
    public void onStepClick(Point p) {
        if (gridModel != null) {

            // A cell that is not live counts as a tap on nothing; p is also cleared so the model
            // selection is removed.
            CampaignStep cell = gridModel.getNodeAt(p);
            if (cell != null && !cell.isLive()) {
                cell = null;
                p = null;
            }

            if (null != cell) {
                // a second click on the selected cell hides this view and notifies the listener
                if (cell == selectedCell) {
                    if (null != listener) {
                        // Selected, active, trigger cells in selectable mode are deselected: the
                        // panel hides without onDismiss2 and reports onItemDeselected. Otherwise
                        // hide(true) calls onDismiss2 after the animation and onItemSelected is
                        // reported. With no listener, a second tap changes only the selection.
                        if (selectedCell.isActive() && selectedCell.isTrigger() && selectable) {
                            hide(false);
                            listener.onItemDeselected(selectedCell.getGroupId());
                        } else {
                            hide(true);
                            listener.onItemSelected(selectedCell.getGroupId());
                        }
                    }
                } else {
                    // A first tap on a different live cell goes to the subclass hook with the
                    // cell's count and label; the panel stays open.
                    onItemSelected(cell.getCount(), cell.getLabel());
                }
            } else {
                onItemSelected(-1, null);
            }

            // visual selection
            selectedCell = cell;
            gridModel.setSelection(p);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Posts to the main looper, so any thread may call it; a null id is ignored.
     */
    public void setCurrentStep(final Integer id) {

        if (id == null) {
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (gridModel != null && adapter != null) {
                        gridModel.setSelectedId(id);
                        adapter.notifyDataSetChanged();
                        // The position is looked up after setSelectedId, then scrolled to.
                        Point p = gridModel.getPosition(id);
                        scrollToPoint(p);
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            }
        });


    }


    /**
     * Sets the node's state in the model and refreshes the adapter; does nothing without a model.
     */
    public void updateItem(Integer id, int state) {
        if (gridModel != null) {
            gridModel.setNodeState(id, state);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears the selection after showing, so the first tap after reopening goes to the subclass
     * hook, not the second-tap branch.
     */
    public void show() {
        super.show();
        if ((gridModel != null) && (adapter != null)) {
            gridModel.setSelection(null);
            adapter.notifyDataSetChanged();
        }
        selectedCell = null;
    }

    @Override
    public void onOrientationChanged() {
        super.onOrientationChanged();
        // Rebuilds the whole grid: the content area is emptied, including any connected-campaign
        // banner, and scrollOffset restarts.
        createGridView(getContext());
    }


    /**
     * A null promotion is ignored. The content area is cleared; SWT then gets a banner and a new
     * grid, other types only a banner, and a null type leaves the area empty.
     */
    public void setConnectedPromotion(WMPromotionObject promo) {
        if (promo == null) {
            return;
        }

        clearConnectedViews();

        ModeTypes.ExperienceType type = promo.getCls();
        if (type != null) {
            switch (type) {
                case SWT: {
                    showConnectedCampaign(getContext(), promo);
                    setupPromotion(getContext(), promo);

                    // pass the connected campaign name to the grid decoration
                    if(recyclerView!=null && recyclerView.getItemDecorationCount()>0){
                        ((WalkThruDecoration)recyclerView.getItemDecorationAt(0)).setHint(promo.getName());
                        // The decoration at index 0 is the WalkThruDecoration that createGridView
                        // added.
                        recyclerView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    break;
                }
                case SURVEY:
                default:
                    showConnectedCampaign(getContext(), promo);
                    break;

            }
        }
    }
}
