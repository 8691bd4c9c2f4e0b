/*
 * Creates and attaches the views for a promotion. createViews picks a root view and content group,
 * sizes layout params from them and builds the view class matching the promotion type. It adds the
 * first view to the content group above its highest elevation and adds any extra view, the
 * walkthrough mask, to the content group of the root at index size - 2 of the root list.
 * setupAccessibility, used for plain promotions and native surveys, hides app content from
 * accessibility and later focuses the promotion.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

class PromotionFactory {

    /**
     * Without an action bar the android.R.id.content child is preferred; with an action bar, or if
     * that lookup fails, the view itself is used as the group. A null view gives null.
     */
    private static ViewGroup findContentGroup(View view, boolean hasActionBar) {
        ViewGroup group = null;
        if (view != null && !hasActionBar) {
            group = (ViewGroup) view.findViewById(android.R.id.content);
        }
        return group == null ? (ViewGroup) view : group;
    }

    /**
     * Returns null when the type is missing or unsupported or no activity is current. Otherwise
     * index 0 is the main view and later entries are extras attached to another root; a view that
     * could not be attached because the content group is null still appears in the list.
     */
    static List<BasePromotionView> createViews(WMPromotionObject object, CtaEvent.CtaListener listener, DismissListener dismissListener) {
        BasePromotionView view = null;
        RelativeLayout.LayoutParams layoutParams;
        int topMargin = 0;
        ModeTypes.ExperienceType promotionType = object.getCls();
        if (promotionType == null) {
            Logger.error("Promotion has no type, can't create new instance of promotion view");
            return null;
        }
        Activity activity = SdkCore.getInstance().getCurrentActivity();
        if (activity == null) return null;
        View targetView = null;
        List<View> rootParents = ViewUtils2.getAllRootViews();
        View rootParent = ViewUtils2.getFrontRootView();
        // For a walkthrough step anchored to a live view, the target's own root replaces the
        // frontmost root, so the promotion goes into the window that holds the target.
        if ((promotionType == ModeTypes.ExperienceType.WALKTHROUGH || promotionType == ModeTypes.ExperienceType.SWT)) {
            PromotionFlow promotionFlow = (PromotionFlow) object;
            if (promotionFlow.isCurrentStepWT() && promotionFlow.getTarget() != null
                    && promotionFlow.getTarget().getView() != null) {
                targetView = promotionFlow.getTarget().getView();
                rootParent = promotionFlow.getTarget().getView().getRootView();
            }
        }
        Context context = rootParent != null ? rootParent.getContext() : activity;
        boolean hasActionBar = ViewUtils.hasActionBar(activity);
        boolean isWT = ViewUtils2.hasOffsetFrontView();
        ViewGroup contentGroup = null;
        if (rootParent != null) {
            contentGroup = findContentGroup(rootParent, hasActionBar);
        }
        Point size = ViewUtils2.getContentSize(contentGroup);
        if (hasActionBar) {
            topMargin = ViewUtils2.getStatusBarHeight(activity);
        }
        // With several roots and a content group whose context is not an Activity, the group's
        // visible rectangle gives both the size and the top margin, replacing the status bar
        // offset.
        if (!isWT && rootParents.size() > 1 && contentGroup != null &&
            !(contentGroup.getContext() instanceof Activity)) {
            Rect location = ViewLocator.getGlobalVisibleRect(contentGroup);
            size.x = location.width();
            size.y = location.height();
            topMargin = location.top;
        }
        if (isWT) {
            // When the target lives in the content group's root, the promotion is attached to the
            // parent of the target's topmost ancestor instead; the size then follows that group
            // and the top margin is dropped.
            if (targetView != null && contentGroup == targetView.getRootView()) {
                View externalView = ViewUtils2.getTopmostAncestor(targetView);
                if (externalView != null && externalView.getParent() instanceof ViewGroup) {
                    contentGroup = (ViewGroup) externalView.getParent();
                }
            }
            if (contentGroup != null) {
                size.x = contentGroup.getWidth();
                size.y = contentGroup.getHeight();
            }
            topMargin = 0;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size.x,
                size.y
        );
        // On API 23 and below a FrameLayout gets the offset as extra height instead of a top
        // margin: content of 1080 x 1800 with a 72-pixel margin gives params of 1080 x 1872.
        if (!(contentGroup instanceof FrameLayout) ||
            Build.VERSION.SDK_INT > 23) {
            params.topMargin = topMargin;
        } else {
            params = new RelativeLayout.LayoutParams(size.x, size.y + topMargin);
        }

        List<BasePromotionView> promotionViews = new ArrayList<>();

        switch (promotionType) {
            case PROMOTION:
                view = new InteractivePromotionView(context, params, object, listener);
                promotionViews.add(view);

                if (contentGroup != null) {
                    setupAccessibility(contentGroup, view, object);
                }

                break;
            case SWT:
            case WALKTHROUGH:
                final PromotionFlow flow = (PromotionFlow) object;
                Promotion component = flow.getCurrentStep();
                if (component != null) {
                    BasePromotionView basePromotionView;
                    // A walkthrough step shows a TooltipView when it has a tooltip and a
                    // FloatingPromotionView otherwise; a non-walkthrough step of the flow is shown
                    // as an InteractivePromotionView of that step alone.
                    if (flow.isCurrentStepWT()) {
                        if (component.hasTooltip()) {
                            basePromotionView = new TooltipView(context, params, object, listener);
                        } else {
                            basePromotionView = new FloatingPromotionView(context, params, object, listener);
                        }
                    } else {
                        basePromotionView = new InteractivePromotionView(context, params, component, listener);
                    }
                    basePromotionView.setListener(dismissListener);
                    view = basePromotionView;

                    if (isWT) {
                        ViewCompat.setElevation(view, 100.0F);
                    }
                    promotionViews.add(basePromotionView);
                }
                // The mask is built only with at least two roots, sized to the content group of
                // the root at index size - 2 or to the screen size by default, and kept only if
                // the step defines a mask component.
                if (isWT && flow.isCurrentStepWT()) {
                    if (rootParents.size() > 1) {
                        Point screenSize = ViewUtils2.getScreenSize();
                        Point size2 = ViewUtils2.getViewSizeOrDefault(
                                findContentGroup(rootParents.get(rootParents.size() - 2), hasActionBar), screenSize.x, screenSize.y);
                        layoutParams = new RelativeLayout.LayoutParams(size2.x, size2.y);
                        final MaskPromotionView maskView = new MaskPromotionView(context, object, layoutParams);
                        if (maskView.hasMask()) {
                            promotionViews.add(maskView);
                        }
                    }
                }

                break;
            case SURVEY:
                view = new ColorPromotionView(context, params, object, listener);
                promotionViews.add(view);

                break;
            case NATIVE_SURVEY:
                view = new SurveyPromotionView(context, params, object, listener);
                promotionViews.add(view);

                if (contentGroup != null) {
                    setupAccessibility(contentGroup, view, object);
                }

                break;
            case LAUNCHER:

                view = new ShadowPromotionView(context, params, object, listener);
                promotionViews.add(view);

                break;
            default:
                return null;
        }

        if (contentGroup != null && view != null) {
            // The view is lifted to one above the highest elevation ViewLocator reports for the
            // group, so it draws over existing children; Math.min keeps the value at most
            // Float.MAX_VALUE.
            float maxElevation = ViewLocator.getMaxElevation(contentGroup);
            if (maxElevation > ViewCompat.getElevation(view)) {
                ViewCompat.setElevation(view, Math.min(maxElevation + 1.0f, Float.MAX_VALUE));
            }
            contentGroup.addView(view);
        }

        if (promotionViews.size() > 1) {
            // Entries after index 0 go to the content group of the root at index size - 2, the
            // same root the mask was sized against, with the activity's content view as fallback;
            // with fewer than two roots they stay unattached.
            int exposedRootIndex = rootParents.size() - 2;
            for (int i = 1; i < promotionViews.size(); i++) {
                view = promotionViews.get(i);
                if (exposedRootIndex >= 0) {
                    View exposedRootParent = rootParents.get(exposedRootIndex);
                    ViewGroup exposedContentGroup = findContentGroup(exposedRootParent, hasActionBar);
                    if (exposedContentGroup == null) {
                        View decor = activity.getWindow().peekDecorView();
                        if (decor != null) {
                            exposedContentGroup = (ViewGroup) decor.findViewById(android.R.id.content);
                        }
                    }
                    if (exposedContentGroup != null) {
                        exposedContentGroup.addView(view);
                    }
                }
            }
        }
        return promotionViews;
    }

    /**
     * Acts only when the config enables accessibility and the session state is "enabled". It runs
     * before createViews adds the promotion, so child 0 is existing app content, whose subtree is
     * hidden from accessibility on API 19 and above; an empty group makes getChildAt return null
     * and the error is logged.
     */
    private static void setupAccessibility(final ViewGroup content, final BasePromotionView promotionView, final WMPromotionObject promotion) {
        try {
            AppDefinition config = SdkCore.getInstance().getConfig();
            if (config != null) {
                if (config
                        .isAccessibilityEnabled() && SessionManager.getInstance()
                        .getAccessibilityState()
                        .equals("enabled")) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        View v = content.getChildAt(0);
                        v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                    }

                    // Posted to the main looper with a 300 ms delay, so it runs after createViews
                    // has added the view; it then sends a focus event to the view ViewUtils finds
                    // for this promotion id.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                View v = ViewUtils.findAccessibilityFocusView(promotionView, promotion.getPromotionId());
                                if (v != null) {
                                    v.sendAccessibilityEvent(
                                            AccessibilityEvent.TYPE_VIEW_FOCUSED);
                                }
                            } catch (Exception e) {
                                Logger.error("failed to setImportantForAccessibility " + e
                                        .getMessage());
                            }
                        }
                    }, 300);
                }
            }
        } catch (Exception e) {
            Logger.error("failed to setImportantForAccessibility " + e.getMessage());
        }
    }
}
