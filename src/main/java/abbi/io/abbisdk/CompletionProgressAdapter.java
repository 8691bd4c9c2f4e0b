/*
 * Builds the rows of an onboarding checklist promotion, marks which rows are already done, and
 * styles a percentage label and a progress bar from that count. The constructor lays the optional
 * progressBar style keys over fixed defaults. It counts the items whose group type is
 * onboarding-list-item and asks GoalsManager whether each item's completionGoal is met; an item
 * with a met goal is flagged, counted and reported as a goal event. The label and bar are then
 * styled from those counts. When RecyclerView asks for a holder, the view type is used as the item
 * index, and completed rows get a struck-through, faded title and the done icon.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CompletionProgressAdapter extends PromotionAdapter {
    private RelativeLayout.LayoutParams layoutParams;
    private Context context;
    private WMPromotionObject promotion;
    private CtaEvent.CtaListener listener;
    private List<MessageElement> items;
    private int onboardingCount = 0;
    private int completedCount = 0;

    /**
     * Parallel to items by index: entry i says whether item i's completion goal was met. It is
     * read by createPromotionViewHolder.
     */
    private List<Boolean> completedFlags;

    public CompletionProgressAdapter(Context context, List<MessageElement> items, WMPromotionObject promotion, RelativeLayout.LayoutParams layoutParams, CtaEvent.CtaListener listener, TextView textView, ProgressBar progressBar, JSONObject promotionStyle) {
        super(context, items, promotion, layoutParams, listener);
        this.context = context;
        this.promotion = promotion;
        this.layoutParams = layoutParams;
        this.listener = listener;
        this.items = items;
        // The argument is only a capacity hint; the list stays empty until the loop below adds one
        // entry per item.
        this.completedFlags = new ArrayList<>(this.items.size());

        // Defaults used when the style has no progressBar object. If the object is present,
        // each missing key keeps its default.
        String progressBackgroundColor = "#C2EDD1";
        String completedProgressColor = "#00A132";
        String progressBarHeight = "8px";
        String progressTextColor = "#000000";
        String progressFontSize = "16px";
        String progressFontFamily = "";

        try {
            // optJSONObject returns null when the key is absent, so the defaults stay. A null
            // promotionStyle throws here; the catch logs it and the defaults are kept.
            JSONObject progressBarJson = promotionStyle.optJSONObject("progressBar");
            if(progressBarJson != null) {
                progressBackgroundColor = progressBarJson.optString("background-color", progressBackgroundColor);
                completedProgressColor = progressBarJson.optString("color", completedProgressColor);
                progressBarHeight = progressBarJson.optString("height", progressBarHeight);
                JSONObject textStyle = progressBarJson.optJSONObject("textProperties");
                if (textStyle != null) {
                    progressTextColor = textStyle.optString("color", progressTextColor);
                    progressFontSize = textStyle.optString("font-size", progressFontSize);
                    progressFontFamily = textStyle.optString("font-family", progressFontFamily);
                }
            }
        }
        catch (Exception e){
            Logger.error("failed to get progress Bar params " + e.getMessage());
        }

        String groupType = null;
        if(items != null) {
            for (int i = 0; i < items.size(); i++) {
                // Reset on every pass so that an item that is not a group does not inherit the
                // previous item's type.
                groupType = null;
                if (items.get(i) instanceof WidgetGroup && ((WidgetGroup) items.get(i)).getGroupType() != null) {
                    groupType = ((WidgetGroup) items.get(i)).getGroupType();
                }

                // Only onboarding-list-item groups add to this denominator, while completedCount
                // below counts any item with a met goal. The two values become the bar's max and
                // its progress.
                if (groupType != null && groupType.equals("onboarding-list-item")) {
                    onboardingCount++;
                }
            }
        }
        if(items != null) {
            for (int i = 0; i < items.size(); i++) {
                // Every item gets an entry in completedFlags; an item without a style is marked
                // not completed.
                JSONObject itemStyle = (items.get(i) != null && items.get(i).getStyle() != null) ? items.get(i).getStyle() : null;
                if (itemStyle != null) {
                    String completionGoal = itemStyle.optString("completionGoal", "");
                    // A missing completionGoal is passed as an empty string. A positive count of
                    // valid goal attributes is treated as completion.
                    if (GoalsManager.getInstance().countValidGoalAttributes(completionGoal, "any", null, null, null) > 0) {
                        // add(i, ...) appends, because at this point the list holds exactly i
                        // entries.
                        completedFlags.add(i, true);
                        String currentWidgetUuid = (items.get(i) != null && items.get(i).getUuid() != null) ? items.get(i).getUuid() : null;
                        if (currentWidgetUuid != null) {
                            // The goal event is sent for each completed item that has a uuid,
                            // every time the adapter is constructed.
                            GoalsManager.getInstance().sendObGoalEvent(promotion.getPromotionId(), completionGoal, currentWidgetUuid);
                        }
                        completedCount++;
                    } else {
                        completedFlags.add(i, false);
                    }
                } else {
                    completedFlags.add(i, false);
                }
            }
        }
        // The label and the bar are each styled only when the caller supplies them.
        if(textView != null)
            styleLabel(context, textView, progressTextColor, progressFontSize, progressFontFamily);
        if(progressBar != null)
            styleProgressBar(progressBar, textView, progressBackgroundColor, completedProgressColor, progressBarHeight);
    }

    private void styleLabel(Context context, TextView tv, String progressTextColor, String progressFontSize, String progressFontFamily) {
        // The label is centered horizontally; the bar is placed below it when it exists.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tv.setLayoutParams(params);
        // Integer percentage: 3 completed out of 4 gives 300/4 = 75%. An onboardingCount of 0
        // shows 0%.
        tv.setText("Completed " + (onboardingCount > 0 ? ((completedCount*100)/onboardingCount) : 0) + "%");
        tv.setTextColor(Color.parseColor(progressTextColor));
        // The parsed font size goes through dpToPx and is then applied as SP units.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils2.dpToPx((double) ViewUtils.parseDimension("fontSize", progressFontSize, 1)));

        try {
            // An empty font family keeps the TextView's default typeface.
            if (TextUtils.isEmpty(progressFontFamily) == true)
                return;

            Typeface titleTypeface = FontCache.getInstance().getTypeface(context, progressFontFamily);
            tv.setTypeface(titleTypeface);

        } catch (Exception e) {
            Logger.info("==ERR Failed to apply custom font [" + progressFontFamily + "] ==> Default Font" + e.getLocalizedMessage());
        }
    }

    private void styleProgressBar(ProgressBar progressBar, TextView textView, String progressBackgroundColor, String completedProgressColor, String progressBarHeight) {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewUtils.parseDimension("height",progressBarHeight, 1));
        if(textView != null) {
            params.addRule(RelativeLayout.BELOW, textView.getId());
        }

        // The bar is scaled vertically against a base of 14, so a parsed height of 7 gives a scale
        // of 0.5.
        float scaleValue =  ViewUtils.parseDimension("height",progressBarHeight, 1)/14.0f;
        progressBar.setScaleY(scaleValue);
        progressBar.setLayoutParams(params);
        // The max is the onboarding item count and the progress is completedCount, so 3 of 4 fills
        // three quarters. ProgressBar clamps progress to the max if completedCount is larger.
        progressBar.setMax(onboardingCount);

        // Layer 0 is taken as the background and layer 2 as the progress fill, the layer order of
        // Android's horizontal progress drawable.
        LayerDrawable layerDrawable = (LayerDrawable)progressBar.getProgressDrawable();
        Drawable backgroundDrawable = layerDrawable.getDrawable(0);
        Drawable progressDrawable = layerDrawable.getDrawable(2);

        // SRC replaces the background layer with the solid color, while SRC_IN tints only the
        // pixels the progress layer draws.
        backgroundDrawable.setColorFilter(Color.parseColor(progressBackgroundColor), PorterDuff.Mode.SRC);
        progressDrawable.setColorFilter(Color.parseColor(completedProgressColor), PorterDuff.Mode.SRC_IN);
        // The progress starts at 0, so incrementing by completedCount sets it to that count.
        progressBar.incrementProgressBy(completedCount);

    }

    @Override
    public PromotionAdapter.ViewHolder createPromotionViewHolder(ViewGroup parent, int viewType) {

        // viewType is treated as the item's position in items, so each row is built from its own
        // item, and the same index reads completedFlags.
        View promotionView = PromotionViewFactory.createView(this.context, this.promotion, items.get(viewType), this.layoutParams, false, this.listener);

        // completed items get a struck-through, faded title and the "done" icon
        if(completedFlags.get(viewType).booleanValue() == true && promotionView instanceof RelativeLayout && ((RelativeLayout) promotionView).getChildAt(0) instanceof ButtonView) {

            // The row's first child is taken as the title button that receives the done styling.
            ButtonView button = (ButtonView)((RelativeLayout) promotionView).getChildAt(0);

            try {
                CharSequence text = button.getText();
                SpannableString spannableString = new SpannableString(text);
                // The cast runs before the instanceof test on the next line. An item that is not
                // an OnboardingListItem therefore throws here, and the catch skips the title
                // styling.
                ViewStyle doneStyle = ((OnboardingListItem) items.get(viewType)).getDoneStyle();
                // The title is struck through unless a done style exists and is not clickable.
                if(items == null || !(items.get(viewType) instanceof OnboardingListItem) || doneStyle == null || doneStyle.isClickable()) {
                    spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                button.setText(spannableString);

                OnboardingListItem listItem = (items != null && items.get(viewType) instanceof OnboardingListItem) ? ((OnboardingListItem) items.get(viewType)) : null;
                // The text color's alpha is scaled by the done style's scale, or by 0.5 when none
                // is set.
                float value = ((listItem) != null && listItem.getDoneStyle() != null && listItem.getDoneStyle().getScale() != null) ? listItem.getDoneStyle().getScale().floatValue(): 0.5f;
                button.setTextColor(ViewUtils2.scaleColorAlpha(button.getCurrentTextColor(), value));
            }
            catch (Exception e){
                Logger.error("failed to get done params " + e.getMessage());
            }

            try {

                // A group takes its icon style from its first child widget; any other item uses
                // its own style.
                JSONObject iconStyle = null;
                if (items != null) {
                    if (items.get(viewType) instanceof WidgetGroup) {
                        WidgetGroup listItemTemplate = (WidgetGroup) (items.get(viewType));
                        if (listItemTemplate.getWidgets() != null && listItemTemplate.getWidgets().size() > 0 && listItemTemplate.getWidgets().get(0).getStyle() != null) {
                            iconStyle  = listItemTemplate.getWidgets().get(0).getStyle().optJSONObject("icon");
                        }
                    }
                    else if(items.get(viewType) != null && items.get(viewType).getStyle() != null ){
                        iconStyle = items.get(viewType).getStyle().optJSONObject("icon");
                    }
                }
                if (iconStyle != null) {
                    String doneImgUrl = iconStyle.optString("doneUrl");
                    ImageLoader.getInstance().loadIcon(doneImgUrl, button);

                    if(items.get(viewType) instanceof WidgetGroup) {
                        WidgetGroup listItemTemplate = (WidgetGroup) (items.get(viewType));
                        if (listItemTemplate.getWidgets() != null && listItemTemplate.getWidgets().size() > 0) {
                            // A translated doneAccessibilityLabel is preferred; if it is empty,
                            // the icon style's label is used. When both are empty, the content
                            // description is left unchanged.
                            String translateableText = LanguageManager.getInstance().translate(listItemTemplate.getWidgets().get(0).getTranslatableFields(), "doneAccessibilityLabel");
                            String accessibilityLabelText = (TextUtils.isEmpty(translateableText)) ? iconStyle.optString("doneAccessibilityLabel") : translateableText;
                            if (!TextUtils.isEmpty(accessibilityLabelText)) {
                                button.setContentDescription(accessibilityLabelText);
                            }
                        }
                    }
                }
            }
            catch (Exception e){
                Logger.error("failed to get new img " + e.getMessage());
            }
        }

        return new PromotionAdapter.ViewHolder(promotionView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Routes RecyclerView through createPromotionViewHolder, passing the view type that serves
        // as the item index.
        return createPromotionViewHolder(viewGroup, i);
    }
}
