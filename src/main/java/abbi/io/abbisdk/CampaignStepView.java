/*
 * A fixed 136 by 96 dp tile that renders one CampaignStep. The constructor builds every child view
 * and paint once, leaving most of them invisible. setObject stores the step and calls updateView,
 * which resets the children and then picks the icon, label, badges and pointer from the step's
 * type, split, live and active flags. For steps that are not live, draw adds connector lines, an
 * arrow and a corner frame on top of the children. A click marks the step live when allowed,
 * refreshes the tile and reports the step's position, so the caller's CampaignStep object is
 * changed as well.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CampaignStepView extends RelativeLayout implements View.OnClickListener{
	
	/**
	 * Receives the clicked step's position, or null when the tile has no step.
	 */
	public interface OnStepClickListener{

		void onStepClick(Point position);
	}

	private OnStepClickListener listener;


	private CampaignStep step;

	/**
	 * The following labels replace the step's own label while the step is live.
	 */
	private static String goToStepLabel = "GO TO THIS STEP";

	private static String previewCampaignLabel = "Preview Campaign";

	private static String goToSplitLabel = "GO TO THIS SPLIT";

	private static String captureStepLabel = "CAPTURE STEP";

	private static String recaptureStepLabel = "RE-CAPTURE STEP";

	private static String previewStepLabel = "PREVIEW STEP";

	private static String highlightColor = "#ff9634";

	private static String badgeColor = "#ff3299";

	/**
	 * When true, a live and active modal step (type 0 or 1) offers recapture instead of preview.
	 */
	protected boolean editable;

	private ImageView iconView;

	private TextView labelView;

	private ImageView pointerView;

	private TextView negativeLabel;

	private TextView splitLabel;

	private TextView countView;

	/**
	 * The last icon loaded into iconView; compared case-insensitively to skip reloading the same
	 * image.
	 */
	private String lastIconKey;

	private Paint fillPaint;

	private Paint arrowPaint;

	private Paint dashPaint;

	private View dimOverlay;

	private Paint highlightPaint;

	private TextView modifiedBadge;

	private View dotBadge;

	/**
	 * Children are added in order, and dimOverlay goes last so it covers the others. Only
	 * labelView, iconView and countView start visible, and updateView sets their final state.
	 */
	public CampaignStepView(Context context, OnStepClickListener listener, boolean editable) {
		super(context);
		this.editable = editable;
		this.listener = listener;
		this.setLayoutParams(new LayoutParams(ViewUtils2.dpToPx(136), ViewUtils2.dpToPx(96)));
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOnClickListener(this);
		labelView = new TextView(context);
		labelView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		labelView.setTextColor(Color.parseColor("#333333"));
		labelView.setTextSize(11);
		labelView.setIncludeFontPadding(false);
		labelView.setEllipsize(TextUtils.TruncateAt.END);
		labelView.setMaxLines(1);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils2.dpToPx(32));
		layoutParams.addRule(ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(ALIGN_PARENT_LEFT);
		this.addView(labelView, layoutParams);
		iconView = new ImageView(context);
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(CENTER_HORIZONTAL);
		layoutParams.addRule(ALIGN_PARENT_TOP);
		layoutParams.topMargin = ViewUtils2.dpToPx(16);
		
		ViewCompat.setElevation(iconView, 2);
		this.addView(iconView, layoutParams);
		
		countView = new TextView(context);
		// setTextAlignment exists only from API 17, hence the guard.
		if (Build.VERSION.SDK_INT >= 17) {
			countView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
		}
		countView.setTextSize(11);
		countView.setTextColor(Color.parseColor("#202225"));
		layoutParams = new LayoutParams(ViewUtils2.dpToPx(24), ViewUtils2.dpToPx(16));
		layoutParams.addRule(ALIGN_PARENT_LEFT);
		layoutParams.addRule(ALIGN_PARENT_TOP);
		layoutParams.topMargin = ViewUtils2.dpToPx(4);
		layoutParams.leftMargin = ViewUtils2.dpToPx(8);
		this.addView(countView, layoutParams);
		
		pointerView = new ImageView(context);
		pointerView.setVisibility(View.INVISIBLE);
		// The pointer image is loaded once here; updateView only shows or hides it.
		loadIcon(ImageKeys.STEP_POINTER_ICON, pointerView);
		layoutParams = new LayoutParams(ViewUtils2.dpToPx(24), ViewUtils2.dpToPx(18));
		layoutParams.addRule(ALIGN_PARENT_LEFT);
		layoutParams.addRule(ALIGN_PARENT_TOP);
		layoutParams.leftMargin = ViewUtils2.dpToPx(16);
		this.addView(pointerView, layoutParams);
		
		negativeLabel = new TextView(context);
		negativeLabel.setVisibility(View.INVISIBLE);
		negativeLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		negativeLabel.setTextColor(Color.parseColor(highlightColor));
		negativeLabel.setTextSize(10);
		layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils2.dpToPx(16));
		layoutParams.addRule(CENTER_HORIZONTAL);
		layoutParams.addRule(ALIGN_PARENT_BOTTOM);
		this.addView(negativeLabel, layoutParams);
		
		splitLabel = new TextView(context);
		splitLabel.setVisibility(View.INVISIBLE);
		splitLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		splitLabel.setTextColor(Color.parseColor(highlightColor));
		splitLabel.setTextSize(13);
		splitLabel.setTextColor(Color.parseColor("#333333"));
		layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils2.dpToPx(16));
		layoutParams.addRule(CENTER_HORIZONTAL);
		layoutParams.addRule(ALIGN_PARENT_TOP);
		layoutParams.topMargin = ViewUtils2.dpToPx(48);
		this.addView(splitLabel, layoutParams);
		
		
		modifiedBadge = new TextView(context);
		modifiedBadge.setText("MODIFIED");
		modifiedBadge.setTextColor(Color.WHITE);
		modifiedBadge.setTextSize(8);
		modifiedBadge.setGravity(Gravity.CENTER);
		modifiedBadge.setVisibility(View.INVISIBLE);
		GradientDrawable modifiedBackground = new GradientDrawable();
		modifiedBackground.setShape(GradientDrawable.RECTANGLE);
		modifiedBackground.setColor(Color.parseColor(badgeColor));
		int baseRadius = ViewUtils2.dpToPx(8);
		// Radii are x/y pairs for the top-left, top-right, bottom-right and bottom-left corners,
		// so only the left corners are rounded.
		modifiedBackground.setCornerRadii(new float[] {baseRadius, baseRadius, 0, 0, 0, 0, baseRadius, baseRadius});
		modifiedBadge.setBackground(modifiedBackground);
		layoutParams = new LayoutParams(ViewUtils2.dpToPx(47), ViewUtils2.dpToPx(16));
		layoutParams.addRule(ALIGN_PARENT_RIGHT);
		layoutParams.addRule(ALIGN_PARENT_TOP);
		layoutParams.topMargin = ViewUtils2.dpToPx(8);
		this.addView(modifiedBadge, layoutParams);
		
		// updateView shows the modified state with either this dot (when not live) or the MODIFIED
		// badge (when live), never both.
		dotBadge = new TextView(context);
		dotBadge.setVisibility(View.INVISIBLE);
		GradientDrawable dotBackground = new GradientDrawable();
		dotBackground.setShape(GradientDrawable.OVAL);
		dotBackground.setColor(Color.parseColor(badgeColor));
		dotBackground.setCornerRadius(ViewUtils2.dpToPx(8));
		dotBadge.setBackground(dotBackground);
		layoutParams = new LayoutParams(ViewUtils2.dpToPx(16), ViewUtils2.dpToPx(16));
		layoutParams.addRule(ALIGN_PARENT_RIGHT);
		layoutParams.addRule(ALIGN_PARENT_TOP);
		layoutParams.topMargin = ViewUtils2.dpToPx(8);
		layoutParams.rightMargin = ViewUtils2.dpToPx(33);
		this.addView(dotBadge, layoutParams);
		
		dimOverlay = new View(context);
		dimOverlay.setBackgroundColor(Color.parseColor("#fafafa"));
		dimOverlay.setAlpha(0.5f);
		dimOverlay.setVisibility(View.INVISIBLE);
		this.addView(dimOverlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		fillPaint = new Paint();
		fillPaint.setColor(Color.parseColor("#01b768"));
		fillPaint.setStrokeWidth(ViewUtils2.dpToPx(1));
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeJoin(Paint.Join.ROUND);

		arrowPaint = new Paint();
		arrowPaint.setColor(Color.parseColor("#FF8B2E"));
		arrowPaint.setStrokeWidth(ViewUtils2.dpToPx(1));
		arrowPaint.setStyle(Paint.Style.STROKE);
		arrowPaint.setStrokeJoin(Paint.Join.ROUND);
		arrowPaint.setPathEffect(new CornerPathEffect(ViewUtils2.dpToPx(4)));
		
		dashPaint = new Paint();
		dashPaint.setAntiAlias(true);
		dashPaint.setStrokeWidth(ViewUtils2.dpToPx(1));
		dashPaint.setColor(Color.parseColor("#9bc6e2"));
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setPathEffect(new DashPathEffect(new float[] {ViewUtils2.dpToPx(2), ViewUtils2.dpToPx(2)}, 0));
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);


		highlightPaint = new Paint();
		highlightPaint.setColor(Color.parseColor(highlightColor));
		highlightPaint.setStrokeWidth(ViewUtils2.dpToPx(1));
		highlightPaint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * A null step makes the tile fully transparent but still clickable. Each call first resets the
	 * overlay, badges and labels, then reapplies them from the current step, so a tile reused for
	 * another step keeps nothing from the last one. A live step gets a white background, elevation
	 * 20 and a visible count.
	 */
	private void updateView() {
		if (step == null) {
			this.setAlpha(0f);
			return;
		}
		this.setAlpha(1f);
		dimOverlay.setVisibility(step.isHighlighted() ? View.VISIBLE : View.INVISIBLE);
		modifiedBadge.setVisibility(View.INVISIBLE);
		dotBadge.setVisibility(View.INVISIBLE);
		negativeLabel.setVisibility(View.INVISIBLE);
		splitLabel.setVisibility(View.INVISIBLE);
		labelView.setVisibility(View.VISIBLE);
		this.setBackgroundColor(step.isLive() ? Color.WHITE : Color.TRANSPARENT);
		ViewCompat.setElevation(this, step.isLive() ? 20 : 0);
		iconView.setVisibility(View.VISIBLE);
		String iconKey = null;
		countView.setText(String.format("%d", step.getCount()));
		countView.setVisibility(step.isLive() ? View.VISIBLE : View.INVISIBLE);
		String label = null;
		// When not live, the step's own label is used. When live and active, an action label is
		// used; when live and inactive, "GO TO THIS STEP". E.g. type 0, live and active with
		// editable true gives the recapture icon and "RE-CAPTURE STEP", and with editable false
		// gives the modal icon and "PREVIEW STEP". Types outside 0 to 7 leave both null, which
		// gives empty text and keeps the old icon.
		switch (step.getType()) {
			case 0 :
			case 1 : iconKey = step.isLive() && step.isActive() && editable ? ImageKeys.RECAPTURE_ICON :  ImageKeys.MODAL_ICON; label = step.isLive() ? step.isActive() ? editable ? recaptureStepLabel : previewStepLabel : goToStepLabel : step.getLabel(); break;
			case 2 : iconKey = ImageKeys.POINTER_ICON; label = step.isLive() ? step.isActive() ? previewStepLabel : goToStepLabel : step.getLabel(); break;
			case 3 : iconKey = ImageKeys.INTERACTIVE_BLOCK_ICON; label = step.isLive() ? step.isActive() ? previewStepLabel : goToStepLabel : step.getLabel(); break;
			case 4 : iconKey = ImageKeys.OPTIONS_ICON; label = step.isLive() ? goToStepLabel : step.getLabel(); break;
			// When not live, a split shows its label in the middle as splitLabel with "NO" at the
			// bottom, and hides the normal label.
			case 5 : iconKey = ImageKeys.SPLIT_ICON; label = step.isLive() ? goToSplitLabel : step.getLabel(); if (!step.isLive()) { negativeLabel.setVisibility(View.VISIBLE); negativeLabel.setText("NO"); splitLabel.setVisibility(View.VISIBLE); splitLabel.setText(label); labelView.setVisibility(View.INVISIBLE); } break;
			case 6 : iconKey = step.isLive() ? ImageKeys.NATIVE_LIVE_ICON : ImageKeys.NATIVE_ICON; label = step.isLive() ? step.isActive() ? captureStepLabel : goToStepLabel : step.getLabel(); break;
			// Type 7 takes its icon from the step itself.
			case 7 : iconKey = step.getIconKey(); label = step.isLive() ? previewCampaignLabel : step.getLabel(); break;
		}
		// A split step overrides whatever its type chose above.
		if (step.isSplit()) {
			iconKey = step.isLive() && step.isActive() ? ImageKeys.RECAPTURE_ICON : ImageKeys.SPLIT_STEP_ICON;
			label = step.isLive() ? step.isActive() ? recaptureStepLabel : goToStepLabel : step.getLabel();
		}
		labelView.setText(label != null ? label : "");
		if (iconKey != null && !iconKey.equalsIgnoreCase(lastIconKey)) {
			loadIcon(iconKey, iconView);
			lastIconKey = iconKey;
			// Split icons are sized 24 dp; every other icon is sized 40 dp.
			int size = ViewUtils2.dpToPx(iconKey.equalsIgnoreCase(ImageKeys.SPLIT_ICON) ? 24 : 40);
			LayoutParams params = (LayoutParams) iconView.getLayoutParams();
			params.height = size;
			params.width = size;
		}
		if (step.isLive() && !step.isActive()) {
			pointerView.setVisibility(View.VISIBLE);
			LayoutParams params = (LayoutParams) iconView.getLayoutParams();
			LayoutParams pointerParams = (LayoutParams) pointerView.getLayoutParams();
			// Centers the pointer on the icon: icon top plus half the icon height minus half the
			// pointer height, e.g. 16 + 20 - 9 = 27 dp for a 40 dp icon.
			pointerParams.topMargin = params.topMargin + params.height/2 - pointerParams.height/2;
		}
		else {
			pointerView.setVisibility(View.INVISIBLE);
			if (step.isActive()) {
				// Triggers draw again so the active frame is painted.
				invalidate();
			}
		}
		if (step.isModified()) {
			if (step.isLive()) {
				modifiedBadge.setVisibility(View.VISIBLE);
			}
			else {
				dotBadge.setVisibility(View.VISIBLE);
			}
		}
	}

	private void loadIcon(String key, ImageView v) {
		ImageLoader.getInstance().loadImageInto(key, v);
	}
	
	/**
	 * Nothing is drawn beyond the children when there is no step or the step is live. Otherwise
	 * the frame color comes from the step's kind through getColor.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (step == null || step.isLive()) {
			return;
		}
		fillPaint.setColor(Color.parseColor(step.getColor()));
		if (step.getType() == 5) {
			// For a split, one vertical line runs from the top of the "NO" label to the bottom of
			// the split label, and one horizontal line runs from the icon's right edge to the
			// tile's right edge.
			canvas.drawLine(getWidth()>>1, negativeLabel.getY(), getWidth()>>1, splitLabel.getY()+splitLabel.getHeight(), highlightPaint);
			canvas.drawLine(iconView.getX()+iconView.getWidth(), iconView.getY()+(iconView.getHeight()>>1), getWidth(), iconView.getY()+(iconView.getHeight()>>1), highlightPaint);
		}
		// A vertical connector runs from the tile's top down to the icon unless the position's y
		// is 1.
		if (step.getPosition() != null && step.getPosition().y != 1) {
			canvas.drawLine(getWidth()>>1, 0, getWidth()>>1, iconView.getY(), highlightPaint);
		}
		if (step.isShowArrow()) {
			// Outlined triangle with its tip 3 dp left of the icon and its base 15 dp further
			// left, 24 dp tall.
			int x = (int) iconView.getX() - ViewUtils2.dpToPx(3);
			int y = (int) iconView.getY() + iconView.getHeight()/2;
			Path path = new Path();
			path.setFillType(Path.FillType.EVEN_ODD);
			path.moveTo(x, y);
			path.lineTo(x - ViewUtils2.dpToPx(15), y - ViewUtils2.dpToPx(12));
			path.lineTo(x - ViewUtils2.dpToPx(15), y + ViewUtils2.dpToPx(12));
			path.lineTo(x, y);
			path.close();
			canvas.drawPath(path, arrowPaint);
		}
		// An active step gets four 20 dp corner brackets in the kind color, joined by dashed
		// edges. Using width - 1 and height - 1 keeps the right and bottom strokes inside the
		// view.
		if (step.isActive()) {
            // fillPaint is shared between draws, so it is set to stroke for the brackets here and
            // back to fill for the triangle below.
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setPathEffect(new CornerPathEffect(ViewUtils2.dpToPx(8)));
			int delta = ViewUtils2.dpToPx(20);
			Path path = new Path();
			path.moveTo(0, delta);
			path.lineTo(0, 0);
			path.lineTo(delta, 0);
			canvas.drawPath(path, fillPaint);
			path = new Path();
			path.moveTo(0, getHeight() - delta);
			path.lineTo(0, getHeight() - 1);
			path.lineTo(delta, getHeight() - 1);
			canvas.drawPath(path, fillPaint);
			path = new Path();
			path.moveTo(getWidth() - 1, delta);
			path.lineTo(getWidth() - 1, 0);
			path.lineTo(getWidth() - delta, 0);
			canvas.drawPath(path, fillPaint);
			path = new Path();
			path.moveTo(getWidth() - 1, getHeight() - delta);
			path.lineTo(getWidth() - 1,  getHeight() - 1);
			path.lineTo(getWidth() - delta, getHeight() - 1);
			canvas.drawPath(path, fillPaint);
			canvas.drawLine(delta, 0, getWidth() - delta, 0, dashPaint);
			canvas.drawLine(delta, getHeight() - 1, getWidth() - delta, getHeight() - 1, dashPaint);
			canvas.drawLine(0, delta, 0, getHeight() - delta, dashPaint);
			canvas.drawLine(getWidth() - 1, delta, getWidth() - 1, getHeight() - delta, dashPaint);

            if (iconView != null) {
                fillPaint.setPathEffect(new CornerPathEffect(ViewUtils2.dpToPx(4)));
                fillPaint.setStyle(Paint.Style.FILL);
                // A filled triangle with its tip 8 dp left of the icon, 16 dp deep and 24 dp tall.
                int x = (int) iconView.getX() - ViewUtils2.dpToPx(8);
                int y = (int) iconView.getY() + iconView.getHeight() / 2;

                Path p2 = new Path();
                p2.setFillType(Path.FillType.EVEN_ODD);
                p2.moveTo(x, y);
                p2.lineTo(x - ViewUtils2.dpToPx(16), y - ViewUtils2.dpToPx(12));
                p2.lineTo(x - ViewUtils2.dpToPx(16), y + ViewUtils2.dpToPx(12));
                p2.lineTo(x, y);
                p2.close();

                canvas.drawPath(p2, fillPaint);
            }
		}
	}
	
	public CampaignStep getCurrentObject() {
		return step;
	}
	
	@Override
	public void onClick(View v) {
		if (step != null) {
			// Because && binds tighter, this reads: not locked, and either not type 7, or type 7
			// that is inactive and not kind 1. E.g. an active type 7 step never becomes live here.
			// The tile refreshes and the listener is notified either way.
			if (!step.isLocked() && (step.getType() != 7 || !step.isActive() && step.getKind() != 1)) {
				step.setLive(true);
			}
			updateView();
		}
		if (listener != null) {
			listener.onStepClick(step != null ? step.getPosition() : null);
		}
	}
	
	public void setObject(CampaignStep step) {
		this.step = step;
		updateView();
	}
}
