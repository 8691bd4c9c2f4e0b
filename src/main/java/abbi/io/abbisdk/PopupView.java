/*
 * Builds and drives a panel that slides down from above the screen to describe one captured step,
 * with a dimmed full-screen backdrop attached to the current activity's decor view while it is
 * open. The constructor assembles the view tree once. showStep fills the labels from a
 * CaptureItem. show and hide animate the panel's translationY and the backdrop's alpha together
 * over 300 ms. For wait steps, a Handler-driven runnable counts ticks into secondsLeft and
 * rewrites the screen value as a countdown. The editing flag and the listener track open state:
 * show sets the flag and reports true, while hide, and dismiss while editing, call onDismissed,
 * which clears the flag, stops the timer and reports false.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class PopupView extends RelativeLayout {

    /**
     * Used to construct every child view and the close button's images.
     */
    private Context context;

    /**
     * Holds the header block and the step text block. Its measured height sets how far hide slides
     * the panel up, and its id is the anchor the close button is placed below.
     */
    private LinearLayout mainLayout;
    /**
     * Full-screen dimming layer that lives in the activity's decor view, not inside this view.
     * show adds it; it is removed at the end of the hide animation or directly in dismiss.
     */
    private RelativeLayout editBackground;
    /**
     * True from show until onDismissed runs; isShowing returns it and dismiss acts only while it
     * is set.
     */
    private boolean editing = false;
    /**
     * Header title that showStep sets to the one-based step number.
     */
    private TextView stepLabel;
    private TextView walkThruValue;
    private TextView screenLabel;
    private TextView screenValue;
    private TextView stepTextLabel;
    private TextView stepTextValue;
    private TextView typeBadge;
    private ImageButton closeButton;

    /**
     * Rounded background shared with typeBadge, kept as a field so showStep can recolor it for
     * each step state.
     */
    private GradientDrawable badgeDrawable;

    /**
     * May be null; every call on it is guarded.
     */
    private VisibilityListener listener;

    /**
     * Non-null only while a wait-step countdown runs. It is set back to null after
     * removeCallbacks, and the runnable reposts itself only while it is non-null.
     */
    Handler handler;
    /**
     * A rising tick count, not a count of remaining seconds: it starts from the step's getLevel
     * value and grows by one per 500 ms run, and formatTime turns it into the time left.
     */
    private int secondsLeft = 0;
    /**
     * Runs on the handler's thread every 500 ms and reposts itself until the handler is cleared;
     * each run adds one tick, so two runs use up one displayed second.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                secondsLeft++;
                if (screenValue != null) {
                    screenValue.setText(formatTime(secondsLeft));
                }
                // Because reposting checks handler, clearing it in showStep or onDismissed also
                // keeps a run already in progress from scheduling another.
                if (handler != null) {
                    handler.postDelayed(timerRunnable, 500);
                }
            } catch (Exception e) {
                // An exception before the repost ends the countdown, since the runnable is not
                // rescheduled.
                Logger.error(e.getMessage());
            }
        }
    };

    // The counter advances every 500 ms; shows what is left of a 300-second wait.
    private String formatTime(int seconds) {
        // Worked values: 0 ticks gives 300, shown as 5:00; 10 ticks gives 295, shown as 4:55; 601
        // ticks gives -1 / 2, which Java truncates to 0.
        int remainingAfter300 = (600 - seconds) / 2;
        // From 602 ticks on the result is negative (602 gives -1), so it is held at 0 and the
        // display stays at 0:00.
        if (remainingAfter300 < 0) {
            remainingAfter300 = 0;
        }
        int mins = remainingAfter300 / 60;
        int secs = remainingAfter300 % 60;
        // Seconds are zero-padded, e.g. 65 gives 1:05.
        return String.format("%d:%02d", mins, secs);
    }

    /**
     * Chooses the text shown for a non-wait step: the element's name if non-empty, otherwise the
     * first non-empty widget of type "text" found by scanning tooltip and promotion components in
     * order. Returns an empty string when nothing matches, when the element is null, or on any
     * exception.
     */
    private String findStepText(CaptureItem step) {
        try {
            if (step.getElement() != null && !TextUtils.isEmpty(step.getElement().getName())) {
                return step.getElement().getName();
            }
            if (step.getElement() != null) {
                for (ElementComponent c : step.getElement().getComponents()) {
                    if (c.getType() == ElementComponent.ComponentType.COMPONENT_TYPE_TOOLTIP ||
                        c.getType() == ElementComponent.ComponentType.COMPONENT_TYPE_PROMOTION) {
                        int canvasId = c.getCanvasId();
                        // A component whose canvas entry is null is skipped and the scan moves on
                        // to the next component.
                        CanvasConfig config = step.getElement().getCanvas().get(canvasId);
                        if (config != null) {
                            List<MessageElement> elements = config.getWidgets();
                            if (elements != null) {
                                for (MessageElement el : elements) {
                                    // Only widgets whose type equals exactly "text" count; the
                                    // first one with non-empty text wins.
                                    if (el.getType().equals("text") && !TextUtils.isEmpty(el.getText())) {
                                        return el.getText();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during the scan is logged and the method falls through to the empty
            // string.
            Logger.error(e.getMessage());
        }
        return "";
    }

    /**
     * Shared teardown for hide and dismiss. It touches no views; each caller removes the backdrop
     * itself.
     */
    private void onDismissed() {
        editing = false;
        if (handler != null) {
            handler.removeCallbacks(timerRunnable);
            handler = null;
        }
        if (listener != null) {
            listener.onVisibilityChanged2(false);
        }
    }

    private void animateHide() {
        try {
            // Runs before the animation starts, so the listener hears false and the countdown
            // stops at once rather than after 300 ms.
            onDismissed();
            ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(editBackground, "alpha", 1f, 0f);
            fadeAnim.setDuration(300);

            // Slides up by the main layout's current height; if it has not been laid out yet,
            // getHeight is 0 and the panel does not move.
            ObjectAnimator moveAnim = ObjectAnimator.ofFloat(this, "translationY", -mainLayout.getHeight());
            moveAnim.setDuration(300);

            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(moveAnim).with(fadeAnim);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    Logger.debug("onAnimationEnd close edit");
                    // The backdrop is removed and the panel set to GONE only from the end
                    // callback, after both animations finish.
                    ViewUtils2.removeFromParent(editBackground);
                    PopupView.this.setVisibility(GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animatorSet.start();

        } catch (Exception e) {
            Logger.error(e.getMessage());
            // On failure the backdrop is still detached, so its full-screen click handler stops
            // catching touches over the activity.
            ViewUtils2.removeFromParent(editBackground);
        }
    }

    /**
     * setMainLayout builds the whole view tree before the listener is stored; nothing in that
     * build calls the listener.
     */
    public PopupView(Context context, VisibilityListener listener) {
        super(context);
        this.context = context;
        setMainLayout(context);
        this.listener = listener;
    }

    /**
     * Builds the translucent top block: a horizontal row where the step label takes the spare
     * width (weight 1) and the type badge sits at its end, centered. It assigns stepLabel,
     * badgeDrawable and typeBadge, which showStep writes later.
     */
    private LinearLayout createHeaderLayout() {
        LinearLayout headerLayout = new LinearLayout(context);
        headerLayout.setBackgroundColor(Color.parseColor(UiConstants.colorWhiteTransparent));
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        ViewCompat.setPaddingRelative(headerLayout, ViewUtils2.dpToPx(20), ViewUtils2.dpToPx(25), ViewUtils2.dpToPx(20), ViewUtils2.dpToPx(10));
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout headerRow = new LinearLayout(context);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        stepLabel = new TextView(context);
        stepLabel.setTextColor(Color.BLACK);
        stepLabel.setTextSize(24);
        LinearLayout.LayoutParams stepParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        stepParams.weight = 1;
        stepLabel.setLayoutParams(stepParams);
        headerRow.addView(stepLabel);

        // Starts magenta; showStep switches the color per step state.
        badgeDrawable = new GradientDrawable();
        badgeDrawable.setCornerRadius(10);
        badgeDrawable.setColor(Color.parseColor(UiConstants.colorMagenta));
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        badgeParams.gravity = Gravity.CENTER;
        typeBadge = new TextView(context);
        ViewUtils2.setViewBackground(typeBadge, badgeDrawable);
        typeBadge.setLayoutParams(badgeParams);
        typeBadge.setTextColor(Color.WHITE);
        typeBadge.setGravity(Gravity.CENTER);
        typeBadge.setTextSize(15);
        typeBadge.setPadding(ViewUtils2.dpToPx(10), ViewUtils2.dpToPx(5), ViewUtils2.dpToPx(10), ViewUtils2.dpToPx(5));
        typeBadge.setClickable(false);
        typeBadge.setFocusableInTouchMode(false);
        typeBadge.setFocusable(false);
        typeBadge.setTypeface(null, Typeface.BOLD);
        headerRow.addView(typeBadge);

        headerLayout.addView(headerRow);
        return headerLayout;
    }

    /**
     * Returns a vertical container whose first child is the walk-thru label and value row;
     * setMainLayout then appends the divider and the screen row to this same container.
     */
    private LinearLayout createWalkThruRow() {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = ViewUtils2.dpToPx(23);
        row.setLayoutParams(rowParams);

        LinearLayout wtRow = new LinearLayout(context);
        wtRow.setOrientation(LinearLayout.HORIZONTAL);
        wtRow.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView label = new TextView(context);
        label.setText("Walk-Thru:");
        label.setTextColor(Color.parseColor(UiConstants.colorGray2));
        label.setTextSize(15);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The label takes the spare width, leaving walkThruValue at its wrapped width on the
        // right.
        labelParams.weight = 1;
        label.setLayoutParams(labelParams);
        wtRow.addView(label);

        walkThruValue = new TextView(context);
        walkThruValue.setTextColor(Color.BLACK);
        walkThruValue.setTextSize(15);
        LinearLayout.LayoutParams valParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        walkThruValue.setLayoutParams(valParams);
        wtRow.addView(walkThruValue);

        row.addView(wtRow);
        return row;
    }

    /**
     * A 3 dp light gray bar placed 10 dp below the walk-thru row.
     */
    private RelativeLayout createDivider() {
        RelativeLayout divider = new RelativeLayout(context);
        divider.setBackgroundColor(Color.parseColor(UiConstants.colorLightGray));
        RelativeLayout.LayoutParams divParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, ViewUtils2.dpToPx(3));
        divParams.topMargin = ViewUtils2.dpToPx(10);
        divider.setLayoutParams(divParams);
        return divider;
    }

    /**
     * screenLabel and screenValue are kept as fields because showStep switches them between the
     * screen name and the countdown.
     */
    private LinearLayout createScreenRow() {
        LinearLayout scrRow = new LinearLayout(context);
        scrRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams scrParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        scrParams.bottomMargin = ViewUtils2.dpToPx(18);
        scrParams.topMargin = ViewUtils2.dpToPx(7);
        scrRow.setLayoutParams(scrParams);

        screenLabel = new TextView(context);
        screenLabel.setText("Screen:");
        screenLabel.setTextColor(Color.parseColor(UiConstants.colorGray2));
        screenLabel.setTextSize(15);
        LinearLayout.LayoutParams siParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The label's weight pushes screenValue to the right end of the row.
        siParams.weight = 1;
        screenLabel.setLayoutParams(siParams);
        scrRow.addView(screenLabel);

        screenValue = new TextView(context);
        screenValue.setTextColor(Color.BLACK);
        screenValue.setTextSize(15);
        LinearLayout.LayoutParams sv2Params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        screenValue.setLayoutParams(sv2Params);
        scrRow.addView(screenValue);

        return scrRow;
    }

    /**
     * White block with 7 dp elevation below the header. Both of its labels are rewritten by
     * showStep according to the step type.
     */
    private LinearLayout createStepTextRow() {
        LinearLayout stRow = new LinearLayout(context);
        stRow.setBackgroundColor(Color.WHITE);
        stRow.setOrientation(LinearLayout.VERTICAL);
        ViewCompat.setPaddingRelative(stRow, ViewUtils2.dpToPx(20), ViewUtils2.dpToPx(10), ViewUtils2.dpToPx(20), ViewUtils2.dpToPx(10));
        ViewCompat.setElevation((View) stRow, (float) ViewUtils2.dpToPx(7));
        stRow.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        stepTextLabel = new TextView(context);
        stepTextLabel.setText("Step text:");
        stepTextLabel.setTextColor(Color.BLACK);
        stepTextLabel.setTextSize(15);
        LinearLayout.LayoutParams stLabParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        stLabParams.bottomMargin = ViewUtils2.dpToPx(10);
        stepTextLabel.setLayoutParams(stLabParams);
        stRow.addView(stepTextLabel);

        stepTextValue = new TextView(context);
        stepTextValue.setTextColor(Color.BLACK);
        stepTextValue.setTextSize(18);
        LinearLayout.LayoutParams stValParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        stepTextValue.setLayoutParams(stValParams);
        stRow.addView(stepTextValue);

        return stRow;
    }

    /**
     * A 47 dp button anchored to the right and below the view with the main layout's id; the -22
     * dp top margin pulls it up so it overlaps that layout's bottom edge. setMainLayout assigns
     * that id before calling this.
     */
    private void addCloseButton() {
        closeButton = new ImageButton(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewUtils2.dpToPx(47), ViewUtils2.dpToPx(47));
        lp.setMargins(0, -ViewUtils2.dpToPx(22), ViewUtils2.dpToPx(22), 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.BELOW, R.id.abbi_walk_power_mode_square_layout);
        closeButton.setLayoutParams(lp);
        closeButton.setBackground(null);
        // View.setElevation exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            closeButton.setElevation(ViewUtils2.dpToPx(10));
        }
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        int size = ViewUtils2.dpToPx(40);
        circle.setSize(size, size);
        circle.setColor(Color.parseColor(UiConstants.colorDarkGray));
        ViewUtils2.setViewBackground(closeButton, circle);
        ImageLoader.getInstance().loadImageInto(ButtonStyles.closeIcon, closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the same hide animation as a tap on the backdrop.
                hide();
            }
        });
    }

    /**
     * Being clickable and focusable, the layer consumes touches meant for the activity behind the
     * panel, and any tap on it hides the panel. It starts INVISIBLE; show makes it visible at
     * alpha 0 and fades it in. A Z of 4 raises it above siblings with a lower Z.
     */
    private void createEditBackground() {
        editBackground = new RelativeLayout(context);
        editBackground.setBackgroundColor(Color.parseColor(UiConstants.colorShadow));
        LayoutParams bgParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        editBackground.setLayoutParams(bgParams);
        editBackground.setVisibility(INVISIBLE);
        editBackground.setClickable(true);
        editBackground.setFocusable(true);
        editBackground.setId(R.id.abbi_walk_power_mode_edit_background_layout);
        ViewCompat.setZ(editBackground, 4f);
        editBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("click on background in edit");
                hide();
            }
        });
    }

    /**
     * Assembly order matters: the walk-thru row receives the divider, is placed in the header,
     * then receives the screen row, so the header reads walk-thru, divider, screen. The main
     * layout holds the header and then the step text block.
     */
    private void setMainLayout(Context context) {
        mainLayout = new LinearLayout(context);
        mainLayout.setId(R.id.abbi_walk_power_mode_square_layout);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(params);
        ViewCompat.setElevation((View) mainLayout, (float) ViewUtils2.dpToPx(10));

        LinearLayout headerLayout = createHeaderLayout();
        LinearLayout walkThruRow = createWalkThruRow();
        walkThruRow.addView(createDivider());
        headerLayout.addView(walkThruRow);
        walkThruRow.addView(createScreenRow());
        mainLayout.addView(headerLayout);
        LinearLayout stepTextRow = createStepTextRow();
        mainLayout.addView(stepTextRow);

        addCloseButton();
        createEditBackground();

        addView(mainLayout);
        // Added after mainLayout, so it comes later in child order and draws on top where they
        // overlap.
        addView(closeButton);
        // Starts 300 dp above its resting place so that show can slide it down into view.
        this.setTranslationY(-ViewUtils2.dpToPx(300));
    }

    public void hide() {
        animateHide();
    }

    /**
     * Fills every label from one CaptureItem and picks one of two layouts: a wait step
     * (isStepType3) shows a countdown and the element name, any other step shows the element's
     * filter view and the text from findStepText. Any running countdown is stopped first, so
     * calling this again for a new step never leaves two timers.
     */
    public void showStep(CaptureItem itemInStack) {
        try {
            if (walkThruValue != null) {
                walkThruValue.setText(itemInStack.getName());
                // For these three prompt types the walk-thru value gets a suffix naming the
                // promotion. The value from getPromotionTime is the id passed to
                // findPromotionById; a missing promotion leaves the name empty, e.g. "Onboarding
                // (linked from )".
                if (itemInStack.getPromotionEvents() == PromptConfig.PromptType.LINKED_PROMOTION ||
                        itemInStack.getPromotionEvents() == PromptConfig.PromptType.CONNECT_TO_CAMPAIGN ||
                        itemInStack.getPromotionEvents() == PromptConfig.PromptType.SAFE_START) {
                    try {
                        WMPromotionObject promo = DataStore.getInstance().findPromotionById(itemInStack.getPromotionTime());
                        String promoName = promo != null ? promo.getName() : "";
                        String linkedText = itemInStack.getName() + " (linked from " + promoName + ")";
                        walkThruValue.setText(linkedText);
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                }
            }
            if (handler != null) {
                handler.removeCallbacks(timerRunnable);
                handler = null;
            }
            if (itemInStack.getElement() != null && itemInStack.getElement().isStepType3()) {
                if (screenLabel != null) {
                    screenLabel.setText("Wait for time out:");
                }
                if (stepTextLabel != null) {
                    stepTextLabel.setText("Wait for:");
                }
                // The countdown starts from getLevel rather than zero; e.g. a level of 100 gives
                // (600 - 100) / 2 = 250, shown as 4:10.
                secondsLeft = itemInStack.getLevel();
                if (screenValue != null) {
                    screenValue.setText(formatTime(secondsLeft));
                }
                if (stepTextValue != null) {
                    stepTextValue.setText(itemInStack.getElement().getName());
                }
                // Each wait step sets up a fresh handler. A timer started by an earlier call has
                // already been stopped above.
                handler = new Handler();
                handler.postDelayed(timerRunnable, 500);
            } else {
                if (screenLabel != null) {
                    screenLabel.setText("Screen:");
                }
                if (stepTextLabel != null && itemInStack.getElement() != null) {
                    // Says "Step name:" when the element has a name, because findStepText then
                    // returns that name; otherwise the text comes from a widget.
                    stepTextLabel.setText(TextUtils.isEmpty(itemInStack.getElement().getName()) ?
                            "Step text:" : "Step name:");
                }
                String stepText = findStepText(itemInStack);
                if (stepTextValue != null) {
                    stepTextValue.setText(stepText);
                }
                // With a null element the screen value keeps whatever the previous step put there.
                if (screenValue != null && itemInStack.getElement() != null) {
                    screenValue.setText(itemInStack.getElement().getFilterView());
                }
            }
            if (stepLabel != null) {
                // getPriority is zero-based here: priority 0 shows "Step 1".
                stepLabel.setText("Step " + (itemInStack.getPriority() + 1));
            }
            String step_type_text = null;
            if (itemInStack.getElement() != null) {
                // State 0 hides the badge, 1 shows a magenta "Modified Step" badge, and 2 or 3
                // show a light pink "New Step" badge. Any other state, or a null element, leaves
                // the badge as the previous step left it.
                switch (itemInStack.getElement().getState()) {
                    case 0:
                        if (typeBadge != null) {
                            typeBadge.setVisibility(INVISIBLE);
                        }
                        break;
                    case 1:
                        step_type_text = " Modified Step ";
                        if (badgeDrawable != null) {
                             badgeDrawable.setColor(Color.parseColor(UiConstants.colorMagenta));
                         }
                        ViewUtils2.setViewBackground(typeBadge, badgeDrawable);
                        break;
                    case 2:
                    case 3:
                        step_type_text = " New Step ";
                        if (badgeDrawable != null) {
                             badgeDrawable.setColor(Color.parseColor(UiConstants.colorPinkLight));
                         }
                        ViewUtils2.setViewBackground(typeBadge, badgeDrawable);
                        break;
                }
            }
            // The surrounding spaces in the text act as extra padding; the badge is made visible
            // only for states 1 to 3.
            if (typeBadge != null && step_type_text != null) {
                typeBadge.setText(step_type_text);
                typeBadge.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            // A failure is logged, and labels set before it keep their new values.
            Logger.error(e.getMessage());
        }
    }

    /**
     * Closes at once with no animation, only while editing. Unlike hide, it leaves the panel's
     * visibility and position unchanged.
     */
    public void dismiss() {
        if (editing && editBackground != null) {
            onDismissed();
            ViewUtils2.removeFromParent(editBackground);
        }
    }

    /**
     * The listener hears true before the animation starts. The panel slides to the offset
     * ViewUtils2.getStatusBarOffset gives for the current activity, while the backdrop fades from
     * 0 to 1.
     */
    public void show() {
        editing = true;
        if (listener != null) {
            listener.onVisibilityChanged2(true);
        }
        try {
            ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(editBackground, "alpha", 0f, 1f);
            fadeAnim.setDuration(300);

            ObjectAnimator moveAnim = ObjectAnimator.ofFloat(this, "translationY",
                    ViewUtils2.getStatusBarOffset(SdkCore.getInstance().getCurrentActivity()));
            moveAnim.setDuration(300);

            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(moveAnim).with(fadeAnim);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    Logger.debug("onAnimationStart open edit");
                    // Making the panel VISIBLE here undoes the GONE set at the end of an earlier
                    // hide.
                    PopupView.this.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            Activity currentActivity = SdkCore.getInstance().getCurrentActivity();
            if (currentActivity != null) {
                // The backdrop is attached to the current activity's decor before the fade; with
                // no current activity it is not attached.
                ViewUtils2.addViewToDecor(currentActivity, editBackground, true);
            }
            if (editBackground != null) {
                // Alpha is zeroed before the layer becomes visible, so it does not flash at full
                // opacity before the fade starts.
                editBackground.setAlpha(0f);
                editBackground.setVisibility(VISIBLE);
            }
            animatorSet.start();
        } catch (Exception e) {
            Logger.error(e.getMessage());
            // On failure the backdrop is detached again.
            ViewUtils2.removeFromParent(editBackground);
        }
    }

    public boolean isShowing() {
        return editing;
    }

    /**
     * Receives true from show and false from onDismissed.
     */
    public interface VisibilityListener {
        void onVisibilityChanged2(boolean visible);
    }
}
