/*
 * Builds the power-mode popup, a panel with two header actions (app info, exit) and a two-by-two
 * grid of capture, captured-items, preview and simulate buttons below. The constructor preloads
 * the icons, then builds the header actions and the grid; each button dismisses the panel before
 * it calls its matching PowerModeListener method. The editable flag is read while the grid is
 * built, so it must be assigned before createCloseBar runs. Orientation changes reapply the grid's
 * layout params through onOrientationChanged, which mirrors the placement logic in createCloseBar.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PowerModePanel extends WMBasePromotionView {
	/**
	 * Holds the two-row grid so onOrientationChanged can replace its layout params; it stays null
	 * if the constructor has not reached createCloseBar.
	 */
	private LinearLayout contentLayout2;
	private PowerModeListener listener;
	/**
	 * When false, NEW CAPTURE gets no click listener and is drawn dimmed, and the preview button
	 * reads "PREVIEW" instead of "PREVIEW & EDIT".
	 */
	protected boolean editable;

	public PowerModePanel(Context context, final PowerModeListener listener, boolean editable) {
		super(context, listener);

		// Runs first so the icon requests are already in flight before the buttons that show them
		// are created.
		preloadIcons();
		// Both fields are assigned after super() but before createCloseBar, whose click handlers
		// and NEW CAPTURE state depend on them.
		this.listener = listener;
		this.editable = editable;

		List<ActionItem> items = new ArrayList<>();

		items.add(new ActionItem("APP INFO", ImageKeys.appInfo, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onAppInfoClick();
				}
			}
		}));

		items.add(new ActionItem("EXIT POWER MODE", ImageKeys.exitPowerMode, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onExitPowerModeClick();
				}
			}
		}));

		// actionsLayout and headerLayout are inherited; the header actions are attached only if
		// the base view created a header.
		actionsLayout = createActionsLayout(context, items);

		if (headerLayout != null) {
			headerLayout.addView(actionsLayout);
		}

		if (subtitleView != null) {
			subtitleView.setText(SessionManager.getInstance().getAppName());
		}

		// Must stay after the editable assignment above, since the grid reads that field when
		// deciding whether NEW CAPTURE is enabled.
		createCloseBar(context);
	}

	/**
	 * Returns a cell whose inner container (140x114 dp, centered) carries the label and the click
	 * handler; a null clickListener leaves the cell inert and draws both label and icon at half
	 * opacity.
	 */
	private RelativeLayout createActionButton(Context context, String title, String iconName, View.OnClickListener clickListener)
	{
		RelativeLayout root = new RelativeLayout(context);
		RelativeLayout container = new RelativeLayout(context);

		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(140), ViewUtils2.dpToPx(114));
		rp.addRule(RelativeLayout.CENTER_IN_PARENT);
		root.addView(container, rp);

		TextView text = new TextView(context);
		text.setText(title);
		text.setTextColor(Color.parseColor("#202225"));
		// Disabled actions are shown dimmed
		if (clickListener == null) {
			text.setAlpha(0.5f);
		}

		text.setTextSize(13);

		text.setGravity(Gravity.CENTER_HORIZONTAL);
		rp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Puts the label 80 dp below the container's top, under the icon, which sits 26 dp from
		// the root's top.
		rp.topMargin = ViewUtils2.dpToPx(80);
		rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		container.addView(text, rp);

		ImageView image = new ImageView(context);

		rp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rp.topMargin = ViewUtils2.dpToPx(26);
		rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The icon is a child of root, not container, so it lies outside the clickable area's view
		// tree.
		root.addView(image, rp);
		ImageLoader.getInstance().loadImageInto(iconName, image);
		if (clickListener == null) {
			image.setAlpha(0.5f);
		}

		if (clickListener != null) {
			container.setOnClickListener(clickListener);
		}

		// Zero width with weight 1 makes every cell in a row take an equal share of its width.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		root.setLayoutParams(lp);

		return root;
	}

	/**
	 * Builds one horizontal row with one cell per ActionItem, separated by grey dividers between
	 * cells only, not at the ends.
	 */
	private LinearLayout createRow(Context context, List<ActionItem> actions)
	{
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		for (ActionItem action : actions) {
			RelativeLayout button = createActionButton(context, action.getTitle(), action.getIconKey(), action.getClickListener());
			layout.addView(button);
		}

		Drawable divider = new ColorDrawable(Color.parseColor("#7f7f7f"));
		layout.setDividerDrawable(divider);
		layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

		// Zero height with weight 1 lets both rows split the grid's height equally.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
		lp.weight = 1;
		layout.setLayoutParams(lp);

		return layout;
	}

	/**
	 * Assembles the grid from two rows of two actions, reusing a single list, and attaches it to
	 * the inherited contentLayout sized for the current orientation.
	 */
	private void createCloseBar(Context context) {
		List<ActionItem> actions = new ArrayList<>();

		actions.add(new ActionItem("NEW CAPTURE", ImageKeys.newCapture, editable ? new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onNewCaptureClick();
				}
			}
		} : null));

		actions.add(new ActionItem("CAPTURED ITEMS", ImageKeys.capturedItems, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onCapturedItemsClick();
				}
			}
		}));

		LinearLayout row1 = createRow(context, actions);
		// createRow has already turned the list into views, so clearing it for the second row
		// leaves row1 unchanged.
		actions.clear();

		String previewText = editable ? "PREVIEW & EDIT" : "PREVIEW";
		actions.add(new ActionItem(previewText, ImageKeys.preview, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onPreviewClick();
				}
			}
		}));

		actions.add(new ActionItem("SIMULATE", ImageKeys.simulate, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onSimulateClick();
				}
			}
		}));

		LinearLayout row2 = createRow(context, actions);
		contentLayout2 = new LinearLayout(context);
		contentLayout2.setOrientation(LinearLayout.VERTICAL);
		ColorDrawable divider = new ColorDrawable(Color.parseColor("#7f7f7f"));
		contentLayout2.setDividerDrawable(divider);
		contentLayout2.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

		contentLayout2.addView(row1);
		contentLayout2.addView(row2);

		RelativeLayout.LayoutParams rp;
		if (landscape) {
			rp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			rp.topMargin = ViewUtils2.dpToPx(20);
			rp.bottomMargin = ViewUtils2.dpToPx(20);
		}
		else {
			// In portrait the grid height is 86% of the screen width, e.g. a width of 1080 px
			// gives 928.8, truncated to 928 px.
			float size = ViewUtils2.getScreenSize().x * 0.860f;
			rp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) size);
			rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rp.topMargin = ViewUtils2.dpToPx(36);
		}

		rp.leftMargin = ViewUtils2.dpToPx(15);
		rp.rightMargin = ViewUtils2.dpToPx(15);

		if (contentLayout != null) {
			contentLayout.addView(contentLayout2, rp);
		}
	}

	/**
	 * Loading with a null target only warms ImageLoader, so the later loads into real
	 * ImageViews can be served from the cache.
	 */
	private void preloadIcons()
	{
		ImageLoader.getInstance().loadImageInto(ImageKeys.newCapture, (ImageView) null);
		ImageLoader.getInstance().loadImageInto(ImageKeys.capturedItems, (ImageView) null);
		ImageLoader.getInstance().loadImageInto(ImageKeys.preview, (ImageView) null);
		ImageLoader.getInstance().loadImageInto(ImageKeys.simulate, (ImageView) null);
		ImageLoader.getInstance().loadImageInto(ImageKeys.appInfo, (ImageView) null);
		ImageLoader.getInstance().loadImageInto(ImageKeys.exitPowerMode, (ImageView) null);
	}

	@Override
	protected String getMainTitle() {
		return "POWER MODE";
	}

	@Override
	protected ImageView createLogoView(Context context) {
		ImageView logo = ViewUtils.createImageView(ViewUtils2.dpToPx(1), ImageKeys.logo, null, context);

		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setShape(GradientDrawable.OVAL);
		gradientDrawable.setColor(Color.parseColor(UiConstants.colorPrimary));
		ViewUtils2.setViewBackground(logo, gradientDrawable);
		logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		return logo;
	}

	/**
	 * Rebuilds the grid's layout params with the same rules as createCloseBar; any change to
	 * placement there must be made here too.
	 */
	@Override
	public void onOrientationChanged()
	{
		super.onOrientationChanged();

		if (contentLayout2 != null) {
			RelativeLayout.LayoutParams rp;
			if (landscape) {
				rp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				rp.topMargin = ViewUtils2.dpToPx(20);
				rp.bottomMargin = ViewUtils2.dpToPx(20);
			}
			else {
				float size = ViewUtils2.getScreenSize().x * 0.860f;
				rp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) size);
				rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				rp.topMargin = ViewUtils2.dpToPx(36);
			}

			rp.leftMargin = ViewUtils2.dpToPx(15);
			rp.rightMargin = ViewUtils2.dpToPx(15);
			contentLayout2.setLayoutParams(rp);
		}
	}

	/**
	 * Each callback runs only after the panel has already been dismissed by the clicked button.
	 */
	public interface PowerModeListener extends DismissListener {
		void onNewCaptureClick();
		void onCapturedItemsClick();
		void onPreviewClick();
		void onSimulateClick();
		void onAppInfoClick();
		void onExitPowerModeClick();
	}
}
