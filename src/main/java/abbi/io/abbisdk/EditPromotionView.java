/*
 * Turns a promotion list view into an editing panel. It shows an edit icon on a rose-colored
 * circle and the title "EDITING", and adds a discard action and a save action to the header. Each
 * action first closes the view and then calls the matching EditListener method, if a listener was
 * given.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class EditPromotionView extends WMPromotionListView {
	private EditListener listener;

	@Override
	protected ImageView createLogoView(Context context) {
		// The icon sits centered, unscaled, inside an oval whose fill comes from
		// UiConstants.colorRose.
		ImageView logoView = ViewUtils.createImageView(ViewUtils2.dpToPx(1), ImageKeys.editIcon, null, context);
		GradientDrawable background = new GradientDrawable();
		background.setShape(GradientDrawable.OVAL);
		background.setColor(Color.parseColor(UiConstants.colorRose));
		ViewUtils2.setViewBackground(logoView, background);
		logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		return logoView;
	}

	@Override
	protected int getLayoutType() {
		return 1;
	}

	@Override
	protected String getMainTitle() {
		return "EDITING";
	}

	/**
	 * The listener goes to the superclass as a PromotionListener and is also kept here so the two
	 * edit callbacks can reach onDiscardEdits and onSaveEdits.
	 */
	public EditPromotionView(Context context, WMPromotionObject promotion, EditListener listener, boolean shouldShowContent){
		super(context, promotion, listener, shouldShowContent);

		this.listener = listener;
		List<WMBasePromotionView.ActionItem> actions = new ArrayList<>();
		actions.add(new WMBasePromotionView.ActionItem("DISCARD EDITS", ImageKeys.discardIcon, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Discard calls dismiss(), but save calls hide(false). The view is closed before
				// the listener runs in both cases.
				dismiss();
				if (EditPromotionView.this.listener != null) {
					EditPromotionView.this.listener.onDiscardEdits();
				}
			}
		}));
		actions.add(new WMBasePromotionView.ActionItem("SAVE ALL EDITS", ImageKeys.saveIcon, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide(false);
				if (EditPromotionView.this.listener != null) {
					EditPromotionView.this.listener.onSaveEdits();
				}
			}
		}));

		// The actions row is built every time but is attached only when the superclass has created
		// headerLayout.
		actionsLayout = createActionsLayout(context, actions);
		if (headerLayout != null) { headerLayout.addView(actionsLayout); }
	}


	@Override
	protected void onItemSelected(int itemId, String itemType) {

	}

	public interface EditListener extends WMPromotionListView.PromotionListener {
		void onDiscardEdits();
		void onSaveEdits();
	}
}
