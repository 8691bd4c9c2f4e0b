/*
 * Builds the interactive form control for an input element, choosing a checkbox group, radio
 * group, text field or rating widget by the element's input type. Child options are created
 * through PromotionViewFactory.createView, then restyled with zero margins, right-to-left layout
 * when the promotion's direction is "rtl", and state-based tint colors. Every built widget is then
 * treated as a FormWidget and given its source element, its initial value, and a mandatory flag
 * and CTA id. It is also registered with the listener when that listener is a WidgetBinder. An
 * unknown type or any failure inside the try block yields null.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

public class WidgetFactory2 {
    /**
     * messageElement is cast to InputWidget outside the try block, so an element of any other type
     * throws ClassCastException to the caller instead of returning null.
     */
    @SuppressLint("RestrictedApi")
    public static View createWidget(Context context, WMPromotionObject notification, MessageElement messageElement, RelativeLayout.LayoutParams containerParams, CtaEvent.CtaListener ctaListener) {
        View returnView = null;
        InputWidget inputWidget = (InputWidget) messageElement;
        try {
            ViewStyle style = ViewStyleParser.parseViewStyle(inputWidget.getStyle());
            // A null input type is treated as an empty string so the switch does not throw.
            // Unmatched types leave returnView null.
            switch (inputWidget.getInputType() != null ? inputWidget.getInputType() : "") {
                case "checkbox":
                    CheckboxGroupWidget checkboxGroupWidget = new CheckboxGroupWidget(context);
                    checkboxGroupWidget.setOrientation(LinearLayout.VERTICAL);
                    PromotionViewFactory.applyBackground(checkboxGroupWidget, containerParams, style);
                    if (inputWidget.getChildren() != null) {
                        for (MessageElement element : inputWidget.getChildren()) {
                            // Each child view is cast to a checkbox. A child of another view type
                            // throws, and the catch below then returns null for the whole group.
                            // Children for which createView returns null are skipped.
                            android.support.v7.widget.AppCompatCheckBox checkBox = (android.support.v7.widget.AppCompatCheckBox) PromotionViewFactory.createView(context, notification, element,
                                    (RelativeLayout.LayoutParams) checkboxGroupWidget.getLayoutParams(), false, ctaListener);
                            if (checkBox != null) {
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) checkBox.getLayoutParams();
                                // Margins are zeroed so the options stack flush inside the
                                // vertical group. This cast assumes createView gave the child
                                // RelativeLayout parameters.
                                layoutParams.setMargins(0, 0, 0, 0);
                                checkBox.setLayoutParams(layoutParams);
                                checkBox.setEnabled(true);
                                // A layout direction of 1 is View.LAYOUT_DIRECTION_RTL, which puts
                                // the box on the right of its label.
                                if (notification.getDirection().equals("rtl")) {
                                    android.support.v4.view.ViewCompat.setLayoutDirection(checkBox, 1);
                                }
                                // The style's animation entry is used as a color scheme. Checked
                                // boxes default to blue and unchecked boxes to white.
                                // Color.parseColor throws on an unparsable color, which fails the
                                // whole widget.
                                ColorScheme animationStyle = style.getAnimation();
                                if (animationStyle != null) {
                                    int checkedColor = !TextUtils.isEmpty(animationStyle.getOnColor()) ? Color.parseColor(animationStyle.getOnColor()) : Color.BLUE;
                                    int uncheckedColor = !TextUtils.isEmpty(animationStyle.getOffColor()) ? Color.parseColor(animationStyle.getOffColor()) : Color.WHITE;
                                    // Color lists are matched in order: the first entry matches
                                    // any state that is not checked, and the second matches the
                                    // checked state.
                                    ColorStateList colorStateList = new ColorStateList(
                                            new int[][]{
                                                    new int[]{-android.R.attr.state_checked},
                                                    new int[]{android.R.attr.state_checked}
                                            },
                                            new int[]{
                                                    uncheckedColor,
                                                    checkedColor
                                            }
                                    );

                                    checkBox.setSupportButtonTintList(colorStateList);
                                }
                                checkboxGroupWidget.addCheckBox(checkBox);
                            }
                        }
                    }

                    checkboxGroupWidget.setMandatory(inputWidget.isMandatory());
                    checkboxGroupWidget.setCtaId(inputWidget.getCtaId());
                    returnView = checkboxGroupWidget;
                    break;

                case "radio":
                    RadioWidget radioWidget = new RadioWidget(context);
                    radioWidget.setOrientation(RadioGroup.VERTICAL);
                    PromotionViewFactory.applyBackground(radioWidget, containerParams, style);
                    if (inputWidget.getChildren() != null) {
                        for (MessageElement element : inputWidget.getChildren()) {
                            AppCompatRadioButton radioButton = (AppCompatRadioButton) PromotionViewFactory.createView(context, notification, element,
                                    (RelativeLayout.LayoutParams) radioWidget.getLayoutParams(), false, ctaListener);
                            if (radioButton != null) {
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) radioButton.getLayoutParams();
                                layoutParams.setMargins(0, 0, 0, 0);
                                radioButton.setLayoutParams(layoutParams);
                                radioButton.setEnabled(true);
                                if (notification.getDirection().equals("rtl")) {
                                    android.support.v4.view.ViewCompat.setLayoutDirection(radioButton, 1);
                                }
                                ColorScheme animationStyle = style.getAnimation();
                                if (animationStyle != null) {
                                    int checkedColor = !TextUtils.isEmpty(animationStyle.getOnColor()) ? Color.parseColor(animationStyle.getOnColor()) : Color.BLUE;
                                    int uncheckedColor = !TextUtils.isEmpty(animationStyle.getOffColor()) ? Color.parseColor(animationStyle.getOffColor()) : Color.WHITE;


                                    ColorStateList colorStateList = new ColorStateList(new int[][]{
                                            new int[]{-android.R.attr.state_checked},
                                            new int[]{android.R.attr.state_checked}
                                    }, new int[]{
                                            uncheckedColor,
                                            checkedColor
                                    });

                                    radioButton.setSupportButtonTintList(colorStateList);
                                }
                                // Radio buttons are added as direct children, so the RadioGroup
                                // keeps at most one of them selected.
                                radioWidget.addView(radioButton);
                            }
                        }
                    }

                    radioWidget.setMandatory(inputWidget.isMandatory());
                    radioWidget.setCtaId(inputWidget.getCtaId());
                    returnView = radioWidget;
                    break;

                case "text":
                    TextInputWidget textInputWidget = new TextInputWidget(context);
                    PromotionViewFactory.applyBackground(textInputWidget, containerParams, style);
                    // fillTextView supplies the field's text and styling. The focus and enabled
                    // flags are set afterwards, so the field accepts typing.
                    PromotionViewFactory.fillTextView(context, textInputWidget, inputWidget, style, notification, containerParams, false, ctaListener);
                    textInputWidget.setEnabled(true);
                    textInputWidget.setFocusableInTouchMode(true);
                    textInputWidget.setCtaId(inputWidget.getCtaId());
                    if (!TextUtils.isEmpty(inputWidget.getHint())) {
                        // The translated "placeholder" value wins when present. Otherwise the hint
                        // from the element is shown. Nothing is set when the element has no hint.
                        String translatedHint = LanguageManager.getInstance().translate(inputWidget.getTranslatableFields(), "placeholder");
                        textInputWidget.setHint(!TextUtils.isEmpty(translatedHint) ? translatedHint : inputWidget.getHint());
                    }
                    if (!TextUtils.isEmpty(style.getAction())) {
                        // The style's action value is used as the hint text color.
                        textInputWidget.setHintTextColor(Color.parseColor(style.getAction()));
                    }
                    textInputWidget.setMandatory(inputWidget.isMandatory());
                    returnView = textInputWidget;
                    break;

                case "rate":
                    RatingWidget ratingWidget = new RatingWidget(context);
                    PromotionViewFactory.applyBackground(ratingWidget, containerParams, style);
                    // Width and height come from the style's translation values. When those are
                    // absent, parseDimension falls back to the widget's current layout width and
                    // height.
                    ratingWidget.setupView(inputWidget.getTitle(), inputWidget.getMinValue(), inputWidget.getMaxValue(),
                            ViewUtils.parseDimension("width", style.getTranslationX(), ratingWidget.getLayoutParams().width),
                            ViewUtils.parseDimension("height", style.getTranslationY(), ratingWidget.getLayoutParams().height), style);
                    ratingWidget.setMandatory(inputWidget.isMandatory());
                    ratingWidget.setCtaId(inputWidget.getCtaId());
                    returnView = ratingWidget;
                    break;
            }
            if (returnView != null) {
                // Every branch builds a class that implements FormWidget, and this cast relies on
                // that.
                FormWidget formWidget = (FormWidget) returnView;
                formWidget.setWidget(inputWidget);
                // An initial value is applied only when the element supplies one; otherwise the
                // widget keeps its default state.
                if (inputWidget.getValue() != null) {
                    formWidget.setValue(inputWidget.getValue());
                }
                // Only a WidgetBinder is told about new widgets, so it can collect them for form
                // submission.
                if (ctaListener instanceof WidgetBinder) {
                    ((WidgetBinder) ctaListener).registerFormWidget(formWidget);
                }
            }
        } catch (Exception e) {
            // A failure before any branch assigns returnView yields null. A failure in the
            // FormWidget setup after assignment still returns the built view, which may then be
            // incompletely configured.
            Logger.error(e.getMessage());
        }

        return returnView;
    }
}
