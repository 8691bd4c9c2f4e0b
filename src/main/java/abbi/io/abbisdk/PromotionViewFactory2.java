/*
 * Turns a WidgetGroup from a promotion into an Android view tree, choosing the layout from the
 * group's type string. List groups become a DividerRecyclerView fed by PromotionAdapter or
 * CompletionProgressAdapter, carousels become a PromotionPager with a PromotionPagerAdapter, and
 * the remaining types become a RelativeLayout whose children are built one by one through
 * PromotionViewFactory.createView. Each builder first applies the group's parsed ViewStyle with
 * PromotionViewFactory.applyBackground, then reads that view's layout params back to pass on to
 * children or adapters. Any exception raised while building is logged and yields a null view.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

/**
 * Helper class for creating Android Views from WM promotions objects.
 */
public class PromotionViewFactory2 {

    /**
     * The cast to WidgetGroup fails for a non-group element. Like every other failure here, it is
     * caught and turns into a null result, so callers must handle null.
     */
    public static View createView(Context context, WMPromotionObject promotion, MessageElement messageElement, RelativeLayout.LayoutParams parentParams, final CtaEvent.CtaListener ctaListener) {
        View createdView = null;
        try {
            WidgetGroup group = (WidgetGroup) messageElement;
            ViewStyle styles = ViewStyleParser.parseViewStyle(group.getStyle());
            // A null group type becomes "" so the String switch cannot throw on null, and the
            // default container is used.
            String tag = "";
            if (group.getGroupType() != null) {
                tag = group.getGroupType();
            }
            switch (tag) {
                // These three item types share one builder.
                case "list-item":
                case "onboarding-list-item":
                case "list-header":
                    createdView = buildListItem(context, promotion, group, parentParams,ctaListener,styles);
                    break;
                case "list":
                    createdView = buildList(context, promotion, group, parentParams,ctaListener,styles);
                    break;
                case "onboarding-list":
                    createdView = buildOnboardingList(context, promotion, group, parentParams,ctaListener,styles);
                    break;
                case "survey-item":
                    createdView = buildSurveyItem(context, promotion, group, parentParams,ctaListener,styles);
                    break;
                case "carousel":
                    createdView = buildCarousel(context, promotion, group, parentParams,ctaListener,styles);
                    break;
                default:
                    // Any other type or no type: a plain RelativeLayout with each child built by
                    // the shared factory and added in list order.
                    final RelativeLayout container = new RelativeLayout(context);
                    PromotionViewFactory.applyBackground(container, parentParams, styles);
                    List<MessageElement> childList = group.getWidgets();
                    if(childList != null) {
                        for (MessageElement child : childList) {
                            container.addView(PromotionViewFactory.createView(context, promotion, child, (RelativeLayout.LayoutParams) container.getLayoutParams(), false,ctaListener));
                        }
                    }
                    createdView = container;
                    break;
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return createdView;
    }

    /**
     * Lays out an optional text view and a horizontal ProgressBar above a RecyclerView. The
     * adapter receives both views, either of which may be null, together with the raw group style
     * JSON.
     */
    private static View buildOnboardingList(Context context, WMPromotionObject promotion, WidgetGroup groupWidget, RelativeLayout.LayoutParams parentParams,  final CtaEvent.CtaListener ctaListener,ViewStyle styles) {
        final RelativeLayout container = new RelativeLayout(context);
        PromotionViewFactory.applyBackground(container, parentParams, styles);
        container.setLayoutParams((RelativeLayout.LayoutParams) container.getLayoutParams());

        TextView onboardingText = null;
        ProgressBar progressBar = null;
        int bar_offset = 0;
        boolean show =false;
        boolean showText = false;
        try {
            // Missing progressBar settings leave show, showText and bar_offset at false, false and
            // 0. A null style throws here and is only logged, so those defaults are kept.
            JSONObject progress = groupWidget.getStyle().optJSONObject("progressBar");
            if(progress != null) {
                show = progress.optBoolean("show");
                showText = progress.optBoolean("showText");
                bar_offset = progress.optInt("bar_offset");
            }
        }catch (Exception e) {
            Logger.error("failed to get progress Bar params "+ e.getMessage());
        }
        if(showText) {
            onboardingText = new TextView(context);
            // Fixed ids let the RecyclerView be placed BELOW these views inside the
            // RelativeLayout.
            onboardingText.setId(R.id.abbi_walk_onBoarding_text);
            container.addView(onboardingText);
        }

        if(show) {
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setId(R.id.abbi_walk_onBoarding_progressBar);
            container.addView(progressBar);
        }

        // The list wraps its content and is always pushed down by bar_offset, even when neither
        // header view exists; when both exist it goes below the progress bar.
        RelativeLayout.LayoutParams cuntainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        cuntainerParams.topMargin = bar_offset;
        if(progressBar != null) {
            cuntainerParams.addRule(RelativeLayout.BELOW, progressBar.getId());
        }else if(onboardingText != null) {
            cuntainerParams.addRule(RelativeLayout.BELOW, onboardingText.getId());
        }
        final DividerRecyclerView recyclerView = new DividerRecyclerView(context);
        // Failures in the divider and scrollbar setup, such as a null direction, are logged
        // without stopping the build.
        try {
            if (styles.getBorder() != null) {
                recyclerView.setDivider(styles.getBorder());
            }
            recyclerView.setVerticalScrollBarEnabled(true);
            // The scrollbar goes on the left only when the direction is exactly "rtl"; any other
            // value puts it on the right.
            recyclerView.setVerticalScrollbarPosition(!promotion.getDirection().equals("rtl") ? View.SCROLLBAR_POSITION_RIGHT : View.SCROLLBAR_POSITION_LEFT);
        } catch (Throwable e) {
            Logger.error(e.getMessage());
        }
        PromotionViewFactory.applyBackground(recyclerView, parentParams, styles);
        if(groupWidget.getWidgets() != null) {
            // The adapter is given the params that applyBackground left on the RecyclerView,
            // before they are replaced below.
            CompletionProgressAdapter adapter = new CompletionProgressAdapter(context, groupWidget.getWidgets(), promotion, (RelativeLayout.LayoutParams) recyclerView.getLayoutParams(), ctaListener,onboardingText,progressBar,groupWidget.getStyle());
            recyclerView.setAdapter(adapter);
        }
        // This replaces the applyBackground params with the wrap-content params carrying the BELOW
        // rule and top margin.
        recyclerView.setLayoutParams(cuntainerParams);
        container.addView(recyclerView);
        return container;
    }

    /**
     * Same RecyclerView setup as the onboarding list, but returned directly, with no header views
     * and with the layout params from applyBackground left in place.
     */
    private static View  buildList(Context context, WMPromotionObject promotion, WidgetGroup groupWidget,RelativeLayout.LayoutParams parentParams,final CtaEvent.CtaListener ctaListener,ViewStyle styles) {
        final DividerRecyclerView recyclerView = new DividerRecyclerView(context);
        try {
            if (styles.getBorder() != null) {
                recyclerView.setDivider(styles.getBorder());
            }
            recyclerView.setVerticalScrollBarEnabled(true);
            recyclerView.setVerticalScrollbarPosition(!promotion.getDirection().equals("rtl") ? View.SCROLLBAR_POSITION_RIGHT : View.SCROLLBAR_POSITION_LEFT);
    } catch (Throwable e) {
        Logger.error(e.getMessage());
    }
        PromotionViewFactory.applyBackground(recyclerView, parentParams, styles);
        // With no child widgets no adapter is set, and the list stays empty.
        if(groupWidget.getWidgets() != null) {
            PromotionAdapter adapter = new PromotionAdapter(context, groupWidget.getWidgets(), promotion, (RelativeLayout.LayoutParams) recyclerView.getLayoutParams(), ctaListener);
            recyclerView.setAdapter(adapter);
        }
        return recyclerView;
    }

    /**
     * Builds a row container whose children are each created by the shared factory. Each child
     * then gets its own parsed style applied with applyBackground against the container's params,
     * and null children are skipped.
     */
    private static View  buildListItem(Context context, WMPromotionObject promotion, WidgetGroup groupWidget,RelativeLayout.LayoutParams parentParams,final CtaEvent.CtaListener ctaListener,ViewStyle styles) {
        final RelativeLayout container = new RelativeLayout(context);
        PromotionViewFactory.applyBackground(container, parentParams, styles);
        RelativeLayout.LayoutParams cuntainerParams = (RelativeLayout.LayoutParams)container.getLayoutParams();
        // Any margins on these params are cleared to 0 before they are assigned back to the
        // container.
        cuntainerParams.setMargins(0,0,0,0);
        container.setLayoutParams(cuntainerParams);
        List<MessageElement> childList = groupWidget.getWidgets();
        if(childList != null) {
            for (MessageElement messageElement : childList) {
                ViewStyle childStyle = ViewStyleParser.parseViewStyle(messageElement.getStyle());
                View childView = PromotionViewFactory.createView(context, promotion, messageElement, (RelativeLayout.LayoutParams) container.getLayoutParams(), false, ctaListener);
                if(childView !=null) {
                    PromotionViewFactory.applyBackground(childView, (RelativeLayout.LayoutParams) container.getLayoutParams(), childStyle);
                    container.addView(childView);
                }
            }
        }
        return container;
    }

    private static View  buildSurveyItem(Context context, WMPromotionObject promotion, WidgetGroup groupWidget,RelativeLayout.LayoutParams parentParams,CtaEvent.CtaListener ctaListener,ViewStyle styles) {
        final RelativeLayout container = new RelativeLayout(context);
        PromotionViewFactory.applyBackground(container, parentParams, styles);

        List<MessageElement> childList = groupWidget.getWidgets();
        if(childList != null) {
            for (MessageElement messageElement : childList) {
                if(messageElement instanceof InputWidget) {
                    // Input children take the group's CTA id before they are built, so their CTA
                    // matches the survey item; other children are built unchanged.
                    messageElement.setCtaId(groupWidget.getCtaId());
                }
                container.addView(PromotionViewFactory.createView(context, promotion, messageElement, (RelativeLayout.LayoutParams)container.getLayoutParams(), false, ctaListener));
            }
        }
        return container;
    }

    /**
     * The group must be a CarouselWidget, or the cast throws and createView returns null. The
     * pager is added to the container before its adapter is set, and both receive the promotion's
     * direction.
     */
    private static View  buildCarousel(Context context, WMPromotionObject promotion, WidgetGroup groupWidget,RelativeLayout.LayoutParams parentParams,final CtaEvent.CtaListener ctaListener,ViewStyle styles){
        final RelativeLayout container = new RelativeLayout(context);
        PromotionViewFactory.applyBackground(container, parentParams, styles);
        CarouselWidget carouselWidget = (CarouselWidget) groupWidget;
        final PromotionPager mViewPager = new PromotionPager(context, promotion.getDirection(), carouselWidget,ctaListener);

        container.addView(mViewPager);
        // Without child widgets the pager has no adapter.
        if(carouselWidget.getWidgets() != null) {
            PromotionPagerAdapter pagerAdapter = new PromotionPagerAdapter(context, carouselWidget.getWidgets(), promotion, (RelativeLayout.LayoutParams) container.getLayoutParams(), ctaListener,promotion.getDirection());
            mViewPager.setAdapter(pagerAdapter);
        }
        return container;
    }

}
