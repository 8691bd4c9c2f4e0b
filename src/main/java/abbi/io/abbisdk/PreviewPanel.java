/*
 * Implements the preview panel, whose header swaps between two action buttons (refresh campaign,
 * stop preview) and a step view showing the selected step number and text. onItemSelected decides
 * which of the two occupies the inherited headerLayout, and createSlideAnimator performs the swap
 * by detaching one view and attaching the other. The inherited icon button opens a popup menu for
 * previewing another campaign or changing language, and dismiss also closes that menu. Orientation
 * changes reposition the step view and toggle its divider.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PreviewPanel extends WMPromotionListView {
	/**
	 * Step view built by createCloseBar; it and actionsLayout are never attached to headerLayout
	 * at the same time.
	 */
	private RelativeLayout headerLayout2;
	private PreviewListener listener;
	private TextView stepView, textView;
	private ImageView languageIcon;
	private ImageView previewIcon;
	private View divider;
	/**
	 * Keeps the current popup so a new click or dismiss can close it before another is created.
	 */
	private PopupMenu optionsMenu;

	public PreviewPanel(Context context, WMPromotionObject data, final PreviewListener listener, boolean isLandscape) {
		super(context, data, listener, isLandscape);
		this.listener = listener;

		List<ActionItem> items = new ArrayList<>();

		items.add(new ActionItem("REFRESH CAMPAIGN", ImageKeys.refreshCampaign, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh hides with true and stop with false; the flag is passed straight to the
				// inherited hide.
				hide(true);
				if (listener != null) {
					listener.onRefreshCampaign();
				}
			}
		}));

		items.add(new ActionItem("STOP PREVIEW", ImageKeys.stopPreview, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide(false);
				if (listener != null) {
					listener.onStopPreview();
				}
			}
		}));

		actionsLayout = createActionsLayout(context, items);
		headerLayout2 = createCloseBar(context);
		// Starts with the action buttons in the header, with the step view detached.
		createSlideAnimator(false);
		updatePadding();
		languageIcon = new ImageView(context);
		previewIcon = new ImageView(context);
		// These image views are never attached; they only hold the drawables reused as menu item
		// icons when the popup is built.
		ImageLoader.getInstance().loadImageInto(ImageKeys.languageIcon, languageIcon);
		ImageLoader.getInstance().loadImageInto(ImageKeys.previewIcon, previewIcon);
	}

	/**
	 * Builds the step view: a "STEP #:" row over a "TEXT:" row, each label followed by a value
	 * view, plus a 1 dp divider on the left edge.
	 */
	private RelativeLayout createCloseBar(Context context)
	{
		RelativeLayout rootLayout = new RelativeLayout(context);

		RelativeLayout.LayoutParams layoutParams;
		// Landscape gives a fixed 240x64 dp box centered vertically with a 48 dp right margin;
		// portrait gives a full-width 72 dp strip along the bottom. Both align right, and
		// onOrientationChanged repeats these rules.
		if (landscape) {
			layoutParams = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(240), ViewUtils2.dpToPx(64));
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutParams.rightMargin = ViewUtils2.dpToPx(48);
		}
		else {
			layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils2.dpToPx(72));
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}

		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rootLayout.setLayoutParams(layoutParams);

		RelativeLayout stepLayout = new RelativeLayout(context);
		RelativeLayout textLayout = new RelativeLayout(context);

		TextView stepLabel = new TextView(context);
		stepLabel.setText("STEP #:");
		stepLabel.setTextColor(Color.parseColor("#aabed2"));
		stepLabel.setTextSize(13);

		// Ids come from the shared nextId counter so the RIGHT_OF and BELOW rules below can
		// reference these views.
		stepLabel.setId(nextId++);
		int stepLabelId = stepLabel.getId();

		RelativeLayout.LayoutParams sp = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(80), -1);
		sp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		sp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		sp.leftMargin = ViewUtils2.dpToPx(16);
		stepLayout.addView(stepLabel, sp);

		TextView textLabel = new TextView(context);
		textLabel.setText("TEXT:");
		textLabel.setTextColor(Color.parseColor("#aabed2"));
		textLabel.setTextSize(13);

		textLabel.setId(nextId++);
		int textLabelId = textLabel.getId();

		textLayout.addView(textLabel, sp);

		stepView = new TextView(context);
		stepView.setTextColor(Color.parseColor("#202225"));
		stepView.setTextSize(15);

		sp = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(200), -1);
		sp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		sp.addRule(RelativeLayout.RIGHT_OF, stepLabelId);
		stepLayout.addView(stepView, sp);

		textView = new TextView(context);
		textView.setTextColor(Color.parseColor("#202225"));
		textView.setTextSize(15);

		sp = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(200), -1);
		sp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		sp.addRule(RelativeLayout.RIGHT_OF, textLabelId);
		textLayout.addView(textView, sp);

		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils2.dpToPx(24));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rootLayout.addView(stepLayout, layoutParams);

		stepLayout.setId(nextId++);

		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils2.dpToPx(24));
		// The BELOW rule is resolved at layout time, so giving stepLayout its id just before this
		// rule is enough.
		layoutParams.addRule(RelativeLayout.BELOW, stepLayout.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.topMargin = ViewUtils2.dpToPx(8);
		rootLayout.addView(textLayout, layoutParams);

		divider = new View(context);
		divider.setBackgroundColor(Color.parseColor("#7f7f7f"));

		layoutParams = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(1), -1);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rootLayout.addView(divider, layoutParams);
		// The divider shows only in landscape, where the box sits beside other header content
		// rather than spanning the width.
		divider.setVisibility(landscape ? View.VISIBLE : View.INVISIBLE);

		return rootLayout;
	}

	/**
	 * Fills the value views only once the step view exists; for example, step 3 with text "Intro"
	 * shows "3" and "Intro".
	 */
	private void updateStepText(int step, String lang)
	{
		if (headerLayout2 != null) {
			if (stepView != null) {
				stepView.setText(String.format("%d", step));
			}

			if (textView != null) {
				textView.setText(lang);
			}
		}
	}

	// Shows either the step details or the action buttons in the header
	private void createSlideAnimator(boolean isStepsShown) {
		// The view being shown is added only if it has no parent, because Android rejects adding a
		// child that is already attached elsewhere.
		View showView = isStepsShown ? headerLayout2 : actionsLayout;
		View hideView = isStepsShown ? actionsLayout : headerLayout2;

		if (hideView != null && hideView.getParent() != null) {
			((ViewGroup) hideView.getParent()).removeView(hideView);
		}

		if (headerLayout != null && showView != null && showView.getParent() == null) {
			headerLayout.addView(showView);
		}

		// The options button is hidden while step details are on screen and restored with the
		// action buttons.
		if (iconButton != null) {
			iconButton.setVisibility(isStepsShown ? View.INVISIBLE : View.VISIBLE);
		}
	}

	@Override
	protected int getLayoutType() {
		return 0;
	}

	@Override
	protected ImageView createLogoView(Context context) {
		ImageView logo = ViewUtils.createImageView(ViewUtils2.dpToPx(1), ImageKeys.previewLogo, null, context);

		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setShape(GradientDrawable.OVAL);
		gradientDrawable.setColor(Color.parseColor(UiConstants.colorGreen));
		ViewUtils2.setViewBackground(logo, gradientDrawable);
		logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		return logo;
	}

	@Override
	protected String getMainTitle() {
		return "PREVIEWING";
	}

	/**
	 * Installs the icon button's click handler; each click closes any open popup and builds a new
	 * one anchored to the clicked view.
	 */
	private void updatePadding() {
		if (iconButton != null) {
			iconButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (optionsMenu != null) {
						optionsMenu.dismiss();
					}

					optionsMenu = new PopupMenu(getContext(), v);
					optionsMenu.getMenu().add(Menu.NONE, 0, Menu.NONE, "Preview Another Campaign").setIcon(previewIcon.getDrawable());
					optionsMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, "Change Campaign Language").setIcon(languageIcon.getDrawable());

					optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Without a listener the click does nothing, but true is still
							// returned, so the menu treats it as handled.
							if (listener != null) {
								dismiss();
								// Item ids 0 and 1 are the ids given when the two items were added
								// above.
								switch (item.getItemId()) {
									case 0: {
										listener.onPreviewAnother();
										break;
									}

									case 1: {
										listener.onChangeLanguage();
										break;
									}

									default:
										break;
								}
							}
							return true;
						}
					});

					// Popup menus hide item icons unless forced visible
					if (optionsMenu.getMenu() instanceof MenuBuilder) {
						try {
							Method method = optionsMenu.getMenu().getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
							method.setAccessible(true);
							method.invoke(optionsMenu.getMenu(), true);
						}
						catch (Exception e) {
							// On failure the error is logged and the menu is still shown, only
							// without icons.
							Logger.error(e.getMessage());
						}
					}

					optionsMenu.show();
				}
			});
		}
	}

	@Override
	protected void onItemSelected(int campaignId, String title) {
		// Step details show only for a real id and a non-null title; for example (-1, "Intro")
		// keeps the action buttons, while (4, "Intro") shows step "4" with "Intro".
		boolean isStepsShown = campaignId != -1 && title != null;
		if (isStepsShown) {
			updateStepText(campaignId, title);
		}

		createSlideAnimator(isStepsShown);
	}

	@Override
	public void onStepClick(Point p) {
		super.onStepClick(p);
	}

	@Override
	public void show() {
		super.show();
		// Each time the panel is shown, the header starts on the action buttons, whatever was
		// shown before.
		createSlideAnimator(false);
	}

	@Override
	public void dismiss()
	{
		// Hides through the inherited hide(false), the same call STOP PREVIEW uses, instead of the
		// base dismiss.
		super.hide(false);

		// Closing the popup here keeps it from staying open after the panel is gone.
		if (optionsMenu != null) {
			optionsMenu.dismiss();
		}
	}

	@Override
	public void onOrientationChanged()
	{
		super.onOrientationChanged();

		// Applies the same placement rules as createCloseBar for the new orientation.
		if (headerLayout2 != null) {
			RelativeLayout.LayoutParams layoutParams = null;

			if (landscape) {
				layoutParams = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(240), ViewUtils2.dpToPx(64));
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				layoutParams.rightMargin = ViewUtils2.dpToPx(48);
			}
			else {
				layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils2.dpToPx(72));
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}

			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			headerLayout2.setLayoutParams(layoutParams);
		}

		if (divider != null) {
			divider.setVisibility(landscape ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public interface PreviewListener extends PromotionListener {
		void onRefreshCampaign();
		void onStopPreview();
		void onChangeLanguage();
		void onPreviewAnother();
	}
}
