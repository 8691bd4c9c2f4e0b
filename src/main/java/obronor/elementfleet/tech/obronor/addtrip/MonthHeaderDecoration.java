/*
 * Draws section headers over a RecyclerView for lists where each item belongs to a titled section.
 * The HeaderCallback supplies two things: which adapter positions start a section, and the title
 * for any position. getItemOffsets reserves headerHeight pixels above each section's first item.
 * onDrawOver paints one reusable header view above the first visible child of each section. The
 * header view is inflated and measured once, on the first draw. With pinToTop set, the topmost
 * header stays clamped at the top edge while its section scrolls.
 */
package obronor.elementfleet.tech.obronor.addtrip;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elementfleet.obronor.R;

class MonthHeaderDecoration extends RecyclerView.ItemDecoration {
	/**
	 * Inflated lazily on the first onDrawOver and kept for every later frame. Its text is
	 * rewritten before each draw, so one view serves all sections.
	 */
	private View headerView;
	private TextView headerText;

	private final boolean pinToTop;
	private final int headerHeight;

	private final HeaderCallback callback;

	MonthHeaderDecoration(int headerHeight, boolean pinToTop, HeaderCallback callback) {
		this.headerHeight = headerHeight;
		this.pinToTop = pinToTop;
		this.callback = callback;
	}

	@Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);

		int position = parent.getChildAdapterPosition(view);
		// Only section-start items get a top offset. This leaves room for the header drawn there,
		// so the header does not cover that item's content.
		if (callback.isSectionStart(position)) {
			outRect.top = headerHeight;
		}
	}

	@Override public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
		super.onDrawOver(c, parent, state);

		if (headerView == null) {
			headerView = createHeaderView(parent);
			headerText = headerView.findViewById(R.id.monthSelectionHeaderTextView);
			layoutHeader(headerView, parent);
		}

		// Holds the last title drawn in this pass. Within a pass, only the first visible child of
		// a section, or a child at a section start, draws a header.
		CharSequence previousHeader = "";

		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);

			final int position = parent.getChildAdapterPosition(child);
			final CharSequence title = callback.getSectionTitle(position);
			// The shared header view gets this child's title before any draw. That way, the header
			// drawn for this child shows this child's section.
			headerText.setText(title);

			if (!previousHeader.equals(title) || callback.isSectionStart(position)) {
				drawHeader(c, child, headerView);
				previousHeader = title;
			}
		}
	}

	private void drawHeader(Canvas c, View child, View headerView) {
		c.save();
		if (pinToTop) {
			// The header sits just above the child, clamped at zero. Example: a child top of 20
			// with a 60-pixel header gives max(0, -40) = 0, so the header stays at the top edge.
			c.translate(0, Math.max(0, child.getTop() - headerView.getHeight()));
		} else {
			// Unpinned, the same example translates to -40, so the header scrolls partly off
			// screen with its item.
			c.translate(0, child.getTop() - headerView.getHeight());
		}
		headerView.draw(c);
		c.restore();
	}

	private View createHeaderView(RecyclerView parent) {
		View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_trip_month_selection_header, parent, false);

		return headerView;
	}

	// The header is never attached to the parent, so it is measured and laid out by hand before drawing
	private void layoutHeader(View headerView, ViewGroup parent) {
		int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
		// Width is exactly the parent's width and height is UNSPECIFIED. After subtracting
		// padding, the header takes the parent's inner width and whatever height its own layout
		// params ask for.
		int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

		int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), headerView.getLayoutParams().width);
		int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), headerView.getLayoutParams().height);

		headerView.measure(childWidth, childHeight);
		headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
	}

	public interface HeaderCallback {
		boolean isSectionStart(int position);
		CharSequence getSectionTitle(int position);
	}
}
